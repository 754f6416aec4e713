import java.lang.reflect.Field;

import javax.microedition.lcdui.Form;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays the game as a person would: starts GameMIDlet in MicroEmulator's headless launcher with
 * its record stores in memory, presses keys on the device, and reads what the engine and the
 * canvas hold.
 */
public class Player
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	public static final int KEY_0 = 48, KEY_1 = 49, KEY_3 = 51, KEY_7 = 55, KEY_9 = 57;

	public GameScreen canvas;
	public app.game.GameScreen game;

	public static Player start()
	{
		if (GameMIDlet.instance != null && GameMIDlet.instance.screen != null)
			stop(GameMIDlet.instance.screen);
		return launch(new Thread()
		{
			public void run()
			{
				Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "GameMIDlet" });
			}
		});
	}

	/** Ends this run and starts the MIDlet again in the same emulator, whose record stores stay. */
	public Player relaunch()
	{
		final org.microemu.app.Common emulator = (org.microemu.app.Common) MIDletBridge.getMicroEmulator();
		stop(canvas);
		return launch(new Thread()
		{
			public void run()
			{
				emulator.initMIDlet(true);
			}
		}).toMenu();
	}

	/** Runs the launcher and waits until the MIDlet has built its canvas. */
	private static Player launch(Thread launcher)
	{
		GameMIDlet.instance = null;
		launcher.start();
		long end = System.currentTimeMillis() + 20000;
		while (GameMIDlet.instance == null || GameMIDlet.instance.screen == null)
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the MIDlet did not start");
			sleep(50);
		}
		Player player = new Player();
		player.canvas = GameMIDlet.instance.screen;
		player.game = player.canvas.state;
		return player;
	}

	private static void stop(GameScreen canvas)
	{
		canvas.finished = true;
		sleep(300);
	}

	/** From the logo through the sound prompt (sound off), loading and title to the main menu. */
	public static Player boot()
	{
		return start().toMenu();
	}

	private Player toMenu()
	{
		waitForState(17, 15000);
		press(RIGHT_SOFT);
		waitForState(23, 15000);
		settle();
		press(SELECT);
		waitForState(5, 10000);
		settle();
		return this;
	}

	/** Turns the main menu's ring the short way round to an entry, waiting out each scroll. */
	public void menuTo(int index)
	{
		while (engineInt("subMenuIndex") != index)
		{
			press((index - engineInt("subMenuIndex") + 8) % 8 <= 4 ? DOWN : UP);
			waitForScroll();
		}
	}

	/** Waits out the scroll that a move on a ring starts. */
	private void waitForScroll()
	{
		waitUntil(new Condition()
		{
			public boolean holds()
			{
				return game.moveCooldown <= 0;
			}
		}, 3000, "the ring to stop");
	}

	/** From the main menu's first entry through stage select and the chapter's map into battle. */
	public void intoChapter(int chapter)
	{
		press(SELECT);
		waitForState(3, 5000);
		settle();
		chooseChapter(chapter);
		press(SELECT);
		if (game.gameState == 3 && game.pendingDialog < 0)
			press(SELECT);
		waitForState(22, 5000);
		settle();
		press(SELECT);
		waitForState(8, 5000);
		settle();
	}

	public void chooseChapter(int chapter)
	{
		while (game.stageIndex != chapter)
		{
			press(game.stageIndex < chapter ? DOWN : UP);
			waitForScroll();
		}
	}

	/** Closes the dialog on screen once it takes keys. */
	public void closeDialog()
	{
		sleep(400);
		press(SELECT);
	}

	/** Waits for chapter 1's first hint and closes it. */
	public void closeFirstHint()
	{
		waitUntil(new Condition()
		{
			public boolean holds()
			{
				return game.pendingDialog >= 0;
			}
		}, 5000, "the first hint");
		closeDialog();
	}

	/** Marks the purchase as made in its record store: for tests only. */
	public static void setPaid() throws Exception
	{
		javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("fufeisanguo1", true);
		byte[] paid = { 2 };
		if (store.getNumRecords() == 0)
			store.addRecord(paid, 0, 1);
		else
			store.setRecord(1, paid, 0, 1);
		store.closeRecordStore();
	}

	public void press(int key)
	{
		hold(key, 130);
	}

	public void press(int key, int times)
	{
		for (int i = 0; i < times; i++)
			press(key);
	}

	public void hold(int key, int millis)
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(key);
		sleep(millis);
		display.keyReleased(key);
		sleep(120);
	}

	/** Another screen takes the display for a moment, as an incoming call would. */
	public void interrupt()
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.setCurrent(new Form("call"));
		sleep(300);
		display.setCurrent(canvas);
		sleep(300);
	}

	/** Waits until the screen wipe is over and the engine takes keys again. */
	public void settle()
	{
		waitUntil(new Condition()
		{
			public boolean holds()
			{
				return game.transitionTimer == 0;
			}
		}, 10000, "the wipe to end");
		sleep(150);
	}

	public void waitForState(final int state, long millis)
	{
		waitUntil(new Condition()
		{
			public boolean holds()
			{
				return game.gameState == state;
			}
		}, millis, "state " + state);
	}

	public void waitUntil(Condition condition, long millis, String what)
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("waited for " + what + "; state " + game.gameState + ", dialog " + game.pendingDialog);
			if (canvas.finished)
				throw new AssertionError("the game loop ended while waiting for " + what);
			sleep(20);
		}
	}

	public boolean ended()
	{
		return canvas.finished;
	}

	/** A field of the engine that is not public. */
	public int engineInt(String name)
	{
		return ((Number) field(game, name)).intValue();
	}

	public Object field(Object owner, String name)
	{
		try
		{
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	public void setField(Object owner, String name, Object value)
	{
		try
		{
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(owner, value);
		} catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	/**
	 * One move of a player in battle: closes a dialog, advances a cutscene, fights the nearest
	 * enemy, or walks through the exit that leads toward the chapter's last room.
	 */
	public void playStep()
	{
		app.game.Hero me = game.player;
		if (game.pendingDialog >= 0 || game.cutsceneActive)
		{
			sleep(250);
			press(SELECT);
			return;
		}
		if (game.gameState == 11 || game.gameState == 22 || game.gameState == 15)
		{
			press(game.gameState == 11 ? KEY_7 : SELECT);
			return;
		}
		if (me == null || me.hp <= 0 || game.transitionTimer > 0)
		{
			sleep(60);
			return;
		}
		app.game.Hero target = null;
		if (game.enemies != null)
			for (int i = 0; i < game.enemies.length; i++)
			{
				app.game.Hero e = game.enemies[i];
				if (e != null && e.visible && e.hp > 0 && (target == null || Math.abs(e.posX - me.posX) < Math.abs(target.posX - me.posX)))
					target = e;
			}
		if (target != null && game.rageMeter == game.rageMax && Math.abs(target.posX - me.posX) < 60)
		{
			press(KEY_9);
			return;
		}
		if (target != null && !(game.canSwitchStage && game.gameState == 8))
		{
			approach(target.posX, target.posY);
			return;
		}
		short[] exit = exitTowardLastRoom();
		if (!game.canSwitchStage && game.gameState == 8)
			followTutorial();
		else if (exit != null)
			walkThrough(exit);
		else
			sleep(60);
	}

	private void approach(int x, int y)
	{
		app.game.Hero me = game.player;
		int dy = y - me.posY;
		if (Math.abs(dy) > 8)
		{
			hold(dy < 0 ? UP : DOWN, Math.min(400, 15 * Math.abs(dy)));
			return;
		}
		int dx = x - me.posX;
		int side = dx >= 0 ? RIGHT : LEFT;
		if (Math.abs(dx) > 40)
			hold(side, Math.min(500, 10 * Math.abs(dx)));
		else if (Math.abs(dx) < 8)
			hold(side == RIGHT ? LEFT : RIGHT, 120);
		else if (me.moveFacing != (dx >= 0 ? 0 : 1))
			hold(side, 70);
		else
			press(SELECT);
	}

	/** Chapter 1 opens its doors only when the player has done what its hints ask. */
	private void followTutorial()
	{
		byte[] hints = game.tutorialDialogs;
		if (hints[8] >= 0)
		{
			press(SELECT);
			press(KEY_3);
			sleep(400);
		} else if (hints[6] >= 0)
			press(KEY_7);
		else if (hints[10] >= 0)
			press(KEY_1);
		else
			sleep(60);
	}

	/** The first exit on a shortest path from this room to the chapter's last room. */
	private short[] exitTowardLastRoom()
	{
		short[][][] rooms = game.rectTriggers[game.currentWorld];
		int goal = rooms.length - 1;
		int[] firstStep = new int[rooms.length];
		java.util.Arrays.fill(firstStep, -1);
		java.util.LinkedList queue = new java.util.LinkedList();
		int start = game.currentStage;
		queue.add(new Integer(start));
		firstStep[start] = -2;
		while (!queue.isEmpty())
		{
			int room = ((Integer) queue.removeFirst()).intValue();
			for (int i = 0; i < rooms[room].length; i++)
			{
				int next = rooms[room][i][7];
				if (next < 0 || next >= rooms.length || firstStep[next] != -1)
					continue;
				firstStep[next] = room == start ? i : firstStep[room];
				queue.add(new Integer(next));
			}
		}
		if (goal == start || firstStep[goal] < 0)
			return null;
		return rooms[start][firstStep[goal]];
	}

	private void walkThrough(short[] exit)
	{
		int left = exit[3], top = exit[4], right = exit[5], bottom = exit[6];
		app.game.Hero me = game.player;
		if (exit[2] % 2 == 0 && Math.abs(me.posY - (top + bottom) / 2) > Math.max(4, (bottom - top) / 2 - 6))
			hold((top + bottom) / 2 < me.posY ? UP : DOWN, 120);
		else if (exit[2] % 2 == 1 && Math.abs(me.posX - (left + right) / 2) > Math.max(4, (right - left) / 2 - 6))
			hold((left + right) / 2 < me.posX ? LEFT : RIGHT, 120);
		else
			hold(exit[2] == 0 ? LEFT : exit[2] == 1 ? UP : exit[2] == 2 ? RIGHT : DOWN, 300);
	}

	/** Plays until the engine reaches the given state. */
	public void playUntilState(final int state, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		while (game.gameState != state)
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("played without reaching state " + state + "; state " + game.gameState + ", world " + game.currentWorld + ", room " + game.currentStage);
			if (canvas.finished)
				throw new AssertionError("the game loop ended in play");
			playStep();
		}
	}

	public static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		} catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}

	public interface Condition
	{
		boolean holds();
	}
}
