package app.game;

public class Hero
{

	public short[][][] animations;
	public int nextAction;
	public int action;
	public int posX;
	public int posY;
	public int frameCounter;
	public int hp;
	public int displayedHp;
	public int maxHp;
	public int kind;
	public int verticalDir;
	public int moveFacing;
	public int facing;
	public int hitRight = 0;
	/**
	 * Several names share one value: GUARD, STRIKE and WALK are all 1, and NONE, IDLE and STAND
	 * are all 0.
	 */
	public static final byte ACTION_GUARD = 1;
	public static final byte ACTION_NONE = 0;
	public static final byte ACTION_STRIKE = 1;
	public static final byte ACTION_IDLE = 0;
	public static final byte ACTION_STAND = 0;
	public static final byte ACTION_WALK = 1;
	public static final byte ACTION_RUN = 2;
	public static final byte ACTION_JUMP = 3;
	public static final byte ACTION_FALL = 4;
	public static final byte ACTION_HURT = 5;
	public static final byte ACTION_KNOCKBACK = 6;
	public static final byte ACTION_SKILL = 7;
	public static final byte ACTION_HEAL = 8;
	public static final byte ACTION_DEFEND = 9;
	public static final byte ACTION_DASH = 10;
	public static final byte ACTION_CHARGE = 11;
	public static final byte ACTION_SPIN = 12;
	public static final byte ACTION_THROW = 13;
	public static final byte ACTION_BLOCK = 14;
	public static final byte ACTION_DIE = 15;
	public static final byte ACTION_RISE = 16;
	public static final byte ACTION_LAND = 17;
	public static final byte ACTION_CAST = 18;
	public static final byte ACTION_TAUNT = 19;
	public static final byte ACTION_DANCE = 20;
	public static final byte ACTION_VICTORY = 21;

	/**
	 * Indexed by action number, 0 to 21. setAction switches only to a strictly higher value.
	 * HURT is 82 and KNOCKBACK is 90, so a hit cannot cut into a knockback.
	 */
	private static byte[] actionPriority =
		{ 10, 1, 1, 2, 2, 82, 90, 89, 85, 70, 70, 70, 70, 71, 71, 71, 71, 20, 20, 20, 20, 20 };
	public boolean visible = true;
	public boolean frozen = false;
	public byte pendingAction = -1;
	public int deathTimer = 16;
	public int deathTimerMax;
	public int stepCount = 0;
	public byte aiState = 0;
	public byte aiTimer = 0;
	public int bodyLeft;
	public int bodyRight;
	public int paletteIndex;
	public int hitLeft = 0;
	public int attackPower = 0;
	public int hitTop = 0;
	public int hitBottom = 0;
	public int knockDy = 0;
	public int knockDx = 0;
	public int overlay = 0;
	public int points = 0;
	public int cooldownLength;
	public byte projectileSlot = -1;
	boolean onScreen = false;
	public byte variant = -1;
	public int prevX = 0;
	public int prevY = 0;
	public boolean usesRageAttack = false;
	public boolean usesNormalAttack = false;
	public int frameTick = -1;
	public int frame = -1;
	public int frameStep = 0;
	public short spriteId = -1;
	public short level = -1;
	public int critChance = 0;
	public boolean powerHit = false;
	public int avatarFrame = -1;
	public int attack = 0;
	public boolean entered = false;
	public byte entryAction = 0;
	public byte entryDir = 0;
	public int stateStartX;
	public int stateStartY;
	public int cooldown = -1;
	public int luck = 0;
	public boolean usesCooldown = false;
	private byte[] speedTable =
		{ 1, -1 };

	public void init(int kind, int slot, int item, int posX, int posY)
	{
		this.posX = posX;
		this.posY = posY;
		int startState = 0;
		this.kind = kind;
		// animations must be set before respawnAt, which reads the first frame's duration from it. It
		// is the shared table itself, not a copy.
		this.animations = GameData.frameAnchors[kind];
		this.level = (short) item;
		this.variant = GameData.frameSetIndex[kind];
		this.avatarFrame = CharacterData.avatarFrames[kind];
		respawnAt(startState, posX, posY);
		this.usesRageAttack = CharacterData.rageAttackFlags[kind];
		this.usesNormalAttack = CharacterData.normalAttackFlags[kind];
		frozen = false;
		this.usesCooldown = kind > 9;

	}

	public void respawnAt(int action, int posX, int posY)
	{
		this.entered = false;
		this.action = action;
		this.frame = 0;
		this.frameTick = animations[this.action][this.frame][1];
		this.frameStep = 0;
		this.deathTimer = this.deathTimerMax = this.kind != 0 && this.kind != 1 ? 16 : 50;
		visible = true;
		// With no level, hp, position, entryAction and entryDir keep their previous values.
		if (this.level == -1)
			return;
		this.attack = CharacterData.levelAttributes[this.level][0];
		this.maxHp = CharacterData.levelAttributes[this.level][1] * 10;
		this.displayedHp = this.maxHp;
		this.hp = this.displayedHp;
		this.posX = posX;
		this.posY = posY;
		this.entryAction = 0;
		this.entryDir = 0;
	}

	public void setAction(int action)
	{
		// The decrement makes deathTimer differ from deathTimerMax, so running out of hp forces
		// one knockback rather than a new one every call.
		if (this.hp <= 0 && this.deathTimer == this.deathTimerMax)
		{
			if (this.action != ACTION_KNOCKBACK)
				action = ACTION_KNOCKBACK;
			this.deathTimer--;
		}
		if (action >= ACTION_DASH && this.animations[action].length == 0)
			action = ACTION_DEFEND;
		// Characters 0 and 1 may leave these four states for action 1 or 2 whatever the priority.
		// This switch comes before advanceFrame, so the new state ticks in the same call, unlike
		// the switches below.
		if (this.kind < 2 && (action == ACTION_STRIKE || action == ACTION_RUN)
			&& (this.action == ACTION_LAND || this.action == ACTION_CAST || this.action == ACTION_TAUNT || this.action == ACTION_STAND))
			enterState(action);
		advanceFrame();
		if (action == ACTION_HURT && action == this.action)
			enterState(action);
		if (actionPriority[action] > actionPriority[this.action])
			enterState(action);
		if (this.action == ACTION_SKILL && action == ACTION_SKILL && this.kind > 1 && this.powerHit && this.hp > 0)
			enterState(action);
		if (this.kind == 2 && this.action == ACTION_CHARGE && this.nextAction == ACTION_CHARGE && this.frame > 1)
			enterState(action);
	}

	private void enterState(int action)
	{
		// While frozen, every action becomes NONE unless HEAL is the current or the requested
		// state.
		if (frozen && this.action != ACTION_HEAL && action != ACTION_HEAL)
			action = ACTION_NONE;
		this.action = action;
		frame = 0;
		frameTick = animations[action][0][1];
		frameStep = 0;
		projectileSlot = -1;
		this.stateStartX = this.posX;
		this.stateStartY = this.posY;
	}

	private void advanceFrame()
	{
		// A frame's second entry is its duration in ticks. Running past the last frame returns to
		// nextAction and skips this tick's timer and cooldown decrements.
		if (this.frameTick <= 0)
		{
			this.frame++;
			if (this.frame >= this.animations[action].length)
			{
				enterState(this.nextAction);
				applyMovement();
				this.frameStep++;
				return;
			}
			this.frameTick = animations[action][frame][1];
		}
		this.frameTick--;
		this.aiTimer--;
		if (this.usesCooldown)
			cooldown--;
		applyMovement();
		this.frameStep++;
	}

	private void applyMovement()
	{
		this.prevX = this.posX;
		this.prevY = this.posY;
		switch (action)
		{
		case ACTION_WALK:
			// speedTable turns index 0 into +1 and index 1 into -1. State 1 moves along x, state 2
			// along y.
			this.posX += this.speedTable[this.moveFacing] * CharacterData.moveSpeeds[this.kind][0];
			break;
		case ACTION_RUN:
			this.posY += this.speedTable[this.verticalDir] * CharacterData.moveSpeeds[this.kind][1];
			break;
		case ACTION_HEAL:
			break;
		default:
			int length = CharacterData.stateOffsets[this.kind][action].length;
			// Offsets are read per tick since entering the state. Past the end of the table the
			// position holds.
			this.posX += this.speedTable[this.facing]
				* (this.frameStep >= length ? 0 : CharacterData.stateOffsets[this.kind][action][this.frameStep]);
		}
		if (action == ACTION_KNOCKBACK)
		{
			// Drift applies only on ticks where the offset actually moved x. It pushes x back
			// against the facing direction.
			if (this.prevX == this.posX)
				return;
			this.posY += this.knockDy;
			this.posX -= this.speedTable[this.facing] * this.knockDx;
		}
	}

	public void revertPosition()
	{
		this.posX = this.prevX;
		this.posY = this.prevY;
	}
}
