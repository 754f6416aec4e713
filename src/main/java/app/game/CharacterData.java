package app.game;

/**
 * Per unit kind, 0 to 11 (heroes 0 and 1, named generals 2 to 9, archer 10, swordsman 11): the
 * tables that Hero reads. The animations are GameData.frameAnchors and the variants are
 * GameData.frameSetIndex.
 */
public class CharacterData
{

	/**
	 * Avatar frame in image group 13. A hero's rage avatar is its frame + 10.
	 */
	public static int[] avatarFrames =
	{ 0, 1, 2, 3, 4, 5, 6, 7, 7, 7, 8, 8 };

	/**
	 * Whether the kind may use a rage attack; the engine turns it on for enraged bosses.
	 */
	public static boolean[] rageAttackFlags =
	{ false, false, false, false, false, false, false, false, false, false, false, false };

	/**
	 * Whether the kind makes normal attacks.
	 */
	public static boolean[] normalAttackFlags =
	{ true, true, true, true, true, true, true, true, true, true, true, true };

	/**
	 * Per level, 0 to 13: { attack, maximum hp / 10 }.
	 */
	public static short[][] levelAttributes =
	{
	{ 4, 40 }, { 6, 55 }, { 8, 70 }, { 10, 85 }, { 12, 100 },
			{ 14, 115 }, { 16, 130 }, { 18, 145 }, { 20, 160 }, { 22, 175 },
			{ 24, 190 }, { 26, 205 }, { 28, 220 }, { 30, 235 } };

	/**
	 * Pixels per tick: { along x in action 1, along y in action 2 }.
	 */
	public static byte[][] moveSpeeds =
	{
	{ 6, 4 }, { 6, 4 }, { 3, 2 }, { 3, 2 }, { 3, 2 }, { 3, 2 }, { 3, 2 }, { 3, 2 }, { 3, 2 }, { 3, 2 }, { 3, 2 }, { 3, 2 } };

	/**
	 * Per kind and action: x offset per tick since the action began, signed by facing. A knockdown
	 * slides back; attacks step forward.
	 */
	public static byte[][][] stateOffsets =
	{

	{ {}, {}, {}, {}, {}, {}, { -4, -4, -4, -2 }, {}, {}, { 1, 1 }, { 1, 1 },
			{ 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, {}, {}, {}, {}, {} },

	{ {}, {}, {}, {}, {}, {}, { -4, -4, -4, -2 }, {}, {}, { 1, 1 }, { 1, 1 },
			{ 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, {}, {}, {}, {}, {} },

	{ {}, {}, {}, {}, {}, {}, { -4, -4, -4, -2 }, {}, {}, { 1, 1 }, { 1, 1 },
			{ 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, {}, {}, {}, {}, {} },

	{ {}, {}, {}, {}, {}, {}, { -4, -4, -4, -2 }, {}, {}, { 1, 1 }, { 1, 1 },
			{ 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, {}, {}, {}, {}, {} },

	{ {}, {}, {}, {}, {}, {}, { -4, -4, -4, -2 }, {}, {}, { 1, 1 }, { 1, 1 },
			{ 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, {}, {}, {}, {}, {} },

	{ {}, {}, {}, {}, {}, {}, { -4, -4, -4, -2 }, {}, {}, { 1, 1 }, { 1, 1 },
			{ 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, {}, {}, {}, {}, {} },

	{ {}, {}, {}, {}, {}, {}, { -4, -4, -4, -2 }, {}, {}, { 1, 1 }, { 1, 1 },
			{ 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, {}, {}, {}, {}, {} },

	{ {}, {}, {}, {}, {}, {}, { -4, -4, -4, -2 }, {}, {}, { 1, 1 }, { 1, 1 },
			{ 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, {}, {}, {}, {}, {} },

	{ {}, {}, {}, {}, {}, {}, { -4, -4, -4, -2 }, {}, {}, { 1, 1 }, { 1, 1 },
			{ 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, {}, {}, {}, {}, {} },

	{ {}, {}, {}, {}, {}, {}, { -4, -4, -4, -2 }, {}, {}, { 1, 1 }, { 1, 1 },
			{ 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, {}, {}, {}, {}, {} },

	{ {}, {}, {}, {}, {}, {}, { -4, -4, -4, -2 }, {}, {}, { 1, 1 }, { 1, 1 },
			{ 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, {}, {}, {}, {}, {} },

	{ {}, {}, {}, {}, {}, {}, { -4, -4, -4, -2 }, {}, {}, { 1, 1 }, { 1, 1 },
			{ 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, {}, {}, {}, {}, {} } };
}
