package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A layer of the screen (the map, the menu, the dialog). GameScreen keeps its layers in a list:
 * each frame it ticks the active ones, hands the keys to the front one and draws the visible
 * ones. A layer starts ready (load state 1), and drawing paints it; after setLoadMode(0) drawing
 * runs its beforePaint step instead, once a frame, until the layer sets the state back to 1.
 */
public abstract class GameLayer {
    public boolean visible = true;
    public boolean active = true;
    public boolean acceptsKeys = true;
    /** 0 while loading, 1 when ready. */
    public byte loadState = 1;
    /** The loading step the layer has reached. */
    public int loadStep;
    public int screenId;
    public Renderable owner;
    public int baseWidth;
    public int baseHeight;

    public GameLayer(int width, int height) {
        baseWidth = width;
        baseHeight = height;
    }

    public void setId(int id) {
        screenId = id;
    }

    public void setListener(Renderable listener) {
        owner = listener;
    }

    /** Sets the size of the visible area inside the layer. */
    public void setLayout(int width, int height) {
    }

    /** Restarts loading (mode 0). */
    public void setLoadMode(int mode) {
        // Only 0 and 1 are used. Resetting loadStep makes loading start over from its first step.
        loadState = (byte) mode;
        loadStep = 0;
    }

    public void tick() {
        // While loading, no logic runs; loading advances only through beforePaint in draw.
        if (loadState == 1) {
            process();
        }
    }

    public void handleKeys() {
        handleKeyInput();
    }

    public void draw(Graphics g) {
        if (loadState == 0) {
            beforePaint(g);
        } else {
            paint(g);
        }
    }

    /** The frame's logic. */
    public void process() {
    }

    /** The keys, for the front layer. */
    public void handleKeyInput() {
    }

    /** A drawing step while loading. */
    public abstract void beforePaint(Graphics g);

    public abstract void paint(Graphics g);
}
