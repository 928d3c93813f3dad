package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningGame.DOWN;
import static unnamed.RunningGame.FIRE;
import static unnamed.RunningGame.LEFT;
import static unnamed.RunningGame.RIGHT;
import static unnamed.RunningGame.RIGHT_SOFT;
import static unnamed.RunningGame.press;
import static unnamed.RunningGame.until;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The village shopkeeper's buy and sell shops in a new game, driven with keys. The money and the
 * goods a test needs come from script lines, as a script a player reaches gives them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    @BeforeClass
    public static void startNewGame() throws Exception {
        RunningGame.startNewGame();
        // startNewGame returns once the map takes keys; the shop also needs control enabled and no
        // menu open.
        until(ShopTest::inControl);
    }

    static boolean inControl() {
        return GameWorld.combatEnabled == 1 && GameWorld.controlEnabled && GameScreen.mapView.loadState == 1
                && !GameScreen.containsUnit(GameScreen.menuView);
    }

    /** Walks into the shopkeeper's touch tiles and picks an answer: 0 buy, 1 sell. */
    static void openShop(int answer) throws Exception {
        RunningGame.script("map.setPlayerTo 9 16 3 false");
        // Right is held rather than pressed, because the walk into the touch tiles takes longer
        // than two frames.
        RunningGame.screen.keyPressed(RIGHT);
        until(() -> DialogBox.boxOpen && DialogBox.state == 3);
        RunningGame.screen.keyReleased(RIGHT);
        // The options take keys once the text is out and the box's wait after it has run.
        until(() -> DialogBox.optionsReady && DialogBox.waitTimer <= 0);
        for (int i = 0; i < answer; i++) {
            press(DOWN);
        }
        press(FIRE);
        until(() -> GameScreen.containsUnit(GameScreen.menuView));
        // Screen state 12 is the buy page and 13 the sell page.
        assertEquals(12 + answer, MainScreen.screenState);
    }

    /** Back from the grid to the category row, then out of the shop. */
    static void closeShop() throws Exception {
        press(RIGHT_SOFT, RIGHT_SOFT);
        until(ShopTest::inControl);
    }

    /** The notice the shop shows over its page. */
    static String notice() throws Exception {
        assertTrue(MainScreen.cueActive);
        // noticeText is private and read by name, so renaming that field breaks these tests.
        Field text = MainScreen.class.getDeclaredField("noticeText");
        text.setAccessible(true);
        return (String) text.get(null);
    }

    /** Fire on the cell shows {购买/出售, 取消}; fire again trades. */
    static void trade() throws Exception {
        press(FIRE, FIRE);
    }

    @Test(timeout = 60000)
    public void a_buyingTakesThePriceAndFillsTheBagTooLittleMoneyIsRefused() throws Exception {
        // 木剑 costs 30: 70 goes to 40, then to 10.
        RunningGame.script("main.addMoney 70");
        openShop(0);
        // Categories 4, 0, 1, 2, 3; the second is the weapons of quality 0 to 1, 木剑 first at
        // half its table price.
        press(RIGHT, DOWN);
        trade();
        assertTrue(GameScreen.dialogShowing);
        assertEquals(40, Card.gold);
        assertEquals("木剑", Card.bags[0][0].name);
        until(() -> !GameScreen.dialogShowing);
        trade();
        // Test b_ starts from these 10 gold.
        assertEquals(10, Card.gold);
        // Two purchases are two cards, each in its own cell.
        assertNotSame(Card.bags[0][0], Card.bags[0][1]);
        assertEquals(1, Card.bags[0][1].layer);
        until(() -> !GameScreen.dialogShowing);

        // 铁剑 costs 100.
        press(RIGHT);
        trade();
        // 10 left is less than the 100 needed.
        assertEquals("金钱不够", notice());
        assertEquals(10, Card.gold);
        // The refused purchase leaves the third cell empty.
        assertNull(Card.bags[0][2]);
        press(FIRE);
        closeShop();
    }

    @Test(timeout = 60000)
    public void b_sellingPaysTheSellPriceAndRemovesTheItemButNotAWornOne() throws Exception {
        RunningGame.script("main.addProp 1 4 2\nmain.wearEquip 2 1 0");
        openShop(1);
        // The bag's categories; potions are the fifth. A stack loses one at 小红药's sell price.
        press(RIGHT, RIGHT, RIGHT, RIGHT, DOWN);
        trade();
        // Each potion sells for 10: 10 goes to 20, then to 30.
        assertEquals(20, Card.gold);
        assertEquals(1, Card.countInBag(4, 1));
        trade();
        assertEquals(30, Card.gold);
        assertEquals(0, Card.countInBag(4, 1));

        // The worn armour, the second category's first cell, stays, with a notice.
        press(RIGHT_SOFT, LEFT, LEFT, LEFT, DOWN);
        trade();
        assertEquals("该物品不可出售", notice());
        assertEquals(30, Card.gold);
        assertEquals(1, Card.countInBag(1, 1));
        press(FIRE);
        closeShop();
    }

    @Test(timeout = 60000)
    public void c_aFullBagIsRefusedAndNothingIsCharged() throws Exception {
        // The free cells of row 0 are counted, so the added items fill it exactly.
        int free = 0;
        for (int i = 0; i < Card.bags[0].length; i++) {
            free += Card.bags[0][i] == null ? 1 : 0;
        }
        RunningGame.script("main.addMoney 100\nmain.addProp 3 0 " + free);
        assertTrue(Card.isBagRowFull(0));
        // Each one is a card of its own.
        assertNotSame(Card.bags[0][Card.bags[0].length - 2], Card.bags[0][Card.bags[0].length - 1]);
        int gold = Card.gold;
        openShop(0);
        press(RIGHT, DOWN);
        trade();
        assertEquals("物品栏已满", notice());
        // No dialog means there was no purchase.
        assertFalse(GameScreen.dialogShowing);
        assertEquals(gold, Card.gold);
        press(FIRE);
        closeShop();
    }
}
