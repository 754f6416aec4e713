/*
 * Checks each main-menu entry from a fresh boot, which leaves the game at the main menu (state 5)
 * with sound off. The constants are the eight positions of the menu's ring as read from
 * subMenuIndex. subMenuMode tells which sub-screen is open, with 0 being the ring itself. open
 * turns the ring to an entry, selects it and waits out the wipe. For the sub-screens tested here,
 * RIGHT_SOFT returns to the ring at the same entry, and the tests check this.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The main menu's jobs, each from a fresh start of the game.
 */
public class MenuTest
{
	static final int CAMPAIGN = 0, SURVIVAL = 1, RANKING = 2, SETTINGS = 3, HELP = 4, ABOUT = 5, EXIT = 6, NEW_START = 7;

	private Player p;

	private int menuIndex()
	{
		return p.engineInt("subMenuIndex");
	}

	private int subMenu()
	{
		return p.engineInt("subMenuMode");
	}

	private void open(int index)
	{
		p.menuTo(index);
		p.press(Player.SELECT);
		p.settle();
	}

	@Test
	public void bootWithSoundOnReachesTheMenu()
	{
		// start stops short of boot, so this test answers the sound prompt, state 17, itself:
		// LEFT_SOFT turns sound on at volume 2.
		p = Player.start();
		assertEquals(0, p.game.gameState);
		p.waitForState(17, 15000);
		p.press(Player.LEFT_SOFT);
		assertTrue(p.game.musicOn);
		assertEquals(2, p.game.musicVolume);
		p.waitForState(23, 15000);
		p.settle();
		p.press(Player.SELECT);
		p.waitForState(5, 10000);
		assertEquals(0, subMenu());
		assertEquals(CAMPAIGN, menuIndex());
	}

	@Test
	public void soundOffAndTheRingWrapsBothWaysAndBackToTheTitle()
	{
		p = Player.boot();
		assertFalse(p.game.musicOn);
		// From 0, NEW_START is one step the short way, since (7 - 0 + 8) % 8 = 7 > 4, so menuTo
		// presses UP, which gives scrollDir 1. Back to 0 it is (0 - 7 + 8) % 8 = 1, so DOWN, which
		// gives scrollDir -1.
		p.menuTo(NEW_START);
		assertEquals(1, p.game.scrollDir);
		p.menuTo(CAMPAIGN);
		assertEquals(-1, p.game.scrollDir);
		// RIGHT_SOFT on the ring leaves for the title, state 23.
		p.press(Player.RIGHT_SOFT);
		p.waitForState(23, 5000);
	}

	@Test
	public void rankingFlipsBetweenItsTwoTables()
	{
		p = Player.boot();
		open(RANKING);
		assertEquals(4, subMenu());
		assertEquals(0, p.game.rankMode);
		p.press(Player.RIGHT);
		p.sleep(800);
		assertEquals(1, p.game.rankMode);
		p.press(Player.RIGHT_SOFT);
		assertEquals(0, subMenu());
		assertEquals(RANKING, menuIndex());
	}

	@Test
	public void settingsTurnTheVolumeRound()
	{
		p = Player.boot();
		open(SETTINGS);
		assertEquals(1, subMenu());
		// RIGHT turns the volume from 0 to 1 to 2 and back to 0, where music is off. LEFT from 0
		// wraps to 2.
		p.press(Player.RIGHT);
		assertEquals(1, p.game.musicVolume);
		assertTrue(p.game.musicOn);
		p.press(Player.RIGHT);
		assertEquals(2, p.game.musicVolume);
		p.press(Player.RIGHT);
		assertEquals(0, p.game.musicVolume);
		assertFalse(p.game.musicOn);
		p.press(Player.LEFT);
		assertEquals(2, p.game.musicVolume);
		p.press(Player.RIGHT_SOFT);
		assertEquals(0, subMenu());
		assertEquals(SETTINGS, menuIndex());
	}

	@Test
	public void helpPagesThroughItsFourTopics()
	{
		p = Player.boot();
		open(HELP);
		assertEquals(2, subMenu());
		assertEquals(0, p.game.optionIndex);
		// Help has four pages, optionIndex 0 to 3, which wrap both ways.
		p.press(Player.RIGHT, 3);
		assertEquals(3, p.game.optionIndex);
		p.press(Player.RIGHT);
		assertEquals(0, p.game.optionIndex);
		p.press(Player.LEFT);
		assertEquals(3, p.game.optionIndex);
		p.press(Player.RIGHT_SOFT);
		assertEquals(HELP, menuIndex());
	}

	@Test
	public void aboutAndBack()
	{
		p = Player.boot();
		open(ABOUT);
		assertEquals(3, subMenu());
		// SELECT on the about screen changes nothing.
		p.press(Player.SELECT);
		assertEquals(3, subMenu());
		p.press(Player.RIGHT_SOFT);
		assertEquals(0, subMenu());
		assertEquals(ABOUT, menuIndex());
	}

	@Test
	public void exitAsksFirstThenEndsTheMIDlet()
	{
		p = Player.boot();
		open(EXIT);
		assertEquals(21, p.game.gameState);
		// At the confirmation, state 21, RIGHT then SELECT declines and returns to the ring at
		// EXIT. SELECT at once accepts and ends the game loop.
		p.press(Player.RIGHT);
		p.press(Player.SELECT);
		p.waitForState(5, 5000);
		p.settle();
		assertEquals(EXIT, menuIndex());
		p.press(Player.SELECT);
		assertEquals(21, p.game.gameState);
		p.press(Player.SELECT);
		p.waitUntil(new Player.Condition()
		{
			public boolean holds()
			{
				return p.ended();
			}
		}, 3000, "the game to end");
		p.sleep(300);
		// Once the game has ended, the canvas must no longer be on the display. The null check
		// covers an emulator with no MIDlet left.
		assertNotSame(p.canvas, org.microemu.MIDletBridge.getMIDletAccess() == null ? null : currentDisplayable());
	}

	private Object currentDisplayable()
	{
		return org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	@Test
	public void newStartResetsProgressAndSavesIt() throws Exception
	{
		p = Player.boot();
		// Marked values in both heroes' stats show that the reset clears them.
		p.game.playerStats[0][1] = 900;
		p.game.playerStats[1][11] = 3;
		open(NEW_START);
		assertEquals(19, p.game.gameState);
		p.press(Player.SELECT);
		p.waitForState(3, 5000);
		assertEquals(0, p.game.playerStats[0][1]);
		assertEquals(0, p.game.playerStats[1][11]);
		RecordStore store = RecordStore.openRecordStore("save", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		// The save record is 12 ints followed by two rows of 21 stats, one per hero, and both rows
		// must equal the defaults.
		for (int i = 0; i < 12; i++)
			in.readInt();
		int[][] saved = new int[2][21];
		for (int k = 0; k < 2; k++)
			for (int i = 0; i < 21; i++)
				saved[k][i] = in.readInt();
		assertArrayEquals(p.game.defaultPlayerStats[0], saved[0]);
		assertArrayEquals(p.game.defaultPlayerStats[1], saved[1]);

		// Changing a stat again and starting anew a second time must reset it again.
		p.game.playerStats[0][1] = 700;
		p.settle();
		p.press(Player.RIGHT_SOFT);
		p.waitForState(5, 5000);
		p.settle();
		open(NEW_START);
		p.press(Player.SELECT);
		p.waitForState(3, 5000);
		assertEquals("a second new start resets again", 0, p.game.playerStats[0][1]);
	}

	@Test
	public void anInterruptionPausesUntilFiveIsPressed()
	{
		p = Player.boot();
		// Another screen taking the display moves the engine to state 7 and keeps the menu's state
		// 5 in returnState. SELECT resumes the menu.
		p.interrupt();
		assertEquals(7, p.game.gameState);
		assertEquals(5, p.game.returnState);
		p.press(Player.SELECT);
		assertEquals(5, p.game.gameState);
	}

	@Test
	public void survivalIsLockedUntilTheFirstChapterIsCleared()
	{
		p = Player.boot();
		// Before chapter 1 is cleared, survival answers with dialog 53 and the menu stays. After
		// 500 ms, once the dialog takes keys, SELECT closes it.
		open(SURVIVAL);
		assertEquals(53, p.game.pendingDialog);
		assertEquals(5, p.game.gameState);
		p.sleep(500);
		p.press(Player.SELECT);
		assertEquals(-1, p.game.pendingDialog);
		assertEquals(5, p.game.gameState);
	}
}
