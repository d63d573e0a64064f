package game.map;

import game.api.ResourceSource;
import game.api.TileSource;
import game.api.Viewport;
import app.display.GameCanvas;
import app.game.GameState;
import app.resource.ImageBank;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class TileMap implements TileSource {
    private int length;
    public int width;
    public int height;
    private int bgColor;

    private int[] offsetXs, offsetYs;
    public int[] tileTypes;
    public int[] tileIds;

    private int[] cellTiles;
    private int[] cellFlips; // 翻转标记
    private int[] cellSheets;
    
    public int rows;
    public int cols;
    public int cellCount; // 总cell数量
    private int cellW, cellH;
    private ImageBank sheet;

    private int[] spriteCells;
    public int[] cellKinds;
    private int[] extraA, extraB;
    private boolean[] cellFlags;

    public int[] attrs;
    private int attrW, attrH;
    private int attrCount;

    public int[] events;
    private boolean[] eventFlags;
    private int eventRows;
    public int eventCols;
    private int eventCount;
    private int[] rowsBuf;
    private int[] colsBuf;

    private ResourceSource resources;
    private Viewport viewport;
    private TileBuffer buffer;

    private int passCount;
    private boolean hidden;
    private Graphics savedGraphics;

    public TileMap(ResourceSource source, Viewport viewport) {
        passCount = 1;
        hidden = false;
        resources = source;
        this.viewport = viewport;
        passCount = 1;
        hidden = false;
    }

    public final void setPaintPass(int pass, boolean flag) {
        passCount = pass;
        hidden = flag;
    }

    public final void paintLayers(int offsetX, int offsetY) {
        if (!viewport.isVisible(offsetX, offsetY, width, height)) return;
        GameCanvas.graphics.setClip(viewport.toScreenX(offsetX), viewport.toScreenY(offsetY), width, height);
        if (!GameState.useBuffer) {
            // 直接绘制层
            if (cellCount != 0) {
                int startCol = (viewport.getViewX() - viewport.toScreenX(offsetX)) / cellW;
                int startRow = (viewport.getViewY() - viewport.toScreenY(offsetY)) / cellH;
                int endCol = (viewport.getViewX() + viewport.getViewW() - viewport.toScreenX(offsetX)) / cellW + 1;
                int endRow = (viewport.getViewY() + viewport.getViewH() - viewport.toScreenY(offsetY)) / cellH + 1;
                startCol = startCol < 0 ? 0 : startCol > cols ? cols : startCol;
                endCol = endCol < 0 ? 0 : endCol > cols ? cols : endCol;
                startRow = startRow < 0 ? 0 : startRow > rows ? rows :startRow;
                endRow = endRow < 0 ? 0 : endRow > rows ? rows : endRow;

                for (int i = startRow; i < endRow; i++) {
                    for (int j = startCol; j < endCol; j++) {
                        int cellIdx = i * cols + j;
                        if (cellTiles[cellIdx] != -1) {
                            sheet = resources.loadResource(2, cellSheets[cellIdx]);
                            GameCanvas.drawAnchored(
                                sheet.getImageAt(cellTiles[cellIdx]),
                                viewport.toScreenX(offsetX + j * cellW),
                                viewport.toScreenY(offsetY + i * cellH),
                                cellFlips[cellIdx]);
                        }
                    }
                }
            }
        } else {
            buffer.draw(GameCanvas.graphics, offsetX, offsetY);    
        }
        if (!hidden) {
            for (int pass = 0; pass < passCount; pass++) {
                for (int layerIdx = length - 1; layerIdx >= 0; layerIdx--) {
                    viewport.onRegion(offsetX + offsetXs[layerIdx], offsetY + offsetYs[layerIdx], layerIdx, pass);
                }
            }
        }
        GameCanvas.graphics.setClip(0, 0, 320, 240);
    }

    public final void loadAttributes(int entry) throws IOException {
        ImageBank bank = resources.loadResource(4, 0);
        DataInputStream stream = bank.openEntry(entry);
        byte flag = stream.readByte();
        if (flag > 0) {
            attrH = stream.readUnsignedShort();
            attrW = stream.readUnsignedShort();
            attrCount = attrH * attrW;

            attrs = new int[attrCount];
            for (int i = 0; i < attrs.length; i++) attrs[i] = -1;
            int count = stream.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                int idx = stream.readUnsignedShort();
                attrs[idx] = stream.readByte();
            }
        }
        stream.close();
        bank.closeStream();
    }

    public final void loadEvents(int entry) throws IOException {
        ImageBank bank = resources.loadResource(5, 0);
        DataInputStream stream = bank.openEntry(entry);
        byte flag = stream.readByte();
        if (flag > 0) {
            eventRows = stream.readUnsignedShort();
            eventCols = stream.readUnsignedShort();
            eventCount = eventRows * eventCols;
            events = new int[eventCount];
            eventFlags = new boolean[eventCount];
            
            for (int i = 0; i < events.length; i++) {
                events[i] = -1;
                eventFlags[i] = true;
            }
            int count = stream.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                int idx = stream.readUnsignedShort();
                events[idx] = stream.readUnsignedShort();
                stream.readUnsignedByte();
            }
        }
        stream.close();
        bank.closeStream();
    }

    public final void loadHeader(int index) {
        try {
            ImageBank bank = resources.loadResource(0, 0);
            DataInputStream stream = bank.openEntry(index);

            length = stream.readUnsignedShort(); // 图层数
            width = stream.readUnsignedShort();
            height = stream.readUnsignedShort();
            bgColor = stream.readInt() & 0xFFFFFF;

            tileIds = new int[length];
            tileTypes = new int[length];
            cellKinds = new int[length];
            cellFlags = new boolean[length];
            extraB = new int[length];
            extraA = new int[length];
            rowsBuf = new int[length];
            colsBuf = new int[length];
            offsetXs = new int[length];
            offsetYs = new int[length];
            for (int layer = 0; layer < length; layer++) {
                tileIds[layer] = stream.readUnsignedShort();
                tileTypes[layer] = stream.readUnsignedByte();
                cellKinds[layer] = stream.readByte();
                extraA[layer] = -1;
                extraB[layer] = 0;
                if (cellKinds[layer] != -1) {
                    extraA[layer] = stream.readByte();
                }
                rowsBuf[layer] = 0;
                colsBuf[layer] = -1;
                cellFlags[layer] = true;
                offsetXs[layer] = stream.readShort();
                offsetYs[layer] = stream.readShort();
            }
            int count = 0;
            for (int i = 0; i < cellKinds.length; i++) {
                if (cellKinds[i] == 2) count++;
            }
            if (count > 0) {
                spriteCells = new int[count];
                int idx = 0;
                for (int i = 0; i < cellKinds.length; i++) {
                    if (cellKinds[i] == 2) {
                        spriteCells[idx] = i;
                        idx++;
                    }
                }
            }
            count = stream.readUnsignedShort();
            byte mode = 0;
            cellW = 0;
            cellH = 0;
            cols = 0;
            rows = 0;
            if (count > 0) {
                mode = stream.readByte();
                cellW = stream.readUnsignedByte();
                cellH = stream.readUnsignedByte();
                this.cols = this.width / this.cellW;
                if (this.width % this.cellW != 0) this.cols += 1;

                this.rows = this.height / this.cellH;
                if (this.height % this.cellH != 0) this.rows += 1;
            }

            cellCount = cols * rows;
            cellTiles = new int[cellCount];
            cellSheets = new int[cellCount];
            cellFlips = new int[cellCount];

            for (int i = 0; i < cellCount; i++) {
                cellTiles[i] = -1;
            }
            if (mode == 0) {
                // 稀疏模式：count 只等于非 -1 的个数，逐个记录
                for (int i = 0; i < count; i++) {
                    int idx = stream.readUnsignedShort();
                    cellTiles[idx] = stream.readUnsignedShort();
                    cellFlips[idx] = cellTiles[idx] >> 12;
                    cellFlips[idx] &= 0xF;
                    cellTiles[idx] &= 0xFFF;
                    cellSheets[idx] = stream.readUnsignedByte();
                }
            } else {
                for (int i = 0; i < cellCount; i++) {
                    cellTiles[i] = stream.readUnsignedShort();
                    if (cellTiles[i] == 0xFFFF) cellTiles[i] = -1;
                    else {
                        cellFlips[i] = cellTiles[i] >> 12;
                        cellFlips[i] &= 0xF;
                        cellTiles[i] &= 0xFFF;
                        cellSheets[i] = stream.readUnsignedByte();  
                    }
                }
            }
            stream.close();
            bank.closeStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
    public final void initBuffer() {
        // 启动绘图缓冲区
        buffer = new TileBuffer(this);
        buffer.init(viewport.getViewH() / cellH + 2, viewport.getViewW() / cellW + 2);
        buffer.redraw();
    }

    public final void drawCell(Graphics g, int px, int py, int cellIdx) {
        if (cellIdx < 0 || cellIdx >= cellCount || cellTiles[cellIdx] < 0) return;
        savedGraphics = GameCanvas.graphics;
        GameCanvas.graphics = g;

        sheet = resources.loadResource(2, cellSheets[cellIdx]);
        if (sheet != null) {
            sheet.getImage(cellTiles[cellIdx], (byte)-1);
            if (cellFlips[cellIdx] == 0) {
                GameCanvas.graphics.drawImage(sheet.image, px, py, 20);
            } else {
                GameCanvas.drawAnchored(sheet.image, px, py, cellFlips[cellIdx]);
            }
        }
        GameCanvas.graphics = savedGraphics;
    }

    // ===== TileSource 接口 =====

    public final int[] getViewRect() {
        return new int[] { viewport.getViewX(), viewport.getViewY(), viewport.getViewW(), viewport.getViewH() };
    }

    public final int[] getLayout() {
        return new int[] { bgColor, cellW, cellH, rows, cols };
    }

    public final int getScrollX() {
        return viewport.getScrollX();
    }

    public final int getScrollY() {
        return viewport.getScrollY();
    }

    public final void refreshBuffer() {
        buffer.redraw();
    }

    public final void shiftBufferX(int delta) {
        buffer.scrollX(delta);
    }

    public final void shiftBufferY(int delta) {
        buffer.scrollY(delta);
    }

    public TileMap() {
    }
}
