package unnamed;

/**
 * A handler of script commands, registered with MenuScene under a name; a script line
 * "name.command" reaches it.
 */
public interface Actionable {
    /**
     * Carries out one command; its arguments are read from the script, and a value it gives back
     * is pushed to the script.
     */
    void runScript(Menu script, String cmd);
}
