/*
 * Holds one unit's position, animation and behaviour state, with per-type data copied from
 * GameData tables. init must run first, because it sets frames, which reset and every later state
 * change read. Each tick, setState first calls advanceFrame, which steps the animation and then
 * calls moveStep to move the unit. After that, setState may switch to the requested state through
 * changeState, mostly by comparing state priorities. prevX and prevY keep the position from before
 * the latest step, so restorePosition can undo that one move.
 */
package app.game;

public class Actor {
   public static final byte STATE_NONE = 0;
   public static final byte STATE_STAND = 1;
   public static final byte STATE_IDLE = 0;
   public static final byte STATE_WALK = 1;
   public static final byte STATE_READY = 0;
   public static final byte STATE_MOVE = 1;
   public static final byte STATE_ATTACK = 2;
   public static final byte STATE_HIT = 3;
   public static final byte STATE_SKILL = 4;
   public static final byte STATE_DEFEND = 5;
   public static final byte STATE_DIE = 6;
   public static final byte STATE_STUN = 7;
   public static final byte STATE_RETREAT = 8;
   public static final byte STATE_CHARGE = 9;
   public static final byte STATE_HEAL = 10;
   public static final byte STATE_TRAP = 11;
   public static final byte STATE_VICTORY = 12;
   public static final byte STATE_DEFEAT = 13;
   public int reserved = 0;
   public int unitType;
   /**
    * Indexed as [state][frame][entry]; entry 1 of a frame is the number of ticks it stays before
    * advanceFrame moves on.
    */
   public short[][][] frames;
   public boolean active = true;
   public boolean locked = false;
   public int posX;
   public int posY;
   public byte lastDir = -1;
   /**
    * Counts down from maxMoveSteps; once it is zero or below, setState forces state 4.
    */
   public int moveTimer;
   public int maxMoveSteps;
   public int waitTicks = 16;
   public int maxWaitTicks;
   public int hitCount = 0;
   public byte attackState = 0;
   public byte moveLeft = 0;
   public int cooldown;
   public int tickCount;
   public int speedX;
   public int speedY;
   public int nodeIndex;
   public int pathIndex = 0;
   public int comboCount = 0;
   public int dirIndex;
   public int targetCount = 0;
   public int frameIndex = 0;
   public int offsetY = 0;
   public int offsetX = 0;
   public byte animKind = -1;
   boolean waited = false;
   public byte facing = -1;
   public int prevX = 0;
   public int prevY = 0;
   public boolean canFly = false;
   public boolean blocked = false;
   public int frameTimer = -1;
   public int frameCounter = -1;
   public int stepCount = 0;
   public short targetIndex = -1;
   public short stageIndex = -1;
   public int damage = 0;
   public boolean hasTarget = false;
   public int attackTarget = -1;
   public int hp = 0;
   public boolean dead = false;
   public byte flipX = 0;
   public byte flipY = 0;
   public int lastX;
   public int lastY;
   public int remainingTicks = -1;
   public int rage = 0;
   public boolean isHero = false;
   // A requested state replaces the current one only when its priority is higher
   private static byte[] statePriority = new byte[]{10, 1, 1, 82, 90, 89, 85, 70, 70, 70, 70, 70, 20, 20};
   // Sign multipliers selected by the direction indices
   private byte[] dirOffsets = new byte[]{1, -1};
   /**
    * The state advanceFrame falls back to when the current animation runs past its last frame.
    */
   public int defaultState;
   public int state;
   public int dirXIndex;

   /**
    * frames is assigned before reset is called, because reset reads the first frame of the initial
    * state 0. Unit types above 9 are marked as heroes, which makes advanceFrame count
    * remainingTicks down.
    */
   public void init(int unitType, int index, int stageIndex, int x, int y) {
      this.posX = x;
      this.posY = y;
      byte initialState = 0;
      this.unitType = unitType;
      this.frames = GameData.frames[unitType];
      this.stageIndex = (short)stageIndex;
      this.facing = GameData.unitClass[unitType];
      this.attackTarget = GameData.iconIndex[unitType];
      this.reset(initialState, x, y);
      this.canFly = GameData.ranged[unitType];
      this.blocked = GameData.canSwim[unitType];
      this.locked = false;
      if (unitType > 9) {
         this.isHero = true;
      }

   }

   /**
    * waitTicks starts at 50 for unit types 0 and 1 and at 16 for all others. With a stageIndex of
    * -1, hp, the move timer and the position are left as they were. Otherwise maxMoveSteps is the
    * stage value times ten, so 30 gives 300.
    */
   public void reset(int newState, int x, int y) {
      this.dead = false;
      this.state = newState;
      this.frameCounter = 0;
      this.frameTimer = this.frames[this.state][0][1];
      this.stepCount = 0;
      this.waitTicks = this.unitType != 0 && this.unitType != 1 ? 16 : 50;
      this.maxWaitTicks = this.waitTicks;
      this.active = true;
      if (this.stageIndex != -1) {
         this.hp = GameData.timeLimits[this.stageIndex][0];
         this.maxMoveSteps = GameData.timeLimits[this.stageIndex][1] * 10;
         this.moveTimer = this.maxMoveSteps;
         this.posX = x;
         this.posY = y;
         this.flipX = 0;
         this.flipY = 0;
      }
   }

   public void setState(int newState) {
      // Once the move timer runs out, force state 4 a single time
      if (this.moveTimer <= 0 && this.waitTicks == this.maxWaitTicks) {
         if (this.state != 4) {
            newState = 4;
         }

         // This runs even when the state is already 4, so waitTicks drops below maxWaitTicks and
         // the block is skipped on every later call.
         --this.waitTicks;
      }

      // Fall back to state 7 when the unit has no frames for the requested state
      if (newState >= 8 && this.frames[newState].length == 0) {
         newState = 7;
      }

      // The animation advances before any switch, so a finished animation may already have
      // returned to defaultState before the priority check below.
      this.advanceFrame();
      // Asking for state 3 while already in it restarts the animation, even though equal
      // priorities would not pass the check below.
      if (newState == 3 && newState == this.state) {
         this.changeState(newState);
      }

      // The comparison is strict, so equal priorities never interrupt. State 8 (70) cannot replace
      // state 7 (70), but state 3 (82) can replace state 7.
      if (statePriority[newState] > statePriority[this.state]) {
         this.changeState(newState);
      }

      // State 5 restarts itself only for unit types above 1 that have a target and time left on
      // moveTimer.
      if (this.state == 5 && newState == 5 && this.unitType > 1 && this.hasTarget && this.moveTimer > 0) {
         this.changeState(newState);
      }

      if (this.unitType == 2 && this.state == 9 && this.defaultState == 9 && this.frameCounter > 1) {
         this.changeState(newState);
      }

   }

   /**
    * A locked unit is forced into state 0, unless it is in state 6 or is entering state 6. The
    * current position is recorded in lastX and lastY when the new state starts.
    */
   private void changeState(int newState) {
      if (this.locked && this.state != 6 && newState != 6) {
         newState = 0;
      }

      this.state = (byte)newState;
      this.frameCounter = 0;
      this.frameTimer = this.frames[newState][0][1];
      this.stepCount = 0;
      this.animKind = -1;
      this.lastX = this.posX;
      this.lastY = this.posY;
   }

   /**
    * With frame durations 2 and 1, the timer runs 2 to 1 to 0. The frame then advances and the
    * timer goes 1 to 0, and on the next call the counter reaches the length, so the unit returns
    * to defaultState. That path returns early and skips the moveLeft and remainingTicks
    * decrements.
    */
   private void advanceFrame() {
      if (this.frameTimer <= 0) {
         ++this.frameCounter;
         // Animation finished: return to the default state
         if (this.frameCounter >= this.frames[this.state].length) {
            this.changeState(this.defaultState);
            this.moveStep();
            ++this.stepCount;
            return;
         }

         this.frameTimer = this.frames[this.state][this.frameCounter][1];
      }

      --this.frameTimer;
      --this.moveLeft;
      if (this.isHero) {
         --this.remainingTicks;
      }

      this.moveStep();
      ++this.stepCount;
   }

   /**
    * The dirOffsets indices (dirXIndex, speedY, dirIndex) must be 0 or 1, giving a sign of +1 or
    * -1. In the default case, stepCount picks that tick's offset from the per-state table. Once
    * stepCount passes the end of the table, the offset is zero.
    */
   private void moveStep() {
      this.prevX = this.posX;
      this.prevY = this.posY;
      switch(this.state) {
      case 1:
         this.posX += GameData.speed[this.unitType][0] * this.dirOffsets[this.dirXIndex];
         break;
      case 2:
         this.posY += GameData.speed[this.unitType][1] * this.dirOffsets[this.speedY];
         break;
      case 6:
         break;
      default:
         int stepLength = GameData.stepOffsets[this.unitType][this.state].length;
         this.posX += this.dirOffsets[this.dirIndex] * (this.stepCount >= stepLength ? 0 : GameData.stepOffsets[this.unitType][this.state][this.stepCount]);
      }

      // In state 4 the extra offset is applied only on ticks where the horizontal step actually
      // moved the unit.
      if (this.state == 4 && this.prevX != this.posX) {
         this.posY += this.offsetY;
         this.posX -= this.dirOffsets[this.dirIndex] * this.offsetX;
      }

   }

   /**
    * This undoes only the most recent moveStep, because prevX and prevY are overwritten on each
    * step.
    */
   public void restorePosition() {
      this.posX = this.prevX;
      this.posY = this.prevY;
   }
}
