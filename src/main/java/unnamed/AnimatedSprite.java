package unnamed;

import java.util.Vector;

/**
 * An animated sprite: actions made of frames, drawn from one image through ResourceManager's
 * queue. The definition is read from a ".sprite" text file and shared by every copy; each copy
 * keeps its own image id, action, frame and position.
 *
 * <p>The ".sprite" format, one statement per line (blank lines and lines starting with '#' are
 * skipped, numbers are separated by spaces):</p>
 * <pre>
 * size W H                  the sprite's width and height
 * action                    starts the next action (actions are numbered from 0)
 * frame                     starts the next frame of the current action
 * image SX SY W H DX DY     a region (SX, SY, W, H) of the image, drawn at (x + DX, y + DY)
 * box DX DY W H             the frame's next box, relative to the position: box 0 is the
 *                           body, box 1 the attack
 * </pre>
 * The position (x, y) is the sprite's bottom centre, so a part usually has DX = -W/2, DY = -H.
 */
public class AnimatedSprite {
    public boolean visible = true;
    public byte effectType;
    /** The id of the image the frames are cut from (ResourceManager's numbered images). */
    public int spriteSheet;
    /** The two names the sprite was loaded with. */
    public String sheetName;
    public String imageName;
    private short width;
    private short height;
    /** [action][frame] = 6 values per image region: SX SY W H DX DY. */
    private short[][][] parts;
    /** [action][frame][box] = {DX, DY, W, H}. */
    private short[][][][] boxes;
    private int action;
    private int frame;
    private boolean finished;
    private int x;
    private int y;

    private AnimatedSprite() {
    }

    /** Reads a definition from the text of a ".sprite" file. */
    static AnimatedSprite read(String text) {
        AnimatedSprite sprite = new AnimatedSprite();
        Vector actions = new Vector();
        Vector frames = null;
        Vector frame = null;
        // Each statement's first word is its keyword.
        String[] lines = ResourceManager.statements(text);
        for (int i = 0; i < lines.length; i++) {
            String[] words = GameUtil.split(lines[i], ' ');
            if (words[0].equals("size")) {
                sprite.width = (short) Integer.parseInt(words[1]);
                sprite.height = (short) Integer.parseInt(words[2]);
            } else if (words[0].equals("action")) {
                frames = new Vector();
                actions.addElement(frames);
            } else if (words[0].equals("frame")) {
                frame = new Vector();
                // A frame statement must follow an action, and an image or box statement must
                // follow a frame; otherwise the list is still null and reading throws.
                frames.addElement(frame);
            } else {
                // The first value says which kind of statement it was: 6 numbers for image, 4 for box.
                short[] values = new short[words.length];
                values[0] = (short) (words.length - 1);
                for (int k = 1; k < words.length; k++) {
                    values[k] = (short) Integer.parseInt(words[k]);
                }
                frame.addElement(values);
            }
        }
        int actionCount = actions.size();
        sprite.parts = new short[actionCount][][];
        sprite.boxes = new short[actionCount][][][];
        for (int a = 0; a < actionCount; a++) {
            frames = (Vector) actions.elementAt(a);
            sprite.parts[a] = new short[frames.size()][];
            sprite.boxes[a] = new short[frames.size()][][];
            for (int f = 0; f < frames.size(); f++) {
                frame = (Vector) frames.elementAt(f);
                Vector images = new Vector();
                Vector boxList = new Vector();
                for (int k = 0; k < frame.size(); k++) {
                    short[] values = (short[]) frame.elementAt(k);
                    // The entry drops the count. Exactly 6 numbers make an image part, and any
                    // other count goes among the boxes; the keyword itself is never checked.
                    short[] entry = new short[values[0]];
                    System.arraycopy(values, 1, entry, 0, entry.length);
                    (values[0] == 6 ? images : boxList).addElement(entry);
                }
                // The parts are flattened so draw can step by 6. With two parts, the array holds
                // 12 shorts and the second part's DX is at index 10.
                short[] flat = new short[images.size() * 6];
                for (int k = 0; k < images.size(); k++) {
                    System.arraycopy((short[]) images.elementAt(k), 0, flat, k * 6, 6);
                }
                sprite.parts[a][f] = flat;
                sprite.boxes[a][f] = new short[boxList.size()][];
                boxList.copyInto(sprite.boxes[a][f]);
            }
        }
        return sprite;
    }

    /** A new sprite that shares this one's definition and image, at action 0, frame 0. */
    AnimatedSprite copy() {
        AnimatedSprite sprite = new AnimatedSprite();
        sprite.width = width;
        sprite.height = height;
        // The arrays are shared, not copied, so a change to them shows in every copy. Action,
        // frame and position start at 0.
        sprite.parts = parts;
        sprite.boxes = boxes;
        sprite.spriteSheet = spriteSheet;
        sprite.sheetName = sheetName;
        sprite.imageName = imageName;
        return sprite;
    }

    /**
     * Steps one frame. After the last frame the action starts again and counts as finished until
     * the next step.
     */
    public void nextFrame() {
        finished = false;
        // With 3 frames, frame 2 steps to 3, wraps to 0 and sets finished, which holds only until
        // the next step.
        if (++frame >= parts[action].length) {
            frame = 0;
            finished = true;
        }
    }

    /** Plays an action from its first frame; the action already playing goes on undisturbed. */
    public void setAction(int index) {
        // Asking again for the playing action does not restart it.
        if (index != action) {
            action = index;
            frame = 0;
            finished = false;
        }
    }

    /** Moves to a frame of the current action. */
    public void setStartFrame(int index) {
        // Not checked: the index must be below getFrameCount, or draw and getCollisionBox throw.
        frame = index;
    }

    public int getActionCount() {
        return parts.length;
    }

    /** The number of frames of the current action. */
    public int getFrameCount() {
        return parts[action].length;
    }

    /** The current frame within the action. */
    public int getFrame() {
        return frame;
    }

    /** The current action. */
    public int getFrameIndex() {
        return action;
    }

    /** Whether the current action has just played through. */
    public boolean isActionFinished() {
        return finished;
    }

    /** Queues the current frame at (x, y) with depth key z; the sprite keeps that position. */
    public void draw(int x, int y, int z) {
        // The position is stored before the visibility test, so a hidden sprite still collides
        // where it was last drawn.
        this.x = x;
        this.y = y;
        if (!visible) {
            return;
        }
        short[] flat = parts[action][frame];
        for (int k = 0; k < flat.length; k += 6) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x + DX, y + DY) is the part's top
            // left corner.
            ResourceManager.drawImageRegion(spriteSheet, x + flat[k + 4], y + flat[k + 5], flat[k], flat[k + 1], flat[k + 2], flat[k + 3], 20, 0, z);
        }
    }

    /** Draws at (x, y), sorted by y. */
    public void draw(int x, int y) {
        draw(x, y, y);
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void nudge(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Box k of the current frame as {DX, DY, W, H} relative to the position, or null. */
    public short[] getCollisionBox(int k) {
        short[][] frameBoxes = boxes[action][frame];
        // A frame may have fewer boxes than asked for, for example no attack box; the caller gets
        // null.
        return k < frameBoxes.length ? frameBoxes[k] : null;
    }

    /** The body box. */
    public short[] getCollisionBox() {
        return getCollisionBox(0);
    }

    /** Whether this sprite's body box meets the other's. */
    public boolean collidesWith(AnimatedSprite other) {
        return GameUtil.collides(this, other, 0, 0);
    }

    /** Whether box k meets the rectangle (x, y, w, h). */
    public boolean overlapsRect(int k, int x, int y, int w, int h) {
        short[] box = getCollisionBox(k);
        // Position (100, 200) with box {-8, -30, 16, 30} gives the rectangle (92, 170, 16, 30).
        return box != null && GameUtil.intersects(this.x + box[0], this.y + box[1], box[2], box[3], x, y, w, h);
    }
}
