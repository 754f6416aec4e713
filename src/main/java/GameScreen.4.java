import app.game.GameData;
import app.game.GameDataTable;
import app.game.GameEngine;
import app.game.StateListener;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that draws the menus and sprites from image groups loaded on demand. It is
 * also the Runnable that startThread runs.
 */
public class GameScreen
  extends FullCanvas
  implements StateListener, Runnable
{
  GameEngine game;
  public int screenWidth;
  public int screenHeight;
  public int centerX;
  Graphics graphics;
  DirectGraphics directGraphics;
  int[] flags;
  String[] mainMenuItems;
  String[] chapterNames;
  int tickIndex;
  int animIndex;
  Image[][] images;
  boolean[] loaded;
  final byte presetFirst;
  final byte presetSecond;
  final byte presetThird;
  final byte presetFourth;
  public byte[] keyCodes;
  private short[] frameCounts;
  private short[][] offsets;
  short[][] buttonLayout;
  private int textColor;
  private int counter;
  private int[][] paletteA;
  private String[] storyTexts;
  private byte[][] cellFlags;
  private int[][] imageIds;
  private int[][][] layerFrames;
  short[][][] spriteData;
  int tileWidth;
  int tileHeight;
  int[] layerTransforms;
  int[][] layerAnchors;
  byte[][] layerOffsets;
  Image background;
  int auxValue;
  int auxState;
  

  public void drawGrowthScreen(int tab, int sel)
  {
    String[][] labels = {
      {"生  命", "攻  击", "爆  击", "武  器"}, 
      {
      "攻击符", "爆击符", "青龙之书", "攻击之书", "爆击之书", "生命之书" } };
    
    String[][] weaponNames = {
      {"长枪", "钢枪", "霸王枪", 
      "龙啸", "青龙逆鳞" }, 
      {"铁剑", "越女剑", "青锋剑", 
      "凤鸣", "朱雀炽焰" } };
    
    byte[] bobs = { 45, 
      44, 43, 41, 42, 
      41, 43, 44 };
    
    // Entries 0-3 are levels (columns 2-5), 4-7 are their progress (columns 17-20), and 8 is
    // experience (column 1).
    int[] stats = { 
      game.playerStats[game.player.heroType][2], 
      game.playerStats[game.player.heroType][3], 
      game.playerStats[game.player.heroType][4], 
      game.playerStats[game.player.heroType][5], 
      
      game.playerStats[game.player.heroType][17], 
      game.playerStats[game.player.heroType][18], 
      game.playerStats[game.player.heroType][19], 
      game.playerStats[game.player.heroType][20], 
      game.playerStats[game.player.heroType][1] };
    
    short[][] bonusTable = {
      {80, 
      0, 0, 180, 0, 
      100, 300, 1, 400, 
      600, 3, 700, 1000, 
      10, 1000 }, 
      {80, 
      0, 0, 200, 1, 
      0, 350, 3, 100, 
      700, 6, 400, 1200, 
      15, 700 } };
    
    drawStatusPanel(1);
    this.graphics.setColor(textColor);
    
    byte[][] slideTable = {
      { 0, 1, 2, 3, 4, 5, -1, -1 }, 
      { -1, -1, 5, 4, 3, 2, 1, 0 } };
    
    int slide = slideTable[(this.game.repeatDirection == -1 ? 0 : 1)][this.game.repeatDelay] * this.game.repeatDirection;
    

    int slideOffset;
    

    if (this.game.repeatDirection == -1) {
      // Both branches reduce to the table entry itself, 0-5 or -1. The left panel moves up-left by
      // it and the right panel down-right.
      slideOffset = slideTable[0][this.game.repeatDelay] * this.game.repeatDirection * -1;
    }
    else {
      slideOffset = slideTable[1][this.game.repeatDelay] * this.game.repeatDirection;
    }
    

    int panelX = this.centerX + 3 - slideOffset;
    Graphics gfx = this.graphics; Graphics gfx1 = this.graphics;
    // A symmetric panel is built from one half-image drawn right-anchored plus its mirror (8192 is
    // DirectGraphics.FLIP_HORIZONTAL) left-anchored at the same point. The same pairing is used
    // throughout.
    drawImage(10, 17, panelX, 63 - slideOffset, 32 | 8);
    int panelFrameX = this.centerX + 3 - slideOffset;
    Graphics gfx2 = this.graphics; Graphics gfx3 = this.graphics; DirectGraphics dg = this.directGraphics;
    drawImageRotated(10, 17, panelFrameX, 63 - slideOffset, 32 | 0x4, 8192);
    
    Graphics gfx4 = this.graphics;
    int titleX = this.centerX + 3 - slideOffset;
    Graphics gfx5 = this.graphics; Graphics gfx6 = this.graphics;
    // The panel drawn second names the current tab, and the first panel names the other tab.
    gfx4.drawString(tab == 1 ? "人物升级" : "物品收集", titleX, 55 - slideOffset, 1 | 0x20);
    

    int rightPanelX = this.centerX - 2 + slideOffset;
    Graphics gfx7 = this.graphics; Graphics gfx8 = this.graphics;
    drawImage(10, 17, rightPanelX, 58 + slideOffset, 32 | 8);
    int rightPanelFrameX = this.centerX - 2 + slideOffset;
    Graphics gfx9 = this.graphics; Graphics gfx10 = this.graphics; DirectGraphics dg1 = this.directGraphics;
    drawImageRotated(10, 17, rightPanelFrameX, 58 + slideOffset, 32 | 0x4, 8192);
    
    Graphics gfx11 = this.graphics;
    int rightTitleX = this.centerX - 2 + slideOffset;
    Graphics gfx12 = this.graphics; Graphics gfx13 = this.graphics;
    gfx11.drawString(tab == 0 ? "人物升级" : "物品收集", rightTitleX, 50 + slideOffset, 1 | 0x20);
    
    // Each bob frame is held for 2 ticks, so the 8-frame cycle lasts 16 ticks.
    byte bob1 = bobs[this.flags[this.tickIndex] / 2 % bobs.length];
    int bobLeftX = this.centerX + 57;
    Graphics gfx14 = this.graphics; Graphics gfx15 = this.graphics;
    drawImage(15, bob1, bobLeftX, 45, 4 | 2);
    byte bob2 = bobs[this.flags[this.tickIndex] / 2 % bobs.length];
    int bobRightX = this.centerX - 57;
    Graphics gfx16 = this.graphics; Graphics gfx17 = this.graphics; DirectGraphics dg2 = this.directGraphics;
    drawImageRotated(15, bob2, bobRightX, 45, 8 | 0x2, 8192);
    if (tab == 0) {
      Graphics gfx18 = this.graphics;
      String expText = "经验：" + (this.game.maxed ? "----" : new StringBuffer().append(stats[8]).append("").toString());
      Graphics gfx19 = this.graphics; Graphics gfx20 = this.graphics;
      gfx18.drawString(expText, 22, 84, 32 | 0x4);
      // Upgrades stop once the weapon level is above 3 or any other level is above 9, and "----"
      // is shown instead of a cost.
      if (((sel == 3) && (stats[3] > 3)) || (stats[sel] > 9))
      {
        Graphics gfx21 = this.graphics;
        int centerX = this.centerX;
        Graphics gfx22 = this.graphics; Graphics gfx23 = this.graphics;
        gfx21.drawString("升级：----", centerX, 84, 32 | 0x4);
      }
      else
      {
        Graphics gfx21 = this.graphics;
        // The cost shown is the next threshold for this level minus the progress already stored.
        String levelText = "升级：" + (GameData.expTable[sel][stats[sel]] - stats[(4 + sel)]);
        int centerX = this.centerX;
        Graphics gfx22 = this.graphics; Graphics gfx23 = this.graphics;
        gfx21.drawString(levelText, centerX, 84, 32 | 0x4);
      }
      
      for (int row = 0; row < 4; row++) {
        Graphics gfx21 = this.graphics; Graphics gfx22 = this.graphics;
        drawImage(10, row == sel ? 14 : 13, 75, 90 + row * 30, 8 | 0x10);
        Graphics gfx23 = this.graphics; Graphics gfx24 = this.graphics; DirectGraphics dg3 = this.directGraphics;
        drawImageRotated(10, row == sel ? 14 : 13, 75, 90 + row * 30, 0x10 | 0x4, 8192);
        
        this.graphics.setColor(0);
        this.graphics.fillRect(120, 112 + row * 30, 79, 5);
        this.graphics.setColor(65280);
        // The bar is 79 px at full progress, scaled as progress / threshold for the current level.
        this.graphics.fillRect(120, 112 + row * 30, 79 * stats[(4 + row)] / GameData.expTable[row][stats[row]], 5);
        
        for (int col = 0; col < 5; col++) {
          int cellFrame = 34 + col / 4;
          Graphics gfx25 = this.graphics; Graphics gfx26 = this.graphics;
          drawImage(13, cellFrame, 120 + 16 * col, 118 + row * 30, 32 | 0x4);
        }
        
        this.graphics.setColor(row == sel ? 16777215 : this.textColor);
        Graphics gfx25 = this.graphics;
        String labelText = labels[0][row];
        Graphics gfx26 = this.graphics; Graphics gfx27 = this.graphics;
        gfx25.drawString(labelText, 75, 93 + row * 30, 1 | 0x10);
      }
      

      String[] rankNames = { "一", "二", "三", "四", "顶" };
      
      this.graphics.setColor(this.textColor);
      Graphics gfx21 = this.graphics;
      String hpText = new StringBuffer().append(this.game.player.hp).append("").toString();
      Graphics gfx22 = this.graphics; Graphics gfx23 = this.graphics;
      gfx21.drawString(hpText, 150, 113, 1 | 0x20);
      Graphics gfx24 = this.graphics;
      String hpLevel = new StringBuffer().append(stats[0]).append("级").toString();
      Graphics gfx25 = this.graphics; Graphics gfx26 = this.graphics;
      gfx24.drawString(hpLevel, 215, 113, 8 | 0x20);
      
      Graphics gfx27 = this.graphics;
      String attackText = new StringBuffer().append(this.game.player.attack).append("").toString();
      Graphics gfx28 = this.graphics; Graphics gfx29 = this.graphics;
      gfx27.drawString(attackText, 150, 143, 1 | 0x20);
      Graphics gfx30 = this.graphics;
      String attackLevel = new StringBuffer().append(stats[1]).append("级").toString();
      Graphics gfx31 = this.graphics; Graphics gfx32 = this.graphics;
      gfx30.drawString(attackLevel, 215, 143, 8 | 0x20);
      

      Graphics gfx33 = this.graphics;
      String critText = new StringBuffer().append(this.game.player.critChance).append("%").toString();
      Graphics gfx34 = this.graphics; Graphics gfx35 = this.graphics;
      gfx33.drawString(critText, 150, 173, 1 | 0x20);
      Graphics gfx36 = this.graphics;
      String critLevel = new StringBuffer().append(stats[2]).append("级").toString();
      Graphics gfx37 = this.graphics; Graphics gfx38 = this.graphics;
      gfx36.drawString(critLevel, 215, 173, 8 | 0x20);
      

      Graphics gfx39 = this.graphics;
      // Weapon level runs 1-5. The same index minus one picks the name, and later the rank, where
      // level 5 shows "顶".
      String weaponText = weaponNames[this.game.player.heroType][(stats[3] - 1)];
      Graphics gfx40 = this.graphics; Graphics gfx41 = this.graphics;
      gfx39.drawString(weaponText, 160, 203, 1 | 0x20);
      
      // Weapon images alternate by hero, so weapon level 3 for hero 1 is image 5.
      int weaponIndex = (stats[3] - 1) * 2 + this.game.player.heroType;
      Graphics gfx42 = this.graphics; Graphics gfx43 = this.graphics;
      drawImage(14, weaponIndex, 50, 240, 16 | 0x4);
      
      Graphics gfx44 = this.graphics;
      // Each hero has three entries per weapon level: attack, crit % and hp, at level*3-3, -2 and
      // -1. For hero 0 at level 2 these are indices 3-5, giving "攻击+180", "爆击+0%" and "生命+100".
      String atkBonus = new StringBuffer().append("攻击+").append(bonusTable[this.game.player.heroType][(stats[3] * 3 - 3)]).toString();
      Graphics gfx45 = this.graphics; Graphics gfx46 = this.graphics;
      gfx44.drawString(atkBonus, 112, 240, 16 | 0x4);
      Graphics gfx47 = this.graphics;
      String critBonus = new StringBuffer().append("爆击+").append(bonusTable[this.game.player.heroType][(stats[3] * 3 - 2)]).append("%").toString();
      Graphics gfx48 = this.graphics; Graphics gfx49 = this.graphics;
      gfx47.drawString(critBonus, 112, 260, 16 | 0x4);
      Graphics gfx50 = this.graphics;
      String hpBonus = new StringBuffer().append("生命+").append(bonusTable[this.game.player.heroType][(stats[3] * 3 - 1)]).toString();
      Graphics gfx51 = this.graphics; Graphics gfx52 = this.graphics;
      gfx50.drawString(hpBonus, 112, 280, 16 | 0x4);
      
      Graphics gfx53 = this.graphics;
      String rankText = new StringBuffer().append(rankNames[(stats[3] - 1)]).append("级").toString();
      Graphics gfx54 = this.graphics; Graphics gfx55 = this.graphics;
      gfx53.drawString(rankText, 64, 275, 1 | 0x10);
    }
    else if (tab == 1) {
      // The labels array is built fresh on each call, so this per-hero name lasts only for this
      // draw.
      labels[1][2] = (this.game.player.heroType == 0 ? "青龙之书" : "朱雀之书");
      
      for (int row = 0; row < 6; row++) {
        Graphics gfx18 = this.graphics; Graphics gfx19 = this.graphics;
        drawImage(10, row == sel ? 14 : 13, 80, 70 + row * 30, 8 | 0x10);
        Graphics gfx20 = this.graphics; Graphics gfx21 = this.graphics; DirectGraphics dg3 = this.directGraphics;
        drawImageRotated(10, row == sel ? 14 : 13, 80, 70 + row * 30, 0x10 | 0x4, 8192);
        
        this.graphics.setColor(row == sel ? 16777215 : this.textColor);
        Graphics gfx22 = this.graphics;
        String label = labels[1][row];
        Graphics gfx23 = this.graphics; Graphics gfx24 = this.graphics;
        gfx22.drawString(label, 80, 72 + row * 30, 1 | 0x10);
        
        // Rows 0-1 read columns 9-10 and rows 2-5 read columns 12-15. Column 11 is skipped here;
        // drawStageSelect reads it as the unlocked-chapter limit.
        String valueText = String.valueOf(this.game.playerStats[this.game.player.heroType][(row < 2 ? 9 + row : 10 + row)]);
        if (row > 1)
          valueText = valueText + "/20";
        Graphics gfx25 = this.graphics; Graphics gfx26 = this.graphics; Graphics gfx27 = this.graphics;
        gfx25.drawString(valueText, 150, 72 + row * 30, 16 | 0x4);
      }
      

      this.graphics.setColor(16777215);
      // Blinks with 5 ticks shown and 5 hidden.
      if (this.flags[this.tickIndex] / 5 % 2 == 0) {
        Graphics gfx18 = this.graphics;
        int centerX = this.centerX;
        Graphics gfx19 = this.graphics; Graphics gfx20 = this.graphics;
        gfx18.drawString("按5键查看详细信息", centerX, 270, 1 | 0x10);
      }
    }
    setSoftKeys("", "cancel");
  }
  

  public void applyArray(int[] values)
  {
    // Keeps the caller's array rather than a copy, so tick counters read through tickIndex and
    // animIndex follow its later changes.
    this.flags = values;
  }
  
  // Draws one pose of a sprite built from several parts; a negative frame selects the pose directly.
  private void drawComposite(int type, int slot, int facing, int x, int y, int anim, int frame)
  {
    // A frame of 0 or more is looked up in the animation table, while a negative frame is negated
    // into a pose, so -3 draws pose 3. Parts use [0] as the piece, [1] as the layer (0-7) and
    // [2]/[3] as the x/y offset. The x offset is scaled by offsets[facing][2], and layerOffsets
    // keeps 8 rows per facing.
    int pose = frame >= 0 ? (int) GameDataTable.animFrames[type][anim][frame][0] : -frame;
    for (int part = 0; part < this.game.frameParts[type][pose].length; part++) {
      short piece = this.game.frameParts[type][pose][part][0];
      short sheet = this.game.frameRects[GameDataTable.sheetIndex[type]][piece][0];
      short cell = this.game.frameRects[GameDataTable.sheetIndex[type]][piece][5];
      short layer = this.game.frameParts[type][pose][part][1];
      drawImageRotated(sheet, cell, 
        x - this.game.frameParts[type][pose][part][2] * this.offsets[facing][2] + this.layerOffsets[this.game.frameParts[type][pose][part][1] + facing * 8][0], 
        y + this.game.frameParts[type][pose][part][3] + this.layerOffsets[this.game.frameParts[type][pose][part][1] + facing * 8][1], 
        this.layerAnchors[facing][layer], this.layerTransforms[layer] ^ this.offsets[facing][0]);
    }
  }
  
  /**
   * The manipulation is passed to DirectGraphics, where 8192 is FLIP_HORIZONTAL.
   */
  protected void drawImageRotated(int group, int frame, int x, int y, int anchor, int manipulation)
  {
    this.directGraphics.drawImage(this.images[group][frame], x, y, anchor, manipulation);
  }
  
  public void drawImage(int group, int frame, int x, int y, int anchor)
  {
    this.graphics.drawImage(this.images[group][frame], x, y, anchor);
  }
  
  public void clearScreen() {
    this.graphics.setColor(0);
    this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
  }
  
  public void startThread() {
    new Thread(this).start();
  }
  

  protected long currentTime()
  {
    return System.currentTimeMillis();
  }
  
  protected void hideNotify()
  {
    // States 0, 1 and 7 are left alone. Because 7 is skipped, a second hide cannot overwrite
    // previousState with 7.
    if ((this.game.gameState != 0) && (this.game.gameState != 1) && (this.game.gameState != 7)) {
      // State 24 keeps its state but still loses its music below.
      if (this.game.gameState != 24) {
        this.game.previousState = this.game.gameState;
        this.game.gameState = 7;
      }
      this.game.pauseMusic();
      this.game.musicVolume = 0;
    }
  }
  
  protected void showNotify() {}
  
  private void initImages() {
    // Holds 19 image groups, filled on demand by loadImageGroup.
    this.images = new Image[19][];
    this.loaded = new boolean[19];
  }
  
  public void loadImageGroup(int index) {
    if (this.loaded[index])
      return;
    // Drops the old reference so the earlier frames can be collected while the new sheet is
    // decoded.
    this.images[index] = null;
    
    Image[] sheet = loadImages(
      loadResourceBytes(this.imageIds[index], 
      new StringBuffer().append("/data/").append(index).append(".png").toString(), 
      7), this.imageIds[index]);
    


    // Groups 0-6 are cut by frameRects, 7-9 are cut as a uniform tile grid, 17 keeps the whole
    // loaded array, and the rest are cut by spareTable.
    if (index <= 6)
      splitFrames(index, sheet[0]);
    else if ((index > 6) && (index <= 9))
      splitImageGrid(index, sheet[0]);
    else if (index != 17)
    {
      loadFrames(index, sheet[0]);
    } else {
      this.images[index] = sheet;
    }
    // This is set only after cutting finishes, so a load that throws is retried on the next call.
    this.loaded[index] = true;
  }
  
  /**
   * Cuts tiles left to right, then moves down a row. With a sheet 96 wide and tiles 32 wide, frame
   * 3 starts at (0, tileHeight). The sheet width must be a multiple of tileWidth, or the last tile
   * in a row reaches past the edge and createImage throws.
   */
  void splitImageGrid(int group, Image sheet)
  {
    this.images[group] = null;
    this.images[group] = new Image[this.frameCounts[group]];
    int j = 0;
    int y = 0;
    for (int i = 0; i < this.images[group].length; i++) {
      if (j >= sheet.getWidth()) {
        j = 0;
        y += this.tileHeight;
      }
      this.images[group][i] = Image.createImage(sheet, j, y, this.tileWidth, this.tileHeight, 0);
      j += this.tileWidth;
    }
  }
  
  public void drawBackgroundTiles(int stage, int unusedArg) {
    Graphics buffer = this.background.getGraphics();
    int base = 7;
    
    // Background groups are 7-9, so the per-stage values must be 0-2. Only frame 0 of the group is
    // tiled.
    int frameIndex = base;
    if (this.game.gameState == 4) {
      frameIndex += this.game.bgFramesA[stage];
    } else {
      frameIndex += this.game.bgFramesB[stage];
    }
    // Two extra columns and rows fill past the screen size; drawing beyond the buffer's edge is
    // clipped.
    for (int col = 0; col < this.screenWidth / this.tileWidth + 2; col++) {
      for (int row = 0; row < this.screenHeight / this.tileHeight + 2; row++) {
        Image tile = this.images[frameIndex][0];
        int x = col * this.tileWidth;
        int y = row * this.tileHeight;
        Graphics gfx = this.graphics; Graphics gfx1 = this.graphics;
        buffer.drawImage(tile, x, y, 4 | 0x10); } }
  }
  
  void splitFrames(int group, Image sheet) {
    short count = this.frameCounts[group];
    this.images[group] = new Image[count];
    for (int index = 0; index < count; index++)
      this.images[group][index] = Image.createImage(sheet, this.game.frameRects[group][index][1], this.game.frameRects[group][index][2], this.game.frameRects[group][index][3], this.game.frameRects[group][index][4], 0);
  }
  
  void loadFrames(int group, Image sheet) {
    int tableIndex;
    // Group 17 never reaches here because it is kept whole. Unknown codes fall back to row 0, the
    // same as code 10.
    switch (this.keyCodes[group]) {
    case 10: 
      tableIndex = 0;
      break;
    case 11: 
      tableIndex = 7;
      break;
    case 12: 
      tableIndex = 1;
      break;
    case 13: 
      tableIndex = 2;
      break;
    case 14: 
      tableIndex = 3;
      break;
    case 15: 
      tableIndex = 4;
      break;
    case 16: 
      tableIndex = 5;
      break;
    case 18: 
      tableIndex = 6;
      break;
    default: 
      tableIndex = 0;
    }
    
    System.out.println(new StringBuffer().append("index = ").append(group).toString());
    
    short count = this.frameCounts[group];
    this.images[group] = new Image[count];
    for (int i = 0; i < count; i++) {
      this.images[group][i] = Image.createImage(sheet, GameDataTable.spareTable[tableIndex][i][0], GameDataTable.spareTable[tableIndex][i][1], GameDataTable.spareTable[tableIndex][i][2], GameDataTable.spareTable[tableIndex][i][3], 0);
    }
  }
  
  public void drawAvatar(int half, int x, int y, int facing) {
    this.graphics.setColor(0);
    // Clears the 52x40 box above (x, y) because the avatar is drawn bottom-anchored over it.
    // Halves 1 and 11 sit 2 px higher than the rest.
    this.graphics.fillRect(x - 26, y - 40, 52, 40);
    Graphics gfx = this.graphics; Graphics gfx1 = this.graphics;
    drawImageRotated(13, half, x, half != 1 && half != 11 ? y - 2 : y - 4, 1 | 0x20, this.offsets[facing][0]);
    Graphics gfx2 = this.graphics; Graphics gfx3 = this.graphics;
    drawImage(13, 12, x, y, 4 | 0x20);
    Graphics gfx4 = this.graphics; Graphics gfx5 = this.graphics; DirectGraphics dg = this.directGraphics;
    drawImageRotated(13, 12, x, y, 8 | 0x20, 8192);
  }
  
  public void drawStageSelect(int index) {
    drawStatusPanel(1);
    byte[][] topOffsets = { 
      { 0, 2, 4, 6, 8, 10, -1, -1 }, 
      { -1, -1, 10, 8, 6, 4, 2, 0 } };
    
    int slide = topOffsets[(this.game.repeatDirection == -1 ? 0 : 1)][this.game.repeatDelay] * this.game.repeatDirection;
    

    int triggerSlide;
    if (this.game.repeatDirection == -1)
    {
      triggerSlide = topOffsets[0][this.game.repeatDelay] * this.game.repeatDirection * -1;
    }
    else {
      triggerSlide = topOffsets[1][this.game.repeatDelay] * this.game.repeatDirection;
    }
    
    int playerTopY = 123 - triggerSlide;
    int playerGroundY = 113 + triggerSlide;
    // Exactly one avatar uses frame 0, chosen by cursorHalf, and the other uses frame 1.
    drawAvatar(this.game.cursorHalf == 1 ? 0 : 1, 55 - triggerSlide, playerTopY, 0);
    drawAvatar(this.game.cursorHalf == 0 ? 0 : 1, 45 + triggerSlide, playerGroundY, 0);
    
    if (this.flags[this.tickIndex] / 5 % 2 == 0) {
      Graphics gfx = this.graphics; Graphics gfx1 = this.graphics;
      drawImage(13, 33, 84, 99, 4 | 0x20);
      Graphics gfx2 = this.graphics; Graphics gfx3 = this.graphics; DirectGraphics dg = this.directGraphics;
      drawImageRotated(13, 33, 16, 99, 8 | 0x20, 8192);
    }
    
    Graphics gfx = this.graphics; Graphics gfx1 = this.graphics;
    drawImage(10, 13, 55, 169, 8 | 0x20);
    Graphics gfx2 = this.graphics; Graphics gfx3 = this.graphics; DirectGraphics dg = this.directGraphics;
    drawImageRotated(10, 13, 55, 169, 4 | 0x20, 8192);
    this.graphics.setColor(this.textColor);
    Graphics gfx4 = this.graphics;
    String name = this.game.cursorHalf == 0 ? "赵  云" : "孙尚香";
    Graphics gfx5 = this.graphics; Graphics gfx6 = this.graphics;
    gfx4.drawString(name, 55, 161, 1 | 0x20);
    
    // Confines the scrolling list to x 46-231, y 42-240, so cells sliding in or out are cut at the
    // box edge.
    this.graphics.setClip(46, 42, 185, 198);
    // slideX grows as moveCooldown falls: a cooldown of 4 shifts each cell by 2 of its per-step
    // deltas. buttonLayout holds x, y, the x step for direction 1, the y step, and the x step for
    // direction -1.
    int slideX = 6 - this.game.moveCooldown;
    for (int cell = 0; cell < 6; cell++) {
      int frameIdx = wrapIndex(index, cell, 11);
      int nameOffsetX = 61;
      int nameOffsetY = 21;
      int frameType = 13;
      int renderX = this.buttonLayout[cell][0];
      int renderY = this.buttonLayout[cell][1];
      
      switch (this.game.scrollDir) {
      case -1: 
        renderX = this.buttonLayout[cell][0] + slideX * this.buttonLayout[cell][4];
        renderY = this.buttonLayout[cell][1] - slideX * this.buttonLayout[cell][3];
        // While scrolling, each cell shows its neighbour's item one slot off and moves slideX
        // steps toward its new place. -1 wraps to 10, and 10+1 wraps to 0.
        frameIdx--;
        if (frameIdx < 0)
          frameIdx = 11 + frameIdx;
        break;
      case 1: 
        renderX = this.buttonLayout[cell][0] + slideX * this.buttonLayout[cell][2];
        renderY = this.buttonLayout[cell][1] + slideX * this.buttonLayout[cell][3];
        frameIdx = (frameIdx + 1) % 11;
        break;
      case 0: 
        // When idle, cell 3 alternates frames every 3 ticks.
        if ((cell == 3) && (this.flags[this.tickIndex] / 3 % 2 == 0))
          frameType = 14; break;
      }
      
      // The ring holds 11 slots, but only indices 0-7 have chapter names, so slots 8-10 scroll
      // past as empty gaps.
      if (frameIdx < 8) {
        Graphics gfx7 = this.graphics; Graphics gfx8 = this.graphics;
        drawImage(10, frameType, renderX + 60, renderY, 8 | 0x10);
        Graphics gfx9 = this.graphics; Graphics gfx10 = this.graphics; DirectGraphics dg1 = this.directGraphics;
        drawImageRotated(10, frameType, renderX + 60, renderY, 4 | 0x10, 8192);
        
        this.graphics.setColor(this.textColor);
        // Chapters past the hero's column-11 value are drawn grey, while the chapter equal to it
        // stays in the normal colour.
        if (frameIdx > this.game.playerStats[this.game.cursorHalf][11])
          this.graphics.setColor(128, 128, 128);
        Graphics gfx11 = this.graphics;
        String itemName = this.chapterNames[frameIdx];
        Graphics gfx12 = this.graphics; Graphics gfx13 = this.graphics;
        gfx11.drawString(itemName, renderX + nameOffsetX, renderY + nameOffsetY, 1 | 0x20);
      } }
    this.graphics.setClip(32, 247, this.screenWidth - 64, 60);
    String desc = this.storyTexts[this.cellFlags[this.game.cursorHalf][index]];
    // The text rises 1 px per tick from y 293 and restarts every length*3 ticks. A 20-char text
    // loops every 60 ticks and ends at y 234. The text must be non-empty, because a zero length
    // makes the modulo divide by zero.
    drawWrappedText(this.graphics, desc, 32, 293 - this.flags[this.animIndex] % (desc.length() * 3), this.screenWidth - 64, 60, this.textColor);
    // Restores the full-screen clip so later drawing is not cut to the text box.
    this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    setSoftKeys("ok", "cancel");
  }
}
