/*
 * Renders every screen of the game onto an off-screen image and passes key input to the game logic
 * object in app.game.GameScreen, while a background thread drives the frame loop. The constructor
 * builds that logic object with this canvas as its listener, copies the screen size from it,
 * allocates the back buffer and starts the thread. run then calls state.tick, forces a repaint and
 * sleeps out the rest of the frame period. paint points the graphics fields at the back buffer
 * before state.paint, so the public draw methods, which read those fields, draw into the buffer,
 * and the buffer is then copied to the display. Images are packed per group in resource files and
 * cut into frames on demand by loadResource into images[group][frame], and the timing counters
 * used for animation live in flags, an array handed in through updateTimers.
 */
import app.game.GameData;
import app.game.GameDataTable;
import app.game.StateListener;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements StateListener, Runnable {
	/**
	 * Game logic object built in the constructor with this canvas passed in. The screen-size
	 * fields below are copied from it, and nearly every draw method reads its fields for
	 * positions, selections, timers and player data.
	 */
	app.game.GameScreen state;
	GameMIDlet midlet;
	/**
	 * The initial 160 only lasts until the first loop pass, because run sets this to 60 or 150 at
	 * the top of each iteration.
	 */
	public int framePeriod = 160;

	/**
	 * Copied from state.screenWidth in the constructor. It sizes the back buffer and most
	 * full-screen fills and clips.
	 */
	public int screenWidth;

	public int screenHeight;

	/**
	 * Copied from state.halfWidth. Centered text, mirrored panel halves and the intro loading bar
	 * are placed relative to it.
	 */
	public int centerX;

	/**
	 * Copied from state.halfHeight. Tutorial prompts, drawPanel mode 1 and the sprites of
	 * drawCellSequence are placed relative to it.
	 */
	public int contentTop;

	/**
	 * Negative codes reported for the soft, send and arrow keys. keyToAction matches the soft and
	 * arrow codes, together with the KEY_NUM*, KEY_STAR and KEY_POUND constants inherited from
	 * Canvas.
	 */
	final int KEY_SOFTKEY1 = -6;

	final int KEY_SOFTKEY2 = -7;

	final int KEY_SEND = -10;

	final int KEY_SOFTKEY3 = -5;

	final int KEY_LEFT_ARROW = -3;

	final int KEY_RIGHT_ARROW = -4;

	final int KEY_DOWN_ARROW = -2;

	final int KEY_UP_ARROW = -1;

	public final byte mode = 0x00;

	public final byte stageMap = 0x01;

	public final byte stageBattle = 0x02;

	public final byte stageResult = 0x03;

	public final byte stageEnd = 0x04;

	Graphics graphics;

	DirectGraphics directGraphics;

	Font font;

	/**
	 * Two-slot placeholder that updateTimers replaces with the caller's array. flags[tickIndex]
	 * drives blinking and timed phases on most screens, and flags[animIndex] drives the scrolling
	 * story text, map labels and the map arrow.
	 */
	int[] flags = new int[2];

	String loadingText = "载入中……";

	/**
	 * drawMainMenu wraps carousel indices modulo 8 and adds 8 to negative ones, so this list must
	 * keep exactly eight entries. Entry 1 is drawn grey while state.playerStats[0][6] is 0.
	 */
	String[] mainMenuItems = new String[] {
			"战  役",
			"死  斗",
			"排  行",
			"设  置",
			"帮  助",
			"关  于",
			"退  出",
			"新的开始",
		};

	/**
	 * drawPauseMenu draws one button per entry, 42 px apart from y 64, and highlights the row
	 * equal to its argument minus 10.
	 */
	String[] menuItems = new String[] {
			"返回游戏",
			"游戏设置",
			"游戏帮助",
			"返回菜单"
	};

	/**
	 * Eleven entries, matching the modulo 11 in drawStageSelect, which only draws indices below 8.
	 * The result screen, the ranking list and dialog placeholders -126 and -124 also index this
	 * array, by currentWorld, topScores or the value passed to drawDialog.
	 */
	String[] chapterNames = new String[] {
            "\u9EC4\u5DFE\u8ba8\u4F10",
            "\u864E\u7262\u51FB\u7834",
            "\u6DEE\u9634\u4E4B\u4E89",
            "\u706B\u70E7\u65B0\u91CE",
            "\u957F\u5742\u6551\u4E3B",
            "\u8D64\u58C1\u4E4B\u6218",
            "\u6B7B\u5B88\u8857\u4EAD",
            "\u5F81\u6218\u8BB8\u660C",
            "--------",
            "--------",
            "--------"
	};

	/**
	 * Index into flags of the counter read as flags[tickIndex] for blinking and phase timing.
	 */
	int tickIndex = 0;

	/**
	 * Index into flags of the second counter, used for story-text scrolling, map name blinking,
	 * the map arrow and the dialog marker.
	 */
	int animIndex = 1;

	/**
	 * Image groups cut into frames, indexed [group][frame]. A group stays null until
	 * loadResource(group) runs, and drawImage and drawImageRotated index it without a check.
	 */
	Image[][] images = null;

	/**
	 * Parallel to images. loadResource sets an entry once its group has been cut and returns early
	 * for it on every later call.
	 */
	boolean[] loaded = null;

	final byte action0 = 0;

	final byte action1 = 1;

	final byte action2 = 2;

	final byte action3 = 3;

	final byte action4 = 4;

	final byte action5 = 5;

	final byte action6 = 6;

	final byte action7 = 7;

	final byte action8 = 8;

	final byte action9 = 9;

	final byte action10 = 10;

	final byte action11 = 11;

	final byte action12 = 12;

	final byte action13 = 13;

	final byte action14 = 14;

	final byte action15 = 15;

	final byte action16 = 16;

	final byte action17 = 17;

	final byte action18 = 18;

	final byte action19 = 19;

	/**
	 * Indexed by image group in loadFrames, whose switch maps the values 10 to 16 and 18 to rows
	 * of GameData.propRects. Any other value falls to the default row 0. Group 17 never reaches
	 * loadFrames, because loadResource keeps that group whole.
	 */
	public byte[] groupIds = new byte[]{action0, action1, action2,
			action3, action4, action5, action6, action7, action8,
			action9, action10, action11, action12,
			action13, action14, action15, action16,
			-action17, action18
	};

	/**
	 * Number of frames each image group 0..18 is cut into. splitFrames, splitImageGrid and
	 * loadFrames size images[group] with it, so a count must not exceed the rectangles available
	 * in state.spriteFrames or GameData.propRects, nor the tiles that fit on a grid sheet.
	 */
	private short[] frameCounts = {88, 60, 29, 53, 41, 66, 30,
							84, 84,
							38, 90,
							17, 9,
							45, 10,
							46, 20, 6, 4};

	/**
	 * One row per facing. [0] is the DirectGraphics transform XORed in (none or FLIP_HORIZONTAL),
	 * [1] an anchor (20 is TOP|LEFT and 24 is TOP|RIGHT in Graphics), and [2] the sign applied to
	 * part x offsets. In drawComposite, a part at x offset 10 lands at x + 10 for facing 0 and at
	 * x - 10 for facing 1.
	 */
	private short[][] offsets = {
				{0, 20, -1},
				{DirectGraphics.FLIP_HORIZONTAL, 24, 1}
	};

	public boolean finished = false;

	/**
	 * Created on the first drawPressStart call with state.random and kept for later frames.
	 */
	LightningEffect lightning = null;

	/**
	 * Six carousel slots: [0] x and [1] y of the resting position, then [2], [3] and [4] per-step
	 * deltas applied while scrolling. With scrollDir 1 and moveCooldown 4 the step is 2, so slot 0
	 * moves to x 47 + 2 * 4 = 55 and y 0 + 2 * 7 = 14.
	 */
	short[][] buttonLayout = {
				{47, 0, 4, 7, -4},
				{71, 42, 4, 7, -4},
				{95, 84, 4, 7, -4},
				{119, 126, -4, 7, -4},
				{95, 168, -4, 7, 4},
				{71, 210, -4, 7, 4}
	};

	private int textColor = 0xfdc800;

	/**
	 * Reassigned in drawStatusPanel every 30 ticks to a random row index of frameData2[3].
	 */
	private int counter = 4;

	/**
	 * Bar rows read by drawBar as {color, x, y, width, height}. Each table holds four 1-px rows in
	 * shaded colors that stack into one 4-px bar. This one is the hovered enemy's hp bar, drawn
	 * from the right.
	 */
	private int[][] paletteA = new int[][] {
				{0xf7fc6f, 109, 8, 70, 1},
				{0xffca00, 108, 9, 72, 1},
				{0xc39a03, 107, 10, 73, 1},
				{0xc36603, 106, 11, 73, 1}
	};
	/**
	 * Player hp bar. At 50 % the first row fills x 60, y 283, width 110 * 50 / 100 = 55 and height
	 * 1.
	 */
	private int[][] layoutTable = {
				{0xf7fc6f, 60, 283, 110, 1},
				{0xffca00, 59, 284, 112, 1},
				{0xc39a03, 59, 285, 113, 1},
				{0xc36603, 60, 286, 113, 1}
	};
	/**
	 * Player displayedHp bar. It uses the same geometry as the hp bar and is drawn underneath it.
	 */
	private int[][] paletteC = {
				{0xba9795, 60, 283, 110, 1},
				{0x883e3f, 59, 284, 112, 1},
				{0x5e0000, 59, 285, 113, 1},
				{0x440303, 60, 286, 113, 1}
	};
	/**
	 * Rage bar, placed at y 305 below the hp bars and 80 px wide.
	 */
	private int[][] paletteD = {
				{0x56e2fb, 60, 305, 80, 1},
				{0x0096ff, 59, 306, 82, 1},
				{0x0340a5, 59, 307, 83, 1},
				{0x18325e, 60, 308, 83, 1}
	};

	/**
	 * Chapter blurbs in which '|' forces a line break in drawWrappedText. drawStageSelect picks
	 * one through cellFlags[campaignHero][index].
	 */
	private String[] storyTexts = {
			"  东汉末年朝廷腐败，盗贼蜂起百姓苦难。|" +
			"  冀州张角自号太平道人，以妖术蛊惑人心，举兵造反。|" +
			"  于是各路英雄汇集，讨伐黄巾之贼！",
			"  黄巾既破，贼人董卓篡位夺权，逆天无道，残害生灵！|" +
			"  各诸侯相约，起兵讨贼，十七路英雄结集，直逼洛阳虎牢关之下！",
			"  公孙瓒为袁绍所破！子龙奔走四方，闻玄德之将讨袁术，乃星夜前来相助！|" +
			"  然曹操在背，不可大战，出奇兵击其后路乃为上策！",
			"  博望坡一役，孔明妙记大破曹军。|" +
			"  曹操心神难安，命曹仁率大军南下而来，孔明军师于新野城内、白河之上设下重重埋伏……",
			"  玄德新野一役后四方奔走，军师言投江陵，联合东吴孙家乃长远之计！但因百姓行军缓慢，于当阳长坂被曹操五千铁骑追上！玄德与幼子失散，子龙独身复入敌营……",
			"  孙刘两家强敌竟然联合！孟德何忍此等之事！|" +
			"  建安十三年秋，亲率大军八十万举兵伐吴，强敌当前，孔明军师借东风火攻曹军！赤壁之上，火光映天！",
			"  西川天府之国降于玄德，天下之势已定！|" +
			"  孔明上表为中原之图，与魏之军师司马懿交战！|" +
			"  街亭乃咽喉要道之所，不得有失！",
			"  司马懿，兵败街亭，曹家大势已去，孙刘两家相约一同举兵！|" +
			"  大军无人能敌，势如破竹，直捣魏都许昌！",
			"  时袁绍势大，其弟袁术于淮南之地骄奢过度，不恤军民，讨袁氏，乃从术起！",
			"  听闻卧龙之人已为玄德军师，博望坡一役初露锋芒，操命曹仁率大军而来，玄德弃新野而自走，此中必有妙计……",
			"  尚香追随新野百姓而行，至樊城而未安、又至襄阳、复投江陵，玄德不弃百姓而独走，于当阳长坂被曹操五千铁骑追上，眼看百姓受戮！何忍！",
			"  吴蜀联姻，尚香为玄德之妻，天下之势已定！|" +
			"  孔明上表为中原之图，尚香亦率兵随征！|" +
			"  街亭乃咽喉要道之所，不得有失！"
	};

	/**
	 * Maps a chapter index to a storyTexts row, one row per campaign hero. Both rows have eight
	 * columns, so the index drawStageSelect looks up here must stay below 8.
	 */
	private byte[][] cellFlags = {
                {0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07},
                {0x00, 0x01, 0x08, 0x09, 0x0a, 0x05, 0x0b, 0x07}
	};

	String[] heroNames = {
			"赵云",
			"孙尚香",
			"董卓",
			"袁术",
			"曹操",
			"司马懿",
			"张角",
			"杂将",
			"刀兵",
			"弓箭手",
	};

	/**
	 * Credits scrolled by drawVerticalText. Each '|' ends a column, so the " |" entries leave
	 * blank columns between paragraphs.
	 */
	private String creditsText = "三国大事记|" +
										" |" +
										" |" +
										"一六八年，汉灵帝继位，年号建宁。|" +
										" |" +
										"一八四年，张角黄巾起义，同年张角病死，起义宣告失败。|" +
										" |" +
										"一八九年，灵帝死，少帝继位，年号光熹，十常侍做乱朝廷。同年董卓废少帝，立献帝，迁都长安，改年号初平。|" +
										" |" +
										"一九〇年，袁绍起兵反董卓，各诸侯相应，次年虎牢关之战大胜，董卓之势已去。|" +
										" |" +
										"一九二年，吕布杀董卓，李傕、郭汜拥立献帝。|" +
										" |" +
										"一九九年，刘备讨伐袁术，袁术病死。|" +
										" |" +
										"二〇〇年，官渡之战开始。|" +
										" |" +
										"二〇二年，袁绍兵败发病而亡。|" +
										" |" +
										"二〇七年，袁门一氏完败，曹操之北方霸主地位确立。|" +
										" |" +
										"二〇八年，曹操封为汉丞相。刘备三顾茅庐。同年，博望坡之战、新野白河之战、长坂坡之战，诸葛亮赴吴缔结同盟，赤壁之战。刘备取荆州。|" +
										" |" +
										"二〇九年，孙刘联姻，孙权之妹尚香嫁于刘备。|" +
										" |" +
										"二一二年，孙权移治秣陵，改名建业。|" +
										" |" +
										"二一六年，曹操称魏王。|" +
										" |" +
										"二一九年，刘备平定汉中，称汉中王。同年关羽失荆州被害，孙刘联盟破裂。|" +
										" |" +
										"二二〇年，曹操死，曹丕继位，废献帝，立魏国，改年号黄初。|" +
										" |" +
										"二二一年，蜀建国，刘备称帝，年号章武。|" +
										" |" +
										"二二二年，孙权称吴王。同年陵夷之战，刘备次年卒于白帝城，刘禅继位，吴蜀重新结盟。|" +
										" |" +
										"二二六年，曹丕病逝，曹睿继位。|" +
										" |" +
										"二二七年，诸葛亮上前出师表，第一次北伐。|" +
										" |" +
										"二二九年，孙权称帝，吴建国，年号黄龙。|" +
										" |" +
										"二三四年，诸葛亮第六次北伐失败，星落五丈原。|" +
										" |" +
										"二三九年，曹睿亡，曹芳继位。|" +
										" |" +
										"二五二年，孙权亡，孙亮继位。|" +
										" |" +
										"二五四年，司马师废曹芳，立曹髦。|" +
										" |" +
										"二五八年，孙亮被废，孙休为帝。|" +
										" |" +
										"二六〇年，曹髦被刺，曹奂继位。|" +
										" |" +
										"二六三年，司马昭三路伐蜀，刘禅降魏。蜀国亡。|" +
										" |" +
										"二六四年，司马昭称晋王。孙休亡，孙皓继位。|" +
										" |" +
										"二六五年，司马炎废曹奂，自称晋武帝，建立西晋，年号泰始。魏国亡。|" +
										" |" +
										"二八〇年，孙皓降晋，吴国亡。三国时代宣告结束。|" +
										" |" +
										" | |" +
										" |" +
										" |" +
										"恭喜通关！|"+
										" |" +
										"示例游戏荣誉出品！"
	;

	/**
	 * Byte lengths of the images packed back to back in /data/<group>.png, one row per group.
	 * loadResourceBytes reads their sum, and loadImages cuts that buffer into one Image per
	 * length, so group 17 yields six images and every other group yields one sheet.
	 */
	private int[][] imageIds = new int[][] {
                {8246},
                {6446},
                {6267},
                {7265},
                {6586},
                {5865},
                {3581},
                {16415},
                {14119},
                {3910},
                {15304},
                {28408},
                {1330},
                {8213},
                {5389},
                {4227},
                {14120},
                {1857, 689, 1175, 869, 359, 197},
                {418}
        };

	/**
	 * Cell lists drawn from image group 10 by drawStatusPanel, each row {frame, orientation, x,
	 * y}. [0] is the frame drawn on every call, [1] and [2] are overlays chosen by step 1 or 2,
	 * and [3] holds decorations drawn through drawLayerFiltered.
	 */
	short[][][] frameData2 = {
            {
                    {6, 0, 0, 66}, 
                    {6, 0, 0, 106}, 
                    {6, 0, 0, 146}, 
                    {6, 0, 0, 186}, 
                    {6, 0, 0, 226}, 
                    {6, 2, 240, 66}, 
                    {6, 2, 240, 106}, 
                    {6, 2, 240, 146}, 
                    {6, 2, 240, 186}, 
                    {6, 2, 240, 226}, 
                    {0, 0, 0, 0}, 
                    {0, 2, 240, 0}, 
                    {1, 0, 68, 0}, 
                    {1, 2, 173, 0}, 
                    {4, 2, 146, 279}, 
                    {4, 0, 94, 279}, 
                    {5, 2, 191, 305}, 
                    {5, 0, 26, 305}, 
                    {5, 2, 259, 305}, 
                    {5, 0, 4, 305}, 
                    {2, 0, 0, 254}, 
                    {2, 2, 240, 254}
            },
            {
                    {7, 0, 0, 165}, 
                    {8, 0, 58, 202}, 
                    {9, 0, 83, 242}
            },
            {
                    {11, 0, 32, 168}, 
                    {10, 0, 58, 130}, 
                    {3, 0, 11, 135}, 
                    {3, 2, 229, 135}
            },
            {
                    {20, 0, 186, 52},
		    {22, 0, 185, 88},
		    {24, 0, 138, 37},
		    {26, 0, 138, 70},
		    {56, 0, 135, 209},
		    {28, 0, 139, 108},
		    {30, 0, 183, 122},
		    {32, 0, 183, 153},
		    {34, 0, 135, 137},
		    {36, 0, 182, 182},
		    {38, 0, 88, 146},
		    {40, 0, 88, 43},
		    {42, 0, 87, 74},
		    {46, 0, 89, 107},
		    {50, 0, 40, 39},
		    {52, 0, 40, 69},
		    {44, 0, 39, 99},
		    {54, 0, 40, 133},
		    {48, 0, 89, 177},
		    {60, 0, 40, 198},
		    {62, 0, 89, 217},
		    {64, 0, 136, 177},
		    {58, 0, 43, 165}
            }
	};

	/**
	 * Group-10 frames of the rating icons, one row per rating 0..9 in drawResult. Row lengths must
	 * be 0 or 2..5, because they index midXTab for the icon spacing.
	 */
	private byte[][] rankIcons = {
			{0x59, 0x58},
			{0x43, 0x42},
			{0x48, 0x47},
			{0x48, 0x46},
			{0x45, 0x48, 0x49, 0x44},
			{0x45, 0x48, 0x4b, 0x4a},
			{0x45, 0x48, 0x4d, 0x4c},
			{0x48, 0x44, 0x4c, 0x4f, 0x4e},
			{0x45, 0x48, 0x52, 0x51, 0x50},
			{0x55, 0x54, 0x53},
	};

	/**
	 * The first four rows are identical to those of rankIcons.
	 */
	private byte[][] survivalRankIcons = {
			{0x59, 0x58},
			{0x43, 0x42},
			{0x48, 0x47},
			{0x48, 0x46},
			{0x45, 0x48, 0x52},
			{0x48, 0x44, 0x4c, 0x57, 0x56}
	};

	/**
	 * Cell lists drawn from group 13 by drawStatus: [0] frames the player portrait at the bottom
	 * left, [1] the hovered enemy portrait at the top right.
	 */
	private short[][][] tileData = {
            {
                    {0xc, 0x0, 32, 277}, {0xc, 0x2, 32, 277},
                    {0xf, 0x0, 58, 280}, {0x10, 0x0, 58, 302}
            },
            {
                    {0xc, 0x0, 207, 5}, {0xc, 0x2, 207, 5},
                    {0xe, 0x0, 101, 5}, {0x1c, 0x0, 129, 16}
            }
	};

	/**
	 * Group-18 sprites per transition cell, each row {frame, orientation, dx, dy} relative to
	 * (centerX, contentTop). Cells 0 and 5 are empty, and drawCellSequence skips sprites for those
	 * cells.
	 */
	private short[][][] cellSprites = {
            {
            },
            {
                    {0x2, 0x0, -119, -115}, {0x2, 0x0, -87, -134}, {0x2, 0x0, -55, -153}, {0x2, 0x0, -23, -172}
            },
            {
                    {0x2, 0x0, -119, -24}, {0x2, 0x0, -87, -43}, {0x2, 0x0, -55, -62}, {0x2, 0x0, -23, -81}, {0x2, 0x0, 9, -100}, {0x2, 0x0, 41, -119}, {0x2, 0x0, 72, -138}, {0x2, 0x0, 103, -157}
            },
            {
                    {0x2, 0x0, -119, 161}, {0x2, 0x0, -87, 142}, {0x2, 0x0, -55, 123}, {0x2, 0x0, -23, 104}, {0x2, 0x0, 9, 85}, {0x2, 0x0, 41, 66}, {0x2, 0x0, 72, 47}, {0x2, 0x0, 103, 28}
            },
            {
                    {0x0, 0x1, -56, 10}, {0x3, 0x0, -56, -18}, {0x3, 0x2, 8, -26}, {0x3, 0x0, -88, 0}, {0x1, 0x0, -88, 9}, {0x1, 0x0, -56, -4}, {0x3, 0x0, -24, -36}, {0x1, 0x0, -24, -17}, {0x3, 0x0, 8, -54}, {0x0, 0x0, 8, -30}, {0x3, 0x0, 40, -74}, {0x0, 0x0, 40, -43}, {0x3, 0x0, 70, -93}, {0x3, 0x0, 101, -112}, {0x0, 0x0, 72, -54}, {0x0, 0x0, 103, -65}
            },
            {
            },
            {
                    {0x0, 0x1, -88, 33}, {0x3, 0x0, -88, 1}, {0x3, 0x0, -120, 20}, {0x1, 0x0, -120, 31}, {0x1, 0x0, -88, 18}, {0x3, 0x0, -56, -18}, {0x3, 0x0, -24, -37}, {0x3, 0x0, 8, -56}, {0x3, 0x0, 40, -75}, {0x0, 0x0, -56, 5}, {0x0, 0x0, -24, -8}, {0x0, 0x0, 8, -21}, {0x0, 0x0, 40, -34}, {0x3, 0x0, 71, -95}, {0x3, 0x0, 102, -115}, {0x0, 0x0, 71, -45}, {0x0, 0x0, 102, -56}
            },
            {
                    {0x2, 0x0, 40, -94}, {0x2, 0x0, 8, -75}, {0x2, 0x0, -24, -56}, {0x2, 0x0, -56, -37}, {0x2, 0x0, -88, -18}, {0x2, 0x0, -120, 1}, {0x1, 0x0, 40, -53}, {0x1, 0x0, 8, -40}, {0x1, 0x0, -24, -27}, {0x1, 0x0, -56, -14}, {0x1, 0x0, -88, -1}, {0x1, 0x0, -120, 12}, {0x2, 0x0, 71, -113}, {0x2, 0x0, 102, -132}, {0x1, 0x0, 71, -65}, {0x1, 0x0, 101, -77}
            },
            {
                    {0x2, 0x0, 41, -75}, {0x2, 0x0, 9, -56}, {0x2, 0x0, -23, -37}, {0x2, 0x0, -55, -18}, {0x2, 0x0, -87, 1}, {0x2, 0x0, -119, 20}, {0x1, 0x0, 9, -21}, {0x1, 0x0, 41, -34}, {0x1, 0x0, -23, -8}, {0x1, 0x0, -55, 5}, {0x1, 0x0, -87, 18}, {0x1, 0x0, -119, 31}, {0x2, 0x0, 72, -94}, {0x2, 0x0, 103, -113}, {0x1, 0x0, 70, -46}, {0x1, 0x0, 100, -58}
            },
            {
                    {0x2, 0x0, 40, -118}, {0x2, 0x0, 8, -99}, {0x2, 0x0, -24, -80}, {0x2, 0x0, -56, -61}, {0x2, 0x0, -88, -42}, {0x2, 0x0, -120, -23}, {0x1, 0x0, 9, 93}, {0x1, 0x0, 41, 80}, {0x1, 0x0, -23, 106}, {0x1, 0x0, -55, 119}, {0x1, 0x0, -87, 132}, {0x1, 0x0, -119, 145}, {0x1, 0x0, 72, 68}, {0x1, 0x0, 103, 56}, {0x2, 0x0, 70, -136}, {0x2, 0x0, 99, -155}
            },
            {
                    {0x2, 0x0, 40, -207}, {0x2, 0x0, 8, -188}, {0x2, 0x0, -24, -169}, {0x2, 0x0, -56, -150}, {0x2, 0x0, -88, -131}, {0x2, 0x0, -120, -112}, {0x1, 0x0, -2, 119}, {0x1, 0x0, 30, 106}, {0x1, 0x0, -34, 132}, {0x1, 0x0, -66, 145}, {0x1, 0x0, -98, 158}, {0x1, 0x0, -130, 171}, {0x1, 0x0, 60, 94}, {0x1, 0x0, 90, 82}
            }
	};

	/**
	 * Rectangles {x, y, width, height, color} per transition cell, filled by drawCellSequence
	 * before that cell's sprites.
	 */
	private int[][][] fillRects = {
            {
                    {0x0, 0x0, 240, 320, 0x0}
            },
            {
                    {0x0, 0x0, 33, 48, 0x0}, {0x21, 0x0, 32, 27, 0x0}, {0x41, 0x0, 32, 8, 0x0}
            },
            {
                    {0x0, 0x0, 33, 137, 0x0}, {0x21, 0x0, 32, 118, 0x0}, {0x41, 0x0, 32, 99, 0x0}, {0x61, 0x0, 32, 80, 0x0}, {0x81, 0x0, 32, 61, 0x0}, {0xa1, 0x0, 32, 42, 0x0}, {0xc1, 0x0, 32, 23, 0x0}, {0xdf, 0x0, 32, 3, 0x0}
            },
            {
                    {0x0, 0x0, 33, 320, 0x0}, {0x0, 0x0, 65, 303, 0x0}, {0x41, 0x0, 32, 284, 0x0}, {0x61, 0x0, 32, 265, 0x0}, {0x81, 0x0, 32, 246, 0x0}, {0xa1, 0x0, 32, 227, 0x0}, {0xc1, 0x0, 32, 209, 0x0}, {0xdf, 0x0, 32, 190, 0x0}
            },
            {
                    {0x0, 0x0, 240, 320, 0x0}, {0x9f, 0x6e, 33, 8, 0xffffff}, {0xbf, 0x5b, 32, 16, 0xffffff}, {0xdd, 0x48, 19, 24, 0xffffff}
            },
            {
                    {0x0, 0x0, 240, 320, 0xffffff}
            },
            {
                    {0x0, 0x0, 240, 320, 0x0}, {0x5e, 0x93, 35, 7, 0xffffff}, {0x7f, 0x80, 33, 12, 0xffffff}, {0x9f, 0x6d, 33, 18, 0xffffff}, {0xbf, 0x59, 32, 28, 0xffffff}, {0xde, 0x45, 32, 36, 0xffffff}
            },
            {
                    {0x0, 0x0, 32, 162, 0x0}, {0x20, 0x0, 32, 143, 0x0}, {0x40, 0x0, 32, 124, 0x0}, {0x60, 0x0, 32, 105, 0x0}, {0x80, 0x0, 32, 86, 0x0}, {0xa0, 0x0, 32, 67, 0x0}, {0xc0, 0x0, 32, 48, 0x0}, {0xe0, 0x0, 32, 29, 0x0}, {0x0, 0xb7, 32, 240, 0x0}, {0x20, 0xab, 32, 240, 0x0}, {0x40, 0x9f, 32, 240, 0x0}, {0x60, 0x93, 32, 240, 0x0}, {0x80, 0x87, 32, 240, 0x0}, {0xa0, 0x7a, 32, 240, 0x0}, {0xc0, 0x6e, 32, 240, 0x0}, {0xdf, 0x62, 32, 240, 0x0}
            },
            {
                    {0x0, 0x0, 33, 180, 0x0}, {0x20, 0x0, 33, 161, 0x0}, {0x40, 0x0, 33, 142, 0x0}, {0x60, 0x0, 33, 123, 0x0}, {0x80, 0x0, 33, 104, 0x0}, {0xa0, 0x0, 32, 85, 0x0}, {0xc0, 0x0, 32, 66, 0x0}, {0xe0, 0x0, 32, 47, 0x0}, {0x0, 0xc9, 32, 240, 0x0}, {0x20, 0xbd, 32, 240, 0x0}, {0x40, 0xb1, 32, 240, 0x0}, {0x60, 0xa5, 32, 240, 0x0}, {0x80, 0x99, 32, 240, 0x0}, {0xa0, 0x8c, 32, 240, 0x0}, {0xc0, 0x80, 33, 240, 0x0}, {0xde, 0x74, 32, 240, 0x0}
            },
            {
                    {0x0, 0x0, 33, 137, 0x0}, {0x20, 0x0, 33, 118, 0x0}, {0x40, 0x0, 33, 99, 0x0}, {0x60, 0x0, 33, 80, 0x0}, {0x80, 0x0, 33, 61, 0x0}, {0xa0, 0x0, 32, 42, 0x0}, {0xc0, 0x0, 32, 24, 0x0}, {0xe0, 0x0, 32, 5, 0x0}, {0x0, 0x13b, 32, 240, 0x0}, {0x20, 0x12f, 32, 240, 0x0}, {0x40, 0x123, 32, 240, 0x0}, {0x60, 0x117, 32, 240, 0x0}, {0x80, 0x10b, 32, 240, 0x0}, {0xa0, 0xfe, 32, 240, 0x0}, {0xc0, 0xf2, 33, 240, 0x0}, {0xde, 0xe6, 32, 240, 0x0}
            },
            {
                    {0x0, 0x0, 33, 48, 0x0}, {0x20, 0x0, 33, 29, 0x0}, {0x40, 0x0, 33, 10, 0x0}, {0x56, 0x131, 32, 240, 0x0}, {0x76, 0x125, 32, 240, 0x0}, {0x96, 0x118, 32, 240, 0x0}, {0xb6, 0x10c, 33, 240, 0x0}, {0xd4, 0x100, 32, 240, 0x0}
            }
	};

	/**
	 * Two cell sequences for finishFrame: stepIn walks row 0 forward, and stepOut walks row 1 from
	 * index 0 up to its end.
	 */
	private byte[][] frameData = {
                {0x1, 0x2, 0x3, 0x0, 0x0, 0x0, 0x0, 0x0},
                {0x0, 0x4, 0x5, 0x6, 0x7, 0x8, 0x8, 0x8, 0x8, 0x8, 0x9, 0xa}
	};

	public String[] skillDescriptions = {
			"生命+100",
			"生命+200",
			"生命+300",
			"生命+400|外功+20",
			"生命+500|外功+40|内功+10",
	};

	/**
	 * Indexed by the rank entries of state.topScores on the ranking screen when rankMode is 1.
	 */
	public String[] rankLabels = {
			"兵卒",
			"强者",
			"偏将",
			"猛将",
			"大将军",
			"无敌龙虎将"
	};

	private final int initialHp = 100;

	/**
	 * Vertical camera offsets indexed by flashTimer - 1. As a byte, 0xfe is -2, so the four frames
	 * shift the map by -2, 2, 0 and 0.
	 */
	byte[] shakeOffsets = new byte[]{
			(byte)0xfe,
			0x02, 0x00, 0x00
  	};

	/**
	 * Indexed by column [0] of GameData.scripts entries in drawBattle. The trailing numbers mark
	 * every fifth index.
	 */
	String[] dialogTexts = new String[] {
		"地公将军张宝在此！来者何人？",			//0
        "无道之人安敢称将军",
        "吾乃人公将军张梁是也",
        "苍天已死，黄天当立！",
        "祸害百姓者，受死！",	
		"朝廷昏庸百姓难安，乱世至矣！", 		//5
        "乱臣贼子，竟敢造反！",
        "逆贼！人人得以诛之！", 
        "吾乃华雄是也，何人敢来决战！", 
        "为虎作伥，勇猛又做何用？",
        "逆贼！何不速来受死！",			 	//10
		"胜负未决，小儿休得嚣张！",
        "灭国弑君之徒！死有余辜！",
        "英雄留手！同为汉臣……",
        "吾亦不忍观袁术之所为……",
        "汝何不弃之？",							//15
        "术乃无道之人，",
        "吾欲弃之久矣……",
        "术昏庸无能，背义叛道……",
		"袁术之人不得以靠，",
		"众人各自散去吧。",						//20
		"不道之人，死有余兮。",
		"武士何在？武士何在？",
		"无道之人!",
		"各将军已弃你投他主矣！",
		"汝为何人？敢出此狂妄之语？",			//25
		"取你首级之人是也！",
		"奸贼速速受死！",
		"背信弃义，失道寡助，",
		"可悲，可悲……",
		"新野城中已尽是大火。",					//30
		"百姓早已离开。",
		"吾亦走为上策！",
		"决一死战！",
		"吾正有此意！",
		"曹操……",								//35
		"天下兴亡，可怜百姓……",
		"今日得脱，来日必报此仇！",
		"观汝非等闲之辈！",
		"何不早降是为上策？",
		"吾为天下百姓而战！",					//40
		"岂能降于汝等无道之师！",
		"何人敢如此狂妄？",
		"多说无益！",
		"刘备帐下有如此勇猛之人？",
		"曹贼纳命来！",							//45
		"退兵！退兵！",
		"孤之失策矣！",
		"恨未择明主而事……",
		"叛徒受死！",
		"悔哉悔哉！中孔明之计矣！",			//50
		"此乃天意！",
		"天意？孤驰于疆场久矣，",
		"尚不知天意为何物！",
		"此一战，孤之大业",
		"吾乃魏之大将张郃是也！",				//55
		"吾乃魏之大将徐晃是也！",
		"街亭乃吾势在必得之地！",
		"死守街亭！待大军赶来，",
		"败魏之势即可定矣！",
		"杀父之仇，不共戴天！",				//60
		"天命……",
		"曹贼！还有何言？",
		"获罪于天，安可救乎？",
		"孤虽有功德及民",
		"却志在称霸天下！",					//65
		"孤当做一回逆天之人，受死吧！",
		"孤天命已尽哉？",
		"霸业未成，心有不甘！",
		"顺民意者得民心，",
		"得民心者得天下。",					//70
		"啊啊啊啊！！",
		"将军饶命！",
		"谁人可讨逆贼？吾必重赏！",
		"杀啊！！！",
		"吾司马仲达岂能败耶？",				//75
	};

	/**
	 * Fragments joined by drawDialog. Each non-negative byte in eventScripts is an index here, and
	 * placeholder -123 appends entry 6 + avatarFrame.
	 */
	public String[] helpTexts = {
			" ",
			"|",
			"《",
			"》",
			"攻击符 ",
			"爆击符 ",
			"青龙之书",
			"朱雀之书",
			"攻击之书",
			"爆击之书",
			"生命之书",
			"增加角色",
			"攻击力，",
			"爆击率，",
			"生命力，",
			"数量越多效果越好。|",
			"等级越高效果越好。|",
			"获得",
			"已有",
			"/",
			"册。",
			"已收集",
			"个",
			"顶级神器必备之物。",
			"集满",
			"长坂救主",
			"赤壁之战",
			"，全武将击破吧！",
			"顶级武器已获得！",
			"已达到最高级！",
			"经验值不足！",
			"游戏保存成功！",
			"开启战役 ",
			"未开启战役！",
			"未解锁模式！",
			"升级成功",
			"等级",
			"保留！",
			"已拥有更高等级物品。",
			"２４６８键控制移动！",
			"５键攻击！",
			"破敌成功！|从右下路口进入下一区域！",
			"按７键或右软键进入升级界面！",
			"按５键把经验分配到属性上进行升级！",
			"怒气满！|按９键释放无双攻击！",
			"当前",
			"，",
			"：",
			"20",
			"死斗模式 成功开启！|主菜单中可以选择！",
			"获得顶级武器！",
			"武器",
			"3键蓄力击，穿插在普通攻击中使用！",
			"屏幕右下方显示已获得的经验。",
			"该物品可以无限重复取得！",
			"攻击+5",
			"爆击+1%",
			"全部收集可获终极武器！",
			"收集全满！",
			"全武将击破！|即可获得终极武器！",
			"生命+100",
			"生命+200",
			"生命+300",
			"生命+400|外功+20",
			"生命+500|外功+40|内功+10",
			"蓄力招式发动成功！|5键与3键搭配还可以发动更多招式！",
			"按1键可以查看本关地图！",
			"敌将张梁就在下一地区！",
			"攻击+",
			"爆击+",
			"生命+",
			"要获得顶级武器必先集满青龙之书,攻击+1000|    爆击+10%|    生命+1000",
			"要获得顶级武器必先集满朱雀之书,攻击+1200|    爆击+15%|    生命+700",
	};

	/**
	 * Each row is one message. A byte of 0 or more appends helpTexts[byte], and the casts
	 * 0x81..0x85 become -127..-123, which drawDialog treats as placeholders for the value it is
	 * passed. Row 0 joins helpTexts 4, 11, 12, 21 and 47, then firstValue % 1000, helpTexts 22 and
	 * 68, then firstValue / 1000.
	 */
	public byte[][] eventScripts = {
			{0x04, 0x0b, 0x0c,
				0x15, 0x2f,
				(byte)0x81, 0x16,
				0x44, (byte)0x83},
			{0x05, 0x0b, 0x0d,
				0x15, 0x2f,
				(byte)0x81, 0x16,
				0x45, (byte)0x83},
			{0x11,
				0x2f,
				0x02, 0x06,
				0x03, 0x2e,
				0x01, 0x39,
				0x01, 0x12,
				(byte)0x81, 0x13,
				0x30, 0x14},
			{0x11,
				0x2f,
				0x02, 0x07,
				0x03, 0x2e,
				0x01, 0x39,
				0x01, 0x12,
				(byte)0x81, 0x13,
				0x30, 0x14},
			{0x11,
				0x17},
			{0x18, 0x06,
				0x2e, 0x19,
				0x1b},
			{0x18, 0x07,
				0x2e, 0x1a,
				0x1b},
			{0x1c},
			{0x0a, 0x0b,
				0x0e, 0x10,
				0x24, 0x2f,
				(byte)0x81, 0x46,
				(byte)0x83},
			{0x08, 0x0b,
				0x0c, 0x10,
				0x24, 0x2f,
				(byte)0x81, 0x44,
				(byte)0x83},
			{0x09, 0x0b,
				0x0d, 0x10,
				0x24, 0x2f,
				(byte)0x81, 0x45,
				(byte)0x83},
			{0x1e},
			{0x1d},
			{0x04, 0x00, 0x0b,
				0x0c, 0x15,
				0x2f, (byte)0x81,
				0x16},
			{0x27},
			{0x28},
			{0x29},
			{0x2a},
			{0x2b},
			{0x2c},
			{0x20, (byte)0x84},
			{0x31},
			{0x1f},
			{0x0e, 0x24,
				(byte)0x81, 0x01, 0x23},
			{0x0c, 0x24,
				(byte)0x81, 0x01, 0x23},
			{0x0d, 0x24,
				(byte)0x81, 0x01, 0x23},
			{0x33, 0x24,
				(byte)0x81, 0x01, 0x23},
			{0x0e, 0x24,
				(byte)0x81, 0x01, 0x1d},
			{0x0c, 0x24,
				(byte)0x81, 0x01, 0x1d},
			{0x0d, 0x24,
				(byte)0x81, 0x01, 0x1d},
			{0x32},
			{0x11, 0x24,
				(byte)0x81, 0x02, 0x08,
				0x03, 0x01,
				0x44, (byte)0x83,
				0x25},
			{0x11, 0x24,
				(byte)0x81, 0x02, 0x08,
				0x03, 0x01,
				0x26},
			{0x11, 0x24,
				(byte)0x81, 0x02, 0x09,
				0x03, 0x01,
				0x45, (byte)0x83,
				0x25},
			{0x11, 0x24,
				(byte)0x81, 0x02, 0x09,
				0x03, 0x01,
				0x26},
			{0x11, 0x24,
				(byte)0x81, 0x02, 0x0a,
				0x03, 0x01,
				0x46, (byte)0x83,
				0x25},
			{0x11, 0x24,
				(byte)0x81, 0x02, 0x0a,
				0x03, 0x01,
				0x26},
		    {0x34},
		    {0x35},
		    {0x11, 0x04,
		    	0x37, 0x01, 0x36},
		    {0x11, 0x05,
		    	0x38, 0x01, 0x36},
		    {0x3a, (byte)0x82,
		    	0x2e, 0x3b},
		    {0x3c},
		    {0x3d},
		    {0x3e},
		    {0x3f},
		    {0x40},
		    {0x41},
		    {0x42},
		    {0x43},
		    {0x39, 0x01,
		    	0x12, (byte)0x81,
		    	0x13, 0x30,
		    	0x14},
		    {0x39, 0x01,
		    	0x12, (byte)0x81,
		    	0x13, 0x30,
		    	0x14},
		    {0x21},
		    {0x22},
		    {0x47},
		    {0x48}
	};

	/**
	 * Floating text indexed by state.sparkleKind. Kind 3 gets a blue outline and the others a
	 * green one.
	 */
	public String[] bonusLabels = {
			"命+500",
			"命+1000",
			"命+9999",
			"怒+1000"
	};

	/**
	 * Cell lists for image group 11: [0] is the backdrop of the credits and press-start screens,
	 * [1] and [2] are press-start layers, and [3] is the continue-screen scene.
	 */
	short[][][] sceneSprites = {
            {
                    {15, 0, 0, 50}
            },
            {
                    {16, 0, 0, 97}, {13, 0, 135, 232}, {5, 0, 35, 68}, {0, 0, 80, 3}
            },
            {
                    {14, 0, 133, 232}, {8, 0, 32, 254}, {12, 0, 93, 231}, {10, 0, 83, 118},
                    {9, 0, 60, 68}, {11, 0, 92, 169}, {7, 0, 0, 95}, {6, 0, 85, 209}
            },
            {
                    {4, 0, 65, 235}, {3, 0, 112, 181}, {2, 0, 31, 33}, {1, 0, 117, 33}
            }
	};

	/**
	 * Map tile width in pixels. splitImageGrid cuts tiles at this width, and drawMap and
	 * loadStageImages convert tile columns to pixels with it, so every one of them changes if it
	 * does.
	 */
	int cellSize = 24;

	/**
	 * Map tile height in pixels, used the same way for rows.
	 */
	int tileHeight = 24;

	/**
	 * Off-screen image of screen size. Every draw goes here through this.graphics, and paint
	 * copies it to the display, so content left from the previous frame stays when a draw method
	 * returns early.
	 */
	Image backBuffer = null;

	public final byte difficultyEasy = 0x00;

	public final byte difficultyNormal = 0x01;

	public final byte difficultyHard = 0x02;

	// DirectGraphics flip/rotate combinations
	int[] tileTransforms = new int[] {0, directGraphics.ROTATE_90, directGraphics.ROTATE_180,
			directGraphics.ROTATE_270, directGraphics.FLIP_HORIZONTAL,
			directGraphics.FLIP_HORIZONTAL | directGraphics.ROTATE_90,
			directGraphics.FLIP_HORIZONTAL | directGraphics.ROTATE_180,
			directGraphics.FLIP_HORIZONTAL | directGraphics.ROTATE_270
	};

	/**
	 * This holds the same eight transforms as tileTransforms, each exactly once but in a different
	 * order, so any index 0..7 is valid in both. directGraphics and graphics are still null when
	 * these initializers run. The names only reach static constants, so nothing is dereferenced
	 * and no NullPointerException occurs.
	 */
	int[] cellTransforms = new int[] {0, directGraphics.FLIP_HORIZONTAL | directGraphics.ROTATE_180,
			directGraphics.FLIP_HORIZONTAL, directGraphics.ROTATE_180,
			directGraphics.FLIP_HORIZONTAL | directGraphics.ROTATE_270,
			directGraphics.ROTATE_90, directGraphics.ROTATE_270,
			directGraphics.FLIP_HORIZONTAL | directGraphics.ROTATE_90
	};

	/**
	 * Anchor per facing (row) and orientation 0..7 (column). Orientations 4..7 repeat 0..3, and
	 * facing 1 swaps LEFT and RIGHT so mirrored sprites keep their attachment point.
	 */
	int[][] anchors = new int[][] {
			{
				graphics.LEFT | graphics.TOP,
				graphics.LEFT | graphics.BOTTOM,
				graphics.RIGHT | graphics.TOP,
				graphics.RIGHT | graphics.BOTTOM,
				graphics.LEFT | graphics.TOP,
				graphics.LEFT | graphics.BOTTOM,
				graphics.RIGHT | graphics.TOP,
				graphics.RIGHT | graphics.BOTTOM,
			},
			{
				graphics.RIGHT | graphics.TOP,
				graphics.RIGHT | graphics.BOTTOM,
				graphics.LEFT | graphics.TOP,
				graphics.LEFT | graphics.BOTTOM,
				graphics.RIGHT | graphics.TOP,
				graphics.RIGHT | graphics.BOTTOM,
				graphics.LEFT | graphics.TOP,
				graphics.LEFT | graphics.BOTTOM,
			}
	};

	/**
	 * {dx, dy} one-pixel nudges indexed by orientation + facing * 8. drawLayer and
	 * drawCellSequence pass the orientation alone, so they only reach rows 0..7.
	 */
	byte[][] dirOffsets = {
                {0, 0}, {0, -1}, {-1, 0}, {-1, -1},
                {0, 0}, {0, -1}, {-1, 0}, {-1, -1},
                {-1, 0}, {-1, -1}, {0, 0}, {0, -1},
                {-1, 0}, {-1, -1}, {0, 0}, {0, -1},
	};

	/**
	 * Bottom anchors chosen by column [4] of a prop entry in drawMap, where value 0 also flips the
	 * image horizontally.
	 */
	int[] altAnchors = new int[] {
			graphics.BOTTOM | graphics.LEFT,
			graphics.BOTTOM | graphics.HCENTER,
			graphics.BOTTOM | graphics.RIGHT,
	};

	/**
	 * Tile backdrop made by finishLoading and filled by loadStageImages. drawMap draws it only
	 * while it is not null, and releaseBackground drops it.
	 */
	Image background = null;

	long lastTime = 0;

	int count = 8;

	/**
	 * Loaded on demand by drawSplash and set back to null once the splash counter reaches 50.
	 */
	Image loadingImage = null;

	int scrollOffset = 0;

	int frame = 0;

	public GameScreen(GameMIDlet midlet) {
		super();
		// Allocates images and loaded before anything can call loadResource.
		initImages();
		setFullScreenMode(true);
		this.midlet = midlet;
		// The logic object must exist before the next lines, which read the screen size from it to
		// size the back buffer.
		state = new app.game.GameScreen(this);
		screenWidth = state.screenWidth;
		screenHeight = state.screenHeight;
		centerX = state.halfWidth;
		contentTop = state.halfHeight;
		backBuffer = Image.createImage(screenWidth, screenHeight);

		// Started last so the loop thread sees state and backBuffer already assigned.
		startThread();
	}


	/**
	 * Loop period in ms is kept in framePeriod: 60 normally, 150 while state.bossTimer is at
	 * least 1. The loop ends when finished is set or on any exception, and both paths stop music
	 * and quit.
	 */
	public void run() {

		long time, processing;
		processing = 0;
		try {
			while (!finished) {

				framePeriod = 60;
				// The start time is taken before tick, so the sleep covers logic and drawing
				// together. If tick plus paint take 25 ms with a 60 ms period, the thread sleeps
				// 35 ms. A frame slower than the period does not sleep at all.
				time = currentTime();
				if (state.bossTimer >= 1) {
					framePeriod = 150;
				}

				state.tick();
				repaint();
				// Blocks until paint has finished, so the measured time includes drawing and the
				// next tick cannot run during a paint.
				serviceRepaints();
				processing = currentTime() - time;
				if (processing < framePeriod) {
					Thread.sleep(framePeriod - processing);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		state.stopMusic();
		GameMIDlet.quitApp();
	}

	public void paint(Graphics graphics) {
		// The graphics fields must point at the back buffer before state.paint, because every draw
		// method uses this.graphics. The draw methods return early while it is still null, before
		// the first paint.
		this.graphics = backBuffer.getGraphics();
		this.directGraphics = DirectUtils.getDirectGraphics(this.graphics);
		this.graphics.setClip(0, 0, screenWidth, screenHeight);
		// Small system font fetched on every paint. drawWrappedText and drawVerticalText measure
		// their character cells with this.font, so it must be set before any text layout.
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		this.graphics.setFont(this.font);
		this.state.paint();
		
		// The buffer is copied only after state.paint returns, so a partly drawn frame is never
		// shown.
		graphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP
				| Graphics.LEFT);
	}

	public void keyPressed(int keyCode) {
		state.keyPressed(keyToAction(keyCode));
	}

	public void keyReleased(int keyCode) {
		state.keyReleased(keyToAction(keyCode));
	}

	// maps device key codes to game actions, -1 for unmapped keys
	private int keyToAction(int keyCode) {
		// Unmapped keys return -1 to state unchanged. Actions 0..3 are up, down, left and right, 4
		// is select, 5 and 6 are the left and right soft keys, and 10..16 are the remaining
		// digits, star and pound; the values 7..9 are never produced.
		int result = -1;
		// Digits 2, 4, 5, 6 and 8 share actions with the direction and select keys.
		switch (keyCode) {
		case KEY_SOFTKEY2:
			result = 6;
			break;
		case KEY_SOFTKEY1:
			result = 5;
			break;
		case KEY_SOFTKEY3:
		case KEY_NUM5:
			result = 4;
			break;
		case KEY_RIGHT_ARROW:
		case KEY_NUM6:
			result = 3;
			break;
		case KEY_LEFT_ARROW:
		case KEY_NUM4:
			result = 2;
			break;
		case KEY_DOWN_ARROW:
		case KEY_NUM8:
			result = 1;
			break;
		case KEY_UP_ARROW:
		case KEY_NUM2:
			result = 0;
			break;
		case KEY_POUND:
			result = 16;
			break;
		case KEY_STAR:
			result = 15;
			break;
		case KEY_NUM0:
			result = 14;
			break;
		case KEY_NUM1:
			result = 10;
			break;
		case KEY_NUM3:
			result = 11;
			break;
		case KEY_NUM7:
			result = 12;
			break;
		case KEY_NUM9:
			result = 13;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Splash screen driven by flags[tickIndex]: a centered loading image while the counter is
	 * below 50, then the intro panel for values 50..79, and only the cleared screen after that.
	 */
	public void drawSplash(int paramIndex) {
		if (graphics == null) {
			return;
		}
		// The splash panels use frames of group 17, so it is loaded first, once, here.
		if (images[17] == null) {
			loadResource(17);	
		}
		clearScreen();

		// Loaded only while null. An IOException is printed and the field stays null, so the next
		// call tries again.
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

			// Dropped once the splash moves on so the image can be collected.
			if (loadingImage != null) {
				loadingImage = null;
			}
			// Subtracting 50 makes the panel animation start at step 0 when the counter reaches
			// 50.
			this.drawIntroPanel(images, flags[tickIndex] - 50, 33, 58);
		}
	}

	public void drawIntroPanel(Image[][] images, int index, int baseX,
			int baseY) {
		int imageY;
	
		// The sliding image moves 8 px per step and stops at 171: step 19 gives 169 and step 20
		// gives 177, which is clamped to 171. Later draws cover it: image 3 is drawn on top of the
		// sliding image, and a black strip fills y 184 to 204.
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

	public void drawIntro(int para1) {
		if (graphics == null) {
			return;
		}
		// Returns without drawing once the counter minus one exceeds para1, so the last drawn
		// frame stays in the back buffer.
		if (flags[tickIndex] - 1 > para1) {
			return;
		}
		clearScreen();
		graphics.setColor(0xffffff);
		// Progress uses the counter minus one: with para1 40 and counter 21, the text reads 50 %
		// and the bar fills 20 * 86 / 40 = 43 of its 86 px, starting at centerX - 43.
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

	public void drawShop(int paramIndex) {
		// do nothing here
	}

	/**
	 * param1 picks the page: 0 is the main-menu carousel, 1 sound settings, 2 help, 3 about, 4
	 * rankings. Any other value draws only the background panel.
	 */
	public void drawMainMenu(int param1, int param2) {
		int index;

		if (graphics == null) {
			return;
		}

		// The carousel uses status-panel overlay 1, and every other page uses overlay 2.
		if (param1 == 0) {
			drawStatusPanel(1);
		} else {
			drawStatusPanel(2);
		}
		graphics.setColor(0xfdc800);
		switch (param1) {
		case 0:
			// Clips the sliding buttons to the carousel window. The clip is reset to the full
			// screen before drawButtons.
			graphics.setClip(46, 42, 185, 170 + 28);
			// Scroll progress, 6 - state.moveCooldown, multiplies the per-slot deltas in
			// buttonLayout. A cooldown of 6 leaves the buttons at rest.
			int vertMove = 6 - state.moveCooldown;
			for (int arrayIndex = 0; arrayIndex < 6; arrayIndex++) {
				// Slot 3 shows entry param2, and the other slots show its neighbours, wrapped over
				// the eight menu items.
				index = wrapIndex(param2, arrayIndex, 8);
				
				int currentX = 60 + 1;
				int currentY = 27;
				int imageIdx = 13;
				int iconX = buttonLayout[arrayIndex][0];
				int iconY = buttonLayout[arrayIndex][1];
				// While scrolling, each slot shows the entry one step back (-1) or forward (1) and
				// slides toward its next position. Without this shift the labels would jump by one
				// at the end of the slide.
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
					// At rest, the centre slot blinks between button frames 13 and 14, switching
					// every 3 ticks.
					if (arrayIndex == 3) {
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
				drawImage(10, imageIdx, iconX
						+ (60), iconY, Graphics.RIGHT | Graphics.TOP);
				drawImageRotated(10, imageIdx, iconX
						+ (60), iconY, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
				graphics.setColor(textColor);
				
				// The label sits 61 px right of the slot's x and 22 px below its y, and entry 1 is
				// greyed while playerStats[0][6] is 0.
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
			drawButtons("ok", "cancel");
			return;
		case 1:
			//sound volume panel
			String[] names= new String[]{ "声音", "帮助","重新开始" };
			
			// The bound names.length - 2 makes this loop run once, so only the first label and
			// button are drawn.
			for(int i=0;i<names.length-2;i++)
			{
			drawImage(10, i==state.stageSelection?14:13, 90,140+ i*30, Graphics.RIGHT | Graphics.BOTTOM);
			drawImageRotated(10, i==state.stageSelection?14:13, 90,140+ i*30, Graphics.LEFT | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
			graphics.drawString(names[i], 90, 134+i*30, 
							Graphics.HCENTER | Graphics.BOTTOM);
			}
			String[] vstrs= new String[]{"关","小","大"};
			graphics.setColor(textColor);
			// state.musicVolume must be 0, 1 or 2 to index vstrs.
			graphics.drawString(vstrs[state.musicVolume], 180, 134, 
					Graphics.LEFT | Graphics.BOTTOM);
		
			graphics.setColor(0xffffff);
			graphics.drawString("左右方向键调节音量",
					centerX, 185, 
					Graphics.HCENTER | Graphics.BOTTOM);
			graphics.drawString("按右键返回", centerX,215,
					Graphics.HCENTER | Graphics.BOTTOM);
			drawButtons("", "cancel");
			return;
		case 2:
			byte[] helpBobs=new byte[]{45,44,43, 41,42,41, 43,44};
			// The figure cycles through eight frames, changing every 2 ticks, so one full cycle
			// takes 16 ticks.
			byte helpBob=helpBobs[flags[tickIndex] / 2 % helpBobs.length];
			drawImage(15, helpBob, centerX+ 57, 55, Graphics.LEFT | Graphics.VCENTER);
			drawImageRotated(15, helpBob, centerX- 57, 55, Graphics.RIGHT | Graphics.VCENTER, DirectGraphics.FLIP_HORIZONTAL);

		
			graphics.setColor(textColor);
			drawImage(10, 17, centerX+1, 70, Graphics.BOTTOM | Graphics.RIGHT);
			drawImageRotated(10, 17, centerX-1, 70, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
			// GameData.helpPages[optionIndex] holds the title in [0] and the body in [1], and the
			// body is wrapped 40 px from each side.
			graphics.drawString(GameData.helpPages[state.optionIndex][0], centerX, 63, Graphics.HCENTER | Graphics.BOTTOM);
			
			this.drawWrappedText(graphics,GameData.helpPages[state.optionIndex][1], 40, 90, screenWidth - 80, screenHeight*4, textColor);
			
			drawButtons("", "return");
			return;
		case 3:
			String[] aboutLines= new String[]{"游戏名称：", "三国猛将", "版本号：v1.0","内容提供：示例工作室"};
			graphics.setColor(textColor);
			for(int i=0;i<aboutLines.length;i++)
			{
				graphics.drawString(aboutLines[i], 20, 45+i*25,  Graphics.LEFT | Graphics.TOP);
			}
			
			drawButtons("", "return");
			return;
		case 4://score
			// Tab slide in pixels, indexed by state.repeatDelay 0..7. With repeatDirection -1 row
			// 0 is used with its sign kept (delay 3 gives 3). Otherwise row 1 is multiplied by the
			// direction (delay 2 with direction 1 gives 5, and any delay with direction 0 gives
			// 0).
			byte[][] indexes = new byte[][] { { 0, 1, 2, 3, 4, 5, -1, -1 },
					{ -1, -1, 5, 4, 3, 2, 1, 0 } };
			int movingRange;
			if (state.repeatDirection == -1) {
				movingRange = indexes[0][state.repeatDelay] * state.repeatDirection*-1;
			} else {
				movingRange = indexes[1][state.repeatDelay] * state.repeatDirection;
			}
			drawImage(10, 17, centerX+3 -movingRange, 73 - movingRange, Graphics.BOTTOM | Graphics.RIGHT);
			drawImageRotated(10, 17, centerX+3 -movingRange, 73 - movingRange, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
			
			// The two tabs swap labels with rankMode and move in opposite directions by
			// movingRange.
			graphics.drawString((state.rankMode==1?"战役":"死斗") + "排行",centerX+3 -movingRange, 65 - movingRange , Graphics.HCENTER | Graphics.BOTTOM);

			drawImage(10, 17, centerX-2+movingRange, 68+ movingRange, Graphics.BOTTOM | Graphics.RIGHT);
			drawImageRotated(10, 17, centerX-2+movingRange, 68+ movingRange, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
			graphics.drawString((state.rankMode==0?"战役":"死斗") + "排行",centerX-2 +movingRange, 60+ movingRange , Graphics.HCENTER | Graphics.BOTTOM);
			
			byte[] rankBobs=new byte[]{45,44,43, 41,42,41, 43,44};
			byte rankBob=rankBobs[flags[tickIndex] / 2 % rankBobs.length];
			drawImage(15, rankBob, centerX+ 57, 50, Graphics.LEFT | Graphics.VCENTER);
			drawImageRotated(15, rankBob, centerX- 57, 50, Graphics.RIGHT | Graphics.VCENTER, DirectGraphics.FLIP_HORIZONTAL);

			for (int i = 1; i < 4; i++) {
				graphics.drawString("" + i, 40, 100 + i * 30, Graphics.HCENTER
						| Graphics.BOTTOM);
			}
			// Mode 0 reads topScores[0..5] as three (chapter index, percent) pairs. Mode 1 reads
			// topScores[6..11] as three (rankLabels index, value) pairs.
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
			drawButtons("", "return");
			return;
		default:
			break;
		}
	}

	/**
	 * Slots below 3 count back from center and the rest count forward. The total is added once for
	 * negatives, so center 1 at slot 0 gives 6, and center 7 at slot 5 gives 1.
	 */
	private int wrapIndex(int center, int slot,
			int total) {
		int index;
		if (slot < 3) {
			index = center - (3 - slot);
		} else {
			index = center + (slot - 3);
		}
		if (index < 0) {
			index = total + index;
		}
		return index % total;
	}

	public void drawContinue(int para1) {
		if (graphics == null) {
			return;
		}
		clearScreen();

		graphics.setColor(0xff0000);
		// Group 11 must already be loaded for this scene.
		drawLayer(11, sceneSprites[3]);
		// The prompt panel and the yes/no buttons appear only after the counter passes 30. Before
		// that only the scene is shown.
		if (flags[tickIndex] > 30) {

			drawPanel(8, 114, screenWidth - 8, 210, 2, "");
			
			graphics.setColor(textColor);
			// Frame 19 marks the chosen button and frame 18 the other. The chosen word is also
			// drawn in white.
			drawImage(10, para1 == 0 ? 19 : 18,
					centerX-30, 203, Graphics.HCENTER
							| Graphics.BOTTOM);
			drawImage(10, para1 == 1 ? 19 : 18,
					centerX+30, 203, Graphics.HCENTER
							| Graphics.BOTTOM);

			graphics.setColor(textColor);
			graphics.drawString("是否继续挑战?", centerX,
					140, Graphics.HCENTER | Graphics.BOTTOM);
			graphics.setColor(para1 == 0 ? 0xffffff : textColor);
			graphics.drawString("是", centerX-30, 200, Graphics.HCENTER
					| Graphics.BOTTOM);
			graphics.setColor(para1 == 1 ? 0xffffff : textColor);
			graphics.drawString("否", centerX+30, 200, Graphics.HCENTER
					| Graphics.BOTTOM);
			
		
			drawButtons("ok", "cancel");
		}
	}

	public void drawCredits() {
		if (graphics == null) {
			return;
		}

		clearScreen();
		drawLayer(11, sceneSprites[0]);
		
		// The first column starts at x 20 + counter, and later columns sit further left, so the
		// text slides right one pixel per tick and new columns come into view from the left.
		drawVerticalText(graphics, creditsText, 20 + flags[tickIndex], 22, screenWidth - 40,
				screenHeight - 40, 0xffffff);
		graphics.drawString("5键加速 0键跳过", centerX, screenHeight - 5, Graphics.HCENTER
				| Graphics.BOTTOM);
	}

    /**
     * Only resultKind 0 and 1 draw a result body; any other value draws just the panel and the
     * prompt. This method advances state.resultValues on each call, so the count-up runs at the
     * repaint rate.
     */
    public void drawResult(int resultKind, int difficulty) {
        // Overlay 3 draws only the base status panel, with no extra frame.
        drawStatusPanel(3);
        // x offsets of the rating icons, indexed by the number of icons
        byte[][] midXTab = new byte[][]{new byte[0], new byte[0], {20, -20}, {40, 0, -40}, {60, 20, -20, -60}, {80, 40, 0, -40, -80}};
        this.graphics.setColor(textColor);
        drawImage(10, 17, this.centerX, 60, Graphics.RIGHT | Graphics.BOTTOM);
        drawImageRotated(10, 17, this.centerX, 60, Graphics.LEFT | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
        if (resultKind == 0) {
            // Ten rating characters, one per row of rankIcons, both indexed by difficulty.
            String[] str = {"九", "八", "七", "六", "五", "四", "三", "二", "一", "极"};
            this.graphics.drawString(chapterNames[this.state.currentWorld], this.centerX, 53, Graphics.HCENTER | Graphics.BOTTOM);
            this.drawAvatar(this.state.player.avatarFrame, 37, 141, 0);
            this.graphics.setColor(textColor);
            this.graphics.drawString("获得杀气：", 70, 110, Graphics.LEFT | Graphics.BOTTOM);
            this.graphics.drawString("武将击破：", 70, 140, Graphics.LEFT | Graphics.BOTTOM);
            this.graphics.drawString("杂兵击破：", 70, 170, Graphics.LEFT | Graphics.BOTTOM);
            this.graphics.drawString("残余体力：", 70, 200, Graphics.LEFT | Graphics.BOTTOM);
            this.graphics.drawString("综合评价：", 20, 230, Graphics.LEFT | Graphics.BOTTOM);
            // Nothing counts up during the first 20 ticks. The labels are drawn but the values
            // hold still.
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
                    // Each call while resultValues[8] is positive uses one unit of it and flashes
                    // a white band at y 250.
                    if (state.resultValues[8] > 0) {
                        state.resultValues[8]--;
                        this.graphics.setColor(0xFFFFFF);
                        this.graphics.fillRect(0, 250, screenWidth, 20);
                    } else if (state.resultValues[8] == 0) {
                        // The count is reloaded from nextBonus(0). Only a negative result
                        // moves on to the resultValues[9] phase.
                        state.resultValues[8] = state.nextBonus(0);
                    } else if (state.resultValues[9] > 0) {
                        // Each call while resultValues[9] is positive uses one unit of it, flashes
                        // a thin band and draws the rating icons.
                        state.resultValues[9]--;
                        this.graphics.setColor(0xFFFFFF);
                        this.graphics.fillRect(0, 258, screenWidth, 4);
                        // Each rankIcons row indexes midXTab by its length, so a row must have 0 or
                        // 2 to 5 entries. An entry of -1 leaves its slot empty.
                        for (int i = 0; i < rankIcons[difficulty].length; i++)
                            if (rankIcons[difficulty][i] != -1)
                                drawImage(10, rankIcons[difficulty][i], centerX + midXTab[this.rankIcons[difficulty].length][i], 260, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        // Final state: the icons stay, and the rating text is drawn over the plain
                        // label at the same position.
                        for (int i = 0; i < rankIcons[difficulty].length; i++)
                            if (rankIcons[difficulty][i] != -1)
                                drawImage(10, rankIcons[difficulty][i], centerX + midXTab[this.rankIcons[difficulty].length][i], 260, Graphics.HCENTER | Graphics.VCENTER);

                        this.graphics.drawString("综合评价：" + str[difficulty] + "品", 20, 230, Graphics.LEFT | Graphics.BOTTOM);
                    }
                } else {
                    // The three percentages chase their targets [1], [2] and [3] by one per call,
                    // starting 0, 10 and 20 ticks after the count-up begins, so they finish in a
                    // staggered order.
                    if (state.resultValues[1] > state.resultValues[5])
                        state.resultValues[5]++;
                    if (flags[tickIndex] > 30 && state.resultValues[2] > state.resultValues[6])
                        state.resultValues[6]++;
                    if (flags[tickIndex] > 40 && state.resultValues[3] > state.resultValues[7])
                        state.resultValues[7]++;
                }
            }
            // Shows resultValues[4], the counted value, not the target [0]. A target of 352
            // counted from 0 goes 1, 2, then 12 to 52 by tens, then 152 to 352, taking 2 + 5 + 3 =
            // 10 calls.
            this.graphics.drawString(state.resultValues[4] + "", 195, 110, Graphics.RIGHT | Graphics.BOTTOM);
            this.graphics.drawString(state.resultValues[5] + "%", 195, 140, Graphics.RIGHT | Graphics.BOTTOM);
            this.graphics.drawString(state.resultValues[6] + "%", 195, 170, Graphics.RIGHT | Graphics.BOTTOM);
            this.graphics.drawString(state.resultValues[7] + "%", 195, 200, Graphics.RIGHT | Graphics.BOTTOM);
        } else if (resultKind == 1) {
            // Six characters, matching the six rows of survivalRankIcons.
            String[] str = {"六", "五", "四", "三", "二", "一"};
            this.graphics.drawString("死斗模式", this.centerX, 53, Graphics.HCENTER | Graphics.BOTTOM);
            this.drawAvatar(this.state.player.avatarFrame, 37, 141, 0);
            this.graphics.setColor(textColor);
            this.graphics.drawString("武将击破：", 70, 110, Graphics.LEFT | Graphics.BOTTOM);
            this.graphics.drawString("敌人击破：", 70, 140, Graphics.LEFT | Graphics.BOTTOM);
            this.graphics.drawString("获得分数：", 70, 170, Graphics.LEFT | Graphics.BOTTOM);
            this.graphics.drawString("综合评价：", 20, 230, Graphics.LEFT | Graphics.BOTTOM);
            // Survival figures are shown at their final values from the start. Only the rating
            // reveal is animated.
            this.graphics.drawString(state.resultValues[0] + "", 185, 110, Graphics.RIGHT | Graphics.BOTTOM);
            this.graphics.drawString(state.resultValues[1] + "", 185, 140, Graphics.RIGHT | Graphics.BOTTOM);
            this.graphics.drawString(state.resultValues[2] + "", 185, 170, Graphics.RIGHT | Graphics.BOTTOM);
            if (flags[tickIndex] > 20) {
                // resultValues[3] runs a flash countdown. On reaching 0 it is set to -4, which
                // sends later calls to the resultValues[4] phase. Starting at 2, it goes 1, 0,
                // then -4.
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
                    for (int i = 0; i < survivalRankIcons[difficulty].length; i++)
                        if (survivalRankIcons[difficulty][i] != -1)
                            drawImage(10, survivalRankIcons[difficulty][i], centerX + midXTab[survivalRankIcons[difficulty].length][i], 260, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    for (int i = 0; i < survivalRankIcons[difficulty].length; i++)
                        if (survivalRankIcons[difficulty][i] != -1)
                            drawImage(10, survivalRankIcons[difficulty][i], centerX + midXTab[survivalRankIcons[difficulty].length][i], 260, Graphics.HCENTER | Graphics.VCENTER);

                    this.graphics.drawString("综合评价：" + str[difficulty] + "阶", 20, 230, Graphics.LEFT | Graphics.BOTTOM);
                }
            }
        }
        // The continue prompt appears only after tick 20 and while no dialog is pending, blinking
        // 3 ticks on and 3 off.
        if (flags[tickIndex] > 20) {
            if (state.pendingDialog < 0 && flags[tickIndex] / 3 % 2 == 0) {
                this.graphics.setColor(0xFFFFFF);
                this.graphics.drawString("按5键继续", centerX, screenHeight - 5, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
    }

    public void drawPauseMenu(int selected) {
        drawStatusPanel(2);
        // Callers pass the selection offset by 10, so 10 highlights the first row. A value outside
        // 10..13 highlights none.
        selected -= 10;
        this.graphics.setColor(textColor);
        for (int i = 0; i < menuItems.length; i++) {
            drawImage(10, i != selected ? 13 : 14, centerX, 64 + 42 * i, Graphics.RIGHT | Graphics.TOP);
            drawImageRotated(10, i != selected ? 13 : 14, centerX, 64 + 42 * i, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
            this.graphics.drawString(menuItems[i], this.centerX, 85 + 42 * i, Graphics.HCENTER | Graphics.BOTTOM);
        }
        String[] hint = {"常升级可使游戏更轻松", "濒死状态怒气自动增加", "多走动,别被围", "不要吝啬无双攻击", "顶级武器属性非常强大", "要合理安排经验分配", "选关时可以更换角色", "蓄力攻击不会被打断", "击破武将士兵停止刷新"};
        this.graphics.setColor(0xFFFFFF);
        // hintIndex must be 0..8 to index this hint table.
        this.graphics.drawString(hint[state.hintIndex], this.centerX, 260, Graphics.HCENTER | Graphics.TOP);
        this.drawButtons("ok", "");
    }
  private int[][][] layerFrames;
  short[][][] spriteData;
  int auxValue;
  int auxState;
  

  public void drawStatus(int tab, int sel)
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
    
    // One row of playerStats for the current hero. [0]..[3] are the levels of the four rows
    // labelled in labels[0], [4]..[7] the points already put toward each next level, and [8] the
    // spare experience shown at the top.
    int[] stats = { 
      state.playerStats[state.player.kind][2], 
      state.playerStats[state.player.kind][3], 
      state.playerStats[state.player.kind][4], 
      state.playerStats[state.player.kind][5], 
      
      state.playerStats[state.player.kind][17], 
      state.playerStats[state.player.kind][18], 
      state.playerStats[state.player.kind][19], 
      state.playerStats[state.player.kind][20], 
      state.playerStats[state.player.kind][1] };
    
    // Weapon bonuses per hero, stored as (attack, crit, life) triples per weapon level and read at
    // stats[3] * 3 - 3 through - 1. Hero 0 at weapon level 2 reads entries 3, 4 and 5, giving 180,
    // 0 and 100.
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
    
    // Same slide table and rule as the ranking tabs. Row 0 with its sign kept when repeatDirection
    // is -1, otherwise row 1 times the direction.
    byte[][] slideTable = {
      { 0, 1, 2, 3, 4, 5, -1, -1 }, 
      { -1, -1, 5, 4, 3, 2, 1, 0 } };
    
    int slideOffset;
    

    if (this.state.repeatDirection == -1) {
      slideOffset = slideTable[0][this.state.repeatDelay] * this.state.repeatDirection * -1;
    }
    else {
      slideOffset = slideTable[1][this.state.repeatDelay] * this.state.repeatDirection;
    }
    

    int panelX = this.centerX + 3 - slideOffset;
    // A symmetric panel is built from one half-image drawn right-anchored plus its horizontal
    // mirror left-anchored at the same point. The same pairing is used throughout.
    drawImage(10, 17, panelX, 63 - slideOffset, Graphics.BOTTOM | Graphics.RIGHT);
    drawImageRotated(10, 17, panelX, 63 - slideOffset, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
    
    // The two tabs swap labels with tab, so the active page's name sits on the front tab.
    this.graphics.drawString(tab == 1 ? "人物升级" : "物品收集", panelX, 55 - slideOffset, Graphics.HCENTER | Graphics.BOTTOM);
    

    // Moves opposite to panelX, so the two tabs cross while switching.
    int rightPanelX = this.centerX - 2 + slideOffset;
    drawImage(10, 17, rightPanelX, 58 + slideOffset, Graphics.BOTTOM | Graphics.RIGHT);
    drawImageRotated(10, 17, rightPanelX, 58 + slideOffset, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
    
    this.graphics.drawString(tab == 0 ? "人物升级" : "物品收集", rightPanelX, 50 + slideOffset, Graphics.HCENTER | Graphics.BOTTOM);
    
    byte bob = bobs[this.flags[this.tickIndex] / 2 % bobs.length];
    drawImage(15, bob, this.centerX + 57, 45, Graphics.LEFT | Graphics.VCENTER);
    drawImageRotated(15, bob, this.centerX - 57, 45, Graphics.RIGHT | Graphics.VCENTER, DirectGraphics.FLIP_HORIZONTAL);
    if (tab == 0) {
      this.graphics.drawString("经验：" + (this.state.allItemsOwned ? "----" : stats[8] + ""), 22, 84, Graphics.BOTTOM | Graphics.LEFT);
      // The cost is replaced by dashes when the selected row is the weapon above level 3, or any
      // row above level 9. Otherwise the remaining cost is the next cost minus the invested
      // points: a cost of 50 with 20 invested shows 30.
      if (((sel == 3) && (stats[3] > 3)) || (stats[sel] > 9))
      {
        this.graphics.drawString("升级：----", this.centerX, 84, Graphics.BOTTOM | Graphics.LEFT);
      }
      else
      {
        this.graphics.drawString("升级：" + (GameData.upgradeCosts[sel][stats[sel]] - stats[(4 + sel)]), this.centerX, 84, Graphics.BOTTOM | Graphics.LEFT);
      }
      
      for (int row = 0; row < 4; row++) {
        drawImage(10, row == sel ? 14 : 13, 75, 90 + row * 30, Graphics.RIGHT | Graphics.TOP);
        drawImageRotated(10, row == sel ? 14 : 13, 75, 90 + row * 30, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        
        this.graphics.setColor(0);
        this.graphics.fillRect(120, 112 + row * 30, 79, 5);
        this.graphics.setColor(65280);
        // Progress toward the next level. With 20 invested of a 50 cost, the green bar is 79 * 20
        // / 50 = 31 px wide over a black 79-px track.
        this.graphics.fillRect(120, 112 + row * 30, 79 * stats[(4 + row)] / GameData.upgradeCosts[row][stats[row]], 5);
        
        for (int col = 0; col < 5; col++) {
          // Five pips per row: col / 4 gives frame 34 for the first four and frame 35 for the
          // fifth.
          drawImage(13, 34 + col / 4, 120 + 16 * col, 118 + row * 30, Graphics.BOTTOM | Graphics.LEFT);
        }
        
        this.graphics.setColor(row == sel ? 16777215 : this.textColor);
        this.graphics.drawString(labels[0][row], 75, 93 + row * 30, Graphics.HCENTER | Graphics.TOP);
      }
      

      String[] rankNames = { "一", "二", "三", "四", "顶" };
      
      this.graphics.setColor(this.textColor);
      this.graphics.drawString(this.state.player.hp + "", 150, 113, Graphics.HCENTER | Graphics.BOTTOM);
      this.graphics.drawString(stats[0] + "级", 215, 113, Graphics.RIGHT | Graphics.BOTTOM);
      
      this.graphics.drawString(this.state.player.attack + "", 150, 143, Graphics.HCENTER | Graphics.BOTTOM);
      this.graphics.drawString(stats[1] + "级", 215, 143, Graphics.RIGHT | Graphics.BOTTOM);
      

      this.graphics.drawString(this.state.player.critChance + "%", 150, 173, Graphics.HCENTER | Graphics.BOTTOM);
      this.graphics.drawString(stats[2] + "级", 215, 173, Graphics.RIGHT | Graphics.BOTTOM);
      

      // The weapon level is used as level - 1 here and for the portrait and rank names, so it must
      // be 1..5. The portrait frame interleaves the heroes: (level - 1) * 2 + kind.
      this.graphics.drawString(weaponNames[this.state.player.kind][stats[3] - 1], 160, 203, Graphics.HCENTER | Graphics.BOTTOM);
      
      drawImage(14, (stats[3] - 1) * 2 + this.state.player.kind, 50, 240, Graphics.TOP | Graphics.LEFT);
      
      this.graphics.drawString("攻击+" + bonusTable[this.state.player.kind][stats[3] * 3 - 3], 112, 240, Graphics.TOP | Graphics.LEFT);
      this.graphics.drawString("爆击+" + bonusTable[this.state.player.kind][stats[3] * 3 - 2] + "%", 112, 260, Graphics.TOP | Graphics.LEFT);
      this.graphics.drawString("生命+" + bonusTable[this.state.player.kind][stats[3] * 3 - 1], 112, 280, Graphics.TOP | Graphics.LEFT);
      
      this.graphics.drawString(rankNames[stats[3] - 1] + "级", 64, 275, Graphics.HCENTER | Graphics.TOP);
    }
    else if (tab == 1) {
      // Changes only this call's local labels array, so the book name follows the current hero on
      // every draw.
      labels[1][2] = (this.state.player.kind == 0 ? "青龙之书" : "朱雀之书");
      
      for (int row = 0; row < 6; row++) {
        drawImage(10, row == sel ? 14 : 13, 80, 70 + row * 30, Graphics.RIGHT | Graphics.TOP);
        drawImageRotated(10, row == sel ? 14 : 13, 80, 70 + row * 30, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        
        this.graphics.setColor(row == sel ? 16777215 : this.textColor);
        this.graphics.drawString(labels[1][row], 80, 72 + row * 30, Graphics.HCENTER | Graphics.TOP);
        
        // Rows 0 and 1 read playerStats columns 9 and 10, and rows 2..5 read columns 12..15,
        // skipping 11; row 3 reads column 13. Rows from 2 on are shown out of 20.
        String valueText = String.valueOf(this.state.playerStats[this.state.player.kind][(row < 2 ? 9 + row : 10 + row)]);
        if (row > 1)
          valueText = valueText + "/20";
        this.graphics.drawString(valueText, 150, 72 + row * 30, Graphics.TOP | Graphics.LEFT);
      }
      

      this.graphics.setColor(16777215);
      if (this.flags[this.tickIndex] / 5 % 2 == 0) {
        this.graphics.drawString("按5键查看详细信息", this.centerX, 270, Graphics.HCENTER | Graphics.TOP);
      }
    }
    drawButtons("", "cancel");
  }
  

  public void updateTimers(int[] values)
  {
    // Keeps a reference to the caller's array rather than a copy, so changes the caller makes to
    // the counters are seen by the next draw.
    this.flags = values;
  }
  
  // Draws one pose of a sprite built from several parts; a negative frame selects the pose directly.
  private void drawComposite(int type, int slot, int facing, int x, int y, int anim, int frame)
  {
    // A frame of 0 or more is looked up in the animation table, while a negative frame is negated
    // into a pose, so -3 draws pose 3. Parts use [0] as the piece, [1] as the layer (0-7) and
    // [2]/[3] as the x/y offset. The x offset is scaled by offsets[facing][2], and dirOffsets
    // keeps 8 rows per facing.
    int pose = frame >= 0 ? GameData.frameAnchors[type][anim][frame][0] : -frame;
    for (int part = 0; part < this.state.spriteGroups[type][pose].length; part++) {
      short piece = this.state.spriteGroups[type][pose][part][0];
      short sheet = this.state.spriteFrames[GameData.frameSetIndex[type]][piece][0];
      short cell = this.state.spriteFrames[GameData.frameSetIndex[type]][piece][5];
      short layer = this.state.spriteGroups[type][pose][part][1];
      // The nudge row is layer + facing * 8, so layer 3 with facing 1 uses row 11, which is {0,
      // -1}. XOR with offsets[facing][0] toggles FLIP_HORIZONTAL for facing 1, mirroring the
      // part's own transform.
      drawImageRotated(sheet, cell, 
        x - this.state.spriteGroups[type][pose][part][2] * this.offsets[facing][2] + this.dirOffsets[this.state.spriteGroups[type][pose][part][1] + facing * 8][0], 
        y + this.state.spriteGroups[type][pose][part][3] + this.dirOffsets[this.state.spriteGroups[type][pose][part][1] + facing * 8][1], 
        this.anchors[facing][layer], this.cellTransforms[layer] ^ this.offsets[facing][0]);
    }
  }
  
  protected void drawImageRotated(int group, int frame, int x, int y, int anchor, int manipulation)
  {
    // images[group] must have been loaded by loadResource. An unloaded group is still null here.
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
    // Each call starts another loop thread on this object. The constructor calls it once.
    new Thread(this).start();
  }
  

  protected long currentTime()
  {
    return System.currentTimeMillis();
  }
  
  protected void hideNotify()
  {
    // States 0, 1 and 7 are left alone. Because 7 is skipped, a second hide cannot overwrite
    // returnState with 7.
    if ((this.state.gameState != 0) && (this.state.gameState != 1) && (this.state.gameState != 7)) {
      // State 24 keeps its gameState and returnState, but music is still paused and the volume
      // zeroed.
      if (this.state.gameState != 24) {
        this.state.returnState = this.state.gameState;
        this.state.gameState = 7;
      }
      this.state.pauseMusic();
      // The volume is forced to 0 on every hide. showNotify is empty, so nothing restores it when
      // the screen returns.
      this.state.musicVolume = 0;
    }
  }
  
  protected void showNotify() {}
  
  private void initImages() {
    // Holds 19 image groups, filled on demand by loadResource.
    this.images = new Image[19][];
    this.loaded = new boolean[19];
  }
  
  public void loadResource(int index) {
    // Once set, loaded[index] is not reset anywhere here, so later calls return even if slots of
    // the group were set to null.
    if (this.loaded[index])
      return;
    this.images[index] = null;
    
    // Group 10, for example, reads "/data/10.png", undoes the byte shift with key 7, and splits
    // the bytes by the lengths in imageIds[10].
    Image[] sheet = loadImages(
      loadResourceBytes(this.imageIds[index], 
      new StringBuffer().append("/data/").append(index).append(".png").toString(), 
      7), this.imageIds[index]);
    


    // Groups 0-6 are cut by state.spriteFrames, 7-9 are cut as a uniform tile grid, 17 keeps the
    // whole loaded array, and the rest are cut by GameData.propRects.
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
    this.loaded[index] = true;
  }
  
  /**
   * Cuts tiles left to right, then moves down a row. With a sheet 96 wide and tiles 32 wide, frame
   * 3 starts at (0, tileHeight). The sheet width must be a multiple of cellSize, or the last tile
   * in a row reaches past the edge and createImage throws.
   */
  void splitImageGrid(int group, Image sheet)
  {
    this.images[group] = null;
    this.images[group] = new Image[this.frameCounts[group]];
    int j = 0;
    int y = 0;
    for (int i = 0; i < this.images[group].length; i++) {
      // Wraps to the next row once the x cursor reaches the sheet width.
      if (j >= sheet.getWidth()) {
        j = 0;
        y += this.tileHeight;
      }
      this.images[group][i] = Image.createImage(sheet, j, y, this.cellSize, this.tileHeight, 0);
      j += this.cellSize;
    }
  }
  
  public void loadStageImages(int stage, int unusedArg) {
    // background must already exist from finishLoading, or this throws.
    Graphics buffer = this.background.getGraphics();
    int base = 7;
    
    // The tile group is 7 plus an offset from state: stageSpriteIndex in game state 4, otherwise
    // menuSpriteIndex. That group must already be loaded.
    int frameIndex = base;
    if (this.state.gameState == 4) {
      frameIndex += this.state.stageSpriteIndex[stage];
    } else {
      frameIndex += this.state.menuSpriteIndex[stage];
    }
    // Covers the backdrop with copies of the group's first tile. On a 240×320 screen with 24-px
    // tiles that is 12 × 15 tiles, or 288×360 px, enough for the 272×352 backdrop.
    for (int col = 0; col < this.screenWidth / this.cellSize + 2; col++) {
      for (int row = 0; row < this.screenHeight / this.tileHeight + 2; row++) {
        Image tile = this.images[frameIndex][0];
        int x = col * this.cellSize;
        int y = row * this.tileHeight;
        buffer.drawImage(tile, x, y, Graphics.LEFT | Graphics.TOP); } }
  }
  
  void splitFrames(int group, Image sheet) {
    short count = this.frameCounts[group];
    this.images[group] = new Image[count];
    // state.spriteFrames[group][i] gives the cut rectangle in [1]..[4] (x, y, width, height).
    // drawComposite separately reads [0] and [5] as the group and frame to draw.
    for (int index = 0; index < count; index++)
      this.images[group][index] = Image.createImage(sheet, this.state.spriteFrames[group][index][1], this.state.spriteFrames[group][index][2], this.state.spriteFrames[group][index][3], this.state.spriteFrames[group][index][4], 0);
  }
  
  void loadFrames(int group, Image sheet) {
    int tableIndex;
    switch (this.groupIds[group]) {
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
      // Each GameData.propRects row gives x, y, width and height on the sheet for one frame.
      this.images[group][i] = Image.createImage(sheet, GameData.propRects[tableIndex][i][0], GameData.propRects[tableIndex][i][1], GameData.propRects[tableIndex][i][2], GameData.propRects[tableIndex][i][3], 0);
    }
  }
  
  public void drawAvatar(int half, int x, int y, int facing) {
    this.graphics.setColor(0);
    // Clears a 52×40 box whose bottom edge is y before drawing, so a new portrait never blends
    // with the old one.
    this.graphics.fillRect(x - 26, y - 40, 52, 40);
    // Frames 1 and 11 sit 4 px above y, and all others 2 px. Frame 12 is then drawn twice,
    // mirrored around x, as the border.
    drawImageRotated(13, half, x, half != 1 && half != 11 ? y - 2 : y - 4, Graphics.HCENTER | Graphics.BOTTOM, this.offsets[facing][0]);
    drawImage(13, 12, x, y, Graphics.LEFT | Graphics.BOTTOM);
    drawImageRotated(13, 12, x, y, Graphics.RIGHT | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
  }
  
  public void drawStageSelect(int index) {
    drawStatusPanel(1);
    // Slide table with steps of 2, so the hero avatars travel twice as far as the tabs on other
    // screens.
    byte[][] topOffsets = { 
      { 0, 2, 4, 6, 8, 10, -1, -1 }, 
      { -1, -1, 10, 8, 6, 4, 2, 0 } };
    

    int triggerSlide;
    if (this.state.repeatDirection == -1)
    {
      triggerSlide = topOffsets[0][this.state.repeatDelay] * this.state.repeatDirection * -1;
    }
    else {
      triggerSlide = topOffsets[1][this.state.repeatDelay] * this.state.repeatDirection;
    }
    
    int playerTopY = 123 - triggerSlide;
    int playerGroundY = 113 + triggerSlide;
    // Exactly one avatar uses frame 0, chosen by campaignHero, and the other uses frame 1.
    drawAvatar(this.state.campaignHero == 1 ? 0 : 1, 55 - triggerSlide, playerTopY, 0);
    drawAvatar(this.state.campaignHero == 0 ? 0 : 1, 45 + triggerSlide, playerGroundY, 0);
    
    // The selection arrows blink, 5 ticks on and 5 off.
    if (this.flags[this.tickIndex] / 5 % 2 == 0) {
      drawImage(13, 33, 84, 99, Graphics.LEFT | Graphics.BOTTOM);
      drawImageRotated(13, 33, 16, 99, Graphics.RIGHT | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
    }
    
    drawImage(10, 13, 55, 169, Graphics.RIGHT | Graphics.BOTTOM);
    drawImageRotated(10, 13, 55, 169, Graphics.LEFT | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
    this.graphics.setColor(this.textColor);
    this.graphics.drawString(this.state.campaignHero == 0 ? "赵  云" : "孙尚香", 55, 161, Graphics.HCENTER | Graphics.BOTTOM);
    
    this.graphics.setClip(46, 42, 185, 198);
    int slideX = 6 - this.state.moveCooldown;
    for (int cell = 0; cell < 6; cell++) {
      // Chapter carousel over 11 entries. The shifts for scrollDir follow the main menu, with 11
      // in place of 8.
      int frameIdx = wrapIndex(index, cell, 11);
      int nameOffsetX = 61;
      int nameOffsetY = 21;
      int frameType = 13;
      int renderX = this.buttonLayout[cell][0];
      int renderY = this.buttonLayout[cell][1];
      
      switch (this.state.scrollDir) {
      case -1: 
        renderX = this.buttonLayout[cell][0] + slideX * this.buttonLayout[cell][4];
        renderY = this.buttonLayout[cell][1] - slideX * this.buttonLayout[cell][3];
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
        if ((cell == 3) && (this.flags[this.tickIndex] / 3 % 2 == 0))
          frameType = 14; break;
      }
      
      // Only chapters 0..7 get a button and name. Slots that land on 8..10 stay empty.
      if (frameIdx < 8) {
        drawImage(10, frameType, renderX + 60, renderY, Graphics.RIGHT | Graphics.TOP);
        drawImageRotated(10, frameType, renderX + 60, renderY, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
        
        this.graphics.setColor(this.textColor);
        // Chapters beyond the hero's progress in playerStats[hero][11] are greyed.
        if (frameIdx > this.state.playerStats[this.state.campaignHero][11])
          this.graphics.setColor(128, 128, 128);
        this.graphics.drawString(this.chapterNames[frameIdx], renderX + nameOffsetX, renderY + nameOffsetY, Graphics.HCENTER | Graphics.BOTTOM);
      } }
    this.graphics.setClip(32, 247, this.screenWidth - 64, 60);
    String desc = this.storyTexts[this.cellFlags[this.state.campaignHero][index]];
    // The blurb rises one pixel per tick and restarts after three pixels per character, so a
    // 40-character text loops every 120 ticks inside the 60-px clip at y 247.
    drawWrappedText(this.graphics, desc, 32, 293 - this.flags[this.animIndex] % (desc.length() * 3), this.screenWidth - 64, 60, this.textColor);
    this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    drawButtons("ok", "cancel");
  }

    public void drawHeroSelect(int hero) {
        drawStatusPanel(2);
        this.graphics.setColor(this.textColor);
        byte[][] swayOffsets = {{0, 2, 4, 6, 8, 10, -1, -1}, {-1, -1, 10, 8, 6, 4, 2, 0}};
        // Same slide rule as drawStageSelect: row 0 with its sign kept for direction -1, otherwise
        // row 1 times the direction.
        int iEnd = (this.state.repeatDirection == -1) ? (0 - swayOffsets[0][this.state.repeatDelay] * this.state.repeatDirection) : (swayOffsets[1][this.state.repeatDelay] * this.state.repeatDirection);
        // The two avatars move in opposite directions by iEnd. survivalHero decides which of the two
        // avatar frames takes each slot, and the one drawn second overlaps the first.
        drawAvatar(this.state.survivalHero == 1 ? 0 : 1, 55 - iEnd, 103 - iEnd, 0);
        drawAvatar(this.state.survivalHero == 0 ? 0 : 1, 45 + iEnd, 93 + iEnd, 0);
        if (this.flags[this.tickIndex] / 5 % 2 == 0) {
            drawImage(13, 33, 84, 79, Graphics.BOTTOM | Graphics.LEFT);
            drawImageRotated(13, 33, 16, 79, Graphics.BOTTOM | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
        }
        // The two halves of the plate meet at x = 55: one is anchored by its right edge, the other
        // by its left edge. Only the second half is flipped.
        drawImage(10, 13, 55, 149, Graphics.BOTTOM | Graphics.RIGHT);
        drawImageRotated(10, 13, 55, 149, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        this.graphics.setColor(this.textColor);
        this.graphics.drawString((this.state.survivalHero == 0) ? "赵  云" : "孙尚香", 55, 141, Graphics.BOTTOM | Graphics.HCENTER);
        drawImage(10, 13, 170, 90, Graphics.BOTTOM | Graphics.RIGHT);
        drawImageRotated(10, 13, 170, 90, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        this.graphics.drawString("死  斗", 170, 83, Graphics.BOTTOM | Graphics.HCENTER);
        drawWrappedText(this.graphics, "源源不断的敌人！|考验你的生存能力！|获得称号会有属性奖励！", 40, 215, this.screenWidth, this.screenHeight, this.textColor);
        drawButtons("ok", "cancel");
    }

    public void releaseBackground() {
        // drawMap skips the backdrop while this is null, until finishLoading makes a new one.
        this.background = null;
        collectGarbage();
    }

    public void drawPause(int index) {
        drawStatusPanel(2);
        this.graphics.setColor(this.textColor);
        this.graphics.drawString("按5键返回", this.centerX, 90, Graphics.BOTTOM | Graphics.HCENTER);
        drawButtons("ok", "");
    }

    public void drawBattle(int[][] worldMap) {
        if (this.graphics == null) return;
        // After 10 fade frames the battle screen is only cleared, and nothing else is drawn.
        if (this.state.transitionState == this.state.stateFading && this.state.fadeFrames > 10) {
            clearScreen();
            return;
        }
        // Vertical offset while the screen shakes
        int cameraY = (this.state.flashTimer >= 1 && this.state.flashTimer <= 4) ? this.shakeOffsets[this.state.flashTimer - 1] : 0;
        // The shake offset from shakeOffsets applies only while flashTimer is 1..4, so
        // shakeOffsets needs at least 4 entries.
        drawMap(this.state.cameraX, this.state.cameraY + this.state.bottomBarHeight + cameraY, worldMap);
        // Arrows mark the current stage's exits, cycling animation frames 1..4 every 2 ticks.
        if (this.state.canSwitchStage) drawCurrentItems(this.flags[this.tickIndex] / 2 % 4 + 1, GameData.roomBounds[this.state.currentWorld][this.state.currentStage][4]);
        if (this.state.sparkleActive) {
            int x = this.state.sparkleX + this.state.cameraX;
            // The floating text rises 2 px for each step of sparkleTimer.
            int y = this.state.sparkleY + this.state.cameraY - this.state.sparkleTimer * 2;
            this.graphics.setColor(0, 128, 0);
            if (this.state.sparkleKind == 3) this.graphics.setColor(0, 0, 128);
            // Outline first, then the text itself in white
            this.graphics.drawString(this.bonusLabels[this.state.sparkleKind], x - 1, y, Graphics.BOTTOM | Graphics.HCENTER);
            this.graphics.drawString(this.bonusLabels[this.state.sparkleKind], x, y - 1, Graphics.BOTTOM | Graphics.HCENTER);
            this.graphics.drawString(this.bonusLabels[this.state.sparkleKind], x + 1, y, Graphics.BOTTOM | Graphics.HCENTER);
            this.graphics.drawString(this.bonusLabels[this.state.sparkleKind], x, y + 1, Graphics.BOTTOM | Graphics.HCENTER);
            this.graphics.setColor(16777215);
            this.graphics.drawString(this.bonusLabels[this.state.sparkleKind], x, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
        this.graphics.setColor(0);
        // The top and bottom bars alternate red and white only while cutsceneFreeze holds and
        // flashTimer is 1..6. Otherwise they stay black.
        if (this.state.flashTimer < 1 || this.state.flashTimer > 6 || !this.state.cutsceneFreeze) {
            this.graphics.setColor(0);
        } else {
            this.graphics.setColor((this.state.flashTimer % 2 == 0) ? 16711680 : 16777215);
        }
        this.graphics.fillRect(0, 0, this.screenWidth, this.state.topBarHeight);
        this.graphics.fillRect(0, this.screenHeight - this.state.bottomBarHeight, this.screenWidth, this.state.bottomBarHeight);
        // Row 0 of randomStyles is drawn along the bottom and row 1 along the top, as group-13
        // icons 27 px apart starting at x 12.
        for (int i = 0; i < this.state.randomStyles[0].length; i++) {
            byte style = this.state.randomStyles[0][i];
            int y = this.screenHeight - 4;
            drawImage(13, style, i * 27 + 12, y, Graphics.BOTTOM | Graphics.LEFT);
        }
        for (int i2 = 0; i2 < this.state.randomStyles[1].length; i2++) {
            byte b2 = this.state.randomStyles[1][i2];
            drawImage(13, b2, i2 * 27 + 12, 4, Graphics.BOTTOM | Graphics.TOP);
        }
        if (this.state.cutsceneActive) {
            this.graphics.setColor(0);
            // Counts cutscene frames. Phase 0 switches to phase 1 once the count reaches 6, and
            // phase 2 ends the cutscene the same way, so each fade lasts 6 frames.
            this.state.scriptStage++;
            if (this.state.scriptPhase == 0 && this.state.scriptStage / 3 == 2) {
                this.state.scriptPhase = 1;
                this.state.scriptStage = 0;
            }
            if (this.state.scriptPhase == 2) {
                if (2 - this.state.scriptStage / 3 == 0) {
                    this.state.stageScript = this.state.stageScriptTarget;
                    this.state.cutsceneActive = false;
                    if (this.state.endingPhase == 1) this.state.endingPhase = 2;
                }
            } else if (this.state.scriptPhase == 1) {
                // Column 0 of scriptTriggers picks the top speaker: -2 for none, -1 for the
                // player, otherwise an index into state.enemies. Column 1 does the same for the
                // bottom box.
                if (GameData.scriptTriggers[this.state.stageScript][0] != -2) {
                    int y = 86;
                    // Four fills shrinking by one pixel on each side give the 56-px box a two-tone
                    // border around a black interior.
                    this.graphics.setColor(6842467);
                    this.graphics.fillRect(0, y, this.screenWidth, 56);
                    this.graphics.setColor(10526880);
                    this.graphics.fillRect(0, y + 1, this.screenWidth, 54);
                    this.graphics.setColor(6842467);
                    this.graphics.fillRect(0, y + 2, this.screenWidth, 52);
                    this.graphics.setColor(0);
                    this.graphics.fillRect(0, y + 3, this.screenWidth, 50);
                    this.graphics.setColor(16777215);
                    int enemyIndex = (GameData.scriptTriggers[this.state.stageScript][0] == -1) ? this.state.player.avatarFrame : this.state.enemies[GameData.scriptTriggers[this.state.stageScript][0]].avatarFrame;
                    short enemyType = (GameData.scriptTriggers[this.state.stageScript][0] == -1) ? this.state.player.spriteId : this.state.enemies[GameData.scriptTriggers[this.state.stageScript][0]].spriteId;
                    // Each script step holds {dialogTexts index, side, frame offset}. Side 1 shows
                    // the line in the top box and -1 in the bottom box, and only the speaking
                    // side's avatar frame is shifted by the offset.
                    if (GameData.scripts[this.state.stageScript][this.state.scriptTimer][1] == 1) {
                        enemyIndex += GameData.scripts[this.state.stageScript][this.state.scriptTimer][2];
                        this.graphics.drawString(this.dialogTexts[GameData.scripts[this.state.stageScript][this.state.scriptTimer][0]], this.screenWidth - 8, 135, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                    this.graphics.setColor(0);
                    drawAvatar(enemyIndex, 208, 110, 1);
                    this.graphics.setColor(16777215);
                    this.graphics.drawString(GameDataTable.characterNames[enemyType], 180, 108, Graphics.BOTTOM | Graphics.RIGHT);
                }
                if (GameData.scriptTriggers[this.state.stageScript][1] != -2) {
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
                    // Trigger -4 shows a fixed speaker, avatar frame 9 with name index 48, instead
                    // of a live character.
                    if (GameData.scriptTriggers[this.state.stageScript][1] == -4) {
                        frameIndex = 9;
                        s = 48;
                    } else if (GameData.scriptTriggers[this.state.stageScript][1] == -1) {
                        frameIndex = this.state.player.avatarFrame;
                        s = this.state.player.spriteId;
                    } else {
                        frameIndex = this.state.enemies[GameData.scriptTriggers[this.state.stageScript][1]].avatarFrame;
                        s = this.state.enemies[GameData.scriptTriggers[this.state.stageScript][1]].spriteId;
                    }
                    if (GameData.scripts[this.state.stageScript][this.state.scriptTimer][1] == -1) {
                        frameIndex += GameData.scripts[this.state.stageScript][this.state.scriptTimer][2];
                        this.graphics.drawString(this.dialogTexts[GameData.scripts[this.state.stageScript][this.state.scriptTimer][0]], 8, 241, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    drawAvatar(frameIndex, 32, 216, 0);
                    this.graphics.setColor(16777215);
                    this.graphics.drawString(GameDataTable.characterNames[s], 60, 214, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
        } else {
            // Outside cutscenes the HUD is drawn instead of dialog boxes.
            drawStatus();
            if (!this.state.experienceHidden) {
                this.graphics.setColor(16777215);
                this.graphics.drawString("经验", this.screenWidth - 10, 294, Graphics.BOTTOM | Graphics.RIGHT);
                this.graphics.drawString(this.state.money + "", this.screenWidth - 10, 315, Graphics.BOTTOM | Graphics.RIGHT);
            }
            if (this.state.tutorialActive) {
                // Each tutorial prompt shows only for its own mix of signs in tutorialDialogs, and
                // every one is hidden one tick in four so it flickers.
                if (this.state.tutorialDialogs[5] < 0 && this.state.tutorialDialogs[6] > 0 && this.flags[this.tickIndex] % 4 != 0) {
                    this.graphics.setColor(this.textColor);
                    this.graphics.drawString("按7键进入升级界面!", this.centerX, this.contentTop, Graphics.BOTTOM | Graphics.HCENTER);
                }
                if (this.state.tutorialDialogs[3] < 0 && this.state.tutorialDialogs[8] > 0 && this.flags[this.tickIndex] % 4 != 0) {
                    this.graphics.setColor(this.textColor);
                    this.graphics.drawString("使用招式", 80, this.contentTop, Graphics.BOTTOM | Graphics.HCENTER);
                    drawImage(13, 38, 128, this.contentTop, Graphics.BOTTOM | Graphics.LEFT);
                    drawImage(13, 23, 132, this.contentTop - 4, Graphics.BOTTOM | Graphics.LEFT);
                    drawImage(13, 39, 141, this.contentTop - 2, Graphics.BOTTOM | Graphics.LEFT);
                    drawImage(13, 38, 149, this.contentTop, Graphics.BOTTOM | Graphics.LEFT);
                    drawImage(13, 23, 153, this.contentTop - 4, Graphics.BOTTOM | Graphics.LEFT);
                    drawImage(13, 39, 162, this.contentTop - 2, Graphics.BOTTOM | Graphics.LEFT);
                    drawImage(13, 38, 170, this.contentTop, Graphics.BOTTOM | Graphics.LEFT);
                    drawImage(13, 21, 174, this.contentTop - 4, Graphics.BOTTOM | Graphics.LEFT);
                }
                if (this.state.tutorialDialogs[6] < 0 && this.state.tutorialDialogs[9] < 0 && this.state.tutorialDialogs[10] > 0 && this.flags[this.tickIndex] % 4 != 0) {
                    this.graphics.setColor(this.textColor);
                    this.graphics.drawString("按1键可以查看本关地图！", this.centerX, this.contentTop, Graphics.BOTTOM | Graphics.HCENTER);
                }
                if (this.state.currentStage == 3 && this.state.tutorialDialogs[10] < 0 && this.flags[this.tickIndex] % 4 != 0) {
                    this.graphics.setColor(this.textColor);
                    this.graphics.drawString("敌将张梁就在下一地区！", this.centerX, this.contentTop, Graphics.BOTTOM | Graphics.HCENTER);
                }
                // The rage prompt appears only when the meter is full and animCounter is below 100.
                if (this.state.tutorialDialogs[7] == -1 && this.state.rageMeter == this.state.rageMax && this.flags[this.tickIndex] % 4 != 0 && this.state.animCounter < 100) {
                    drawImage(13, 38, this.centerX, this.contentTop + 16, Graphics.BOTTOM | Graphics.HCENTER);
                    drawImage(13, 27, this.centerX, this.contentTop + 12, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
            // Resets the clip for whatever is drawn next.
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
                // Direction 0 grows from the left and is skipped at 0 % or below. Direction 1
                // grows upward from the bar's bottom edge.
                if (percent > 0) this.graphics.fillRect(bars[i][1], bars[i][2], bars[i][3] * percent / 100, bars[i][4]);
            } else if (direction == 1) {
                this.graphics.fillRect(bars[i][1], bars[i][2] + bars[i][4] - percent * bars[i][4] / 100, bars[i][3], percent * bars[i][4] / 100);
            } else {
                // Grows from the right edge: a 70-px row at 50 % starts 35 px in and is 35 px
                // wide.
                this.graphics.fillRect(bars[i][1] + bars[i][3] * (100 - percent) / 100, bars[i][2], bars[i][3] - bars[i][3] * (100 - percent) / 100, bars[i][4]);
            }
        }
    }

    public void drawSurvival(int[][] worldMap) {
        if (this.graphics == null) return;
        int cameraY = (this.state.flashTimer >= 1 && this.state.flashTimer <= 4) ? this.shakeOffsets[this.state.flashTimer - 1] : 0;
        drawMap(this.state.cameraX, this.state.cameraY + this.state.bottomBarHeight + cameraY, worldMap);
        this.graphics.setColor(0);
        // In survival the bars flash when the player's action is 16, instead of depending on
        // cutsceneFreeze.
        if (this.state.flashTimer >= 1 && this.state.flashTimer <= 6 && this.state.player.action == 16) {
            this.graphics.setColor((this.state.flashTimer % 2 == 0) ? 16711680 : 16777215);
        }
        this.graphics.fillRect(0, 0, this.screenWidth, this.state.topBarHeight);
        this.graphics.fillRect(0, this.screenHeight - this.state.bottomBarHeight, this.screenWidth, this.state.bottomBarHeight);
        drawStatus();
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    public void drawStatus() {
        this.graphics.setColor(7495237);
        this.graphics.fillRect(6, 278, 52, 39);
        // The portrait switches to frame + 10 while the player's action is listed in
        // state.tileIndices.
        int playerFrame = this.state.contains(this.state.player.action, this.state.tileIndices) ? (this.state.player.avatarFrame + 10) : this.state.player.avatarFrame;
        drawImage(13, playerFrame, 32, this.screenHeight - 5, Graphics.BOTTOM | Graphics.HCENTER);
        drawLayer(13, this.tileData[0]);
        // The displayedHp bar is drawn before the hp bar so it shows only where it exceeds hp. maxHp
        // and rageMax must be non-zero here.
        drawBar(this.paletteC, this.state.player.displayedHp * 100 / this.state.player.maxHp, 0, false);
        drawBar(this.layoutTable, this.state.player.hp * 100 / this.state.player.maxHp, 0, (this.state.player.hp < this.state.player.maxHp / 5 && this.flags[this.tickIndex] % 2 == 0));
        drawBar(this.paletteD, this.state.rageMeter * 100 / this.state.rageMax, 0, (this.state.rageMeter == this.state.rageMax && this.flags[this.tickIndex] % 2 == 1));
        // lastHoverIndex -1 means no enemy panel. Otherwise it indexes state.enemies.
        if (this.state.lastHoverIndex != -1) {
            this.graphics.setColor(7495237);
            this.graphics.fillRect(181, 6, 52, 39);
            int enemyIndex = this.state.enemies[this.state.lastHoverIndex].avatarFrame;
            drawImageRotated(13, enemyIndex, this.screenWidth - 31, 43, Graphics.BOTTOM | Graphics.HCENTER, DirectGraphics.FLIP_HORIZONTAL);
            drawLayer(13, this.tileData[1]);
            // A defeated enemy's portrait gets frame 13 drawn over it, blinking every 4 ticks.
            if (this.state.enemies[this.state.lastHoverIndex].hp <= 0 && this.flags[this.tickIndex] / 4 % 2 == 0) drawImage(13, 13, this.screenWidth - 32, 44, Graphics.BOTTOM | Graphics.HCENTER);
            drawBar(this.paletteA, this.state.enemies[this.state.lastHoverIndex].hp * 100 / this.state.enemies[this.state.lastHoverIndex].maxHp, 2, false);
            this.graphics.setColor(16777215);
            this.graphics.drawString(GameDataTable.characterNames[this.state.enemies[this.state.lastHoverIndex].spriteId], 178, 40, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    public void drawEnd() {
        if (this.graphics == null) return;
        clearScreen();
        // The tick counter is used directly as the panel step, so the image settles at step 20.
        drawIntroPanel(this.images, this.flags[this.tickIndex], 33, 58);
    }

    public void drawSoundPrompt(int x) {
        clearScreen();
        // Only slot 0 is tested. After the first release it stays null, so collectGarbage runs once per
        // load of these images.
        if (this.images[17][0] != null) {
            this.images[17][0] = null;
            this.images[17][1] = null;
            this.images[17][2] = null;
            collectGarbage();
        }
        this.graphics.setColor(16711680);
        this.graphics.drawString("是否开启声音?", this.centerX, 130, Graphics.BOTTOM | Graphics.HCENTER);
        // The two choices sit in the bottom corners, next to the soft keys.
        this.graphics.drawString("是", 0, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        this.graphics.drawString("否", this.screenWidth, this.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public void drawNotice(int x) {
    }

    public void drawResetConfirm(int index) {
        drawStatusPanel(2);
        // Frame 19 marks the chosen button and frame 18 the other, and the chosen word is drawn
        // white.
        drawImage(10, (index == 0) ? 19 : 18, this.centerX - 50, 223, Graphics.BOTTOM | Graphics.HCENTER);
        drawImage(10, (index == 1) ? 19 : 18, this.centerX + 50, 223, Graphics.BOTTOM | Graphics.HCENTER);
        this.graphics.setColor(this.textColor);
        this.graphics.drawString("清除存档开始新游戏？", this.centerX, 130, Graphics.BOTTOM | Graphics.HCENTER);
        this.graphics.setColor((index == 0) ? 16777215 : this.textColor);
        this.graphics.drawString("是", this.centerX - 50, 220, Graphics.BOTTOM | Graphics.HCENTER);
        this.graphics.setColor((index == 1) ? 16777215 : this.textColor);
        this.graphics.drawString("否", this.centerX + 50, 220, Graphics.BOTTOM | Graphics.HCENTER);
        drawButtons("ok", "cancel");
    }

    public void finishLoading() {
        this.background = null;
        // drawMap draws this image at camX % 16 - 16, which lies between -31 and -1, so the extra
        // 32 px keep the screen covered.
        this.background = Image.createImage(this.screenWidth + 32, this.screenHeight + 32);
    }

    public void drawExitConfirm(int index) {
        drawStatusPanel(2);
        this.graphics.setColor(this.textColor);
        drawImage(10, (index == 0) ? 19 : 18, this.centerX - 50, 223, Graphics.BOTTOM | Graphics.HCENTER);
        drawImage(10, (index == 1) ? 19 : 18, this.centerX + 50, 223, Graphics.BOTTOM | Graphics.HCENTER);
        this.graphics.drawString("您确定要离开?", this.centerX, 130, Graphics.BOTTOM | Graphics.HCENTER);
        this.graphics.setColor((index == 0) ? 16777215 : this.textColor);
        this.graphics.drawString("是", this.centerX - 50, 219, Graphics.BOTTOM | Graphics.HCENTER);
        this.graphics.setColor((index == 1) ? 16777215 : this.textColor);
        this.graphics.drawString("否", this.centerX + 50, 219, Graphics.BOTTOM | Graphics.HCENTER);
        drawButtons("ok", "cancel");
    }

    public void drawButtons(String left, String right) {
        // Only the icons are drawn, never the text. Callers pass the literal "" to hide a side:
        // frame 15 is the left soft key and frame 16 the right.
        if (left != "") {
            drawImage(10, 15, 0, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right != "") {
            drawImage(10, 16, this.screenWidth, this.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

	public void drawLayer(int layer, short[][] cells)
		{
		// Each cell row holds an image index, an orientation, x and y. The orientation picks the
		// extra offset from dirOffsets, the anchor from anchors[0] and the last argument from
		// cellTransforms.
		for (int k = 0; k < cells.length; k++)
			drawImageRotated(layer, cells[k][0], cells[k][2] + dirOffsets[cells[k][1]][0], cells[k][3] + dirOffsets[cells[k][1]][1], anchors[0][cells[k][1]], cellTransforms[cells[k][1]]);
		}

	public void drawLayerFiltered(int layer, short[][] cells, int filter)
		{
		// For filter 11..18, row filter - 11 lists the cells drawn with the next frame (frame +
		// 1); filter 13 lights cells 2, 12 and 16. Unlike drawLayer, no dirOffsets nudge is
		// applied.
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
				drawImageRotated(layer, !state.contains(k, groups[filter - 11]) ? cells[k][0] : cells[k][0] + 1, cells[k][2], cells[k][3], anchors[0][cells[k][1]], cellTransforms[cells[k][1]]);
			else
				drawImageRotated(layer, cells[k][0], cells[k][2], cells[k][3], anchors[0][cells[k][1]], cellTransforms[cells[k][1]]);
		}

	public void drawStatusPanel(int step)
		{
		if (graphics == null)
			return;
 
		// The brown fill is drawn even before group 10 is loaded, so early screens still get a
		// plain background.
		graphics.setColor(0x53402E);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

 		if (images[10] == null)
			return;

		graphics.setColor(0x814F23);
		drawLayer(10, frameData2[0]);
		
		// Every 30 ticks counter gets a new random row index of frameData2[3]. Math.abs keeps the
		// modulo from going negative, except for Integer.MIN_VALUE.
		if (flags[tickIndex] % 30 == 0)
			counter = Math.abs(state.random.nextInt()) % frameData2[3].length;

		// The decorations light up in changing groups as the tick passes 11..18 of each 30-tick
		// cycle.
		drawLayerFiltered(10, frameData2[3], flags[tickIndex] % 30);

		if (step == 1)
			drawLayer(10, frameData2[1]);
		else if (step == 2)
			drawLayer(10, frameData2[2]);
		}

	public void exitGame()
		{
		// run checks this at the top of each loop, so the current frame finishes before music
		// stops and the app quits.
		finished = true;
		}


	public void drawMap(int camX, int camY, int[][] groups)
		{
		int t = 0;
		 
		// The backdrop tiles repeat every 16 px, so only the camera position modulo 16 matters.
		if (background != null)
			graphics.drawImage(background, camX % 16 - 16, camY % 16 - 16, Graphics.TOP | Graphics.LEFT);

	 	// Each map header is {tile x, tile y, columns, rows}. Only tiles from two before the
	 	// computed edge up to the last column and row are visited.
	 	for (int mi = 0; mi < state.mapHeaders.length; mi++)
			{
			int mapX = state.mapHeaders[mi][0] * cellSize;
			int mapY = state.mapHeaders[mi][1] * tileHeight;

	 		int startCol = (mapX - camX) / cellSize - 2 < 0 ? 0 : (mapX - camX) / cellSize - 2;
			// World 4's first map starts 4 more columns earlier.
			if (state.currentWorld == 4 && mi == 0)
			startCol = (startCol - 4 < 0 ? 0 : startCol - 4);

	 		int startRow = (mapY - camY) / tileHeight - 2 < 0 ? 0 : (mapY - camY) / tileHeight - 2;
 
	 		int endCol = startCol + screenWidth / cellSize + 2;
			// Both limits clamp to the last valid index, so the loops stay inside mapTiles.
			if (endCol > state.mapHeaders[mi][2] - 1)
				endCol = state.mapHeaders[mi][2] - 1;

			int endRow = startRow + screenHeight / tileHeight + 2;
			if (endRow >= state.mapHeaders[mi][3])
				endRow = state.mapHeaders[mi][3] - 1;
 
			for (int row = startRow; row <= endRow; row++)
				for (int col = startCol; col <= endCol; col++)
					{
					t++;
					
					// A tile id of -1 is empty and draws nothing.
					if (state.mapTiles[mi][row][col] == -1)
						continue;
					
					// mapTileIds rows give the frame in [2] and an index into tileTransforms in
					// [3].
					byte imageKind = state.mapTileIds[mi][state.mapTiles[mi][row][col]][2];
					int rotation = tileTransforms[state.mapTileIds[mi][state.mapTiles[mi][row][col]][3]];
 					
 					// Tiles come from group 7 plus an offset: menuSpriteIndex by stageIndex, or
 					// stageSpriteIndex by stageVariant in game state 9.
 					int spriteBase = 7 + state.menuSpriteIndex[state.stageIndex];
 					if (state.gameState == 9)
 					spriteBase = 7 + state.stageSpriteIndex[state.stageVariant];
 					
					if (images[spriteBase][imageKind] != null)
						directGraphics.drawImage(images[spriteBase][imageKind], mapX + camX + col * cellSize, mapY + camY + row * tileHeight, Graphics.TOP | Graphics.LEFT, rotation);

					if ((state.player.posX / cellSize) == col && (state.player.posY / tileHeight) == row)
						{ 
						}
					}
			} 
		
		// Group-16 overlay rows {frame, x, y, orientation}. Set 0 is drawn in world 5, without
		// entries 4 and 5 on stage 2, and set 1 in game state 9, variant 2.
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
				if (state.currentStage == 2 && (k == 4 || k == 5))
					continue;
					
				directGraphics.drawImage(images[16][overlays[0][k][0]], camX + overlays[0][k][1], camY + overlays[0][k][2], anchors[0][overlays[0][k][3]], cellTransforms[overlays[0][k][3]]);
				}
					
		if (state.gameState == 9 && state.stageVariant == 2)
			for (int k = 0;k < overlays[1].length; k++)
					directGraphics.drawImage(images[16][overlays[1][k][0]], camX + overlays[1][k][1], camY + overlays[1][k][2], anchors[0][overlays[1][k][3]], cellTransforms[overlays[1][k][3]]);
 
		// While bossTimer is above 4 the screen flashes white and red, switching every 4 ticks.
		// Entries with negative types and the front props are skipped during that time.
		if (state.bossTimer > 4)
			{
			graphics.setColor((state.bossTimer / 4) % 2 == 0 ? 0xFFFFFF : 0xFF0000);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			}
			
		// Prop rows are {kind, frame, x, y, anchor}. Kind 3 is drawn after the characters, in
		// front, and every other kind before them. Frame 14 gains two frame-19 pieces 56 px to
		// each side on stages 3 and 4 here, and on stage 2 in the front pass.
		if (state.visibleEntries != null)
			for (int k = 0; k < state.visibleEntries.length; k++)
				if (state.visibleEntries[k][0] != 3)
					{
					int flipFlag = state.visibleEntries[k][4] == 0 ? DirectGraphics.FLIP_HORIZONTAL : 0;

					directGraphics.drawImage(images[16][state.visibleEntries[k][1]], camX + state.visibleEntries[k][2], camY + state.visibleEntries[k][3] - GameDataTable.costs[state.visibleEntries[k][1]], altAnchors[state.visibleEntries[k][4]], flipFlag);
					
					if (state.visibleEntries[k][1] == 14 && (state.currentStage == 3 || state.currentStage == 4))
					{
					directGraphics.drawImage(images[16][19], camX + state.visibleEntries[k][2] - 56, camY + state.visibleEntries[k][3] - GameDataTable.costs[19], altAnchors[0], 0);
					directGraphics.drawImage(images[16][19], camX + state.visibleEntries[k][2] + 56, camY + state.visibleEntries[k][3] - GameDataTable.costs[19], altAnchors[2], DirectGraphics.FLIP_HORIZONTAL);
					}
				}
 
		// Row [0] picks the kind: 0..11 a composite character, with anim in [1], frame in [2],
		// position in [4] and [5], and facing in [7]. -10 is a prop, -11 a single image or a fixed
		// pose, and -12 a plain bottom-centered image.
		if (groups != null)
			for (int k = 0; k < groups.length; k++)
				if (state.bossTimer > 4 && groups[k][0] < 0)
					continue;
				else if (groups[k][0] >= 0 && groups[k][0] <= 11)
					{
					drawComposite(groups[k][0], groups[k][3], groups[k][7], camX + groups[k][4], camY + groups[k][5], groups[k][1], groups[k][2]);

					// Anims 5..7 add a second composite at [9], [10], using anim 21 with powerHit
					// for frames below 5, otherwise anim 20 for frames below 4.
					if (groups[k][1] == 7 || groups[k][1] == 6 || groups[k][1] == 5)
						{
						int frameKind = 21;
 
						if (!state.player.powerHit)
							frameKind = 20;

						if (frameKind == 21 && groups[k][2] < 5	|| frameKind == 20 && groups[k][2] < 4)
							drawComposite(groups[k][0], groups[k][3], groups[k][7], camX + groups[k][9], camY + groups[k][10], frameKind, groups[k][2]);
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
					// The negated frame makes drawComposite take pose groups[k][3] directly.
					drawComposite(6, 4, groups[k][7], groups[k][4] + camX, groups[k][6] + camY, frameKind, -groups[k][3]);
					}
					else
					drawImageRotated(groups[k][2], groups[k][3], groups[k][4] + camX, groups[k][6] + camY, offsets[groups[k][7]][1], offsets[groups[k][7]][0]);
					}
				else if (groups[k][0] == -12)
					{
					drawImage(groups[k][3], groups[k][8], camX + groups[k][4], camY + groups[k][5], Graphics.BOTTOM | Graphics.HCENTER);
					}
					
		if (state.bossTimer > 4)
		return;
			
		if (state.visibleEntries != null)
			for (int k = 0; k < state.visibleEntries.length; k++)
			if (state.visibleEntries[k][0] == 3)
					{
					int flipFlag = state.visibleEntries[k][4] == 0 ? DirectGraphics.FLIP_HORIZONTAL : 0;

					drawImageRotated(16, state.visibleEntries[k][1], state.visibleEntries[k][2] + camX, state.visibleEntries[k][3] + camY - GameDataTable.costs[state.visibleEntries[k][1]], altAnchors[state.visibleEntries[k][4]], flipFlag);
					
					if (state.visibleEntries[k][1] == 14 && (state.currentStage == 2))
					{
					drawImageRotated(16, 19, state.visibleEntries[k][2] + camX - 56, state.visibleEntries[k][3] + camY - GameDataTable.costs[19], altAnchors[0], 0);
					drawImageRotated(16, 19, state.visibleEntries[k][2] + camX + 56, state.visibleEntries[k][3] + camY - GameDataTable.costs[19], altAnchors[2], DirectGraphics.FLIP_HORIZONTAL);
					}
				}
		}

	public void drawMap(int levelIndex, int selected)
		{
		// The map is drawn at one sixth of world size, so a world x of 600 lands at mapOffsetX + 100.
		final int scale = 6;
		final byte[] arrowFrames = { 21, 20, 19, 20 };
		drawStatusPanel(3);
 
		final int pad = 2;
		// Every thick dark frame is drawn before any thin light line, so where rooms overlap, a
		// neighbour's dark frame never covers a light line. A room 600 world units wide gives a
		// border 600 / 6 + 4 - 1 = 103 px wide.
		for (int k = 0; k < GameData.roomBounds[levelIndex].length; k++)
			drawBorder(GameData.roomBounds[levelIndex][k][0] / scale + state.mapOffsetX - pad, GameData.roomBounds[levelIndex][k][1] / scale + state.mapOffsetY - pad, ((GameData.roomBounds[levelIndex][k][2] - GameData.roomBounds[levelIndex][k][0]) / scale) + pad * 2 - 1, ((GameData.roomBounds[levelIndex][k][3] - GameData.roomBounds[levelIndex][k][1]) / scale) + pad * 2 - 1, 0x52524A, 3);

		for (int k = 0; k < GameData.roomBounds[levelIndex].length; k++)
			drawBorder(GameData.roomBounds[levelIndex][k][0] / scale + state.mapOffsetX - pad, GameData.roomBounds[levelIndex][k][1] / scale + state.mapOffsetY - pad, ((GameData.roomBounds[levelIndex][k][2] - GameData.roomBounds[levelIndex][k][0]) / scale) + pad * 2 - 1, ((GameData.roomBounds[levelIndex][k][3] - GameData.roomBounds[levelIndex][k][1]) / scale) + pad * 2 - 1, 0xDECECE, 1);

		int selX = (GameData.roomBounds[levelIndex][selected][0] / scale + state.mapOffsetX);
		int selY = (GameData.roomBounds[levelIndex][selected][1] / scale + state.mapOffsetY);
		int selW = (GameData.roomBounds[levelIndex][selected][2] - GameData.roomBounds[levelIndex][selected][0]) / scale;
		int selH = (GameData.roomBounds[levelIndex][selected][3] - GameData.roomBounds[levelIndex][selected][1]) / scale;

		// The selected room gets orange frames drawn over the grey ones.
		drawBorder(selX - pad, selY - pad, selW + pad * 2 - 1, selH + pad * 2 - 1, 0x9C4206, 3);
		drawBorder(selX - pad, selY - pad, selW + pad * 2 - 1, selH + pad * 2 - 1, 0xF0AD28, 1);

		// Trigger rectangles use [3]..[6] as the x0, y0, x1, y1 world corners and are blacked out
		// on the map. Level 5 uses its own inset geometry.
		for (int n = 0; n < GameData.roomBounds[levelIndex].length; n++)
			for (int m = 0; m < state.rectTriggers[levelIndex][n].length; m++)
				{
				int x0 = state.rectTriggers[levelIndex][n][m][3] / scale + state.mapOffsetX;
				int y0 = state.rectTriggers[levelIndex][n][m][4] / scale + state.mapOffsetY;
				int w0 = ((state.rectTriggers[levelIndex][n][m][5] - state.rectTriggers[levelIndex][n][m][3]) / scale) + 0;
				int h0 = ((state.rectTriggers[levelIndex][n][m][6] - state.rectTriggers[levelIndex][n][m][4]) / scale ) + 0;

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

		for (int n = 0; n < GameData.roomBounds[levelIndex].length; n++)
			{
			int x = GameData.roomBounds[levelIndex][n][0] / scale + state.mapOffsetX;
			int y = GameData.roomBounds[levelIndex][n][1] / scale + state.mapOffsetY;
			int w = (GameData.roomBounds[levelIndex][n][2] - GameData.roomBounds[levelIndex][n][0]) / scale;
			int h = (GameData.roomBounds[levelIndex][n][3] - GameData.roomBounds[levelIndex][n][1]) / scale;

				{
				graphics.setColor(0x114C5A);

				// Later colors win: the selected area is purple, other areas in state.stageDone are
				// black, and the rest are blue.
				if (state.stageDone[n])
					graphics.setColor(0);

				if (selected == n)
					graphics.setColor(0x1F115C);

				graphics.fillRect(x + 1, y + 1, w - 3, h - 3);
				}
			}

		// Draw character names in selected areas
		for (int n = 0; n < GameData.roomBounds[levelIndex].length; n++)
			{
			int x = GameData.roomBounds[levelIndex][n][0] / scale + state.mapOffsetX;
			int y = GameData.roomBounds[levelIndex][n][1] / scale + state.mapOffsetY;
			int w = (GameData.roomBounds[levelIndex][n][2] - GameData.roomBounds[levelIndex][n][0]) / scale;
			int h = (GameData.roomBounds[levelIndex][n][3] - GameData.roomBounds[levelIndex][n][1]) / scale;

			// Spawn data per room: info[0] is the count, then 6 shorts per spawn with x in [1], y
			// in [2] and the name index in [5]. The loop stops at the first spawn whose [3] is 10
			// or more.
			short[] info = GameData.enemySpawns[levelIndex][n];
			short count = info[0];

			// Names appear only in rooms marked done, blink with flags[animIndex], and skip name
			// ids 0, 6, 9 and those above 10.
			if (state.stageDone[n])

				for (int k = 0; k < count && info[k * 6 + 3] < 10; k++)
						if (info[k * 6 + 5] <= 10 && info[k * 6 + 5] != 0 && info[k * 6 + 5] != 6 && info[k * 6 + 5] != 9 && (flags[animIndex] / 2) % 2 != 0)
							{
							int tx = info[k * 6 + 1] / scale + state.mapOffsetX;
							int ty = info[k * 6 + 2] / scale + state.mapOffsetY;

							graphics.setColor(0x880000);

							graphics.drawString(GameDataTable.characterNames[info[k * 6 + 5]], tx - 1, ty - 4, Graphics.BOTTOM | Graphics.HCENTER);
							graphics.drawString(GameDataTable.characterNames[info[k * 6 + 5]], tx + 1, ty - 4, Graphics.BOTTOM | Graphics.HCENTER);
							// Four dark-red copies offset by one pixel outline the yellow name
							// drawn last.
							graphics.drawString(GameDataTable.characterNames[info[k * 6 + 5]], tx, ty - 5, Graphics.BOTTOM | Graphics.HCENTER);
							graphics.drawString(GameDataTable.characterNames[info[k * 6 + 5]], tx, ty - 3, Graphics.BOTTOM | Graphics.HCENTER);

							graphics.fillRect(tx - 2, ty - 2, 4, 4);

							graphics.setColor(0xFEFF01);
							graphics.drawString(GameDataTable.characterNames[info[k * 6 + 5]], tx, ty - 4, Graphics.BOTTOM | Graphics.HCENTER);
							}
			}

		// Draw player marker
		graphics.setColor(0xFFFF00);
		// Player position is scaled like the rooms, and the arrow cycles frames 21, 20, 19, 20
		// each tick of flags[animIndex].
		int playerX = (state.player.posX) / scale + state.mapOffsetX;
		int playerY = (state.player.posY) / scale + state.mapOffsetY;
		graphics.fillRect(playerX - 2, playerY - 2, 4, 4);
		byte arrow = arrowFrames[flags[animIndex] % arrowFrames.length];
		drawImage(15, arrow, playerX - 1, playerY - 1, Graphics.HCENTER | Graphics.VCENTER);

		graphics.setColor(0xFF0000);
		if (state.enemies != null)
			for (int m = 0; m < state.enemies.length; m++)
				if (this.state.enemies[m].visible)
					{
					// Each visible enemy is a 2×2 red dot.
					int zx = (state.enemies[m].posX) / scale + state.mapOffsetX;
					int zy = (state.enemies[m].posY) / scale + state.mapOffsetY;
					graphics.fillRect(zx, zy - 1, 2, 2);
					}

		// Indexed by state.currentWorld, so worlds 0..7 are covered.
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

		// Mode 2 while a dialog is pending hides the continue marker drawn by other modes.
		drawPanel(8, screenHeight - 82, screenWidth - 8, screenHeight - 8, state.pendingDialog >= 0 ? 2 : 0, "任务：" + taskNames[state.currentWorld]);

		drawButtons("", "");
		}

	// style 3 draws a thick frame, style 1 a thin inner line
	void drawBorder(int x, int y, int w, int h, int color, int style)
		{
		graphics.setColor(color);

		if (style == 3)
			{
			// Style 3 fills 3-px bands along each edge. Style 1 draws a 1-px line inset by one
			// pixel, which falls on the middle pixel of a style-3 band at the same rectangle.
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
	
	public void drawPressStart()
		{
		if (graphics == null)
			return;

		if (lightning == null)
			{
			// Generated once. Later frames only animate the same bolt.
			lightning = new LightningEffect(state.random);
			lightning.generate(143, 87, -10, 10, -1, 1, 20, 3);
			}

		clearScreen();

		drawLayer(11, sceneSprites[0]);

		lightning.animate(graphics, 143, 87, -10, 10, -1, 1, 12, 50, 240, 340, 20, 3);

		// Layer 1 is drawn over the lightning.
		drawLayer(11, sceneSprites[1]);

		// sceneSprites[2] is drawn only during the first 12 lightning frames.
		if (lightning.frame < 12)
			drawLayer(11, sceneSprites[2]);

		// Draw text
		graphics.setColor(0xF5AD02);
		// The prompt blinks, 5 ticks on and 5 off.
		if ((flags[tickIndex] / 5) % 2 == 0)
			graphics.drawString("按5键进入", centerX, screenHeight - 30, Graphics.BOTTOM | Graphics.HCENTER);
		}

	public boolean stepOut(Graphics graphics)
		{
		// finishFrame starts this phase with stepIndex 12, the length of frameData[1]. The calls
		// draw indices 0..11 while stepIndex falls to 0, and the 13th call finds index 12 and
		// reports done without drawing.
		int index = frameData[1].length - state.stepIndex;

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
		// finishFrame then switches phases, so this never draws at that out-of-range index.
		drawCellSequence(0, state.stepIndex);

		// Starting from 0 the calls draw cells 0..7, and the eighth call reports done.
		if (state.stepIndex < frameData[0].length)
			state.stepIndex++;

		if (state.stepIndex >= frameData[0].length)
			return true;
		else
			return false;
		}

	public void drawCellSequence(int set, int index)
		{
		// A negative index paints the screen black and draws no cell.
		if (index < 0)
			{
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			return;
			}

		byte cell = frameData[set][index];
		int length = cellSprites[cell].length;

		// Fills are drawn before sprites, so sprites stay on top.
		for (int k = 0; k < fillRects[cell].length; k++)
			{
			graphics.setColor(fillRects[cell][k][4]);
			graphics.fillRect(fillRects[cell][k][0], fillRects[cell][k][1], fillRects[cell][k][2], fillRects[cell][k][3]);
			}

		// Sprites are offset from (centerX, contentTop) and nudged vertically by dirOffsets, with
		// no horizontal nudge.
		if (cell != 0 && cell != 5)
			for (int k = 0; k < length; k++)
				drawImageRotated(18, cellSprites[cell][k][0], cellSprites[cell][k][2] + centerX, cellSprites[cell][k][3] + contentTop + dirOffsets[cellSprites[cell][k][1]][1], anchors[0][cellSprites[cell][k][1]], cellTransforms[cellSprites[cell][k][1]] ^ offsets[0][0]);
		}

	public void finishFrame()
		{
		// Only runs while a transition is active and a paint has set graphics. Phase false walks
		// stepIn; when it ends, stepping becomes true with stepIndex 12 and transitionTimer 2, and
		// when stepOut ends both are cleared.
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

	void drawWrappedText(Graphics g, String text, int x, int y, int w, int h, int color) {
		// Every character gets a cell as wide as a wide CJK glyph, or 16 px if the font reports 0.
		int char_w = this.font.charWidth('国');
		if (char_w == 0) {
			char_w = 16;
		}
		int char_h = this.font.getHeight();
		// A 160-px box with 12-px cells fits 13 characters per line, and the 4 leftover pixels are
		// split to give a 2-px left margin. h is not used to stop drawing.
		int charactersPerLine = w / char_w;
		int blank = w % char_w / 2;
		int offset = 0;
		g.setColor(color);
		for (int i = 0; i < text.length(); ++i) {
			int line = (offset + i) / charactersPerLine;
			int position = (offset + i) % charactersPerLine;
			String character = text.substring(i, i + 1);
			// '|' forces a line break
			if (character.equals("|") || character == null) {
				if ((offset + i) % charactersPerLine != 0) {
					offset += charactersPerLine - (offset + i) % charactersPerLine - 1;
					continue;
				}
				--offset;
				continue;
			}
			g.drawString(character, x + blank + position * char_w, y
					+ line * (char_h + 1), Graphics.TOP | Graphics.LEFT);
		}
	}

	void drawVerticalText(Graphics g, String text, int x, int y, int w, int h,
						  int color) {
		// Column layout of drawWrappedText: characters run down a column of h / char_h slots, and
		// columns step left by char_w + 1 from x. A height of 280 with 14-px rows gives 20 per
		// column, and h2 centers the leftover.
		int char_w = this.font.charWidth('国');
		if (char_w == 0) {
			char_w = 16;
		}
		int char_h = this.font.getHeight();
		int charactersPerLine = h / char_h;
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
			int taketop = x - line * (char_w + 1);
			// Columns left of 0 or beyond screenWidth + 32 are skipped, so a long text scrolled by
			// x only draws the columns near the screen.
			if (taketop < 0 || taketop > this.screenWidth + 32) {
				continue;
			}
			g.drawString(character, x - line * (char_w + 1), y + h2 + position
					* char_h, Graphics.TOP | Graphics.LEFT);
		}
	}

	private Image[] loadImages(byte[] data, int[] sizes) {
		Image[] array = new Image[sizes.length];
		try {
			int i = 0;
			int j = 0;
			// The images sit back to back in data: lengths {100, 50} read bytes 0..99 and then
			// 100..149. Any failure prints the error and returns null for the whole group.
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
		int totalLength = 0;
		for (int i = 0; i < sizes.length; i++) {
			 totalLength += sizes[i];
		}

		// The buffer size is the sum of all image lengths, and exactly that many bytes are read.
		final byte[] buffer = new byte[totalLength];
		try {
			InputStream input = null;

			input = getClass().getResourceAsStream(path);
			int decryptedValue;
			for (int i = 0; i < totalLength; i++)
			{
				// read gives 0..255, and subtracting the key then casting wraps into a byte. A
				// stored 10 with key 7 becomes 3, and a stored 3 becomes -4.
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
		// Each trigger row gives x in [0], y in [1] and a direction 0..3 in [2], which becomes the
		// arrow's anchor, offset and rotation in drawFrame.
		for (int i = 0; i < state.rectTriggers[state.currentWorld][state.currentStage].length; ++i) {
			drawFrame(state.rectTriggers[state.currentWorld][state.currentStage][i][2],
					gridX,
					state.rectTriggers[state.currentWorld][state.currentStage][i][0],
					state.rectTriggers[state.currentWorld][state.currentStage][i][1]);
		}
	}

	private void drawFrame(int frame, int identifier, int x, int y) {
		// Per direction: anchor, dx, dy and transform. The arrow frame comes from a looping
		// 8-frame table indexed by identifier, and the position follows the camera.
		final int[][] array = {{Graphics.VCENTER | Graphics.RIGHT, 0, 25, DirectGraphics.FLIP_HORIZONTAL}, {Graphics.BOTTOM | Graphics.HCENTER, 0, 25, (DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90)}, {Graphics.VCENTER | Graphics.LEFT, 0, 25, 0}, {Graphics.TOP | Graphics.HCENTER, 0, 40, (DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270)}};
		final byte[] array2 = {45, 44, 43, 41, 42, 41, 43, 44};
		drawImageRotated(15,array2[identifier], x + state.cameraX + array[frame][1], y + state.cameraY + array[frame][2], array[frame][0], array[frame][3]);
	}

	private void drawPanel(int left, int top, int right, int bottom, int mode, String text) {
		// left and right are not read: the panel always spans x 8 to screenWidth - 8.
		int originX = 8, x2 = screenWidth - 8;
		if (mode == 1) {
			// Mode 1 takes rows of 16 px around contentTop, e.g. contentTop 200 with 3 and 3 gives y 152
			// to 264; other modes take pixel coordinates.
			top = contentTop - top * 16;
			bottom = contentTop + bottom * 16 + 16;
		}
		int panelWidth = x2 - originX;
		int panelHeight = bottom - top;
		graphics.setColor(0);
		graphics.fillRect(originX, top, panelWidth, panelHeight);
		// Fourteen 16-px edge tiles cover 224 px, the panel width on a 240-px screen. The bottom
		// row is mirrored vertically.
		for (int i = 0; i < 14; ++i) {
			drawImage(13, 30, originX + i * 16, top, Graphics.LEFT | Graphics.TOP );
			drawImageRotated(13, 30, originX + i * 16, bottom, Graphics.LEFT | Graphics.BOTTOM, DirectGraphics.FLIP_VERTICAL);
		}
		for (int i = 0; i < panelHeight / 16; ++i) {
			drawImage(13, 31, originX, top + i * 16, Graphics.LEFT | Graphics.TOP );
			drawImageRotated(13, 31, x2, top + i * 16, Graphics.RIGHT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
		}
		// Corners are drawn after the edges so they cover the tile ends.
		drawImage(13, 29, originX, top, Graphics.LEFT | Graphics.TOP );
		drawImage(13, 32, originX, bottom, Graphics.LEFT | Graphics.BOTTOM);
		drawImageRotated(13, 29, x2, top, Graphics.RIGHT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
		drawImageRotated(13, 32, x2, bottom, Graphics.RIGHT | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
		drawWrappedText(graphics, text, originX + 4, top + 4, panelWidth - 8, panelHeight - 8, textColor);
		// Except in mode 2, a marker sits at the bottom center, and a second frame blinks on it
		// while state.dialogTimer is above 3.
		if (mode != 2) {
			drawImage(13, 36, originX + (panelWidth >> 1), bottom, Graphics.HCENTER | Graphics.VCENTER);
			if (flags[animIndex] / 2 % 2 == 0) {
				if (state.dialogTimer > 3) {
					drawImage(13, 37, originX + (panelWidth >> 1), bottom, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
		}
	}


	public void collectGarbage() {
		// Requests a collection, then yields so other threads run while memory is reclaimed.
		Runtime.getRuntime().gc();
		Thread.yield();
	}
	private byte[][] layerData;
	public void drawDialog(int eventIndex, int firstValue) {
		// -1 and indices past the last row draw nothing.
		if (eventIndex == -1 || eventIndex >= eventScripts.length) {
			return;
		}

		String result = "";
		for (int k = 0; k < eventScripts[eventIndex].length; k++) {
			if (eventScripts[eventIndex][k] < 0) {
                if (eventScripts[eventIndex][k] == -127) {
                    // -127 and -125 split one number: 12034 appends 34 and 12 respectively. -126
                    // and -124 append a chapter name, and -124 adds a space first.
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
					result += helpTexts[6 + state.player.avatarFrame];
				}
			} else {
				result += helpTexts[eventScripts[eventIndex][k]];
			}
		}

		// Mode 1 with 3 and 3 gives a panel from 48 px above contentTop to 64 px below it.
		drawPanel(0, 3, 0, 3, 1, result);
	}

	/**
	 * Draws the SMS purchase screen for the given step.
	 */
	public void drawPurchase(int index) {
		clearScreen();

		// Step 0 explains the purchase, step 1 shows send progress through state.smsStage 1..3,
		// and step 2 shows how many of the two messages are left.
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

			// An smsStage other than 1, 2 or 3 leaves step 1 blank.
			if (state.smsStage == 1) {
				graphics.drawString("发送中……", this.centerX, this.contentTop + 20,
						Graphics.HCENTER | Graphics.BOTTOM);
			} else if (state.smsStage == 2) {
				graphics.drawString("发送失败", this.centerX, this.contentTop + 20,
						Graphics.HCENTER | Graphics.BOTTOM);

				graphics.drawString("返回", this.screenWidth - 4,
						this.screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
			} else if (state.smsStage == 3) {
				graphics.drawString("发送成功", this.centerX, this.contentTop + 20,
						Graphics.HCENTER | Graphics.BOTTOM);
				graphics.drawString("返回", this.screenWidth - 4,
						this.screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
			}

			break;
		}

		case 2: {
			graphics.setColor(0xffffff);

			// With saveFlag 1 the text reports one sent and one still needed.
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
