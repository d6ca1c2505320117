/*
 * Full-screen canvas base whose width and height fields follow size changes.
 */
import javax.microedition.lcdui.Canvas;

abstract class ScreenCanvas extends Canvas {

	int height, width;

	protected ScreenCanvas() {
		setFullScreenMode(true);
		height = getHeight();
		width = getWidth();
	}

	protected void sizeChanged(int w, int h) {
		height = h;
		width = w;
	}

}
