/*
 * Declares callbacks only, with no state of its own; an implementation gets each screen's contents
 * as int arguments or tables and decides how to render them.
 */
package app.game;

/**
 * The display that the engine drives: a draw call for each state, and the loading, timer, frame
 * and exit callbacks.
 */
public interface StateListener
{
	void drawSplash(int value);

	void drawIntro(int value);

	void collectGarbage();

	void drawStageSelect(int value);

	void drawHeroSelect(int value);

	void drawMainMenu(int first, int second);

	void releaseBackground();

	void drawPause(int value);

	/**
	 * drawBattle and drawSurvival are the only draw calls that take a two-dimensional table.
	 */
	void drawBattle(int[][] table);

	void drawSurvival(int[][] table);

	void drawPauseMenu(int value);

	void drawStatus(int first, int second);

	void drawShop(int value);

	void drawCredits();

	void drawEnd();

	void drawContinue(int value);

	void drawResult(int first, int second);

	void drawSoundPrompt(int value);

	void drawNotice(int value);

	void drawResetConfirm(int value);

	void finishLoading();

	void drawExitConfirm(int value);

	void drawMap(int first, int second);

	void drawPressStart();

	void updateTimers(int[] values);

	void loadStageImages(int first, int second);

	void finishFrame();

	void loadResource(int value);

	void drawDialog(int first, int second);

	void exitGame();

	void drawPurchase(int value);
}
