package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start and the main menu's jobs, on one emulator; each test starts and ends on the menu (exit last). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    private static Emulator emu;
    private static Object promo;

    @BeforeClass
    public static void boot() {
        emu = Emulator.start("app.game.STA", 320, 240);
        promo = emu.bootToMenu(-6);
    }

    @Test(timeout = 60000)
    public void a_startReachesTheMainMenuWithSoundOn() throws Exception {
        assertEquals(2, emu.scene());
        assertEquals(33, emu.getInt("app.display.GameCanvas", "volume"));
        emu.screenshot(new File("target/shots/menu.png"));
    }

    @Test(timeout = 60000)
    public void a2_loadingTheTextTablesAgainKeepsTheAngleTables() throws Exception {
        int[] tan = ((int[]) emu.get("app.display.GameCanvas", "tanTable")).clone();
        emu.onGameThread(() -> emu.type("app.game.GameData").getMethod("loadStage", int.class).invoke(null, 2));
        assertArrayEquals(tan, (int[]) emu.get("app.display.GameCanvas", "tanTable"));
    }

    @Test(timeout = 60000)
    public void b_volumeSettingSteps() {
        emu.menu(promo, 3);
        emu.waitFor(() -> emu.scene() == 8, 5000);
        emu.key(-4);
        assertEquals(66, emu.getInt("app.display.GameCanvas", "volume"));
        emu.key(-4);
        assertEquals(100, emu.getInt("app.display.GameCanvas", "volume"));
        emu.key(-3);
        assertEquals(67, emu.getInt("app.display.GameCanvas", "volume"));
        emu.key(-3);
        emu.key(-3);
        assertEquals(0, emu.getInt("app.display.GameCanvas", "volume"));
        emu.key(-7);
        emu.waitFor(() -> emu.scene() == 2, 5000);
    }

    @Test(timeout = 60000)
    public void c_helpPagesTurnAndScroll() {
        emu.menu(promo, 4);
        emu.waitFor(() -> emu.scene() == 3, 5000);
        Object page = emu.get("app.game.GameData", "helpPage1");
        assertTrue(emu.getInt(page, "lineCount") > 0);
        emu.press(-2);
        emu.frames(8);
        emu.release(-2);
        assertTrue(emu.getInt(page, "scrollTop") > 0);
        emu.key(-4);
        assertEquals(1, emu.getInt(promo, "helpTab"));
        emu.key(-3);
        emu.key(-3);
        assertEquals(3, emu.getInt(promo, "helpTab"));
        emu.key(-7);
        emu.waitFor(() -> emu.scene() == 2, 5000);
    }

    @Test(timeout = 60000)
    public void d_moreGamesOpensTheLinkAndComesBack() {
        emu.menu(promo, 2);
        emu.waitFor(() -> emu.scene() == 125, 5000);
        assertEquals("http://games.portal.example/go/more", emu.requests.get(0));
        emu.key(-5);
        emu.waitFor(() -> emu.scene() == 2, 5000);
    }

    @Test(timeout = 60000)
    public void e_exitAsksThenEndsTheProgram() {
        emu.menu(promo, 5);
        emu.waitFor(() -> (Boolean) emu.get("app.display.DialogManager", "visible"), 5000);
        emu.frames(8);
        emu.key(-6);
        emu.waitFor(() -> emu.scene() == 123, 5000);
        emu.key(-7);
        emu.waitFor(emu::destroyed, 10000);
    }
}
