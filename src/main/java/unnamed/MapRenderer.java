package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws layer 0 of a map (the ground) into an off-screen image and blits it; TileMap.paintLayers
 * draws layer 1 over it. The image covers the region, the part of the screen the map occupies,
 * clipped to the view size, and is redrawn in full when the view position or a tileset's image id
 * has changed since it was drawn. Animated tiles of layer 0 therefore show the frame they had when
 * the image was last drawn.
 */
public class MapRenderer {
    private TileMap map;
    /** While set, refresh redraws the image on every call. */
    private boolean active;
    private int regionX;
    private int regionY;
    private int regionW;
    private int regionH;
    private int viewW;
    private int viewH;
    private int viewX;
    private int viewY;
    private Image buffer;
    /** The view position and the tilesets' image ids the buffer was drawn with. */
    private int drawnX;
    private int drawnY;
    private int[] drawnIds;

    public MapRenderer(TileMap map) {
        this.map = map;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** The screen rectangle the map's ground is drawn to. */
    public void setRegion(int x, int y, int w, int h) {
        // A change of size drops the image so the next redraw creates one of the new size; a move
        // alone keeps it.
        if (w != regionW || h != regionH) {
            buffer = null;
        }
        regionX = x;
        regionY = y;
        regionW = w;
        regionH = h;
    }

    /** The screen size; it clips the region. */
    public void setViewSize(int w, int h) {
        if (w != viewW || h != viewH) {
            buffer = null;
        }
        viewW = w;
        viewH = h;
    }

    /** The map pixel drawn at the region's top left corner. */
    public void setViewPosition(int x, int y) {
        viewX = x;
        viewY = y;
    }

    /** Redraws the image when it is out of date. */
    public void refresh() {
        if (buffer == null || active || viewX != drawnX || viewY != drawnY || idsChanged()) {
            redraw();
        }
    }

    /** Redraws the image. */
    public void flush() {
        redraw();
    }

    public void draw(Graphics g) {
        if (buffer != null) {
            g.drawImage(buffer, regionX, regionY, Graphics.TOP | Graphics.LEFT);
        }
    }

    // The image id of each tileset, 0 for a missing one.
    private int[] imageIds() {
        TileSet[] sets = map.tileSets;
        // With no tilesets the id list is empty, which idsChanged compares like any other list.
        int[] ids = new int[sets == null ? 0 : sets.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = sets[i] == null ? 0 : sets[i].imageId;
        }
        return ids;
    }

    private boolean idsChanged() {
        int[] ids = imageIds();
        // Before the first draw there are no recorded ids, so the image counts as out of date.
        if (drawnIds == null || ids.length != drawnIds.length) {
            return true;
        }
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] != drawnIds[i]) {
                return true;
            }
        }
        return false;
    }

    private void redraw() {
        // The image is the region clipped to the view: region 240x200 in view 240x180 gives a
        // 240x180 image.
        int w = Math.min(regionW, viewW);
        int h = Math.min(regionH, viewH);
        // A zero or negative size leaves no image, and draw then paints nothing.
        if (w <= 0 || h <= 0) {
            buffer = null;
            return;
        }
        if (buffer == null) {
            // The image is reused between redraws; it is created only after a size change dropped
            // it.
            buffer = Image.createImage(w, h);
        }
        // Recorded before drawing, so a map without layer 0 still counts as up to date and is not
        // redrawn every call.
        drawnX = viewX;
        drawnY = viewY;
        drawnIds = imageIds();
        Graphics g = buffer.getGraphics();
        g.setColor(0);
        // Cells with no tile stay black.
        g.fillRect(0, 0, w, h);
        TileLayer layer = map.layers == null ? null : map.layers[0];
        if (layer == null) {
            return;
        }
        int size = layer.getCellWidth();
        // Only whole cells overlapping the view are drawn. viewX 40, width 100 and 16-pixel cells
        // give columns 2 to 8, clamped to the map's last column.
        int firstCol = Math.max(0, viewX / size);
        int firstRow = Math.max(0, viewY / size);
        int lastCol = Math.min(map.getColumns() - 1, (viewX + w - 1) / size);
        int lastRow = Math.min(map.getRows() - 1, (viewY + h - 1) / size);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                int cell = layer.getCell(col, row);
                int number = layer.getTileSetNumber(cell);
                // Tileset number 0 marks an empty cell; numbers are 1-based, hence the - 1 below.
                if (number == 0) {
                    continue;
                }
                TileSet set = map.getTileSet(number - 1);
                if (set != null) {
                    // Tile numbers in a cell are also 1-based.
                    set.draw(g, col * size - viewX, row * size - viewY, layer.getTileNumber(cell) - 1, layer.getTransform(cell));
                }
            }
        }
    }
}
