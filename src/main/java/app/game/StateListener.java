package app.game;

/**
 * Interfaces are implicitly abstract, so the modifier changes nothing. Every implementer must
 * supply all 31 callbacks.
 */
public abstract interface StateListener
{
	void setByteParam(int value);

	void gotoStep(int value);

	void forReset();

	void setIntParam(int value);

	void tryAction(int value);

	void newPair(int first, int second);

	void newReset();

	void setCharParam(int value);

	void ifTable(int[][] table);

	void applyTable(int[][] table);

	void nullParam(int value);

	void forPair(int first, int second);

	void newParam(int value);

	void intReset();

	void tryReset();

	void forParam(int value);

	void ifPair(int first, int second);

	void doAction(int value);

	void elseAction(int value);

	void applyParam(int value);

	void byteReset();

	void longAction(int value);

	void applyPair(int first, int second);

	void ifReset();

	void applyArray(int[] values);

	void doPair(int first, int second);

	void doReset();

	void ifParam(int value);

	void intPair(int first, int second);

	void applyReset();

	void caseAction(int value);
}
