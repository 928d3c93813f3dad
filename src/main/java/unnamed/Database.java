package unnamed;

import java.util.Vector;

/**
 * A data table (/gamedb/*.db): a UTF-8 text file with one row per line and the fields separated
 * by tabs; column 0 is the row's key. Empty lines and lines starting with '#' are skipped.
 */
public class Database {
    private Vector rows = new Vector();

    public Database(String text) {
        String[] lines = split(text, '\n');
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // Lines ending in CRLF lose the CR, so their last field matches without it.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            // A file ending in a newline yields a final empty line, which is skipped here.
            if (line.length() > 0 && !line.startsWith("#")) {
                rows.addElement(split(line, '\t'));
            }
        }
    }

    // Splits at every separator; unlike GameUtil.split, empty fields are kept.
    static String[] split(String text, char separator) {
        Vector fields = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) >= 0) {
            fields.addElement(text.substring(start, end));
            start = end + 1;
        }
        // The text after the last separator is always kept: "a\t\tb" gives {"a", "", "b"} and
        // "a\t" gives {"a", ""}.
        fields.addElement(text.substring(start));
        String[] parts = new String[fields.size()];
        fields.copyInto(parts);
        return parts;
    }

    /** The row whose column 0 equals key, or null. */
    public String[] findRow(String key) {
        // A linear scan, so with duplicate keys the first row wins.
        for (int i = 0; i < rows.size(); i++) {
            String[] row = (String[]) rows.elementAt(i);
            if (row[0].equals(key)) {
                return row;
            }
        }
        return null;
    }

    public int getRowCount() {
        return rows.size();
    }

    public String[] getRow(int index) {
        return (String[]) rows.elementAt(index);
    }

    public void close() {
        rows.removeAllElements();
    }
}
