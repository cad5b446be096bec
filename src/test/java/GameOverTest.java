import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 8: * aborts the game; losing the last life ends it; both lead to the score screen. */
public class GameOverTest extends Phone {
    @Test
    public void abortThenLoseEveryLife() {
        Level level = play();
        press(42);
        waitFor(() -> get(level, "phase") == 2);
        assertEquals(1, get(level, "endResult"));
        waitFor(() -> current() instanceof HighScoreScreen);

        press(SOFT_LEFT);
        waitFor(() -> current() == level && get(level, "phase") == 1);
        assertEquals(1, BloodfistTwo.lives);
        // The life at column 5 gives a second life; the pit at column 14 takes both.
        holdUntil(54, () -> get(level, "playerX") > 13500);
        waitFor(() -> BloodfistTwo.lives == 1 && get(level, "playerX") == 2000);
        press(53);
        waitFor(() -> ((Sprite) field(level, "player")).getSequence() == 0);
        holdUntil(54, () -> get(level, "playerX") > 13500);
        waitFor(() -> get(level, "phase") == 2);
        assertEquals(0, BloodfistTwo.lives);
        assertEquals(2, get(level, "endResult"));
        waitFor(() -> current() instanceof HighScoreScreen);
    }
}
