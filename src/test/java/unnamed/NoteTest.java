package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningGame.DOWN;
import static unnamed.RunningGame.FIRE;
import static unnamed.RunningGame.LEFT_SOFT;
import static unnamed.RunningGame.RIGHT_SOFT;
import static unnamed.RunningGame.UP;
import static unnamed.RunningGame.press;
import static unnamed.RunningGame.until;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The paid items page (the game menu's 商城 tab, /gamess/sms.s) in a new game: its offers, and a
 * send through MicroEmulator's sms: connection, which sends nothing, so the game answers unpaid.
 * Only this test's own call sets a paid answer, to show what a paid send grants.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NoteTest {
    /**
     * The cue the game shows when a send fails; untilCue waits for it to show and then close.
     */
    static final String FAILED = "短信发送失败，未能购买";

    @BeforeClass
    public static void startNewGame() throws Exception {
        RunningGame.startNewGame();
        // The paid answer: sends as the left soft key does, waits for the send's own thread to
        // end, and then replaces its answer, all on the game's thread before process() reads it.
        MenuScene.getInstance().register((script, cmd) -> {
            MainScreen.runSmsScript("send");
            try {
                // Without the join, the send's thread could write its unpaid answer after the 1
                // below and undo it.
                MainScreen.smsThread.join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            GameScreen.menuView.smsResult = 1;
        }, "test");
    }

    static void untilCue(String text) throws Exception {
        until(() -> GameScreen.dialogShowing && GameScreen.dialogLines.contains(text));
        until(() -> !GameScreen.dialogShowing);
    }

    /**
     * The name order matters: this test leaves the page on the first offer, which b_ goes on from.
     */
    @Test(timeout = 60000)
    public void a_theTabListsTheOffersAndAFailedSendIsAnsweredUnpaidWithNothingGranted() throws Exception {
        press(LEFT_SOFT);
        until(() -> MainScreen.screenState == 101);
        // Up from the first tab wraps to the last one, 商城.
        press(UP, FIRE);
        until(() -> MainScreen.screenState == 8 && MainScreen.menuItems.size() == 2);
        // -1 while the list shows; opening an offer sets it to that entry's value in noteOptions,
        // here 1 and 2.
        assertEquals(-1, MainScreen.noteState);
        assertEquals("重生十字章", MainScreen.menuItems.elementAt(0));
        assertEquals("双倍经验", MainScreen.menuItems.elementAt(1));
        assertArrayEquals(new byte[] {1, 2}, MainScreen.noteOptions);
        press(FIRE);
        assertEquals(1, MainScreen.noteState);
        assertTrue(GameScreen.menuView.noteTexts[0].startsWith("重生十字章一枚"));
        press(LEFT_SOFT);
        // Waiting for the cue to close as well keeps the next keys from going to the dialog.
        untilCue(FAILED);
        assertEquals(0, GameScreen.menuView.smsResult);
        assertEquals(0, Card.countInBag(4, 13));
        // The page stays on the offer, which can be sent again.
        assertEquals(8, MainScreen.screenState);
        assertEquals(1, MainScreen.noteState);
    }

    @Test(timeout = 60000)
    public void b_aPaidAnswerGrantsTheOffer() throws Exception {
        RunningGame.script("test.paid");
        untilCue("购买成功，获得重生十字章");
        assertEquals(1, Card.countInBag(4, 13));
        // Back to the list, and the second offer: double exp, kept in the note10 record.
        press(RIGHT_SOFT);
        assertEquals(-1, MainScreen.noteState);
        press(DOWN, FIRE);
        assertEquals(2, MainScreen.noteState);
        // Double experience moves kindA from 1 to 2.
        assertEquals(1, Card.kindA);
        RunningGame.script("test.paid");
        untilCue("购买成功，经验加倍");
        assertEquals(2, Card.kindA);
        Frame note = new Frame();
        // The record is read in the order it was written: an int, three booleans, then the short
        // that holds 2.
        assertTrue(note.openRecord("note10", 1));
        note.readInt();
        note.readBoolean();
        note.readBoolean();
        note.readBoolean();
        assertEquals(2, note.readShort());
        note.close();
    }
}
