import app.game.core.GameState;
import app.game.StateListener;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements StateListener, Runnable{
	GameState state;

    public int screenWidth, screenHeight,centerX, menuTop;

	final byte action3;
	Graphics graphics;
    DirectGraphics directGraphics;
	Font font;
	int [] flags;
    String[] chapterNames;
	int animIndex;

	void drawWrappedText(Graphics g, String text, int x, int y, int w, int h, int color) {
		// Cell width comes from one wide CJK glyph, so every character is laid out on a fixed
		// grid; 16 px is used if the font reports zero.
		int char_w = this.font.charWidth('国');
		if (char_w == 0) {
			char_w = 16;
		}
		int char_h = this.font.getHeight();
		// w must be at least one cell wide, otherwise this is 0 and the divisions below throw
		// ArithmeticException.
		int charactersPerLine = w / char_w;
		// Half the leftover width centers the grid, e.g. w=100, char_w=12 gives 8 cells and blank
		// 2.
		int blank = w % char_w / 2;
		int offset = 0;
		g.setColor(color);
		for (int i = 0; i < text.length(); ++i) {
			int line = (offset + i) / charactersPerLine;
			int position = (offset + i) % charactersPerLine;
			String character = text.substring(i, i + 1);
			// '|' forces a line break
			if (character.equals("|") || character == null) {
				// Pads offset so the next character starts a new row, e.g. 8 per row with '|' in
				// cell 3: offset grows by 4 and the next character lands in cell 8.
				if ((offset + i) % charactersPerLine != 0) {
					offset += charactersPerLine - (offset + i) % charactersPerLine - 1;
					continue;
				}
				// Already at a row start: the '|' takes no cell, so no empty row is produced.
				--offset;
				continue;
			}
			g.drawString(character, x + blank + position * char_w, y
					+ line * (char_h + 1), Graphics.TOP | Graphics.LEFT);
		}
	}

	void drawVerticalText(Graphics g, String text, int x, int y, int w, int h,
						  int color) {
		int char_w = this.font.charWidth('国');
		if (char_w == 0) {
			char_w = 16;
		}
		int char_h = this.font.getHeight();
		int charactersPerLine = w / char_w;
		int h2 = h % char_h / 2;
		int offset = 0;
		g.setColor(color);
		for (int i = 0; i < text.length(); ++i) {
			int line = (offset + i) / charactersPerLine;
			int position = (offset + i) % charactersPerLine;
			String character = text.substring(i, i + 1);
			if (character.equals("|") || character == null) {
				if ((offset + i) % charactersPerLine != 0) {
					offset += charactersPerLine - (offset + i) % charactersPerLine - 1;
					continue;
				}
				--offset;
				continue;
			}
			// Columns run right to left from x, one cell plus 1 px apart.
			int taketop = x - line * (char_w + 1);
			// Columns left of 0 or more than 32 px past the right edge are skipped.
			if (taketop < 0 || taketop > this.screenWidth + 32) {
				continue;
			}
			g.drawString(character, x - line * (char_w + 1), y + h2 + position
					* char_h, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Images are consecutive slices of data in sizes order; any failure returns null rather than a
	 * partial array.
	 */
	private Image[] loadImages(byte[] data, int[] sizes) {
		Image[] array = new Image[sizes.length];
		try {
			int i = 0;
			int j = 0;
			while (i < sizes.length) {
				array[i] = Image.createImage(data, j, sizes[i]);
				j += sizes[i];
				++i;
			}
			return array;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// Each stored byte is shifted by decryptKey.
	private byte[] loadResourceBytes(int[] sizes, String path, int decryptKey) {
		// Exactly the sum of sizes is read, so sizes must match the resource layout.
		int totalLength = 0;
		for (int i = 0; i < sizes.length; i++) {
			 totalLength += sizes[i];
		}

		final byte[] buffer = new byte[totalLength];
		try {
			InputStream input = null;

			input = getClass().getResourceAsStream(path);
			int decryptedValue;
			for (int i = 0; i < totalLength; i++)
			{
				// The cast wraps the result mod 256, e.g. stored 3 with key 5 gives (byte) -2.
				decryptedValue = (byte) (input.read() - decryptKey);
				buffer[i] = (byte) decryptedValue;
			}
			input.close();
			input = null;
			return buffer;
		} catch (Exception localException) {
			localException.printStackTrace();

		}
		return null;
	}

	private void drawCurrentItems(int gridX, int gridY) {
		for (int i = 0; i < state.rectTriggers[state.currentWorld][state.currentStage].length; ++i) {
			// Each trigger is {x, y, frame}; gridX is passed as the identifier, which must be 0..7
			// for array2.
			drawFrame(state.rectTriggers[state.currentWorld][state.currentStage][i][2],
					gridX,
					state.rectTriggers[state.currentWorld][state.currentStage][i][0],
					state.rectTriggers[state.currentWorld][state.currentStage][i][1]);
		}
	}

	private void drawFrame(int frame, int identifier, int x, int y) {
		// Rows are {anchor, dx, dy, transform}, indexed by frame 0..3.
		final int[][] array = {{Graphics.VCENTER | Graphics.RIGHT, 0, 25, DirectGraphics.FLIP_HORIZONTAL}, {Graphics.BOTTOM | Graphics.HCENTER, 0, 25, (DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90)}, {Graphics.VCENTER | Graphics.LEFT, 0, 25, 0}, {Graphics.TOP | Graphics.HCENTER, 0, 40, (DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270)}};
		final byte[] array2 = {45, 44, 43, 41, 42, 41, 43, 44};
		drawImageRotated(15,array2[identifier], x + state.cameraX + array[frame][1], y + state.cameraY + array[frame][2], array[frame][0], array[frame][3]);
	}

	private void drawPanel(int align, int originRow, int column, int heightInCharX, int mode, String text) {
		int originX = 8, x2 = screenWidth - 8;
		if (mode == 1) {
			// Mode 1 takes rows of 16 px around menuTop, e.g. menuTop 200 with 3 and 3 gives y 152
			// to 264; other modes take pixel coordinates.
			originRow = menuTop - originRow * 16;
			heightInCharX = menuTop + heightInCharX * 16 + 16;
		}
		int panelWidth = x2 - originX;
		int panelHeight = heightInCharX - originRow;
		graphics.setColor(0);
		graphics.fillRect(originX, originRow, panelWidth, panelHeight);
		// Top and bottom edges always draw 14 tiles of 16 px regardless of screen width.
		for (int i = 0; i < 14; ++i) {
			drawImage(13, 30, originX + i * 16, originRow, Graphics.LEFT | Graphics.TOP );
			drawImageRotated(13, 30, originX + i * 16, heightInCharX, Graphics.LEFT | Graphics.BOTTOM, DirectGraphics.FLIP_VERTICAL);
		}
		for (int i = 0; i < panelHeight / 16; ++i) {
			drawImage(13, 31, originX, originRow + i * 16, Graphics.LEFT | Graphics.TOP );
			drawImageRotated(13, 31, x2, originRow + i * 16, Graphics.RIGHT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
		}
		// Corners are drawn after the edges so they cover the edge tiles.
		drawImage(13, 29, originX, originRow, Graphics.LEFT | Graphics.TOP );
		drawImage(13, 32, originX, heightInCharX, Graphics.LEFT | Graphics.BOTTOM);
		drawImageRotated(13, 29, x2, originRow, Graphics.RIGHT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
		drawImageRotated(13, 32, x2, heightInCharX, Graphics.RIGHT | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
		drawWrappedText(graphics, text, originX + 4, originRow + 4, panelWidth - 8, panelHeight - 8, textColor);
		if (mode != 2) {
			drawImage(13, 36, originX + (panelWidth >> 1), heightInCharX, Graphics.HCENTER | Graphics.VCENTER);
			// The indicator blinks every two counts of flags[animIndex] and only after dialogTimer
			// passes 3; mode 2 has none.
			if (flags[animIndex] / 2 % 2 == 0) {
				if (state.dialogTimer > 3) {
					drawImage(13, 37, originX + (panelWidth >> 1), heightInCharX, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
		}
	}


	public void forReset() {
		Runtime.getRuntime().gc();
		Thread.yield();
	}

	private int textColor;
    private int counter;
	private byte[][] frameData;
	private byte[][] layerData;
	public String[] helpTexts;
	public byte[][] eventScripts;
	public void intPair(int eventIndex, int firstValue) {
		// Index -1 or past the table draws nothing.
		if (eventIndex == -1 || eventIndex >= eventScripts.length) {
			return;
		}

		String result = "";
		for (int k = 0; k < eventScripts[eventIndex].length; k++) {
			// Negative bytes are tokens; -127 and -125 give the low three and upper digits of
			// firstValue, e.g. 12034 gives 34 and 12.
			if (eventScripts[eventIndex][k] < 0) {
                if (eventScripts[eventIndex][k] == -127) {
                    result += firstValue % 1000;
                }
				if (eventScripts[eventIndex][k] == -126) {
					result += chapterNames[firstValue];
				}
				if (eventScripts[eventIndex][k] == -125) {
					result += firstValue / 1000;
				}
				if (eventScripts[eventIndex][k] == -124) {
					result = result + " " + chapterNames[firstValue];
				}
				if (eventScripts[eventIndex][k] == -123) {
					result += helpTexts[6 + state.player.x];
				}
			} else {
				// Non-negative bytes index helpTexts directly.
				result += helpTexts[eventScripts[eventIndex][k]];
			}
		}

		drawPanel(0, 3, 0, 3, 1, result);
	}
	int frame;

	/**
	 * Draws the SMS purchase screen for the given step.
	 */
	public void caseAction(int index) {
		clearScreen();

		switch (index) {
		case 0: {
			String[] messages = {"本游戏仅需2元即全部开启，再无其它收费。需要发送2条短信。资费1元/条，不含通信费。"};
			drawWrappedText(graphics, messages[0], 2, 4, this.screenWidth - 4,
					this.screenHeight - 8, 16777215);
			graphics.drawString("确定", 4, this.screenHeight - 4, Graphics.BOTTOM
					| Graphics.LEFT);
			graphics.drawString("返回", this.screenWidth - 4,
					this.screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		}

		case 1: {
        	clearScreen();
			graphics.setColor(3014622);

			// smsStage values other than 1 to 3 leave the screen blank.
			if (state.smsStage == 1) {
				graphics.drawString("发送中……", this.centerX, this.menuTop + 20,
						Graphics.HCENTER | Graphics.BOTTOM);
			} else if (state.smsStage == 2) {
				graphics.drawString("发送失败", this.centerX, this.menuTop + 20,
						Graphics.HCENTER | Graphics.BOTTOM);

				graphics.drawString("返回", this.screenWidth - 4,
						this.screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
			} else if (state.smsStage == 3) {
				graphics.drawString("发送成功", this.centerX, this.menuTop + 20,
						Graphics.HCENTER | Graphics.BOTTOM);
				graphics.drawString("返回", this.screenWidth - 4,
						this.screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
			}

			break;
		}

		case 2: {
			graphics.setColor(0xffffff);

			// The purchase needs two messages, so the remaining count is 2 minus saveFlag.
			final String str = "您已经发了" + state.saveFlag + "条短信,还需要在发"
					+ (2 - state.saveFlag) + "条短信才能购买成功。";

			drawWrappedText(graphics, str, 2, 2,
					this.screenWidth - 2, this.screenHeight - 2, 15007685);

			graphics.drawString("继续", 4, this.screenHeight - 4, Graphics.BOTTOM
					| Graphics.LEFT);
			graphics.drawString("返回", this.screenWidth - 4,
					this.screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
		}
		}
	}

}
