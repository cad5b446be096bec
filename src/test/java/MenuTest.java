/*
 * UP from the first item wraps the selection to the last. On the difficulty item, LEFT, RIGHT and
 * SELECT set it to 2, 0 and 1. Two DOWNs wrap back to Play. Starting the game stores the
 * difficulty as text in BTwoHighDIFFGRADE, and a fresh startApp reads it back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 2: the menu's selection wraps, the difficulty cycles and is saved for the next start. */
public class MenuTest extends Phone {
    @Test
    public void selectionWrapsAndDifficultyIsSavedForTheNextStart() throws Exception {
        MenuScreen menu = start();
        press(UP);
        waitFor(() -> menu.menuSelection == 2);
        press(UP);
        waitFor(() -> menu.menuSelection == 1);
        press(LEFT);
        waitFor(() -> BloodfistTwo.difficulty == 2);
        press(RIGHT);
        waitFor(() -> BloodfistTwo.difficulty == 0);
        press(SELECT);
        waitFor(() -> BloodfistTwo.difficulty == 1);
        press(DOWN);
        press(DOWN);
        waitFor(() -> menu.menuSelection == 0);
        press(SELECT);
        waitFor(() -> current() instanceof Level);
        RecordStore store = RecordStore.openRecordStore("BTwoHighDIFFGRADE", false);
        assertEquals("1", new String(store.getRecord(1)));

        // Clearing the field first shows that the 1 seen after restart comes from the record
        // store.
        BloodfistTwo.difficulty = 0;
        MIDletBridge.getMIDletAccess().startApp();
        waitFor(() -> current() instanceof MenuScreen && current() != menu);
        assertNotSame(menu, current());
        assertEquals(1, BloodfistTwo.difficulty);
    }
}
