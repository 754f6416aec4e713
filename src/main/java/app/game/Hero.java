package app.game;

public class Hero
{

	public short[][][] frames;
	public int defaultState;
	public int state;
	public int posX;
	public int posY;
	public int frameCounter;
	public int energy;
	public int startEnergy;
	public int maxEnergy;
	public int characterId;
	public int dirYIndex;
	public int dirXIndex;
	public int speedIndex;
	public int comboCount = 0;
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
	 * Indexed by action number, 0 to 21. requestAction switches only to a strictly higher value.
	 * HURT is 82 and KNOCKBACK is 90, so a hit cannot cut into a knockback.
	 */
	private static byte[] actionPriority =
		{ 10, 1, 1, 2, 2, 82, 90, 89, (byte) 85, 70, 70, 70, 70, 71, 71, 71, 71, 20, 20, 20, 20, 20 };
	public boolean active = true;
	public boolean locked = false;
	public byte pendingAction = -1;
	public int cooldown = 16;
	public int cooldownMax;
	public int stepCount = 0;
	public byte facing = 0;
	public byte attackTimer = 0;
	public int lifeBonus;
	public int jumpHeight;
	public int gravity;
	public int inputBuffer = 0;
	public int attackPower = 0;
	public int defense = 0;
	public int invincibleTime = 0;
	public int yDrift = 0;
	public int xDrift = 0;
	public int animTick = 0;
	public int spinCount = 0;
	public byte lastMoveDir = -1;
	boolean dirty = false;
	public byte weaponType = -1;
	public int prevX = 0;
	public int prevY = 0;
	public boolean canFly = false;
	public boolean canSwim = false;
	public int frameTimer = -1;
	public int frameIndex = -1;
	public int frameStep = 0;
	public short targetId = -1;
	public short itemId = -1;
	public int gold = 0;
	public boolean isCharging = false;
	public int skillId = -1;
	public int bufferLength = 0;
	public boolean hitFlag = false;
	public byte hurtTimer = 0;
	public byte rageLevel = 0;
	public int savedX;
	public int savedY;
	public int remainingHits = -1;
	public int luck = 0;
	public boolean isBoss = false;
	private byte[] speedTable =
		{ 1, -1 };

	public void loadCharacter(int characterId, int slot, int item, int posX, int posY)
	{
		this.posX = posX;
		this.posY = posY;
		int startState = 0;
		this.characterId = characterId;
		// frames must be set before resetState, which reads the first frame's duration from it. It
		// is the shared table itself, not a copy.
		this.frames = CharacterData.characterFrames[characterId];
		this.itemId = (short) item;
		this.weaponType = CharacterData.weaponTypes[characterId];
		this.skillId = CharacterData.skillIds[characterId];
		resetState(startState, posX, posY);
		this.canFly = CharacterData.flyFlags[characterId];
		this.canSwim = CharacterData.swimFlags[characterId];
		locked = false;
		if (characterId > 9)
			this.isBoss = true;

	}

	public void resetState(int state, int posX, int posY)
	{
		this.hitFlag = false;
		this.state = state;
		this.frameIndex = 0;
		this.frameTimer = frames[this.state][this.frameIndex][1];
		this.frameStep = 0;
		this.cooldown = this.cooldownMax = this.characterId != 0 && this.characterId != 1 ? 16 : 50;
		active = true;
		// With no item, energy, position, hurtTimer and rageLevel keep their previous values.
		if (this.itemId == -1)
			return;
		this.bufferLength = CharacterData.itemAttributes[this.itemId][0];
		this.maxEnergy = CharacterData.itemAttributes[this.itemId][1] * 10;
		this.startEnergy = this.maxEnergy;
		this.energy = this.startEnergy;
		this.posX = posX;
		this.posY = posY;
		this.hurtTimer = 0;
		this.rageLevel = 0;
	}

	public void requestAction(int action)
	{
		// The decrement makes cooldown differ from cooldownMax, so running out of energy forces
		// one knockback rather than a new one every call.
		if (this.energy <= 0 && this.cooldown == this.cooldownMax)
		{
			if (state != ACTION_KNOCKBACK)
				action = ACTION_KNOCKBACK;
			this.cooldown--;
		}
		if (action >= ACTION_DASH && this.frames[action].length == 0)
			action = ACTION_DEFEND;
		// Characters 0 and 1 may leave these four states for action 1 or 2 whatever the priority.
		// This switch comes before advanceFrame, so the new state ticks in the same call, unlike
		// the switches below.
		if (this.characterId < 2 && (action == ACTION_STRIKE || action == ACTION_RUN)
			&& (state == ACTION_LAND || state == ACTION_CAST || state == ACTION_TAUNT || state == ACTION_STAND))
			enterState(action);
		advanceFrame();
		if (action == ACTION_HURT && action == state)
			enterState(action);
		if (actionPriority[action] > actionPriority[state])
			enterState(action);
		if (state == ACTION_SKILL && action == ACTION_SKILL && this.characterId > 1 && this.isCharging && this.energy > 0)
			enterState(action);
		if (this.characterId == 2 && state == ACTION_CHARGE && this.defaultState == ACTION_CHARGE && this.frameIndex > 1)
			enterState(action);
	}

	private void enterState(int action)
	{
		// While locked, every action becomes NONE unless HEAL is the current or the requested
		// state.
		if (locked && state != ACTION_HEAL && action != ACTION_HEAL)
			action = ACTION_NONE;
		state = (byte) action;
		frameIndex = 0;
		frameTimer = frames[action][0][1];
		frameStep = 0;
		lastMoveDir = -1;
		this.savedX = this.posX;
		this.savedY = this.posY;
	}

	private void advanceFrame()
	{
		// A frame's second entry is its duration in ticks. Running past the last frame returns to
		// defaultState and skips this tick's timer and remainingHits decrements.
		if (this.frameTimer <= 0)
		{
			this.frameIndex++;
			if (this.frameIndex >= this.frames[state].length)
			{
				enterState(this.defaultState);
				applyMovement();
				this.frameStep++;
				return;
			}
			this.frameTimer = frames[state][frameIndex][1];
		}
		this.frameTimer--;
		this.attackTimer--;
		if (this.isBoss)
			remainingHits--;
		applyMovement();
		this.frameStep++;
	}

	private void applyMovement()
	{
		this.prevX = this.posX;
		this.prevY = this.posY;
		switch (state)
		{
		case ACTION_WALK:
			// speedTable turns index 0 into +1 and index 1 into -1. State 1 moves along x, state 2
			// along y.
			this.posX += this.speedTable[this.dirXIndex] * CharacterData.moveSpeeds[this.characterId][0];
			break;
		case ACTION_RUN:
			this.posY += this.speedTable[this.dirYIndex] * CharacterData.moveSpeeds[this.characterId][1];
			break;
		case ACTION_HEAL:
			break;
		default:
			int length = CharacterData.stateOffsets[this.characterId][state].length;
			// Offsets are read per tick since entering the state. Past the end of the table the
			// position holds.
			this.posX += this.speedTable[this.speedIndex]
				* (this.frameStep >= length ? (byte) 0 : CharacterData.stateOffsets[this.characterId][state][this.frameStep]);
		}
		if (state == ACTION_KNOCKBACK)
		{
			// Drift applies only on ticks where the offset actually moved x. It pushes x back
			// against the speedIndex direction.
			if (this.prevX == this.posX)
				return;
			this.posY += this.yDrift;
			this.posX -= this.speedTable[this.speedIndex] * this.xDrift;
		}
	}

	public void restorePosition()
	{
		this.posX = this.prevX;
		this.posY = this.prevY;
	}
}
