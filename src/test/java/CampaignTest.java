import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The campaign's jobs, from stage select through battle to the result.
 */
public class CampaignTest
{
	private Player p;

	/** From the main menu into chapter 1's first room. */
	private void enterChapterOne()
	{
		p.press(Player.SELECT);
		p.waitForState(3, 5000);
		p.press(Player.SELECT);
		p.waitForState(22, 5000);
		p.settle();
		p.press(Player.SELECT);
		p.waitForState(8, 5000);
		p.settle();
	}

	@Test
	public void chapterOneIsPlayedToItsResult()
	{
		p = Player.boot();
		enterChapterOne();
		p.playUntilState(16, 400000);
	}
}
