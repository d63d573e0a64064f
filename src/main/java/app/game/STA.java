package app.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.display.GameCanvas;

public final class STA extends MIDlet {
    public static STA midlet;

    public STA() {
        midlet = this;
    }

    protected void startApp() {
        if (Display.getDisplay(this).getCurrent() == null) {
            new SplashScreen(this);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void onSplashFinished() {
        GameCanvas canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }
}
