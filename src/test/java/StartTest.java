import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 1: the phone starts the MIDlet; the menu loads level 1 behind its bar and asks for track 0. */
public class StartTest extends Phone {
    @Test
    public void menuShowsWhileLevelOneLoadsAndTitleTrackIsAskedFor() throws Exception {
        MenuScreen menu = start();
        assertEquals(2, menu.screen);
        assertEquals(0, menu.menuSelection);
        assertEquals(0, BloodfistTwo.currentTrack);
        Level level = (Level) BloodfistTwo.stateMachine.getState("Level1");
        assertEquals(8, level.mapData[0].length);
        assertEquals(70 * 32, BloodfistTwo.mapPixelWidth);

        // A track whose MIDI file failed to load plays nothing, and the game goes on.
        Field players = BloodfistTwo.class.getDeclaredField("players");
        players.setAccessible(true);
        ((Player[]) players.get(null))[1] = null;
        BloodfistTwo.playTrack(1, 1);
        assertEquals(1, BloodfistTwo.currentTrack);
    }
}
