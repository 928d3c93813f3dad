package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game's world: the opening scene, walking, talking to the villager, the box, the sign, the
 * warps both ways, and a trigger tile whose script is missing.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
    /**
     * These are the ASCII codes of the digit keys '0', '2', '4', '6' and '8'.
     */
    static final int KEY_0 = 48, KEY_2 = 50, KEY_4 = 52, KEY_6 = 54, KEY_8 = 56;

    @BeforeClass
    public static void start() throws Exception {
        RunningGame.start();
        // The right soft key is pressed until the menu view is on screen, which passes the logo.
        while (!GameScreen.containsUnit(GameScreen.menuView)) {
            RunningGame.press(RunningGame.RIGHT_SOFT);
        }
        // Fire opens the menu bar, fire again chooses its first entry, whose scene starts with a
        // fade.
        while (!GameScreen.fading) {
            RunningGame.press(RunningGame.FIRE);
        }
    }

    /** Holds a key for n frames of the game. */
    static void hold(int key, int n) throws Exception {
        RunningGame.screen.keyPressed(key);
        RunningGame.frames(n);
        RunningGame.screen.keyReleased(key);
        // The two frames after the release let the game act on it before the caller checks
        // anything.
        RunningGame.frames(2);
    }

    /** Holds a key until the condition holds. */
    static void holdUntil(int key, RunningGame.Condition condition) throws Exception {
        RunningGame.screen.keyPressed(key);
        RunningGame.until(condition);
        RunningGame.screen.keyReleased(key);
        RunningGame.frames(2);
    }

    static void placePlayer(int tileX, int tileY, int dir) throws Exception {
        RunningGame.script("map.setPlayerTo " + tileX + " " + tileY + " " + dir + " false");
        // A tile is 16 pixels: the hero stands at its horizontal centre and his pixelY is its
        // bottom edge, so tile (7,6) gives (120, 112).
        assertEquals(tileX * 16 + 8, GameWorld.player.pixelX);
        assertEquals(tileY * 16 + 16, GameWorld.player.pixelY);
    }

    static boolean inControl() {
        // Control means combat enabled, control enabled and the map loaded; an open dialog sets
        // combatEnabled to 0.
        return GameWorld.combatEnabled == 1 && GameWorld.controlEnabled && GameScreen.mapView.loadState == 1;
    }

    /** The talk box's speaker and text, as DialogBox.setText parsed them. */
    static String said() throws Exception {
        Field speaker = DialogBox.class.getDeclaredField("speaker");
        Field text = DialogBox.class.getDeclaredField("text");
        speaker.setAccessible(true);
        text.setAccessible(true);
        // get(null) works because both fields are static; the full-width colon matches the
        // expected strings.
        return speaker.get(null) + "：" + new String((char[]) text.get(null));
    }

    static Effect box() {
        for (int i = 0; i < GameWorld.drawList.length; i++) {
            // The box is found by its script label and is null until the map's draw list holds it.
            if (GameWorld.drawList[i] instanceof Effect && "/gamess/box.s".equals(((Effect) GameWorld.drawList[i]).label)) {
                return (Effect) GameWorld.drawList[i];
            }
        }
        return null;
    }

    /**
     * All tests share one running game, and the letter prefixes fix their order: d_ must run
     * before f_ checks the box is still open.
     */
    @Test(timeout = 90000)
    public void a_openingSceneRunsEachCommandAndHandsOverControl() throws Exception {
        // Key 0 skips the subtitles; the village then loads, fades in, the camera goes to the
        // villager's tile and back to the hero, and the route u3l2 walks him from (9,19) to (7,16).
        while (GameWorld.camera == null) {
            RunningGame.press(KEY_0);
        }
        RunningGame.until(WorldTest::inControl);
        assertEquals("/map/village.m", GameWorld.mapName);
        assertEquals("村庄", GameWorld.locationName);
        // The route ends on tile (7,16), whose bottom edge is 17 * 16 = 272.
        assertEquals(7 * 16 + 8, GameWorld.player.pixelX);
        assertEquals(17 * 16, GameWorld.player.pixelY);
        assertEquals(1, GameWorld.player.facing);
        assertEquals("田野的怪物", GameWorld.questTitle);
        // The camera follows the hero, 40 pixels above the screen's centre and held at the map's
        // left edge.
        RunningGame.until(() -> GameWorld.camera.getViewX() == 0 && GameWorld.camera.getViewY() == 17 * 16 - 200);
    }

    @Test(timeout = 60000)
    public void b_keysWalkTilesStopTheCameraFollowsAndStopsAtTheMapEdge() throws Exception {
        // 4 walks left like the left arrow, until the wall tile of column 0 stops him.
        hold(KEY_4, 60);
        // Column 0 is a wall, so he stops 10 pixels past its right edge at 16, the same 10 used at
        // the box and the trigger tile.
        assertEquals(16 + 10, GameWorld.player.pixelX);
        // 8 walks down to the wall of the bottom row; the camera stays on the map's bottom edge.
        hold(KEY_8, 120);
        // Row 29 is a wall, so he stops at 463, the last pixel above it.
        assertEquals(29 * 16 - 1, GameWorld.player.pixelY);
        // The map is 30 rows, 480 pixels tall, and the view stops at 480 minus the screen height.
        RunningGame.until(() -> GameWorld.camera.getViewY() == 30 * 16 - GameScreen.screenHeight);
        // 2 walks up, and the camera follows.
        holdUntil(KEY_2, () -> GameWorld.player.pixelY < 20 * 16);
        int y = GameWorld.player.pixelY;
        // This is the same 200-pixel offset as in the opening scene.
        RunningGame.until(() -> GameWorld.camera.getViewY() == y - 200);
        // 6 walks right.
        hold(KEY_6, 5);
        assertTrue(GameWorld.player.pixelX > 16 + 10);
    }

    @Test(timeout = 60000)
    public void c_villagerTalksOffersAChoiceAndAsksYesOrNoWhileTheHeroWaits() throws Exception {
        placePlayer(7, 6, 2);
        holdUntil(RunningGame.LEFT, () -> DialogBox.boxOpen);
        int shown = GameScreen.ticks;
        assertEquals(0, GameWorld.combatEnabled);
        assertEquals("村民：特楠科斯，田野里有怪物出没，出门前小心！", said());
        // Its 22 characters appear one a frame.
        RunningGame.until(() -> DialogBox.textDone);
        assertTrue(GameScreen.ticks - shown >= 15);
        // FIRE pages through the talk until state 3, in which the question is asked.
        while (DialogBox.state != 3) {
            RunningGame.press(RunningGame.FIRE);
        }
        assertEquals("村民：还有什么要问的吗？", said());
        // The first option, 田野在哪, leads to its branch, which asks yes or no.
        while (DialogBox.state == 3) {
            RunningGame.press(RunningGame.FIRE);
        }
        RunningGame.until(() -> DialogBox.state == 1);
        assertEquals("村民：顺着小路一直往南走就到了。", said());
        // The branch's text is paged until the yes-or-no box shows, and the hero stays unable to
        // act.
        while (!GameScreen.confirmShowing) {
            RunningGame.press(RunningGame.FIRE);
        }
        assertEquals(0, GameWorld.combatEnabled);
        // The right soft key answers no; & as the speaker is the hero.
        RunningGame.press(RunningGame.RIGHT_SOFT);
        RunningGame.until(() -> DialogBox.state == 1);
        assertEquals("特楠科斯：我再准备一下。", said());
        // Presses continue until control returns, and by then the talk box must be closed.
        while (GameWorld.combatEnabled != 1) {
            RunningGame.press(RunningGame.FIRE);
        }
        assertFalse(DialogBox.boxOpen);
    }

    @Test(timeout = 60000)
    public void d_boxOpensOnceDropsIntoTheBagAndStaysOpen() throws Exception {
        placePlayer(9, 5, 3);
        // Both the gold and the bag slot are awaited, so neither is checked before the box has
        // paid out.
        holdUntil(RunningGame.RIGHT, () -> Card.gold == 50 && Card.bags[4][0] != null);
        assertEquals(1, Card.bags[4][0].layer);
        assertEquals("小红药", Card.bags[4][0].name);
        // This mark records the box as opened, and f_ relies on it after the map reloads.
        assertEquals(1, GameWorld.boxLabels[0]);
        // The box stops the hero at its left side, and shows its open action.
        assertEquals(184 - 10 - 1 - 10, GameWorld.player.pixelX);
        assertEquals(1, box().sprite.getFrameIndex());
        // Walking into the opened box again must give only the empty message, with no more gold or
        // items.
        hold(RunningGame.RIGHT, 10);
        assertEquals("宝箱是空的", GameWorld.messageLog.lastElement());
        assertEquals(50, Card.gold);
        assertNull(Card.bags[4][1]);
    }

    @Test(timeout = 60000)
    public void e_signTileRunsItsScript() throws Exception {
        placePlayer(7, 22, 3);
        holdUntil(RunningGame.RIGHT, () -> DialogBox.boxOpen);
        assertEquals("告示：沿着小路往南走，就是田野。", said());
        while (GameWorld.combatEnabled != 1) {
            RunningGame.press(RunningGame.FIRE);
        }
    }

    @Test(timeout = 60000)
    public void f_warpsLeadToTheFieldAndBackToTheVillageWithTheBoxStillOpen() throws Exception {
        placePlayer(7, 26, 1);
        holdUntil(RunningGame.DOWN, () -> "/map/field.m".equals(GameWorld.mapName));
        RunningGame.until(WorldTest::inControl);
        assertEquals("田野", GameWorld.locationName);
        holdUntil(RunningGame.LEFT, () -> "/map/village.m".equals(GameWorld.mapName));
        RunningGame.until(WorldTest::inControl);
        assertEquals("村庄", GameWorld.locationName);
        assertEquals(7 * 16 + 8, GameWorld.player.pixelX);
        assertEquals(27 * 16, GameWorld.player.pixelY);
        // The box comes back with the map load, so the test waits for it before checking that it
        // still shows its open frame.
        RunningGame.until(() -> box() != null);
        assertEquals(1, box().sprite.getFrameIndex());
    }

    @Test(timeout = 60000)
    public void g_triggerTileWithAMissingScriptLeavesTheHeroFree() throws Exception {
        // This adds a trigger at tile (9,26) whose script file does not exist.
        RunningGame.script("map.addScriptTile /gamess/none.s 9 26");
        placePlayer(7, 26, 3);
        hold(RunningGame.RIGHT, 20);
        // The tile stops him like any trigger tile, no script runs, and he keeps control.
        int x = GameWorld.player.pixelX;
        // He stops past his starting centre but at least 10 pixels short of tile 9's left edge at
        // 144.
        assertTrue(x > 7 * 16 + 8 && x + 10 <= 9 * 16);
        assertTrue(inControl());
        assertFalse(DialogBox.boxOpen);
        // Walking left still moves him, so the tile did not take control away.
        hold(RunningGame.LEFT, 5);
        assertTrue(GameWorld.player.pixelX < x);
    }
}
