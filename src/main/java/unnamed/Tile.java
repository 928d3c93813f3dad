package unnamed;

/**
 * One tile of a TileSet: whether it can be walked on, its priority and its animation frames. A
 * frame is a 16 x 16 cell of the tileset's image; a tile with one frame does not animate. One Tile
 * is shared by every map cell that shows it.
 */
public class Tile {
    /** Milliseconds per animation frame. */
    private static final int FRAME_TIME = 250;
    private boolean passable;
    private int priority;
    /** The image cells of the frames, numbered as in TileSet. */
    short[] frames;
    /** The current frame, an index into frames. */
    int frame;

    Tile(boolean passable, int priority, short[] frames) {
        this.passable = passable;
        this.priority = priority;
        this.frames = frames;
    }

    /**
     * Moves to the frame the clock is at. TileMap calls this for every drawn cell of the tile, so
     * the frame follows the time, not the number of calls.
     */
    public void animate() {
        if (frames.length > 1) {
            // Frames follow the wall clock. Example: three frames at 1600 ms give 1600 / 250 = 6
            // and 6 % 3 = 0, frame 0. All tiles with the same frame count change frame at the same
            // moment.
            frame = (int) (System.currentTimeMillis() / FRAME_TIME % frames.length);
        }
    }

    /** A tile with a priority above 0 also blocks while TileMap.warned is set (GameWorld.isTileFree). */
    public int getPriority() {
        return priority;
    }

    /** True when the tile can be walked on: GameWorld.isTileFree blocks a cell whose tile returns false. */
    public boolean isWalkable() {
        return passable;
    }
}
