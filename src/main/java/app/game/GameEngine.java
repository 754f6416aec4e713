/*
 * Runs a fighting game on a fixed 128x128 screen, with one hero Actor and an array of enemy
 * Actors, and drives every screen from the title to the results. Key events only store a pending
 * command. Each frame, update() first dispatches that command by gameState to a handler, then
 * tickFrame() advances the counters and, in the play states 8 and 9, runs input, AI, movement,
 * collision, death, drawing-order and wave steps in that order. tick() is separate: it only tells
 * the GameListener view what to show for the current state. Every state change goes through
 * setState, which zeroes both counters and drops the pending key, so per-state timers always
 * restart from 0. Scores and per-hero stats persist in one record store, unlock flags in another,
 * and sprite geometry comes from one resource file read at construction.
 */
package app.game;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

public class GameEngine {

	SmsSender menu = null;
	/**
	 * Six flag bytes kept in record 1 of the flag store; saveFlags sets bytes 1 to 4 and rewrites
	 * the whole array.
	 */
	public byte saveBytes[] = null;
	
	/**
	 * Used as the starting value of both playAreaHeight and hudHeight, which updateActors
	 * subtracts from the screen height to get the band the camera centres the hero in.
	 */
	public static final int PANEL_HEIGHT = 24;
	public byte softKeyState = 0; // 0 = idle, 2 = sending failed, 3 = sent
	
	int pauseTimer = 0;
	byte lastKey = 0;
	
	RecordStore saveStore = null;
	
	private Sound sound;
	
	public GameListener view;
	public SmsSender subMenu;

	/**
	 * Index 0 is the per-state frame counter: setState zeroes it and tickFrame raises it only on
	 * frames that are not frozen. Index 1 rises on every frame, including frozen ones. The view
	 * receives both through onCounters.
	 */
	public int[] counters = new int[2];
	
	public boolean soundEnabled = true;	
	
	public int screenWidth;
	public int screenHeight;
	public int halfWidth;	
	public int halfHeight;

	public final int NONE = -1;
	public final int STATE_TITLE = 0;
	public final int STATE_PLAY = 1;
	public final int STATE_PAUSE = 2;
	public final int STATE_OVER = 3;
	public final int STATE_WIN = 4;
	public final int STATE_LEVEL = 5;
	public final int STATE_SHOP = 6;
	public final int STATE_HELP = 7;
	public final int STATE_OPTIONS = 8;
	public final int STATE_SCORE = 9;
	public final int STATE_LOAD = 10;
	public final int STATE_SAVE = 11;
	public final int STATE_INTRO = 12;
	public final int STATE_CREDITS = 13;
	public final int STATE_BONUS = 14;
	public final int STATE_EXTRA = 15;
	public final int STATE_LAST = 16;
	
	/**
	 * Holds the last pressed key code, or -1 when none; cleared by setState and by releasing that
	 * same key.
	 */
	int pendingCommand = 0;
	/**
	 * One slot per key code, so a key passed to updateHitCounters must be -1 or 0 to 16.
	 */
	int[] hitCounters = new int[17];
	/**
	 * handleCommand runs only while both flags are set; after one dispatch inputReady stays false
	 * except in state 22, so most screens act once per key press.
	 */
	boolean commandPending = false;
	boolean inputReady = true;
	
	public final byte CODE_0 = 0;
	public final byte CODE_1 = 1;
	public final byte init = 2;
	public final byte CODE_3 = 3;
	public final byte CODE_4 = 4;
	public final byte CODE_5 = 5;
	public final byte CODE_6 = 6;
	public final byte CODE_7 = 7;
	public final byte CODE_8 = 8;
	public final byte CODE_9 = 9;
	public final byte CODE_10 = 10;
	public final byte CODE_11 = 11;
	public final byte CODE_12 = 12;
	public final byte CODE_13 = 13;
	public final byte CODE_14 = 14;
	public final byte CODE_15 = 15;
	public final byte CODE_16 = 16;
	public final byte CODE_17 = 17;
	public final byte CODE_18 = 18;
	public final byte CODE_19 = 19;
	public final byte CODE_20 = 20;
	public final byte CODE_21 = 21;
	public final byte CODE_22 = 22;
	public final byte CODE_23 = 23;
	public final byte CODE_NONE = -1;
	
	/**
	 * The switches in tick, handleCommand and tickFrame test this against literal numbers, not
	 * against the STATE_ constants above.
	 */
	public int gameState = 0;
	
	public final byte CODE_24 = 0;
	public final byte CODE_25 = 1;
	public final byte CODE_26 = 2;
	public final byte CODE_27 = 3;
	public final byte CODE_28 = 4;
	/**
	 * Page of main-menu state 5: 0 is the entry list, 1 the sound toggle, 2 to 4 further pages;
	 * setState with mode 1 or 3 writes it.
	 */
	int subMode = 0;
	
	public final byte CODE_29 = 0;
	public final byte CODE_30 = 1;
	public final byte CODE_31 = 2;
	public final byte CODE_32 = 3;
	public final byte CODE_33 = 4;
	public final byte CODE_34 = 5;
	public final byte CODE_35 = 6;
	public final byte CODE_36 = 7;
	public final byte CODE_37 = 8;
	public final byte CODE_38 = 9;
	public final byte CODE_39 = 10;
	public final byte CODE_40 = 11;
	public final byte CODE_41 = 12;
	public final byte CODE_42 = 13;
	
	/**
	 * Cursor for the main-menu list (0 to 7) and for the pause menu (10 to 13).
	 */
	int menuIndex = 0;
	/**
	 * choice and actionFlag record whether pages 2 and 1 were opened from the main menu (0) or the
	 * pause menu (1), which decides where Back returns.
	 */
	int choice = 0;
	int actionFlag = 0;
	/**
	 * Cycles through 0 to maxRow on menu page 2.
	 */
	public int rowIndex = 0;
	
	private int maxRow = 1;
	public Random random = new Random();
	public Actor hero;
	public Actor[] enemies;
	
	public boolean ceFlag = false;
	public boolean blFlag = false;
	
	public final byte FLAG_OFF = 0;
	public final byte FLAG_ON = 1;
	
	/**
	 * Pool of enemy action codes per unit type; case 0 of updateEnemies picks one at random. Only
	 * unit types 7 and 11 have entries.
	 */
	private byte[][] levelMasks = {
										{}, {}, {}, {}, {}, {}, {},
										{5,1,2,2,1,2,5,2,1,2},
										{},{},{},
										{5,2,1,5,2,5,2,1,5,2}
									};	

	/**
	 * Per unit type and mapVariant, four values: the x distance and y distance under which the
	 * enemy attacks, then the walk time given to actions 1 and 2.
	 */
	public short[][][] attackRanges = {
										 {}, {}, {}, {}, {}, {}, {},
										 {{35,15,25,15},{35,13,25,15}},
										 {}, {}, {}, 
										 {{30,10,25,15},{30,10,25,15}}
									  };	
	
	private boolean needsSync = true;
	
	public int prevState = -1;	
	public int levelIndex = 0;
	public int selectedItem = 0;
	/**
	 * Last index of the level cursor; eight levels, matching the eight entries of menuCursorTable.
	 */
	private int maxItem = 7;
	public int musicIndex = 0;
	public int scrollOffset = 0;
	public int worldIndex = 0;
	public int lastLevel = -1;
	public int focusActor = -1;	
	public boolean levelWon = false;
	
	/**
	 * The camera values bound the view offset in updateActors. The zone values form the inclusive
	 * arena rectangle, x 0 to 192 and y 48 to 112, used for clamping and arrival checks.
	 */
	public int cameraMinY = 0;
	public int cameraRange = 128;
	public int cameraMinX = 0;	
	public int mapWidth = 192;
	private int zoneTop = 48;
	private int zoneRight = 192;
	private int zoneLeft = 0;
	private int zoneBottom = 112;
	public int hudTimer = 0;
	public int killCount = 0;
	
	public int coinCount = 0;
	
	public int bonusCount = 0;
	
	// actor states that count as attacks
	private int[] levelUnlocks = {7, 8, 9, 10, 11};
	
	private InputStream resourceStream = null;
	
	public byte[][] tileRows = new byte[2][7];
	
	public int cameraX = 0;
	public int cameraY = 0;
	
	/**
	 * Per level, added to 7 to give the scene shown in the level-start script built by handleMove.
	 */
	public byte[] menuCursorTable = { 0, 1, 0, 1, 0, 2, 0, 1};
	/**
	 * Indexed by selectedWeapon (0 or 1) to pick a scene in the endless-mode start script.
	 */
	public byte[] weaponTable = { 0, 1, 2 };
	
	public int viewOffsetX = 0;
	public int viewOffsetY = 0;
	
	int[] speedTable = { 6, 4, 3 };
	
	/**
	 * Cursor animation: a move sets moveTimer to moveDelay frames, tickFrame counts it down, and
	 * menu input is ignored until it reaches 0. Direction is 1 for up, -1 for down and 0 at rest.
	 */
	public int moveDirection = 0;
	public int moveTimer = 0;
	public int moveDelay = 7;

	final byte CODE_B0 = 0;	
	final byte CODE_B1 = 1;
	final byte CODE_B2 = 2;
	final byte CODE_B3 = 3;	
	final byte CODE_B4 = 4;
	final byte CODE_B5 = 5;
	final byte CODE_B6 = 6;	
	final byte CODE_B7 = 7;
	final byte CODE_B8 = 8;
	final byte CODE_B9 = 9;	
	final byte CODE_B10 = 10;
	final byte CODE_B11 = 11;
	final byte CODE_B12 = 12;	
	final byte CODE_B13 = 13;
	final byte CODE_B14 = 14;
	final byte CODE_B15 = 15;	
	final byte CODE_B16 = 16;
	final byte CODE_B17 = 17;
	final byte CODE_B18 = 18;	
	final byte CODE_B19 = 19;
	
	/**
	 * Scenes shown one per frame during state 1; after the fourth, tickFrame moves on to state 23.
	 */
	private int[] introFrames = { 11, 10, 15, 12 };
	
	public int bossPhase = 0;
	/**
	 * Endless mode counts waves in enemyWave and stops at maxWaves; spawnWave sets spawnCount to 7
	 * plus half the wave number.
	 */
	public int difficulty = 2; 
	public int targetActor = -1;
	public int enemyWave = 0;
	public int maxWaves = 99999;
	public int spawnRight = 0;
	public int spawnLeft = 0;
	public int spawnCount = 0;
	
	/**
	 * Filled by loadSprites. frameSprites, hitBoxes and bodyBoxes are indexed by unit type,
	 * tileSprites by GameData.spriteSlots of that type.
	 */
	public short[][][] tileSprites = new short[7][][];
	public short[][][][] frameSprites = new short[12][][][];
	public short[][][] hitBoxes = new short[12][][];
	public short[][][] bodyBoxes = new short[12][][];
	
	/**
	 * Reused as a 0/1 cursor on the two-choice screens 15, 17, 19 and 21, where up and down toggle
	 * it through (n + 1) % 2.
	 */
	public int attackCount = 0;
	
	/**
	 * Two score tables of three (value, score) pairs each: table 0 uses indices 0 to 5 and table 6
	 * uses indices 6 to 11; see recordScore.
	 */
	public int[] highScores = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	public int lastScore = 0;
	
	/**
	 * One row of 21 persisted ints per hero type. saveRecord turns columns 0, 2 to 6, 9, 10 and 13
	 * to 15 into hero stats, column 1 accumulates kill points, and row 0 column 11 is the highest
	 * level the level select lets the player start.
	 */
	public int levelStats[][] = { { 600, 0,  7, 7,  7,  3,  0,  0,  0,  0,  0,  0,  0, 0, 0,  0,  1,  0,  0, 0, 0 },
								   { 500, 0,  1, 1,  1,  1,  0,  0,  0,  0,  0,  0,  0, 0, 0,  0,  1,  0,  0, 0, 0 }
								 }; 	
	/**
	 * handleShop copies these rows over levelStats when the player confirms a reset.
	 */
	public int defaultStats[][] = { { 600, 0,  7, 7,  7,  3,  0,  0,  0,  0,  0,  0,  0, 0, 0,  0,  1,  0,  0, 0, 0 },
									 { 500, 0,  1, 1,  1,  1,  0,  0,  0,  0,  0,  0,  0, 0, 0,  0,  1,  0,  0, 0, 0 }
								   };
	
	public byte[] ammoTable = { 10, 10, 10, 4 };
	
	public int stageIndex = 0;
	public int maxHealth = 0;
	/**
	 * Filled by low health, hits dealt and hits taken, and capped at rageMax; pressing 13 at
	 * exactly rageMax starts rage mode.
	 */
	public int rageMeter = 0, rageMax = 1000;
	public int attackPower = 0;
	public int defense = 0;
	public int bonusHealth = 0;
	public int lives = 0;
	public int speedBonus = 0;
	public int playAreaHeight = PANEL_HEIGHT;
	public int hudHeight = PANEL_HEIGHT;
	
	public int[] stageTable = { 7, 8, 9, 10 };

	public int[] extraTable= { 11 };
	
	public int resultType = 0;
	public int resultRank = 0;
	
	/**
	 * Rank limits for computeScore(0): the rank is the first index whose limit is above the
	 * result.
	 */
	public short[] timeLimits = {149, 150, 170, 190, 210, 230, 250, 270, 290, 300};
	/**
	 * Rank limits for computeScore(1): the rank is the first index whose limit is at least the
	 * points.
	 */
	public short[] scoreLimits = {450, 1100, 2000, 3500, 5300, 7000};
	
	/**
	 * -1 when idle; otherwise counts frames up to bossTimeout, then returns to -1. checkCollisions
	 * does nothing while it is above 4.
	 */
	public int bossTimer = -1;
	public int bossTimeout = 2;
	/**
	 * -1 when idle; set to 0 on the first frame of hero state 10, then counted up each play frame.
	 */
	public int exitTimer = -1;
	public int spawnTimer = 0;
	public int playerCount = 1;
	public int playerIndex = 0;

	public int[] ladderCounts = {4, 4, 2};

	public byte selectedWeapon = -1;
	public int hintFlag = 0;
	public int lifeCount = 1;
	public boolean autoFire = true;
	public int nextTarget = -1;
	public int comboCount = 0;
	public boolean paused = false;
	public boolean frozen = false;
	
	public boolean invincible = false;
	/**
	 * Hero states played in turn during rage mode; animIndex walks through them.
	 */
	public byte[][] animTable = { { 11, 8, 9, 9, 9, 9, 10 } };
	public int animIndex = 0;

	public int scoreBonus = 0;
	
	public int[] resultStats = null;
	
	public int mapVariant = 0;

	public int shotCounter = 0;
	
	public boolean onlyBossLeft = false;
	
	public int lastFrame = 0;
	public int spawnX = 0; 
	public int spawnY = 0;
	public boolean edgeFlag = false;
	public int bonusTimer = 0;
	public boolean soundOn = false;
	public boolean cutsceneDone = false;
	/**
	 * Ceiling for the state 13 frame counter; a confirm there is only accepted once the counter
	 * reaches it.
	 */
	public int maxTime = 1600;
	
	public int stopTimer = 0;
	public int stopMax = 30;
	
	public int focusIndex = -1;
	public int startCount = 0;
	
	int tileSizeX = 16; 
	int tileSizeY = 16; 
	
	/**
	 * State 12 plays scriptCommands one entry per frame and then enters the state held in
	 * scriptIndex.
	 */
	public int pendingLevel = -1;
	public int[] scriptCommands = null;
	public int scriptIndex = -1;
	public int fireDelay = 10;
	
	public int bonusLevel = -1;
	public int cooldown = 0;
	public int waveIndex = 0;
	public int waveMax = 0; 
	
	private final byte CODE_V0 = 0;
	private final byte CODE_V1 = 1;
	private final byte CODE_V2 = 2;
	private final byte CODE_V3 = 3;
	private final byte CODE_V5 = 5;
	private final byte CODE_V6 = 6;
	private final byte CODE_V7 = 7;
	private final byte CODE_V9 = 9;
	private final byte CODE_V10 = 10;
	private final byte CODE_V12 = 12;
	private final byte CODE_V13 = 13;
	private final byte CODE_V14 = 14;
	private final byte CODE_V15 = 15;
	private final byte CODE_V16 = 16;
		
	public int[][] renderRows = null;
	
	private RecordStore scoreStore;
	
	/**
	 * Reads the sprite resource once and loads only unit types 0, 7 and 11 from it, then fixes the
	 * screen at 128x128 and reads the flag record.
	 */
	public GameEngine(GameListener view) {
		byte data[] = loadLevelData();
		// Must be allocated before loadSprites, which writes one entry per unit type into it.
		GameData.frameOffsets = new short[12][][][];
		loadSprites(0, data);
		loadSprites(7, data);
		loadSprites(11, data);
		this.view = view;
		screenWidth = 128;
		screenHeight = 128;
		halfWidth = screenWidth >> 1;
		halfHeight = screenHeight >> 1;
		reset();
	}
	
	public void reset() {
		loadFlags();
	}
	
	/**
	 * The default array is stored as record 1 when the flag store is new; after that the stored
	 * bytes replace it.
	 */
	final void loadFlags() {
		saveBytes = new byte[] { 1, 0, 0, 0, 0, 0 };
		saveBytes = readRecord(saveBytes);
	}
	
	/**
	 * Odd world indices 1, 3, 5 and 7 set flag bytes 1 to 4; worldIndex 5, for example, sets
	 * saveBytes[3]. Other indices only rewrite the current flags.
	 */
	final void saveFlags() {
		if (worldIndex == 1)
			saveBytes[1] = 1;
		if (worldIndex == 3)
			saveBytes[2] = 1;
		if (worldIndex == 5)
			saveBytes[3] = 1;
		if (worldIndex == 7)
			saveBytes[4] = 1;
		writeRecord(saveBytes);
	}

	/**
	 * The command runs before tickFrame, so a state entered through setState is at counter 1 by
	 * the end of the same frame; in state 12 that makes script entry 0 play at once.
	 */
	public void update() {
		if (commandPending)
			handleCommand();

		tickFrame();	
	}

	/**
	 * Only picks the view callback for the current state; states 2, 6, 11, 18 and 20 show nothing
	 * here.
	 */
	public void tick() {
		switch (gameState) {
		case 0:
			showStart();
			break;		
		case 1:
			showTitle();
			break;
		case 3:
			showLevelSelect();
			break;
		case 4:
			showContinue();
			break;
		case 5:
			showWorldMap();
			break;
		case 7:
			showLevelIntro();
			break;
		case 8:
			showSave();
			break;
		case 9:
			showScript();
			break;
		case 10:
			showPauseMenu();
			break;		
		case 12:
			showLoad();
			break;
		case 13:
			showRanking();
			break;
		case 14:
			showExtra();
			break;
		case 15:
			showBonus();
			break;
		case 16:
			showResult();
			break;
		case 17:
			showOptions();
			break;
		case 19:
			showScore();
			break;
		case 21:
			showCredits();
			break;
		case 22:
			showShop();
			break;
		case 23:
			openHelp();
			break;
		case 24:
			showHelpScreen();
			break;
		default:
			break;
		}
	}

	public void openHelp() {
		view.onCancel();
	}

	public void showLevelIntro() {
		view.onWait(selectedItem);
	}

	public void showExtra() {
		view.onSpawn();
	}

	public void showShop() {
		view.onRound(worldIndex);
	}

	public void showOptions() {
		view.onScore(attackCount);
	}

	public void showScore() {
		view.onEvent(attackCount);
	}

	public void showCredits() {
		view.onCost(attackCount);
	}

	public void showStart() {
		view.onTick(0);
	}
	
	public void showWorldMap() {		
		view.onMove(subMode, menuIndex);
	}
	
	public void showTitle() {
		view.onStateChange(introFrames.length);
	}
	
	/**
	 * Reads scriptCommands.length, so state 12 must only be entered after a script has been
	 * assigned.
	 */
	public void showLoad() {
		view.onCreate(scriptCommands.length);
	}
	
	public void showSave() {
		view.onMapLoad(renderRows);
	}
	
	public void showScript() {
		view.onGridUpdate(renderRows);
	}
	
	public void showBonus() {
		view.onBonus(attackCount);
	}
	
	private void showResult() {
		view.onPosition(resultType, resultRank);
	}
	
	private void showRanking() {
		view.onResume();
	}

	public void showLevelSelect() {
		view.onLevelChange(selectedItem);
	}		

	public void showContinue() {
		view.onContinue(scrollOffset);
	}

	public void showPauseMenu() {
		view.onSelect(menuIndex);
	}
	
	public void showHelpScreen() {
		view.onRetry();
	}

	public void handleCommand() {
		if (!inputReady)
			return;

		// State 22 keeps handling the held key on every frame; every other state handles it once
		// until keyPressed sets inputReady again.
		inputReady = gameState == 22;
		switch (gameState) {		
		case 3:
			handleMove(pendingCommand);
			break;
		case 4:
			handleContinue(pendingCommand);
			break;
		case 5:
			handleMainMenu(pendingCommand);
			break;
		case 7:
			handleConfirm(pendingCommand);
			break;
		case 8:
			handleSelect(pendingCommand);
			break;
		case 9:
			handleSelect(pendingCommand);
			break;
		case 10:
			handlePauseMenu(pendingCommand);
			break;		   
		case 13:
			// The confirm key leaves state 13 only after its counter has reached maxTime.
			if (pendingCommand == 4 && counters[0] >= maxTime)
				setState(14, 2);
			break;
		case 15:
			handleLevelEnd(pendingCommand);
			break;
		case 16:
			handleLevelKey(pendingCommand);
			break;
		case 17:
			handleIntro(pendingCommand);
			break;
		case 19:
			handleShop(pendingCommand);
			break;
		case 21:
			handleOptions(pendingCommand);
			break;
		case 22:
			handleFire(pendingCommand);
			break;
		case 23:
			if (pendingCommand == 4) {
				setState(5, 0);
				subMode = 0;
				menuIndex = 0;
				view.onFinish();
			}
			break;
		case 24:
			handleSoftKey(pendingCommand);
			break;
		default:
			break;
		}
	}

	private void handleFire(int commandId) {
		// Key 10 or 4 leaves the waiting state 22 for the play state 8.
		if (commandId == 10 || commandId == 4)
			setState(8, 2);
		if (cameraX / fireDelay < screenHeight - tileSizeY * 2) return;
	}
	
	private void handleSelect(int commandId) {
		switch (commandId) {
		// Key 5 opens the pause menu and remembers the current state so "resume" can return to it.
		// In endless mode the kill points in column 1 are put back to the value stored in
		// startCount when the run began.
		case 5:
			prevState = gameState;
			if (gameState == 9) levelStats[hero.unitType][1] = startCount;
			setState(10, 2);
			focusIndex++;
			menuIndex = 10;
			break;	
		case 10:
			// Key 10 leads to state 22 only from the level play state 8.
			if (gameState != 8) return;
			prevState = 8;
			setState(22, 2);
			break;
		default:
			break;
		}
	}
	
	private void handlePauseMenu(int commandId) {
		// Any cursor value outside 10 to 13 is reset to 10 before moving, so the cursor wraps: up
		// from 10 gives 13 and down from 13 gives 10.
		if (menuIndex != 10 && menuIndex != 11 && menuIndex != 12 && menuIndex != 13)
			menuIndex = 10;
		switch (commandId) {
		case 0:
		case 2:
			menuIndex = menuIndex == 10 ? 13 : menuIndex - 1;
			break;
		case 1:
		case 3:
			menuIndex = menuIndex == 13 ? 10 : menuIndex + 1;
			break;
		case 4:
		case 5:
			// 10 resumes the stored state, 11 opens the sound page, 12 opens page 2, and 13 saves
			// and leaves for the main menu; the last two record that they came from the pause
			// menu.
			if (menuIndex == 10) {
				setState(prevState, 2);
			} else if (menuIndex == 11) {
				setState(5, 2);
				subMode = 1;
				menuIndex = 8;
				actionFlag = 1;
			} else if (menuIndex == 12) {
				setState(5, 2);
				subMode = 2;
				choice = 1;
				rowIndex = 0;
			} else if (menuIndex == 13) {
				saveScores();
				closeMenu();
				menuIndex = 0;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Key 6 returns to the main menu with the cursor on entry 1. Key 4 or 5 starts an endless run:
	 * it resets the run counters, creates the hero and builds a script that ends in state 9.
	 */
	private void handleContinue(int commandId) {
		if (commandId != 4 && commandId != 5) {
			if (commandId == 6) {
				setState(5, 0);
				subMode = 0;
				menuIndex = 1;
			}
		} else {
			worldIndex = 0;
			enemyWave = 0;
			maxWaves = 99999;
			comboCount = 0;
			enemies = null;
			hero = null;
			view.onReset();
			hero = new Actor();
			// The hero must exist before saveRecord, which writes its health, hp and damage;
			// scrollOffset is passed to saveRecord as the hero type.
			hero.init(levelIndex, 0, -1, 50, 50);
			hero.spriteId = (short) (51 + hero.unitType);		
			worldIndex = 0;	
			coinCount = 0;
			bonusCount = 0;
			saveRecord(scrollOffset);
			hero.maxMoveSteps = hero.moveTimer = maxHealth;
			focusActor = -1;
			levelWon = false;
			rageMeter = 0;
			comboCount = 0;
			targetActor = -1;
			startCount = levelStats[hero.unitType][1];
			// Picks weapon 0 or 1 at random; the same value also selects the music.
			int rnd = absValue(random.nextInt()) % 2;
			selectedWeapon = (byte) rnd;
			musicIndex = rnd;
			// Entry -3 clears the view panels and entry -2 places the hero and spawns the first
			// wave; the other entries are scenes.
			scriptCommands = new int[] { -3, hero.unitType, 6, 7 + weaponTable[selectedWeapon], 10, 15, -2 };
			scriptIndex = 9;
			setState(12, 2);
		}
	}
	
	/**
	 * Level select. Keys 0 and 1 move the cursor within 0 to maxItem; hitting either end cancels
	 * the move animation and leaves counters[1] untouched. Key 6 goes back to the main menu.
	 */
	private void handleMove(int commandId) {
		if (moveTimer > 0) return;
		if (commandId == 0) {
			moveTimer = moveDelay;
			moveDirection = 1;
			selectedItem--;
			if (selectedItem < 0) {
				moveTimer = 0;
				selectedItem = 0;
			} else {
				counters[1] = 0;
			}
		} else if (commandId == 1) {
			moveTimer = moveDelay;
			moveDirection = -1;
			selectedItem++;
			if (selectedItem > maxItem) {
				selectedItem = maxItem;
				moveTimer = 0;
			} else {
				counters[1] = 0;
			}
		} else if (commandId != 4 && commandId != 5) {
			if (commandId == 6) {
				setState(5, 0);
				subMode = 0;
				menuIndex = 0;
			}
		} else {
			worldIndex = selectedItem;
			// the chosen level has not been unlocked yet
			if (levelStats[0][11] < selectedItem) return;
			hero = new Actor();
			hero.init(levelIndex, 0, -1, 50, 50);	
			hero.spriteId = (short) (51 + hero.unitType);	
			saveRecord(levelIndex);
			hero.maxMoveSteps = hero.moveTimer = maxHealth;
			moveTimer = 0;
			enemies = null;		
			view.onReset();				
			// The script ends with -1, which runs setupLevel and loadLevel; after it the engine
			// waits in state 22 until the start key.
			scriptCommands = new int[] { -3, hero.unitType, 6, 7 + menuCursorTable[selectedItem], 10, 15, -1 };
			scriptIndex = 22;
			hero.posX = halfWidth;
			hero.posY = 110;
			hero.dirXIndex = 0;
			hero.moveTimer = hero.maxMoveSteps;			
			rageMeter = 0;
			scoreBonus = 0;
			setState(12, 2);
		}
	}
	
	private void handleConfirm(int commandId) {
		// The target state is whatever bonusLevel holds.
		if (commandId == 4 || commandId == 5) {
			inputReady = false;
			setState(bonusLevel, 2);
		}
	}
	
	/**
	 * Confirm on the result screen. resultType 0 is a cleared level and anything else is the end
	 * of an endless run.
	 */
	private void handleLevelKey(int commandId) {
		if (commandId == 4) {
			if (resultType == 0) {
				// Ignores the confirm during the first 10 frames of the screen.
				if (counters[0] < 10)
					return;
				// Unlocks the next level only when the highest unlocked level was cleared, and
				// never beyond level 7; column 6 of row 0 enables the main-menu entry that starts
				// endless mode.
				if (levelStats[0][11] == worldIndex && worldIndex != 7)
					levelStats[0][11]++;
				levelStats[0][6] = 1;
				recordScore(0, lastScore, worldIndex);
				saveScores();
				// Clearing level 7 plays the closing script that ends in state 13; any other level
				// returns to the level select with the cursor one step further, capped at maxItem.
				if (worldIndex == 7) {
					spawnBoss();
				} else {
					setState(3, 0);
					selectedItem++;
					if (selectedItem > maxItem)
						selectedItem = maxItem;					
				}
			} else {
				closeMenu();
				menuIndex = 1;
				recordScore(6, lastScore, resultRank);
				saveScores();
			}
		}
	}

	/**
	 * Confirm sends a message when idle or after a failure, storing 3 on success and 2 on failure.
	 * A second confirm after success goes to play state 8 and stores the unlock flags. Back clears
	 * a failure, or leaves for the main menu from idle or success.
	 */
	private void handleSoftKey(int commandId) {
		if (gameState == 24) {
			if (commandId == 5) {
				if (softKeyState != 0 && softKeyState != 2) {
					if (softKeyState == 3) {
						gameState = 8;
						softKeyState = 0;
						saveFlags();
					}
				} else {
					softKeyState = SmsSender.getInstance().sendMessage() ? (byte) 3 : (byte) 2;
				}
			}
			if (commandId == 6) {
				if (softKeyState == 2) {
					softKeyState = 0;
				} else if (softKeyState == 0 || softKeyState == 3) {
					closeMenu();
					menuIndex = 0;
					softKeyState = 0;
				}
			}
		}
	}
	
	/**
	 * Main-menu input, chosen by subMode. In the list, keys 0/2 and 1/3 move the cursor with
	 * wrap-around between 0 and 7, and confirm opens the chosen entry. setState with mode 3
	 * changes only subMode, so the pages stay inside state 5.
	 */
	private void handleMainMenu(int commandId) {
		switch (subMode) {
			case 0:
				if (moveTimer > 0) return;
				if ((commandId == 2) || (commandId == 0)) {
					moveTimer = moveDelay;
					moveDirection = 1;
					if (menuIndex == 0)
						menuIndex = 7;
					else
						menuIndex--;
				} else if ((commandId == 3) || (commandId == 1)) {
					moveTimer = moveDelay;
					moveDirection = -1;
					if (menuIndex == 7)
						menuIndex = 0;
					else
						menuIndex++;
				} else if ((commandId == 5) || (commandId == 4)) {
					moveTimer = 0;
					if (menuIndex == 0) {
						levelIndex = 0;
						selectedItem = 0;
						setState(3, 2);
					} else if (menuIndex == 1) {
						// Entry 1 does nothing until a level has been cleared once.
						if (levelStats[0][6] == 0) return;
						scrollOffset = 0;
						setState(4, 2);
					} else if (menuIndex == 3) {
						setState(1, 3);
						menuIndex = 8;
						actionFlag = 0;
					} else if (menuIndex == 4) {
						setState(2, 3);
						choice = 0;
						rowIndex = 0;
					} else if (menuIndex == 5) {
						setState(3, 3);
					} else if (menuIndex == 2) {
						hintFlag = 0;
						setState(4, 3);
					} else if (menuIndex == 6) {
						setState(21, 2);
						attackCount = 0;
					} else if (menuIndex == 7) {
						setState(19, 2);
						attackCount = 0;
					}
				}
				break;
			case 1:
				if ((commandId == 3) || (commandId == 2)) {
					// Left or right toggles sound. Back returns to the list with the cursor on
					// entry 3, or to the pause menu when the page was opened from there.
					soundEnabled = !soundEnabled;
				} else if (commandId == 6) {
					if (actionFlag == 0) {
						setState(0, 3);
						menuIndex = 3;
					} else {
						backToPauseMenu();
					}
				}
				break;
			case 2:
				if (commandId == 2) {
					// Cycles through 0 to maxRow with wrap-around, so with maxRow 1 both keys
					// alternate between 0 and 1.
					rowIndex = (rowIndex < 1) ? maxRow : rowIndex - 1;
				} else if (commandId == 3) {
					rowIndex = rowIndex >= maxRow ? 0 : rowIndex + 1;
				} else if (commandId == 6 || commandId == 7) {
					if (choice == 0) {
						setState(0, 3);
						menuIndex = 4;
					} else {
						backToPauseMenu();
					}
				}
				break;
			case 3:
				if (commandId == 6 || commandId == 7) {
					setState(0, 3);
					menuIndex = 5;
				}
				break;
			case 4:
				if (commandId == 6 || commandId == 7) {
					setState(0, 3);
					menuIndex = 2;
				} else if (commandId == 2 || commandId == 3) {
					hintFlag = (hintFlag == 0) ? 1 : 0;
				}
				break;
			default:
				break;
		}
	}

	// asks whether sound should be on
	private void handleIntro(int commandId) {
		if (commandId == 4 || commandId == 5) {
			// Writes gameState directly instead of calling setState, so only counters[0] is zeroed
			// and counters[1] and the pending key are kept.
			gameState = 1;
			counters[0] = 0;
			soundEnabled = true;
		} else if (commandId == 6) {
			gameState = 1;
			counters[0] = 0;
			soundEnabled = false;
		}
	}

	private void handleOptions(int commandId) {
		if (commandId == 2 || commandId == 3) {
			attackCount = (attackCount + 1) % 2;
		} else if (commandId == 4 || commandId == 5) {
			// Choice 0 hands control to view.onStart; choice 1 or key 6 goes to the main menu.
			if (attackCount == 0) {
				view.onStart();
			} else {
				setState(5, 0);				
			}
		} else if (commandId == 6) {
			setState(5, 0);
		}
	}

	private void handleShop(int commandId) {
		if (commandId == 2 || commandId == 3) {
			attackCount = (attackCount + 1) % 2;
		} else if (commandId == 4 || commandId == 5) {
			// Choice 0 overwrites both stat rows with the defaults, stores them and returns to the
			// level select with no hero, which erases all progress.
			if (attackCount == 0) {
				System.arraycopy(defaultStats[0], 0, levelStats[0], 0, levelStats[0].length);
				System.arraycopy(defaultStats[1], 0, levelStats[1], 0, levelStats[1].length);
				saveScores();
				hero = null;
				levelIndex = 0;
				selectedItem = 0;	
				setState(3, 0);
			} else {
				setState(5, 2);
			}
		} else if (commandId == 6) {
			setState(5, 2);
		}
	}

	/**
	 * Continue prompt shown after the hero dies in a level.
	 */
	private void handleLevelEnd(int commandId) {
		if (commandId == 2 || commandId == 3) {
			attackCount = (attackCount + 1) % 2;
		}
		if (commandId == 4 || commandId == 5) {
			// A confirm during the first 30 frames only skips to frame 30; the next confirm acts.
			if (counters[0] < 30) {
				counters[0] = 30;
				return;
			}
			if (attackCount == 0) {
				// Retry rebuilds the hero at the level spawn point with recomputed stats and goes
				// back to state 8, keeping the current enemies and wave.
				hero.init(hero.unitType, 0, -1, 0, 0);
				hero.spriteId = (short) (51 + hero.unitType);
				hero.posX = spawnX;
				hero.posY = spawnY;
				clampActor(hero);
				hero.dirXIndex = 0;
				saveRecord(hero.unitType);
				hero.maxMoveSteps = hero.moveTimer = maxHealth;
				setState(8, 0);
			} else {
				setState(5, 0);
				subMode = 0;
				menuIndex = 0;
			}
		} else if (commandId == 6) {
			setState(5, 0);
			subMode = 0;
			menuIndex = 0;			
		}		
	}

	private void handleAction(int key) {
		// Input counts only while the hero's health (moveTimer) is above 0; in rage mode only the
		// horizontal keys 2 and 3 get through.
		if (hero.moveTimer > 0 && (!invincible || key == 2 || key == 3)) {
			switch (key) {			
				case -1:
					hero.defaultState = 0;
					break;
				case 0:
					hero.defaultState = 2;
					// Keys 0 and 1 pick vertical walking, with speedY 1 for key 0 and 0 for key 1;
					// a hero already in horizontal walk state 1 switches at once instead of
					// waiting for the state change.
					hero.speedY = 1;
					if (hero.state == 1)
						hero.state = 2;
					break;
				case 1:
					hero.defaultState = 2;
					hero.speedY = 0;
					if (hero.state == 1)
						hero.state = 2;
					break;
				case 2:	
					hero.defaultState = 1;
					// no turning while an attack is running, unless in rage mode
					if (!contains(hero.state, levelUnlocks) && hero.state != 4 || invincible)
						hero.dirXIndex = 1;
					if (hero.state == 2)
						hero.state = 1;
					break;				
				case 3:				
					hero.defaultState = 1;
					if (!contains(hero.state, levelUnlocks) && hero.state != 4 || invincible)
						hero.dirXIndex = 0;
					if (hero.state == 2)
						hero.state = 1;
					break;
				case 4:	
					// chains the attacks 7 -> 8 -> 9 -> 10
					if (hero.state == 7)
						hero.defaultState = 8;
					else if (hero.state == 8)
						hero.defaultState = 9;
					else if (hero.state == 9)
						hero.defaultState = 10;
					else
						hero.defaultState = 7;
					break;
				case 11:
					break;
				case 13:	
					// Only a full meter starts rage mode: the meter empties, invincible is set and
					// the hero plays animTable from its start. Otherwise the key just returns the
					// hero to idle.
					if (rageMeter == rageMax) {
						rageMeter = 0;	
						invincible = true;
						animIndex = 0;
						hero.defaultState = animTable[hero.unitType][0];
						pendingLevel = 0;
						break;
					}
					hero.defaultState = 0;
					break;
				default:
					hero.defaultState = 0;
					break;
			}	
		}
	}

	public void backToPauseMenu() {
		setState(10, 2);
		menuIndex = 10;
		actionFlag = 0;
		choice = 0;
	}

	public void closeMenu() {
		setState(5, 0);
		subMode = 0;
	}

	/**
	 * Only the latest key is kept; a second key replaces the first as the pending command.
	 */
	public void keyPressed(int key) {
		this.pendingCommand = key;
		commandPending = true;
		inputReady = true;
	}

	/**
	 * The pending command is cleared only when the released key is the pending one, so releasing
	 * an older key does not cancel a newer one.
	 */
	public void keyReleased(int key) {
		commandPending = false;
		inputReady = false;
		if (pendingCommand == key) {
			pendingCommand = -1;
		}
	}

	public void tickFrame() {
		counters[1]++;
		// Every 100 frames of counters[1] the hit counter in resolveCollisions starts over, so
		// only hits close together lead to a knock-down.
		if (counters[1] % 100 == 0) {
			shotCounter = 0;	
		}
		if (frozen) return;
		counters[0]++;
		switch (gameState) {		
			case 0:
				// After 65 frames of the start screen: go to the sound prompt, make sure score
				// record 1 exists before reading it, then load scores. gameState is written
				// directly, so counters[0] keeps counting.
				if (counters[0] > 65) {					
					gameState = 17;
					initScores();
					loadScores();
					view.onReset();
				}
				break;
			case 1:
				// Frames 1 to 4 show introFrames[0] to [3]; on frame 5 the state moves to 23.
				if (counters[0] - 1 < introFrames.length) {						
					view.onScene(introFrames[counters[0] - 1]);
					break;
				}
				setState(23, 0);
				break;
			case 3:
				if (moveTimer > 0) {
					moveTimer--;
					break;
				}
				moveDirection = 0;
				break;
			case 5:
				if (subMode == 0) {
					if (moveTimer > 0) {
						moveTimer--;
						break;
					}
					moveDirection = 0;
				}
				break;
			case 8:
				// Order matters: clampActor inside updateEnemies computes every box that AI and
				// collisions use, drawing order is built after positions are final, and
				// updateWaves runs last because it may replace the enemy array.
				updateInput();
				updateEnemies();
				updateActors();
				clampPlayer();
				checkCollisions();
				updateDeaths();
				buildRenderRows();
				updateWaves();
				break;
			case 9:
				updateInput();
				updateEnemies();
				updateActors();
				clampPlayer();
				checkCollisions();
				updateDeaths();
				buildRenderRows();
				updateWaves();
				break;
			case 12:
				// runs the script; negative entries are commands, others are scenes
				if (counters[0] - 1 < scriptCommands.length) {
					if (scriptCommands[counters[0] - 1] == -1) {
						// loadLevel zeroes counters[0], so it is saved and restored to keep the
						// script on its current entry.
						int save = counters[0];
						setupLevel(selectedItem);	
						loadLevel(selectedItem);
						counters[0] = save;
						break;
					}
					if (scriptCommands[counters[0] - 1] == -2) {
						// Places the hero at half of cameraX and cameraY, using scrollOffset as
						// the hero type.
						hero.init(scrollOffset, 0, -1, cameraX >> 1, cameraY >> 1);
						spawnWave();
						break;
					}
					if (scriptCommands[counters[0] - 1] == -3) {
						view.onFinish();
						view.onClear();
						view.onPanel(10);
						view.onPanel(15);
						break;
					}
					if (scriptCommands[counters[0] - 1] == -4) {
						view.onPanel(6);
						view.onPanel(10);
						view.onPanel(15);
						break;
					}
					if (scriptCommands[counters[0] - 1] == -5) {
						view.onPanel(6);
						break;
					}
					if (scriptCommands[counters[0] - 1] == -6) {
						view.onPanel(5);
						break;
					}
					view.onScene(scriptCommands[counters[0] - 1]);
					break;
				}
				// Once the counter is past the last entry, enters the state stored in scriptIndex.
				setState(scriptIndex, 2);
				break;
			case 13:					
				// Holding key 4 speeds the counter up: stopTimer grows by 1 per frame up to 30 and
				// is added on top of the normal step, so the counter can gain up to 31 per frame,
				// capped at maxTime.
				if (pendingCommand == 4) {
					stopTimer++;
					if (stopTimer > stopMax) {
						stopTimer = stopMax;
					}
				} else {
					stopTimer = 0;
				}
				counters[0] += stopTimer;
				if (counters[0] > maxTime) {
					counters[0] = maxTime;
				}
				break;
			case 14:
				// After 30 frames, returns to the main menu.
				if (counters[0] > 30) {
					setState(5, 0);
					subMode = 0;
					menuIndex = 0;
				}
				break;
			default:
				break;
		}
		view.onCounters(counters);
	}

	public void onIdle() {}

	private void updateActors() {
		// Centres the camera on the hero, then clamps it. With a 128 screen and mapWidth 192, hero
		// x 40 gives 24, clamped to 0; hero x 180 gives -116, clamped to -64. Vertically the
		// centre is 40 minus posY minus 16, kept between -48 and 0.
		viewOffsetX = screenWidth / 2 - hero.posX;
		viewOffsetY = (screenHeight - playAreaHeight - hudHeight) / 2 - hero.posY - 16;
		if (viewOffsetX > -cameraMinX) {
			viewOffsetX = -cameraMinX;
		}
		if (viewOffsetY > -cameraMinY) {
			viewOffsetY = -cameraMinY;
		}
		if (viewOffsetX < screenWidth - mapWidth) {
			viewOffsetX = screenWidth - mapWidth;
		}
		if (viewOffsetY < screenHeight - playAreaHeight - hudHeight - cameraRange) {
			viewOffsetY = screenHeight - playAreaHeight - hudHeight - cameraRange;
		}
		if (hero != null) {
			hero.dirIndex = hero.dirXIndex;
			// low health fills the rage meter
			if (hero.moveTimer < hero.maxMoveSteps / 5) {
				rageMeter += hero.unitType == 0 ? 6 : 8;
				if (rageMeter > rageMax) {
					rageMeter = rageMax;
				}
			}
			// Rage mode advances to the next entry of animTable once the hero has reached that
			// state and its frameCounter is 1; after the last entry, rage mode ends and the held
			// key is dropped.
			if (invincible) {
				if (animIndex >= animTable[hero.unitType].length) {
					invincible = false;
					pendingCommand = -1;
				} else {
					hero.defaultState = animTable[0][animIndex];
					if (hero.state == hero.defaultState && hero.frameCounter == 1) {
						animIndex++;
					}
				}
			}
			hero.changeState(hero.defaultState);
			if (hero.state == 10 && hero.frameCounter == 1) {
				exitTimer = 0;
			}
			if (hero.state == 11) {
				rageMeter = 0;
			}
			if (!isVisible(hero)) {
				hero.move();
			}
		}
		if (enemies != null) {
			for (int i = 0; i < enemies.length; i++) {
				// Once the level is won, every enemy's health is forced to -1 on each frame.
				if (levelWon) {
					enemies[i].moveTimer = -1;
				}
				enemies[i].hasTarget = invincible;
				// A knocked-down enemy with no health whose moveLeft has fallen below -10 is
				// switched to state 6.
				if (enemies[i].state == 4 && enemies[i].moveTimer <= 0 && enemies[i].moveLeft < -10) {
					enemies[i].state = 0;
					enemies[i].defaultState = 6;
				}
				enemies[i].changeState(enemies[i].defaultState);
				if (!isVisible(enemies[i])) {
					enemies[i].move();
				}
			}
		}
	}
	
	/**
	 * Returns true for any unit type above 1 whose dead flag is false, or for any position inside
	 * the zone rectangle, borders included; updateActors calls move() only when this returns
	 * false.
	 */
	private boolean isVisible(Actor a) {
		if (a.unitType > 1 && !a.dead) {
			return true;
		}
		boolean visible = inBox(zoneLeft, zoneTop, zoneRight, zoneBottom, a.posX, a.posY);
		if (visible) {
			return true;
		}
		if (a.unitType > 1)
			return visible;
		return visible;
	}
	
	private void updateInput() {
		updateHitCounters(pendingCommand);
		handleAction(pendingCommand);
		if (!needsSync) {
			needsSync = true;
		}
	}
	
	/**
	 * Positive values count frames a key has been held, up to 20, and negative values count frames
	 * since release, down to -20. Holding key 4 for three frames gives hitCounters[4] = 3 while
	 * the other keys fall toward -20.
	 */
	private void updateHitCounters(int key) {	
		if (key != -1) {			
			if (hitCounters[key] < 0)
				hitCounters[key] = 0;
			if (hitCounters[key] < 20)
				hitCounters[key]++;
		}
		for (int i = 0; i < hitCounters.length; i++) {
			if (i != key) {
				if (hitCounters[i] > 0)
					hitCounters[i] = 0;
				if (hitCounters[i] > -20)
					hitCounters[i]--;
			}
		}
	}

	private void updateEnemies() {
		// Nothing runs unless the hero exists and is active. The hero's boxes are computed before
		// any enemy is checked.
		if (hero != null && hero.active) {
			clampActor(hero);
			if (enemies == null) 
				return;
			for (int i = 0; i < enemies.length; i++) {
				clampActor(enemies[i]);
				// Only active enemies not in state 6 and with full waitTicks, which means not
				// dying, make decisions.
				if (enemies[i].active && enemies[i].state != 6 && enemies[i].waitTicks >= enemies[i].maxWaitTicks) {
					int dy = absValue(enemies[i].posY - hero.posY);
					int dx = absValue(enemies[i].posX - hero.posX);
					// faces the hero
					if (enemies[i].state <= 2) {
						// Faces the hero by comparing the body span from clampActor, left edge in
						// cooldown and right edge in tickCount, with the hero's x.
						if (enemies[i].cooldown > hero.posX) {
							enemies[i].dirIndex = 1;
						} else if (enemies[i].tickCount < hero.posX) {
							enemies[i].dirIndex = 0;
						}
					}
					if (mapVariant > 0 && enemies[i].unitType == 6 && enemies[i].attackState != 15 && enemies[i].attackState != 10 && enemies[i].attackState != 9)
						enemies[i].attackState = 7;
					int rnd = absValue(random.nextInt());
					// rare is 20 plus the level index, a threshold for roll (0 to 99) that enemy
					// types 10 and up must reach before attacking.
					int rare = 20 + 1 * worldIndex; 
					if (enemies[i].moveLeft < 0)
						enemies[i].attackState = 0;
					if (counters[0] < 10 && enemies[i].attackState != 10 && enemies[i].attackState != 15 && enemies[i].attackState != 9)
						enemies[i].attackState = 0;
					// Until case 14 sets the dead flag on arrival in the zone, every other action
					// is replaced by walking in.
					if (!enemies[i].dead) {
						enemies[i].attackState = 14;	
					}
					int roll = rnd % 100;
					switch (enemies[i].attackState) {
					case 0:
						// picks the next action
						enemies[i].attackState = levelMasks[enemies[i].unitType][absValue(random.nextInt()) % levelMasks[enemies[i].unitType].length];
						enemies[i].moveLeft = 20;
						if (enemies[i].attackState == 1)
							enemies[i].moveLeft = (byte) attackRanges[enemies[i].unitType][mapVariant][2];
						if (enemies[i].attackState == 2) 
							enemies[i].moveLeft = (byte) attackRanges[enemies[i].unitType][mapVariant][3];
						break;
					case 1:
						enemies[i].defaultState = 1;
						if (enemies[i].cooldown > hero.tickCount)
							enemies[i].dirXIndex = 1;
						else if (enemies[i].tickCount < hero.cooldown)
							enemies[i].dirXIndex = 0;
						updateEnemyAttack(i, dx, dy, roll, rare);
						if (enemies[i].moveLeft <= 0)
							enemies[i].attackState = 0;						
						break;				
					case 2:
						enemies[i].defaultState = 2;			
						if (enemies[i].attackState == 2) {
							// Lines up vertically with the hero and switches to horizontal walking
							// once less than 6 pixels apart; more than 6 below gives speedY 1,
							// more than 6 above gives 0.
							if (enemies[i].posY - hero.posY > 6) {
								enemies[i].speedY = 1;
							} else if (hero.posY - enemies[i].posY > 6) {
								enemies[i].speedY = 0;
							} else if (absValue(enemies[i].posY - hero.posY) < 6) {
								enemies[i].attackState = 1;
							}
						}
						updateEnemyAttack(i, dx, dy, roll, rare);
						if (enemies[i].moveLeft <= 0)
							enemies[i].attackState = 0;	
						break;
					case 5:
						enemies[i].defaultState = 0;
						updateEnemyAttack(i, dx, dy, roll, rare);
						if (enemies[i].attackState == 5 && enemies[i].moveLeft <= 0)
							enemies[i].attackState = 0;	
						break;
					case 6:
						// Attack wind-up; once moveLeft runs out, the enemy waits in action 5 for
						// 10 frames.
						updateEnemyAnim(i, roll);				
						if (enemies[i].moveLeft <= 0) {
							enemies[i].attackState = 5;
							enemies[i].moveLeft = 10;							
						}
						break;
					case 9:
						// Hit reaction: plays state 3, then waits in action 5 for 10 frames, or in
						// action 7 when mapVariant is above 0 and the type is below 7.
						enemies[i].defaultState = 3;
						enemies[i].attackState = 5;
						if (mapVariant > 0 && enemies[i].unitType < 7)
							enemies[i].attackState = 7;
						enemies[i].moveLeft = 10;
						break;
					case 10: {
						byte[] offsets = {0, -1, -2, -3};
						enemies[i].defaultState = 4;
						// Knocked down: the y offset is a fifth of the distance to the hero, for
						// example 30 pixels below gives 6, and the x offset is picked at random
						// from 0 to -3.
						enemies[i].offsetY = (enemies[i].posY - hero.posY) / 5;
						enemies[i].offsetX = offsets[absValue(random.nextInt()) % offsets.length];
						enemies[i].attackState = 0;
						if (enemies[i].moveTimer <= 0) 						
							enemies[i].defaultState = 3;
						break;
					}
					case 12:
						if (enemies[i].moveLeft < 0) {
							enemies[i].attackState = 0;
						}
						break;
					case 13:
						if (enemies[i].unitType == 3)
							enemies[i].defaultState = 8;
						enemies[i].attackState = 5;
						break;
					case 14:
						// walks in from outside the arena
						enemies[i].defaultState = enemies[i].animKind;
						enemies[i].dirXIndex = enemies[i].flipY;
						enemies[i].speedY = enemies[i].flipY;
						// Inside the zone the enemy is flagged as arrived and waits 5 frames.
						// Outside, each time moveLeft runs out it walks vertically toward the hero
						// when already within the x range, otherwise horizontally, and gets
						// another 20.
						if (inBox(zoneLeft, zoneTop, zoneRight, zoneBottom, enemies[i].posX, enemies[i].posY)) {
							enemies[i].dead = true;
							enemies[i].attackState = 5;
							enemies[i].moveLeft = 5;							
							break;
						}
						if (enemies[i].moveLeft <= 0) {					
							if (enemies[i].posX > zoneLeft && enemies[i].posX < zoneRight) {
								if (enemies[i].posY <= zoneTop || enemies[i].posY >= zoneBottom) {
									enemies[i].defaultState = 2;
									enemies[i].speedY = (enemies[i].posY - hero.posY > 0) ? 1 : 0;
								}
							} else {
								enemies[i].defaultState = 1;
								enemies[i].dirXIndex = (enemies[i].posX - hero.posX > 0) ? 1 : 0;
							}
							enemies[i].moveLeft = 20;
						}
						break;
					case 15:
						enemies[i].defaultState = 5;		
						enemies[i].attackState = 0;
						if (enemies[i].moveTimer <= 0)					
							enemies[i].defaultState = 3;					
						break;
					case 16:
						enemies[i].defaultState = 9;
						enemies[i].attackState = 5;
						break;
					default:
						break;
					}
				}
			}
			return;
		}
	}

	public void updateEnemyAnim(int i, int rnd) {
		switch (enemies[i].unitType) {
		case 7:
			// Unit 7 picks attack state 7 or 8 from the parity of roll; unit 11 always uses 7.
			enemies[i].defaultState = 7 + rnd % 2;
			break;
		case 11:
			enemies[i].defaultState = 7;
			break;
		default:
			break;
		}
	}

	/**
	 * The enemy attacks only when the hero is closer than the range for its type and map variant,
	 * for example dx under 35 and dy under 15 for unit 7. bodyActive leads to action 6, else
	 * canFly leads to action 7. Types 10 and up also need roll of at least rare and remainingTicks
	 * below 0, which then restarts at rage.
	 */
	public void updateEnemyAttack(int i, int dx, int dy, int rnd, int rare) {
		if (dx < attackRanges[enemies[i].unitType][mapVariant][0] && dy < attackRanges[enemies[i].unitType][mapVariant][1]) {
			if (enemies[i].bodyActive) {
				if (enemies[i].unitType < 10) {
					enemies[i].attackState = 6;
				} else if (rare <= rnd && enemies[i].remainingTicks < 0) {
					enemies[i].attackState = 6;
					enemies[i].remainingTicks = enemies[i].rage;
				}
			} else if (enemies[i].canFly) {
				if (enemies[i].unitType < 10) {
					enemies[i].attackState = 7;
				} else if (rare <= rnd && enemies[i].remainingTicks < 0) {
					enemies[i].attackState = 7;
					enemies[i].remainingTicks = enemies[i].rage;
				}
			}
		} 
	}

	private void checkCollisions() {
		// bossTimer starts at 0 and resets after bossTimeout. With timeout 2 it never passes 4;
		// with timeout 30, after a won level, collisions stop from frame 5 to frame 30.
		if (bossTimer > 4) return;
		resolveCollisions();
	}

	private void resolveCollisions() {
		// Runs only while the hero is alive (full waitTicks) and not in hit states 3 or 4.
		if (enemies != null && hero != null && hero.waitTicks == hero.maxWaitTicks && hero.state != 3 && hero.state != 4) {
			int collision = 0;
			int targetIndex = -1;
			for (int i = 0; i < enemies.length; i++) {
				// Only enemies inside the screen margin and with a body span of nonzero width are
				// tested.
				if (enemies[i].active && enemies[i].waited && enemies[i].cooldown != enemies[i].tickCount) {
					// both hit each other face to face
					if (canHit(hero, enemies[i]) && canHit(enemies[i], hero) && enemies[i].dirXIndex == (hero.dirXIndex + 1) % 2 && !invincible) {
						playSound();
						// targetIndex keeps the lowest unit type among the enemies touched this
						// frame; with equal types the first one stays.
						if (targetIndex == -1 || enemies[targetIndex].unitType > enemies[i].unitType) {
							targetIndex = i;
						}
						enemies[i].attackState = 9;
						// In a trade the enemy loses half the hero's hitCount and the hero loses a
						// third of the enemy's.
						enemies[i].moveTimer -= hero.hitCount / 2;
						hero.defaultState = 3;
						hero.changeState(hero.defaultState);
						hero.moveTimer -= enemies[i].hitCount / 3;
						collision = 1;				
					} else {		
						// hero hits the enemy
						if (canHit(hero, enemies[i]) && contains(hero.state, levelUnlocks)) {
							playSound();
							collision = 1;
							if (invincible) {
								if (hero.state == 9) {
									enemies[i].attackState = 15;
								} else if (hero.state == 10) {
									enemies[i].attackState = 10;
								} else if (hero.state == 8) {
									enemies[i].attackState = hero.unitType == 0 ? (byte) 9 : (byte) 15;
								}						
							} else {
								rageMeter += hero.unitType == 0 ? 20 : 15;
								if (hero.state <= 8) {
									enemies[i].attackState = 9;
								} else if (hero.state == 9) {
									enemies[i].attackState = 15;
								} else {
									enemies[i].attackState = 10;
								}
							}
							if (targetIndex == -1 || enemies[targetIndex].unitType > enemies[i].unitType) {
								targetIndex = i;
							}
							// A type 2 enemy blocks: when hit in a low state with reaction 9 it
							// does so 60 percent of the time, and always when in state 9. It gets
							// action 16 and takes no damage.
							if (enemies[i].unitType == 2 && (enemies[i].state < 3 && enemies[i].attackState == 9 && absValue(random.nextInt()) % 100 < 60 || enemies[i].state == 9)) {
								enemies[i].attackState = 16;
								continue;
							}
							if (enemies[i].unitType == 3 && enemies[i].state == 9) {
								enemies[i].attackState = 13;
								enemies[i].state = 0;
								enemies[i].frameTimer = 0;
								enemies[i].frameCounter = 0;
							}					
							enemies[i].moveTimer -= hero.hitCount;
							if (hero.dirXIndex == 0) {
								enemies[i].dirXIndex = enemies[i].tickCount < hero.cooldown ? 0 : 1;
							} else if (hero.dirXIndex == 1) {
								enemies[i].dirXIndex = enemies[i].cooldown < hero.tickCount ? 1 : 0;
							}					
						}					

						// enemy hits the hero
						if (canHit(enemies[i], hero) && contains(enemies[i].state, levelUnlocks) && !invincible) {
							if (targetIndex == -1 || enemies[targetIndex].unitType > enemies[i].unitType) {
								targetIndex = i;
							}
							if (enemies[i].unitType > 6) {
								hero.defaultState = enemies[i].state == 9 ? 4 : 3;
							} else {
								hero.defaultState = enemies[i].facing == 2 ? 4 : 3;
							}
							// every third hit knocks the hero down
							shotCounter++;
							if (shotCounter > 2) {
								shotCounter = 0;
								hero.defaultState = 4;
							}							
							hero.changeState(hero.defaultState);							
							// The hero is turned to face the enemy that hit it, the side opposite
							// the enemy's dirIndex.
							hero.dirXIndex = (enemies[i].dirIndex + 1) % 2;
							hero.moveTimer -= enemies[i].hitCount;
							rageMeter += hero.unitType == 0 ? 100 : 130;
							if (!contains(hero.state, levelUnlocks) && !invincible) {
								pendingCommand = -1;
							}					
						}
					}
				}
			}
			if (rageMeter > rageMax) {
				rageMeter = rageMax;
			}
			if (collision == 0)
				return;
			// A hit landed while the hero is in state 9 starts bossTimer with a timeout of 2.
			if (bossTimer == -1 && hero.state == 9) {
				bossTimer = 0;
				bossTimeout = 2;
			}
			if (collision != 0) {
				targetActor = targetIndex;
			}
			return;
		}
	}
	
	/**
	 * Computes each actor's boxes from its position and animation frame and stores them in Actor
	 * fields. Body span: cooldown to tickCount. Attack box: pathIndex to comboCount in x,
	 * targetCount to blocked in y. Also sets hitCount and the on-screen flag waited.
	 */
	private void clampActor(Actor a) {
		if (!a.active) return;
		if (a.dead) {
			if (a.posX < zoneLeft)
				a.posX = zoneLeft;
			if (a.posX > zoneRight)
				a.posX = zoneRight;
			if (a.posY < zoneTop)
				a.posY = zoneTop;
			if (a.posY > zoneBottom)
				a.posY = zoneBottom;
		}
		int i = -1;
		short frame = a.frames[a.state][a.frameCounter][0];
		int nextFrame = frame;
		// When frameTimer is 0, the attack box comes from the next frame index, which stays below
		// the body-box count.
		if (a.frameTimer == 0 && frame < bodyBoxes[a.unitType].length - 1)
			nextFrame++;
		if (a.dirIndex == 0) {
			// Facing 1 mirrors the offsets around posX. A body box from -4 to 10 at x 100 gives 96
			// to 110 when facing 0 and 90 to 104 when facing 1.
			a.cooldown = a.posX + bodyBoxes[a.unitType][frame][0];
			a.tickCount = a.posX + bodyBoxes[a.unitType][frame][2];
			a.pathIndex = a.posX + hitBoxes[a.unitType][nextFrame][0];
			a.comboCount = a.posX + hitBoxes[a.unitType][nextFrame][2];
		} else if (a.dirIndex == 1) {
			a.cooldown = a.posX - bodyBoxes[a.unitType][frame][2];
			a.tickCount = a.posX - bodyBoxes[a.unitType][frame][0];
			a.pathIndex = a.posX - hitBoxes[a.unitType][nextFrame][2];
			a.comboCount = a.posX - hitBoxes[a.unitType][nextFrame][0];
		}
		a.targetCount = a.posY + hitBoxes[a.unitType][nextFrame][1];
		a.blocked = a.posY + hitBoxes[a.unitType][nextFrame][3];
		// damage only for the attack states
		if (a.state >= 7 && a.state <= 11) {
			// Damage is hp times the table percent for that attack state: hp 100 with 50 gives 50.
			// For hero types 0 and 1, with a chance of damage percent, it rises by half, to 75.
			a.hitCount = a.hp * GameData.damageTable[a.unitType][a.state - 7] / 100;
			if (a.unitType < 2) {
				a.hasTarget = absValue(random.nextInt()) % 100 <= a.damage;
				if (a.hasTarget)
					a.hitCount += a.hitCount / 2;
			}
		} else {
			a.hitCount = 0;
		}
		// On screen means within 32 pixels outside any screen edge after the view offset is
		// applied.
		a.waited = a.posX + viewOffsetX > -32 && a.posX + viewOffsetX < screenWidth + 32 &&
						a.posY + viewOffsetY > -32 && a.posY + viewOffsetY < screenHeight + 32;
	}	
	
	private void setupLevel(int levelNum) {
		focusActor = -1;
		levelWon = false;
		rageMeter = 0;
		comboCount = 0;
		worldIndex = levelNum;
		hudTimer = 0;
		killCount = 0;
		coinCount = 0;
		bonusCount = 0;
		lastFrame = 0;	
		spawnX = halfWidth; 
		spawnY = 110;	
		// cooldown takes the enemy count of the level's first wave; waveMax is the last wave index
		// of the level.
		cooldown = GameData.stageData[worldIndex][0][0];
		waveIndex = 0;
		waveMax = GameData.stageData[worldIndex].length - 1;
	}

	public void loadLevel(int i) {
		targetActor = -1;
		enemies = null;
		counters[0] = 0;
		mapVariant = 0;
		cutsceneDone = false;
		onlyBossLeft = true;
		edgeFlag = false;
		if (GameData.stageData[i][waveIndex][0] > 0) {
			enemies = null;
			enemies = new Actor[GameData.stageData[i][waveIndex][0]];
			for (int z = 0; z < enemies.length; z++) {
				enemies[z] = new Actor();
				// Each enemy starts at the left or right map edge, x 0 or mapWidth, at y 48 to
				// 111; dirXIndex becomes 0 or 1 from that edge.
				enemies[z].init(11, 0, 0, mapWidth * (absValue(random.nextInt()) % 2), 48 + absValue(random.nextInt()) % 64);
				enemies[z].dirXIndex = enemies[z].posX / mapWidth;
				enemies[z].spriteId = 48;
				enemies[z].moveLeft = 30;
				if (enemies[z].unitType < 10) onlyBossLeft = false;
				if (enemies[z].unitType < 7) edgeFlag = true;
				// absValue of nextInt() % 20 lies in 0 to 19, so rage is 40 to 59.
				if (enemies[z].canRage)
					enemies[z].rage = 40 + absValue(random.nextInt() % 20);
			}
		}
		// When the first enemy's type is 2 to 9, a short script shows its scene before play state
		// 8.
		if (enemies != null && enemies[0].unitType > 1 && enemies[0].unitType < 10) {
			scriptCommands = new int[] { -4, enemies[0].facing };
			scriptIndex = 8;
			setState(12, 2);
			counters[0] = 1;
		}
	}

	private void buildRenderRows() {
		renderRows = null;
		int heroRows = 1;
		int enemyRows = countVisible();
		// Holds the hero plus exactly the enemies countVisible counts, since both use the same
		// active and on-screen test.
		renderRows = new int[heroRows + enemyRows + 0 + 0][5];
		int row = 0;
		if (heroRows != 0) {
			setRenderRow(row++, hero.unitType, hero.state, hero.frameCounter, hero.facing, hero.posX, hero.posY, hero.frame, hero.dirIndex, -1, hero.effect, hero.effectFrame, hero.tint);
		}
		if (enemyRows != 0) {
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i].active && enemies[i].waited) {
					setRenderRow(row++, enemies[i].unitType, enemies[i].state, enemies[i].frameCounter, enemies[i].facing, enemies[i].posX, enemies[i].posY, enemies[i].frame, enemies[i].dirIndex, -1,
							enemies[i].effect, enemies[i].effectFrame, enemies[i].tint);
				}
			}
		}
		// sorts by y so that lower actors are drawn on top
		for (int i = 0; i < renderRows.length - 1; i++) {
			for (int k = i; k < renderRows.length; k++) {
				if (renderRows[i][5] > renderRows[k][5]) {
					int[] row2 = renderRows[i];
					renderRows[i] = renderRows[k];
					renderRows[k] = row2;
				}
			}
		}
	}

	private int countVisible() {
		int count = 0;
		if (enemies != null) {
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i].active && enemies[i].waited) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * The new array replaces the row allocated in buildRenderRows; element 5 is the y the sort
	 * uses.
	 */
	private void setRenderRow(int index, int unitType, int state, int frameCounter, int facing, int x, int y, int frame, int dir, int unused,
			int effect, int effectFrame, int tint) {
		int[] row = {unitType, state, frameCounter, facing, x, y, frame, dir, unused, effect, effectFrame, tint};
		renderRows[index] = row;
	}

	private void updateDeaths() {
		// waitTicks below maxWaitTicks means dying; the count runs down to 0.
		if (hero.waitTicks < hero.maxWaitTicks) {
			hero.defaultState = 6;
			hero.waitTicks--;
			if (hero.waitTicks <= 0) {
				saveScores();
				// A dead hero in a level leads to the continue prompt. In endless mode the kill
				// points are restored, points are scored and the result screen opens.
				if (gameState == 8) {
					resultType = 0;
					setState(15, 0);
					attackCount = 0;
				}
				if (gameState == 9) {
					levelStats[hero.unitType][1] = startCount;
					computeScore(1);
					resultType = 1;
					resultStats = new int[] { bonusCount, coinCount, hero.points, 2, 2 };
					setState(16, 0);
				}
			}
		}
		if (enemies != null) {
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i].waitTicks < enemies[i].maxWaitTicks && enemies[i].state != 4) {
					enemies[i].defaultState = 6;
					enemies[i].waitTicks--;
					// blinks before disappearing
					if (enemies[i].waitTicks > 8) {
						enemies[i].active = enemies[i].waitTicks / 4 % 2 == 0;
					} else if (enemies[i].waitTicks > 0) {
						enemies[i].active = enemies[i].waitTicks / 2 % 2 == 0;
					} else {
						enemies[i].active = false;
					}
					// Points are added once, two ticks into dying: 5 for types 10 and up, 30 for
					// types 7 to 9, 100 for the rest.
					if (enemies[i].waitTicks == enemies[i].maxWaitTicks - 2) {
						levelStats[stageIndex][1] += enemies[i].unitType >= 10 ? 5 : enemies[i].unitType >= 7 ? 30 : 100;
					}
					if (i == targetActor) {
						targetActor = -1;
					}
				}
				if (enemies[i].waitTicks == 0 && !enemies[i].active) {
					if (enemies[i].unitType != 10 && enemies[i].unitType != 11) {
						bonusCount++;
					} else if (enemies[i].unitType == 11) {
						coinCount++;
					}
				}
				// The focus enemy is kept active after dying so updateWaves can still read its
				// health.
				if (enemies[i].waitTicks == 0) {
					enemies[i].active = false;
					if (i == focusActor) {
						enemies[i].active = true;
					}
				}
			}
		}
		if (gameState == 9 && allDead()) {
			spawnWave();
		}
	}

	private void updateWaves() {
		if (bossTimer > -1) {
			bossTimer++;
			if (bossTimer > bossTimeout) {
				bossTimer = -1;
			}
		}
		// A won level with the bossTimer pause over sets comboCount to 1; a value of 2 outside
		// rage mode ends the level with the clear result screen.
		if (gameState == 8 && levelWon && bossTimer == -1 && comboCount != 2) {
			comboCount = 1;
		}
		if (comboCount == 2 && !invincible) {	
			resultType = 0;		
			computeScore(0);
			resultStats = new int[] { scoreBonus, 100, 100, hero.moveTimer * 100 / hero.maxMoveSteps, 0, 0, 0, 0, 2, 2 };
			saveScores();		
			setState(16, 0);
		}
		if (exitTimer > -1) {
			exitTimer++;
		}
		if (gameState != 8)
			return;
		if (waveIndex == waveMax) {
			// On the last wave the level is won when the focus enemy's health is gone: all enemies
			// get -1 health and a 30-frame pause starts.
			if (enemies[focusActor].moveTimer <= 0 && !levelWon && comboCount == 0) {
				for (int i = 0; i < enemies.length; i++) {
					enemies[i].moveTimer = -1;
				}
				levelWon = true;
				bonusCount++;
				bossTimer = 0;
				bossTimeout = 30;
			}
		} else if (waveIndex < waveMax && clearedBelow(12)) {
			waveIndex++;
			if (waveIndex == waveMax) {
				focusActor = 0;
			}
			if (waveIndex > 0) {
				targetActor = -1;
				enemies = null;
				enemies = new Actor[GameData.stageData[worldIndex][waveIndex][0]];
				if (waveIndex != waveMax) {
					for (int z = 0; z < enemies.length; z++) {
						enemies[z] = new Actor();
						enemies[z].init(11, 0, 0, mapWidth * (absValue(random.nextInt()) % 2), 48 + absValue(random.nextInt()) % 64);
						enemies[z].dirXIndex = enemies[z].posX / mapWidth;
						enemies[z].spriteId = 48;
						enemies[z].moveLeft = 30;
						if (enemies[z].unitType < 10) onlyBossLeft = false;
						if (enemies[z].unitType < 7) edgeFlag = true;
						if (enemies[z].canRage)
							enemies[z].rage = 40 + absValue(random.nextInt() % 20);
						if (enemies[z].unitType < 11) {
							enemies[z].rank = 1; 
							if (z == 0)
								enemies[z].rank = 2; 
						}
					}
				} else {
					// the last wave comes with its own unit types
					for (int z = 0; z < enemies.length; z++) {
						enemies[z] = new Actor();
						// Last-wave entries come in pairs after the count: a row {2, 7, 50, 11,
						// 48} gives a type 7 enemy with sprite 50 and a type 11 enemy with sprite
						// 48.
						enemies[z].init(GameData.stageData[worldIndex][waveIndex][z * 2 + 1], 0, 0, mapWidth * (absValue(random.nextInt()) % 2), 48 + absValue(random.nextInt()) % 64);
						enemies[z].dirXIndex = enemies[z].posX / mapWidth;
						enemies[z].spriteId = GameData.stageData[worldIndex][waveIndex][z * 2 + 2];
						enemies[z].moveLeft = 30;
						if (enemies[z].unitType < 10) onlyBossLeft = false;
						if (enemies[z].unitType < 7) edgeFlag = true;
						if (enemies[z].canRage)
							enemies[z].rage = 40 + absValue(random.nextInt() % 20);
						if (enemies[z].unitType < 11) {
							enemies[z].rank = 1; 
							if (z == 0)
								enemies[z].rank = 2; 
						}
					}
				}
				if (enemies != null && enemies[0].unitType > 1 && enemies[0].unitType < 10) {
					scriptCommands = new int[] { -4, enemies[0].facing, 10, 15 };
					scriptIndex = 8;
					setState(12, 2);
				}
			}
		}
	}

	/**
	 * Integer.MIN_VALUE comes back unchanged because its negation overflows.
	 */
	private int absValue(int n) {
		if (n < 0) n *= -1;
		return n;
	}

	private byte[] loadLevelData() {
		// The buffer is the total of the block sizes in loadSprites; a shorter resource makes
		// readFully throw, and the method then returns null.
		byte[] data = new byte[6671];
		try {
			resourceStream = getClass().getResourceAsStream("/data/0.data");
			new DataInputStream(resourceStream).readFully(data);
			resourceStream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			data = null;
		}
		return data;
	}

	private void loadSprites(int unitType, byte[] data) {
		// byte size of each unit type's block inside the data file
		int[] sizes = {2870, 1, 1, 1, 1, 1, 1, 2068, 1, 1, 1, 1724};
		int length = 0;
		int offset = 0;
		for (int i = 0; i < sizes.length; i++) {
			if (unitType == i) {
				length = sizes[i];
				break;
			}
			offset += sizes[i];
		}
		byte[] block = new byte[length];
		System.arraycopy(data, offset, block, 0, length);
		byte slot = GameData.spriteSlots[unitType];
		DataInputStream stream;
		try {
			stream = new DataInputStream(new ByteArrayInputStream(block));
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
		tileSprites[slot] = null;
		try {
			// Skips a leading int. Each table stores its length as a negated short, followed by
			// rows of shorts: 6 per tile sprite, 4 per box, 4 per frame sprite entry and 2 per
			// offset entry.
			stream.readInt();
			tileSprites[slot] = new short[-stream.readShort()][6];
			for (int i = 0; i < tileSprites[slot].length; i++) {
				for (int k = 0; k < tileSprites[slot][i].length; k++) {
					tileSprites[slot][i][k] = stream.readShort();
				}
			}
			hitBoxes[unitType] = new short[-stream.readShort()][4];
			for (int i = 0; i < hitBoxes[unitType].length; i++) {
				for (int k = 0; k < hitBoxes[unitType][i].length; k++) {
					hitBoxes[unitType][i][k] = stream.readShort();
				}
			}
			bodyBoxes[unitType] = new short[-stream.readShort()][4];
			for (int i = 0; i < bodyBoxes[unitType].length; i++) {
				for (int k = 0; k < bodyBoxes[unitType][i].length; k++) {
					bodyBoxes[unitType][i][k] = stream.readShort();
				}
			}
			frameSprites[unitType] = new short[-stream.readShort()][][];
			for (int i = 0; i < frameSprites[unitType].length; i++) {
				frameSprites[unitType][i] = new short[-stream.readShort()][4];
				for (int k = 0; k < frameSprites[unitType][i].length; k++) {
					for (int m = 0; m < frameSprites[unitType][i][k].length; m++) {
						frameSprites[unitType][i][k][m] = stream.readShort();
					}
				}
			}
			GameData.frameOffsets[unitType] = new short[-stream.readShort()][][];
			for (int i = 0; i < GameData.frameOffsets[unitType].length; i++) {
				GameData.frameOffsets[unitType][i] = new short[-stream.readShort()][2];
				for (int k = 0; k < GameData.frameOffsets[unitType][i].length; k++) {
					for (int m = 0; m < GameData.frameOffsets[unitType][i][k].length; m++) {
						GameData.frameOffsets[unitType][i][k][m] = stream.readShort();
					}
				}
			}
		} catch (IOException ex) {}
	}
	
	/**
	 * True when a's attack box is nonzero in both axes, overlaps b's body span in x, and b.posY
	 * lies inside a's attack y range, borders included. A span of zero width never hits.
	 */
	private boolean canHit(Actor a, Actor b) {
		return a.pathIndex != a.comboCount && b.cooldown != b.tickCount
				&& (a.dirXIndex != 0 || a.comboCount >= b.cooldown && a.pathIndex <= b.tickCount)
				&& (a.dirXIndex != 1 || a.pathIndex <= b.tickCount && a.comboCount >= b.cooldown)
				&& b.posY >= a.targetCount && b.posY <= a.blocked && a.targetCount != a.blocked;
	}
	
	private boolean inBox(int x1, int y1, int x2, int y2, int x, int y) {
		return (x >= x1 && x <= x2 && y >= y1 && y <= y2);
	}
	
	public boolean contains(int n, int[] nums) {
		if (nums == null) return false;
		for (int i = 0; i < nums.length; i++) {
			if (n == nums[i])
				return true;
		}
		return false;
	}
	
	/**
	 * For a stat above 12 the roll is 12 to 20; otherwise it is worldIndex + 1 to 2 * worldIndex +
	 * 1, so 3 to 5 on level 2. It is kept only if higher, after which the hero stats are
	 * recomputed.
	 */
	public void tryUpgrade(int n, int price, int prof, int priceBase) {
		int level = 0;
		if (levelStats[hero.unitType][n] > 12) {
			level = 12 + absValue(random.nextInt()) % 9;
		} else {
			level = worldIndex + 1 + absValue(random.nextInt()) % (worldIndex + 1);	
		}
		if (level > levelStats[hero.unitType][n]) {
			levelStats[hero.unitType][n] = level;
			saveRecord(hero.unitType);
		}
	}
	
	// mode 0 and 2 change the game state, 1 and 3 the sub menu
	private void setState(int state, int mode) {
		// Dropping the pending key keeps a held key from acting in the new state.
		pendingCommand = -1;
		if (mode != 0 && mode != 2) {
			if (mode == 1 || mode == 3) {
				subMode = state;
			}
		} else {
			gameState = state;
		}
		counters[0] = 0;
		counters[1] = 0;
	}

	public void spawnWave() {	
		// Past maxWaves the run ends in state 13.
		if (enemyWave >= maxWaves) {
			setState(13, 0);
			return;
		}		
		enemyWave++;
		spawnRight = 0;
		spawnLeft = 0;
		// Waves grow: wave 1 has 7 enemies with 420 health and 40 hp; wave 4 has 9 with 780 and
		// 70.
		spawnCount = 7 + enemyWave / 2;
		enemies = null;
		enemies = new Actor[spawnRight + spawnLeft + spawnCount];
		int i = 0;
		int k = 0;
		while (k < spawnCount) {
			enemies[i] = new Actor();
			enemies[i].init(11, 0, -1, mapWidth * (absValue(random.nextInt()) % 2), 48 + absValue(random.nextInt()) % 64);
			enemies[i].moveTimer = enemies[i].maxMoveSteps = 300 + enemyWave * 120;
			enemies[i].hp = 30 + enemyWave * 10;
			enemies[i].points = 10;			
			enemies[i].spriteId = 48;
			enemies[i].animKind = 1;
			// flipY points toward the hero and animKind 1 is the walk state; case 14 of
			// updateEnemies uses both to walk the enemy in.
			enemies[i].flipY = enemies[i].posX - hero.posX > 0 ? (byte) 1 : (byte) 0;
			enemies[i].moveLeft = 30;
			k++;
			i++;
		}
	}	

	public boolean allDead() {
		if (enemies == null)
			return true;
		for (int i = 0; i < enemies.length; i++) {
			// An enemy counts as alive only while it is active and still has waitTicks.
			if (enemies[i].waitTicks > 0 && enemies[i].active)
				return false;			
		}
		return true;
	}

	/**
	 * Record 1 holds 12 highScores ints, then 2 rows of 21 levelStats ints, 216 bytes in all. Any
	 * failure leaves the values not yet read as they were.
	 */
	private void loadScores() {
		try {
			scoreStore = RecordStore.openRecordStore("save", true);
			byte[] destinationArray = new byte[scoreStore.getRecordSize(1)];
			destinationArray = scoreStore.getRecord(1);
			ByteArrayInputStream saveManager = new ByteArrayInputStream(destinationArray);
			DataInputStream bayt = new DataInputStream(saveManager);
			for (int i = 0; i < highScores.length; i++) {
				highScores[i] = bayt.readInt();				
			}
			for (int i = 0; i < levelStats.length; i++) {
				for (int k = 0; k < levelStats[i].length; k++) {
					levelStats[i][k] = bayt.readInt();				
				}
			}
			bayt.close();		
			saveManager.close();
		} catch (Exception ex) {
		} finally {
			try {
				scoreStore.closeRecordStore();
			} catch (Exception ex2) {}
		}
	}

	private void initScores() {
		try {
			scoreStore = RecordStore.openRecordStore("save", true);
			// A placeholder record makes sure record ID 1 exists; saveScores then overwrites it.
			if (scoreStore.getNumRecords() <= 0) {
				byte[] recordBuffer = new byte[1];
				recordBuffer[0] = 0;
				scoreStore.addRecord(recordBuffer, 0, recordBuffer.length);
				saveScores();
			}
		} catch (Exception ex) {
		} finally {
			try {
				scoreStore.closeRecordStore();
			} catch (Exception ex2) {}
		}
	}

	private void saveScores() {
		try {
			scoreStore = RecordStore.openRecordStore("save", true);
			ByteArrayOutputStream saveManager = new ByteArrayOutputStream();
			DataOutputStream bayt = new DataOutputStream(saveManager);
			// Writes in the same order loadScores reads; both must change together.
			for (int i = 0; i < highScores.length; i++) {
				bayt.writeInt(highScores[i]);
			}
			for (int i = 0; i < levelStats.length; i++) {
				for (int k = 0; k < levelStats[i].length; k++) {
					bayt.writeInt(levelStats[i][k]);
				}
			}
			byte[] b = saveManager.toByteArray();
			scoreStore.setRecord(1, b, 0, b.length);		
			bayt.close();
			saveManager.close();
		} catch (Exception ex) {
		} finally {
			try {
				scoreStore.closeRecordStore();
			} catch (Exception ex2) {}
		}
	}
	
	/**
	 * Derives the hero's stats from stat row n. With the default row 0: maxHealth 600 + 7*400 =
	 * 3400 before skill and bonus columns, attackPower 7*30 + 40 = 250, and defense 7*3 = 21.
	 * Needs an existing hero and a skill level in column 5 of at least 1.
	 */
	public void saveRecord(int n) {
		maxHealth = levelStats[n][0] + levelStats[n][2] * (n == 0 ? 400 : 300);		
		attackPower = levelStats[n][3] * 30 + (n == 0 ? 40 : 10) + levelStats[n][9] * 5;
		defense = levelStats[n][4] * (n == 0 ? 3 : 5) + levelStats[n][10] * 1;			
		bonusHealth = 0;			
		lives = levelStats[n][6];			
		speedBonus = GameData.skillTable[n][levelStats[n][5] - 1][0];
		defense += GameData.skillTable[n][levelStats[n][5] - 1][1];
		maxHealth += GameData.skillTable[n][levelStats[n][5] - 1][2];		
		speedBonus += levelStats[n][13] * 6;
		defense += levelStats[n][14];
		maxHealth += levelStats[n][15] * 80;
		hero.maxMoveSteps = maxHealth;
		hero.hp = speedBonus + attackPower + bonusHealth;
		hero.damage = defense;
	}
	
	public boolean canAdvance(int n, int k) {
		if (enemies == null) return false;
		short count = GameData.stageData[n][k][0];
		boolean canAdvance = true;
		int limit = 10;
		// True when none of the first count enemies below type 10 still has health of 0 or more;
		// the limit drops to 7 when k equals lastLevel.
		if (k == lastLevel) {
			limit = 7;
		}
		for (int j = 0; j < count; j++) {
			if (enemies[j].unitType < limit && enemies[j].moveTimer >= 0)
				return false;
		}
		return canAdvance;
	}
	
	public boolean clearedBelow(int n) {
		if (enemies == null) return false;
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].unitType < n && enemies[i].waitTicks > 0)
				return false;
		}
		return true;
	}
	
	/**
	 * Mode 0 scores 200 plus the health percent: 75 percent gives 275, rank 8 (limit 290); full
	 * health gives 300, which is below no limit, so rank 9. Other modes score 50 per bonus and 10
	 * per coin: 10 and 20 give 700, rank 1; more than 5300 gives rank 5.
	 */
	public void computeScore(int n) {
		int canEnd;
		if (n == 0) {
			canEnd = 200 + hero.moveTimer * 100 / hero.maxMoveSteps;
			resultRank = timeLimits.length - 1;
			for (int i = 0; i < timeLimits.length; i++) {
				if (canEnd < timeLimits[i]) {
					resultRank = i;
					break;
				}
			}
		} else {
			hero.points = bonusCount * 50 + coinCount * 10;
			canEnd = hero.points;
			resultRank = scoreLimits.length - 1;
			for (int i = 0; i < scoreLimits.length - 1; i++) {
				if (canEnd <= scoreLimits[i]) {
					resultRank = i;
					break;
				}
			}
		}
		lastScore = canEnd;		
	}
	
	public void setActorsFrozen(boolean frozen) {
		if (hero != null) {
			hero.frozen = frozen;
		}
		if (enemies != null) {
			for (int i = 0; i < enemies.length; i++) {
				enemies[i].frozen = frozen;				
			}
		}
	}
	
	// keeps the three best scores of a table as (value, score) pairs
	public void recordScore(int n, int score, int value) {
		int ranking;
		// Finds the first of the three score slots holding less than the new score, so an equal
		// score never pushes an older one out. Score 500 against 800, 300, 100 lands in slot 1 and
		// pushes 300 down to slot 2.
		for (ranking = 0; ranking < 3 && highScores[n + ranking * 2 + 1] >= score; ranking++) {}
		if (ranking == 3) return;
		for (int k = 2; k > ranking; k--) {	
			highScores[n + k * 2] = highScores[n + (k - 1) * 2];
			highScores[n + k * 2 + 1] = highScores[n + (k - 1) * 2 + 1];		
		}
		highScores[n + ranking * 2] = value;
		highScores[n + ranking * 2 + 1] = score;	
	}

	public void spawnBoss() {		
		// Closing script played after level 7; it ends in state 13.
		scriptCommands = new int[] { -3, 10, 17, 15 };
		scriptIndex = 13;
		setState(12, 2);	
	}
	
	private void clampPlayer() {
		if (hero.posX < zoneLeft)
			hero.posX = zoneLeft;
		if (hero.posX > zoneRight)
			hero.posX = zoneRight;
		if (hero.posY < zoneTop)
			hero.posY = zoneTop;
		if (hero.posY > zoneBottom)
			hero.posY = zoneBottom;
	}	
	
	/**
	 * Created on first use by playSound.
	 */
	public void createSound() {
		sound = new Sound(800, 500L);
	}

	public void playSound() {		
		if (sound == null) createSound();	
		if (soundEnabled) {
			int freq = 800;
			// 1000 Hz for hero attack states 8 and 10, otherwise 800 Hz, for 500 ms, and only when
			// sound is enabled.
			if (hero.state == 10 || hero.state == 8)
				freq = 1000;		
			sound.init(freq, 500L);
			sound.play(1);
		}
	}
	
	public byte[] readRecord(byte[] data) {
		byte[] fallback = data;
		try {
			saveStore = RecordStore.openRecordStore("duanxin", true);
			// A new store gets the given bytes as record 1; on any failure the given array comes
			// back unchanged.
			if (saveStore.getNextRecordID() == 1) {
				saveStore.addRecord(data, 0, data.length);
			}
			byte[] record = saveStore.getRecord(1);
			saveStore.closeRecordStore();
			return record;
		} catch (Exception ex) {
			ex.printStackTrace(); 
			return fallback;
		}
	}

	public void writeRecord(byte[] data) {
		try {
			saveStore = RecordStore.openRecordStore("duanxin", true);
			saveStore.setRecord(1, data, 0, data.length);
			saveStore.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace(); 
		}		
	}

	/**
	 * Returns 0 on any failure, including an index past the end of the record.
	 */
	public byte readRecordByte(int index) {
		try {
			saveStore = RecordStore.openRecordStore("duanxin", true);
			byte[] data = saveStore.getRecord(1);
			saveStore.closeRecordStore();
			return data[index];
		} catch (Exception ex) {
			ex.printStackTrace(); 
			return 0;
		}
	}
}
