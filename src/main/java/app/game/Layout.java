package app.game;

import app.display.GameCanvas;

public final class Layout {
    public static final int baseOffset = (GameCanvas.fontHeight << 1) + 22;

    public static final int stepSize = 140 / GameCanvas.fontHeight;
}
