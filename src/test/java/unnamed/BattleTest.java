package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battle on the field, in one run of the MIDlet: the field's enemies, fire and the skill keys,
 * kills with their exp and drops, level-up, the scripted fight of tofield.s, the leaders' AI, and
 * the hero's death with and without the revive item.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /**
     * The MIDP key code of the '1' key.
     */
    static final int KEY_1 = 49;

    @BeforeClass
    public static void start() throws Exception {
        RunningGame.startNewGame();
    }

    static void hold(int key, int frames) throws Exception {
        RunningGame.screen.keyPressed(key);
        RunningGame.frames(frames);
        RunningGame.screen.keyReleased(key);
        // One more frame after the release, so the game sees the key go up before the next press.
        RunningGame.frames(1);
    }

    /** The hero steps up to the enemy's left side and swings once. */
    static void strike(Character enemy) throws Exception {
        // 24 pixels to the left on the same row, facing the enemy, so the blow reaches it.
        GameWorld.player.setPixelPosition(enemy.pixelX - 24, enemy.pixelY);
        GameWorld.player.facing = 3;
        hold(RunningGame.FIRE, 3);
    }

    /** The last living enemy with this script id (0: placed by the map); null when none. */
    static Character enemy(int id) {
        // Searched from the end, so the enemy added last is returned.
        for (int i = GameWorld.enemies.size() - 1; i >= 0; i--) {
            Character c = (Character) GameWorld.enemies.elementAt(i);
            if (c.enemyId == id && c.state == 0 && c.hp > 0) {
                return c;
            }
        }
        return null;
    }

    static void closeDialogs() throws Exception {
        // Closes every box and waits until combat is back on, since a dialog opened by a script
        // also turns combat off.
        while (DialogBox.boxOpen || GameWorld.combatEnabled != 1) {
            RunningGame.press(RunningGame.FIRE);
        }
    }

    @Test(timeout = 60000)
    public void a_fieldEnemiesComeFromItsMapObjectsAndItsScript() throws Exception {
        while (!"/map/field.m".equals(GameWorld.mapName)) {
            // Keeps walking down until the map change to the field has happened.
            hold(RunningGame.DOWN, 4);
        }
        RunningGame.untilMapTakesKeys();
        assertEquals(4, GameWorld.enemies.size());
        int slimes = 0;
        int archers = 0;
        for (int i = 0; i < 4; i++) {
            Character c = (Character) GameWorld.enemies.elementAt(i);
            if (c.enemyId == 0) {
                // the map's spawns come back after death; the one with index 1 takes the archer
                // of tofield's setEnemyID table, the others the slime their object names
                assertEquals(1, c.moveMode);
                if (c.layer == 3) {
                    assertEquals(2, c.kind);
                    archers++;
                } else {
                    assertEquals(1, c.layer);
                    assertEquals(1, c.kind);
                    slimes++;
                }
            }
        }
        assertEquals(2, slimes);
        assertEquals(1, archers);
        Character king = enemy(9);
        assertEquals("狼王", king.name);
        assertEquals(3, king.kind);
        assertEquals(2, king.attackLevel);
        assertEquals(0, king.moveMode);
    }

    @Test(timeout = 60000)
    public void a_heroStandingStillAtTheEntranceIsStruck() throws Exception {
        // the hunters walk up in steps of at least 4 pixels, onto the row beside the hero
        Character hero = GameWorld.player;
        hero.setPixelPosition(56, 188);
        int hp = hero.hp;
        // The 300-tick limit ends the wait even when no blow lands, so the assertion fails instead
        // of the timeout.
        int end = GameScreen.ticks + 300;
        RunningGame.until(() -> hero.hp < hp || GameScreen.ticks > end);
        assertTrue(hero.hp < hp);
    }

    @Test(timeout = 120000)
    public void b_scriptedFightReopensTofieldAtItsFightSections() throws Exception {
        RunningGame.script("map.revertHp 100");
        Character king = enemy(9);
        while (king.hp > king.maxHp / 2) {
            // hp is restored before each strike so the hero survives the long fight.
            RunningGame.script("map.revertHp 100");
            strike(king);
        }
        // fight0: the king calls two helpers (id 8) and his hp may now fall below half
        RunningGame.until(() -> DialogBox.boxOpen);
        closeDialogs();
        assertNotNull(enemy(8));
        while (king.state == 0) {
            RunningGame.script("map.revertHp 100");
            strike(king);
        }
        // fight1 waits for the helpers, then fight2 gives the revive item
        assertEquals(0, Card.countInBag(4, 13));
        // Ends when no helper is left or a script dialog opens mid-fight.
        for (Character helper = enemy(8); helper != null; helper = enemy(8)) {
            RunningGame.script("map.revertHp 100");
            strike(helper);
            if (DialogBox.boxOpen) {
                break;
            }
        }
        RunningGame.until(() -> DialogBox.boxOpen);
        closeDialogs();
        assertEquals(1, Card.countInBag(4, 13));

        // fight3 warns at 30% hp
        GameWorld.player.hp = GameWorld.player.maxHp * 3 / 10;
        RunningGame.until(() -> DialogBox.boxOpen);
        // -1 after the warning has fired, so it does not fire again.
        assertEquals(-1, GameWorld.healthTrigger);
        closeDialogs();
    }

    @Test(timeout = 60000)
    public void c_fireStrikesForItsRollShownOverTheEnemyWhoStrikesBack() throws Exception {
        RunningGame.script("map.revertHp 100");
        Character slime = enemy(0);
        int hp = slime.hp;
        while (slime.hp == hp) {
            strike(slime);
        }
        assertNotNull(slime.floatingTexts);
        // the hero's hit (hitX = hitY) against defence 0, a fifth more on a critical
        int hit = GameWorld.player.hitX;
        int lost = hp - slime.hp;
        // Example: a hit of 10 takes 10, or 12 on a critical.
        assertTrue("lost " + lost, lost == hit || lost == hit + hit / 5);

        int heroHp = GameWorld.player.hp;
        while (GameWorld.player.hp >= heroHp) {
            // Held 28 pixels to the left, where the slime can reach the hero, until its blow
            // lands.
            GameWorld.player.setPixelPosition(slime.pixelX - 28, slime.pixelY);
            RunningGame.frames(1);
        }
        assertNotNull(GameWorld.player.floatingTexts);
    }

    @Test(timeout = 60000)
    public void d_skillKeyCastsForItsManaAndIsRefusedWithoutIt() throws Exception {
        RunningGame.script("map.revertHp 100\nmap.revertMp 100");
        // what the skills tab does when the first skill is learnt and put on key 1
        MainScreen.skillTable[0].level = 1;
        // What the skills tab does when the first skill is put on key 1.
        GameWorld.setShortcut(0, 2, 0);
        Character slime = enemy(0);
        int hp = slime.hp;
        // a key pressed while the hero reels from a blow is not taken, so it is pressed again
        while (GameWorld.player.mp == GameWorld.player.maxMp) {
            GameWorld.player.setPixelPosition(slime.pixelX - 40, slime.pixelY);
            GameWorld.player.facing = 3;
            hold(KEY_1, 2);
        }
        // The first skill costs 5 mp.
        assertEquals(GameWorld.player.maxMp - 5, GameWorld.player.mp);
        RunningGame.until(() -> GameWorld.activeSkill == null);
        assertTrue(slime.hp < hp);

        // One mp short of the cost, so the cast is refused and mp stays at 4.
        GameWorld.player.mp = 4;
        while (!GameScreen.dialogLines.contains("魔法值不够")) {
            hold(KEY_1, 2);
        }
        assertNull(GameWorld.activeSkill);
        assertEquals(4, GameWorld.player.mp);
    }

    @Test(timeout = 60000)
    public void e_killGivesExpAndDropsThatWalkingPicksUp() throws Exception {
        // a slime: its potion (300 per mille) and its money (500) both fall at 4 times the chance
        RunningGame.script("map.revertHp 100\nmain.setDropMultiple 4\nmap.addEnemy 1 5 6 8 2 false");
        Character slime = enemy(5);
        int exp = GameWorld.player.exp;
        int gold = Card.gold;
        int potions = Card.countInBag(4, 1);
        int lying = GameWorld.droppedItems.size();
        while (slime.state == 0) {
            strike(slime);
        }
        // Two drops: the potion, then the money.
        RunningGame.until(() -> GameWorld.droppedItems.size() == lying + 2);
        RunningGame.script("main.setDropMultiple 1");
        // The slime gives 5 exp.
        assertEquals(exp + 5, GameWorld.player.exp);
        assertTrue(GameWorld.messageLog.contains("获得经验:5"));

        Card potion = (Card) GameWorld.droppedItems.elementAt(lying);
        Card money = (Card) GameWorld.droppedItems.elementAt(lying + 1);
        assertEquals(4, potion.type);
        assertEquals(6, money.type);
        for (int i = 0; i < 2; i++) {
            Card drop = i == 0 ? potion : money;
            while (GameWorld.droppedItems.contains(drop)) {
                hold(drop.pixelX < GameWorld.player.pixelX ? RunningGame.LEFT : RunningGame.RIGHT, 2);
            }
        }
        // (drops of earlier fights lying on the way may be picked up too)
        assertTrue(Card.countInBag(4, 1) > potions);
        // The slime's money adds at least 10.
        assertTrue(Card.gold >= gold + 10);
    }

    @Test(timeout = 60000)
    public void f_expPastTheLevelsNeedLevelsUpWithPointsAndTheEffect() throws Exception {
        Character hero = GameWorld.player;
        int level = hero.level;
        int attributePoints = hero.attributePoints;
        int skillPoints = hero.skillPoints;
        // Exactly one past the need. Example: level 1 with 0 exp adds 2 * 2 * 10 - 0 + 1 = 41.
        RunningGame.script("map.addExp " + ((level + 1) * (level + 1) * 10 - hero.exp + 1));
        assertEquals(level + 1, hero.level);
        assertEquals(1, hero.exp);
        assertEquals(attributePoints + 3, hero.attributePoints);
        assertEquals(skillPoints + 1, hero.skillPoints);
        RunningGame.until(() -> hero.levelUpEffect != null);
        // The hero shows moveState 7 while the level-up effect plays.
        assertEquals(7, hero.moveState);
        RunningGame.until(() -> hero.levelUpEffect == null);
        // After the effect the hero takes keys and the enemies move again.
        assertTrue(GameWorld.controlEnabled && GameWorld.enemyCanRun);
    }

    @Test(timeout = 120000)
    public void g_leaderRowsSelectSeekRushSummonCircleAndSpawnWait() throws Exception {
        Field field = GameWorld.class.getDeclaredField("sprites");
        field.setAccessible(true);
        Vector sprites = (Vector) field.get(null);
        // row, and the sprite layers its special makes: rush 60s, summon 70s, circle 80s,
        // spawn-wait 90s
        int[][] rows = {{5, 60}, {6, 70}, {7, 80}, {8, 90}};
        for (int i = 0; i < rows.length; i++) {
            RunningGame.script("map.revertHp 100\nmap.addEnemy " + rows[i][0] + " " + (i + 1) + " 8 9 2 false");
            Character leader = enemy(i + 1);
            assertEquals(3, leader.kind);
            assertEquals(i + 2, leader.attackLevel);
            GameWorld.player.setPixelPosition(leader.pixelX - 30, leader.pixelY);
            // as after several blows: the leader's special is due
            GameWorld.attackCount = 10;
            RunningGame.until(() -> leader.moveState == 3);
            int layer = rows[i][1];
            RunningGame.until(() -> {
                for (int k = sprites.size() - 1; k >= 0; k--) {
                    int l = ((Actor) sprites.elementAt(k)).layer;
                    if (l >= layer && l < layer + 10) {
                        return true;
                    }
                }
                return false;
            });
            // The leader is dropped with hp 0 so it cannot join the next row's fight.
            leader.hp = 0;
        }
        RunningGame.script("map.revertHp 100\nmap.addEnemy 4 7 8 9 2 false");
        Character seeker = enemy(7);
        assertEquals(1, seeker.attackLevel);
        GameWorld.attackCount = 10;
        boolean attacked = false;
        for (int i = 0; i < 100; i++) {
            GameWorld.player.setPixelPosition(seeker.pixelX - 28, seeker.pixelY);
            RunningGame.frames(1);
            // Row 4 attacks but never reaches moveState 3, the special the rows above reached.
            assertTrue(seeker.moveState != 3);
            attacked |= seeker.moveState == 2;
        }
        assertTrue(attacked);
    }

    @Test(timeout = 60000)
    public void h_deathWithTheReviveItemAsksAndItsFirstKeyRaisesTheHero() throws Exception {
        Character hero = GameWorld.player;
        Character leader = enemy(7);
        hero.hp = 1;
        while (!GameScreen.confirmShowing) {
            hero.setPixelPosition(leader.pixelX - 28, leader.pixelY);
            RunningGame.frames(1);
        }
        assertEquals("是否使用“重生十字章”复活主角", GameScreen.confirmText);
        // The left soft key accepts: the revive item is used up and hp refills.
        RunningGame.press(RunningGame.LEFT_SOFT);
        assertEquals(0, Card.countInBag(4, 13));
        assertEquals(hero.maxHp, hero.hp);
        RunningGame.until(() -> hero.state == 0);
        // the key raised the hero and did not also open the game menu
        assertFalse(GameScreen.containsUnit(GameScreen.menuView));
        assertEquals("/map/field.m", GameWorld.mapName);
    }

    @Test(timeout = 60000)
    public void i_deathWithoutItEndsTheGameAndTheMainMenuStartsANewOne() throws Exception {
        Character hero = GameWorld.player;
        Character leader = enemy(7);
        hero.hp = 1;
        while (hero.hp > 0) {
            hero.setPixelPosition(leader.pixelX - 28, leader.pixelY);
            RunningGame.frames(1);
        }
        RunningGame.until(() -> GameScreen.dialogShowing);
        assertFalse(GameScreen.confirmShowing);
        assertTrue(GameScreen.dialogLines.contains("游戏结束"));
        // The game over returns to the main menu with no player.
        RunningGame.until(() -> GameWorld.player == null && GameScreen.containsUnit(GameScreen.menuView));

        RunningGame.newGame();
        assertEquals("/map/village.m", GameWorld.mapName);
        assertEquals(1, GameWorld.player.level);
        assertEquals(0, GameWorld.player.exp);
        // A new game starts at level 1 with no exp, no learnt skill and no shortcut, whatever the
        // last game left.
        assertEquals(0, MainScreen.skillTable[0].level);
        assertEquals(0, GameWorld.shortcutKinds[0]);
    }
}
