package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.app.Headless;

import basic.BeginMidlet;

/** The MIDlet started in MicroEmulator without a window, as far as the main menu. */
public class StartTest {

    @Test(timeout = 60000)
    public void logoAndMusicQuestionLeadToTheMainMenu() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "basic.BeginMidlet"});
        while (BeginMidlet.getInstance() == null || !(Display.getDisplay(BeginMidlet.getInstance()).getCurrent() instanceof GameScreen)) {
            Thread.sleep(100);
        }
        GameScreen screen = (GameScreen) Display.getDisplay(BeginMidlet.getInstance()).getCurrent();
        // The logo shows first and takes no key; the right soft key then answers the music
        // question with yes.
        while (!GameScreen.containsUnit(GameScreen.menuView)) {
            screen.keyPressed(-7);
            Thread.sleep(200);
            screen.keyReleased(-7);
            Thread.sleep(100);
        }
        assertEquals(50, GameScreen.musicVolume);
        assertEquals(30, MainScreen.screenState);
        assertEquals(6, MainScreen.menuItems.size());
        assertEquals("开始游戏", MainScreen.menuItems.elementAt(0));
        assertTrue(GameScreen.musicPath.endsWith("/music/menu.mid"));
    }
}
