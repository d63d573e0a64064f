/*
 * Drives the game as a full-screen MIDP canvas: run() asks for a repaint about every 70 ms. Each
 * paint() does one of three things: it shows the pause screen, advances and draws the current
 * scene through PromoCanvas, or steps GameScreen's loading. Key callbacks record the raw key code
 * and set per-action bits, which paint() turns into one-frame press and release state. Static
 * helpers cover drawing, sound, random numbers, angle tables and a 777-byte saved record. The
 * drawing helpers use the Graphics that paint() keeps in a static field, so they work only during
 * a paint.
 */
package app.display;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import app.game.GameScreen;
import app.game.PromoCanvas;
import app.game.STA;
import app.game.StoreConfig;

public final class GameCanvas
        extends FullCanvas
        implements Runnable {
    public static Font font;
    public static int fontHeight = (font = Font.getFont(0, 0, 8)).getHeight();

    public static int screenWidth;
    public static int keyPressed;
    public static int keyHeld;
    public static int lastReleasedKey;
    public static int holdFrames;
    private static int pressedKey;
    public static Graphics graphics;
    /**
     * Scene handler that paint() updates and draws each frame; the constructor creates it with
     * this canvas.
     */
    private static PromoCanvas input;
    private static int heldKeys;
    /**
     * Action bits set on press and cleared on release, or at the end of the frame in which the
     * release was seen.
     */
    private static int tapKeys;
    /**
     * Action bits pressed since the last frame; paint() copies them into heldKeys and then clears
     * them.
     */
    private static int keysPressedBits;
    /**
     * Action bits released since the last frame; paint() uses them to clear tapKeys and then
     * clears them.
     */
    private static int releasedBits;
    private static boolean stopRequested;
    private static boolean paused;
    private static boolean active;
    private static Sprite sprite;
    private static Image blankImage;
    private static SoundClip currentSound;
    public static int volume = 100;
    private static Random random;
    private static int[] sinTable;
    private static int[] tanTable;
    private static byte[] recordData;


    public GameCanvas() {
        input = new PromoCanvas(this);
        // 268435455 is the reset value for every key-code field, and the code compares against it
        // to tell whether a key event arrived since the last reset.
        keyPressed = 268435455;
        keyHeld = 268435455;
        lastReleasedKey = 268435455;
        pressedKey = 268435455;
        holdFrames = 0;
        heldKeys = 0;
        tapKeys = 0;
        keysPressedBits = 0;
        releasedBits = 0;
        stopRequested = false;
        random = new Random(System.currentTimeMillis());
        setActive(true);
        screenWidth = this.getWidth();
        this.getHeight();
    }

    public static void requestStop() {
        stopRequested = true;
    }

    /**
     * Frame loop on its own thread: each pass asks for a repaint, then yields until 70 ms have
     * passed since the pass began, so frames come at about 14 per second however fast repaint()
     * returns. The loop ends on requestStop() or on any exception, and either way the MIDlet is
     * then destroyed.
     */
    public final synchronized void run() {
        try {
            while (!stopRequested) {
                long ms = System.currentTimeMillis() + 70L;

                this.repaint();
                while (ms > System.currentTimeMillis()) {
                    Thread.yield();
                }
            }
        } catch (Exception ex) {
        }
        STA.midlet.notifyDestroyed();
    }

    public final void showNotify() {
    }

    public static void setActive(boolean active) {
        GameCanvas.active = active;
        paused = false;
    }

    /**
     * The paused guard keeps pauseLoop() from being called a second time before paint() resumes
     * the game.
     */
    public final void hideNotify() {
        if (paused) {
            return;
        }
        paused = true;
        if (input != null) {
            PromoCanvas.pauseLoop();
        }
    }

    /**
     * Keeps the raw code for the next frame and restarts holdFrames. For a key that keyToAction
     * maps to an action index, sets that bit in both the per-frame press mask and tapKeys; for
     * example, index 3 sets the value 8.
     */
    protected final void keyPressed(int keyCode) {
        pressedKey = keyCode;
        keyHeld = keyCode;
        holdFrames = 0;
        int i;
        if ((i = PromoCanvas.keyToAction(keyCode)) > -1) {
            keysPressedBits |= 1 << i;
            tapKeys |= 1 << i;
        }
    }

    /**
     * Records the release for paint() and drops the key from keyPressed, keyHeld, heldKeys and
     * tapKeys at once; keys with no action index only update the code fields.
     */
    protected final void keyReleased(int keyCode) {
        lastReleasedKey = keyCode;
        int i;
        if ((i = PromoCanvas.keyToAction(keyCode)) > -1) {
            releasedBits |= 1 << i;
        }
        keyPressed = 268435455;
        keyHeld = 268435455;
        if ((i = PromoCanvas.keyToAction(keyCode)) > -1) {
            heldKeys &= ~(1 << i);
            tapKeys &= ~(1 << i);
        }
    }

    /**
     * Stores g for the static drawing helpers and sets it back to null at the end, so they can
     * only draw during this call. The sprite used for transformed drawing is created on the first
     * paint.
     */
    public final void paint(Graphics g) {
        graphics = g;
        if (sprite == null) {
            blankImage = Image.createImage(10, 10);
            sprite = new Sprite(blankImage);
        }
        // The clip is reset to a fixed 320x240 area every frame, whatever the real canvas size.
        graphics.setClip(0, 0, 320, 240);
        graphics.setFont(font);
        // While paused and active, only the pause screen is drawn and the scene does not update;
        // key code -6 resumes the loop. All key codes are reset so that the resuming key is not
        // passed on to the scene.
        if ((paused) && (active)) {
            GameScreen.drawPaused();
            if (pressedKey == -6) {
                paused = false;
                if (input != null) {
                    PromoCanvas.resumeLoop();
                }
            }
            pressedKey = 268435455;
            lastReleasedKey = 268435455;
            keyHeld = 268435455;
            return;
        } else if (GameScreen.loadState < 0) {
            input.updateScene();
            // pressedKey is moved into keyPressed and then reset, so keyPressed holds a key for
            // exactly one frame.
            keyPressed = pressedKey;
            pressedKey = 268435455;
            heldKeys = keysPressedBits;
            // Clears the 20 action bits after copying, so heldKeys shows only presses that came in
            // during the last frame.
            for (int i = 0; i < 20; i++) {
                keysPressedBits &= ~(1 << i);
            }
            input.paint(graphics);
            holdFrames += 1;
            // Clears the release marker once the scene has had this frame to see it.
            if (lastReleasedKey != 268435455) {
                lastReleasedKey = 268435455;
                keyHeld = 268435455;
            }
            // Each action released during the frame also loses its tapKeys bit here.
            for (int i = 0; i < 20; i++) {
                if ((releasedBits >> i & 0x1) > 0) {
                    releasedBits &= ~(1 << i);
                    tapKeys &= ~(1 << i);
                }
            }
        } else {
            // Loading is still in progress: each frame advances it through enterLoading(), and any
            // exception it throws is caught so the frame loop keeps running.
            keyPressed = pressedKey;
            pressedKey = 268435455;
            try {
                GameScreen.enterLoading();
            } catch (Exception e) {
                new StringBuffer().append("Loading Err @ ").append(GameScreen.loadState).toString();
            }
            if (lastReleasedKey != 268435455) {
                lastReleasedKey = 268435455;
                keyHeld = 268435455;
            }
        }
        graphics = null;
    }

    /**
     * Fills the whole 320x240 area with the given 0xRRGGBB colour.
     */
    public static void clearScreen(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 320, 240);
    }

    /**
     * Draws only the clipW by clipH region of image whose top-left is at (clipLeft, clipTop),
     * placed at (dstX, dstY), by shifting the image and clipping to the destination. Example:
     * region (16, 0, 16, 16) drawn at (50, 60) puts the image at (34, 60) with clip (50, 60, 16,
     * 16). The full clip is restored afterwards.
     */
    public static void drawClipped(Image image, int dstX, int dstY, int clipLeft, int clipTop, int clipW, int clipH) {
        graphics.setClip(dstX, dstY, clipW, clipH);
        graphics.drawImage(image, dstX - clipLeft, dstY - clipTop, 20);
        graphics.setClip(0, 0, 320, 240);
    }

    /**
     * Transform 0 takes the plain drawImage path with the anchor. Otherwise the anchor is turned
     * into a top-left position by hand, because the shared Sprite is placed by its upper-left
     * corner.
     */
    public static void drawTransformed(Image image, int x, int y, int anchor, int transform) {
        if (transform == 0) {
            graphics.drawImage(image, x, y, anchor);
            return;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int drawX = x;
        int drawY = y;
        // Horizontal anchor bits: HCENTER moves left by half the width, RIGHT by the full width,
        // and LEFT keeps x. Example: w = 30 with HCENTER at x = 100 gives drawX = 85.
        switch (anchor & 0xD) {
            case 1:
                drawX = x - (w >> 1);
                break;
            case 8:
                drawX = x - w;
                break;
        }
        // Vertical anchor bits: VCENTER moves up by half the height, BOTTOM by the full height,
        // and TOP or BASELINE keeps y.
        switch (anchor & 0x32) {
            case 2:
                drawY = y - (h >> 1);
                break;
            case 32:
                drawY = y - h;
                break;
        }
        sprite.setImage(image, w, h);
        sprite.setTransform(transform);
        sprite.setPosition(drawX, drawY);
        sprite.paint(graphics);
        // Returns the shared sprite to the blank image with no transform, so the drawn image is
        // not held between calls.
        sprite.setImage(blankImage, 10, 10);
        sprite.setTransform(0);
    }

    public static void drawAnchored(Image image, int x,
                                    int y, int transform) {
        // Anchor 20 is TOP | LEFT, so (x, y) is the image's top-left corner.
        drawTransformed(image, x, y, 20, transform);
    }

    /**
     * Draws image mirrored left to right (transform 2, TRANS_MIRROR), with the sprite's top-left
     * at (x, y).
     */
    public static void drawMirrored(Image image, int x, int y, int anchor) {
        int w = image.getWidth(),
                h = image.getHeight();
        sprite.setImage(image, w, h);
        sprite.setTransform(2);
        sprite.setPosition(x, y);
        sprite.paint(graphics);
        sprite.setImage(blankImage, 10, 10);
        sprite.setTransform(0);
    }

    /**
     * Uses transform 1, TRANS_MIRROR_ROT180, which flips the image top to bottom; the anchor is
     * resolved to a top-left corner as in drawTransformed().
     */
    public static void drawFlipped(Image image, int x, int y, int anchor) {
        int w = image.getWidth(), h = image.getHeight(), drawX = x, drawY = y;
        sprite.setImage(image, w, h);
        switch (anchor & 0xD) {
            case 1:
                drawX = x - (w >> 1);
                break;
            case 8:
                drawX = x - w;
                break;
        }
        switch (anchor & 0x32) {
            case 2:
                drawY = y - (h >> 1);
                break;
            case 32:
                drawY = y - h;
                break;
        }
        sprite.setTransform(1);
        sprite.setPosition(drawX, drawY);
        sprite.paint(graphics);
        sprite.setImage(blankImage, 10, 10);
        sprite.setTransform(0);
    }

    /**
     * Plays one clip at a time: any current clip is stopped first, and the new one is tracked only
     * once prepare() and play() succeed. Failures while preparing or playing are swallowed,
     * leaving no current sound.
     */
    public static void playSound(SoundClip soundClip, boolean randomPitch) {
        // With volume 0 nothing is stopped or started, so a clip already playing keeps playing.
        if (volume == 0) {
            return;
        }
        stopSound();
        if (soundClip == null) {
            return;
        }
        try {
            if (soundClip.prepare()) {
                soundClip.play();
                currentSound = soundClip;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops the current clip's player without releasing it, so the same SoundClip can be prepared
     * and played again.
     */
    public static void stopSound() {
        if (currentSound != null) {
            try {
                if (currentSound.player != null) {
                    currentSound.player.stop();
                }
            } catch (Exception e) {
            }
            currentSound = null;
        }
    }

    /**
     * Returns a value from min to max inclusive. Example: min 3 and max 5 take a non-negative
     * value modulo 3, which gives 0 to 2, then add 3.
     */
    public static int randomRange(int min, int max) {
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Returns 0 to maxPercent - 1; maxPercent must be positive, or the modulo throws
     * ArithmeticException.
     */
    public static int randomPercent(int maxPercent) {
        return Math.abs(random.nextInt()) % maxPercent;
    }

    /**
     * Steps through six directions, 0 to 5, wrapping 5 to 0; prevDirection wraps 0 to 5 the other
     * way.
     */
    public static int nextDirection(int dir, int offset, boolean wrapFlag) {
        dir++;
        if (dir >= 6) {
            dir = 0;
        }
        return dir;
    }

    public static int prevDirection(int dir, int offset, boolean wrapFlag) {
        dir--;
        if (dir < 0) {
            dir = 5;
        }
        return dir;
    }

    /**
     * Reads 91 unsigned 16-bit sine values, then 90 tangent values, from in. Both arrays are
     * replaced before reading, so a failed read leaves them partly filled, and the error is
     * rethrown unchecked.
     */
    public static void loadAngleTables(DataInputStream in) {
        try {
            sinTable = new int[91];
            tanTable = new int[91];
            for (int i = 0; i < 91; i++) {
                sinTable[i] = in.readUnsignedShort();
            }
            for (int i = 0; i < 90; i++) {
                tanTable[i] = in.readUnsignedShort();
            }
            // Tangent has no finite value at 90 degrees, so entry 90 is the largest int, and
            // tan(90) returns its negation through the second-quadrant case.
            tanTable[90] = Integer.MAX_VALUE;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Expects 0 to 359 degrees and folds the angle onto the 0 to 90 table by quadrant, with that
     * quadrant's sign. Example: 135 falls in case 1 and returns -tanTable[45]. Angles from 360 to
     * 449 return 0, and negative angles index outside the table.
     */
    public static int tan(int angle) {
        switch (angle / 90) {
            case 0:
                return tanTable[angle];
            case 1:
                return -tanTable[(180 - angle)];
            case 2:
                return tanTable[(angle - 180)];
            case 3:
                return -tanTable[(360 - angle)];
        }
        return 0;
    }

    // Angle in degrees of the vector (dx, dy), found by searching the tangent table.
    public static int angleOf(int dx, int dy) {
        if (dx == 0) {
            if (dy >= 0) {
                return 90;
            }
            return 270;
        }
        // Slope |dy/dx| in the table's fixed-point scale, with dy shifted left by 10. Example: dx
        // = -100 and dy = 100 give 1024. If the first entry at or above that is 45, then dy >= 0
        // with dx < 0 returns 180 - 45 = 135.
        int ratio = Math.abs((dy << 10) / dx);
        for (int i = 0; i < 90; i++) {
            if (ratio <= tanTable[i]) {
                if (dy >= 0) {
                    if (dx > 0) {
                        return i;
                    }
                    return 180 - i;
                }
                if (dx > 0) {
                    return 360 - i;
                }
                return i + 180;
            }
        }
        // Reached only when the slope exceeds every entry below 90, meaning the vector is nearly
        // vertical.
        if (dy >= 0) {
            return 90;
        }
        return 270;
    }

    /**
     * Writes recordData over record 1 of the store; loadRecords() must have run first so that both
     * the record and the array exist. Any failure is ignored and nothing is saved.
     */
    public static void saveRecords() {
        try {
            RecordStore rs;

            if ((rs = RecordStore.openRecordStore(StoreConfig.storeName, true)) == null) {
                return;
            }
            rs.setRecord(1, recordData, 0, recordData.length);
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Opens or creates the store and keeps record 1 in recordData, adding a zero-filled 777-byte
     * record when the store is empty. Errors are ignored and leave recordData as it was.
     */
    public static void loadRecords() {
        try {
            RecordStore rs;
            if ((rs = RecordStore.openRecordStore(StoreConfig.storeName, true)) == null) {
                return;
            }
            if (rs.getNumRecords() == 0) {
                recordData = null;
                recordData = new byte[777];
                rs.addRecord(recordData, 0, 777);
            } else {
                recordData = null;
                recordData = rs.getRecord(1);
            }
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    // entry holds the byte offset in its upper bits and the field size in bytes in its low 4 bits.
    public static int readRecordBits(int entry, int index) {
        int ret = 0;
        int size = entry & 0xF;
        int off = entry >> 4;
        // Example: entry (100 << 4) | 2 = 1602 with index 3 gives start 106 and reads bytes 106
        // and 107, low byte first. Fields are cut off at the 777-byte end, and a start beyond it
        // reads as 0.
        int start = off + index * size;
        if (start >= 777) {
            return 0;
        }
        int pos = start;
        for (int i = 0; (pos < 777) && (i < size); pos++) {
            ret |= ((0xFF & recordData[pos]) << (i << 3));
            i++;
        }
        return ret;
    }

    /**
     * Writes val only at the entry's byte offset and ignores its size bits; offsets of 777 or more
     * are dropped.
     */
    public static void writeRecordByte(byte val, int entry) {
        int off;
        if ((off = entry >> 4) < 777) {
            recordData[off] = val;
        }
    }

    /**
     * Stores the low size bytes of val at the position readRecordBits() reads from, low byte
     * first, and drops bytes that fall past the 777-byte end.
     */
    public static void writeRecordBits(int val, int entry, int index) {
        int size = entry & 0xF;
        int off = entry >> 4;
        int start = off + index * size;
        if (start >= 777) {
            return;
        }
        int pos = start;
        for (int i = 0; (pos < 777) && (i < size); pos++) {
            recordData[pos] = ((byte) (0xFF & val));
            val >>= 8;
            i++;
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
