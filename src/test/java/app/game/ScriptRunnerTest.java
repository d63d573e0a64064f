package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The runner's own branches, on the game's runner and script bank: the person-talk script 106 is started
 * as MapScene starts it, with the variables it dispatches on set by the test (v1 map, v8 person).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptRunnerTest {
    private static Emulator emu;
    private static Object promo;

    @BeforeClass
    public static void boot() {
        emu = Emulator.start("app.game.STA", 320, 240);
        promo = emu.bootToMenu(-7);
        emu.newGame(promo);
    }

    @Test(timeout = 60000)
    public void a_jumpsNotTakenFallThroughToTheGotoAndTheEnd() throws Exception {
        start106(0, 0); // neither map 3 nor 17: both IFs fall through, GOTO other
        assertTrue((Boolean) emu.get(promo, "scriptRunning")); // paused on the page
        assertTrue(line().startsWith("Chào cháu"));
        emu.key(-5); // the page closes, the game resumes the script: END
        emu.waitFor(() -> !(Boolean) emu.get(promo, "scriptRunning"), 5000);
        assertFalse((Boolean) emu.get(runner(), "running"));
    }

    @Test(timeout = 60000)
    public void b_jumpTakenThenWaitUntilTheBoxClosesThenEnd() throws Exception {
        start106(3, 4); // map 3, mum: both IFs jump
        assertTrue(line().contains("đi chơi"));
        emu.key(-5); // resume: SET v2 0, ASK, WAIT -1
        emu.waitFor(() -> (Boolean) emu.get("app.display.DialogManager", "visible"), 5000);
        emu.frames(10);
        assertTrue(emu.getInt(runner(), "wait") < 0); // held by the open box
        assertTrue((Boolean) emu.get(promo, "scriptRunning"));
        assertFalse((Boolean) emu.get(emu.game(promo), "hasOverlay"));
        emu.waitFor(() -> (Boolean) emu.get("app.display.DialogManager", "finished"), 5000);
        emu.key(-6); // "Có": v2 = -1, the box closes, IF v2 == -1 jumps to SCENE 8 (rest), END
        emu.waitFor(() -> !(Boolean) emu.get(promo, "scriptRunning"), 5000);
        assertEquals(-1, emu.vars()[2]);
        emu.waitFor(() -> emu.getInt(emu.game(promo), "currentScene") == 8, 5000);
    }

    /** Starts script 106 on the game thread, as MapScene does when the leader bumps into a person. */
    private static void start106(int map, int person) throws Exception {
        CompletableFuture<Object> done = new CompletableFuture<>();
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            try {
                emu.vars()[1] = map;
                emu.vars()[8] = person;
                done.complete(emu.invoke(promo, "runScript", 106, true));
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        done.get(10, TimeUnit.SECONDS);
        emu.waitFor(() -> (Boolean) emu.get(emu.game(promo), "hasOverlay"), 5000);
        emu.frames(2);
    }

    private static Object runner() { return emu.get(promo, "scriptRunner"); }

    private static String line() throws Exception {
        return (String) emu.invoke(emu.get(promo, "textTable"), "getLine", emu.getInt(emu.game(promo), "textIndex"));
    }

}
