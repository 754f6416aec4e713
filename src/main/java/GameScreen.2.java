import app.game.GameData;
import app.game.core.GameState;
import app.game.StateListener;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that runs the game loop on its own thread and draws every frame into
 * backBuffer; flags[tickIndex] is the frame counter that the draw methods below animate from.
 */
public class GameScreen extends FullCanvas implements StateListener, Runnable {

	int tickIndex;// index
	
	int[] flags; // arrays for a list of flags
	
	GameMIDlet midlet;
	GameState state;
	DirectGraphics directGraphics;
	Graphics graphics;

	// size values here
	public int screenWidth;
	public int screenHeight;
	public int baseTileSize = 160;
	int frame;
	public int centerX;
	
	Image backBuffer;
	Font font;
	private int color;

	Image loadingImage;
	Image[][] images;
	short[][][] frames;
	short[][] buttonLayout;
	public boolean finished;
	
	final byte primaryAction;
	int[] keyCodes2;
	final byte secondaryAction;
	final byte tertiaryAction;
	String[] mainMenuItems;
	String[] chapterNames;
	private byte[][] cellFlags;
	
	private String helpText;
	public String[] rankLabels;
	int[] colors;

	/**
	 * Loop period in ms is kept in baseTileSize: 60 normally, 150 while state.bossTimer is at
	 * least 1. The loop ends when finished is set or on any exception, and both paths stop music
	 * and quit.
	 */
	public void run() {

		long time, processing;
		processing = 0;
		try {
			while (!finished) {

				baseTileSize = 60;
				time = currentTime();
				if (state.bossTimer >= 1) {
					baseTileSize = 150;
				}

				state.tick();
				repaint();
				// serviceRepaints blocks until paint has run, so the measured processing time
				// covers both tick and drawing.
				serviceRepaints();
				processing = currentTime() - time;
				// Sleep only the rest of the period. For example, 20 ms of work in a 60 ms period
				// sleeps 40 ms; work over the period gets no sleep.
				if (processing < baseTileSize) {
					Thread.sleep(baseTileSize - processing);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		state.stopMusic();
		GameMIDlet.quitApp();
	}

	public void paint(Graphics graphics) {
		// The graphics fields must point at the back buffer before renderState, because every draw
		// method uses this.graphics. The draw methods return early while it is still null, before
		// the first paint.
		this.graphics = backBuffer.getGraphics();
		this.directGraphics = DirectUtils.getDirectGraphics(this.graphics);
		this.graphics.setClip(0, 0, screenWidth, screenHeight);
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		this.graphics.setFont(this.font);
		this.state.renderState();
		
		graphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP
				| Graphics.LEFT);
	}

	public void keyPressed(int keyCode) {
		state.setPendingKey(keyToAction(keyCode));
	}

	public void keyReleased(int keyCode) {
		state.releaseKey(keyToAction(keyCode));
	}

	// maps device key codes to game actions, -1 for unmapped keys
	private int keyToAction(int keyCode) {
		int result;
		result = -1;
		// Negative codes are the device soft and direction keys; 48 to 57 are the digit keys, 42
		// is star and 35 is pound. Digits 2, 4, 5, 6 and 8 share actions with the direction and
		// select keys.
		switch (keyCode) {
		case -7:
			result = 6;
			break;
		case -6:
			result = 5;
			break;
		case -5:
		case 53:
			result = 4;
			break;
		case -4:
		case 54:
			result = 3;
			break;
		case -3:
		case 52:
			result = 2;
			break;
		case -2:
		case 56:
			result = 1;
			break;
		case -1:
		case 50:
			result = 0;
			break;
		case 35:
			result = 16;
			break;
		case 42:
			result = 15;
			break;
		case 48:
			result = 14;
			break;
		case 49:
			result = 10;
			break;
		case 51:
			result = 11;
			break;
		case 55:
			result = 12;
			break;
		case 57:
			result = 13;
			break;
		default:
			break;
		}
		return result;
	}

	public void drawLogoScreen(int paramIndex) {
		if (graphics == null) {
			return;
		}
		if (images[17] == null) {
			loadImages(17);	
		}
		clearScreen();

		if (loadingImage == null) {
			try {
				loadingImage = Image.createImage("/data/19.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (flags[tickIndex] < 30) {
			flags[tickIndex] = 30;
		}
		if (flags[tickIndex] < 30) {
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setClip(61, 208, flags[tickIndex] * 8, 20);
			graphics.drawImage(images[17][1], 61, 208,
					Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			if (flags[tickIndex] > 15) {
				graphics.drawImage(images[17][0], 61, 108, Graphics.TOP
						| Graphics.LEFT);
			}

		} else if (flags[tickIndex] < 50) {
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.drawImage(loadingImage, screenWidth >> 1, screenHeight >> 1,
					Graphics.VCENTER | Graphics.HCENTER);

		} else if (flags[tickIndex] < 80 && flags[tickIndex] >= 50) {

			// The splash image is released once the intro panel starts; counter values 50 to 79
			// pass panel index 0 to 29.
			if (loadingImage != null) {
				loadingImage = null;
			}
			this.drawIntroPanel(images, flags[tickIndex] - 50, 33, 58);
		}
	}

	public void drawIntroPanel(Image[][] images, int index, int baseX,
			int baseY) {
		int imageY;
	
		// Slides 8 pixels per step. Index 10 gives 97; from index 20 on it stays at 171.
		imageY = 17 + index * 8;
		if (imageY > 171) {
			imageY = 171;
		}
		graphics.setColor(0xfc0c11);
		graphics.fillRect(59 + baseX, 0 + baseY, 57, 160);
		graphics.drawImage(images[17][4], 58 + baseX, imageY + baseY,
				Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(images[17][3], 58 + baseX, 0 + baseY, Graphics.TOP
				| Graphics.LEFT);

		graphics.setColor(0x000000);
		graphics.fillRect(0 + baseX, 184 + baseY, screenWidth, 20);
	}

	public void drawLoading(int para1) {
		if (graphics == null) {
			return;
		}
		// Percentage and bar width both use counter minus 1 over para1. Returning past para1 keeps
		// them at or under 100% and 86 pixels. For example, para1 20 and counter 11 give 50% and a
		// 43-pixel bar.
		if (flags[tickIndex] - 1 > para1) {
			return;
		}
		clearScreen();
		graphics.setColor(0xffffff);
		graphics.drawString(
				"数据载入中" + (flags[tickIndex] - 1) * 100 / para1 + "%",
				centerX, screenHeight - 45, Graphics.HCENTER
						| Graphics.BOTTOM);
		graphics.setColor(0xdbb163);
		graphics.fillRect(centerX -43, screenHeight - 38,
				(flags[tickIndex] - 1) * 86 / para1, 4);
		graphics.drawImage(images[17][5], centerX, screenHeight - 40,
				Graphics.TOP | Graphics.HCENTER);
	}

	public void drawBlank(int paramIndex) {
		// do nothing here
	}

	public void drawMenu(int param1, int param2) {
		int index;

		if (graphics == null) {
			return;
		}

		if (param1 == 0) {
			drawStatusPanel(1);
		} else {
			drawStatusPanel(2);
		}
		graphics.setColor(0xfdc800);
		switch (param1) {
		case 0:
			graphics.setClip(46, 42, 185, 170 + 28);
			// Scroll offset grows as moveCooldown drops; layout columns 2 to 4 give each slot's
			// per-step movement.
			int vertMove = 6 - state.moveCooldown;
			for (int arrayIndex = 0; arrayIndex < 6; arrayIndex++) {
				// Six visible slots out of a ring of 8 entries, with slot 3 holding param2.
				index = wrapIndex(param2, arrayIndex, 8);
				
				int currentX = 60 + 1;
				int currentY = 27;
				int imageIdx = 13;
				int iconX = buttonLayout[arrayIndex][0];
				int iconY = buttonLayout[arrayIndex][1];
				switch (state.scrollDir) {
				case -1:
					iconX = buttonLayout[arrayIndex][0] + vertMove * buttonLayout[arrayIndex][4];
					iconY = buttonLayout[arrayIndex][1] - vertMove * buttonLayout[arrayIndex][3];
					index--;
					if (index < 0) {
						index = 8 + index;
					}
					break;
				case 0:
					if (arrayIndex == 3) {
						// The centre entry blinks, swapping image every 3 counter ticks, only
						// while the menu is not scrolling.
						if ((flags[tickIndex] / 3) % 2 == 0) {
							imageIdx = 14;
						}
					}
					break;
				case 1:
					iconX = buttonLayout[arrayIndex][0] + vertMove * buttonLayout[arrayIndex][2];
					iconY = buttonLayout[arrayIndex][1] + vertMove * buttonLayout[arrayIndex][3];
					index++;
					index = index % 8;
					break;
				default:
					break;
				}
				drawSprite(10, imageIdx, iconX
						+ (60), iconY, Graphics.RIGHT | Graphics.TOP);
				drawFlippedSprite(10, imageIdx, iconX
						+ (60), iconY, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
				graphics.setColor(color);
				
				if (index == 1 && state.playerStats[0][6] == 0) {
					// locked entry is drawn grey
					graphics.setColor(128,128,128);
				}
				graphics.drawString(
						mainMenuItems[index],
						iconX+ currentX,
						iconY - 5 + currentY,
						Graphics.HCENTER | Graphics.BOTTOM);//text Name

			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			drawSoftKeys("ok", "cancel");
			return;
		case 1:
			//sound volume panel
			String[] names= new String[]{ "声音", "帮助","重新开始" };
			
			for(int i=0;i<names.length-2;i++)
			{
			drawSprite(10, i==state.stageSelection?14:13, 90,140+ i*30, Graphics.RIGHT | Graphics.BOTTOM);
			drawFlippedSprite(10, i==state.stageSelection?14:13, 90,140+ i*30, Graphics.LEFT | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
			graphics.drawString(names[i], 90, 134+i*30, 
							Graphics.HCENTER | Graphics.BOTTOM);
			}
			String[] vstrs= new String[]{"关","小","大"};
			graphics.setColor(color);
			graphics.drawString(vstrs[state.musicVolume], 180, 134, 
					Graphics.LEFT | Graphics.BOTTOM);
		
			graphics.setColor(0xffffff);
			graphics.drawString("左右方向键调节音量",
					centerX, 185, 
					Graphics.HCENTER | Graphics.BOTTOM);
			graphics.drawString("按右键返回", centerX,215,
					Graphics.HCENTER | Graphics.BOTTOM);
			drawSoftKeys("", "cancel");
			return;
		case 2:
			byte[] tmep=new byte[]{45,44,43, 41,42,41, 43,44};
			// Frame sequence held 2 ticks per entry, so it repeats every 16 ticks.
			byte ff=tmep[flags[tickIndex] / 2 % tmep.length];
			int moveX =centerX+ 57;
			drawSprite(15, ff, moveX, 55, Graphics.LEFT | Graphics.VCENTER);
			ff=tmep[flags[tickIndex] / 2 % tmep.length];
			drawFlippedSprite(15, ff, centerX- 57, 55, Graphics.RIGHT | Graphics.VCENTER, DirectGraphics.FLIP_HORIZONTAL);

		
			graphics.setColor(color);
			drawSprite(10, 17, centerX+1, 70, Graphics.BOTTOM | Graphics.RIGHT);
			drawFlippedSprite(10, 17, centerX-1, 70, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
			graphics.drawString(GameData.introTexts[state.helpTopic][0], centerX, 63, Graphics.HCENTER | Graphics.BOTTOM);
			
			this.drawWrappedText(graphics,GameData.introTexts[state.helpTopic][1], 40, 90, screenWidth - 80, screenHeight*4, color);
			
			drawSoftKeys("", "return");
			return;
		case 3:
			String[] gametext= new String[]{"游戏名称：", "三国猛将", "版本号：v1.0","内容提供：示例工作室"};
			graphics.setColor(color);
			for(int i=0;i<gametext.length;i++)
			{
				graphics.drawString(gametext[i], 20, 45+i*25,  Graphics.LEFT | Graphics.TOP);
			}
			
			drawSoftKeys("", "return");
			return;
		case 4://score
			byte[][] indexes = new byte[][] { { 0, 1, 2, 3, 4, 5, -1, -1 },
					{ -1, -1, 5, 4, 3, 2, 1, 0 } };
			int movingRange = indexes[state.repeatDirection == -1 ? 0 : 1][state.repeatDelay]
					* state.repeatDirection;
			// repeatDelay must be 0 to 7. Direction -1 reads row 0 and direction 1 reads row 1, so
			// the offset is never negative. Delay 2 gives 2 going one way and 5 the other.
			if (state.repeatDirection == -1) {
				movingRange = indexes[0][state.repeatDelay] * state.repeatDirection*-1;
			} else {
				movingRange = indexes[1][state.repeatDelay] * state.repeatDirection;
			}
			drawSprite(10, 17, centerX+3 -movingRange, 73 - movingRange, Graphics.BOTTOM | Graphics.RIGHT);
			drawFlippedSprite(10, 17, centerX+3 -movingRange, 73 - movingRange, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
			
			// The two titles slide apart by movingRange. The one drawn second, on top, names the
			// current rankMode.
			String fff=(state.rankMode==1?"战役":"死斗") + "排行";
			graphics.drawString(fff,centerX+3 -movingRange, 65 - movingRange , Graphics.HCENTER | Graphics.BOTTOM);

			drawSprite(10, 17, centerX-2+movingRange, 68+ movingRange, Graphics.BOTTOM | Graphics.RIGHT);
			drawFlippedSprite(10, 17, centerX-2+movingRange, 68+ movingRange, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
			fff=(state.rankMode==0?"战役":"死斗") + "排行";
			graphics.drawString(fff,centerX-2 +movingRange, 60+ movingRange , Graphics.HCENTER | Graphics.BOTTOM);
			
			byte[] tmep1=new byte[]{45,44,43, 41,42,41, 43,44};
			byte ff1=tmep1[flags[tickIndex] / 2 % tmep1.length];
			int move1 =centerX+ 57;
			drawSprite(15, ff1, move1, 50, Graphics.LEFT | Graphics.VCENTER);
			ff1=tmep1[flags[tickIndex] / 2 % tmep1.length];
			drawFlippedSprite(15, ff1, centerX- 57, 50, Graphics.RIGHT | Graphics.VCENTER, DirectGraphics.FLIP_HORIZONTAL);

			for (int i = 1; i < 4; i++) {
				graphics.drawString("" + i, 40, 100 + i * 30, Graphics.HCENTER
						| Graphics.BOTTOM);
			}
			// topScores holds pairs: entries 0 to 5 are chapter index and percent for mode 0, and
			// entries 6 to 11 are rankLabels index and value for mode 1.
			if (state.rankMode == 0) {
				for (int i = 0; i < 3; i++) {
					graphics.drawString(chapterNames[state.topScores[i * 2]],
							80, 130 + i * 30, Graphics.LEFT | Graphics.BOTTOM);
					String f = state.topScores[i * 2 + 1] + "%";
					graphics.drawString(f, 190, 130 + i * 30, Graphics.LEFT
							| Graphics.BOTTOM);
				}
			}
			if (state.rankMode == 1) {
				for (int i = 0; i < 3; i++) {
					graphics.drawString(rankLabels[state.topScores[6+i * 2]], 80,
							130 + i * 30, Graphics.LEFT | Graphics.BOTTOM);
					String f = state.topScores[6+i * 2+1] + "";
					graphics.drawString(f, 190, 130 + i * 30, Graphics.LEFT
							| Graphics.BOTTOM);
				}
			}
			drawSoftKeys("", "return");
			return;
		default:
			break;
		}
	}

	/**
	 * Slots below 3 count back from param1 and the rest count forward. The total is added once for
	 * negatives, so param1 1 at slot 0 gives 6, and param1 7 at slot 5 gives 1.
	 */
	private int wrapIndex(int param1, int paramIndex,
			int total) {
		int total5 = paramIndex;
		int characterIndex;
		if (total5 < 3) {
			characterIndex = param1 - (3 - total5);
		} else {
			characterIndex = param1 + (total5 - 3);
		}
		if (characterIndex < 0) {
			characterIndex = total + characterIndex;
		}
		return characterIndex % total;
	}

	public void drawContinuePrompt(int para1) {
		if (graphics == null) {
			return;
		}
		clearScreen();

		graphics.setColor(0xff0000);
		drawLayer(11, frames[3]);
		// The box and the yes/no choice appear only after 30 ticks; para1 0 highlights the left
		// option and 1 the right.
		if (flags[tickIndex] > 30) {

			drawBox(8, 114, screenWidth - 8, 210, 2, "");
			
			graphics.setColor(color);
			drawSprite(10, para1 == 0 ? 19 : 18,
					centerX-30, 203, Graphics.HCENTER
							| Graphics.BOTTOM);
			drawSprite(10, para1 == 1 ? 19 : 18,
					centerX+30, 203, Graphics.HCENTER
							| Graphics.BOTTOM);

			graphics.setColor(color);
			graphics.drawString("是否继续挑战?", centerX,
					140, Graphics.HCENTER | Graphics.BOTTOM);
			graphics.setColor(para1 == 0 ? 0xffffff : color);
			graphics.drawString("是", centerX-30, 200, Graphics.HCENTER
					| Graphics.BOTTOM);
			graphics.setColor(para1 == 1 ? 0xffffff : color);
			graphics.drawString("否", centerX+30, 200, Graphics.HCENTER
					| Graphics.BOTTOM);
			
		
			drawSoftKeys("ok", "cancel");
		}
	}

	public void drawStory() {
		if (graphics == null) {
			return;
		}

		clearScreen();
		drawLayer(11, frames[0]);
		
		// The x position grows with the counter, so the text moves one pixel per tick.
		drawVerticalText(graphics, helpText, 20 + flags[tickIndex], 22, screenWidth - 40,
				screenHeight - 40, 0xffffff);
		graphics.drawString("5键加速 0键跳过", centerX, screenHeight - 5, Graphics.HCENTER
				| Graphics.BOTTOM);
	}
}
