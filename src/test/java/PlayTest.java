/*
 * Plays villages on one MIDlet started once for the class, pressing keys through Emulator and
 * reading GameSession's private static grids and stats through Village. Most tests begin with
 * Village.settle, then move the cursor, choose numbered items from the tile's action menu with
 * act, and check the numeric screen mode and tile arrays after each key; the tests treat tile (10,
 * 12) as where the first resident stands. Grids are indexed [row][col] while positions travel as
 * {col, row}. Turns end through Village.endTurn, which returns the queued event labels and reads
 * them all.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 3: a village played from the main menu with the player's keys. */
public class PlayTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		Emulator.start();
	}

	@Test
	public void newGameBuildsTheLevelsMapAndPlacesTheFirstResident() throws Exception {
		Village.start();
		assertSame(MainCanvas.instance.gameSession, Emulator.current());
		assertEquals(6, Village.num("screenMode"));
		// grid returns the game's live array, so a copy is kept for comparing with the map the
		// second start builds; the live array compared with itself would always pass.
		byte[][] first = copy(Village.grid("tileKinds"));
		assertEquals(24, first.length);
		assertEquals(20, first[0].length);
		// A second new game of the same village must rebuild an identical map.
		Village.start();
		assertArrayEquals(first, Village.grid("tileKinds"));

		Village.moveTo(10, 12);
		// FIRE on tile (10, 12) in this mode places the first resident: the tile's kind becomes 11
		// and two events follow, the second shown after another FIRE.
		Emulator.key(Emulator.FIRE);
		assertEquals(11, Village.grid("tileKinds")[12][10]);
		assertEquals(Village.texts(10)[10], Village.event());
		Emulator.key(Emulator.FIRE);
		assertEquals(Village.texts(10)[11], Village.event());
	}

	@Test
	public void firstPlacementRefusesTheLake() throws Exception {
		Village.start();
		int[] lake = find(8);
		Village.moveTo(lake[0], lake[1]);
		Emulator.key(Emulator.FIRE);
		// FIRE on that tile must change neither the mode nor the tile's kind.
		assertEquals(6, Village.num("screenMode"));
		assertEquals(8, Village.grid("tileKinds")[lake[1]][lake[0]]);
	}

	@Test
	public void cursorStaysOnTheMapAndTheStatusNamesTheTile() throws Exception {
		Village.settle();
		// 25 steps left and up reach past the 20 columns and 24 rows from any start, so the cursor
		// must stop at (0, 0) rather than leave the map.
		for (int i = 0; i < 25; i++) {
			Emulator.keys(Emulator.LEFT, Emulator.UP);
		}
		assertEquals(0, Village.num("cursorCol"));
		assertEquals(0, Village.num("cursorRow"));
		// At the left edge the view's column is expected to rest at viewHalfW instead of following
		// the cursor to 0.
		assertEquals(Village.num("viewHalfW"), Village.num("viewCol"));
		// Number keys 6 and 8 step right and down, taking (0, 0) to (2, 1).
		Emulator.keys('6', '6', '8');
		assertEquals(2, Village.num("cursorCol"));
		assertEquals(1, Village.num("cursorRow"));
		Village.moveTo(10, 12);
		Village.paint();
		assertEquals(Village.texts(0)[10], Village.get("titleText"));
		assertEquals("", Village.get("subtitleText"));
	}

	@Test
	public void aBuildingIsPlacedSetAndRemovedOnItsDetailScreen() throws Exception {
		Village.settle();
		int[] forest = Village.near(1, 2);
		Village.moveTo(forest[0], forest[1]);
		// Choosing action item 1 puts type 1 at level 8 on the tile before anything is confirmed.
		Village.act(1);
		assertEquals(8, Village.num("screenMode"));
		assertEquals(1, Village.grid("tileTypes")[forest[1]][forest[0]]);
		assertEquals(8, Village.grid("tileLevel")[forest[1]][forest[0]]);
		// Two UPs take the level from 8 to 16 and two DOWNs bring it back, so it steps both ways.
		Emulator.keys(Emulator.UP, Emulator.UP);
		assertEquals(16, Village.grid("tileLevel")[forest[1]][forest[0]]);
		Emulator.keys(Emulator.DOWN, Emulator.DOWN);
		assertEquals(8, Village.grid("tileLevel")[forest[1]][forest[0]]);
		// RIGHT then FIRE confirms and returns to mode 0; the next paint names the building,
		// texts(1)[0], as the subtitle.
		Emulator.keys(Emulator.RIGHT, Emulator.FIRE);
		assertEquals(0, Village.num("screenMode"));
		Village.paint();
		assertEquals(Village.texts(1)[0], Village.get("subtitleText"));

		// Item 23 then RIGHT, RIGHT, FIRE clears the tile's type and leaves mode 1; item 2 at
		// sub-menu index 1 followed by item 15 must also leave type and level at 0.
		Village.act(23);
		Emulator.keys(Emulator.RIGHT, Emulator.RIGHT, Emulator.FIRE);
		assertEquals(0, Village.grid("tileTypes")[forest[1]][forest[0]]);
		assertEquals(1, Village.num("screenMode"));
		Emulator.key(Emulator.LEFT);
		Village.act(2);
		assertEquals(1, Village.num("subMenuIndex"));
		Emulator.key(Emulator.FIRE);
		Village.act(15);
		assertEquals(0, Village.grid("tileTypes")[forest[1]][forest[0]]);
		assertEquals(0, Village.grid("tileLevel")[forest[1]][forest[0]]);
	}

	@Test
	public void aResidentIsPickedTrainedAndCounted() throws Exception {
		Village.settle();
		int[] spot = Village.near(1, 2, 3, 4);
		// The found tile is forced to kind 9 before item 6 is chosen; that gives mode 3, and DOWN,
		// FIRE then make the tile kind 12 with health 40.
		Village.grid("tileKinds")[spot[1]][spot[0]] = 9;
		Village.moveTo(spot[0], spot[1]);
		Village.act(6);
		assertEquals(3, Village.num("screenMode"));
		Emulator.keys(Emulator.DOWN, Emulator.FIRE);
		assertEquals(7, Village.num("screenMode"));
		assertEquals(12, Village.grid("tileKinds")[spot[1]][spot[0]]);
		assertEquals(40, Village.grid("tileHealth")[spot[1]][spot[0]]);
		for (int i = 0; i < 19; i++) {
			Emulator.key(Emulator.UP);
		}
		Emulator.keys(Emulator.RIGHT, Emulator.FIRE);
		assertEquals(6, Village.grid("tileTypes")[spot[1]][spot[0]]);
		// Wood is teamStats[4]. The first turn must not yet queue the event made of texts(10)[4],
		// the name texts(0)[11] and texts(10)[5], joined by spaces as unwrap leaves them; health
		// drops from 40 to 20 and wood by more than 20. The second turn queues it and clears the
		// type.
		int wood = Village.stats("teamStats")[4];
		assertTrue(Village.endTurn().indexOf(Village.texts(10)[4] + " " + Village.texts(0)[11] + " " + Village.texts(10)[5]) < 0);
		assertEquals(20, Village.grid("tileHealth")[spot[1]][spot[0]]);
		assertTrue(Village.stats("teamStats")[4] < wood - 20);
		assertTrue(Village.endTurn().contains(Village.texts(10)[4] + " " + Village.texts(0)[11] + " " + Village.texts(10)[5]));
		assertEquals(0, Village.grid("tileTypes")[spot[1]][spot[0]]);
		assertEquals(1, ((byte[]) Village.get("unitCounts"))[1]);
		assertEquals(2, ((byte[]) Village.get("unitCounts"))[10]);
	}

	@Test
	public void aRoadIsChosenAndFinishedByTheNextTurn() throws Exception {
		Village.settle();
		// Kinds 17 at (10, 12) and 4 at (11, 12) prepare the two tiles; item 11 on the second
		// opens mode 4.
		Village.grid("tileKinds")[12][10] = 17;
		int[] next = {11, 12};
		Village.grid("tileKinds")[12][11] = 4;
		Village.moveTo(next[0], next[1]);
		Village.act(11);
		assertEquals(4, Village.num("screenMode"));
		// DOWN then UP comes back to the first offered direction before FIRE; the tile then has
		// type 11 and holds the direction in tileHealth.
		Emulator.keys(Emulator.DOWN, Emulator.UP, Emulator.FIRE);
		assertEquals(11, Village.grid("tileTypes")[next[1]][next[0]]);
		int dir = Village.grid("tileHealth")[next[1]][next[0]];
		assertTrue(Village.endTurn().contains(Village.texts(10)[6]));
		// After the turn the direction is one bit, 1 << dir, in the low six bits of the tile's
		// flags, and the type is cleared.
		assertEquals(1 << dir, Village.grid("tileFlags")[next[1]][next[0]] & 63);
		assertEquals(0, Village.grid("tileTypes")[next[1]][next[0]]);
	}

	@Test
	public void roadsStartOnlyTowardsTheMapAndFromADugMineToo() throws Exception {
		Village.settle();
		// Tile (5, 0) on the top row gets kind 17 and heat 0, with kind 10 beside it at (6, 0);
		// four directions are expected, the first being 2, and after the turn the neighbour
		// carries bit 5.
		Village.grid("tileKinds")[0][5] = 17;
		Village.grid("tileHeat")[0][5] = 0;
		Village.grid("tileKinds")[0][6] = 10;
		Village.moveTo(5, 0);
		Village.act(11);
		assertEquals(4, Village.num("screenMode"));
		assertEquals(4, Village.num("menuCount"));
		assertEquals(2, ((int[]) Village.get("menuItems"))[0]);
		Emulator.key(Emulator.FIRE);
		assertTrue(Village.endTurn().contains(Village.texts(10)[6]));
		assertEquals(1 << 5, Village.grid("tileFlags")[0][6] & 63);

		// with an edge every way no road can start, and the action menu stays
		Village.moveTo(10, 12);
		int[] forest = Village.near(1, 2);
		// With all six flag bits set no direction is left, so choosing item 11 keeps the action
		// menu, mode 1.
		Village.grid("tileFlags")[forest[1]][forest[0]] = 63;
		Village.moveTo(forest[0], forest[1]);
		Village.act(11);
		assertEquals(1, Village.num("screenMode"));
	}

	@Test
	public void aResidentSentAwayLeavesBareLandAtTheEndOfTheTurn() throws Exception {
		Village.settle();
		Village.moveTo(10, 12);
		// Item 12 on the resident's tile, confirmed with FIRE, queues the event naming
		// texts(0)[10] and turns the tile back to kind 9 at the end of the turn.
		Village.act(12);
		assertEquals(8, Village.num("screenMode"));
		Emulator.key(Emulator.FIRE);
		assertTrue(Village.endTurn().contains(Village.texts(10)[29] + " " + Village.texts(0)[10] + " " + Village.texts(10)[30]));
		assertEquals(9, Village.grid("tileKinds")[12][10]);
	}

	@Test
	public void shortcutsAndMenuItemsOpenTheirScreensAndContinueReturns() throws Exception {
		Village.start();
		Emulator.keys(Emulator.FIRE, Emulator.FIRE);
		Emulator.key('3');
		assertEquals(Village.texts(10)[11], Village.event());
		Emulator.key(Emulator.FIRE);
		assertEquals(0, Village.num("screenMode"));
		// Key 1 opens mode 9 and key 7 mode 2; items 18 and 19 from the action menu reach the same
		// two modes, and item 22 leaves for the main menu.
		Emulator.key('1');
		assertEquals(9, Village.num("screenMode"));
		Emulator.keys(Emulator.FIRE, '7');
		assertEquals(2, Village.num("screenMode"));
		Emulator.key(Emulator.FIRE);
		Village.act(18);
		assertEquals(9, Village.num("screenMode"));
		Emulator.key(Emulator.FIRE);
		Village.act(19);
		assertEquals(2, Village.num("screenMode"));
		Emulator.keys(Emulator.FIRE, Emulator.LEFT);
		Village.act(22);
		assertEquals("Main menu", Emulator.menu().title);
		// Continue returns to the game in mode 1 with the cursor at column 9 and the resident
		// kept; LEFT then RIGHT ends with the cursor at column 10.
		Emulator.choose("Continue");
		assertEquals(1, Village.num("screenMode"));
		assertEquals(9, Village.num("cursorCol"));
		assertEquals(11, Village.grid("tileKinds")[12][10]);
		Emulator.keys(Emulator.LEFT, Emulator.RIGHT);
		assertEquals(10, Village.num("cursorCol"));
	}

	@Test
	public void endTurnQueuesTheMonthAndSettlesTheStocks() throws Exception {
		Village.settle();
		int[] forest = Village.near(1);
		Village.moveTo(forest[0], forest[1]);
		Village.act(1);
		Emulator.keys(Emulator.UP, Emulator.RIGHT, Emulator.FIRE);
		// Health is read after building so the turn's change, +1 then -4, can be checked.
		int health = Village.grid("tileHealth")[forest[1]][forest[0]];
		int[] young = Village.near(2);
		Village.grid("tileHealth")[young[1]][young[0]] = 31;
		// The first event is the month heading, and playerStats[8], the count of turns played,
		// rises to 1.
		assertEquals("May, Year 1", Village.endTurn().elementAt(0));
		assertEquals(1, Village.stats("playerStats")[8]);
		// wood: 30 + 2 for the difficulty + 16 * 2 / 8 cut - 12 / 4 burnt by the villagers
		assertEquals(33, Village.stats("teamStats")[4]);
		assertEquals(health + 1 - 4, Village.grid("tileHealth")[forest[1]][forest[0]]);
		// food: 100 + 6 for the difficulty - 12 eaten
		assertEquals(94, Village.stats("teamStats")[3]);
		// young forest grown to 32 is forest, and stays forest
		assertEquals(1, Village.grid("tileKinds")[young[1]][young[0]]);
		Village.endTurn();
		assertEquals(1, Village.grid("tileKinds")[young[1]][young[0]]);
		assertEquals(33, Village.grid("tileHealth")[young[1]][young[0]]);
	}

	@Test
	public void shortfallsStopTheFirstTryOnlyAndOverworkStopsEveryTry() throws Exception {
		Village.settle();
		Village.stats("teamStats")[3] = 0;
		// With no food the first try stops on texts(10)[23] without counting the turn; the second
		// try goes through.
		assertEquals(Village.texts(10)[23], Village.endTurn().elementAt(0));
		assertEquals(0, Village.stats("playerStats")[8]);
		Village.endTurn();
		assertEquals(1, Village.stats("playerStats")[8]);

		// teamStats[5] at 0 with type 11 and health 0 on the resident's tile brings texts(10)[25],
		// and the turn is not counted.
		Village.stats("teamStats")[5] = 0;
		Village.stats("teamStats")[4] = 100;
		Village.stats("teamStats")[3] = 100;
		Village.grid("tileTypes")[12][10] = 11;
		Village.grid("tileHealth")[12][10] = 0;
		assertTrue(Village.endTurn().contains(Village.texts(10)[25]));
		assertEquals(1, Village.stats("playerStats")[8]);
		// the repeated shortfall loses the only resident; with no one left to lose, a repeated
		// shortfall still ends the turn
		assertTrue(Village.endTurn().contains(Village.texts(10)[29] + " " + Village.texts(0)[10] + " " + Village.texts(10)[62]));
		Village.stats("teamStats")[5] = -50;
		assertTrue(Village.endTurn().contains(Village.texts(10)[25]));
		Village.endTurn();
		assertEquals(3, Village.stats("playerStats")[8]);
		Village.grid("tileTypes")[12][10] = 0;

		// playerStats[1] at 100 stops every try on texts(10)[26], and the turn count stays at 3.
		Village.stats("playerStats")[1] = 100;
		assertEquals(Village.texts(10)[26], Village.endTurn().elementAt(0));
		assertEquals(Village.texts(10)[26], Village.endTurn().elementAt(0));
		assertEquals(3, Village.stats("playerStats")[8]);
	}

	static int[] find(int kind) throws Exception {
		byte[][] kinds = Village.grid("tileKinds");
		for (int row = 0; row < kinds.length; row++) {
			for (int col = 0; col < kinds[row].length; col++) {
				if (kinds[row][col] == kind) {
					return new int[] {col, row};
				}
			}
		}
		throw new AssertionError("no tile of kind " + kind);
	}

	static byte[][] copy(byte[][] grid) {
		byte[][] copy = new byte[grid.length][];
		for (int i = 0; i < grid.length; i++) {
			// clone copies one row; without the per-row clone the copy would share its rows with
			// the live grid.
			copy[i] = (byte[]) grid[i].clone();
		}
		return copy;
	}
}
