package app.game;

import app.resource.ImageBank;

public final class MapView extends game.map.MapView {
    public static ImageBank mapData;
    public static ImageBank mapAttr;
    public static ImageBank mapEvent;
    public static ImageBank mpub;
    public static ImageBank dxhome;
    public static ImageBank city;
    public static ImageBank xstar;
    public static ImageBank kuangc;
    public static ImageBank kaihq;
    public static ImageBank etcity;
    public static ImageBank lplhome;
    public static ImageBank yewai;
    public static ImageBank objects;
    public static boolean mapReady;

    public int left;
    public int top;
    public int tileWidth;
    public int tileHeight;
    private int shakeX;
    private int shakeY;
    private MapScene scene;

    public MapView(MapScene scene) {
        this.scene = scene;
    }

    public static void resetCache() {
        ImageBank[] banks = { mpub, dxhome, city, xstar, kuangc, kaihq, etcity, lplhome, yewai };
        for (int i = 0; i < banks.length; i++) {
            if (banks[i] != null) {
                banks[i].clearCache();
            }
        }
    }

    // the tile sheet loaded for the map besides mpub (see MapScene.loadMap)
    private static ImageBank areaBank(int mapId) {
        switch (mapId) {
            case 3:
                return dxhome;
            case 4:
            case 5:
            case 6:
            case 14:
            case 18:
            case 21:
            case -3:
                return city;
            case 20:
            case -1:
                return xstar;
            case 0:
            case 1:
            case 2:
                return kuangc;
            case 7:
            case 8:
            case 10:
            case 11:
            case 16:
            case -2:
                return kaihq;
            case 19:
                return etcity;
            case 15:
                return lplhome;
            case 9:
            case 12:
            case 13:
            case 17:
            case -4:
                return yewai;
        }
        return null;
    }

    public ImageBank loadResource(int type, int index) {
        switch (type) {
            case 0:
                objects = areaBank(scene.mapId);
                return mapData;
            case 2:
                return index == 0 ? mpub : objects;
            case 4:
                return mapAttr;
            case 5:
                return mapEvent;
        }
        return null;
    }

    public void onRegion(int x, int y, int layer, int pass) {
    }

    public final void setShakeOffset(int x, int y) {
        shakeX = x;
        shakeY = y;
    }

    // collision against the attribute grid (24-px cells, -1 = free)
    public final boolean isFree(int x, int y) {
        if (tileMap == null || tileMap.attrs == null || x < 0 || y < 0) return true;
        int cols = (tileMap.width + 23) / 24;
        int idx = (y / 24) * cols + x / 24;
        if (x / 24 >= cols || idx >= tileMap.attrs.length || tileMap.attrs[idx] == -1) return true;
        left = 0;
        top = 0;
        tileWidth = 24;
        tileHeight = 24;
        return false;
    }
}
