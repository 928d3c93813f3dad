package unnamed;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import basic.BeginMidlet;

/**
 * The MIDlet started in MicroEmulator without a window, as the player starts it, and keys held
 * for whole frames of the game's own thread (GameScreen.ticks). The headless display paints each
 * repaint the game asks for into its own image, as the window would.
 */
class RunningGame {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static GameScreen screen;

    interface Condition {
        boolean holds() throws Exception;
    }

    static void start() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "basic.BeginMidlet"});
        while (BeginMidlet.getInstance() == null || !(Display.getDisplay(BeginMidlet.getInstance()).getCurrent() instanceof GameScreen)) {
            Thread.sleep(20);
        }
        screen = (GameScreen) Display.getDisplay(BeginMidlet.getInstance()).getCurrent();
    }

    /** Waits until the game's thread has run n more frames. */
    static void frames(int n) throws InterruptedException {
        int end = GameScreen.ticks + n;
        while (GameScreen.ticks < end) {
            Thread.sleep(5);
        }
    }

    /** Holds a key for two frames, then lets it go for one. */
    static void press(int keyCode) throws InterruptedException {
        screen.keyPressed(keyCode);
        frames(2);
        screen.keyReleased(keyCode);
        frames(1);
    }

    /** Waits, frame by frame, until the condition holds. */
    static void until(Condition condition) throws Exception {
        while (!condition.holds()) {
            frames(1);
        }
    }
}
