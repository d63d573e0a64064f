package app.display;

import app.game.GameScreen;

public final class Loader implements Runnable {
    public final void run() {
        GameScreen.runLoad();
        GameScreen.stopLoading();
    }
}
