/*
 * Checks the settings, language, debug, help and about screens on one MIDlet started once for the
 * class. Each test reaches its screen from the main menu with fromMainMenu or mainMenu, then reads
 * the shown ListMenu's title and lines by reflection through Emulator; the game's side is checked
 * through Village.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 7: settings, help, about and the debug entry, through the main menu. */
public class MenuTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		Emulator.start();
	}

	@Test
	public void eachDifficultyIsShownAndStartsTheNextGame() throws Exception {
		String[] levels = {"Easy", "Normal", "Hard", "Very hard"};
		for (int i = 0; i < levels.length; i++) {
			Emulator.fromMainMenu("Settings");
			// The first Settings line is chosen by its own text because it carries the current
			// level, such as "Difficulty: Easy", and so changes every round.
			Emulator.choose(Emulator.lines().elementAt(0).toString());
			assertEquals("Difficulty", Emulator.menu().title);
			Emulator.choose(levels[i]);
			assertEquals("Difficulty: " + levels[i], Emulator.lines().elementAt(0));
			// A new village is started so the next check sees a game begun under the level just
			// set; in the third round, Hard, playerStats[14] must hold 2.
			Village.settle();
			assertEquals(i, Village.stats("playerStats")[14]);
		}
	}

	@Test
	public void theOtherLanguageRelabelsTheMenusAndTheGame() throws Exception {
		// The tests read src/test/resources/languages.txt in place of the game's: the same two
		// languages, with no newline at the end.
		Emulator.fromMainMenu("Settings", "Language");
		assertEquals("[English, Deutsch]", Emulator.lines().toString());
		// Choosing Deutsch relabels both the open menu and the game's text groups at once, with no
		// restart.
		Emulator.choose("Deutsch");
		assertEquals("Einstellungen", Emulator.menu().title);
		assertEquals("Wald", Village.texts(0)[0]);
		Emulator.choose("Sprache");
		Emulator.choose("English");
		assertEquals("Settings", Emulator.menu().title);
		assertEquals("Forest", Village.texts(0)[0]);
		// a text file whose last line has no newline
		assertArrayEquals(new String[] {"first", "last"}, Localization.loadStrings("lastline"));
	}

	@Test
	public void withNoAudioTheSettingsOfferNoSoundAndTheDebugScreenSaysWhy() throws Exception {
		Emulator.fromMainMenu("Settings");
		assertTrue(Emulator.lines().elementAt(0).toString().startsWith("Difficulty: "));
		assertFalse(Emulator.lines().toString().contains("Sound"));
		assertFalse(Emulator.lines().toString().contains("Music"));

		Emulator.mainMenu();
		// This digit sequence typed on the main menu is expected to add Debug as the last item,
		// and typing it a second time takes it away again.
		Emulator.keys('1', '9', '3', '7', '1', '9');
		assertEquals("Debug", Emulator.lines().lastElement());
		Emulator.choose("Debug");
		assertTrue(Emulator.text(), Emulator.text().contains("no sounds are supported"));
		Emulator.key(Emulator.FIRE);
		Emulator.mainMenu();
		Emulator.keys('1', '9', '3', '7', '1', '9');
		assertFalse(Emulator.lines().contains("Debug"));
	}

	@Test
	public void helpOpensEveryTopicAndPageAndGoesBack() throws Exception {
		Emulator.fromMainMenu("Help", "The game");
		assertEquals("The game", Emulator.menu().title);
		Emulator.key(Emulator.FIRE);
		String[] topics = {"Buildings", "Terrain", "Residents"};
		// For each topic: the text group holding the item names, the group holding the pages, and
		// where the names start in their group; Residents, for one, takes names from group 0
		// starting at index 10 and pages from group 6.
		int[][] pages = {{1, 4, 0}, {0, 5, 0}, {0, 6, 10}};
		for (int t = 0; t < topics.length; t++) {
			Emulator.choose(topics[t]);
			int count = Village.texts(pages[t][1]).length;
			assertEquals(count + 1, Emulator.lines().size());
			for (int i = 0; i < count; i++) {
				String name = Village.texts(pages[t][0])[pages[t][2] + i];
				Emulator.choose(name);
				assertEquals(name, Emulator.menu().title);
				// Only the page's first wrapped line is compared, as a prefix of the full page
				// text, since lines() holds the text already split.
				assertTrue(Village.texts(pages[t][1])[i].startsWith(Emulator.lines().elementAt(0).toString()));
				Emulator.key(Emulator.FIRE);
				assertEquals(topics[t], Emulator.menu().title);
			}
			Emulator.choose("Back");
			assertEquals("Help", Emulator.menu().title);
		}
		Emulator.choose("Keys");
		assertEquals("Keys", Emulator.menu().title);
		Emulator.key(Emulator.FIRE);
		Emulator.choose("Back");
		assertEquals("Main menu", Emulator.menu().title);
	}

	@Test
	public void aboutShowsTheGameAndTheSuitesVersion() throws Exception {
		Emulator.fromMainMenu("About");
		// text() joins the wrapped lines with single spaces, so the about text is compared with
		// its breaks flattened; version and publisher come from the manifest that Emulator.start
		// passes as the jad.
		assertEquals("Hex Village Version: 1.0.0 Publisher: Sample Games A village builder for MIDP 2.0 phones. Thanks for playing!",
				Emulator.text());
		Emulator.key(Emulator.FIRE);
		assertEquals("Main menu", Emulator.menu().title);
	}
}
