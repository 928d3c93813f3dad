package unnamed;

/**
 * The listener of a map being read: TileMap hands it each object of the map.
 */
public interface CommandHandler {
    /**
     * @return false to stop reading the map
     */
    boolean onObject(int type, int index, int x, int y, String params, int extra);
}
