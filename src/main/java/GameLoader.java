/**
 * Builds the MainCanvas on a background thread, then sets SplashCanvas.ready.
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
			GameMidlet.instance.screen = new MainCanvas();
			SplashCanvas.ready = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
