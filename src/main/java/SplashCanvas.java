/*
 * Shows the logo with a loading bar until ready is set, then the splash picture and title music;
 * fire then opens the main menu. A 200 ms timer drives the repaints and performs the one-time
 * switch once ready.
 */
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SplashCanvas  extends ScreenCanvas {

	// loading progress, in sixths of the progress bar
	private static int frame;
	// whether loading is done
	static boolean ready = false;

	private static Image logoImage;

private static boolean loadingDone = false;

private static Timer animTimer;

	SplashCanvas() {
		// init logo
		try {
			logoImage = Image.createImage("/logo.png");
		} catch (Exception e) {
		}

		// init animation
		frame = 0;
		animTimer = new Timer();
		animTimer.scheduleAtFixedRate(new TimerTask() {

			public void run() {
				// Runs once: the timer is cancelled, loadingDone flips, title music starts and the
				// logo is replaced.
				if (ready) {
					animTimer.cancel();
					animTimer = null;
					loadingDone = true;
					SoundEffects.playTitle(0);
					try {
						logoImage = Image.createImage("/splash.png");
					} catch (IOException ioe) {
					}
					repaint();
					serviceRepaints();
				} else if (isShown()) {
					repaint();
				}
			}

		}, 200, 200);
	}

	protected void keyPressed(int keyCode) {
		// fire pressed after loading: open the main menu
		int action = 0;
		try {
			// Invalid key codes throw here and leave action 0, which is never FIRE.
			action = getGameAction(keyCode);
		} catch (Exception e) {
		}
		if (loadingDone && action == Canvas.FIRE) {
			GameMidlet.instance.screen.showMainMenu();
			GameMidlet.instance.splashScreen = null;
			logoImage = null;
			SoundEffects.stopTitle(0);
		}
	}

	protected void paint(Graphics g) {
		try {
			int width = getWidth();
			int height = getHeight();

			g.setColor(0xffffff);
			g.fillRect(0, 0, width, height);

			if (!loadingDone) {
				g.drawImage(logoImage, width / 2, height / 2 - 6, Graphics.VCENTER | Graphics.HCENTER);
				g.setColor(60, 200, 100);
				g.drawRect(10, height - 14, width - 21, 9);
				g.setColor(0, 160, 60);
				// The fill grows by sixths: width 128 and frame 3 give 53 pixels.
				g.fillRect(10, height - 13, (width - 21) * frame / 6, 8);
			} else {
				g.drawImage(logoImage, width / 2, height, Graphics.BOTTOM | Graphics.HCENTER);
			}
		} catch (Exception e) {
		}
	}

	// advances the loading progress bar by one step
	static void advanceProgress() {
		frame++;
	}

}
