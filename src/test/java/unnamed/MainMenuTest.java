/*
 * Drives the running game through its main menu with key presses and reads private state of
 * `MainScreen` and `GameScreen` through reflection. The tests run in name order. Each one starts
 * from the menu bar (`subMode` 1) and returns to it, except the last, which ends the MIDlet.
 * `start` declines music with the left soft key until the menu view appears, then presses fire
 * until the menu bar is active.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import basic.BeginMidlet;

/** The main menu's entries other than "new game", chosen with keys through /gamess/mainmenu.s. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    /**
     * Static, so the MicroEmulator listener can set it and the test thread can poll it.
     */
    static String requestedUrl;

    @BeforeClass
    public static void start() throws Exception {
        RunningGame.start();
        // No to the music question, then fire for the menu bar.
        while (!GameScreen.containsUnit(GameScreen.menuView)) {
            RunningGame.press(RunningGame.LEFT_SOFT);
        }
        while (mainState() != 1) {
            RunningGame.press(RunningGame.FIRE);
        }
    }

    /**
     * Reads a field declared on the given class itself, whatever its access. Pass a null owner for
     * static fields.
     */
    static Object field(Class type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static int mainState() throws Exception {
        // `subMode` values seen here: 1 menu bar, 2 save slots, 3 help, 7 volume, 5 more games, 4
        // exit question, 6 exit confirmed.
        return ((Byte) field(MainScreen.class, GameScreen.menuView, "subMode")).intValue();
    }

    static int menuSelect() throws Exception {
        // `cursorX` is the menu bar entry currently selected.
        return ((Short) field(MainScreen.class, GameScreen.menuView, "cursorX")).intValue();
    }

    static Player player() throws Exception {
        // `GameScreen`'s static player is null while no music is playing.
        return (Player) field(GameScreen.class, null, "player");
    }

    /** Moves the menu bar to the entry and chooses it. */
    static void choose(int entry) throws Exception {
        // Relies on RIGHT eventually reaching the entry. Otherwise the test's timeout ends the
        // loop.
        while (menuSelect() != entry) {
            RunningGame.press(RunningGame.RIGHT);
        }
        RunningGame.press(RunningGame.FIRE);
    }

    @Test(timeout = 60000)
    public void a_continueOpensTheSlotsAndAnEmptyOneHasNoSave() throws Exception {
        choose(1);
        assertEquals(2, mainState());
        RunningGame.press(RunningGame.FIRE);
        // An empty slot gives a cue with a notice text, not a dialog. Fire dismisses the cue, and
        // the right soft key goes back to the bar.
        assertFalse(MainScreen.dialogVisible);
        assertTrue(MainScreen.cueActive);
        assertEquals("没有存档", field(MainScreen.class, null, "noticeText"));
        RunningGame.press(RunningGame.FIRE);
        assertFalse(MainScreen.cueActive);
        RunningGame.press(RunningGame.RIGHT_SOFT);
        assertEquals(1, mainState());
    }

    @Test(timeout = 60000)
    public void b_helpShowsTheControlText() throws Exception {
        choose(2);
        assertEquals(3, mainState());
        // The help page shows exactly `MainScreen.controlHelp`.
        assertEquals(MainScreen.controlHelp, GameScreen.menuView.helpText);
        RunningGame.press(RunningGame.RIGHT_SOFT);
        assertEquals(1, mainState());
    }

    @Test(timeout = 60000)
    public void c_volumePageStartsAndStopsTheMenuMusic() throws Exception {
        // Music was refused at the start, so the menu music waits without a player.
        assertEquals(0, GameScreen.musicVolume);
        // The menu track is already chosen even at volume 0, but no player exists yet.
        assertTrue(GameScreen.musicPath.endsWith("/music/menu.mid"));
        assertNull(player());
        choose(3);
        assertEquals(7, mainState());
        RunningGame.press(RunningGame.RIGHT);
        // RIGHT raises the volume. The player appears later, so the test polls for it.
        assertTrue(GameScreen.musicVolume > 0);
        RunningGame.until(new RunningGame.Condition() {
            public boolean holds() throws Exception {
                return player() != null;
            }
        });
        assertEquals(Player.STARTED, player().getState());
        while (GameScreen.musicVolume > 0) {
            RunningGame.press(RunningGame.LEFT);
        }
        // Lowering the volume to 0 releases the player again.
        assertNull(player());
        RunningGame.press(RunningGame.RIGHT_SOFT);
        assertEquals(1, mainState());
    }

    @Test(timeout = 60000)
    public void d_hidingTheGamePausesItAndAKeyResumesIt() throws Exception {
        // Kept to show that the resuming key does not move the cursor.
        int entry = menuSelect();
        // The host's pause (MicroEmulator calls it when its window is iconified), then its resume.
        MIDletBridge.getMIDletAccess(BeginMidlet.getInstance()).pauseApp();
        assertTrue(BeginMidlet.paused);
        // Pausing shows a dialog whose first line is the pause notice.
        assertEquals("暂停", GameScreen.dialogLines.elementAt(0));
        MIDletBridge.getMIDletAccess(BeginMidlet.getInstance()).startApp();
        RunningGame.frames(2);
        // `startApp` alone leaves the game paused, even after two frames. Only a key resumes it.
        assertTrue(BeginMidlet.paused);
        // The key that resumes is not handed on to the menu.
        while (BeginMidlet.paused) {
            RunningGame.press(RunningGame.RIGHT);
        }
        assertFalse(GameScreen.dialogShowing);
        // The cursor and mode are unchanged, so the resuming RIGHT was swallowed.
        assertEquals(entry, menuSelect());
        assertEquals(1, mainState());

        // Another screen shown over the canvas.
        Display display = Display.getDisplay(BeginMidlet.getInstance());
        // Covering the canvas with another screen pauses the game. The pause is not immediate,
        // hence the polling.
        display.setCurrent(new Form("other"));
        RunningGame.until(new RunningGame.Condition() {
            public boolean holds() {
                return BeginMidlet.paused;
            }
        });
        display.setCurrent(RunningGame.screen);
        while (BeginMidlet.paused) {
            RunningGame.press(RunningGame.FIRE);
        }
        // Still on the bar, so the resuming FIRE did not choose an entry either.
        assertEquals(1, mainState());
    }

    @Test(timeout = 60000)
    public void e_moreGamesAsksFirst() throws Exception {
        choose(4);
        assertEquals(5, mainState());
        RunningGame.press(RunningGame.RIGHT_SOFT);
        assertEquals(1, mainState());
    }

    @Test(timeout = 60000)
    public void f_exitAsksThenOpensTheExitUrlAndEndsTheMidlet() throws Exception {
        // MicroEmulator reports the URL the MIDlet asks to open as a message whose text contains
        // "URL".
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                if (text.indexOf("URL") >= 0) {
                    requestedUrl = text;
                }
            }
        });
        choose(5);
        assertEquals(4, mainState());
        // The left soft key answers no to the exit question. FIRE then chooses entry 5 again, and
        // the right soft key confirms.
        RunningGame.press(RunningGame.LEFT_SOFT);
        assertEquals(1, mainState());
        RunningGame.press(RunningGame.FIRE);
        RunningGame.press(RunningGame.RIGHT_SOFT);
        assertEquals(6, mainState());
        // Read before the key is sent, so the test can wait for this thread to end.
        Thread game = (Thread) field(GameScreen.class, null, "gameThread");
        RunningGame.screen.keyPressed(RunningGame.LEFT_SOFT);
        // The game's thread ends once it has finished the MIDlet.
        game.join();
        // Once the thread ends, `BeginMidlet` is no longer the current MIDlet.
        assertTrue(MIDletBridge.getCurrentMIDlet() != BeginMidlet.getInstance());
        // The message may arrive after the join, so the test polls for it.
        while (requestedUrl == null) {
            Thread.sleep(20);
        }
        assertTrue(requestedUrl.endsWith("http://localhost/"));
    }
}
