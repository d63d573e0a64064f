package app.game;

/** The battle on screen and its command diamond, as the battle tests read and drive it. */
final class BattleDriver {
    private final Emulator emu;
    private final Object game;

    BattleDriver(Emulator emu, Object game) {
        this.emu = emu;
        this.game = game;
    }

    Object battle() { return emu.get(game, "battle"); }

    Object[] units() { return (Object[]) emu.get(battle(), "units"); }

    int phase() { return emu.getInt(battle(), "phase"); }

    boolean dialog() { return (Boolean) emu.call("app.display.DialogManager", "isVisible"); }

    String message() {
        return (String) emu.get(emu.get("app.display.DialogManager", "textBox"), "joinedText");
    }

    /** Places a monster 40 px right of the leader, as script ENEMY does, with cards as its encounter if given, and walks into it; returns when the battle's menu is up. */
    Object touchEnemy(Object promo, int... cards) throws Exception {
        Object world = emu.world(promo);
        Object leader = emu.leader(promo);
        int x = emu.getInt(leader, "posX") + 40;
        int y = emu.getInt(leader, "posY");
        emu.onGameThread(() -> emu.invoke(world, "addLeveledActor", 18, x, y, (byte) 1, 0, 0, 0));
        Object enemy = ((Object[]) emu.get(world, "actors"))[34];
        if (cards.length > 0) {
            emu.set(enemy, "cardFrames", cards);
        }
        emu.hold(-4, 20);
        emu.waitFor(() -> emu.getInt(game, "currentScene") == 5, 20000);
        waitMenu();
        return enemy;
    }

    /** The command diamond fully open, its tutorial (first battle) and any message closed. */
    void waitMenu() {
        emu.waitFor(() -> {
            boolean tutorial = (Boolean) emu.get("app.game.MapScene", "active");
            if (dialog() || tutorial) {
                emu.key(-5);
                emu.frames(3);
            }
            return !tutorial && !dialog() && phase() == 0 && emu.getInt(battle(), "slideStep") == 4
                    && (Boolean) emu.get(battle(), "atLimit") && (Boolean) emu.get(battle(), "slideIn");
        }, 60000);
    }

    /** Chooses a command: 0 attack (centre), -1 shop, -2 flee, -3 gadget, -4 item. */
    void command(int arrow) {
        waitMenu();
        if (arrow != 0) {
            emu.key(arrow);
        }
        emu.key(-5);
        emu.waitFor(() -> phase() != 0, 10000);
    }
}
