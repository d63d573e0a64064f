package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules a battle rests on, on one real random encounter (map 9): damage, turn order, gadget refusals, level-up. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleRulesTest {
    private static Emulator emu;
    private static Object promo;
    private static Object game;
    private static BattleDriver fight;
    private static Object[] heroes;

    @BeforeClass
    public static void inABattle() throws Exception {
        emu = Emulator.start("app.game.STA", 320, 240);
        promo = emu.bootToMenu(-7);
        emu.newGame(promo);
        game = emu.game(promo);
        fight = new BattleDriver(emu, game);
        emu.vars()[7] = 53;
        emu.onGameThread(() -> emu.invoke(game, "warp", 9, 48, 240, (byte) 2));
        emu.waitFor(() -> emu.getInt(emu.world(promo), "mapId") == 9 && emu.getInt(game, "currentScene") == 2, 20000);
        emu.frames(20);
        fight.touchEnemy(promo);
        heroes = (Object[]) emu.get(emu.world(promo), "actors");
    }

    @Test(timeout = 60000)
    public void a_attackDamage() throws Exception {
        Object hero = fight.units()[0];
        Object enemy = fight.units()[4];
        int[] saved = {emu.getInt(hero, "strength"), emu.getInt(hero, "vitality"), emu.getInt(enemy, "strength"), emu.getInt(enemy, "vitality")};
        emu.set(hero, "strength", 40);
        emu.set(hero, "vitality", 30);
        emu.set(enemy, "strength", 40);
        emu.set(enemy, "vitality", 30);
        assertDamage(hero, enemy, 95, 105);                 // (STR / 2 - VIT / 3) * 10 +- 5
        assertDamage(enemy, hero, 47, 52);                  // a hero takes half
        emu.set(hero, "buffType", (byte) 0);                // attack buff: * 1.5
        assertDamage(hero, enemy, 142, 157);
        emu.set(hero, "buffType", (byte) 3);                // guard buff: half again
        assertDamage(enemy, hero, 23, 26);
        emu.set(hero, "buffType", (byte) -1);
        emu.set(hero, "strength", 2);                       // under 15: 15 +- 5
        assertDamage(hero, enemy, 10, 20);
        emu.set(hero, "strength", saved[0]);
        emu.set(hero, "vitality", saved[1]);
        emu.set(enemy, "strength", saved[2]);
        emu.set(enemy, "vitality", saved[3]);
    }

    @Test(timeout = 60000)
    public void b_turnsGoInSpeedOrder() throws Exception {
        int[] speed = {5, 30, 0, 20, 10, 25};
        StringBuilder expected = new StringBuilder();
        for (int s = 30; s >= 0; s--) {
            for (int i = 0; i < 6; i++) {
                if (fight.units()[i] != null && speed[i] == s) {
                    expected.append(i).append(' ');
                }
            }
        }
        for (int i = 0; i < 6; i++) {
            if (fight.units()[i] != null) {
                emu.set(fight.units()[i], "agility", speed[i]);
            }
        }
        Method sort = emu.type("app.game.BattleScene").getDeclaredMethod("sortByOrder");
        sort.setAccessible(true);
        sort.invoke(fight.battle());
        StringBuilder order = new StringBuilder();
        for (int i : (int[]) emu.get(fight.battle(), "order")) {
            if (i != -1) {
                order.append(i).append(' ');
            }
        }
        assertEquals(expected.toString(), order.toString());
    }

    @Test(timeout = 120000)
    public void c_gadgetOnHimselfAfterAimingAtTheThirdMonster() throws Exception {
        for (int i = 0; i < 2; i++) {
            emu.set(heroes[i], "mp", 100);
            emu.set(heroes[i], "hp", emu.invoke(heroes[i], "maxHp"));
        }
        fight.command(-3);                                  // Nobita: gadget 3 (attack buff) on himself
        emu.waitFor(() -> emu.getInt(game, "panelWidth") == 200, 10000);
        emu.key(-2);
        emu.key(-5);
        emu.waitFor(() -> fight.phase() == 3, 10000);
        emu.key(-5);
        fight.command(-3);                                  // Doraemon: gadget 10, no target to choose
        emu.waitFor(() -> emu.getInt(game, "panelWidth") == 200, 10000);
        ((int[][]) emu.get(fight.battle(), "commands"))[1][2] = 2; // as gadget 7 aimed at the third monster last turn leaves it
        emu.key(-2);
        emu.key(-5);
        emu.waitFor(() -> fight.phase() == 1, 10000);
        fight.waitMenu();                                   // party slot 2 is empty: the gadget still lands on Doraemon
        assertEquals(4, emu.getInt(heroes[1], "buffType"));
    }

    @Test(timeout = 120000)
    public void c_gadgetsRefusedThenOneUsed() throws Exception {
        emu.set(heroes[0], "level", 3);                     // gadget 5 (from level 3) is open, gadget 1 (from 9) is not
        emu.set(heroes[0], "agility", 40);                  // both heroes act before the monsters
        emu.set(heroes[1], "agility", 41);
        fight.command(-3);
        emu.waitFor(() -> emu.getInt(game, "panelWidth") == 200, 10000);
        emu.key(-4);
        assertRefused("Chưa mở khóa.");
        for (int i = 0; i < 4; i++) {
            emu.key(-4);
        }
        assertRefused("Không thể dùng bảo bối mạnh như vậy đâu!"); // gadget 5 against ballp monsters (18-20)
        emu.key(-4);
        emu.key(-4);
        assertEquals(0, emu.getInt(game, "skillCursor"));
        emu.set(heroes[0], "mp", 10);
        assertRefused("Không đủ SP.");                      // gadget 0 costs 15
        emu.set(heroes[0], "mp", 100);
        emu.key(-5);
        emu.waitFor(() -> fight.phase() == 2, 10000);             // gadget 0 hits one enemy
        int target = emu.getInt(fight.battle(), "selectedEnemy");
        emu.set(fight.units()[3 + target], "hp", 900);     // the hit must not end the battle that d_ levels up in
        int hp = emu.getInt(fight.units()[3 + target], "hp");
        emu.key(-5);
        fight.command(-3);                                        // Doraemon: gadget 10 on himself (tier 0, no damage)
        emu.waitFor(() -> emu.getInt(game, "panelWidth") == 200, 10000);
        emu.key(-2);
        emu.key(-5);
        emu.waitFor(() -> ((boolean[]) emu.get(fight.battle(), "showDamage"))[3 + target], 20000);
        emu.screenshot(new File("target/shots/battle_gadget.png"));
        int damage = ((int[]) emu.get(fight.battle(), "damage"))[3 + target];
        int intelligence = emu.getInt(heroes[0], "intelligence");
        assertTrue(damage + " from INT " + intelligence, damage >= intelligence * 30 / 15 - 5 && damage <= intelligence * 30 / 15 + 20);
        assertEquals(hp - damage, emu.getInt(fight.units()[3 + target], "hp"));
        assertEquals(85, emu.getInt(heroes[0], "mp"));
        assertEquals(4, emu.getInt(heroes[1], "buffType")); // the buff of gadget 10 (kind 4, 2 turns)
        fight.waitMenu();
    }

    @Test(timeout = 300000)
    public void d_levelUpGivesPointsAndAGadget() throws Exception {
        Object nobita = heroes[0];
        emu.set(nobita, "level", 1);
        emu.set(nobita, "exp", 35);                         // 10 to level 2, then 25 to level 3
        int str = emu.getInt(nobita, "strength");
        int points = emu.getInt(nobita, "statPoints");
        int gain = emu.getInt(fight.battle(), "expTotal") / 2;
        for (int i = 3; i < 6; i++) {
            if (fight.units()[i] != null) {
                emu.set(fight.units()[i], "hp", 1);
            }
        }
        emu.waitFor(() -> {
            if (fight.phase() == 0 && emu.getInt(fight.battle(), "slideStep") == 4 && (Boolean) emu.get(fight.battle(), "slideIn")
                    || fight.phase() == 2) {
                emu.key(-5);
            } else {
                emu.frames(2);
            }
            return fight.phase() == 8;
        }, 240000);
        StringBuilder messages = new StringBuilder();
        emu.waitFor(() -> {
            if (fight.dialog()) {
                emu.frames(8);
                messages.append(fight.message()).append('|');
                emu.key(-5);
                emu.waitFor(() -> !fight.dialog(), 5000);
            }
            return emu.getInt(game, "currentScene") == 2;
        }, 60000);
        assertTrue(messages.toString(), messages.toString().contains("【Nobita】"));
        assertTrue(messages.toString(), messages.toString().contains("Lên cấp, nhận 3 điểm dũng khí."));
        assertTrue(messages.toString(), messages.toString().endsWith("|Túi thần kỳ đã mở khóa bảo bối mới.|"));
        assertArrayEquals(new int[] {3, str + 2, points + 6, 35 + gain - 10 - 25, (Integer) emu.invoke(nobita, "maxHp")},
                new int[] {emu.getInt(nobita, "level"), emu.getInt(nobita, "strength"), emu.getInt(nobita, "statPoints"),
                        emu.getInt(nobita, "exp"), emu.getInt(nobita, "hp")});
    }

    @Test(timeout = 120000)
    public void e_itemGoneAttacksTheLoneMonster() throws Exception {
        Object world = emu.world(promo);
        fight.touchEnemy(promo, 18);                        // one monster: slot 4, slot 3 empty
        Object enemy = fight.units()[4];
        emu.set(enemy, "hp", 900);
        for (int i = 0; i < 2; i++) {
            emu.set(heroes[i], "hp", emu.invoke(heroes[i], "maxHp"));
        }
        emu.set(((java.util.Vector<?>) emu.get(world, "inventory")).elementAt(0), "count", 1); // the last of its stack
        for (int i = 0; i < 2; i++) {                       // both heroes pick it: the second falls back to an attack
            fight.command(-4);
            emu.waitFor(() -> emu.getInt(game, "panelWidth") == 200, 10000);
            emu.key(-5);
            emu.waitFor(() -> fight.phase() == 3, 10000);
            emu.key(-5);
        }
        emu.waitFor(() -> fight.phase() == 1, 10000);
        fight.waitMenu();
        assertTrue(emu.getInt(enemy, "hp") < 900);
    }

    private static void assertDamage(Object attacker, Object defender, int min, int max) throws Exception {
        Method calc = emu.type("app.game.BattleScene").getDeclaredMethod("calcDamage", attacker.getClass(), defender.getClass());
        calc.setAccessible(true);
        for (int i = 0; i < 40; i++) {
            int damage = (Integer) calc.invoke(null, attacker, defender);
            assertTrue(damage + " not in " + min + ".." + max, damage >= min && damage <= max);
        }
    }

    /** Fire on the gadget under the cursor: the refusal's message, then closed. */
    private static void assertRefused(String text) {
        emu.key(-5);
        emu.waitFor(fight::dialog, 5000);
        emu.frames(6);
        assertEquals(text, fight.message());
        assertEquals(6, fight.phase());
        emu.key(-5);
        emu.waitFor(() -> !fight.dialog(), 5000);
        emu.frames(2);
    }

}
