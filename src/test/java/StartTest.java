/*
 * Starting the MIDlet and pressing FIRE past the splash must show MainCanvas with the six-item
 * main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {

	@Test
	public void fireOnTheSplashOpensTheMainMenu() throws Exception {
		Emulator.start();
		assertSame(MainCanvas.instance, Emulator.current());
		assertEquals("Main menu", Emulator.menu().title);
		assertEquals("[New game, High scores, Help, Settings, About, Exit]", Emulator.lines().toString());
	}
}
