/*
 * Abstract full-screen canvas that keeps its current width and height, refreshed whenever the
 * display size changes.
 */
import javax.microedition.lcdui.Canvas;

abstract class BaseCanvas extends Canvas {
	
	int height, width;
	
	protected BaseCanvas() {
		this.setFullScreenMode(true);
		height = this.getHeight();
		width = this.getWidth();
	}
	
	protected void sizeChanged(int newWidth, int newHeight) {
		height = newHeight;
		width = newWidth;
	}
}
