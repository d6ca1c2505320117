import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Issue 5: Exit asks first; Yes saves the game, the settings and the scores, and ends the MIDlet. */
public class ExitTest {

	@Test
	public void exitAsksThenSavesAndEnds() throws Exception {
		Emulator.start();
		Village.settle();
		Emulator.fromMainMenu("Settings", "Difficulty: Normal", "Hard");
		Emulator.fromMainMenu("Exit");
		assertEquals("Exit?", ((Form) Emulator.current()).getTitle());
		command("No");
		assertEquals("Main menu", Emulator.menu().title);

		GameMidlet.deleteStore("quicksave");
		GameMidlet.deleteStore("Settings");
		Emulator.choose("Exit");
		command("Yes");
		assertNull(GameMidlet.instance);
		assertNotNull(GameMidlet.readRecord("quicksave"));
		assertNotNull(GameMidlet.readRecord("HighScores"));
		// sound on, music on, difficulty Hard: what the next start's loadSettings reads
		assertArrayEquals(new byte[] {1, 1, 2}, GameMidlet.readRecord("Settings"));
		Method load = MainCanvas.class.getDeclaredMethod("loadSettings");
		load.setAccessible(true);
		MainCanvas next = MainCanvas.instance;
		java.lang.reflect.Field difficulty = MainCanvas.class.getDeclaredField("difficulty");
		difficulty.setAccessible(true);
		difficulty.setInt(next, 0);
		load.invoke(next);
		assertEquals(2, difficulty.getInt(next));
	}

	/** Gives the shown screen's command with this label to its listener, as the soft key does. */
	static void command(String label) throws Exception {
		Displayable screen = Emulator.current();
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Vector all = (Vector) commands.invoke(screen);
		for (int i = 0; i < all.size(); i++) {
			Command command = (Command) all.elementAt(i);
			if (command.getLabel().equals(label)) {
				Emulator.display().commandAction(command, screen);
				Emulator.settle();
				return;
			}
		}
		throw new AssertionError("no command " + label);
	}
}
