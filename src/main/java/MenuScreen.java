/*
 * Runs a splash menu on a fixed 176x208 canvas while a level loads step by step, then hands
 * control to the state machine. start() restores the saved difficulty, loads resources, builds the
 * state machine and queues run() with callSerially. Each run() call repaints, queues itself again
 * and performs one of eleven level load steps. screen holds the mode: 1 during setup, 2 for the
 * menu, 3 for the scrolling help text and 4 once play begins, which stops run() from queuing
 * itself. Play is accepted only after loadProgress reaches 11, and the difficulty is saved to a
 * record store first.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MenuScreen extends FullCanvas implements Runnable {
    private Image splashImage;
    
    /**
     * Mode that drives paint, run and keyPressed: 1 setup, 2 menu, 3 help, 4 game started.
     */
    int screen = 0;
    int scroll = 0;
    /**
     * Set to -1 by start and copied from scroll on each help-screen paint.
     */
    int savedScroll = 0;
    /**
     * Number of wrapped help lines, set on the first help paint; scrolling down stops at
     * lineCount-2.
     */
    int lineCount = 0;
    /**
     * Wrapped help text, built once on the first help paint and reused, then set back to null when
     * the game starts.
     */
    Vector lines;
    int spareCount = 0;
    
    /**
     * 0 is Play, 1 is the difficulty line, 2 is Help; up and down wrap around.
     */
    int menuSelection = 0;
    boolean active = true;
    
    /**
     * Count of level load steps done, 0 to 11; it sets the progress bar width and enables Play at
     * 11.
     */
    int loadProgress = 0;
    
    public MenuScreen() {
        try {
            this.splashImage=Image.createImage("/intro.png");
        } catch (Exception e) {
            // A missing splash image stops construction outright, because paint draws it on every
            // frame.
            throw new RuntimeException("Cannot load intro.png");
        }
    }
        
    /**
     * The first repaint runs after loadDifficulty, so the menu shows the saved difficulty; the
     * forced repaint while screen is 1 draws the menu before the load loop starts at screen 2.
     */
    public final void start() {
        BloodfistTwo.display.setCurrent(this);
        loadDifficulty();
        repaint();
        BloodfistTwo.loadResources();
        BloodfistTwo.stateMachine = new StateMachine();
        scroll = 0;
        savedScroll = -1;
        screen = 1;
        repaint();
        serviceRepaints();
        screen = 2;
        BloodfistTwo.display.callSerially(this);
    }
    /**
     * Runs once per callSerially; it queues itself again before the load step, so it keeps going
     * only while screen stays 2 or 3, and the pass after the game starts does nothing.
     */
    public final void run() {
        if (screen == 2 || screen == 3) {
            repaint();
            serviceRepaints();
            BloodfistTwo.display.callSerially(this);
            
            // Load the level
            if (loadProgress < 11) {
                ((Level)BloodfistTwo.stateMachine.getState("Level1")).loadStep(loadProgress);
                loadProgress++;
                // The track starts once, right after the eleventh step.
                if (loadProgress == 11) BloodfistTwo.playTrack(0,-1);
            }
            
            try {
                // A 5 ms pause between passes.
                Thread.currentThread().sleep(5);
            } catch(InterruptedException e) {}
        }
    }
    /**
     * Greedy wrap, one character at a time; each '\n' ends a line, so "\n\n" yields an empty line.
     * A space that overflows is dropped. Any other overflowing character cuts the line at its last
     * space and carries the tail over: if "ab cd" fits but "ab cde" does not, "ab" is emitted and
     * "cde" continues. A word wider than wrapWidth with no earlier space makes substring throw.
     * The catch then returns the lines collected so far.
     */
    public static final Vector wrapText(String s, Font font, int wrapWidth) {
        String line = new String();
        Vector lines = new Vector();
        String tempstr;
        try {
            int i=0;
            while (i<s.length()) {
                char ch = s.charAt(i);
                if (ch != '\n') {
                    if (font.stringWidth(line + ch) > wrapWidth) {
                        if (ch == ' ') {
                            lines.addElement(line);
                            line = new String();
                        } else {
                            // break the line at its last space and carry the rest over
                            int tempi = line.lastIndexOf(' ');
                            tempstr = line.substring(0, tempi);
                            lines.addElement(tempstr);
                            tempstr = line.substring(tempi+1,line.length());
                            line = new String(tempstr);
                            line += ch;
                        }
                    }
                    else line += ch;
                } else {
                    lines.addElement(line);
                    line = new String(); 
                }
                i++;
            }
            // Keeps a trailing partial line; an empty trailing line is not added.
            if (line.length() > 0)
                lines.addElement(line);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return lines;
    }
    /**
     * Always draws the splash background, then either the menu or the help text, then the progress
     * bar.
     */
    protected final void paint(Graphics g) {
        g.setClip(0,0,176,208);
        g.drawImage(this.splashImage, 00, 00, 0);
        if (screen!=3) {
            g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL));
            if (menuSelection == 0) {
                // Play is drawn dimmer until loading finishes, showing it cannot yet be chosen.
                if (loadProgress == 11) g.setColor(255,0,0);
                else g.setColor(200,0,0);
            } else {
                if (loadProgress == 11) g.setColor(255,255,255);
                else g.setColor(180,180,180);
            }
            g.drawString("Play", 88, 153, Graphics.HCENTER | Graphics.BOTTOM);

            if (menuSelection == 1) g.setColor(255,0,0);
            else g.setColor(255,255,255);
            // A difficulty outside 0..2 draws no label.
            switch (BloodfistTwo.difficulty) {
                case 0:
                    g.drawString("Easy", 88, 168, Graphics.HCENTER|Graphics.BOTTOM);
                    break;
                case 1:
                    g.drawString("Normal", 88, 168, Graphics.HCENTER|Graphics.BOTTOM);
                    break;
                case 2:
                    g.drawString("Hard", 88, 168, Graphics.HCENTER|Graphics.BOTTOM);
                    break;
            }
            if (menuSelection == 2) g.setColor(255,0,0);
            else g.setColor(255,255,255);
            g.drawString("Help", 88, 183, Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (screen == 3) {
            savedScroll = scroll;
            String txt;
            Font f;
            f = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
            g.setFont(f);
            g.setColor(255,255,255);
            g.drawString("[P]lay", 5, 200, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString("[M]ENU", 171, 200, Graphics.RIGHT | Graphics.BOTTOM);
            // The footer is drawn before this clip, so help lines stop at y 185 and never cover
            // it.
            g.setClip(0,0,176,185);
            txt = new String("You just received a phone call, which was not very comforting.\n" +
                             "The bloodfist gang seems to be back in town!\n" +
                             "Right now they are guarding an inconspicuous looking building downtown.\n" +
                             "It seems there has been an accident yesterday.\n" +
                             "Apparently the gang has been experimenting with highly dangerous chemical weapons.\n" +
                             "Dr. Lopez, a leading scientist on this subject in the past, obviously has changed allegiance, for he has also been seen around.\n" +
                             "You will be dropped off on the roof of the building and have to fight your way down to the cellar where Dr. Lopez is supposed to be hiding.\n" +
                             "It is strictly advised not to use firearms.\n" +
                             "Use your agility to overcome your enemies!\n\n" +
                             "Movements with Joystick and:\n" +
                             "4  Left\n" +
                             "6  Right\n" +
                             "2  Jump\n" +
                             "1  Jump-Left\n" +
                             "3  Jump-Right\n" +
                             "5  Use door downstairs\n" +
                             "#  Sound on/off\n" +
                             "*  Abort game\n\n" +
                             "Fight look right:\n" +
                             "3  High-Hit\n" +
                             "6  High-Kick\n" +
                             "9  Low-Kick\n" +
                             "1  Throwing knife\n" +
                             "7  Ninja star\n" +
                             "2  Jump\n" +
                             "8  Duck\n" +
                             "Fight look left:\n" +
                             "1  High-Hit\n" +
                             "4  High-Kick\n" +
                             "7  Low-Kick\n" +
                             "3  Throwing knife\n" +
                             "9  Ninja star\n" +
                             "2  Jump\n" +
                             "8  Duck\n");
            // Wrap width 168 with x at 4 leaves a 4-pixel margin on each side.
            if (lines == null) {
                lines = wrapText(txt, f, 176-8);
                lineCount = lines.size();
            }
            for (int i=0; i<lines.size(); i++) {
                g.drawString((String)lines.elementAt(i), 4, 4+(i-scroll)*f.getHeight(), Graphics.LEFT | Graphics.TOP);
            }
        }
        // The bar at y 203 lies below the 185 help clip, so the full clip must come back first.
        g.setClip(0,0,176,208);
        g.setColor(47,137,5);
        // Width grows in elevenths: at loadProgress 5 it is 176*5/11 = 80 pixels.
        g.fillRect(0,203,176*loadProgress/11,5);
    }
    /**
     * Held keys repeat as presses, so selection, difficulty and scrolling auto-repeat.
     */
    protected final void keyRepeated(int key) {
        keyPressed(key);
    }
    /**
     * Only changes fields; the run loop repaints continuously while screen is 2 or 3, so no
     * repaint is called here.
     */
    protected final void keyPressed(int key) {
        if (screen == 2 || screen == 3) {
            switch(screen) {
            case 2:
                // -1 up, -2 down, -3 left, -4 right, -5 select
                if (key == -1) {
                    menuSelection--;
                    // Wraps from Play to Help; the next branch wraps the other way.
                    if (menuSelection < 0) menuSelection = 2;
                }
                else if (key == -2) {
                    menuSelection++;
                    if (menuSelection > 2) menuSelection = 0;
                } else if (key == -3 && menuSelection==1) {
                    BloodfistTwo.difficulty--;
                    if (BloodfistTwo.difficulty < 0)
                        BloodfistTwo.difficulty = 2;
                } else if (key == -4 && menuSelection==1) {
                    BloodfistTwo.difficulty++;
                    if (BloodfistTwo.difficulty > 2)
                        BloodfistTwo.difficulty = 0;
                } else if (key == -5 && menuSelection==0 && loadProgress==11) {
                    splashImage = null;
                    lines = null;
                    BloodfistTwo.playTrack(-1,-1);
                    this.saveDifficulty();
                    BloodfistTwo.stateMachine.setState("Level1");
                    screen = 4; // Game state
                } else if (key == -5 && menuSelection==1) {
                    BloodfistTwo.difficulty++;
                    if (BloodfistTwo.difficulty > 2)
                        BloodfistTwo.difficulty = 0;
                } else if (key == -5 && menuSelection==2) {
                    screen = 3;
                }
                break;
            case 3:
                // right soft key or 6 returns to the menu
                if (key == -7 || key == 54) {
                    screen = 2;
                }
                // left soft key or 7 starts the game
                if ((key == -6 || key == 55) && loadProgress==11) {
                    splashImage = null;
                    lines = null;
                    BloodfistTwo.playTrack(-1,-1);
                    this.saveDifficulty();
                    BloodfistTwo.stateMachine.setState("Level1");
                    screen = 4;
                }
                // Key 50 is '2', which scrolls up like the up key; scroll never goes below 0.
                if ((key == 50 || key == -1)) {
                    scroll--;
                    if (scroll < 0) scroll = 0;
                }
                if ((key == 56 || key == -2)) {
                    scroll++;
                    // Clamping at lineCount-2 keeps the last two lines on screen.
                    if (scroll > lineCount-2) scroll = lineCount-2;
                }
                break;
            }
        }
    }
    /**
     * Reads record 1 as decimal text. A missing store or record throws RecordStoreException, which
     * falls back to 0 (Easy). It returns true in every handled case.
     */
    public final boolean loadDifficulty() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("BTwoHighDIFFGRADE", false);
            byte[] record = recordStore.getRecord(1); // record 1 holds the difficulty as text
            BloodfistTwo.difficulty = Integer.valueOf(new String(record)).intValue();
            recordStore.closeRecordStore();
        } catch (RecordStoreException rse) {
            BloodfistTwo.difficulty = 0;
            // an open store could not be deleted by saveDifficulty
            try { if (recordStore != null) recordStore.closeRecordStore(); } catch (RecordStoreException e) { }
        }
        return true;
    }
    /**
     * Deletes and recreates the store so the new value becomes its only record, which
     * loadDifficulty reads as record 1. A failed delete, such as when no store exists yet, is
     * ignored.
     */
    public final boolean saveDifficulty() {
        try {
          RecordStore.deleteRecordStore("BTwoHighDIFFGRADE");
        } catch (RecordStoreException rse) {
        }
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("BTwoHighDIFFGRADE", true);
            // Stored as decimal text, so difficulty 2 becomes the single byte of "2".
            byte[] recordData = Integer.toString(BloodfistTwo.difficulty).getBytes();
            recordStore.addRecord(recordData, 0 /*offset*/, recordData.length /* number of bytes */);
            recordStore.closeRecordStore();
            
        } catch (RecordStoreException rse) {
            try { if (recordStore != null) recordStore.closeRecordStore(); } catch (RecordStoreException e) { }
        }
        // Write errors are swallowed and true is returned anyway.
        return true;
    }
}
