package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Hiding the program (as an incoming call does) on the map pauses it; the left soft key resumes. */
public class PauseTest {
    @Test(timeout = 120000)
    public void hidingOnTheMapPausesAndTheLeftSoftKeyResumes() throws Exception {
        Emulator emu = Emulator.start("app.game.STA", 320, 240);
        Object promo = emu.bootToMenu(-6);
        emu.newGame(promo); // on the first map
        Object scene = emu.game(promo);
        emu.frames(5);
        assertTrue("map music plays", SilentMixer.playing());

        Object canvas = emu.hide();
        emu.waitFor(() -> !SilentMixer.playing(), 5000);
        emu.show(canvas);
        emu.frames(3);
        emu.key(-5); // only the left soft key resumes
        emu.screenshot(new File("target/shots/paused.png"));
        assertEquals(true, emu.get("app.display.GameCanvas", "paused"));
        assertTrue(!SilentMixer.playing());

        emu.key(-6);
        assertEquals(false, emu.get("app.display.GameCanvas", "paused"));
        emu.waitFor(SilentMixer::playing, 5000);
        emu.frames(3);
        emu.screenshot(new File("target/shots/resumed.png"));
        assertEquals(2, emu.getInt(scene, "currentScene"));
    }
}
