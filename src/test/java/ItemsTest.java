/*
 * Sets health to 80 and walks right until playerX passes 11500, then checks that every item was
 * taken: 2 lives, health 100, 3 knives, 3 stars, and the summed score.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 5: walking over the medipac, life, knife and star collects them. */
public class ItemsTest extends Phone {
    @Test
    public void walkingOverItemsAddsHealthALifeAmmoAndScore() {
        Level level = play();
        set(level, "health", 80);
        holdUntil(54, () -> get(level, "playerX") > 11500);
        assertEquals(2, BloodfistTwo.lives);
        assertEquals(100, get(level, "health"));
        assertEquals(3, get(level, "knifeAmmo"));
        assertEquals(3, get(level, "starAmmo"));
        assertEquals(1000 + 500 + 30 + 750 + 800, BloodfistTwo.currentScore);
        byte[][] items = (byte[][]) field(level, "items");
        // A taken item has 0 in its second byte.
        for (int i = 0; i < items.length; i++)
            assertEquals(0, items[i][1]);
    }
}
