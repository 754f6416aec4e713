/*
 * Tests single engine rules directly instead of through key presses. One game is started for the
 * whole class and left at the sound prompt, state 17, so its loaded tables and engine are at hand.
 * Tests build standalone Hero units and call private engine methods by reflection through engine.
 * Engine fields that one test sets, such as enemies, hazards and effects, stay set for the tests
 * after it, since the game is never restarted.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import app.game.Hero;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the jobs, on the engine of a started game and the tables it loaded.
 */
public class RulesTest
{
	private static Player p;

	@BeforeClass
	public static void startGame()
	{
		p = Player.start();
		p.waitForState(17, 15000);
	}

	/**
	 * Builds a bare unit of a kind, 0 to 11 as in CharacterData, at x and y, outside any battle.
	 */
	private static Hero unit(int kind, int x, int y)
	{
		Hero h = new Hero();
		h.init(kind, 0, 2, x, y);
		return h;
	}

	/**
	 * getDeclaredMethod matches the exact parameter types, so primitive parameters are given as
	 * int.class and their values passed boxed.
	 */
	private static Object engine(String name, Class[] types, Object[] args) throws Exception
	{
		Method m = p.game.getClass().getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(p.game, args);
	}

	private static void hitboxes(Hero unit) throws Exception
	{
		engine("updateHitboxes", new Class[] { Hero.class }, new Object[] { unit });
	}

	@Test
	public void actionsGoByPriorityAndReturnToTheNextActionWhenTheyEnd()
	{
		Hero h = unit(11, 100, 100);
		assertEquals(0, h.action);
		// A hit, action 5, replaces an attack, action 9, but not a knockdown, action 6.
		h.setAction(9);
		assertEquals(9, h.action);
		h.setAction(5);
		assertEquals("a hit cuts into an attack", 5, h.action);
		h.setAction(6);
		assertEquals(6, h.action);
		h.setAction(5);
		assertEquals("a hit cannot cut into a knockdown", 6, h.action);
		// The loop calls setAction(0) until the knockdown ends into nextAction. The 40 calls bound
		// it well above the knockdown's four slide ticks in CharacterData.
		h.nextAction = 0;
		for (int tick = 0; tick < 40 && h.action == 6; tick++)
			h.setAction(0);
		assertEquals(0, h.action);

		h.frozen = true;
		h.setAction(9);
		assertEquals("a frozen unit stands", 0, h.action);
		h.frozen = false;

		// At 0 hp a unit is knocked down and its death timer starts one below deathTimerMax. A
		// second call leaves the timer alone, so the fall happens once.
		h.hp = 0;
		h.setAction(0);
		assertEquals(6, h.action);
		assertEquals(h.deathTimerMax - 1, h.deathTimer);
		h.setAction(0);
		assertEquals("running out of hp knocks down once", h.deathTimerMax - 1, h.deathTimer);
	}

	@Test
	public void heroesWalkOutOfStandingAtOnce()
	{
		Hero h = unit(0, 100, 100);
		// A hero facing left (moveFacing 1) walks on the same call and is already left of 100,
		// while a swordsman, kind 11, keeps standing.
		h.moveFacing = 1;
		h.setAction(1);
		assertEquals(1, h.action);
		assertTrue(h.posX < 100);
		Hero soldier = unit(11, 100, 100);
		soldier.setAction(1);
		assertEquals("others wait for their stand to end", 0, soldier.action);
	}

	@Test
	public void aHitNeedsTheAttackerFacingTheTargetWithinReach() throws Exception
	{
		Class[] types = { Hero.class, Hero.class };
		Hero attacker = unit(0, 100, 100);
		Hero target = unit(11, 130, 100);
		// The attacker faces right (0) with the target 30 px ahead on the same line. Hitboxes are
		// computed after the attack begins, so attackPower is set.
		attacker.moveFacing = attacker.facing = 0;
		attacker.setAction(9);
		hitboxes(attacker);
		hitboxes(target);
		assertTrue(attacker.attackPower > 0);
		assertEquals(Boolean.TRUE, engine("hits", types, new Object[] { attacker, target }));
		// A target 30 px lower misses. So does one at x 70, behind the attacker, with its hitboxes
		// recomputed for the new x.
		target.posY = 130;
		assertEquals(Boolean.FALSE, engine("hits", types, new Object[] { attacker, target }));
		target.posY = 100;
		target.posX = 70;
		hitboxes(target);
		assertEquals(Boolean.FALSE, engine("hits", types, new Object[] { attacker, target }));
	}

	@Test
	public void aRoomIsClearWhenItsGeneralsFallAndTheLastRoomWhenItsBossFalls() throws Exception
	{
		Class[] types = { int.class, int.class };
		app.game.GameScreen g = p.game;
		// lastStageIndex 5 makes room 5 the last. A general, kind 8, holds room 4 until its hp is
		// 0. A lone swordsman holds a room only when onlySoldiers says the room has nothing else.
		g.enemies = new Hero[] { unit(8, 0, 0) };
		p.setField(g, "lastStageIndex", new Integer(5));
		p.setField(g, "onlySoldiers", Boolean.FALSE);
		assertEquals(Boolean.FALSE, engine("isRoomCleared", types, new Object[] { new Integer(0), new Integer(4) }));
		g.enemies[0].hp = 0;
		assertEquals(Boolean.TRUE, engine("isRoomCleared", types, new Object[] { new Integer(0), new Integer(4) }));

		g.enemies = new Hero[] { unit(11, 0, 0) };
		assertEquals("soldiers do not hold a room with a general", Boolean.TRUE, engine("isRoomCleared", types, new Object[] { new Integer(0), new Integer(0) }));
		p.setField(g, "onlySoldiers", Boolean.TRUE);
		assertEquals("a room of soldiers needs them all down", Boolean.FALSE, engine("isRoomCleared", types, new Object[] { new Integer(0), new Integer(0) }));

		p.setField(g, "onlySoldiers", Boolean.FALSE);
		// In the last room, with kind 6 standing or with no enemies at all, the room is not clear.
		g.enemies = new Hero[] { unit(6, 0, 0) };
		assertEquals(Boolean.FALSE, engine("isRoomCleared", types, new Object[] { new Integer(0), new Integer(5) }));
		g.enemies = null;
		assertEquals(Boolean.FALSE, engine("isRoomCleared", types, new Object[] { new Integer(0), new Integer(5) }));
	}

	@Test
	public void aThrowingAttackThrowsOneProjectile() throws Exception
	{
		Hero thrower = unit(4, 100, 100);
		thrower.action = 10;
		// Steps the action-10 animation to the frame whose first entry is 19, with frameTick 1.
		// Exactly one type-6 effect must then appear in the effects table, which starts empty.
		while (thrower.animations[10][thrower.frame][0] != 19)
			thrower.frame++;
		thrower.frameTick = 1;
		p.setField(p.game, "effects", null);
		engine("spawnProjectiles", new Class[] { Hero.class, int.class }, new Object[] { thrower, new Integer(0) });
		int[][] effects = (int[][]) p.field(p.game, "effects");
		int thrown = 0;
		for (int i = 0; i < effects.length; i++)
			if (effects[i][0] == 6)
				thrown++;
		assertEquals(1, thrown);
	}

	@Test
	public void aDropIsLostWhenAllTwentyItemSlotsAreTaken() throws Exception
	{
		// Twenty items of type 2 fill every slot, so spawnItem answers -1 and leaves each of them
		// in place.
		int[][] items = new int[20][7];
		for (int i = 0; i < items.length; i++)
			items[i][0] = 2;
		p.setField(p.game, "hazards", items);
		Class[] types = { int.class, int.class, int.class, int.class, int.class };
		Object[] drop = { new Integer(3), new Integer(50), new Integer(50), new Integer(0), new Integer(99) };
		assertEquals(new Integer(-1), engine("spawnItem", types, drop));
		for (int i = 0; i < items.length; i++)
			assertEquals(2, items[i][0]);
	}

	@Test
	public void verticalTextFillsAColumnDownItsAreaBeforeTheNextColumn()
	{
		javax.microedition.lcdui.Font font = (javax.microedition.lcdui.Font) p.field(p.canvas, "font");
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
		javax.microedition.lcdui.Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		// An area narrower than it is high: six characters stand in one column from x 200.
		p.canvas.drawVerticalText(g, "HHHHHH", 200, 0, 40, 6 * font.getHeight(), 0xffffff);
		// Any lit pixel must lie at x 199 or to its right, allowing one pixel of slack left of the
		// column's start.
		int[] rgb = new int[240 * 320];
		image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		int lit = 0;
		for (int i = 0; i < rgb.length; i++)
			if ((rgb[i] & 0xffffff) != 0)
			{
				assertTrue("drawn left of the column at " + i % 240, i % 240 >= 199);
				lit++;
			}
		assertTrue(lit > 0);
	}

	@Test
	public void everyChapterMapAndArenaLoadsAndCoversItsRooms() throws Exception
	{
		Class[] types = { int.class, int.class };
		// Maps 0 to 7 are the chapters in mode 0, and 8 to 10 are arenas 0 to 2 in mode 1. The
		// third and fourth values of each room must fit the loaded map's pixel width and height.
		for (int map = 0; map < 11; map++)
		{
			int mode = map < 8 ? 0 : 1;
			int stage = map < 8 ? map : map - 8;
			engine("loadMap", types, new Object[] { new Integer(stage), new Integer(mode) });
			short[][] rooms = (mode == 0 ? app.game.GameData.roomBounds : app.game.GameData.arenaBounds)[stage];
			for (int r = 0; r < rooms.length; r++)
			{
				assertTrue(rooms[r][2] <= p.engineInt("mapPixelWidth"));
				assertTrue(rooms[r][3] <= p.engineInt("mapPixelHeight"));
			}
		}
	}

	@Test
	public void aResultUnlocksTheNextChapterThenSurvivalThenSaves()
	{
		app.game.GameScreen g = p.game;
		g.player = unit(0, 0, 0);
		g.currentWorld = 0;
		g.playerStats[0][11] = 0;
		g.playerStats[0][6] = 0;
		// From chapter index 0 with nothing unlocked, each call returns the next step of the
		// chain: -2, then -3, then -4. In chapter index 7 with everything unlocked, the chain goes
		// from 0 straight to -4.
		assertEquals(-2, g.nextBonus(0));
		assertEquals(-3, g.nextBonus(-2));
		assertEquals(-4, g.nextBonus(-3));
		g.currentWorld = 7;
		g.playerStats[0][11] = 7;
		g.playerStats[0][6] = 1;
		assertEquals("the last chapter unlocks nothing", -4, g.nextBonus(0));
	}
}
