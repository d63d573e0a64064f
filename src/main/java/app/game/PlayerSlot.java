package app.game;

public final class PlayerSlot {
    public int x;
    public int y;
    public int type;
    public int variant;
    public int age;

    public final void setType(int t) {
        type = t;
        age = 0;
    }
}
