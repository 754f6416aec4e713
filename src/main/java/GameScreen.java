import app.game.StateListener;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen Nokia canvas that holds the screen geometry and the fixed drawing and text tables
 * for the game. As a StateListener it receives engine callbacks, and as a Runnable it can serve as
 * a thread body.
 */
public class GameScreen extends FullCanvas implements StateListener, Runnable {
	app.game.GameEngine state;
	GameMIDlet midlet;
	public int baseTileSize = 160;

	public int screenWidth;

	public int screenHeight;

	public int centerX;

	public int contentTop;

	/**
	 * Negative codes are used for the soft, send and arrow keys. They cannot collide with the
	 * positive character codes that Canvas gives the digit keys.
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

	int[] flags = new int[2];

	String loadingText = "载入中……";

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

	String[] menuItems = new String[] {
			"返回游戏",
			"游戏设置",
			"游戏帮助",
			"返回菜单"
	};

	/**
	 * There are eleven entries, and the last three are dashed placeholders.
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

	int tickIndex = 0;

	int animIndex = 1;

	Image[][] images = null;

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
	 * There are nineteen entries, the same count as frameCounts and as the rows of imageIds.
	 */
	public byte[] keyCodes = new byte[]{action0, action1, action2,
			action3, action4, action5, action6, action7, action8,
			action9, action10, action11, action12,
			action13, action14, action15, action16,
			-action17, action18
	};

	/**
	 * There are 19 values, one per row of imageIds.
	 */
	private short[] frameCounts = {88, 60, 29, 53, 41, 66, 30,
							84, 84,
							38, 90,
							17, 9,
							45, 10,
							46, 20, 6, 4};

	private short[][] offsets = {
				{0, 20, -1},
				{8192, 24, 1}
	};

	public boolean finished = false;

	LightningEffect gauge = null;

	/**
	 * The first column rises by 24 up to 119 at row 3, then falls back by 24. The second column
	 * grows by 42 per row, from 0 to 210. The third value changes sign after row 3, and the fifth
	 * changes sign at row 4.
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

	private int counter = 4;

	/**
	 * Each of the four rows starts with an RGB color, running from light to dark, and the
	 * following numbers shift by about one pixel per row. layoutTable uses the same four colors at
	 * other positions, and paletteC and paletteD have the same row shape.
	 */
	private int[][] paletteA = new int[][] {
				{0xf7fc6f, 109, 8, 70, 1},
				{0xffca00, 108, 9, 72, 1},
				{0xc39a03, 107, 10, 73, 1},
				{0xc36603, 106, 11, 73, 1}
	};
	private int[][] layoutTable = {
				{0xf7fc6f, 60, 283, 110, 1},
				{0xffca00, 59, 284, 112, 1},
				{0xc39a03, 59, 285, 113, 1},
				{0xc36603, 60, 286, 113, 1}
	};
	private int[][] paletteC = {
				{0xba9795, 60, 283, 110, 1},
				{0x883e3f, 59, 284, 112, 1},
				{0x5e0000, 59, 285, 113, 1},
				{0x440303, 60, 286, 113, 1}
	};
	private int[][] paletteD = {
				{0x56e2fb, 60, 305, 80, 1},
				{0x0096ff, 59, 306, 82, 1},
				{0x0340a5, 59, 307, 83, 1},
				{0x18325e, 60, 308, 83, 1}
	};

	/**
	 * '|' separates segments inside one entry. Adjacent literals are joined at compile time, so
	 * each entry is a single String.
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
	 * Both rows have eight entries and differ only at positions 2, 3, 4 and 6.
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
	 * This is a single compile-time constant, with '|' between segments. The " |" pieces are
	 * segments that hold only a space.
	 */
	private String helpText = "三国大事记|" +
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
	 * There are nineteen rows. Every row holds a single id except row 17, which holds six.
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
	 * Each entry has four values. In the first group, entries with second value 0 at x 0 have
	 * partners with second value 2 at x 240, for example {6, 0, 0, 66} and {6, 2, 240, 66}. Index
	 * 2 of anchors[0] is RIGHT|TOP.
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
                    {6, 2, 240, 174}, 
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

	private byte[][] skillIds = {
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
	 * The first four rows are identical to those of skillIds.
	 */
	private byte[][] enemySlots = {
			{0x59, 0x58},
			{0x43, 0x42},
			{0x48, 0x47},
			{0x48, 0x46},
			{0x45, 0x48, 0x52},
			{0x48, 0x44, 0x4c, 0x57, 0x56}
	};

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
	 * These offsets are signed and relative, unlike the absolute coordinates above. Along a
	 * diagonal run, each entry steps 32 across and 19 up, for example from (-119, -115) to (-87,
	 * -134). Rows 0 and 5 are empty and yield no entries.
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
	 * Each entry has five ints, and the last one is 0 or 0xffffff. Row 0 covers 240 by 320. In row
	 * 2 the first value steps by 32 (0, 0x21, 0x41 ...) while the fourth drops by 19 per step
	 * (137, 118, 99). That is the same 32:19 slope as cellSprites.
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

	private byte[][] frameData = {
                {0x1, 0x2, 0x3, 0x0, 0x0, 0x0, 0x0, 0x0},
                {0x0, 0x4, 0x5, 0x6, 0x7, 0x8, 0x8, 0x8, 0x8, 0x8, 0x9, 0xa}
	};

	/**
	 * These five strings are repeated word for word in helpTexts, so change both together.
	 */
	public String[] skillDescriptions = {
			"生命+100",
			"生命+200",
			"生命+300",
			"生命+400|外功+20",
			"生命+500|外功+40|内功+10",
	};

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
	 * 0xfe is outside the byte range, so it needs the cast and is stored as -2.
	 */
	byte[] resultCodes = new byte[]{
			(byte)0xfe,
			0x02, 0x00, 0x00
  	};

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
	 * Values of 0x80 and above need the (byte) cast and are stored as negatives: 0x81 is -127,
	 * 0x82 is -126, 0x83 is -125 and 0x84 is -124. Comparisons must use the cast form or mask with
	 * 0xff. Rows vary in length from one value to fourteen.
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

	public String[] bonusLabels = {
			"命+500",
			"命+1000",
			"命+9999",
			"怒+1000"
	};

	/**
	 * Across all four groups, the first values cover 0 to 16 exactly once.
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

	int cellSize = 24;

	int tileHeight = 24;

	Image backBuffer = null;

	public final byte difficultyEasy = 0x00;

	public final byte difficultyNormal = 0x01;

	public final byte difficultyHard = 0x02;

	// DirectGraphics flip/rotate combinations
	int[] keyCodes2 = new int[] {0, directGraphics.ROTATE_90, directGraphics.ROTATE_180,
			directGraphics.ROTATE_270, directGraphics.FLIP_HORIZONTAL,
			directGraphics.FLIP_HORIZONTAL | directGraphics.ROTATE_90,
			directGraphics.FLIP_HORIZONTAL | directGraphics.ROTATE_180,
			directGraphics.FLIP_HORIZONTAL | directGraphics.ROTATE_270
	};

	/**
	 * This holds the same eight transforms as keyCodes2, each exactly once but in a different
	 * order, so any index 0..7 is valid in both. directGraphics and graphics are still null when
	 * these initializers run. The names only reach static constants, so nothing is dereferenced
	 * and no NullPointerException occurs.
	 */
	int[] colors = new int[] {0, directGraphics.FLIP_HORIZONTAL | directGraphics.ROTATE_180,
			directGraphics.FLIP_HORIZONTAL, directGraphics.ROTATE_180,
			directGraphics.FLIP_HORIZONTAL | directGraphics.ROTATE_270,
			directGraphics.ROTATE_90, directGraphics.ROTATE_270,
			directGraphics.FLIP_HORIZONTAL | directGraphics.ROTATE_90
	};

	/**
	 * Row 1 is row 0 with LEFT and RIGHT swapped, and TOP and BOTTOM kept. In each row the last
	 * four entries repeat the first four, so there is one anchor for each transform index 0..7.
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
	 * These sixteen x/y pairs line up with anchors read row by row, so entry row*8+i belongs to
	 * anchors[row][i]. An x of -1 appears exactly where that anchor is RIGHT, and a y of -1
	 * exactly where it is BOTTOM. For example, entry 11 is {0, -1} and anchors[1][3] is
	 * LEFT|BOTTOM. Edit both tables together.
	 */
	byte[][] dirOffsets = {
                {0, 0}, {0, -1}, {-1, 0}, {-1, -1},
                {0, 0}, {0, -1}, {-1, 0}, {-1, -1},
                {-1, 0}, {-1, -1}, {0, 0}, {0, -1},
                {-1, 0}, {-1, -1}, {0, 0}, {0, -1},
	};

	int[] altAnchors = new int[] {
			graphics.BOTTOM | graphics.LEFT,
			graphics.BOTTOM | graphics.HCENTER,
			graphics.BOTTOM | graphics.RIGHT,
	};

	Image background = null;

	long lastTime = 0;

	int count = 8;

	Image loadingImage = null;

	int scrollOffset = 0;

	int frame = 0;

	public GameScreen(GameMIDlet midlet) {
		// super() runs first, then the field initializers, so every table above exists before
		// initImages is called.
		super();
		initImages();
		setFullScreenMode(true);
		this.midlet = midlet;
		// screenWidth and screenHeight are still 0 while the engine is built. The screen size
		// comes from the engine, not from getWidth or getHeight.
		state = new app.game.GameEngine(this);
		screenWidth = state.screenWidth;
		screenHeight = state.screenHeight;
		centerX = state.halfWidth;
		contentTop = state.halfHeight;
		// This must follow the dimension copies, because before them the values are 0 and
		// createImage rejects a zero width or height.
		backBuffer = Image.createImage(screenWidth, screenHeight);

		// This runs last, after state, the dimensions and backBuffer are all set.
		start2();
	}

}
