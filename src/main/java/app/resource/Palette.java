package app.resource;

public final class Palette {
    public int mode;
    public int[] from;
    public int[] to;

    public Palette(int[] from, int[] to) {
        this.mode = 1;
        this.from = from;
        this.to = to;
    }
}
