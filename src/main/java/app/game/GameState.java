package app.game;

public final class GameState {
    public static boolean useBuffer = true;
}
