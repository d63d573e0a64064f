/*
 * Runs the canvas scenes that draw themselves: a shrinking-tile wipe (scene 1), a sound prompt
 * (scene 4), a loading screen with a tile animation and progress bar (scene 5), and a pause
 * screen. PromoCanvas.currentScene picks what render draws on each call. prepareLoad sets up scene
 * 5, and releaseAssets frees images according to PromoCanvas.previousScene. Loading advances in
 * steps: each even progress value starts a Loader thread, and odd values wait until stopLoading
 * marks the loader idle. runLoad forwards loadTarget to the host's loadStep, and the state it
 * shares with the loader is static.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.display.GameCanvas;
import app.display.Loader;
import app.resource.ImageBank;

public final class GameScreen {
    /**
     * Static so that the static runLoad can reach loadStep.
     */
    private static PromoCanvas host;
    /**
     * Image bank for scene 5, created by prepareLoad with 8 preloaded entries and a 5-slot cache,
     * and dropped by releaseAssets.
     */
    private static ImageBank loadBank = null;

    private Image soundIcon;

    /**
     * Animation counter; negative values are blank frames shown before anything is drawn.
     */
    private int frame = 0;
    /**
     * In scene 1 this is the wipe step; in scene 5, 0 runs the tile animation and any other value
     * draws the progress bar.
     */
    private int phase = 0;

    /**
     * Set to -1 by enterLoading and to -100 when progress completes; runLoad does nothing below
     * -1.
     */
    public static int loadState = 0;

    /**
     * Packed offsets for the four parts: the low 16 bits are added to x 98 and the high 16 bits to
     * y 42; bit i + 8 of the flags word picks A or B.
     */
    private int[] frameWordsA = {5898289, 2293861, 1835040, 4259920};

    private int[] frameWordsB = {5374004, 2424927, 2293796, 4259913};

    /**
     * Indexed by frame / 3 for frames 0 to 21: bits 0–3 show parts, bits 4–7 pick image 0 or 1,
     * bits 8–11 pick the position table, and two bits per part from bit 12 select a nibble of
     * mask.
     */
    private int[] flagsTable = {360449, 360451, 372755, 340019, 340023, 340031, 602367, 1048575};

    /**
     * Same packing as frameWordsA, used for images 2, 3 and 4 and for the blinking images 5 and 6
     * at index image − 2.
     */
    private int[] posTable = {3801145, 3932220, 5111869, 2752585, 2490440};

    /**
     * Four 4-bit palette scales, chosen for each part by two bits of its flags word.
     */
    private int mask = 12816;

    private static int loadTarget = 0;
    private static boolean idle = true;

    private static Loader loader;

    /**
     * -1 after prepareLoad and raised by 5 on each call that is not waiting, so it runs -1, 4, 9
     * and so on; scene 5 ends when it reaches 124.
     */
    private static int progress = 0;

    public GameScreen(PromoCanvas host) {
        GameScreen.host = host;
    }

    /**
     * Acts only for scene 5. frame -2 and phase 1 give two blank frames and then go straight to
     * the progress bar. A failed open leaves loadBank null.
     */
    public final void prepareLoad() {
        switch (PromoCanvas.currentScene) {
            case 5:
                frame = 0;
                phase = 1;
                try {
                    loadBank = new ImageBank("load", 8, 5);
                    loadBank.closeStream();
                } catch (Exception e) {
                }
                frame = -2;
                progress = -1;
                break;
        }
    }

    public final void render() {
        switch (PromoCanvas.currentScene) {
            // Wipe over an 11 by 9 grid of 32 by 30 cells. Each cell gets a black rectangle col +
            // row + 35 − phase wide and 2 less high, capped at the cell size, so tiles shrink from
            // the top-left as phase grows. Example: the last cell (10, 8) is 51 − phase high, so
            // at phase 52 nothing is drawn, flag stays 1 and the scene switches to 0.
            case 1:
                int flag = 1;
                GameCanvas.clearScreen(0xFFFFFF);
                GameCanvas.graphics.setColor(0);
                for (int col = 0; col < 11; col++) {
                    for (int row = 0; row < 9; row++) {
                        int sumA = col + row + 32 - phase + 3;
                        int sumB = col + row + 30 - phase + 3;
                        if (sumA >= 0 && sumB >= 0) {
                            if (sumA > 32) sumA = 32;
                            if (sumB > 30) sumB = 30;
                            // (32 − sumA) >> 1 centres the rectangle in its cell; for example,
                            // width 20 starts 6 pixels in.
                            GameCanvas.graphics.fillRect((col << 5) + (32 - sumA >> 1), row * 30 + (30 - sumB >> 1), sumA, sumB);
                            flag = 0;
                        }
                    }
                }
                phase++;
                if (flag != 0) {
                    PromoCanvas.setScene(0);
                }
                break;
            case 4:
                Graphics g = GameCanvas.graphics;
                GameCanvas.clearScreen(0);
                // Key -7 sets volume 0; keys -6, -5 and 103 set volume 33; both paths go to scene
                // 0. Any other key keeps the prompt shown.
                switch (GameCanvas.keyPressed) {
                    case -7:
                        GameCanvas.volume = 0;
                        PromoCanvas.setScene(0);
                        break;
                    case -6:
                    case -5:
                    case 103:
                        GameCanvas.volume = 33;
                        PromoCanvas.setScene(0);
                        break;
                }
                // Loaded once from entry 7 of a cacheless bank and kept until releaseAssets runs
                // for scene 4.
                if (soundIcon == null) {
                    try {
                        ImageBank icfile = new ImageBank("load", 8, 0);
                        icfile.closeStream();
                        soundIcon = icfile.getImageAt(7);
                        icfile.clearCache();
                        System.gc();
                    } catch (Exception e) {
                        new StringBuffer().append("err @ create sound pic : ").append(e.getMessage()).toString();
                    }
                }
                // Anchor 33 (HCENTER | BOTTOM) puts the icon just above the text, which is
                // anchored HCENTER | TOP (17) at y 125.
                g.drawImage(soundIcon, 160, 120, 33);
                g.setColor(0xFFFFFF);
                g.drawString("B\u1eadt \u00e2m thanh?", 160, 125, 17);
                PromoCanvas.drawLeftLabel("C\u00f3", 0xFFFFFF);
                PromoCanvas.drawRightLabel("Kh\u00f4ng", 0xFFFFFF);
                break;
            case 5:
                Graphics g_load = GameCanvas.graphics;
                if (this.frame < 0) {
                    GameCanvas.clearScreen(0);
                    ++this.frame;
                } else {
                    if (this.phase == 0) {
                        GameCanvas.clearScreen(0);
                        if (this.frame < 22) {
                            // each table word packs the visible parts, their image, position set and palette
                            for (int i = 0; i < 4; i++) {
                                // Example: frames 6 to 8 all read flagsTable[2]; part i is drawn
                                // when bit i is set.
                                if (((this.flagsTable[this.frame / 3] >> i) & 1) != 0) {
                                    // The two bits at 12 + 2i choose how far mask is shifted; for
                                    // example, value 2 shifts it right by 8, and the low nibble
                                    // becomes the palette scale.
                                    loadBank.getImage((this.flagsTable[this.frame / 3] >> i + 4) & 1, ((byte) ((this.mask >> (((this.flagsTable[this.frame / 3] >> 12 + (i << 1)) & 3) << 2)) & 0xF)));
                                    int j = ((this.flagsTable[this.frame / 3] >> i + 8) & 1) == 0 ? this.frameWordsA[i] : this.frameWordsB[i];
                                    g_load.drawImage(loadBank.image, 98 + (j & 65535), 42 + (j >> 16) & 65535, 3);
                                }
                            }
                        } else {
                            loadBank.getImageAt(2);
                            g_load.drawImage(loadBank.image, 98 + (this.posTable[0] & 65535), 42 + (this.posTable[0] >> 16 & 65535), 3);
                            // At exactly frame 22 the screen is cleared to white after image 2 is
                            // drawn, so that frame shows only white.
                            if (this.frame <= 22) {
                                GameCanvas.clearScreen(0xFFFFFF);
                            }
                            if (this.frame > 22) {
                                // Example: frame 23 gives 7, which is odd, so image 6 is shown;
                                // frames 24 to 26 give 8, so image 5 is shown.
                                int blinkIndex = this.frame / 3 % 2 == 0 ? 5 : 6;
                                loadBank.getImageAt(blinkIndex);
                                g_load.drawImage(loadBank.image, 98 + (this.posTable[blinkIndex - 2] & 65535), 42 + (this.posTable[blinkIndex - 2] >> 16 & 65535), 3);
                                loadBank.getImageAt(3);
                                g_load.drawImage(loadBank.image, 98 + (this.posTable[1] & 65535), 42 + (this.posTable[1] >> 16 & 65535), 3);
                                loadBank.getImageAt(4);
                                g_load.drawImage(loadBank.image, 98 + (this.posTable[2] & 65535), 42 + (this.posTable[2] >> 16 & 65535), 3);
                            }
                        }
                        ++this.frame;
                        // After frame 36 the animation ends and the next call draws the progress
                        // bar.
                        if (this.frame > 36) {
                            this.frame = 0;
                            this.phase = 1;
                        }
                    } else {
                        GameCanvas.graphics.setColor(598825);
                        GameCanvas.graphics.fillRect(110, 176, 100, 4);
                        GameCanvas.graphics.setColor(281460);
                        GameCanvas.graphics.drawRect(109, 175, 102, 6);
                        GameCanvas.graphics.setColor(3066306);
                        // The bar width in pixels equals the clamped percentage, so progress 124
                        // still draws 100 pixels and the starting -1 draws 1 pixel.
                        int percent = GameScreen.progress;
                        if (percent <= 0) {
                            percent = 1;
                        }
                        if (percent > 100) {
                            percent = 100;
                        }
                        GameCanvas.graphics.fillRect(110, 176, percent * 100 / 100, 5);

                        GameCanvas.graphics.setColor(1278093);
                        GameCanvas.graphics.fillRect(110, 179, percent * 100 / 100, 2);
                        // Each progress-bar frame advances loading by at most one step.
                        GameScreen.updateProgress();
                    }
                }
        }
    }

    /**
     * Keyed on PromoCanvas.previousScene, so it frees what the scene just left had loaded.
     */
    public final void releaseAssets() {
        switch (PromoCanvas.previousScene) {
            case 4:
                this.soundIcon = null;
                break;
            case 5:
                this.loadBank.clearCache();
                this.loadBank = null;
                System.gc();
                break;
        }
    }

    /**
     * Blacks out the full 320 by 240 area, then draws the pause text and the left label.
     */
    public static void drawPaused() {
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, 320, 240);
        GameCanvas.graphics.setColor(0xFFFFFF);
        GameCanvas.graphics.drawString("Game \u0111ang t\u1ea1m d\u1eebng...", 160, 111, 17);
        PromoCanvas.drawLeftLabel("Ch\u01a1i ti\u1ebfp", 0xFFFFFF);
    }

    /**
     * Synchronized with stopLoading and runLoad, so the target and the busy flag change together
     * before the new thread starts.
     */
    private static synchronized void startLoadingThread(int target) {
        loadTarget = target;
        idle = false;
        loader = new Loader();
        new Thread(loader).start();
    }

    /**
     * Marking the loader idle lets updateProgress move past the odd value it is waiting on.
     */
    public static synchronized void stopLoading() {
        idle = true;
        loadTarget = -1;
        loader = null;
    }

    /**
     * Below -1 means loading has finished (-100). Exceptions from a step are swallowed, so a
     * failing step does not stop progress.
     */
    public static final synchronized void runLoad() {
        if (loadState < -1) {
            return;
        }
        try {
            host.loadStep(loadTarget);
        } catch (Exception e) {
            new StringBuffer().append("loading err in loadByThread!!!").append(e.getMessage()).toString();
        }
    }

    /**
     * Trace: -1 is odd and idle starts true, so progress becomes 4. At 4 a load starts and
     * progress becomes 9. At 9 the call returns early until stopLoading sets idle.
     */
    private static void updateProgress() {
        try {
            if (progress % 2 == 0) {
                startLoadingThread(progress);
            } else {
                if (!idle) {
                    return;
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
        // First reached at 124. After that value's load starts, it returns to scene 0 and sets
        // loadState -100 so later runLoad calls do nothing.
        if (progress >= 120) {
            PromoCanvas.setScene(0);
            loadState = -100;
        }
        progress += 5;
    }

    /**
     * -1 is the lowest loadState that runLoad still acts on.
     */
    public static void enterLoading() {
        try {
            GameCanvas.clearScreen(0);
            PromoCanvas.setScene(5);
            loadState = -1;
        } catch (Exception e) {
            new StringBuffer().append("Loading Err @ ").append(loadState).toString();
        }
    }
}
