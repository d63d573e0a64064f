package game.map;

import game.api.TileSource;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TileBuffer {
    private Image bufferImage;
    private Graphics bufferGraphics;
    private int bufferW, bufferH;
    private int offsetX, offsetY; // 缓冲 X/Y 坐标
    private int shiftX, shiftY; // 缓冲位移
    private int rowCount, colCount;
    private int firstRow, firstCol;
    private int tileW, tileH;
    private int bgColor;
    private int viewX, viewY, viewW, viewH;
    private int mapRows, mapCols;
    private TileSource tileSource;

    public TileBuffer(TileSource source) {
        tileSource = source;
    }

    public final void init(int rows, int cols) {
        int[] viewInfo = tileSource.getViewRect();
        viewX = viewInfo[0]; viewY = viewInfo[1];
        viewW = viewInfo[2]; viewH = viewInfo[3];
        int[] layoutInfo = tileSource.getLayout();
        bgColor = layoutInfo[0];
        tileW = layoutInfo[1]; tileH = layoutInfo[2];
        mapRows = layoutInfo[3]; mapCols = layoutInfo[4];
        rowCount = rows;
        colCount = cols;
        bufferW = colCount * tileW;
        bufferH = rowCount * tileH;
        offsetX = -1 * ((bufferW - viewW) / 2); // 一半缓冲区之外
        offsetY = -1 * ((bufferH - viewH) / 2);
        shiftX = 0;
        shiftY = 0;
        firstRow = 0; firstCol = 0;
        bufferImage = Image.createImage(bufferW, bufferH);
        bufferGraphics = bufferImage.getGraphics();
        bufferGraphics.setColor(bgColor);
        bufferGraphics.fillRect(0, 0, bufferW, bufferH);
    }

    public final void redraw() {
        // 重绘缓冲区
        firstCol = (tileSource.getScrollX() + viewX) / tileW;
        firstRow = (tileSource.getScrollY() + viewY) / tileH;
        offsetX = firstCol * tileW - tileSource.getScrollX();
        offsetY = firstRow * tileH - tileSource.getScrollY();
        shiftX = firstCol * tileW; shiftX %= bufferW;
        shiftY = firstRow * tileH; shiftY %= bufferH;
        bufferGraphics.setColor(bgColor);
        bufferGraphics.fillRect(0, 0, bufferW, bufferH);
        drawTiles(firstRow, firstCol, rowCount, colCount);
    }

    public final void scrollX(int delta) {
        // 水平滚动
        offsetX -= delta;
        while (offsetX + bufferW < viewX + viewW) {
            drawTiles(firstRow, firstCol + colCount, rowCount, 1);
            offsetX += tileW;
            firstCol += 1;
            shiftX += tileW; shiftX %= bufferW;
        }
        while (offsetX > viewX) {
            drawTiles(firstRow, firstCol - 1, rowCount, 1);
            offsetX -= tileW;
            firstCol -= 1;
            shiftX -= tileW; shiftX += bufferW; shiftX %= bufferW;
        }
    }

    public final void scrollY(int delta) {
        // 垂直滚动
        offsetY -= delta;
        while (offsetY + bufferH < viewY + viewH) {
            drawTiles(firstRow + rowCount, firstCol, 1, colCount);
            offsetY += tileH;
            firstRow += 1;
            shiftY += tileH; shiftY %= bufferH;
        }
        while (offsetY > viewY) {
            drawTiles(firstRow - 1, firstCol, 1, colCount);
            offsetY -= tileH;
            firstRow -= 1;
            shiftY -= tileH; shiftY += bufferH; shiftY %= bufferH;
        }
    }

    private void drawTiles(int startRow, int startCol, int rows, int cols) {
        for (int i = startRow; i < startRow + rows; i++) {
            if (i < 0 || i > mapRows) continue;
            for (int j = startCol; j < startCol + cols; j++) {
                if (j < 0 || j > mapCols) continue;
                int px = j * tileW;
                int py = i * tileH;
                int dx = j % colCount * tileW;
                int dy = i % rowCount * tileH;
                bufferGraphics.setClip(dx, dy, tileW, tileH);
                bufferGraphics.setColor(bgColor);
                bufferGraphics.fillRect(dx, dy, tileW, tileH);

                int ry = py / tileH;
                int rx = px / tileW;
                int cellIdx = -1;
                if (ry >= 0 && ry < mapRows && rx >= 0 && rx < mapCols) {
                    cellIdx = ry * mapCols + rx;
                }
                if (cellIdx < mapCols * mapRows && cellIdx >= 0) {
                    tileSource.drawCell(bufferGraphics, dx, dy, cellIdx);
                    bufferGraphics.setClip(0, 0, bufferW, bufferH);
                }
            }
        }
    }

    public final void draw(Graphics g, int offsetX, int offsetY) {
        g.setColor(bgColor);
        g.fillRect(0, 0, 320, 240);
        g.drawImage(bufferImage, offsetX + this.offsetX - shiftX, offsetY + this.offsetY - shiftY, 20);
        g.drawImage(bufferImage, offsetX + this.offsetX + bufferW - shiftX, offsetY + this.offsetY - shiftY, 20);
        g.drawImage(bufferImage, offsetX + this.offsetX - shiftX, offsetY + this.offsetY + bufferH - shiftY, 20);
        g.drawImage(bufferImage, offsetX + this.offsetX + bufferW - shiftX, offsetY + this.offsetY + bufferH - shiftY, 20);
    }
}
