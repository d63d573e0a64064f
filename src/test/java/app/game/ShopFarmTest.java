package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Resting at home, the shop and the farm on map 17, cooking on map 15, in the order a new game meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopFarmTest {
    private static final String DIALOG = "app.display.DialogManager";
    private static Emulator emu;
    private static Object promo;
    private static Object game;
    private static Object world;

    @BeforeClass
    public static void newGame() {
        emu = Emulator.start("app.game.STA", 320, 240);
        promo = emu.bootToMenu(-7);
        emu.newGame(promo);
        game = emu.game(promo);
        world = emu.world(promo);
    }

    @AfterClass
    public static void stop() {
        emu.stop();
    }

    @Test(timeout = 240000)
    public void a_resting() throws Exception {
        Object hero = emu.leader(promo);
        set(hero, "hp", 10);
        set(hero, "mp", 0);
        walk(-4, () -> dialogShown() || x() > 230); // into the corner of Nobita's room
        emu.frames(8);
        assertEquals("Nghỉ một chút không?", text(emu.get(DIALOG, "textBox")));
        shot("rest-ask");
        key(-5, 1); // Có
        emu.waitFor(() -> scene() == 8, 5000);
        emu.frames(14);
        shot("rest-night");
        emu.waitFor(() -> scene() == 2, 20000);
        assertEquals(3, emu.getInt(world, "mapId"));
        assertEquals(emu.invoke(hero, "maxHp"), emu.getInt(hero, "hp"));
        assertEquals(emu.invoke(hero, "maxMp"), emu.getInt(hero, "mp"));
    }

    @Test(timeout = 240000)
    public void b_buying() throws Exception {
        emu.invoke(game, "warp", 17, 96, 144, (byte) 3); // the tatami's script: Roppuru gives 3 + 3 seeds
        emu.advanceUntil(() -> emu.getInt(world, "mapId") == 17 && scene() == 2
                && !(Boolean) emu.get(promo, "scriptRunning") && emu.vars()[7] == 51, promo, 120);
        walk(-4, () -> x() >= 240);
        walk(-2, () -> y() >= 160);
        tap(-2, () -> scene() == 10); // the seller
        emu.frames(8);
        assertEquals(100, emu.getInt(world, "money"));
        key(-5, 8); // wheat seed, 10 xu: how many?
        assertEquals(10, emu.getInt(DIALOG, "maxValue"));
        key(-4, 1);
        shot("shop-number");
        key(-5, 3);
        assertEquals("Mua thành công!", text(emu.get(DIALOG, "textBox")));
        assertEquals(80, emu.getInt(world, "money"));
        assertEquals(5, emu.invoke(world, "countItem", 4));
        key(-5, 8);
    }

    @Test(timeout = 120000)
    public void c_refusedForTooFewCoins() throws Exception {
        for (int i = 0; i < 4; i++) {
            key(-4, 1); // "Cơm nắm", 300 xu
        }
        key(-5, 8);
        shot("shop-refused");
        assertEquals("Không đủ xu.", text(emu.get(DIALOG, "textBox")));
        assertEquals(0, emu.getInt(DIALOG, "state")); // a message, no number to choose
        assertEquals(80, emu.getInt(world, "money"));
        key(-5, 8);
        key(-7, 1);
        emu.waitFor(() -> scene() == 2, 5000);
    }

    @Test(timeout = 240000)
    public void d_sowingAndHarvesting() throws Exception {
        walk(-3, () -> x() <= 200);
        walk(-2, () -> y() >= 300);
        walk(-4, () -> x() >= 350); // onto the field: Doraemon takes over
        emu.frames(10);
        assertEquals(1, emu.invoke(world, "getActiveIndex"));
        Object plot = plot();
        assertEquals(4, emu.getInt(plot, "variant")); // a wheat plot, ripe at the start
        key(-5, 3);
        assertEquals(1, emu.invoke(world, "countItem", 6));
        assertEquals(0, emu.getInt(plot, "type"));
        key(-5, 8);
        key(-5, 3); // till
        assertEquals(1, emu.getInt(plot, "type"));
        key(-5, 8); // "Chọn hạt giống"
        shot("farm-seeds");
        key(-5, 8); // wheat
        assertEquals(2, emu.getInt(plot, "type"));
        assertEquals(4, emu.getInt(plot, "variant"));
        assertEquals(4, emu.invoke(world, "countItem", 4));
        set(plot, "age", 857); // a minute of play later
        emu.frames(2);
        assertEquals(3, emu.getInt(plot, "type")); // sprouted
        set(plot, "age", 857);
        emu.frames(2);
        assertEquals(4, emu.getInt(plot, "type")); // ripe
        key(-5, 3);
        assertEquals(2, emu.invoke(world, "countItem", 6));
        key(-5, 8);
    }

    @Test(timeout = 120000)
    public void e_cropsGrowOnlySownAndOutsideTheMenuAndNeedSeeds() throws Exception {
        Object[] plots = (Object[]) emu.get(world, "farmSpots");
        emu.invoke(plots[33], "setType", 2);
        emu.invoke(plots[34], "setType", 1);
        emu.invoke(plots[35], "setType", 4);
        emu.frames(10);
        assertTrue(emu.getInt(plots[33], "age") >= 5);
        assertEquals(0, emu.getInt(plots[34], "age"));
        assertEquals(0, emu.getInt(plots[35], "age"));
        shot("farm-stages");
        key(-6, 8);
        int age = emu.getInt(plots[33], "age");
        emu.frames(10);
        assertEquals(age, emu.getInt(plots[33], "age")); // the pause menu stops the clock
        key(-7, 8);
        emu.waitFor(() -> scene() == 2, 5000);

        Object plot = plot();
        key(-5, 8); // the plot harvested in d: till it again
        emu.invoke(world, "removeItem", 5, 3); // no red-bean seeds left
        key(-5, 8);
        key(-2, 1); // red bean
        key(-5, 8);
        assertEquals("Không đủ hạt giống!", text(emu.get(DIALOG, "textBox")));
        assertEquals(1, emu.getInt(plot, "type"));
        key(-5, 8);
    }

    @Test(timeout = 240000)
    public void f_cooking() throws Exception {
        walk(-2, () -> y() >= 380); // a red-bean row, ripe at the start
        assertEquals(5, emu.getInt(plot(), "variant"));
        key(-5, 3);
        assertEquals(1, emu.invoke(world, "countItem", 7));
        key(-5, 8);
        walk(-1, () -> y() <= 260);
        walk(-3, () -> x() <= 108);
        walk(-1, () -> scene() == 0); // the door of Roppuru's house
        emu.advanceUntil(() -> emu.getInt(world, "mapId") == 15 && scene() == 2
                && !(Boolean) emu.get(promo, "scriptRunning") && emu.vars()[7] == 52, promo, 120);
        walk(-1, () -> y() <= 110);
        walk(-3, () -> x() <= 110);
        tap(-3, ShopFarmTest::dialogShown); // the cook
        emu.frames(8);
        shot("cook");
        key(-5, 3); // Có: one dish from two wheat and one red bean
        assertEquals(1, emu.invoke(world, "countItem", 6));
        assertEquals(0, emu.invoke(world, "countItem", 7));
        assertEquals(11, emu.invoke(world, "countItem", 8)); // "Bánh rán", after ten at the start
        assertEquals(1, emu.getInt(world, "harvestTotal"));
        key(-5, 8);
    }

    @Test(timeout = 120000)
    public void g_cookingNeedsBothCropsAndServesByTheTotalCooked() throws Exception {
        tap(-3, ShopFarmTest::dialogShown);
        emu.frames(8);
        assertEquals("Không đủ nguyên liệu.", text(emu.get(DIALOG, "textBox")));
        key(-5, 8);
        set(world, "harvestTotal", 20);
        emu.invoke(world, "addItem", 7, 1);
        tap(-3, ShopFarmTest::dialogShown);
        emu.frames(8);
        key(-5, 3);
        assertEquals(1, emu.invoke(world, "countItem", 9)); // "Bánh mì" from the twentieth dish on
    }

    private static int scene() {
        return emu.getInt(game, "currentScene");
    }

    private static int x() {
        return emu.getInt(emu.leader(promo), "posX");
    }

    private static int y() {
        return emu.getInt(emu.leader(promo), "posY");
    }

    private static boolean dialogShown() {
        return (Boolean) emu.get(DIALOG, "visible");
    }

    /** The farm plot under the leader. */
    private static Object plot() {
        int i = ((y() - 288) / 24) * 6 + (x() - 336) / 24;
        return ((Object[]) emu.get(world, "farmSpots"))[i];
    }

    /** Holds an arrow until done. */
    private static void walk(int code, BooleanSupplier done) {
        emu.press(code);
        try {
            emu.waitFor(done, 20000);
        } finally {
            emu.release(code);
            emu.frames(2);
        }
    }

    /** Steps with short presses until done: a person met mid-step stops the walk. */
    private static void tap(int code, BooleanSupplier done) {
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            emu.key(code);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void key(int code, int frames) {
        emu.key(code);
        emu.frames(frames);
    }

    private static void shot(String name) throws Exception {
        emu.screenshot(new File("target/shots/" + name + ".png"));
    }

    private static void set(Object target, String name, int value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(target, value);
    }

    /** The lines a ScrollText holds, joined. */
    private static String text(Object scrollText) throws Exception {
        Field f = scrollText.getClass().getDeclaredField("lines");
        f.setAccessible(true);
        String[] lines = (String[]) f.get(scrollText);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < emu.getInt(scrollText, "lineCount"); i++) {
            b.append(lines[i]);
        }
        return b.toString();
    }
}
