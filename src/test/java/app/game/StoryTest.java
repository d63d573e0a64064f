package app.game;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class StoryTest {
    @Test(timeout = 240000)
    public void newGameReachesTheFirstMapWithTheMissionRunning() throws Exception {
        Emulator emu = Emulator.start("app.game.STA", 320, 240);
        Object promo = emu.bootToMenu(-7);
        emu.newGame(promo);
        emu.screenshot(new File("target/shots/map3.png"));
        assertEquals(3, emu.getInt(emu.world(promo), "mapId"));
        assertEquals(50, emu.vars()[7]);
    }
}
