package unnamed;

import java.util.Hashtable;

/**
 * The configuration file: one "key=integer" per line; lines starting with '#' are comments.
 */
public class ConfigReader {
    private Hashtable values = new Hashtable();

    public ConfigReader(String text) {
        String[] lines = ResourceManager.statements(text);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            int eq = line.indexOf('=');
            // eq > 0 skips lines without '=' and lines with an empty key. A later line with the
            // same key replaces the earlier one.
            if (eq > 0) {
                values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
    }

    /**
     * @param key the key
     * @param defaultValue the value when the key is absent
     */
    public int getInt(String key, int defaultValue) {
        String value = (String) values.get(key);
        // A value that is not a number throws NumberFormatException here, on reading, not when the
        // file is loaded.
        return value == null ? defaultValue : Integer.parseInt(value);
    }
}
