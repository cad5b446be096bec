/*
 * Indexes a packed resource file, loads byte arrays from it, plays MIDI tracks and draws a tile
 * map for the MIDlet. loadResources must run first: it sets resourceClass and fills
 * resourceOffsets with each entry's position in stream.dat, and loadResource then reopens the
 * file, skips to that position and parses the entry. loadTiles cuts the images into 32-pixel tiles
 * and setMap stores a byte map; paintMap needs both. Most state sits in static fields that the
 * other screens read and write, such as display, instance, playerName and currentScore.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The constructor stores the MIDlet and its Display in static fields, where other screens find
 * them, e.g. HighScoreScreen uses display and instance.notifyDestroyed().
 */
public class BloodfistTwo extends MIDlet { public BloodfistTwo() { instance = this;
        display = Display.getDisplay(this);
    }
    /**
     * Makes two passes: first it indexes every named entry of stream.dat, then it creates one MIDI
     * player for each slot of players.
     */
    public static final void loadResources() {
        try {
            // The Class object is only needed for getResourceAsStream; the relative name
            // "stream.dat" resolves against this class's package.
            resourceClass = Class.forName("BloodfistTwo");
            InputStream stream = resourceClass.getResourceAsStream("stream.dat");
            // Each entry is a zero-terminated name followed by its dimensions and data; remember where each entry starts
            int position = 0;
            String name = "";
            do {
                int b = stream.read();
                // position counts every byte consumed, the zero terminator included, so after the
                // terminator it points at the entry's dimension header.
                position++;
                // The end of the stream is normal between entries, but inside a partly read name
                // it means the file is cut short.
                if(b == -1) {
                    if(name.length() > 0)
                        throw new RuntimeException("BloodfistTwo::init() : Illegal Stream!");
                    break;
                }
                char c = (char)(b & 0xff);
                if(c == 0) {
                    // A zero with no name before it, such as two zeros in a row, also ends the
                    // index.
                    if(name.length() == 0)
                        break;
                    int dims[] = readDimensions(stream);
                    int size = 1;
                    for(int k = 0; k < dims.length; k++)
                        size *= dims[k];

                    // The stored offset is the byte after the terminator, where the dimension
                    // header starts, e.g. name "map" at 0 with dims 10x20 gives offset 4, a 6-byte
                    // header, 200 data bytes, and the next entry at 210.
                    // A repeated name overwrites the earlier offset.
                    resourceOffsets.put(name, new Integer(position));
                    name = "";
                    // The header is a two-byte count plus two bytes per dimension, then size data
                    // bytes follow.
                    position += (dims.length + 1) * 2 + size;
                    skipFully(stream, size);
                } else {
                    // Each byte becomes one char of the name, so names are single-byte text.
                    name += c;
                }
            } while(true);
            stream.close();
        }
        catch(IOException ioexception) {
            // The IOException becomes an unchecked exception, so callers of loadResources declare
            // nothing.
            throw new IllegalArgumentException("BloodfistTwo::static() : Cannot load 'stream.dat'");
        }
        catch(ClassNotFoundException classnotfoundexception) {
            throw new RuntimeException("BloodfistTwo::static() : Cannot get Classloader");
        }
        try {
            // Tracks come from /mm_s_0.mid to /mm_s_6.mid; the catch surrounds the whole loop, so
            // the first failure leaves that slot and all later slots null, and playTrack skips
            // null players.
            for(int track = 0; track < players.length; track++) {
                InputStream midi = resourceClass.getResourceAsStream("/mm_s_" + track + ".mid");
                players[track] = Manager.createPlayer(midi, "audio/midi");
                players[track].stop();
            }

        }
        catch(Exception exception) { }
    }

    /**
     * Left-pads with zeros to five digits, e.g. 42 gives "00042" and 12345 stays "12345"; longer
     * numbers are not cut, and -5 gives "0000-5".
     */
    static final String padNumber(int i) {
        String s;
        if(i < 10)
            s = "0000";
        else
        if(i < 100)
            s = "000";
        else
        if(i < 1000)
            s = "00";
        else
        if(i < 10000)
            s = "0";
        else
            s = "";
        return s + i;
    }

    /**
     * Track -1 silences. A track already playing is not restarted. loopCount goes to
     * setLoopCount, where -1 loops forever. With sound off nothing changes, not even
     * currentTrack. A track whose player failed to load plays nothing.
     */
    public static final synchronized void playTrack(int track, int loopCount) {
        if(soundOn) {
            // The old player is stopped only when switching to a different track or to -1.
            if(track != currentTrack && currentTrack != -1)
                try {
                    players[currentTrack].stop();
                }
                catch(Exception exception) { }
            // A repeated call for the current track starts it again only if its player is no
            // longer STARTED, e.g. after its loops ran out.
            if(track != -1 && players[track] != null && (players[track].getState() != Player.STARTED || track != currentTrack))
                try {
                    players[track].setLoopCount(loopCount);
                    players[track].start();
                }
                catch(Exception exception1) { }
            // currentTrack is updated even if starting the player threw.
            currentTrack = track;
        }
    }

    /**
     * Each call opens a new stream and skips to the stored offset, which is the dimension header.
     * The result is byte[], byte[][] or byte[][][] according to the entry's dimension count. A
     * name missing from resourceOffsets makes get return null and intValue throw
     * NullPointerException.
     */
    public static final Object loadResource(String name) {
        Object obj = null;
        try {
            InputStream stream = resourceClass.getResourceAsStream("stream.dat");
            skipFully(stream, ((Integer)resourceOffsets.get(name)).intValue());
            obj = readResource(stream);
            stream.close();
        }
        catch(IOException ioexception) {
            throw new RuntimeException("Cannot load " + name);
        }
        return obj;
    }

    /**
     * skip may skip fewer bytes than asked for, so keep on; where it skips none, a byte is read,
     * and the end of the stream stops it.
     */
    private static void skipFully(InputStream stream, long n) throws IOException {
        while(n > 0) {
            long k = stream.skip(n);
            if(k > 0)
                n -= k;
            else if(stream.read() == -1)
                return;
            else
                n--;
        }
    }

    /**
     * Reads big-endian 16-bit values: first the count, then that many dimensions, e.g. bytes 00 02
     * 00 0A 00 14 give {10, 20}.
     */
    private static int[] readDimensions(InputStream stream) {
        try {
            int count = stream.read() * 256 + stream.read();
            int dims[] = new int[count];
            for(int j = 0; j < count; j++)
                dims[j] = stream.read() * 256 + stream.read();

            return dims;
        }
        catch(Throwable throwable) {
            // sneakyThrow lets an IOException leave a method that declares no checked exceptions.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * The row length is always the last dimension; read may return fewer bytes than asked for, so
     * it loops until the row is full.
     */
    private static byte[] readArray1d(int dims[], InputStream stream) {
        try {
            int length = dims[dims.length - 1];
            byte array[] = new byte[length];
            int k;
            for(int j = 0; j < length; j += k) {
                k = stream.read(array, j, length - j);
                if(k == -1)
                    throw new RuntimeException("BloodfistTwo::load1d() : Read past stream end, position:" + j);
            }

            return array;
        }
        catch(Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Rows are stored one after another, each with the length of the last dimension, so dims {3,
     * 4} reads 3 rows of 4 bytes.
     */
    private static byte[][] readArray2d(int dims[], InputStream stream) {
        int rows = dims[dims.length - 2];
        byte array[][] = new byte[rows][];
        for(int j = 0; j < rows; j++)
            array[j] = readArray1d(dims, stream);

        return array;
    }

    /**
     * The data is in row-major order, e.g. dims {2, 3, 4} reads 2 planes of 3 rows of 4 bytes, 24
     * bytes in all.
     */
    private static byte[][][] readArray3d(int dims[], InputStream stream) {
        int planes = dims[dims.length - 3];
        byte array[][][] = new byte[planes][][];
        for(int j = 0; j < planes; j++)
            array[j] = readArray2d(dims, stream);

        return array;
    }

    /**
     * Entries with 0 or more than 3 dimensions return null and leave their data unread.
     */
    public static final Object readResource(InputStream stream) {
        Object obj = null;
        int dims[] = readDimensions(stream);
        if(dims.length == 1)
            obj = readArray1d(dims, stream);
        if(dims.length == 2)
            obj = readArray2d(dims, stream);
        if(dims.length == 3)
            obj = readArray3d(dims, stream);
        return obj;
    }

    static final Image loadImage(String name) {
        // Image.createImage takes a path from the resource root, so a leading slash is added when
        // it is missing.
        if(!name.startsWith("/"))
            name = "/" + name;
        Image image = null;
        try {
            image = Image.createImage(name);
        }
        catch(IOException ioexception) {
            throw new RuntimeException("Cannot load image " + name);
        }
        return image;
    }

    /**
     * Every image must be a whole multiple of 32 pixels in each direction. Tiles are numbered
     * across all images in order, row by row within each image. For example, a 64x32 image
     * followed by a 32x64 image gives tiles 0 and 1 at x 0 and 32 of the first image, then tiles 2
     * and 3 at y 0 and 32 of the second.
     */
    public final void loadTiles(String names[]) {
        int tileCount = 0;
        tileImages = new Image[names.length];
        for(int j = 0; j < names.length; j++) {
            tileImages[j] = loadImage("/" + names[j]);
            if(tileImages[j].getWidth() < 1 || tileImages[j].getHeight() < 1)
                throw new IllegalArgumentException("Image width of image " + names[j] + " has zero dimension");
            if(tileImages[j].getWidth() % 32 != 0)
                throw new IllegalArgumentException("Image width (" + tileImages[j].getWidth() + ") of image " + names[j] + " not a multiple of tile width");
            if(tileImages[j].getHeight() % 32 != 0)
                throw new IllegalArgumentException("Image height of image " + names[j] + " not a multiple of tile height");
            int columns = tileImages[j].getWidth() / 32;
            int rows = tileImages[j].getHeight() / 32;
            tileCount += columns * rows;
        }

        tileOffsetX = new int[tileCount];
        tileOffsetY = new int[tileCount];
        tileImageIndex = new byte[tileCount];
        int tileInImage = 0;
        byte image = 0;
        // image moves to the next picture once all of the current picture's tiles are numbered;
        // tileCount is the sum, so the loop ends just as the last image runs out.
        for(int tile = 0; tile < tileCount; tile++) {
            int columns = tileImages[image].getWidth() / 32;
            int rows = tileImages[image].getHeight() / 32;
            tileImageIndex[tile] = image;
            tileOffsetX[tile] = (tileInImage % columns) * 32;
            tileOffsetY[tile] = (tileInImage / columns) * 32;
            tileInImage++;
            if(tileInImage >= columns * rows) {
                image++;
                tileInImage = 0;
            }
        }

    }

    /**
     * The map is indexed [layer][row][col]. layerCount is fixed at 1, so paintMap draws only
     * map[0]. The row count is taken from the first layer and the column count from its first row.
     */
    public final void setMap(byte map[][][], int level) {
        layerCount = 1;
        mapLayers = map;
        mapRows = mapLayers[0].length;
        mapCols = map[0][0].length;
    }

    /**
     * scrollX and scrollY are the pixel scroll and the visible area is 176x208; only tiles
     * overlapping it are drawn, clamped to the map.
     */
    public final void paintMap(Graphics g, int scrollX, int scrollY) {
        int firstCol = scrollX / 32;
        int firstRow = scrollY / 32;
        // A negative scroll is clamped so that drawing starts at the map edge.
        if(firstCol < 0)
            firstCol = 0;
        if(firstRow < 0)
            firstRow = 0;
        // Exclusive end column, e.g. scrollX=40 draws columns 1 to 6, the first at x=-8.
        int endCol = (scrollX + 176) / 32 + 1;
        int endRow = (scrollY + 208) / 32 + 1;
        // A partly visible last row adds one more row, e.g. scrollY=40 gives (248/32)+1=8, and
        // 248%32=24 raises it to 9, so rows 1 to 8 are drawn.
        if((scrollY + 208) % 32 > 0)
            endRow++;
        if(endCol > mapCols)
            endCol = mapCols;
        if(endRow > mapRows)
            endRow = mapRows;
        int y = firstRow * 32 - scrollY;
        for(int row = firstRow; row < endRow; row++) {
            int x = firstCol * 32 - scrollX;
            for(int col = firstCol; col < endCol; col++) {
                // The clip is one cell, so drawing the whole tile image shows only the wanted
                // tile.
                g.setClip(x, y, 32, 32);
                for(int layer = 0; layer < layerCount; layer++) {
                    // Only the low six bits pick the tile, so a cell can name tiles 0 to 63.
                    int tile = mapLayers[layer][row][col] & 0x3f;
                    // The image is shifted back by the tile's offset, so that tile lands at x, y.
                    g.drawImage(tileImages[tileImageIndex[tile]], x - tileOffsetX[tile], y - tileOffsetY[tile], 0);
                }

                x += 32;
            }

            y += 32;
        }

    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Maps each entry name to an Integer, the byte offset of its dimension header in stream.dat.
     */
    public static Hashtable resourceOffsets = new Hashtable();
    public static Class resourceClass;
    public static boolean soundOn = true;
    public static int currentTrack = -1;
    private static Player players[] = new Player[7];
    public static int resumeCount = 0;
    public static int pauseDepth = 0;
    public static long lastUpdate = 0L;
    public static long pauseStart = 0L;
    public static long pauseTotal = 0L;
    public static int trackStep = 0;
    public static byte resetFlag = 0;
    public static int currentScore = 0;
    public static String pendingName = null;
    public static BloodfistTwo instance;
    public static Display display;
    /**
     * Holds the name edited on the high score screen; loadPlayerName fixes its length at 11.
     */
    public static StringBuffer playerName = new StringBuffer("InitBuffer");
    public static StateMachine stateMachine;
    public static int difficulty;
    public static int lives;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int levelState;
    public static int startState;
    public static long levelStartTime;
    /**
     * tileImages holds the tile images; tileOffsetX, tileOffsetY and tileImageIndex are parallel
     * arrays indexed by tile number.
     */
    Image tileImages[];
    int layerCount;
    int mapCols;
    int mapRows;
    int tileOffsetX[];
    int tileOffsetY[];
    byte tileImageIndex[];
    byte mapLayers[][][];

    static { System.gc(); } 
	/**
	 * Each call, including a restart after pauseApp, creates and starts a new MenuScreen.
	 */
	protected final void startApp() { new MenuScreen().start(); }

    protected final void pauseApp() { }

    protected final void destroyApp(boolean flag) {
        // The current Displayable is cleared before the MIDlet reports itself destroyed.
        BloodfistTwo.display.setCurrent(null);
        notifyDestroyed();
    }
}
