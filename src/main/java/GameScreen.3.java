import app.game.engine.GameState;
import app.game.StateListener;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

// Draws the stage result screen and the menu screen with its gameplay hint.
public class GameScreen extends FullCanvas implements StateListener, Runnable {
    GameState state;
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    Graphics graphics;
    DirectGraphics directGraphics;
    int[] flags;
    String[] menuItems;
    String[] chapterNames;
    int tickIndex;
    int animIndex;
    final byte action3;
    final byte action12;
    final byte action17;
    private int textColor;
    private byte[][] cellFlags;
    private byte[][] skillIds;
    private byte[][] enemySlots;
    int frame;

    /**
     * Only chapterId 0 and 1 draw a result body; any other value draws just the panel and the
     * prompt. This method advances state.resultValues on each call, so the count-up runs at the
     * repaint rate.
     */
    public void drawResultScreen(int chapterId, int difficulty) {
        drawStatusPanel(3);
        // x offsets of the rating icons, indexed by the number of icons
        byte[][] midXTab = new byte[][]{new byte[0], new byte[0], {20, -20}, {40, 0, -40}, {60, 20, -20, -60}, {80, 40, 0, -40, -80}};
        this.graphics.setColor(textColor);
        // The header is drawn as two halves meeting at centerX: the image right of the anchor,
        // then its mirror left of it.
        drawImage(10, 17, this.centerX, 60, Graphics.RIGHT | Graphics.BOTTOM);
        drawImageRotated(10, 17, this.centerX, 60, Graphics.LEFT | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
        if (chapterId == 0) {
            // The rating label is str[difficulty], so difficulty must be 0..9 here.
            String[] str = {"九", "八", "七", "六", "五", "四", "三", "二", "一", "极"};
            this.graphics.drawString(chapterNames[this.state.currentWorld], this.centerX, 53, Graphics.HCENTER | Graphics.BOTTOM);
            this.drawAvatar(this.state.player.x, 37, 141, 0);
            this.graphics.setColor(textColor);
            this.graphics.drawString("获得杀气：", 70, 110, Graphics.LEFT | Graphics.BOTTOM);
            this.graphics.drawString("武将击破：", 70, 140, Graphics.LEFT | Graphics.BOTTOM);
            this.graphics.drawString("杂兵击破：", 70, 170, Graphics.LEFT | Graphics.BOTTOM);
            this.graphics.drawString("残余体力：", 70, 200, Graphics.LEFT | Graphics.BOTTOM);
            this.graphics.drawString("综合评价：", 20, 230, Graphics.LEFT | Graphics.BOTTOM);
            // Nothing counts until the tick passes 20. After that, resultValues[4] climbs toward
            // resultValues[0] one digit place per frame, units first, up to thousands. For
            // example, 352 takes 2 + 5 + 3 = 10 frames from 0.
            if (flags[tickIndex] > 20) {
                // count the score up digit by digit, then the percentages, then reveal the rating
                if (state.resultValues[0] % 10 > state.resultValues[4] % 10)
                    state.resultValues[4]++;
                else if (state.resultValues[0] / 10 % 10 > state.resultValues[4] / 10 % 10)
                    state.resultValues[4] += 10;
                else if (state.resultValues[0] / 100 % 10 > state.resultValues[4] / 100 % 10)
                    state.resultValues[4] += 100;
                else if (state.resultValues[0] / 1000 % 10 > state.resultValues[4] / 1000 % 10)
                    state.resultValues[4] += 1000;
                else if (state.resultValues[1] <= state.resultValues[5] && state.resultValues[2] <= state.resultValues[6] && state.resultValues[3] <= state.resultValues[7]) {
                    // The rating phase starts only after all three percentages reach their
                    // targets. A positive resultValues[8] flashes a white band for that many
                    // frames.
                    if (state.resultValues[8] > 0) {
                        state.resultValues[8]--;
                        this.graphics.setColor(0xFFFFFF);
                        this.graphics.fillRect(0, 250, screenWidth, 20);
                    } else if (state.resultValues[8] == 0) {
                        // The count is reloaded from chooseRecovery(0). Only a negative result
                        // moves on to the resultValues[9] phase.
                        state.resultValues[8] = state.chooseRecovery(0);
                    } else if (state.resultValues[9] > 0) {
                        state.resultValues[9]--;
                        this.graphics.setColor(0xFFFFFF);
                        this.graphics.fillRect(0, 258, screenWidth, 4);
                        // Each skillIds row indexes midXTab by its length, so a row must have 0 or
                        // 2 to 5 entries. An entry of -1 leaves its slot empty.
                        for (int i = 0; i < skillIds[difficulty].length; i++)
                            if (skillIds[difficulty][i] != -1)
                                drawImage(10, skillIds[difficulty][i], centerX + midXTab[this.skillIds[difficulty].length][i], 260, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        for (int i = 0; i < skillIds[difficulty].length; i++)
                            if (skillIds[difficulty][i] != -1)
                                drawImage(10, skillIds[difficulty][i], centerX + midXTab[this.skillIds[difficulty].length][i], 260, Graphics.HCENTER | Graphics.VCENTER);

                        this.graphics.drawString("综合评价：" + str[difficulty] + "品", 20, 230, Graphics.LEFT | Graphics.BOTTOM);
                    }
                } else {
                    // The three percentages rise by 1 per frame, starting after ticks 20, 30 and
                    // 40, so the rows begin counting in turn.
                    if (state.resultValues[1] > state.resultValues[5])
                        state.resultValues[5]++;
                    if (flags[tickIndex] > 30 && state.resultValues[2] > state.resultValues[6])
                        state.resultValues[6]++;
                    if (flags[tickIndex] > 40 && state.resultValues[3] > state.resultValues[7])
                        state.resultValues[7]++;
                }
            }
            // These values are drawn every frame, so they show the running count, not the final
            // figure.
            this.graphics.drawString(state.resultValues[4] + "", 195, 110, Graphics.RIGHT | Graphics.BOTTOM);
            this.graphics.drawString(state.resultValues[5] + "%", 195, 140, Graphics.RIGHT | Graphics.BOTTOM);
            this.graphics.drawString(state.resultValues[6] + "%", 195, 170, Graphics.RIGHT | Graphics.BOTTOM);
            this.graphics.drawString(state.resultValues[7] + "%", 195, 200, Graphics.RIGHT | Graphics.BOTTOM);
        } else if (chapterId == 1) {
            // This table has six labels, so difficulty must be 0..5 in this mode.
            String[] str = {"六", "五", "四", "三", "二", "一"};
            this.graphics.drawString("死斗模式", this.centerX, 53, Graphics.HCENTER | Graphics.BOTTOM);
            this.drawAvatar(this.state.player.x, 37, 141, 0);
            this.graphics.setColor(textColor);
            this.graphics.drawString("武将击破：", 70, 110, Graphics.LEFT | Graphics.BOTTOM);
            this.graphics.drawString("敌人击破：", 70, 140, Graphics.LEFT | Graphics.BOTTOM);
            this.graphics.drawString("获得分数：", 70, 170, Graphics.LEFT | Graphics.BOTTOM);
            this.graphics.drawString("综合评价：", 20, 230, Graphics.LEFT | Graphics.BOTTOM);
            this.graphics.drawString(state.resultValues[0] + "", 185, 110, Graphics.RIGHT | Graphics.BOTTOM);
            this.graphics.drawString(state.resultValues[1] + "", 185, 140, Graphics.RIGHT | Graphics.BOTTOM);
            this.graphics.drawString(state.resultValues[2] + "", 185, 170, Graphics.RIGHT | Graphics.BOTTOM);
            if (flags[tickIndex] > 20) {
                // The flash count is set to -4 when it reaches 0, so this branch is never entered
                // again and the next frame moves to the resultValues[4] countdown.
                if (state.resultValues[3] > 0) {
                    state.resultValues[3]--;
                    this.graphics.setColor(0xFFFFFF);
                    this.graphics.fillRect(0, 250, screenWidth, 20);
                } else if (state.resultValues[3] == 0) {
                    state.resultValues[3] = -4;
                } else if (state.resultValues[4] > 0) {
                    state.resultValues[4]--;
                    this.graphics.setColor(0xFFFFFF);
                    this.graphics.fillRect(0, 258, screenWidth, 4);
                    for (int i = 0; i < enemySlots[difficulty].length; i++)
                        if (enemySlots[difficulty][i] != -1)
                            drawImage(10, enemySlots[difficulty][i], centerX + midXTab[enemySlots[difficulty].length][i], 260, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    for (int i = 0; i < enemySlots[difficulty].length; i++)
                        if (enemySlots[difficulty][i] != -1)
                            drawImage(10, enemySlots[difficulty][i], centerX + midXTab[enemySlots[difficulty].length][i], 260, Graphics.HCENTER | Graphics.VCENTER);

                    this.graphics.drawString("综合评价：" + str[difficulty] + "阶", 20, 230, Graphics.LEFT | Graphics.BOTTOM);
                }
            }
        }
        if (flags[tickIndex] > 20) {
            // The prompt shows only when no dialog is pending. It blinks 3 ticks on and 3 off.
            if (state.pendingDialog < 0 && flags[tickIndex] / 3 % 2 == 0) {
                this.graphics.setColor(0xFFFFFF);
                this.graphics.drawString("按5键继续", centerX, screenHeight - 5, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
    }

    public void drawMenuScreen(int selected) {
        drawStatusPanel(2);
        // Menu ids start at 10, so 10 highlights item 0. An id outside the item range highlights
        // nothing.
        selected -= 10;
        this.graphics.setColor(textColor);
        for (int i = 0; i < menuItems.length; i++) {
            // Items are 42 px apart, with the label baseline 21 px below each frame's top.
            drawImage(10, i != selected ? 13 : 14, centerX, 64 + 42 * i, Graphics.RIGHT | Graphics.TOP);
            drawImageRotated(10, i != selected ? 13 : 14, centerX, 64 + 42 * i, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
            this.graphics.drawString(menuItems[i], this.centerX, 85 + 42 * i, Graphics.HCENTER | Graphics.BOTTOM);
        }
        String[] hint = {"常升级可使游戏更轻松", "濒死状态怒气自动增加", "多走动,别被围", "不要吝啬无双攻击", "顶级武器属性非常强大", "要合理安排经验分配", "选关时可以更换角色", "蓄力攻击不会被打断", "击破武将士兵停止刷新"};
        this.graphics.setColor(0xFFFFFF);
        // lastTrackId must be 0..8 to index this hint table.
        this.graphics.drawString(hint[state.lastTrackId], this.centerX, 260, Graphics.HCENTER | Graphics.TOP);
        this.showDialog("ok", "");
    }
}
