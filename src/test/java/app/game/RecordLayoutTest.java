package app.game;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.IntBinaryOperator;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The 777-byte save record (types-jobs.md B.5): GameScene.saveGame writes each slot through
 * GameCanvas.writeRecordBits; each field starts at its offset, is little-endian in its size, and repeats
 * three slots apart (×12 items, ×10 variables, ×36 plots, ×3 heroes inside a slot).
 */
public class RecordLayoutTest {
    private static Emulator emu;
    private static byte[] record;

    /** Three games told apart by every value, saved in slots 0, 1 and 2 by the game's own saveGame. */
    @BeforeClass
    public static void saveThreeSlots() throws Exception {
        emu = Emulator.start("app.game.STA", 320, 240);
        Object promo = emu.bootToMenu(-7);
        Object game = emu.game(promo);
        emu.invoke(game, "start"); // the world a new game starts with, as "Phiêu lưu mới" makes it
        Object world = emu.world(promo);
        for (int s = 0; s < 3; s++) {
            emu.set("app.game.MapScene", "active", s == 1);
            emu.set("app.game.MapScene", "playerCount", s + 1);
            put(world, "mapId", 3 + 7 * s);
            put(world, "money", 0x12345678 + s);
            put(world, "harvestTotal", 0x123 + 0x100 * s);
            Vector<?> items = (Vector<?>) emu.get(world, "inventory");
            items.removeAllElements();
            for (int i = 0; i < 3 + s; i++) {
                emu.invoke(world, "addItem", item(s, i), 10 * s + i + 1);
            }
            int[] vars = emu.vars();
            for (int i = 0; i < 10; i++) {
                vars[i] = 1000 * s + 100 + i;
            }
            Object[] plots = (Object[]) emu.get(world, "farmSpots");
            for (int i = 0; i < 36; i++) {
                put(plots[i], "type", (i + s) % 5);
                put(plots[i], "age", 256 * s + i + 1);
                put(plots[i], "variant", 4 + (i + s) % 2);
            }
            emu.invoke(world, "setActiveIndex", s);
            Object[] heroes = (Object[]) emu.get(world, "actors");
            put(heroes[s], "posX", 300 + 256 * s);
            put(heroes[s], "posY", 200 + 256 * s);
            put(heroes[s], "dir", (byte) s);
            put(heroes[s], "raised", s == 2);
            for (int h = 0; h < 3; h++) {
                for (int k = 0; k < STATS.length; k++) {
                    put(heroes[h], STATS[k], stat(s, h, k));
                }
            }
            emu.invoke(game, "saveGame", s);
        }
        record = ((byte[]) emu.get("app.display.GameCanvas", "recordData")).clone();
    }

    private static final String[] STATS = {"level", "exp", "hp", "mp", "strength", "intelligence", "agility", "vitality", "statPoints"};

    private static int item(int s, int i) { return (4 * s + i) % 13; }

    private static int stat(int s, int h, int k) { return k == 0 ? 10 * s + h + 1 : 10000 * s + 1000 * k + 100 * h + 7; }

    @Test
    public void slotHeaderFields() {
        field("used", 12, 1, 1, (s, j) -> 1);
        field("tutorial flag (stored inverted)", 9, 1, 1, (s, j) -> s == 1 ? 0 : 1);
        field("party size", 15, 1, 1, (s, j) -> s + 1);
        field("map", 18, 1, 1, (s, j) -> 3 + 7 * s);
        field("coins", 21, 4, 1, (s, j) -> 0x12345678 + s);
        field("harvested", 33, 2, 1, (s, j) -> 0x123 + 0x100 * s);
    }

    @Test
    public void itemsTwelveASlotEmptyOnesMinusOne() {
        field("item id", 39, 1, 12, (s, j) -> j < 3 + s ? item(s, j) : 0xFF);
        field("item count", 75, 1, 12, (s, j) -> j < 3 + s ? 10 * s + j + 1 : 0xFF);
    }

    @Test
    public void tenScriptVariablesOfTwoBytes() {
        field("variable", 111, 2, 10, (s, j) -> 1000 * s + 100 + j);
    }

    @Test
    public void thirtySixFarmPlots() {
        field("plot state", 171, 1, 36, (s, j) -> (j + s) % 5);
        field("plot growth", 279, 2, 36, (s, j) -> 256 * s + j + 1);
        field("plot seed", 495, 1, 36, (s, j) -> 4 + (j + s) % 2);
    }

    @Test
    public void leaderAndPlace() {
        field("leader", 603, 1, 1, (s, j) -> s);
        field("x", 606, 2, 1, (s, j) -> 300 + 256 * s);
        field("y", 612, 2, 1, (s, j) -> 200 + 256 * s);
        field("direction", 618, 1, 1, (s, j) -> s);
        field("raised", 621, 1, 1, (s, j) -> s == 2 ? 1 : 0);
    }

    @Test
    public void threeHeroesStatsToByte776() {
        field("level", 624, 1, 3, (s, h) -> stat(s, h, 0));
        int[] offsets = {0, 633, 651, 669, 687, 705, 723, 741, 759}; // EXP, HP, SP, STR, INT, SPD, VIT, points
        for (int k = 1; k < STATS.length; k++) {
            final int stat = k;
            field(STATS[k], offsets[k], 2, 3, (s, h) -> stat(s, h, stat));
        }
        assertEquals(777, record.length);
    }

    /** Asserts field's bytes in all three slots: perSlot values of size bytes each, little-endian. */
    private static void field(String name, int offset, int size, int perSlot, IntBinaryOperator value) {
        for (int s = 0; s < 3; s++) {
            for (int j = 0; j < perSlot; j++) {
                int at = offset + (s * perSlot + j) * size;
                int got = 0;
                for (int b = 0; b < size; b++) {
                    got |= (record[at + b] & 0xFF) << (8 * b);
                }
                long mask = (1L << (8 * size)) - 1;
                assertEquals(name + " slot " + s + " #" + j + " at byte " + at, value.applyAsInt(s, j) & mask, got & mask);
            }
        }
    }

    private static void put(Object target, String name, Object value) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    f.set(target, value);
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no field " + name);
    }

}
