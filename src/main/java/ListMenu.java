/*
 * Draws a full-screen menu under an optional header image and passes key presses back to the
 * active screen's handleCommand. The mode byte picks the behaviour: 1 is a selectable list with a
 * highlighted row, 2 is a numbered two-column table whose items alternate left and right text, and
 * any other value is scrolling text built by wrapText. Layout values are static and shared by
 * every menu, set through setScreenSize. visibleRows is recomputed only in drawMenu, so key
 * handling relies on at least one draw having happened.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ListMenu {

	/**
	 * The array has a fixed capacity of 25 and runs parallel to items: addItem stores each value
	 * at the index of its text, and handleKey sends the selected row's value.
	 */
	private int[] itemValues;
	String title;
	private int menuId;
	private Vector items;
	private int itemCount;
	private byte mode;
	private int topIndex;
	private int selectedIndex;
	private int visibleRows;
	/**
	 * This is the number of rows to draw; wrapText halves it in mode 2, where each row uses two
	 * items.
	 */
	private int totalItems;

	static Image headerImage;
	static Image footerImage;

	final static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_MEDIUM);
	final static int lineHeight = ListMenu.font.getHeight() + 2;
	static short padding;
	static short arcSize;
	private int textWidth;
	private int labelWidth;
	static short contentHeight;
	static short screenHeight;
	static short screenWidth;

	ListMenu(int id, String title, Image header, Image footer, byte style) {
		// This is the width of the widest row-number prefix; mode 2 right-aligns numbers to it and
		// starts the left column there.
		labelWidth = ListMenu.font.stringWidth("10. ");
		menuId = id;
		headerImage = header;
		footerImage = footer;
		mode = style;
		itemValues = new int[25];
		items = new Vector();
		this.title = title;
		// headerImage is static and is assigned just above, so the header of the most recently
		// created menu decides contentHeight for all menus.
		ListMenu.setScreenSize(MainCanvas.instance.getWidth(), MainCanvas.instance.getHeight());
	}

	void addItem(String text, int value) {
		items.addElement(text);
		itemValues[items.size() - 1] = value;
		totalItems = itemCount = items.size();
	}

	/**
	 * Replaces the text of the first item whose stored value matches; nothing changes if none
	 * does.
	 */
	void updateItem(String text, int value) {
		for (int number = 0; number < items.size(); number++) {
			if(itemValues[number] == value) {
				items.setElementAt(text, number);
				break;
			}
		}
	}

	/**
	 * Drops the vector and arrays, so any later addItem or drawMenu on this menu meets null
	 * fields.
	 */
	void clear() {
		items.removeAllElements();
		items = null;
		title = null;
		itemValues = null;
	}
	
    /**
     * The '5' key is accepted as select too.
     */
    void handleKey(int keyCode) {
        int gameKey = MainCanvas.instance.getGameAction(keyCode);
        if(mode == 1) {
            if(gameKey == Canvas.UP) {
                if (selectedIndex > 0) {
                    selectedIndex -= 1;
                } else {
                    selectedIndex = itemCount - 1;
                }
                // The scroll is adjusted to keep the selection visible. Example: with visibleRows
                // 5 and topIndex 0, moving down to index 5 sets topIndex to 1; moving up from 0
                // wraps to the last item and scrolls to show it.
                if (selectedIndex < topIndex) {
                	topIndex = selectedIndex;
                } else if (selectedIndex > topIndex + visibleRows - 1) {
                	topIndex = selectedIndex - visibleRows + 1;
                }
                MainCanvas.instance.repaint();
                MainCanvas.instance.serviceRepaints();
                return;
            }
            if (gameKey == Canvas.DOWN) {
                selectedIndex += 1;
                // Wraps from the last item back to 0; itemCount must be non-zero here.
                selectedIndex %= itemCount;
                if (selectedIndex < topIndex) {
                	topIndex = selectedIndex;
                } else if (selectedIndex > topIndex + visibleRows - 1) {
                	topIndex = selectedIndex - visibleRows + 1;
                }
                MainCanvas.instance.repaint();
                MainCanvas.instance.serviceRepaints();
                return;
            }
            if (gameKey == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                GameMidlet.instance.screen.handleCommand(menuId, itemValues[selectedIndex]);
            }
        } else {
            if (gameKey == Canvas.UP) {
                if (topIndex > 0) {
                	topIndex--;
                }
                MainCanvas.instance.repaint();
                MainCanvas.instance.serviceRepaints();
                return;
            }
            if (gameKey == Canvas.DOWN) {
                // Scrolling stops when the last row reaches the bottom of the view; with fewer
                // rows than visibleRows the bound is negative, so topIndex stays at 0.
                if (topIndex < totalItems - visibleRows) {
                	topIndex++;
                }
                MainCanvas.instance.repaint();
                MainCanvas.instance.serviceRepaints();
                return;
            }
            if (gameKey == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                // Non-list modes always send value 0 and reset the scroll for the next time the
                // menu is shown.
                GameMidlet.instance.screen.handleCommand(menuId, 0);
                topIndex = 0;
            }
        }
    }

	void onKey(int keyCode) {
		handleKey(keyCode);
	}

	void drawMenu(Graphics g) {
		try {
			if (mode == 1) {
				// Five pixels are kept for the selection marker that mode 1 draws left of the
				// text.
				textWidth = screenWidth - padding * 4 - 5;
			} else {
				textWidth = screenWidth - padding * 4;
			}
			// One row is subtracted for the title line. Example: contentHeight 200, padding 4 and
			// lineHeight 18 give 192 / 18 = 10, minus 1, so 9 rows.
			visibleRows = (contentHeight - padding * 2) / lineHeight - 1;
			g.setFont(ListMenu.font);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (ListMenu.headerImage != null) {
				g.drawImage(headerImage, screenWidth / 2, 0, Graphics.HCENTER
						| Graphics.TOP);
			}
			// Moves the origin to the top of the content area below the header; the opposite
			// translate at the end undoes it.
			g.translate(0, screenHeight - contentHeight);
			if (ListMenu.footerImage != null) {
				g.drawImage(footerImage, screenWidth / 2, contentHeight / 2,
						Graphics.HCENTER | Graphics.VCENTER);
			}
			int n = 0;
			g.setColor(13569024);
			g.drawRoundRect(padding, lineHeight + padding, screenWidth - padding * 2,
					contentHeight - lineHeight - padding * 2, arcSize, arcSize);
			g.setColor(16776680);
			g
					.drawString(title, screenWidth / 2, 1, Graphics.HCENTER
							| Graphics.TOP);
			if (mode == 1) {
				g.setColor(16776680);
				for (int i = topIndex; i < totalItems; i++) {
					if (selectedIndex == i) {
						g.setColor(16771328);
						g.drawString((String) items.elementAt(i), padding * 2 + 2 + 5,
								(n + 1) * lineHeight + padding * 2,
								Graphics.LEFT | Graphics.TOP);
						// A 3x3 square near the middle of the line marks the selected row.
						g.fillRect(padding * 2 + 1, (n + 1) * lineHeight + padding * 2
								+ lineHeight / 2 - 4, 3, 3);
						g.setColor(16776680);
					} else {
						g.drawString((String) items.elementAt(i), padding * 2 + 2 + 5,
								(n + 1) * lineHeight + padding * 2,
								Graphics.LEFT | Graphics.TOP);
					}
					n++;
					if (n >= visibleRows) {
						break;
					}
				}
				// The row after the last full one is drawn clipped, so a partial line shows that
				// more follows.
				if (topIndex + n < totalItems) {
					g.setClip(padding * 2, (n + 1) * lineHeight + padding,
							textWidth,
							contentHeight - padding * 4 - (n + 1) * lineHeight);
					g.drawString((String) items.elementAt(topIndex + n), padding * 2 + 2 + 5,
							(n + 1) * lineHeight + padding * 2,
							Graphics.LEFT | Graphics.TOP);
					g.setClip(0, 0, screenWidth, contentHeight);
				}
			} else if (mode == 2) {
				for (int i = topIndex; i < totalItems; i++) {
					// The row number is right-aligned to labelWidth, the left text starts there,
					// and the paired right text is right-aligned at the screen edge; row i uses
					// items 2i and 2i+1.
					g.drawString((i + 1) + ". ", padding * 2 + labelWidth,
							(n + 1) * lineHeight + padding * 2,
							Graphics.RIGHT | Graphics.TOP);
					g.drawString((String) items.elementAt(i * 2),
							padding * 2 + labelWidth,
							(n + 1) * lineHeight + padding * 2,
							Graphics.LEFT | Graphics.TOP);
					g.drawString((String) items.elementAt(i * 2 + 1),
							screenWidth - padding * 2,
							(n + 1) * lineHeight + padding * 2,
							Graphics.RIGHT | Graphics.TOP);
					n++;
					if (n >= visibleRows) {
						break;
					}
				}
				g.setColor(16776680);
				int scrBarH;
				if (totalItems <= visibleRows) {
					scrBarH = contentHeight - lineHeight - padding * 4;
				} else {
					// The thumb height is the visible fraction of the track. Example: 9 visible
					// rows of 18 on a 150-pixel track give 75.
					scrBarH = visibleRows
							* (contentHeight - lineHeight - padding * 4)
							/ totalItems;
				}
				// The thumb offset is topIndex / totalItems of the track height; an empty table
				// has no thumb.
				if (totalItems != 0) {
					g.fillRect(screenWidth - 2, lineHeight + padding * 2 + topIndex
							* (contentHeight - lineHeight - padding * 2)
							/ totalItems, 2, scrBarH);
				}
			} else {
				for (int i = topIndex; i < totalItems; i++) {
					g.drawString((String) items.elementAt(i), padding * 2,
							(n + 1) * lineHeight + padding * 2,
							Graphics.LEFT | Graphics.TOP);
					n++;
					if (n >= visibleRows) {
						break;
					}
				}
				if (topIndex + n < totalItems) {
					g.setClip(padding * 2, (n + 1) * lineHeight + padding * 2,
							textWidth,
							contentHeight - padding * 4 - (n + 1) * lineHeight);
					g.drawString((String) items.elementAt(topIndex + n), padding * 2,
							(n + 1) * lineHeight + padding * 2,
							Graphics.LEFT | Graphics.TOP);
					g.setClip(0, 0, screenWidth, contentHeight);
				}
				g.setColor(16776680);
				int scrBarH;
				if (totalItems <= visibleRows) {
					scrBarH = contentHeight - lineHeight - padding * 4;
				} else {
					scrBarH = visibleRows
							* (contentHeight - lineHeight - padding * 4)
							/ totalItems;
				}
				if (totalItems != 0) {
					g
							.fillRect(screenWidth - 2, lineHeight + padding * 2
									+ topIndex
									* (contentHeight - lineHeight - padding * 2)
									/ totalItems, 2, scrBarH);
				}
			}
			g.translate(0, contentHeight - screenHeight);
		} catch (Exception ex) {
		}
	}

	// Splits the text into lines that fit textWidth; a single word wider than
	// a line is cut and hyphenated.
	void wrapText(String txt) {
		try {
			if (mode == 1) {
				textWidth = screenWidth - padding * 4 - 5;
			} else {
				textWidth = screenWidth - padding * 4;
			}
			items.removeAllElements();
			int pos = 0;
			int skLen = 0;
			int wrapWidth = 0;
			// Each pass handles one newline-separated paragraph, trimmed. The loop ends once a
			// paragraph runs to the end of the text, and a trailing newline adds one empty line.
			while (skLen != txt.length()) {
				skLen = txt.indexOf('\n', pos);
				if (skLen == -1) {
					skLen = txt.length();
				}
				String wtxt = "";
				try {
					wtxt = txt.substring(pos, skLen).trim();
				} catch (Exception ex) {
				}
				int start = 0;
				int til = 0;
				int words = 0;
				boolean finish = false;
				while (true) {
					int prevTil = til;
					// Extends the candidate line by one word and measures it from start to the new
					// space.
					til = wtxt.indexOf(' ', prevTil + 1);
					if (til == -1) {
						til = wtxt.length();
						finish = true;
					}
					words++;
					try {
						wrapWidth = ListMenu.font.substringWidth(wtxt, start, til
								- start);
					} catch (Exception ex) {
						System.err.println(" " + start + " " + til + " "
								+ wtxt.length());
					}
					if (wrapWidth > textWidth) {
						if (words > 1) {
							items.addElement(wtxt.substring(start, prevTil));
							start = prevTil + 1;
						} else {
							// A single word that is too wide is cut at 90% of its proportional
							// fit. Example: 20 chars measuring 125 px with textWidth 100 cut at 20
							// * 900 / 1250 = 14.
							int cut = start + (til - start) * (textWidth * 9)
									/ (wrapWidth * 10);
							items.addElement(wtxt.substring(start, cut)
									+ "-");
							start = cut;
						}
						// Restarting the search from the new start lets the next pass measure the
						// carried-over word again.
						til = start;
						words = 0;
					} else if (finish) {
						items.addElement(wtxt.substring(start, til));
						pos = skLen + 1;
						break;
					}
				}
			}
			totalItems = items.size();
			// In mode 1 every wrapped line becomes selectable; in mode 2 lines are used in pairs
			// per row.
			if (mode == 1) {
				itemCount = totalItems;
			} else if (mode == 2) {
				totalItems /= 2;
			}
		} catch (Exception ex) {
			System.out.println(ex.toString());
		}
	}

	static void setScreenSize(int width, int height) {
		ListMenu.screenWidth = (short) width;
		ListMenu.screenHeight = (short) height;
		// Example: a width of 176 gives arcSize 8 and padding 4.
		ListMenu.arcSize = (short) (ListMenu.screenWidth / 22);
		ListMenu.padding = (short) (ListMenu.screenWidth / 40);
		if (headerImage == null) {
			contentHeight = screenHeight;
		} else {
			contentHeight = (short)(screenHeight - headerImage.getHeight());
		}
	}
}
