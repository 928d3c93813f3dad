package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The MIDlet started to the main menu, then into a new game that is saved and loaded, from the
 * system page and from the main menu after the exit tab.
 */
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
        // Answering yes sets the music volume to 50.
        assertEquals(50, GameScreen.musicVolume);
        // 30 is the main menu's state, which the exit tab test waits for too.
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
        // 16 × 16 + 16 = 272.
        assertEquals(16 * 16 + 16, GameWorld.player.pixelY);

        // The right soft key opens the system page on its first option, save; fire shows the
        // slots, and the third one is saved.
        GameWorld.killCount = 7;
        RunningGame.press(RunningGame.RIGHT_SOFT);
        // Two downs move to the third slot, index 2 in slotLabels.
        RunningGame.press(RunningGame.FIRE, RunningGame.DOWN, RunningGame.DOWN, RunningGame.FIRE, RunningGame.FIRE);
        RunningGame.until(() -> !GameWorld.slotLabels[2].equals(""));
        assertEquals("等级 1/n- 村庄 -", GameWorld.slotLabels[2]);
        GameWorld.killCount = 0;
        // The hero is moved off column 7, so the column asserted after the load shows the position
        // came back.
        GameWorld.player.setPixelPosition(40, 40);

        // Fire closes the notice; back to the options, right to load, and the same slot.
        RunningGame.press(RunningGame.FIRE, RunningGame.RIGHT_SOFT, RunningGame.RIGHT, RunningGame.FIRE, RunningGame.DOWN,
                RunningGame.DOWN, RunningGame.FIRE, RunningGame.FIRE);
        RunningGame.untilLoaded();
        assertEquals(7, GameWorld.player.getTileX());
        assertEquals(7, GameWorld.killCount);
        assertEquals("/map/village.m", GameWorld.mapName);
    }

    @Test(timeout = 60000)
    public void c_continueFromTheMainMenuAfterTheExitTabMoves() throws Exception {
        // The game menu's exit tab, 返回主菜单, and yes to the question.
        GameMenuTest.openTab(6);
        RunningGame.press(RunningGame.DOWN, RunningGame.FIRE, RunningGame.FIRE);
        RunningGame.until(() -> MainScreen.screenState == 30);

        // Fire for the menu bar, right to 继续游戏, fire for the slots; the third slot, fire offers
        // load, fire loads.
        while (MainMenuTest.mainState() != 1) {
            RunningGame.press(RunningGame.FIRE);
        }
        RunningGame.press(RunningGame.RIGHT, RunningGame.FIRE);
        // cursorY is private and read as a Short; 2 is the third slot.
        while (((Short) MainMenuTest.field(MainScreen.class, GameScreen.menuView, "cursorY")).intValue() != 2) {
            RunningGame.press(RunningGame.DOWN);
        }
        RunningGame.press(RunningGame.FIRE, RunningGame.FIRE);
        RunningGame.untilLoaded();
        assertEquals(7, GameWorld.player.getTileX());

        // Up the village path: the hero walks with no menu opened in between.
        int y = GameWorld.player.pixelY;
        // Up is held until the hero moves, which shows the map takes keys after a load from the
        // main menu.
        RunningGame.screen.keyPressed(RunningGame.UP);
        RunningGame.until(() -> GameWorld.player.pixelY < y);
        RunningGame.screen.keyReleased(RunningGame.UP);
    }
}
