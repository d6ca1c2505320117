import javax.microedition.lcdui.Image;

/**
 * Reads and sets the running game's own state (GameSession keeps it static and private), and
 * plays it with the player's keys.
 */
final class Village {

	static Object get(String name) throws Exception {
		return Emulator.field(GameSession.class, null, name);
	}

	static int num(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static void set(String name, Object value) throws Exception {
		Emulator.set(GameSession.class, name, value);
	}

	static byte[][] grid(String name) throws Exception {
		return (byte[][]) get(name);
	}

	static int[] stats(String name) throws Exception {
		return (int[]) get(name);
	}

	static String[] texts(int group) {
		return GameSession.textGroup(group);
	}

	/** The label of the event on show, without the line breaks that wrapping put in. */
	static String event() throws Exception {
		return unwrap(((Entry) get("eventHead")).label);
	}

	static String unwrap(String label) {
		return label.replace(" \n", " ").replace('\n', ' ').trim();
	}

	/** From the main menu: New game, the first village, the opening event confirmed. */
	static void start() throws Exception {
		Emulator.fromMainMenu("New game", "Ashford");
		Emulator.key(Emulator.FIRE);
	}

	/** Starts a village and places the first resident at the map centre, events read. */
	static void settle() throws Exception {
		start();
		Emulator.keys(Emulator.FIRE, Emulator.FIRE, '3', Emulator.FIRE);
	}

	/** Presses 0 on the map and reads every event the turn queued; returns their labels. */
	static java.util.Vector endTurn() throws Exception {
		Emulator.key('0');
		java.util.Vector events = new java.util.Vector();
		for (Entry e = (Entry) get("eventHead"); e != null; e = Entry.getNext(e)) {
			events.addElement(unwrap(e.label));
		}
		for (int i = 0; i < 50 && get("eventHead") != null && Emulator.current() == MainCanvas.instance.gameSession; i++) {
			Emulator.key(num("screenMode") == 5 ? Emulator.FIRE : '3');
		}
		return events;
	}

	/** The first tile near the cursor, not shaded and with no building, whose kind is one of these. */
	static int[] near(int... kinds) throws Exception {
		for (int d = 1; d < 4; d++) {
			for (int row = num("cursorRow") - d; row <= num("cursorRow") + d; row++) {
				for (int col = num("cursorCol") - d; col <= num("cursorCol") + d; col++) {
					for (int k = 0; k < kinds.length; k++) {
						if (grid("tileKinds")[row][col] == kinds[k] && grid("tileHeat")[row][col] >= 0
								&& grid("tileTypes")[row][col] == 0) {
							return new int[] {col, row};
						}
					}
				}
			}
		}
		throw new AssertionError("no such tile near the cursor");
	}

	static void moveTo(int col, int row) throws Exception {
		for (int i = 0; i < 50 && (num("cursorCol") != col || num("cursorRow") != row); i++) {
			int dCol = col - num("cursorCol");
			Emulator.key(dCol > 0 ? Emulator.RIGHT : dCol < 0 ? Emulator.LEFT
					: row > num("cursorRow") ? Emulator.DOWN : Emulator.UP);
		}
		if (num("cursorCol") != col || num("cursorRow") != row) {
			throw new AssertionError("cursor stuck at " + num("cursorCol") + "," + num("cursorRow")
					+ " in mode " + num("screenMode"));
		}
	}

	/**
	 * On the map: FIRE opens the tile's action menu, then the item is chosen with DOWN and FIRE,
	 * and the screen it opens is shown (a detail screen whose level is fixed moves to confirm).
	 */
	static void act(int item) throws Exception {
		if (num("screenMode") == 0) {
			Emulator.key(Emulator.FIRE);
		}
		for (int i = 0; i < 24 && ((int[]) get("menuItems"))[num("menuIndex")] != item; i++) {
			Emulator.key(Emulator.DOWN);
		}
		if (((int[]) get("menuItems"))[num("menuIndex")] != item) {
			throw new AssertionError("no item " + item + " in the action menu "
					+ java.util.Arrays.toString((int[]) get("menuItems")) + " mode " + num("screenMode"));
		}
		Emulator.key(Emulator.FIRE);
		paint();
	}

	/** Paints the game once, as the screen would, so that its status lines are worked out. */
	static void paint() throws Exception {
		final Image image = Image.createImage(176, 220);
		Emulator.run(new Runnable() {
			public void run() {
				MainCanvas.instance.gameSession.paint(image.getGraphics());
			}
		});
	}
}
