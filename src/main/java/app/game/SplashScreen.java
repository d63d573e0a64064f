/*
 * Shows a full-screen startup sequence on its own thread. The sequence is a game logo for two
 * seconds, then a sound on/off question, then a frame-by-frame logo animation driven by
 * frameTable, and finally a blank screen. The constructor loads the images and sound, makes the
 * canvas current and starts the thread running run. Key presses and hideNotify only flip the flags
 * that run and paint read: showLogo, menuActive, running and paused. Those flags and frameIndex
 * are static and are not reset here, so they carry their values into any later instance. When run
 * exits, for any reason, it releases the images and calls the midlet's onSplashFinished.
 */
package app.game;

import app.display.GameCanvas;
import app.display.SoundClip;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Canvas implements Runnable {

    /**
     * Midlet that is shown this canvas and told when the sequence ends.
     */
    private STA stage;
    /**
     * Stays true until either softkey answers the sound question.
     */
    private static boolean menuActive = true;        // hỏi bật âm thanh
    private static final boolean soundEnabled = true;
    /**
     * True while the animation loop runs; run clears it after the last frameTable row.
     */
    public static boolean running = true;
    private static boolean showLogo = true;          // hiển thị logo game
    private Image logoImage;                         // logo gắn trong game
    private Image soundAskImage;                     // có sound ko 

    /**
     * Raw key codes compared in keyPressed: left means sound on, right means sound off.
     */
    private int softkeyA_value = -6;                 // soft key left
    private int softkeyB_value = -7;                 // soft key right

    private volatile Thread thread;
    /**
     * Time the previous animation frame finished, in milliseconds; 0 before the first frame.
     */
    private long currentTime = 0;

    /**
     * Used as milliseconds: the default per-row delay in frameTable and the minimum spacing run
     * enforces between frames.
     */
    private static int fps = 70;
    private Image logo51Image = null;
    private Image logo52Image = null;
    private SoundClip sound;

    private Image bgImage = null;
    private Image[] logoImages;
    /**
     * Row of frameTable currently drawn; run advances it after each row's delay.
     */
    private static int frameIndex = 0;

    /**
     * Centre x of the left, middle and right slots, since images are drawn with anchor 3
     * (HCENTER|VCENTER).
     */
    private int[] slotX = {109, 161, 213};   // toạ độ x của 3 ô ảnh
    private int[] slotOffsets = {16, 14, 5, 1, -3, -2, 2};;

    /**
     * For a slot of type 5, paint compares the paired value with these: 18 draws logo51, 15 draws
     * logoImages[5], -2 draws logo52, and 0 draws nothing.
     */
    private int[] slotTypes = new int[]{18, 15, -2, 0};

    /**
     * Each row holds three (type, value) pairs for slots 0 to 2, then a delay in milliseconds at
     * index 6. Type -1 hides the slot, types 0 to 4 index logoImages, and type 5 picks an image by
     * its value. The rows run from a 500 ms opening frame to a 1000 ms final one.
     */
    private int[][] frameTable = new int[][]{
        new int[]{2, this.slotOffsets[6], 0, this.slotOffsets[6], 1, this.slotOffsets[6], 500},
        new int[]{2, this.slotOffsets[2], 0, this.slotOffsets[2], 1, this.slotOffsets[2], fps},
        new int[]{2, this.slotOffsets[1], 0, this.slotOffsets[1], 1, this.slotOffsets[1], fps},
        new int[]{2, this.slotOffsets[0], 0, this.slotOffsets[0], 1, this.slotOffsets[0], fps, 2},
        new int[]{-1, this.slotTypes[0], -1, this.slotTypes[0], -1, this.slotTypes[0], fps},
        new int[]{-1, this.slotTypes[0], 5, this.slotTypes[0], -1, this.slotTypes[0], fps},
        new int[]{-1, this.slotTypes[0], 5, this.slotTypes[1], -1, this.slotTypes[0], fps},
        new int[]{-1, this.slotTypes[0], 5, this.slotTypes[2], -1, this.slotTypes[0], fps},
        new int[]{-1, this.slotTypes[0], 5, this.slotTypes[3], -1, this.slotTypes[0], fps},
        new int[]{-1, this.slotTypes[0], 5, this.slotTypes[0], -1, this.slotTypes[0], fps},
        new int[]{-1, this.slotTypes[0], 5, this.slotTypes[1], 5, this.slotTypes[0], fps, 1},
        new int[]{-1, this.slotTypes[0], 5, this.slotTypes[2], 5, this.slotTypes[1], fps},
        new int[]{5, this.slotTypes[0], 5, this.slotTypes[3], 5, this.slotTypes[2], fps},
        new int[]{5, this.slotTypes[1], 5, this.slotTypes[0], 5, this.slotTypes[3], fps},
        new int[]{5, this.slotTypes[2], 5, this.slotTypes[1], 5, this.slotTypes[0], fps},
        new int[]{5, this.slotTypes[3], 5, this.slotTypes[2], 5, this.slotTypes[1], fps},
        new int[]{5, this.slotTypes[0], 5, this.slotTypes[3], 5, this.slotTypes[2], fps},
        new int[]{5, this.slotTypes[1], 5, this.slotTypes[0], 5, this.slotTypes[3], fps},
        new int[]{5, this.slotTypes[2], 2, this.slotOffsets[0], 5, this.slotTypes[0], fps},
        new int[]{5, this.slotTypes[3], 2, this.slotOffsets[1], 5, this.slotTypes[1], fps},
        new int[]{5, this.slotTypes[0], 2, this.slotOffsets[2], 5, this.slotTypes[2], fps},
        new int[]{5, this.slotTypes[1], 2, this.slotOffsets[3], 5, this.slotTypes[3], fps},
        new int[]{5, this.slotTypes[2], 2, this.slotOffsets[4], 5, this.slotTypes[0], fps},
        new int[]{5, this.slotTypes[3], 2, this.slotOffsets[5], 5, this.slotTypes[1], fps},
        new int[]{3, this.slotOffsets[0], 2, this.slotOffsets[6], 5, this.slotTypes[2], fps},
        new int[]{3, this.slotOffsets[1], 2, this.slotOffsets[6], 5, this.slotTypes[3], fps},
        new int[]{3, this.slotOffsets[2], 2, this.slotOffsets[6], 5, this.slotTypes[0], fps},
        new int[]{3, this.slotOffsets[3], 2, this.slotOffsets[6], 5, this.slotTypes[1], fps},
        new int[]{3, this.slotOffsets[4], 2, this.slotOffsets[6], 5, this.slotTypes[2], fps},
        new int[]{3, this.slotOffsets[5], 2, this.slotOffsets[6], 5, this.slotTypes[3], fps},
        new int[]{4, this.slotOffsets[0], 2, this.slotOffsets[6], 3, this.slotOffsets[6], fps},
        new int[]{4, this.slotOffsets[1], 2, this.slotOffsets[6], 3, this.slotOffsets[6], fps},
        new int[]{4, this.slotOffsets[2], 2, this.slotOffsets[6], 3, this.slotOffsets[6], fps},
        new int[]{4, this.slotOffsets[6], 2, this.slotOffsets[6], 3, this.slotOffsets[6], 1000}};

    /**
     * Set by hideNotify; only the left softkey clears it.
     */
    private static boolean paused = false;

    /**
     * Images are loaded before the thread starts because paint uses them from the first repaint.
     */
    public SplashScreen(STA midlet) {
        setFullScreenMode(true);
        stage = midlet;
        loadImages();

        // If loading fails, the error is printed and sound stays null; it is still passed to
        // playSound later.
        if (soundEnabled) {
            try {
                sound = new SoundClip("sndgj");
            } catch (Exception e) {
                System.out.println("load sndgj error.");
            }
        }

        // The canvas is made current before the thread starts, so the first repaint targets a
        // shown screen.
        Display.getDisplay(stage).setCurrent(this);
        thread = new Thread(this);
        thread.start();
    }

    public final void keyPressed(int keyCode) {
        // While paused, the left softkey only resumes; it does not also answer the sound question.
        if (paused) {
            // resume game khi bấm left softkey
            if (keyCode == softkeyA_value) {
                paused = false;
            }
            return;
        }
        // Keys matter only during the sound question; after it, presses are ignored.
        if (menuActive) {
            if (keyCode == softkeyA_value) {
                // Left softkey turns sound on at volume 33, right turns it off with 0; either one
                // moves run on to the animation.
                GameCanvas.volume = 33;
                running = true;
                menuActive = false;
            } else if (keyCode == softkeyB_value) {
                GameCanvas.volume = 0;
                running = true;
                menuActive = false;
            }
        }
    }

    public final void keyReleased(int keyCode) {
    }

    public final void pointerPressed(int keyCode, int keyCode2) {
    }

    public final void pointerReleased(int keyCode, int keyCode2) {
    }

    /**
     * Screen priority: pause screen, then logo, then sound question, then animation, then blank
     * once running is false.
     */
    public final void paint(Graphics g) {
        // nếu bị pause, vẽ màn tạm dừng
        if (paused) {
            g.setFont(GameCanvas.font);                              // sử dụng font của game
            g.setColor(0x000000);                                    // màu nền đen
            // Drawing assumes a fixed 320x240 screen.
            g.fillRect(0, 0, 320, 240);                              // vẽ nền đen toàn màn
            g.setColor(0xFFFFFF);                                    // màu chữ trắng
            g.drawString("Game đang tạm dừng...", 160, 110, Graphics.HCENTER | Graphics.TOP);
            g.drawString("Tiếp tục chơi", 1, 239, Graphics.LEFT | Graphics.BOTTOM); // hiển thị softkey bên trái
            return;
        }

        // set lại clip toàn màn mỗi lần vẽ
        g.setClip(0, 0, 320, 240);

        if (showLogo) {
            // logo game
            g.setColor(0x000000);
            g.fillRect(0, 0, 320, 240);  // vẽ nền đen toàn màn trước khi vẽ logo
            // Anchor 20 is TOP|LEFT.
            g.drawImage(this.logoImage, 0, 0, 20);
            return;
        } else if (menuActive) {
            g.setColor(0x000000);
            g.fillRect(0, 0, 320, 240);  // vẽ nền đen toàn màn trước khi vẽ câu hỏi âm thanh
            g.drawImage(this.logoImage, 0, 0, 20);
            // Anchor 36 is BOTTOM|LEFT, so the question image sits on the bottom edge.
            g.drawImage(this.soundAskImage, 0, 240, 36);
        } else if (running) {
            // xoá màn hình 
            g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
            g.setColor(0x000000);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());

            // Anchor 0 is treated as TOP|LEFT.
            g.drawImage(this.bgImage, 0, 0, 0);

            for (int k = 0; k < 3; k++) {
                // Picks this slot's pair; for example, k=2 reads columns 4 and 5.
                int slotStart = k << 1; // k*2
                if (this.frameTable[frameIndex][slotStart] == -1) {
                    continue;
                }
                int px = this.slotX[k];
                // Types 3 and 4 are drawn at the outer slots whatever k is: 3 at the left x (109),
                // 4 at the right x (213).
                if (this.frameTable[frameIndex][slotStart] == 3) {
                    px = this.slotX[0];
                } else if (this.frameTable[frameIndex][slotStart] == 4) {
                    px = this.slotX[2];
                }

                if (this.frameTable[frameIndex][slotStart] == 5) {
                    // loại 5: dùng thêm các ảnh logo51/logo52
                    int[] tweak = {0, -1, -1};
                    if (this.frameTable[frameIndex][slotStart + 1] == this.slotTypes[0]) {
                        g.drawImage(this.logo51Image, px + tweak[k], 114, 3);
                    } else if (this.frameTable[frameIndex][slotStart + 1] == this.slotTypes[1]) {
                        // Here the type is always 5, so this draws logoImages[5].
                        g.drawImage(this.logoImages[this.frameTable[frameIndex][slotStart]], px, 114, 3);
                    } else if (this.frameTable[frameIndex][slotStart + 1] == this.slotTypes[2]) {
                        // Example, row {5,18,5,0,5,-2}: slot 0 draws logo51 at x 109, slot 1 draws
                        // nothing, and slot 2 draws logo52 at x 212, y 115.
                        g.drawImage(this.logo52Image, px + tweak[k], 115, 3);
                    }
                } else {
                    // Example, row {4,16,2,5,3,5}: logoImages[4] at x 213, logoImages[2] at 161
                    // and logoImages[3] at 109. For these types the paired value is not read.
                    g.drawImage(this.logoImages[this.frameTable[frameIndex][slotStart]], px, 114, 3);
                }
            }
        } else {
            // xoá màn hình khi xong
            g.setColor(0x000000);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        }
    }

    /**
     * Only clears the reference; run ends on its own once its loops exit.
     */
    private synchronized void stopThread() {
        if (thread != null) {
            thread = null;
        }
    }

    public final void run() {
        // luôn release ảnh và báo cho midlet khi xong hoặc bị ngắt
        try {
            // showLogo is static, so the two-second logo is shown at most once per run of the
            // program.
            if (showLogo) {
                repaint();
                Thread.sleep(2000L); // hiện logo trong 2s
                showLogo = false;
            }

            // Polls every 200 ms until keyPressed answers the sound question.
            while (menuActive) {
                repaint();
                Thread.sleep(200L);
            }

            while (running) {
                // Nếu đang bị pause, không chuyển frame
                if (paused) {
                    continue;
                }

                // Sound starts only on the first animation row.
                if (frameIndex == 0 && soundEnabled) {
                    GameCanvas.playSound(sound, false);
                }

                repaint();
                // Holds each row for its own delay (index 6) before moving on.
                Thread.sleep(this.frameTable[frameIndex][6]);
                frameIndex++;

                long currentTime;
                // Enforces at least fps ms between frame ends. Every delay in frameTable is at
                // least fps, so the elapsed time normally already meets it.
                if (this.currentTime != 0 && (currentTime = System.currentTimeMillis() - this.currentTime) < fps) {
                    Thread.sleep(fps - currentTime);
                }
                this.currentTime = System.currentTimeMillis();

                // After the last row, running turns false and paint falls through to the blank
                // screen.
                if (frameIndex >= this.frameTable.length) {
                    running = false;
                }
            }
        } catch (Exception ex) {
            // bỏ qua lỗi
        } finally {
            // The reference is cleared and images freed before the midlet is notified.
            stopThread();
            releaseImages();
            stage.onSplashFinished();
        }
    }

    /**
     * Loads logo0 to logo5 into logoImages plus the extra logo51 and logo52 images. A failure
     * prints once and leaves the later images null.
     */
    private void loadImages() {
        try {
            logoImage = Image.createImage("/logo2/gameLogo.png");
            soundAskImage = Image.createImage("/logo2/soundAsk.png");
            bgImage = Image.createImage("/logo2/bg.png");
            logoImages = new Image[6];
            for (int i = 0; i < 6; i++) {
                logoImages[i] = Image.createImage("/logo2/logo" + i + ".png");
            }
            
            logo51Image = Image.createImage("/logo2/logo51.png");
            logo52Image = Image.createImage("/logo2/logo52.png");
        } catch (Exception e) {
            System.out.println("load g+ image error.");
        }
    }

    /**
     * Drops every image reference and stops the splash sound through GameCanvas.
     */
    private void releaseImages() {
        logoImage = null;
        soundAskImage = null;
        bgImage = null;
        for (int i = 0; i < logoImages.length; i++) {
            logoImages[i] = null;
        }

        logoImages = null;
        logo51Image = null;
        logo52Image = null;

        GameCanvas.stopSound();
        sound = null;
    }

    /**
     * Called when the canvas is hidden; paint then shows the pause screen until the left softkey
     * is pressed.
     */
    public final void hideNotify() {
        // game bị ẩn, tạm dừng
        paused = true;
        // đặt cờ để vòng lặp run biết và pause
    }
}
