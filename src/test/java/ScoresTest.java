/*
 * Walks until playerX passes 11500 and aborts with *, which opens the score screen with 3100
 * points, no saved entries and the name DEFAULT. Multi-tap then spells BJ: key 2 twice gives B,
 * and after the pause key 5 starts the second letter at J. SOFT_LEFT starts a new game at level 1
 * with score 0, and aborting again shows BJ with 3100 as the only entry. SOFT_RIGHT ends the
 * MIDlet, and both record stores hold BJ.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 9: the score screen takes a multi-tap name, saves it with the score, and both come back. */
public class ScoresTest extends Phone {
    @Test
    public void nameAndScoreAreSavedAndComeBackNextTime() throws Exception {
        Level level = play();
        holdUntil(54, () -> get(level, "playerX") > 11500);
        press(42);
        waitFor(() -> current() instanceof HighScoreScreen);
        HighScoreScreen scores = (HighScoreScreen) current();
        assertEquals(3100, scores.score);
        assertEquals(0, scores.entries.size());
        assertEquals("DEFAULT", BloodfistTwo.playerName.toString().trim());

        press(50);
        press(50);
        waitFor(() -> BloodfistTwo.playerName.charAt(0) == 'B');
        // Without this pause, key 5 would be taken as part of the first letter instead of the next
        // one.
        sleep(800);
        press(53);
        waitFor(() -> scores.cursor == 1);
        press(SELECT);
        // SELECT is handled on the phone's event thread, so the name is checked after a short
        // wait.
        sleep(100);
        assertEquals("BJ", BloodfistTwo.playerName.toString().trim());

        press(SOFT_LEFT);
        waitFor(() -> current() == level && get(level, "phase") == 1);
        assertEquals(1, level.levelNumber);
        assertEquals(0, BloodfistTwo.currentScore);
        press(42);
        waitFor(() -> current() == scores);
        assertEquals(1, scores.entries.size());
        assertEquals("BJ", ((HighScore) scores.entries.elementAt(0)).name);
        assertEquals(3100, ((HighScore) scores.entries.elementAt(0)).score);
        assertEquals("BJ", BloodfistTwo.playerName.toString().trim());

        press(SOFT_RIGHT);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != BloodfistTwo.instance);
        RecordStore store = RecordStore.openRecordStore("BTwoHighScores", false);
        assertEquals(1, store.getNumRecords());
        // The stored record uses the 16-character layout: the name padded to 10 and the score to
        // 6.
        assertEquals("BJ        3100  ", new String(store.getRecord(1)));
        store = RecordStore.openRecordStore("BTwoPlayerName", false);
        // The player name is saved at its full 11-character width.
        assertEquals("BJ         ", new String(store.getRecord(1)));
    }
}
