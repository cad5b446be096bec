/*
 * Opens help as the menu's third item, then checks that every wrapped line fits 168 pixels in the
 * small bold system font and that lineCount matches the lines. It then scrolls with the number
 * keys and arrows, leaves help with key 6 and with SOFT_RIGHT, and starts the game with key 7.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** Job 3: the help text is wrapped, scrolls, goes back to the menu and starts the game. */
public class HelpTest extends Phone {
    @Test
    public void helpScrollsGoesBackAndStartsTheGame() {
        MenuScreen menu = start();
        press(DOWN);
        press(DOWN);
        press(SELECT);
        waitFor(() -> menu.screen == 3 && menu.lines != null);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        for (int i = 0; i < menu.lines.size(); i++)
            assertTrue(font.stringWidth((String) menu.lines.elementAt(i)) <= 168);
        assertEquals(menu.lines.size(), menu.lineCount);

        press(56);
        press(DOWN);
        // Key 8 and then DOWN bring the scroll from 0 to 2.
        waitFor(() -> menu.scroll == 2);
        press(50);
        press(UP);
        press(UP);
        waitFor(() -> menu.scroll == 0);
        press(54);
        waitFor(() -> menu.screen == 2);
        press(SELECT);
        waitFor(() -> menu.screen == 3);
        press(SOFT_RIGHT);
        waitFor(() -> menu.screen == 2);
        press(SELECT);
        waitFor(() -> menu.screen == 3);
        press(55);
        waitFor(() -> current() instanceof Level);
        // Once the game has started, the menu is left on screen 4.
        assertEquals(4, menu.screen);
    }
}
