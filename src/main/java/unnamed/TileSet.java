package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map's tileset: one image cut into 16 x 16 cells and the tiles drawn from it. It is read from a
 * UTF-8 text file (the ".m" header names it, under /map).
 *
 * <p>The format, one statement per line (blank lines and lines starting with '#' are skipped,
 * values are separated by spaces):</p>
 * <pre>
 * image PATH                     the image; its cells are numbered from 0, left to right and then
 *                                row by row
 * tile PASS PRIORITY CELL...     the next tile (tiles are numbered from 0 in file order): PASS is 1
 *                                for ground that can be walked on and 0 for a blocked tile,
 *                                PRIORITY is Tile.getPriority, the CELLs are its animation frames
 * </pre>
 * Example: "tile 0 0 2 3" is a blocked tile that shows cells 2 and 3 in turn.
 */
public class TileSet {
    private static final int SIZE = 16;
    /** The id of the tileset's image in ResourceManager. TileMap.shiftTileImages adds the map tone to it. */
    public int imageId;
    private Tile[] tiles;
    /** Cells per row of the image. */
    private int columns;

    private TileSet() {
    }

    /** Reads a tileset file, or returns null when it is missing or names no image. */
    public static TileSet load(String path) {
        String text = ResourceManager.readText(path);
        if (text == null) {
            System.out.println("tileset missing: " + path);
            return null;
        }
        TileSet set = new TileSet();
        String imagePath = null;
        Vector tiles = new Vector();
        String[] lines = ResourceManager.statements(text);
        for (int i = 0; i < lines.length; i++) {
            String[] words = GameUtil.split(lines[i], ' ');
            // Lines starting with any other word are skipped.
            if (words[0].equals("image")) {
                imagePath = words[1];
            } else if (words[0].equals("tile")) {
                // The frames are every word after "tile PASS PRIORITY".
                short[] frames = new short[words.length - 3];
                for (int k = 0; k < frames.length; k++) {
                    frames[k] = (short) Integer.parseInt(words[k + 3]);
                }
                // Only the exact text "1" makes a tile walkable; any other PASS value blocks it.
                tiles.addElement(new Tile(words[1].equals("1"), Integer.parseInt(words[2]), frames));
            }
        }
        if (imagePath == null) {
            System.out.println("tileset without image: " + path);
            return null;
        }
        // The path is resolved here but the image is read only on the next line, by getImage.
        set.imageId = ResourceManager.resolveId(imagePath);
        set.tiles = new Tile[tiles.size()];
        tiles.copyInto(set.tiles);
        Image image = ResourceManager.getImage(set.imageId);
        // The columns come from the image's width, for example 128 pixels giving 8. A missing or
        // narrower image counts as 1 column, so the % and / in draw never divide by zero.
        set.columns = image == null ? 1 : Math.max(1, image.getWidth() / SIZE);
        return set;
    }

    /** Tile index (from 0), or null when there is no such tile. */
    public Tile getTile(int index) {
        return index >= 0 && index < tiles.length ? tiles[index] : null;
    }

    /**
     * Draws the current frame of a tile with its top left corner at (x, y).
     *
     * <p>With g null the tile is queued in ResourceManager with the depth key y + 16, the screen y
     * of the tile's bottom edge: sprites are queued with the screen y of their feet, so a sprite
     * standing above the tile's bottom edge is covered by it and one standing below is drawn over
     * it (at equal keys the sprite, queued later, is drawn over). With a Graphics the tile is drawn
     * at once (MapRenderer's buffer).</p>
     *
     * @param transform a Sprite.TRANS_* value
     */
    public void draw(Graphics g, int x, int y, int tileIndex, int transform) {
        Tile tile = getTile(tileIndex);
        if (tile == null) {
            return;
        }
        int cell = tile.frames[tile.frame];
        // Example: cell 10 with 8 columns gives srcX 2 * 16 = 32 and srcY 1 * 16 = 16.
        int srcX = cell % columns * SIZE;
        int srcY = cell / columns * SIZE;
        if (g == null) {
            ResourceManager.drawImageRegion(imageId, x, y, srcX, srcY, SIZE, SIZE, Graphics.TOP | Graphics.LEFT, transform, y + SIZE);
        } else {
            Image image = ResourceManager.getImage(imageId);
            if (image != null) {
                g.drawRegion(image, srcX, srcY, SIZE, SIZE, transform, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** Frees the image. */
    public void release() {
        // The id stays with its path, so a later draw reads the image again.
        ResourceManager.unload(imageId);
    }
}
