/*
 * Checks game over, the report after turn 60, name entry and the top ten table on one MIDlet
 * started once for the class. report() sets the turn count and tier sum so that the next end of
 * turn brings the report, and reportCode calls the private reportStats directly and reads the code
 * of the last queued event. Tests that need a known table delete the HighScores record first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 4: game over, the 60-turn report, name entry and the local top ten. */
public class ScoreTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		Emulator.start();
	}

	@Test
	public void anEmptyVillageEndsTheGameAtTheMainMenu() throws Exception {
		Village.settle();
		// With teamStats[1] at 0, ending the turn shows texts(10)[37], and FIRE returns to the
		// main menu.
		Village.stats("teamStats")[1] = 0;
		Emulator.key('0');
		assertEquals(Village.texts(10)[37], Village.event());
		Emulator.key(Emulator.FIRE);
		assertSame(MainCanvas.instance, Emulator.current());
		assertEquals("Main menu", Emulator.menu().title);
	}

	@Test
	public void aGoodReportTakesANameThenReturnsToTheGame() throws Exception {
		GameMidlet.deleteStore("HighScores");
		// Reloading after the delete gives an empty table, with room for the report's score.
		MainCanvas.instance.highScores = HighScores.load();
		Village.settle();
		report(6);
		String report = Village.event();
		assertTrue(report, report.startsWith(Village.texts(10)[50]));
		assertTrue(report, report.contains(Village.texts(10)[58] + " " + GameSession.savedScore));
		assertTrue(report, report.endsWith(Village.texts(10)[60]));
		Emulator.key(Emulator.FIRE);
		assertSame(NameEntry.instance, Emulator.current());

		NameEntry.enteredName = "";
		// The name starts empty; FIRE enters a, RIGHT and DOWN reach l, and FIRE enters it.
		Emulator.keys(Emulator.FIRE, Emulator.RIGHT, Emulator.DOWN, Emulator.FIRE);
		assertEquals("al", NameEntry.enteredName);
		// Twelve more FIREs would make 14 characters, but the name stops at 12: a followed by
		// eleven l's.
		for (int i = 0; i < 12; i++) {
			Emulator.key(Emulator.FIRE);
		}
		assertEquals("allllllllll", NameEntry.enteredName.substring(0, 11));
		assertEquals(12, NameEntry.enteredName.length());
		for (int i = 0; i < 9; i++) {
			Emulator.keys(Emulator.RIGHT, Emulator.DOWN);
		}
		// The key reached after nine RIGHT, DOWN pairs and a LEFT shortens the name by one, and
		// RIGHT, FIRE ends the entry, showing the table with name and score as two lines.
		Emulator.keys(Emulator.LEFT, Emulator.FIRE);
		assertEquals(11, NameEntry.enteredName.length());
		Emulator.keys(Emulator.RIGHT, Emulator.FIRE);
		assertEquals("High scores", Emulator.menu().title);
		assertEquals("allllllllll", Emulator.lines().elementAt(0));
		assertEquals(String.valueOf(GameSession.savedScore), Emulator.lines().elementAt(1));

		Emulator.key(Emulator.FIRE);
		assertSame(MainCanvas.instance.gameSession, Emulator.current());
		assertEquals(1, GameSession.gameState);
	}

	@Test
	public void aBadReportEndsTheGameAndAScoreBelowTheTableGoesStraightToIt() throws Exception {
		// Ten scores from 100000 down to 99991 fill the table, so the report's score falls below
		// it.
		for (int i = 0; i < 10; i++) {
			MainCanvas.instance.highScores.addScore(100000 - i, "best" + i);
		}
		Village.settle();
		// An average tier of 3 gives a report ending on texts(10)[61]; its FIRE shows the table,
		// gameState becomes 3 and the quicksave is gone, so Continue is not offered.
		report(3);
		assertTrue(Village.event().endsWith(Village.texts(10)[61]));
		Emulator.key(Emulator.FIRE);
		assertEquals("High scores", Emulator.menu().title);
		assertEquals("best0", Emulator.lines().elementAt(0));
		assertEquals(3, GameSession.gameState);
		assertEquals(null, GameMidlet.readRecord("quicksave"));
		Emulator.mainMenu();
		assertFalse(Emulator.lines().contains("Continue"));
	}

	@Test
	public void theLocalTopTenListsTenRowsBestFirstFromItsRecord() throws Exception {
		MainCanvas.instance.highScores.addScore(50, "fifty");
		MainCanvas.instance.highScores.addScore(70, "seventy");
		MainCanvas.instance.highScores.addScore(50, "newfifty");
		Emulator.fromMainMenu("High scores", "Local top ten");
		// Ten rows, each shown as two lines: name at 2i, score at 2i + 1.
		assertEquals(Integer.valueOf(10), Emulator.field(ListMenu.class, Emulator.menu(), "totalItems"));
		HighScores stored = HighScores.load();
		for (int i = 0; i < 10; i++) {
			// names reload cut to ten characters
			assertTrue(((String) Emulator.lines().elementAt(2 * i)).startsWith(stored.getName(i)));
			assertEquals(String.valueOf(stored.getScore(i)), Emulator.lines().elementAt(2 * i + 1));
			assertTrue(i == 0 || stored.getScore(i - 1) >= stored.getScore(i));
		}
	}

	@Test
	public void equalScoresEnterAboveOlderOnesAndATieWithTheTenthStaysOut() throws Exception {
		GameMidlet.deleteStore("HighScores");
		HighScores scores = HighScores.load();
		scores.addScore(30, "c");
		scores.addScore(40, "b");
		scores.addScore(40, "a");
		// Of the equal scores of 40 the later "a" ranks above "b", and unused rows read "-".
		assertEquals("a", scores.getName(0));
		assertEquals("b", scores.getName(1));
		assertEquals("c", scores.getName(2));
		assertEquals("-", scores.getName(3));
		for (int i = 3; i < 10; i++) {
			scores.addScore(10, "x" + i);
		}
		// A score equal to the tenth is neither added nor qualifies.
		assertFalse(scores.addScore(scores.getScore(9), "tie"));
		assertFalse(scores.qualifies(scores.getScore(9)));
		scores.uploaded[1] = true;
		HighScores.save(scores);
		HighScores stored = HighScores.load();
		for (int i = 0; i < 10; i++) {
			assertEquals(scores.getName(i), stored.getName(i));
			assertEquals(scores.getScore(i), stored.getScore(i));
			assertEquals(scores.uploaded[i], stored.uploaded[i]);
		}
	}

	@Test
	public void theReportIsGoodFromAnAverageTierOfFourAndAHalfUp() throws Exception {
		Village.settle();
		// 270 over 60 turns is an average of 4.5 and gives code -20; 269 gives -21.
		assertEquals(-20, reportCode(270));
		assertEquals(-21, reportCode(269));
	}

	/** Plays turn 60 with the tiers summed so far set to tier * 59, and shows its report. */
	static void report(int tier) throws Exception {
		int[] stats = Village.stats("playerStats");
		stats[8] = 59;
		stats[7] = tier * 59;
		Emulator.key('0');
		// Events are closed with FIRE until the head's col is -20 or below, the codes reportCode
		// shows for good and bad reports.
		while (((Entry) Village.get("eventHead")).col > -20) {
			Emulator.key(Emulator.FIRE);
		}
	}

	/** The code of the report event for this sum of 60 turns' tiers. */
	static int reportCode(int tierSum) throws Exception {
		Village.stats("playerStats")[7] = tierSum;
		Village.stats("playerStats")[8] = 60;
		Village.stats("playerStats")[15] = 4;
		// reportStats runs on the event thread like the MIDlet's own calls; Runnable.run cannot
		// throw checked exceptions, so reflection failures are wrapped.
		Emulator.run(new Runnable() {
			public void run() {
				try {
					java.lang.reflect.Method report = GameSession.class.getDeclaredMethod("reportStats");
					report.setAccessible(true);
					report.invoke(MainCanvas.instance.gameSession);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		// The report is the last event queued, so it is read at the tail.
		return ((Entry) Village.get("eventTail")).col;
	}
}
