package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game played on one emulator: the opening, the tutorial, a conversation, an event cell (in this order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    private static Emulator emu;
    private static Object promo;

    @BeforeClass
    public static void boot() {
        emu = Emulator.start("app.game.STA", 320, 240);
        promo = emu.bootToMenu(-7);
    }

    @Test(timeout = 240000)
    public void a_newGamePlaysTheOpeningAndStartsTheFirstMission() throws Exception {
        emu.menu(promo, 0);
        assertEquals(1, gameScene()); // the opening cut-scene
        assertEquals(105, scriptId());
        emu.advanceUntil(() -> gameScene() == 4, promo, 120); // pages of the opening, then the tutorial
        assertEquals(3, emu.getInt(emu.world(promo), "mapId"));
        assertEquals(52, scriptId()); // the first mission, started on map 3
        assertTrue((Boolean) emu.get(promo, "scriptRunning"));
    }

    @Test(timeout = 120000)
    public void b_tutorialAsksForTheFourArrowsAndEnds() throws Exception {
        emu.screenshot(new File("target/shots/tutorial.png"));
        emu.key(-1);
        emu.key(-3);
        emu.key(-2);
        emu.frames(3);
        assertEquals(4, gameScene());
        emu.key(-4);
        emu.waitFor(() -> gameScene() == 2, 5000);
        emu.advanceUntil(() -> !(Boolean) emu.get(promo, "scriptRunning"), promo, 20); // the pages after it
        assertEquals(50, emu.vars()[7]);
        emu.screenshot(new File("target/shots/map3.png"));
    }

    @Test(timeout = 180000)
    public void c_conversationsTakeTheBranchOfTheChoice() throws Exception {
        Object leader = emu.leader(promo);
        walk(-1, () -> emu.getInt(leader, "posY") <= 120, 20);
        walk(-4, () -> (Boolean) emu.get(promo, "scriptRunning"), 20); // bump into Doraemon
        emu.frames(2);
        assertTrue((Boolean) emu.get(emu.game(promo), "hasOverlay"));
        emu.screenshot(new File("target/shots/talk.png"));
        assertEquals(1, emu.getInt(emu.game(promo), "portraitIndex")); // Doraemon's portrait
        emu.key(-5);
        boxOpen(); // the menu
        emu.key(-2);
        emu.screenshot(new File("target/shots/talk-menu.png"));
        emu.key(-5);
        emu.waitFor(() -> (Boolean) emu.get(emu.game(promo), "hasOverlay"), 5000);
        emu.frames(2);
        assertEquals(1, emu.vars()[2]);
        assertTrue(line().contains("Túi thần kỳ")); // the branch of the second entry
        emu.key(-5);
        emu.waitFor(() -> !(Boolean) emu.get(promo, "scriptRunning"), 5000);

        walk(-3, () -> emu.getInt(leader, "posX") <= 62, 20);
        walk(-2, () -> (Boolean) emu.get(promo, "scriptRunning"), 20); // bump into mum
        emu.frames(2);
        assertEquals(3, emu.getInt(emu.game(promo), "portraitIndex"));
        emu.key(-5);
        boxOpen(); // Có / Không
        emu.screenshot(new File("target/shots/talk-ask.png"));
        emu.key(-7);
        emu.waitFor(() -> (Boolean) emu.get(emu.game(promo), "hasOverlay"), 5000);
        emu.frames(2);
        assertEquals(0, emu.vars()[2]);
        assertTrue(line().contains("cẩn thận")); // the "Không" branch
        emu.key(-5);
        emu.waitFor(() -> !(Boolean) emu.get(promo, "scriptRunning"), 5000);
    }

    @Test(timeout = 120000)
    public void d_tatamiCellRunsItsScript() throws Exception {
        Object leader = emu.leader(promo);
        walk(-1, () -> emu.getInt(leader, "posY") <= 92, 30);
        walk(-4, () -> emu.getInt(leader, "posX") >= 270 || (Boolean) emu.get(promo, "scriptRunning"), 60);
        emu.waitFor(() -> emu.getInt(emu.world(promo), "targetMapId") == 17, 5000); // script 1 warps
        emu.waitFor(() -> emu.getInt(emu.world(promo), "mapId") == 17 && gameScene() == 2, 30000);
        emu.screenshot(new File("target/shots/map17.png"));
    }

    private static int gameScene() { return emu.getInt(emu.game(promo), "currentScene"); }

    private static int scriptId() throws Exception { return (Integer) emu.invoke(emu.get(promo, "scriptRunner"), "getScriptId"); }

    /** The dialogue line on screen. */
    private static String line() throws Exception {
        return (String) emu.invoke(emu.get(promo, "textTable"), "getLine", emu.getInt(emu.game(promo), "textIndex"));
    }

    /** Waits until the dialog box has opened and takes keys. */
    private static void boxOpen() {
        emu.waitFor(() -> (Boolean) emu.get("app.display.DialogManager", "visible")
                && (Boolean) emu.get("app.display.DialogManager", "finished"), 5000);
    }

    /** Holds an arrow until the condition holds (at most maxFrames). */
    private static void walk(int key, BooleanSupplier until, int maxFrames) {
        emu.press(key);
        int end = emu.frameCount() + maxFrames;
        emu.waitFor(() -> until.getAsBoolean() || emu.frameCount() >= end, maxFrames * 300L + 5000);
        emu.release(key);
        emu.frames(2);
        assertTrue("walk " + key, until.getAsBoolean());
    }

}
