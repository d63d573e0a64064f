/*
 * Breaks a string into lines that fit a pixel width, measuring each character with
 * GameCanvas.font. wrapLines returns the line strings, breaking at hard separators and at the last
 * space or tab before the width would be exceeded. computeByteBreaks runs a similar greedy scan
 * but returns only each line's length, packed into a byte array.
 */
package app.display;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextWrapper {

    /**
     * Greedy wrap: a line ends at sep, newline or carriage return (all dropped), at the last space
     * or tab when the next character would overflow (that space dropped and following spaces
     * skipped), or before the overflowing character when the line has no space.
     */
    public static String[] wrapLines(String text, char sep, int maxWidth) {
        if (text == null) {
            return new String[]{""};
        }
        Vector lines = new Vector();
        Font f = GameCanvas.font;
        int len = text.length();
        int lineStart = 0;
        int wx = 0;
        int lastWordEnd = -1;
        int i = 0;
        while (i < len) {
            char c = text.charAt(i);
            if ((c == sep) || ((c == '\n') || (c == '\r'))) {
                lines.addElement(text.substring(lineStart, i));
                i++;
                lineStart = i;
                wx = 0;
                lastWordEnd = -1;
            } else {
                int cw = f.charWidth(c);
                if ((c == ' ') || (c == '\t')) {
                    lastWordEnd = i;
                }
                if (wx + cw > maxWidth) {
                    // No space since the line began, so it is cut before the overflowing
                    // character; "abcdef" with room for four characters gives "abcd" then "ef". A
                    // line always takes at least one character, so a character wider than maxWidth
                    // sits alone.
                    if (lastWordEnd < lineStart) {
                        if (i <= lineStart) {
                            i++;
                        }
                        lines.addElement(text.substring(lineStart, i));
                        lineStart = i;
                        wx = 0;
                        lastWordEnd = -1;
                    } else {
                        lines.addElement(text.substring(lineStart, lastWordEnd));
                        i = lastWordEnd + 1;
                        lineStart = i;
                        wx = 0;
                        lastWordEnd = -1;
                        while ((i < len) && (text.charAt(i) == ' ')) {
                            i++;
                            lineStart = i;
                        }
                    }
                } else {
                    wx += cw;
                    i++;
                }
            }
        }
        // The tail is always added, so text ending in a separator gives a final empty line and
        // empty text gives one empty line.
        if (lineStart <= len) {
            lines.addElement(text.substring(lineStart, len));
        }
        String[] result = new String[lines.size()];
        for (int j = 0; j < result.length; j++) {
            result[j] = (String) lines.elementAt(j);
        }
        lines.removeAllElements();
        return result;
    }

    /**
     * Returns the line count in the first byte, followed by the length of each line.
     */
    public static byte[] computeByteBreaks(String text, int maxWidth, int flag) {
        // Byte 0 holds the count and bytes 1 to count hold line lengths in characters; unlike
        // wrapLines, a newline or breaking space is counted in the line it ends and sep is not a
        // break, so "ab\ncd" gives count 2 with lengths 3 and 2.
        if (text == null) {
            return new byte[]{0};
        }
        Font f = GameCanvas.font;
        int len = text.length();
        byte[] breaks = new byte[len + 2];
        int count = 0;
        int lineStart = 0;
        int wx = 0;
        int lastWordEnd = -1;
        int i = 0;
        while (i < len) {
            char c = text.charAt(i);
            if ((c == '\n') || (c == '\r')) {
                breaks[(++count)] = ((byte)(i + 1 - lineStart));
                i++;
                lineStart = i;
                wx = 0;
                lastWordEnd = -1;
            } else {
                int cw = f.charWidth(c);
                if ((c == ' ') || (c == '\t')) {
                    lastWordEnd = i;
                }
                if (wx + cw > maxWidth) {
                    // Breaks after the last space, or before the overflowing character when there
                    // is none; if that would leave the line empty, the single character is taken.
                    int breakPos = lastWordEnd >= lineStart ? lastWordEnd + 1 : i;
                    if (breakPos <= lineStart) {
                        breakPos = i + 1;
                    }
                    breaks[(++count)] = ((byte)(breakPos - lineStart));
                    i = breakPos;
                    lineStart = breakPos;
                    wx = 0;
                    lastWordEnd = -1;
                } else {
                    wx += cw;
                    i++;
                }
            }
        }
        // Empty text still reports one line of length 0, while a trailing newline adds no empty
        // line.
        if ((lineStart < len) || (count == 0)) {
            breaks[(++count)] = ((byte)(len - lineStart));
        }
        breaks[0] = ((byte)count);
        return breaks;
    }
}
