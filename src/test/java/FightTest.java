import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: engaging, the enemy's blows and their dodges, the player's attacks and a beaten enemy. */
public class FightTest extends Phone {
    @Test
    public void fightTheFirstEnemyOfLevelOne() {
        Level level = play();
        holdUntil(54, () -> get(level, "playerX") > 11500);
        press(51);
        waitFor(() -> get(level, "playerX") > 16000);
        holdUntil(54, () -> get(level, "targetEnemy") == 0);
        waitFor(() -> player(level).getSequence() == 18 && enemy(level).getSequence() == 10);

        // A stab in the fight stance hurts (10, less 5 on Easy); in a jump or a duck it misses.
        int health = enemyStabs(level);
        waitFor(() -> get(level, "enemyAttackType") == -1);
        assertEquals("distance " + distance(level), health - 5, get(level, "health"));
        health = enemyStabs(level);
        press(50);
        waitFor(() -> get(level, "enemyAttackType") == -1);
        assertEquals(health, get(level, "health"));
        waitFor(() -> player(level).getSequence() == 18);
        health = enemyStabs(level);
        press(56);
        waitFor(() -> get(level, "enemyAttackType") == -1);
        assertEquals(health, get(level, "health"));

        // A high-kick costs 15 stamina; a knife and a star each use one of their ammo.
        waitFor(() -> player(level).getSequence() == 18 && get(level, "stamina") == 100);
        press(54);
        waitFor(() -> get(level, "stamina") == 85);
        waitFor(() -> player(level).getSequence() == 18);
        press(49);
        waitFor(() -> enemyHealth(level) <= 50);
        assertEquals(2, get(level, "knifeAmmo"));
        waitFor(() -> player(level).getSequence() == 18);
        press(55);
        waitFor(() -> enemyHealth(level) <= 0);
        assertEquals(2, get(level, "starAmmo"));
        waitFor(() -> ((int[]) field(level, "enemyState"))[0] == 5);
        assertEquals(1000 + 550 + 750 + 800 + 600 + get(level, "health") * 20, BloodfistTwo.currentScore);

        // At the next enemy, a blow that takes the last health costs a life.
        holdUntil(54, () -> get(level, "targetEnemy") == 1);
        calmEnemy(level);
        set(level, "health", 5);
        enemy(level).setSequence(6);
        set(level, "enemyAttackType", 0);
        waitFor(() -> BloodfistTwo.lives == 1 && get(level, "health") == 0);
        assertTrue(player(level).getSequence() == 15 || player(level).getSequence() == 16);
    }

    /** Starts the engaged enemy's stab, as updateEnemies does at random, and calms it first. */
    static int enemyStabs(Level level) {
        calmEnemy(level);
        int health = get(level, "health");
        enemy(level).setSequence(6);
        set(level, "enemyAttackType", 0);
        return health;
    }

    static int distance(Level level) {
        return ((int[]) field(level, "enemyX"))[0] - get(level, "playerX");
    }

    /** Waits for the enemy's fight stance with no blow under way, and stops new ones for a while. */
    static void calmEnemy(Level level) {
        set(level, "aggression", 0);
        waitFor(() -> enemy(level).getSequence() == 10);
    }

    static Sprite player(Level level) {
        return (Sprite) field(level, "player");
    }

    static Sprite enemy(Level level) {
        // level 1's enemies are all of type 0
        return ((Sprite[]) field(level, "enemySprites"))[0];
    }

    static int enemyHealth(Level level) {
        return ((int[]) field(level, "enemyHealth"))[0];
    }
}
