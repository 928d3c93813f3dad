package basic;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

/**
 * The MIDlet: creates the game screen once and hands it the display. The game thread polls the
 * static flags after each frame: taskPending runs the queued URL request, quitRequested ends the
 * program, paused holds the game while the screen is hidden.
 */
public class BeginMidlet extends MIDlet {
    private static BeginMidlet instance;
    public static boolean taskPending;
    public static boolean quitRequested;
    public static boolean paused;
    private static String pendingUrl;
    private static boolean quitAfterUrl;
    private GameScreen screen;

    public BeginMidlet() {
        instance = this;
    }

    public static BeginMidlet getInstance() {
        return instance;
    }

    protected void startApp() {
        // The screen is created only once, so a startApp that follows a pause keeps the game state
        // and only shows the screen and starts its thread again.
        if (screen == null) {
            screen = new GameScreen();
        }
        Display.getDisplay(this).setCurrent(screen);
        screen.startThread();
    }

    /** The host pauses the MIDlet without hiding the canvas, so the game is paused here. */
    protected void pauseApp() {
        screen.pauseCanvas();
    }

    protected void destroyApp(boolean unconditional) {
        GameScreen.stopMusic(true);
    }

    /** Opens the queued URL on the game thread; asks to quit when the flag or the device says so. */
    public void runTask() {
        // Cleared first, so the request runs once even when platformRequest throws.
        taskPending = false;
        try {
            // platformRequest returns true when the device can only carry out the request after
            // the MIDlet exits, so that also ends the program.
            if (platformRequest(pendingUrl) || quitAfterUrl) {
                quitRequested = true;
            }
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void finish() {
        // notifyDestroyed does not call destroyApp itself, so the music is stopped here first.
        destroyApp(true);
        notifyDestroyed();
    }

    /** The game thread stops the music and finishes the MIDlet after the current frame. */
    public static void exitApp() {
        quitRequested = true;
    }

    /**
     * @param url the address to open
     * @param quit whether the program ends after the request
     */
    public static void openUrl(String url, boolean quit) {
        pendingUrl = url;
        quitAfterUrl = quit;
        taskPending = true;
    }
}
