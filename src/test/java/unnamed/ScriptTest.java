/*
 * Tests Menu scripts loaded from /test.s, with a handler registered under "test" that adds,
 * records notes and pauses. A paused script continues only after setRunning(true) and a later
 * MenuScene update.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** Menu, the script engine, with MenuScene. */
public class ScriptTest {
    /**
     * These fields are fresh for each test because JUnit makes a new instance per test.
     */
    Vector notes = new Vector();
    Menu waiting;

    @Before
    public void setUp() {
        MenuScene.getInstance().register(new Actionable() {
            public void runScript(Menu script, String cmd) {
                if (cmd.equals("add")) {
                    // The first int read is kept in b. The sum of both ints is pushed back for the
                    // script to use.
                    int b = script.readInt();
                    script.pushInt(script.readInt() + b);
                } else if (cmd.equals("note")) {
                    notes.addElement(script.readString());
                } else if (cmd.equals("wait")) {
                    // The handler keeps the script and stops it, so the test can later resume it
                    // with setRunning(true) and an update.
                    waiting = script;
                    script.setRunning(false);
                }
            }
        }, "test");
    }

    @Test
    public void sectionCallsHandlerBranchesPausesAndResumes() {
        Menu script = ResourceManager.loadScript("/test.s");
        assertEquals("/test.s", script.scriptName);
        script.execute("main");
        assertEquals(1, notes.size());
        assertEquals("five found", notes.elementAt(0));

        // The script is still stopped, so this update adds no note.
        MenuScene.getInstance().update();
        assertEquals(1, notes.size());

        waiting.setRunning(true);
        MenuScene.getInstance().update();
        assertEquals(2, notes.size());
        assertEquals("resumed", notes.elementAt(1));

        // The run ended at the next label, so nothing more happens.
        waiting.setRunning(true);
        MenuScene.getInstance().update();
        assertEquals(2, notes.size());
    }

    @Test
    public void releasedScriptIsNotResumed() {
        Menu script = ResourceManager.loadScript("/test.s");
        script.execute("sum");
        // After clearPanel, the update adds nothing, so the single note is the one the execute
        // call made.
        MenuScene.clearPanel();
        script.setRunning(true);
        MenuScene.getInstance().update();
        assertEquals(1, notes.size());
    }

    @Test
    public void missingScriptIsNull() {
        assertNull(ResourceManager.loadScript("/gamess/none.s"));
    }
}
