/*
 * Checks how BloodfistTwo reads stream.dat: after start its offset index holds 3 * 6 entries, and
 * named resources come back as byte arrays, one equal to level 1's first map layer. Small
 * in-memory streams then test entries of one to three dimensions, a four-dimensional header that
 * gives null, and a stream that ends early.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** Job 10: stream.dat is indexed once and its entries of one to three dimensions are read. */
public class DataFileTest extends Phone {
    @Test
    public void levelsAreReadFromStreamDat() {
        start();
        assertEquals(3 * 6, BloodfistTwo.resourceOffsets.size());
        Level level = (Level) BloodfistTwo.stateMachine.getState("Level1");
        byte[][] back = (byte[][]) BloodfistTwo.loadResource("level1back");
        assertArrayEquals(back, level.mapData[0]);
        assertEquals(70, back[0].length);
        byte[][] enemies = (byte[][]) BloodfistTwo.loadResource("level3badguys");
        assertEquals(4, enemies.length);
        assertEquals(8, enemies[0].length);
        assertEquals(2, enemies[0][2]);
    }

    @Test
    public void entriesOfOneToThreeDimensions() {
        // In these cases each entry starts with a two-byte dimension count, then a two-byte size
        // for each dimension, then the bytes: 0,1 then 0,3 then 1,2,3 gives a three-byte array.
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) read(0, 1, 0, 3, 1, 2, 3));
        assertArrayEquals(new byte[][] {{1, 2, 3}, {4, 5, 6}}, (byte[][]) read(0, 2, 0, 2, 0, 3, 1, 2, 3, 4, 5, 6));
        assertArrayEquals(new byte[][][] {{{1, 2}}, {{3, 4}}}, (byte[][][]) read(0, 3, 0, 2, 0, 1, 0, 2, 1, 2, 3, 4));
        assertNull(read(0, 4, 0, 1, 0, 1, 0, 1, 0, 1, 9));
    }

    @Test
    public void aStreamCutShortThrows() {
        try {
            // The header asks for 2 rows of 3 bytes, but only 4 bytes follow.
            read(0, 2, 0, 2, 0, 3, 1, 2, 3, 4);
            fail();
        } catch (RuntimeException e) {
            assertEquals("BloodfistTwo::load1d() : Read past stream end, position:1", e.getMessage());
        }
    }

    /**
     * Narrows each int to one byte and hands the stream to readResource.
     */
    static Object read(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            data[i] = (byte) bytes[i];
        return BloodfistTwo.readResource(new ByteArrayInputStream(data));
    }
}
