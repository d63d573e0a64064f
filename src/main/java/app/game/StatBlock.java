package app.game;

public final class StatBlock {
    public int id;
    public int requiredLevel;
    public int tier;
    public int cost;
    public int duration;
    /**
     * Stays -1 for every id that is not given a kind; these are exactly the entries with a
     * positive duration.
     */
    public byte kind = -1;
    public int slots;
    public String name;
    public String description;
    public boolean hasEffect;


    /**
     * Ids outside 0 to 13 keep the defaults: zero numbers, kind -1 and no effect. They still read
     * their two text lines.
     */
    public StatBlock(int id) {
        this.id = id;
        name = GameData.gadgetTexts.getLine(id << 1);
        description = GameData.gadgetTexts.getLine((id << 1) + 1);
        switch (id) {
            case 0:
                requiredLevel = 1;
                tier = 1;
                cost = 15;
                duration = 30;
                break;
            // hasEffect is set for ids 1, 2, 5, 8, 9, 12 and 13; ids 0 and 7 have a duration but
            // no effect.
            case 1:
                requiredLevel = 9;
                tier = 1;
                cost = 25;
                duration = 60;
                hasEffect = true;
                break;
            case 2:
                requiredLevel = 15;
                tier = 2;
                cost = 45;
                duration = 75;
                hasEffect = true;
                break;
            // Ids 3, 4, 6, 10 and 11 are the kind entries, with kinds 0, 1, 2, 4 and 3 and slots
            // 3, 3, 2, 2 and 3.
            case 3:
                requiredLevel = 1;
                tier = 0;
                cost = 15;
                duration = 0;
                kind = 0;
                slots = 3;
                break;
            case 4:
                requiredLevel = 6;
                tier = 0;
                cost = 20;
                duration = 0;
                kind = 1;
                slots = 3;
                break;
            case 5:
                requiredLevel = 3;
                tier = 1;
                cost = 20;
                duration = 45;
                hasEffect = true;
                break;
            case 6:
                requiredLevel = 12;
                tier = 0;
                cost = 35;
                duration = 0;
                kind = 2;
                slots = 2;
                break;
            case 7:
                requiredLevel = 1;
                tier = 1;
                cost = 15;
                duration = 40;
                break;
            case 8:
                requiredLevel = 3;
                tier = 1;
                cost = 20;
                duration = 55;
                hasEffect = true;
                break;
            case 9:
                requiredLevel = 9;
                tier = 1;
                cost = 25;
                duration = 65;
                hasEffect = true;
                break;
            case 10:
                requiredLevel = 1;
                tier = 0;
                cost = 15;
                duration = 0;
                kind = 4;
                slots = 2;
                break;
            case 11:
                requiredLevel = 6;
                tier = 0;
                cost = 20;
                duration = 0;
                kind = 3;
                slots = 3;
                break;
            case 12:
                requiredLevel = 12;
                tier = 2;
                cost = 35;
                duration = 65;
                hasEffect = true;
                break;
            case 13:
                requiredLevel = 15;
                tier = 2;
                cost = 50;
                duration = 75;
                hasEffect = true;
                break;
        }
    }
}
