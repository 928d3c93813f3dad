package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Saving to a slot and loading it back from the system page, in a new game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    /**
     * The MIDP key code for the 3 key, which is the character code of '3'.
     */
    static final int KEY_3 = 51;

    @BeforeClass
    public static void startNewGame() throws Exception {
        RunningGame.startNewGame();
    }

    static int[] playerValues() {
        Character p = GameWorld.player;
        // Both sides of the comparison are built here, so the order only has to stay the same
        // within this method.
        return new int[] {p.level, p.exp, p.hp, p.mp, p.maxHp, p.maxMp, p.attack, p.defense, p.agility,
                p.strength, p.hitX, p.hitY, p.hitHeight, p.attributePoints, p.wisdom, p.speed, p.skillPoints,
                p.pixelX, p.pixelY, p.facing};
    }

    @Test(timeout = 60000)
    public void a_emptySlotIsNotLoadedAndBarredSaveIsRefused() throws Exception {
        // The system page, right to its load option, fire for the slots, fire on the empty first.
        RunningGame.press(RunningGame.RIGHT_SOFT, RunningGame.RIGHT, RunningGame.FIRE, RunningGame.FIRE);
        // An empty slot gives a notice and not the load question.
        assertTrue(MainScreen.cueActive);
        assertFalse(MainScreen.dialogVisible);
        // Loading a slot without a record leaves the game as it is (loadRMS, continue).
        int x = GameWorld.player.pixelX;
        assertFalse(GameScreen.mapView.loadFromSlot(1));
        assertEquals(1, GameScreen.mapView.loadState);
        assertEquals(x, GameWorld.player.pixelX);
        assertEquals("/map/village.m", GameWorld.mapName);

        // Where a script bars saving, the save option only tells so. Fire closes the notice, the
        // right soft key leads back to the options, left to save.
        RunningGame.script("map.setIsSave false\n");
        RunningGame.press(RunningGame.FIRE, RunningGame.RIGHT_SOFT, RunningGame.LEFT, RunningGame.FIRE,
                RunningGame.FIRE);
        assertTrue(MainScreen.cueActive);
        assertFalse(MainScreen.dialogVisible);
        RunningGame.press(RunningGame.FIRE);
        // An empty label means nothing was written to the first slot.
        assertEquals("", GameWorld.slotLabels[0]);
        RunningGame.script("map.setIsSave true\n");

        while (GameScreen.containsUnit(GameScreen.menuView)) {
            RunningGame.press(RunningGame.RIGHT_SOFT);
        }
        assertEquals(1, GameScreen.mapView.loadState);
    }

    @Test(timeout = 60000)
    public void b_gameComesBackAsSaved() throws Exception {
        // A blue potion, then three red ones on slot 1; key 3 drinks one. The system page sorts
        // the bag, red first, and the key follows its card.
        Card.addToBag(Card.create(4, 2), 1);
        Card.addToBag(Card.create(4, 1), 3);
        GameWorld.setShortcut(1, 1, 1);
        GameWorld.player.hp = 50;
        RunningGame.press(KEY_3);
        // The drink takes the red stack from 3 to 2; it is still in cell 1 because the blue potion
        // came first.
        RunningGame.until(() -> Card.bags[4][1].stack == 2);
        // The drink heals 50, from 50 to 100.
        assertEquals(100, GameWorld.player.hp);

        // With the system page open the map stands still while the rest is set.
        RunningGame.press(RunningGame.RIGHT_SOFT);
        GameWorld.player.addExp(200);
        // 200 experience takes a level 1 hero to level 3.
        assertEquals(3, GameWorld.player.level);
        MainScreen.skillTable[3].level = 2;
        Card.addGold(123);
        GameWorld.hasRing = true;
        GameWorld.tempCanFly = true;
        GameWorld.kills = 4;
        GameWorld.killCount = 7;
        RunningGame.script("map.setLabel 5 42\n"
                + "map.setBoxLabel 3 1\n"
                + "map.addBox 3 0 宝箱 10 12\n"
                + "map.addNpc 9 /map/npc.sprite /map/npc.png 老人 4 10 0\n"
                + "map.addEnemy 1 5 1 1 1 false\n"
                + "map.addMission 寻宝 找到宝箱\n");
        // The snapshot is taken after every change and before the save, so it is what the load
        // must restore.
        int[] saved = playerValues();

        // Fire shows the slots, fire on the first offers save, fire saves.
        RunningGame.press(RunningGame.FIRE, RunningGame.FIRE, RunningGame.FIRE);
        RunningGame.until(() -> !GameWorld.slotLabels[0].equals(""));
        // The label is the level and the location name, with "/n" written literally.
        assertEquals("等级 3/n- 村庄 -", GameWorld.slotLabels[0]);

        // Everything that was saved is changed here, so each value can only come back through the
        // load.
        GameWorld.player.level = 1;
        GameWorld.player.exp = 0;
        GameWorld.player.hp = 1;
        GameWorld.player.attack = 0;
        GameWorld.player.setPixelPosition(40, 40);
        MainScreen.skillTable[3].level = 0;
        // After the page's sort the red stack is in cell 0; with 1 here, the 2 asserted later must
        // come from the save.
        Card.bags[4][0].stack = 1;
        // This leaves 23, and the load must bring back 123.
        Card.addGold(-100);
        GameWorld.clearSlot(1);
        GameWorld.setLabel(5, 0);
        GameWorld.setBoxLabel(3, 0);
        GameWorld.hasRing = false;
        GameWorld.kills = 0;
        GameWorld.killCount = 0;
        GameWorld.questTitle = "";

        // Fire closes the notice; back to the options, right to load, fire for the slots, fire on
        // the first offers load, fire loads.
        RunningGame.press(RunningGame.FIRE, RunningGame.RIGHT_SOFT, RunningGame.RIGHT, RunningGame.FIRE,
                RunningGame.FIRE, RunningGame.FIRE);
        RunningGame.untilLoaded();

        assertEquals("/map/village.m", GameWorld.mapName);
        assertEquals("村庄", GameWorld.locationName);
        assertArrayEquals(saved, playerValues());
        assertEquals(2, MainScreen.skillTable[3].level);
        assertEquals(4, Card.bags[4][0].type);
        assertEquals(1, Card.bags[4][0].layer);
        assertEquals(2, Card.bags[4][0].stack);
        assertEquals(123, Card.gold);
        assertEquals(1, GameWorld.shortcutKinds[1]);
        // After the load the shortcut refers to the very card in the bag, not to a separate card.
        assertSame(Card.bags[4][0], GameWorld.shortcutItems[1]);
        assertEquals(42, GameWorld.getLabel(5));
        assertEquals(1, GameWorld.getBoxLabel(3));
        assertEquals("寻宝", GameWorld.questTitle);
        assertEquals("找到宝箱", GameWorld.questText);
        assertTrue(GameWorld.hasRing);
        assertTrue(GameWorld.tempCanFly);
        assertEquals(4, GameWorld.kills);
        assertEquals(7, GameWorld.killCount);

        // The objects added by scripts come back once each; the map's own are read from the map.
        assertEquals(1, GameWorld.npcs.size());
        Character npc = (Character) GameWorld.npcs.elementAt(0);
        assertEquals("老人", npc.name);
        assertEquals(9, npc.layer);
        // Column 4 centred, 4 × 16 + 8 = 72; the y is 176, the bottom edge of row 10 (pixels 160
        // to 175).
        assertEquals(4 * 16 + 8, npc.pixelX);
        assertEquals(11 * 16, npc.pixelY);
        assertEquals(1, GameWorld.enemies.size());
        Character enemy = (Character) GameWorld.enemies.elementAt(0);
        assertEquals(5, enemy.enemyId);
        assertEquals(1, enemy.layer);
        // Column 1 centred: 1 × 16 + 8 = 24.
        assertEquals(1 * 16 + 8, enemy.homeX);
        // The opened box shows its open action (1).
        Effect box = null;
        for (int i = 0; i < GameWorld.drawList.length; i++) {
            if (GameWorld.drawList[i] instanceof Effect && GameWorld.drawList[i].layer == 3) {
                // Only one effect may sit on layer 3.
                assertEquals(null, box);
                box = (Effect) GameWorld.drawList[i];
            }
        }
        // Column 10 centred: 10 × 16 + 8 = 168.
        assertEquals(10 * 16 + 8, box.pixelX);
        assertEquals(1, box.sprite.getFrameIndex());
    }

    @Test(timeout = 60000)
    public void c_occupiedSlotIsOverwrittenOnlyWhenConfirmed() throws Exception {
        // Level 4, so an overwrite gives a label that differs from the saved "等级 3".
        GameWorld.player.level = 4;
        // The map takes no keys while the level-up of the loaded game plays.
        while (!GameScreen.containsUnit(GameScreen.menuView)) {
            RunningGame.press(RunningGame.RIGHT_SOFT);
        }
        // Fire for the slots, fire on the first offers save, fire asks.
        RunningGame.press(RunningGame.FIRE, RunningGame.FIRE, RunningGame.FIRE);
        assertTrue(GameScreen.confirmShowing);
        // The right soft key declines, and two more frames show the label left as it was.
        RunningGame.press(RunningGame.RIGHT_SOFT);
        assertFalse(GameScreen.confirmShowing);
        RunningGame.frames(2);
        assertEquals("等级 3/n- 村庄 -", GameWorld.slotLabels[0]);

        // This time fire confirms, and the label turns to level 4.
        RunningGame.press(RunningGame.FIRE, RunningGame.FIRE, RunningGame.FIRE);
        RunningGame.until(() -> GameWorld.slotLabels[0].startsWith("等级 4"));
    }
}
