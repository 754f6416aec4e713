import java.lang.reflect.Field;
import java.lang.reflect.Method;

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
		GameMIDlet.instance = null;
		Thread launcher = new Thread()
		{
			public void run()
			{
				Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "GameMIDlet" });
			}
		};
		launcher.start();
		Player player = new Player();
		long end = System.currentTimeMillis() + 20000;
		while (GameMIDlet.instance == null || GameMIDlet.instance.screen == null)
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the MIDlet did not start");
			sleep(50);
		}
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
		Player p = start();
		p.waitForState(17, 15000);
		p.press(RIGHT_SOFT);
		p.waitForState(23, 15000);
		p.settle();
		p.press(SELECT);
		p.waitForState(5, 10000);
		p.settle();
		return p;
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

	public Object call(String method)
	{
		try
		{
			Method m = game.getClass().getDeclaredMethod(method);
			m.setAccessible(true);
			return m.invoke(game);
		} catch (Exception e)
		{
			throw new AssertionError(e);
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
