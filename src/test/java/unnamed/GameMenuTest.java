package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningGame.DOWN;
import static unnamed.RunningGame.FIRE;
import static unnamed.RunningGame.LEFT;
import static unnamed.RunningGame.LEFT_SOFT;
import static unnamed.RunningGame.RIGHT;
import static unnamed.RunningGame.RIGHT_SOFT;
import static unnamed.RunningGame.press;
import static unnamed.RunningGame.until;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game menu's tabs in a new game, driven with keys: status, equipment, items, skills, quest,
 * and back to the main menu. What the tabs work on (points, equipment, items, the quest) comes
 * from script lines run by the game's script engine, as a script a player reaches gives them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest {
    /**
     * Key code of the '1' key, the first shortcut key.
     */
    static final int KEY_1 = 49;

    /**
     * One new game serves every test. They run in name order, a_ to h_, and each relies on the
     * state the earlier ones leave; f_ replaces the game before g_ and h_.
     */
    @BeforeClass
    public static void startNewGame() throws Exception {
        RunningGame.startNewGame();
    }

    /** The left soft key opens the game menu; tab 0 is status, 6 is the exit tab. */
    static void openTab(int tab) throws Exception {
        press(LEFT_SOFT);
        // Screen state 101 is the tab list; the tab is chosen by position, counted with DOWN.
        until(() -> MainScreen.screenState == 101);
        for (int i = 0; i < tab; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    static void closeMenu() throws Exception {
        // Backs out of any sub-page to the tab list; one more press leaves the menu, and the wait
        // ends when the menu view is removed.
        while (MainScreen.screenState != 101) {
            press(RIGHT_SOFT);
        }
        press(RIGHT_SOFT);
        until(() -> !GameScreen.containsUnit(GameScreen.menuView));
    }

    /** The items tab with the grid of category 4 (potions and scrolls) at its first cell. */
    static void openPotions() throws Exception {
        openTab(2);
        for (int i = 0; i < 4; i++) {
            press(RIGHT);
        }
        press(DOWN);
    }

    @Test(timeout = 60000)
    public void a_statusSpendsTheFreePointsAfterTheConfirmation() throws Exception {
        Character hero = GameWorld.player;
        RunningGame.script("map.addAttribute 2");
        int strength = hero.strength;
        int maxHp = hero.maxHp;
        openTab(0);
        assertEquals(1, MainScreen.screenState);
        press(FIRE);
        // Three presses right on strength, with two free points.
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        // The third press adds nothing with only two points; fire asks for confirmation before
        // they are spent.
        press(FIRE);
        assertTrue(GameScreen.confirmShowing);
        press(FIRE);
        assertEquals(0, hero.attributePoints);
        assertEquals(strength + 2, hero.strength);
        // 4 max HP per strength point: 2 points give +8.
        assertEquals(maxHp + 8, hero.maxHp);
        closeMenu();
    }

    @Test(timeout = 60000)
    public void b_equipmentIsWornUnlessAlreadyWornOrAboveTheLevel() throws Exception {
        Character hero = GameWorld.player;
        RunningGame.script("main.addEquip 0 1 1\nmain.addEquip 0 3 1");
        int hitX = hero.hitX;
        openTab(1);
        // Slot 0: fire shows {装备, 取消}, and 装备 lists the weapons, the level 1 sword first.
        press(FIRE);
        press(FIRE);
        Card sword = Card.bags[0][0];
        // The preview shows 3 in stat 2, the same 3 that hitX gains once the sword is worn.
        assertEquals(3, GameScreen.menuView.statDelta[2]);
        press(FIRE);
        assertSame(sword, Card.equippedSlots[0]);
        assertEquals(hitX + 3, hero.hitX);

        // Slot 1 lists the weapons too: the sword is worn, the second one needs level 5.
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        // Choosing the sword already worn in slot 0 gives a cue instead of wearing it again.
        press(FIRE);
        assertTrue(MainScreen.cueActive);
        press(FIRE);
        press(RIGHT);
        // The second weapon is refused by level, so slot 1 stays empty and hitX is unchanged.
        press(FIRE);
        assertTrue(MainScreen.cueActive);
        assertNull(Card.equippedSlots[1]);
        assertEquals(hitX + 3, hero.hitX);
        press(FIRE);
        closeMenu();

        // The worn sword's level up keeps its one bonus, and taking it off takes all of it.
        RunningGame.script("main.addEquipLevel 0");
        assertEquals(2, sword.level);
        assertEquals(hitX + 3, hero.hitX);
        RunningGame.script("main.doffEquip 0");
        assertEquals(hitX, hero.hitX);
        // Waits until no dialog shows, so the next test starts without one.
        until(() -> !GameScreen.dialogShowing);
    }

    @Test(timeout = 60000)
    public void c_itemsAreUsedBoundToAKeyAndDiscarded() throws Exception {
        Character hero = GameWorld.player;
        RunningGame.script("main.addProp 1 4 2");
        // Lowered by 60 so there is room for the full 50 that the potion heals.
        hero.addHp(-60);
        int hp = hero.hp;
        openPotions();
        // Fire shows {使用, 快捷键, 销毁, 取消}.
        press(FIRE);
        press(FIRE);
        assertEquals(hp + 50, hero.hp);
        // Two of item 1 were added; one use leaves one.
        assertEquals(1, Card.countInBag(4, 1));

        press(FIRE);
        // DOWN to 快捷键, fire, then fire on the first key.
        press(DOWN);
        press(FIRE);
        press(FIRE);
        // The shortcut holds the bag's card itself.
        assertSame(Card.bags[4][0], GameWorld.shortcutItems[0]);

        press(FIRE);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        // Discarding clears both the bag cell and the shortcut that held it.
        assertNull(Card.bags[4][0]);
        assertNull(GameWorld.shortcutItems[0]);
        closeMenu();

        // Key 1 finds none left.
        hp = hero.hp;
        press(KEY_1);
        assertEquals(hp, hero.hp);
    }

    @Test(timeout = 60000)
    public void d_skillsRiseWithPointsToTheCapAndTheLevelAndAreBound() throws Exception {
        Character hero = GameWorld.player;
        ItemDef fireball = MainScreen.skillTable[0];
        openTab(3);
        // Fire shows {升级, 快捷键, 取消}; without points 升级 is refused.
        press(FIRE);
        press(FIRE);
        assertTrue(MainScreen.cueActive);
        assertEquals(0, fireball.level);
        press(FIRE);

        // Four points for four tries; the cap of 3 comes first, so one point stays.
        RunningGame.script("map.addSkillDot 4");
        for (int level = 1; level <= 4; level++) {
            press(FIRE);
            press(FIRE);
            // Up to level 3 it asks first; at the cap it says so.
            if (level <= 3) {
                // Each raise asks first and then shows a cue; the fourth try shows only the cue.
                assertTrue(GameScreen.confirmShowing);
                press(FIRE);
            }
            assertTrue(MainScreen.cueActive);
            press(FIRE);
        }
        assertEquals(3, fireball.level);
        assertEquals(1, hero.skillPoints);

        // A skill above the hero's level is refused.
        MainScreen.skillTable[1].minPlayerLevel = 2;
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        // The level refusal comes as a dialog, and no point is spent.
        assertTrue(GameScreen.dialogShowing);
        until(() -> !GameScreen.dialogShowing);
        assertEquals(0, MainScreen.skillTable[1].level);
        assertEquals(1, hero.skillPoints);

        // 快捷键, then the second key, 3.
        press(LEFT);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        // Kind 2 with index 0 binds the first skill to the second key.
        assertEquals(2, GameWorld.shortcutKinds[1]);
        assertEquals(0, GameWorld.shortcutIndexes[1]);
        closeMenu();
    }

    @Test(timeout = 60000)
    public void e_questShowsTheMissionAScriptSet() throws Exception {
        RunningGame.script("map.addMission 主线 去田野看看");
        openTab(4);
        // The quest tab is screen state 5; the title and text are the script's two words.
        assertEquals(5, MainScreen.screenState);
        assertEquals("主线", GameWorld.questTitle);
        assertEquals("去田野看看", GameWorld.questText);
        closeMenu();
    }

    @Test(timeout = 60000)
    public void f_exitTabLeadsToTheMainMenuAndANewGame() throws Exception {
        Character hero = GameWorld.player;
        openTab(6);
        // The exit tab is screen state 7.
        assertEquals(7, MainScreen.screenState);
        // {返回游戏, 返回主菜单}: the second asks first.
        press(DOWN);
        press(FIRE);
        assertTrue(GameScreen.confirmShowing);
        press(FIRE);
        until(() -> MainScreen.screenState == 30);
        // 继续游戏's slots start at the first, wherever the items page left the cursor.
        while (MainMenuTest.mainState() != 1) {
            press(FIRE);
        }
        // RIGHT to 继续游戏 and open its slots.
        press(RIGHT, FIRE);
        assertEquals(0, ((Short) MainMenuTest.field(MainScreen.class, GameScreen.menuView, "cursorY")).intValue());
        // Closes the slots and moves back to the first entry.
        press(RIGHT_SOFT, LEFT);
        RunningGame.newGame();
        assertNotSame(hero, GameWorld.player);
        assertEquals(1, GameWorld.player.level);
        assertEquals(0, MainScreen.skillTable[0].level);
        assertEquals(0, GameWorld.shortcutKinds[1]);
        assertNull(Card.equippedSlots[0]);
        // A new game resets the level, skills, shortcuts and equipment; the potion bag has 18
        // cells.
        assertEquals(18, Card.bags[4].length);
    }

    @Test(timeout = 60000)
    public void g_potionEffectsActOnTheirStatsAndTheScreen() throws Exception {
        Character hero = GameWorld.player;
        // Down the village path to the warp to the field.
        RunningGame.screen.keyPressed(DOWN);
        until(() -> "/map/field.m".equals(GameWorld.mapName));
        RunningGame.screen.keyReleased(DOWN);
        // Waits until the new map takes keys before items are used.
        RunningGame.untilMapTakesKeys();
        hero.addHp(-60);
        hero.addMp(-40);
        int hp = hero.hp;
        int mp = hero.mp;
        assertTrue(Card.useItem(hero, Card.create(4, 2)));
        // Item 2 restores 30 MP and no HP; item 3 restores 50 HP and 30 MP.
        assertEquals(hp, hero.hp);
        assertEquals(mp + 30, hero.mp);
        hero.addMp(-40);
        assertTrue(Card.useItem(hero, Card.create(4, 3)));
        assertEquals(hp + 50, hero.hp);
        assertEquals(mp + 30, hero.mp);

        assertTrue(GameWorld.enemies.size() > 0);
        assertTrue(Card.useItem(hero, Card.create(4, 16)));
        // Every enemy but the leaders (kind 3), such as the field's wolf king, falls.
        for (int i = 0; i < GameWorld.enemies.size(); i++) {
            Character enemy = (Character) GameWorld.enemies.elementAt(i);
            // The others end in state 2, while leaders stay in state 0.
            assertEquals(enemy.kind == 3 ? 0 : 2, enemy.state);
        }
    }

    @Test(timeout = 60000)
    public void h_recallScrollLeadsToTheVillageFromALoadedGame() throws Exception {
        RunningGame.script("main.addProp 11 4 2");
        // Saving to slot 0 and loading it back reloads the field map.
        RunningGame.script("map.saveRMS 0\nmap.loadRMS 0");
        // Loading is done once the map is shown and its load state is 1.
        until(() -> GameWorld.mapShown && GameScreen.mapView.loadState == 1);
        assertEquals("田野", GameWorld.locationName);

        openPotions();
        press(FIRE);
        press(FIRE);
        until(() -> "/map/village.m".equals(GameWorld.mapName));
        RunningGame.untilMapTakesKeys();
        assertEquals("村庄", GameWorld.locationName);
        // Placed by the village's entry script at the warp from the field.
        assertEquals(7, GameWorld.player.getTileX());
        // Tile row 26 at 16 pixels per tile, plus 16: 432.
        assertEquals(26 * 16 + 16, GameWorld.player.pixelY);
        // Two scrolls were added and one was used.
        assertEquals(1, Card.countInBag(4, 11));

        // In the village the scroll is refused and kept.
        openPotions();
        press(FIRE);
        press(FIRE);
        assertTrue(GameScreen.dialogShowing);
        assertEquals(1, Card.countInBag(4, 11));
        until(() -> !GameScreen.dialogShowing);
        closeMenu();
    }
}
