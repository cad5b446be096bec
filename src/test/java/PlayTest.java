import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 4: walking, jumping, the scrolling map, a pit, getting up and the sound key. */
public class PlayTest extends Phone {
    @Test
    public void walkJumpFallIntoThePitGetUpAndToggleSound() {
        Level level = play();
        assertEquals(1, BloodfistTwo.lives);
        // An error inside a frame update does not freeze the game: the walk below still moves.
        set(level, "targetEnemy", 99);
        sleep(300);
        set(level, "targetEnemy", -1);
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
        // The camera stops at the map's bottom edge, as at its right one.
        assertEquals(BloodfistTwo.mapPixelHeight - 208, level.clampCameraY(BloodfistTwo.mapPixelHeight));
        // A sprite's frame is drawn with its bottom centre at (x, y).
        Sprite sprite = new Sprite(new String[] {"mc_stand.png"}, new int[] {64}, new int[] {85});
        sprite.setSequences(new byte[][] {{10, 0, 0}});
        sprite.setSequence(0);
        Image screen = Image.createImage(176, 208);
        sprite.paint(screen.getGraphics(), 88, 200, true);
        int[] rgb = new int[2];
        screen.getRGB(rgb, 0, 1, 88, 110, 1, 1);
        screen.getRGB(rgb, 1, 1, 88, 199, 1, 1);
        assertEquals(0xffffff, rgb[0] & 0xffffff);
        assertEquals(0x3278dc, rgb[1] & 0xffffff);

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
