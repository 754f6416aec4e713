package app.game;

/**
 * Tables of the canvas that have no other home.
 */
public class GameDataTable
{

	/**
	 * The name shown for each spriteId: generals that the dialogue names, the two heroes at 51 and
	 * 52, archers 47, swordsmen 48 and the survival general 49.
	 */
	public static String[] characterNames =
	{ "杂将", "张宝", "张梁", "张角", "司马懿", "华雄", "敌将", "董卓", "袁术", "敌将",
			"曹操", "敌将", "敌将", "敌将", "敌将", "敌将", "敌将", "敌将", "敌将", "敌将",
			"敌将", "敌将", "敌将", "徐晃", "敌将", "敌将", "敌将", "敌将", "敌将", "敌将",
			"敌将", "敌将", "敌将", "敌将", "敌将", "敌将", "敌将", "敌将", "张郃", "敌将",
			"敌将", "敌将", "敌将", "敌将", "敌将", "敌将", "敌将", "弓箭手", "刀兵", "敌将",
			"敌将", "赵云", "孙尚香" };

	/**
	 * How far each prop image of group 16 is raised when drawn.
	 */
	public static short[] costs = new short[20];
}
