package app.game;

import javax.microedition.lcdui.Graphics;

public final class Item {
    public int id;
    public static final int[] primaryIds = {8, 9, 10, 11, 12};

    public static final int[] secondaryIds = {4, 5, 8, 9, 10};

    public byte kind;

    public int scale = 1;

    public String name;
    public String label;

    public int width;
    public int height;

    private static int[] sizeTableA = {80, 150, 300, 600, 800};

    private static int[] sizeTableB = {60, 100, 200, 400, 600};

    private static int[] sizeTableC = {150, 200, 300, 400, 800};

    public int delay;

    public Item(int id) {
        this.id = id;
        configure(id);
    }

    public Item(int id, int scale) {
        this.id = id;
        configure(id);
        this.scale = scale;
    }

    private void configure(int id) {
        name = GameData.iconSprite.getLine(id << 1);
        label = GameData.iconSprite.getLine((id << 1) + 1);
        switch (id) {
            case 4:
            case 5:
            case 6:
            case 7:
                kind = 1;
                delay = 10;
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                kind = 0;
                width = sizeTableA[id - 8];
                height = sizeTableB[id - 8];
                delay = sizeTableC[id - 8];
                break;
            default:
                kind = 2;
                break;
        }
    }

    public final void draw(Graphics g, int x, int y, int anchor) {
        GameData.uiSprite.getImageAt(52 + id);
        g.drawImage(GameData.uiSprite.image, x, y, 3);
    }
}
