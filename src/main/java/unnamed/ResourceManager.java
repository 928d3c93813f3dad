package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads and caches the game's resources, and queues the frame's drawing.
 *
 * <p>Images are addressed by number. The fixed numbers below 1000 are the images
 * /img/&lt;id&gt;.png; an image loaded by path gets the next free number from 1000 on. An image is
 * read when it is first drawn or loaded, and read again after it was released.</p>
 *
 * <p>Every draw call takes a depth key as its last argument (4-argument image calls and
 * 8-argument region calls use 2000). flush draws the queue in ascending key order, calls with
 * equal keys in the order they were made.</p>
 */
public class ResourceManager {
    /**
     * Ids from here up index imagePaths (id - 1000); ids below are the fixed files /img/<id>.png.
     * getImage tells the two apart by this bound.
     */
    private static final int FIRST_PATH_ID = 1000;
    private static final int DEFAULT_DEPTH = 2000;
    private static final int RECT = 0;
    private static final int LINE = 1;
    private static final int TEXT = 2;
    private static final int CLIPPED_TEXT = 3;
    private static final int IMAGE = 4;

    /** id (Integer) -> Image */
    private static Hashtable images = new Hashtable();
    /** the path of image FIRST_PATH_ID + i */
    private static Vector imagePaths = new Vector();
    /** ids handed out by loadImage, released by releaseImages */
    private static Vector logoImages = new Vector();
    /**
     * Set on every resolveId call, for a new path or a known one, so it is not always the newest
     * id.
     */
    private static int lastId;
    /** sprite path -> definition */
    private static Hashtable sprites = new Hashtable();
    /** script path -> Menu */
    private static Hashtable scripts = new Hashtable();
    /** queued draw calls: int[] {depth, kind, ...}, with the text in texts at the same index */
    private static Vector queue = new Vector();
    /**
     * Kept parallel to queue: enqueue inserts into both at the same index and flush empties both,
     * so texts.elementAt(i) belongs to queue entry i.
     */
    private static Vector texts = new Vector();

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

    /** The lines of a text file, trimmed, without the empty ones and the '#' comments. */
    static String[] statements(String text) {
        String[] lines = Database.split(text, '\n');
        Vector kept = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() > 0 && !line.startsWith("#")) {
                kept.addElement(line);
            }
        }
        String[] result = new String[kept.size()];
        kept.copyInto(result);
        return result;
    }

    // A name without a leading '/' is taken from the root; one without an extension gets ext.
    private static String resourcePath(String name, String ext) {
        if (!name.startsWith("/")) {
            name = "/" + name;
        }
        // Only a dot after the last '/' counts as an extension. Example: "dir.v/hero" becomes
        // "/dir.v/hero.sprite", while "hero.png" stays "/hero.png".
        if (name.indexOf('.', name.lastIndexOf('/')) < 0) {
            name = name + ext;
        }
        return name;
    }

    /** A table from /gamedb, or null when the file is missing. */
    public static Database loadDatabase(String path) {
        String text = readText(path);
        return text == null ? null : new Database(text);
    }

    public static ConfigReader openConfig(String path) {
        String text = readText(path);
        // A missing file gives a reader over empty text, never null, so callers need no null
        // check.
        return new ConfigReader(text == null ? "" : text);
    }

    /** A script, or null when the file is missing. Each call reads the file anew. */
    public static Menu loadScript(String path) {
        String text = readText(path);
        if (text == null) {
            System.out.println("script missing: " + path);
            return null;
        }
        Menu menu = new Menu(path, text);
        // Replaces any earlier Menu for the path, so getMenu returns the one loaded last.
        scripts.put(path, menu);
        return menu;
    }

    /** The script loaded last from this path, loading it when there is none. */
    public static Menu getMenu(String path) {
        Menu menu = (Menu) scripts.get(path);
        return menu != null ? menu : loadScript(path);
    }

    /**
     * A new sprite from a ".sprite" file, drawn from an image; names may leave out the leading '/'
     * and the extensions ".sprite" and ".png". Returns null when the sprite file is missing.
     */
    public static AnimatedSprite loadSprite(String spritePath, String imagePath) {
        String path = resourcePath(spritePath, ".sprite");
        // Keyed by the resolved path, so "hero" and "/hero.sprite" share one cached definition.
        AnimatedSprite sprite = (AnimatedSprite) sprites.get(path);
        if (sprite == null) {
            String text = readText(path);
            if (text == null) {
                System.out.println("sprite missing: " + path);
                return null;
            }
            sprite = AnimatedSprite.read(text);
            sprites.put(path, sprite);
        }
        // Each caller gets a copy and the cached definition is never returned, so setting the
        // image, frame or position below leaves the cache as it was.
        sprite = sprite.copy();
        // The names are stored as given; only the id lookup resolves them.
        sprite.sheetName = spritePath;
        sprite.imageName = imagePath;
        sprite.spriteSheet = resolveId(imagePath);
        return sprite;
    }

    /** A copy sharing the sprite's definition and image, with its own frame and position. */
    public static AnimatedSprite copySprite(AnimatedSprite sprite) {
        return sprite.copy();
    }

    /** The number of an image path, handing out a new one for a path not seen before. */
    public static int resolveId(String imagePath) {
        String path = resourcePath(imagePath, ".png");
        // Paths are never removed from imagePaths, so a path keeps its number even after its image
        // is unloaded.
        int index = imagePaths.indexOf(path);
        if (index < 0) {
            index = imagePaths.size();
            imagePaths.addElement(path);
        }
        lastId = FIRST_PATH_ID + index;
        return lastId;
    }

    /** The number most recently handed out. */
    public static int lastImageId() {
        return lastId;
    }

    /** Loads an image by path for the logo overlay and gives its number. */
    public static int loadImage(String path) {
        int id = resolveId(path);
        load(id);
        // Loading the same path twice adds its id twice; the second unload in releaseImages then
        // finds nothing to remove.
        logoImages.addElement(new Integer(id));
        return id;
    }

    /** Releases the images of the logo overlay. */
    public static void releaseImages() {
        for (int i = 0; i < logoImages.size(); i++) {
            unload(((Integer) logoImages.elementAt(i)).intValue());
        }
        logoImages.removeAllElements();
    }

    /** The image with this number, read when needed; null when there is no such file. */
    static Image getImage(int id) {
        Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        if (image == null) {
            // An id of 1000 or more must come from resolveId; any other id is past the end of
            // imagePaths.
            String path = id >= FIRST_PATH_ID ? (String) imagePaths.elementAt(id - FIRST_PATH_ID) : "/img/" + id + ".png";
            try {
                image = Image.createImage(path);
                // Only a loaded image is cached, so a missing file is tried again, and logged
                // again, at every draw.
                images.put(key, image);
            } catch (Exception e) {
                System.out.println("image missing: " + path);
            }
        }
        return image;
    }

    public static void load(int id) {
        getImage(id);
    }

    public static void unload(int id) {
        // The id keeps its path, so the next getImage reads the file again.
        images.remove(new Integer(id));
    }

    /** Releases every image. */
    public static void unloadAll() {
        images.clear();
    }

    /** Forgets the sprite definitions. */
    public static void clearCache() {
        sprites.clear();
    }

    /** Forgets the scripts found by getMenu. */
    public static void flushCache() {
        scripts.clear();
    }

    /** Lets the VM reclaim what was released. */
    public static void releaseAll() {
        System.gc();
    }

    public static int getImageHeight(int id) {
        Image image = getImage(id);
        return image == null ? 0 : image.getHeight();
    }

    private static void enqueue(int[] call, String text) {
        // Binary search for the first entry with a greater depth keeps equal depths in call order.
        int low = 0;
        int high = queue.size();
        while (low < high) {
            // The unsigned shift keeps the midpoint non-negative even if low + high overflows.
            int mid = (low + high) >>> 1;
            if (((int[]) queue.elementAt(mid))[0] <= call[0]) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        // low is the first index whose depth is greater. Example: depths [5, 5, 9] and a new 5 go
        // in at index 2, after the two earlier 5s.
        queue.insertElementAt(call, low);
        texts.insertElementAt(text, low);
    }

    /**
     * A rectangle.
     * @param shape 1, the only shape the game uses
     * @param filled filled, or the outline
     */
    public static void drawRect(byte shape, int x, int y, int w, int h, boolean filled, int anchor, int rgb, int z) {
        // Layout that flush reads: c[2] x, c[3] y, c[4] w, c[5] h, c[6] filled, c[7] anchor, c[8]
        // rgb.
        enqueue(new int[] {z, RECT, x, y, w, h, filled ? 1 : 0, anchor, rgb}, null);
    }

    public static void drawLine(int x1, int y1, int x2, int y2, int anchor, int rgb, int z) {
        enqueue(new int[] {z, LINE, x1, y1, x2, y2, anchor, rgb}, null);
    }

    public static void drawText(String text, int x, int y, int anchor, int rgb, int z) {
        enqueue(new int[] {z, TEXT, x, y, anchor, rgb}, text);
    }

    /** Text drawn only inside the clip rectangle. */
    public static void drawClippedText(String text, int x, int y, int clipX, int clipY, int clipW, int clipH, int anchor, int rgb, int z) {
        enqueue(new int[] {z, CLIPPED_TEXT, x, y, anchor, rgb, clipX, clipY, clipW, clipH}, text);
    }

    public static void drawImage(int id, int x, int y, int anchor) {
        drawImage(id, x, y, anchor, 0, DEFAULT_DEPTH);
    }

    /** A whole image. @param transform a Sprite.TRANS_* value */
    public static void drawImage(int id, int x, int y, int anchor, int transform, int z) {
        // A width and height of -1 are resolved to the image's size at flush, once the image is
        // loaded.
        drawImageRegion(id, x, y, 0, 0, -1, -1, anchor, transform, z);
    }

    public static void drawImageRegion(int id, int x, int y, int srcX, int srcY, int w, int h, int anchor) {
        drawImageRegion(id, x, y, srcX, srcY, w, h, anchor, 0, DEFAULT_DEPTH);
    }

    /** A region of an image; a width of -1 takes the whole image. */
    public static void drawImageRegion(int id, int x, int y, int srcX, int srcY, int w, int h, int anchor, int transform, int z) {
        // Only the id is queued; the image is fetched at flush, so an image released before then
        // is read again.
        enqueue(new int[] {z, IMAGE, x, y, anchor, id, srcX, srcY, w, h, transform}, null);
    }

    /** Draws the queued calls by depth and empties the queue. */
    public static void flush(Graphics g) {
        for (int i = 0; i < queue.size(); i++) {
            int[] c = (int[]) queue.elementAt(i);
            switch (c[1]) {
                case RECT:
                    int x = c[2];
                    int y = c[3];
                    // fillRect and drawRect take no anchor, so it is applied here. Example:
                    // HCENTER, x 100, w 40 gives a left edge of 80.
                    if ((c[7] & Graphics.HCENTER) != 0) x -= c[4] / 2;
                    if ((c[7] & Graphics.RIGHT) != 0) x -= c[4];
                    if ((c[7] & Graphics.VCENTER) != 0) y -= c[5] / 2;
                    if ((c[7] & Graphics.BOTTOM) != 0) y -= c[5];
                    g.setColor(c[8]);
                    if (c[6] == 1) {
                        g.fillRect(x, y, c[4], c[5]);
                    } else {
                        g.drawRect(x, y, c[4], c[5]);
                    }
                    break;
                case LINE:
                    g.setColor(c[7]);
                    g.drawLine(c[2], c[3], c[4], c[5]);
                    break;
                case TEXT:
                    g.setColor(c[5]);
                    g.drawString((String) texts.elementAt(i), c[2], c[3], c[4]);
                    break;
                case CLIPPED_TEXT:
                    // The clip is saved because clipRect only narrows it; restoring it afterwards
                    // keeps later calls from being cut to this text's box.
                    int cx = g.getClipX();
                    int cy = g.getClipY();
                    int cw = g.getClipWidth();
                    int ch = g.getClipHeight();
                    g.clipRect(c[6], c[7], c[8], c[9]);
                    g.setColor(c[5]);
                    g.drawString((String) texts.elementAt(i), c[2], c[3], c[4]);
                    g.setClip(cx, cy, cw, ch);
                    break;
                case IMAGE:
                    Image image = getImage(c[5]);
                    if (image != null) {
                        // A negative size, as queued by drawImage, takes the whole width or
                        // height.
                        int w = c[8] < 0 ? image.getWidth() : c[8];
                        int h = c[9] < 0 ? image.getHeight() : c[9];
                        g.drawRegion(image, c[6], c[7], w, h, c[10], c[2], c[3], c[4]);
                    }
                    break;
            }
        }
        // Both vectors are emptied together so they stay index-aligned for the next frame.
        queue.removeAllElements();
        texts.removeAllElements();
    }
}
