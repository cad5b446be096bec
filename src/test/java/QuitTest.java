/*
 * Calls destroyApp(true) on the running MIDlet, then waits until MicroEmulator no longer reports
 * that instance as the current MIDlet.
 */
import static org.junit.Assert.assertNotSame;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 11: when the phone destroys the MIDlet, it ends. */
public class QuitTest extends Phone {
    @Test
    public void destroyAppEndsTheMidlet() throws Exception {
        start();
        MIDlet game = MIDletBridge.getCurrentMIDlet();
        BloodfistTwo.instance.destroyApp(true);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != game);
        assertNotSame(BloodfistTwo.instance, MIDletBridge.getCurrentMIDlet());
    }
}
