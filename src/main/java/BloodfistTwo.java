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
 * Puts this MIDlet and its Display in static fields so the screens can reach them.
 */
public class BloodfistTwo extends MIDlet { public BloodfistTwo() { instance = this;
        display = Display.getDisplay(this);
    }
    /**
     * Builds resourceOffsets from stream.dat, then creates the seven MIDI players; must run before
     * loadResource.
     */
    public static final void loadResources() {
        try {
            resourceClass = Class.forName("BloodfistTwo");
            InputStream stream = resourceClass.getResourceAsStream("stream.dat");
            // Each entry is a zero-terminated name followed by its dimensions and data; remember where each entry starts
            int i = 0;
            String s = "";
            do {
                int j = stream.read();
                i++;
                // End of file is accepted only between entries; a partly read name throws.
                if(j == -1) {
                    if(s.length() > 0)
                        throw new RuntimeException("BloodfistTwo::init() : Illegal Stream!");
                    break;
                }
                char c = (char)(j & 0xff);
                // A zero byte ends a name; a zero with no name before it ends the index.
                if(c == 0) {
                    if(s.length() == 0)
                        break;
                    int ai[] = readDimensions(stream);
                    int l = 1;
                    for(int k = 0; k < ai.length; k++)
                        l *= ai[k];

                    // The stored offset is the byte after the terminator, where the dimension
                    // header starts, e.g. name "map" at 0 with dims 10x20 gives offset 4, a 6-byte
                    // header, 200 data bytes, and the next entry at 210.
                    int i1 = i + (ai.length + 1) * 2;
                    // A repeated name overwrites the earlier offset.
                    resourceOffsets.put(s, new Integer(i1 - (ai.length + 1) * 2));
                    s = "";
                    i = i1 + l;
                    skipFully(stream, l);
                } else {
                    s = (new StringBuffer()).append(s).append(c).toString();
                }
            } while(true);
            stream.close();
        }
        catch(IOException ioexception) {
            throw new IllegalArgumentException("BloodfistTwo::static() : Cannot load 'stream.dat'");
        }
        catch(ClassNotFoundException classnotfoundexception) {
            throw new RuntimeException("BloodfistTwo::static() : Cannot get Classloader");
        }
        // Players come from /mm_s_0.mid to /mm_s_6.mid; any failure ends the loop silently and
        // leaves later slots null.
        try {
            for(int j = 0; j < players.length; j++) {
                String s1 = (new StringBuffer()).append("/mm_s_").append(j).append(".mid").toString();
                java.io.InputStream inputstream = resourceClass.getResourceAsStream(s1);
                players[j] = Manager.createPlayer(inputstream, "audio/midi");
                players[j].stop();
            }

        }
        catch(Exception exception) { }
    }

    /**
     * Zero-pads a non-negative number to at least five digits, e.g. 42 gives "00042", while 123456
     * stays as it is.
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
        return (new StringBuffer()).append(s).append(String.valueOf(i)).toString();
    }

    /**
     * Track -1 silences. 400 is Player.STARTED, so a track already playing is not restarted. j
     * goes to setLoopCount, where -1 loops forever. With sound off nothing changes, not even
     * currentTrack. A track whose player failed to load plays nothing.
     */
    public static final synchronized void playTrack(int i, int j) {
        if(soundOn) {
            if(i != currentTrack && currentTrack != -1)
                try {
                    players[currentTrack].stop();
                }
                catch(Exception exception) { }
            if(i != -1 && players[i] != null && (players[i].getState() != 400 || i != currentTrack))
                try {
                    players[i].setLoopCount(j);
                    players[i].start();
                }
                catch(Exception exception1) { }
            currentTrack = i;
        }
    }

    /**
     * Opens a fresh stream per call and skips to the entry's dimension header; the name must have
     * been indexed by loadResources.
     */
    public static final Object loadResource(String s) {
        Object obj = null;
        try {
            InputStream stream = resourceClass.getResourceAsStream("stream.dat");
            skipFully(stream, ((Integer)resourceOffsets.get(s)).intValue());
            obj = readResource(stream);
            stream.close();
        }
        catch(IOException ioexception) {
            throw new RuntimeException((new StringBuffer()).append("Cannot load ").append(s).toString());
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
     * Reads a big-endian 16-bit count, then one 16-bit size per dimension, e.g. 00 02 00 0A 00 14
     * gives {10, 20}. Any error is rethrown unchecked.
     */
    private static int[] readDimensions(InputStream stream) {
        try {
            int ai[] = null;
            int i = 0;
            i = stream.read() * 256 + stream.read();
            ai = new int[i];
            for(int j = 0; j < i; j++)
                ai[j] = stream.read() * 256 + stream.read();

            return ai;
        }
        catch(Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    private static byte[] readArray1d(int ai[], InputStream stream) {
        try {
            byte abyte0[] = null;
            int i = ai[ai.length - 1];
            abyte0 = new byte[i];
            int k;
            // read may return fewer bytes than asked for, so keep reading until the last dimension
            // is filled.
            for(int j = 0; j < i; j += k) {
                k = stream.read(abyte0, j, i - j);
                if(k == -1)
                    throw new RuntimeException((new StringBuffer()).append("BloodfistTwo::load1d() : Read past stream end, position:").append(j).toString());
            }

            return abyte0;
        }
        catch(Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * The row count comes from the second-last dimension; each row has the full last-dimension
     * length.
     */
    private static byte[][] readArray2d(int ai[], InputStream stream) {
        byte abyte0[][] = null;
        int i = ai[ai.length - 2];
        abyte0 = new byte[i][];
        for(int j = 0; j < i; j++)
            abyte0[j] = readArray1d(ai, stream);

        return abyte0;
    }

    private static byte[][][] readArray3d(int ai[], InputStream stream) {
        byte abyte0[][][] = null;
        int i = ai[ai.length - 3];
        abyte0 = new byte[i][][];
        for(int j = 0; j < i; j++)
            abyte0[j] = readArray2d(ai, stream);

        return abyte0;
    }

    /**
     * Only one to three dimensions are decoded; any other count returns null and leaves the data
     * unread.
     */
    public static final Object readResource(InputStream stream) {
        Object obj = null;
        int ai[] = null;
        ai = readDimensions(stream);
        if(ai.length == 1)
            obj = readArray1d(ai, stream);
        if(ai.length == 2)
            obj = readArray2d(ai, stream);
        if(ai.length == 3)
            obj = readArray3d(ai, stream);
        return obj;
    }

    static final Image loadImage(String s) {
        // Makes the name an absolute path inside the jar.
        if(!s.startsWith("/"))
            s = (new StringBuffer()).append("/").append(s).toString();
        Image image = null;
        try {
            image = Image.createImage(s);
        }
        catch(IOException ioexception) {
            throw new RuntimeException((new StringBuffer()).append("Cannot load image ").append(s).toString());
        }
        return image;
    }

    /**
     * Tiles are 32x32 and numbered across all images in order, row by row within each image.
     */
    public final void loadTiles(String as[]) {
        int i = 0;
        tileImages = new Image[as.length];
        for(int j = 0; j < as.length; j++) {
            Image image = loadImage((new StringBuffer()).append("/").append(as[j]).toString());
            tileImages[j] = image;
            if(tileImages[j].getWidth() < 1 || tileImages[j].getHeight() < 1)
                throw new IllegalArgumentException((new StringBuffer()).append("Image width of image ").append(as[j]).append(" has zero dimension").toString());
            if(tileImages[j].getWidth() % 32 != 0)
                throw new IllegalArgumentException((new StringBuffer()).append("Image width (").append(tileImages[j].getWidth()).append(") of image ").append(as[j]).append(" not a multiple of tile width").toString());
            if(tileImages[j].getHeight() % 32 != 0)
                throw new IllegalArgumentException((new StringBuffer()).append("Image height of image ").append(as[j]).append(" not a multiple of tile height").toString());
            int k = tileImages[j].getWidth() / 32;
            int l = tileImages[j].getHeight() / 32;
            i += k * l;
        }

        // E.g. a 64x32 image then a 32x64 image give tiles 0-1 from image 0 at x 0 and 32, and
        // tiles 2-3 from image 1 at y 0 and 32.
        tileOffsetX = new int[i];
        tileOffsetY = new int[i];
        tileImageIndex = new byte[i];
        int i1 = 0;
        byte byte0 = 0;
        for(int k1 = 0; k1 < i; k1++) {
            int i2 = tileImages[byte0].getWidth() / 32;
            int j2 = tileImages[byte0].getHeight() / 32;
            tileImageIndex[k1] = byte0;
            tileOffsetX[k1] = (i1 % i2) * 32;
            tileOffsetY[k1] = (i1 / i2) * 32;
            i1++;
            // When this image's tiles are used up, move on to the next image.
            if(i1 >= i2 * j2) {
                byte0++;
                i1 = 0;
            }
        }

    }

    /**
     * The map is indexed [layer][row][col]; only layer 0 is drawn.
     */
    public final void setMap(byte abyte0[][][], int i) {
        layerCount = 1;
        mapLayers = abyte0;
        mapRows = mapLayers[0].length;
        mapCols = abyte0[0][0].length;
    }

    /**
     * i and j are the pixel scroll and the visible area is 176x208; only tiles overlapping it are
     * drawn, clamped to the map.
     */
    public final void paintMap(Graphics g, int i, int j) {
        int k = i / 32;
        int l = (j + 0) / 32;
        if(k < 0)
            k = 0;
        if(l < 0)
            l = 0;
        // Exclusive end column, e.g. i=40 draws columns 1 to 6, the first at x=-8.
        int i1 = (i + 176) / 32 + 1;
        int j1 = (j + 0 + 208) / 32 + 1;
        if((j + 0 + 208) % 32 > 0)
            j1++;
        if(i1 > mapCols)
            i1 = mapCols;
        if(j1 > mapRows)
            j1 = mapRows;
        int k1 = l * 32 - j + 0;
        for(int l1 = l; l1 < j1; l1++) {
            int i2 = k * 32 - i;
            for(int j2 = k; j2 < i1; j2++) {
                // The clip limits drawing to one cell; the whole sheet is drawn shifted so the
                // wanted tile lands in that cell.
                g.setClip(i2, k1, 32, 32);
                for(int k2 = 0; k2 < layerCount; k2++) {
                    // Only the low six bits select a tile, giving values 0-63; higher bits are
                    // ignored here.
                    int l2 = mapLayers[k2][l1][j2] & 0x3f;
                    g.drawImage(tileImages[tileImageIndex[l2]], i2 - tileOffsetX[l2], k1 - tileOffsetY[l2], 0);
                }

                i2 += 32;
            }

            k1 += 32;
        }

    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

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
    public static StringBuffer playerName = new StringBuffer("InitBuffer");
    public static StateMachine stateMachine;
    public static int difficulty;
    public static int lives;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int levelState;
    public static int startState;
    public static long levelStartTime;
    Image tileImages[];
    int layerCount;
    int mapCols;
    int mapRows;
    int tileOffsetX[];
    int tileOffsetY[];
    byte tileImageIndex[];
    byte mapLayers[][][];

    static { System.gc(); } 
	protected final void startApp() { new MenuScreen().start(); }

    protected final void pauseApp() { }

    /**
     * Clears the display before reporting destruction.
     */
    protected final void destroyApp(boolean flag) {
        BloodfistTwo.display.setCurrent(null);
        notifyDestroyed();
    }
}
