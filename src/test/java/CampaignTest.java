/*
 * Plays the campaign through Player, mostly by playStep's automatic fighting and room-walking, and
 * checks progress in the engine's stats and scores and in the record stores. After each result,
 * stat 11 equals the next chapter's index, and stat 6 unlocks survival, as the asserts after the
 * first win show. Tests that need later chapters set those stats directly instead of playing
 * there, and the paid test writes the purchase record before entering. Each test boots a fresh
 * MIDlet, while relaunch keeps the record stores so that saved progress can be read back.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The campaign's jobs: stage select, the chapter map, battle, death and continue, results,
 * the purchase in front of chapter 2, the paid chapters and the credits.
 */
public class CampaignTest
{
	private Player p;

	/** Presses 5 through the result screen's steps until stage select or the credits. */
	private void pressThroughResult()
	{
		// Settling first keeps the wipe into the result screen from swallowing the first press.
		// The 200 ms between presses lets each step's dialog take keys.
		p.settle();
		while (p.game.gameState == 16)
		{
			p.closeDialog();
			p.sleep(200);
		}
	}

	@Test
	public void chapterOneIsWonItsResultUnlocksAndTheSaveIsReadAtTheNextStart()
	{
		p = Player.boot();
		p.intoChapter(0);
		assertTrue(p.game.tutorialActive);
		// With the tutorial on, playStep follows the hints until the doors open. The 400 seconds
		// bound the whole chapter.
		p.playUntilState(16, 400000);
		assertEquals(0, p.game.resultKind);
		pressThroughResult();
		p.waitForState(3, 5000);
		assertEquals(1, p.game.stageIndex);
		// The win unlocks the second chapter and survival. The score goes to topScores[1], while
		// topScores[0] stays 0.
		assertEquals(1, p.game.playerStats[0][11]);
		assertEquals(1, p.game.playerStats[0][6]);
		assertEquals(0, p.game.topScores[0]);
		assertTrue(p.game.topScores[1] > 0);
		int score = p.game.topScores[1];
		int experience = p.game.playerStats[0][1];

		// relaunch keeps the in-memory record stores, so these values come from the save written
		// after the result.
		p = p.relaunch();
		assertEquals(1, p.game.playerStats[0][11]);
		assertEquals(1, p.game.playerStats[0][6]);
		assertEquals(score, p.game.topScores[1]);
		assertEquals(experience, p.game.playerStats[0][1]);
	}

	@Test
	public void stageSelectClampsLocksLaterChaptersAndSwitchesHeroes()
	{
		p = Player.boot();
		p.press(Player.SELECT);
		p.waitForState(3, 5000);
		p.settle();
		// UP at the first chapter stays at 0. Chapter index 2 is locked and answers with dialog
		// 52, while stage select stays open.
		p.press(Player.UP);
		assertEquals(0, p.game.stageIndex);
		p.chooseChapter(2);
		p.press(Player.SELECT);
		assertEquals(52, p.game.pendingDialog);
		p.closeDialog();
		assertEquals(3, p.game.gameState);
		// RIGHT switches the campaign hero to 1, and that kind is the one put into battle.
		p.press(Player.RIGHT);
		p.sleep(800);
		assertEquals(1, p.game.campaignHero);
		p.chooseChapter(0);
		p.press(Player.SELECT);
		p.waitForState(22, 5000);
		p.settle();
		assertEquals(1, p.game.player.kind);
		p.press(Player.SELECT);
		p.waitForState(8, 5000);
		p.settle();
		p.closeFirstHint();
		// KEY_1 in battle opens the chapter map, state 22, and KEY_1 there goes back to battle.
		p.press(Player.KEY_1);
		p.waitForState(22, 3000);
		p.press(Player.KEY_1);
		p.waitForState(8, 3000);
	}

	@Test
	public void theHeroMovesAttacksChargesRagesAndPicksUpFood()
	{
		p = Player.boot();
		p.intoChapter(0);
		p.closeFirstHint();
		app.game.Hero me = p.game.player;
		int x = me.posX;
		p.hold(Player.RIGHT, 300);
		assertTrue(me.posX > x);
		assertEquals(0, me.moveFacing);
		p.hold(Player.LEFT, 100);
		assertEquals(1, me.moveFacing);

		// SELECT starts an attack, action 9 or 17. SELECT then KEY_3, held 70 ms each, gives an
		// action from 13 to 15.
		p.press(Player.SELECT);
		assertTrue(me.action == 9 || me.action == 17);
		p.sleep(300);
		p.hold(Player.SELECT, 70);
		p.hold(Player.KEY_3, 70);
		assertTrue(me.action >= 13 && me.action <= 15);
		p.sleep(600);

		// The first room's food lies at (70, 152) and (100, 152).
		me.hp = me.maxHp - 600;
		// Lining up on y first and then on x brings the hero onto the food within 3 and 4 px. The
		// hp 600 below maximum leaves room for the heal to show.
		while (Math.abs(me.posY - 152) > 3)
			p.hold(me.posY < 152 ? Player.DOWN : Player.UP, 60);
		while (Math.abs(me.posX - 70) > 4)
			p.hold(me.posX < 70 ? Player.RIGHT : Player.LEFT, 60);
		p.sleep(200);
		// Eaten food leaves the hazards table, so no type-2 entry at x 70 may remain, and hp must
		// end more than 400 above where it was set.
		int[][] items = (int[][]) p.field(p.game, "hazards");
		for (int i = 0; i < items.length; i++)
			assertFalse("the food at 70 was eaten", items[i][0] == 2 && items[i][1] == 70);
		assertTrue(me.hp > me.maxHp - 200);
		assertEquals(0, p.game.sparkleKind);

		// A full meter may raise a hint, which is closed before KEY_9. KEY_9 then freezes the
		// fight for the rage cutscene and empties the meter.
		p.game.rageMeter = p.game.rageMax;
		p.sleep(300);
		if (p.game.pendingDialog >= 0)
			p.closeDialog();
		p.press(Player.KEY_9);
		assertTrue(p.game.cutsceneFreeze);
		assertEquals(0, p.game.rageMeter);
	}

	@Test
	public void deathOffersToContinueAtTheLastDoorOrToLeave()
	{
		p = Player.boot();
		p.intoChapter(0);
		p.closeFirstHint();
		app.game.Hero me = p.game.player;
		// At 1 hp the enemies finish the hero. The first continue restores full hp in the room
		// kept as continueRoom.
		me.hp = 1;
		waitForFall(60000);
		p.settle();
		p.press(Player.SELECT);
		p.sleep(300);
		p.press(Player.SELECT);
		p.waitForState(8, 5000);
		assertEquals(me.maxHp, p.game.player.hp);
		assertEquals(p.game.continueRoom, p.game.currentStage);

		p.game.player.hp = 0;
		waitForFall(20000);
		p.settle();
		// RIGHT moves the prompt to its second choice, menuChoice 1, which leaves for the main
		// menu.
		p.press(Player.RIGHT);
		assertEquals(1, p.game.menuChoice);
		p.press(Player.SELECT);
		p.sleep(300);
		p.press(Player.SELECT);
		p.waitForState(5, 5000);
	}

	/** Waits for the continue prompt, closing the hints that would freeze the fight meanwhile. */
	private void waitForFall(long millis)
	{
		p.waitUntil(new Player.Condition()
		{
			public boolean holds()
			{
				app.game.Hero me = p.game.player;
				// Dialogs freeze the fight, so they are closed. Walking right while the first
				// enemy stands more than 30 px ahead brings the hero into its reach.
				if (p.game.pendingDialog >= 0)
					p.press(Player.SELECT);
				else if (p.game.enemies != null && p.game.enemies[0].posX > me.posX + 30)
					p.hold(Player.RIGHT, 60);
				return p.game.gameState == 15;
			}
		}, millis, "the hero to fall");
	}

	private void waitForFailedSend()
	{
		p.waitUntil(new Player.Condition()
		{
			public boolean holds()
			{
				// Stage 2 is the state after a send that came back failed.
				return p.game.smsStage == 2;
			}
		}, 10000, "the send to fail");
	}

	@Test
	public void chapterTwoAsksForThePurchaseWhichFailsAndStaysUnpaid() throws Exception
	{
		p = Player.boot();
		p.game.playerStats[0][11] = 1;
		p.press(Player.SELECT);
		p.waitForState(3, 5000);
		p.settle();
		p.chooseChapter(1);
		p.press(Player.SELECT);
		// With chapter 2 unlocked but unpaid, SELECT opens the purchase screen, state 24, at
		// menuStage 0, where SELECT changes nothing.
		assertEquals(24, p.game.gameState);
		assertEquals(0, p.game.menuStage);
		p.press(Player.SELECT);
		assertEquals(0, p.game.menuStage);

		// LEFT_SOFT sends a message, and after the failure the screen is at menuStage 1.
		// RIGHT_SOFT moves on to 2, and LEFT_SOFT there sends again from stage 1.
		p.press(Player.LEFT_SOFT);
		waitForFailedSend();
		assertEquals(1, p.game.menuStage);
		p.press(Player.RIGHT_SOFT);
		assertEquals(2, p.game.menuStage);
		p.press(Player.LEFT_SOFT);
		assertEquals(1, p.game.menuStage);
		waitForFailedSend();
		p.press(Player.RIGHT_SOFT);
		p.press(Player.RIGHT_SOFT);
		assertEquals(0, p.game.menuStage);
		// From menuStage 0, RIGHT_SOFT leaves for stage select.
		p.press(Player.RIGHT_SOFT);
		assertEquals(3, p.game.gameState);

		// Nothing is marked paid: saveFlag stays 0 and the purchase record's first byte is 0, not
		// the 2 that setPaid writes, so the chapter asks again.
		assertEquals(0, p.game.saveFlag);
		RecordStore store = RecordStore.openRecordStore("fufeisanguo1", false);
		assertEquals(0, store.getRecord(1)[0]);
		store.closeRecordStore();
		p.press(Player.SELECT);
		assertEquals(24, p.game.gameState);
	}

	@Test
	public void paidChaptersTwoToEightArePlayedToTheCredits() throws Exception
	{
		p = Player.boot();
		// Writing the purchase record before the chapter starts lets the paid chapters open
		// without the purchase screen.
		Player.setPaid();
		p.game.playerStats[0][11] = 1;
		// A hero grown on the growth screen: the later chapters scale damage by these levels.
		p.game.playerStats[0][2] = p.game.playerStats[0][3] = p.game.playerStats[0][4] = 10;
		p.game.playerStats[0][5] = 4;
		p.intoChapter(1);
		// currentWorld follows the loop, since each win moves stage select one chapter down and
		// SELECT enters it through the map.
		for (int chapter = 1; chapter <= 7; chapter++)
		{
			assertEquals(chapter, p.game.currentWorld);
			p.playUntilState(16, 400000);
			pressThroughResult();
			// After the last chapter, index 7, no stage select follows. The result leads to the
			// credits, state 13, and KEY_0 moves to 14, which ends at the title, state 23.
			if (chapter < 7)
			{
				p.waitForState(3, 5000);
				p.settle();
				assertEquals(chapter + 1, p.game.stageIndex);
				assertEquals(chapter + 1, p.game.playerStats[0][11]);
				p.press(Player.SELECT);
				p.waitForState(22, 5000);
				p.settle();
				p.press(Player.SELECT);
				p.waitForState(8, 5000);
				p.settle();
			}
		}
		p.waitForState(13, 5000);
		p.press(Player.KEY_0);
		p.waitForState(14, 5000);
		p.waitForState(23, 10000);
	}
}
