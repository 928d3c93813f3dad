package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A warp cell of a map: when the hero touches it, GameWorld runs the label "main" of its script.
 *
 * <p>The cell infos end the ".m" stream (numbers little-endian, strings a length byte and then
 * that many UTF-16LE chars, as in the rest of the file):</p>
 * <pre>
 * count:u16
 * count x { tileX:u16 tileY:u16 scriptPath:string }
 * </pre>
 */
public class TileInfo {
    private int tileX;
    private int tileY;
    private String scriptPath;

    private TileInfo() {
    }

    /** Reads the cell infos; null when there are none or the stream ends early. */
    public static TileInfo[] readCellInfos(InputStream is) {
        try {
            int count = GameUtil.readShort(is, 1);
            // No infos give null rather than an empty array, so callers must check for null.
            if (count == 0) {
                return null;
            }
            TileInfo[] infos = new TileInfo[count];
            for (int i = 0; i < count; i++) {
                TileInfo info = new TileInfo();
                info.tileX = GameUtil.readShort(is, 1);
                info.tileY = GameUtil.readShort(is, 1);
                info.scriptPath = GameUtil.readString(is, 0);
                infos[i] = info;
            }
            return infos;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public int getTileX() {
        return tileX;
    }

    public int getTileY() {
        return tileY;
    }

    public String getScriptPath() {
        return scriptPath;
    }
}
