package unnamed;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import basic.BeginMidlet;

/**
 * The MIDlet started in MicroEmulator without a window, as the player starts it, and keys held
 * for whole frames of the game's own thread (GameScreen.ticks). The host paints the screen on its
 * own thread after each frame's repaint, as in its window; a second painter here would run the
 * layers' loading steps twice at once.
 */
class RunningGame {
    /**
     * The negative key codes GameScreen receives for the arrows, fire and the two soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static GameScreen screen;

    interface Condition {
        boolean holds() throws Exception;
    }

    static void start() throws Exception {
        // "--appclassloader system" loads the MIDlet with the tests' class loader, so the statics
        // the tests read are the ones the game runs on.
        Headless.main(new String[] {"--appclassloader", "system", "basic.BeginMidlet"});
        // The instance is checked for null first, because there is no display to ask before the
        // MIDlet exists.
        while (BeginMidlet.getInstance() == null || !(Display.getDisplay(BeginMidlet.getInstance()).getCurrent() instanceof GameScreen)) {
            Thread.sleep(20);
        }
        screen = (GameScreen) Display.getDisplay(BeginMidlet.getInstance()).getCurrent();
    }

    /**
     * Starts the MIDlet and a new game as a player does: yes to the music question, fire for the
     * menu bar and its first entry; waits until the hero is in the village and the map takes keys.
     */
    static void startNewGame() throws Exception {
        start();
        // The logo takes no key, so the right soft key is pressed until the menu shows.
        while (!GameScreen.containsUnit(GameScreen.menuView)) {
            press(RIGHT_SOFT);
        }
        newGame();
    }

    /**
     * From the main menu: fire for the menu bar and its first entry, until the new hero is made;
     * then waits until the opening has loaded the village and handed over the keys. The last game's
     * map may still be ready when the hero is made, so the wait sees the new map load first.
     */
    static void newGame() throws Exception {
        // The player is compared by identity, so a hero left over from an earlier game does not
        // end the loop.
        Character last = GameWorld.player;
        while (GameWorld.player == last) {
            press(FIRE);
        }
        // The wait for 0 comes first, so a map that is still ready from the last game cannot end
        // the wait early.
        until(() -> GameScreen.mapView.loadState == 0);
        untilMapTakesKeys();
    }

    /** Waits until the map is loaded and the hero has control (the scripts have returned). */
    static void untilMapTakesKeys() throws Exception {
        until(() -> GameWorld.combatEnabled == 1 && GameScreen.mapView.loadState == 1);
    }

    /** Waits until the game's thread has run n more frames. */
    static void frames(int n) throws InterruptedException {
        // There is no time limit: if the game's thread stops, only the test's timeout ends this
        // wait.
        int end = GameScreen.ticks + n;
        while (GameScreen.ticks < end) {
            Thread.sleep(5);
        }
    }

    /**
     * Holds each key in turn for two frames, then lets it go for two: the count goes up as a frame
     * starts, so only the second frame is sure to be whole, with the key down or up.
     */
    static void press(int... keyCodes) throws InterruptedException {
        for (int i = 0; i < keyCodes.length; i++) {
            screen.keyPressed(keyCodes[i]);
            frames(2);
            screen.keyReleased(keyCodes[i]);
            frames(2);
        }
    }

    /**
     * Runs script lines on the game's thread: a started script that was never executed runs from
     * its first line in MenuScene's next update, as resumed scripts do.
     */
    static void script(String lines) throws InterruptedException {
        // The appended "end" stops the run after the given lines.
        Menu menu = new Menu("/test", lines + "\nend");
        menu.setRunning(true);
        MenuScene.start(menu);
        // Two frames, so that one whole update has run the script.
        frames(2);
    }

    /**
     * Waits until a load from a slot has ended: the load drops the menu in the frame it starts, and
     * ends with mapShown and the map ready.
     */
    static void untilLoaded() throws Exception {
        until(() -> !GameScreen.containsUnit(GameScreen.menuView) && GameWorld.mapShown
                && GameScreen.mapView.loadState == 1);
    }

    /** Waits, frame by frame, until the condition holds. */
    static void until(Condition condition) throws Exception {
        // The condition is checked before any frame, so one that already holds returns at once.
        while (!condition.holds()) {
            frames(1);
        }
    }
}
