import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: builds the canvas once, which starts its own game thread, and ends the MIDlet when
 * the canvas's run loop is over.
 */
public class GameMIDlet extends MIDlet
{
	static GameMIDlet instance;
	GameScreen screen;

	public GameMIDlet()
	{
		instance = this;
	}

	protected void startApp()
	{
		if (screen == null)
			screen = new GameScreen(this);
		Display.getDisplay(this).setCurrent(screen);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	public static void quitApp()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
