/*
 * Runs an action game as one state machine keyed by gameState. keyPressed and keyReleased record
 * the held key, tick calls processKey while that key is held and then update, and paint passes the
 * current state's values to the StateListener for drawing. In battle states 8 and 9, update runs a
 * fixed pipeline over the shared player, enemies, effects (projectiles) and hazards (pickups):
 * input, AI, movement, projectiles, exits, collisions, deaths, sprite sorting, then stage
 * bookkeeping. Screen changes go through changeState and updateTransition. Hero progress and top
 * scores persist in one record store, and a one-byte record tracks an SMS purchase that gates
 * stage 1.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import app.sms.SmsListener;

/**
 * Implements SmsListener so that onSmsResult receives the outcome of each message sent by
 * sendPurchaseSms.
 */
public class GameScreen implements SmsListener {
    /**
     * Receives every draw, resource-loading, image-loading and exit call from this class; paint
     * ends each frame with finishFrame and then the dialog overlay.
     */
    public StateListener display;
    /**
     * Two frame counters. Index 0 counts frames since the current state or room began and drives
     * splash, intro, credits, continue and script timing. Index 1 also runs while a dialog is open
     * and clears hitCounter every 100 frames. changeState and updateTransition zero both, and
     * stage-select moves zero index 1.
     */
    public int[] stateTimers = new int[2];
    /**
     * Player for the current MIDI track; loadMusic closes and replaces it, and stopMusic closes it
     * and sets it to null.
     */
    Player musicPlayer;
    public boolean musicOn = true;
    /**
     * Volume step from 0 to 2. loadMusic sets the VolumeControl level to 40 times this value, so
     * step 2 gives level 80. applyVolume treats 0 as music off.
     */
    public int musicVolume = 2;
    VolumeControl volumeControl;
    public int unusedX;
    public int screenWidth;
    public int screenHeight;
    public int halfWidth;
    public int halfHeight;
    public int unusedY;
    public final int kindNone = -1;
    public final int kindZero = 0;
    public final int kindOne = 1;
    public final int kindTwo = 2;
    public final int kindThree = 3;
    public final int kindFour = 4;
    public final int kindFive = 5;
    public final int kindSix = 6;
    public final int kindSeven = 7;
    public final int kindEight = 8;
    public final int kindNine = 9;
    public final int kindTen = 10;
    public final int kindEleven = 11;
    public final int kindTwelve = 12;
    public final int kindThirteen = 13;
    public final int kindFourteen = 14;
    public final int kindFifteen = 15;
    public final int kindSixteen = 16;
    /**
     * Key code currently held, or -1 when none. keyPressed sets it, and keyReleased, changeState,
     * hits taken and the end of a rage sequence clear it. The battle code reads it every frame as
     * continuous input.
     */
    int pendingKeyOld = 0;
    /**
     * One counter per key code 0 to 16. A held key counts up to 20 frames. Every other key is
     * reset to 0 and then counts down to -20, so the sign tells pressed from released and the size
     * gives the duration.
     */
    int[] keyHoldCountsOld = new int[17];
    /**
     * True from keyPressed until keyReleased; tick calls processKey only while this is set.
     */
    boolean hasPendingKeyOld = false;
    /**
     * One-shot gate for processKey. keyPressed sets it and processKey normally clears it on first
     * use, so a held key acts once per press; it stays set only in the cases processKey lists.
     */
    boolean inputEnabledOld = true;
    public final byte codeByte0 = 0;
    public final byte codeByte1 = 1;
    public final byte codeByte2 = 2;
    public final byte codeByte3 = 3;
    public final byte codeByte4 = 4;
    public final byte codeByte5 = 5;
    public final byte codeByte6 = 6;
    public final byte codeByte7 = 7;
    public final byte codeByte8 = 8;
    public final byte codeByte9 = 9;
    public final byte codeByte10 = 10;
    public final byte codeByte11 = 11;
    public final byte codeByte12 = 12;
    public final byte codeByte13 = 13;
    public final byte codeByte14 = 14;
    public final byte codeByte15 = 15;
    public final byte codeByte16 = 16;
    public final byte codeByte17 = 17;
    public final byte codeByte18 = 18;
    public final byte codeByte19 = 19;
    public final byte codeByte20 = 20;
    public final byte codeByte21 = 21;
    public final byte codeByte22 = 22;
    public final byte codeByte23 = 23;
    public final byte codeByte24 = 24;
    public final byte codeByteNone = -1;
    /**
     * Current screen, 0 to 24. paint, processKey and update each switch on it, and it indexes the
     * 25-entry musicTable.
     */
    public int gameState = 0;
    public final byte stateZero = 0;
    public final byte stateOne = 1;
    public final byte stateTwo = 2;
    public final byte stateThree = 3;
    public final byte stateFour = 4;
    /**
     * Page of the main menu state: 0 is the eight-entry list, 1 the volume page, 2 the paged help,
     * 3 a single page, and 4 the rank table that toggles rankMode.
     */
    int subMenuMode = 0;
    public final byte menuZero = 0;
    public final byte menuOne = 1;
    public final byte menuTwo = 2;
    public final byte menuThree = 3;
    public final byte menuFour = 4;
    public final byte menuFive = 5;
    public final byte menuSix = 6;
    public final byte menuSeven = 7;
    public final byte menuEight = 8;
    public final byte menuNine = 9;
    public final byte menuTen = 10;
    public final byte menuEleven = 11;
    public final byte menuTwelve = 12;
    public final byte menuThirteen = 13;
    /**
     * Cursor shared by two menus: 0 to 7 in the main list, 10 to 13 in the pause menu.
     * keyPauseMenu forces it back into 10..13 if it holds a main-menu value.
     */
    int subMenuIndex = 0;
    /**
     * 1 when the help pages were opened from the pause menu, so leaving them returns to the pause
     * menu instead of the main list.
     */
    int helpFromPause = 0;
    /**
     * 1 when the volume page was opened from the pause menu; read the same way as helpFromPause.
     */
    int settingsFromPause = 0;
    /**
     * Help page number from 0 to optionMax, wrapping at both ends.
     */
    public int optionIndex = 0;
    private int optionMax = 3;
    /**
     * One generator for AI states, drops, spawn points, arena choice and room styles; most callers
     * pass nextInt through abs before taking a modulus.
     */
    public Random random = new Random();
    int[][] gridTable;
    /**
     * The hero under control. It is rebuilt on campaign stage entry and survival start; its kind
     * (0 or 1) selects the row of playerStats.
     */
    public Hero player;
    /**
     * Enemies of the current room or survival wave. It is null between rooms, is rebuilt by
     * loadRoom, spawnWave and the world 6 waves, and dead slots are reused for reinforcements.
     */
    public Hero[] enemies;
    /**
     * Up to 20 projectile rows of 14 ints in the newProjectile layout. A row is free when its
     * first value is 0, and the array is created lazily by spawnProjectile.
     */
    public int[][] effects;
    public boolean gotoFlag = false;
    public boolean unusedFlag = false;
    public final byte stageOffset = 0;
    public final byte stageEnd = 1;
    /**
     * For each enemy kind, ten aiState codes. State 0 in updateEnemyAi picks one at random, so
     * repeats act as weights; kind 0's row gives state 2 three draws in ten.
     */
    private byte[][] aiChoices = {{1, 1, 0, 2, 2, 2, 0, 0, 0, 0}, {1, 1, 0, 2, 2, 5, 5, 2, 3, 0},
            {1, 2, 5, 2, 1, 2, 2, 1, 5, 2}, {1, 1, 1, 5, 2, 2, 2, 5, 2, 2}, {1, 5, 2, 2, 2, 5, 2, 1, 1, 2},
            {1, 1, 2, 5, 2, 2, 2, 1, 2, 5}, {1, 1, 1, 5, 2, 2, 2, 2, 2, 5}, {5, 1, 2, 2, 1, 2, 5, 2, 1, 2},
            {2, 5, 1, 2, 1, 2, 2, 2, 5, 1}, {2, 1, 2, 5, 2, 1, 2, 2, 1, 5}, {1, 5, 2, 5, 2, 5, 1, 5, 1, 2},
            {5, 2, 1, 5, 2, 5, 2, 1, 5, 2}};
    /**
     * For each enemy kind and bossStage (0 or 1): horizontal and vertical attack reach, then the
     * walking time for aiState 1 and for aiState 2. Kinds 0 and 1 are the heroes and have empty
     * rows.
     */
    public short[][][] enemyBoxes = {{new short[0], new short[0]}, {new short[0], new short[0]},
            {{53, 15, 25, 15}, {70, 12, 15, 25}}, {{48, 15, 25, 15}, {48, 15, 25, 15}},
            {{40, 13, 25, 15}, {70, 10, 10, 25}}, {{30, 15, 25, 10}, {70, 10, 10, 25}},
            {{80, 60, 25, 20}, {200, 200, 10, 10}}, {{35, 15, 25, 15}, {35, 13, 25, 15}},
            {{45, 10, 20, 15}, {45, 10, 20, 15}}, {{40, 12, 20, 20}, {10, 12, 20, 20}},
            {{80, 10, 15, 25}, {80, 10, 15, 25}}, {{30, 10, 25, 15}, {30, 10, 25, 15}}};
    private boolean musicSetup = true;
    /**
     * State to return to when the pause menu, status screen or shop closes.
     */
    public int pendingStateKey = -1;
    /**
     * Hero index (0 or 1) used for campaign play; the stage-select screen flips it through the
     * repeat toggle in update.
     */
    public int campaignHero = 0;
    public int stageIndex = 0;
    /**
     * Highest campaign stage index; stages run from 0 to 7.
     */
    private int maxStageIndex = 7;
    public int currentMapIndex = 0;
    public int survivalHero = 0;
    /**
     * For each campaign stage, the hero's starting x, y and facing. startStage also uses them as
     * the first continue point.
     */
    private int[][] stageStarts = {{60, 120, 0}, {37, 403, 0}, {33, 336, 0}, {196, 183, 0}, {2053, 399, 1},
            {33, 324, 0}, {300, 96, 0}, {24, 100, 0}};
    /**
     * Values of transitionState: normal play, walking through a room exit, and one value not used
     * by the shown code.
     */
    public byte stateNormal = 0;
    public byte stateFading = 1;
    public byte stateSpecial = 2;
    /**
     * While equal to stateFading, player input and new exits are ignored and the hero is drawn
     * walking; updateStageState returns it to normal when fadeFrames runs out.
     */
    public byte transitionState = stateNormal;
    /**
     * Campaign stage being played, or 0 in survival. It indexes rectTriggers, roomScripts and
     * spawnZones, and it scales the AI attack threshold, drop odds, gear rolls and the combat
     * percentages in applyStats.
     */
    public int currentWorld = 0;
    /**
     * Room number returned by findExit this frame, or -1 when the hero is not leaving.
     */
    public int stageTarget = -1;
    /**
     * Side of the last exit rectangle entered, 1 to 4, taken from the trigger's side code plus
     * one.
     */
    public int triggerKind = -1;
    public boolean refreshFlag = false;
    /**
     * True once the room's enemies are all dead. It opens the exit rectangles in isInsideArea and
     * findExit, and in survival it triggers the next wave.
     */
    public boolean canSwitchStage = false;
    /**
     * For each room of the stage, true while that room still has to be cleared. loadRoom spawns
     * enemies and scripts only while the entry is true.
     */
    public boolean[] stageDone = null;
    /**
     * Index of the stage's last room. Clearing it sets stageCleared, and isRoomCleared only
     * requires kinds below 7 to be dead there.
     */
    public int lastStageIndex = -1;
    /**
     * Enemy slot that stays visible after its death timer ends; startStage sets it to the last
     * listed kind below 7 in the final room.
     */
    public int bossSlot = -1;
    /**
     * Set when the last room is cleared. It kills every remaining enemy each frame and starts the
     * ending script.
     */
    public boolean stageCleared = false;
    public int currentStage = 0;
    /**
     * Camera limits of the room (bounds entries 0 to 3). updateActors clamps the camera to them,
     * setBounds culls props against them, and moveProjectiles removes projectiles 60 px beyond
     * them.
     */
    private int viewMinY = 0;
    private int viewMinX = 0;
    private int viewMaxX = 0;
    private int viewMaxY = 0;
    /**
     * Walkable area of the room (bounds entries 5 to 8). Actors are clamped into it, and enemies
     * count as entered once inside it.
     */
    private int camMinY = 0;
    private int camMinX = 0;
    private int camMaxX = 0;
    private int camMaxY = 0;
    /**
     * Reinforcements left in the room for kind 10 enemies; each such death decrements it and,
     * while it stays positive, respawns that slot.
     */
    private int archersLeft = 0;
    /**
     * Reinforcements left for kind 11 enemies, handled like archersLeft.
     */
    private int swordsmenLeft = 0;
    /**
     * Totals for the stage's result percentages. startStage fills them from the spawn tables and
     * updateDeaths and the flee logic raise the kill counters.
     */
    public int totalSoldiers = 0;
    public int totalGenerals = 0;
    public int soldierKills = 0;
    public int generalKills = 0;
    /**
     * Shop row being bought; copied from levelSelect when the purchase is confirmed.
     */
    private int shopItem = 0;
    /**
     * Shop cursor from 0 to stageMax, wrapping at both ends.
     */
    private int levelSelect = 0;
    private int stageMax = 3;
    /**
     * Action codes that count as attacking: combo hits, rage hits and the special. Hit checks and
     * facing locks test membership with contains.
     */
    private int[] attackActions = {9, 10, 11, 12, 13, 14, 15, 16};
    private InputStream resourceStream = null;
    /**
     * Two map layers, each a grid of tile indices in row-major order; layer 1 is scanned for props
     * by loadProps.
     */
    public byte[][][] mapTiles = null;
    /**
     * For each layer, a table of four bytes per tile index. loadProps reads entries 1 and 2 to
     * match animTable and entry 3 to choose the anchor edge.
     */
    public byte[][][] mapTileIds = null;
    /**
     * Seven header bytes per layer: entries 0 and 1 are the origin in tiles, 2 the column count, 3
     * the row count, and 6 the number of tile-id rows.
     */
    public byte[][] mapHeaders = new byte[2][7];
    /**
     * Map size in pixels: the first two bytes of the map chunk (tiles) times 24.
     */
    public int mapPixelWidth = 0;
    public int mapPixelHeight = 0;
    /**
     * Row of animTable used by loadProps when it is called while gameState is 3 (campaign stage
     * select); stageSpriteIndex is used from any other state, which is the survival start.
     */
    public byte[] menuSpriteIndex = {0, 1, 0, 1, 0, 2, 0, 1};
    public byte[] stageSpriteIndex = {0, 1, 2};
    /**
     * Screen offset added to world coordinates, so the left edge of the view sits at world x equal
     * to -cameraX.
     */
    public int cameraX = 0;
    public int cameraY = 0;
    /**
     * Position of the map screen's view, drawn at 1/6 scale and kept 24 px from the screen edges.
     */
    public int mapOffsetX = 0;
    public int mapOffsetY = 0;
    /**
     * Frames left in the exit walk; updateStageState counts it down from frameCounter.
     */
    public int fadeFrames = 0;
    /**
     * Length of the exit walk in frames; the walk also uses it to pick animation frames.
     */
    private int frameCounter = 16;
    /**
     * Per-frame step of the exit walk, dashDistance / frameCounter = 6 px on the exit's axis.
     * updateStageState multiplies it by the remaining frames to get shakeX and shakeY.
     */
    private int dashX = 0;
    private int dashY = 0;
    private int shakeX = 0;
    private int shakeY = 0;
    /**
     * Distance in pixels that checkExit moves the hero through an exit.
     */
    private int dashDistance = 96;
    /**
     * Action codes checked by projectileHits; a target in any of these actions is not hit.
     */
    int[] bossIds = {8, 6, 5};
    /**
     * Direction of the last menu cursor step (1 or -1) while moveCooldown runs, then 0; passed to
     * drawing through the shared fields.
     */
    public int scrollDir = 0;
    /**
     * Frames before a menu cursor can move again; it is set to scrollFrames on each step and
     * counted down in update.
     */
    public int moveCooldown = 0;
    public int scrollFrames = 7;
    /**
     * Pending two-value toggle: 1 or -1, or 0 when idle. update flips the option at repeatDelay 5
     * for -1 and at 1 for +1, so with 7 frames a -1 press flips after 2 frames and a +1 press
     * after 6.
     */
    public int repeatDirection = 0;
    public int repeatDelay = 0;
    public int repeatFrames = 7;
    /**
     * Screen staged by changeState kind 0; updateTransition applies it.
     */
    public int pendingState = -1;
    public int pendingSubState = -1;
    /**
     * While positive, changeState ignores new requests and processKey ignores keys.
     */
    public int transitionTimer = 0;
    public int stepIndex = 0;
    public boolean stepping = false;
    public boolean experienceHidden = false;
    public int transitionKind = -1;
    final byte sel0 = 0;
    final byte sel1 = 1;
    final byte sel2 = 2;
    final byte sel3 = 3;
    final byte sel4 = 4;
    final byte sel5 = 5;
    final byte sel6 = 6;
    final byte sel7 = 7;
    final byte sel8 = 8;
    final byte sel9 = 9;
    final byte sel10 = 10;
    final byte sel11 = 11;
    final byte sel12 = 12;
    final byte sel13 = 13;
    final byte sel14 = 14;
    final byte sel15 = 15;
    final byte sel16 = 16;
    final byte sel17 = 17;
    final byte keyUnused = 18;
    final byte keyUnused2 = 19;
    /**
     * Resource ids that update loads one per frame during the intro; its length is also the
     * progress total passed to drawIntro.
     */
    private int[] introSeq = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 16, 10, 11, 12, 13, 14, 15, 18};
    public int stageSelection = 0;
    public int fixedTwo = 2;
    public int lastHoverIndex = -1;
    /**
     * Frame numbers played by projectile type 7. moveProjectiles indexes it by elapsed life and
     * subtracts 6, so the first frame drawn is 21 - 6 = 15.
     */
    public byte[] waveTable = {21, 21, 22, 22, 21, 21, 22, 22, 21, 21, 22, 22, 21, 21, 22, 22, 21, 22, 21, 22, 23, 23,
            24, 24, 25, 25, 26, 26, 27, 27, 28, 28, 29, 29};
    /**
     * Survival wave number. spawnWave raises it and scales enemy counts and strength from it.
     */
    public int waveNumber = 0;
    /**
     * Wave count at which survival ends and the credits state is staged.
     */
    public int maxAttempts = 99999;
    public int bossCount = 0;
    public int enemyCountA = 0;
    public int enemyCountB = 0;
    /**
     * Per frame set, six shorts per sprite frame read by readSprite; spawnProjectile takes hit
     * ranges from entries 3 and 4.
     */
    public short[][][] spriteFrames = new short[7][][];
    public short[][][][] spriteGroups = new short[12][][][];
    public short[][][] spriteSizes = new short[12][][];
    /**
     * For each actor kind, per-frame body rectangles (left, top, right, bottom offsets);
     * spriteSizes holds the matching attack rectangles. Both are read by updateHitboxes.
     */
    public short[][][] spriteRects = new short[12][][];
    public int menuChoice = 0;
    /**
     * Three (value, score) pairs from offset 0 for the campaign and three from offset 6 for
     * survival, best first, filled by addHighScore.
     */
    public int[] topScores = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public int resultScore = 0;
    /**
     * Per hero, 21 saved ints. Entry 0 is base hp and 1 is money. Entries 2 to 5 are the upgrade
     * levels of hp, attack, crit and rank. Entry 6 on hero 0 unlocks survival, 7 is the gear
     * index, 9 and 10 are pickup counts, 11 is the highest unlocked stage, 12 is collectibles up
     * to 20, 13 to 15 are gear levels, and 17 to 20 hold money deposited towards the next level of
     * entries 2 to 5.
     */
    public int[][] playerStats = {{600, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0},
            {500, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0}};
    /**
     * Fresh values copied into playerStats by the reset confirmation.
     */
    public int[][] defaultPlayerStats = {{600, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0},
            {500, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0}};
    public int purchaseLevel = 1;
    public int buyCost = 0;
    /**
     * Highest shop level for each of the four shop rows; a purchase is offered only while the next
     * level stays within it.
     */
    public byte[] ammoTable = {10, 10, 10, 4};
    public int spawnAmount = 0;
    public int playerMaxHp = 0;
    /**
     * Rage gauge capped at rageMax. It rises with low hp, hits given and hits taken. Key 13 spends
     * a full gauge on the special sequence, and action 16 empties it.
     */
    public int rageMeter = 0;
    public int rageMax = 1000;
    public int levelAttack = 0;
    public int playerCrit = 0;
    public int abilityBonus = 0;
    public int itemAmount = 0;
    public int playerAttack = 0;
    public int money = 0;
    /**
     * Cap on money earned in a campaign stage.
     */
    public static int moneyCap = 9999;
    /**
     * Heights of the top and bottom bars; the camera centres the hero within the screen height
     * minus both.
     */
    public int topBarHeight = 48;
    public int bottomBarHeight = 48;
    public int[] spawnIndices = {9, 10, 11, 12};
    public int[] tileIndices = {13, 14, 15, 16};
    /**
     * 0 for a campaign result, 1 for a survival result; selects the branch in keyResult.
     */
    public int resultKind = 0;
    public int resultRank = 0;
    /**
     * Campaign rank limits for the sum of three percentages (at most 300). The rank is the index
     * of the first limit above the score, so 200 gets rank 4 (below 210), and 300 or more keeps
     * rank 9.
     */
    public short[] scoreThresholds = {149, 150, 170, 190, 210, 230, 250, 270, 290, 300};
    /**
     * Survival rank limits for points. The loop stops before the last entry, so 1200 points gives
     * rank 2 (below 2000) and anything from 5300 up gives rank 5.
     */
    public short[] goldThresholds = {450, 1100, 2000, 3500, 5300, 7000};
    /**
     * Short hit-stop counter, -1 when idle. checkCollisions is skipped while it is above 4; heavy
     * hits run it to 2 frames and clears run it to 30.
     */
    public int bossTimer = -1;
    public int bossTimerMax = 2;
    /**
     * Counts up from 0 after the frames that set it in updateActors, -1 when idle; read by
     * drawing.
     */
    public int flashTimer = -1;
    /**
     * Status screen tab: 0 for upgrades, 1 for item information.
     */
    public int menuTab = 0;
    public int fastSpeed = 1;
    public int scrollStep = 0;
    /**
     * Rows per status tab; scrollStep wraps within the current tab's count.
     */
    public int[] menuCounts = {4, 6};
    public boolean tutorialActive = false;
    /**
     * For each survival arena, and for world 6 at index 3, two side rectangles {x, y, width,
     * height}. A spawn point is x plus a random offset below the width, and likewise for y.
     */
    public short[][][] spawnRects = {{{-37, 97, 1, 69}, {349, 97, 1, 69}}, {{-37, 121, 1, 69}, {349, 121, 1, 69}},
            {{-37, 73, 1, 93}, {349, 73, 1, 93}}, {{-10, 105, 1, 60}, {610, 97, 1, 60}}};
    /**
     * Reinforcement entry zones {x, y, width, height}, chosen through GameData.spawnZones. A zone
     * one pixel wide makes the enemy walk in horizontally; one pixel high makes it walk in
     * vertically.
     */
    public short[][] exitRects = {{0, 0, 0, 0}, {624, 312, 48, 1}, {960, 240, 48, 1}, {840, 132, 1, 24},
            {1164, 0, 48, 1}, {1212, 312, 48, 1}, {1212, 240, 48, 1}, {1656, 289, 1, 21}, {2004, 96, 48, 1},
            {2136, 201, 1, 48}, {1608, 265, 1, 45}, {384, 360, 1, 48}, {660, 240, 48, 1}, {528, 108, 1, 48},
            {888, 312, 48, 1}, {888, 240, 48, 1}, {1128, 552, 48, 1}, {1128, 480, 48, 1}, {840, 792, 48, 1},
            {840, 720, 48, 1}, {432, 792, 1, 48}, {480, 792, 1, 48}, {207, 624, 48, 1}, {202, 1032, 24, 1},
            {-24, 684, 1, 48}, {480, 349, 1, 48}, {913, 552, 45, 1}, {877, 240, 48, 1}, {1368, 529, 1, 21},
            {876, 312, 48, 1}, {1368, 103, 1, 48}, {1320, 103, 1, 48}, {1662, 312, 36, 1}, {1320, 510, 1, 36},
            {1662, 240, 36, 1}, {504, 120, 1, 48}, {744, 0, 48, 1}, {984, 145, 1, 45}, {936, 145, 1, 45},
            {1416, 154, 1, 48}, {1368, 156, 1, 48}, {1944, 192, 1, 21}, {2424, 252, 1, 24}, {1896, 193, 1, 45},
            {2041, 144, 45, 1}, {1608, 349, 1, 48}, {1452, 552, 48, 1}, {1128, 336, 1, 48}, {1177, 312, 45, 1},
            {841, 312, 45, 1}, {1176, 336, 1, 48}, {672, 373, 1, 48}, {1452, 480, 48, 1}, {792, 565, 1, 48},
            {504, 552, 48, 1}, {504, 480, 48, 1}, {840, 564, 1, 48}, {409, 720, 45, 1}, {454, 537, 48, 1},
            {853, 478, 48, 1}, {1258, 240, 48, 1}, {1473, 85, 1, 72}, {1263, 252, 48, 1}, {1440, 85, 1, 72},
            {1848, 99, 1, 60}, {-24, 97, 1, 69}, {624, 97, 1, 69}, {372, 312, 48, 1}, {840, 348, 1, 48},
            {637, 552, 48, 1}, {1104, 552, 96, 1}, {1008, 546, 1, 48}, {1092, 792, 48, 1}, {1369, 792, 45, 1},
            {1087, 718, 48, 1}, {1368, 849, 1, 48}, {1320, 849, 1, 48}, {1381, 717, 48, 1}};
    /**
     * Survival arena 0 to 2; selects the spawnRects row for each wave.
     */
    public byte stageVariant = -1;
    public int rankMode = 0;
    public int unusedEl = 1;
    public boolean unusedZ = true;
    /**
     * Track number for each gameState, or -1 for silence; files are loaded as /data/<track>.mid.
     */
    public byte[] musicTable = {-1, -1, 0, 0, 0, 0, -1, -1, 1, 2, -1, -1, -1, 4, -1, 3, -1, -1, -1, -1, -1, -1, -1, 0,
            -1};
    public int currentTrack = -1;
    /**
     * Script id for GameData.scripts and scriptTriggers, or -1; update starts its cutscene when
     * the trigger condition holds.
     */
    public int stageScript = -1;
    public int stageScriptTarget = -1;
    /**
     * Position of stageScript within the room's roomScripts list; the next entry becomes
     * stageScriptTarget.
     */
    public int stageScriptStep = -1;
    /**
     * While true, actors are frozen, enemy AI is skipped, and keys in battle only advance script
     * lines.
     */
    public boolean cutsceneActive = false;
    public int scriptStage = -1;
    public int scriptPhase = -1;
    public int scriptTimer = -1;
    /**
     * Stage-end progress: 0 while playing, 1 once the ending script has started, 2 once results
     * are due.
     */
    public int endingFlag = 0;
    public int endingPhase = 0;
    /**
     * Set when a script fires from an hp trigger or a stage clear; every enemy then turns to flee,
     * is credited as a kill and blinks out.
     */
    public boolean cutsceneTriggered = false;
    /**
     * In world 6, the wave currently fought, 0 to 5, with 5 being the boss wave. Continuing from
     * death steps it back one wave.
     */
    public int rescueCount = 0;
    public boolean bossReady = true;
    /**
     * While set, updateActors keeps the hero's hp and attackPower at maxHp every frame.
     */
    public boolean fullHeal = false;
    /**
     * Per world and room, the exit rectangles: entry 2 is the side code (0 left, 1 top, 2 right, 3
     * bottom), entries 3 to 6 are left, top, right and bottom, and entry 7 is the destination
     * room. Each world's last room has no exits.
     */
    public short[][][][] rectTriggers = {{{{228, 130, 2, 234, 72, 264, 192, 1}},
            {{0, 0, 0, 264, 72, 294, 192, 0}, {648, 192, 3, 600, 186, 696, 240, 2}},
            {{0, 0, 1, 600, 240, 696, 294, 1}, {984, 286, 1, 936, 240, 1032, 294, 3}},
            {{0, 0, 3, 936, 186, 1032, 240, 2}, {1236, 192, 3, 1200, 186, 1272, 240, 4}},
            {{0, 0, 1, 1200, 240, 1272, 294, 3}, {1584, 298, 2, 1560, 264, 1632, 312, 5}}, new short[0][]},
            {{{324, 384, 2, 330, 336, 360, 432, 1}},
            {{0, 0, 0, 360, 336, 390, 432, 0}, {684, 312, 1, 648, 240, 720, 342, 2}},
            {{0, 0, 3, 648, 186, 720, 240, 1}, {912, 192, 3, 864, 186, 960, 240, 3}},
            {{0, 0, 1, 864, 240, 960, 342, 2}, {1152, 441, 3, 1104, 450, 1200, 480, 4}},
            {{0, 0, 1, 1104, 480, 1200, 534, 3}, {864, 666, 3, 816, 642, 912, 720, 5}},
            {{0, 0, 1, 816, 720, 912, 774, 4}, {492, 826, 0, 456, 768, 486, 888, 6}}, new short[0][]},
            {{{420, 360, 2, 426, 336, 456, 408, 1}},
            {{0, 0, 0, 456, 336, 486, 408, 0}, {900, 294, 1, 864, 240, 936, 318, 4},
            {936, 432, 3, 912, 426, 960, 480, 2}},
            {{936, 528, 1, 912, 480, 960, 534, 1}, {0, 0, 3, 1152, 666, 1224, 720, 3},
            {1297, 528, 2, 1242, 504, 1344, 552, 6}}, {{1188, 766, 1, 1152, 720, 1224, 774, 2}},
            {{900, 192, 3, 864, 186, 936, 240, 1}, {1308, 120, 2, 1314, 96, 1344, 168, 5}},
            {{1380, 120, 0, 1344, 96, 1374, 168, 4}, {1681, 192, 3, 1656, 186, 1704, 240, 6}}, new short[0][]},
            {{{445, 144, 2, 450, 96, 480, 192, 1}},
            {{0, 0, 0, 480, 96, 510, 192, 0}, {924, 166, 2, 930, 144, 960, 192, 2}},
            {{0, 0, 0, 960, 144, 990, 192, 1}, {1354, 180, 2, 1362, 144, 1392, 216, 3}},
            {{0, 0, 0, 1392, 144, 1422, 216, 2}, {1872, 211, 2, 1842, 192, 1920, 240, 4}}, new short[0][]},
            {{{1666, 372, 0, 1632, 336, 1662, 408, 1}},
            {{0, 0, 2, 1602, 336, 1632, 408, 0}, {1476, 424, 3, 1440, 402, 1512, 480, 4},
            {1200, 288, 1, 1176, 240, 1224, 294, 2}, {1185, 358, 0, 1152, 312, 1182, 408, 3}},
            {{1200, 201, 3, 1176, 204, 1224, 240, 1}, {864, 201, 3, 840, 204, 888, 240, 3}},
            {{1117, 360, 2, 1122, 312, 1152, 408, 1}, {864, 300, 1, 840, 240, 888, 318, 2},
            {730, 394, 0, 696, 360, 726, 432, 5}},
            {{1476, 541, 1, 1440, 480, 1512, 558, 1}, {850, 589, 0, 816, 552, 846, 624, 6}},
            {{658, 396, 2, 666, 360, 696, 432, 3}, {528, 433, 3, 480, 426, 576, 480, 6}},
            {{528, 528, 1, 480, 480, 576, 534, 5}, {777, 588, 2, 786, 552, 816, 624, 4},
            {432, 673, 3, 408, 666, 456, 720, 7}}, new short[0][]},
            {{{480, 420, 3, 432, 378, 528, 480, 1}},
            {{0, 0, 1, 432, 480, 528, 510, 0}, {876, 517, 1, 840, 480, 910, 510, 2}},
            {{0, 0, 3, 840, 450, 910, 480, 1}, {1284, 336, 1, 1248, 240, 1320, 390, 3}},
            {{0, 0, 3, 1248, 162, 1320, 240, 2}, {1428, 120, 2, 1434, 72, 1464, 168, 4}}, new short[0][]},
            {new short[0][]},
            {{{396, 192, 3, 360, 162, 432, 240, 1}},
            {{0, 0, 1, 360, 240, 432, 318, 0}, {660, 432, 3, 624, 402, 696, 480, 3},
            {777, 360, 2, 786, 336, 816, 408, 2}},
            {{852, 372, 0, 816, 336, 846, 408, 1}, {1158, 445, 3, 1080, 450, 1224, 480, 4}},
            {{660, 528, 1, 624, 480, 696, 534, 1}, {948, 562, 2, 954, 528, 984, 624, 4}},
            {{1152, 516, 1, 1080, 480, 1224, 510, 2}, {1017, 564, 0, 984, 528, 1014, 624, 3},
            {1110, 673, 3, 1080, 666, 1152, 720, 5}, {1392, 658, 3, 1368, 666, 1440, 720, 6}},
            {{1110, 766, 1, 1080, 720, 1152, 798, 4}, {1306, 879, 2, 1314, 840, 1344, 912, 6}}, new short[0][]}};
    /**
     * True from the first frame a dialog is up until it is dismissed; update stops early while it
     * is set.
     */
    public boolean dialogShown = false;
    /**
     * True while the rage special sequence from heroAnims plays. It restricts input to turning,
     * switches melee into the special hit reactions and blocks damage to the hero.
     */
    public boolean cutsceneFreeze = false;
    /**
     * For each hero, the sequence of actions of the rage special. Entry 0 starts it, and
     * updateActors moves to the next entry once the hero reaches frame 1 of the current one.
     */
    public byte[][] heroAnims = {{16, 13, 14, 14, 14, 14, 15}, {16, 14, 13, 14, 13, 14, 15}};
    public int cutsceneFrame = 0;
    public int totalKills = 0;
    public int[] resultValues = null;
    /**
     * Dialog id shown over the screen, or -1. dialogArg is its number argument, often packed as
     * count plus 1000 times a bonus.
     */
    public int pendingDialog = -1;
    public int dialogArg = 0;
    public int dialogTimer = 0;
    /**
     * Eleven tutorial dialog ids for the current stage. An entry becomes -1 once its dialog is
     * dismissed; tutorialActive stays true while any entry is still pending.
     */
    public byte[] tutorialDialogs = null;
    public int pendingTutorial = -1;
    /**
     * 0 normally, 1 after a boss has been pushed into its low-hp phase; it selects the enemyBoxes
     * row and the boss attack choices.
     */
    public int bossStage = 0;
    /**
     * Hits taken since the last reset; the third hit within a 100-frame window knocks the hero
     * down.
     */
    public int hitCounter = 0;
    /**
     * True when every enemy of the room is kind 10 or above; isRoomCleared then requires all of
     * them to be dead.
     */
    public boolean onlySoldiers = false;
    /**
     * Campaign damage percentages set by applyStats: attackBonus scales hits dealt and
     * defenseBonus scales hits taken.
     */
    public int attackBonus = 100;
    public int defenseBonus = 100;
    /**
     * Room and position restored by the continue option, updated each time the hero leaves a room
     * through an exit.
     */
    public int continueRoom = 0;
    public int continueX = 0;
    public int continueY = 0;
    /**
     * True when the room holds a kind below 7; battle music then plays the next track number.
     */
    public boolean roomHasBoss = false;
    public int bossCounter = 0;
    public boolean bossWaveStarted = false;
    public boolean bossPhaseDone = false;
    /**
     * Frame count at which the credits end; creditsSpeed adds up to maxCreditsSpeed extra frames
     * per frame while key 4 is held.
     */
    public int creditsLength = 1950;
    public int creditsSpeed = 0;
    public int maxCreditsSpeed = 30;
    /**
     * Hint shown in the pause menu, cycling 0 to maxHintIndex each time the pause menu opens.
     */
    public int hintIndex = -1;
    public int maxHintIndex = 8;
    /**
     * Hero money when survival started; restored on pause and on death, so survival earnings from
     * kills are not kept.
     */
    public int savedMoney = 0;
    public boolean sparkleActive = false;
    public int sparkleTimer = 0;
    public int sparkleKind = 0;
    public int sparkleX = 0;
    public int sparkleY = 0;
    /**
     * Byte lengths of the twelve sprite chunks stored back to back in /data/0.data; they add up to
     * 55950. Chunk 2, for example, starts at 9310 + 6706 = 16016.
     */
    private int[] spriteChunkSizes = {9310, 6706, 3654, 4078, 4504, 4412, 4310, 4458, 3660, 4730, 3100, 3028};
    /**
     * Byte lengths of the eight prop-rectangle chunks in /data/1.data; they add up to 1976.
     */
    private int[] propChunkSizes = {726, 78, 366, 86, 374, 166, 38, 142};
    /**
     * Byte lengths of the eleven map chunks in /data/2.data; they add up to 39736. Chunks 0 to 7
     * are campaign stages and 8 to 10 are the survival arenas.
     */
    private int[] mapSizes = {4124, 4632, 6516, 3406, 7348, 4692, 798, 6708, 510, 532, 470};
    private String[] resourcePaths = {"/data/0.data", "/data/1.data", "/data/2.data"};
    private int[] dataSizes = {55950, 1976, 39736};
    /**
     * Map cell size in pixels, used for map dimensions, prop placement and the map screen margins.
     */
    int tileWidth = 24;
    int tileHeight = 24;
    /**
     * True once hp, attack and crit are at level 10 and rank is at least 4; recomputed on the
     * status screen and at stage start.
     */
    public boolean allItemsOwned = false;
    /**
     * Per-room random bytes from 40 to 44, re-rolled by loadRoom and the survival start; read by
     * drawing.
     */
    public byte[][] randomStyles = new byte[2][8];
    public int animCounter = -1;
    /**
     * State that keyPause returns to.
     */
    public int returnState = -1;
    public SmsSender smsSender;
    /**
     * Progress of the purchase message: 1 while sending, 2 after a failure, 3 once both sends
     * succeeded.
     */
    public byte smsStage = 0;
    public final byte smsZero = 0;
    public final byte smsOne = 1;
    public final byte smsTwo = 2;
    /**
     * Page of the purchase screen: 0 is the offer, 1 waits on a send, 2 asks for another send.
     */
    public int menuStage = -1;
    /**
     * State to return to when the purchase screen closes.
     */
    public int levelIndex = -1;
    public final int maxLevelIndex = 2;
    /**
     * Once true, stage 1 loads without checking the purchase record again.
     */
    boolean confirmFlag = false;
    /**
     * Number of successful purchase sends, persisted in its own one-byte record; at 2 or more,
     * stage 1 is open.
     */
    public byte saveFlag = 0;
    /**
     * Money moved per frame while the upgrade key is held on the status screen; it grows by one
     * each frame up to 100 and resets to 1 when another key is pressed.
     */
    int pressHoldFrames = 1;
    int[] sfxIds = {5, 6, 4};
    private final byte keyNone = 0;
    private final byte keyFire = 1;
    private final byte keyTwo = 2;
    private final byte keyThree = 3;
    private final byte keyFour = 4;
    private final byte keyFive = 5;
    private final byte keyLeft = 6;
    private final byte keyRight = 7;
    private final byte keyUp = 8;
    private final byte keyDown = 9;
    private final byte keyA = 10;
    private final byte keyB = 12;
    private final byte keyC = 13;
    private final byte keyD = 14;
    private final byte keyE = 15;
    private final byte keySixteen = 16;
    /**
     * One row per sprite drawn this frame (player, visible enemies, projectiles, pickups) in
     * setSprite's layout, sorted by y.
     */
    public int[][] sortedSprites = null;
    /**
     * Prop sets, each a list of {tile id byte 1, tile id byte 2, sheet, frame, anchor mode}.
     * loadProps matches map tiles on the first two values and places the prop from the rest.
     */
    public byte[][][] animTable = {{{1, 35, 1, 0, 0}, {1, 74, 1, 1, 0}, {1, 27, 1, 2, 0}, {1, 28, 1, 3, 0},
            {1, 73, 1, 4, 0}, {1, 72, 1, 5, 1}, {1, 37, 1, 6, 1}, {1, 47, 1, 7, 1}, {1, 45, 1, 8, 1},
            {1, 44, 1, 17, 1}, {1, 43, 1, 18, 1}, {1, 49, 1, 9, 0}, {1, 50, 1, 11, 1}, {1, 51, 1, 12, 1}},
            {{1, 56, 1, 0, 0}, {1, 57, 1, 1, 0}, {1, 23, 1, 2, 0}, {1, 24, 1, 3, 0}, {1, 66, 1, 4, 0},
            {1, 65, 1, 5, 1}, {1, 63, 1, 6, 1}, {1, 49, 1, 7, 1}, {1, 47, 1, 8, 1}, {1, 46, 1, 17, 1},
            {1, 45, 1, 18, 1}, {1, 51, 1, 9, 0}, {1, 52, 1, 11, 1}},
            {{1, 10, 1, 13, 1}, {1, 18, 1, 14, 0}, {1, 11, 1, 15, 0}}};
    public byte[][] animCurrent = null;
    /**
     * 300 prop rows {state, frame, x, y, anchor, width, height}; -1 in the first value marks a
     * free row.
     */
    public int[][] drawQueue = null;
    /**
     * Rows of drawQueue with a positive first value, shared rather than copied; null when none or
     * all are visible.
     */
    public int[][] visibleEntries = null;
    /**
     * Horizontal sign per facing. Positions move by minus the sign times the speed, so facing 0
     * moves right and facing 1 moves left.
     */
    byte[] dirSigns = {-1, 1};
    /**
     * Up to 20 pickup rows {type, x, y, half-width, half-height, contents, life}, created lazily
     * by spawnItem; type 0 is a free row.
     */
    private int[][] hazards = null;
    private RecordStore saveStore;
    String phoneNumber = "";
    String smsText = "";

    /**
     * Unpacks all sprite chunks before the prop rectangles, because readSprite fills
     * GameData.frameAnchors, which must be allocated first. The screen size is set last.
     */
    public GameScreen(StateListener display) {
        initSms();
        gameState = 0;
        byte[] spriteData = readSpriteData();
        GameData.frameAnchors = new short[12][][][];
        for (int i = 0; i < 12; i++) {
            readSprite(i, spriteData);
        }
        byte[] propData = readPropData();
        GameData.propRects = new short[8][][];
        for (int i = 0; i < GameData.propRects.length; i++) {
            GameData.propRects[i] = readPropRects(i, propData);
        }
        this.display = display;
        initScreen();
    }

    public void initSms() {
        try {
            smsSender = new SmsSender(this);
            smsSender.open("sms://");
        } catch (ClassNotFoundException e) {
        }
    }

    /**
     * Reads the purchase count from the first record of its own store, creating that record as 0
     * on first use, and closes the store afterwards.
     */
    public void loadPurchaseFlag() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("fufeisanguo1", true);
            byte[] data = {0};
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                data = store.getRecord(1);
            }
            saveFlag = data[0];
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            try {
                store.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes saveFlag back as a one-byte record 1, adding the record if the store is empty.
     */
    public void savePurchaseFlag() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("fufeisanguo1", true);
            byte[] data = {saveFlag};
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            try {
                store.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A held key is passed to processKey on every tick, but inputEnabledOld limits most screens to
     * one action per press; update then runs once per tick whatever the input.
     */
    public void tick() {
        if (hasPendingKeyOld) {
            processKey();
        }
        update();
    }

    /**
     * Draws the current screen; states without a case draw nothing. The dialog is drawn after
     * finishFrame, so it sits on top whatever the state.
     */
    public void paint() {
        switch (gameState) {
            case -1:
                idle();
                break;
            case 0:
                paintSplash();
                break;
            case 1:
                paintIntro();
                break;
            case 3:
                paintStageSelect();
                break;
            case 4:
                paintHeroSelect();
                break;
            case 5:
                paintMainMenu();
                break;
            case 7:
                paintPause();
                break;
            case 8:
                paintBattle();
                break;
            case 9:
                paintSurvival();
                break;
            case 10:
                paintPauseMenu();
                break;
            case 11:
                paintStatus();
                break;
            case 12:
                paintShop();
                break;
            case 13:
                paintCredits();
                break;
            case 14:
                paintEnd();
                break;
            case 15:
                paintContinue();
                break;
            case 16:
                paintResult();
                break;
            case 17:
                paintSoundPrompt();
                break;
            case 18:
                paintNotice();
                break;
            case 19:
                paintResetConfirm();
                break;
            case 21:
                paintExitConfirm();
                break;
            case 22:
                paintMap();
                break;
            case 23:
                paintPressStart();
                break;
            case 24:
                paintPurchase();
                break;
            default:
                break;
        }
        display.finishFrame();
        display.drawDialog(pendingDialog, dialogArg);
    }

    public void paintPressStart() {
        display.drawPressStart();
    }

    public void paintPause() {
        display.drawPause(stageIndex);
    }

    public void paintEnd() {
        display.drawEnd();
    }

    public void paintMap() {
        display.drawMap(currentWorld, currentStage);
    }

    public void paintSoundPrompt() {
        display.drawSoundPrompt(menuChoice);
    }

    public void paintNotice() {
        display.drawNotice(menuChoice);
    }

    public void paintResetConfirm() {
        display.drawResetConfirm(menuChoice);
    }

    public void paintExitConfirm() {
        display.drawExitConfirm(menuChoice);
    }

    public void paintSplash() {
        display.drawSplash(0);
    }

    public void paintMainMenu() {
        display.drawMainMenu(subMenuMode, subMenuIndex);
    }

    /**
     * Passes the number of intro resources so the intro can draw progress against stateTimers.
     */
    public void paintIntro() {
        display.drawIntro(introSeq.length);
    }

    public void paintBattle() {
        display.drawBattle(sortedSprites);
    }

    public void paintSurvival() {
        display.drawSurvival(sortedSprites);
    }

    public void paintShop() {
        display.drawShop(levelSelect);
    }

    public void paintContinue() {
        display.drawContinue(menuChoice);
    }

    private void paintResult() {
        display.drawResult(resultKind, resultRank);
    }

    private void paintCredits() {
        display.drawCredits();
    }

    public void paintStageSelect() {
        display.drawStageSelect(stageIndex);
    }

    public void paintHeroSelect() {
        display.drawHeroSelect(survivalHero);
    }

    public void paintPauseMenu() {
        display.drawPauseMenu(subMenuIndex);
    }

    public void paintStatus() {
        display.drawStatus(menuTab, scrollStep);
    }

    public void idle() {}

    /**
     * Handles the held key for the current screen. It is skipped while inputEnabledOld is false or
     * a transition is counting.
     */
    public void processKey() {
        if (inputEnabledOld && transitionTimer <= 0) {
            // Clears the gate so the key acts once. It stays set only on the map screen and for
            // key 4 on the upgrade tab with no dialog, where holding keeps scrolling or depositing
            // money on every tick.
            inputEnabledOld = gameState == 22
                    || gameState == 11 && menuTab == 0 && pendingKeyOld == 4 && pendingDialog < 0;
            if (pendingDialog >= 0) {
                if (inputEnabledOld && gameState != 22) {
                    pendingKeyOld = -1;
                    return;
                }
                // While a dialog is up, only key 4 acts. It closes the dialog once it has shown
                // for at least five frames, and marks the tutorial entry done with -1 so it is
                // never shown again.
                if (pendingKeyOld == 4) {
                    pendingKeyOld = -1;
                    if (dialogTimer < 5) {
                        return;
                    }
                    dialogTimer = 0;
                    dialogShown = false;
                    pendingDialog = -1;
                    if (tutorialActive && pendingTutorial != -1) {
                        tutorialDialogs[pendingTutorial] = -1;
                    }
                }
                return;
            }
            switch (gameState) {
                case 3:
                    keyStageSelect(pendingKeyOld);
                    break;
                case 4:
                    keyHeroSelect(pendingKeyOld);
                    break;
                case 5:
                    keyMainMenu(pendingKeyOld);
                    break;
                case 7:
                    keyPause(pendingKeyOld);
                    break;
                case 8:
                    // During a battle script's dialogue phase, key 4 steps through the script's
                    // lines. Passing the last line moves to phase 2, and a boss-phase script
                    // outside world 0 ends the cutscene directly.
                    if (cutsceneActive && scriptPhase == 1) {
                        if (pendingKeyOld == 4) {
                            scriptTimer++;
                            if (scriptTimer > GameData.scripts[stageScript].length - 1) {
                                scriptPhase = 2;
                                scriptStage = 0;
                                if (bossStage == 1 && !stageCleared && currentWorld != 0) {
                                    cutsceneActive = false;
                                }
                            }
                        }
                        return;
                    }
                    keyBattle(pendingKeyOld);
                    break;
                case 9:
                    keyBattle(pendingKeyOld);
                    break;
                case 10:
                    keyPauseMenu(pendingKeyOld);
                    break;
                case 11:
                    keyStatus(pendingKeyOld);
                    break;
                case 12:
                    keyShop(pendingKeyOld);
                    break;
                case 13:
                    // Credits: key 4 leaves only after the roll has reached creditsLength, while
                    // key 14 always leaves.
                    if (pendingKeyOld == 4 && stateTimers[0] >= creditsLength) {
                        changeState(14, 0);
                    }
                    if (pendingKeyOld == 14) {
                        changeState(14, 0);
                    }
                    break;
                case 15:
                    keyContinue(pendingKeyOld);
                    break;
                case 16:
                    keyResult(pendingKeyOld);
                    break;
                case 17:
                    keySoundPrompt(pendingKeyOld);
                    break;
                case 19:
                    keyResetConfirm(pendingKeyOld);
                    break;
                case 20:
                    keyUpgradeConfirm(pendingKeyOld);
                    break;
                case 21:
                    keyExitConfirm(pendingKeyOld);
                    break;
                case 22:
                    keyMap(pendingKeyOld);
                    break;
                case 23:
                    if (pendingKeyOld == 4) {
                        changeState(5, 0);
                        subMenuMode = 0;
                        subMenuIndex = 0;
                    }
                    break;
                case 24:
                    keyPurchase(pendingKeyOld);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Purchase flow. Offer (0), send, success, then a prompt for a second send (2), send again,
     * success, and finally the waiting page (1) with smsStage 3; key 6 there returns to the saved
     * state. A failed send leaves page 1 with smsStage 2, and key 6 then goes to the retry prompt.
     */
    private void keyPurchase(int key) {
        inputEnabledOld = false;
        switch (menuStage) {
            case 0:
                // Key 5 rereads the stored count first: 0 sends straight away, and 1 skips to the
                // prompt for the second send.
                if (key == 5) {
                    loadPurchaseFlag();
                    if (saveFlag < 2) {
                        if (saveFlag == 0) {
                            menuStage = 1;
                            sendPurchaseSms();
                            break;
                        }
                        if (saveFlag == 1) {
                            menuStage = 2;
                        }
                    }
                    break;
                }
                if (key == 6) {
                    confirmFlag = false;
                    // Cancel sets gameState directly without a transition, returning to the
                    // stage-select state saved in levelIndex.
                    gameState = levelIndex;
                }
                break;
            case 1:
                if (smsStage == 2) {
                    if (key == 6) {
                        confirmFlag = false;
                        menuStage = 2;
                    }
                    break;
                }
                // After both sends succeeded, leaving marks stage 1 open for this session when
                // world 1 was being entered.
                if (smsStage == 3 && key == 6) {
                    gameState = levelIndex;
                    if (currentWorld == 1) {
                        confirmFlag = true;
                    }
                }
                break;
            case 2:
                if (key == 5) {
                    menuStage = 1;
                    sendPurchaseSms();
                    break;
                }
                if (key == 6) {
                    confirmFlag = false;
                    menuStage = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Map screen: key 10 or 4 returns to battle. Keys 3 and 2 scroll the 1/6-scale map by 2 px
     * when it is wider than the screen minus two cells.
     */
    private void keyMap(int key) {
        if (key == 10 || key == 4) {
            changeState(8, 2);
        }
        // At 1/6 scale a 2160 px map is 360 px wide against 240 - 48 = 192 px, so it scrolls. The
        // offset is kept between 240 - 24 - 360 = -144 and 24.
        if (mapPixelWidth / 6 < screenWidth - tileWidth * 2) {
            return;
        }
        if (key == 3) {
            mapOffsetX -= 2;
            if (mapOffsetX + mapPixelWidth / 6 < screenWidth - tileWidth) {
                mapOffsetX = screenWidth - tileWidth - mapPixelWidth / 6;
            }
        } else if (key == 2) {
            mapOffsetX += 2;
            if (mapOffsetX > tileWidth) {
                mapOffsetX = tileWidth;
            }
        }
    }

    /**
     * Shop: keys 0 and 1 move the cursor, key 12 or 6 leaves, and key 4 or 5 prices the next level
     * of the selected row and opens confirmation state 20.
     */
    private void keyShop(int key) {
        if (key == 12) {
            changeState(pendingStateKey, 2);
        } else if (key == 0) {
            levelSelect--;
            if (levelSelect < 0) {
                levelSelect = stageMax;
            }
        } else if (key == 1) {
            levelSelect++;
            if (levelSelect > stageMax) {
                levelSelect = 0;
            }
        } else if (key != 5 && key != 4) {
            if (key == 6) {
                changeState(pendingStateKey, 2);
            }
        } else {
            shopItem = levelSelect;
            // The next level is one above the stored level in entries 2 to 5. Rows 0 and 1 cost
            // 100 per level plus 400 (level 4 costs 800); rows 2 and 3 cost 200 per level plus
            // 300.
            purchaseLevel = playerStats[player.kind][2 + shopItem] + 1;
            if (purchaseLevel <= ammoTable[shopItem]) {
                if (shopItem != 0 && shopItem != 1) {
                    if (shopItem == 2 || shopItem == 3) {
                        buyCost = purchaseLevel * 200 + 300;
                    }
                } else {
                    buyCost = purchaseLevel * 100 + 400;
                }
                changeState(20, 2);
                menuChoice = 0;
            }
        }
    }

    /**
     * Battle keys: 5 opens the pause menu from either mode, while 6 or 12 (status) and 10 (map)
     * work only in the campaign.
     */
    private void keyBattle(int key) {
        switch (key) {
            case 5:
                pendingStateKey = gameState;
                if (gameState == 9) {
                    // Survival restores the money held at the start of the run before pausing.
                    playerStats[player.kind][1] = savedMoney;
                }
                changeState(10, 2);
                hintIndex++;
                if (hintIndex > maxHintIndex) {
                    hintIndex = 0;
                }
                subMenuIndex = 10;
                break;
            case 6:
            case 12:
                if (gameState != 8) {
                    return;
                }
                pendingStateKey = 8;
                changeState(11, 2);
                menuTab = 0;
                scrollStep = 0;
                pauseMusic();
                break;
            case 10:
                if (gameState != 8) {
                    return;
                }
                pendingStateKey = 8;
                changeState(22, 2);
                // Centres the map view on the camera at 1/6 scale. A camera x of -600 gives 24 +
                // (-720) / 6 = -96, which is then clamped to the same limits as keyMap.
                mapOffsetX = tileWidth + (cameraX - halfWidth) / 6;
                if (mapOffsetX > tileWidth) {
                    mapOffsetX = tileWidth;
                }
                if (mapOffsetX + mapPixelWidth / 6 < screenWidth - tileWidth) {
                    mapOffsetX = screenWidth - tileWidth - mapPixelWidth / 6;
                }
                mapOffsetY = (screenHeight - 56 - mapPixelHeight / 6) / 2;
                break;
            default:
                break;
        }
    }

    /**
     * Status screen. On tab 0, holding key 4 or 5 feeds money into the selected upgrade until its
     * cost is met; on tab 1, the key shows the selected item's count. Keys 2 and 3 switch tabs
     * through the repeat toggle.
     */
    private void keyStatus(int key) {
        if (repeatDelay > 0) {
            return;
        }
        if (key != 4 && key != 5) {
            pressHoldFrames = 1;
        }
        if (key != 2 && key != 3) {
            if (key == 0) {
                scrollStep--;
                if (scrollStep < 0) {
                    scrollStep = menuCounts[menuTab] - 1;
                }
            } else if (key == 1) {
                scrollStep++;
                if (scrollStep >= menuCounts[menuTab]) {
                    scrollStep = 0;
                }
            } else if (key != 6 && key != 12) {
                if (key == 5 || key == 4) {
                    if (menuTab == 0) {
                        // Row 3 is rank. Past rank 3 it is not bought here: rank 4 shows a
                        // hero-specific dialog and rank 5 or more shows dialog 30.
                        if (scrollStep == 3 && playerStats[player.kind][5] > 3) {
                            if (playerStats[player.kind][5] > 4) {
                                pendingDialog = 30;
                            } else {
                                pendingDialog = 54 + player.kind;
                            }
                        } else if (playerStats[player.kind][2 + scrollStep] >= GameData.upgradeCosts[scrollStep].length - 1) {
                            pendingDialog = 27 + scrollStep;
                            dialogArg = GameData.upgradeCosts[scrollStep].length - 1;
                        } else if (playerStats[player.kind][1] > 0) {
                            pressHoldFrames++;
                            if (pressHoldFrames > 100) {
                                pressHoldFrames = 100;
                            }
                            // When this step would leave no money, the step drops to 0 for the
                            // frame and restarts at 1, so the last coins go in one per frame.
                            if (playerStats[player.kind][1] - pressHoldFrames <= 0 && pressHoldFrames != 1) {
                                pressHoldFrames = 0;
                            }
                            playerStats[player.kind][17 + scrollStep] += pressHoldFrames;
                            playerStats[player.kind][1] -= pressHoldFrames;
                            // Levels up once the deposit covers the cost of the current level,
                            // refunding the excess. With cost 500, 490 deposited and a step of 15,
                            // 5 is refunded, the deposit resets to 0 and the level rises by one.
                            int surplus = playerStats[player.kind][17 + scrollStep]
                                    - GameData.upgradeCosts[scrollStep][playerStats[player.kind][2 + scrollStep]];
                            if (surplus >= 0) {
                                playerStats[player.kind][1] += surplus;
                                playerStats[player.kind][17 + scrollStep] = 0;
                                playerStats[player.kind][2 + scrollStep]++;
                                pendingDialog = 23 + scrollStep;
                                dialogArg = playerStats[player.kind][2 + scrollStep];
                                applyStats(player.kind);
                            }
                        } else if (playerStats[player.kind][1] <= 0) {
                            pendingDialog = 11;
                        }
                    } else if (menuTab == 1) {
                        // Item information: each row pairs a dialog with its count and the bonus
                        // it grants (5 attack per entry-9 item, 6 per gear level, 80 hp per armour
                        // level), packed as count plus 1000 times the bonus. Three entry-9 items
                        // give 3 + 15000 = 15003.
                        byte[] dialogs = {0, 1, (byte) (50 + player.kind), 9, 10, 8};
                        int[] counts = {playerStats[player.kind][9], playerStats[player.kind][10],
                                playerStats[player.kind][12], playerStats[player.kind][13],
                                playerStats[player.kind][14], playerStats[player.kind][15]};
                        int[] bonuses = {counts[0] * 5, counts[1], 0, counts[3] * 6, counts[4], counts[5] * 80};
                        pendingDialog = dialogs[scrollStep];
                        // With all 20 collectibles the row shows the hero's completion dialog
                        // instead, or dialog 7 once rank 5 is reached.
                        if (scrollStep == 2 && counts[2] >= 20) {
                            pendingDialog = 5 + player.kind;
                            if (playerStats[player.kind][5] >= 5) {
                                pendingDialog = 7;
                            }
                        }
                        dialogArg = counts[scrollStep] + bonuses[scrollStep] * 1000;
                    }
                }
            } else {
                // Stats are reapplied before leaving so that upgrades take effect in battle.
                applyStats(player.kind);
                changeState(pendingStateKey, 2);
            }
        } else {
            scrollStep = 0;
            if (key == 2) {
                repeatDelay = repeatFrames;
                repeatDirection = 1;
            } else if (key == 3) {
                repeatDelay = repeatFrames;
                repeatDirection = -1;
            }
        }
    }

    /**
     * Pause menu with four entries, 10 to 13, wrapping: resume, volume, help, and save and quit to
     * the main menu.
     */
    private void keyPauseMenu(int key) {
        if (subMenuIndex != 10 && subMenuIndex != 11 && subMenuIndex != 12 && subMenuIndex != 13) {
            subMenuIndex = 10;
        }
        switch (key) {
            case 0:
            case 2:
                subMenuIndex = subMenuIndex == 10 ? 13 : subMenuIndex - 1;
                break;
            case 1:
            case 3:
                subMenuIndex = subMenuIndex == 13 ? 10 : subMenuIndex + 1;
                break;
            case 4:
            case 5:
                if (subMenuIndex == 10) {
                    changeState(pendingStateKey, 2);
                    // Resuming the campaign in world 0 turns the tutorial checks back on.
                    tutorialActive = pendingStateKey == 8 && currentWorld == 0;
                    break;
                }
                if (subMenuIndex == 11) {
                    changeState(5, 2);
                    subMenuMode = 1;
                    subMenuIndex = 8;
                    settingsFromPause = 1;
                    break;
                }
                if (subMenuIndex == 12) {
                    changeState(5, 2);
                    subMenuMode = 2;
                    helpFromPause = 1;
                    optionIndex = 0;
                    break;
                }
                if (subMenuIndex == 13) {
                    writeSave();
                    returnToMainMenu();
                    subMenuIndex = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Survival hero select: keys 2 and 3 toggle the hero through the repeat toggle, key 6 goes
     * back, and key 4 or 5 builds a random arena and the first wave.
     */
    private void keyHeroSelect(int key) {
        if (repeatDelay > 0) {
            return;
        }
        if (key == 2) {
            repeatDelay = repeatFrames;
            repeatDirection = 1;
        } else if (key == 3) {
            repeatDelay = repeatFrames;
            repeatDirection = -1;
        } else if (key != 4 && key != 5) {
            if (key == 6) {
                changeState(5, 0);
                subMenuMode = 0;
                subMenuIndex = 1;
            }
        } else {
            currentWorld = 0;
            currentStage = 0;
            mapTiles = null;
            mapTileIds = null;
            drawQueue = null;
            enemies = null;
            hazards = null;
            // The switch to state 9 is only staged, so gameState is still 4 below and loadProps
            // uses stageSpriteIndex for the arena.
            changeState(9, 0);
            waveNumber = 0;
            maxAttempts = 99999;
            cutsceneTriggered = false;
            endingPhase = 0;
            int arena = abs(random.nextInt()) % 3;
            enemies = null;
            for (int row = 0; row < randomStyles.length; row++) {
                for (int col = 0; col < randomStyles[row].length; col++) {
                    randomStyles[row][col] = (byte) (40 + abs(random.nextInt() % 5));
                }
            }
            stageVariant = (byte) arena;
            // Mode 1 selects map chunk 8 plus the arena. The map must load before the draw queue
            // is cleared and props are placed, and setBounds then culls those props.
            loadMap(arena, 1);
            clearDrawQueue();
            loadProps(arena);
            setBounds(arena, 0, true, GameData.arenaBounds);
            display.loadStageImages(arena, 0);
            currentMapIndex = arena;
            this.player = null;
            this.player = new Hero();
            this.player.init(survivalHero, 0, -1, mapPixelWidth >> 1, mapPixelHeight >> 1);
            this.player.spriteId = (short) (51 + this.player.kind);
            currentWorld = 0;
            currentStage = 0;
            soldierKills = 0;
            generalKills = 0;
            // applyStats runs before hp is set, because it computes playerMaxHp for the new hero.
            applyStats(survivalHero);
            this.player.maxHp = this.player.hp = this.player.displayedHp = this.playerMaxHp;
            bossSlot = -1;
            stageCleared = false;
            rageMeter = 0;
            endingPhase = 0;
            rescueCount = 0;
            lastHoverIndex = -1;
            // Snapshot of money that pausing and dying restore, so survival kills do not keep
            // their rewards.
            savedMoney = playerStats[this.player.kind][1];
            spawnWave();
            System.out.println(new StringBuffer().append(this.player.hp).append("/").append(this.player.maxHp).toString());
        }
    }

    /**
     * Stage select: keys 0 and 1 move between stages 0 to 7 with a cooldown, keys 2 and 3 toggle
     * the hero, key 6 goes back, and key 4 or 5 enters the stage.
     */
    private void keyStageSelect(int key) {
        if (moveCooldown <= 0 && repeatDelay <= 0) {
            if (key == 0) {
                moveCooldown = scrollFrames;
                scrollDir = 1;
                stageIndex--;
                // A move past either end is undone and the cooldown cleared, so the cursor does
                // not animate.
                if (stageIndex < 0) {
                    moveCooldown = 0;
                    stageIndex = 0;
                } else {
                    stateTimers[1] = 0;
                }
            } else if (key == 1) {
                moveCooldown = scrollFrames;
                scrollDir = -1;
                stageIndex++;
                if (stageIndex > maxStageIndex) {
                    stageIndex = maxStageIndex;
                    moveCooldown = 0;
                } else {
                    stateTimers[1] = 0;
                }
            } else if (key != 2 && key != 3) {
                if (key != 4 && key != 5) {
                    if (key == 6) {
                        changeState(5, 0);
                        subMenuMode = 0;
                        subMenuIndex = 0;
                    }
                } else {
                    currentWorld = stageIndex;
                    currentStage = 0;
                    money = 0;
                    this.player = new Hero();
                    this.player.init(campaignHero, 0, -1, 50, 50);
                    this.player.spriteId = (short) (51 + this.player.kind);
                    applyStats(this.player.kind);
                    this.player.maxHp = this.player.hp = this.player.displayedHp = this.playerMaxHp;
                    // Entry 11 holds the highest stage this hero has unlocked; a later stage shows
                    // the locked dialog instead.
                    if (playerStats[this.player.kind][11] < stageIndex) {
                        pendingDialog = 52;
                        return;
                    }
                    // Stage 1 needs the purchase. Without two recorded sends the purchase screen
                    // opens directly, remembering this state; with them, confirmFlag is set for
                    // this session.
                    if (!confirmFlag && stageIndex == 1) {
                        loadPurchaseFlag();
                        if (saveFlag < 2) {
                            confirmFlag = false;
                            levelIndex = gameState;
                            gameState = 24;
                            menuStage = 0;
                        } else if (currentWorld == 1) {
                            confirmFlag = true;
                        }
                    } else {
                        if (currentWorld == 1) {
                            confirmFlag = true;
                        }
                        moveCooldown = 0;
                        currentStage = 0;
                        // Load order matters: the map before clearing and filling the prop queue,
                        // startStage before loadRoom (it allocates stageDone), and setBounds after
                        // the props exist.
                        loadMap(stageIndex, 0);
                        clearDrawQueue();
                        loadProps(stageIndex);
                        startStage(stageIndex);
                        loadRoom(stageIndex, currentStage);
                        setBounds(stageIndex, currentStage, true, GameData.roomBounds);
                        display.loadStageImages(stageIndex, currentStage);
                        this.player.posX = stageStarts[stageIndex][0];
                        this.player.posY = stageStarts[stageIndex][1];
                        this.player.moveFacing = stageStarts[stageIndex][2];
                        this.player.hp = this.player.displayedHp = this.player.maxHp;
                        rageMeter = 0;
                        tutorialActive = currentWorld == 0;
                        totalKills = 0;
                        // A new stage opens on the map screen, scrolled to its left edge, before
                        // battle starts.
                        changeState(22, 0);
                        mapOffsetX = tileWidth;
                        mapOffsetY = (screenHeight - 56 - mapPixelHeight / 6) / 2;
                    }
                }
            } else {
                if (key == 2) {
                    repeatDelay = repeatFrames;
                    repeatDirection = 1;
                } else if (key == 3) {
                    repeatDelay = repeatFrames;
                    repeatDirection = -1;
                }
                stateTimers[1] = 0;
            }
        }
    }

    /**
     * Leaves the pause screen for returnState and reloads its music, playing it only when volume
     * is above 0.
     */
    private void keyPause(int key) {
        if (key == 4 || key == 5) {
            inputEnabledOld = false;
            changeState(returnState, 2);
            loadMusic(currentTrack);
            if (musicVolume > 0) {
                playMusic();
            }
        }
    }

    /**
     * Result screen. In the campaign each key 4 press reveals the next bonus message chosen by
     * nextBonus, granting its reward and saving, and the last press records the score and moves
     * on. Survival shows the tally, then the rank dialog, then returns to the menu.
     */
    private void keyResult(int key) {
        if (key == 4) {
            if (resultKind == 0) {
                // A positive value means the tallies are not yet shown; it copies them into the
                // display slots and asks nextBonus for the first pending message.
                if (resultValues[8] > 0) {
                    for (int i = 0; i < 4; i++) {
                        resultValues[i + 4] = resultValues[i];
                    }
                    resultValues[8] = nextBonus(0);
                    return;
                }
                if (resultValues[8] == -1) {
                    // Each negative code grants its reward, and passing the code to nextBonus
                    // skips the checks already handled: -1 grants rank 5, -2 unlocks the next
                    // stage, -3 unlocks survival, and -4 shows the last message.
                    resultValues[8] = nextBonus(-1);
                    pendingDialog = 7;
                    playerStats[player.kind][5] = 5;
                    writeSave();
                    return;
                }
                if (resultValues[8] == -2) {
                    resultValues[8] = nextBonus(-2);
                    pendingDialog = 20;
                    dialogArg = currentWorld + 1;
                    playerStats[player.kind][11]++;
                    writeSave();
                    return;
                }
                if (resultValues[8] == -3) {
                    resultValues[8] = nextBonus(-3);
                    pendingDialog = 21;
                    playerStats[0][6] = 1;
                    writeSave();
                    return;
                }
                if (resultValues[8] == -4) {
                    resultValues[8] = -5;
                    pendingDialog = 22;
                    return;
                }
                addHighScore(0, resultScore, currentWorld);
                writeSave();
                // The last stage goes to the credits; any other stage returns to stage select with
                // the cursor on the following stage.
                if (currentWorld == 7) {
                    changeState(13, 2);
                } else {
                    changeState(3, 0);
                    stageIndex++;
                    if (stageIndex > maxStageIndex) {
                        stageIndex = maxStageIndex;
                    }
                }
            } else {
                // Survival: resultValues[3] starts at 2, turns to -4 after one press, then to -5
                // with the rank dialog when the rank is above 0, and the next press records the
                // score.
                if (resultValues[3] > 0) {
                    resultValues[3] = -4;
                    return;
                }
                if (resultValues[3] == -4 && resultRank > 0) {
                    resultValues[3] = -5;
                    pendingDialog = 42 + resultRank - 1;
                    return;
                }
                returnToMainMenu();
                subMenuIndex = 1;
                addHighScore(6, resultScore, resultRank);
                writeSave();
            }
        }
    }

    /**
     * Main menu pages. Page 0 is a wrapping eight-entry list. Other pages go back with key 6
     * through changeState kind 3, which puts the cursor on the entry that opened them.
     */
    private void keyMainMenu(int key) {
        switch (subMenuMode) {
            case 0:
                if (moveCooldown > 0) {
                    return;
                }
                if (key != 2 && key != 0) {
                    if (key != 3 && key != 1) {
                        if (key == 6) {
                            changeState(23, 0);
                            break;
                        }
                        if (key != 5 && key != 4) {
                            break;
                        }
                        moveCooldown = 0;
                        if (subMenuIndex == 0) {
                            campaignHero = 0;
                            stageIndex = 0;
                            changeState(3, 2);
                            break;
                        }
                        if (subMenuIndex == 1) {
                            // Survival stays locked until hero 0's entry 6 is set by a campaign
                            // bonus; dialog 53 explains this.
                            if (playerStats[0][6] == 0) {
                                pendingDialog = 53;
                                return;
                            }
                            survivalHero = 0;
                            changeState(4, 2);
                            break;
                        }
                        if (subMenuIndex == 3) {
                            changeState(1, 3);
                            settingsFromPause = 0;
                            break;
                        }
                        if (subMenuIndex == 4) {
                            changeState(2, 3);
                            helpFromPause = 0;
                            optionIndex = 0;
                            break;
                        }
                        if (subMenuIndex == 5) {
                            changeState(3, 3);
                            break;
                        }
                        if (subMenuIndex == 2) {
                            rankMode = 0;
                            changeState(4, 3);
                            break;
                        }
                        if (subMenuIndex == 6) {
                            changeState(21, 2);
                            menuChoice = 0;
                            break;
                        }
                        if (subMenuIndex == 7) {
                            changeState(19, 2);
                            menuChoice = 0;
                        }
                        break;
                    }
                    moveCooldown = scrollFrames;
                    scrollDir = -1;
                    if (subMenuIndex == 7) {
                        subMenuIndex = 0;
                        break;
                    }
                    subMenuIndex++;
                    break;
                }
                moveCooldown = scrollFrames;
                scrollDir = 1;
                if (subMenuIndex == 0) {
                    subMenuIndex = 7;
                    break;
                }
                subMenuIndex--;
                break;
            case 1:
                // Volume page: key 3 steps up and key 2 steps down, wrapping through 0, 1 and 2.
                // Each change is applied to playback at once.
                if (key == 3) {
                    musicVolume++;
                    if (musicVolume > 2) {
                        musicVolume = 0;
                    }
                    applyVolume();
                    break;
                }
                if (key == 2) {
                    musicVolume--;
                    if (musicVolume < 0) {
                        musicVolume = 2;
                    }
                    applyVolume();
                    break;
                }
                if (key == 6) {
                    if (settingsFromPause == 0) {
                        changeState(0, 3);
                        subMenuIndex = 3;
                        break;
                    }
                    returnToPauseMenu();
                }
                break;
            case 2:
                if (key == 2) {
                    if (optionIndex < 1) {
                        optionIndex = optionMax;
                        break;
                    }
                    optionIndex--;
                    break;
                }
                if (key == 3) {
                    if (optionIndex >= optionMax) {
                        optionIndex = 0;
                        break;
                    }
                    optionIndex++;
                    break;
                }
                if (key == 6) {
                    if (helpFromPause == 0) {
                        changeState(0, 3);
                        subMenuIndex = 4;
                        break;
                    }
                    returnToPauseMenu();
                }
                break;
            case 3:
                if (key == 6) {
                    changeState(0, 3);
                    subMenuIndex = 5;
                }
                break;
            case 4:
                if (key == 6) {
                    changeState(0, 3);
                    subMenuIndex = 2;
                    break;
                }
                if (key != 2 && key != 3) {
                    break;
                }
                if (key == 2) {
                    repeatDelay = repeatFrames;
                    repeatDirection = 1;
                    break;
                }
                if (key == 3) {
                    repeatDelay = repeatFrames;
                    repeatDirection = -1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies musicVolume. Step 0 stops playback; otherwise the track for the current state is
     * loaded and started at the new level.
     */
    private void applyVolume() {
        if (musicVolume > 0 && musicVolume < 3) {
            musicOn = true;
        } else {
            musicOn = false;
            musicVolume = 0;
        }
        if (!musicOn) {
            stopMusic();
        } else {
            currentTrack = musicTable[gameState];
            loadMusic(currentTrack);
            playMusic();
        }
    }

    /**
     * Answer to the sound question after the splash. Either answer jumps straight into the intro
     * without a transition; key 6 turns music off.
     */
    private void keySoundPrompt(int key) {
        if (key == 5) {
            gameState = 1;
            stateTimers[0] = 0;
            musicOn = true;
            musicVolume = 2;
        } else if (key == 6) {
            gameState = 1;
            stateTimers[0] = 0;
            musicVolume = 0;
            musicOn = false;
            musicVolume = 0;
        }
    }

    /**
     * Upgrade confirmation: keys 2 and 3 toggle yes and no. Yes with enough money pays buyCost,
     * raises the selected entry, refreshes stats and saves; yes without enough money keeps the
     * dialog open.
     */
    private void keyUpgradeConfirm(int key) {
        if (key != 2 && key != 3) {
            if (key != 4 && key != 5) {
                if (key == 6) {
                    changeState(12, 2);
                }
            } else if (menuChoice == 0) {
                if (playerStats[player.kind][1] >= buyCost) {
                    playerStats[player.kind][1] -= buyCost;
                    playerStats[player.kind][shopItem + 2]++;
                    applyStats(player.kind);
                    player.maxHp = playerMaxHp;
                    changeState(12, 2);
                    writeSave();
                }
            } else {
                changeState(12, 2);
            }
        } else {
            menuChoice = (menuChoice + 1) % 2;
        }
    }

    /**
     * Exit confirmation: yes asks the display to exit, and no returns to the main menu on the exit
     * entry.
     */
    private void keyExitConfirm(int key) {
        if (key != 2 && key != 3) {
            if (key != 4 && key != 5) {
                if (key == 6) {
                    changeState(23, 0);
                    subMenuIndex = 6;
                }
            } else if (menuChoice == 0) {
                display.exitGame();
                idle();
            } else {
                changeState(5, 0);
                subMenuIndex = 6;
            }
        } else {
            menuChoice = (menuChoice + 1) % 2;
        }
    }

    /**
     * Reset confirmation: yes copies the default stats over both heroes, saves, and opens stage
     * select for stage 0 with hero 0. Top scores are kept.
     */
    private void keyResetConfirm(int key) {
        if (key != 2 && key != 3) {
            if (key != 4 && key != 5) {
                if (key == 6) {
                    changeState(5, 2);
                }
            } else if (menuChoice == 0) {
                System.arraycopy(defaultPlayerStats[0], 0, playerStats[0], 0, playerStats[0].length);
                System.arraycopy(defaultPlayerStats[1], 0, playerStats[1], 0, playerStats[1].length);
                writeSave();
                player = null;
                campaignHero = 0;
                stageIndex = 0;
                changeState(3, 0);
            } else {
                changeState(5, 2);
            }
        } else {
            menuChoice = (menuChoice + 1) % 2;
        }
    }

    /**
     * Continue screen shown after a campaign death. A confirm pressed in the first 30 frames only
     * skips to frame 30. Yes restores the last exit point with full hp; no returns to the main
     * menu.
     */
    private void keyContinue(int key) {
        if (key == 2 || key == 3) {
            menuChoice = (menuChoice + 1) % 2;
        }
        if (key != 4 && key != 5) {
            if (key == 6) {
                changeState(5, 0);
                subMenuMode = 0;
                subMenuIndex = 0;
            }
        } else {
            if (stateTimers[0] < 30) {
                stateTimers[0] = 30;
                return;
            }
            if (menuChoice == 0) {
                currentStage = continueRoom;
                setBounds(currentWorld, currentStage, false, GameData.roomBounds);
                display.loadStageImages(stageIndex, currentStage);
                // The hero is reinitialised at 0,0 and then moved to the saved continue point, and
                // its hitboxes are rebuilt for that position.
                this.player.init(this.player.kind, 0, -1, 0, 0);
                this.player.spriteId = (short) (51 + this.player.kind);
                this.player.posX = continueX;
                this.player.posY = continueY;
                updateHitboxes(this.player);
                this.player.moveFacing = stageStarts[stageIndex][2];
                applyStats(this.player.kind);
                this.player.maxHp = this.player.hp = this.player.displayedHp = this.playerMaxHp;
                // World 6 steps back one wave. reloadRoom keeps the wave's enemy array but marks
                // every enemy dead; when no wave remains, the room is loaded fresh.
                if (stageIndex == 6) {
                    rescueCount--;
                    if (rescueCount >= 0) {
                        reloadRoom(stageIndex, currentStage);
                    } else {
                        rescueCount = 0;
                        loadRoom(stageIndex, currentStage);
                    }
                } else {
                    loadRoom(stageIndex, currentStage);
                }
                setBounds(stageIndex, currentStage, true, GameData.roomBounds);
                // Exits open immediately, because the room being continued was left through one.
                canSwitchStage = true;
                stageTarget = -1;
                refreshFlag = true;
                changeState(8, 0);
            } else {
                changeState(5, 0);
                subMenuMode = 0;
                subMenuIndex = 0;
            }
        }
    }

    /**
     * Turns the held key into the hero's next action. Input is ignored during an exit walk, after
     * death and in cutscenes; during the rage special only keys 2 and 3 act, to turn.
     */
    private void controlPlayer(int key) {
        if (transitionState != stateFading && player.hp > 0 && !cutsceneActive && (!cutsceneFreeze || key == 2 || key == 3)) {
            switch (key) {
                // No key: combo actions 9, 10 and 11 end in 17, 18 and 19, and anything else goes
                // to action 0.
                case -1:
                    if (player.action == 9) {
                        player.nextAction = 17;
                        break;
                    }
                    if (player.action == 10) {
                        player.nextAction = 18;
                        break;
                    }
                    if (player.action == 11) {
                        player.nextAction = 19;
                        break;
                    }
                    player.nextAction = 0;
                    break;
                case 0:
                    player.nextAction = 2;
                    player.verticalDir = 1;
                    if (player.action == 1) {
                        player.action = 2;
                    }
                    break;
                case 1:
                    player.nextAction = 2;
                    player.verticalDir = 0;
                    if (player.action == 1) {
                        player.action = 2;
                    }
                    break;
                case 2:
                    player.nextAction = 1;
                    // Walking turns the hero only outside an attack or action 6, so an attack is
                    // not turned mid-swing.
                    if (!contains(player.action, attackActions) && player.action != 6 || cutsceneFreeze) {
                        player.moveFacing = 1;
                    }
                    if (player.action == 2) {
                        player.action = 1;
                    }
                    break;
                case 3:
                    player.nextAction = 1;
                    if (!contains(player.action, attackActions) && player.action != 6 || cutsceneFreeze) {
                        player.moveFacing = 0;
                    }
                    if (player.action == 2) {
                        player.action = 1;
                    }
                    break;
                case 4:
                    // Key 4 chains the combo: from nothing to 9, from 9 or 17 to 10, from 10 or 18
                    // to 11, and from 11 or 19 to the finisher 12.
                    if (player.action != 9 && player.action != 17) {
                        if (player.action != 10 && player.action != 18) {
                            if (player.action != 11 && player.action != 19) {
                                player.nextAction = 9;
                                break;
                            }
                            player.nextAction = 12;
                            break;
                        }
                        player.nextAction = 11;
                        break;
                    }
                    player.nextAction = 10;
                    break;
                case 11:
                    // Key 11 branches off the combo: after step 9, 10 or 11 (or their endings) it
                    // plays 13, 14 or 15, and on its own it does nothing.
                    if (player.action != 9 && player.action != 17) {
                        if (player.action != 10 && player.action != 18) {
                            if (player.action != 11 && player.action != 19) {
                                player.nextAction = 0;
                                break;
                            }
                            player.nextAction = 15;
                            break;
                        }
                        player.nextAction = 14;
                        break;
                    }
                    player.nextAction = 13;
                    break;
                case 13:
                    // Key 13 starts the rage special only with a full gauge, emptying it and
                    // beginning heroAnims at step 0.
                    if (rageMeter == rageMax) {
                        rageMeter = 0;
                        cutsceneFreeze = true;
                        cutsceneFrame = 0;
                        player.nextAction = heroAnims[player.kind][0];
                        animCounter = 0;
                        break;
                    }
                    player.nextAction = 0;
                    break;
                case 14:
                    break;
                default:
                    player.nextAction = 0;
                    break;
            }
        }
    }

    public void returnToPauseMenu() {
        changeState(10, 2);
        subMenuIndex = 10;
        settingsFromPause = 0;
        helpFromPause = 0;
    }

    public void returnToMainMenu() {
        changeState(5, 0);
        subMenuMode = 0;
    }

    /**
     * Records the key and reopens the one-shot gate, so the next tick handles it.
     */
    public void keyPressed(int key) {
        this.pendingKeyOld = key;
        hasPendingKeyOld = true;
        inputEnabledOld = true;
    }

    /**
     * Clears the held key only when this release matches it, so a key pressed since then is kept;
     * the press flag and the gate clear on any release.
     */
    public void keyReleased(int key) {
        hasPendingKeyOld = false;
        inputEnabledOld = false;
        if (pendingKeyOld == key) {
            pendingKeyOld = -1;
        }
    }

    /**
     * Queues the tutorial dialog and remembers its index, so that dismissing it marks the entry as
     * done.
     */
    public void showTutorial(int index) {
        pendingDialog = tutorialDialogs[index];
        this.pendingTutorial = index;
    }

    /**
     * Per-frame logic. Dialog and sparkle timers and stateTimers[1] always run. While a dialog
     * shows, everything else pauses, including stateTimers[0]. Otherwise the current state
     * advances, transitions are applied and battle music follows the state.
     */
    public void update() {
        if (pendingDialog >= 0) {
            dialogShown = true;
            dialogTimer++;
        }
        if (sparkleActive) {
            sparkleTimer++;
            if (sparkleTimer > 10) {
                sparkleActive = false;
            }
        }
        stateTimers[1]++;
        if (stateTimers[1] % 100 == 0) {
            hitCounter = 0;
        }
        if (dialogShown) {
            return;
        }
        stateTimers[0]++;
        switch (gameState) {
            case 0:
                // After 80 splash frames, the save is created on first run and loaded before the
                // sound question.
                if (stateTimers[0] > 80) {
                    gameState = 17;
                    createSave();
                    loadSave();
                    display.collectGarbage();
                }
                break;
            case 1:
                // stateTimers[0] is at least 1 here, so frame n loads introSeq[n-1]. After the
                // last entry, loading finishes and the title is staged.
                if (stateTimers[0] - 1 < introSeq.length) {
                    display.loadResource(introSeq[stateTimers[0] - 1]);
                    break;
                }
                display.finishLoading();
                changeState(23, 0);
                break;
            case 3:
                if (moveCooldown > 0) {
                    moveCooldown--;
                } else {
                    scrollDir = 0;
                }
                // Shared repeat toggle: counting down from repeatFrames flips the hero once, early
                // for -1 and late for +1, so the two directions animate in opposite orders.
                if (repeatDelay > 0) {
                    repeatDelay--;
                    if (repeatDelay == 5 && repeatDirection == -1) {
                        campaignHero = campaignHero == 0 ? 1 : 0;
                    }
                    if (repeatDelay == 1 && repeatDirection == 1) {
                        campaignHero = campaignHero == 0 ? 1 : 0;
                    }
                    break;
                }
                repeatDirection = 0;
                break;
            case 4:
                if (repeatDelay > 0) {
                    repeatDelay--;
                    if (repeatDelay == 5 && repeatDirection == -1) {
                        this.survivalHero = this.survivalHero == 0 ? 1 : 0;
                    }
                    if (repeatDelay == 1 && repeatDirection == 1) {
                        this.survivalHero = this.survivalHero == 0 ? 1 : 0;
                    }
                    break;
                }
                repeatDirection = 0;
                break;
            case 5:
                if (subMenuMode == 0) {
                    if (moveCooldown > 0) {
                        moveCooldown--;
                    } else {
                        scrollDir = 0;
                    }
                }
                if (subMenuMode == 4 && repeatDelay > 0) {
                    repeatDelay--;
                    if (repeatDelay == 5 && repeatDirection == -1) {
                        rankMode = rankMode == 0 ? 1 : 0;
                    }
                    if (repeatDelay == 1 && repeatDirection == 1) {
                        rankMode = rankMode == 0 ? 1 : 0;
                    }
                }
                break;
            case 8:
                if (tutorialActive) {
                    // Tutorial prompts are tied to room and timing, for example prompt 4 once
                    // prompt 3 is done and the room is empty. tutorialActive is cleared once every
                    // entry is -1.
                    if (currentStage == 0 && tutorialDialogs[0] >= 0 && stateTimers[0] > 10) {
                        showTutorial(0);
                    }
                    if (currentStage == 1 && !cutsceneActive) {
                        if (tutorialDialogs[1] >= 0 && stateTimers[0] > 20) {
                            showTutorial(1);
                        }
                        if (tutorialDialogs[2] >= 0 && canSwitchStage) {
                            showTutorial(2);
                        }
                    }
                    if (currentStage == 2) {
                        if (tutorialDialogs[3] >= 0 && stateTimers[0] > 15) {
                            showTutorial(3);
                        }
                        if (tutorialDialogs[3] < 0 && tutorialDialogs[4] >= 0 && allEnemiesDead()) {
                            showTutorial(4);
                        }
                        if (tutorialDialogs[4] < 0 && tutorialDialogs[5] >= 0) {
                            showTutorial(5);
                        }
                    }
                    if (currentStage == 3 && noEnemiesBelow(12) && tutorialDialogs[9] >= 0) {
                        showTutorial(9);
                    }
                    if (tutorialDialogs[7] >= 0 && rageMeter == rageMax) {
                        showTutorial(7);
                    }
                    tutorialActive = false;
                    for (int i = 0; i < tutorialDialogs.length; i++) {
                        if (tutorialDialogs[i] != -1) {
                            tutorialActive = true;
                            break;
                        }
                    }
                    // After the rage prompt is done, a full gauge keeps animCounter running, which
                    // drawing reads.
                    if (tutorialDialogs[7] < 0 && rageMeter == rageMax) {
                        animCounter++;
                    }
                }
                // Battle pipeline order matters: actions are chosen before actors move,
                // projectiles move before exits and hits are checked, deaths settle before the
                // sprite list is built, and stage bookkeeping runs last.
                updatePlayerInput();
                updateEnemyAi();
                updateActors();
                moveProjectiles();
                checkRoomExit();
                checkCollisions();
                updateDeaths();
                buildSpriteList();
                updateStageState();
                // Campaign money is written back into the hero's stats every frame, so saves and
                // menus see the current value.
                storeMoney(player.kind);
                // World 6 starts a rescue script when the wave's first enemy is the expected
                // sprite (3 with 38, 4 with 23, 5 with 4); bossReady allows this once per wave.
                if (currentWorld == 6 && !cutsceneActive && bossReady) {
                    if (rescueCount == 3 && enemies[0].spriteId == 38 || rescueCount == 4 && enemies[0].spriteId == 23
                            || rescueCount == 5 && enemies[0].spriteId == 4) {
                        cutsceneActive = true;
                        bossReady = false;
                        if (enemies[0].spriteId == 38) {
                            stageScript = 26;
                        }
                        if (enemies[0].spriteId == 23) {
                            stageScript = 27;
                        }
                        if (enemies[0].spriteId == 4) {
                            stageScript = 28;
                        }
                        stageScriptStep = 0;
                    }
                    if (cutsceneActive) {
                        scriptStage = 0;
                        scriptPhase = 0;
                        scriptTimer = 0;
                        // The next roomScripts entry becomes the follow-up target, unless this
                        // script is the last one before the list's final entry.
                        if (stageScriptStep + 1 < GameData.roomScripts[currentWorld][rescueCount].length - 1) {
                            stageScriptTarget = GameData.roomScripts[currentWorld][rescueCount][stageScriptStep + 1];
                            break;
                        }
                        stageScriptTarget = -1;
                    }
                    break;
                }
                // The first frame of a boss phase plays its script, which checkEnemyRage set;
                // bossPhaseDone stops it from repeating.
                if (bossStage == 1 && !bossPhaseDone && stageScript > 0) {
                    cutsceneActive = true;
                    scriptStage = 0;
                    scriptPhase = 0;
                    scriptTimer = 0;
                    bossPhaseDone = true;
                    break;
                }
                if (stageScript >= 0 && !cutsceneActive) {
                    // scriptTriggers entry 2 picks the condition and entry 3 its value. Type 0: a
                    // listed enemy's hp falls below the value times 10, which also leaves that
                    // enemy on 2 hp and makes all enemies flee. Type 1: the room timer passes the
                    // value. Type 2: the first enemy's hp falls below the value times 100, so a
                    // value of 30 fires below 3000.
                    switch (GameData.scriptTriggers[stageScript][2]) {
                        case 0:
                            if (enemies != null && enemies[GameData.scriptTriggers[stageScript][0]].hp
                                    < GameData.scriptTriggers[stageScript][3] * 10) {
                                cutsceneActive = true;
                                cutsceneTriggered = true;
                                enemies[GameData.scriptTriggers[stageScript][0]].hp
                                        = enemies[GameData.scriptTriggers[stageScript][0]].displayedHp = 2;
                            }
                            break;
                        case 1:
                            if (stateTimers[0] > GameData.scriptTriggers[stageScript][3]) {
                                cutsceneActive = true;
                            }
                            break;
                        case 2:
                            if (enemies != null && enemies[0].hp < GameData.scriptTriggers[stageScript][3] * 100) {
                                cutsceneActive = true;
                            }
                            break;
                        default:
                            break;
                    }
                    if (cutsceneActive) {
                        scriptStage = 0;
                        scriptPhase = 0;
                        scriptTimer = 0;
                        if (stageScriptStep + 1 < GameData.roomScripts[currentWorld][currentStage].length - 1) {
                            stageScriptTarget = GameData.roomScripts[currentWorld][currentStage][stageScriptStep + 1];
                            break;
                        }
                        stageScriptTarget = -1;
                    }
                }
                break;
            case 9:
                updatePlayerInput();
                updateEnemyAi();
                updateActors();
                moveProjectiles();
                checkRoomExit();
                checkCollisions();
                updateDeaths();
                buildSpriteList();
                updateStageState();
                break;
            case 11:
                // The status screen shows tutorial prompt 6 once prompt 5 is done.
                if (tutorialActive && tutorialDialogs[6] >= 0 && tutorialDialogs[5] == -1) {
                    showTutorial(6);
                }
                if (repeatDelay > 0) {
                    repeatDelay--;
                    if (repeatDelay == 5 && repeatDirection == -1) {
                        menuTab = menuTab == 0 ? 1 : 0;
                    }
                    if (repeatDelay == 1 && repeatDirection == 1) {
                        menuTab = menuTab == 0 ? 1 : 0;
                    }
                }
                allItemsOwned = playerStats[player.kind][2] == 10 && playerStats[player.kind][3] == 10
                        && playerStats[player.kind][4] == 10 && playerStats[player.kind][5] >= 4;
                break;
            case 13:
                // Holding key 4 speeds the credits up by one extra frame per frame, up to 30, and
                // letting go returns them to normal speed.
                if (pendingKeyOld == 4) {
                    creditsSpeed++;
                    if (creditsSpeed > maxCreditsSpeed) {
                        creditsSpeed = maxCreditsSpeed;
                    }
                } else {
                    creditsSpeed = 0;
                }
                stateTimers[0] += creditsSpeed;
                if (stateTimers[0] > creditsLength) {
                    stateTimers[0] = creditsLength;
                }
                break;
            case 14:
                if (stateTimers[0] > 30) {
                    changeState(23, 0);
                }
                break;
            case 22:
                if (tutorialDialogs[6] < 0 && tutorialDialogs[9] < 0 && tutorialDialogs[10] >= 0) {
                    showTutorial(10);
                }
                break;
            case 23:
                // On the title screen this field is used as a free-running animation counter.
                scriptStage++;
                break;
            default:
                break;
        }
        // Transitions staged by changeState kinds 0 and 1 are applied here, after the state's own
        // logic.
        updateTransition();
        if (musicOn) {
            // Boss rooms in the campaign use the track after the state's track. A new track loads
            // only when the number changes.
            int track = musicTable[gameState];
            if (roomHasBoss && gameState == 8) {
                track++;
            }
            if (track != currentTrack) {
                currentTrack = track;
                loadMusic(currentTrack);
                playMusic();
            }
        }
        display.updateTimers(stateTimers);
    }

    public void suspend() {}

    public void resume() {}

    public void resetTimers() {
        for (int i = 0; i < stateTimers.length; i++) {
            stateTimers[i] = 0;
        }
    }

    /**
     * Moves the camera and the actors. canSwitchStage is refreshed from the enemy count, the
     * camera is clamped to the view box, and each actor gets its next action, projectiles and area
     * check. Tutorial rooms 2 and 3 keep exits shut until their prompts are done.
     */
    private void updateActors() {
        canSwitchStage = allEnemiesDead();
        if (tutorialActive) {
            if (currentStage == 2) {
                canSwitchStage = canSwitchStage && tutorialDialogs[8] < 0;
            } else if (currentStage == 3) {
                canSwitchStage = canSwitchStage && tutorialDialogs[10] < 0;
            }
        }
        // Centres the hero in the playfield (screen minus both bars), then clamps to the view box.
        // With a 240 px screen, the hero at x 100 and viewMinX 0, the centred value 20 is clamped
        // to 0, so the view never shows left of the room.
        cameraX = screenWidth / 2 - player.posX;
        cameraY = (screenHeight - topBarHeight - bottomBarHeight) / 2 - player.posY;
        if (cameraX > -viewMinX) {
            cameraX = -viewMinX;
        }
        if (cameraY > -viewMinY) {
            cameraY = -viewMinY;
        }
        if (cameraX < screenWidth - viewMaxX) {
            cameraX = screenWidth - viewMaxX;
        }
        if (cameraY < screenHeight - topBarHeight - bottomBarHeight - viewMaxY) {
            cameraY = screenHeight - topBarHeight - bottomBarHeight - viewMaxY;
        }
        if (player != null) {
            player.facing = player.moveFacing;
            // Below a fifth of max hp the gauge fills on its own, 6 per frame for hero 0 and 8 for
            // hero 1.
            if (player.hp < player.maxHp / 5) {
                rageMeter += player.kind == 0 ? 6 : 8;
                if (rageMeter > rageMax) {
                    rageMeter = rageMax;
                }
            }
            // The hp bar drains towards real hp by a tenth of the gap per frame, at least 4. A gap
            // of 200 closes by 20 on this frame, and the next frame snaps the bar to hp if it
            // overshoots.
            if (player.displayedHp > player.hp) {
                int step = (player.displayedHp - player.hp) / 10;
                if (step < 4) {
                    step = 4;
                }
                player.displayedHp -= step;
            } else {
                player.displayedHp = player.hp;
            }
            player.frozen = cutsceneActive;
            if (cutsceneFreeze) {
                // The special moves to the next heroAnims step once the hero is in that step's
                // action at frame 1. After the last step the freeze ends and the held key is
                // dropped, so the special does not run straight into another action.
                if (cutsceneFrame >= heroAnims[player.kind].length) {
                    cutsceneFreeze = false;
                    pendingKeyOld = -1;
                } else {
                    player.nextAction = heroAnims[player.kind][cutsceneFrame];
                    if (player.action == heroAnims[player.kind][cutsceneFrame] && player.frame == 1) {
                        cutsceneFrame++;
                    }
                }
            }
            player.setAction(player.nextAction);
            // Tutorial: after prompt 3, finishing a 13 to 15 finisher outside the special starts a
            // ten-frame count, and then prompt 8 is shown.
            if (tutorialActive && tutorialDialogs[3] < 0 && tutorialDialogs[8] > 8) {
                if (player.action >= 13 && player.action <= 15 && !cutsceneFreeze
                        && player.frame >= player.animations[player.action].length - 1) {
                    bossWaveStarted = true;
                }
                if (bossWaveStarted) {
                    bossCounter++;
                }
                if (bossCounter > 10) {
                    showTutorial(8);
                    bossWaveStarted = false;
                    bossCounter = 0;
                }
            }
            if (fullHeal) {
                player.attackPower = player.hp = player.maxHp;
            }
            if (player.action == 12 && player.frame == 1 && player.frameTick == 0
                    || player.action == 15 && player.frame == 1 && player.frameTick == 0) {
                flashTimer = 0;
            }
            if (player.action == 16) {
                rageMeter = 0;
            }
            // An actor that moved outside its allowed area goes back to its previous position.
            if (!isInsideArea(player)) {
                player.revertPosition();
            }
        }
        spawnProjectiles(player, -1);
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                enemies[i].frozen = cutsceneActive;
                // After a script trigger, enemies blink on every third frame while fleeing, and
                // each one is removed once its aiTimer goes negative.
                if (!enemies[i].frozen && cutsceneTriggered) {
                    enemies[i].visible = enemies[i].aiTimer / 3 % 2 == 0;
                    if (enemies[i].aiTimer < 0) {
                        enemies[i].visible = false;
                        enemies[i].hp = -1;
                        enemies[i].deathTimer = -1;
                    }
                }
                if (stageCleared) {
                    enemies[i].hp = -1;
                }
                enemies[i].powerHit = cutsceneFreeze;
                // An enemy knocked down with no hp left is switched to the death action once its
                // timer passes -10.
                if (enemies[i].action == 6 && enemies[i].hp <= 0 && enemies[i].aiTimer < -10) {
                    enemies[i].action = 0;
                    enemies[i].nextAction = 8;
                }
                enemies[i].setAction(enemies[i].nextAction);
                if (!isInsideArea(enemies[i])) {
                    enemies[i].revertPosition();
                }
                spawnProjectiles(enemies[i], i);
            }
        }
    }

    /**
     * Allows a position inside the walk area. Enemies not yet entered may be anywhere. Heroes may
     * also stand inside the room's exit rectangles once the room is clear, so they can reach an
     * exit.
     */
    private boolean isInsideArea(Hero actor) {
        if (actor.kind > 1 && !actor.entered) {
            return true;
        }
        boolean inside = inRect(camMinX, camMinY, camMaxX, camMaxY, actor.posX, actor.posY);
        if (inside) {
            return true;
        }
        if (actor.kind > 1) {
            return inside;
        }
        if (canSwitchStage) {
            // exits of the room also count as walkable once the room is clear
            for (int i = 0; i < rectTriggers[currentWorld][currentStage].length && !inside; i++) {
                inside = inRect(rectTriggers[currentWorld][currentStage][i][3],
                        rectTriggers[currentWorld][currentStage][i][4], rectTriggers[currentWorld][currentStage][i][5],
                        rectTriggers[currentWorld][currentStage][i][6], actor.posX, actor.posY);
            }
        }
        return inside;
    }

    /**
     * Fires a projectile on the one animation frame of an attack that matches this kind's release
     * image and tick, so each attack spawns once. The projectile appears in front of the actor
     * according to its facing.
     */
    private void spawnProjectiles(Hero actor, int owner) {
        switch (actor.kind) {
            case 2:
            case 3:
                if (actor.action == 10 && actor.animations[actor.action][actor.frame][0] == 11 && actor.frameTick == 0) {
                    actor.projectileSlot = spawnProjectile(5, actor.posX - dirSigns[actor.facing] * 44, actor.posY,
                            actor.posY - 30, 10, 0, actor.facing, owner, actor.attack);
                }
                break;
            case 4:
                if (actor.action != 10 && actor.action != 11 && actor.action != 12) {
                    return;
                }
                if (actor.animations[actor.action][actor.frame][0] == 19 && actor.frameTick == 1) {
                    actor.projectileSlot = spawnProjectile(6, actor.posX - dirSigns[actor.facing] * 30, actor.posY,
                            actor.posY - 44, 10, 0, actor.facing, owner, actor.attack);
                }
                break;
            case 5:
                if (actor.action != 9 && actor.action != 10) {
                    return;
                }
                if (actor.animations[actor.action][actor.frame][0] == 19 && actor.frameTick == 1) {
                    actor.projectileSlot = spawnProjectile(6, actor.posX - dirSigns[actor.facing] * 30, actor.posY,
                            actor.posY - 44, 10, 0, actor.facing, owner, actor.attack);
                    if (actor.kind == 5) {
                        enemies[owner].projectileSlot = -1;
                    }
                }
                break;
            case 6:
                // Kind 6 places its type 7 effect at the player's position, using the player's
                // attack as damage.
                if (actor.action == 9 && actor.animations[actor.action][actor.frame][0] == 10 && actor.frameTick == 0) {
                    actor.projectileSlot = spawnProjectile(7, player.posX, player.posY + 1, player.posY + 1, 10, 0,
                            actor.facing, owner, player.attack);
                }
                break;
            case 10:
                if (actor.action == 9 && actor.animations[actor.action][actor.frame][0] == 7 && actor.frameTick == 0) {
                    actor.projectileSlot = spawnProjectile(8, actor.posX - dirSigns[actor.facing] * 20, actor.posY,
                            actor.posY - 32, 15, 0, actor.facing, owner, actor.attack);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies the held key to the hero each battle frame, except during an exit walk.
     */
    private void updatePlayerInput() {
        if (transitionState == stateFading) {
            return;
        }
        updateKeyHold(pendingKeyOld);
        controlPlayer(pendingKeyOld);
        if (!musicSetup) {
            musicSetup = true;
        }
    }

    /**
     * Updates the hold counters for this frame. Holding key 4 for 25 frames leaves it at 20; once
     * it is released it drops to 0 and then to -1 and below.
     */
    private void updateKeyHold(int key) {
        if (key != -1) {
            if (keyHoldCountsOld[key] < 0) {
                keyHoldCountsOld[key] = 0;
            }
            if (keyHoldCountsOld[key] < 20) {
                keyHoldCountsOld[key]++;
            }
        }
        for (int i = 0; i < keyHoldCountsOld.length; i++) {
            if (i != key) {
                if (keyHoldCountsOld[i] > 0) {
                    keyHoldCountsOld[i] = 0;
                }
                if (keyHoldCountsOld[i] > -20) {
                    keyHoldCountsOld[i]--;
                }
            }
        }
    }

    /**
     * Chooses each live enemy's aiState and next action from distance, timers and random rolls.
     * Nothing runs while the player is hidden or a cutscene plays. Hitboxes are rebuilt first for
     * the player and each enemy, so the range checks use this frame's positions.
     */
    private void updateEnemyAi() {
        if (player != null && player.visible && !cutsceneActive) {
            updateHitboxes(player);
            if (enemies == null) {
                return;
            }
            for (int i = 0; i < enemies.length; i++) {
                updateHitboxes(enemies[i]);
                // Only enemies that are visible, not in the death action, not dying (deathTimer at
                // its max) and not fleeing are driven.
                if (enemies[i].visible && enemies[i].action != 8 && enemies[i].deathTimer >= enemies[i].deathTimerMax
                        && enemies[i].aiState != 8) {
                    int distY = abs(enemies[i].posY - player.posY);
                    int distX = abs(enemies[i].posX - player.posX);
                    // Enemies turn to face the player only in actions 0 to 2, so an attack or hit
                    // reaction keeps its direction.
                    if (enemies[i].action <= 2) {
                        if (enemies[i].bodyLeft > player.posX) {
                            enemies[i].facing = 1;
                        } else if (enemies[i].bodyRight < player.posX) {
                            enemies[i].facing = 0;
                        }
                    }
                    checkEnemyRage(i);
                    if (bossStage > 0 && enemies[i].kind == 6 && enemies[i].aiState != 15 && enemies[i].aiState != 10
                            && enemies[i].aiState != 9) {
                        enemies[i].aiState = 7;
                    }
                    int roll = abs(random.nextInt());
                    // Soldiers attack only when the roll modulo 100 reaches 20 plus the world
                    // number; in world 2 a roll of 22 or more lets them attack.
                    int threshold = 20 + 1 * currentWorld;
                    // When a script fires, every driven enemy turns to flee for 20 frames, is
                    // credited as a kill if still alive, and pays 5 (kinds above 9) or 30 money.
                    if (cutsceneTriggered && enemies[i].aiState != 8) {
                        enemies[i].aiState = 8;
                        enemies[i].aiTimer = 20;
                        enemies[i].nextAction = 0;
                        enemies[i].moveFacing = (enemies[i].moveFacing + 1) % 2;
                        if (enemies[i].kind > 9) {
                            if (enemies[i].hp > 0) {
                                soldierKills++;
                            }
                            playerStats[player.kind][1] += 5;
                        } else {
                            if (enemies[i].hp > 0) {
                                generalKills++;
                            }
                            playerStats[player.kind][1] += 30;
                        }
                    }
                    if (enemies[i].aiTimer < 0) {
                        enemies[i].aiState = 0;
                    }
                    // For the first 10 frames of a room, enemies are held in state 0 unless they
                    // are being hit.
                    if (stateTimers[0] < 10 && enemies[i].aiState != 10 && enemies[i].aiState != 15
                            && enemies[i].aiState != 9) {
                        enemies[i].aiState = 0;
                    }
                    if (!enemies[i].entered) {
                        enemies[i].aiState = 14;
                    }
                    int chance = roll % 100;
                    switch (enemies[i].aiState) {
                        case 0:
                            // State 0 draws a new state from aiChoices. States 1 and 2 get their
                            // walking time from enemyBoxes for the current bossStage, and all
                            // others get 20 frames.
                            enemies[i].aiState = this.aiChoices[enemies[i].kind][abs(random.nextInt())
                                    % this.aiChoices[enemies[i].kind].length];
                            enemies[i].aiTimer = 20;
                            if (enemies[i].aiState == 1) {
                                enemies[i].aiTimer = (byte) enemyBoxes[enemies[i].kind][bossStage][2];
                            }
                            if (enemies[i].aiState == 2) {
                                enemies[i].aiTimer = (byte) enemyBoxes[enemies[i].kind][bossStage][3];
                            }
                            break;
                        case 1:
                            enemies[i].nextAction = 1;
                            if (enemies[i].bodyLeft > player.bodyRight) {
                                enemies[i].moveFacing = 1;
                            } else if (enemies[i].bodyRight < player.bodyLeft) {
                                enemies[i].moveFacing = 0;
                            }
                            tryEnemyAttack(i, distX, distY, chance, threshold);
                            if (enemies[i].aiTimer <= 0) {
                                enemies[i].aiState = 0;
                            }
                            break;
                        case 2:
                            enemies[i].nextAction = 2;
                            if (enemies[i].aiState == 2) {
                                // Vertical walking heads towards the player's row and switches to
                                // horizontal walking within 6 px.
                                if (enemies[i].posY - player.posY > 6) {
                                    enemies[i].verticalDir = 1;
                                } else if (player.posY - enemies[i].posY > 6) {
                                    enemies[i].verticalDir = 0;
                                } else if (abs(enemies[i].posY - player.posY) < 6) {
                                    enemies[i].aiState = 1;
                                }
                            }
                            tryEnemyAttack(i, distX, distY, chance, threshold);
                            if (enemies[i].aiTimer <= 0) {
                                enemies[i].aiState = 0;
                            }
                            break;
                        case 5:
                            enemies[i].nextAction = 0;
                            tryEnemyAttack(i, distX, distY, chance, threshold);
                            if (enemies[i].aiState == 5 && enemies[i].aiTimer <= 0) {
                                enemies[i].aiState = 0;
                            }
                            break;
                        case 6:
                            chooseEnemyAttack(i, chance);
                            if (enemies[i].aiTimer <= 0) {
                                enemies[i].aiState = 5;
                                enemies[i].aiTimer = 10;
                            }
                            break;
                        case 7:
                            chooseEnemyAttack(i, chance);
                            if (enemies[i].aiTimer <= 0) {
                                enemies[i].aiState = 5;
                                enemies[i].aiTimer = 10;
                            }
                            break;
                        case 8:
                            if (enemies[i].aiTimer < 0) {
                                enemies[i].visible = false;
                            }
                            break;
                        case 9:
                            enemies[i].nextAction = 5;
                            enemies[i].aiState = 5;
                            if (bossStage > 0 && enemies[i].kind < 7) {
                                enemies[i].aiState = 7;
                            }
                            enemies[i].aiTimer = 10;
                            break;
                        case 10: {
                            byte[] knockDrifts = {0, -1, -3, -5};
                            enemies[i].nextAction = 6;
                            // Knockback drifts vertically by a fifth of the gap to the player (20
                            // px below gives 4) and horizontally by a random value from
                            // knockDrifts.
                            enemies[i].knockDy = (enemies[i].posY - player.posY) / 5;
                            enemies[i].knockDx = knockDrifts[abs(random.nextInt()) % knockDrifts.length];
                            enemies[i].aiState = 0;
                            if (enemies[i].hp <= 0) {
                                enemies[i].nextAction = 5;
                            }
                            break;
                        }
                        case 12:
                            if (enemies[i].aiTimer < 0) {
                                enemies[i].aiState = 0;
                            }
                            break;
                        case 13:
                            if (enemies[i].kind == 3) {
                                enemies[i].nextAction = 10;
                            }
                            enemies[i].aiState = 5;
                            break;
                        case 14:
                            // Entering: the enemy walks its entry direction until it is inside the
                            // walk area. If its aiTimer runs out first, it heads towards the
                            // player along the axis on which it is still outside.
                            enemies[i].nextAction = enemies[i].entryAction;
                            enemies[i].moveFacing = enemies[i].entryDir;
                            enemies[i].verticalDir = enemies[i].entryDir;
                            if (inRect(camMinX, camMinY, camMaxX, camMaxY, enemies[i].posX, enemies[i].posY)) {
                                enemies[i].entered = true;
                                enemies[i].aiState = 5;
                                enemies[i].aiTimer = 5;
                                break;
                            }
                            if (enemies[i].aiTimer <= 0) {
                                if (enemies[i].posX > camMinX && enemies[i].posX < camMaxX) {
                                    if (enemies[i].posY <= camMinY || enemies[i].posY >= camMaxY) {
                                        enemies[i].nextAction = 2;
                                        enemies[i].verticalDir = enemies[i].posY - player.posY > 0 ? 1 : 0;
                                    }
                                } else {
                                    enemies[i].nextAction = 1;
                                    enemies[i].moveFacing = enemies[i].posX - player.posX > 0 ? 1 : 0;
                                }
                                enemies[i].aiTimer = 20;
                            }
                            break;
                        case 15:
                            enemies[i].nextAction = 7;
                            enemies[i].aiState = 0;
                            if (enemies[i].hp <= 0) {
                                enemies[i].nextAction = 5;
                            }
                            break;
                        case 16:
                            enemies[i].nextAction = 11;
                            enemies[i].aiState = 5;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Picks the attack action for an enemy that decided to attack. Bosses use different actions in
     * their low-hp phase, and kinds 4, 7, 8 and 9 vary the move with the chance roll.
     */
    public void chooseEnemyAttack(int index, int chance) {
        switch (enemies[index].kind) {
            case 2:
                enemies[index].nextAction = bossStage == 0 ? 9 : 10;
                break;
            case 3:
                if (bossStage == 0) {
                    enemies[index].nextAction = chance % 2 == 0 ? 9 : 11;
                    break;
                }
                enemies[index].nextAction = 11;
                break;
            case 4:
                enemies[index].nextAction = (bossStage == 0 ? 9 : 11) + chance % 2;
                break;
            case 5:
                enemies[index].nextAction = bossStage == 0 ? 9 : 10;
                break;
            case 6:
            case 10:
            case 11:
                enemies[index].nextAction = 9;
                break;
            case 7:
            case 8:
            case 9:
                enemies[index].nextAction = 9 + chance % 3;
                break;
            default:
                break;
        }
    }

    /**
     * The first time a boss kind drops below 30% of max hp (20% for kind 6), the room enters boss
     * phase 1 and its hp is raised back to exactly that mark. With max hp 5000, any hp below 1500
     * becomes 1500, and most kinds also get a phase script and switch to the rage attack set.
     */
    public void checkEnemyRage(int index) {
        if (bossStage > 0) {
            return;
        }
        switch (enemies[index].kind) {
            case 2:
                if (enemies[index].hp < enemies[index].maxHp * 30 / 100) {
                    bossStage = 1;
                    stageScript = 33;
                    enemies[index].usesNormalAttack = false;
                    enemies[index].usesRageAttack = true;
                    enemies[index].hp = enemies[index].displayedHp = enemies[index].maxHp * 30 / 100;
                }
                break;
            case 3:
                if (enemies[index].hp < enemies[index].maxHp * 30 / 100) {
                    bossStage = 1;
                    stageScript = 34;
                    enemies[index].hp = enemies[index].displayedHp = enemies[index].maxHp * 30 / 100;
                }
                break;
            case 4:
                if (enemies[index].hp < enemies[index].maxHp * 30 / 100) {
                    bossStage = 1;
                    stageScript = 35;
                    enemies[index].usesNormalAttack = false;
                    enemies[index].usesRageAttack = true;
                    enemies[index].hp = enemies[index].displayedHp = enemies[index].maxHp * 30 / 100;
                }
                break;
            case 5:
                if (enemies[index].hp < enemies[index].maxHp * 30 / 100) {
                    bossStage = 1;
                    stageScript = 36;
                    enemies[index].usesNormalAttack = false;
                    enemies[index].usesRageAttack = true;
                    enemies[index].hp = enemies[index].displayedHp = enemies[index].maxHp * 30 / 100;
                }
                break;
            case 6:
                if (enemies[index].hp < enemies[index].maxHp * 20 / 100) {
                    bossStage = 1;
                    enemies[index].hp = enemies[index].displayedHp = enemies[index].maxHp * 20 / 100;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts an attack when the player is within the enemy's reach from enemyBoxes. Kinds below 10
     * always attack. Soldiers also need the chance roll to reach the threshold and their cooldown
     * to be negative, and attacking restarts the cooldown.
     */
    public void tryEnemyAttack(int index, int distX, int distY, int chance, int threshold) {
        if (distX < enemyBoxes[enemies[index].kind][bossStage][0] && distY < enemyBoxes[enemies[index].kind][bossStage][1]) {
            if (enemies[index].usesNormalAttack) {
                if (enemies[index].kind < 10) {
                    enemies[index].aiState = 6;
                } else if (threshold <= chance && enemies[index].cooldown < 0) {
                    enemies[index].aiState = 6;
                    enemies[index].cooldown = enemies[index].cooldownLength;
                }
            } else if (enemies[index].usesRageAttack) {
                if (enemies[index].kind < 10) {
                    enemies[index].aiState = 7;
                } else if (threshold <= chance && enemies[index].cooldown < 0) {
                    enemies[index].aiState = 7;
                    enemies[index].cooldown = enemies[index].cooldownLength;
                }
            }
        }
    }

    /**
     * Skipped while the hit-stop counter is above 4, so a clear or heavy hit briefly stops combat.
     */
    private void checkCollisions() {
        if (bossTimer > 4) {
            return;
        }
        checkMeleeHits();
        checkProjectileHits();
        checkItemPickup();
    }

    /**
     * Resolves melee in both directions. It needs a live player who is not in a hit reaction, and
     * it only checks visible, on-screen enemies that are not fleeing and have a body box.
     * lastHoverIndex ends up on the lowest-kind enemy involved.
     */
    private void checkMeleeHits() {
        if (enemies != null && this.player != null && this.player.deathTimer == this.player.deathTimerMax
                && this.player.action != 5 && this.player.action != 6) {
            int hit = 0;
            int target = -1;
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].visible && enemies[i].onScreen && enemies[i].aiState != 8
                        && enemies[i].bodyLeft != enemies[i].bodyRight) {
                    // Clash: when both sides' attack boxes reach each other while facing opposite
                    // ways, the enemy loses half the player's power, the player loses a third of
                    // the enemy's, and the player recoils.
                    if (hits(this.player, enemies[i]) && hits(enemies[i], this.player)
                            && enemies[i].moveFacing == (this.player.moveFacing + 1) % 2 && !cutsceneFreeze) {
                        if (target == -1 || enemies[target].kind > enemies[i].kind) {
                            target = i;
                        }
                        enemies[i].aiState = 9;
                        enemies[i].hp -= this.player.attackPower / 2;
                        this.player.nextAction = 5;
                        this.player.setAction(this.player.nextAction);
                        this.player.hp -= enemies[i].attackPower / 3;
                        hit = 1;
                    } else {
                        if (hits(this.player, enemies[i]) && contains(this.player.action, attackActions)) {
                            hit = 1;
                            // During the special, hits only set reactions without adding rage.
                            // Otherwise, each hit adds 20 rage (15 for hero 1), and the reaction
                            // grows with the combo step.
                            if (cutsceneFreeze) {
                                if (this.player.action == 14) {
                                    enemies[i].aiState = 15;
                                } else if (this.player.action == 15) {
                                    enemies[i].aiState = 10;
                                } else if (this.player.action == 13) {
                                    enemies[i].aiState = this.player.kind == 0 ? (byte) 9 : (byte) 15;
                                }
                            } else {
                                rageMeter += this.player.kind == 0 ? 20 : 15;
                                if (this.player.action <= 10) {
                                    enemies[i].aiState = 9;
                                } else if (this.player.action != 11 && this.player.action != 14) {
                                    enemies[i].aiState = 10;
                                } else {
                                    enemies[i].aiState = 15;
                                }
                            }
                            if (target == -1 || enemies[target].kind > enemies[i].kind) {
                                target = i;
                            }
                            // Kind 2 may counter: 60% of light hits taken while it walks or
                            // stands, and every hit during its action 11, skip the damage and
                            // switch it to state 16.
                            if (enemies[i].kind == 2 && (enemies[i].action < 3 && enemies[i].aiState == 9
                                    && abs(random.nextInt()) % 100 < 60 || enemies[i].action == 11)) {
                                enemies[i].aiState = 16;
                                continue;
                            }
                            if (enemies[i].kind == 3 && enemies[i].action == 11) {
                                enemies[i].aiState = 13;
                                enemies[i].action = 0;
                                enemies[i].frame = enemies[i].frameTick = 0;
                            }
                            // Campaign damage is scaled by attackBonus; with 200 power and 120 the
                            // enemy loses 240.
                            if (gameState == 8) {
                                enemies[i].hp -= this.player.attackPower * attackBonus / 100;
                            } else {
                                enemies[i].hp -= this.player.attackPower;
                            }
                            if (this.player.moveFacing == 0) {
                                enemies[i].moveFacing = enemies[i].bodyRight < this.player.bodyLeft ? 0 : 1;
                            } else if (this.player.moveFacing == 1) {
                                enemies[i].moveFacing = enemies[i].bodyLeft < this.player.bodyRight ? 1 : 0;
                            }
                        }
                        // An enemy hit on the player causes recoil or, on every third hit in the
                        // window, a knockdown. It costs campaign hp scaled by defenseBonus, adds
                        // 100 or 130 rage, and drops the held key unless the player is mid-attack.
                        if (hits(enemies[i], this.player) && contains(enemies[i].action, attackActions) && !cutsceneFreeze) {
                            if (target == -1 || enemies[target].kind > enemies[i].kind) {
                                target = i;
                            }
                            if (enemies[i].kind > 6) {
                                this.player.nextAction = enemies[i].action == 11 ? 6 : 5;
                            } else {
                                this.player.nextAction = enemies[i].variant == 2 ? 6 : 5;
                            }
                            hitCounter++;
                            if (hitCounter > 2) {
                                hitCounter = 0;
                                this.player.nextAction = 6;
                            }
                            this.player.setAction(this.player.nextAction);
                            this.player.moveFacing = (enemies[i].facing + 1) % 2;
                            if (gameState == 8) {
                                this.player.hp -= enemies[i].attackPower * defenseBonus / 100;
                            } else {
                                this.player.hp -= enemies[i].attackPower;
                            }
                            rageMeter += this.player.kind == 0 ? 100 : 130;
                            if (!contains(this.player.action, attackActions) && !cutsceneFreeze) {
                                pendingKeyOld = -1;
                            }
                        }
                    }
                }
            }
            if (rageMeter > rageMax) {
                rageMeter = rageMax;
            }
            if (hit == 0) {
                return;
            }
            // A heavy combo hit (action 11 or 14) starts a two-frame hit-stop.
            if (bossTimer == -1 && (this.player.action == 11 || this.player.action == 14)) {
                bossTimer = 0;
                bossTimerMax = 2;
            }
            if (hit != 0) {
                lastHoverIndex = target;
            }
        }
    }

    /**
     * Applies each live projectile to every enemy and to the player. Enemies react with a hit or
     * knockdown and lose the projectile's damage; the player is spared during the special.
     */
    private void checkProjectileHits() {
        if (effects == null) {
            return;
        }
        for (int i = 0; i < effects.length; i++) {
            if (effects[i][0] != 0) {
                if (enemies != null) {
                    for (int k = 0; k < enemies.length; k++) {
                        if (projectileHits(i, enemies[k])) {
                            enemies[k].moveFacing = effects[i][8] == 0 ? 1 : 0;
                            enemies[k].aiState = 10;
                            if (effects[i][0] == 8) {
                                enemies[k].aiState = 9;
                            }
                            enemies[k].hp -= effects[i][11];
                        }
                    }
                }
                if (projectileHits(i, player) && !cutsceneFreeze) {
                    player.moveFacing = effects[i][8] == 0 ? 1 : 0;
                    player.nextAction = effects[i][0] == 8 ? 5 : 6;
                    if (player.action < 9) {
                        pendingKeyOld = -1;
                    }
                    player.setAction(player.nextAction);
                    player.hp -= effects[i][11];
                }
            }
        }
    }

    /**
     * True when the projectile's horizontal reach overlaps the target's body, its y is within the
     * vertical range, and it carries damage. Archer kinds 2 and 3 are immune to type 5, kinds 4
     * and 5 to type 6, and targets in bossIds actions are never hit.
     */
    private boolean projectileHits(int index, Hero target) {
        if (target.kind != 4 && target.kind != 5 || effects[index][0] != 6) {
            if (target.kind != 2 && target.kind != 3 || effects[index][0] != 5) {
                return !contains(target.action, bossIds) && effects[index][9] != 0 && effects[index][10] != 0
                        && (effects[index][8] == 0 && effects[index][3] + effects[index][9] >= target.bodyLeft
                        && effects[index][3] - effects[index][9] <= target.bodyRight
                        || effects[index][8] == 1 && effects[index][3] - effects[index][9] <= target.bodyRight
                        && effects[index][3] + effects[index][9] >= target.bodyLeft)
                        && abs(effects[index][4] - target.posY) <= effects[index][10] && effects[index][11] > 0;
            }
            return false;
        }
        return false;
    }

    /**
     * Keeps the hero inside the walk area until the room is clear, then starts the walk into the
     * next room. The walk is started only once, because findExit needs canSwitchStage and the
     * check needs transitionState not to be fading.
     */
    private void checkRoomExit() {
        if (!canSwitchStage) {
            if (player.posX < camMinX) {
                player.posX = camMinX;
            }
            if (player.posX > camMaxX) {
                player.posX = camMaxX;
            }
            if (player.posY < camMinY) {
                player.posY = camMinY;
            }
            if (player.posY > camMaxY) {
                player.posY = camMaxY;
            }
        }
        stageTarget = findExit(currentWorld, currentStage);
        if (stageTarget != -1 && currentStage != stageTarget && transitionState != stateFading) {
            lastHoverIndex = -1;
            // The first setBounds call keeps prop states and only moves the bounds so the walk
            // frame can be built. The second, refreshing call culls props for the new room, and
            // loadRoom uses currentStage, which setBounds has already set to the destination.
            setBounds(currentWorld, stageTarget, false, GameData.roomBounds);
            resetAction(player);
            transitionState = stateFading;
            fadeFrames = frameCounter;
            buildSpriteList();
            setBounds(currentWorld, stageTarget, true, GameData.roomBounds);
            loadRoom(currentWorld, currentStage);
            display.loadStageImages(currentWorld, currentStage);
        }
    }

    /**
     * Recomputes an actor's boxes from its current frame: the body from spriteRects, and the
     * attack from spriteSizes of the next frame on its first tick. Offsets are mirrored for facing
     * 1, and actors that have entered are clamped into the walk area first.
     */
    private void updateHitboxes(Hero actor) {
        if (!actor.visible) {
            return;
        }
        if (actor.entered) {
            if (actor.posX < camMinX) {
                actor.posX = camMinX;
            }
            if (actor.posX > camMaxX) {
                actor.posX = camMaxX;
            }
            if (actor.posY < camMinY) {
                actor.posY = camMinY;
            }
            if (actor.posY > camMaxY) {
                actor.posY = camMaxY;
            }
        }
        short frame = actor.animations[actor.action][actor.frame][0];
        int hitFrame = frame;
        if (actor.frameTick == 0 && frame < spriteRects[actor.kind].length - 1) {
            hitFrame++;
        }
        if (actor.facing == 0) {
            actor.bodyLeft = actor.posX + spriteRects[actor.kind][frame][0];
            actor.bodyRight = actor.posX + spriteRects[actor.kind][frame][2];
            actor.hitLeft = actor.posX + spriteSizes[actor.kind][hitFrame][0];
            actor.hitRight = actor.posX + spriteSizes[actor.kind][hitFrame][2];
        } else if (actor.facing == 1) {
            actor.bodyLeft = actor.posX - spriteRects[actor.kind][frame][2];
            actor.bodyRight = actor.posX - spriteRects[actor.kind][frame][0];
            actor.hitLeft = actor.posX - spriteSizes[actor.kind][hitFrame][2];
            actor.hitRight = actor.posX - spriteSizes[actor.kind][hitFrame][0];
        }
        actor.hitTop = actor.posY + spriteSizes[actor.kind][hitFrame][1];
        actor.hitBottom = actor.posY + spriteSizes[actor.kind][hitFrame][3];
        // Attack actions 9 to 16 set attackPower to attack times the kind's percentage for that
        // action. Heroes roll crit against critChance for +50%, so 200 becomes 300.
        if (actor.action >= 9 && actor.action <= 16) {
            actor.attackPower = actor.attack * GameData.attackPercent[actor.kind][actor.action - 9] / 100;
            if (actor.kind < 2) {
                actor.powerHit = abs(random.nextInt()) % 100 <= actor.critChance;
                if (actor.powerHit) {
                    actor.attackPower += actor.attackPower / 2;
                }
            }
        } else {
            actor.attackPower = 0;
        }
        // On screen means within 32 px of the visible area; off-screen enemies are neither
        // hit-tested nor drawn.
        actor.onScreen = actor.posX + cameraX > -32 && actor.posX + cameraX < screenWidth + 32
                && actor.posY + cameraY > -32 && actor.posY + cameraY < screenHeight + 32;
    }

    /**
     * Resets stage-wide counters and works out the enemy totals for the result screen. Every room
     * starts marked uncleared, and bossSlot is the last listed kind below 7 in the final room.
     * World 6 uses fixed totals of 60 soldiers and 9 generals.
     */
    private void startStage(int stage) {
        stageDone = new boolean[GameData.roomBounds[stage].length];
        lastStageIndex = GameData.roomBounds[stage].length - 1;
        bossSlot = -1;
        stageCleared = false;
        rageMeter = 0;
        endingPhase = 0;
        rescueCount = 0;
        allItemsOwned = playerStats[player.kind][2] == 10 && playerStats[player.kind][3] == 10
                && playerStats[player.kind][4] == 10 && playerStats[player.kind][5] >= 4;
        tutorialDialogs = new byte[]{14, 15, 16, 37, 38, 17, 18, 19, 47, 48, 49};
        for (int i = 0; i < stageDone.length; i++) {
            stageDone[i] = true;
        }
        this.currentWorld = stage;
        totalSoldiers = 0;
        totalGenerals = 0;
        soldierKills = 0;
        generalKills = 0;
        continueRoom = 0;
        continueX = stageStarts[stageIndex][0];
        continueY = stageStarts[stageIndex][1];
        if (this.currentWorld == 6) {
            totalSoldiers = 60;
            totalGenerals = 9;
        } else {
            // enemySpawns rows start with a count, followed by six shorts per enemy: x, y, kind,
            // facing, sprite and level. Enemy k's kind is at k*6+3; kinds above 9 count as
            // soldiers.
            for (int room = 0; room < GameData.enemySpawns[stage].length; room++) {
                for (int k = 0; k < GameData.enemySpawns[stage][room][0]; k++) {
                    if (GameData.enemySpawns[stage][room][k * 6 + 3] > 9) {
                        totalSoldiers++;
                    } else {
                        totalGenerals++;
                    }
                    if (room == lastStageIndex && GameData.enemySpawns[stage][room][k * 6 + 3] < 7) {
                        bossSlot = k;
                    }
                }
            }
        }
        // Reinforcements of both soldier kinds add to the soldier total.
        for (int room = 0; room < GameData.reinforcements[stage].length; room++) {
            totalSoldiers += GameData.reinforcements[stage][room][0] + GameData.reinforcements[stage][room][1];
        }
    }

    /**
     * Enters a room: it clears enemies, projectiles, pickups, scripts and boss phase, and re-rolls
     * the room styles. Enemies, items and the room's first script are created only if the room is
     * not yet cleared, so revisiting a cleared room leaves it empty.
     */
    public void loadRoom(int stage, int room) {
        this.currentStage = room;
        lastHoverIndex = -1;
        enemies = null;
        hazards = null;
        effects = null;
        stageScript = -1;
        stageScriptTarget = -1;
        stageScriptStep = -1;
        cutsceneActive = false;
        scriptStage = -1;
        scriptPhase = -1;
        scriptTimer = -1;
        cutsceneTriggered = false;
        stateTimers[0] = 0;
        bossStage = 0;
        bossPhaseDone = false;
        for (int row = 0; row < randomStyles.length; row++) {
            for (int col = 0; col < randomStyles[row].length; col++) {
                randomStyles[row][col] = (byte) (40 + abs(random.nextInt() % 5));
            }
        }
        if (!stageDone[room]) {
            return;
        }
        refreshFlag = false;
        canSwitchStage = false;
        onlySoldiers = true;
        roomHasBoss = false;
        // The first tutorial room opens its exits at once, and reaching the second room marks the
        // first as cleared.
        if (stage == 0 && room == 0) {
            refreshFlag = true;
            canSwitchStage = true;
        }
        if (stage == 0 && room == 1) {
            stageDone[0] = false;
        }
        archersLeft = GameData.reinforcements[stage][room][0];
        swordsmenLeft = GameData.reinforcements[stage][room][1];
        if (GameData.enemySpawns[stage][room][0] > 0) {
            enemies = null;
            enemies = new Hero[GameData.enemySpawns[stage][room][0]];
            for (int i = 0; i < enemies.length; i++) {
                enemies[i] = new Hero();
                enemies[i].init(GameData.enemySpawns[stage][room][i * 6 + 3], 0,
                        GameData.enemySpawns[stage][room][i * 6 + 6], GameData.enemySpawns[stage][room][i * 6 + 1],
                        GameData.enemySpawns[stage][room][i * 6 + 2]);
                enemies[i].moveFacing = GameData.enemySpawns[stage][room][i * 6 + 4];
                enemies[i].spriteId = GameData.enemySpawns[stage][room][i * 6 + 5];
                enemies[i].level = GameData.enemySpawns[stage][room][i * 6 + 6];
                if (enemies[i].kind < 10) {
                    onlySoldiers = false;
                }
                if (enemies[i].kind < 7) {
                    roomHasBoss = true;
                }
                // Enemies that use a cooldown get a random length from 40 to 59 frames.
                if (enemies[i].usesCooldown) {
                    enemies[i].cooldownLength = 40 + abs(random.nextInt() % 20);
                }
            }
        }
        // itemSpawns rows start with a count, followed by four shorts per item: x, y, type and
        // contents. Items go in with life 0.
        short itemCount = GameData.itemSpawns[stage][room][0];
        for (int i = 0; i < itemCount; i++) {
            spawnItem(GameData.itemSpawns[stage][room][i * 4 + 3], GameData.itemSpawns[stage][room][i * 4 + 1],
                    GameData.itemSpawns[stage][room][i * 4 + 2], GameData.itemSpawns[stage][room][i * 4 + 4], 0);
        }
        if (GameData.roomScripts[stage][room].length > 0) {
            stageScript = GameData.roomScripts[stage][room][0];
            stageScriptStep = 0;
        }
    }

    /**
     * Restarts a room for a continue while keeping the existing enemy array, with every enemy
     * marked dead and hidden. Items and the first script are recreated as in loadRoom.
     */
    public void reloadRoom(int stage, int room) {
        this.currentStage = room;
        lastHoverIndex = -1;
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].hp = -1;
            enemies[i].deathTimer = -1;
            enemies[i].visible = false;
        }
        hazards = null;
        effects = null;
        stageScript = -1;
        stageScriptTarget = -1;
        stageScriptStep = -1;
        cutsceneActive = false;
        scriptStage = -1;
        scriptPhase = -1;
        scriptTimer = -1;
        cutsceneTriggered = false;
        stateTimers[0] = 0;
        bossStage = 0;
        bossPhaseDone = false;
        short itemCount = GameData.itemSpawns[stage][room][0];
        for (int i = 0; i < itemCount; i++) {
            spawnItem(GameData.itemSpawns[stage][room][i * 4 + 3], GameData.itemSpawns[stage][room][i * 4 + 1],
                    GameData.itemSpawns[stage][room][i * 4 + 2], GameData.itemSpawns[stage][room][i * 4 + 4], 0);
        }
        if (GameData.roomScripts[stage][room].length > 0) {
            stageScript = GameData.roomScripts[stage][room][0];
            stageScriptStep = 0;
        }
    }

    /**
     * Builds this frame's draw list: the player first, then visible on-screen enemies, live
     * projectiles (kind -11) and pickups (kind -12).
     */
    private void buildSpriteList() {
        sortedSprites = null;
        int enemyCount = countVisibleEnemies();
        int projectileCount = countProjectiles();
        int itemCount = countItems();
        sortedSprites = new int[1 + enemyCount + projectileCount + itemCount][5];
        int slot = 0;
        setSprite(slot++, player.kind, player.action, player.frame, player.variant, player.posX, player.posY,
                player.paletteIndex, player.facing, -1, player.stateStartX, player.stateStartY, player.overlay);
        // During the exit walk the player sprite uses action 1, with frames taken from elapsed
        // walk frames and shifted by the shake offset.
        if (transitionState == stateFading) {
            sortedSprites[0][1] = 1;
            sortedSprites[0][2] = (frameCounter - fadeFrames) % player.animations[1].length;
            sortedSprites[0][4] += shakeX;
            sortedSprites[0][5] += shakeY;
        }
        if (enemyCount != 0) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].visible && enemies[i].onScreen) {
                    setSprite(slot++, enemies[i].kind, enemies[i].action, enemies[i].frame, enemies[i].variant,
                            enemies[i].posX, enemies[i].posY, enemies[i].paletteIndex, enemies[i].facing, -1,
                            enemies[i].stateStartX, enemies[i].stateStartY, player.overlay);
                }
            }
        }
        if (projectileCount != 0 && effects != null) {
            for (int i = 0; i < effects.length; i++) {
                if (effects[i][0] > 0) {
                    setSprite(slot++, -11, -1, effects[i][1], effects[i][2], effects[i][3], effects[i][4], effects[i][5],
                            effects[i][8], effects[i][2], 0, 0, 0);
                }
            }
        }
        if (itemCount != 0 && hazards != null) {
            for (int i = 0; i < hazards.length; i++) {
                if (hazards[i][0] > 0) {
                    // Maps a pickup's type to its image frame.
                    byte[] itemFrames = {0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 7, 7, 7, 7, 7, 7, 7};
                    setSprite(slot++, -12, -1, -1, 12, hazards[i][1], hazards[i][2], 0, 0, itemFrames[hazards[i][0]], 0,
                            0, 0);
                }
            }
        }
        // order by y so lower sprites are drawn over upper ones
        for (int i = 0; i < sortedSprites.length - 1; i++) {
            // Sorts by y ascending, so sprites lower on screen come later in the list.
            for (int k = i; k < sortedSprites.length; k++) {
                if (sortedSprites[i][5] > sortedSprites[k][5]) {
                    int[] swap = sortedSprites[i];
                    sortedSprites[i] = sortedSprites[k];
                    sortedSprites[k] = swap;
                }
            }
        }
    }

    private int countProjectiles() {
        int count = 0;
        if (effects != null) {
            for (int i = 0; i < effects.length; i++) {
                if (effects[i][0] > 0) {
                    count++;
                }
            }
        }
        return count;
    }

    private int countVisibleEnemies() {
        int count = 0;
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].visible && enemies[i].onScreen) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Row layout: kind, action, frame, variant, x, y, palette, facing, image, state start x and y,
     * and overlay.
     */
    private void setSprite(int slot, int kind, int action, int frame, int variant, int x, int y, int palette,
            int facing, int image, int startX, int startY, int overlay) {
        int[] entry = {kind, action, frame, variant, x, y, palette, facing, image, startX, startY, overlay};
        sortedSprites[slot] = entry;
    }

    /**
     * Advances death timers. The player's death saves and leads to the continue screen (campaign)
     * or the result screen (survival). Dying enemies blink and pay their reward; kinds 10 and 11
     * respawn from entry zones while reinforcements remain.
     */
    private void updateDeaths() {
        if (player.deathTimer < player.deathTimerMax) {
            player.nextAction = 8;
            player.deathTimer--;
            if (player.deathTimer <= 0) {
                writeSave();
                if (gameState == 8) {
                    resultKind = 0;
                    changeState(15, 0);
                    menuChoice = 0;
                }
                if (gameState == 9) {
                    playerStats[player.kind][1] = savedMoney;
                    computeRank(1);
                    resultKind = 1;
                    resultValues = new int[]{generalKills, soldierKills, player.points, 2, 2};
                    changeState(16, 0);
                }
            }
        }
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                // Reward by enemy kind: 100 for kinds 2 to 6, 30 for 7 to 9, and 3 for soldiers.
                byte[] rewards = {0, 0, 100, 100, 100, 100, 100, 30, 30, 30, 3, 3};
                if (enemies[i].deathTimer < enemies[i].deathTimerMax && enemies[i].action != 6) {
                    enemies[i].nextAction = 8;
                    enemies[i].deathTimer--;
                    if (enemies[i].deathTimer > 8) {
                        // Dying enemies blink every 4 frames, then faster for the last 8 frames,
                        // and then vanish.
                        enemies[i].visible = enemies[i].deathTimer / 4 % 2 == 0;
                    } else if (enemies[i].deathTimer > 0) {
                        enemies[i].visible = enemies[i].deathTimer / 2 % 2 == 0;
                    } else {
                        enemies[i].visible = false;
                    }
                    // Stored money is paid once, two frames into the death.
                    if (enemies[i].deathTimer == enemies[i].deathTimerMax - 2) {
                        playerStats[player.kind][1] += rewards[enemies[i].kind];
                    }
                    if (i == lastHoverIndex) {
                        lastHoverIndex = -1;
                    }
                }
                // At the end of a campaign death the reward also goes into the stage's money,
                // capped at 9999, and into the kill total.
                if (enemies[i].deathTimer == 0 && !enemies[i].visible && gameState == 8) {
                    money += rewards[enemies[i].kind];
                    totalKills += rewards[enemies[i].kind];
                    if (money > moneyCap) {
                        money = moneyCap;
                    }
                }
                if (enemies[i].deathTimer == 0 && !enemies[i].visible) {
                    if (enemies[i].kind != 10 && enemies[i].kind != 11) {
                        generalKills++;
                        // Only generals marked variant 5 can drop items, and never sprite 27.
                        if (gameState == 8 && enemies[i].variant == 5 && enemies[i].spriteId != 27) {
                            dropItem(i);
                        }
                    } else if (enemies[i].kind == 11) {
                        soldierKills++;
                        swordsmenLeft--;
                        if (swordsmenLeft > 0 && GameData.spawnZones[currentWorld][currentStage].length != 0) {
                            int pick = abs(random.nextInt()) % GameData.spawnZones[currentWorld][currentStage].length;
                            byte zone = GameData.spawnZones[currentWorld][currentStage][pick];
                            // Respawn point: a random spot inside the chosen zone. A
                            // one-pixel-wide zone makes the enemy walk in horizontally and a
                            // one-pixel-high zone vertically, towards the player.
                            int x = exitRects[zone][0] + abs(random.nextInt()) % exitRects[zone][2];
                            int y = exitRects[zone][1] + abs(random.nextInt()) % exitRects[zone][3];
                            enemies[i].respawnAt(0, x, y);
                            if (exitRects[zone][2] == 1) {
                                enemies[i].entryAction = 1;
                                enemies[i].entryDir = enemies[i].posX - player.posX > 0 ? (byte) 1 : (byte) 0;
                            }
                            if (exitRects[zone][3] == 1) {
                                enemies[i].entryAction = 2;
                                enemies[i].entryDir = enemies[i].posY - player.posY > 0 ? (byte) 1 : (byte) 0;
                            }
                            enemies[i].aiTimer = 60;
                        }
                    } else if (enemies[i].kind == 10) {
                        soldierKills++;
                        archersLeft--;
                        if (archersLeft > 0 && GameData.spawnZones[currentWorld][currentStage].length != 0) {
                            int pick = abs(random.nextInt()) % GameData.spawnZones[currentWorld][currentStage].length;
                            byte zone = GameData.spawnZones[currentWorld][currentStage][pick];
                            int x = exitRects[zone][0] + abs(random.nextInt()) % exitRects[zone][2];
                            int y = exitRects[zone][1] + abs(random.nextInt()) % exitRects[zone][3];
                            enemies[i].respawnAt(0, x, y);
                            if (exitRects[zone][2] == 1) {
                                enemies[i].entryAction = 1;
                                enemies[i].entryDir = enemies[i].posX - player.posX > 0 ? (byte) 1 : (byte) 0;
                            }
                            if (exitRects[zone][3] == 1) {
                                enemies[i].entryAction = 2;
                                enemies[i].entryDir = enemies[i].posY - player.posY > 0 ? (byte) 1 : (byte) 0;
                            }
                            enemies[i].aiTimer = 60;
                        }
                    }
                }
                // Finished enemies are hidden, except the boss slot, which stays drawn.
                if (enemies[i].deathTimer == 0) {
                    enemies[i].visible = false;
                    if (i == bossSlot) {
                        enemies[i].visible = true;
                    }
                }
            }
        }
        // In survival, a cleared room starts the next wave at once.
        if (gameState == 9 && canSwitchStage) {
            spawnWave();
        }
    }

    /**
     * Rolls one drop from a dying general, with the first matching rule winning. A listed boss
     * sprite drops item 11 (75%) or 10. A player under 40% hp has a 40% chance of a heal, and 10%
     * of the big heal. Then comes the collectible chance, and finally a gear roll on rolls above
     * 50.
     */
    private void dropItem(int index) {
        short sprite = enemies[index].spriteId;
        int[] bossSprites = {0};
        if (sprite == 21) {
            return;
        }
        int dropped = 0;
        int roll = abs(random.nextInt()) % 100;
        if (contains(sprite, bossSprites)) {
            if (roll < 75) {
                spawnItem(11, enemies[index].posX, enemies[index].posY, 0, 99);
            } else {
                spawnItem(10, enemies[index].posX, enemies[index].posY, 0, 99);
            }
            dropped = 1;
        }
        if (dropped != 0) {
            return;
        }
        if (player.hp < player.maxHp * 40 / 100 && roll < 40) {
            dropped = 1;
            if (roll < 10) {
                spawnItem(3, enemies[index].posX, enemies[index].posY, 0, 99);
            } else {
                spawnItem(2, enemies[index].posX, enemies[index].posY, 0, 99);
            }
        }
        if (dropped != 0) {
            return;
        }
        // Collectible chance falls with the number held: in world 3 with 2 held, 300 / 35 = 8 plus
        // min(3 / 3, 1) = 1, so rolls below 9 (9%) drop one.
        if (playerStats[player.kind][12] < 20 && roll < currentWorld * 100 / (16 * playerStats[player.kind][12] + 3)
                + Math.min(currentWorld / (playerStats[player.kind][12] + 1), 1)) {
            spawnItem(12 + player.kind, enemies[index].posX, enemies[index].posY, 0, 99);
            dropped = 1;
        }
        if (dropped != 0) {
            return;
        }
        if (roll > 50) {
            if (roll % 3 == 0 && playerStats[player.kind][13] < 20) {
                spawnItem(14, enemies[index].posX, enemies[index].posY, 0, 99);
            }
            if (roll % 3 == 1 && playerStats[player.kind][14] < 20) {
                spawnItem(15, enemies[index].posX, enemies[index].posY, 0, 99);
            }
            if (roll % 3 == 2 && playerStats[player.kind][15] < 20) {
                spawnItem(16, enemies[index].posX, enemies[index].posY, 0, 99);
            }
        }
    }

    /**
     * Per-frame stage bookkeeping: the exit walk, the hit-stop, the start of the ending, the
     * results, world 6 waves, and room clears.
     */
    private void updateStageState() {
        if (transitionState == stateFading) {
            // The walk offset shrinks linearly: with a step of 6 it starts at 96 px and reaches 0
            // when the walk ends. After that, stateTimers[0] restarts for the new room after a 100
            // ms pause.
            shakeX = dashX * fadeFrames;
            shakeY = dashY * fadeFrames;
            fadeFrames--;
            if (fadeFrames < 0) {
                transitionState = stateNormal;
                display.collectGarbage();
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
                stateTimers[0] = 0;
            }
        }
        if (bossTimer > -1) {
            bossTimer++;
            if (bossTimer > bossTimerMax) {
                bossTimer = -1;
            }
        }
        // A cleared campaign stage starts its ending script once the hit-stop is over. World 6
        // uses script 29; other worlds use the last script listed for the room.
        if (gameState == 8 && stageCleared && bossTimer == -1 && !cutsceneActive && endingPhase != 2) {
            cutsceneActive = true;
            scriptStage = 0;
            scriptPhase = 0;
            scriptTimer = 0;
            if (currentWorld == 6) {
                stageScript = 29;
            } else {
                stageScript = GameData.roomScripts[currentWorld][currentStage][GameData.roomScripts[currentWorld][currentStage].length - 1];
            }
            stageScriptTarget = -1;
            endingPhase = 1;
            cutsceneTriggered = true;
        }
        // Once the ending is done and the special is not playing, the percentages are computed for
        // the result screen and saved. Worlds 0, 1, 3 and 6 count every general as defeated.
        if (endingPhase == 2 && !cutsceneFreeze) {
            resultKind = 0;
            if (currentWorld == 0 || currentWorld == 1 || currentWorld == 3 || currentWorld == 6) {
                generalKills = totalGenerals;
            }
            computeRank(0);
            resultValues = new int[]{totalKills, totalGenerals == 0 ? 0 : generalKills * 100 / totalGenerals,
                    totalSoldiers == 0 ? 0 : soldierKills * 100 / totalSoldiers, player.hp * 100 / player.maxHp, 0, 0,
                    0, 0, 2, 2};
            writeSave();
            changeState(16, 0);
        }
        if (flashTimer > -1) {
            flashTimer++;
        }
        // World 6 is fought in waves in one room. When every enemy is done, rescueCount advances
        // and the next wave is built. Killing the boss of wave 5 clears the stage.
        if (currentWorld == 6) {
            if (rescueCount == 5) {
                if (enemies[bossSlot].hp <= 0 && !stageCleared && endingPhase == 0) {
                    for (int i = 0; i < enemies.length; i++) {
                        enemies[i].hp = -1;
                    }
                    stageDone[currentStage] = false;
                    refreshFlag = true;
                    stageCleared = true;
                    generalKills++;
                    swordsmenLeft = 0;
                    archersLeft = 0;
                    bossTimer = 0;
                    bossTimerMax = 30;
                }
            } else if (rescueCount < 5 && noEnemiesBelow(12)) {
                rescueCount++;
                bossReady = true;
                if (GameData.roomScripts[currentWorld][rescueCount].length > 0) {
                    stageScript = GameData.roomScripts[currentWorld][rescueCount][0];
                    stageScriptStep = 0;
                }
                if (rescueCount == 5) {
                    bossSlot = 0;
                }
                if (rescueCount > 0) {
                    lastHoverIndex = -1;
                    enemies = null;
                    enemies = new Hero[GameData.enemySpawns[currentWorld][rescueCount][0]];
                    for (int i = 0; i < enemies.length; i++) {
                        int roll = abs(random.nextInt());
                        int kindOffset = roll % 2;
                        // Wave rows: entry 0 is the total, entry 1 the number of named enemies,
                        // then three shorts per named enemy (kind, sprite, level). The rest are
                        // random kind 10 or 11 soldiers entering from either side of the arena.
                        if (i < GameData.enemySpawns[currentWorld][rescueCount][1]) {
                            enemies[i] = new Hero();
                            enemies[i].init(GameData.enemySpawns[currentWorld][rescueCount][2 + i * 3], 0,
                                    GameData.enemySpawns[currentWorld][rescueCount][4 + i * 3], 0, 0);
                            enemies[i].spriteId = GameData.enemySpawns[currentWorld][rescueCount][3 + i * 3];
                        } else {
                            enemies[i] = new Hero();
                            enemies[i].init(10 + kindOffset, 0, roll == 0 ? 5 : 13, 0, 0);
                            enemies[i].spriteId = (short) (47 + kindOffset);
                        }
                        int side = abs(random.nextInt()) % 2;
                        enemies[i].posX = spawnRects[3][side][0] + abs(random.nextInt()) % spawnRects[3][side][2];
                        enemies[i].posY = spawnRects[3][side][1] + abs(random.nextInt()) % spawnRects[3][side][3];
                        enemies[i].entryAction = 1;
                        enemies[i].entryDir = enemies[i].posX - player.posX > 0 ? (byte) 1 : (byte) 0;
                        enemies[i].aiTimer = 30;
                        if (enemies[i].usesCooldown) {
                            enemies[i].cooldownLength = 40 + abs(random.nextInt() % 20);
                        }
                    }
                }
            }
            if (enemies[0].hp <= 0) {
                swordsmenLeft = 0;
                archersLeft = 0;
            }
        } else if (currentWorld == 3 && currentStage == 4) {
            bossSlot = 0;
            if (enemies[bossSlot].hp <= 0 && !stageCleared && endingPhase == 0) {
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i].hp = -1;
                }
                stageDone[currentStage] = false;
                refreshFlag = true;
                stageCleared = true;
                bossTimer = 0;
                bossTimerMax = 30;
            }
        } else if (gameState == 8 && stageDone[currentStage]) {
            if (isRoomCleared(currentWorld, currentStage)) {
                stageDone[currentStage] = false;
                refreshFlag = true;
                swordsmenLeft = 0;
                archersLeft = 0;
                if (lastStageIndex == currentStage) {
                    stageCleared = true;
                    bossTimer = 0;
                    bossTimerMax = 30;
                }
            }
        }
    }

    protected long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Absolute difference of two ints.
     */
    public int difference(int a, int b) {
        return a >= b ? a - b : b - a;
    }

    /**
     * Fixes the logical screen at 240 by 320 and its centre at 120, 160.
     */
    private void initScreen() {
        unusedX = 0;
        screenWidth = 240;
        screenHeight = 320;
        halfWidth = screenWidth >> 1;
        halfHeight = screenHeight >> 1;
    }

    /**
     * Loads /data/<track>.mid into a new realized player at the current volume, closing the
     * previous player first. Track -1 stops the music, and nothing loads while music is off.
     * Failures are printed and leave no player.
     */
    void loadMusic(int track) {
        if (track == -1) {
            stopMusic();
            return;
        }
        if (!musicOn) {
            return;
        }
        try {
            InputStream in = getClass()
                    .getResourceAsStream(new StringBuffer().append("/data/").append(track).append(".mid").toString());
            if (musicPlayer != null) {
                musicPlayer.close();
                musicPlayer = null;
                display.collectGarbage();
            }
            musicPlayer = Manager.createPlayer(in, "audio/midi");
            musicPlayer.realize();
            volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
            volumeControl.setLevel(musicVolume * 40);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the loaded track looping without end; errors are ignored.
     */
    public void playMusic() {
        try {
            if (musicOn) {
                musicPlayer.setLoopCount(-1);
                musicPlayer.start();
            }
        } catch (Exception e) {}
    }

    /**
     * Closes the player and forgets the track number, so update reloads music when it is next
     * enabled.
     */
    public void stopMusic() {
        if (musicPlayer != null) {
            musicPlayer.close();
            musicPlayer = null;
            currentTrack = -1;
            display.collectGarbage();
        }
    }

    /**
     * Stops a started player without closing it, so resumeMusic can restart it.
     */
    public void pauseMusic() {
        try {
            if (musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
                musicPlayer.stop();
            }
        } catch (Exception e) {}
    }

    void resumeMusic() {
        try {
            if (musicPlayer != null && musicOn && musicPlayer.getState() == Player.PREFETCHED) {
                musicPlayer.setLoopCount(-1);
                musicPlayer.start();
            }
        } catch (Exception e) {}
    }

    /**
     * Reads the whole map file and copies out one chunk at index stage + 8 * mode; survival arena
     * 2 is chunk 10 at offset 39266, 470 bytes long. Layers are parsed until the chunk's bytes are
     * used up.
     */
    void loadMap(int stage, int mode) {
        byte[] data = new byte[dataSizes[2]];
        int size = 0;
        int offset = 0;
        int index = stage + mode * 8;
        try {
            resourceStream = getClass().getResourceAsStream(resourcePaths[2]);
            new DataInputStream(resourceStream).readFully(data);
            resourceStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        for (int i = 0; i < mapSizes.length; i++) {
            if (index == i) {
                size = mapSizes[index];
                break;
            }
            offset += mapSizes[i];
        }
        byte[] map = new byte[size];
        System.arraycopy(data, offset, map, 0, size);
        mapPixelWidth = map[0] * tileWidth;
        mapPixelHeight = map[1] * tileHeight;
        mapTiles = new byte[2][][];
        mapTileIds = new byte[2][][];
        int pos = 2;
        int layer = 0;
        // Each layer has its header, then its tile-id table stored column by column (all rows of
        // column 0 first), then its tile grid stored row by row.
        do {
            for (int k = 0; k < mapHeaders[layer].length; k++) {
                mapHeaders[layer][k] = map[pos++];
            }
            mapTiles[layer] = new byte[mapHeaders[layer][3]][mapHeaders[layer][2]];
            mapTileIds[layer] = new byte[mapHeaders[layer][6]][4];
            for (int col = 0; col < mapTileIds[layer][0].length; col++) {
                for (int row = 0; row < mapTileIds[layer].length; row++) {
                    mapTileIds[layer][row][col] = map[pos++];
                }
            }
            for (int row = 0; row < mapTiles[layer].length; row++) {
                for (int col = 0; col < mapTiles[layer][row].length; col++) {
                    mapTiles[layer][row][col] = map[pos++];
                }
            }
            layer++;
        } while (pos != map.length);
    }

    /**
     * Places a prop for each layer-1 tile that matches the current animTable set. A centred prop
     * sits at the cell centre: column 3 gives 3 * 24 + 12 = 84 past the origin. Edge props sit on
     * the right or left cell edge, as tile-id byte 3 selects.
     */
    void loadProps(int stage) {
        byte set = gameState == 3 ? menuSpriteIndex[stage] : stageSpriteIndex[stage];
        animCurrent = animTable[set];
        int cellWidth = tileWidth;
        int cellHeight = this.tileHeight;
        int originX = mapHeaders[1][0] * cellWidth;
        int originY = mapHeaders[1][1] * cellHeight;
        for (int row = 0; row < mapTiles[1].length; row++) {
            for (int col = 0; col < mapTiles[1][row].length; col++) {
                int prop = findProp(mapTiles[1][row][col]);
                if (prop != -1) {
                    int x = originX;
                    int anchor = 0;
                    if (animCurrent[prop][4] == 0) {
                        x += col * cellWidth + cellWidth / 2;
                        anchor = 1;
                    } else if (animCurrent[prop][4] == 1) {
                        if (mapTileIds[1][mapTiles[1][row][col]][3] == 0) {
                            x += (col + 1) * cellWidth;
                            anchor = 2;
                        } else if (mapTileIds[1][mapTiles[1][row][col]][3] == 4) {
                            x += col * cellWidth;
                            anchor = 0;
                        }
                    }
                    // Frames ending in 7 or 8 are two cells tall, so their bottom sits two cells
                    // below the row.
                    int bottom = animCurrent[prop][3] % 10 != 7 && animCurrent[prop][3] % 10 != 8 ? cellHeight
                            : 2 * cellHeight;
                    addProp(animCurrent[prop][2], animCurrent[prop][3], x, originY + row * cellHeight + bottom, anchor,
                            GameData.propRects[5][animCurrent[prop][3]][2], GameData.propRects[5][animCurrent[prop][3]][3]);
                }
            }
        }
    }

    /**
     * Index of the animTable entry whose two tile-id bytes match this tile, or -1 for an empty
     * cell or no match.
     */
    private int findProp(int tile) {
        if (tile == -1) {
            return -1;
        }
        for (int i = 0; i < animCurrent.length; i++) {
            if (mapTileIds[1][tile][1] == animCurrent[i][0] && mapTileIds[1][tile][2] == animCurrent[i][1]) {
                return i;
            }
        }
        return -1;
    }

    private void clearDrawQueue() {
        drawQueue = null;
        drawQueue = new int[300][7];
        for (int i = 0; i < drawQueue.length; i++) {
            drawQueue[i][0] = -1;
        }
    }

    /**
     * Stores a prop in the first row whose first value is -1.
     */
    private void addProp(int sheet, int frame, int x, int y, int anchor, int width, int height) {
        if (drawQueue == null) {
            return;
        }
        int slot = 0;
        for (int i = 0; i < drawQueue.length; i++) {
            if (drawQueue[i][0] == -1) {
                slot = i;
                break;
            }
        }
        int[] entry = {sheet, frame, x, y, anchor, width, height};
        drawQueue[slot] = entry;
    }

    /**
     * Negates negative values.
     */
    private int abs(int value) {
        if (value < 0) {
            value *= -1;
        }
        return value;
    }

    /**
     * Reads the whole prop file, returning null when reading fails.
     */
    private byte[] readPropData() {
        byte[] data = new byte[dataSizes[1]];
        try {
            resourceStream = getClass().getResourceAsStream(resourcePaths[1]);
            new DataInputStream(resourceStream).readFully(data);
            resourceStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            data = null;
        }
        return data;
    }

    /**
     * Cuts one chunk out of the prop data by summing the earlier sizes. The chunk skips a leading
     * int, then a count stored as a negative short (so -5 means 5), then four shorts per
     * rectangle.
     */
    private short[][] readPropRects(int index, byte[] data) {
        int size = 0;
        int offset = 0;
        for (int i = 0; i < propChunkSizes.length; i++) {
            if (index == i) {
                size = propChunkSizes[i];
                break;
            }
            offset += propChunkSizes[i];
        }
        byte[] chunk = new byte[size];
        System.arraycopy(data, offset, chunk, 0, size);
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(chunk));
            in.readInt();
            short[][] rects = new short[-in.readShort()][4];
            for (int i = 0; i < rects.length; i++) {
                for (int k = 0; k < rects[i].length; k++) {
                    rects[i][k] = in.readShort();
                }
            }
            return rects;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the whole sprite file, returning null when reading fails.
     */
    private byte[] readSpriteData() {
        byte[] data = new byte[dataSizes[0]];
        try {
            resourceStream = getClass().getResourceAsStream(resourcePaths[0]);
            new DataInputStream(resourceStream).readFully(data);
            resourceStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            data = null;
        }
        return data;
    }

    /**
     * Cuts one sprite chunk and fills, in file order, the frame table for this kind's frame set,
     * the attack boxes, the body boxes, the grouped parts and the anchors. Every count is stored
     * as a negative short.
     */
    private void readSprite(int index, byte[] data) {
        int size = 0;
        int offset = 0;
        for (int i = 0; i < spriteChunkSizes.length; i++) {
            if (index == i) {
                size = spriteChunkSizes[i];
                break;
            }
            offset += spriteChunkSizes[i];
        }
        byte[] chunk = new byte[size];
        System.arraycopy(data, offset, chunk, 0, size);
        byte frameSet = GameData.frameSetIndex[index];
        DataInputStream in;
        try {
            in = new DataInputStream(new ByteArrayInputStream(chunk));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        spriteFrames[frameSet] = null;
        try {
            in.readInt();
            spriteFrames[frameSet] = new short[-in.readShort()][6];
            for (int i = 0; i < spriteFrames[frameSet].length; i++) {
                for (int k = 0; k < spriteFrames[frameSet][i].length; k++) {
                    spriteFrames[frameSet][i][k] = in.readShort();
                }
            }
            spriteSizes[index] = new short[-in.readShort()][4];
            for (int i = 0; i < spriteSizes[index].length; i++) {
                for (int k = 0; k < spriteSizes[index][i].length; k++) {
                    spriteSizes[index][i][k] = in.readShort();
                }
            }
            spriteRects[index] = new short[-in.readShort()][4];
            for (int i = 0; i < spriteRects[index].length; i++) {
                for (int k = 0; k < spriteRects[index][i].length; k++) {
                    spriteRects[index][i][k] = in.readShort();
                }
            }
            spriteGroups[index] = new short[-in.readShort()][][];
            for (int i = 0; i < spriteGroups[index].length; i++) {
                spriteGroups[index][i] = new short[-in.readShort()][4];
                for (int k = 0; k < spriteGroups[index][i].length; k++) {
                    for (int m = 0; m < spriteGroups[index][i][k].length; m++) {
                        spriteGroups[index][i][k][m] = in.readShort();
                    }
                }
            }
            GameData.frameAnchors[index] = new short[-in.readShort()][][];
            for (int i = 0; i < GameData.frameAnchors[index].length; i++) {
                GameData.frameAnchors[index][i] = new short[-in.readShort()][2];
                for (int k = 0; k < GameData.frameAnchors[index][i].length; k++) {
                    for (int m = 0; m < GameData.frameAnchors[index][i][k].length; m++) {
                        GameData.frameAnchors[index][i][k][m] = in.readShort();
                    }
                }
            }
        } catch (IOException e) {}
    }

    /**
     * True when the attacker's attack box overlaps the target's body horizontally and the target's
     * y lies between the attack box's top and bottom. Empty boxes never hit.
     */
    private boolean hits(Hero attacker, Hero target) {
        return attacker.hitLeft != attacker.hitRight && target.bodyLeft != target.bodyRight
                && (attacker.moveFacing != 0 || attacker.hitRight >= target.bodyLeft && attacker.hitLeft <= target.bodyRight)
                && (attacker.moveFacing != 1 || attacker.hitLeft <= target.bodyRight && attacker.hitRight >= target.bodyLeft)
                && target.posY >= attacker.hitTop && target.posY <= attacker.hitBottom
                && attacker.hitTop != attacker.hitBottom;
    }

    /**
     * Loads a room's view and walk bounds and recomputes which props are drawn. Without refresh,
     * props already marked visible are kept as they are. With refresh, props overlapping the view
     * box (100 px extra below) are marked 1, or 3 when they are at or below the walk area's
     * bottom, and the rest are marked -1.
     */
    private void setBounds(int stage, int room, boolean refresh, short[][][] bounds) {
        visibleEntries = null;
        this.currentStage = room;
        viewMinX = bounds[stage][room][0];
        viewMinY = bounds[stage][room][1];
        viewMaxX = bounds[stage][room][2];
        viewMaxY = bounds[stage][room][3];
        camMinX = bounds[stage][room][5];
        camMinY = bounds[stage][room][6];
        camMaxX = bounds[stage][room][7];
        camMaxY = bounds[stage][room][8];
        int visible = 0;
        for (int i = 0; i < drawQueue.length; i++) {
            if (!refresh && drawQueue[i][0] > 0) {
                visible++;
            } else if (drawQueue[i][3] + drawQueue[i][6] > viewMinY && drawQueue[i][3] <= viewMaxY + 100
                    && drawQueue[i][2] + drawQueue[i][5] > viewMinX && drawQueue[i][2] <= viewMaxX) {
                if (drawQueue[i][3] >= camMaxY) {
                    drawQueue[i][0] = 3;
                } else {
                    drawQueue[i][0] = 1;
                }
                visible++;
            } else {
                drawQueue[i][0] = -1;
            }
        }
        // The list of visible rows is built only when some, but not all, props are visible.
        if (visible > 0 && visible < drawQueue.length) {
            visibleEntries = new int[visible][7];
            int slot = 0;
            for (int i = 0; i < drawQueue.length; i++) {
                if (drawQueue[i][0] > 0) {
                    visibleEntries[slot++] = drawQueue[i];
                }
            }
        }
    }

    /**
     * Destination room of the exit the hero is crossing, or -1. Exits work only once the room is
     * clear, never during the special, and never in survival.
     */
    private int findExit(int stage, int room) {
        if (canSwitchStage && !cutsceneFreeze) {
            if (gameState == 9) {
                return -1;
            }
            int x = player.posX;
            int y = player.posY;
            triggerKind = -1;
            for (int i = 0; i < rectTriggers[stage][currentStage].length; i++) {
                if (checkExit(stage, room, i, x, y)) {
                    return rectTriggers[stage][currentStage][i][7];
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * True when the hero is inside an exit rectangle and within 10 px of its outer edge. The
     * continue point is then saved 11 px inside, the hero is moved 96 px through, and the walk
     * step is set against that direction.
     */
    private boolean checkExit(int stage, int room, int index, int x, int y) {
        boolean leaving = false;
        if (inRect(rectTriggers[stage][currentStage][index][3], rectTriggers[stage][currentStage][index][4],
                rectTriggers[stage][currentStage][index][5], rectTriggers[stage][currentStage][index][6], x, y)) {
            triggerKind = 1 + rectTriggers[stage][currentStage][index][2];
            switch (triggerKind) {
                case 1:
                    if (x <= rectTriggers[stage][currentStage][index][3] + 10) {
                        leaving = true;
                        continueRoom = currentStage;
                        this.continueX = rectTriggers[stage][currentStage][index][3] + 11;
                        this.continueY = y;
                        dashX = dashDistance / frameCounter;
                        dashY = 0;
                        player.posX -= dashDistance;
                    }
                    break;
                case 2:
                    if (y <= rectTriggers[stage][currentStage][index][4] + 10) {
                        leaving = true;
                        continueRoom = currentStage;
                        this.continueX = x;
                        this.continueY = rectTriggers[stage][currentStage][index][4] + 11;
                        dashX = 0;
                        dashY = dashDistance / frameCounter;
                        player.posY -= dashDistance;
                    }
                    break;
                case 3:
                    if (x >= rectTriggers[stage][currentStage][index][5] - 10) {
                        leaving = true;
                        continueRoom = currentStage;
                        this.continueX = rectTriggers[stage][currentStage][index][5] - 11;
                        this.continueY = y;
                        dashX = -dashDistance / frameCounter;
                        dashY = 0;
                        player.posX += dashDistance;
                    }
                    break;
                case 4:
                    if (y >= rectTriggers[stage][currentStage][index][6] - 10) {
                        leaving = true;
                        continueRoom = currentStage;
                        this.continueX = x;
                        this.continueY = rectTriggers[stage][currentStage][index][6] - 11;
                        dashX = 0;
                        // Downward exits move the hero 16 px further and add one to the walk step.
                        dashY = -dashDistance / frameCounter - 1;
                        player.posY += dashDistance + 16;
                    }
                    break;
                default:
                    break;
            }
        }
        return leaving;
    }

    /**
     * Inclusive on all four edges.
     */
    private boolean inRect(int left, int top, int right, int bottom, int x, int y) {
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    /**
     * Linear search; a null array contains nothing.
     */
    public boolean contains(int value, int[] values) {
        if (values == null) {
            return false;
        }
        for (int i = 0; i < values.length; i++) {
            if (value == values[i]) {
                return true;
            }
        }
        return false;
    }

    private void resetAction(Hero actor) {
        if (actor == null) {
            return;
        }
        actor.action = 0;
        actor.nextAction = 0;
        actor.frame = 0;
    }

    /**
     * Creates a projectile in the first free slot and returns that slot. Hit range is half the
     * frame's size, with a quarter of the width for type 8. Type 7 stands still and lives for 33
     * frames, one per waveTable entry.
     */
    private byte spawnProjectile(int type, int x, int y, int targetY, int speed, int offset, int facing, int owner,
            int damage) {
        if (effects == null) {
            effects = new int[20][14];
        }
        byte slot = 0;
        for (int i = 0; i < effects.length; i++) {
            if (effects[i][0] == 0) {
                slot = (byte) i;
                break;
            }
        }
        effects[slot] = null;
        switch (type) {
            case 5:
                effects[slot] = newProjectile(type, 2, 24, x, y, targetY, speed, offset, facing,
                        spriteFrames[2][24][3] / 2, spriteFrames[2][24][4] / 2, damage, 99, owner);
                break;
            case 6:
                effects[slot] = newProjectile(type, 3, 34, x, y, targetY, speed, offset, facing,
                        spriteFrames[3][34][3] / 2, spriteFrames[3][34][4] / 2, damage, 99, owner);
                break;
            case 7:
                effects[slot] = newProjectile(type, 4, 21, x, y, targetY, 0, 0, facing, 0, 0, damage,
                        waveTable.length - 1, owner);
                break;
            case 8:
                effects[slot] = newProjectile(type, 6, 13, x, y, targetY, speed, offset, facing,
                        spriteFrames[6][13][3] / 4, spriteFrames[6][13][4] / 2, damage, 99, owner);
                break;
            default:
                break;
        }
        return slot;
    }

    /**
     * Row layout: type, sheet, frame, x, y, target y, speed, offset, facing, x range, y range,
     * damage, life, owner.
     */
    private int[] newProjectile(int type, int sheet, int frame, int x, int y, int targetY, int speed, int offset,
            int facing, int rangeX, int rangeY, int damage, int life, int owner) {
        return new int[]{type, sheet, frame, x, y, targetY, speed, offset, facing, rangeX, rangeY, damage, life, owner};
    }

    /**
     * Advances projectiles. Each is removed once it is 60 px outside the view or its life is
     * negative. Type 7 only steps its frame, and from frame 17 on its hit range comes from that
     * frame's box; the others move by their speed.
     */
    private void moveProjectiles() {
        if (effects == null) {
            return;
        }
        for (int i = 0; i < effects.length; i++) {
            if (effects[i][0] != 0) {
                if (effects[i][3] < viewMinX - 60 || effects[i][3] > viewMaxX + 60 || effects[i][12] < 0) {
                    removeProjectile(i);
                }
                if (effects[i][0] == 7) {
                    effects[i][2] = waveTable[waveTable.length - 1 - effects[i][12]] - 6;
                    if (effects[i][2] > 16) {
                        effects[i][9] = abs(spriteSizes[6][effects[i][2]][0]);
                        effects[i][10] = abs(spriteSizes[6][effects[i][2]][1] / 2);
                    }
                } else {
                    effects[i][3] = effects[i][3] - dirSigns[effects[i][8]] * effects[i][6];
                }
                effects[i][12]--;
            }
        }
    }

    /**
     * Frees the slot and clears the owning enemy's projectile slot; the player's projectiles have
     * owner -1.
     */
    private void removeProjectile(int index) {
        effects[index][0] = 0;
        int owner = effects[index][13];
        if (enemies != null && owner < enemies.length && owner >= 0 && enemies[owner] != null) {
            enemies[owner].projectileSlot = -1;
        }
    }

    /**
     * Puts a pickup in the first free slot and returns its index, or -1 when all 20 are in use.
     */
    private int spawnItem(int type, int x, int y, int state, int life) {
        if (hazards == null) {
            hazards = new int[20][7];
        }
        int slot = -1;
        for (int i = 0; i < hazards.length; i++) {
            if (hazards[i][0] == 0) {
                slot = i;
                break;
            }
        }
        if (slot != -1) {
            setItem(slot, type, x, y, state, life);
        }
        return slot;
    }

    private void setItem(int slot, int type, int x, int y, int state, int life) {
        int[] item = {type, x, y, 8, 8, state, life};
        hazards[slot] = null;
        hazards[slot] = item;
    }

    /**
     * Handles pickups for a living player. A crate (type 1) breaks when the player's attack box
     * touches it: it becomes type 6, releases its contents 3 px higher, becomes type 9, and then
     * disappears. Other pickups apply when the player's body overlaps them.
     */
    private void checkItemPickup() {
        if (hazards != null && player.hp > 0) {
            for (int i = 0; i < hazards.length; i++) {
                if (hazards[i][0] != 0) {
                    int dy = hazards[i][2] - player.posY;
                    int left = hazards[i][1] - hazards[i][3];
                    int right = hazards[i][1] + hazards[i][3];
                    int bodyLeft = player.bodyLeft;
                    int bodyRight = player.bodyRight;
                    int hitLeft = player.hitLeft;
                    int hitRight = player.hitRight;
                    if (hazards[i][0] == 1 && dy >= -8 && dy <= 10 && hitLeft <= right && hitRight >= left
                            && hitLeft != hitRight) {
                        hazards[i][0] = 6;
                        hazards[i][6] = 2;
                    } else {
                        if (hazards[i][0] == 6 || hazards[i][0] == 9) {
                            hazards[i][6]--;
                            if (hazards[i][6] < 0) {
                                if (hazards[i][0] == 6) {
                                    hazards[i][0] = 9;
                                    hazards[i][6] = 2;
                                    spawnItem(hazards[i][5], hazards[i][1], hazards[i][2] - 3, -1, 0);
                                    continue;
                                }
                                hazards[i][0] = 0;
                            }
                        }
                        if (bodyLeft <= right && bodyRight >= left && dy >= -5 && dy <= 8) {
                            switch (hazards[i][0]) {
                                case 2:
                                    // Heals are clamped to max hp, so type 4 (+9999) always fills
                                    // the bar.
                                    player.hp += 500;
                                    player.hp = player.hp > player.maxHp ? player.maxHp : player.hp;
                                    hazards[i][0] = 0;
                                    sparkleActive = true;
                                    sparkleTimer = 0;
                                    sparkleKind = 0;
                                    sparkleX = player.posX;
                                    sparkleY = player.posY + tileHeight;
                                    break;
                                case 3:
                                    player.hp += 1000;
                                    player.hp = player.hp > player.maxHp ? player.maxHp : player.hp;
                                    hazards[i][0] = 0;
                                    sparkleActive = true;
                                    sparkleTimer = 0;
                                    sparkleKind = 1;
                                    sparkleX = player.posX;
                                    sparkleY = player.posY + tileHeight;
                                    break;
                                case 4:
                                    player.hp += 9999;
                                    player.hp = player.hp > player.maxHp ? player.maxHp : player.hp;
                                    hazards[i][0] = 0;
                                    sparkleActive = true;
                                    sparkleTimer = 0;
                                    sparkleKind = 2;
                                    sparkleX = player.posX;
                                    sparkleY = player.posY + tileHeight;
                                    break;
                                case 5:
                                    rageMeter = rageMax;
                                    hazards[i][0] = 0;
                                    sparkleActive = true;
                                    sparkleTimer = 0;
                                    sparkleKind = 3;
                                    sparkleX = player.posX;
                                    sparkleY = player.posY + tileHeight;
                                    break;
                                case 10:
                                    playerStats[player.kind][10]++;
                                    applyStats(player.kind);
                                    pendingDialog = 40;
                                    hazards[i][0] = 0;
                                    break;
                                case 11:
                                    playerStats[player.kind][9]++;
                                    applyStats(player.kind);
                                    pendingDialog = 39;
                                    hazards[i][0] = 0;
                                    break;
                                case 12:
                                case 13:
                                    playerStats[player.kind][12]++;
                                    pendingDialog = 2 + player.kind;
                                    dialogArg = playerStats[player.kind][12];
                                    applyStats(player.kind);
                                    // Collecting the 20th item shows the hero's completion dialog;
                                    // the count never exceeds 20.
                                    if (playerStats[player.kind][12] == 20) {
                                        pendingDialog = 5 + player.kind;
                                        playerStats[player.kind][12] = 20;
                                    }
                                    if (playerStats[player.kind][12] > 20) {
                                        playerStats[player.kind][12] = 20;
                                    }
                                    hazards[i][0] = 0;
                                    break;
                                case 14:
                                    upgradeGear(13, 31, 32, 6);
                                    hazards[i][0] = 0;
                                    break;
                                case 15:
                                    upgradeGear(14, 33, 34, 1);
                                    hazards[i][0] = 0;
                                    break;
                                case 16:
                                    upgradeGear(15, 35, 36, 80);
                                    hazards[i][0] = 0;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rolls a gear level. At level 12 or above the roll is 12 to 20; otherwise it is world + 1 to
     * 2 * world + 1, so world 2 rolls 3 to 5. A higher roll replaces the stored level and shows
     * success with level + 1000 * level * multiplier; otherwise the failure dialog shows the roll.
     */
    public void upgradeGear(int slot, int successDialog, int failDialog, int multiplier) {
        int level;
        if (playerStats[player.kind][slot] > 12) {
            level = 12 + abs(random.nextInt()) % 9;
        } else {
            level = currentWorld + 1 + abs(random.nextInt()) % (currentWorld + 1);
        }
        if (level > playerStats[player.kind][slot]) {
            playerStats[player.kind][slot] = level;
            this.pendingDialog = successDialog;
            dialogArg = level + 1000 * level * multiplier;
            applyStats(player.kind);
        } else {
            this.pendingDialog = failDialog;
            dialogArg = level;
        }
    }

    private int countItems() {
        int count = 0;
        if (hazards != null) {
            for (int i = 0; i < hazards.length; i++) {
                if (hazards[i][0] != 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Requests a screen change, ignored while a transition is counting; any open dialog and the
     * held key are dropped. Kind 0 stages a new gameState and kind 1 a new subMenuMode, both
     * applied by updateTransition. Kind 2 switches gameState at once and kind 3 switches
     * subMenuMode at once, zeroing both timers.
     */
    private void changeState(int state, int kind) {
        if (transitionTimer > 0) {
            return;
        }
        this.transitionKind = kind;
        pendingDialog = -1;
        pendingKeyOld = -1;
        if (kind == 0) {
            this.pendingState = state;
        } else {
            if (kind != 1) {
                if (kind == 2) {
                    gameState = state;
                } else if (kind == 3) {
                    subMenuMode = state;
                }
                stateTimers[0] = 0;
                stateTimers[1] = 0;
                return;
            }
            pendingSubState = state;
        }
        transitionTimer = 3;
    }

    /**
     * Applies a staged change when transitionTimer reads 2, moves the timer to 1 and zeroes both
     * frame timers. Immediate kinds 2 and 3 are skipped.
     */
    private void updateTransition() {
        if (transitionKind >= 2) {
            return;
        }
        if (transitionTimer == 2) {
            if (transitionKind == 0 && pendingState != gameState) {
                gameState = pendingState;
            }
            if (transitionKind == 1 && pendingSubState != subMenuMode) {
                subMenuMode = pendingSubState;
            }
            transitionTimer = 1;
            stateTimers[0] = 0;
            stateTimers[1] = 0;
        }
    }

    /**
     * Builds the next survival wave: one kind 7 officer, 7 + n/2 kind 11 enemies and 1 + (n+1)/2
     * kind 10 enemies, each walking in from a random side of the arena. Wave 3 gives an officer
     * with 1600 hp and 175 attack, 8 kind 11 enemies with 660 hp and 3 kind 10 enemies with 500
     * hp.
     */
    public void spawnWave() {
        if (waveNumber >= maxAttempts) {
            changeState(13, 0);
            return;
        }
        waveNumber++;
        bossCount = 1;
        enemyCountA = 1 + (waveNumber + 1) / 2;
        enemyCountB = 7 + waveNumber / 2;
        enemies = null;
        enemies = new Hero[bossCount + enemyCountA + enemyCountB];
        int slot = 0;
        enemies[slot] = new Hero();
        short[][] rects = spawnRects[stageVariant];
        int side = abs(random.nextInt()) % rects.length;
        enemies[slot].init(7, 0, -1, rects[side][0] + abs(random.nextInt()) % rects[side][2],
                rects[side][1] + abs(random.nextInt()) % rects[side][3]);
        enemies[slot].hp = enemies[slot].maxHp = 700 + waveNumber * 300;
        enemies[slot].attack = 100 + waveNumber * 25;
        enemies[slot].points = 50;
        enemies[slot].level = (short) ((waveNumber + 5) % 5);
        enemies[slot].spriteId = 49;
        enemies[slot].entryAction = 1;
        enemies[slot].entryDir = enemies[slot].posX - player.posX > 0 ? (byte) 1 : (byte) 0;
        enemies[slot].aiTimer = 30;
        slot++;
        int spawned = 0;
        while (spawned < enemyCountB) {
            enemies[slot] = new Hero();
            int pick = abs(random.nextInt()) % rects.length;
            enemies[slot].init(11, 0, -1, rects[pick][0] + abs(random.nextInt()) % rects[pick][2],
                    rects[pick][1] + abs(random.nextInt()) % rects[pick][3]);
            enemies[slot].hp = enemies[slot].maxHp = 300 + waveNumber * 120;
            enemies[slot].attack = 30 + waveNumber * 10;
            enemies[slot].points = 10;
            enemies[slot].spriteId = 48;
            enemies[slot].entryAction = 1;
            enemies[slot].entryDir = enemies[slot].posX - player.posX > 0 ? (byte) 1 : (byte) 0;
            enemies[slot].aiTimer = 30;
            spawned++;
            slot++;
        }
        int archers = 0;
        while (archers < enemyCountA) {
            enemies[slot] = new Hero();
            int pick = abs(random.nextInt()) % rects.length;
            enemies[slot].init(10, 0, -1, rects[pick][0] + abs(random.nextInt()) % rects[pick][2],
                    rects[pick][1] + abs(random.nextInt()) % rects[pick][3]);
            enemies[slot].hp = enemies[slot].maxHp = 200 + waveNumber * 100;
            enemies[slot].attack = 10 + waveNumber * 7;
            enemies[slot].points = 10;
            enemies[slot].spriteId = 47;
            enemies[slot].entryAction = 1;
            enemies[slot].entryDir = enemies[slot].posX - player.posX > 0 ? (byte) 1 : (byte) 0;
            enemies[slot].aiTimer = 30;
            archers++;
            slot++;
        }
    }

    /**
     * True when no enemy is both visible and still has death frames left; no enemies at all counts
     * as true.
     */
    public boolean allEnemiesDead() {
        if (enemies == null) {
            return true;
        }
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].deathTimer > 0 && enemies[i].visible) {
                return false;
            }
        }
        return true;
    }

    /**
     * Loads record 1 of the save store as 12 score ints followed by 2 * 21 stat ints.
     * getRecordSize throws when the record is missing, so any failure keeps the current values.
     */
    private void loadSave() {
        try {
            saveStore = RecordStore.openRecordStore("save", true);
            saveStore.getRecordSize(1);
            byte[] record = saveStore.getRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bytes);
            for (int i = 0; i < topScores.length; i++) {
                topScores[i] = in.readInt();
            }
            for (int i = 0; i < playerStats.length; i++) {
                for (int k = 0; k < playerStats[i].length; k++) {
                    playerStats[i][k] = in.readInt();
                }
            }
            in.close();
            bytes.close();
        } catch (Exception e) {
        } finally {
            try {
                saveStore.closeRecordStore();
            } catch (Exception e) {}
        }
    }

    /**
     * On first run, adds a placeholder record 1 so that writeSave's setRecord has a record to
     * replace, then writes the current values into it.
     */
    private void createSave() {
        try {
            saveStore = RecordStore.openRecordStore("save", true);
            if (saveStore.getNumRecords() <= 0) {
                byte[] data = new byte[1];
                data[0] = 0;
                saveStore.addRecord(data, 0, data.length);
                writeSave();
            }
        } catch (Exception e) {
        } finally {
            try {
                saveStore.closeRecordStore();
            } catch (Exception e) {}
        }
    }

    /**
     * Serialises the same 54 ints as loadSave (216 bytes) into record 1; errors are ignored.
     */
    private void writeSave() {
        try {
            saveStore = RecordStore.openRecordStore("save", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < topScores.length; i++) {
                out.writeInt(topScores[i]);
            }
            for (int i = 0; i < playerStats.length; i++) {
                for (int k = 0; k < playerStats[i].length; k++) {
                    out.writeInt(playerStats[i][k]);
                }
            }
            byte[] data = bytes.toByteArray();
            saveStore.setRecord(1, data, 0, data.length);
            out.close();
            bytes.close();
        } catch (Exception e) {
        } finally {
            try {
                saveStore.closeRecordStore();
            } catch (Exception e) {}
        }
    }

    /**
     * Derives the hero's combat values from saved levels and items, and copies stored money into
     * money.
     */
    public void applyStats(int kind) {
        // Hp levels give 400 each to hero 0 and 300 to hero 1 on top of the base. Attack levels
        // give 30 each plus a hero base of 40 or 10: level 3 with two entry-9 items gives 90 + 40
        // + 10 = 140.
        playerMaxHp = playerStats[kind][0] + playerStats[kind][2] * (kind == 0 ? 400 : 300);
        money = playerStats[kind][1];
        levelAttack = playerStats[kind][3] * 30 + (kind == 0 ? 40 : 10) + playerStats[kind][9] * 5;
        playerCrit = playerStats[kind][4] * (kind == 0 ? 3 : 5) + playerStats[kind][10] * 1;
        abilityBonus = 0;
        itemAmount = playerStats[kind][6];
        // The rank bonus table is indexed by rank minus one, so rank must be at least 1.
        playerAttack = GameData.rankBonus[kind][playerStats[kind][5] - 1][0];
        playerCrit += GameData.rankBonus[kind][playerStats[kind][5] - 1][1];
        playerMaxHp += GameData.rankBonus[kind][playerStats[kind][5] - 1][2];
        playerAttack += playerStats[kind][13] * 6;
        playerCrit += playerStats[kind][14];
        playerMaxHp += playerStats[kind][15] * 80;
        playerAttack += GameData.gearBonus[playerStats[kind][7]][0];
        playerCrit += GameData.gearBonus[playerStats[kind][7]][1];
        playerMaxHp += GameData.gearBonus[playerStats[kind][7]][2];
        player.maxHp = playerMaxHp;
        player.attack = playerAttack + levelAttack + abilityBonus;
        player.critChance = playerCrit;
        // Campaign percentages follow progress against the world. Rank 1, attack level 3 in world
        // 2 gives 100 + 10 * (2 + 3 - 4) = 110% damage dealt. Hp level 1 in world 2 gives 110%
        // damage taken.
        attackBonus = 100 + 10 * (2 * playerStats[kind][5] + playerStats[kind][3] - 2 * currentWorld);
        defenseBonus = 100 + 10 * (currentWorld - playerStats[kind][2]);
    }

    public void storeMoney(int kind) {
        playerStats[kind][1] = money;
    }

    /**
     * True when every listed enemy below the kind limit has no hp left. The limit is 10 for
     * general rooms, 7 (bosses only) for the last room, and 12 (every kind) for rooms of soldiers
     * alone. A room with no enemy array is never cleared here.
     */
    public boolean isRoomCleared(int stage, int room) {
        if (enemies == null) {
            return false;
        }
        short count = GameData.enemySpawns[stage][room][0];
        boolean cleared = true;
        int limit = 10;
        if (room == lastStageIndex) {
            limit = 7;
        }
        if (onlySoldiers) {
            limit = 12;
        }
        for (int i = 0; i < count; i++) {
            if (enemies[i].kind < limit && enemies[i].hp > 0) {
                return false;
            }
        }
        return cleared;
    }

    /**
     * True when no enemy below the given kind still has death frames left; false when there are no
     * enemies.
     */
    public boolean noEnemiesBelow(int kind) {
        if (enemies == null) {
            return false;
        }
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].kind < kind && enemies[i].deathTimer > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Mode 0 scores the campaign as generals %, plus soldiers %, plus hp % remaining, ranked
     * against scoreThresholds. Mode 1 scores survival as 50 per general and 10 per soldier, ranked
     * against goldThresholds. The score is kept for the high-score table.
     */
    public void computeRank(int mode) {
        int score;
        if (mode == 0) {
            score = (totalGenerals <= 0 ? 0 : generalKills * 100 / totalGenerals)
                    + (totalSoldiers <= 0 ? 0 : soldierKills * 100 / totalSoldiers) + player.hp * 100 / player.maxHp;
            resultRank = scoreThresholds.length - 1;
            for (int i = 0; i < scoreThresholds.length; i++) {
                if (score < scoreThresholds[i]) {
                    resultRank = i;
                    break;
                }
            }
        } else {
            player.points = generalKills * 50 + soldierKills * 10;
            score = player.points;
            resultRank = goldThresholds.length - 1;
            for (int i = 0; i < goldThresholds.length - 1; i++) {
                if (score < goldThresholds[i]) {
                    resultRank = i;
                    break;
                }
            }
        }
        resultScore = score;
    }

    public void setFrozen(boolean frozen) {
        if (player != null) {
            player.frozen = frozen;
        }
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                enemies[i].frozen = frozen;
            }
        }
    }

    /**
     * Inserts a score into one of the two three-entry tables if it beats an existing score,
     * shifting lower entries down. With scores 900, 500 and 100, a new 600 goes to place 2, 500
     * moves to place 3 and 100 drops out; ties keep the older entry first.
     */
    public void addHighScore(int base, int score, int value) {
        int rank;
        for (rank = 0; rank < 3 && topScores[base + rank * 2 + 1] >= score; rank++) {}
        if (rank == 3) {
            return;
        }
        for (int i = 2; i > rank; i--) {
            topScores[base + i * 2] = topScores[base + (i - 1) * 2];
            topScores[base + i * 2 + 1] = topScores[base + (i - 1) * 2 + 1];
        }
        topScores[base + rank * 2] = value;
        topScores[base + rank * 2 + 1] = score;
    }

    /**
     * Falls from 100 at 0 to 1 at 19: (36100 - 99 * 19 * 19) / 361 = 361 / 361 = 1.
     */
    public int curve(int value) {
        return (36100 - 99 * value * value) / 361;
    }

    /**
     * Next bonus message after the given code, checked in order. -1: all 20 collectibles in the
     * hero's final world with every general defeated, below rank 5. -2: this stage is the newest
     * unlocked and not the last. -3: survival is still locked. Otherwise -4.
     */
    public int nextBonus(int step) {
        if (playerStats[player.kind][12] >= 20 && currentWorld == 4 + player.kind && generalKills >= totalGenerals
                && step > -1 && playerStats[player.kind][5] < 5) {
            return -1;
        }
        if (playerStats[player.kind][11] == currentWorld && currentWorld != 7 && step > -2) {
            return -2;
        }
        if (playerStats[0][6] == 0 && step > -3) {
            return -3;
        }
        return -4;
    }

    public void paintPurchase() {
        display.drawPurchase(menuStage);
    }

    /**
     * Marks the send as in progress and sends the purchase message; the outcome arrives through
     * onSmsResult.
     */
    public void sendPurchaseSms() {
        smsStage = 1;
        phoneNumber = "10000000";
        smsText = "SMS_CODE_PLACEHOLDER";
        smsSender.send(phoneNumber, smsText, null);
        System.out.println(new StringBuffer().append("number").append(phoneNumber).toString());
        System.out.println(new StringBuffer().append("Str").append(smsText).toString());
    }

    /**
     * Each successful send raises the stored count. The first success moves to the prompt for a
     * second send; the second marks the purchase complete. A failure only records smsStage 2. The
     * count is saved after every result.
     */
    public void onSmsResult(String address, String text, String extra, boolean sent) {
        if (sent) {
            if (saveFlag <= 2) {
                saveFlag++;
                if (saveFlag == 1) {
                    menuStage = 2;
                } else if (saveFlag == 2) {
                    menuStage = 1;
                    smsStage = 3;
                }
            }
        } else {
            smsStage = 2;
        }
        savePurchaseFlag();
    }
}
