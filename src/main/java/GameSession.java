/*
 * Runs a turn-based tile simulation on a staggered hexagonal grid for a MIDP canvas. The map lives
 * in static parallel byte grids indexed [row][col], and the totals live in teamStats, teamIncome
 * and playerStats. Keys pass through keyPressed and handleKey, which dispatch on screenMode to
 * move the cursor, open menus, change tiles through selectItem, or settle a turn in endTurn.
 * Messages queue as linked Entry objects, and queueEvent shows each one at once. paint draws the
 * same state whenever a 500 ms timer finds redrawPending set, and saveGame and loadGame write and
 * read the fields in one fixed order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is static, so only one session's data exists at a time, and a second instance
 * would share and overwrite it. The instance itself supplies the canvas, the key events and the
 * repaint calls.
 */
final class GameSession extends BaseCanvas {
    /**
     * Polled by the repaint timer, which clears it and repaints. handleKey sets it on every key,
     * and paint sets it again while an event is pending or the overview is shown, so the blinking
     * elements keep animating. Starting as true gives one paint on the first tick.
     */
    private static boolean redrawPending = true;
    /**
     * One row per unit kind, indexed by tileKinds minus 11. Column 0 is the starting health,
     * doubled when tileDistance is 9 or more. Columns 1 and 2 are the amounts taken from
     * teamStats[4] and teamStats[5] while that health is still at its starting value. Example:
     * kind 12 far from any kind-17 tile starts with 20 * 2 = 40.
     */
    private static final byte[][] unitStats = {
        {24, 20, 6}, {20, 22, 4}, {20, 16, 10}, {16, 16, 3}, {24, 20, 12},
        {48, 54, 24}, {60, 70, 50}, {12, 11, 5}, {60, 50, 120}, {60, 85, 90}
    };
    /**
     * One row per tileTypes value. Columns 0 and 1 are the level step with and without the tile
     * flag, 2 is the stock slot the income goes to, and 3 is the income per full step. Columns 4
     * and 5 are the level limits with and without the flag, and 6 and 7 the countdown reset value
     * with and without it. Row 0 is all zeros, so an empty tile has a zero step and callers treat
     * its income as zero. Example: type 1 unflagged at level 16 yields 2 * 16 / 8 = 4 into slot 4.
     */
    private static final byte[][] tileStats = {
        {0, 0, 0, 0, 0, 0, 0, 0},
        {5, 8, 4, 2, 20, 16, 0, 0},
        {2, 4, 4, 1, 2, 4, 0, 0},
        {2, 2, 0, 0, 8, 8, 8, 8},
        {4, 4, 0, 0, 8, 8, 8, 8},
        {3, 5, 3, 3, 3, 5, 0, 0},
        {1, 1, 0, 0, 1, 1, 0, 0},
        {3, 4, 5, 2, 3, 4, 0, 0},
        {2, 4, 3, 3, 2, 4, 0, 0},
        {2, 2, 3, 60, 2, 2, 0, 0},
        {1, 2, 0, 0, 1, 2, 15, 30},
        {1, 1, 0, 0, 1, 1, 0, 0},
        {1, 1, 0, 0, 1, 1, 0, 0},
        {5, 5, 0, 0, 20, 20, 20, 20},
        {2, 2, 6, 60, 2, 2, 0, 0}
    };
    /**
     * One row per terrain kind minus 1, with kind 10 and unit kinds treated as kind 9. buildCost
     * averages the rows of two neighbouring tiles: column 0 gives the level preview and column 1
     * the amount taken from teamStats[5].
     */
    private static final byte[][] buildCosts = {
        {14, 6}, {10, 5}, {8, 4}, {6, 3}, {6, 3},
        {18, 8}, {30, 16}, {40, 20}, {4, 3}
    };
    // number of strings in each text group of the "game" resource
    private static final byte[] TEXT_GROUP_SIZES = {20, 23, 10, 9, 14, 10, 10, 6, 13, 5, 66};
    boolean paused = false;
    /**
     * Read by the repaint timer task: any positive soundTimer plays soundId once and is reset to
     * 0, so the value 5 works only as an on switch, not as a countdown.
     */
    byte soundId;
    byte soundTimer = 0;
    /**
     * Filled by loadTexts and set to null by unloadTexts. loadLevel and loadGame both unload it,
     * so anything that reads texts must wait until loadTexts has run again.
     */
    private static String[][] texts;
    /**
     * Indexed by playerStats[2], which updateStats keeps in 0..8. endTurn adds the entry to
     * playerStats[0] every turn, so low values of playerStats[2] raise it and high ones lower it.
     */
    private static final int[] levelAdjust = {1500, 1200, 800, 300, 0, -300, -1000, -1800, -3000};
    /**
     * Indexed by ring: 0 for the six neighbours, 1 for distance two, 2 for distance three.
     * heatCaps is the heat a unit raises a tile to, and heatSteps the increment applied while the
     * tile is below it.
     */
    private static final byte[] heatCaps = {10, 6, 4};
    private static final byte[] heatSteps = {6, 3, 2};
    /**
     * Heat changes from a random strike in endTurn: entry 0 applies to the struck tile, and
     * entries 1 to 3 to rings 0 to 2 around it.
     */
    private static final byte[] damageSteps = {-24, -18, -13, -8};
    /**
     * One row per difficulty value in playerStats[14]. Column 0 times teamStats[1] / 10 gives
     * teamStats[2], and column 1 is the number of random strike attempts per turn. Columns 2, 3
     * and 4 are fixed per-turn additions to teamStats[3], [4] and [5]. Example: difficulty 1 with
     * teamStats[1] = 12 gives teamStats[2] = 12 * 20 / 10 = 24.
     */
    private static final int[][] turnRates = {{24, 0, 8, 4, 2}, {20, 1, 6, 2, 1}, {16, 2, 4, 1, 0}, {14, 4, 2, 0, 0}};
    // neighbour offsets {col, row} for even and odd rows
    private static final byte[][][] neighborOffsets = {{{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 0}},
            {{-1, -1}, {0, -1}, {1, 0}, {0, 1}, {-1, 1}, {-1, 0}}};
    /**
     * The twelve cells at distance two, chosen by row parity. The 36-step loops in endTurn and
     * handleKey walk the six neighbours, then these twelve, then the eighteen outer cells, so the
     * loop index alone tells the ring.
     */
    private static final byte[][][] ringOffsets = {{{-1, -2}, {0, -2}, {1, -2}, {2, -1}, {2, 0}, {2, 1}, {1, 2}, {0, 2},
            {-1, 2}, {-1, 1}, {-2, 0}, {-1, -1}},
            {{-1, -2}, {0, -2}, {1, -2}, {1, -1}, {2, 0}, {1, 1}, {1, 2}, {0, 2}, {-1, 2}, {-2, 1}, {-2, 0}, {-2, -1}}};
    /**
     * The eighteen cells at distance three, per row parity; they are reached only through loop
     * indices 18 to 35.
     */
    private static final byte[][][] outerRingOffsets = {{{-1, -3}, {0, -3}, {1, -3}, {2, -3}, {2, -2}, {3, -1}, {3, 0}, {3, 1},
            {2, 2}, {2, 3}, {1, 3}, {0, 3}, {-1, 3}, {-2, 2}, {-2, 1}, {-3, 0}, {-2, -1}, {-2, -2}},
            {{-2, -3}, {-1, -3}, {0, -3}, {1, -3}, {2, -2}, {2, -1}, {3, 0}, {2, 1}, {2, 2}, {1, 3}, {0, 3}, {-1, 3},
            {-2, 3}, {-2, 2}, {-3, 1}, {-3, 0}, {-3, -1}, {-2, -2}}};
    /**
     * shortcutKeys maps a menu item code to the key code that selects it directly, 0 meaning
     * none. shortcutLabels holds the label drawn beside that item in the action menu; initGame
     * fills four of them.
     */
    private static int[] shortcutKeys;
    private static String[] shortcutLabels;
    /**
     * Pixel offsets of the edge sprites relative to a tile's top-left corner, one per direction
     * 0..5. They are used both for set edge bits and for a pending type-11 tile, whose direction
     * is stored in tileHealth.
     */
    private static int[][] edgeOffsets = {{0, 0}, {18, 0}, {27, 12}, {18, 23}, {0, 23}, {-9, 12}};
    /**
     * Every tile grid is allocated [mapHeight][mapWidth]. newGame gives 20 by 24, and loadGame
     * takes whatever size the record holds.
     */
    private static int mapWidth;
    private static int mapHeight;
    private static int canvasWidth;
    private static int canvasHeight;
    /**
     * The cursor is the selected cell, and the view cell is the one drawn at the screen centre.
     * clampView keeps the two near each other and keeps the view inside the map.
     */
    private static int cursorCol;
    private static int cursorRow;
    private static int viewCol;
    private static int viewRow;
    /**
     * viewRadiusCols counts the columns drawn either side of the view centre, and viewRadiusRows
     * the rows, as set in sizeChanged. viewHalfW and viewHalfH are the margins clampView keeps
     * from the map edge.
     */
    private static int viewRadiusCols;
    private static int viewRadiusRows;
    private static int viewHalfW;
    private static int viewHalfH;
    /**
     * Cell size comes from the icon cursor image. Icons in the strips are two pixels smaller,
     * which is why frame offsets use cellWidth - 2. Tile size comes from the tile cursor image.
     */
    private static int cellHeight;
    private static int cellWidth;
    private static int tileHeight;
    private static int tileWidth;
    private static int iconPadY;
    private static int iconPadX;
    private static int dialogPadY;
    private static int dialogPadX;
    private static int edgeSpriteW;
    private static int edgeSpriteH;
    // height of the two-line status bar
    private static int fontHeight;
    /**
     * Set to tileWidth / 4. Even rows are drawn shifted right by it and odd rows shifted left, so
     * the two row parities sit half a tile apart, matching the even/odd neighbour tables.
     */
    private static int hexOffset;
    private static int scrollMarkerW;
    private static int scrollMarkerH;
    private static int scrollMarkerX;
    private static int panelTileW;
    private static int panelTileH;
    private static int panelOffsetY;
    private static int iconBaseline;
    /**
     * hexStep is the horizontal distance between columns and also the frame width of the tile
     * strip; rowStep is the vertical distance between rows.
     */
    private static int hexStep;
    private static int rowStep;
    /**
     * Selects both what paint draws and how handleKey reacts: 0 map, 1 action menu, 2 whole-map
     * overview, 3 unit picker, 4 direction picker, 5 event text, 6 first placement, 7 unit detail,
     * 8 building detail, 9 summary.
     */
    private static int screenMode;
    /**
     * In the detail screens this is the selected column (0 level, 1 confirm, 2 remove). In the
     * direction picker it is the index into menuItems of the chosen direction.
     */
    private static int subMenuIndex;
    /**
     * The selected entry in the list menus. In every scrolling text it is also the first line
     * shown, since drawTextLines skips that many lines.
     */
    private static int menuIndex;
    /**
     * Index of the second visible entry in the list menus. The action menu shows menuScroll - 1 to
     * menuScroll + 2 and the unit picker menuScroll - 1 to menuScroll + 1, which is why it starts
     * at 1.
     */
    private static int menuScroll;
    /**
     * Number of list entries, or the number of scroll positions for a text. setMessage and
     * showEventMenu never let it drop below 1.
     */
    private static int menuCount;
    /**
     * All of these are derived from the canvas size in sizeChanged. eventTextWidth is the pixel
     * width that event texts are wrapped to.
     */
    private static int maxScrollCols;
    private static int visibleRows;
    private static int panelRows;
    private static int eventTextWidth;
    private static int textRowsShown;
    private static int textLineY;
    private static int textRows;
    private static int textLineY2;
    private static int visibleItems;
    /**
     * Filled by openActionMenu and openRoadMenu. It holds item codes for the action menu, unit
     * indices for the picker, or directions for the direction picker. The action menu reads four
     * slots, so openActionMenu pads it with 0.
     */
    private static int[] menuItems;
    /**
     * Set by openActionMenu when a matching unit is near. selectItem passes it to setFlag, which
     * decides whether the flagged columns of tileStats apply to the new building.
     */
    private static boolean[] menuEnabled;
    private static String titleText;
    private static String subtitleText;
    /**
     * Terrain kind per cell. Values 11 and up are unit kinds, and kind - 11 indexes unitStats.
     * paint uses the value directly as the frame in the tile strip.
     */
    private static byte[][] tileKinds;
    /**
     * The low six bits are edge bits, one per direction, which a finished type-11 tile sets in
     * pairs on both tiles. Bit 64 is the flag read by isFlagged.
     */
    private static byte[][] tileFlags;
    /**
     * Building type per cell, 0 for none. It indexes tileStats and, minus 1, the building icon
     * strip and texts[1].
     */
    private static byte[][] tileTypes;
    /**
     * Per-cell level whose map-wide sum is kept in playerStats[1]. Change it only through
     * setTileCount or adjustTileCount so that the sum stays right.
     */
    private static byte[][] tileLevel;
    /**
     * Distance along the edge network from the nearest kind-17 tile, with 9 meaning none. It is
     * rebuilt by recomputeDistances and is not saved. Values below 9 halve a unit's starting
     * health and enable menu item 6.
     */
    private static byte[][] tileDistance;
    /**
     * Second layer of the distance flood; it is allocated at the start of recomputeDistances and
     * dropped at its end.
     */
    private static byte[][] distanceScratch;
    /**
     * Coverage value per cell. Units raise it around themselves, it decays each turn and strikes
     * lower it. Any negative value shades the tile and clears its building at the next settle.
     */
    private static byte[][] tileHeat;
    /**
     * A counter whose meaning depends on the tile: growth for kinds 1 and 2, countdown for types
     * 3, 4, 10, 13 and 6, direction for type 11, yield base for types 9 and 14, decay for kind 5
     * and recovery for kind 10.
     */
    private static byte[][] tileHealth;
    /**
     * teamStats holds the stock totals, indexed 1 to 6. teamIncome holds the projected per-turn
     * change of the same slots and is rebuilt by computeResources.
     */
    private static int[] teamStats;
    private static int[] teamIncome;
    /**
     * Sixteen counters: [0] a running value moved by levelAdjust and drift, [1] the sum of
     * tileLevel, [2] and [9] derived tiers, [3] a 0..11 cycle, [7] the sum of [9] over turns, [8]
     * the turn count, [10] the growth accumulator, [11] the ceiling on teamStats[3], [12] and [13]
     * yield forecasts, [14] the difficulty and [15] the lowest [9] seen.
     */
    private static int[] playerStats;
    /**
     * Entries 0..9 count units per kind - 11, and entry 10 holds the total. endTurn zeroes and
     * recounts them each turn, so between turns they describe the last settled turn.
     */
    private static byte[] unitCounts;
    /**
     * Thirteen images loaded as m0..m12 and indexed by the *_IMG constants; most are horizontal
     * strips of equal-width frames.
     */
    private static Image[] sprites;
    /**
     * Total from the last report, handed to owner.offerScore when the report event is confirmed.
     */
    static int savedScore;
    /**
     * paint steps it 0, 12, 24 and back to 0, and draws blinking elements only at 0, so they show
     * on one paint in three.
     */
    private static int animFrame;
    /**
     * newGame indexes this with level - 1, so levels run 1..20. noiseMap passes the seed to
     * GameMidlet.setSeed before any random draw in loadLevel, so one level always starts
     * from the same seed.
     */
    private static final int[] LEVEL_SEEDS = {1985301959, 1985358318, 1985191662, 1985431693, 1985100582, 1985383865,
            1985218780, 1985272777, 1985119580, 1985067987, 1985023973, 1984985579, 1984968475, 1984942277, 1984907969,
            1984891935, 1984824139, 1984806964, 1984776121, 1984745497};
    private static MainCanvas owner;
    /**
     * Created in showNotify and cancelled in hideNotify, which also cancels secondaryTimer if one
     * is set. showNotify creates a new timer only when this is null.
     */
    private static Timer repaintTimer;
    private static Timer secondaryTimer;
    /**
     * 3 means no game is in progress, so hideNotify and quickSave skip the quicksave. 1 means
     * play, and it is the only state in which keyPressed handles keys.
     */
    static byte gameState = 3;
    /**
     * One-shot warnings for shortfalls in teamStats[3], [4] and [5]. The first endTurn that finds
     * a shortfall queues a warning and returns without settling; the next attempt settles anyway.
     * All three flags reset after a full turn, on reset and on load.
     */
    private static boolean foodWarned;
    private static boolean woodWarned;
    private static boolean stoneWarned;
    /**
     * True when the cursor is right of the view centre. The action menu then opens at the left
     * edge so it does not cover the cursor.
     */
    private static boolean facingLeft;
    /**
     * Singly linked queue of messages. The head is the one shown in screenMode 5, and the tail is
     * kept so appends need no walk.
     */
    private static Entry eventHead;
    private static Entry eventTail;
    /**
     * Head of the work list used by the distance flood. relaxNode inserts new nodes just after it,
     * and pollFloodNode removes it.
     */
    private static Node pendingFloodNode;
    private static Font font;
    /**
     * Text shown below the detail and summary screens, scrolled by menuIndex.
     */
    private static String currentText;

    /**
     * Indices into sprites; each one also fixes which resource m<n> is loaded into that slot.
     */
    private static final int CURSOR_IMG = 0;
    private static final int ICON_CURSOR_IMG = 1;
    private static final int BOX_IMG = 2;
    private static final int ICON_BOX_CURSOR_IMG = 3;
    private static final int ICON_BOX_IMG = 4;
    private static final int BUTTONS_IMG = 5;
    private static final int ICONS_IMG = 6;
    private static final int BUILDING_ICONS_IMG = 7;
    private static final int TILES_IMG = 8;
    private static final int ICON_BG_IMG = 9;
    private static final int SMALL_TILES_IMG = 10;
    private static final int BORDERS_IMG = 11;
    private static final int SHADE_IMG = 12;

    /**
     * Any exception from initGame is printed and swallowed, so a failed image load leaves the
     * session with partly filled sprites and geometry.
     */
    public GameSession(MainCanvas owner) {
        try {
            GameSession.owner = owner;
            initGame();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves to "quicksave" when a game is running, then cancels the repaint timer so it stops
     * while the canvas is hidden; showNotify creates a new one.
     */
    public void hideNotify() {
        if (gameState != 3) {
            saveGame("quicksave");
        }
        repaintTimer.cancel();
        repaintTimer = null;
        if (secondaryTimer != null) {
            secondaryTimer.cancel();
            secondaryTimer = null;
        }
    }

    /**
     * Keys are ignored unless gameState is 1, and every handled key is followed by a repaint.
     */
    public void keyPressed(int keyCode) {
        if (gameState == 1) {
            handleKey(keyCode);
            repaintCanvas();
        }
    }

    /**
     * Auto-repeat is treated as a new press, so holding a direction keeps moving the cursor.
     */
    public void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * Starts a level: drops the old quicksave and grids, generates a 20 by 24 map from the level's
     * seed and resets the stocks. loadLevel unloads texts, so loadTexts must run before the
     * opening event reads texts[10][7]. That event's col of -2 makes handleKey enter first
     * placement when it is confirmed. difficulty indexes turnRates, so it must be 0..3.
     */
    public void newGame(int level, int difficulty) {
        GameMidlet.deleteStore("quicksave");
        tileHeat = null;
        tileLevel = null;
        tileDistance = null;
        tileHealth = null;
        tileFlags = null;
        tileTypes = null;
        tileKinds = null;
        System.gc();
        loadLevel(20, 24, LEVEL_SEEDS[level - 1]);
        resetGame();
        playerStats[14] = difficulty;
        loadTexts();
        queueEvent(texts[10][7], -2, 0);
    }

    /**
     * Puts cursor and view at the map centre, drops pending events, and rebuilds incomes and tiers
     * before marking the game active.
     */
    private void resetGame() {
        screenMode = 0;
        cursorCol = viewCol = mapWidth / 2;
        cursorRow = viewRow = mapHeight / 2;
        animFrame = 0;
        foodWarned = false;
        woodWarned = false;
        stoneWarned = false;
        clearEvents();
        clampView();
        computeResources();
        updateStats();
        gameState = 1;
    }

    /**
     * Starts the repaint timer if none exists, ticking every 500 ms from now. Each tick repaints
     * only when redrawPending is set, and it plays a queued sound.
     */
    public void showNotify() {
        if (repaintTimer == null) {
            repaintTimer = new Timer();
            repaintTimer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    // The flag is cleared before the repaint, so a key pressed during the repaint
                    // sets it again and is not lost.
                    if (redrawPending) {
                        redrawPending = false;
                        repaintCanvas();
                    }
                    if (soundTimer > 0) {
                        soundTimer = 0;
                        SoundEffects.play(soundId);
                    }
                }
            }, 0L, 500L);
        }
    }

    private void repaintCanvas() {
        repaint();
    }

    /**
     * Sets a tile's level and adds the difference to playerStats[1], which keeps that counter
     * equal to the sum of tileLevel. Example: setting level 4 to 10 adds 6.
     */
    private static final void setTileCount(int level, int col, int row) {
        playerStats[1] += level - tileLevel[row][col];
        tileLevel[row][col] = (byte) level;
    }

    /**
     * Relative form of setTileCount: adds delta to both the tile and playerStats[1].
     */
    private static final void adjustTileCount(int delta, int col, int row) {
        playerStats[1] += delta;
        tileLevel[row][col] += delta;
    }

    /**
     * Recomputes the derived values from the stocks. teamStats[2] is at least 1 whenever
     * teamStats[1] is at least 1, since every column-0 entry in turnRates is 14 or more; the final
     * division needs that.
     */
    private static final void updateStats() {
        teamStats[2] = teamStats[1] * turnRates[playerStats[14]][0] / 10;
        // Counts the whole thousands of playerStats[0] above -10500, shifted to centre on 4, then
        // clamps to 0..9. Example: 0 gives 4 + (10 - 10) = 4, and -3000 gives 4 + (7 - 10) = 1.
        playerStats[9] = 4 + ((10500 + playerStats[0]) / 1000 - 10);
        if (playerStats[9] < 0) {
            playerStats[9] = 0;
        }
        if (playerStats[9] > 9) {
            playerStats[9] = 9;
        }
        // Four times playerStats[1] over teamStats[2], rounded to the nearest whole and capped at
        // 8. Example: 14 over 28 gives (20 + 5) / 10 = 2.
        playerStats[2] = Math.min((40 * playerStats[1] / teamStats[2] + 5) / 10, 8);
    }

    /**
     * Returns the yield a type-9 or type-14 tile would pay now; other types give 0 through a base
     * of 0.
     */
    private static final int tileYield(int col, int row) {
        int base = tileTypes[row][col] == 9 ? 50 : (tileTypes[row][col] == 14 ? 40 : 0);
        int mult = tileTypes[row][col] == 9 ? 8 : 1;
        // phase counts down by 1 each cycle step, from 12 at step 7 (the step in which endTurn
        // pays out) to 1 at step 6. Example: playerStats[3] = 5 gives phase 2, so a type-9 tile at
        // health 50 yields 50 * (50 + 16) / 100 = 33.
        int phase = (19 - playerStats[3]) % 12;
        if (phase == 0) {
            phase = 12;
        }
        return base * (tileHealth[row][col] + phase * mult) / 100;
    }

    /**
     * Rebuilds teamIncome and playerStats[11], [12] and [13] as a forecast of the next endTurn
     * without changing any stock. handleKey calls it to check whether an action can be afforded.
     * It reads unitCounts from the last settled turn.
     */
    private static final void computeResources() {
        for (int i = 0; i < 10; ++i) {
            teamIncome[i] = 0;
        }
        playerStats[12] = 0;
        playerStats[13] = 0;
        int woodTotal = 0;
        for (int col = 0; col < mapWidth; ++col) {
            for (int row = 0; row < mapHeight; ++row) {
                byte type = tileTypes[row][col];
                boolean flagged = isFlagged(col, row);
                byte level = tileLevel[row][col];
                // Same formula as in endTurn: income scales with level over the current step.
                // Example: type 5 unflagged at level 10 gives 3 * 10 / 5 = 6 into slot 3.
                byte cap = tileStats[type][flagged ? 0 : 1];
                byte slot = tileStats[type][2];
                int income;
                if (cap > 0) {
                    income = tileStats[type][3] * level / cap;
                } else {
                    income = 0;
                }
                // A type-6 tile still at its starting health is a unit not yet settled once, so it
                // costs its unitStats columns 1 and 2. The health comparison repeats the formula
                // used when the health was assigned.
                if (type == 6 && tileHealth[row][col] == unitStats[tileKinds[row][col] - 11][0] * (tileDistance[row][col] < 9 ? 1 : 2)) {
                    teamIncome[4] -= unitStats[tileKinds[row][col] - 11][1];
                    teamIncome[5] -= unitStats[tileKinds[row][col] - 11][2];
                } else if (type == 11) {
                    teamIncome[5] -= buildCost(col, row, tileHealth[row][col], 1);
                } else if (type == 9) {
                    playerStats[12] += tileYield(col, row);
                } else if (type == 14) {
                    playerStats[13] += tileYield(col, row);
                } else {
                    // Type 7 pays half unless the tile kind is 6. Slot-4 incomes are also summed
                    // for the capped bonus computed below.
                    if (type == 7 && tileKinds[row][col] != 6) {
                        income /= 2;
                    }
                    teamIncome[slot] += income;
                    if (slot == 4) {
                        woodTotal += income;
                    }
                }
            }
        }
        // Fixed upkeep, in the same order endTurn applies it: teamStats[1] from slot 3, a quarter
        // of it from slot 4, and a half and a third of the unit total from slots 4 and 5.
        teamIncome[3] -= teamStats[1];
        teamIncome[4] -= teamStats[1] / 4;
        teamIncome[4] -= unitCounts[10] / 2;
        teamIncome[5] -= unitCounts[10] / 3;
        // Adds the difficulty's per-turn amounts. woodAll adds the slot-4 amount to the summed
        // tile income for the bonus.
        teamIncome[3] += turnRates[playerStats[14]][2];
        teamIncome[4] += turnRates[playerStats[14]][3];
        int woodAll = woodTotal + turnRates[playerStats[14]][3];
        teamIncome[5] += turnRates[playerStats[14]][4];
        // Bonus of a quarter of slot-4 income, capped at ten per counted unit of kind 16. Example:
        // income 30 with one such unit gives min(7, 10) = 7.
        teamIncome[4] += Math.min(woodAll / 4, unitCounts[5] * 10);
        // Ceiling on teamStats[3] used by endTurn: 70 plus 25 per unit and 125 per unit of kind
        // 19.
        playerStats[11] = unitCounts[10] * 25 + unitCounts[8] * 125 + 70;
    }

    /**
     * Settles one turn. It first refuses to run when stocks would fall short (once per warning).
     * It then expires tile flags, processes units (training, counting, flagging and heat), settles
     * each tile's production and countdowns, and pays the cycle-7 bonuses. Next it applies random
     * strikes and a random walk, decays heat, recomputes distances and charges upkeep, and finally
     * updates teamStats[1], playerStats[0] and the tiers. The order matters because later passes
     * read heat, flags and unit counts written by earlier ones.
     */
    private void endTurn() {
        // With teamStats[1] gone, only the game-over event is queued; its -10 code sends the
        // player to the main menu when confirmed.
        if (teamStats[1] <= 0) {
            clearEvents();
            queueEvent(texts[10][37], -10, 0);
            return;
        }
        computeResources();
        updateStats();
        int hitUnit = -1;
        // A projected shortfall in slot 3 warns once and stops. For slots 4 and 5, a repeated
        // shortfall lets the turn proceed but, when units were counted, picks hitUnit, a random
        // position in the scan order of units; that unit is lost in the unit pass below.
        if (!foodWarned && teamStats[3] + teamIncome[3] < 0) {
            queueEvent(texts[10][23], -1, -1);
            foodWarned = true;
            return;
        } else if (teamStats[4] + teamIncome[4] < 0) {
            if (!woodWarned) {
                queueEvent(texts[10][24], -1, -1);
                woodWarned = true;
                return;
            } else if (unitCounts[10] > 0) {
                hitUnit = GameMidlet.nextRandom() % unitCounts[10];
            }
        }
        if (teamStats[5] + teamIncome[5] < 0) {
            if (!stoneWarned) {
                queueEvent(texts[10][25], -1, -1);
                stoneWarned = true;
                return;
            }
            if (unitCounts[10] > 0) {
                hitUnit = GameMidlet.nextRandom() % unitCounts[10];
            }
        }
        // Refused every time, with no one-shot flag, while the sum of levels exceeds twice
        // teamStats[2].
        if (playerStats[1] > teamStats[2] * 2) {
            queueEvent(texts[10][26], -1, -1);
            return;
        }
        int prevTier = playerStats[9];
        teamStats[3] += turnRates[playerStats[14]][2];
        teamStats[4] += turnRates[playerStats[14]][3];
        teamStats[5] += turnRates[playerStats[14]][4];
        int spread = 0;
        // Advances the 0..11 cycle; step 7 is the one that pays the bonuses below.
        ++playerStats[3];
        if (playerStats[3] == 12) {
            playerStats[3] = 0;
        }
        // Counts are rebuilt by the unit pass, which also uses unitCounts[10] as the running
        // position compared with hitUnit.
        for (int i = 0; i < 11; ++i) {
            unitCounts[i] = 0;
        }
        // Heading event: the texts[8] entry for the cycle step, then texts[8][12] and (turn + 16)
        // / 12. Example: turn 8 shows 2.
        queueEvent(texts[8][playerStats[3]] + ", " + texts[8][12] + " " + (playerStats[8] + 16) / 12, -1, -1);
        int festival = 0;
        int goldBonus = 0;
        int woodCut = 0;
        int disbanded = 0;
        boolean edgeRoad = false;
        boolean envoyArrived = false;
        // Drawn only on cycle step 7. For non-negative draws it ranges 26..75, so (festival - 26)
        // / 10 picks one of the five entries in texts[9].
        if (playerStats[3] == 7) {
            festival = 26 + GameMidlet.nextRandom() % 26 + GameMidlet.nextRandom() % 25;
        }
        int festivalFood = 0;
        // Removes every flag and converts each level back from the flagged step to the unflagged
        // one. The unit pass then re-flags tiles that still have a matching unit nearby. Example:
        // type 1 flagged at level 10 becomes 10 * 8 / 5 = 16.
        for (int col = 0; col < mapWidth; ++col) {
            for (int row = 0; row < mapHeight; ++row) {
                if (isFlagged(col, row)) {
                    byte type = tileTypes[row][col];
                    if (tileStats[type][0] != 0) {
                        setTileCount(tileLevel[row][col] * tileStats[type][1] / tileStats[type][0],
                                col, row);
                        setFlag(col, row, false);
                    }
                }
            }
        }
        // Unit pass over all cells with kind 11 or more.
        for (int col = 0; col < mapWidth; ++col) {
            for (int row = 0; row < mapHeight; ++row) {
                byte kind = tileKinds[row][col];
                byte type = tileTypes[row][col];
                if (kind >= 11) {
                    // A type-6 unit pays its cost on the first settle only, then loses tileLevel
                    // health per turn. Once health reaches 0 the type is cleared, the unit counts
                    // from then on, and an event is queued. Example: starting health 24 at level 6
                    // finishes on the fourth settle.
                    if (type == 6) {
                        if (tileHealth[row][col] == unitStats[kind - 11][0] * (tileDistance[row][col] < 9 ? 1 : 2)) {
                            teamStats[4] -= unitStats[kind - 11][1];
                            teamStats[5] -= unitStats[kind - 11][2];
                        }
                        tileHealth[row][col] -= tileLevel[row][col];
                        if (tileHealth[row][col] > 0) {
                            continue;
                        }
                        tileTypes[row][col] = 0;
                        ++disbanded;
                        setTileCount(tileDistance[row][col] < 9 ? 0 : 1, col, row);
                        queueEvent(texts[10][4]
                                + " " + texts[0][kind - 1] + " " + texts[10][5], col, row);
                        // A finished kind-20 unit subtracts 2 from playerStats[4] only when it is
                        // 0 or -1, so this happens once. Together with the single step from the
                        // type-11 border case, the value can reach -3.
                        if (kind == 20 && playerStats[4] <= 0 && playerStats[4] > -2) {
                            playerStats[4] -= 2;
                            envoyArrived = true;
                        }
                    }
                    // Units near a kind-17 tile hold level 0 and others level 1, with
                    // playerStats[1] adjusted to match.
                    setTileCount(tileDistance[row][col] < 9 ? 0 : 1, col, row);
                    // unitCounts[10] here is the number of units already counted. The unit at scan
                    // position hitUnit therefore becomes kind 9, is not counted and spreads no
                    // heat.
                    if (unitCounts[10] == hitUnit) {
                        tileKinds[row][col] = 9;
                        queueEvent(texts[10][29] + " " + texts[0][kind - 1] + " " + texts[10][62], col, row);
                        hitUnit = -1;
                        continue;
                    }
                    int dir;
                    int nx;
                    int ny;
                    int ring;
                    byte nType;
                    // Counted units set their own heat to 10 before spreading to the 36 cells
                    // around them.
                    ++unitCounts[kind - 11];
                    ++unitCounts[10];
                    tileHeat[row][col] = 10;
                    dir = 0;
                    while (dir < 36) {
                        nx = col + (dir < 6 ? neighborOffsets[row % 2][dir][0] : (dir < 18 ? ringOffsets[row % 2][dir - 6][0] : outerRingOffsets[row % 2][dir - 18][0]));
                        ny = row + (dir < 6 ? neighborOffsets[row % 2][dir][1] : (dir < 18 ? ringOffsets[row % 2][dir - 6][1] : outerRingOffsets[row % 2][dir - 18][1]));
                        ring = dir < 6 ? 0 : (dir < 18 ? 1 : 2);
                        if (inBounds(nx, ny)) {
                            nType = tileTypes[ny][nx];
                            // Within two rings, an unflagged tile whose type matches this unit's
                            // kind gets the flag, and its level is converted from the unflagged
                            // step to the flagged one. The pairs are kind 12 with types 1 and 2,
                            // kind 13 with type 8, kind 15 with type 7, and kind 14 with type 5.
                            if (dir < 18 && !isFlagged(nx, ny) && ((nType == 1 || nType == 2) && kind == 12 || (nType == 8 && kind == 13) || (nType == 7 && kind == 15) || (nType == 5 && kind == 14))) {
                                setTileCount(tileLevel[ny][nx] * tileStats[nType][0] / tileStats[nType][1], nx, ny);
                                setFlag(nx, ny, true);
                            }
                            // Heat below the ring's cap rises by the ring's increment. In the
                            // inner two rings it may then creep up by 1 until it is four above the
                            // cap, and kind 18 doubles the cap. Example: a neighbour at 4 goes to
                            // 10, then to 11 on the next unit, and at most to 14.
                            int cap = heatCaps[ring];
                            if (kind == 18) {
                                cap *= 2;
                            }
                            if (tileHeat[ny][nx] < cap) {
                                tileHeat[ny][nx] += heatSteps[ring];
                            } else if (dir < 18 && tileHeat[ny][nx] < cap + 4) {
                                ++tileHeat[ny][nx];
                            }
                            // Counts non-negative heat on kinds 1, 2 and 4 in the inner two rings:
                            // 4 for a neighbour and 1 for ring two. The total drives
                            // playerStats[0] at the end of the turn.
                            nType = tileKinds[ny][nx];
                            if (dir < 18 && tileHeat[ny][nx] >= 0 && (nType == 1 || nType == 2 || nType == 4)) {
                                spread += dir < 6 ? 4 : 1;
                            }
                        }
                        ++dir;
                    }
                }
            }
        }
        // Production pass: every cell is settled first by its terrain kind and then by its
        // building type.
        for (int col = 0; col < mapWidth; ++col) {
            for (int row = 0; row < mapHeight; ++row) {
                byte kind = tileKinds[row][col];
                byte type = tileTypes[row][col];
                boolean flagged = isFlagged(col, row);
                byte level = tileLevel[row][col];
                byte cap = tileStats[type][flagged ? 0 : 1];
                int yieldAmt;
                if (cap > 0) {
                    yieldAmt = tileStats[type][3] * level / cap;
                } else {
                    yieldAmt = 0;
                }
                boolean finished = false;
                switch (kind) {
                    case 1:
                    case 2:
                        if (type == 11) {
                            break;
                        }
                        // Kinds 1 and 2 regrow 1 health per turn up to 64, and types 1 and 2
                        // harvest their income from that health into teamStats[4]. Health below 0
                        // turns the cell into kind 3 and removes the building.
                        if (tileHealth[row][col] < 64) {
                            ++tileHealth[row][col];
                        }
                        if (type == 1 || type == 2) {
                            tileHealth[row][col] -= yieldAmt;
                            teamStats[4] += yieldAmt;
                            woodCut += yieldAmt;
                        }
                        // Kind 2 at 32 or more becomes kind 1 at health 32, and kind 1 below 32
                        // becomes kind 2. Both checks use the kind read at the start of the step.
                        if (kind == 2 && tileHealth[row][col] >= 32) {
                            tileKinds[row][col] = 1;
                            tileHealth[row][col] = 32;
                        }
                        if (kind == 1 && tileHealth[row][col] < 32) {
                            tileKinds[row][col] = 2;
                        }
                        if (tileHealth[row][col] < 0) {
                            tileKinds[row][col] = 3;
                            tileTypes[row][col] = 0;
                            setTileCount(0, col, row);
                            queueEvent(texts[10][0], col, row);
                        }
                        break;
                    // Without a building, kind 5 loses 3 per turn and becomes kind 4 at -15, five
                    // turns from 0.
                    case 5:
                        if (type == 0) {
                            tileHealth[row][col] -= 3;
                            if (tileHealth[row][col] <= -15) {
                                tileKinds[row][col] = 4;
                            }
                        }
                        break;
                    // Kind 10 recovers 1 per turn up to 100 under type 14, and otherwise falls by
                    // 2 toward 10.
                    case 10:
                        if (type == 14) {
                            tileHealth[row][col] = (byte) Math.min(tileHealth[row][col] + 1, 100);
                        } else {
                            tileHealth[row][col] = (byte) Math.max(tileHealth[row][col] - 2, 10);
                        }
                        break;
                    default:
                        break;
                }
                switch (type) {
                    case 3:
                    case 4:
                    case 10:
                    case 13:
                        // Countdown types lose tileLevel health per turn. Reaching 0 marks the
                        // cell finished for the block after this switch.
                        tileHealth[row][col] -= tileLevel[row][col];
                        finished = tileHealth[row][col] <= 0;
                        break;
                    case 5:
                        teamStats[3] += yieldAmt;
                        break;
                    case 7:
                        if (tileKinds[row][col] != 6) {
                            yieldAmt /= 2;
                        }
                        teamStats[5] += yieldAmt;
                        break;
                    // Type 8 pays like type 5 and warms each neighbour by 1, up to 5.
                    case 8:
                        teamStats[3] += yieldAmt;
                        for (int i = 0; i < 6; ++i) {
                            int nx = col + neighborOffsets[row % 2][i][0];
                            int ny = row + neighborOffsets[row % 2][i][1];
                            if (inBounds(nx, ny) && tileHeat[ny][nx] < 5) {
                                ++tileHeat[ny][nx];
                            }
                        }
                        break;
                    // Type 9 recovers 8 health up to 100. On cycle step 7 it pays festival *
                    // health / 100 and drops to 4. Example: festival 50 at health 100 pays 50.
                    case 9: {
                        tileHealth[row][col] = (byte) Math.min(tileHealth[row][col] + 8, 100);
                        int gain = festival * tileHealth[row][col] / 100;
                        if (playerStats[3] == 7) {
                            festivalFood += gain;
                            tileHealth[row][col] = 4;
                        }
                        break;
                    }
                    // A pending type-11 tile completes its edge. tileHealth holds the direction,
                    // the cost is charged, and the edge bit is set on this tile while the opposite
                    // bit (dir + 3) % 6 is set on the neighbour, so both ends agree. The building
                    // is then removed and the health reset for the kind.
                    case 11: {
                        byte dirIdx = tileHealth[row][col];
                        int nx = col + neighborOffsets[row % 2][dirIdx][0];
                        int ny = row + neighborOffsets[row % 2][dirIdx][1];
                        teamStats[5] -= buildCost(col, row, dirIdx, 1);
                        tileFlags[row][col] = (byte) (tileFlags[row][col] | 1 << dirIdx);
                        if (inBounds(nx, ny)) {
                            tileFlags[ny][nx] = (byte) (tileFlags[ny][nx] | 1 << (dirIdx + 3) % 6);
                        }
                        tileTypes[row][col] = 0;
                        resetTileHealth(col, row);
                        setTileCount(0, col, row);
                        queueEvent(texts[10][6], col, row);
                        // An edge touching the map border subtracts 1 from playerStats[4] only
                        // when it is zero or an even negative value, which takes 0 to -1 or -2 to
                        // -3.
                        if (col == 0 || col == mapWidth - 1 || row == 0 || row == mapHeight - 1 || nx == 0 || nx == mapWidth - 1
                                || ny == 0 || ny == mapHeight - 1) {
                            if (playerStats[4] > 0 || -playerStats[4] % 2 != 0) {
                                break;
                            }
                            --playerStats[4];
                            edgeRoad = true;
                            break;
                        }
                        break;
                    }
                    // Type 12 returns half of the unit's unitStats costs and turns the unit cell
                    // into kind 9 with no building.
                    case 12:
                        queueEvent(texts[10][29] + " " + texts[0][kind - 1] + " " + texts[10][30], col, row);
                        teamStats[4] += unitStats[kind - 11][1] / 2;
                        teamStats[5] += unitStats[kind - 11][2] / 2;
                        tileKinds[row][col] = 9;
                        clearTile(col, row);
                        screenMode = 0;
                        break;
                    // On cycle step 7, type 14 adds 40 * health / 100 to the gold bonus.
                    case 14:
                        if (playerStats[3] == 7) {
                            goldBonus += 40 * tileHealth[row][col] / 100;
                        }
                        break;
                    default:
                        break;
                }
                // A finished countdown replaces the terrain: type 3 gives kind 9, 4 gives kind 5,
                // 10 gives kind 2 and 13 gives kind 10, each with a matching starting health and
                // message.
                if (finished) {
                    tileKinds[row][col] = type == 3 ? (byte) 9 : (type == 4 ? (byte) 5 : (type == 10 ? (byte) 2 : (byte) 10));
                    tileHealth[row][col] = (byte) (type == 10 ? 1 : (type == 4 ? 4 : (type == 13 ? 10 : 0)));
                    tileTypes[row][col] = 0;
                    setTileCount(0, col, row);
                    queueEvent(texts[10][type == 3 ? 1 : (type == 4 ? 2 : (type == 10 ? 3 : 28))], col, row);
                }
            }
        }
        // Bonuses are credited before the message is built; the message names the festival level
        // and the amounts.
        teamStats[3] += festivalFood;
        teamStats[6] += goldBonus;
        if (festivalFood > 0 || goldBonus > 0) {
            String text = texts[10][12];
            if (festivalFood > 0) {
                text = text + " " + texts[10][13] + " " + texts[9][(festival - 26) / 10];
            }
            text = text + " " + texts[10][14];
            if (festivalFood > 0) {
                text = text + " " + festivalFood + " " + texts[10][15];
            }
            if (goldBonus > 0 && festivalFood > 0) {
                text = text + " " + texts[10][16] + " ";
            }
            if (goldBonus > 0) {
                text = text + goldBonus + " " + texts[10][17];
            }
            queueEvent(text + " " + texts[10][18], -1, -1);
        }
        // A value of -3 in playerStats[4] means both one-time steps have happened.
        if (envoyArrived || edgeRoad) {
            if (playerStats[4] == -3) {
                queueEvent(texts[10][46], -1, -1);
            } else if (envoyArrived) {
                queueEvent(texts[10][45], -1, -1);
            } else if (edgeRoad) {
                queueEvent(texts[10][44], -1, -1);
            }
        }
        String tributeText = "";
        // Once playerStats[4] is -3, or a ratio has already been recorded, the gold bonus first
        // raises playerStats[4] to at most 20 above its current value, and the rest goes to
        // teamStats[3]. Example: -3 with a bonus of 30 sets it to 17 and passes 13 on; the next
        // year then allows up to 37.
        if (goldBonus > 0 && (playerStats[4] == -3 || playerStats[5] > 0)) {
            if (playerStats[4] < -3) {
                playerStats[4] = 0;
            }
            int tribute = Math.min(playerStats[4] + 20, goldBonus);
            playerStats[4] = tribute;
            tributeText = tributeText + texts[10][48] + " " + tribute + " "
                    + texts[10][49] + " " + (tribute + 20) + " "
                    + texts[10][41];
            goldBonus -= tribute;
            // Records the best value of ten times that amount over teamStats[1]; the report score
            // uses it.
            int ratio = tribute * 10 / teamStats[1];
            if (ratio > playerStats[5]) {
                playerStats[5] = ratio;
            }
        }
        if (goldBonus > 0) {
            teamStats[3] += goldBonus;
            tributeText = tributeText + goldBonus + " " + texts[10][47];
        }
        if (tributeText != "") {
            queueEvent(tributeText, -1, -1);
        }
        // Each difficulty gets a number of strike attempts on random cells. A strike needs a
        // building, more than three units, a non-unit kind other than 8, and a roll of 0..10 above
        // the cell's heat, so heat of 10 or more is never hit.
        for (int i = 0; i < turnRates[playerStats[14]][1]; ++i) {
            int col = GameMidlet.nextRandom() % mapWidth;
            int row = GameMidlet.nextRandom() % mapHeight;
            if (tileTypes[row][col] != 0 && unitCounts[10] > 3 && tileKinds[row][col] != 8
                    && tileKinds[row][col] < 11 && GameMidlet.nextRandom() % 11 > tileHeat[row][col]) {
                // Case 0 also costs one from teamStats[1] and an extra 1000. Every strike costs
                // 1000 of playerStats[0] and cools the area, clearing buildings wherever heat goes
                // negative.
                int pick = GameMidlet.nextRandom() % 4;
                if (pick == 0) {
                    --teamStats[1];
                    playerStats[0] -= 1000;
                }
                playerStats[0] -= 1000;
                queueEvent(texts[10][19 + pick], col, row);
                tileHeat[row][col] += damageSteps[0];
                for (int dir = 0; dir < 36; ++dir) {
                    int nx = col + (dir < 6 ? neighborOffsets[row % 2][dir][0] : (dir < 18 ? ringOffsets[row % 2][dir - 6][0] : outerRingOffsets[row % 2][dir - 18][0]));
                    int ny = row + (dir < 6 ? neighborOffsets[row % 2][dir][1] : (dir < 18 ? ringOffsets[row % 2][dir - 6][1] : outerRingOffsets[row % 2][dir - 18][1]));
                    if (inBounds(nx, ny)) {
                        tileHeat[ny][nx] += damageSteps[dir < 6 ? 1 : (dir < 18 ? 2 : 3)];
                        if (tileHeat[ny][nx] < 0) {
                            clearTile(nx, ny);
                        }
                    }
                }
            }
        }
        // About one turn in 18, a random walk of 3 to 14 steps turns kinds 1 and 2 into kind 3. A
        // message points at the last converted cell only if one of the converted cells had
        // non-negative heat.
        if (GameMidlet.nextRandom() % 18 == 0) {
            int col = GameMidlet.nextRandom() % mapWidth;
            int row = GameMidlet.nextRandom() % mapHeight;
            int lastCol = col;
            int lastRow = row;
            int exposed = 0;
            for (int step = GameMidlet.nextRandom() % 12 + 3; step > 0; --step) {
                if (tileKinds[row][col] == 1 || tileKinds[row][col] == 2) {
                    tileKinds[row][col] = 3;
                    lastCol = col;
                    lastRow = row;
                    if (tileHeat[row][col] >= 0) {
                        ++exposed;
                    }
                }
                int dir = GameMidlet.nextRandom() % 6;
                int nx = col + neighborOffsets[row % 2][dir][0];
                int ny = row + neighborOffsets[row % 2][dir][1];
                if (inBounds(nx, ny)) {
                    col = nx;
                    row = ny;
                }
            }
            if (exposed > 0) {
                queueEvent(texts[10][64], lastCol, lastRow);
            }
        }
        // Heat rises toward 5 on cells that have or adjoin an edge, and falls toward -10
        // elsewhere. Negative heat clears the building, and values below -10 left by strikes
        // recover by 1 on even cycle steps.
        for (int col = 0; col < mapWidth; ++col) {
            for (int row = 0; row < mapHeight; ++row) {
                if (hasAdjacentSource(col, row) && tileHeat[row][col] < 5) {
                    ++tileHeat[row][col];
                } else if (tileHeat[row][col] > -10) {
                    --tileHeat[row][col];
                }
                if (tileHeat[row][col] < 0) {
                    clearTile(col, row);
                }
                if (tileHeat[row][col] < -10 && playerStats[3] % 2 == 0) {
                    ++tileHeat[row][col];
                }
            }
        }
        // Edges and unit positions may have changed, so distances are rebuilt before the next turn
        // reads them.
        recomputeDistances();
        // Upkeep mirrors computeResources, except that units whose training finished this turn are
        // left out of the unit charge.
        teamStats[4] += Math.min(woodCut / 4, unitCounts[5] * 10);
        teamStats[3] -= teamStats[1];
        teamStats[4] -= teamStats[1] / 4;
        teamStats[4] -= (unitCounts[10] - disbanded) / 2;
        teamStats[5] -= (unitCounts[10] - disbanded) / 3;
        // Slots 4 and 5 cannot stay negative. A negative slot 3 instead costs half the deficit
        // from teamStats[1] and blocks growth. Example: -9 loses 4.
        if (teamStats[4] < 0) {
            teamStats[4] = 0;
        }
        if (teamStats[5] < 0) {
            teamStats[5] = 0;
        }
        boolean broke = false;
        if (teamStats[3] < 0) {
            int lost = -teamStats[3] / 2;
            teamStats[1] -= lost;
            queueEvent(texts[10][34]
                    + " " + lost + " " + texts[10][35], -1, -1);
            teamStats[3] = 0;
            broke = true;
        }
        playerStats[11] = unitCounts[10] * 25 + unitCounts[8] * 125 + 70;
        // A stock more than 24 above the ceiling loses a third of the amount above it. Example:
        // ceiling 120 and stock 150 lose 10.
        if (teamStats[3] > playerStats[11] + 24) {
            int excess = (teamStats[3] - playerStats[11]) / 3;
            teamStats[3] -= excess;
            queueEvent(excess + " " + texts[10][38], -1, -1);
        }
        // playerStats[10] accumulates a random amount below twice teamStats[1]. Each full 180,
        // less a random 0..6, becomes one growth step, and the steps used are taken from the
        // accumulator.
        if (teamStats[1] > 0) {
            playerStats[10] += GameMidlet.nextRandom() % (teamStats[1] * 2);
            int grow = playerStats[10] / 180 - GameMidlet.nextRandom() % 7;
            if (grow > 0) {
                playerStats[10] -= 180 * grow;
            } else {
                grow = 0;
            }
            // Growth is capped at 7 plus 5 per unit; hitting the cap queues a message instead of
            // the count.
            int cap = unitCounts[10] * 5 + 7;
            if (!broke) {
                if (grow > 0) {
                    teamStats[1] += grow;
                    if (teamStats[1] > cap) {
                        teamStats[1] = cap;
                        queueEvent(texts[10][36], -1, -1);
                    } else {
                        queueEvent("" + grow + " " + texts[10][65], -1, -1);
                    }
                    grow = 0;
                }
                if (grow >= 0) {
                    int mood = Math.min(playerStats[0], 2000);
                    // With a positive playerStats[0] (counted up to 2000) there is a chance of an
                    // offer event coded -12, carrying 2..5 in its row field. handleKey adds that
                    // amount to teamStats[1] only when the player confirms.
                    if (mood > GameMidlet.nextRandom() % 18000 * 2) {
                        int extra = 2 + GameMidlet.nextRandom() % 4;
                        if (teamStats[1] + extra > cap) {
                            queueEvent(texts[10][36], -1, -1);
                        } else {
                            queueEvent(extra + " " + texts[10][63], -12, extra);
                        }
                    }
                }
            }
            // A negative playerStats[0] risks losing 2..5 from teamStats[1], and the loss is more
            // likely the lower the value is.
            if (playerStats[0] < -(GameMidlet.nextRandom() % 18000)) {
                int loss = -(2 + GameMidlet.nextRandom() % 4);
                queueEvent(-loss + " " + texts[10][35], -1, -1);
                teamStats[1] += loss;
            }
        }
        if (teamStats[1] <= 0) {
            queueEvent(texts[10][37], -10, 0);
        } else {
            // Moves playerStats[0] by the tier entry, then a further 3/20 of the way toward a
            // target set by spread per teamStats[1], capped at 2500. Example: spread 30,
            // teamStats[1] of 12 and a value of 200 give a target of 1000 and a drift of 120.
            playerStats[0] += levelAdjust[playerStats[2]];
            int drift = (Math.min(spread * 800 / teamStats[1] - 1000, 2500) - playerStats[0]) * 3 / 20;
            playerStats[0] += drift;
            if (playerStats[4] > 0) {
                playerStats[0] += playerStats[4] * 10 / teamStats[1];
            }
            updateStats();
            // Accumulates the tier for the average in reportStats, alongside the turn counter
            // below.
            playerStats[7] += playerStats[9];
        }
        ++playerStats[8];
        // Queues a message when the tier falls from 2 or more to below 2.
        if (prevTier >= 2 && playerStats[9] < 2) {
            queueEvent(texts[10][27], -1, -1);
        }
        if (playerStats[9] < playerStats[15]) {
            playerStats[15] = playerStats[9];
        }
        foodWarned = false;
        woodWarned = false;
        stoneWarned = false;
        // Every 60 turns the report event is queued.
        if (playerStats[8] % 60 == 0) {
            reportStats();
        }
    }

    /**
     * Builds the periodic report from five parts. It is queued as event -20 if the average tier
     * index is above 4, otherwise as event -21, which ends the game when confirmed.
     */
    private final void reportStats() {
        // Average tier times 100, rounded. Example: playerStats[7] = 300 over 60 turns gives 550,
        // tier index 5 and a score part of 100.
        int avg = playerStats[7] * 100 / playerStats[8] + 50;
        int score = avg - 450;
        int tierIdx = avg / 100;
        int lowest = playerStats[15] * 20;
        int goldPart = playerStats[5] * 3;
        int villagerPart = teamStats[1];
        int unitPart = unitCounts[10] * 2;
        String s = "";
        s = s + texts[10][50] + "\n\n";
        s = s + texts[10][52] + " " + teamStats[1] + "\n";
        s = s + texts[10][51] + " " + villagerPart + "\n\n";
        s = s + texts[10][53] + " " + unitCounts[10] + "\n";
        s = s + texts[10][51] + " " + unitPart + "\n\n";
        s = s + texts[10][54] + " " + texts[2][tierIdx] + "\n";
        s = s + texts[10][51] + " " + score + "\n\n";
        s = s + texts[10][55] + " " + texts[2][playerStats[15]] + "\n";
        s = s + texts[10][51] + " " + lowest + "\n\n";
        s = s + texts[10][56] + " " + playerStats[5] + " " + texts[10][17] + " " + texts[10][57] + "\n";
        s = s + texts[10][51] + " " + goldPart + "\n\n";
        // The sum becomes savedScore, which is passed to owner.offerScore when the report is
        // confirmed.
        int total = score + lowest + goldPart + villagerPart + unitPart;
        s = s + texts[10][58] + " " + total + "\n\n";
        boolean good = tierIdx > 4;
        savedScore = total;
        queueEvent(s + texts[10][59] + " " + texts[10][good ? 60 : 61], good ? -20 : -21, 0);
    }

    /**
     * Draws in layers: terrain and buildings (skipped on the full-screen modes), edges, cursor,
     * the pending-event marker, then the overlay for screenMode, the cursor info box and the
     * status bar. Vertical positions are centred on the area above the two-line status bar.
     */
    protected void paint(Graphics graphics) {
        graphics.setFont(font);
        int centerX = canvasWidth / 2;
        int centerY = (canvasHeight - fontHeight) / 2;
        int dxView = cursorCol - viewCol;
        int dyView = cursorRow - viewRow;
        int tileInsetX = (tileWidth - cellWidth + 2) / 2;
        int tileInsetY = (tileHeight - cellHeight + 2) / 2;
        facingLeft = dxView > 0;
        if (screenMode != 8 && screenMode != 7 && screenMode != 9
                && screenMode != 5 && screenMode != 2) {
            // Cells outside the map are drawn with kind 0, so the frame-0 tile fills the border
            // around the map.
            for (int dy = -viewRadiusRows; dy <= viewRadiusRows; ++dy) {
                int y = centerY + dy * rowStep - tileHeight / 2;
                for (int dx = -viewRadiusCols; dx <= viewRadiusCols; ++dx) {
                    int col = viewCol + dx;
                    int row = viewRow + dy;
                    byte heat;
                    byte type;
                    byte kind;
                    if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
                        kind = tileKinds[row][col];
                        type = tileTypes[row][col];
                        heat = tileHeat[row][col];
                    } else {
                        heat = 0;
                        type = 0;
                        kind = 0;
                    }
                    // Row parity shifts x by hexOffset so odd and even rows interleave. The same
                    // formula places the cursor and the direction preview.
                    int x = centerX + dx * hexStep + (row % 2 == 0 ? hexOffset : -hexOffset) - hexStep / 2;
                    drawSprite(graphics, sprites[TILES_IMG], tileWidth * kind, 0, x, y, tileWidth, tileHeight);
                    if (type != 0) {
                        drawSprite(graphics, sprites[BUILDING_ICONS_IMG], (cellWidth - 2) * (type - 1), 0,
                                x + tileInsetX, y + tileInsetY, cellWidth - 2, cellHeight - 2);
                    }
                    if (heat < 0) {
                        drawSprite(graphics, sprites[SHADE_IMG], 0, 0, x, y, tileWidth, tileHeight);
                    }
                }
            }
        }
        // Edges are drawn in a second pass so they lie over the neighbouring tiles as well.
        for (int dy = -viewRadiusRows; dy <= viewRadiusRows; ++dy) {
            int y = centerY + dy * rowStep - tileHeight / 2;
            for (int dx = -viewRadiusCols; dx <= viewRadiusCols; ++dx) {
                int col = viewCol + dx;
                int row = viewRow + dy;
                byte flags;
                byte type;
                if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
                    flags = tileFlags[row][col];
                    type = tileTypes[row][col];
                } else {
                    type = 0;
                    flags = 0;
                }
                int x = centerX + dx * hexStep + (row % 2 == 0 ? hexOffset : -hexOffset) - hexStep / 2;
                int s;
                // A pending type-11 tile shows its direction using frames 3 to 5, the second half
                // of the edge strip.
                if (type == 11) {
                    s = tileHealth[row][col];
                    drawSprite(graphics, sprites[BORDERS_IMG], edgeSpriteW * (s % 3 + 3), 0,
                            x + edgeOffsets[s][0], y + edgeOffsets[s][1], edgeSpriteW, edgeSpriteH);
                }
                // Only directions 5, 0 and 1 are drawn from a cell. The other three appear from
                // the neighbour, which holds the opposite bit once an edge is finished.
                if (flags != 0) {
                    for (s = -1; s <= 1; ++s) {
                        int bit = (s + 6) % 6;
                        if ((flags >> bit & 1) == 1) {
                            drawSprite(graphics, sprites[BORDERS_IMG], edgeSpriteW * (bit % 3), 0,
                                    x + edgeOffsets[bit][0], y + edgeOffsets[bit][1], edgeSpriteW, edgeSpriteH);
                        }
                    }
                }
            }
        }
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        // The cursor image's bottom edge sits on the cell's bottom.
        graphics.drawImage(sprites[CURSOR_IMG],
                centerX + dxView * hexStep + (cursorRow % 2 == 0 ? hexOffset : -hexOffset) - hexStep / 2,
                centerY + dyView * rowStep + tileHeight - tileHeight / 2, Graphics.BOTTOM | Graphics.LEFT);
        // Pending events show a blinking marker at the top-left and keep the repaint timer
        // drawing.
        if (eventHead != null && screenMode != 5) {
            redrawPending = true;
            if (animFrame < 12) {
                drawSprite(graphics, sprites[BUILDING_ICONS_IMG], (cellWidth - 2) * 20, 0, 4, 4, cellWidth - 2, cellHeight - 2);
                graphics.setClip(0, 0, canvasWidth, canvasHeight);
            }
        }
        subtitleText = "";
        titleText = "";
        // Kinds and types are 1-based indices into texts[0] and texts[1].
        if (screenMode == 0) {
            titleText = texts[0][tileKinds[cursorRow][cursorCol] - 1];
            if (tileTypes[cursorRow][cursorCol] != 0) {
                subtitleText = texts[1][tileTypes[cursorRow][cursorCol] - 1];
            } else {
                subtitleText = "";
            }
        } else if (screenMode == 6) {
            titleText = texts[0][tileKinds[cursorRow][cursorCol] - 1];
            subtitleText = texts[10][8];
        }
        // Full-screen event text scrolled by menuIndex, with arrows when more lines lie above or
        // below.
        if (screenMode == 5) {
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            graphics.setColor(0xEDDFBF);
            graphics.fillRect(0, 0, canvasWidth, canvasHeight);
            drawTextLines(eventHead.label, centerX, scrollMarkerH, graphics,
                    (canvasHeight - 2 * scrollMarkerH) / font.getHeight(), 0, false);
            if (menuIndex > 0) {
                drawSprite(graphics, sprites[BUTTONS_IMG], 0, 0,
                        centerX - scrollMarkerW / 2, 0, scrollMarkerW, scrollMarkerH);
            }
            if (menuIndex < menuCount - 1) {
                drawSprite(graphics, sprites[BUTTONS_IMG], 0, scrollMarkerH,
                        centerX - scrollMarkerW / 2, canvasHeight - scrollMarkerH, scrollMarkerW, scrollMarkerH);
            }
        } else if (screenMode == 4) {
            titleText = texts[7][2];
            subtitleText = texts[7][3];
            if (animFrame < 12) {
                int idx = menuItems[subMenuIndex];
                int sy = centerY + dyView * rowStep - tileHeight / 2;
                int sx = centerX + dxView * hexStep + (cursorRow % 2 == 0 ? hexOffset : -hexOffset) - hexStep / 2;
                drawSprite(graphics, sprites[BORDERS_IMG], edgeSpriteW * (idx % 3), 0,
                        sx + edgeOffsets[idx][0], sy + edgeOffsets[idx][1], edgeSpriteW, edgeSpriteH);
            }
        } else if (screenMode == 1) {
            int[][] pos = {{0, 0}};
            if (!facingLeft) {
                pos[0][0] = canvasWidth - cellWidth - 2 * iconPadX;
            }
            int py = centerY + pos[0][1] - (2 * cellHeight + iconPadY);
            int px = pos[0][0];
            drawPanel(sprites[BOX_IMG], cellWidth, cellHeight, 1, 4, graphics, px, py);
            for (int i = -1; i <= 2; ++i) {
                if (menuItems[menuScroll + i] == 23) {
                    drawSprite(graphics, sprites[ICONS_IMG], (cellWidth - 2) * 1, 0,
                            px + iconPadX + 1, py + iconPadY + 1 + cellHeight * (i + 1), cellWidth - 2, cellHeight - 2);
                } else if (menuItems[menuScroll + i] > 0) {
                    drawSprite(graphics, sprites[BUILDING_ICONS_IMG], (cellWidth - 2) * (menuItems[menuScroll + i] - 1), 0,
                            px + iconPadX + 1, py + iconPadY + 1 + cellHeight * (i + 1), cellWidth - 2, cellHeight - 2);
                }
                if (shortcutKeys[menuItems[menuScroll + i]] != 0) {
                    int lx = facingLeft ? px + 2 * iconPadX + cellWidth + 1 : px - cellWidth - 1;
                    int ly = py + iconPadY + 1 + cellHeight * (i + 1);
                    GameMidlet.drawCenteredText(shortcutLabels[menuItems[menuScroll + i]], graphics, lx + cellWidth / 2, ly + (cellHeight - font.getHeight()) / 2);
                }
                if (menuIndex == menuScroll + i) {
                    graphics.setClip(0, 0, canvasWidth, canvasHeight);
                }
                graphics.drawImage(sprites[ICON_CURSOR_IMG], px + iconPadX, py + iconPadY + cellHeight * (i + 1), Graphics.TOP | Graphics.LEFT);
            }
            // Arrows appear when entries exist above or below the four visible ones.
            if (menuScroll - 1 > 0) {
                drawSprite(graphics, sprites[BUTTONS_IMG], 0, 0, px + scrollMarkerX, py, scrollMarkerW, scrollMarkerH);
            }
            if (menuScroll + 3 < menuCount) {
                drawSprite(graphics, sprites[BUTTONS_IMG], 0, scrollMarkerH, px + scrollMarkerX, py + iconPadY + 4 * cellHeight, scrollMarkerW, scrollMarkerH);
            }
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            titleText = texts[1][menuItems[menuIndex] - 1];
            subtitleText = "";
        } else if (screenMode == 3) {
            int py = centerY - (3 * tileHeight / 2 + iconPadY);
            int px = dxView > 0 ? 0 : canvasWidth - sprites[ICON_BOX_IMG].getWidth();
            drawPanel(sprites[ICON_BOX_IMG], tileWidth, tileHeight, 1, 3, graphics, px, py);
            for (int i = -1; i <= 1; ++i) {
                drawSprite(graphics, sprites[TILES_IMG], tileWidth * (11 + menuScroll + i), 0,
                        px + iconPadX + 1, py + iconPadY + 1 + tileHeight * (i + 1), tileWidth, tileHeight);
                if (menuIndex == menuScroll + i) {
                    graphics.setClip(0, 0, canvasWidth, canvasHeight);
                    graphics.drawImage(sprites[ICON_BOX_CURSOR_IMG], px + iconPadX, py + iconPadY + tileHeight * (i + 1), Graphics.TOP | Graphics.LEFT);
                }
            }
            if (menuScroll - 1 > 0) {
                drawSprite(graphics, sprites[BUTTONS_IMG], 0, 0, px + scrollMarkerX, py, scrollMarkerW, scrollMarkerH);
            }
            if (menuScroll + 2 < menuCount) {
                drawSprite(graphics, sprites[BUTTONS_IMG], 0, scrollMarkerH, px + scrollMarkerX,
                        py + iconPadY + 3 * tileHeight, scrollMarkerW, scrollMarkerH);
            }
            titleText = texts[0][menuItems[menuIndex] + 11 - 1];
            subtitleText = "";
        } else if (screenMode == 9) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, canvasWidth, canvasHeight);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(texts[8][12] + " " + ((playerStats[8] + 15) / 12) + ", "
                    + texts[8][playerStats[3]], centerX, 1, Graphics.TOP | Graphics.HCENTER);
            for (int i = 0; i < 5; ++i) {
                int px = i < 3 ? 8 : centerX + 8;
                int py = cellHeight + (i < 3 ? i * cellHeight : (i - 3) * cellHeight);
                drawSprite(graphics, sprites[ICONS_IMG], i * (cellWidth - 2), 0, px, py,
                        cellWidth - 2, cellHeight - 2);
                graphics.setClip(0, 0, canvasWidth, canvasHeight);
                String s = String.valueOf(teamStats[i + 1]);
                if (i == 1) {
                    s = playerStats[1] + "/" + s;
                } else if (teamIncome[i + 1] > 0) {
                    s = s + "+" + teamIncome[i + 1];
                } else if (teamIncome[i + 1] < 0) {
                    s = s + "-" + -teamIncome[i + 1];
                }
                GameMidlet.drawText(s, graphics, px + cellWidth, py + iconBaseline);
            }
            drawTextLines(currentText, centerX, textLineY, graphics, textRowsShown, -1, true);
        } else if (screenMode == 8) {
            byte type = tileTypes[cursorRow][cursorCol];
            boolean flagged = isFlagged(cursorCol, cursorRow);
            byte level = tileLevel[cursorRow][cursorCol];
            byte cap = tileStats[type][flagged ? 0 : 1];
            byte capB = tileStats[type][flagged ? 4 : 5];
            int income = tileStats[type][3] * level / cap;
            byte slot = tileStats[type][2];
            if (type == 7 && tileKinds[cursorRow][cursorCol] != 6) {
                income /= 2;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, canvasWidth, canvasHeight);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(texts[7][1], centerX, 3, Graphics.TOP | Graphics.HCENTER);
            int[][] pos = new int[3][2];
            pos[0][0] = centerX - cellWidth / 2;
            pos[0][1] = cellHeight - 2;
            pos[1][0] = centerX - 3 * cellWidth;
            pos[1][1] = cellHeight * 2;
            pos[2][0] = centerX - cellWidth;
            pos[2][1] = cellHeight * 3;
            drawSprite(graphics, sprites[BUILDING_ICONS_IMG], (cellWidth - 2) * (type - 1), 0, pos[0][0], pos[0][1],
                    cellWidth - 2, cellHeight - 2);
            drawSprite(graphics, sprites[ICONS_IMG], (cellWidth - 2) * 1, 0, pos[1][0], pos[1][1],
                    cellWidth - 2, cellHeight - 2);
            GameMidlet.drawCenteredText(String.valueOf(level), graphics, pos[1][0] + cellWidth + cellWidth / 2, pos[1][1] + iconBaseline);
            if (type != 3 && type != 10 && type != 4 && type != 6
                    && type != 11 && type != 13 && type != 12) {
                // Types 9 and 14 show their base share of the current health instead of the
                // tileStats income.
                if (type == 9) {
                    income = 50 * Math.abs(tileHealth[cursorRow][cursorCol]) / 100;
                }
                if (type == 14) {
                    income = 40 * Math.abs(tileHealth[cursorRow][cursorCol]) / 100;
                }
                drawSprite(graphics, sprites[ICONS_IMG], (cellWidth - 2) * 6, 0, pos[1][0] + cellWidth * 2, pos[1][1],
                        (cellWidth - 2) * 2, cellHeight - 2);
                drawSprite(graphics, sprites[ICONS_IMG], (cellWidth - 2) * (slot - 1), 0, pos[1][0] + cellWidth * 4, pos[1][1],
                        cellWidth - 2, cellHeight - 2);
            } else {
                if (type == 12) {
                    income = 1;
                } else {
                    income = (tileStats[type][flagged ? 6 : 7] + level - 1) / level;
                }
                drawSprite(graphics, sprites[BUILDING_ICONS_IMG], (cellWidth - 2) * 15, 0, pos[1][0] + cellWidth * 4, pos[1][1],
                        cellWidth - 2, cellHeight - 2);
            }
            GameMidlet.drawCenteredText(String.valueOf(income), graphics, pos[1][0] + cellWidth * 5 + cellWidth / 2, pos[1][1] + iconBaseline);
            drawSprite(graphics, sprites[BUILDING_ICONS_IMG], (cellWidth - 2) * 19, 0, pos[2][0], pos[2][1],
                    cellWidth - 2, cellHeight - 2);
            drawSprite(graphics, sprites[BUILDING_ICONS_IMG], (cellWidth - 2) * 14, 0, pos[2][0] + cellWidth, pos[2][1],
                    cellWidth - 2, cellHeight - 2);
            if (subMenuIndex == 0) {
                if (level < capB) {
                    drawSprite(graphics, sprites[BUTTONS_IMG], 0, 0,
                            pos[1][0] + (cellWidth - 2) / 2 - scrollMarkerW / 2, pos[1][1] - scrollMarkerH + 1,
                            scrollMarkerW, scrollMarkerH);
                }
                if (level > cap) {
                    drawSprite(graphics, sprites[BUTTONS_IMG], 0, scrollMarkerH,
                            pos[1][0] + (cellWidth - 2) / 2 - scrollMarkerW / 2, pos[1][1] + cellWidth - 3,
                            scrollMarkerW, scrollMarkerH);
                }
                // When the flagged and unflagged limits match, the level cannot be changed, so the
                // selection jumps to the confirm position.
                if (cap == capB) {
                    subMenuIndex = 1;
                }
            }
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            if (subMenuIndex == 0) {
                graphics.drawImage(sprites[ICON_CURSOR_IMG], pos[1][0] - 1, pos[1][1] - 1, Graphics.TOP | Graphics.LEFT);
            } else if (subMenuIndex == 1) {
                graphics.drawImage(sprites[ICON_CURSOR_IMG], pos[2][0] - 1, pos[2][1] - 1, Graphics.TOP | Graphics.LEFT);
            } else if (subMenuIndex == 2) {
                graphics.drawImage(sprites[ICON_CURSOR_IMG], pos[2][0] + cellWidth - 1, pos[2][1] - 1, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            drawTextLines(currentText, centerX, textLineY, graphics, textRowsShown, -1, true);
        } else if (screenMode == 7) {
            byte kind = tileKinds[cursorRow][cursorCol];
            byte level = tileLevel[cursorRow][cursorCol];
            // Turns left for a unit: health over level, rounded up. Example: 24 at level 5 gives
            // 5.
            int cost = (tileHealth[cursorRow][cursorCol] + level - 1) / level;
            graphics.setColor(0);
            graphics.fillRect(0, 0, canvasWidth, canvasHeight);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(texts[7][1], centerX, 3, Graphics.TOP | Graphics.HCENTER);
            int[][] pos = new int[3][2];
            pos[0][0] = centerX;
            pos[0][1] = cellHeight + 1;
            pos[1][0] = centerX - cellWidth * 6 / 2 + 1;
            pos[1][1] = cellHeight + tileHeight + 1;
            pos[2][0] = centerX - cellWidth * 6 / 2 + 1;
            pos[2][1] = cellHeight * 2 + tileHeight + 1;
            drawSprite(graphics, sprites[TILES_IMG], kind * tileWidth, 0, pos[0][0] - tileWidth / 2, pos[0][1],
                    tileWidth, tileHeight);
            drawSprite(graphics, sprites[ICONS_IMG], (cellWidth - 2) * 3, 0, pos[1][0], pos[1][1],
                    cellWidth - 2, cellHeight - 2);
            GameMidlet.drawText(unitStats[kind - 11][1] + "/" + teamStats[4], graphics, pos[1][0] + cellWidth, pos[1][1] + iconBaseline);
            drawSprite(graphics, sprites[ICONS_IMG], (cellWidth - 2) * 1, 0, pos[1][0] + cellWidth * 3, pos[1][1],
                    cellWidth - 2, cellHeight - 2);
            GameMidlet.drawCenteredText(String.valueOf(level), graphics, pos[1][0] + cellWidth * 4 + cellWidth / 2 - 1, pos[1][1] + iconBaseline);
            drawSprite(graphics, sprites[ICONS_IMG], (cellWidth - 2) * 4, 0, pos[2][0], pos[2][1],
                    cellWidth - 2, cellHeight - 2);
            GameMidlet.drawText(unitStats[kind - 11][2] + "/" + teamStats[5], graphics, pos[2][0] + cellWidth, pos[2][1] + iconBaseline);
            drawSprite(graphics, sprites[BUILDING_ICONS_IMG], (cellWidth - 2) * 15, 0, pos[2][0] + cellWidth * 3, pos[2][1],
                    cellWidth - 2, cellHeight - 2);
            GameMidlet.drawText(String.valueOf(cost), graphics, pos[1][0] + cellWidth * 4, pos[2][1] + iconBaseline);
            drawSprite(graphics, sprites[BUILDING_ICONS_IMG], (cellWidth - 2) * 19, 0, pos[1][0] + cellWidth * 5, pos[1][1],
                    cellWidth - 2, cellHeight - 2);
            drawSprite(graphics, sprites[BUILDING_ICONS_IMG], (cellWidth - 2) * 14, 0, pos[2][0] + cellWidth * 5, pos[2][1],
                    cellWidth - 2, cellHeight - 2);
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            int mx = 0;
            int my = 0;
            if (subMenuIndex == 0) {
                mx = pos[1][0] + cellWidth * 4 - 1;
                my = pos[1][1] - 1;
            } else if (subMenuIndex == 1) {
                mx = pos[1][0] + cellWidth * 5 - 1;
                my = pos[1][1] - 1;
            } else if (subMenuIndex == 2) {
                mx = pos[2][0] + cellWidth * 5 - 1;
                my = pos[2][1] - 1;
            }
            graphics.drawImage(sprites[ICON_CURSOR_IMG], mx, my, Graphics.TOP | Graphics.LEFT);
            // An up arrow shows while the level is below the health and a down arrow while it is
            // above 1, matching the limits in handleKey.
            if (subMenuIndex == 0) {
                if (level < tileHealth[cursorRow][cursorCol]) {
                    drawSprite(graphics, sprites[BUTTONS_IMG], 0, 0,
                            mx + cellWidth / 2 - scrollMarkerW / 2, my - scrollMarkerH + 1, scrollMarkerW, scrollMarkerH);
                }
                if (level > 1) {
                    drawSprite(graphics, sprites[BUTTONS_IMG], 0, scrollMarkerH,
                            mx + cellWidth / 2 - scrollMarkerW / 2, my + cellHeight - 1, scrollMarkerW, scrollMarkerH);
                }
            }
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            drawTextLines(currentText, centerX, textLineY2, graphics, textRows, -1, true);
        } else if (screenMode == 2) {
            redrawPending = true;
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, canvasWidth, canvasHeight);
            int ox = centerX - mapWidth * panelTileW / 2 - 2;
            int oy = centerY - mapHeight * panelOffsetY / 2;
            drawPanel(sprites[ICON_BG_IMG], cellWidth, cellHeight, maxScrollCols, panelRows, graphics,
                    centerX - maxScrollCols * cellWidth / 2 - dialogPadX,
                    centerY - panelRows * cellHeight / 2 - dialogPadY);
            for (int col = 0; col < mapWidth; ++col) {
                for (int row = 0; row < mapHeight; ++row) {
                    byte kind;
                    if (col == cursorCol && row == cursorRow && animFrame < 12) {
                        kind = 0;
                    } else if (tileKinds[row][col] >= 11) {
                        kind = 11;
                    } else {
                        kind = tileKinds[row][col];
                    }
                    drawSprite(graphics, sprites[SMALL_TILES_IMG], panelTileW * kind, 0,
                            ox + col * panelTileW + (row % 2 == 0 ? panelTileW / 2 : 0),
                            oy + row * panelOffsetY, panelTileW, panelTileH);
                }
            }
        }
        // Info box for the cursor cell, showing its level and one value. The value is the income,
        // the turns left for countdown types, or, for pending edges and the direction picker, a
        // build cost charged to slot 5.
        if (screenMode == 0 && (tileTypes[cursorRow][cursorCol] != 0
                || tileKinds[cursorRow][cursorCol] >= 11 && tileLevel[cursorRow][cursorCol] > 0)
                || screenMode == 4) {
            byte type = tileTypes[cursorRow][cursorCol];
            byte level = tileLevel[cursorRow][cursorCol];
            byte cap = tileStats[type][isFlagged(cursorCol, cursorRow) ? 0 : 1];
            int income = 0;
            byte slot = tileStats[type][2];
            if (type != 6 && type != 3 && type != 10
                    && type != 4 && type != 13) {
                if (screenMode != 4 && type != 11) {
                    if (type == 12) {
                        income = 1;
                    } else if (type != 0) {
                        income = tileStats[type][3] * level / cap;
                    }
                } else {
                    income = buildCost(cursorCol, cursorRow, menuItems[subMenuIndex], 1);
                    slot = 5;
                }
            } else {
                income = (tileHealth[cursorRow][cursorCol] + level - 1) / level;
            }
            if (type == 9 || type == 14) {
                income = tileYield(cursorCol, cursorRow);
            }
            if (type == 7 && tileKinds[cursorRow][cursorCol] != 6) {
                income /= 2;
            }
            // The box opens on the side away from the cursor, and type 1 gets a third row for its
            // health.
            int px = dxView > 0 ? 0 : canvasWidth - 2 * cellWidth - 2 * iconPadX;
            int py = canvasHeight - fontHeight - 2 * cellHeight - 2 * iconPadY;
            if (type == 1) {
                py -= cellHeight;
            }
            drawPanel(sprites[BOX_IMG], cellWidth, cellHeight, 2, type == 1 ? 3 : 2, graphics, px, py);
            drawSprite(graphics, sprites[ICONS_IMG], (cellWidth - 2) * 1, 0, px + iconPadX, py + iconPadY,
                    cellWidth - 2, cellHeight - 2);
            GameMidlet.drawText(String.valueOf(level), graphics, px + iconPadX + cellWidth, py + iconPadY + iconBaseline);
            if (type != 0 || screenMode == 4) {
                if (slot == 0) {
                    drawSprite(graphics, sprites[BUILDING_ICONS_IMG], (cellWidth - 2) * 15, 0, px + iconPadX,
                            py + iconPadY + cellHeight, cellWidth - 2, cellHeight - 2);
                } else {
                    drawSprite(graphics, sprites[ICONS_IMG], (cellWidth - 2) * (slot - 1), 0, px + iconPadX,
                            py + iconPadY + cellHeight, cellWidth - 2, cellHeight - 2);
                }
                GameMidlet.drawText(String.valueOf(income), graphics, px + iconPadX + cellWidth, py + iconPadY + cellHeight + iconBaseline);
                if (type == 1) {
                    byte health = tileHealth[cursorRow][cursorCol];
                    drawSprite(graphics, sprites[BUILDING_ICONS_IMG], (cellWidth - 2) * 15, 0, px + iconPadX,
                            py + iconPadY + cellHeight * 2, cellWidth - 2, cellHeight - 2);
                    GameMidlet.drawText(String.valueOf(health), graphics, px + iconPadX + cellWidth, py + iconPadY + cellHeight * 2 + iconBaseline);
                }
            }
        }
        // Two-line status bar for the map-based modes, with the lines anchored BOTTOM | LEFT at
        // half and full bar height.
        if (screenMode < 7 && screenMode != 5) {
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            graphics.setColor(0);
            graphics.fillRect(0, canvasHeight - fontHeight, canvasWidth, fontHeight);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(titleText, 1, canvasHeight - fontHeight / 2, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawString(subtitleText, 1, canvasHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
        animFrame += 12;
        if (animFrame > 24) {
            animFrame = 0;
        }
    }

    /**
     * Draws one frame of a strip. The clip is set to the destination rectangle and the whole image
     * is shifted by the frame's source offset, so only that frame shows. The clip stays set
     * afterwards, which is why callers reset it before any unclipped drawing.
     */
    private static void drawSprite(Graphics graphics, Image image, int srcX, int srcY, int dstX, int dstY, int w, int h) {
        graphics.setClip(dstX, dstY, w, h);
        graphics.drawImage(image, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Builds a panel of cols by rows cells from one image. The full image goes first, then copies
     * shifted by whole cells and clipped past their top or left border, so the outer border is
     * drawn once while the inside repeats.
     */
    private static void drawPanel(Image image, int cellW, int cellH, int cols, int rows, Graphics graphics, int x, int y) {
        int offY = (image.getHeight() - cellH) / 2;
        int offX = (image.getWidth() - cellW) / 2;
        int width = image.getWidth();
        int height = image.getHeight();
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        for (int r = 1; r < rows; ++r) {
            drawSprite(graphics, image, 0, offY, x, y + offY + r * cellH, width, height - offY);
        }
        for (int c = 1; c < cols; ++c) {
            drawSprite(graphics, image, offX, 0, x + offX + c * cellW, y, width - offX, height);
        }
        for (int r = 1; r < rows; ++r) {
            for (int c = 1; c < cols; ++c) {
                drawSprite(graphics, image, offX, offY, x + offX + c * cellW, y + offY + r * cellH, width - offX, height - offY);
            }
        }
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Quicksaves if a game is running; nothing else.
     */
    static void quickSave() {
        if (gameState != 3) {
            saveGame("quicksave");
        }
    }

    /**
     * Splits the flat string list from the "game" resource into groups by TEXT_GROUP_SIZES, which
     * together need 186 strings in order.
     */
    public void loadTexts() {
        String[] ss = Localization.loadStrings("game");
        texts = new String[TEXT_GROUP_SIZES.length][];
        int idx = 0;
        for (int g = 0; g < TEXT_GROUP_SIZES.length; ++g) {
            texts[g] = new String[TEXT_GROUP_SIZES[g]];
            for (int k = 0; k < TEXT_GROUP_SIZES[g]; ++k) {
                texts[g][k] = ss[idx++];
            }
        }
    }

    public void unloadTexts() {
        texts = null;
        System.gc();
    }

    /**
     * Recomputes every layout value from the new size, using the cell, tile and marker sizes that
     * initGame sets before its own call. Example: width 176 with hexStep 36 gives viewRadiusCols =
     * 118 / 36 = 3, so seven columns are drawn, and viewHalfW = 1.
     */
    protected void sizeChanged(int width, int height) {
        super.sizeChanged(width, height);
        canvasWidth = width;
        canvasHeight = height;
        maxScrollCols = (canvasWidth - 10) / cellWidth;
        visibleRows = (canvasHeight - (fontHeight + dialogPadY * 2 + 10)) / cellHeight;
        panelRows = (canvasHeight - 10) / cellHeight;
        textRowsShown = (canvasHeight - 4 * cellHeight - 2 * scrollMarkerH) / font.getHeight();
        textLineY = 4 * cellHeight + scrollMarkerH;
        textRows = (canvasHeight - 3 * cellHeight - tileHeight - 2 * scrollMarkerH) / font.getHeight();
        textLineY2 = tileHeight + 3 * cellHeight + scrollMarkerH;
        visibleItems = (visibleRows * cellHeight - 8) / font.getHeight();
        eventTextWidth = cellWidth * maxScrollCols;
        viewRadiusCols = (canvasWidth / 2 - 6 + hexStep) / hexStep;
        viewRadiusRows = (canvasHeight - fontHeight + rowStep) / 2 / rowStep;
        viewHalfW = (canvasWidth - hexStep) / 2 / hexStep;
        viewHalfH = (canvasHeight - 30 - fontHeight) / 2 / rowStep;
    }

    /**
     * Loads the font, texts and images, derives all geometry from the image sizes, lays out for
     * the canvas, and sets the number-key shortcuts: 0 ends the turn, 1 opens the summary, 7 the
     * overview and 3 the events. The two advanceProgress calls advance the splash screen.
     */
    private void initGame() throws Exception {
        int i;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Two font lines make up the status bar.
        fontHeight = font.getHeight() * 2;
        loadTexts();
        menuItems = new int[24];
        menuEnabled = new boolean[24];
        teamStats = new int[11];
        teamIncome = new int[11];
        playerStats = new int[16];
        sprites = new Image[13];
        for (i = 0; i < sprites.length; ++i) {
            sprites[i] = GameMidlet.loadImage("m" + i);
        }
        SplashCanvas.advanceProgress();
        cellWidth = sprites[ICON_CURSOR_IMG].getWidth();
        cellHeight = sprites[ICON_CURSOR_IMG].getHeight();
        tileWidth = sprites[ICON_BOX_CURSOR_IMG].getWidth();
        tileHeight = sprites[ICON_BOX_CURSOR_IMG].getHeight();
        hexOffset = tileWidth / 4;
        edgeSpriteW = sprites[BORDERS_IMG].getWidth() / 6;
        edgeSpriteH = sprites[BORDERS_IMG].getHeight();
        // The tile strip's width divided by 21 gives the column step. A step of exactly 36 selects
        // the larger layout's row step and offsets.
        hexStep = sprites[TILES_IMG].getWidth() / 21;
        if (hexStep == 36) {
            rowStep = 23;
            iconBaseline = cellHeight / 2 - 5;
            scrollMarkerW = 10;
            panelOffsetY = 6;
        } else {
            rowStep = 13;
            iconBaseline = cellHeight / 2 - 4;
            scrollMarkerW = 8;
            panelOffsetY = 3;
        }
        scrollMarkerH = sprites[BUTTONS_IMG].getHeight() / 2;
        scrollMarkerX = (sprites[BOX_IMG].getWidth() - scrollMarkerW) / 2;
        iconPadY = (sprites[BOX_IMG].getHeight() - sprites[ICON_CURSOR_IMG].getHeight()) / 2;
        iconPadX = (sprites[BOX_IMG].getWidth() - sprites[ICON_CURSOR_IMG].getWidth()) / 2;
        dialogPadY = (sprites[ICON_BG_IMG].getHeight() - cellHeight) / 2;
        dialogPadX = (sprites[ICON_BG_IMG].getWidth() - cellWidth) / 2;
        panelTileH = sprites[SMALL_TILES_IMG].getHeight();
        panelTileW = sprites[SMALL_TILES_IMG].getWidth() / 12;
        sizeChanged(getWidth(), getHeight());
        shortcutKeys = new int[24];
        shortcutLabels = new String[24];
        for (i = 0; i < 24; ++i) {
            shortcutKeys[i] = 0;
            shortcutLabels[i] = "";
        }
        // number-key shortcuts for menu items
        shortcutKeys[16] = Canvas.KEY_NUM0;
        shortcutLabels[16] = "0";
        shortcutKeys[18] = Canvas.KEY_NUM1;
        shortcutLabels[18] = "1";
        shortcutKeys[19] = Canvas.KEY_NUM7;
        shortcutLabels[19] = "7";
        shortcutKeys[21] = Canvas.KEY_NUM3;
        shortcutLabels[21] = "3";
        SplashCanvas.advanceProgress();
    }

    /**
     * Routes one key by screenMode. Each branch returns after handling its own keys, so only the
     * map and first-placement modes reach cursor movement and shortcuts. Exceptions are printed
     * and swallowed.
     */
    private void handleKey(int keyCode) {
        redrawPending = true;
        try {
            if (gameState != 1) {
                return;
            }
            int gameAction;
            try {
                gameAction = getGameAction(keyCode);
            } catch (Exception ex) {
                gameAction = 0;
            }
            // Numeric keys 2, 4, 6, 8 and 5 override the platform mapping, so they always act as
            // directions and fire.
            if (keyCode == Canvas.KEY_NUM5) {
                gameAction = Canvas.FIRE;
            } else if (keyCode == Canvas.KEY_NUM2) {
                gameAction = Canvas.UP;
            } else if (keyCode == Canvas.KEY_NUM4) {
                gameAction = Canvas.LEFT;
            } else if (keyCode == Canvas.KEY_NUM6) {
                gameAction = Canvas.RIGHT;
            } else if (keyCode == Canvas.KEY_NUM8) {
                gameAction = Canvas.DOWN;
            }
            // Fire leaves the overview or the summary. On these screens key 9 adds 30 to slots 4
            // and 5, adds 10 to teamStats[1] while it is below 50, and sets slot 3 to four times
            // teamStats[1]. Keys 7 and 1 scroll the summary text.
            if (screenMode == 2 || screenMode == 9) {
                if (gameAction == Canvas.FIRE) {
                    screenMode = 0;
                }
                if (keyCode == Canvas.KEY_NUM9) {
                    if (teamStats[1] < 50) {
                        teamStats[1] += 10;
                    }
                    teamStats[5] += 30;
                    teamStats[4] += 30;
                    teamStats[3] = teamStats[1] * 4;
                }
                if (screenMode == 2) {
                    return;
                }
                if (keyCode == Canvas.KEY_NUM7 && menuIndex < menuCount - 1) {
                    ++menuIndex;
                }
                if (keyCode == Canvas.KEY_NUM1 && menuIndex > 0) {
                    --menuIndex;
                }
                return;
            }
            // Event screen: up and down scroll. Fire acts on the head event's col field, where
            // non-negative values are a map column and negative values are codes.
            if (screenMode == 5) {
                boolean reopen = false;
                if (gameAction == Canvas.DOWN) {
                    if (menuIndex < menuCount - 1) {
                        ++menuIndex;
                    }
                } else if (gameAction == Canvas.UP) {
                    if (menuIndex > 0) {
                        --menuIndex;
                    }
                } else if (gameAction == Canvas.FIRE) {
                    // Code -2 starts first placement at the map centre.
                    if (eventHead.col == -2) {
                        cursorCol = mapWidth / 2;
                        cursorRow = mapHeight / 2;
                        pollEvent();
                        screenMode = 6;
                        return;
                    } else if (eventHead.col == -10) {
                        owner.showMainMenu();
                        return;
                    } else if (eventHead.col == -12) {
                        int newcomers = eventHead.row;
                        queueEvent(texts[10][31] + " " + newcomers
                                + " " + texts[10][newcomers == 1 ? 32 : 33], -1, -1);
                        teamStats[1] += newcomers;
                    } else if (eventHead.col == -20) {
                        paused = true;
                        owner.offerScore(savedScore);
                        pollEvent();
                        screenMode = 0;
                        return;
                    } else if (eventHead.col == -21) {
                        gameState = 3;
                        GameMidlet.deleteStore("quicksave");
                        owner.offerScore(savedScore);
                        return;
                    }
                    // A non-negative position moves the cursor and view to the event's cell;
                    // otherwise the next queued event opens.
                    if (eventHead.col >= 0) {
                        cursorCol = viewCol = eventHead.col;
                        cursorRow = viewRow = eventHead.row;
                        clampView();
                    } else {
                        reopen = true;
                    }
                    pollEvent();
                    screenMode = 0;
                    if (reopen) {
                        showEventMenu();
                    }
                } else if (keyCode == Canvas.KEY_STAR && eventHead.col == -12) {
                    playerStats[0] += 700;
                    pollEvent();
                    screenMode = 0;
                    showEventMenu();
                }
                return;
            }
            // Direction picker: up and down cycle through the directions and update the level
            // preview with buildCost column 0. Left cancels and clears the preview level.
            if (screenMode == 4) {
                switch (gameAction) {
                    case Canvas.UP:
                        if (subMenuIndex > 0) {
                            --subMenuIndex;
                        } else {
                            subMenuIndex = menuCount - 1;
                        }
                        break;
                    case Canvas.LEFT:
                        setTileCount(0, cursorCol, cursorRow);
                        screenMode = 0;
                        return;
                    case Canvas.DOWN:
                        if (subMenuIndex < menuCount - 1) {
                            ++subMenuIndex;
                        } else {
                            subMenuIndex = 0;
                        }
                        break;
                    // Fire checks slot 5 against the projected income minus the column-1 cost. If
                    // that is affordable, the tile becomes type 11 with the direction stored in
                    // tileHealth, and endTurn later finishes it and charges the cost.
                    case Canvas.FIRE:
                        computeResources();
                        if (teamStats[5] + teamIncome[5] - buildCost(cursorCol, cursorRow, menuItems[subMenuIndex], 1) < 0) {
                            queueEvent(texts[10][25], -1, -1);
                            setTileCount(0, cursorCol, cursorRow);
                            screenMode = 0;
                            return;
                        }
                        tileTypes[cursorRow][cursorCol] = 11;
                        tileHealth[cursorRow][cursorCol] = (byte) menuItems[subMenuIndex];
                        screenMode = 0;
                        return;
                    default:
                        break;
                }
                setTileCount(buildCost(cursorCol, cursorRow, menuItems[subMenuIndex], 0),
                        cursorCol, cursorRow);
                return;
            }
            // Detail screens: keys 7 and 1 scroll the text, and left and right move among the
            // level, confirm and remove positions.
            if (screenMode == 8 || screenMode == 7) {
                boolean flagged = isFlagged(cursorCol, cursorRow);
                byte type = tileTypes[cursorRow][cursorCol];
                byte kind = tileKinds[cursorRow][cursorCol];
                if (keyCode == Canvas.KEY_NUM7) {
                    if (menuIndex < menuCount - 1) {
                        ++menuIndex;
                    }
                    return;
                } else if (keyCode == Canvas.KEY_NUM1) {
                    if (menuIndex > 0) {
                        --menuIndex;
                    }
                    return;
                }
                switch (gameAction) {
                    // Building levels move by the tileStats step, between one step and the limit.
                    // Unit levels move by 1, between 1 and the health. Example: type 1 unflagged
                    // goes from 8 to 16.
                    case Canvas.UP:
                        if (subMenuIndex == 0) {
                            if (screenMode == 8 && tileLevel[cursorRow][cursorCol] < tileStats[type][flagged ? 4 : 5]) {
                                adjustTileCount(tileStats[type][flagged ? 0 : 1], cursorCol, cursorRow);
                            } else if (screenMode == 7 && tileLevel[cursorRow][cursorCol] < tileHealth[cursorRow][cursorCol]) {
                                adjustTileCount(1, cursorCol, cursorRow);
                            }
                        }
                        break;
                    case Canvas.LEFT:
                        if (subMenuIndex > 0) {
                            --subMenuIndex;
                        }
                        break;
                    case Canvas.RIGHT:
                        if (subMenuIndex < 2) {
                            ++subMenuIndex;
                        }
                        break;
                    case Canvas.DOWN:
                        if (subMenuIndex == 0) {
                            if (screenMode == 8 && tileLevel[cursorRow][cursorCol] > tileStats[type][flagged ? 0 : 1]) {
                                adjustTileCount(-tileStats[type][flagged ? 0 : 1], cursorCol, cursorRow);
                            } else if (screenMode == 7 && tileLevel[cursorRow][cursorCol] > 1) {
                                adjustTileCount(-1, cursorCol, cursorRow);
                            }
                        }
                        break;
                    // Remove clears the building and zeroes the level. In unit detail it also
                    // turns the cell into kind 9. The action menu then reopens.
                    case Canvas.FIRE:
                        if (subMenuIndex == 2) {
                            tileTypes[cursorRow][cursorCol] = 0;
                            if (screenMode == 7) {
                                tileKinds[cursorRow][cursorCol] = 9;
                            }
                            setTileCount(0, cursorCol, cursorRow);
                            openActionMenu();
                        } else if (subMenuIndex == 1) {
                            if (screenMode == 7) {
                                if (tileTypes[cursorRow][cursorCol] != 6) {
                                    tileTypes[cursorRow][cursorCol] = 6;
                                    tileHealth[cursorRow][cursorCol] = (byte) (unitStats[kind - 11][0] * (tileDistance[cursorRow][cursorCol] < 9 ? 1 : 2));
                                    computeResources();
                                    boolean ok = true;
                                    if (teamStats[5] + teamIncome[5] < 0) {
                                        queueEvent(texts[10][25], -1, -1);
                                        ok = false;
                                    }
                                    if (teamStats[4] + teamIncome[4] < 0) {
                                        queueEvent(texts[10][24], -1, -1);
                                        ok = false;
                                    }
                                    if (!ok) {
                                        tileTypes[cursorRow][cursorCol] = 0;
                                        tileKinds[cursorRow][cursorCol] = 9;
                                        setTileCount(0, cursorCol, cursorRow);
                                        showEventMenu();
                                        return;
                                    }
                                }
                            } else {
                                // Confirm on a building resets countdown types to their table
                                // value, raises type 9 to at least 0 and type 14 to at least 10,
                                // and queues a sound for types 1, 2 and 7.
                                byte level = tileLevel[cursorRow][cursorCol];
                                if (type == 3 || type == 10 || type == 4 || type == 13) {
                                    tileHealth[cursorRow][cursorCol] = tileStats[type][flagged ? 6 : 7];
                                }
                                if (type == 9 && tileHealth[cursorRow][cursorCol] < 0) {
                                    tileHealth[cursorRow][cursorCol] = 0;
                                }
                                if (type == 14 && tileHealth[cursorRow][cursorCol] < 10) {
                                    tileHealth[cursorRow][cursorCol] = 10;
                                }
                                if (type == 1 || type == 2) {
                                    soundId = 0;
                                    soundTimer = 5;
                                } else if (type == 7) {
                                    soundId = 1;
                                    soundTimer = 5;
                                }
                            }
                            screenMode = 0;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            // List menus with wraparound. menuScroll follows the selection so it stays visible,
            // with a window offset of 2 in the four-slot menu and 1 in the three-slot picker.
            // Example: in a four-slot menu with six entries, moving down to index 4 sets
            // menuScroll to 2, and wrapping from 5 to 0 sets it back to 1.
            if (screenMode == 1 || screenMode == 3) {
                switch (gameAction) {
                    case Canvas.UP:
                        if (menuIndex > 0) {
                            --menuIndex;
                            if (menuScroll > menuIndex + 1) {
                                menuScroll = menuIndex + 1;
                            }
                        } else {
                            menuIndex = menuCount - 1;
                            menuScroll = menuCount - 1 - (screenMode == 1 ? 2 : 1);
                        }
                        break;
                    case Canvas.DOWN:
                        if (menuIndex < menuCount - 1) {
                            ++menuIndex;
                            if (menuScroll < menuIndex - (screenMode == 1 ? 2 : 1)) {
                                menuScroll = menuIndex - (screenMode == 1 ? 2 : 1);
                            }
                        } else {
                            menuIndex = 0;
                            menuScroll = 1;
                        }
                        break;
                    // Left or right closes the action menu; in the unit picker it returns to the
                    // action menu.
                    case Canvas.LEFT:
                    case Canvas.RIGHT:
                        if (screenMode == 1) {
                            screenMode = 0;
                        } else {
                            openActionMenu();
                        }
                        break;
                    case Canvas.FIRE:
                        if (screenMode == 1) {
                            selectItem((byte) menuItems[menuIndex]);
                        } else if (screenMode == 3) {
                            // Picking a unit kind places it on the cursor cell, raises the level
                            // by 1, sets its starting health, and then opens the unit detail.
                            byte kind = (byte) (11 + menuIndex);
                            tileKinds[cursorRow][cursorCol] = kind;
                            adjustTileCount(1, cursorCol, cursorRow);
                            tileHealth[cursorRow][cursorCol] = (byte) (unitStats[kind - 11][0] * (tileDistance[cursorRow][cursorCol] < 9 ? 1 : 2));
                            menuIndex = 0;
                            subMenuIndex = 0;
                            setMessage(wrapText(texts[6][kind - 11], canvasWidth - 16), true);
                            screenMode = 7;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            // On the map, fire opens the action menu and the directions move the cursor within the
            // map.
            if (gameAction == Canvas.FIRE && screenMode == 0) {
                openActionMenu();
            } else {
                switch (gameAction) {
                    case Canvas.UP:
                        if (cursorRow > 0) {
                            --cursorRow;
                        }
                        break;
                    case Canvas.LEFT:
                        if (cursorCol > 0) {
                            --cursorCol;
                        }
                        break;
                    case Canvas.RIGHT:
                        if (cursorCol < mapWidth - 1) {
                            ++cursorCol;
                        }
                        break;
                    case Canvas.DOWN:
                        if (cursorRow < mapHeight - 1) {
                            ++cursorRow;
                        }
                        break;
                    default:
                        break;
                }
            }
            // First placement: fire on any kind except 8 puts a kind-11 unit there and sets all
            // heat to -10, then to 0 on the cell and its 36 surrounding cells. It also queues two
            // messages.
            if (screenMode == 6) {
                if (gameAction == Canvas.FIRE && tileKinds[cursorRow][cursorCol] != 8) {
                    tileKinds[cursorRow][cursorCol] = 11;
                    unitCounts[0]++;
                    unitCounts[10]++;
                    screenMode = 0;
                    for (int col = 0; col < mapWidth; ++col) {
                        for (int row = 0; row < mapHeight; ++row) {
                            tileHeat[row][col] = -10;
                        }
                    }
                    for (int dir = 0; dir < 36; ++dir) {
                        int nx = cursorCol + (dir < 6 ? neighborOffsets[cursorRow % 2][dir][0] : (dir < 18 ? ringOffsets[cursorRow % 2][dir - 6][0] : outerRingOffsets[cursorRow % 2][dir - 18][0]));
                        int ny = cursorRow + (dir < 6 ? neighborOffsets[cursorRow % 2][dir][1] : (dir < 18 ? ringOffsets[cursorRow % 2][dir - 6][1] : outerRingOffsets[cursorRow % 2][dir - 18][1]));
                        if (inBounds(nx, ny)) {
                            tileHeat[ny][nx] = 0;
                        }
                    }
                    tileHeat[cursorRow][cursorCol] = 0;
                    queueEvent(texts[10][10], cursorCol, cursorRow);
                    queueEvent(texts[10][11], -1, -1);
                    return;
                }
            } else {
                // Number-key shortcuts run their item straight from the map.
                for (int i = 0; i < 24; ++i) {
                    if (shortcutKeys[i] == keyCode) {
                        selectItem((byte) i);
                    }
                }
            }
            // Keeps the view following the cursor after any movement.
            clampView();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Acts on an action-menu item code. Codes 1 to 14, except 6, 11 and 12, place that building
     * type with the flag from menuEnabled and a level of one step; the other codes open screens or
     * run actions. Codes 12 and 23, and placed buildings, go on to a detail screen. Example: item
     * 1 with the flag set starts at level 5.
     */
    private void selectItem(byte item) {
        boolean enabled = menuEnabled[item];
        switch (item) {
            case 0:
                return;
            // Opens the unit picker with ten kinds, and sets the flag on the cursor cell from
            // menuEnabled[6].
            case 6:
                screenMode = 3;
                menuIndex = 0;
                menuScroll = 1;
                menuCount = 10;
                for (int i = 0; i < menuCount; ++i) {
                    menuItems[i] = i;
                }
                setFlag(cursorCol, cursorRow, enabled);
                return;
            case 11:
                openRoadMenu();
                return;
            // Marks the unit cell as type 12, whose settle returns half the unit's costs; its
            // level becomes half of the unit's column-0 health.
            case 12:
                setTileCount(unitStats[tileKinds[cursorRow][cursorCol] - 11][0] / 2, cursorCol, cursorRow);
                tileTypes[cursorRow][cursorCol] = 12;
                break;
            case 15:
                clearTile(cursorCol, cursorRow);
                screenMode = 0;
                return;
            case 16:
                screenMode = 0;
                endTurn();
                return;
            case 18:
                computeResources();
                updateStats();
                setMessage(wrapText(texts[7][4] + " " + texts[2][playerStats[9]] + " " + texts[7][5] + " "
                        + texts[3][Math.min(playerStats[2], 8)], canvasWidth - 8)
                        + "\n\n" + wrapText(texts[10][39] + " " + playerStats[12] + " " + texts[10][40] + " "
                        + playerStats[13] + " " + texts[10][41], canvasWidth - 8)
                        + "\n\n" + wrapText(texts[10][42] + " " + playerStats[11] + " " + texts[10][43], canvasWidth - 8), false);
                screenMode = 9;
                return;
            case 19:
                screenMode = 2;
                return;
            case 21:
                showEventMenu();
                return;
            case 22:
                owner.showMainMenu();
                return;
            case 23:
                break;
            default:
                setFlag(cursorCol, cursorRow, enabled);
                tileTypes[cursorRow][cursorCol] = item;
                setTileCount(tileStats[item][enabled ? 0 : 1], cursorCol, cursorRow);
                break;
        }
        // The detail text comes from texts[6] for a unit in training and from texts[4] for
        // buildings; type 6 opens unit detail and every other type opens building detail.
        subMenuIndex = 0;
        setMessage(wrapText(
                tileTypes[cursorRow][cursorCol] == 6
                ? texts[6][tileKinds[cursorRow][cursorCol] - 11]
                : texts[4][tileTypes[cursorRow][cursorCol] - 1],
                canvasWidth - 16), false);
        if (tileTypes[cursorRow][cursorCol] != 6) {
            screenMode = 8;
        } else {
            screenMode = 7;
        }
    }

    /**
     * Stores the text for a detail screen and sets the scroll range to the line count minus the
     * visible rows plus one, at least 1. Example: 10 lines with 4 visible gives 7 positions.
     */
    private static final void setMessage(String text, boolean wide) {
        menuCount = countLines(text);
        menuCount += 1 - (wide ? textRows : textRowsShown);
        if (menuCount < 1) {
            menuCount = 1;
        }
        menuIndex = 0;
        currentText = text;
    }

    /**
     * Clears a building and its level. A unit in training (type 6) is lost, and the cell becomes
     * kind 9.
     */
    private static final void clearTile(int col, int row) {
        if (tileTypes[row][col] == 6) {
            tileKinds[row][col] = 9;
        }
        tileTypes[row][col] = 0;
        setTileCount(0, col, row);
    }

    /**
     * Lists the directions from the cursor cell where a new edge may start. A direction qualifies
     * when it points inside the map, no edge exists there yet and either it joins an existing
     * edge, or the cell or one of the three neighbours around that direction is kind 17. It sets
     * the preview level for the first direction and opens the picker, unless none qualifies.
     */
    private static final void openRoadMenu() {
        int count = 0;
        for (int dir = 0; dir < 6; ++dir) {
            boolean ok = false;
            if (!hasFlagBit(cursorCol, cursorRow, dir) && inBounds(cursorCol + neighborOffsets[cursorRow % 2][dir][0],
                    cursorRow + neighborOffsets[cursorRow % 2][dir][1])) {
                if (anyNeighborFlag(cursorCol, cursorRow, dir) || anyNeighborFlag(cursorCol, cursorRow, (dir + 5) % 6)) {
                    ok = true;
                }
                if (tileKinds[cursorRow][cursorCol] == 17) {
                    ok = true;
                }
                for (int k = 5; k <= 7; ++k) {
                    int nx = cursorCol + neighborOffsets[cursorRow % 2][(dir + k) % 6][0];
                    int ny = cursorRow + neighborOffsets[cursorRow % 2][(dir + k) % 6][1];
                    if (inBounds(nx, ny) && tileKinds[ny][nx] == 17) {
                        ok = true;
                    }
                }
                if (ok) {
                    menuItems[count++] = dir;
                }
            }
        }
        if (count == 0) {
            return;
        }
        menuCount = count;
        subMenuIndex = 0;
        setTileCount(buildCost(cursorCol, cursorRow, menuItems[subMenuIndex], 0), cursorCol, cursorRow);
        screenMode = 4;
    }

    /**
     * Builds the action menu from the cursor cell's kind, the units and kind-17 cells within two
     * rings, and the global items. menuEnabled marks the building items that a nearby unit flags.
     * A cell with a building offers only removal (15) and its details (23), and negative heat
     * removes items 1 to 14.
     */
    private void openActionMenu() {
        boolean[] options = new boolean[24];
        for (int i = 0; i < 24; ++i) {
            options[i] = false;
            menuEnabled[i] = false;
        }
        byte kind = tileKinds[cursorRow][cursorCol];
        switch (kind) {
            case 1:
            case 2:
                options[1] = true;
                options[2] = true;
                options[7] = true;
                options[5] = true;
                break;
            case 3:
            case 5:
                options[3] = true;
                options[10] = true;
                break;
            case 4:
                options[3] = true;
                options[10] = true;
                options[5] = true;
                break;
            case 6:
                options[7] = true;
                break;
            case 7:
                options[5] = true;
                break;
            case 8:
                options[8] = true;
                break;
            case 9:
                options[6] = true;
                options[10] = true;
                break;
            default:
                if (kind >= 11) {
                    options[12] = true;
                }
                break;
        }
        // Neighbours in training (type 6) are ignored. A nearby kind 11 opens items depending on
        // the cursor kind, and other unit kinds enable the flag on their matching building items.
        for (int i = 0; i < 18; ++i) {
            int nx = cursorCol + (i < 6 ? neighborOffsets[cursorRow % 2][i][0] : ringOffsets[cursorRow % 2][i - 6][0]);
            int ny = cursorRow + (i < 6 ? neighborOffsets[cursorRow % 2][i][1] : ringOffsets[cursorRow % 2][i - 6][1]);
            if (inBounds(nx, ny)) {
                byte neighborKind = tileKinds[ny][nx];
                if (tileTypes[ny][nx] != 6) {
                    if (neighborKind == 11) {
                        if (kind != 9 && kind != 4) {
                            if (kind == 5) {
                                options[9] = true;
                            } else if (kind == 10) {
                                options[14] = true;
                            }
                        } else {
                            options[4] = true;
                            options[13] = true;
                        }
                    } else if (neighborKind == 12) {
                        menuEnabled[1] = true;
                        menuEnabled[2] = true;
                    } else if (neighborKind == 15) {
                        menuEnabled[7] = true;
                    } else if (neighborKind == 14) {
                        menuEnabled[5] = true;
                    } else if (neighborKind == 13) {
                        menuEnabled[8] = true;
                    } else if (neighborKind == 17) {
                        menuEnabled[6] = true;
                        if (i < 6) {
                            options[11] = true;
                        }
                    }
                }
            }
        }
        if (hasAdjacentSource(cursorCol, cursorRow) || tileKinds[cursorRow][cursorCol] == 17) {
            options[11] = true;
        }
        // Near a kind-17 tile, item 6 sets the flag when it is used.
        if (tileDistance[cursorRow][cursorCol] < 9) {
            menuEnabled[6] = true;
        }
        options[22] = true;
        options[19] = true;
        options[18] = true;
        options[16] = true;
        menuCount = 0;
        // Pending events put item 21 first.
        if (eventHead != null) {
            menuItems[menuCount++] = 21;
        }
        if (tileTypes[cursorRow][cursorCol] != 0) {
            options[15] = true;
            menuItems[menuCount++] = 23;
            for (int i = 1; i <= 14; ++i) {
                options[i] = false;
            }
        }
        if (tileHeat[cursorRow][cursorCol] < 0) {
            for (int i = 1; i <= 14; ++i) {
                options[i] = false;
            }
        }
        for (int i = 0; i < 24; ++i) {
            if (options[i]) {
                menuItems[menuCount++] = i;
            }
        }
        // The four-slot menu always reads four entries, so short lists are padded with 0, which
        // draws nothing and does nothing.
        for (int idx = menuCount; idx < 4; ++idx) {
            menuItems[idx] = 0;
        }
        menuIndex = 0;
        menuScroll = 1;
        screenMode = 1;
    }

    /**
     * Keeps the view within min(2, margins) cells of the cursor, then keeps the view far enough
     * from the map edge. Example: margins 1 and 3 let the cursor lead by 1 and keep viewCol in
     * 1..mapWidth - 2.
     */
    private void clampView() {
        int min = Math.min(2, Math.min(viewHalfW, viewHalfH));
        if (viewCol < cursorCol - min) {
            viewCol = cursorCol - min;
        }
        if (viewCol > cursorCol + min) {
            viewCol = cursorCol + min;
        }
        if (viewRow < cursorRow - min) {
            viewRow = cursorRow - min;
        }
        if (viewRow > cursorRow + min) {
            viewRow = cursorRow + min;
        }
        if (viewCol - viewHalfW < 0) {
            viewCol = viewHalfW;
        }
        if (viewCol + viewHalfW >= mapWidth) {
            viewCol = mapWidth - viewHalfW - 1;
        }
        if (viewRow - viewHalfH < 0) {
            viewRow = viewHalfH;
        }
        if (viewRow + viewHalfH >= mapHeight) {
            viewRow = mapHeight - viewHalfH - 1;
        }
    }

    private static boolean inBounds(int col, int row) {
        return col >= 0 && row >= 0 && col < mapWidth && row < mapHeight;
    }

    /**
     * Bit 64 is the flag; the low six bits are edges.
     */
    private static final boolean isFlagged(int col, int row) {
        return (tileFlags[row][col] & 64) == 64;
    }

    /**
     * Clearing masks with 191, so the edge bits stay.
     */
    private static final void setFlag(int col, int row, boolean on) {
        if (on) {
            tileFlags[row][col] = (byte) (tileFlags[row][col] | 64);
        } else {
            tileFlags[row][col] = (byte) (tileFlags[row][col] & 191);
        }
    }

    /**
     * Multi-source flood from each kind-17 cell not in training. It moves along edge bits up to
     * depth 8 over two layers, tileDistance and distanceScratch. A sweep then merges the layers
     * into neighbouring cells, and finally cells next to a kind-17 cell get 1 and ring-two cells
     * get 3. Cells never reached keep 9.
     */
    private void recomputeDistances() {
        try {
            distanceScratch = new byte[mapHeight][mapWidth];
            int nx;
            int ny;
            int mx;
            int my;
            for (int row = 0; row < mapHeight; ++row) {
                for (int col = 0; col < mapWidth; ++col) {
                    distanceScratch[row][col] = 9;
                    tileDistance[row][col] = 9;
                }
            }
            // Each source seeds six nodes at depth 0, one per direction, and drains the work list
            // before the next source.
            for (int row = 0; row < mapHeight; ++row) {
                for (int col = 0; col < mapWidth; ++col) {
                    if (tileKinds[row][col] == 17 && tileTypes[row][col] != 6) {
                        pendingFloodNode = null;
                        for (byte d = 0; d < 6; ++d) {
                            relaxNode(new Node(this, col, row, d, (byte) 0));
                        }
                        while (pendingFloodNode != null) {
                            Node node = pendingFloodNode;
                            byte dir = pendingFloodNode.direction;
                            if (!inBounds(node.x, node.y)) {
                                pollFloodNode();
                                continue;
                            }
                            // Nodes at depth 8 are not expanded, so reached cells get at most 8.
                            if (node.depth < 8) {
                                for (int next = 0; next < 6; ++next) {
                                    if (hasNeighborFlag(node.x, node.y, dir, next)) {
                                        relaxNode(neighborNode(pendingFloodNode, next));
                                    }
                                }
                            }
                            pollFloodNode();
                        }
                    }
                }
            }
            // Lowers tileDistance in the cell's direction-0 and direction-1 neighbours to the
            // cell's own value, and lowers the cell's value from its own scratch value and its
            // left neighbour's.
            for (int row = 0; row < mapHeight; ++row) {
                for (int col = 0; col < mapWidth; ++col) {
                    nx = col + neighborOffsets[row % 2][0][0];
                    ny = row + neighborOffsets[row % 2][0][1];
                    if (inBounds(nx, ny) && tileDistance[ny][nx] > tileDistance[row][col]) {
                        tileDistance[ny][nx] = tileDistance[row][col];
                    }
                    if (tileDistance[row][col] > distanceScratch[row][col]) {
                        tileDistance[row][col] = distanceScratch[row][col];
                    }
                    mx = col + neighborOffsets[row % 2][1][0];
                    my = row + neighborOffsets[row % 2][1][1];
                    if (inBounds(mx, my) && tileDistance[my][mx] > tileDistance[row][col]) {
                        tileDistance[my][mx] = tileDistance[row][col];
                    }
                    if (col > 0 && tileDistance[row][col] > distanceScratch[row][col - 1]) {
                        tileDistance[row][col] = distanceScratch[row][col - 1];
                    }
                }
            }
            for (int row = 0; row < mapHeight; ++row) {
                for (int col = 0; col < mapWidth; ++col) {
                    if (tileKinds[row][col] == 17 && tileTypes[row][col] != 6) {
                        for (int i = 0; i < 18; ++i) {
                            nx = col + (i < 6 ? neighborOffsets[row % 2][i][0] : ringOffsets[row % 2][i - 6][0]);
                            ny = row + (i < 6 ? neighborOffsets[row % 2][i][1] : ringOffsets[row % 2][i - 6][1]);
                            if (inBounds(nx, ny) && tileDistance[ny][nx] > (i < 6 ? 1 : 3)) {
                                tileDistance[ny][nx] = (byte) ((i < 6) ? 1 : 3);
                            }
                        }
                    }
                }
            }
            distanceScratch = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Next node along the edges. In the node's own direction it jumps to the odd-numbered ring-two
     * offset for that direction and faces back. Otherwise it stays and turns one step toward the
     * target direction, clockwise when the target is two steps clockwise. Depth grows by 1.
     */
    private final Node neighborNode(Node origin, int dir) {
        if (origin.direction == dir) {
            return new Node(this, origin.x + ringOffsets[origin.y % 2][dir * 2 + 1][0],
                    origin.y + ringOffsets[origin.y % 2][dir * 2 + 1][1], (byte) ((dir + 3) % 6),
                    (byte) (origin.depth + 1));
        }
        return new Node(this, origin.x, origin.y, (byte) ((origin.direction + ((6 + dir - origin.direction) % 6 == 2 ? 1 : 5)) % 6),
                (byte) (origin.depth + 1));
    }

    /**
     * Pops the head of the work list.
     */
    private static final Node pollFloodNode() {
        Node node = pendingFloodNode;
        pendingFloodNode = pendingFloodNode.next;
        return node;
    }

    /**
     * Normalises a node and stores it only if it improves the distance. steps maps the node's
     * direction to an optional neighbour move and a layer: 0 for tileDistance, 1 for
     * distanceScratch. The layer replaces the direction. Off-map nodes and nodes not shorter than
     * the stored value are dropped, and accepted nodes go right after the head.
     */
    private static final void relaxNode(Node node) {
        try {
            byte[][] steps = new byte[][] {{-1, 0}, {-1, 1}, {3, 0}, {4, 1}, {4, 0}, {5, 1}};
            byte delta = steps[node.direction][0];
            if (delta != -1) {
                node.x += neighborOffsets[(node.y + 2) % 2][delta][0];
                node.y += neighborOffsets[(node.y + 2) % 2][delta][1];
            }
            node.direction = steps[node.direction][1];
            if (!inBounds(node.x, node.y)) {
                return;
            }
            if ((node.direction == 0 ? tileDistance[node.y][node.x] : distanceScratch[node.y][node.x]) <= node.depth) {
                return;
            }
            if (node.direction == 0) {
                tileDistance[node.y][node.x] = node.depth;
            } else {
                distanceScratch[node.y][node.x] = node.depth;
            }
            if (pendingFloodNode != null) {
                node.next = pendingFloodNode.next;
                pendingFloodNode.next = node;
            } else {
                pendingFloodNode = node;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cost of an edge between the cell and its neighbour in dir: the rounded-up average of both
     * cells' buildCosts rows, with kind 10 and the units counting as kind 9. Column 0 is used for
     * the level preview and column 1 for the slot-5 charge. The neighbour is read without a range
     * check, so dir must point inside the map. Example: kinds 1 and 3 in column 0 give (14 + 8 +
     * 1) / 2 = 11.
     */
    private static final byte buildCost(int col, int row, int dir, int type) {
        byte kind = tileKinds[row][col];
        byte neighborKind = tileKinds[row + neighborOffsets[row % 2][dir][1]][col + neighborOffsets[row % 2][dir][0]];
        if (kind >= 10) {
            kind = 9;
        }
        if (neighborKind >= 10) {
            neighborKind = 9;
        }
        return (byte) ((buildCosts[kind - 1][type] + buildCosts[neighborKind - 1][type] + 1) / 2);
    }

    /**
     * Off-map cells have no edges.
     */
    private static boolean hasFlagBit(int col, int row, int dir) {
        if (!inBounds(col, row)) {
            return false;
        }
        if ((tileFlags[row][col] >> dir & 1) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Tests the edge the flood may follow from direction dir to neighbor, and only pairs of equal
     * parity count. The same direction tests the next cell's bit (dir + 2) % 6. A different
     * direction tests this cell's bit dir, or dir + 1 when neighbor is two steps clockwise.
     */
    private static final boolean hasNeighborFlag(int col, int row, int dir, int neighbor) {
        if ((dir + neighbor) % 2 != 0) {
            return false;
        }
        if (dir == neighbor) {
            if (hasFlagBit(col + neighborOffsets[row % 2][dir][0], row + neighborOffsets[row % 2][dir][1], (dir + 2) % 6)) {
                return true;
            }
            return false;
        } else if (hasFlagBit(col, row, (dir + ((6 + neighbor - dir) % 6 == 2 ? 1 : 0)) % 6)) {
            return true;
        }
        return false;
    }

    private static final boolean anyNeighborFlag(int col, int row, int dir) {
        for (int i = 0; i < 6; ++i) {
            if (hasNeighborFlag(col, row, dir, i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the cell has any edge bit, or a neighbour in direction i has bit (i + 2) % 6.
     */
    private static boolean hasAdjacentSource(int col, int row) {
        if (!inBounds(col, row)) {
            return false;
        }
        if ((tileFlags[row][col] & 63) > 0) {
            return true;
        }
        for (int i = 0; i < 6; ++i) {
            if (hasFlagBit(col + neighborOffsets[row % 2][i][0], row + neighborOffsets[row % 2][i][1],
                    (i + 2) % 6)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starting health by kind: kind 1 gets 32..63 and kind 2 gets 0..31, matching the 32 threshold
     * used in endTurn, and kind 10 gets 10.
     */
    private static void resetTileHealth(int col, int row) {
        switch (tileKinds[row][col]) {
            case 1:
                tileHealth[row][col] = (byte) (32 + GameMidlet.nextRandom() % 32);
                break;
            case 2:
                tileHealth[row][col] = (byte) (GameMidlet.nextRandom() % 32);
                break;
            case 5:
                tileHealth[row][col] = 0;
                break;
            case 10:
                tileHealth[row][col] = 10;
                break;
            default:
                tileHealth[row][col] = 0;
                break;
        }
    }

    /**
     * Builds a fresh map: samples the noise map into terrain kinds, adds random walks, zeroes the
     * tile state, sets the starting stocks and computes distances. Texts are unloaded here, so
     * callers must reload them.
     */
    private void loadLevel(int width, int height, int seed) {
        System.out.println("Loading terrain " + seed);
        tileHeat = null;
        tileLevel = null;
        tileDistance = null;
        tileHealth = null;
        tileFlags = null;
        tileTypes = null;
        tileKinds = null;
        unloadTexts();
        System.gc();
        // The noise map is twice the map size plus one column, so each cell averages a 2 by 2
        // block and odd rows can shift by one sample.
        byte[][] tiles = noiseMap(seed, width * 2 + 1, height * 2);
        mapWidth = width;
        mapHeight = height;
        tileKinds = new byte[height][width];
        tileTypes = new byte[height][width];
        tileFlags = new byte[height][width];
        tileHealth = new byte[height][width];
        tileDistance = new byte[height][width];
        tileLevel = new byte[height][width];
        tileHeat = new byte[height][width];
        unitCounts = new byte[11];
        for (int row = 0; row < height; ++row) {
            for (int col = 0; col < width; ++col) {
                // Even rows sample one column further right, following the half-tile shift of even
                // rows.
                int parity = (row % 2 == 0) ? 1 : 0;
                parity += col * 2;
                int nr = row * 2;
                int avg = (tiles[nr][parity] + tiles[nr + 1][parity] + tiles[nr][parity + 1] + tiles[nr + 1][parity + 1]) / 4;
                avg += 128;
                // Averages are shifted to 0..255 and banded: below 64 gives kind 8, below 96 kind
                // 7 or 4, below 208 kind 1, 2 or 4, and anything higher kind 6. Example: -40
                // becomes 88, the second band.
                if (avg < 64) {
                    tileKinds[row][col] = 8;
                } else if (avg < 96) {
                    int roll = GameMidlet.nextRandom() % 7;
                    tileKinds[row][col] = roll < 4 ? (byte) 7 : (byte) 4;
                } else if (avg < 208) {
                    int roll = GameMidlet.nextRandom() % 7;
                    tileKinds[row][col] = roll < 3 ? (byte) 1 : roll < 6 ? (byte) 2 : (byte) 4;
                } else {
                    tileKinds[row][col] = 6;
                }
                resetTileHealth(col, row);
                tileTypes[row][col] = 0;
                tileFlags[row][col] = 0;
                tileLevel[row][col] = 0;
                tileHeat[row][col] = 0;
            }
        }
        // Pass 0 runs 4 to 10 walks that turn kind 1 into 2 and kinds 7 and 2 into 4. Pass 1 runs
        // 0 to 5 walks that paint kind 6. Each walk takes 4 to 10 steps and stops changing cells
        // once it leaves the map.
        for (int pass = 0; pass <= 1; ++pass) {
            for (int n = GameMidlet.nextRandom() % 7 + (pass == 1 ? 5 : 0); n < 10; ++n) {
                int sx = GameMidlet.nextRandom() % mapWidth;
                int sy = GameMidlet.nextRandom() % mapHeight;
                for (int k = GameMidlet.nextRandom() % 7; k < 10; ++k) {
                    if (sx >= 0 && sx < mapWidth && sy >= 0 && sy < mapHeight) {
                        byte kind = tileKinds[sy][sx];
                        if (pass == 1) {
                            tileKinds[sy][sx] = 6;
                        } else if (kind != 7 && kind != 2) {
                            if (kind == 1) {
                                tileKinds[sy][sx] = 2;
                            }
                        } else {
                            tileKinds[sy][sx] = 4;
                        }
                        int dir = GameMidlet.nextRandom() % 6;
                        resetTileHealth(sx, sy);
                        sx += neighborOffsets[sy % 2 == 0 ? 0 : 1][dir][0];
                        sy += neighborOffsets[sy % 2 == 0 ? 0 : 1][dir][1];
                    }
                }
            }
        }
        for (int i = 0; i < 10; ++i) {
            teamStats[i] = 0;
            teamIncome[i] = 0;
        }
        for (int i = 0; i < 11; ++i) {
            unitCounts[i] = 0;
        }
        teamStats[1] = 12;
        teamStats[4] = 30;
        teamStats[5] = 14;
        teamStats[3] = 100;
        for (int i = 0; i < 16; ++i) {
            playerStats[i] = 0;
        }
        // playerStats[3] starts the cycle at 4, and playerStats[15] starts at 100 so the first
        // settled tier becomes the lowest.
        playerStats[3] = 4;
        playerStats[15] = 100;
        recomputeDistances();
    }

    // diamond-square height map, shifted so that its mean is about zero
    private static final byte[][] noiseMap(int seed, int width, int height) {
        // size is the smallest 2^k + 1 covering both dimensions. Example: 41 by 48 gives 65.
        GameMidlet.setSeed(seed);
        int size = 2;
        while (size + 1 < width || size + 1 < height) {
            size *= 2;
        }
        ++size;
        boolean signed = true;
        long total = 0L;
        int[][] grid = new int[size][size];
        grid[0][0] = GameMidlet.nextRandom() % 256 - 128;
        grid[0][size - 1] = GameMidlet.nextRandom() % 256 - 128;
        grid[size - 1][0] = GameMidlet.nextRandom() % 256 - 128;
        grid[size - 1][size - 1] = GameMidlet.nextRandom() % 256 - 128;
        int amplitude = 256;
        // Each level halves the step and keeps 80% of the random amplitude. Every value is clamped
        // to -128..127.
        for (int step = size - 1; step > 1; amplitude = amplitude * 8 / 10) {
            int half = step / 2;
            for (int i = 0; i < size - 1; i += step) {
                for (int j = 0; j < size - 1; j += step) {
                    int v = (grid[i][j] + grid[i + step][j] + grid[i][j + step] + grid[i + step][j + step]) / 4
                            + GameMidlet.nextRandom() % amplitude - amplitude / 2;
                    if (v < -128) {
                        v = -128;
                    }
                    if (v > 127) {
                        v = 127;
                    }
                    grid[i + half][j + half] = v;
                    total += v;
                }
            }
            // Square step: cells whose coordinates sum to an odd multiple of half are edge
            // midpoints, each averaged from its in-range neighbours.
            for (int i = 0; i < size; i += half) {
                for (int j = 0; j < size; j += half) {
                    if ((i + j) / half % 2 != 0) {
                        int sum = 0;
                        int count = 0;
                        if (i - half >= 0) {
                            sum += grid[i - half][j];
                            ++count;
                        }
                        if (i + half < size) {
                            sum += grid[i + half][j];
                            ++count;
                        }
                        if (j - half >= 0) {
                            sum += grid[i][j - half];
                            ++count;
                        }
                        if (j + half < size) {
                            sum += grid[i][j + half];
                            ++count;
                        }
                        int v = sum / count + GameMidlet.nextRandom() % amplitude - amplitude / 2;
                        if (v < -128) {
                            v = -128;
                        }
                        if (v > 127) {
                            v = 127;
                        }
                        grid[i][j] = v;
                        total += v;
                    }
                }
            }
            step /= 2;
        }
        int offset = 0 - (int) (total / (size * size));
        byte[][] out = new byte[height][width];
        for (int i = 0; i < width; ++i) {
            for (int j = 0; j < height; ++j) {
                // The grid is read transposed, so out[row][col] comes from grid[col][row].
                out[j][i] = (byte) (grid[i][j] + (signed ? offset : 0));
            }
        }
        return out;
    }

    /**
     * Draws up to lines lines of s centred on x, starting menuIndex lines in. With scroll set, it
     * adds arrows when more lines lie above or below.
     */
    private final void drawTextLines(String s, int x, int y, Graphics graphics, int lines, int color, boolean scroll) {
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        graphics.setColor(color);
        int start = 0;
        int i;
        for (i = 0; i < menuIndex; ++i) {
            start = s.indexOf("\n", start) + 1;
            if (start == -1) {
                start = 0;
            }
        }
        for (i = 0; i < lines; ++i) {
            int end = s.indexOf("\n", start);
            if (end == -1) {
                end = s.length();
            }
            graphics.drawString(s.substring(start, end), x, y + i * font.getHeight(),
                    Graphics.TOP | Graphics.HCENTER);
            if (end == s.length()) {
                break;
            }
            start = end + 1;
        }
        if (!scroll) {
            return;
        }
        if (menuIndex > 0) {
            drawSprite(graphics, sprites[BUTTONS_IMG], scrollMarkerW, 0, x - scrollMarkerW / 2,
                    y - scrollMarkerH - 1, 20, scrollMarkerH);
        }
        if (menuIndex < menuCount - 1) {
            drawSprite(graphics, sprites[BUTTONS_IMG], scrollMarkerW, scrollMarkerH, x - scrollMarkerW / 2,
                    y + font.getHeight() * lines + 1, 20, scrollMarkerH);
        }
    }

    /**
     * Counts lines as the newlines found after index 0, plus one. Example: "a\nb" gives 2.
     */
    private static final int countLines(String s) {
        int count = 0;
        int pos = 0;
        while (pos != -1) {
            pos = s.indexOf("\n", pos + 1);
            ++count;
        }
        return count;
    }

    /**
     * Wraps each paragraph separately, then fills lines greedily by pixel width. A single word
     * wider than maxWidth stays on a line of its own.
     */
    private final String wrapText(String s, int maxWidth) {
        int from;
        int indexOf;
        int pos;
        int length;
        int wordCount;
        int wordStart;
        int wordFrom;
        if (s == "") {
            return s;
        }
        String result = "";
        from = 0;
        while ((indexOf = s.indexOf('\n', from)) != -1) {
            result = result + wrapText(s.substring(from, indexOf), maxWidth) + "\n";
            s = s.substring(indexOf + 1);
            from = 0;
        }
        pos = 0;
        length = s.length();
        while (pos < length) {
            wordCount = 0;
            wordStart = pos;
            wordFrom = pos;
            while (true) {
                pos = s.indexOf(" ", wordFrom);
                if (pos == -1) {
                    pos = length;
                }
                ++wordCount;
                // On overflow the line ends before the last word, unless that word is the first,
                // which keeps at least one word per line.
                if (font.substringWidth(s, wordStart, pos - wordStart) > maxWidth) {
                    if (wordCount != 1) {
                        pos = wordFrom;
                    }
                    break;
                }
                if (pos == length) {
                    break;
                }
                wordFrom = pos + 1;
            }
            result = result + s.substring(wordStart, pos);
            if (pos < length) {
                result = result + "\n";
            }
        }
        return result;
    }

    private static void clearEvents() {
        eventTail = null;
        eventHead = null;
    }

    /**
     * Shows the head event from its first line. The scroll range is the line count minus the
     * visible lines plus one, at least 1.
     */
    private final void showEventMenu() {
        if (eventHead == null) {
            return;
        }
        screenMode = 5;
        menuIndex = 0;
        menuCount = countLines(eventHead.label) - visibleItems + 1;
        if (menuCount < 1) {
            menuCount = 1;
        }
    }

    /**
     * Removes the head and clears the tail once the queue is empty.
     */
    private static final Entry pollEvent() {
        Entry head = eventHead;
        if (eventHead != null) {
            eventHead = Entry.getNext(eventHead);
        }
        if (eventHead == null) {
            eventTail = null;
        }
        return head;
    }

    /**
     * Appends a message wrapped to the event width, keeping col and row in the Entry: a
     * non-negative col is a map position, and negative values are codes read in
     * handleKey. The event screen opens at once.
     */
    public final void queueEvent(String text, int col, int row) {
        int count = 0;
        for (Entry e = eventHead; e != null; e = Entry.getNext(e)) {
            ++count;
        }
        Entry entry = new Entry(this, wrapText(text, eventTextWidth), col, row);
        if (eventTail == null) {
            eventTail = entry;
            eventHead = entry;
        } else {
            Entry.setNext(eventTail, entry);
            eventTail = entry;
        }
        showEventMenu();
    }

    public static String[] textGroup(int groupIndex) {
        return texts[groupIndex];
    }

    /**
     * Writes a fixed layout: size, cursor, ten teamStats and teamIncome pairs, sixteen
     * playerStats, eleven unitCounts, six bytes per cell row by row, then the events. tileDistance
     * is left out and rebuilt on load, and loadGame must read in the same order.
     */
    public static boolean saveGame(String recordName) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(mapWidth);
            dos.writeInt(mapHeight);
            dos.writeInt(cursorCol);
            dos.writeInt(cursorRow);
            for (int i = 0; i < 10; ++i) {
                dos.writeInt(teamStats[i]);
                dos.writeInt(teamIncome[i]);
            }
            for (int i = 0; i < 16; ++i) {
                dos.writeInt(playerStats[i]);
            }
            for (int i = 0; i < 11; ++i) {
                dos.writeByte(unitCounts[i]);
            }
            for (int row = 0; row < mapHeight; ++row) {
                for (int col = 0; col < mapWidth; ++col) {
                    dos.writeByte(tileKinds[row][col]);
                    dos.writeByte(tileTypes[row][col]);
                    dos.writeByte(tileFlags[row][col]);
                    dos.writeByte(tileLevel[row][col]);
                    dos.writeByte(tileHealth[row][col]);
                    dos.writeByte(tileHeat[row][col]);
                }
            }
            int count = 0;
            for (Entry e = eventHead; e != null; e = Entry.getNext(e)) {
                ++count;
            }
            Entry e = eventHead;
            dos.writeInt(count);
            for (int i = 0; i < count; ++i) {
                dos.writeUTF(e.label);
                dos.writeInt(e.col);
                dos.writeInt(e.row);
                e = Entry.getNext(e);
            }
            byte[] bytes = baos.toByteArray();
            dos.close();
            baos.close();
            return GameMidlet.writeRecord(recordName, bytes);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the layout written by saveGame into new grids. Texts and grids are dropped first, so a
     * missing record returns false with both unloaded. queueEvent switches to the event screen
     * during loading, and the later screenMode = 0 switches back. Only IOException is caught.
     */
    public boolean loadGame(String recordName) {
        try {
            unloadTexts();
            tileHeat = null;
            tileLevel = null;
            tileDistance = null;
            tileHealth = null;
            tileFlags = null;
            tileTypes = null;
            tileKinds = null;
            System.gc();
            byte[] data = GameMidlet.readRecord(recordName);
            if (data == null) {
                return false;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            mapWidth = dis.readInt();
            mapHeight = dis.readInt();
            cursorCol = viewCol = dis.readInt();
            cursorRow = viewRow = dis.readInt();
            tileKinds = new byte[mapHeight][mapWidth];
            tileTypes = new byte[mapHeight][mapWidth];
            tileFlags = new byte[mapHeight][mapWidth];
            tileLevel = new byte[mapHeight][mapWidth];
            tileHealth = new byte[mapHeight][mapWidth];
            tileHeat = new byte[mapHeight][mapWidth];
            tileDistance = new byte[mapHeight][mapWidth];
            unitCounts = new byte[11];
            for (int i = 0; i < 10; ++i) {
                teamStats[i] = dis.readInt();
                teamIncome[i] = dis.readInt();
            }
            for (int i = 0; i < 16; ++i) {
                playerStats[i] = dis.readInt();
            }
            for (int i = 0; i < 11; ++i) {
                unitCounts[i] = dis.readByte();
            }
            for (int row = 0; row < mapHeight; ++row) {
                for (int col = 0; col < mapWidth; ++col) {
                    tileKinds[row][col] = dis.readByte();
                    tileTypes[row][col] = dis.readByte();
                    tileFlags[row][col] = dis.readByte();
                    tileLevel[row][col] = dis.readByte();
                    tileHealth[row][col] = dis.readByte();
                    tileHeat[row][col] = dis.readByte();
                }
            }
            // Events are read back through queueEvent, which wraps their texts again.
            int eventCount = dis.readInt();
            clearEvents();
            for (int i = 0; i < eventCount; ++i) {
                queueEvent(dis.readUTF(), dis.readInt(), dis.readInt());
            }
            dis.close();
            bais.close();
            // tileDistance was not saved, so it is rebuilt here before the view is clamped.
            recomputeDistances();
            clampView();
            GameSession.gameState = 1;
            GameSession.screenMode = 0;
            foodWarned = false;
            woodWarned = false;
            stoneWarned = false;
            loadTexts();
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Same date line as the turn heading, followed by the difficulty name from owner.strings.
     */
    String describeStatus() {
        return texts[8][playerStats[3]] + ", " + texts[8][12] + " " + (playerStats[8] + 15) / 12 + " (" + owner.strings[38 + playerStats[14]] + ")";
    }
}
