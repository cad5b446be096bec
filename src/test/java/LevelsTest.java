/*
 * Moves the player straight to each exit and uses it. Level 1's exit at 66900 with key 5 loads
 * level 2 at x 68000. Level 2's exit at 1900 with key 2 loads level 3 at x 2000. Level 3's exit at
 * 68300 ends the game with endResult 3.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 7: each exit loads the next level; level 3's exit wins a bonus and shows the score screen. */
public class LevelsTest extends Phone {
    @Test
    public void exitsLeadThroughThreeLevelsToTheScoreScreen() {
        Level level = play();
        assertEquals(0, level.mapData[0][7][14]);
        moveTo(level, 66900);
        press(53);
        waitFor(() -> level.levelNumber == 2 && get(level, "phase") == 4);
        assertEquals(68000, get(level, "playerX"));
        // The same Level object now holds level 2's map, whose cell at row 7, column 14 differs
        // from level 1's.
        assertEquals((byte) 0xC1, level.mapData[0][7][14]);

        waitFor(() -> get(level, "phase") == 1);
        moveTo(level, 1900);
        press(50);
        waitFor(() -> level.levelNumber == 3 && get(level, "phase") == 4);
        assertEquals(2000, get(level, "playerX"));

        waitFor(() -> get(level, "phase") == 1);
        int score = BloodfistTwo.currentScore;
        moveTo(level, 68300);
        press(53);
        waitFor(() -> get(level, "phase") == 2);
        assertEquals(3, get(level, "endResult"));
        // The bonus for winning is twice the health that is left.
        assertEquals(score + 2 * get(level, "health"), BloodfistTwo.currentScore);
        waitFor(() -> current() instanceof HighScoreScreen);
        assertEquals(BloodfistTwo.currentScore, ((HighScoreScreen) current()).score);
    }
}
