package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Frame reading and the mirrored pivot, on the real SpriteRenderer and "roledata": frames drawn into an
 * off-screen image (GameCanvas.graphics pointed at it on the game thread) and found by their colours.
 * Frame 135 (Nobita holding a gadget): pivot (10, 36), span 36; part 0 dx image 3 (20 x 36) at dx 0,
 * part 1 skill image 2 (24 x 24) at dx 12, dy 12. Frame 227 (Nobita walking): one part, 20 x 36. Frame 6
 * (a monster attacking): one part, 34 x 37, flagged mirrored. People's images have an eye at their top right.
 */
public class SpriteRendererTest {
    private static final int BODY = 0xE0A030, GADGET = 0x4CA64C, EYE = 0x101010;
    private static Emulator emu;
    private static Object renderer;

    @BeforeClass
    public static void boot() throws Exception {
        emu = Emulator.start("app.game.STA", 320, 240);
        emu.bootToMenu(-7);
        Object owner = emu.type("app.game.Actor").getConstructor(emu.type("app.game.MapScene"), int.class)
                .newInstance(null, 0);
        renderer = emu.type("app.engine.sprite.SpriteRenderer")
                .getConstructor(emu.type("app.engine.core.SpriteOwner"), String.class, int.class)
                .newInstance(owner, "roledata", 300);
    }

    @Test(timeout = 60000)
    public void framesAreReadFromTheTableAndMirroredAboutTheirSpan() throws Exception {
        invoke("setFrame", 227);
        assertEquals(20, invoke("getSpan"));
        invoke("setFrame", 135);
        assertArrayEquals(new int[] {10, 36, 36}, new int[] {(Integer) invoke("getWidth"),
                (Integer) invoke("getHeight"), (Integer) invoke("getSpan")});

        int[] plain = draw(135, 0); // at (40, 20)
        assertArrayEquals(new int[] {41, 58}, span(plain, 28, BODY)); // dx 0, inside the 1-px border
        assertArrayEquals(new int[] {53, 74}, span(plain, 50, GADGET)); // dx 12
        assertEquals(EYE, plain[24 * W + 54] & 0xFFFFFF); // the eye at the body's right

        int[] mirrored = draw(135, 2);
        assertArrayEquals(new int[] {57, 74}, span(mirrored, 28, BODY)); // at span - dx - width = 16
        assertArrayEquals(new int[] {41, 62}, span(mirrored, 50, GADGET)); // at 36 - 12 - 24 = 0
        assertEquals(EYE, mirrored[24 * W + 61] & 0xFFFFFF); // the image itself mirrored

        assertEquals(EYE, draw(6, 0)[24 * W + 45] & 0xFFFFFF); // a part the table mirrors (a monster in battle)
        assertEquals(EYE, draw(6, 2)[24 * W + 68] & 0xFFFFFF); // mirrored twice

        int[] unused = draw(124, 0); // a frame number the code never uses: no parts
        for (int p : unused) {
            assertEquals(0, p & 0xFFFFFF);
        }
    }

    @Test(timeout = 60000)
    public void aBankThatPreloadsNothingStillHasTheCacheItAskedFor() throws Exception {
        Object bank = emu.type("app.resource.ImageBank").getConstructor(String.class, int.class, int.class)
                .newInstance("talk", 0, 2);
        emu.onGameThread(() -> bank.getClass().getMethod("release").invoke(bank));
    }

    private static final int W = 120, H = 80;

    /** Draws a frame at (40, 20), anchor TOP|LEFT, into a black off-screen image; returns its pixels. */
    private static int[] draw(int frame, int transform) throws Exception {
        Image image = Image.createImage(W, H);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, W, H);
        emu.onGameThread(() -> {
            emu.set("app.display.GameCanvas", "graphics", g);
            try {
                invoke("setFrame", frame);
                invoke("draw", 40, 20, Graphics.TOP | Graphics.LEFT, transform);
            } finally {
                emu.set("app.display.GameCanvas", "graphics", null);
            }
            return null;
        });
        int[] pixels = new int[W * H];
        image.getRGB(pixels, 0, W, 0, 0, W, H);
        return pixels;
    }

    /** First and last x of a colour on a row. */
    private static int[] span(int[] pixels, int y, int rgb) {
        int first = -1, last = -1;
        for (int x = 0; x < W; x++) {
            if ((pixels[y * W + x] & 0xFFFFFF) == rgb) {
                if (first < 0) {
                    first = x;
                }
                last = x;
            }
        }
        return new int[] {first, last};
    }

    private static Object invoke(String name, Object... args) throws Exception {
        for (Method m : renderer.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                return m.invoke(renderer, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
