import app.game.GameData;
import app.game.GameDataTable;
import app.game.GameState;
import app.game.StateListener;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements StateListener, Runnable {
    GameState state;
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int contentTop;
    public final byte stageResult;
    Graphics graphics;
    DirectGraphics directGraphics;
    int[] flags;
    String[] mainMenuItems;
    int tickIndex;
    Image[][] images;
    final byte action3;
    final byte action6;
    private int textColor;
    private int counter;
    private int[][] paletteA;
    private int[][] layoutTable;
    private int[][] paletteC;
    private int[][] paletteD;
    private byte[][] cellFlags;
    private short[][][] tileData;
    private int[][][] fillRects;
    byte[] resultCodes;
    String[] dialogTexts;
    public String[] damageTexts;
    short[][][] frames;
    public final byte difficultyNormal;
    Image background;
    int frame;

    public void tryAction(int soundFlag) {
        drawStatusPanel(2);
        this.graphics.setColor(this.textColor);
        byte[][] swayOffsets = {{0, 2, 4, 6, 8, 10, -1, -1}, {-1, -1, 10, 8, 6, 4, 2, 0}};
        // repeatDelay indexes both rows of swayOffsets, so it must stay within 0..7. Worked
        // example: direction -1 and delay 3 give iEnd = -(6 * -1) = 6.
        int iStart = swayOffsets[((this.state.repeatDirection == -1) ? 0 : 1)][this.state.repeatDelay] * this.state.repeatDirection;
        int iEnd = (this.state.repeatDirection == -1) ? (0 - swayOffsets[0][this.state.repeatDelay] * this.state.repeatDirection) : (swayOffsets[1][this.state.repeatDelay] * this.state.repeatDirection);
        // The two avatars move in opposite directions by iEnd. mapIndex decides which of the two
        // avatar frames takes each slot, and the one drawn second overlaps the first.
        drawAvatar(this.state.mapIndex == 1 ? 0 : 1, 55 - iEnd, 103 - iEnd, 0);
        drawAvatar(this.state.mapIndex == 0 ? 0 : 1, 45 + iEnd, 93 + iEnd, 0);
        // Blinks with a 10-tick period: 5 ticks shown, then 5 ticks hidden.
        if (this.flags[this.tickIndex] / 5 % 2 == 0) {
            drawImage(13, 33, 84, 79, 32 | 4);
            drawImageRotated(13, 33, 16, 79, 32 | 8, 8192);
        }
        // The two halves of the plate meet at x = 55: one is anchored by its right edge, the other
        // by its left edge. The 8192 transform applies only to the second half.
        drawImage(10, 13, 55, 149, 32 | 8);
        drawImageRotated(10, 13, 55, 149, 32 | 4, 8192);
        this.graphics.setColor(this.textColor);
        this.graphics.drawString((this.state.mapIndex == 0) ? "赵  云" : "孙尚香", 55, 141, 32 | 1);
        drawImage(10, 13, 170, 90, 32 | 8);
        drawImageRotated(10, 13, 170, 90, 32 | 4, 8192);
        this.graphics.drawString("死  斗", 170, 83, 32 | 1);
        drawWrappedText(this.graphics, "源源不断的敌人！|考验你的生存能力！|获得称号会有属性奖励！", 40, 215, this.screenWidth, this.screenHeight, this.textColor);
        drawButtons("ok", "cancel");
    }

    public void newReset() {
        this.background = null;
        forReset();
    }

    public void setCharParam(int index) {
        drawStatusPanel(2);
        this.graphics.setColor(this.textColor);
        this.graphics.drawString("按5键返回", this.centerX, 90, 32 | 1);
        drawButtons("ok", "");
    }

    public void ifTable(int[][] worldMap) {
        if (this.graphics == null) return;
        // Once a fade passes 10 ticks, only a blank screen is drawn and nothing else this frame.
        if (this.state.transitionState == this.state.stateFading && this.state.fadeTicks > 10) {
            clearScreen();
            return;
        }
        // Vertical offset while the screen shakes
        int cameraY = (this.state.shakeCounter >= 1 && this.state.shakeCounter <= 4) ? this.resultCodes[this.state.shakeCounter - 1] : 0;
        // The shake offset from resultCodes applies only while shakeCounter is 1..4, so
        // resultCodes needs at least 4 entries.
        drawMap(this.state.cameraX, this.state.cameraY + this.state.bottomBarHeight + cameraY, worldMap);
        // The argument cycles 1, 2, 3, 4 and advances every 2 ticks.
        if (this.state.canSwitchStage) drawBarGroup(this.flags[this.tickIndex] / 2 % 4 + 1, GameData.spriteFrames[this.state.currentWorld][this.state.currentStage][4]);
        if (this.state.sparkleActive) {
            int x = this.state.sparkleX + this.state.cameraX;
            // The text rises 2 px for each tick of sparkleTimer.
            int y = this.state.sparkleY + this.state.cameraY - this.state.sparkleTimer * 2;
            this.graphics.setColor(0, 128, 0);
            // Kind 3 gets a blue outline, every other kind a green one.
            if (this.state.sparkleKind == 3) this.graphics.setColor(0, 0, 128);
            // Outline first, then the text itself in white
            this.graphics.drawString(this.damageTexts[this.state.sparkleKind], x - 1, y, 32 | 1);
            this.graphics.drawString(this.damageTexts[this.state.sparkleKind], x, y - 1, 32 | 1);
            this.graphics.drawString(this.damageTexts[this.state.sparkleKind], x + 1, y, 32 | 1);
            this.graphics.drawString(this.damageTexts[this.state.sparkleKind], x, y + 1, 32 | 1);
            this.graphics.setColor(16777215);
            this.graphics.drawString(this.damageTexts[this.state.sparkleKind], x, y, 32 | 1);
        }
        this.graphics.setColor(0);
        // The top and bottom bars alternate red and white only while cutsceneFreeze holds and
        // shakeCounter is 1..6. Otherwise they stay black.
        if (this.state.shakeCounter < 1 || this.state.shakeCounter > 6 || !this.state.cutsceneFreeze) {
            this.graphics.setColor(0);
        } else {
            this.graphics.setColor((this.state.shakeCounter % 2 == 0) ? 16711680 : 16777215);
        }
        // The bars are painted after the map so they cover its top and bottom edges.
        this.graphics.fillRect(0, 0, this.screenWidth, this.state.topBarHeight);
        this.graphics.fillRect(0, this.screenHeight - this.state.bottomBarHeight, this.screenWidth, this.state.bottomBarHeight);
        // Icons are spaced 27 px apart, starting at x = 12 (i = 3 lands at 93). Row 0 sits 4 px
        // above the bottom edge; row 1 hangs 4 px below the top.
        for (int i = 0; i < this.state.randomStyles[0].length; i++) {
            byte style = this.state.randomStyles[0][i];
            int y = this.screenHeight - 4;
            drawImage(13, style, i * 27 + 12, y, 32 | 4);
        }
        for (int i2 = 0; i2 < this.state.randomStyles[1].length; i2++) {
            byte b2 = this.state.randomStyles[1][i2];
            drawImage(13, b2, i2 * 27 + 12, 4, 32 | 16);
        }
        if (this.state.cutsceneActive) {
            this.graphics.setColor(0);
            // scriptStage counts frames. Phase 0 lasts until it reaches 6, then phase 1 starts
            // again from 0.
            this.state.scriptStage++;
            if (this.state.scriptPhase == 0 && this.state.scriptStage / 3 == 2) {
                this.state.scriptPhase = 1;
                this.state.scriptStage = 0;
            }
            if (this.state.scriptPhase == 2) {
                // True once scriptStage reaches 6. At that point the target script takes over, the
                // cutscene ends, and endingPhase moves from 1 to 2.
                if (2 - this.state.scriptStage / 3 == 0) {
                    this.state.stageScript = this.state.stageScriptTarget;
                    this.state.cutsceneActive = false;
                    if (this.state.endingPhase == 1) this.state.endingPhase = 2;
                }
            } else if (this.state.scriptPhase == 1) {
                // Column 0 picks the upper speaker: -2 hides the panel, -1 is the player, and any
                // other value indexes enemies.
                if (GameData.transitionTable[this.state.stageScript][0] != -2) {
                    int y = 86;
                    this.graphics.setColor(6842467);
                    // Each fill starts 1 px lower and is 2 px shorter than the last. This leaves
                    // 1-px dark, light and dark bands above and below a 50-px black body.
                    this.graphics.fillRect(0, y, this.screenWidth, 56);
                    this.graphics.setColor(10526880);
                    this.graphics.fillRect(0, y + 1, this.screenWidth, 54);
                    this.graphics.setColor(6842467);
                    this.graphics.fillRect(0, y + 2, this.screenWidth, 52);
                    this.graphics.setColor(0);
                    this.graphics.fillRect(0, y + 3, this.screenWidth, 50);
                    this.graphics.setColor(16777215);
                    int enemyIndex = (GameData.transitionTable[this.state.stageScript][0] == -1) ? this.state.player.x : this.state.enemies[GameData.transitionTable[this.state.stageScript][0]].avatarFrame;
                    short enemyType = (GameData.transitionTable[this.state.stageScript][0] == -1) ? this.state.player.nameIndex : this.state.enemies[GameData.transitionTable[this.state.stageScript][0]].nameIndex;
                    // Column 1 of the action row names the speaking side: 1 is the upper panel, -1
                    // the lower. Only that side shows the line dialogTexts[column 0], and its
                    // avatar frame is shifted by column 2.
                    if (GameData.actionTable[this.state.stageScript][this.state.scriptTimer][1] == 1) {
                        enemyIndex += GameData.actionTable[this.state.stageScript][this.state.scriptTimer][2];
                        this.graphics.drawString(this.dialogTexts[GameData.actionTable[this.state.stageScript][this.state.scriptTimer][0]], this.screenWidth - 8, 135, 32 | 8);
                    }
                    this.graphics.setColor(0);
                    drawAvatar(enemyIndex, 208, 110, 1);
                    this.graphics.setColor(16777215);
                    this.graphics.drawString(GameDataTable.characterNames[enemyType], 180, 108, 32 | 8);
                }
                if (GameData.transitionTable[this.state.stageScript][1] != -2) {
                    int y = 192;
                    this.graphics.setColor(6842467);
                    this.graphics.fillRect(0, y, this.screenWidth, 56);
                    this.graphics.setColor(10526880);
                    this.graphics.fillRect(0, y + 1, this.screenWidth, 54);
                    this.graphics.setColor(6842467);
                    this.graphics.fillRect(0, y + 2, this.screenWidth, 52);
                    this.graphics.setColor(0);
                    this.graphics.fillRect(0, y + 3, this.screenWidth, 50);
                    this.graphics.setColor(16777215);
                    int frameIndex = 0;
                    short s = 0;
                    // In the lower panel, -4 draws a fixed avatar (frame 9, name 48) that no
                    // player or enemy backs.
                    if (GameData.transitionTable[this.state.stageScript][1] == -4) {
                        frameIndex = 9;
                        s = 48;
                    } else if (GameData.transitionTable[this.state.stageScript][1] == -1) {
                        frameIndex = this.state.player.x;
                        s = this.state.player.nameIndex;
                    } else {
                        frameIndex = this.state.enemies[GameData.transitionTable[this.state.stageScript][1]].avatarFrame;
                        s = this.state.enemies[GameData.transitionTable[this.state.stageScript][1]].nameIndex;
                    }
                    if (GameData.actionTable[this.state.stageScript][this.state.scriptTimer][1] == -1) {
                        frameIndex += GameData.actionTable[this.state.stageScript][this.state.scriptTimer][2];
                        this.graphics.drawString(this.dialogTexts[GameData.actionTable[this.state.stageScript][this.state.scriptTimer][0]], 8, 241, 32 | 4);
                    }
                    drawAvatar(frameIndex, 32, 216, 0);
                    this.graphics.setColor(16777215);
                    this.graphics.drawString(GameDataTable.characterNames[s], 60, 214, 32 | 4);
                }
            }
        } else {
            drawStatus();
            if (!this.state.experienceHidden) {
                this.graphics.setColor(16777215);
                this.graphics.drawString("经验", this.screenWidth - 10, 294, 32 | 8);
                this.graphics.drawString(this.state.money + "", this.screenWidth - 10, 315, 32 | 8);
            }
            if (this.state.itemsEnabled) {
                // These hints share the same spot at contentTop, so when several conditions hold
                // they draw over each other. Each one is visible on 3 of every 4 ticks.
                if (this.state.itemCooldowns[5] < 0 && this.state.itemCooldowns[6] > 0 && this.flags[this.tickIndex] % 4 != 0) {
                    this.graphics.setColor(this.textColor);
                    this.graphics.drawString("按7键进入升级界面!", this.centerX, this.contentTop, 32 | 1);
                }
                if (this.state.itemCooldowns[3] < 0 && this.state.itemCooldowns[8] > 0 && this.flags[this.tickIndex] % 4 != 0) {
                    this.graphics.setColor(this.textColor);
                    this.graphics.drawString("使用招式", 80, this.contentTop, 32 | 1);
                    drawImage(13, 38, 128, this.contentTop, 32 | 4);
                    drawImage(13, 23, 132, this.contentTop - 4, 32 | 4);
                    drawImage(13, 39, 141, this.contentTop - 2, 32 | 4);
                    drawImage(13, 38, 149, this.contentTop, 32 | 4);
                    drawImage(13, 23, 153, this.contentTop - 4, 32 | 4);
                    drawImage(13, 39, 162, this.contentTop - 2, 32 | 4);
                    drawImage(13, 38, 170, this.contentTop, 32 | 4);
                    drawImage(13, 21, 174, this.contentTop - 4, 32 | 4);
                }
                if (this.state.itemCooldowns[6] < 0 && this.state.itemCooldowns[9] < 0 && this.state.itemCooldowns[10] > 0 && this.flags[this.tickIndex] % 4 != 0) {
                    this.graphics.setColor(this.textColor);
                    this.graphics.drawString("按1键可以查看本关地图！", this.centerX, this.contentTop, 32 | 1);
                }
                if (this.state.currentStage == 3 && this.state.itemCooldowns[10] < 0 && this.flags[this.tickIndex] % 4 != 0) {
                    this.graphics.setColor(this.textColor);
                    this.graphics.drawString("敌将张梁就在下一地区！", this.centerX, this.contentTop, 32 | 1);
                }
                // The rage prompt appears only when the meter is full and powerLevel is below 100.
                if (this.state.itemCooldowns[7] == -1 && this.state.rageMeter == this.state.rageMax && this.flags[this.tickIndex] % 4 != 0 && this.state.powerLevel < 100) {
                    drawImage(13, 38, this.centerX, this.contentTop + 16, 32 | 1);
                    drawImage(13, 27, this.centerX, this.contentTop + 12, 32 | 1);
                }
            }
            // Leaves the clip covering the whole screen for whatever is drawn next.
            this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
    }

    // direction 0 fills from the left, 1 from the bottom, anything else from the right
    private void drawBar(int[][] bars, int percent, int direction, boolean colorEnabled) {
        for (int i = 0; i < bars.length; i++) {
            if (colorEnabled) {
                this.graphics.setColor(16777215);
            } else {
                this.graphics.setColor(bars[i][0]);
            }
            if (direction == 0) {
                // Example: width 40 at 25% fills 10 px from the left. Nothing is drawn at 0% or
                // below.
                if (percent > 0) this.graphics.fillRect(bars[i][1], bars[i][2], bars[i][3] * percent / 100, bars[i][4]);
            } else if (direction == 1) {
                this.graphics.fillRect(bars[i][1], bars[i][2] + bars[i][4] - percent * bars[i][4] / 100, bars[i][3], percent * bars[i][4] / 100);
            } else {
                // Example: width 40 at 25% starts 30 px in and fills the last 10 px.
                this.graphics.fillRect(bars[i][1] + bars[i][3] * (100 - percent) / 100, bars[i][2], bars[i][3] - bars[i][3] * (100 - percent) / 100, bars[i][4]);
            }
        }
    }

    public void applyTable(int[][] worldMap) {
        if (this.graphics == null) return;
        int cameraY = (this.state.shakeCounter >= 1 && this.state.shakeCounter <= 4) ? this.resultCodes[this.state.shakeCounter - 1] : 0;
        drawMap(this.state.cameraX, this.state.cameraY + this.state.bottomBarHeight + cameraY, worldMap);
        this.graphics.setColor(0);
        // In this view the bars flash only while the player is in action 16.
        if (this.state.shakeCounter >= 1 && this.state.shakeCounter <= 6 && this.state.player.action == 16) {
            this.graphics.setColor((this.state.shakeCounter % 2 == 0) ? 16711680 : 16777215);
        }
        this.graphics.fillRect(0, 0, this.screenWidth, this.state.topBarHeight);
        this.graphics.fillRect(0, this.screenHeight - this.state.bottomBarHeight, this.screenWidth, this.state.bottomBarHeight);
        drawStatus();
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    public void drawStatus() {
        this.graphics.setColor(7495237);
        this.graphics.fillRect(6, 278, 52, 39);
        // Actions listed in tileIndices use the avatar frame 10 further along.
        int playerFrame = this.state.contains(this.state.player.action, this.state.tileIndices) ? (this.state.player.x + 10) : this.state.player.x;
        drawImage(13, playerFrame, 32, this.screenHeight - 5, 32 | 1);
        drawLayer(13, this.tileData[0]);
        // The displayHp bar is drawn before the hp bar so it shows only where it exceeds hp. maxHp
        // and rageMax must be non-zero here.
        drawBar(this.paletteC, this.state.player.displayHp * 100 / this.state.player.maxHp, 0, false);
        // Flashes white on even ticks when hp is under a fifth of maxHp, using integer division:
        // maxHp 123 flashes below 24.
        drawBar(this.layoutTable, this.state.player.hp * 100 / this.state.player.maxHp, 0, (this.state.player.hp < this.state.player.maxHp / 5 && this.flags[this.tickIndex] % 2 == 0));
        drawBar(this.paletteD, this.state.rageMeter * 100 / this.state.rageMax, 0, (this.state.rageMeter == this.state.rageMax && this.flags[this.tickIndex] % 2 == 1));
        // -1 means no enemy is shown, and the whole right-hand panel is skipped.
        if (this.state.lastHoverIndex != -1) {
            this.graphics.setColor(7495237);
            this.graphics.fillRect(181, 6, 52, 39);
            int enemyIndex = this.state.enemies[this.state.lastHoverIndex].avatarFrame;
            drawImageRotated(13, enemyIndex, this.screenWidth - 31, 43, 32 | 1, 8192);
            drawLayer(13, this.tileData[1]);
            if (this.state.enemies[this.state.lastHoverIndex].hp <= 0 && this.flags[this.tickIndex] / 4 % 2 == 0) drawImage(13, 13, this.screenWidth - 32, 44, 32 | 1);
            // Direction 2 fills from the right, mirroring the player bar.
            drawBar(this.paletteA, this.state.enemies[this.state.lastHoverIndex].hp * 100 / this.state.enemies[this.state.lastHoverIndex].maxHp, 2, false);
            this.graphics.setColor(16777215);
            this.graphics.drawString(GameDataTable.characterNames[this.state.enemies[this.state.lastHoverIndex].nameIndex], 178, 40, 32 | 8);
        }
    }

    public void tryReset() {
        if (this.graphics == null) return;
        clearScreen();
        drawPanel(this.images, this.flags[this.tickIndex], 33, 58);
    }

    public void doAction(int x) {
        clearScreen();
        // Only slot 0 is tested. After the first release it stays null, so forReset runs once per
        // load of these images.
        if (this.images[17][0] != null) {
            this.images[17][0] = null;
            this.images[17][1] = null;
            this.images[17][2] = null;
            forReset();
        }
        this.graphics.setColor(16711680);
        this.graphics.drawString("是否开启声音?", this.centerX, 130, 32 | 1);
        // Yes and No sit in the bottom corners, under the soft keys.
        this.graphics.drawString("是", 0, this.screenHeight, 32 | 4);
        this.graphics.drawString("否", this.screenWidth, this.screenHeight, 32 | 8);
    }

    public void elseAction(int x) {
    }

    public void applyParam(int index) {
        drawStatusPanel(2);
        // Image 19 marks the selected option, and its label is also drawn in white.
        drawImage(10, (index == 0) ? 19 : 18, this.centerX - 50, 223, 32 | 1);
        drawImage(10, (index == 1) ? 19 : 18, this.centerX + 50, 223, 32 | 1);
        this.graphics.setColor(this.textColor);
        this.graphics.drawString("清除存档开始新游戏？", this.centerX, 130, 32 | 1);
        this.graphics.setColor((index == 0) ? 16777215 : this.textColor);
        this.graphics.drawString("是", this.centerX - 50, 220, 32 | 1);
        this.graphics.setColor((index == 1) ? 16777215 : this.textColor);
        this.graphics.drawString("否", this.centerX + 50, 220, 32 | 1);
        drawButtons("ok", "cancel");
    }

    public void byteReset() {
        // Dropping the old reference first lets it be collected before the new buffer is
        // allocated. The buffer is 32 px larger than the screen in each dimension.
        this.background = null;
        this.background = Image.createImage(this.screenWidth + 32, this.screenHeight + 32);
    }

    public void longAction(int index) {
        drawStatusPanel(2);
        this.graphics.setColor(this.textColor);
        drawImage(10, (index == 0) ? 19 : 18, this.centerX - 50, 223, 32 | 1);
        drawImage(10, (index == 1) ? 19 : 18, this.centerX + 50, 223, 32 | 1);
        this.graphics.drawString("您确定要离开?", this.centerX, 130, 32 | 1);
        this.graphics.setColor((index == 0) ? 16777215 : this.textColor);
        this.graphics.drawString("是", this.centerX - 50, 219, 32 | 1);
        this.graphics.setColor((index == 1) ? 16777215 : this.textColor);
        this.graphics.drawString("否", this.centerX + 50, 219, 32 | 1);
        drawButtons("ok", "cancel");
    }

    public void drawButtons(String left, String right) {
        // This compares references. The literal "" passed by callers matches, but an empty string
        // built at run time would not. Only the button images are drawn; the label text never is.
        if (left != "") {
            drawImage(10, 15, 0, this.screenHeight, 32 | 4);
        }
        if (right != "") {
            drawImage(10, 16, this.screenWidth, this.screenHeight, 32 | 8);
        }
    }
}
