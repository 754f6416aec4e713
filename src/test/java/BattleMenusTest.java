/*
 * Drives three screens through Player, each from a fresh boot: the pause menu of a chapter-1
 * battle, the growth screen opened from battle, and a survival run from hero select to its
 * ranking. Checks read engine fields directly, and the pause test also reads the save record back
 * from the in-memory record store.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The screens a battle opens: the pause menu, the growth screen, and survival from its hero
 * select to its result and ranking entry.
 */
public class BattleMenusTest
{
	private Player p;

	@Test
	public void pauseMenuResumesOpensSettingsAndHelpAndSavesOnTheWayOut() throws Exception
	{
		p = Player.boot();
		p.intoChapter(0);
		p.closeFirstHint();
		// LEFT_SOFT in battle (state 8) opens the pause menu, state 10, and SELECT on its first
		// entry resumes the battle.
		p.press(Player.LEFT_SOFT);
		assertEquals(10, p.game.gameState);
		p.press(Player.SELECT);
		assertEquals(8, p.game.gameState);

		// The second entry opens settings in the main-menu state 5 with subMenuMode 1, and
		// RIGHT_SOFT returns to the pause menu, not to the main menu.
		p.press(Player.LEFT_SOFT);
		p.press(Player.DOWN);
		p.press(Player.SELECT);
		assertEquals(5, p.game.gameState);
		assertEquals(1, p.engineInt("subMenuMode"));
		p.press(Player.RIGHT_SOFT);
		assertEquals(10, p.game.gameState);
		p.press(Player.DOWN, 2);
		p.press(Player.SELECT);
		assertEquals(2, p.engineInt("subMenuMode"));
		p.press(Player.RIGHT_SOFT);
		assertEquals(10, p.game.gameState);

		// The marked experience value lets the later read prove that leaving through the pause
		// menu writes a save.
		p.game.playerStats[0][1] = 123;
		p.press(Player.UP);
		p.press(Player.SELECT);
		p.waitForState(5, 5000);
		RecordStore store = RecordStore.openRecordStore("save", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		// The record holds 12 ints before the stats, so skipping 12 * 4 + 4 = 52 bytes passes
		// those and playerStats[0][0], landing on playerStats[0][1].
		in.skipBytes(12 * 4 + 4);
		assertEquals(123, in.readInt());
	}

	@Test
	public void growthSpendsExperienceUpToTheLevelCapAndShowsTheCollection()
	{
		p = Player.boot();
		p.intoChapter(0);
		p.closeFirstHint();
		int maxHp = p.game.player.maxHp;
		p.game.playerStats[0][1] = 150;
		p.press(Player.RIGHT_SOFT);
		assertEquals(11, p.game.gameState);
		// Holds SELECT while no dialog is up, until dialog 23 shows. 150 experience buys one level
		// at 100, leaving 50.
		p.waitUntil(new Player.Condition()
		{
			public boolean holds()
			{
				if (p.game.pendingDialog < 0)
					p.hold(Player.SELECT, 200);
				return p.game.pendingDialog == 23;
			}
		}, 20000, "the level-up dialog");
		assertEquals(2, p.game.playerStats[0][2]);
		assertEquals(50, p.game.playerStats[0][1]);
		assertEquals(0, p.game.playerStats[0][17]);
		p.closeDialog();

		// At level 10 a further SELECT gives dialog 27 instead of a level. With experience at 0,
		// the next entry gives dialog 11.
		p.game.playerStats[0][2] = 10;
		p.press(Player.SELECT);
		assertEquals(27, p.game.pendingDialog);
		p.closeDialog();
		p.game.playerStats[0][1] = 0;
		p.press(Player.DOWN);
		p.press(Player.SELECT);
		assertEquals(11, p.game.pendingDialog);
		p.closeDialog();

		p.press(Player.RIGHT);
		p.sleep(800);
		assertEquals(1, p.game.menuTab);
		p.press(Player.SELECT);
		assertEquals(0, p.game.pendingDialog);
		p.closeDialog();
		// KEY_7 leaves the growth screen for battle, where maxHp has grown 400 for each of the 9
		// levels above the first.
		p.press(Player.KEY_7);
		assertEquals(8, p.game.gameState);
		assertEquals(maxHp + 9 * 400, p.game.player.maxHp);
	}

	@Test
	public void survivalSendsWavesUntilTheHeroFallsThenRanksTheRun()
	{
		p = Player.boot();
		// Clearing chapter 1 sets this stat and unlocks survival; setting it here skips that.
		p.game.playerStats[0][6] = 1;
		p.menuTo(1);
		p.press(Player.SELECT);
		p.waitForState(4, 3000);
		p.press(Player.RIGHT);
		p.sleep(800);
		assertEquals(1, p.game.survivalHero);
		p.press(Player.LEFT);
		p.sleep(800);
		assertEquals(0, p.game.survivalHero);
		p.press(Player.SELECT);
		p.waitForState(9, 5000);
		p.settle();
		assertEquals(1, p.game.waveNumber);
		assertEquals(10, p.game.enemies.length);
		assertTrue(p.game.stageVariant >= 0 && p.game.stageVariant <= 2);

		// Fights for 25 seconds, and longer while no points are earned. After that input stops, so
		// the enemies bring the hero down within the two-minute wait for the result state 16 of
		// kind 1.
		long fightUntil = System.currentTimeMillis() + 25000;
		while (p.game.gameState == 9 && (System.currentTimeMillis() < fightUntil || p.game.player.points == 0))
			p.playStep();
		p.waitForState(16, 120000);
		assertEquals(1, p.game.resultKind);
		int points = p.game.player.points;
		assertTrue(points > 0);
		while (p.game.gameState == 16)
			p.closeDialog();
		p.waitForState(5, 5000);
		// The menu comes back at the survival entry, index 1, and the run's rank is stored in
		// topScores[6].
		assertEquals(1, p.engineInt("subMenuIndex"));
		assertEquals(p.game.resultRank, p.game.topScores[6]);
		assertTrue(p.game.topScores[7] > 0);
	}
}
