/*
 * Checks how TileMap reads the village and field maps, and how GameWorld moves a sprite over one
 * of them. The read helper opens a map and runs its three read steps in order. On the way it adds
 * every object the map reports through the listener to a shared vector, as "type x,y params".
 * Tests then check the map's size, walkability per layer, warp cells and the collected objects.
 * One test sets a read map as GameWorld's camera, sets pixel bounds and moves an actor down onto a
 * rock.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TileMap reading the shipped maps through TileLayer, TileInfo and TileSet, and GameWorld moving
 * a sprite on one. The MIDlet is started for its device (GameScreen's fonts), and left at its logo.
 */
public class MapTest {
    /**
     * JUnit makes a new instance for each test, so each test sees only the objects from its own
     * reads.
     */
    Vector objects = new Vector();

    @BeforeClass
    public static void start() throws Exception {
        RunningGame.start();
    }

    /**
     * Fails the test if opening fails or if any of steps 0, 1 and 2 returns false.
     */
    private TileMap read(String path) {
        TileMap map = new TileMap();
        map.setListener(new CommandHandler() {
            public boolean onObject(int type, int index, int x, int y, String params, int extra) {
                // The entry for the village's object is "8 72,112 npc": type 8 at x 72, y 112,
                // with params npc.
                objects.addElement(type + " " + x + "," + y + " " + params);
                return true;
            }
        });
        assertTrue(map.openMap(path));
        for (int step = 0; step < 3; step++) {
            assertTrue(map.readStep(step));
        }
        return map;
    }

    @Test
    public void villageHasBlockedAndFreeTilesAWarpAndItsObjects() {
        TileMap map = read("/map/village.m");
        assertEquals(20, map.getColumns());
        assertEquals(30, map.getRows());
        // isWalkable is true for a tile that can be walked on.
        assertFalse(map.getTile(0, 0, 0).isWalkable());
        assertTrue(map.getTile(0, 7, 10).isWalkable());
        assertFalse(map.getTile(1, 11, 12).isWalkable());
        // Layer 1 has no tile at (7, 10), so getTile gives null rather than a tile.
        assertNull(map.getTile(1, 7, 10));
        TileInfo[] warps = map.getCellInfos();
        assertEquals(1, warps.length);
        assertEquals(7, warps[0].getTileX());
        assertEquals(28, warps[0].getTileY());
        assertEquals("/gamess/tofield.s", warps[0].getScriptPath());
        assertEquals(1, objects.size());
        assertEquals("8 72,112 npc", objects.elementAt(0));
        assertNotNull(map.getTileSet(0));
    }

    @Test
    public void fieldWarpsBackAndSpawnsEnemies() {
        TileMap map = read("/map/field.m");
        assertEquals("/gamess/tovillage.s", map.getCellInfos()[0].getScriptPath());
        assertEquals(3, objects.size());
        assertTrue(((String) objects.elementAt(1)).startsWith("2 248,136 1,2"));
    }

    @Test
    public void aRockUnderOneEndOfASpriteStopsItsFall() {
        GameWorld world = new GameWorld(240, 320);
        GameWorld.camera = read("/map/village.m");
        // Bounds are in pixels with 16-pixel tiles: 20 columns make 320 and 30 rows make 480.
        GameWorld.boundRight = 20 * 16;
        GameWorld.boundBottom = 30 * 16;
        Actor pot = new Actor(world);
        pot.boundsWidth = 20;
        pot.boundsHeight = 10;
        // The rock at (11, 12), x 176 to 191, lies under the left end (190) but not the centre.
        pot.setPixelPosition(200, 188);
        world.moveSprite(pot, 0, 8, false);
        // The move would take y from 188 to 196, but it stops at 191, one pixel above row 12,
        // whose top is 192.
        assertEquals(12 * 16 - 1, pot.pixelY);
        assertEquals(3, pot.sideFacing);
    }

    @Test
    public void iniNameReadsTheMapAndAMissingMapIsRefused() {
        TileMap map = new TileMap();
        assertTrue(map.openMap("/map/field.ini"));
        assertEquals("/map", TileMap.mapDir);
        // Opening a map that is not there returns false instead of throwing.
        assertFalse(new TileMap().openMap("/map/none.m"));
    }
}
