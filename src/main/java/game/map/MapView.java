package game.map;

import game.api.ResourceSource;
import game.api.Viewport;
import app.game.GameState;
import app.resource.ImageBank;

public class MapView implements ResourceSource, Viewport {
    public TileMap tileMap;
    private int boundLeft = 100;
    private int boundRight = 200;
    private int stepCount = 1;
    private int frameCount = 0;
    private static int viewX, viewY, viewW, viewH;
    public static int scrollX = 0;
    public static int scrollY = 0;
    private static int offsetX = 0;
    private static int offsetY = 0;
    private static int centerX = 160;
    private static int centerY = 120;

    public final void setMap(int entry) {
        tileMap = new TileMap(this, this);
        try {
            tileMap.loadHeader(entry);
        } catch (Exception e) {
        }
        boundLeft = 0;
        boundRight = tileMap.width;
        setPass(1, false);
    }

    public final void start() {
        if (GameState.useBuffer) tileMap.initBuffer();
    }

    public final void loadAttributes(int entry) {
        try {
            tileMap.loadAttributes(entry);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void loadEvents(int entry) {
        try {
            tileMap.loadEvents(entry);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setPass(int pass, boolean flag) {
        tileMap.setPaintPass(pass, false);
    }

    public final int getWidth() {
        return tileMap.width;
    }

    public final int getHeight() {
        return tileMap.height;
    }

    public MapView() {
        scrollX = 0;
        scrollY = 0;
    }

    public final void paintMap(int offsetX, int offsetY) {
        if (tileMap != null) {
            tileMap.paintLayers(offsetX, offsetY);
        }
    }

    public void onRegion(int x, int y, int layer, int pass) {
        // 绘制区域回调
    }

    public ImageBank loadResource(int type, int index) {
        return null;
    }

    public final void setViewport(int x, int y, int w, int h) {
        // 锁定地图显示窗口
        viewX = x;
        viewY = y;
        viewW = w;
        viewH = h;
    }

    private void scrollHorizontal(int dx) {
        int oldX = scrollX;
        scrollX += dx;
        if (scrollX < boundLeft - viewX) {
            scrollX = boundLeft - viewX;
        }
        if (scrollX >= boundRight - viewW - viewX) {
            scrollX = boundRight - viewW - viewX;
        }
        if (boundRight - boundLeft < viewW) {
            scrollX += (320 - (boundRight - boundLeft)) / 2;
        }
        if (GameState.useBuffer) tileMap.shiftBufferX(scrollX - oldX);
    }

    private void scrollVertical(int dy) {
        // 地图滚动
        try {
            int oldY = scrollY;
            scrollY += dy;
            if (scrollY < -viewY) {
                scrollY = -viewY;
            }
            if (scrollY >= tileMap.height - viewH - viewY) {
                scrollY = tileMap.height - viewH - viewY;
            }
            if (GameState.useBuffer) {
                tileMap.shiftBufferY(scrollY - oldY);
            }
        } catch (Exception e) {
        }
    }

    public final void update(int worldX, int worldY, boolean camX, boolean camY) {
        if (tileMap == null) return;
        if (frameCount % stepCount == 0) {
            boolean scrollH = true;
            boolean scrollV = true;

            int screenX = toScreenX(worldX);
            int screenY = screenY(worldY);
            if (screenX > centerX) {
                if (screenX - centerX > 10) {
                    if (scrollH) {
                        scrollHorizontal(10);
                    }
                } else {
                    if (scrollH) {
                        scrollHorizontal(screenX - centerX);
                    }
                }
            }
            if (screenX < centerX) {
                if (screenX - centerX < -10) {
                    if (scrollH) {
                        scrollHorizontal(-10);
                    }
                } else {
                    if (scrollH) {
                        scrollHorizontal(screenX - centerX);
                    }
                }
            }
            if (screenY > centerY) {
                if (screenY - centerY > 10) {
                    if (scrollV) {
                        scrollVertical(10);
                    }
                } else {
                    if (scrollV) {
                        scrollVertical(screenY - centerY);
                    }
                }
            }
            if (screenY < centerY) {
                if (screenY - centerY < -10) {
                    if (scrollV) {
                        scrollVertical(-10);
                    }
                } else {
                    if (scrollV) {
                        scrollVertical(screenY - centerY);
                    }
                }
            }
        }
        frameCount++;
        if (frameCount >= stepCount) {
            frameCount = 0;
        }
    }

    public final boolean isVisible(int x, int y, int w, int h) {
        return x - scrollX + w > viewX && x - scrollX < viewX + viewW
            && y - scrollY < viewY + viewH && y - scrollY + h > viewY;
    }

    public final int toScreenX(int worldX) {
        return worldX - scrollX;
    }

    public final int toScreenY(int worldY) {
        return screenY(worldY);
    }

    public final int getViewX() {
        return viewX;
    }

    public final int getViewY() {
        return viewY;
    }

    public final int getViewW() {
        return viewW;
    }

    public final int getViewH() {
        return viewH;
    }

    public final int getScrollX() {
        return scrollX;
    }

    public final int getScrollY() {
        return scrollY;
    }

    public static boolean isInView(int x, int y, int w, int h) {
        return x - scrollX + w > viewX - 320 && x - scrollX < viewX + viewW + 320
            && y - scrollY < viewY + viewH + 240 && y - scrollY + h > viewY - 240;
    }

    private static int screenY(int worldY) {
        return worldY - scrollY;
    }
}
