import app.game.GameData;
import app.game.GameDataTable;
import app.game.data.GameState;
import app.game.StateListener;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Canvas that draws the game: tile layers, the map, borders, the world map,
// the title screen and the transition animations.
public class GameScreen extends FullCanvas implements StateListener, Runnable
	{

	GameState state;

	public int baseTileSize = 160;

	
	public int screenWidth;

	
	public int screenHeight;

	public int centerX;

	
	public int contentTop;

	public final byte mode;

	
	Graphics graphics;

	
	DirectGraphics directGraphics;

	
	int[] flags;

	int tickIndex;

	
	int animIndex;

	Image[][] images;


	final byte action3;

	final byte action6;

	final byte action12;

	private short[][] offsets;

	public boolean finished;

	LightningEffect gauge;

	private int counter;

	private int[][] layoutTable;

	private byte[][] cellFlags;

	short[][][] frameData2;
	
	private short[][][] cellSprites;

	private int[][][] fillRects;

	private byte[][] frameData;
	
	short[][][] frames;

	int tileWidth;

	int tileHeight;

	public final byte difficultyNormal;

	int[] keyCodes2;

	int[] colors;

	int[][] anchors;

	byte[][] dirOffsets;

	int[] altAnchors;

	Image background;
	
	int frame;

	public void drawLayer(int layer, short[][] cells)
		{
		// Each cell row holds an image index, an orientation, x and y. The orientation picks the
		// extra offset from dirOffsets, the anchor from anchors[0] and the last argument from
		// colors.
		for (int k = 0; k < cells.length; k++)
			drawImageRotated(layer, cells[k][0], cells[k][2] + dirOffsets[cells[k][1]][0], cells[k][3] + dirOffsets[cells[k][1]][1], anchors[0][cells[k][1]], colors[cells[k][1]]);
		}

	public void drawLayerFiltered(int layer, short[][] cells, int filter)
		{
		int[][] groups =
			{
				{ 14 },
				{ 11, 15 },
				{ 2, 12, 16 },
				{ 0, 3, 13, 17 }, 
				{ 1, 5, 10, 22}, 
				{ 19, 18, 8, 6}, 
				{ 20, 21, 7},
				{ 9, 4 } 
			};
		 
		for (int k = 0; k < cells.length; k++)
			if (filter >= 11 && filter <= 18)
				drawImageRotated(layer, !state.contains(k, groups[filter - 11]) ? cells[k][0] : cells[k][0] + 1, cells[k][2], cells[k][3], anchors[0][cells[k][1]], colors[cells[k][1]]);
			else
				drawImageRotated(layer, cells[k][0], cells[k][2], cells[k][3], anchors[0][cells[k][1]], colors[cells[k][1]]);
		}

	public void drawStatusPanel(int step)
		{
		if (graphics == null)
			return;
 
		graphics.setColor(0x53402E);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

 		// Without the layer-10 images, only the plain background fill is drawn.
 		if (images[10] == null)
			return;

		graphics.setColor(0x814F23);
		drawLayer(10, frameData2[0]);
		
		// Every 30 ticks a new random index into frameData2[3] is stored in counter. The filter
		// passed below also cycles through 0 to 29.
		if (flags[tickIndex] % 30 == 0)
			counter = Math.abs(state.random.nextInt()) % frameData2[3].length;

		drawLayerFiltered(10, frameData2[3], flags[tickIndex] % 30);

		if (step == 1)
			drawLayer(10, frameData2[1]);
		else if (step == 2)
			drawLayer(10, frameData2[2]);
		}

	public void applyReset()
		{
		finished = true;
		}


	public void drawMap(int camX, int camY, int[][] groups)
		{
		int t = 0;
		 
		if (background != null)
			graphics.drawImage(background, camX % 16 - 16, camY % 16 - 16, Graphics.TOP | Graphics.LEFT);

	 	for (int mi = 0; mi < state.mapHeaders.length; mi++)
			{
			int mapX = state.mapHeaders[mi][0] * tileWidth;
			int mapY = state.mapHeaders[mi][1] * tileHeight;

	 		// Starts two columns before the visible edge, clamped at 0. Map 0 of world 4 gets four
	 		// more columns of margin.
	 		int startCol = (mapX - camX) / tileWidth - 2 < 0 ? 0 : (mapX - camX) / tileWidth - 2;
			if (state.currentWorld == 4 && mi == 0)
			startCol = (startCol - 4 < 0 ? 0 : startCol - 4);

	 		int startRow = (mapY - camY) / tileHeight - 2 < 0 ? 0 : (mapY - camY) / tileHeight - 2;
 
	 		int endCol = startCol + screenWidth / tileWidth + 2;
			// Both end bounds are inclusive, so they are clamped to the last column and row of the
			// map.
			if (endCol > state.mapHeaders[mi][2] - 1)
				endCol = state.mapHeaders[mi][2] - 1;

			int endRow = startRow + screenHeight / tileHeight + 2;
			if (endRow >= state.mapHeaders[mi][3])
				endRow = state.mapHeaders[mi][3] - 1;
 
			for (int row = startRow; row <= endRow; row++)
				for (int col = startCol; col <= endCol; col++)
					{
					t++;
					
					if (state.mapTiles[mi][row][col] == -1)
						continue;
					
					byte imageKind = state.mapTileIds[mi][state.mapTiles[mi][row][col]][2];
					int rotation = keyCodes2[state.mapTileIds[mi][state.mapTiles[mi][row][col]][3]];
 					
 					// In game state 9, the tile set follows the world sprite table instead of the
 					// stage table.
 					int spriteBase = 7 + state.stageSprites[state.stageIndex];
 					if (state.gameState == 9)
 					spriteBase = 7 + state.worldSprites[state.worldIndex];
 					
					if (images[spriteBase][imageKind] != null)
						directGraphics.drawImage(images[spriteBase][imageKind], mapX + camX + col * tileWidth, mapY + camY + row * tileHeight, Graphics.TOP | Graphics.LEFT, rotation);

					if ((state.player.x / tileWidth) == col && (state.player.y / tileHeight) == row)
						{ 
						}
					}
			} 
		
		short[][][] overlays =
			{
				{
					{ 16, 0, 408, 0 },
					{ 16, 335, 408, 2 },
					{ 16, 408, 624, 0 },
					{ 16, 743, 624, 2 },
					{ 16, 816, 192, 0 },
					{ 16, 1151, 192, 2 },
					{ 16, 816, 696, 0 },
					{ 16, 1608, 192, 0 },
					{ 16, 1941, 192, 2 }
				},
				{
					{ 16, 96, 179, 2 },
				}
			};

		if (state.currentWorld == 5)
			for (int k = 0;k < overlays[0].length; k++)
				{
				// In stage 2, overlay entries 4 and 5 are not drawn.
				if (state.currentStage == 2 && (k == 4 || k == 5))
					continue;
					
				directGraphics.drawImage(images[16][overlays[0][k][0]], camX + overlays[0][k][1], camY + overlays[0][k][2], anchors[0][overlays[0][k][3]], colors[overlays[0][k][3]]);
				}
					
		if (state.gameState == 9 && state.worldIndex == 2)
			for (int k = 0;k < overlays[1].length; k++)
					directGraphics.drawImage(images[16][overlays[1][k][0]], camX + overlays[1][k][1], camY + overlays[1][k][2], anchors[0][overlays[1][k][3]], colors[overlays[1][k][3]]);
 
		// While bossTimer is above 4, the screen flashes white and red in 4-tick halves, for
		// example white at 8 to 11 and red at 12 to 15. This flash covers the map and the overlays
		// drawn before it.
		if (state.bossTimer > 4)
			{
			graphics.setColor((state.bossTimer / 4) % 2 == 0 ? 0xFFFFFF : 0xFF0000);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			}
			
		if (state.drawEntries != null)
			for (int k = 0; k < state.drawEntries.length; k++)
				if (state.drawEntries[k][0] != 3)
					{
					// Each entry row holds a kind, an image, x, y and a facing. Facing 0 is
					// mirrored horizontally. Entries of kind 3 are drawn after the groups instead,
					// so they end up on top.
					int flipFlag = state.drawEntries[k][4] == 0 ? DirectGraphics.FLIP_HORIZONTAL : 0;

					// The sprite is raised by GameDataTable.costs for its image.
					directGraphics.drawImage(images[16][state.drawEntries[k][1]], camX + state.drawEntries[k][2], camY + state.drawEntries[k][3] - GameDataTable.costs[state.drawEntries[k][1]], altAnchors[state.drawEntries[k][4]], flipFlag);
					
					// Image 14 gets two copies of image 19 placed 56 pixels to either side, and
					// the right copy is mirrored.
					if (state.drawEntries[k][1] == 14 && (state.currentStage == 3 || state.currentStage == 4))
					{
					directGraphics.drawImage(images[16][19], camX + state.drawEntries[k][2] - 56, camY + state.drawEntries[k][3] - GameDataTable.costs[19], altAnchors[0], 0);
					directGraphics.drawImage(images[16][19], camX + state.drawEntries[k][2] + 56, camY + state.drawEntries[k][3] - GameDataTable.costs[19], altAnchors[2], DirectGraphics.FLIP_HORIZONTAL);
					}
				}
 
		if (groups != null)
			for (int k = 0; k < groups.length; k++)
				if (state.bossTimer > 4 && groups[k][0] < 0)
					continue;
				else if (groups[k][0] >= 0 && groups[k][0] <= 11)
					{
					drawFrameParts(groups[k][0], groups[k][3], groups[k][7], camX + groups[k][4], camY + groups[k][5], groups[k][1], groups[k][2]);

					// Values 5, 6 and 7 in column 1 add a second frame at the offsets in columns 9
					// and 10. That frame is 21 in the alternate form and 20 otherwise, and it is
					// drawn only while column 2 is below 5 or 4 respectively.
					if (groups[k][1] == 7 || groups[k][1] == 6 || groups[k][1] == 5)
						{
						int frameKind = 21;
 
						if (!state.player.altForm)
							frameKind = 20;

						if (frameKind == 21 && groups[k][2] < 5	|| frameKind == 20 && groups[k][2] < 4)
							drawFrameParts(groups[k][0], groups[k][3], groups[k][7], camX + groups[k][9], camY + groups[k][10], frameKind, groups[k][2]);
						}
					}
				else if (groups[k][0] == -10)
					{
				 	int flipFlag = groups[k][8] == 0 ? DirectGraphics.FLIP_HORIZONTAL : 0;
					drawImageRotated(16, groups[k][2], groups[k][4] + camX, groups[k][6] + camY - GameDataTable.costs[groups[k][2]], altAnchors[groups[k][8]], flipFlag);
					}
				else if (groups[k][0] == -11)
					{
					 if (groups[k][2] == 4)
					{
					int frameKind = groups[k][3] < 17 ? 10 : 11;
					drawFrameParts(6, 4, groups[k][7], groups[k][4] + camX, groups[k][6] + camY, frameKind, -groups[k][3]);
					}
					else
					drawImageRotated(groups[k][2], groups[k][3], groups[k][4] + camX, groups[k][6] + camY, offsets[groups[k][7]][1], offsets[groups[k][7]][0]);
					}
				else if (groups[k][0] == -12)
					{
					drawImage(groups[k][3], groups[k][8], camX + groups[k][4], camY + groups[k][5], Graphics.BOTTOM | Graphics.HCENTER);
					}
					
		// During the flash, kind-3 entries are not drawn at all.
		if (state.bossTimer > 4)
		return;
			
		if (state.drawEntries != null)
			for (int k = 0; k < state.drawEntries.length; k++)
			if (state.drawEntries[k][0] == 3)
					{
					int flipFlag = state.drawEntries[k][4] == 0 ? DirectGraphics.FLIP_HORIZONTAL : 0;

					drawImageRotated(16, state.drawEntries[k][1], state.drawEntries[k][2] + camX, state.drawEntries[k][3] + camY - GameDataTable.costs[state.drawEntries[k][1]], altAnchors[state.drawEntries[k][4]], flipFlag);
					
					if (state.drawEntries[k][1] == 14 && (state.currentStage == 2))
					{
					drawImageRotated(16, 19, state.drawEntries[k][2] + camX - 56, state.drawEntries[k][3] + camY - GameDataTable.costs[19], altAnchors[0], 0);
					drawImageRotated(16, 19, state.drawEntries[k][2] + camX + 56, state.drawEntries[k][3] + camY - GameDataTable.costs[19], altAnchors[2], DirectGraphics.FLIP_HORIZONTAL);
					}
				}
		}

	public void applyPair(int levelIndex, int selected)
		{
		// The map is drawn at one sixth of world size, so a world x of 600 lands at offsetX + 100.
		final int scale = 6;
		final byte[] arrowFrames = { 21, 20, 19, 20 };
		drawStatusPanel(3);
 
		final int pad = 2;
		// Two passes draw a dark thick frame and then a light thin line on top of it. The selected
		// area is framed again afterwards so its frame covers its neighbours'.
		for (int k = 0; k < GameData.spriteFrames[levelIndex].length; k++)
			drawBorder(GameData.spriteFrames[levelIndex][k][0] / scale + state.offsetX - pad, GameData.spriteFrames[levelIndex][k][1] / scale + state.offsetY - pad, ((GameData.spriteFrames[levelIndex][k][2] - GameData.spriteFrames[levelIndex][k][0]) / scale) + pad * 2 - 1, ((GameData.spriteFrames[levelIndex][k][3] - GameData.spriteFrames[levelIndex][k][1]) / scale) + pad * 2 - 1, 0x52524A, 3);

		for (int k = 0; k < GameData.spriteFrames[levelIndex].length; k++)
			drawBorder(GameData.spriteFrames[levelIndex][k][0] / scale + state.offsetX - pad, GameData.spriteFrames[levelIndex][k][1] / scale + state.offsetY - pad, ((GameData.spriteFrames[levelIndex][k][2] - GameData.spriteFrames[levelIndex][k][0]) / scale) + pad * 2 - 1, ((GameData.spriteFrames[levelIndex][k][3] - GameData.spriteFrames[levelIndex][k][1]) / scale) + pad * 2 - 1, 0xDECECE, 1);

		int selX = (GameData.spriteFrames[levelIndex][selected][0] / scale + state.offsetX);
		int selY = (GameData.spriteFrames[levelIndex][selected][1] / scale + state.offsetY);
		int selW = (GameData.spriteFrames[levelIndex][selected][2] - GameData.spriteFrames[levelIndex][selected][0]) / scale;
		int selH = (GameData.spriteFrames[levelIndex][selected][3] - GameData.spriteFrames[levelIndex][selected][1]) / scale;

		drawBorder(selX - pad, selY - pad, selW + pad * 2 - 1, selH + pad * 2 - 1, 0x9C4206, 3);
		drawBorder(selX - pad, selY - pad, selW + pad * 2 - 1, selH + pad * 2 - 1, 0xF0AD28, 1);

		for (int n = 0; n < GameData.spriteFrames[levelIndex].length; n++)
			for (int m = 0; m < state.rectTriggers[levelIndex][n].length; m++)
				{
				int x0 = state.rectTriggers[levelIndex][n][m][3] / scale + state.offsetX;
				int y0 = state.rectTriggers[levelIndex][n][m][4] / scale + state.offsetY;
				int w0 = ((state.rectTriggers[levelIndex][n][m][5] - state.rectTriggers[levelIndex][n][m][3]) / scale) + 0;
				int h0 = ((state.rectTriggers[levelIndex][n][m][6] - state.rectTriggers[levelIndex][n][m][4]) / scale ) + 0;

				// A trigger whose scaled corner comes out at (0, 0) is not drawn.
				if ((x0 != 0 || y0 != 0) && n <= state.rectTriggers[levelIndex][n][m][6])
					{
					graphics.setColor(0);

					if (levelIndex == 5)
						{
						if (n == 3 && m == 1)
							graphics.fillRect(x0, y0, w0, h0);
							else
								graphics.fillRect(x0 - 2, y0, w0 - 2, h0);
						}
						else
							graphics.fillRect(x0 - 1, y0 - 1, w0 + 2, h0 + 2);
					}							
				}

		for (int n = 0; n < GameData.spriteFrames[levelIndex].length; n++)
			{
			int x = GameData.spriteFrames[levelIndex][n][0] / scale + state.offsetX;
			int y = GameData.spriteFrames[levelIndex][n][1] / scale + state.offsetY;
			int w = (GameData.spriteFrames[levelIndex][n][2] - GameData.spriteFrames[levelIndex][n][0]) / scale;
			int h = (GameData.spriteFrames[levelIndex][n][3] - GameData.spriteFrames[levelIndex][n][1]) / scale;

				{
				graphics.setColor(0x114C5A);

				// Later colors win: the selected area is purple, other areas in state.selected are
				// black, and the rest are blue.
				if (state.selected[n])
					graphics.setColor(0);

				if (selected == n)
					graphics.setColor(0x1F115C);

				graphics.fillRect(x + 1, y + 1, w - 3, h - 3);
				}
			}

		// Draw character names in selected areas
		for (int n = 0; n < GameData.spriteFrames[levelIndex].length; n++)
			{
			int x = GameData.spriteFrames[levelIndex][n][0] / scale + state.offsetX;
			int y = GameData.spriteFrames[levelIndex][n][1] / scale + state.offsetY;
			int w = (GameData.spriteFrames[levelIndex][n][2] - GameData.spriteFrames[levelIndex][n][0]) / scale;
			int h = (GameData.spriteFrames[levelIndex][n][3] - GameData.spriteFrames[levelIndex][n][1]) / scale;

			short[] info = GameDataTable.mapLayouts[levelIndex][n];
			short count = info[0];

			if (state.selected[n])

				for (int k = 0; k < count && info[k * 6 + 3] < 10; k++)
						if (info[k * 6 + 5] <= 10 && info[k * 6 + 5] != 0 && info[k * 6 + 5] != 6 && info[k * 6 + 5] != 9 && (flags[animIndex] / 2) % 2 != 0)
							{
							int tx = info[k * 6 + 1] / scale + state.offsetX;
							int ty = info[k * 6 + 2] / scale + state.offsetY;

							graphics.setColor(0x880000);

							// Four dark copies offset by one pixel outline the yellow text drawn
							// over them.
							graphics.drawString(GameDataTable.characterNames[info[k * 6 + 5]], tx - 1, ty - 4, Graphics.BOTTOM | Graphics.HCENTER);
							graphics.drawString(GameDataTable.characterNames[info[k * 6 + 5]], tx + 1, ty - 4, Graphics.BOTTOM | Graphics.HCENTER);
							graphics.drawString(GameDataTable.characterNames[info[k * 6 + 5]], tx, ty - 5, Graphics.BOTTOM | Graphics.HCENTER);
							graphics.drawString(GameDataTable.characterNames[info[k * 6 + 5]], tx, ty - 3, Graphics.BOTTOM | Graphics.HCENTER);

							graphics.fillRect(tx - 2, ty - 2, 4, 4);

							graphics.setColor(0xFEFF01);
							graphics.drawString(GameDataTable.characterNames[info[k * 6 + 5]], tx, ty - 4, Graphics.BOTTOM | Graphics.HCENTER);
							}
			}

		// Draw player marker
		graphics.setColor(0xFFFF00);
		int playerX = (state.player.x) / scale + state.offsetX;
		int playerY = (state.player.y) / scale + state.offsetY;
		graphics.fillRect(playerX - 2, playerY - 2, 4, 4);
		byte arrow = arrowFrames[flags[animIndex] % arrowFrames.length];
		drawImage(15, arrow, playerX - 1, playerY - 1, Graphics.HCENTER | Graphics.VCENTER);

		graphics.setColor(0xFF0000);
		if (state.enemies != null)
			for (int m = 0; m < state.enemies.length; m++)
				if (this.state.enemies[m].active)
					{
					int zx = (state.enemies[m].x) / scale + state.offsetX;
					int zy = (state.enemies[m].y) / scale + state.offsetY;
					graphics.fillRect(zx, zy - 1, 2, 2);
					}

		String[] taskNames =
			{
				"击败张宝、张梁、张角三兄弟。",
				"击败华雄、董卓。",
				"击败袁术！",
				"击败所有敌将。",
				"冲出敌军包围！（击败曹操）",
				"击败曹操！",
				"守住街亭，击败所有敌将！",
				"击败曹操！",
			};

		// taskNames has 8 entries, so currentWorld must be 0 to 7. A pending dialog switches the
		// panel to style 2.
		drawPanel(8, screenHeight - 82, screenWidth - 8, screenHeight - 8, state.pendingDialog >= 0 ? 2 : 0, "任务：" + taskNames[state.currentWorld]);

		drawSoftKeys("", "");
		}

	// style 3 draws a thick frame, style 1 a thin inner line
	void drawBorder(int x, int y, int w, int h, int color, int style)
		{
		graphics.setColor(color);

		if (style == 3)
			{
			graphics.fillRect(x, y, 3, h);
			graphics.fillRect(x, y, w, 3);
			graphics.fillRect(x, y + h - 3, w, 3);
			graphics.fillRect(x + w - 3, y, 3, h);
			}
		else if (style == 1)
			{
			graphics.fillRect(x + 1, y + 1, 1, h - 2);
			graphics.fillRect(x + 1, y + 1, w - 2, 1);
			graphics.fillRect(x + 1, y + h - 2, w - 2, 1);
			graphics.fillRect(x + w - 2, y + 1, 1, h - 2);
			}
		}
	
	public void ifReset()
		{
		if (graphics == null)
			return;

		// The lightning is generated once and then reused on every later frame.
		if (gauge == null)
			{
			gauge = new LightningEffect(state.random);
			gauge.generate(143, 87, -10, 10, -1, 1, 20, 3);
			}

		clearScreen();

		drawLayer(11, frames[0]);

		gauge.drawLightning(graphics, 143, 87, -10, 10, -1, 1, 12, 50, 240, 340, 20, 3);

		drawLayer(11, frames[1]);

		// frames[2] is drawn only during the first 12 lightning frames.
		if (gauge.frame < 12)
			drawLayer(11, frames[2]);

		// Draw text
		graphics.setColor(0xF5AD02);
		// The prompt blinks, 5 ticks on and 5 off.
		if ((flags[tickIndex] / 5) % 2 == 0)
			graphics.drawString("按5键进入", centerX, screenHeight - 30, Graphics.BOTTOM | Graphics.HCENTER);
		}

	public boolean stepOut(Graphics graphics)
		{
		// stepIndex counts down from frameData[1].length, so index runs 0, 1, 2 and so on. With a
		// length of 6, stepIndex 6 draws cell 0 and stepIndex 1 draws cell 5.
		int index = frameData[1].length - state.stepIndex;

		// When stepIndex reaches 0, index equals the length. Returning here ends the sequence
		// before it reads one past the end of the array.
		if (index == frameData[1].length)
			return true;

		drawCellSequence(1, index);

		if (state.stepIndex > -1)
			state.stepIndex--;

		if (state.stepIndex > -1)
			return false;
		else
			return true;
		}

	public boolean stepIn(Graphics graphics, boolean reverse)
		{
		// Draws frameData[0][stepIndex] and reports done once stepIndex reaches the length.
		// doReset then switches phases, so this never draws at that out-of-range index.
		drawCellSequence(0, state.stepIndex);

		if (state.stepIndex < frameData[0].length)
			state.stepIndex++;

		if (state.stepIndex >= frameData[0].length)
			return true;
		else
			return false;
		}

	public void drawCellSequence(int set, int index)
		{
		// A negative index blanks the whole screen to black and draws no cell.
		if (index < 0)
			{
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			return;
			}

		byte cell = frameData[set][index];
		int length = cellSprites[cell].length;

		for (int k = 0; k < fillRects[cell].length; k++)
			{
			graphics.setColor(fillRects[cell][k][4]);
			graphics.fillRect(fillRects[cell][k][0], fillRects[cell][k][1], fillRects[cell][k][2], fillRects[cell][k][3]);
			}

		// Cells 0 and 5 get only their fill rectangles and no sprites.
		if (cell != 0 && cell != 5)
			for (int k = 0; k < length; k++)
				drawImageRotated(18, cellSprites[cell][k][0], cellSprites[cell][k][2] + centerX, cellSprites[cell][k][3] + contentTop + dirOffsets[cellSprites[cell][k][1]][1], anchors[0][cellSprites[cell][k][1]], colors[cellSprites[cell][k][1]] ^ offsets[0][0]);
		}

	/**
	 * Runs the two-phase transition while transitionTimer is positive: stepIn plays frameData[0]
	 * forward, then the state switches to stepping with stepIndex at the end of frameData[1], and
	 * stepOut plays that set until it reports done, which clears the timer and resets stepIndex to
	 * 0.
	 */
	public void doReset()
		{
		if (state.transitionTimer > 0 && graphics != null)
			if (state.stepping)
				{
				if (stepOut(graphics))
					{
					state.stepping = false;
					state.transitionTimer = 0;
					state.stepIndex = 0;
					return;
					}
				}
			else
				{
				if (stepIn(graphics, state.stepping))
					{
					state.stepIndex = frameData[1].length;
					state.stepping = true;
					state.transitionTimer = 2;
					return;
					}
				}
		}
	}
