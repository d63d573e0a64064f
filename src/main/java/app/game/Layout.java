/*
 * Derives text box and help page sizes from font height.
 */
package app.game;

import app.display.GameCanvas;

public final class Layout {
    public static final int textBoxHeight = (GameCanvas.fontHeight << 1) + 22;

    public static final int helpPageRows = 140 / GameCanvas.fontHeight;
}
