package game.api;

import javax.microedition.lcdui.Graphics;

public interface TileSource {
    int[] getViewRect();

    int[] getLayout();

    int getScrollX();

    int getScrollY();

    void drawCell(Graphics g, int px, int py, int cellIdx);
}
