package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

import basic.BeginMidlet;

/**
 * The MIDlet started in MicroEmulator without a window: to the main menu, then into a new game
 * that is saved and loaded. The headless display does not paint, so a thread here paints the
 * screen into an image once a frame, as the host would.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "basic.BeginMidlet"});
        while (BeginMidlet.getInstance() == null || !(Display.getDisplay(BeginMidlet.getInstance()).getCurrent() instanceof GameScreen)) {
            Thread.sleep(100);
        }
        screen = (GameScreen) Display.getDisplay(BeginMidlet.getInstance()).getCurrent();
        Thread painter = new Thread() {
            public void run() {
                Image image = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
                while (true) {
                    screen.paint(image.getGraphics());
                    try {
                        Thread.sleep(40);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        painter.setDaemon(true);
        painter.start();
    }

    /** Holds a key for two frames. */
    static void press(int keyCode) throws InterruptedException {
        screen.keyPressed(keyCode);
        Thread.sleep(200);
        screen.keyReleased(keyCode);
        Thread.sleep(100);
    }

    @Test(timeout = 60000)
    public void a_logoAndMusicQuestionLeadToTheMainMenu() throws Exception {
        // The logo shows first and takes no key; the right soft key then answers the music
        // question with yes.
        while (!GameScreen.containsUnit(GameScreen.menuView)) {
            press(-7);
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
            press(-5);
        }
        while (GameWorld.combatEnabled != 1 || GameScreen.mapView.loadState != 1) {
            Thread.sleep(100);
        }
        assertEquals("/map/village.m", GameWorld.mapName);
        assertEquals("村庄", GameWorld.locationName);
        assertEquals(7, GameWorld.player.getTileX());
        assertEquals(16 * 16 + 16, GameWorld.player.pixelY);

        GameWorld.gold2 = 7;
        GameWorld.saveToSlot(2);
        assertEquals("等级 1/n- 村庄 -", GameWorld.menuLabels[2]);
        GameWorld.gold2 = 0;
        GameWorld.player.setPixelPosition(40, 40);

        assertTrue(GameScreen.mapView.loadFromSlot(2));
        while (!GameWorld.inBattle || GameScreen.mapView.loadState != 1) {
            Thread.sleep(100);
        }
        assertEquals(7, GameWorld.player.getTileX());
        assertEquals(7, GameWorld.gold2);
        assertEquals("/map/village.m", GameWorld.mapName);
    }
}
