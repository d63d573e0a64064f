package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Random encounters on map 9 (Koya-Koya): a monster placed as the ENEMY script command does is walked into. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    private static Emulator emu;
    private static Object promo;
    private static Object game;
    private static BattleDriver fight;

    @BeforeClass
    public static void toTheWilderness() throws Exception {
        emu = Emulator.start("app.game.STA", 320, 240);
        promo = emu.bootToMenu(-7);
        emu.newGame(promo);
        game = emu.game(promo);
        fight = new BattleDriver(emu, game);
        emu.vars()[7] = 53;
        emu.onGameThread(() -> emu.invoke(game, "warp", 9, 48, 240, (byte) 2)); // as script 3 (east path of map 17) does
        emu.waitFor(() -> emu.getInt(emu.world(promo), "mapId") == 9 && emu.getInt(game, "currentScene") == 2, 20000);
        emu.frames(20);
    }

    @Test(timeout = 300000)
    public void a_battleWonByAttacking() throws Exception {
        Object world = emu.world(promo);
        int money = emu.getInt(world, "money");
        Object enemy = fight.touchEnemy(promo);
        int exp = emu.getInt(fight.battle(), "expTotal");
        int coins = emu.getInt(fight.battle(), "moneyTotal");
        fight.command(0);
        emu.key(-2); // down: the next living enemy
        int chosen = emu.getInt(fight.battle(), "selectedEnemy");
        assertTrue(emu.getInt(fight.units()[3 + chosen], "hp") > 0);
        emu.key(-5);
        assertEquals(chosen, ((int[][]) emu.get(fight.battle(), "commands"))[0][1]);
        fightUntil(8);
        emu.frames(12);
        emu.screenshot(new File("target/shots/battle_victory.png"));
        emu.waitFor(fight::dialog, 20000);
        assertEquals("Nhận EXP" + exp + "\nNhận tiền" + coins, fight.message());
        emu.waitFor(() -> {
            if (fight.dialog()) {
                emu.key(-5);
            }
            return emu.getInt(game, "currentScene") == 2;
        }, 30000);
        assertEquals(money + coins, emu.getInt(world, "money"));
        assertEquals(9, emu.getInt(world, "mapId"));
        assertFalse((Boolean) emu.get(enemy, "visible"));
    }

    @Test(timeout = 300000)
    public void b_fleeingFailsOrSucceeds() throws Exception {
        Object[] heroes = (Object[]) emu.get(emu.world(promo), "actors");
        for (int i = 0; i < 2; i++) {
            emu.set(heroes[i], "hp", emu.invoke(heroes[i], "maxHp")); // rested: failed tries cannot end in defeat
        }
        fight.touchEnemy(promo);
        for (int i = 0; i < 12 && emu.getInt(game, "currentScene") == 5; i++) {
            int[] hp = enemyHp();
            fight.command(-2);
            emu.waitFor(fight::dialog, 5000);
            String result = fight.message();
            if (result.equals("Bỏ chạy thất bại!")) {
                emu.waitFor(() -> fight.phase() == 1, 10000); // the enemies act, the party does not
                fight.waitMenu();
                assertEquals(hp[0] + "," + hp[1] + "," + hp[2], enemyHp()[0] + "," + enemyHp()[1] + "," + enemyHp()[2]);
            } else {
                assertEquals("Bỏ chạy thành công!", result);
                emu.screenshot(new File("target/shots/battle_fled.png"));
                emu.waitFor(() -> emu.getInt(game, "currentScene") == 2, 10000);
            }
        }
        assertEquals(2, emu.getInt(game, "currentScene"));
    }

    @Test(timeout = 300000)
    public void c_battleLostShowsGameOverThenTheMainMenu() throws Exception {
        Object[] heroes = (Object[]) emu.get(emu.world(promo), "actors");
        emu.set(heroes[0], "hp", 1);
        emu.set(heroes[1], "hp", 1);
        fight.touchEnemy(promo);
        fightUntil(9);
        emu.waitFor(() -> emu.getInt(fight.battle(), "defeatFade") >= 100, 10000);
        emu.frames(2);
        emu.screenshot(new File("target/shots/battle_defeat.png"));
        emu.key(-7);
        emu.waitFor(() -> emu.scene() == 2, 10000);
    }

    /** Every hero attacks the first enemy offered until the battle reaches the given phase (8 won, 9 lost). */
    private static void fightUntil(int end) {
        emu.waitFor(() -> {
            if (fight.phase() == 0 && emu.getInt(fight.battle(), "slideStep") == 4 && (Boolean) emu.get(fight.battle(), "slideIn")) {
                emu.key(-5);
            } else if (fight.phase() == 2) {
                emu.key(-5);
            } else {
                emu.frames(2);
            }
            return fight.phase() == end;
        }, 240000);
    }

    private static int[] enemyHp() {
        int[] hp = new int[3];
        for (int i = 0; i < 3; i++) {
            hp[i] = fight.units()[3 + i] == null ? 0 : emu.getInt(fight.units()[3 + i], "hp");
        }
        return hp;
    }

}
