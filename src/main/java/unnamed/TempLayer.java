package unnamed;

/**
 * The "temp" script handler. Its one value, the save format's version, is written at the head of
 * each save's settings block and read back from it.
 */
public class TempLayer implements Actionable {
    public static byte saveVersion;

    /**
     * Every command of the temp script is accepted and has no effect.
     */
    public void runScript(Menu script, String cmd) {
    }

    /** Called whenever scripts are released; the handler keeps nothing between scripts. */
    public static void clear() {
    }
}
