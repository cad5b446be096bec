/*
 * Runs one level of a side-scrolling fighting game on a full-screen canvas. loadStep builds the
 * level's tiles, map, items, sprites and damage tables in numbered steps, and reset then places
 * the player and enemies and starts a timer. Each repaint calls paint, which first advances the
 * game through update (input, movement, collision, item pickup, the player's fight animations and,
 * via updateEnemies, the engaged enemy) and then draws the map, items, fighters, damage numbers
 * and status bar. Positions and speeds are integers in thousandths of a 32-pixel tile. keyPressed
 * and keyReleased only record keys, which update later passes to handleKey; reset reads items,
 * player and the enemy arrays, so the level must be loaded before enter.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Level extends FullCanvas implements State, Runnable {
    
    // level data
    private String levelName;
    /**
     * Holds one tile layer, always read as mapData[0][row][col]. The 0x40 bit marks ground the
     * player can stand on. The 0x80 bit marks solid tiles that isClear refuses, and it also serves
     * as the floor while a live enemy is engaged.
     */
    byte[][][] mapData;
    
    /**
     * Map size in tiles, taken from layer 0 in load step 4; the collision code clamps and checks
     * tile indices against these two values.
     */
    private int mapHeight;
    private int mapWidth;
    
    // game phases
    private int phase;
    /**
     * When false, paint only clears the screen to black, and update and handleKey return at once;
     * it stays false while a level is loading and after leave.
     */
    private boolean active; // is the level active?
    /**
     * Set only for the length of loadLevel, so steps 7, 9 and 10 and the sprite part of step 8
     * keep the sprites and player sequences from an earlier loadStep pass made with this flag
     * false; loadLevel by itself never creates them.
     */
    private boolean loading = false; // true while a level is being (re)loaded
    
    // game data
    int levelNumber;
    private boolean restarted;
    
    /**
     * Prefix of every level resource name, e.g. "level2" for level 2, giving "level2back" for the
     * map and "level2badguys" for the enemy table.
     */
    String assetPrefix;
    
    // sprites
    private Sprite player;
    /**
     * Player's foot position in thousandths of a tile; 32 * playerX / 1000 gives pixels, so a
     * playerX of 2000 is 64 px from the map's left edge.
     */
    private int  playerX;
    private int  playerY;
    /**
     * Player's on-screen pixel position, rewritten by paint every frame from the player position
     * minus the camera offset.
     */
    private int  screenX;
    private int  screenY;
    /**
     * Respawn point in thousandths of a tile, filled in by applySpawnSettings and copied into
     * playerX/playerY on reset, after a pit fall and when the player gets up.
     */
    private int  spawnX;
    private int  spawnY;
    /**
     * Horizontal speed in thousandths of a tile per second (positive is right), applied as
     * velocity * elapsed / 1000 and clamped to plus or minus 4000 in update.
     */
    private int  velocity;
    /**
     * Vertical speed in the same units, positive downward; a jump starts it at -10000, gravity
     * adds 16000 per second and update clamps it to plus or minus 17000.
     */
    private int  verticalVelocity;
    /**
     * 1 means facing left and 2 facing right; the player sprite is drawn mirrored when this is 1.
     */
    private int  facing;
    /**
     * Player's sequence number sampled once per update, after movement, and used to choose the
     * animation step that follows.
     */
    private int  playerAnim;
    /**
     * True whenever the player is airborne, both after a jump key and when the ground under the
     * feet disappears.
     */
    private boolean jumping;
    /**
     * True while a target enemy exists; it switches the player into fight-stance animations and
     * limits how far the player may move from that enemy.
     */
    private boolean engaged;
    /**
     * True while the follow-through half of a player attack plays; it also makes paint draw the
     * player on top of the enemies.
     */
    private boolean attacking;
    /**
     * Damage per player attack type 0 to 4, chosen from the difficulty in load step 9 and
     * subtracted from the engaged enemy's health.
     */
    private int[] enemyDamageTable = null;
    /**
     * -1 when no blow is pending; otherwise 0 hook, 1 butt, 2 knee, 3 knife, 4 star. It indexes
     * hitRanges, enemyDamageTable and enemyHitOffset.
     */
    private int  attackType;
    /**
     * Damage of the last enemy blow that landed on the player; paint draws it at
     * enemyTextX/enemyTextY.
     */
    private int  enemyHitDamage;
    /**
     * Milliseconds the end phase lasts before update switches to the "Score" state.
     */
    private int  endDelay;
    /**
     * Outcome shown in the end phase: 3 draws the win caption, 2 the game-over caption, and any
     * other value the aborted caption.
     */
    private int  endResult;
    /**
     * Player health from 0 to 100; enemy blows lower it, a medipac raises it, and reaching 0 costs
     * a life.
     */
    private int  health;
    /**
     * Stamina from 0 to 100; the hook, butt and knee cost 15, 20 and 10, it regains 1 per update
     * while engaged and idle, and it refills when the target changes.
     */
    private int  stamina;
    /**
     * Pixel position of the damage number over the player; a Y of -1000 hides it, and paint raises
     * it 2 px per frame until it nears the top of the screen.
     */
    private int  enemyTextX;
    private int  enemyTextY;
    /**
     * Smallest Y reached during the current airborne spell; on landing, a drop of more than 10
     * tiles below it costs a life.
     */
    private int  jumpStartY;
    /**
     * Ammunition for throws; each pickup adds 3 and each throw uses 1, and both are emptied when
     * the player respawns.
     */
    private int  starAmmo;
    private int  knifeAmmo;
    /**
     * Two-element output of movePlayer holding the resolved X and Y after collision.
     */
    private int[] resolvedPos; // out param for collision response
    /**
     * Key currently held down, passed to handleKey every update with the elapsed time; any key
     * release clears it.
     */
    private int  heldKey;
    /**
     * Key from the latest press, handled once at the start of the next update with a duration of
     * -1 and then cleared.
     */
    private int  pressedKey;
    /**
     * Set on each press and cleared at the end of every handleKey call, so a fight-stance attack
     * fires once per press rather than every frame it is held.
     */
    private boolean keyJustPressed;
    
    // Enemies
    private Sprite[] enemySprites = null;
    /**
     * Number of enemies for the level, set in load step 8: 3 for level 1 and 4 for levels 2 and 3.
     */
    private int  enemyCount;
    /**
     * Enemy positions in thousandths of a tile, one entry per enemy, loaded from the level's enemy
     * table in reset.
     */
    private int[] enemyX = null;
    private int[] enemyY = null;
    /**
     * Enemy type 0 to 2, which picks the shared sprite in enemySprites and the range tables in
     * hitRanges.
     */
    private int[] enemyType = null;
    /**
     * Spawn positions; an engaged enemy may step at most 2000 (two tiles) away from its start X.
     */
    private int[] enemyStartX = null;
    private int[] enemyStartY = null;
    /**
     * Enemy health from 0 to 100; it is set back to 100 whenever that enemy becomes the target.
     */
    private int[] enemyHealth = null;
    /**
     * Mirrors the enemy sprite; the engaged enemy is turned toward the player each update.
     */
    private boolean[] enemyFacingLeft = null; // facing left if true
    /**
     * Sequence number each non-engaged enemy is drawn with; 5 means down, and down enemies are
     * skipped when a target is chosen.
     */
    private int[] enemyState = null;
    /**
     * Index of the engaged enemy, or -1; updateEnemies picks the first living enemy within 2.5
     * tiles of the player.
     */
    private int  targetEnemy; // currently engaged
    /**
     * Type of the engaged enemy, cached so its sprite and hit tables are found without going back
     * through enemyType.
     */
    private int  targetType;
    private Sprite splatter = null;
    /**
     * Time of the engaged enemy's last step, limiting it to one 200-unit step per 200 ms.
     */
    private long lastEnemyMoveTime;
    /**
     * Map pixel position where the blood splatter is drawn; paint subtracts the camera offset.
     */
    private int  splatX;
    private int  splatY;
    /**
     * Pixel position of the number showing damage the player dealt, placed three tiles above the
     * enemy's feet; -1000 hides it.
     */
    private int  playerTextX;
    private int  playerTextY;
    private int  enemyHealthShown;
    /**
     * Set after an enemy blow has been resolved, so its follow-through sequence is replaced by the
     * stance once it finishes.
     */
    private boolean enemyStrikeDone;
    /**
     * Per-enemy damage for each of its attack types, read from the enemy table and shifted by -5,
     * 0 or +5 with difficulty.
     */
    private int[][] enemyDamageValues = null;
    /**
     * Per-enemy threshold against a random number from 0 to 999; an attack is a stab when the
     * threshold is larger and a pole swing otherwise.
     */
    private int[][] enemyAttackChance = null;
    /**
     * -1 when no enemy blow is pending, 0 for a stab and 1 for a pole swing; it indexes the
     * enemy's range and damage tables.
     */
    private int  enemyAttackType;
    /**
     * Damage of the last player blow that landed, drawn at playerTextX/playerTextY above the
     * enemy.
     */
    private int  playerHitDamage;
    /**
     * The engaged enemy's readiness from 0 to 100, shown as the lower right bar; a stab spends 15,
     * a swing 25, attacks need more than 25, and it regains 1 per update.
     */
    private int  aggression;
    
    /**
     * Track two specific key codes separately from heldKey, so walking continues while a second
     * key is pressed; update only decelerates when both are false and heldKey is 0.
     */
    private boolean leftHeld;
    private boolean rightHeld;

    // Distance (thousandths of a tile) at which a blow lands, 0 where it can't. Tables 0-2: the
    // player's attacks 0-4 on enemy type 0-2, by enemy frame (0 stand, 1-2 step, 3 falling,
    // 4 down, 5 stab, 6 pole, 7 stance). Tables 3-5: that type's stab and pole on the player, by
    // player frame (0 stand, 1 stance, 2 duck, 3 lying, 4-5 walk, 6 air, 7 strike, 8 throw, 9 fall).
    private int[][][] hitRanges = {
        {{900, 900, 900, 0, 0, 900, 900, 900},
         {700, 700, 700, 0, 0, 700, 700, 700},
         {800, 800, 800, 0, 0, 800, 800, 800},
         {1500, 1500, 1500, 0, 0, 1500, 1500, 1500},
         {1500, 1500, 1500, 0, 0, 1500, 1500, 1500}},
        {{900, 900, 900, 0, 0, 900, 900, 900},
         {700, 700, 700, 0, 0, 700, 700, 700},
         {800, 800, 800, 0, 0, 800, 800, 800},
         {1500, 1500, 1500, 0, 0, 1500, 1500, 1500},
         {1500, 1500, 1500, 0, 0, 1500, 1500, 1500}},
        {{850, 850, 850, 0, 0, 850, 850, 850},
         {650, 650, 650, 0, 0, 650, 650, 650},
         {750, 750, 750, 0, 0, 750, 750, 750},
         {1500, 1500, 1500, 0, 0, 1500, 1500, 1500},
         {1500, 1500, 1500, 0, 0, 1500, 1500, 1500}},
        {{700, 700, 0, 0, 700, 700, 0, 700, 700, 700},
         {900, 900, 0, 0, 900, 900, 0, 900, 900, 900}},
        {{700, 700, 0, 0, 700, 700, 0, 700, 700, 700},
         {900, 900, 0, 0, 900, 900, 0, 900, 900, 900}},
        {{750, 750, 0, 0, 750, 750, 0, 750, 750, 750},
         {950, 950, 0, 0, 950, 950, 0, 950, 950, 950}},
    };
    // pixels above the enemy's feet where the splatter shows, per player attack
    private int[] enemyHitOffset = {75, 70, 35, 60, 60};
    // pixels above the player's feet, per enemy type's stab and pole
    private int[][] attackOffsets = {{50, 75}, {50, 75}, {55, 80}};

    // GUI
    private static Image symbolsImage = null;
    
    // items
    private Sprite itemSprite;
    /**
     * Flattened item list; each entry is {type, visible flag, tile row, tile column}. A visible
     * flag of 1 draws and allows pickup, and reset sets it back to 1.
     */
    private byte[][] items;
    private byte lastItemType;
    
    // exit zone
    private int exitMaxX;
    private int exitMinX;
    
    /**
     * Shared generator, seeded from the clock, that drives the enemies' attack decisions.
     */
    private static Random random =
            new Random(System.currentTimeMillis());

    // timer driving the frame updates
    private Timer        timer;
    /**
     * Set while update runs, so a repaint arriving mid-update skips the frame; paint's exception
     * handler clears it.
     */
    private boolean      updating;
    /**
     * Millisecond time of the last finished update, or -1 after reset so the first update only
     * records the time.
     */
    private long         lastUpdateTime;
    /**
     * Time of the current update, also read by updateEnemies to pace enemy steps.
     */
    private long         now;
    private long         phaseStartTime; // when current phase started
    
    /**
     * Performs one numbered stage of loading; steps that match no case do nothing. Steps depend on
     * earlier ones: step 3 and 4 read the map from step 2, step 10 needs the sprites of steps 7 to
     * 9.
     */
    public final void loadStep(int step) {
        // Frees memory before each stage, since each step may allocate large images or arrays.
        System.gc();

        switch (step) {
            case 1:
                // load tile images
                BloodfistTwo.instance.loadTiles(new String[]{assetPrefix + "_tile.png"});
                
                break;
            case 2:
                // load map data
                mapData = new byte[][][]{(byte[][]) BloodfistTwo.loadResource(assetPrefix +  "back")};
                
                break;
            case 3:
                // pass map data to the tile renderer
                BloodfistTwo.instance.setMap(mapData, levelNumber);
                
                break;
            case 4:
                // map width/height
                mapHeight = mapData[0].length;
                // Width comes from row 0, so every row is taken to have that many columns; the
                // pixel sizes set next are used to clamp the camera.
                mapWidth = mapData[0][0].length;
                
                // map height in pixels
                BloodfistTwo.mapPixelHeight = mapHeight * 32;
                
                // map width in pixels
                BloodfistTwo.mapPixelWidth = mapWidth  * 32;
                break;
            case 5:
                // load in items
                byte[][][] rawItems = new byte[4][][];
                // Item codes per resource; collectItem treats 0 as health, 1 as an extra life, 2
                // as star ammo and 3 as knife ammo, so the third and fourth resources give knives
                // and stars.
                byte[] types = new byte[4];
                
                rawItems[0] = (byte[][]) BloodfistTwo.loadResource(assetPrefix + "medipac");
                types[0] = 0;
                
                rawItems[1] = (byte[][]) BloodfistTwo.loadResource(assetPrefix + "life");
                types[1] = 1;
                
                rawItems[2] = (byte[][]) BloodfistTwo.loadResource(assetPrefix + "wmesser");
                types[2] = 3;
                
                rawItems[3] = (byte[][]) BloodfistTwo.loadResource(assetPrefix + "wstern");
                types[3] = 2;
                
                // Sums the entries of the four resources so they fit one array; e.g. 2, 1, 3 and 0
                // entries give 6 items.
                int totalCount = 0;
                for (int i=0; i<rawItems.length; i++) {
                    totalCount += rawItems[i].length;
                }
                
                // One combined list lets paint and pickupItemAt scan every item in a single loop.
                items = new byte[totalCount][];
                
                int index = 0;
                
                for (int i=0; i<rawItems.length; i++) {
                    byte type = types[i];
                    for (int j=0; j<rawItems[i].length; j++) {
                        // The source entry holds row then column; the item keeps that order at
                        // indices 2 and 3 and puts the type and a visible flag first.
                        items[index++] = new byte[] {
                            type,                       // item type
                            1,                          // visible
                            rawItems[i][j][0],          // y (tiles)
                            rawItems[i][j][1],          // x
                        };
                    }
                }

                // release unreferenced heap blocks for the GC
                rawItems = null;
                types    = null;
                    
                break;
            case 7:
                // create main character sprite
                if (!loading) {
                    // Created only outside loadLevel, so a level change keeps the existing player
                    // sprite and its sequences.
                    player = new Sprite(  new String[] {"mc_stand.png", "mc_move.png"
                                                       },
                                         new int[] {64, 64  },          // width
                                         new int[] {85, 85  });        // height
                }
                break;
            case 8:
                //  sprites
                switch (levelNumber) {
                    // Levels outside 1 to 3 leave enemyCount at its previous value.
                    case 1: enemyCount = 3; break;
                    case 2: enemyCount = 4; break;
                    case 3: enemyCount = 4; break;
                }
                // The enemy arrays are reallocated on every load, even when the sprites are kept,
                // so reset can fill them with the new level's data.
                if (enemyCount > 0) {
                    enemyX = new int[enemyCount];
                    enemyY = new int[enemyCount];
                    enemyStartX = new int[enemyCount];
                    enemyStartY = new int[enemyCount];
                    enemyFacingLeft = new boolean[enemyCount];
                    enemyHealth = new int[enemyCount];
                    enemyState = new int[enemyCount];
                    enemyType = new int[enemyCount];
                    enemyDamageValues = new int[enemyCount][5];
                    enemyAttackChance = new int[enemyCount][1];
                    
                    if (!loading) {
                        // One sprite per enemy type, shared by every enemy of that type; paint
                        // re-selects each enemy's sequence before drawing it.
                        enemySprites = new Sprite[] {
                            new Sprite(new String[]{"enemy_1.png"}, new int[]{64}, new int[]{85}),
                            new Sprite(new String[]{"enemy_2.png"}, new int[]{64}, new int[]{85}),
                            new Sprite(new String[]{"enemy_3.png"}, new int[]{64}, new int[]{85}),
                        };
                        
                        splatter = new Sprite(new String[] {"splatter.png"
                                                           },
                                               new int[] {32
                                                         },
                                               new int[] {32
                                                         });
                    }
                }
                break;
            case 9:
                if (!loading) {
                    // more sprites
                    itemSprite = new Sprite(new String[] {"items.png"
                                                         },
                                             new int[] {32
                                                       },
                                             new int[] {42
                                                       });
                }
                
                // damage dealt to enemies per attack type
                switch (BloodfistTwo.difficulty) {
                    // Damage per player attack 0 to 4 (hook, butt, knee, knife, star); higher
                    // difficulty lowers each value, e.g. a hook does 34, 25 or 20.
                    case 0: enemyDamageTable = new int[] {34, 25, 30, 50, 50};
                            break;
                    case 1: enemyDamageTable = new int[] {25, 20, 22, 40, 40};
                            break;
                    case 2: enemyDamageTable = new int[] {20, 15, 18, 34, 34};
                            break;
                }
                
                // A strip of 16 px symbols that paint shows through clip rectangles: the first for
                // lives, the second for stars, the third for knives.
                symbolsImage = BloodfistTwo.loadImage("/symbols.png");
                
                break;
            case 10:
                // sprite sequences
                if (!loading) {
                    // {duration in tenths of a second, loops (0 for ever), frames...}
                    player.setSequences(
                        new byte[][] {
                            {10, 0, 0},    // 0 stand
                            {6, 0, 4, 5},  // 1 walk
                            {10, 0, 6},    // 2 in the air
                            {6, 1, 2, 2},  // 3 duck
                            {6, 0, 4, 5},  // 4 fight step
                            {4, 1, 1, 7},  // 5 high-kick
                            {3, 1, 7, 1},  // 6
                            {4, 1, 1, 7},  // 7 low-kick
                            {3, 1, 7, 1},  // 8
                            {3, 1, 1, 7},  // 9 high-hit
                            {3, 1, 7, 1},  // 10
                            {4, 1, 1, 8},  // 11 knife throw
                            {3, 1, 8, 1},  // 12
                            {4, 1, 1, 8},  // 13 star throw
                            {3, 1, 8, 1},  // 14
                            {6, 1, 9, 3},  // 15 knocked down
                            {10, 0, 3},    // 16 lying
                            {6, 1, 3, 9},  // 17 getting up
                            {10, 0, 1},    // 18 fight stance
                            {12, 1, 6, 6}, // 19 fight jump
                        }
                    );
                    
                    // Sequence n shows frame n, so setting an item's type as its sequence picks
                    // its picture.
                    itemSprite.setSequences(
                        new byte[][] {{10, 0, 0}, {10, 0, 1}, {10, 0, 2}, {10, 0, 3}}
                    );
                    
                    // Gives the splatter one short non-looping animation; sequence -1 hides it
                    // until a hit sets sequence 0.
                    if (splatter != null) {
                        splatter.setSequences(
                            new byte[][] {{3, 1, 0, 0}}
                        );
                        
                        splatter.setSequence(-1);
                    }
                }
                
                // Indexed by level, not by enemy type, so only the sprite used by this level gets
                // sequences. Strike sequences come in pairs (6 then 7, 8 then 9); updateEnemies
                // moves from the first to the second once the blow is resolved.
                enemySprites[levelNumber-1].setSequences(
                        new byte[][] {
                            {10, 0, 0},    // 0 stand
                            {2, 1, 1, 2},  // 1 one step
                            {10, 0, 0},    // 2
                            {10, 0, 0},    // 3
                            {6, 1, 3, 4},  // 4 dying
                            {10, 0, 4},    // 5 down
                            {5, 1, 7, 5},  // 6 stab
                            {3, 1, 5, 7},  // 7
                            {6, 1, 7, 6},  // 8 flag-pole swing
                            {3, 1, 6, 7},  // 9
                            {10, 0, 7},    // 10 fight stance
                        });
                // Starts the enemy sprite in its standing sequence.
                enemySprites[levelNumber-1].setSequence(0);
                
                break;
        }	
    }

    /**
     * Replaces the current level with level number by running load steps 0 to 10 with loading set,
     * so existing sprites are reused. active stays false afterwards; reset must be called to start
     * play.
     */
    public final void loadLevel(int number) {
        active = false;
        loading = true;
        
        // Stops frame updates before the map and item data are swapped out underneath them.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        
        levelNumber = number;
        assetPrefix = "level"+number;
        
        // initialize variables for re-loading
        mapData = null;
        // Cleared so the item list is rebuilt from the new level's resources in step 5.
        items = null;
        
        // load our level parts, one by one
        for (int i=0; i<11; i++) {
            // Step numbers 0 and 6 have no case in loadStep and pass through doing nothing.
            loadStep(i);
        }
        
        // release unreferenced heap blocks for the GC
        System.gc();
        
        loading = false;
    }

    /**
     * Sets only names and the collision output buffer; no resources are loaded here.
     */
    public Level(int number) {
        // setup level params
        levelNumber = number;
        levelName = "Level"+number;
        assetPrefix = "level"+number;
        resolvedPos = new int[2];
    }

    /**
     * Makes this canvas the displayed screen and starts the level through reset, which turns
     * active back on.
     */
    public final void enter() {
        // flag as not ready
        active = false;
        
        // set this state to be current
        BloodfistTwo.display.setCurrent(this);
        
        // start level
        reset();
    }
    
    /**
     * Stops the timer so no further repaints advance the game; active is cleared first so a frame
     * already in flight does nothing.
     */
    public final void leave() {
        // flag that we can't update frames now
        active = false;
        
        // stop timer
        timer.cancel();
        timer = null;
    }
    
    /**
     * Returns "Level" followed by the number given at construction; loadLevel does not change it.
     */
    public final String getName() {
        return levelName;
    }
    
    /**
     * Sets spawn point, facing and end delay per level; also called when the player dies so facing
     * is reset. Level 2 starts at X 68000 (2176 px) facing left, the others at 2000 (64 px) facing
     * right.
     */
    protected final void applySpawnSettings() {
        if (levelNumber == 3) {
            // spawn position for when the player dies
            spawnX = 2000;
            spawnY = 7000;
            
            // player faces right
            facing = 2;
            
            // level completion delay
            endDelay = 5000;
        } else if (levelNumber == 2) {
            // spawn position for when the player dies
            spawnX = 68000;
            spawnY = 7000;
            
            // player faces left
            facing = 1;
            
            // level completion delay
            endDelay = 2000;
        } else {
            // spawn position for when the player dies
            spawnX = 2000;
            spawnY = 7000;
            
            // player faces right
            facing = 2;
            
            // level completion delay
            endDelay = 2000;
        }
    }

    /**
     * Starts or restarts the current level: places the player and enemies, restores items, clears
     * fight state, and schedules a new timer. Level 1 also starts a new game with score 0, one
     * life, full health and no ammo.
     */
    public final void reset() {
        leftHeld = false;
        rightHeld = false;
        
        // re-create timer
        if (timer != null) {
            // Cancels any running timer so two timers never drive the same level.
            timer.cancel();
            timer = null;
        }

        // set level params
        if (levelNumber == 3) {
            // Exit ranges in thousandths of a tile; level 2's exit is near the left edge, where
            // its player starts near the right.
            exitMinX = 67800;
            exitMaxX = 68800;
        } else if (levelNumber == 2) {
            exitMinX = 1400;
            exitMaxX = 2400;
        } else {
            exitMinX = 66400;
            exitMaxX = 67400;
        }
        
        // restore the start state
        BloodfistTwo.levelState = BloodfistTwo.startState;
        
        // the first level starts a new game
        if (levelNumber == 1) {
            // Only level 1 resets score, lives, health and ammo, so these carry over when play
            // moves on to levels 2 and 3.
            BloodfistTwo.currentScore = 0;
            BloodfistTwo.lives =  1;
            health       = 100;
            knifeAmmo    =   0;
            starAmmo     =   0;
        }
        
        // reset items
        for (int i=0; i<items.length; i++) {
            // Makes every item visible and collectable again.
            items[i][1] = 1;
        }
        
        // velocity is stopped
        velocity = 0;
        verticalVelocity = 0;
        
        // set spawn settings
        applySpawnSettings();
        
        // set start position
        playerX = spawnX;
        playerY = spawnY;
        
        // restart time
        lastUpdateTime = -1;
        // A lastUpdateTime of -1 makes the first update only record the time, so the first elapsed
        // value isn't measured from zero.
        now = 0;
        
        // clear screen pos
        screenX = 0;
        screenY = 0;
        
        // default player state
        player.setSequence(0);
        playerAnim = 0;
        
        // full stamina
        stamina = 100;
        
        // reset enemy text
        enemyTextX = 0;
        // A Y of -1000 lies far above the screen, so paint hides the damage number until a hit
        // repositions it.
        enemyTextY = -1000;
        
        // reset player text
        playerTextX = 0;
        playerTextY = -1000;
        
        // no enemy health shown
        enemyHealthShown = 0;

        // setup enemies
        byte[][] rawEnemies = (byte[][]) BloodfistTwo.loadResource(assetPrefix + "badguys");
        
        // custom difficulty handling (adjust enemy damage values appropriately)
        int diff;
        // Shifts each enemy damage value by -5 on difficulty 0 and +5 on difficulty 2.
        if (BloodfistTwo.difficulty == 0) {
            diff = -5;
        } else if (BloodfistTwo.difficulty == 2) {
            diff = +5;
        } else {
            diff = 0;
        }
        
        for (int i=0; i<enemyCount; i++) {
            // Enemy table layout per row: row, column, type, facing flag, three damage values,
            // attack-chance threshold. Tile values become thousandths, e.g. column 12 gives 12000
            // (384 px).
            enemyX[i]                = enemyStartX[i] = rawEnemies[i][1] * 1000;
            enemyY[i]                = enemyStartY[i] = rawEnemies[i][0] * 1000;
            enemyFacingLeft[i]       = rawEnemies[i][3] == 1;
            enemyType[i]             = rawEnemies[i][2];
            
            enemyDamageValues[i][0]  = rawEnemies[i][4] + diff;
            enemyDamageValues[i][1]  = rawEnemies[i][5] + diff;
            enemyDamageValues[i][2]  = rawEnemies[i][6] + diff;
            
            enemyAttackChance[i][0]  = rawEnemies[i][7];
            
            enemyHealth[i]           = 100;
            enemyState[i]            = 0;
        }

        // release unreferenced heap blocks for the GC
        rawEnemies = null;
        
        // default enemy state
        if (levelNumber == 1) {
            // Sets the standing sequence on the level's sprite, picked by level number rather than
            // by the enemy types in the table.
            enemySprites[0].setSequence(0);
        } else if (levelNumber == 2) {
            enemySprites[1].setSequence(0);
        } else {
            enemySprites[2].setSequence(0);
        }
        
        // enemies are unengaged by default
        targetEnemy = -1;
        // No enemy is engaged and enemies may step immediately once engaged.
        lastEnemyMoveTime = 0;
        
        // no splatter
        if (splatter != null) {
            splatter.setSequence(-1);
        }
        
        // default splatter position
        splatX = 1000;
        // Places the hidden splatter at a harmless map position until a hit sets it.
        splatY = 1000;
        
        // start phase
        jumping = false;
        engaged = false;
        attacking = false;
        // Clears pending player and enemy blows so a restart can't resolve a blow from the
        // previous attempt.
        attackType = -1;
        enemyAttackType = -1;
        enemyStrikeDone = false;
        
        // clear keypresses
        heldKey = 0;
        pressedKey = 0;
        
        // intro phase
        phase = 4;
        keyJustPressed = false;
        
        restarted = false;
        lastItemType = 0; // none
        // Records the level start time for use elsewhere in the game.
        BloodfistTwo.levelStartTime = System.currentTimeMillis();
            
        updating = false;
        timer = new Timer();
        // Schedules a RunnableTask holding this level every 70 ms, starting after 70 ms.
        timer.scheduleAtFixedRate(new RunnableTask(this), 70, 70);
        
        // The intro caption lasts 1500 ms from this time before update switches to play.
        phaseStartTime = System.currentTimeMillis();
        // Set last so paint and handleKey only act once every field above is initialised.
        active = true;
    }
    
    /**
     * Advances the game and then draws it; if update skips the frame nothing is drawn. Draw order
     * is map, items, the player and enemies (order depending on attack state), splatter and damage
     * numbers, status bars, score, lives, ammo, and finally a phase caption.
     */
    protected final void paint(Graphics g) {
        // Clears the 176 by 208 screen while the level is loading or stopped.
        if (!active) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 208);
            
            return;
        }
        
        try {
            // A skipped update (busy, inactive, first frame or end of level) leaves the screen as
            // it was.
            if (!update()) {
            
                return;
            }
            // Converts the player's position to map pixels, e.g. 7000 becomes 224.
            int pX = 32 * playerX / 1000;
            int pY = 32 * playerY / 1000;
            
            // camera offset
            int cX = clampCameraX(pX);
            int cY = clampCameraY(pY);
            
            // draw the map
            BloodfistTwo.instance.paintMap(g, cX, cY);
            
            // draw items
            for (int i=0; i<items.length; i++) {
                if (items[i][1] == 1) {
                    itemSprite.setSequence(items[i][0]);
                    
                    // Items are drawn centred in their tile with their base on the tile's lower
                    // edge, e.g. column 5, row 6 gives pixel X 176 and Y 224 before the camera
                    // offset; items outside -17 to 193 on X are skipped.
                    int iX = (32 * items[i][3]) +  16      - cX;
                    int iY = (32 * items[i][2]) +  32      - cY;
                    
                    if ((iX > -17) && (iX < 193)) {
                        itemSprite.paint(g, iX, iY, false);
                    }
                }
            }
            
            // draw player and enemies in correct
            // order by attack state
            
            if (attackType != -1 || attacking) {
                // draw enemies behind player
                
                for (int i=0; i<enemyCount; i++) {
                    // pixel position of enemy
                    int aX = 32 * enemyX[i] / 1000;
                    int aY = 32 * enemyY[i] / 1000;
                    
                    // convert to screen coordinates
                    int x = aX - cX;
                    int y = aY - cY;
                    
                    // is it on screen?
                    if ((x > -32 && x < 208) &&
                        (y > -1 && y < 293)) {
                        // Sprites are shared by type, so each non-engaged enemy's own sequence is
                        // set before drawing; the engaged enemy keeps its live animation.
                        if (i != targetEnemy) {
                            enemySprites[enemyType[i]].setSequence(enemyState[i]);
                        }
                        
                        // paint on screen
                        enemySprites[enemyType[i]].paint(g, x, y, enemyFacingLeft[i]);
                    }
                }
                
                // draw our player sprite (uses screen coords)
                screenX = pX - cX;
                screenY = pY - cY;
                
                // paint on screen
                player.paint(g, screenX, screenY, facing==1);
            } else {
                // draw our player sprite (uses screen coords)
                screenX = pX - cX;
                screenY = pY - cY;
                
                // paint on screen
                player.paint(g, screenX, screenY, facing==1);
                
                // draw enemies in front of player
                
                for (int i=0; i<enemyCount; i++) {
                    // pixel position of enemy
                    int aX = 32 * enemyX[i] / 1000;
                    int aY = 32 * enemyY[i] / 1000;
                    
                    // convert to screen coordinates
                    int x = aX - cX;
                    int y = aY - cY;
                    
                    // is it on screen?
                    if ((x > -32 && x < 208) &&
                        (y > -1 && y < 293)) {
                        if (i != targetEnemy) {
                            enemySprites[enemyType[i]].setSequence(enemyState[i]);
                        }
                        
                        // paint on screen
                        enemySprites[enemyType[i]].paint(g, x, y, enemyFacingLeft[i]);
                    }
                }
            }
         
            // The splatter and both damage numbers exist only on levels with enemies.
            if (enemyCount > 0) {
                // blood splatter
                g.setClip(0, 0, 176, 208);
                splatter.paint(g, splatX - cX, splatY - cY, false);
                
                // damage numbers in red
                g.setColor(255, 0, 0);
                
                // draw the damage received
                if (enemyTextY - cY > 3) {
                    // The number drifts up 2 px per frame; once it is within 3 px of the top edge
                    // it is hidden by moving it to -1000.
                    g.drawString("" + enemyHitDamage,
                                    enemyTextX - cX,
                                    enemyTextY - cY,
                                    g.HCENTER | g.TOP);
                
                    enemyTextY = enemyTextY - 2;
                } else {
                    enemyTextY = -1000;
                }
            
                if (playerTextY - cY > 3) {
                    g.drawString("" + playerHitDamage,
                                    playerTextX - cX,
                                    playerTextY - cY,
                                    g.HCENTER | g.TOP);
                
                    playerTextY = playerTextY - 2;
                } else {
                    playerTextY = -1000;
                }
            }

            g.setClip(0, 0, 176, 208);            
            
            // draw player and enemy stats
            // draw the progress bars
            g.setColor(180, 180, 180);
            // Outlines of the player's health and stamina bars; the right-hand pair appears only
            // while an enemy is engaged.
            g.drawRect(7,   30, 55, 5); // HERO LIFE
            g.drawRect(7,   37, 55, 5); // HERO STAMINA
            
            if (targetEnemy != -1) {
                g.drawRect(114, 30, 55, 5); // ENEMY LIFE
                g.drawRect(114, 37, 55, 5); // ENEMY AGRESSION
            }
            
            g.setColor(161, 0, 0);
            // Fills scale 0 to 100 onto 54 px, e.g. health 50 gives 27 px.
            g.fillRect(8, 31, (54 * health)/100, 4);
            
            if (targetEnemy != -1) {
                g.fillRect(115, 31, (54 * enemyHealth[targetEnemy])/100, 4);
            }
                
            g.setColor(28, 83, 1);
            g.fillRect(8, 38, (54 * stamina)/100, 4);
            
            if (targetEnemy != -1) {
                // The enemy's second bar shows aggression, which grows between its attacks.
                g.fillRect(115, 38, (54 * aggression)/100, 4);
            }
                
            g.setColor(0xffffff);
            g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL));
            
            // score
            g.drawString("" + BloodfistTwo.currentScore, 88, 12, g.HCENTER | g.TOP);
            
            // lives
            for (int i=0; i<BloodfistTwo.lives; i++) { 
                // Clips one 16 px cell so only the strip's first symbol shows, once per life.
                g.setClip(5 + (i * 16), 5, 16, 21);
                g.drawImage(symbolsImage, 5 + (i * 16), 5, g.TOP | g.LEFT);
            }
                
            // ammo
            if (knifeAmmo > 0 && starAmmo > 0) {
                // The strip is positioned so the clip shows the star and knife cells together,
                // only the knife cell, or only the star cell, depending on which ammo is above
                // zero.
                g.setClip(139, 5, 32, 21);
                g.drawImage(symbolsImage, 123, 5, g.TOP | g.LEFT);
            } else if (knifeAmmo > 0) {
                g.setClip(155, 5, 16, 21);
                g.drawImage(symbolsImage, 123, 5, g.TOP | g.LEFT);
            } else if (starAmmo > 0) {
                g.setClip(155, 5, 16, 21);
                g.drawImage(symbolsImage, 139, 5, g.TOP | g.LEFT);
            }
            
            // Only the end and intro phases draw a caption over the game.
            if (phase != 2 && phase != 4) {
                // only the end and intro phases show a caption
                return;
            }

            g.setClip(0, 0, 176, 208);
            g.setColor(255, 20, 20);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            
            // What phase?
            if (phase == 2) {
                // 3 is set when the final level's exit is reached and 2 when lives run out; the
                // abort key sets 1.
                if (endResult == 3) {
                    // WIN
                    g.drawString("CONGRATULATION!", 88, 104, Graphics.HCENTER | Graphics.TOP);
                } else if (endResult == 2) {
                    // LOSE
                    g.drawString("GAME OVER", 88, 104, Graphics.HCENTER | Graphics.TOP);
                } else {
                    // ABORTED
                    g.drawString("GAME ABORTED", 88, 104, Graphics.HCENTER | Graphics.TOP);
                }
            } else {
                // LOADING
                g.drawString("LEVEL " + levelNumber, 88, 104, Graphics.HCENTER | Graphics.TOP);
            }
        } catch (Exception e) {
            // an error inside update() must not leave it flagged as still running
            updating = false;
            return;
        }
    }
    
    /**
     * Centres the camera on the player's pixel X, clamped to the map edges; e.g. pX 100 gives 12,
     * and on a 2240 px map the largest offset is 2064.
     */
    protected final int clampCameraX(int pX) {
        // center the camera on the player
        int cX = pX - 88;
        
        if (cX < 0) {
            cX = 0;
        } else if (cX > (BloodfistTwo.mapPixelWidth - 176)) {
            cX = (BloodfistTwo.mapPixelWidth - 176);
        }
        
        return cX;
    }
    
    /**
     * Keeps the player's feet 32 px above the bottom of the 208 px screen, e.g. pY 224 gives
     * offset 48 so the feet appear at screen Y 176; the result is clamped to the map height.
     */
    protected final int clampCameraY(int pY) {
        // keep the player near the bottom of the screen
        int cY = (pY - 208) + 32;
        
        if (cY < 0) {
            cY = 0;
        } else if (cY > (BloodfistTwo.mapPixelHeight - 208)) {
            cY = (BloodfistTwo.mapPixelHeight - 208);
        }
        
        return cY;
    }
    
    /**
     * Advances the game by the time since the last call; returns true only when a frame was fully
     * computed and should be drawn. Order matters: input, velocity, movement, engaged limit,
     * enemies, collision, ground check, pickups, animation, engagement.
     */
    protected final boolean update() {
        // Overlapping repaints would otherwise run two updates on the same state.
        if (updating || !active) {
            // skip if a previous update is still running
            // or the level isn't active
            
            return false;
        }
        
        // start updating
        updating = true;
        
        // if acting on stored press
        if (pressedKey != 0) {
            // A duration of -1 tells handleKey this is a fresh press: walking gets a fixed 1000
            // impulse and the sound toggle fires.
            handleKey(pressedKey, -1);
            pressedKey = 0;
        }
            
        // get time in MILLISECONDS
        now = System.currentTimeMillis();
        
        // restart time or frame rate
        if (lastUpdateTime == -1) {
            // First frame after reset: only record the time so the next elapsed value is one timer
            // period, not the time since the epoch.
            lastUpdateTime = now;
            
            // no frame update this time!
            updating = false;
            
            return false;
        }
        
        // how long since last frame?
        int elapsed = (int) (now - lastUpdateTime);
        
        // leave the intro phase after a moment
        if (phase == 4) {
            // Intro phase 4 becomes play phase 1 after 1500 ms.
            if ((now - phaseStartTime) >= 1500) {
                phase = 1;
            }
        }
        
        // after the end delay, switch to the score screen
        if (phase == 2) {
            // End phase 2 hands control to the "Score" state once endDelay has passed.
            if ((now - phaseStartTime) >= endDelay) {
                BloodfistTwo.stateMachine.setState("Score");
                
                return false;
            }
        }
        
        // Previous position, needed by the engaged-distance limit and as the start point for
        // movePlayer.
        int pX = playerX;
        int pY = playerY;
        
        // change velocity based on keypress
        if (heldKey == 0 && !leftHeld && !rightHeld) {
            // decelerate
            if (velocity != 0 && !jumping) {
                // Decelerates on the ground only, at 4000 per second; at 70 ms that is 280 per
                // update, so full speed stops in about 15 updates.
                if (velocity > 0) {
                    // slow down moving right
                    velocity = velocity - ((4000 * elapsed) / 1000);
                    
                    // don't overshoot
                    if (velocity < 0) {
                        velocity = 0;
                    }
                } else {
                    // slow down moving left
                    velocity = velocity + ((4000 * elapsed) / 1000);
                    
                    // don't overshoot
                    if (velocity > 0) {
                        velocity = 0;
                    }
                }
            }
        } else {
            // A held key keeps accelerating by an amount proportional to elapsed time.
            handleKey(heldKey, elapsed);
        }
            
        // Position & Collision
        if (jumping) {
            // Gravity of 16000 per second; a jump at -10000 tops out after about 625 ms.
            verticalVelocity += 16000 * elapsed / 1000;
        }
            
        // Horizontal speed is limited to 4000, four tiles per second.
        if (velocity > 4000) {
            velocity = 4000;
        } else if (velocity < -4000) {
            velocity = -4000;
        }
        
        if (verticalVelocity > 17000) {
            verticalVelocity = 17000;
        } else if (verticalVelocity < -17000) {
            verticalVelocity = -17000;
        }
        
        // player movement
        playerX += (velocity * elapsed) / 1000;
        // Vertical move, e.g. verticalVelocity 10000 over 70 ms moves 700, most of a tile.
        playerY += (verticalVelocity * elapsed) / 1000;
        
        // While engaged, a move that would leave the 500 to 2000 band around the enemy is undone
        // when the player was inside it, e.g. stepping from 600 to 450 away returns to the
        // previous X with velocity 0.
        if (engaged && targetEnemy != -1) {
            // limit movement distance if engaged
            int dist = Math.abs(enemyX[targetEnemy] - playerX);
            
            if ((dist < 500) || (dist > 2000)) {
                int distOld = Math.abs(enemyX[targetEnemy] - pX);
                
                if ((distOld >= 500) && (distOld <= 2000)) {
                    playerX = pX;
                    velocity = 0;
                }
            }
        }
        
        // update enemies AFTER we know player has moved
        updateEnemies();
        
        // Runs only if the path was blocked or ended in a pit; the resolved position replaces the
        // free movement.
        if (movePlayer(pX, pY, playerX, playerY, resolvedPos)) {
            // Horizontal blocking stops walking, but a jump keeps its horizontal speed.
            if (resolvedPos[0] != playerX) {
                playerX = resolvedPos[0];

                if (!jumping) {
                    velocity = 0;
                }    
            }
            
            // Vertical blocking means landing or a pit respawn, so vertical speed is cleared.
            if (resolvedPos[1] != playerY) {
                playerY = resolvedPos[1];
                
                verticalVelocity = 0;
            }
        }
        
        // The ground test runs only when the feet are exactly on a pixel row at a tile boundary,
        // e.g. playerY 7000 maps to pixel 224, a multiple of 32.
        if (((32 * playerY / 1000) % 32) == 0) {
            // feet are on a tile boundary
            if (verticalVelocity == 0) {
                // The row whose top the feet rest on, and the columns under the two feet half a
                // tile either side of centre.
                int pointY = (playerY) / 1000;
                int pointX1 = (playerX-500) / 1000;
                int pointX2 = (playerX+500) / 1000;
                
                // While a live enemy is engaged the player may stand only on tiles with the 0x80
                // bit under a foot.
                boolean canStand = true;
                
                // while fighting a live enemy, the player can only stand
                // where a foot is on a tile with the 0x80 flag
                if (targetEnemy != -1 && enemyState[targetEnemy] != 5 && 
                    (mapData[0][pointY][pointX1] & 0x80) != 0x80 &&
                    (pointX2 == pointX1 || (mapData[0][pointY][pointX2] & 0x80) != 0x80)) {
                      // Forces the fall branch below, so the player drops off ground that lacks
                      // the fight floor bit.
                      canStand = false;
                }
                
                // Standing needs the 0x40 ground bit under at least one foot, with each foot's
                // tile inside the map.
                if (canStand && ((pointX1 >= 0 && pointX1 < mapWidth &&
                        pointY >= 0 && pointY < mapHeight &&
                        (mapData[0][pointY][pointX1] & 0x40) == 0x40)
                   ||
                        ((pointX2 != pointX1) && pointX2 >= 0 && pointX2 < mapWidth &&
                        pointY >= 0 && pointY < mapHeight &&
                        (mapData[0][pointY][pointX2] & 0x40) == 0x40))) {
                    // Someone is standing on something
                    if (jumping) {
                        // Come to a stop, on your feet.
                        if (((pointY)-(jumpStartY / 1000))>10) {
                            // Landing more than 10 tiles below the highest point of the airborne
                            // spell costs a life and plays the knocked-down sequence.
                            BloodfistTwo.lives--;
                            // play fall sound
                            
                            BloodfistTwo.playTrack(3, 1);
                            player.setSequence(15);
                        }
                        // Landing ends the airborne state; the ground-check branch with
                        // verticalVelocity 0 keeps it that way.
                        jumping = false;
                    }
                } else {
                    // Falling down
                    if (!jumping) {
                        // start falling
                        jumpStartY = playerY;
                        // Walking off a ledge starts a fall measured from the current height.
                        jumping = true;
                    }
                }
            } else if (!jumping) {
                // Still moving vertically while on a boundary row means the player is airborne.
                jumpStartY = playerY;
                jumping = true;
            }
        } else {
            
            // Feet between tile rows can only mean the player is airborne.
            if (!jumping) {
                jumpStartY = playerY;
                jumping = true;
            }
        }
        
        // Keeps jumpStartY at the smallest Y so the fall distance is measured from the peak.
        if (jumping && playerY < jumpStartY) {
            // track the highest point of the jump
            jumpStartY = playerY;
        }
        
        // Hit items
        pickupItemAt(playerX, playerY - 1000);
        // Tests two rows at the player's column; pickupItemAt adds 1900, so at playerY 7000 rows 7
        // and 6 are checked, and row 6 is where a standing-height item is drawn.
        pickupItemAt(playerX, playerY - 2000);
        
        // get player animation for hit detection
        playerAnim = player.getSequence();
        
        // While engaged the player always faces the target; otherwise facing follows the walking
        // direction and holds when stopped.
        if (targetEnemy!=-1) {
            // Turn Left or Right?
            if (playerX <= enemyX[targetEnemy]) {
                facing = 2;
            } else {
                facing = 1;
            }
        } else {
            if (velocity > 0) {
                facing = 2;
            } else if (velocity<0) {
                facing = 1;
            }
        }
        
        // are we dead?
        if (BloodfistTwo.lives<=0 && phase!=2) {
            // Sequence 16 is the lying pose; only a player not already lying gets the knocked-down
            // sequence.
            if (playerAnim!=16) {
                player.setSequence(15);
            }
            
            // play die sound
            BloodfistTwo.playTrack(5, 1);
            
            // Game over: end phase with a 3000 ms delay and the lose result.
            phase = 2;
            endDelay = 3000;
            endResult = 2;
            
            phaseStartTime = System.currentTimeMillis();
        } else {
            // advance the player animation
            if (playerAnim==15) {
                // Knocked down (15) becomes lying (16) when done; lying waits for a key, which
                // handleKey uses to respawn.
                if (player.isFinished()) {
                    player.setSequence(16);
                }
            } else  if (playerAnim==16) {
            
                // IGNORE ALL, until reset key pressed
            } else if (playerAnim==17) {
            
                // Getting up (17) returns to standing once it finishes.
                if (player.isFinished()) {
                    player.setSequence(0);
                }
            } else if (attackType != -1 && player.isFinished()) {
                // player is attacking
                
                // where did this attack hit?
                int attackFrame = 0;
            
                // A blow is resolved when its first half finishes; it can only land on an engaged
                // enemy.
                if (targetEnemy!=-1) {
                    // The target's current frame selects how far the blow reaches, and 0 means the
                    // enemy can't be hit in that pose (falling or down).
                    attackFrame = enemySprites[targetType].getFrame();
                    
                    // doing damage to enemy?
                    int dist = Math.abs(enemyX[targetEnemy] - playerX);
                    
                    // specific attack detection
                    int hitMax = hitRanges[targetType][attackType][attackFrame];
                    
                    // Close blows land only within a window around the table value, e.g. a hook on
                    // type 0 standing (900) hits when the distance is over 432 and under 1025.
                    // Knife and star (types 3 and 4) hit at any distance the frame allows.
                    if (
                        (hitMax != 0 && (dist < (hitMax + 125)) && (dist > (hitMax - 468))) ||
                        (hitMax != 0 && attackType > 2)
                       ) {
                        splatter.setSequence(0); // animate!
                        
                        // Damage comes from the difficulty table, and health is clamped at 0.
                        playerHitDamage = enemyDamageTable[attackType];
                        enemyHealth[targetEnemy] -= playerHitDamage;
                        
                        if (enemyHealth[targetEnemy] < 0) {
                            enemyHealth[targetEnemy] = 0;
                        }
                
                        // Splatter appears at the enemy's X, raised by an amount that depends on
                        // the attack.
                        splatX = 32 * enemyX[targetEnemy] / 1000;
                        splatY = (32 * enemyY[targetEnemy] / 1000) - enemyHitOffset[attackType];
                        
                        // show enemy damage
                        playerTextX = 32 * enemyX[targetEnemy] / 1000;
                        // Damage number starts three tiles above the enemy's feet.
                        playerTextY = 32 * (enemyY[targetEnemy]-3000) / 1000;
                        
                        enemyHealthShown = enemyHealth[targetEnemy];
                        
                        // A kill starts the dying sequence once and scores 600 plus 20 per point
                        // of the player's health, e.g. health 80 gives 2200.
                        if (enemyHealthShown<=0 && enemySprites[targetType].getSequence()!=4) {
                            enemySprites[targetType].setSequence(4);
                            enemyState[targetEnemy] = 4;
                            BloodfistTwo.currentScore+=(600+(health * 20));
                        
                            // play die sound
                            BloodfistTwo.playTrack(2, 1);
                        } else {
                            // play hit sound
                            BloodfistTwo.playTrack(6, 1);
                        }
                    }
                }
                
                // switch to second getSequence
                player.setSequence(playerAnim+1);
                
                // The first half of the attack has been resolved; the follow-through sequence set
                // just above plays with attacking set until it ends.
                attackType = -1;
                attacking = true;
            } else if (attacking) {
                // Returns to the fight stance once the follow-through ends or the fight is over.
                if (player.isFinished() || !engaged) {
                    // player no longer attacking
                    player.setSequence(18);
                    
                    attacking = false;
                }
            } else if (playerAnim==3) {
                // Sequence 3 is the duck, which returns to the stance when done.
                if (player.isFinished()) {
                    player.setSequence(18);
                }
            } else if (playerAnim==19 && !jumping) {
                // play jump animation until we're not jumping
                if (player.isFinished()) {
                    // The fight jump returns to the stance once it is finished and the player is
                    // back on the ground.
                    player.setSequence(18);
                }
            } else if (engaged && attackType==-1 && !jumping) {
                // if moving forward/backward while engaged
                // and not doing another attack
                if (velocity != 0) {
                    // Idle engaged player: shuffle animation while moving, stance when still.
                    player.setSequence(4);
                } else {
                    // default walking
                    player.setSequence(18);
                }
                
                // getting stamina
                stamina++;
                
                // Stamina recovers one point per update while engaged and idle, up to 100.
                if (stamina > 100) {
                    stamina = 100;
                }
            } else if (!engaged) {
                // return to default player animation
                if (jumping) {
                    // Outside a fight the animation simply follows movement: airborne, walking
                    // (fight step if a target is set) or standing.
                    player.setSequence(2);
                } else if (velocity != 0) {
                    if (targetEnemy!=-1) {
                        player.setSequence(4);
                    } else {
                        player.setSequence(1);
                    }
                } else {
                    player.setSequence(0);
                }
            }
        }
        
        // engaged?
        if (targetEnemy!=-1) {
            // Entering a fight switches to the stance immediately.
            if (!engaged) {
                // enter fighting stance
                
                player.setSequence(18);
                engaged = true;
            }
        } else if (engaged) {
            // leave fighting stance
            
            stamina = 0;
            // Leaving the fight empties stamina, returns to standing and clears any half-finished
            // attack.
            player.setSequence(0);
            
            engaged = false;
            attackType = -1;
            attacking = false;
        }
        
        // we finished!
        lastUpdateTime = now;
        
        // finished!
        updating = false;
        
        // Signals paint that the frame was computed and should be drawn.
        return true;
    }
    
    /**
     * Chooses the engaged enemy and runs its animations, attack hits on the player, spacing steps
     * and attack decisions. Only the target enemy acts; the others stay in their stored sequence.
     */
    protected final void updateEnemies() {
        // select the first living enemy in range
        int closestEnemy = -1;
        
        // Picks the lowest-index living enemy within 2500 (2.5 tiles) of the player, not the
        // nearest one.
        for (int i=0; i<enemyCount; i++) {
            // find out if enemy is in attack distance
            if (enemyState[i] != 5 &&
                enemyX[i] - 2500 <= playerX && playerX <= enemyX[i] + 2500) {
                closestEnemy = i;
                break;
            }
        }
        
        // On a target change the old target, if alive, goes back to standing; the new one is
        // restored to 100 health and takes the stance, and the player's stamina and the enemy's
        // aggression are refilled.
        if (closestEnemy != targetEnemy) {
            // enemy has been selected
            if (targetEnemy != -1 && enemyHealth[targetEnemy] > 0) {
                // revert animation to standing
                enemySprites[targetType].setSequence(0);
                enemyState[targetEnemy] = 0;
            }
            
            targetEnemy = closestEnemy;
            
            if (closestEnemy != -1) {
                enemyHealth[closestEnemy] = 100;
                targetType = enemyType[targetEnemy];
                enemySprites[targetType].setSequence(10);
                enemyState[closestEnemy] = 10;
            }
            
            stamina = 100;
            aggression = 100;
        }
        
        // if enemy is engaged
        if (targetEnemy != -1) {
            // Dying sequence 4 becomes down sequence 5 when it finishes; down enemies are ignored
            // by target selection, so the player is released.
            if (enemySprites[targetType].getSequence() == 4) {
                // enemy has ceased moving
                
                if (enemySprites[targetType].isFinished()) {
                    // boo! enemy is now down
                    enemySprites[targetType].setSequence(5);
                    enemyState[targetEnemy] = 5;
                    stamina = 100;
                    
                    // no blood splatter either
                    splatter.setSequence(-1);
                }
            }
            
            // A single step (sequence 1) returns to the stance when done.
            if (enemySprites[targetType].getSequence() == 1) {
                // enemy was walking
                if (enemySprites[targetType].isFinished()) {
                    // start walking again
                    enemySprites[targetType].setSequence(10);
                }
            }
            
            // face towards player
            enemyFacingLeft[targetEnemy] = playerX <= enemyX[targetEnemy];
            
            // hide the splatter once its animation is done
            if (splatter.isFinished()) {
                // Hides the splatter when its short animation ends.
                splatter.setSequence(-1);
            }
            
            // is enemy attacking?
            if (enemyAttackType != -1 && enemySprites[targetType].isFinished()) {
            
                // current frame of the player
                int playerFrame = player.getFrame();
                
                // did this attack do damage?
                int dist = Math.abs(enemyX[targetEnemy] - playerX);
                
                // specific enemy attack
                int hitMax = hitRanges[targetType + 3][enemyAttackType][playerFrame];
                
                // Uses tables 3 to 5 and the player's frame, e.g. a type 0 stab on a player in
                // stance (700) lands when the distance is over 232 and under 825, while a ducking
                // frame (0) is never hit.
                if ((dist < (hitMax + 125)) && (dist > (hitMax - 468)) && (hitMax != 0)) {
                    // ouch!
                    splatter.setSequence(0); // animate!
                
                    // Player loses the enemy's damage for that attack type, clamped at 0.
                    enemyHitDamage = enemyDamageValues[targetEnemy][enemyAttackType];
                    health -= enemyHitDamage;
                    
                    if (health < 0) {
                        health = 0;
                    }
                
                    // Splatter appears on the player, raised by an amount that depends on the
                    // enemy type and attack.
                    splatX = (32 * playerX / 1000);
                    splatY = (32 * playerY / 1000) - attackOffsets[targetType][enemyAttackType];
                
                    // show player damage
                    enemyTextX = 32 * playerX / 1000;
                    // Damage number starts three tiles above the player's feet.
                    enemyTextY = 32 * (playerY-3000) / 1000;
                    
                    // out of health: lose a life
                    if (health <= 0) {
                        // reset spawn settings
                        applySpawnSettings();
                        
                        // Losing all health costs a life and knocks the player down; health stays
                        // at 0 until the respawn in handleKey resets it to 100.
                        BloodfistTwo.playTrack(3, 1);
                        BloodfistTwo.lives--;
                        
                        // animate to getting up
                        player.setSequence(15);
                        
                        // no blood splatter either!
                        splatter.setSequence(-1);
                    } else {
                        // play hit sound
                        BloodfistTwo.playTrack(6, 1);
                    }
                }
                
                // Moves to the follow-through half of the strike (6 to 7 or 8 to 9).
                enemySprites[targetType].setSequence(enemySprites[targetType].getSequence() + 1);
                enemyAttackType = -1;
                enemyStrikeDone = true;
            }
            
            // After the follow-through the enemy resumes the stance, where it may step or attack
            // again.
            if (enemyStrikeDone && enemySprites[targetType].isFinished()) {
                enemySprites[targetType].setSequence(10);
                
                enemyStrikeDone = false;
            }
            
            if (player.getSequence()==15 || player.getSequence()==16) {
                // player is down: enemy stands still
                enemySprites[targetType].setSequence(0);
            } else {
                // From the stance the enemy keeps a gap of 563 to 1250 from the player, moving 200
                // at most once per 200 ms, e.g. facing left at 10000 with the player at 9600 (gap
                // 400) it steps right to 10200.
                if (enemySprites[targetType].getSequence()==10) {
                    // keep the fighting distance, at most one step every 200 ms
                    if (((enemyFacingLeft[targetEnemy] && (enemyX[targetEnemy] - playerX)<563) ||
                            (!enemyFacingLeft[targetEnemy] && (playerX - enemyX[targetEnemy])>1250)) &&
                        now - lastEnemyMoveTime > 200
                       ) {
                        // step right
                        lastEnemyMoveTime = now;
                    
                        // Stepping away from a player too close on its left, or toward a player
                        // too far to its right.
                        enemyX[targetEnemy] += 200;
                        
                        // can't walk too far
                        if (enemyX[targetEnemy] > (enemyStartX[targetEnemy] + 2000)) {
                            // At the two-tile limit from its start the enemy is held there and
                            // stays in the stance instead of walking.
                            enemyX[targetEnemy] = enemyStartX[targetEnemy] + 2000;
                        } else {
                            enemySprites[targetType].setSequence(1); // walk!
                        }
                    } else if (
                            ((enemyFacingLeft[targetEnemy] && (enemyX[targetEnemy] - playerX)>1250) ||
                            (!enemyFacingLeft[targetEnemy] && (playerX - enemyX[targetEnemy])<563)) &&
                            now - lastEnemyMoveTime > 200
                        ) {
                        // step left
                        lastEnemyMoveTime = now;
                    
                        // The mirror case: stepping away from a player too close on its right, or
                        // toward one too far to its left.
                        enemyX[targetEnemy] -= 200;
                        
                        // can't walk too far
                        if (enemyX[targetEnemy] < (enemyStartX[targetEnemy] - 2000)) {
                            // Same two-tile limit on the left side.
                            enemyX[targetEnemy] = enemyStartX[targetEnemy] - 2000;
                        } else {
                            enemySprites[targetType].setSequence(1); // walk!
                        }
                    } else {
                        // randomly decide to attack
                    
                        if (aggression > 25 &&
                            (Math.abs(random.nextInt()) % 10) > 8) {
                            // attack!
                        
                            // stab or flag pole ?
                            if (enemyAttackChance[targetEnemy][0] >
                                    (Math.abs(random.nextInt()) % 1000)) {
                            
                                // An attack is tried in roughly one update in ten when aggression
                                // exceeds 25; a stab (cost 15) is chosen when the enemy's
                                // threshold beats a random 0 to 999, else a pole swing (cost 25).
                                enemySprites[targetType].setSequence(6); // stab!
                                enemyAttackType = 0;
                                aggression -= 15;
                            } else {
                                enemySprites[targetType].setSequence(8); // flag pole!
                                enemyAttackType = 1;
                                aggression -= 25;
                            }
                        }
                    }
                    
                }
            }
            
            // Aggression grows while no enemy blow is pending and is capped at 100.
            if (enemyAttackType == -1) {
                // increase aggression by 1% per cycle
                aggression++;
            }
            
            if (aggression > 100) {
                aggression = 100;
            }
        }
    }
    
    // Runnable callback: repaint the canvas
    public final void run() {
        // Every repaint leads to paint, which runs update before drawing, so this call is what
        // advances the game.
        repaint();
    }
    
    /**
     * Applies one key to the game. dur is the held time in ms, or -1 for a fresh press. Which keys
     * work depends on the player's current sequence: standing or walking, airborne (2), lying (16)
     * and fight stance (18); other sequences ignore game keys.
     */
    protected final void handleKey(int keyCode, int dur) {
        // Keys are ignored while loading or stopped.
        if (!active) {
            return;
        }
        
        // abort game?
        if (keyCode == 42) {
            // Abort: end phase with the aborted result, leaving for the score screen after 1000
            // ms.
            endResult  = 1;
            endDelay   = 1000;
            
            phase      = 2;
            phaseStartTime = System.currentTimeMillis();
            
            return;
        }
        
        // toggle sound? (on the press only, not on each frame it is held)
        if (keyCode == 35) {
            // Toggles only on a fresh press; a held key would otherwise flip sound every update.
            if (dur < 0) {
                BloodfistTwo.soundOn = !BloodfistTwo.soundOn;
            }
            
            return;
        }
        
        // game controls
        switch (player.getSequence()) {
            case 0:
            case 1:
                // Inside the exit range this key finishes or advances the level; elsewhere it
                // jumps.
                if (keyCode == 50 || keyCode == -1) {
                    
                    // at the exit?
                    if ((playerX < exitMaxX) && (playerX > exitMinX)) {
                        // Level 3 is the last: win with a bonus of twice the remaining health;
                        // otherwise the next level is loaded and started at once.
                        if (levelNumber == 3) {
                            BloodfistTwo.playTrack(4, 1);
                            phase = 2;
                            endResult = 3;
                            
                            addBonus();
                            phaseStartTime = System.currentTimeMillis();
                        } else {
                            // move to next level
                            loadLevel(levelNumber+1);
                            // reset starts a new timer and turns the level back on after
                            // loadLevel.
                            reset();
                        }
                    } else {
                        // jump
                        verticalVelocity = -10000;

                        // A jump starts at -10000 and records its start height for fall damage.
                        jumping = true;
                        jumpStartY = playerY;
                    }
                } else if (keyCode == 51) {
                    // jump to right
                    verticalVelocity = -10000;
                    
                    // Diagonal jumps set full horizontal speed directly instead of accelerating.
                    velocity = 4000;
                    
                    jumping = true;
                    jumpStartY = playerY;
                } else if (keyCode == 49) {
                    // jump to left
                    verticalVelocity = -10000;
                    
                    velocity = -4000;
                    
                    jumping = true;
                    jumpStartY = playerY;
                } else if (keyCode == 53) {
                    // enter the exit
                    if ((playerX < exitMaxX) && (playerX > exitMinX)) {
                        // Same exit handling as the jump key, but without a jump when outside the
                        // exit.
                        if (levelNumber == 3) {
                            BloodfistTwo.playTrack(4, 1);
                            phase = 2;
                            endResult = 3;
                            
                            addBonus();
                            phaseStartTime = System.currentTimeMillis();
                        } else {
                            // move to next level
                            loadLevel(levelNumber+1);
                            reset();
                        }
                    }
                } else if (leftHeld || keyCode == -3) {
                    // walk left
                    int acc = (dur>=0) ? (6000 * dur / 1000) : +(1000);
                    // Acceleration of 6000 per second, e.g. 420 over a 70 ms hold; a fresh press
                    // adds 1000 at once. update clamps the result to 4000.
                    velocity -= acc;
                    facing = 1;
                } else if (rightHeld || keyCode == -4) {
                    // walk right
                    int acc = (dur>=0) ? (6000 * dur / 1000) : +(1000);
                    velocity += acc;
                    facing = 2;
                }
                break;
            // Lets the player steer in the air; the walking sequence is set as well.
            case 2:
                // walking left?
                if (keyCode == 52) {
                    int acc = (dur>=0) ? (6000 * dur / 1000) : +(1000);
                    velocity -= acc;
                    facing = 1;
                    player.setSequence(4);
                } else if (keyCode == 54) {
                    // walking right?
                    int acc = (dur>=0) ? (6000 * dur / 1000) : +(1000);
                    velocity += acc;
                    facing = 2;
                    
                    player.setSequence(4);
                }
                break;
            // A key while lying respawns the player unless the game has ended.
            case 16:
                // You're Dead!
                // respawn unless the game is over
                if (phase == 2) {
                    break;
                }
                
                velocity = 0;
                verticalVelocity = 0;
                playerX = spawnX;
                playerY = spawnY;
                screenX = 0;
                screenY = 0;
                
                // Respawning costs all ammo and restores full health and stamina.
                knifeAmmo = 0;
                starAmmo = 0;
                health = 100;
                stamina = 100;
                
                restarted = true;
                attackType = -1;
                attacking = false;
                engaged = false;
                
                // The getting-up sequence plays before normal control returns.
                player.setSequence(17);
                
                BloodfistTwo.levelStartTime = System.currentTimeMillis();
                break;
            // In the fight stance movement is a slow shuffle capped at 500 either way.
            case 18:
                // fighting stance
                if (keyCode==-3) {
                    int acc = (dur>=0 ? (2000 * dur / 1000) : +(1000));
                    velocity -= acc;
                    
                    
                    if (velocity<-500) {
                        velocity = -500;
                    }
                } else if (keyCode==-4) {
                    int acc = (dur>=0 ? (2000 * dur / 1000) : +(1000));
                    velocity += acc;
                    
                    
                    if (velocity>+500) {
                        velocity = +500;
                    }
                }
                
                // Attacks and jumps happen only on the first handling of a press, not while the
                // key is held.
                if (!keyJustPressed) {
                    break;
                }
            
                // The key set for the hook, butt, knee, knife and star is mirrored depending on
                // which way the player faces.
                if (facing == 2) {
                    switch (keyCode) {
                        case 57:
                            // knee?
                            if (stamina < 10) {
                                break;
                            }
                            
                            player.setSequence(7);
                            attackType = 2;
                            
                            stamina -= 10;
                            break;
                        case -2:
                        case 56:
                            // Ducking needs no stamina and returns to the stance when its sequence
                            // ends.
                            player.setSequence(3);
                            break;
                        case 55:
                            // star?
                            if (starAmmo > 0) {
                                // A throw needs ammo; each uses one and starts the throw sequence.
                                starAmmo--;
                                attackType = 4;
                                player.setSequence(13);
                            }
                            break;
                        case 49:
                            // knife?
                            if (knifeAmmo > 0) {
                                knifeAmmo--;
                                attackType = 3;
                                player.setSequence(11);
                            }
                            break;
                        case -1:
                        case 50:
                            // A jump from the stance uses the fight-jump sequence, held until
                            // landing.
                            verticalVelocity = -10000;
                            
                            jumping    = true;
                            jumpStartY = playerY;
                        
                            player.setSequence(19);
                            break;
                        case 51:
                            // butt?
                            if (stamina < 20) {
                                break;
                            }
                            
                            player.setSequence(9);
                            attackType = 1;
                            
                            stamina -= 20;
                            break;
                        case 54:
                            // hook?
                            if (stamina < 15) {
                                break;
                            }
                            
                            player.setSequence(5);
                            attackType = 0;
                            
                            stamina -= 15;
                            break;
                    }
                } else {
                    switch (keyCode) {
                        case 55:
                            // knee?
                            if (stamina < 10) {
                                break;
                            }
                            
                            player.setSequence(7);
                            attackType = 2;
                            
                            stamina -= 10;
                            break;
                        case 52:
                            // hook?
                            if (stamina < 15) {
                                break;
                            }
                            
                            player.setSequence(5);
                            attackType = 0;
                            
                            stamina -= 15;
                            break;
                        case -2:
                        case 56:
                            player.setSequence(3);
                            break;
                        case 49:
                            // butt?
                            if (stamina < 20) {
                                break;
                            }
                            
                            player.setSequence(9);
                            attackType = 1;
                            
                            stamina -= 20;
                            break;
                        case -1:
                        case 50:
                            verticalVelocity = -10000;
                            
                            jumping    = true;
                            jumpStartY = playerY;
                        
                            player.setSequence(19);
                            break;
                        case 51:
                            // knife?
                            if (knifeAmmo > 0) {
                                knifeAmmo--;
                                attackType = 3;
                                player.setSequence(11);
                            }
                            break;
                        case 57:
                            // star?
                            if (starAmmo > 0) {
                                starAmmo--;
                                attackType = 4;
                                player.setSequence(13);
                            }
                            break;
                    }
                }
                
                if (stamina < 0) {
                    // out of breath
                    attackType = -1;
                }
                break;
        }
        
        // Clears the fresh-press flag so a held key can't repeat an attack.
        keyJustPressed = false;
    }
        
    /**
     * Records the key for both the one-shot press and the held state; the game reacts on the next
     * update.
     */
    protected final void keyPressed(int key) {
        heldKey           = key;
        pressedKey        = key; // handled once on the next update
        keyJustPressed    = true;
        
        // These two codes are tracked separately so walking continues while another key is
        // pressed.
        if (key == 52) {
            leftHeld = true;
        }
        
        if (key == 54) {
            rightHeld = true;
        }
    }
    
    /**
     * Any release clears heldKey, even if another key is still held.
     */
    protected final void keyReleased(int key) {
        if (key == 52) {
            leftHeld = false;
        }
        
        if (key == 54) {
            rightHeld = false;
        }
        
        heldKey = 0;
    }
    
    private final void addBonus() {
        // Bonus of twice the remaining health, e.g. health 70 adds 140.
        BloodfistTwo.currentScore += 2 * health;
    }

    /**
     * Applies an item's effect by type and plays the pickup sound; unknown types only play the
     * sound.
     */
    private void collectItem(int type) {
        switch (type) {
            case 0:
                // Health above 100 is turned into score, e.g. health 80 gives 130, so 500 plus 30
                // is scored and health is set to 100.
                health += 50;
                
                BloodfistTwo.currentScore += 500;
                
                if (health > 100) {
                    BloodfistTwo.currentScore += (health - 100);
                    health = 100;
                }
                
                break;
            case 1:
                BloodfistTwo.lives++;
                BloodfistTwo.currentScore  += 1000;
                
                break;
            case 2:
                BloodfistTwo.currentScore += 800;
                
                lastItemType = 2;
                starAmmo += 3;
                
                break;
            case 3:
                BloodfistTwo.currentScore += 750;
                
                lastItemType = 3;
                knifeAmmo += 3;
                
                break;
        }
        
        // buzzz!
        BloodfistTwo.playTrack(1, 1);
    }
    
    private void pickupItemAt(int x, int y) {
        int scaleX = x / 1000;
        // Converts to tile indices; adding 1900 to Y rounds toward the row below, e.g. y 5000
        // becomes row 6.
        int scaleY = (y+1900) / 1000;
        
        // Collects at most one item per call.
        for (int j=0; j<items.length; j++) {
            if (items[j][1] == 1 && items[j][3] == scaleX
                                 && items[j][2] == scaleY) {
                items[j][1] =  0;
                
                collectItem(items[j][0]);
                
                break;
            }
        }
    }
    
    /**
     * Moves from (pX, pY) toward (aX, aY) in steps no longer than a tile, checking ground
     * crossings and solid tiles at each step. Writes the resolved position to out and returns true
     * if anything blocked the path or the player fell out of the map.
     */
    private boolean movePlayer(int pX, int pY, int aX, int aY, int[] out) {
        // move in steps so fast movement can't pass through tiles
        
        int dX   =  aX - pX;
        int dY   =  aY - pY;
        int dX_D =  dX;
        int dY_D =  dY;
    
        // how many calculation times required
        int calc = 1;
        
        // No movement means nothing to resolve; out is left unchanged.
        if (pX == aX && pY == aY) {
            return false;
        }
        
        // current step position
        int x = pX;
        int y = pY;
        
        out[0] = pX;
        out[1] = pY;
        
        // loop control
        boolean touchAnyWall = false;
        boolean moveStop = false;
        
        // absolute displacements
        int totalX = dX < 0 ? -dX : dX;
        int totalY = dY < 0 ? -dY : dY;
    
        // Long moves are cut into steps of at most one tile, e.g. dX 2500 gives 3 steps of 833.
        if (totalX > 1000 || totalY > 1000) {
            // split into steps of at most one tile
            if (totalX >= totalY) {
                calc = totalX / 1000 + 1;
            } else {
                calc = totalY / 1000 + 1;
            }
            
            dX_D = dX / calc;
            dY_D = dY / calc;
        }
        
        for (int i=0; i<calc && !moveStop; i++) {
            int atstartX = x;
            int atstartY = y;
            
            // The last step lands exactly on the target, so integer division loses nothing.
            if (i==calc-1) {
                // last step lands exactly on the target
                x = aX;
                y = aY;
            } else {
                x += dX_D;
                y += dY_D;
            }
            
            boolean touchWall = false;
            
            // check the left and then the right foot for landing on a tile
            if (hitsWall(atstartX - 500, atstartY, x - 500, y, out)) {
                x = out[0] + 500;
                y = out[1];
                
                touchWall = true;
            } else if (hitsWall(atstartX + 500, atstartY, x + 500, y, out)) {
                x = out[0] - 500;
                y = out[1];
                
                touchWall = true;
            }
            
            // Falling below the map bottom returns the player to the spawn point, takes a life and
            // leaves the player lying.
            if (y >= mapHeight * 1000 && !touchWall) {
                // he falls into a pit and dies!
                applySpawnSettings();
                
                out[0] = spawnX;
                out[1] = spawnY;
                
                BloodfistTwo.lives--;
                player.setSequence(16);
                
                return true;
            }
            
            // If the body fits at the new point the step is taken, ending the path if a foot
            // landed on ground.
            if (isClear(player, (32 * x / 1000), (32 * y / 1000))) {
                out[0] = x;
                out[1] = y;
                
                if (touchWall) {
                    touchAnyWall = true;
                    moveStop = true;
                }
            } else {
                // Otherwise tries moving only vertically, then only horizontally, then stays put;
                // any of these ends the path.
                if (isClear(player, (32 * atstartX / 1000), (32 * y / 1000))) {
                    out[0] = atstartX;
                    out[1] = y;
                } else if (isClear(player, (32 * x / 1000), (32 * atstartY / 1000))) {
                    out[0] = x;
                    out[1] = atstartY;
                } else {
                    out[0] = atstartX;
                    out[1] = atstartY;
                }
                
                moveStop = true;
                touchAnyWall = true;
            }
        }
        
        // True when something blocked the path at any step.
        return touchAnyWall;
    }
    
    /**
     * Reports where a foot moving from (x1, y1) to (x2, y2) first crosses downward into a lower
     * row whose tile is floor, writing that point to ret. Upward and sideways moves never count.
     */
    private final boolean hitsWall(int x1, int y1, int x2, int y2, int[] ret) {
        // no map tiles above y:0
        if (y2 < 0) {
            return false;
        }
        
        int startRow = y1 / 1000;
        int endRow = y2 / 1000;
        
        // Target rows outside the map have no floor.
        if (endRow < 0 || endRow >= mapHeight) {
            // no tall solids
            return false;
        }
        
        if (endRow > startRow) {
            // where did we hit when we crossed into the lower row?
            int hitY = endRow * 1000;
            // Interpolates X where the path meets the row's top, e.g. from (2000, 6800) to (2200,
            // 7200) it meets row 7 at X 2100, column 2.
            int hitX = x1 + (hitY - y1) * (x2 - x1) / (y2 - y1);
            
            int col = hitX / 1000;
            
            // Columns outside the map have no floor.
            if (col < 0 || col >= mapWidth) {
                // no wide solids
                return false;
            }
            
            // while fighting a live enemy, tiles with the 0x80 flag are the floor
            if (targetEnemy == -1 || enemyState[targetEnemy] == 5) {
                // Outside a fight the 0x40 ground bit is the floor; during one, the 0x80 bit.
                if ((mapData[0][endRow][col] & 0x40) == 0x40) {
                    ret[0] = hitX;
                    ret[1] = hitY;
            
                    return true;
                }
            } else {
                if ((mapData[0][endRow][col] & 0x80) == 0x80) {
                    ret[0] = hitX;
                    ret[1] = hitY;
            
                    return true;
                }
            }
        }
        
        return false;
    }

    /**
     * Reports whether a 32 px wide box around pixel X, from the sprite's top plus 24 px to its
     * bottom at pixel Y, overlaps no tile with the 0x80 bit. X outside the map counts as blocked.
     */
    private boolean isClear(Sprite s, int x, int y) {
        boolean value = false;
        
        if (x >= 0 && x < BloodfistTwo.mapPixelWidth) {
            int x1 = x - 16;
            int x2 = x + 16;
            int y1 = s.localTop(y) + 24;
            int y2 = s.localBottom(y);
            
            int x7 = x1 / 32;
            int y7 = y1 / 32;
            int x8 = x2 / 32;
            int y8 = y2 / 32;
            
            if ((x1 % 32) > (32-1)) {
                x7++;
            }

            if ((y1 % 32) > (32-1)) {
                y7++;
            }

            // A right edge exactly on a tile boundary doesn't reach into the next tile.
            if ((x2 % 32) < 1) {
                x8--;
            }
            
            // A bottom exactly on a tile boundary, such as feet resting on a tile, doesn't count
            // the tile below.
            if ((y2 % 32)==0) {
                y8--;
            }
            
            if (x8 < x7 || y8 < y7) {
                // This exception propagates out of update to paint, which clears updating and
                // skips the frame.
                throw new RuntimeException("SOLID ERROR");
            }
            
            // Clamps the tile range to the map so the scan can't index outside it.
            if (x7 < 0) {
                x7 = 0;
            }
            
            if (x8 >= mapWidth) {
                x8 = mapWidth-1;
            }
        
            if (y7 < 0) {
                y7 = 0;
            }
            
            if (y8 >= mapHeight) {
                y8 = mapHeight-1;
            }
            
            // Any tile with the 0x80 bit inside the box blocks the position.
            for (int posX = x7; posX <= x8; posX++) {
                for (int posY = y7; posY <= y8; posY++) {
                    if ((mapData[0][posY][posX] & 0x80) == 0x80) {
                        return false;
                    }
                }
            }
            
            value = true;
        }
        
        return value;
    }
}
