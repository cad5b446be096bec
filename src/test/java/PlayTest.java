import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: walking, jumping, the scrolling map, a pit, getting up and the sound key. */
public class PlayTest extends Phone {
    @Test
    public void walkJumpFallIntoThePitGetUpAndToggleSound() {
        Level level = play();
        assertEquals(1, BloodfistTwo.lives);
        hold(52, 300);
        waitFor(() -> get(level, "velocity") == 0);
        assertTrue(get(level, "playerX") < 2000);
        assertEquals(-1, BloodfistTwo.currentTrack);

        press(50);
        waitFor(() -> get(level, "playerY") < 6000);
        waitFor(() -> player(level).getSequence() == 0);
        int x = get(level, "playerX");
        press(51);
        waitFor(() -> jumping(level));
        waitFor(() -> player(level).getSequence() == 0);
        assertTrue(get(level, "playerX") > x + 3000);
        assertEquals(88, get(level, "screenX"));

        // Walking on picks up the life at column 5 and falls into the pit at columns 14 and 15.
        holdUntil(54, () -> get(level, "playerX") > 13500);
        waitFor(() -> BloodfistTwo.lives == 1 && get(level, "playerX") == 2000);
        assertEquals(7000, get(level, "playerY"));
        sleep(300);
        assertEquals(16, player(level).getSequence());
        press(53);
        waitFor(() -> player(level).getSequence() == 0);

        hold(35, 250);
        waitFor(() -> !BloodfistTwo.soundOn);
        hold(35, 250);
        waitFor(() -> BloodfistTwo.soundOn);
    }

    static boolean jumping(Level level) {
        return (Boolean) field(level, "jumping");
    }

    static Sprite player(Level level) {
        return (Sprite) field(level, "player");
    }
}
