package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A script (".s" file), run section by section.
 *
 * <p>The format, one statement per line (blank lines and lines starting with '#' are skipped):</p>
 * <pre>
 * name:                    a label: a section's start, or a jump target
 * handler.command a b ...  pushes the arguments a, b, ... and hands the command to the handler
 *                          registered under that name ("main", "temp", "map", "note")
 * if VALUE label           pops a value and jumps to the label when it equals VALUE
 * goto label               jumps to the label
 * end                      ends the run
 * </pre>
 * Arguments are separated by spaces; an argument holding spaces is written in double quotes.
 * Values are kept as text: numbers as digits, booleans as true and false.
 *
 * <p>Arguments and the values commands give back share one stack. A handler reads its arguments
 * from the top, so it reads the last one written first; a value a command gives back stays on
 * the stack for an if, or for the next command to read. A run ends at "end", at the end of the
 * file, or when it runs into the next label. A command may pause the script (setRunning(false));
 * it goes on with the next line once it is resumed, in MenuScene's next update.</p>
 */
public class Menu {
    /** The path the script was loaded from. */
    public String scriptName;
    /** One entry a line: the words, or a String for a label. */
    private Vector lines = new Vector();
    /** label -> line index (Integer) */
    private Hashtable labels = new Hashtable();
    private Vector stack = new Vector();
    private int next;
    private boolean running;
    private boolean inRun;

    public Menu(String path, String text) {
        scriptName = path;
        String[] rows = ResourceManager.statements(text);
        for (int i = 0; i < rows.length; i++) {
            String row = rows[i];
            // The label stays in the line list as a String, so a run that reaches it stops: that
            // is the end of the section.
            if (row.endsWith(":")) {
                String label = row.substring(0, row.length() - 1);
                // With a duplicate label, the later one wins.
                labels.put(label, new Integer(lines.size()));
                lines.addElement(label);
            } else {
                lines.addElement(words(row));
            }
        }
    }

    private static String[] words(String row) {
        Vector words = new Vector();
        int i = 0;
        while (i < row.length()) {
            char c = row.charAt(i);
            if (c == ' ' || c == '\t') {
                i++;
            } else if (c == '"') {
                // A quote must be closed on its line, or substring throws. An empty "" gives an
                // empty argument.
                int end = row.indexOf('"', i + 1);
                words.addElement(row.substring(i + 1, end));
                i = end + 1;
            } else {
                int end = i;
                while (end < row.length() && row.charAt(end) != ' ' && row.charAt(end) != '\t') {
                    end++;
                }
                words.addElement(row.substring(i, end));
                i = end;
            }
        }
        String[] result = new String[words.size()];
        words.copyInto(result);
        return result;
    }

    /** Runs the section that starts at the label; a missing label is reported and nothing runs. */
    public void execute(String label) {
        Integer index = (Integer) labels.get(label);
        if (index == null) {
            System.out.println(scriptName + ": no label " + label);
            return;
        }
        // + 1 skips the label line itself.
        next = index.intValue() + 1;
        // Values left from an earlier run are dropped, so they never reach this one.
        stack.removeAllElements();
        running = true;
        // Registered before running, so update resumes the script if a command pauses it.
        MenuScene.start(this);
        run();
    }

    /** Runs lines until the script waits or ends. */
    void run() {
        // A command that restarts this script with execute only moves next; the loop already
        // running goes on from the new position.
        if (inRun) {
            return;
        }
        inRun = true;
        while (running) {
            // Running into a label, or past the last line, ends the run like "end".
            Object line = next < lines.size() ? lines.elementAt(next) : null;
            if (!(line instanceof String[])) {
                stop();
                break;
            }
            // Advanced before the command runs, so a paused script resumes on the following line.
            next++;
            String[] words = (String[]) line;
            String cmd = words[0];
            if (cmd.equals("end")) {
                stop();
            } else if (cmd.equals("goto")) {
                jump(words[1]);
            } else if (cmd.equals("if")) {
                // The value is popped even when it does not match. The comparison is textual, so
                // "1" and "01" differ.
                if (pop().equals(words[1])) {
                    jump(words[2]);
                }
            } else {
                // Pushed in order, so "main.x 1 2" hands the handler 2 first, then 1.
                for (int i = 1; i < words.length; i++) {
                    stack.addElement(words[i]);
                }
                int dot = cmd.indexOf('.');
                // A command without a dot, or with an unregistered name, is reported; its
                // arguments stay on the stack.
                Actionable handler = dot < 0 ? null : MenuScene.getInstance().getHandler(cmd.substring(0, dot));
                if (handler == null) {
                    System.out.println(scriptName + ": no handler for " + cmd);
                } else {
                    handler.runScript(this, cmd.substring(dot + 1));
                }
            }
        }
        inRun = false;
    }

    private void jump(String label) {
        // The label must exist, or this throws NullPointerException.
        next = ((Integer) labels.get(label)).intValue() + 1;
    }

    private void stop() {
        running = false;
        MenuScene.stop(this);
    }

    /** Pauses the script (false) until it is resumed (true). */
    public void setRunning(boolean run) {
        // setRunning(false) from inside a command ends run's loop once the command returns.
        running = run;
    }

    private String pop() {
        // An empty stack makes lastElement throw NoSuchElementException.
        Object top = stack.lastElement();
        stack.removeElementAt(stack.size() - 1);
        return (String) top;
    }

    public int readInt() {
        return Integer.parseInt(pop());
    }

    public String readString() {
        return pop();
    }

    public boolean readBoolean() {
        // Anything other than "true" reads as false.
        return pop().equals("true");
    }

    public void pushInt(int value) {
        stack.addElement(String.valueOf(value));
    }

    public void pushBoolean(boolean value) {
        stack.addElement(value ? "true" : "false");
    }
}
