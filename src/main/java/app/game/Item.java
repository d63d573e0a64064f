package app.game;

import javax.microedition.lcdui.Graphics;

public final class Item {
    public int id;
    /**
     * Exactly the ids that configure gives kind 0 and restore values.
     */
    public static final int[] primaryIds = {8, 9, 10, 11, 12};

    public static final int[] secondaryIds = {4, 5, 8, 9, 10};

    public byte kind;

    public int count = 1;

    public String name;
    public String description;

    public int hpRestore;
    public int spRestore;

    /**
     * Indexed by id − 8 together with spRestores and prices; for example, id 10 restores 300 HP
     * and 200 SP and costs 300.
     */
    private static int[] hpRestores = {80, 150, 300, 600, 800};

    private static int[] spRestores = {60, 100, 200, 400, 600};

    private static int[] prices = {150, 200, 300, 400, 800};

    public int price;

    public Item(int id) {
        this.id = id;
        configure(id);
    }

    public Item(int id, int count) {
        this.id = id;
        configure(id);
        this.count = count;
    }

    /**
     * Ids 4 to 7 get kind 1 and price 10. Any id outside 4 to 12 gets kind 2, price 0 and no
     * restore values.
     */
    private void configure(int id) {
        name = GameData.itemTexts.getLine(id << 1);
        description = GameData.itemTexts.getLine((id << 1) + 1);
        switch (id) {
            case 4:
            case 5:
            case 6:
            case 7:
                kind = 1;
                price = 10;
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                kind = 0;
                hpRestore = hpRestores[id - 8];
                spRestore = spRestores[id - 8];
                price = prices[id - 8];
                break;
            default:
                kind = 2;
                break;
        }
    }

    public final void draw(Graphics g, int x, int y, int anchor) {
        // Sprite frame is 52 plus the id, drawn centred on (x, y).
        GameData.uiSprite.getImageAt(52 + id);
        g.drawImage(GameData.uiSprite.image, x, y, 3);
    }
}
