/*
 * Holds text as wrapped lines and draws it a window of rows at a time, with color switches and an
 * optional scroll bar. Text comes in through setText or loadLines; reflow then joins the lines,
 * removes the separator characters while recording where they were, and rewraps the result to a
 * pixel width. drawText walks every line so the color toggles stay in step with those recorded
 * positions, draws only the rows from scrollTop that fit viewHeight, and scrolls on held up and
 * down keys. Font, graphics and key state all come from GameCanvas.
 */
package app.display;

import java.io.DataInputStream;
import java.util.Vector;

public final class ScrollText {

    /**
     * lineCount is kept equal to the number of these lines.
     */
    private String[] lines;
    public int lineCount;
    // character positions at which the text color switches
    private int[] breakOffsets;

    /**
     * Character marking a color switch in the text that reflow receives.
     */
    private char separator;
    private int selection;
    private int highlight;
    private int locked;
    private int contentHeight;
    private String joinedText;
    /**
     * Wrap width from reflow; the scroll bar is drawn this far right of the text's x.
     */
    private int offsetX;
    public int viewHeight;
    /**
     * Index of the first line shown; key scrolling keeps it between 0 and lineCount minus the
     * visible rows.
     */
    public int scrollTop;
    private int primaryColor;
    private int secondaryColor;
    /**
     * 0 means the next toggleColor applies primaryColor and 1 means secondaryColor.
     */
    private int colorToggle = 0;
    private int thumbSize = 8;
    private static Vector cache = null;

  

    /**
     * init 1 dong duy nhat
     */
    public final void setText(String line) {
        // Replaces all text with one unwrapped line and scrolls back to the top; reflow must
        // follow to wrap it and set viewHeight.
        lineCount = 1;
        lines = new String[lineCount];
        lines[0] = line;
        scrollTop = 0;
        selection = 0;
        highlight = 0;
        contentHeight = 0;
    }

    /**
     * Reads the line lengths followed by the UTF-8 text and splits it into lines.
     */
    public final void loadLines(DataInputStream is) {
        scrollTop = 0;
        selection = 0;
        highlight = 0;
        contentHeight = 0;
        try {
            lineCount = is.readUnsignedShort();
            int[] offsets = new int[lineCount + 1];
            for (int i = 1; i <= lineCount; i++) {
                offsets[i] = offsets[i - 1] + is.readUnsignedByte();
            }
            int len = is.readInt();
            byte[] buf = new byte[len];
            is.readFully(buf, 0, len);
            String full = new String(buf, 0, buf.length, "UTF-8");
            lines = new String[lineCount];
            for (int i = 0; i < lineCount; i++) {
                lines[i] = full.substring(offsets[i], offsets[i + 1]);
            }
            String result = "Text File End, Lines = ";
            result = result + lineCount;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void hideThumb(int flags) {
        thumbSize = 0;
    }

    public final void setPrimaryColor(int color) {
        primaryColor = color;
    }

    public final void setSeparator(char sep) {
        separator = sep;
    }

    public final void setColors(int primary, int secondary) {
        primaryColor = primary;
        secondaryColor = secondary;
    }

    /**
     * Passes newline as the extra break character, so only newlines, carriage returns and width
     * end lines.
     */
    public final void wrapLines(int width, int height) {
        reflow(width, height, '\n');
    }

    /**
     * Lines are joined with nothing between them, separators are stripped into breakOffsets, and
     * joinedText is wrapped again at sep and width; the stripped separators therefore take no
     * width.
     */
    public final void reflow(int width, int height, char sep) {
    	String text = "";
        for (int i = 0; i < lineCount; i++) {
           text += lines[i];
        }


        for (int j = 0; j < lines.length; j++) {
            lines[j] = null;
        }
        lines = null;
        breakOffsets = findBreaks(text, separator);
        lines = wrapText(joinedText, sep, width);
        lineCount = lines.length;
        offsetX = width;
        viewHeight = height;
    }

    /**
     * Left-aligned (anchor 20), with primaryColor as the scroll bar color.
     */
    public final void draw(int x, int y, Icon iconSet) {
        drawText(x, y, null, primaryColor, 20);
    }

    public final void drawText(int x, int y, Icon iconSet, int accentColor, int anchor) {
        // Rows that fit the view, plus half the leftover pixels as a top offset; viewHeight 210
        // with a font height of 16 gives 13 rows and padY 1.
        int visibleRows = viewHeight / GameCanvas.fontHeight;
        int padY = viewHeight - GameCanvas.fontHeight * visibleRows >> 1;
        GameCanvas.graphics.setFont(GameCanvas.font);
        String[] lines2 = lines;
        int[] breaks = breakOffsets;
        int rowHeight = GameCanvas.fontHeight;
        int top = y + padY;
        // Color always restarts at primaryColor and then flips at each recorded break in order.
        colorToggle = 0;
        toggleColor();
        // charOffset is where the current line starts in joinedText, and mIdx is the first break
        // not yet reached, so each break is used once across all lines.
        int charOffset = 0;
        int mIdx = 0;
        for (int lineIdx = 0; lineIdx < lines2.length; lineIdx++) {
       	 int seg=0;
            int lineWidth = GameCanvas.font.stringWidth(lines2[lineIdx]);
            // Anchor 17 centres each line on x and 24 right-aligns it, any other value draws from
            // x; segments are then drawn with anchor 20 at that position.
            int drawX = x + (anchor == 17 ? -(lineWidth >> 1) : anchor == 24 ? -lineWidth: 0);
            int k = mIdx;
            // Splits the line at each break falling inside it, drawing the segment before it and
            // switching color; with lines "abc" and "de" and a break at 4, the first line has none
            // and the second splits into "d" and then "e" in the second color.
            while (k < breaks.length && breaks[breaks.length - 1] >= charOffset) {
                if (breaks[k] < lines2[lineIdx].length() + charOffset) 
                {
                	// Lines outside the window are still walked so their breaks and color flips
                	// are counted, but they are not drawn.
                	if (lineIdx >= scrollTop && lineIdx < scrollTop + viewHeight / GameCanvas.fontHeight) {
						GameCanvas.graphics.drawString(lines2[lineIdx].substring(seg, breaks[k] - charOffset), drawX, top + ((lineIdx - scrollTop) * rowHeight), 20);
					}
					drawX += GameCanvas.font.stringWidth(lines2[lineIdx].substring(seg, breaks[k] - charOffset));
					seg = breaks[k] - charOffset;
					k++;
					toggleColor();
                } 
                else 
                {
                	mIdx = k;
                	if (lineIdx >= scrollTop && lineIdx < scrollTop + viewHeight / GameCanvas.fontHeight) {
						GameCanvas.graphics.drawString(lines2[lineIdx].substring(seg, lines2[lineIdx].length()), drawX, top + ((lineIdx - scrollTop) * rowHeight), 20);
					}
					break;
				}
			}
			if (lineIdx >= scrollTop && lineIdx < scrollTop + viewHeight / GameCanvas.fontHeight) {

				GameCanvas.graphics.drawString(lines2[lineIdx].substring(seg), drawX, top + ((lineIdx - scrollTop) * rowHeight), 20);
			}

			charOffset += lines2[lineIdx].length();
		}
        // The scroll bar and key scrolling only apply when there are more lines than visible rows;
        // passing an icon set skips the bar but keeps scrolling.
        if (lineCount > visibleRows) {
            if (iconSet == null) {
                GameCanvas.graphics.setColor(accentColor);
                // scroll bar: an arrow at each end, the track and the thumb
                int barX = x + offsetX;
                int barY = y + padY;
                int barHeight = viewHeight - (padY << 1);
                int barWidth = thumbSize;
                // Each end arrow is a triangle half the bar width tall, rounded up, drawn one
                // narrowing row at a time; the top one points up and the bottom one down.
                int arrowHeight = barWidth / 2 + barWidth % 2;
                int trackHeight = barHeight - (arrowHeight << 1) - 2;
                // Thumb size and position are proportional: with 20 lines, 10 visible rows and a
                // 104 px track, the thumb is 10 * 100 / 20 = 50 px, and at scrollTop 5 it sits 5 *
                // (100 - 50) / 10 = 25 px down.
                int thumbHeight = visibleRows * (trackHeight - 4) / lineCount;
                int thumbY = scrollTop * (trackHeight - 4 - thumbHeight) / (lineCount - visibleRows);
                for (int row = 0; row < arrowHeight; row++) {
                    GameCanvas.graphics.drawLine(barX + row, barY + arrowHeight - 1 - row, barX + barWidth - 1 - row, barY + arrowHeight - 1 - row);
                    GameCanvas.graphics.drawLine(barX + row, barY + barHeight - arrowHeight + row, barX + barWidth - 1 - row, barY + barHeight - arrowHeight + row);
                }
                GameCanvas.graphics.drawRect(barX, barY + arrowHeight + 1, barWidth - 1, trackHeight - 1);
                GameCanvas.graphics.fillRect(barX + 2, barY + arrowHeight + 1 + 2 + thumbY, barWidth - 4, thumbHeight);
            }
			// Held up (-1 or 116) and down (-2 or 98) keys move one line per call, clamped so the
			// last line never rises above the bottom of the view.
			switch (GameCanvas.keyHeld) {
			case -1:
			case 116:
				scrollTop--;
				if (scrollTop < 0) {
					scrollTop = 0;
				}
				break;
			case -2:
			case 98:
				scrollTop++;
				if (scrollTop + visibleRows >= lineCount) {
					scrollTop = lineCount - visibleRows;
				}
				break;
			}
		}
    }

    public final void lock(int lockType) {
        locked = 1;
    }

    /**
     * Applies the color for the current parity, then flips it for the next call.
     */
    private void toggleColor() {
        GameCanvas.graphics.setColor(colorToggle == 0 ? primaryColor : secondaryColor);
        colorToggle = colorToggle == 0 ? 1 : 0;
    }

    // removes the separators, keeps the joined text and returns their positions in it
    private int[] findBreaks(String text, char separator) {
        Vector marks = new Vector();
        StringBuffer buf = new StringBuffer();
        int lastPos = -1;
        int pos = text.indexOf(separator, 0);
        while (pos >= 0) {
            buf.append(text.substring(lastPos + 1, pos));
            lastPos = pos;
            pos = text.indexOf(separator, pos + 1);
            marks.addElement(Integer.toString(lastPos));
        }
        // Adds the text after the last separator, or all of it when there is none.
        if (lastPos < text.length()) {
            buf.append(text.substring(lastPos + 1, text.length()));
        }
        int[] offsets = new int[marks.size()];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = Integer.parseInt((String) marks.elementAt(i));
        }
        marks.removeAllElements();
        joinedText = buf.toString();
        // Positions found in the original text are shifted down by the number of separators before
        // them; for "ab|cd|e" the separators at 2 and 5 become 2 and 4, the indexes of 'c' and 'e'
        // in "abcde".
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] -= i;
        }
        return offsets;
    }

    private static String[] wrapText(String text, char delimiter, int maxWidth) 
    {
        return TextWrapper.wrapLines(text, delimiter, maxWidth);
    }

    public static byte[] computeByteBreaks(String text, int width, int flag) {
        return TextWrapper.computeByteBreaks(text, width, flag);
    }

    /**
     * An out-of-range index gives an empty string rather than an exception.
     */
    public final String getLine(int index) {
        if (index >= 0 && index < lineCount) {
            return lines[index];
        }
        return "";
    }


}
