import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;

/**
 * Two effect players, indexed by the id given to play, plus one MIDI title player.
 */
final class SoundEffects {

	static boolean soundOn = true;

	static boolean musicOn = true;

	static boolean vibrateOn = false;

	static boolean enabled = true;

	private static Player[] players = new Player[2];

	static boolean sfxOn = true;

	static boolean soundsLoaded = true;

	static boolean titleOn = true;

	static boolean paused = false;

	static boolean tonesUsed = false;

	static boolean muted = false;

	private static Player titlePlayer;

	/* Loads the sounds */
	static void init() {
		final String AUDIO_AMR = "audio/amr";
		final String AUDIO_MIDI = "audio/midi";
		final String AUDIO_WAV = "audio/x-wav";
		final String AUDIO_TON = "audio/x-tone-seq";
		boolean support_amr = false;
		boolean support_midi = false;
		boolean support_ton = false;
		boolean support_wav = false;

		// Get information about supported content
		String[] types = Manager.getSupportedContentTypes(null);

		// Make checks for supported audio types
		for (int i = 0; i < types.length; i++) {
			if (types[i].equals(AUDIO_AMR)) {
				support_amr = true;
			} else if (types[i].equals(AUDIO_MIDI)) {
				support_midi = true;
			} else if (types[i].equals(AUDIO_WAV)) {
				support_wav = true;
			} else if (types[i].equals(AUDIO_TON)) {
				support_ton = true;
			}
		}

		// Load sound effects according to supported audio types
		if (support_amr) {
			loadAmrSounds();

		} else if (support_wav) {
			loadWavSounds();

		} else if (support_ton) {
			loadTones();

		} else if (support_midi) {
			// No sound effects, but title music supported

		} else {
			// No sound effects nor title music supported
			MainCanvas.message += "Effects.init: no sounds are supported";
			soundsLoaded = false;
		}

		// Load title music
		if (support_midi) {
			try {
				titlePlayer = Manager.createPlayer(GameMidlet.instance.getClass().getResourceAsStream("/title.mid"),
						AUDIO_MIDI);
				// Realized here so that the later start has less work to do.
				titlePlayer.realize();
			} catch (Exception e) {
				MainCanvas.message += "Effects.init: " + e;
			}
		}

	}

	/** 
	 * Builds tone sequences for the game sound effects.
	 */
	private static void loadTones() {
		// TEMPO 30 is 120 beats per minute, since the tone tempo byte is a quarter of the bpm. At
		// the default resolution of 64, EIGHTH is an eighth note and DOTTED_EIGHTH a dotted one.
		// G is the G above middle C.
		final int TEMPO = 30;
		final int EIGHTH = 8;
		final int DOTTED_EIGHTH = 12;
		final byte REST = ToneControl.SILENCE;
		final byte C = ToneControl.C4;
		final byte G = C + 7;
		// Step plays four C eighths with eighth rests; jump plays three G eighths, each followed
		// by a dotted eighth rest.
		byte[] step = { ToneControl.VERSION, 1, ToneControl.TEMPO, TEMPO, C, EIGHTH, REST, EIGHTH, C, EIGHTH, REST, EIGHTH, C, EIGHTH, REST, EIGHTH, C, EIGHTH, REST, EIGHTH };
		byte[] jump = { ToneControl.VERSION, 1, ToneControl.TEMPO, TEMPO, G, EIGHTH, REST, DOTTED_EIGHTH, G, EIGHTH, REST, DOTTED_EIGHTH, G, EIGHTH, REST, DOTTED_EIGHTH };

		try {
			players[0] = Manager.createPlayer("device://tone");
			players[0].realize();
			ToneControl control = (ToneControl) ((Controllable) players[0]).getControl("ToneControl");
			control.setSequence(step);

			players[1] = Manager.createPlayer("device://tone");
			players[1].realize();
			control = (ToneControl) ((Controllable) players[1]).getControl("ToneControl");
			control.setSequence(jump);
		} catch (Exception e) {
			System.out.println(e);
			MainCanvas.message += "Effects.loadtones: " + e;
		}

	}

	/** 
	 * Loads AMR sound effects.
	 */
	private static void loadAmrSounds() {
		InputStream stream;

		// Each file has its own try, so one failing load leaves the other player usable.
		try {			
			stream = GameMidlet.instance.getClass().getResourceAsStream("/sound2.amr");
			players[0] = Manager.createPlayer(stream, "audio/amr");
			players[0].realize();
		} catch (Exception e) {
			MainCanvas.message += "Effects.loadAMRfiles: " + e;
		}

		try {
			stream = GameMidlet.instance.getClass().getResourceAsStream("/sound1.amr");
			players[1] = Manager.createPlayer(stream, "audio/amr");
			players[1].realize();
		} catch (Exception e) {
			MainCanvas.message += "Effects.loadAMRfiles: " + e;
		}

	}

	/** 
	 * Loads WAV sound effects.
	 */
	private static void loadWavSounds() {
		InputStream stream;

		try {			
			stream = GameMidlet.instance.getClass().getResourceAsStream("/wood.wav");
			players[0] = Manager.createPlayer(stream, "audio/x-wav");
			players[0].realize();
		} catch (Exception e) {
			MainCanvas.message += "Effects.loadWAVfiles: " + e;
		}

		try {
			stream = GameMidlet.instance.getClass().getResourceAsStream("/stone.wav");
			players[1] = Manager.createPlayer(stream, "audio/x-wav");
			players[1].realize();
		} catch (Exception e) {
			MainCanvas.message += "Effects.loadWAVfiles: " + e;
		}

	}

	/** 
	 * Plays the sound effect with given id.
	 */
	static void play(int id) {
		// id must be 0 or 1. The other effect player is deallocated before this one starts, so
		// only one holds audio resources.
		if (soundsLoaded && enabled) {
			try {
				if (id != 0)
					players[0].deallocate();
				if (id != 1)
					players[1].deallocate();
				MainCanvas.message += "playing sound " + id;
				players[id].start();
			} catch (Exception e) {
				MainCanvas.message += "Effects.play: " + e;
			}
		}
	}

	/** 
	 * Plays the title music.
	 */
	static void playTitle(int id) {
		// Without MIDI support titlePlayer stays null; the failure is only logged.
		if (soundsLoaded && enabled) {
			try {
				MainCanvas.message += "playing title music";
				titlePlayer.start();
			} catch (Exception e) {
				MainCanvas.message += "Effects.playtitle: " + e;
			}
		}
	}

	/** 
	 * Stops the title music.
	 */
	static void stopTitle(int id) {
		if (soundsLoaded && enabled) {
			try {				
				titlePlayer.stop();
				// Free resources
				titlePlayer.deallocate();
			} catch (Exception e) {
			}
		}
	}

}
