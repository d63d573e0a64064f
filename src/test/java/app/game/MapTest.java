package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashSet;
import java.util.Set;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Walking a map of a new game and going through doors (in this order, on one emulator). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    private static Emulator emu;
    private static Object promo;

    @BeforeClass
    public static void boot() {
        emu = Emulator.start("app.game.STA", 320, 240);
        promo = emu.bootToMenu(-7);
        emu.newGame(promo);
    }

    @Test(timeout = 60000)
    public void a_arrowsWalkTheLeaderUntilAWallStopsHim() throws Exception {
        Object leader = emu.leader(promo);
        assertTrue(emu.getInt(leader, "posY") < 264);
        Set<Integer> frames = new HashSet<>();
        emu.press(-2);
        for (int i = 0; i < 30; i++) { // down, towards the low table (cells 3-4, rows 11-12)
            emu.frames(1);
            frames.add(emu.getInt(leader, "frame"));
        }
        emu.release(-2);
        emu.frames(2);
        assertEquals(264, emu.getInt(leader, "posY")); // stopped at the table's top edge
        assertTrue("walking frames " + frames, frames.size() >= 3);
        assertTrue(emu.getInt("game.map.MapView", "scrollY") > 0); // the view followed him down
        emu.hold(-3, 8); // left, past the table, facing left
        emu.screenshot(new File("target/shots/walk-left.png"));
        emu.hold(-3, 20);
        assertEquals(34, emu.getInt(leader, "posX")); // stopped by the wall of cells, col 0
    }

    @Test(timeout = 120000)
    public void b_doorTakesHimToAnotherMapAndBack() throws Exception {
        emu.vars()[7] = 52; // past the talks that meet him on maps 17 and 15
        emu.onGameThread(() -> emu.invoke(emu.game(promo), "warp", 17, 108, 100, (byte) 3)); // as a script's WARP
        enteredMap(17);
        emu.hold(-1, 10); // up into the door of Roppuru's house, script 2
        enteredMap(15);
        emu.screenshot(new File("target/shots/map15.png"));
        emu.hold(-2, 10); // down onto the way out, script 5
        enteredMap(17);
        Object leader = emu.leader(promo);
        assertEquals(108, emu.getInt(leader, "posX"));
        assertEquals(100, emu.getInt(leader, "posY"));
    }

    private static void enteredMap(int id) {
        emu.waitFor(() -> emu.getInt(emu.world(promo), "mapId") == id
                && emu.getInt(emu.game(promo), "currentScene") == 2, 30000);
        emu.frames(2);
    }

}
