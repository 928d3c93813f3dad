package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * One layer of a map: a grid of 16 x 16 cells, each naming a tile of one of the map's tilesets.
 *
 * <p>The layer's part of the ".m" stream (numbers little-endian, as in the rest of the file):</p>
 * <pre>
 * cols:u16 rows:u16            the grid, the same as the map's
 * cols x rows cells            row by row, each three u8:
 *     tileset                  the tileset's number in the map header, from 1; 0 = empty cell
 *     tile                     the tile's number in that tileset, from 1
 *     transform                a Sprite.TRANS_* value (0 to 7)
 * </pre>
 * A cell code packs the three as tileset &lt;&lt; 16 | tile &lt;&lt; 8 | transform.
 */
public class TileLayer {
    private static final int SIZE = 16;
    private int cols;
    private int rows;
    private int[] cells;

    private TileLayer() {
    }

    public static TileLayer read(InputStream is) throws IOException {
        TileLayer layer = new TileLayer();
        layer.cols = GameUtil.readShort(is, 1);
        layer.rows = GameUtil.readShort(is, 1);
        // The cells are stored row by row, so cell (col, row) is at row * cols + col.
        layer.cells = new int[layer.cols * layer.rows];
        for (int i = 0; i < layer.cells.length; i++) {
            int set = GameUtil.readByte(is);
            int tile = GameUtil.readByte(is);
            int transform = GameUtil.readByte(is);
            // Each part takes 8 bits. Example: tileset 2, tile 5, transform 3 gives 2 << 16 | 5 <<
            // 8 | 3 = 132355.
            layer.cells[i] = set << 16 | tile << 8 | transform;
        }
        return layer;
    }

    public int getCellWidth() {
        return SIZE;
    }

    public int getCellHeight() {
        return SIZE;
    }

    /** The code of a cell. */
    public int getCell(int col, int row) {
        // col must be below cols; a larger col is not rejected and reads a cell of the next row.
        return cells[row * cols + col];
    }

    /** The tileset number of a cell code, from 1; 0 = empty. */
    public int getTileSetNumber(int cell) {
        return cell >> 16 & 0xff;
    }

    /** The tile number of a cell code, from 1. */
    public int getTileNumber(int cell) {
        return cell >> 8 & 0xff;
    }

    /** The Sprite.TRANS_* value of a cell code. */
    public int getTransform(int cell) {
        return cell & 0xff;
    }

    /** The tileset index of a cell, from 0; -1 for an empty cell. */
    public int getTileSetIndex(int col, int row) {
        // Number 0 (empty) becomes -1, so a tileset index of -1 marks an empty cell.
        return getTileSetNumber(getCell(col, row)) - 1;
    }

    /** The tile index of a cell, from 0; -1 when it has none. */
    public int getTileIndex(int col, int row) {
        return getTileNumber(getCell(col, row)) - 1;
    }
}
