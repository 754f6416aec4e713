/*
 * Declares the callbacks a game can raise to its host: level, score, round and cost changes,
 * lifecycle events such as start, pause, resume and end, unit actions, and bulk map, grid or data
 * loads.
 */
package app.game;

/**
 * Callbacks raised by the game.
 */
public interface GameListener
{
    void onLevelChange(int i);

    void onCost(int i);

    void onScore(int i);

    void onRound(int i);

    void onPause();

    void onResume();

    void onStart();

    void onEnd();

    void onEvent(int i);

    void onMapLoad(int[][] array);

    void onTarget(int i);

    void onSelect(int i);

    void onCreate(int i);

    void onSpawn(int i);

    void onMove(int i, int j);

    void onPosition(int i, int j);

    void onWait(int i);

    void onAttack(int i);

    void onDamage(int i);

    void onFinish();

    void onCancel();

    void onStateChange(int i);

    void onRetry();

    void onReset();

    void onTick(int i);

    void onDataLoad(int[] array);

    void onGridUpdate(int[][] array);
}
