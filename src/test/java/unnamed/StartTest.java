package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The MIDlet started to the main menu, then into a new game that is saved and loaded. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        RunningGame.start();
    }

    @Test(timeout = 60000)
    public void a_logoAndMusicQuestionLeadToTheMainMenu() throws Exception {
        // The logo shows first and takes no key; the right soft key then answers the music
        // question with yes.
        while (!GameScreen.containsUnit(GameScreen.menuView)) {
            RunningGame.press(RunningGame.RIGHT_SOFT);
        }
        assertEquals(50, GameScreen.musicVolume);
        assertEquals(30, MainScreen.screenState);
        assertEquals(6, MainScreen.menuItems.size());
        assertEquals("开始游戏", MainScreen.menuItems.elementAt(0));
        assertTrue(GameScreen.musicPath.endsWith("/music/menu.mid"));
    }

    @Test(timeout = 60000)
    public void b_newGameIsSavedAndLoadedBack() throws Exception {
        // Fire opens the menu bar, fire again starts its first entry.
        while (GameWorld.player == null) {
            RunningGame.press(RunningGame.FIRE);
        }
        RunningGame.untilMapTakesKeys();
        assertEquals("/map/village.m", GameWorld.mapName);
        assertEquals("村庄", GameWorld.locationName);
        assertEquals(7, GameWorld.player.getTileX());
        assertEquals(16 * 16 + 16, GameWorld.player.pixelY);

        // The right soft key opens the system page on its first option, save; fire shows the
        // slots, and the third one is saved.
        GameWorld.gold2 = 7;
        RunningGame.press(RunningGame.RIGHT_SOFT);
        RunningGame.press(RunningGame.FIRE, RunningGame.DOWN, RunningGame.DOWN, RunningGame.FIRE, RunningGame.FIRE);
        RunningGame.until(() -> !GameWorld.menuLabels[2].equals(""));
        assertEquals("等级 1/n- 村庄 -", GameWorld.menuLabels[2]);
        GameWorld.gold2 = 0;
        GameWorld.player.setPixelPosition(40, 40);

        // Fire closes the notice; back to the options, right to load, and the same slot.
        RunningGame.press(RunningGame.FIRE, RunningGame.RIGHT_SOFT, RunningGame.RIGHT, RunningGame.FIRE, RunningGame.DOWN,
                RunningGame.DOWN, RunningGame.FIRE, RunningGame.FIRE);
        // The load drops the menu in the frame it starts, and ends with inBattle and the map ready.
        RunningGame.until(() -> !GameScreen.containsUnit(GameScreen.menuView) && GameWorld.inBattle
                && GameScreen.mapView.loadState == 1);
        assertEquals(7, GameWorld.player.getTileX());
        assertEquals(7, GameWorld.gold2);
        assertEquals("/map/village.m", GameWorld.mapName);
    }
}
