/**
 * Builds the GameCanvas on a background thread, then sets SplashScreen.ready.
 */
class GameLoader implements Runnable {
	GameLoader() {
		try {
			new Thread(this).start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public synchronized void run() {
		try {
			GameMidlet.instance.canvas = new GameCanvas();
			SplashScreen.ready = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
