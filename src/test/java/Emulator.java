import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real GameMidlet in MicroEmulator's headless emulator, in this JVM, and presses its keys
 * the way the device does. Key codes are the default device's: -5 FIRE, -1/-2 UP/DOWN, -3/-4
 * LEFT/RIGHT, '0'..'9' the number keys.
 */
final class Emulator {

	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	/** Starts the MIDlet with the jar's attributes and waits for the splash to let FIRE through. */
	static void start() throws Exception {
		Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad",
				"target/classes/META-INF/MANIFEST.MF", "GameMidlet"});
		waitFor(SplashCanvas.class, "loadingDone");
		key(FIRE);
		for (int i = 0; i < 100 && current() != MainCanvas.instance; i++) {
			Thread.sleep(50);
		}
	}

	/** Waits up to ten seconds for a static boolean to become true. */
	static void waitFor(Class type, String name) throws Exception {
		for (int i = 0; i < 200 && !((Boolean) field(type, null, name)).booleanValue(); i++) {
			Thread.sleep(50);
		}
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	/** Presses and releases one key, and returns once the emulator has handled it. */
	static void key(int keyCode) throws Exception {
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
		settle();
	}

	static void keys(int... keyCodes) throws Exception {
		for (int i = 0; i < keyCodes.length; i++) {
			key(keyCodes[i]);
		}
	}

	/**
	 * Waits until every event queued before it has run, and the events those queued, down to the
	 * hideNotify that a setCurrent queues two events deep.
	 */
	static void settle() throws Exception {
		drain();
		drain();
		drain();
	}

	private static void drain() throws Exception {
		final Object done = new Object();
		final boolean[] ran = {false};
		display().getDisplay().callSerially(new Runnable() {
			public void run() {
				synchronized (done) {
					ran[0] = true;
					done.notifyAll();
				}
			}
		});
		synchronized (done) {
			long end = System.currentTimeMillis() + 5000;
			while (!ran[0] && System.currentTimeMillis() < end) {
				done.wait(100);
			}
		}
	}

	static Object field(Class type, Object owner, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** Runs code on the emulator's event thread, as the MIDlet's own calls run. */
	static void run(Runnable code) throws Exception {
		display().getDisplay().callSerially(code);
		settle();
	}

	static void set(Class type, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Leaves whatever is shown for the main menu, the way the game's own menu item does. */
	static void mainMenu() throws Exception {
		run(new Runnable() {
			public void run() {
				MainCanvas.instance.showMainMenu();
			}
		});
	}

	/** Goes to the main menu and chooses these items in turn. */
	static void fromMainMenu(String... items) throws Exception {
		mainMenu();
		for (int i = 0; i < items.length; i++) {
			choose(items[i]);
		}
	}

	/** The menu screen that MainCanvas shows now. */
	static ListMenu menu() throws Exception {
		ListMenu[] screens = (ListMenu[]) field(MainCanvas.class, null, "screens");
		return screens[((Integer) field(MainCanvas.class, null, "screenId")).intValue()];
	}

	/** The menu's lines: its items, or its wrapped text. */
	static Vector lines() throws Exception {
		return (Vector) field(ListMenu.class, menu(), "items");
	}

	/** The menu's text, its wrapped lines joined again. */
	static String text() throws Exception {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < lines().size(); i++) {
			text.append(i == 0 ? "" : " ").append(lines().elementAt(i));
		}
		return text.toString();
	}

	/** Moves the menu's selection down to the item and presses FIRE on it. */
	static void choose(String item) throws Exception {
		for (int i = 0; i < lines().size(); i++) {
			int selected = ((Integer) field(ListMenu.class, menu(), "selectedIndex")).intValue();
			if (item.equals(lines().elementAt(selected))) {
				key(FIRE);
				return;
			}
			key(DOWN);
		}
		throw new AssertionError("no item " + item + " in " + lines());
	}
}
