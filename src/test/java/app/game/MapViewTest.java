package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The collision and scrolling rules of the game's map class, on the maps a new game loads (run on the game thread). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapViewTest {
    private static Emulator emu;
    private static Object promo;

    @BeforeClass
    public static void boot() {
        emu = Emulator.start("app.game.STA", 320, 240);
        promo = emu.bootToMenu(-7);
        emu.newGame(promo); // map 3, Nobita's house: 480 x 360, 24-px cells
    }

    @Test(timeout = 60000)
    public void a_isFreeAnswersFromTheAttributeGrid() throws Exception {
        Object view = emu.get(emu.world(promo), "tileMap");
        emu.onGameThread(() -> {
            assertTrue(isFree(view, 100, 160)); // floor
            assertFalse(isFree(view, 14 * 24 + 3, 8 * 24 + 20)); // the cupboard, cells 14-15 x 8-9
            assertEquals(0, emu.getInt(view, "left")); // the blocking part of the cell: all of it
            assertEquals(0, emu.getInt(view, "top"));
            assertEquals(24, emu.getInt(view, "tileWidth"));
            assertEquals(24, emu.getInt(view, "tileHeight"));
            assertFalse(isFree(view, 479, 100)); // the border wall, last column
            assertTrue(isFree(view, -1, 100)); // outside the grid on every side
            assertTrue(isFree(view, 480, 100));
            assertTrue(isFree(view, 100, 360));
            return null;
        });
    }

    @Test(timeout = 60000)
    public void b_viewFollowsAPointButStopsAtTheMapEdges() throws Exception {
        Object view = emu.get(emu.world(promo), "tileMap");
        emu.onGameThread(() -> {
            follow(view, 240, 180); // the middle: the point at the screen centre
            assertEquals(80, scroll("X"));
            assertEquals(60, scroll("Y"));
            follow(view, 0, 0);
            assertEquals(0, scroll("X"));
            assertEquals(0, scroll("Y"));
            follow(view, 480, 360);
            assertEquals(480 - 320, scroll("X"));
            assertEquals(360 - 240, scroll("Y"));
            return null;
        });
    }

    @Test(timeout = 60000)
    public void c_mapSmallerThanTheScreenIsCentred() throws Exception {
        emu.vars()[7] = 52; // no talk on arrival
        emu.onGameThread(() -> emu.invoke(emu.game(promo), "warp", 15, 160, 170, (byte) 0));
        emu.waitFor(() -> emu.getInt(emu.world(promo), "mapId") == 15
                && emu.getInt(emu.game(promo), "currentScene") == 2, 30000);
        emu.frames(5);
        emu.screenshot(new File("target/shots/map15-centred.png"));
        assertEquals(-(320 - 264) / 2, scroll("X")); // map 15: 264 x 216
        assertEquals(-(240 - 216) / 2, scroll("Y"));
    }

    private static boolean isFree(Object view, int x, int y) throws Exception {
        return (Boolean) emu.invoke(view, "isFree", x, y);
    }

    /** MapScene's per-frame call, repeated until the view has settled (it moves at most 10 px a call). */
    private static void follow(Object view, int x, int y) throws Exception {
        for (int i = 0; i < 40; i++) {
            emu.invoke(view, "update", x, y, true, true);
        }
    }

    private static int scroll(String axis) { return emu.getInt("game.map.MapView", "scroll" + axis); }

}
