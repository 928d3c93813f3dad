package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Loads and caches the game's resources.
 */
public class ResourceManager {

    /** The UTF-8 text of a resource, or null when it is missing. */
    static String readText(String path) {
        InputStream in = ResourceManager.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** A table from /gamedb, or null when the file is missing. */
    public static Database loadDatabase(String path) {
        String text = readText(path);
        return text == null ? null : new Database(text);
    }

    public static ConfigReader openConfig(String path) {
        String text = readText(path);
        return new ConfigReader(text == null ? "" : text);
    }
}
