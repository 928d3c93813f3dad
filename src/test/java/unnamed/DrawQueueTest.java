/*
 * Checks ResourceManager's static draw queue and AnimatedSprite. Rectangles, text and lines are
 * queued with a depth, and `flush` replays them on a `Graphics` in depth order, then empties the
 * queue. Sprites from `loadSprite` are checked for actions, frame stepping, per-frame collision
 * boxes, and copies that share a sheet but keep their own frame. `RecordingGraphics` turns each
 * call into a string that the assertions compare.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** ResourceManager's draw queue and AnimatedSprite. */
public class DrawQueueTest {

    /** Records what reaches the screen. */
    static class RecordingGraphics extends Graphics {
        /**
         * One string per draw call, in the order `flush` issues them.
         */
        Vector calls = new Vector();
        /**
         * The last colour set is appended to each record, so a test sees the colour in force when
         * each shape was drawn.
         */
        int color;

        public void setColor(int rgb) {
            color = rgb;
        }

        public void fillRect(int x, int y, int w, int h) {
            calls.addElement("fill " + x + "," + y + " " + w + "x" + h + " #" + color);
        }

        public void drawRect(int x, int y, int w, int h) {
            calls.addElement("rect " + x + "," + y + " " + w + "x" + h + " #" + color);
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
            calls.addElement("line #" + color);
        }

        public void drawString(String s, int x, int y, int anchor) {
            calls.addElement("text " + s + " #" + color);
        }
    }

    @Test
    public void queueDrawsByDepthNotByCallOrder() {
        // The last argument is the depth, and the one before it is the colour. Depths 2000, 2001,
        // 1 and 2000 come out as line, fill, rect, text, so the two depth-2000 rectangles keep
        // their call order.
        ResourceManager.drawRect((byte) 1, 0, 0, 10, 10, true, 20, 1, 2000);
        ResourceManager.drawText("hud", 5, 5, 20, 2, 2001);
        ResourceManager.drawLine(0, 0, 9, 9, 20, 3, 1);
        ResourceManager.drawRect((byte) 1, 1, 1, 4, 4, false, 20, 4, 2000);
        RecordingGraphics g = new RecordingGraphics();
        ResourceManager.flush(g);
        assertEquals("line #3", g.calls.elementAt(0));
        assertEquals("fill 0,0 10x10 #1", g.calls.elementAt(1));
        assertEquals("rect 1,1 4x4 #4", g.calls.elementAt(2));
        assertEquals("text hud #2", g.calls.elementAt(3));

        RecordingGraphics next = new RecordingGraphics();
        ResourceManager.flush(next);
        // A second flush draws nothing, because the first one emptied the queue.
        assertEquals(0, next.calls.size());
    }

    @Test
    public void rectangleAnchorMovesItsCorner() {
        // Anchoring at HCENTER|BOTTOM moves the top-left corner to 100 - 20/2 = 90 and 50 - 10 =
        // 40.
        ResourceManager.drawRect((byte) 1, 100, 50, 20, 10, true, Graphics.HCENTER | Graphics.BOTTOM, 0, 2000);
        RecordingGraphics g = new RecordingGraphics();
        ResourceManager.flush(g);
        assertEquals("fill 90,40 20x10 #0", g.calls.elementAt(0));
    }

    @Test
    public void spriteStepsThroughActionFramesWithBoxes() {
        AnimatedSprite sprite = ResourceManager.loadSprite("test", "test");
        // The test sprite has 2 actions, 3 frames in action 0, and a 20x30 size.
        assertEquals(2, sprite.getActionCount());
        assertEquals(3, sprite.getFrameCount());
        assertEquals(20, sprite.getWidth());
        assertEquals(30, sprite.getHeight());
        // Box 0 of frame 0 starts at x -8, and its fourth value is 28.
        short[] body = sprite.getCollisionBox(0);
        assertEquals(-8, body[0]);
        assertEquals(28, body[3]);
        assertEquals(12, sprite.getCollisionBox(1)[2]);

        sprite.nextFrame();
        assertEquals(1, sprite.getFrame());
        // Box 1 exists on frame 0 but is null on frame 1, so boxes are per frame.
        assertNull(sprite.getCollisionBox(1));
        assertFalse(sprite.isActionFinished());
        sprite.nextFrame();
        sprite.nextFrame();
        // The third step wraps back to frame 0 and marks the action finished. The next step clears
        // the flag.
        assertEquals(0, sprite.getFrame());
        assertTrue(sprite.isActionFinished());
        sprite.nextFrame();
        assertFalse(sprite.isActionFinished());

        // Playing the same action again does not restart it; another action starts at frame 0.
        sprite.setAction(0);
        assertEquals(1, sprite.getFrame());
        sprite.setAction(1);
        // After the switch, `getFrameIndex` reports 1 and `getFrame` is back at 0. Action 1
        // reports finished after a single step.
        assertEquals(1, sprite.getFrameIndex());
        assertEquals(0, sprite.getFrame());
        sprite.nextFrame();
        assertTrue(sprite.isActionFinished());
    }

    @Test
    public void copiesShareTheDefinitionButNotTheFrame() {
        // Path-style names load the same data as the bare ids, since `resolveId("test")` gives the
        // same sheet.
        AnimatedSprite sprite = ResourceManager.loadSprite("/test.sprite", "/test.png");
        AnimatedSprite copy = ResourceManager.copySprite(sprite);
        sprite.nextFrame();
        assertEquals(0, copy.getFrame());
        assertEquals(sprite.spriteSheet, copy.spriteSheet);
        assertEquals(sprite.spriteSheet, ResourceManager.resolveId("test"));
    }

    @Test
    public void spriteDrawQueuesAtItsPosition() {
        AnimatedSprite sprite = ResourceManager.loadSprite("test", "test");
        // `draw` stores the position even when `visible` is false, as the second call shows.
        sprite.draw(50, 60, 7);
        assertEquals(50, sprite.getX());
        assertEquals(60, sprite.getY());
        sprite.visible = false;
        sprite.draw(1, 2, 7);
        assertEquals(1, sprite.getX());
        // The queue is static, so flushing here keeps this test's entries out of later tests.
        ResourceManager.flush(new RecordingGraphics());
    }

    @Test
    public void missingSpriteIsNull() {
        // Missing sprite files give null rather than an exception.
        assertNull(ResourceManager.loadSprite("/none.sprite", "/none.png"));
    }
}
