/*
 * Full-screen on-screen keyboard for typing a name after a qualifying score: arrow keys move a
 * cursor over a 3x10 letter grid drawn from the "key" image, and fire appends the letter under the
 * cursor. The last two cells of the bottom row act as delete and confirm. Confirming adds
 * GameSession.savedScore to MainCanvas's high-score table and shows the local scores. Cursor
 * position and the typed name are static, so they persist across instances, and nothing here
 * resets them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class NameEntry extends BaseCanvas {

	static NameEntry instance;

	private static char[][] charGrid;
	private static Image keyboardImage;
	private static int cursorCol;
	private static int cursorRow;
	private static int cellSize;
	static String enteredName;

	static {
		NameEntry.enteredName = "";
		// The two '\0' cells at the end of the bottom row are never appended; keyPressed treats
		// them as delete and confirm.
		NameEntry.charGrid = new char[][] { { 'a', 'b', 'c', 'd', 'e', 'f',
				'g', 'h', 'i', 'j' }, { 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r',
				's', 't' }, { 'u', 'v', 'w', 'x', 'y', 'z', '@', '.', '\0',
				'\0' } };
	}

	static void createInstance() {
		NameEntry.instance = new NameEntry();
	}

    protected void keyPressed(int keyCode) {
        int gameAction = MainCanvas.instance.getGameAction(keyCode);
        // The cursor stops at the grid edges without wrapping.
        if (gameAction == Canvas.FIRE) {
            // last cell of the bottom row confirms, the one before deletes
            if (cursorCol == 9 && cursorRow == 2) {
                MainCanvas.instance.highScores.addScore(GameSession.savedScore, NameEntry.enteredName);
                MainCanvas.instance.showLocalScores();
                return;
            }
            if (cursorCol == 8 && cursorRow == 2) {
                if (enteredName.length() > 0) {
                    enteredName = enteredName.substring(0, enteredName.length() - 1);
                }
            } else {
                // Entry is capped at 12 characters, though names read back from storage are cut to
                // ten.
                if (enteredName.length() < 12) {
                    enteredName = enteredName + charGrid[cursorRow][cursorCol];
                }
            }
        } else if (gameAction == Canvas.UP) {
            if (cursorRow > 0) {
                cursorRow--;
            }
        } else if (gameAction == Canvas.DOWN) {
            if (cursorRow < 2) {
                cursorRow++;
            }
        } else if (gameAction == Canvas.LEFT) {
            if (cursorCol > 0) {
                cursorCol--;
            }
        } else if (gameAction == Canvas.RIGHT) {
            if (cursorCol < 9) {
                cursorCol++;
            }
        }
        repaint();
        serviceRepaints();
    }

	protected void paint(Graphics g) {
		// The keyboard image is loaded on the first paint. cellSize assumes ten equal cells across
		// it plus a 1-pixel border, so a width of 161 gives 16.
		if (NameEntry.keyboardImage == null) {
			NameEntry.keyboardImage = GameMidlet.loadImage("key");
			cellSize = (NameEntry.keyboardImage.getWidth() - 1) / 10;
		}
		g.setFont(ListMenu.font);
		g.setColor(0);
		g.fillRect(0, 0, ListMenu.screenWidth, ListMenu.screenHeight);
		// Reuses ListMenu's static layout, so a ListMenu must have set the screen size first.
		g.translate(0, ListMenu.screenHeight - ListMenu.contentHeight);
		g.setColor(13569024);
		g.drawRoundRect(ListMenu.padding, ListMenu.lineHeight + ListMenu.padding, ListMenu.screenWidth
				- ListMenu.padding * 2, ListMenu.contentHeight - ListMenu.lineHeight - ListMenu.padding
				* 2, ListMenu.arcSize, ListMenu.arcSize);
		g.setColor(16776680);
		g.drawString(MainCanvas.instance.strings[13], ListMenu.screenWidth / 2, 1,
				Graphics.HCENTER | Graphics.TOP);
		g.drawString(MainCanvas.instance.strings[4] + ':', ListMenu.padding * 2 + 2 + 5, ListMenu.lineHeight
				+ ListMenu.padding * 2, Graphics.LEFT | Graphics.TOP);
		g.setColor(13569024);
		g.drawRect(ListMenu.padding * 2 + 5, ListMenu.lineHeight * 2 + ListMenu.padding * 2,
				ListMenu.screenWidth - (ListMenu.padding * 2 + 5) * 2, ListMenu.lineHeight + 2);
		g.setColor(16776680);
		g.drawString(NameEntry.enteredName, ListMenu.padding * 2 + 2 + 5,
				ListMenu.lineHeight * 2 + ListMenu.padding * 2 + 1,
				Graphics.LEFT | Graphics.TOP);
		int x1 = (ListMenu.screenWidth - NameEntry.keyboardImage.getWidth()) / 2;
		g.drawImage(NameEntry.keyboardImage, x1, ListMenu.lineHeight * 3 + ListMenu.padding
				* 2 + 6, Graphics.LEFT | Graphics.TOP);
		g.setColor(13569024);
		// The cursor box is inset one pixel inside its cell, and rows step by cellSize just like
		// columns, so cells are square.
		g.drawRect(x1 + 1 + cursorCol * cellSize, ListMenu.lineHeight * 3 + ListMenu.padding * 2
				+ 6 + 1 + cursorRow * cellSize, NameEntry.cellSize - 2, NameEntry.cellSize - 2);
	}
}
