/*
 * Shows the player's score ranked among the saved high scores and lets the player type a name with
 * multi-tap digit keys. enter loads the background, the name and the score table, then queues run
 * through callSerially. run queues itself again on every pass to blink the next character slot and
 * repaint, until exiting is set. The two soft keys save the table and the name, then either end
 * the MIDlet or reload Level1 and switch to it. The name lives in BloodfistTwo.playerName and is
 * edited in place.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * entries holds HighScore objects in descending score order, kept so by insertScore; the
 * constructor calls initEntries, so entries is not null afterwards.
 */
public class HighScoreScreen extends FullCanvas implements State, Runnable { public final void initEntries() { entries = new Vector(); }

    public final void enter() {
        try {
            introImage = Image.createImage("/intro.png");
        }
        catch(Exception exception) {
            throw new RuntimeException("Cannot load intro.png");
        }
        // The cursor starts before the first slot, and clearPending makes the first editing key
        // blank the stored name.
        cursor = -1;
        clearPending = true;
        // The score is captured once here, while the "Your score" line in paint reads currentScore
        // on each repaint.
        score = BloodfistTwo.currentScore;
        loadPlayerName();
        loadScores();
        BloodfistTwo.display.setCurrent(this);
        BloodfistTwo.display.callSerially(this);
        lastKeyTime = System.currentTimeMillis();
        entryDone = false;
        exiting = false;
    }

    /**
     * After one second with no key, the slot after the cursor switches every 500 ms between
     * currentChar and a space, e.g. 1200 ms gives 1200/500=2, an even step, so a space, and 1600
     * ms gives 3, so the character.
     */
    public final void run() {
        if(!exiting) {
            BloodfistTwo.display.callSerially(this);
            if(cursor < BloodfistTwo.playerName.length() - 1 && !entryDone) {
                now = System.currentTimeMillis();
                // A non-space character already in the slot becomes currentChar, so the blink
                // keeps it rather than erasing it.
                typedChar = BloodfistTwo.playerName.charAt(cursor + 1);
                if(typedChar != ' ')
                    currentChar = typedChar;
                if(now - lastKeyTime > 1000L)
                    if((now - lastKeyTime) / 500L % 2L == 1L)
                        BloodfistTwo.playerName.setCharAt(cursor + 1, currentChar);
                    else
                        BloodfistTwo.playerName.setCharAt(cursor + 1, ' ');
            }
            repaint();
        }
    }

    public final void leave() { }

    public final String getName() { return "Score"; }

    public final void persist() { saveScores(); }

    /**
     * Expects at least 16 characters, with the name in 0 to 9 and the score in 10 to 15; a score
     * that is not a number throws NumberFormatException, which loadScores catches.
     */
    public final HighScore parseRecord(String s) {
        HighScore highscore = new HighScore();
        highscore.name = s.substring(0, 10).trim();
        highscore.score = Integer.valueOf(s.substring(10, 16).trim()).intValue();
        return highscore;
    }

    /**
     * The player's row, marked with > and <, goes before the first stored entry whose score it
     * meets or beats. At most six rows are shown. For example, with entries 900 and 500 and a
     * score of 700, rank 1 is 900, rank 2 is the player and rank 3 is 500.
     */
    protected final void paint(Graphics g) {
        if(exiting)
            return;
        String row;
        int rank = 1;
        boolean scoreShown = false;
        int line = 4;
        g.setClip(0, 0, 176, 208);
        g.drawImage(introImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(255, 255, 255);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString("Your score: " + BloodfistTwo.padNumber(BloodfistTwo.currentScore), 2, 18, Graphics.TOP | Graphics.LEFT);
        g.drawString("Highscore: ", 2, 54, Graphics.TOP | Graphics.LEFT);
        if(entries.size() == 0) {
            g.drawString(rank + "   >" + BloodfistTwo.padNumber(score) + "<   " + BloodfistTwo.playerName, 2, line * 18 + 2, Graphics.TOP | Graphics.LEFT);
            line++;
        } else {
            int entry = 0;
            for(; rank < 7 && entry < entries.size(); rank++) {
                HighScore highscore = (HighScore)entries.elementAt(entry);
                if(!scoreShown && score >= highscore.score) {
                    row = rank + "   >" + BloodfistTwo.padNumber(score) + "<   " + BloodfistTwo.playerName;
                    scoreShown = true;
                } else {
                    entry++;
                    row = rank + "    " + BloodfistTwo.padNumber(highscore.score) + "    " + highscore.name;
                }
                g.drawString(row, 2, line * 18 + 2, Graphics.TOP | Graphics.LEFT);
                line++;
            }

            // A score lower than every shown entry is placed after them if a row is left.
            if(rank < 7 && !scoreShown) {
                g.drawString(rank + "   >" + BloodfistTwo.padNumber(score) + "<   " + BloodfistTwo.playerName, 2, line * 18 + 2, Graphics.TOP | Graphics.LEFT);
                line++;
            }
        }
        // rank reaches 7 only when all six rows were used.
        if(rank == 7)
            g.drawString("...", 2, line * 18 + 1, Graphics.TOP | Graphics.LEFT);
        g.drawString("[A]gain", 5, 200, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("[Q]uit", 171, 200, Graphics.RIGHT | Graphics.BOTTOM);
    }

    protected final void keyPressed(int i) {
        if(exiting)
            return;
        // -7 is the key labelled [Q]uit and -6 the key labelled [A]gain. Before saving, the
        // current character is written into the blinking slot, so a space from the blink phase is
        // not saved.
        if(i == -7) {
            if(!entryDone && cursor < BloodfistTwo.playerName.length() - 1)
                BloodfistTwo.playerName.setCharAt(cursor + 1, currentChar);
            persist();
            savePlayerName();
            exiting = true;
            introImage = null;
            BloodfistTwo.instance.notifyDestroyed();
        } else if(i == -6) {
            if(!entryDone && cursor < BloodfistTwo.playerName.length() - 1)
                BloodfistTwo.playerName.setCharAt(cursor + 1, currentChar);
            persist();
            savePlayerName();
            introImage = null;
            ((Level)BloodfistTwo.stateMachine.getState("Level1")).loadLevel(1);
            exiting = true;
            BloodfistTwo.stateMachine.setState("Level1");
        }
        // Once Select has ended entry, keys other than the two above change nothing.
        if(entryDone)
            return;
        // The first editing key blanks the whole name buffer once.
        if(clearPending) {
            for(int j = 0; j < BloodfistTwo.playerName.length(); j++)
                BloodfistTwo.playerName.setCharAt(j, ' ');
            clearPending = false;
        }
        // -3 moves the cursor back and -4 moves it forward, first writing currentChar into the
        // blinking slot. lastKey is reset, so the next digit starts a new character instead of
        // cycling the old one.
        if(i == -3 && cursor > -1) {
            if(cursor < BloodfistTwo.playerName.length() - 1)
                BloodfistTwo.playerName.setCharAt(cursor + 1, currentChar);
            cursor--;
            currentChar = ' ';
            lastKey = -2323;
        } else if(i == -4 && cursor < BloodfistTwo.playerName.length() - 1) {
            BloodfistTwo.playerName.setCharAt(cursor + 1, currentChar);
            cursor++;
            currentChar = ' ';
            lastKey = -2323;
        } else if(i >= KEY_NUM0 && i <= KEY_NUM9) {
            now = System.currentTimeMillis();
            if(i == lastKey && now - lastKeyTime <= 750L)
                repeatCount++;
            else {
                lastKey = i;
                repeatCount = 0;
                // The cursor stops at 10, the last slot of the 11-character name, so further new
                // keys overwrite that slot.
                if(cursor < 10) {
                    cursor++;
                    currentChar = ' ';
                }
            }
            BloodfistTwo.playerName.setCharAt(cursor, keypadLetters[i - KEY_NUM0].charAt(repeatCount % keypadLetters[i - KEY_NUM0].length()));
        } else if(i == -5) {
            entryDone = true;
            if(cursor < BloodfistTwo.playerName.length() - 1)
                BloodfistTwo.playerName.setCharAt(cursor + 1, currentChar);
        }
        // now is the latest time from run or a digit key, so every key press restarts the
        // one-second blink delay.
        lastKeyTime = now;
    }

    public HighScoreScreen() {
        entries = null;
        score = 0;
        lastKey = -2323;
        repeatCount = 0;
        cursor = -1;
        pendingScore = new HighScore();
        currentChar = ' ';
        entryDone = false;
        exiting = false;
        clearPending = true;
        initEntries();
    }

    /**
     * Reads records 1 to 22, keeps only 16-byte ones and sorts them in through insertScore; if the
     * store is missing, the table stays empty. It returns true in every case.
     */
    public final boolean loadScores() {
        entries.removeAllElements();
        try {
            RecordStore recordstore = RecordStore.openRecordStore("BTwoHighScores", false);
            for(int i = 1; i <= recordstore.getNumRecords() && i < 23; i++) {
                byte record[] = recordstore.getRecord(i);
                if(record.length == 16)
                    try {
                        insertScore(parseRecord(new String(record)));
                    }
                    catch(Exception exception) { }
            }

            recordstore.closeRecordStore();
        }
        catch(RecordStoreException recordstoreexception) { }
        return true;
    }

    /**
     * The store is deleted and written again in full from entries, with at most 23 records of 16
     * bytes each. The player's score joins the table only if it is above zero.
     */
    public final boolean saveScores() {
        try {
            RecordStore.deleteRecordStore("BTwoHighScores");
        }
        catch(RecordStoreException recordstoreexception) { }
        if(score > 0) {
            // The name has 11 characters, but HighScore.toString keeps at most 10 after trimming.
            pendingScore.name = BloodfistTwo.playerName.toString();
            pendingScore.score = score;
            insertScore(pendingScore);
        }
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore("BTwoHighScores", true);
            for(int i = 0; i < entries.size() && i < 23; i++) {
                HighScore highscore = (HighScore)entries.elementAt(i);
                recordstore.addRecord(highscore.toString().getBytes(), 0, 16);
            }

            recordstore.closeRecordStore();
        }
        catch(RecordStoreException recordstoreexception1) {
            try { if(recordstore != null) recordstore.closeRecordStore(); } catch(RecordStoreException e) { }
        }
        return true;
    }

    public final boolean loadPlayerName() {
        try {
            RecordStore recordstore = RecordStore.openRecordStore("BTwoPlayerName", false);
            BloodfistTwo.playerName = new StringBuffer(new String(recordstore.getRecord(1)));
            recordstore.closeRecordStore();
        }
        catch(RecordStoreException recordstoreexception) {
            BloodfistTwo.playerName = new StringBuffer("DEFAULT    ");
        }
        BloodfistTwo.playerName.setLength(11);
        return true;
    }

    /**
     * The store is deleted and recreated, so it holds one record with the current name.
     */
    public final boolean savePlayerName() {
        try {
            RecordStore.deleteRecordStore("BTwoPlayerName");
        }
        catch(RecordStoreException recordstoreexception) { }
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore("BTwoPlayerName", true);
            recordstore.addRecord(BloodfistTwo.playerName.toString().getBytes(), 0, BloodfistTwo.playerName.length());
            recordstore.closeRecordStore();
        }
        catch(RecordStoreException recordstoreexception1) {
            try { if(recordstore != null) recordstore.closeRecordStore(); } catch(RecordStoreException e) { }
        }
        return true;
    }

    /**
     * Inserts before the first entry the new score meets or beats, so a tie puts the new entry
     * first, e.g. inserting 500 into [900, 500] returns 1. If no place is found among the first
     * 23, the entry is appended.
     */
    private final int insertScore(HighScore highscore) {
        int i;
        for(i = 0; i < entries.size() && i < 23; i++) {
            HighScore entry = (HighScore)entries.elementAt(i);
            if(highscore.score >= entry.score) {
                entries.insertElementAt(highscore, i);
                return i;
            }
        }

        entries.addElement(highscore);
        return i;
    }

    private long now;
    private long lastKeyTime;
    /**
     * Letters for each digit key, indexed by digit and cycled on repeated presses.
     */
    private static final String keypadLetters[] = {
        " 0", ".,?!1@", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"
    };
    private Image introImage;
    Vector entries;
    int score;
    int lastKey;
    int repeatCount;
    /**
     * cursor is the index of the last typed character, -1 before the first; the slot after it
     * blinks.
     */
    int cursor;
    HighScore pendingScore;
    private char currentChar;
    private char typedChar;
    /**
     * entryDone is set by Select; exiting stops run and paint once a soft key has been handled.
     */
    private boolean entryDone;
    private boolean exiting;
    private boolean clearPending;
}
