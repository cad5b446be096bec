/*
 * Starts the phone once for the whole class and tests the score screen directly. It covers the
 * 16-character score records, loading, ranking and saving them, multi-tap name entry, wrapText,
 * padNumber and a refused state name. The tests share one HighScoreScreen and the static
 * playerName, and the ranking test expects BTwoHighScores to hold no records before it adds its
 * own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: score records and their order, multi-tap, text and states. */
public class RulesTest extends Phone {
    /**
     * The Score state that start registered, used by every test here.
     */
    static HighScoreScreen scores;

    @BeforeClass
    public static void startPhone() {
        start();
        scores = (HighScoreScreen) BloodfistTwo.stateMachine.getState("Score");
    }

    @Test
    public void scoreRecordIsSixteenBytesAndParsesBack() {
        HighScore score = new HighScore();
        score.name = " BOB ";
        score.score = 1200;
        assertEquals("BOB       1200  ", score.toString());
        score.name = "ABCDEFGHIJKL";
        score.score = 1234567;
        // Twelve letters keep their first ten, and the seven-digit score keeps its first six
        // digits.
        assertEquals("ABCDEFGHIJ123456", score.toString());
        HighScore parsed = scores.parseRecord("BOB       1200  ");
        assertEquals("BOB", parsed.name);
        assertEquals(1200, parsed.score);
        try {
            // A score field that is not all digits makes parsing throw.
            scores.parseRecord("BOB       12x0  ");
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void scoresRankHighestFirstNewBeforeEqualAndBadRecordsAreSkipped() throws Exception {
        RecordStore store = RecordStore.openRecordStore("BTwoHighScores", true);
        // Among the five records, "short" and the one with 2x0 are dropped on load, and the others
        // rank highest first.
        for (String record : new String[] {"AAA       100   ", "BBB       300   ", "short", "CCC       2x0   ", "DDD       200   "})
            store.addRecord(record.getBytes(), 0, record.length());
        store.closeRecordStore();
        scores.loadScores();
        assertEquals("BBB DDD AAA", names(scores.entries));

        BloodfistTwo.playerName = new StringBuffer("NEW        ");
        // The new score ties DDD at 200 and is ranked before it, and the store is rewritten with
        // the four ranked records, so NEW is record 2.
        scores.score = 200;
        scores.saveScores();
        assertEquals("BBB NEW DDD AAA", names(scores.entries));
        store = RecordStore.openRecordStore("BTwoHighScores", false);
        assertEquals(4, store.getNumRecords());
        assertEquals("NEW       200   ", new String(store.getRecord(2)));
    }

    @Test
    public void multiTapCyclesLettersAndMovesTheCursor() {
        BloodfistTwo.playerName = new StringBuffer("DEFAULT    ");
        // The first key press replaces the default name with an 11-character blank name and puts A
        // first.
        scores.keyPressed(50);
        assertEquals("A          ", BloodfistTwo.playerName.toString());
        scores.keyPressed(50);
        scores.keyPressed(50);
        assertEquals("C          ", BloodfistTwo.playerName.toString());
        // After a pause long enough, the next press moves on to the next letter.
        sleep(800);
        scores.keyPressed(50);
        assertEquals("CA         ", BloodfistTwo.playerName.toString());
        // Six presses of key 7 in a row end on P.
        for (int i = 0; i < 6; i++)
            scores.keyPressed(55);
        assertEquals("CAP        ", BloodfistTwo.playerName.toString());
        // RIGHT moves the cursor and leaves a space behind.
        scores.keyPressed(RIGHT);
        scores.keyPressed(48);
        scores.keyPressed(48);
        assertEquals("CAP 0      ", BloodfistTwo.playerName.toString());
        // After SELECT, further key presses no longer change the name.
        scores.keyPressed(SELECT);
        scores.keyPressed(50);
        assertEquals("CAP 0      ", BloodfistTwo.playerName.toString());
    }

    @Test
    public void wrapTextBreaksAtTheLastSpaceAndAtNewlines() {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // The width fits exactly "aaa bbb", so each case below shows where a line breaks.
        int width = font.stringWidth("aaa bbb");
        assertEquals("[aaa bbb, ccc]", MenuScreen.wrapText("aaa bbb ccc", font, width).toString());
        assertEquals("[aaa, bbbb]", MenuScreen.wrapText("aaa bbbb", font, width).toString());
        // Two newlines in a row give an empty line.
        assertEquals("[a, , b]", MenuScreen.wrapText("a\n\nb", font, width).toString());
    }

    @Test
    public void padNumberGivesAtLeastFiveDigits() {
        // Numbers under five digits get leading zeros, and longer ones are left as they are.
        assertEquals("00000", BloodfistTwo.padNumber(0));
        assertEquals("00042", BloodfistTwo.padNumber(42));
        assertEquals("09999", BloodfistTwo.padNumber(9999));
        assertEquals("10000", BloodfistTwo.padNumber(10000));
        assertEquals("123456", BloodfistTwo.padNumber(123456));
    }

    @Test
    public void anUnknownStateIsRefused() {
        // getState gives null for a name that was never registered, setState throws, and the menu
        // stays current.
        assertNull(BloodfistTwo.stateMachine.getState("Level2"));
        try {
            BloodfistTwo.stateMachine.setState("Level2");
            fail();
        } catch (RuntimeException expected) {
        }
        assertEquals(MenuScreen.class, current().getClass());
    }

    /**
     * Joins the trimmed names in rank order, one space apart.
     */
    static String names(Vector entries) {
        StringBuffer names = new StringBuffer();
        for (int i = 0; i < entries.size(); i++)
            names.append(i > 0 ? " " : "").append(((HighScore) entries.elementAt(i)).name.trim());
        return names.toString();
    }
}
