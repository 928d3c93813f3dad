package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The script scene: the handlers scripts call by name, and the scripts that have started and not
 * ended. update, called once a frame, lets each resumed script run on until it waits or ends.
 */
public class MenuScene {
    private static MenuScene instance;
    private Hashtable handlers = new Hashtable();
    private static Vector scripts = new Vector();

    public static MenuScene getInstance() {
        if (instance == null) {
            instance = new MenuScene();
        }
        return instance;
    }

    public void register(Actionable handler, String name) {
        handlers.put(name, handler);
    }

    Actionable getHandler(String name) {
        return (Actionable) handlers.get(name);
    }

    public void update() {
        // Iterates over a copy, because a script that ends removes itself from the list during its
        // run, which would shift the indices.
        Vector started = new Vector();
        for (int i = 0; i < scripts.size(); i++) {
            started.addElement(scripts.elementAt(i));
        }
        for (int i = 0; i < started.size(); i++) {
            ((Menu) started.elementAt(i)).run();
        }
    }

    static void start(Menu script) {
        // No duplicates, so a script restarted while already listed still runs only once per
        // update.
        if (!scripts.contains(script)) {
            scripts.addElement(script);
        }
    }

    /** The script ended or was released: update no longer runs it. */
    static void stop(Menu script) {
        scripts.removeElement(script);
    }

    /** Releases every script but this one. */
    public static void pushPanel(Menu script) {
        // A released script is not stopped; update just no longer resumes it.
        scripts.removeAllElements();
        scripts.addElement(script);
    }

    /**
     * Releases one script.
     * @param removeCurrent always false in the game; the script is released either way
     */
    public static void showPanel(Menu script, boolean removeCurrent) {
        stop(script);
    }

    /** Releases every script. */
    public static void clearPanel() {
        scripts.removeAllElements();
    }
}
