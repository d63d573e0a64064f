package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu (left soft key on the map): stat points, items, the mission hint, back to the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest {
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
    public void a_spendingAStatPoint() throws Exception {
        Object hero = emu.leader(promo);
        emu.invoke(hero, "levelUp"); // a won battle's level-up: three points
        int strength = emu.getInt(hero, "strength");
        key(-6, 8);
        assertEquals(7, emu.getInt(game, "currentScene"));
        assertEquals(0, emu.getInt(game, "menuTab"));
        key(-5, 1); // into the points
        key(-4, 1); // a point on STR
        key(-5, 8); // "Xác nhận cách cộng điểm hiện tại?"
        shot("menu-stats");
        key(-5, 8); // Có
        assertEquals(strength + 1, emu.getInt(hero, "strength"));
        assertEquals(2, emu.getInt(hero, "statPoints")); // the points left
        assertFalse((Boolean) emu.get(game, "statMode"));
    }

    @Test(timeout = 120000)
    public void b_pointsStayBetweenNoneAndThoseHeld() throws Exception {
        Object hero = emu.leader(promo);
        int strength = emu.getInt(hero, "strength");
        key(-5, 1);
        for (int i = 0; i < 3; i++) {
            key(-4, 1);
        }
        assertEquals(2, ((int[]) emu.get(game, "statGains"))[0]);
        assertEquals(0, emu.getInt(game, "statPoints"));
        for (int i = 0; i < 3; i++) {
            key(-3, 1);
        }
        assertEquals(0, ((int[]) emu.get(game, "statGains"))[0]);
        assertEquals(2, emu.getInt(game, "statPoints"));
        key(-4, 1);
        key(-7, 8); // "Bỏ cách cộng điểm hiện tại?"
        key(-5, 8); // Có: the point goes back
        assertEquals(strength, emu.getInt(hero, "strength"));
        assertEquals(2, emu.getInt(hero, "statPoints"));
        assertEquals(2, emu.getInt(game, "statPoints"));
        assertFalse((Boolean) emu.get(game, "statMode"));
    }

    @Test(timeout = 120000)
    public void c_usingAnItem() throws Exception {
        Object hero = emu.leader(promo);
        hero.getClass().getField("hp").setInt(hero, 10);
        key(-4, 2);
        shot("menu-gadgets");
        key(-4, 2);
        assertEquals(2, emu.getInt(game, "menuTab"));
        key(-2, 2); // the first slot: the ten "Bánh rán" (80 HP) a new game starts with
        key(-5, 8); // "Chọn nhân vật"
        key(-5, 3); // Nobita
        shot("menu-items");
        assertEquals(90, emu.getInt(hero, "hp"));
        assertEquals(9, emu.invoke(world, "countItem", 8));
        key(-5, 8);
    }

    @Test(timeout = 120000)
    public void d_aStackThatEmptiesLeavesTheBagAndOnlyUsableItemsAreUsed() throws Exception {
        Object doraemon = ((Object[]) emu.get(world, "actors"))[1];
        doraemon.getClass().getField("hp").setInt(doraemon, 10);
        emu.invoke(world, "addItem", 9, 1); // as a script's GIVE does
        emu.invoke(world, "addItem", 4, 2);
        key(-4, 2); // slot 1: the one "Bánh mì" (150 HP)
        key(-5, 8);
        key(-2, 1); // Doraemon
        key(-5, 3);
        assertEquals(Math.min(160, (Integer) emu.invoke(doraemon, "maxHp")), emu.getInt(doraemon, "hp"));
        Vector<?> bag = (Vector<?>) emu.get(world, "inventory");
        assertEquals(2, bag.size());
        assertEquals(4, emu.getInt(bag.elementAt(1), "id")); // the seeds moved up into slot 1
        key(-5, 8);
        key(-5, 3); // seeds are not for eating
        assertFalse((Boolean) emu.get("app.display.DialogManager", "visible"));
    }

    @Test(timeout = 120000)
    public void e_theMissionHint() throws Exception {
        key(-1, 1); // off the slots
        key(-4, 3);
        assertEquals(3, emu.getInt(game, "menuTab"));
        shot("menu-hint");
        Object hints = emu.get("app.game.GameData", "hintTexts");
        assertEquals(50, emu.vars()[7]);
        assertEquals(squeeze((String) emu.invoke(hints, "getLine", 5)), squeeze(text(emu.get(game, "descText"))));
        emu.vars()[7] = 60; // the next mission
        key(-3, 1);
        key(-4, 3);
        assertEquals(squeeze((String) emu.invoke(hints, "getLine", 6)), squeeze(text(emu.get(game, "descText"))));
        emu.vars()[7] = 50;
    }

    @Test(timeout = 120000)
    public void f_backToTheMainMenu() throws Exception {
        key(-4, 3);
        assertEquals(4, emu.getInt(game, "menuTab"));
        key(-1, 1); // the last entry
        key(-5, 8); // "Quay về menu chính?"
        shot("menu-system");
        key(-5, 1);
        emu.waitFor(() -> emu.scene() == 2, 10000);
        emu.frames(20);
        assertEquals(2, emu.scene()); // and not on to the exit screen
    }

    private static void key(int code, int frames) {
        emu.key(code);
        emu.frames(frames);
    }

    private static void shot(String name) throws Exception {
        emu.screenshot(new File("target/shots/" + name + ".png"));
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

    private static String squeeze(String s) {
        return s.replaceAll("[\\s\\\\]", "");
    }
}
