package app.game;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.*;

/**
 * Runs a MIDlet on MicroEmulator's headless device inside the test JVM; one per JVM, since
 * MicroEmulator and the game keep state in statics (surefire reuseForks=false). MicroEmulator
 * loads and rewrites the MIDlet's classes with its own MIDletClassLoader, so they are not the
 * classes the test sees: reach the game's statics through get/set/call, never directly.
 */
public final class Emulator {
    private final NoUiDisplayComponent display = new NoUiDisplayComponent();
    private final BufferedImage shot;
    private volatile int frames;
    private MIDlet midlet;
    /** The URLs the MIDlet asked the platform to open. */
    public final List<String> requests = new ArrayList<>();

    private Emulator(int width, int height) {
        shot = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    }

    /** Starts midletClass on a width x height device; props are "key=value" system properties. */
    public static Emulator start(String midletClass, int width, int height, String... props) {
        for (String p : props) {
            int i = p.indexOf('=');
            System.setProperty(p.substring(0, i), p.substring(i + 1));
        }
        Emulator emu = new Emulator(width, height);
        emu.launch(midletClass, width, height);
        return emu;
    }

    private void launch(String midletClass, int width, int height) {
        EmulatorContext context = new EmulatorContext() { // the same parts as org.microemu.app.Headless
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { requests.add(url); return false; }
        };
        display.addDisplayRepaintListener(image -> { // runs on the event thread after each paint
            synchronized (shot) {
                Graphics g = shot.getGraphics();
                g.drawImage(((J2SEMutableImage) image).getImage(), 0, 0, null);
                g.dispose();
            }
            frames++;
        });
        Common common = new Common(context);
        List<String> args = new ArrayList<>(Arrays.asList("--rms", System.getProperty("microemu.rms", "memory"), // "file": under ${user.home}/.microemulator
                "--resizableDevice", "" + width, "" + height, midletClass));
        common.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        common.initMIDlet(true); // constructs the MIDlet and runs startApp() on this thread
        midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !midlet.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException("MIDlet did not start: " + midlet);
        }
    }

    private DisplayAccess displayAccess() { return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess(); }

    public void press(int keyCode) { displayAccess().keyPressed(keyCode); }

    public void release(int keyCode) { displayAccess().keyReleased(keyCode); }

    /** Press, hold for one frame, release, one more frame: the game reads keys in paint(). */
    public void key(int keyCode) {
        press(keyCode);
        frames(1);
        release(keyCode);
        frames(1);
    }

    public int frameCount() { return frames; }

    /** Waits until n more frames have been painted. */
    public void frames(int n) {
        final int target = frames + n;
        waitFor(() -> frames >= target, 5000L + n * 200L);
    }

    /** Waits until condition holds; throws AssertionError after timeoutMs. */
    public void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms (frame " + frames + ")");
            }
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Writes the last painted frame as a PNG. */
    public void screenshot(File png) throws IOException {
        png.getAbsoluteFile().getParentFile().mkdirs();
        synchronized (shot) { ImageIO.write(shot, "png", png); }
    }

    /** The Displayable on screen (an object of the MIDlet loader's classes). */
    public Object current() { return displayAccess().getCurrent(); }

    /** A game class as the MIDlet sees it. */
    public Class<?> type(String className) throws ClassNotFoundException {
        return Class.forName(className, true, midlet.getClass().getClassLoader());
    }

    /** Static field, e.g. get("app.game.PromoCanvas", "currentScene"); also private ones. */
    public Object get(String className, String field) {
        try { return field(className, field).get(null); }
        catch (ReflectiveOperationException e) { throw new IllegalArgumentException(className + "." + field, e); }
    }

    public int getInt(String className, String field) { return ((Number) get(className, field)).intValue(); }

    public void set(String className, String field, Object value) {
        try { field(className, field).set(null, value); }
        catch (ReflectiveOperationException e) { throw new IllegalArgumentException(className + "." + field, e); }
    }

    /** Calls a static no-argument method, e.g. call("app.display.GameCanvas", "requestStop"). */
    public Object call(String className, String method) {
        try {
            Method m = type(className).getDeclaredMethod(method);
            m.setAccessible(true);
            return m.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(className + "." + method + "()", e);
        }
    }

    /** Instance field of a game object, e.g. get(promoCanvas, "menuIndex"). */
    public Object get(Object target, String name) {
        try { return instanceField(target, name).get(target); }
        catch (ReflectiveOperationException e) { throw new IllegalArgumentException(name, e); }
    }

    public int getInt(Object target, String name) { return ((Number) get(target, name)).intValue(); }

    public void set(Object target, String name, Object value) {
        try { instanceField(target, name).set(target, value); }
        catch (ReflectiveOperationException e) { throw new IllegalArgumentException(name, e); }
    }

    private static Field instanceField(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new IllegalArgumentException("no field " + name);
    }

    /** Calls a method of a game object (also private ones), e.g. invoke(gameScene, "warp", 17, 96, 144, (byte) 0). */
    public Object invoke(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new IllegalArgumentException("no method " + name);
    }

    public interface GameCall { Object run() throws Exception; }

    /** Runs a game call on the MIDlet's event thread, between frames, as the game's own calls run. */
    public void onGameThread(GameCall call) throws Exception {
        CompletableFuture<Object> done = new CompletableFuture<>();
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                done.complete(call.run());
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        try {
            done.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** True once the MIDlet has called notifyDestroyed and MicroEmulator moved on. */
    public boolean destroyed() { return MIDletBridge.getCurrentMIDlet() != midlet; }

    /** Splash (soundKey answers the sound question), loading, title, then the main menu (scene 2). */
    public Object bootToMenu(int soundKey) {
        frames(3);
        key(soundKey);
        waitFor(() -> current().getClass().getName().equals("app.display.GameCanvas"), 60000);
        waitFor(() -> scene() == 0, 60000);
        waitFor(() -> { key(42); return scene() == 2; }, 30000); // any key ends the title

        Object promo = get("app.display.GameCanvas", "input");
        waitFor(() -> getInt(promo, "menuSlide") >= 12, 10000);
        return promo;
    }

    /** Moves the main menu's cursor to entry i and chooses it. */
    public void menu(Object promo, int i) {
        if (scene() != 2) {
            throw new AssertionError("not on the main menu: scene " + scene());
        }
        while (getInt(promo, "menuIndex") != i) {
            key(-2);
        }
        key(-6);
        waitFor(() -> !(Boolean) get(promo, "menuSelected"), 10000);
        frames(2);
    }

    public int scene() { return getInt("app.game.PromoCanvas", "currentScene"); }

    /** The GameScene, its MapScene, the leader and the script variables, as the MIDlet sees them. */
    public Object game(Object promo) { return get(promo, "scene"); }

    public Object world(Object promo) { return get(game(promo), "world"); }

    public Object leader(Object promo) {
        Object world = world(promo);
        return ((Object[]) get(world, "actors"))[getInt(world, "activeIndex")];
    }

    public int[] vars() { return (int[]) get("app.script.ScriptEngine", "vars"); }

    /** Holds a key for n frames. */
    public void hold(int keyCode, int n) {
        press(keyCode);
        frames(n);
        release(keyCode);
        frames(2);
    }

    /** Plays on (fire through dialogues, the four arrows in the tutorial) until done holds. */
    public void advanceUntil(BooleanSupplier done, Object promo, int maxSteps) {
        for (int i = 0; i < maxSteps && !done.getAsBoolean(); i++) {
            if (getInt(game(promo), "currentScene") == 4) {
                for (int k = -1; k >= -4; k--) {
                    key(k);
                }
            } else {
                key(-5);
            }
            frames(10);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("not reached after " + maxSteps + " steps");
        }
    }

    /** "Phiêu lưu mới": the opening cut-scene, then the first map (Nobita's house) with the player in control. */
    public void newGame(Object promo) {
        menu(promo, 0);
        advanceUntil(() -> world(promo) != null && getInt(world(promo), "mapId") == 3
                && getInt(game(promo), "currentScene") == 2 && !(Boolean) get(promo, "scriptRunning"), promo, 120);
    }

    /** Puts another screen in front of the MIDlet's, as an incoming call does (hideNotify); returns the hidden one. */
    public Object hide() {
        Object hidden = current();
        displayAccess().setCurrent(new Form(""));
        return hidden;
    }

    /** Brings back the screen hide() returned (showNotify). */
    public void show(Object hidden) { displayAccess().setCurrent((Displayable) hidden); }

    private Field field(String className, String name) throws ReflectiveOperationException {
        Field f = type(className).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** destroyApp(true); returns at once. MIDlet threads that ignore it run on until the fork exits. */
    public void stop() {
        try {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (Exception e) {
            System.err.println("destroyApp: " + e); // must not hide the test's own result
        }
    }
}
