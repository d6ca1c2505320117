/*
 * Lays out and draws a scrollable text panel on the MIDP canvas in one of three modes: a
 * selectable menu (mode 1), a numbered two-column list (mode 2) or plain wrapped text (any other
 * value). Text comes in through layoutText, which word-wraps a string into lines, or through
 * addItem, which adds one tagged menu line at a time. handleKey moves the selection or scroll
 * position and passes FIRE to the current screen's handleCommand, and draw renders whichever lines
 * fall in the window. Screen metrics and both images are static, so every pager shares them, and
 * the last one constructed sets them. The row window size is computed only in draw, so key
 * handling relies on an earlier paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TextPager {
         /**
          * Rewritten by setScreenSize each time a pager is constructed.
          */
         static short screenWidth;
         static short screenHeight;
         /**
          * Screen height minus the top image's height; draw translates to the top of this area and
          * places the frame and all rows inside it.
          */
         static short contentHeight;
         static short margin;
         static short cornerRadius;
         static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
         /**
          * Row pitch is the font height plus 2 pixels; a row with index r is drawn at y = (r + 1)
          * * lineHeight + 2 * margin because the first line holds the title.
          */
         static final int lineHeight  = TextPager.font.getHeight() + 2;
         /**
          * Static, and assigned by every constructor, so the images of the most recently built
          * pager are the ones all pagers draw.
          */
         static Image topImage;
         static Image bottomImage;
         String title;
         private int menuId;
         private int topIndex;
         private int selectedIndex;
         /**
          * Number of display rows; in mode 2 it is half the number of stored lines because each
          * row uses a name line and a value line.
          */
         private int rowCount;
         private int selectableCount;
         /**
          * Set only in draw: the rows that fit below the title, which the key handler uses to keep
          * the selection visible and to limit scrolling.
          */
         private int visibleRows;
         private int textWidth;
         /**
          * Column reserved for a row number of up to two digits in mode 2; the number is
          * right-aligned at this offset and the name starts there.
          */
         private int numberWidth = TextPager.font.stringWidth("10. ");
         private Vector lines;
         /**
          * Holds one command tag per line at the same index; its size is fixed at 25, so addItem
          * can store tags for at most 25 lines.
          */
         private int[] lineTags;
         private byte mode;

    TextPager(final int menuId, final String title, final Image topImage, final Image bottomImage, final byte mode) {
        this.menuId = menuId;
        // The image must be stored before setScreenSize runs, since that method derives
        // contentHeight from the top image's height.
        TextPager.topImage = topImage;
        TextPager.bottomImage = bottomImage;
        this.mode = mode;
        lineTags = new int[25];
        lines = new Vector();
        this.title = title;
        setScreenSize(((Canvas) MainCanvas.instance).getWidth(), ((Canvas) MainCanvas.instance).getHeight());
    }

    /**
     * Greedy wrap: each newline-separated paragraph is trimmed, then words separated by spaces are
     * added one at a time until the measured width of the current segment passes textWidth. Mode 1
     * leaves 5 extra pixels for the selection marker.
     */
    void layoutText(String s) {
        try {
            if (mode == 1) {
                textWidth = TextPager.screenWidth - TextPager.margin * 4 - 5;
            } else {
                textWidth = TextPager.screenWidth - TextPager.margin * 4;
            }
            lines.removeAllElements();
            int lineStart = 0;
            int lineEnd = 0;
            int lineWidth = 0;
            // For an empty string lineEnd already equals the length, so no lines are produced and
            // rowCount becomes 0.
            while (lineEnd != s.length()) {
                lineEnd = s.indexOf('\n', lineStart);
                if (lineEnd == -1) {
                    lineEnd = s.length();
                }
                String s2 = "";
                try {
                    s2 = s.substring(lineStart, lineEnd).trim();
                } catch (Exception ex) {
                }
                int segmentStart = 0;
                int wordEnd = 0;
                int wordCount = 0;
                int lastWord = 0;
                while (true) {
                    final int prevWordEnd = wordEnd;
                    // Each pass extends the segment by one word; the measured width always covers
                    // segmentStart up to the end of the newest word.
                    wordEnd = s2.indexOf(' ', prevWordEnd + 1);
                    if (wordEnd == -1) {
                        wordEnd = s2.length();
                        lastWord = 1;
                    }
                    ++wordCount;
                    try {
                        lineWidth = TextPager.font.substringWidth(s2, segmentStart, wordEnd - segmentStart);
                    } catch (Exception ex2) {
                        System.err.println(" " + segmentStart + " " + wordEnd + " " + s2.length());
                    }
                    if (lineWidth > textWidth) {
                        if (wordCount > 1) {
                            // wrap before the word that overflowed
                            lines.addElement(s2.substring(segmentStart, prevWordEnd));
                            segmentStart = prevWordEnd + 1;
                        } else {
                            // a single word is too wide: cut it roughly at 90% of the width and hyphenate
                            final int curIndex = segmentStart + (wordEnd - segmentStart) * (textWidth * 9) / (lineWidth * 10);
                            lines.addElement(s2.substring(segmentStart, curIndex) + "-");
                            segmentStart = curIndex;
                        }
                        // Restarting the search at the new segment start and setting wordCount to
                        // 0 lets the first word of the next line be split again if it is still too
                        // wide.
                        wordEnd = segmentStart;
                        wordCount = 0;
                    } else if (lastWord != 0) {
                        lines.addElement(s2.substring(segmentStart, wordEnd));
                        // Skipping the newline starts the next paragraph; once lineEnd reaches the
                        // string length the outer loop stops.
                        lineStart = lineEnd + 1;
                        break;
                    }
                }
            }
            rowCount = lines.size();
            if (mode == 1) {
                selectableCount = rowCount;
            } else if (mode == 2) {
                // Mode 2 stores alternating name and value lines, so the row count is the number
                // of pairs, and an odd last line is never shown.
                rowCount /= 2;
            }
        }
        catch (Exception ex3) {
            System.out.println(ex3.toString());
        }
    }

    /**
     * Builds a menu one entry at a time: the tag goes into the slot matching the line's index, and
     * both counts then equal the number of lines.
     */
    void addItem(String obj, int menuId) {
        lines.addElement(obj);
        lineTags[lines.size() - 1] = menuId;
        rowCount = (selectableCount = lines.size());
    }

    /**
     * Replaces the text of the first line whose tag matches; when no line matches, nothing
     * changes.
     */
    void setItem(String str, int menuId) {
        for (int j = 0; j < lines.size(); ++j) {
            if (lineTags[j] == menuId) {
                lines.setElementAt(str, j);
                break;
            }
        }
    }

    void release() {
        lines.removeAllElements();
        lines = null;
        title = null;
        lineTags = null;
    }

    /**
     * In mode 1, UP and DOWN wrap around the list, and topIndex is then shifted so the selection
     * stays inside the window. Example: with visibleRows 4, topIndex 0 and selection 3, DOWN
     * selects 4 and moves topIndex to 1.
     */
    void handleKey(int pressedKey) {
        final int gameAction = MainCanvas.instance.getGameAction(pressedKey);
        if (mode == 1) {
            if (gameAction == Canvas.UP) {
                if (selectedIndex > 0) {
                    --selectedIndex;
                } else {
                    selectedIndex = selectableCount - 1;
                }
                if (selectedIndex < topIndex) {
                    topIndex = selectedIndex;
                } else if (selectedIndex > topIndex + visibleRows - 1) {
                    topIndex = selectedIndex - visibleRows + 1;
                }
                ((Canvas) MainCanvas.instance).repaint();
                ((Canvas) MainCanvas.instance).serviceRepaints();
            } else if (gameAction == Canvas.DOWN) {
                ++selectedIndex;
                selectedIndex %= selectableCount;
                if (selectedIndex < topIndex) {
                    topIndex = selectedIndex;
                } else if (selectedIndex > topIndex + visibleRows - 1) {
                    topIndex = selectedIndex - visibleRows + 1;
                }
                ((Canvas) MainCanvas.instance).repaint();
                ((Canvas) MainCanvas.instance).serviceRepaints();
            } else if (gameAction == Canvas.FIRE || pressedKey == Canvas.KEY_NUM5) {
                // The handler receives the selected line's tag, not its position.
                GameMidlet.instance.screen.handleCommand(menuId, lineTags[selectedIndex]);
            }
        } else if (gameAction == Canvas.UP) {
            if (topIndex > 0) {
                --topIndex;
            }
            ((Canvas) MainCanvas.instance).repaint();
            ((Canvas) MainCanvas.instance).serviceRepaints();
        } else if (gameAction == Canvas.DOWN) {
            // Scrolling stops once the last row is at the bottom of the window, so topIndex never
            // passes rowCount - visibleRows.
            if (topIndex < rowCount - visibleRows) {
                ++topIndex;
            }
            ((Canvas) MainCanvas.instance).repaint();
            ((Canvas) MainCanvas.instance).serviceRepaints();
        } else if (gameAction == Canvas.FIRE || pressedKey == Canvas.KEY_NUM5) {
            // Outside menu mode the command always carries 0, and the view returns to the top for
            // the next time it is shown.
            GameMidlet.instance.screen.handleCommand(menuId, 0);
            topIndex = 0;
        }
    }

    void onKey(int key) {
        handleKey(key);
    }

    void draw(Graphics g) {
        try {
            if (mode == 1) {
                textWidth = TextPager.screenWidth - TextPager.margin * 4 - 5;
            } else {
                textWidth = TextPager.screenWidth - TextPager.margin * 4;
            }
            // Example: contentHeight 200, margin 4 and lineHeight 14 give (200 - 8) / 14 - 1 = 12
            // rows, with one row subtracted for the title line.
            visibleRows = (contentHeight - margin * 2) / lineHeight - 1;
            g.setFont(font);
            g.setColor(0);
            g.fillRect(0, 0, TextPager.screenWidth, TextPager.screenHeight);
            if (topImage != null) {
                g.drawImage(topImage, TextPager.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
            }
            // Shifts the origin to the top of the content area, so all later y values are relative
            // to it until the matching translate at the end restores it.
            g.translate(0, TextPager.screenHeight - contentHeight);
            if (bottomImage != null) {
                g.drawImage(bottomImage, TextPager.screenWidth / 2, contentHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
            int row = 0;
            g.setColor(13569024);
            // The frame starts one line below the content top, leaving the title outside it.
            g.drawRoundRect(margin, TextPager.lineHeight + margin, TextPager.screenWidth - margin * 2, contentHeight - TextPager.lineHeight - margin * 2, TextPager.cornerRadius, TextPager.cornerRadius);
            g.setColor(16776680);
            g.drawString(title, TextPager.screenWidth / 2, 1, Graphics.TOP | Graphics.HCENTER);
            if (mode == 1) {
                g.setColor(16776680);
                for (int j = topIndex; j < rowCount; ++j) {
                    if (selectedIndex == j) {
                        g.setColor(16771328);
                        g.drawString((String) lines.elementAt(j), margin * 2 + 2 + 5, (row + 1) * TextPager.lineHeight + margin * 2, Graphics.TOP | Graphics.LEFT);
                        g.fillRect(margin * 2 + 1, (row + 1) * TextPager.lineHeight + margin * 2 + TextPager.lineHeight / 2 - 4, 3, 3);
                        g.setColor(16776680);
                    } else {
                        g.drawString((String) lines.elementAt(j), margin * 2 + 2 + 5, (row + 1) * TextPager.lineHeight + margin * 2, Graphics.TOP | Graphics.LEFT);
                    }
                    if (++row >= visibleRows) {
                        break;
                    }
                }
                // partially visible row below the last full one
                if (topIndex + row < rowCount) {
                    // One row past the window is drawn inside a clip that ends above the frame's
                    // bottom edge, so only its visible part shows.
                    g.setClip(margin * 2, (row + 1) * TextPager.lineHeight + margin, textWidth, contentHeight - margin * 4 - (row + 1) * TextPager.lineHeight);
                    g.drawString((String) lines.elementAt(topIndex + row), margin * 2 + 2 + 5, (row + 1) * TextPager.lineHeight + margin * 2, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, TextPager.screenWidth, contentHeight);
                }
            } else if (mode == 2) {
                // two entries per row: name on the left, value on the right
                for (int k = topIndex; k < rowCount; ++k) {
                    // The number is right-aligned and the name left-aligned at the same x, so they
                    // meet at the column edge; the value is right-aligned against the right
                    // margin.
                    g.drawString(String.valueOf(k + 1) + ". ", margin * 2 + numberWidth, (row + 1) * TextPager.lineHeight + margin * 2, Graphics.TOP | Graphics.RIGHT);
                    g.drawString((String) lines.elementAt(k * 2), margin * 2 + numberWidth, (row + 1) * TextPager.lineHeight + margin * 2, Graphics.TOP | Graphics.LEFT);
                    g.drawString((String) lines.elementAt(k * 2 + 1), TextPager.screenWidth - margin * 2, (row + 1) * TextPager.lineHeight + margin * 2, Graphics.TOP | Graphics.RIGHT);
                    if (++row >= visibleRows) {
                        break;
                    }
                }
                g.setColor(16776680);
                if (rowCount != 0) {
                    // Scrollbar: the thumb's y position is topIndex / rowCount of the track
                    // height. When every row fits, it spans the full track; otherwise its length
                    // is visibleRows / rowCount of the track.
                    if (rowCount <= visibleRows) {
                        g.fillRect(TextPager.screenWidth - 2, TextPager.lineHeight + margin * 2 + topIndex * (contentHeight - TextPager.lineHeight - margin * 2) / rowCount, 2, contentHeight - TextPager.lineHeight - margin * 4);
                    } else {
                        g.fillRect(TextPager.screenWidth - 2, TextPager.lineHeight + margin * 2 + topIndex * (contentHeight - TextPager.lineHeight - margin * 2) / rowCount, 2, visibleRows * (contentHeight - TextPager.lineHeight - margin * 4) / rowCount);
                    }
                }
            } else {
                for (int l = topIndex; l < rowCount; ++l) {
                    g.drawString((String) lines.elementAt(l), margin * 2, (row + 1) * TextPager.lineHeight + margin * 2, Graphics.TOP | Graphics.LEFT);
                    if (++row >= visibleRows) {
                        break;
                    }
                }
                if (topIndex + row < rowCount) {
                    g.setClip(margin * 2, (row + 1) * TextPager.lineHeight + margin * 2, textWidth, contentHeight - margin * 4 - (row + 1) * TextPager.lineHeight);
                    g.drawString((String) lines.elementAt(topIndex + row), margin * 2, (row + 1) * TextPager.lineHeight + margin * 2, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, TextPager.screenWidth, contentHeight);
                }
                g.setColor(16776680);
                if (rowCount != 0) {
                    if (rowCount <= visibleRows) {
                        g.fillRect(TextPager.screenWidth - 2, TextPager.lineHeight + margin * 2 + topIndex * (contentHeight - TextPager.lineHeight - margin * 2) / rowCount, 2, contentHeight - TextPager.lineHeight - margin * 4);
                    } else {
                        g.fillRect(TextPager.screenWidth - 2, TextPager.lineHeight + margin * 2 + topIndex * (contentHeight - TextPager.lineHeight - margin * 2) / rowCount, 2, visibleRows * (contentHeight - TextPager.lineHeight - margin * 4) / rowCount);
                    }
                }
            }
            g.translate(0, contentHeight - TextPager.screenHeight);
        }
        catch (Exception ex) {
        }
    }

    static void setScreenSize(final int screenWidth, final int screenHeight) {
        TextPager.screenWidth = (short) screenWidth;
        TextPager.screenHeight = (short) screenHeight;
        // Both are proportional to the width: a 176-pixel screen gives a corner radius of 8 and a
        // margin of 4.
        TextPager.cornerRadius = (short) (screenWidth / 22);
        TextPager.margin = (short) (screenWidth / 40);
        if (TextPager.topImage == null) {
            TextPager.contentHeight = TextPager.screenHeight;
        } else {
            // With a top image, text and frame are placed in the space left below it.
            TextPager.contentHeight = (short) (screenHeight - TextPager.topImage.getHeight());
        }
    }

}
