/*
 * Hosts the game as a MIDlet and gathers shared static helpers: numeric text drawn from a glyph
 * strip, single-record byte storage, and a pseudo-random generator. The constructor starts sound,
 * shows the splash screen and creates the loader. Other classes reach the MIDlet through instance,
 * and exit saves through screen before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameMidlet  extends MIDlet {

	public GameMidlet() {
		// Set first, since sound loading fetches resources through GameMidlet.instance.
		instance = this;
		SoundEffects.init();
		display = Display.getDisplay(this);
		splashScreen = new SplashCanvas();
		showScreen(splashScreen);
		new GameLoader();
		// Initialize random number generator
		seed = System.currentTimeMillis();
	}

static int charHeight;

private static Image fontImage;

static int charWidth;

Display display;

static GameMidlet instance;

MainCanvas screen;

private static long seed;

SplashCanvas splashScreen;

	public static boolean deleteStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreException e) {
			return false;
		}
		return true;
	}

	public void destroyApp(boolean unconditional) {
		screen.saveAll();
	}

	/**
	 * Shifts left by 3 pixels per character, so "12" starts 6 pixels left of x.
	 */
	public static void drawCenteredText(String s, Graphics g, int x, int y) {
		drawText(s, g, x - s.length() * 3, y);
	}

	public static void drawText(String s, Graphics g, int x, int y) {
		// The font strip is loaded on first use; it holds 13 glyphs side by side, which fixes
		// charWidth and charHeight.
		if (fontImage == null) {
			fontImage = loadImage("text");
			charHeight = fontImage.getHeight();
			charWidth = fontImage.getWidth() / 13;
		}
		int clip_x = g.getClipX();
		int clip_y = g.getClipY();
		int clip_w = g.getClipWidth();
		int clip_h = g.getClipHeight();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int index = 0;
			switch (c) {
			case '+':
				index = 10;
				break;
			case '-':
				index = 11;
				break;
			case '/':
				index = 12;
				break;
			default:
				if (c >= '0' && c <= '9') {
					index = c - '0';
				}
			}
			// Clip to one cell (cells are charWidth+1 apart) and slide the strip left by index
			// cells so only that glyph shows: with charWidth 6, '-' at position 2 clips at x+14
			// and draws from x+14-66.
			g.setClip(x + i * (charWidth + 1), y, charWidth, charHeight);
			g.drawImage(fontImage, x + i * (charWidth + 1) - index * charWidth, y, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(clip_x, clip_y, clip_w, clip_h);
	}

	static Image loadImage(String name) {
		return ResourcePack.getImage(name);
	}

	public static byte[] readRecord(String name) {
		try {
			// Opening without create means a missing store returns null, like an empty one.
			RecordStore store = RecordStore.openRecordStore(name, false);
			RecordEnumeration enumerate = store.enumerateRecords(null, null, false);
			if (!enumerate.hasNextElement()) {
				store.closeRecordStore();
				return null;
			}
			byte[] bytes = enumerate.nextRecord();
			store.closeRecordStore();
			return bytes;
		} catch (RecordStoreException e) {
			return null;
		}
	}

	/**
	   Return a pseudo-random non-negative integer from a linear
	   congruential generator.
	*/
	public static int nextRandom() {
		seed = 1103515245 * seed + 12345;
		// Takes the seed divided by 65536, reduces it modulo 32768 and negates it when negative,
		// so results fall in 0..32767.
		int random = (int) (seed / 65536) % 32768;
		if (random < 0)
			return -random;
		return random;
	}

	public void pauseApp() {
	}

	static void exit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public static boolean writeRecord(String name, byte[] data) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			RecordEnumeration enumerate = store.enumerateRecords(null, null, false);
			while (enumerate.hasNextElement()) {
				// Every existing record is deleted first, so after success the store holds only
				// this record, the one readRecord returns.
				store.deleteRecord(enumerate.nextRecordId());
			}
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();

		} catch (RecordStoreException e) {
			try {
				store.closeRecordStore();
			} catch (Exception ex) {
			}
			return false;
		}
		return true;
	}

	void showScreen(Displayable screen) {
		display.setCurrent(screen);
	}

	public static void setSeed(long newSeed) {
		seed = newSeed;
	}

	public void startApp() {
	}


}
