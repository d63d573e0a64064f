package app.game;

public final class StoreConfig {
    public static final String storeName = "DoraemonRPG";
}
