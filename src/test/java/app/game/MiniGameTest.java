package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The three mini-games as the story reaches them, their hit and life rules, the win and retry screens, the story
 * illustrations and the ending, on one emulator in story order. A small player (runner/falling/flyer) presses the
 * keys from what is on screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGameTest {
    private static Emulator emu;
    private static Object promo;
    private static Object game;

    @BeforeClass
    public static void boot() {
        emu = Emulator.start("app.game.STA", 320, 240);
        promo = emu.bootToMenu(-7);
        emu.newGame(promo);
        game = emu.game(promo);
    }

    /** Runner rules: fire or up jumps; a block or a thrown thing costs a life, not while jumping; lost -> retry. */
    @Test(timeout = 120000)
    public void a_runnerHitsCostLivesAndLosingRetries() throws Exception {
        emu.vars()[7] = 60;
        emu.invoke(game, "setScene", 8); // a night's rest at home (dialog 100): scripts 69 and 70 start mini-game 0
        emu.advanceUntil(() -> sub() == 2 && mini() && !scriptRunning(), promo, 60);
        assertEquals(0, gi("gameIndex"));
        assertEquals(4, gi("lives"));
        emu.screenshot(new File("target/shots/mg0-start.png"));

        emu.key(-1);
        emu.waitFor(() -> gi("runnerY") < 158, 3000);
        emu.waitFor(() -> gi("acceleration") == 0, 3000);
        emu.frames(2);
        clearRunner();
        block(176); // in front of the runner on the ground
        emu.frames(2);
        assertEquals(3, gi("lives"));
        assertEquals(-1, obstacles()[0][0]);

        emu.set(game, "projectileX", 193);
        emu.set(game, "projectileY", 174);
        emu.set(game, "projectileActive", true);
        emu.frames(2);
        assertEquals(2, gi("lives"));

        emu.key(116);
        emu.waitFor(() -> gi("runnerY") <= 140, 3000);
        clearRunner();
        block(176); // passes under the jump
        emu.frames(6);
        assertEquals(2, gi("lives"));

        emu.waitFor(() -> {
            if (sub() == 2 && gi("acceleration") == 0) {
                block(176);
            }
            emu.frames(2);
            return sub() == 12;
        }, 20000);
        assertEquals(-1, gi("lives"));
        emu.frames(30); // the banner slides in, then "Đánh lại"
        emu.screenshot(new File("target/shots/mg0-lost.png"));
        emu.key(-6);
        emu.waitFor(() -> sub() == 2 && gi("lives") == 4 && gi("gameTick") > 0, 10000);
        assertEquals(0, gi("gameIndex"));
    }

    /** Surviving the runner to tick 420 wins; the win screen goes on to story chapter 0, then home (script 55). */
    @Test(timeout = 150000)
    public void b_runnerWonLeadsToChapterZero() throws Exception {
        playRunner();
        assertEquals(11, sub());
        assertTrue(gi("lives") >= 0);
        winScreen("mg0-won");
        emu.waitFor(() -> sub() == 6, 5000);
        assertEquals(0, gi("illuChapter"));
        assertEquals(new TreeSet<>(Arrays.asList(0, 1, 2, 3)), readChapter("illu0", 0, 5));
        emu.advanceUntil(() -> emu.vars()[7] == 71 && !scriptRunning(), promo, 60);
        assertEquals(3, emu.getInt(emu.world(promo), "mapId"));
        assertFalse(mini());
    }

    /** Falling objects rules: left/right move, held moves faster; a hit on the player costs a life, on the shield a point. */
    @Test(timeout = 120000)
    public void c_fallingMovesAndHitsCostLivesOrShield() throws Exception {
        emu.invoke(game, "warp", 19, 160, 180, (byte) 0); // the tatami at vars[7] 71 (script 1): script 71 starts mini-game 1
        emu.advanceUntil(() -> sub() == 2 && mini() && !scriptRunning() && !frozen(), promo, 60);
        assertEquals(1, gi("gameIndex"));
        emu.screenshot(new File("target/shots/mg1-start.png"));

        clear(-1); // nothing falls for 30 frames
        emu.waitFor(() -> { emu.key(-3); return gi("playerX") == 0; }, 10000);
        emu.key(-4);
        assertEquals(16, gi("playerX"));
        emu.press(-4);
        List<Integer> xs = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            emu.frames(1);
            xs.add(gi("playerX"));
        }
        emu.release(-4);
        assertTrue("held: " + xs, xs.get(9) - xs.get(8) > 16 && xs.get(9) - xs.get(8) > xs.get(4) - xs.get(3));

        clear(-1);
        emu.waitFor(() -> gi("hitTimer") == 0 && gi("shieldHitTimer") == 0, 2000);
        int lives = gi("lives");
        int shield = gi("shieldHp");
        int shieldY = gi("shieldY");
        int px = gi("playerX");
        clear(-1);
        obstacles()[0] = new int[] {2, px + 13, 100}; // on the player
        emu.frames(2);
        assertEquals(lives - 1, gi("lives"));
        emu.frames(4);
        assertTrue(gi("shieldY") < shieldY); // the shield rises after a hit
        clear(-1);
        obstacles()[0] = new int[] {2, px + 53, 230}; // beside the player, over the shield
        emu.frames(2);
        assertEquals(shield - 1, gi("shieldHp"));
        assertEquals(lives - 1, gi("lives"));
    }

    /** Breaking the shield wins; the win screen sets vars[7] 74 and goes to map 20, whose script shows chapter 1. */
    @Test(timeout = 180000)
    public void d_fallingWonLeadsToChapterOne() throws Exception {
        playFalling();
        assertEquals(11, sub());
        assertTrue((Boolean) emu.get(game, "shieldBroken"));
        winScreen("mg1-won");
        emu.advanceUntil(() -> sub() == 6, promo, 40);
        assertEquals(74, emu.vars()[7]);
        assertEquals(20, emu.getInt(emu.world(promo), "mapId"));
        assertEquals(1, gi("illuChapter"));
        assertEquals(new TreeSet<>(Arrays.asList(4)), readChapter("illu1", 6, 7));
        emu.advanceUntil(() -> emu.vars()[7] == 130 && !scriptRunning(), promo, 60);
        assertEquals(3, emu.getInt(emu.world(promo), "mapId"));
        Object leader = emu.leader(promo);
        int y = emu.getInt(leader, "posY");
        emu.hold(-2, 10);
        assertTrue("home on a free cell", emu.getInt(leader, "posY") >= y + 24); // he walks, not stuck in a wall
    }

    /** Flyer rules: four lives; fire or up hops; a hit costs one life and a short grace; a hop clears an object. */
    @Test(timeout = 120000)
    public void e_flyerHopsAndHitsCostLives() throws Exception {
        emu.invoke(game, "warp", 17, 96, 144, (byte) 3); // the tatami (script 1): script 95 starts mini-game 2
        emu.advanceUntil(() -> sub() == 2 && mini() && !scriptRunning() && !frozen(), promo, 60);
        assertEquals(2, gi("gameIndex"));
        assertEquals(4, gi("lives"));
        emu.screenshot(new File("target/shots/mg2-start.png"));

        emu.waitFor(() -> gi("acceleration") == 0 && gi("hitTimer") == 0, 10000);
        clear(0);
        emu.key(-5);
        emu.waitFor(() -> gi("flyerY") <= -13, 3000);
        obstacles()[0] = new int[] {1, 196, 98}; // passes under the hop
        emu.frames(5);
        assertEquals(4, gi("lives"));
        emu.waitFor(() -> gi("acceleration") == 0, 3000);
        clear(0);
        obstacles()[0] = new int[] {1, 196, 98};
        emu.frames(1);
        emu.frames(3);
        assertEquals(3, gi("lives"));
        assertTrue(gi("hitTimer") > 0);
    }

    /** Surviving the flyer to tick 500 wins; the win screen warps to map 0, where script 96 goes on. */
    @Test(timeout = 150000)
    public void f_flyerWonLeadsToTheMine() throws Exception {
        playFlyer();
        assertEquals(11, sub());
        winScreen("mg2-won");
        emu.waitFor(() -> sub() == 2 && emu.getInt(emu.world(promo), "mapId") == 0 && scriptRunning(), 10000);
        assertEquals(131, emu.vars()[7]);
        assertFalse(mini());
        emu.screenshot(new File("target/shots/mg2-mine.png"));
    }

    /** Event 100 on map 0 (vars[7] 140): chapter 2 with its timing press, then "~Hết truyện~" and the main menu. */
    @Test(timeout = 150000)
    public void g_endingChapterTwoThenTheMainMenu() throws Exception {
        emu.vars()[7] = 140;
        emu.invoke(promo, "runScript", 100, false); // as MapScene does on the event cell
        emu.advanceUntil(() -> sub() == 6, promo, 40);
        assertEquals(2, gi("illuChapter"));
        emu.frames(12);
        emu.waitFor(() -> Math.abs(gi("markerX")) >= 50, 5000);
        emu.key(-5); // off centre
        assertFalse((Boolean) emu.get(game, "markerHit"));
        assertTrue((Boolean) emu.get(game, "missShown"));
        emu.screenshot(new File("target/shots/illu2-miss.png"));
        emu.waitFor(() -> Math.abs(gi("markerX")) <= 10, 5000);
        emu.press(-5);
        emu.release(-5);
        emu.frames(2);
        assertTrue((Boolean) emu.get(game, "markerHit"));
        emu.frames(30);
        emu.screenshot(new File("target/shots/illu2-hit.png"));
        emu.key(-5); // "Nhấn phím 5 để tiếp tục": the picture moves up and its caption scrolls in
        emu.waitFor(() -> gi("imageLift") == 67, 5000);
        emu.frames(30);
        emu.screenshot(new File("target/shots/illu2-caption.png"));
        assertEquals(new TreeSet<>(Arrays.asList(6, 7, 8)), readChapter("illu2", 8, 10));
        emu.waitFor(() -> sub() == 9, 5000);
        emu.frames(2);
        emu.screenshot(new File("target/shots/the-end.png"));
        emu.key(-5);
        emu.waitFor(() -> emu.scene() == 2, 5000);
        assertEquals(0, emu.vars()[7]);
        emu.frames(20);
        emu.screenshot(new File("target/shots/the-end-menu.png"));
    }

    // ---------------------------------------------------------------- players

    /** Jumps when a block or a thrown thing will reach the runner while it is up (frames of 70 ms, 7 px a frame). */
    private static void playRunner() {
        emu.waitFor(() -> {
            emu.frames(1);
            if (sub() != 2) {
                return true;
            }
            if (gi("acceleration") == 0 && gi("runnerAction") != 3) {
                boolean jump = false;
                for (int[] o : obstacles()) {
                    jump |= o[0] >= 0 && o[0] < 2 && o[1] >= 218 && o[1] <= 238;
                }
                int px = gi("projectileX");
                int from = (gi("gameTick") & 1) == 0 ? 129 : 121;
                jump |= (Boolean) emu.get(game, "projectileActive") && px >= from && px <= from + 16;
                if (jump) {
                    emu.press(-1);
                    emu.release(-1);
                }
            }
            return false;
        }, 120000);
    }

    /** Steps aside from what falls on the player, then under it once it is past, so the shield takes it. */
    private static void playFalling() {
        emu.waitFor(() -> {
            emu.frames(1);
            if (sub() != 2 || (Boolean) emu.get(game, "shieldBroken")) {
                return sub() != 2;
            }
            int[] sizes = (int[]) emu.get(game, "hitSizes");
            int px = gi("playerX");
            List<int[]> threats = new ArrayList<>();
            int[] target = null;
            for (int[] o : obstacles()) {
                if (o[0] < 0) {
                    continue;
                }
                int w = sizes[o[0] << 1];
                int h = sizes[(o[0] << 1) + 1];
                int d = Math.abs(o[1] + w / 2 - (px + 21));
                if (o[2] < 160 && o[2] + h > -14) {
                    threats.add(new int[] {o[1], w, o[2] + h});
                } else if (o[2] >= 160 && o[2] < 240 && d >= (w + 72) / 2 - 3 && (target == null || o[2] > target[2])) {
                    target = new int[] {o[1] + w / 2, 0, o[2]};
                }
            }
            int move = 0;
            if (!safe(threats, px)) {
                for (int k = 1; k < 20 && move == 0; k++) {
                    if (clear(threats, px, 16, k)) {
                        move = -4;
                    } else if (clear(threats, px, -16, k)) {
                        move = -3;
                    }
                }
            } else if (target != null) {
                int to = target[0] > px + 21 ? Math.min(278, px + 16) : Math.max(0, px - 16);
                move = safe(threats, to) ? (to > px ? -4 : -3) : 0;
            }
            if (move != 0) {
                emu.press(move);
                emu.release(move);
            }
            return false;
        }, 150000);
    }

    private static boolean safe(List<int[]> threats, int x) {
        return clearAt(threats, x, 999);
    }

    /** k steps of step px end clear of every threat, and pass no threat that reaches the player on the way. */
    private static boolean clear(List<int[]> threats, int x, int step, int k) {
        for (int j = 1; j <= k; j++) {
            int at = Math.max(0, Math.min(278, x + step * j));
            if (!clearAt(threats, at, j == k ? 999 : 76 - 6 * (j + 1))) {
                return false;
            }
        }
        return true;
    }

    /** No threat whose bottom is below reach (in the player's rows soon) overlaps a player at x. */
    private static boolean clearAt(List<int[]> threats, int x, int reach) {
        for (int[] t : threats) {
            if ((reach == 999 || t[2] > reach) && Math.abs(t[0] + t[1] / 2 - (x + 21)) < (t[1] + 42) / 2 + 3) {
                return false;
            }
        }
        return true;
    }

    /** Hops when an object on the lane is 116..164 px along (it then passes while the flyer is up). */
    private static void playFlyer() {
        emu.waitFor(() -> {
            emu.frames(1);
            if (sub() != 2) {
                return true;
            }
            if (gi("acceleration") == 0) {
                for (int[] o : obstacles()) {
                    if (o[0] != 0 && o[1] >= 116 && o[1] <= 164) {
                        emu.press(-5);
                        emu.release(-5);
                        break;
                    }
                }
            }
            return false;
        }, 120000);
    }

    // ---------------------------------------------------------------- helpers

    /** Waits for "Tiếp tục" on the win screen and presses fire. */
    private static void winScreen(String shot) throws Exception {
        emu.waitFor(() -> gi("victoryFrame") >= 52, 10000);
        emu.screenshot(new File("target/shots/" + shot + ".png"));
        emu.key(-5);
    }

    /** Reads a chapter to its end with fire; checks each caption is its story line; returns the pictures shown. */
    private static TreeSet<Integer> readChapter(String shot, int firstText, int lastText) throws Exception {
        TreeSet<Integer> images = new TreeSet<>();
        TreeSet<Integer> texts = new TreeSet<>();
        Object story = emu.get("app.game.GameData", "storyTexts");
        Object caption = emu.get(game, "descText");
        emu.waitFor(() -> gi("illuState") == 1, 5000);
        for (int n = 1; sub() == 6 && gi("illuState") == 1; n++) {
            images.add(gi("illuImageIndex"));
            emu.frames(4);
            if (n % 8 != 0 || sub() != 6 || gi("illuState") != 1) {
                continue;
            }
            int text = gi("illuTxtIndex");
            if (texts.add(text)) {
                String line = (String) emu.invoke(story, "getLine", text);
                String[] shown = (String[]) emu.get(caption, "lines");
                assertTrue(line, line.length() > 0 && line.startsWith(shown[0].trim().substring(0, 5)));
                emu.screenshot(new File("target/shots/" + shot + "-" + text + ".png"));
            }
            emu.key(-5);
        }
        assertEquals(firstText, (int) texts.first());
        assertEquals(lastText, (int) texts.last());
        assertEquals(lastText - firstText + 1, texts.size());
        return images;
    }

    private static void clearRunner() {
        clear(-1);
        emu.set(game, "projectileActive", false);
    }

    private static void block(int x) {
        obstacles()[0] = new int[] {1, x, 173};
    }

    /** Takes every object off the screen (free is the game's mark of an empty slot). */
    private static void clear(int free) {
        for (int[] o : obstacles()) {
            o[0] = free;
        }
    }

    private static int[][] obstacles() { return (int[][]) emu.get(game, "obstacles"); }

    private static int gi(String field) { return emu.getInt(game, field); }

    private static int sub() { return gi("currentScene"); }

    private static boolean mini() { return (Boolean) emu.get(game, "inMiniGame"); }

    private static boolean frozen() { return (Boolean) emu.get(game, "freeze"); }

    private static boolean scriptRunning() { return (Boolean) emu.get(promo, "scriptRunning"); }

}
