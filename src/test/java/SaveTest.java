/*
 * Saves and loads games on one MIDlet started once for the class, comparing whole game states as
 * text. state() reads each GameSession field named in STATE and formats arrays by content, so one
 * assertEquals covers the grids, stats, unit counts and cursor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 5: Continue, saving to a slot and loading it. */
public class SaveTest {

	static final String[] STATE = {"tileKinds", "tileTypes", "tileFlags", "tileLevel", "tileHealth", "tileHeat",
			"teamStats", "playerStats", "unitCounts", "cursorCol", "cursorRow"};

	@BeforeClass
	public static void startMidlet() throws Exception {
		Emulator.start();
	}

	@Test
	public void continueAfterARestartLoadsTheQuicksave() throws Exception {
		Village.settle();
		Village.endTurn();
		String before = state();
		Emulator.mainMenu();
		// what a new start of the MIDlet has: no game in memory, only the record store
		GameSession.gameState = 3;
		Village.set("tileKinds", null);
		Emulator.mainMenu();
		assertFalse(Emulator.lines().contains("Save game"));
		Emulator.choose("Continue");
		// Continue must rebuild the game from the quicksave record and show it, in the state the
		// finished turn left.
		assertSame(MainCanvas.instance.gameSession, Emulator.current());
		assertEquals(before, state());
	}

	@Test
	public void savingWritesTheSlotAndItsLabel() throws Exception {
		// Deleting the names record makes all five slots read Empty slot.
		GameMidlet.deleteStore("GameNames");
		Village.settle();
		Emulator.fromMainMenu("Save game");
		assertEquals("[Empty slot, Empty slot, Empty slot, Empty slot, Empty slot, Main menu]",
				Emulator.lines().toString());
		Emulator.choose("Empty slot");
		// The first empty slot is stored as game0.
		assertEquals("Game saved.", Village.event());
		assertNotNull(GameMidlet.readRecord("game0"));
		Emulator.key(Emulator.FIRE);
		Village.endTurn();

		// A slot is labelled by month, year and difficulty; saving over April after a turn
		// relabels it May while the second slot stays empty, so an occupied slot is overwritten in
		// place.
		Emulator.fromMainMenu("Save game", "April, Year 1 (Normal)");
		Emulator.fromMainMenu("Save game");
		assertEquals("May, Year 1 (Normal)", Emulator.lines().elementAt(0));
		assertEquals("Empty slot", Emulator.lines().elementAt(1));

		// the December after the heading "December, Year 1"
		Village.stats("playerStats")[3] = 0;
		Village.stats("playerStats")[8] = 8;
		Emulator.fromMainMenu("Save game", "May, Year 1 (Normal)");
		Emulator.fromMainMenu("Save game");
		assertEquals("December, Year 1 (Normal)", Emulator.lines().elementAt(0));
	}

	@Test
	public void loadingASlotRestoresItsGame() throws Exception {
		Village.settle();
		Village.endTurn();
		Village.endTurn();
		// teamStats[6] set to 7 marks the saved game; a new village then makes the state differ
		// before loading.
		Village.stats("teamStats")[6] = 7;
		Emulator.fromMainMenu("Save game", "Empty slot");
		Emulator.key(Emulator.FIRE);
		String saved = state();
		Village.settle();
		assertFalse(saved.equals(state()));

		Emulator.fromMainMenu("Load game", "June, Year 1 (Normal)");
		assertEquals("Game loaded.", Village.event());
		assertEquals(saved, state());
		Emulator.key(Emulator.FIRE);
		Village.endTurn();
		// One turn after loading counts as the third, so the turn count came back with the save.
		assertEquals(3, Village.stats("playerStats")[8]);
	}

	@Test
	public void aSavedGameLoadsBackTheSameStateAndEvents() throws Exception {
		Village.settle();
		Village.endTurn();
		Emulator.key('0');
		String before = state();
		String events = Village.event();
		// saveGame and loadGame are also called directly by name, and the shown event must come
		// back with the state.
		assertTrue(GameSession.saveGame("roundtrip"));
		Village.settle();
		assertTrue(MainCanvas.instance.gameSession.loadGame("roundtrip"));
		assertEquals(before, state());
		assertEquals(events, Village.event());
	}

	/** Everything that saveGame writes, as text. */
	static String state() throws Exception {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < STATE.length; i++) {
			Object value = Village.get(STATE[i]);
			// byte[][] goes through deepToString so rows compare by content, not by reference.
			text.append(STATE[i]).append('=').append(value instanceof byte[][] ? java.util.Arrays.deepToString((Object[]) value)
					: value instanceof int[] ? java.util.Arrays.toString((int[]) value)
					: value instanceof byte[] ? java.util.Arrays.toString((byte[]) value) : String.valueOf(value)).append('\n');
		}
		return text.toString();
	}
}
