package game.api;

public interface Viewport {
    boolean isVisible(int x, int y, int w, int h);

    int toScreenX(int worldX);

    int toScreenY(int worldY);

    int getViewX();

    int getViewY();

    int getViewW();

    int getViewH();

    void onRegion(int x, int y, int layer, int pass);

    int getScrollX();

    int getScrollY();
}
