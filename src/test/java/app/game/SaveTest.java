package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Save, load and continue with MicroEmulator's file record store. A first program run (its own JVM, main below)
 * saves in slot 2 from the pause menu, twice (the second overwrites after asking), and exits; this JVM is the
 * program started again on the same store.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    private static Emulator emu;
    private static Object promo;
    private static String saved;

    @BeforeClass
    public static void saveInAFirstRunThenRestart() throws Exception {
        File home = Files.createTempDirectory("rms").toFile();
        Process run = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                SaveTest.class.getName(), home.getPath()).redirectErrorStream(true).start();
        List<String> out = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(run.getInputStream(), "UTF-8"))) {
            for (String line; (line = r.readLine()) != null;) {
                out.add(line);
                if (line.startsWith("SAVED ")) {
                    saved = line.substring(6);
                }
            }
        }
        assertEquals("first run: " + out, 0, run.waitFor());
        assertTrue("the store is a file", new File(home, ".microemulator/suite-null/DoraemonRPG.rs").isFile());
        emu = Emulator.start("app.game.STA", 320, 240, "microemu.rms=file", "user.home=" + home);
        promo = emu.bootToMenu(-7);
    }

    /** The first run: a new game, on to the farm, walk, some progress, save in slot 2; walk on and save again over it. */
    public static void main(String[] args) throws Exception {
        Emulator emu = Emulator.start("app.game.STA", 320, 240, "microemu.rms=file", "user.home=" + args[0]);
        Object promo = emu.bootToMenu(-7);
        emu.newGame(promo);
        Object world = emu.world(promo);
        emu.invoke(emu.game(promo), "warp", 17, 96, 144, (byte) 3); // the tatami: the farm, whose plots are painted
        emu.advanceUntil(() -> emu.getInt(world, "mapId") == 17 && emu.getInt(emu.game(promo), "currentScene") == 2
                && !(Boolean) emu.get(promo, "scriptRunning") && emu.vars()[7] == 51, promo, 120);
        emu.hold(-2, 6);
        emu.set("app.game.MapScene", "playerCount", 3); // Roppuru has joined
        emu.set("app.game.MapScene", "active", false); // the battle tutorial was seen
        put(world, "money", 123456);
        put(world, "harvestTotal", 345);
        emu.invoke(world, "addItem", 4, 7);
        emu.invoke(world, "addItem", 10, 2);
        int[] vars = emu.vars();
        vars[0] = 11;
        vars[2] = 222;
        Object[] plots = (Object[]) emu.get(world, "farmSpots");
        for (int i = 0; i < 36; i += 5) {
            put(plots[i], "type", i % 2); // 2 and 3 grow by the frame
            put(plots[i], "age", 300 + i);
            put(plots[i], "variant", 4 + i % 2);
        }
        Object[] heroes = (Object[]) emu.get(world, "actors");
        for (int i = 0; i < 3; i++) {
            int k = 10 * (i + 1);
            for (String f : new String[] {"level", "exp", "hp", "mp", "strength", "intelligence", "agility", "vitality", "statPoints"}) {
                put(heroes[i], f, ++k);
            }
        }
        saveFromPauseMenu(emu, promo, false);
        emu.hold(-4, 6);
        saveFromPauseMenu(emu, promo, true);
        System.out.println("SAVED " + state(emu, promo));
        emu.stop();
        System.exit(0);
    }

    @Test(timeout = 120000)
    public void a_anEmptySlotIsRefused() throws Exception {
        emu.menu(promo, 1);
        emu.waitFor(() -> emu.scene() == 9, 5000);
        emu.frames(5);
        emu.key(-5); // slot 0 was never saved
        emu.frames(10);
        emu.screenshot(new File("target/shots/save-empty.png"));
        assertTrue((Boolean) emu.get("app.display.DialogManager", "visible"));
        assertEquals("Kh\u00f4ng c\u00f3 file l\u01b0u!", text(emu));
        emu.key(-5);
        emu.frames(10);
        assertEquals(9, emu.scene());
        emu.key(-7);
        emu.waitFor(() -> emu.scene() == 2, 5000);
    }

    @Test(timeout = 180000)
    public void b_continueSlot2AfterARestartGivesTheSavedGame() throws Exception {
        emu.menu(promo, 1);
        emu.waitFor(() -> emu.scene() == 9, 5000);
        emu.key(-2);
        emu.key(-2);
        emu.frames(3);
        emu.screenshot(new File("target/shots/continue-slots.png"));
        emu.key(-5);
        emu.frames(10);
        assertEquals("T\u1ea3i file l\u01b0u hi\u1ec7n t\u1ea1i?", text(emu));
        emu.key(-6);
        onMap();
        emu.screenshot(new File("target/shots/continued.png"));
        assertEquals(saved, state(emu, promo));
    }

    @Test(timeout = 180000)
    public void c_loadFromThePauseMenu() throws Exception {
        emu.hold(-1, 8);
        put(emu.world(promo), "money", 5);
        assertTrue(!saved.equals(state(emu, promo)));
        systemTab(emu, promo);
        emu.key(-2); // "load"
        emu.key(-5);
        emu.frames(5);
        emu.key(-5); // slot 2, still chosen
        emu.frames(10);
        assertEquals("T\u1ea3i file l\u01b0u hi\u1ec7n t\u1ea1i?", text(emu));
        emu.key(-6);
        onMap();
        assertEquals(saved, state(emu, promo));
    }

    /** Opens the pause menu's system tab, "save", slot 2; answers the overwrite question; waits for "Đã lưu!". */
    private static void saveFromPauseMenu(Emulator emu, Object promo, boolean overwrite) throws Exception {
        systemTab(emu, promo);
        emu.key(-5);
        emu.frames(5);
        if (emu.getInt(emu.game(promo), "saveSlot") == 0) {
            emu.key(-2);
            emu.key(-2);
        }
        emu.key(-5);
        emu.frames(10);
        if (overwrite) {
            assertEquals("Ghi \u0111\u00e8 file l\u01b0u c\u0169?", text(emu));
            emu.screenshot(new File("target/shots/save-overwrite.png"));
            emu.key(-6);
            emu.frames(10);
        }
        assertEquals("\u0110\u00e3 l\u01b0u!", text(emu));
        emu.screenshot(new File("target/shots/saved.png"));
        emu.key(-5);
        emu.frames(10);
        emu.key(-7); // leave the slots
        emu.frames(3);
        emu.key(-7); // close the menu
        emu.waitFor(() -> emu.getInt(emu.game(promo), "currentScene") == 2, 10000);
        emu.frames(5);
    }

    /** The pause menu (left soft key on the map), then its system tab. */
    private static void systemTab(Emulator emu, Object promo) {
        emu.key(-6);
        emu.waitFor(() -> emu.getInt(emu.game(promo), "currentScene") == 7, 5000);
        emu.frames(5);
        emu.key(-3);
        emu.frames(3);
    }

    private static void onMap() {
        emu.waitFor(() -> emu.scene() == 6 && emu.getInt(emu.game(promo), "currentScene") == 2
                && emu.getInt(emu.game(promo), "fadeState") == 0, 60000);
        emu.waitFor(() -> !(Boolean) emu.get("app.display.DialogManager", "visible")
                && !(Boolean) emu.get(promo, "scriptRunning"), 30000); // the mission hint closes by itself
    }

    /** The text of the dialog box on screen. */
    private static String text(Emulator emu) {
        return String.valueOf(emu.get(emu.get("app.display.DialogManager", "textBox"), "joinedText"));
    }

    /** Everything a save holds, as one line. */
    private static String state(Emulator emu, Object promo) {
        Object world = emu.world(promo);
        Object[] actors = (Object[]) emu.get(world, "actors");
        Object leader = emu.leader(promo);
        StringBuilder s = new StringBuilder();
        s.append("map ").append(emu.getInt(world, "mapId")).append(" leader ").append(emu.getInt(world, "activeIndex"))
                .append(" at ").append(emu.getInt(leader, "posX")).append(',').append(emu.getInt(leader, "posY"))
                .append(" dir ").append(emu.getInt(leader, "dir")).append(" raised ").append(emu.get(leader, "raised"))
                .append(" party ").append(emu.getInt("app.game.MapScene", "playerCount"))
                .append(" tutorial ").append(emu.get("app.game.MapScene", "active"))
                .append(" coins ").append(emu.getInt(world, "money")).append(" harvested ")
                .append(emu.getInt(world, "harvestTotal")).append(" items");
        for (Object item : (Vector<?>) emu.get(world, "inventory")) {
            s.append(' ').append(emu.getInt(item, "id")).append('x').append(emu.getInt(item, "count"));
        }
        s.append(" vars");
        for (int i : new int[] {0, 1, 2, 7, 8}) { // 3-6 and 9 are scratch that entering the map rewrites
            s.append(' ').append(emu.vars()[i]);
        }
        s.append(" plots");
        for (Object p : (Object[]) emu.get(world, "farmSpots")) {
            s.append(' ').append(emu.getInt(p, "type")).append('/').append(emu.getInt(p, "age")).append('/')
                    .append(emu.getInt(p, "variant"));
        }
        for (int i = 0; i < 3; i++) {
            s.append(" hero");
            for (String f : new String[] {"level", "exp", "hp", "mp", "strength", "intelligence", "agility", "vitality", "statPoints"}) {
                s.append(' ').append(f).append(' ').append(emu.getInt(actors[i], f));
            }
        }
        return s.toString();
    }

    private static void put(Object target, String name, int value) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    f.setInt(target, value);
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no field " + name);
    }

}
