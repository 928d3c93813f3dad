/*
 * Checks the battle rules through the game's own classes, without playing: the level formula, blow
 * damage, kill rewards, box drops, a boss command, spawned shots and a skill's lifetime. Shared
 * state matters: the MIDlet is started once before every test, and the tests set static GameWorld
 * and Card fields (player, droppedItems, kindA, kindC) that later tests read, so each test sets
 * what it relies on first. Private GameWorld members are reached by reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules battles rest on, in the program's own classes: the level formula, a blow's damage,
 * drop rolls, enemy shots and skills, and the boss's script command. The MIDlet is started for its
 * device (GameScreen's fonts), and left at its logo.
 */
public class BattleRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        // Started once for the whole class; the tests only need its device, such as the fonts.
        RunningGame.start();
    }

    @Test
    public void aLevelNeedsMoreExpThanTenTimesTheNextLevelSquaredAndGivesPoints() {
        Character hero = new Character(null);
        hero.maxHp = hero.hp = 120;
        hero.maxMp = hero.mp = 40;
        // At level 1 the next level needs more than 10 * 2 * 2 = 40 exp, so 40 is not yet enough
        // and 41 is.
        hero.addExp(40);
        assertEquals(1, hero.level);
        assertFalse(hero.levelUpRequested);

        hero.addExp(1);
        assertEquals(2, hero.level);
        assertEquals(1, hero.exp);
        // Each level gives 3 attribute points and 1 skill point, and hp grows from 120 to 124.
        assertEquals(3, hero.attributePoints);
        assertEquals(1, hero.skillPoints);
        assertEquals(124, hero.hp);
        assertTrue(hero.levelUpRequested);

        // the surplus goes on: 90 for level 3, 160 for level 4, 1 left
        hero.addExp(250);
        assertEquals(4, hero.level);
        assertEquals(1, hero.exp);
        assertEquals(9, hero.attributePoints);
        assertEquals(3, hero.skillPoints);

        // At MAX_LEVEL no level is gained, and exp stops at 50000.
        hero.level = Character.MAX_LEVEL;
        hero.addExp(1000000);
        assertEquals(Character.MAX_LEVEL, hero.level);
        assertEquals(50000, hero.exp);
    }

    @Test
    public void aBlowTakesItsRollLessDefenceAtLeastOneAndACriticalAddsAFifth() throws Exception {
        GameWorld world = new GameWorld(240, 320);
        // attackUnit is private, so it is opened by reflection.
        Method attackUnit = GameWorld.class.getDeclaredMethod("attackUnit", Actor.class, Character.class);
        attackUnit.setAccessible(true);
        Character attacker = new Character(world);
        attacker.hitX = attacker.hitY = 10;
        Character slime = new Character(world);
        slime.loadEnemy(1);
        slime.defense = 4;
        attackUnit.invoke(world, attacker, slime);
        // The slime starts at 30 hp; a hit of 10 against defence 4 takes 6, leaving 24.
        assertEquals(24, slime.hp);
        assertEquals("6", slime.floatingTexts.lastElement());

        slime.defense = 20;
        // Against defence 20 the blow still takes at least 1, so 24 falls to 23.
        attackUnit.invoke(world, attacker, slime);
        assertEquals(23, slime.hp);

        slime.defense = 0;
        // The test counts on a hitHeight of 1000 to make the blow critical: 10 + 10 / 5 = 12, so
        // 23 falls to 11.
        attacker.hitHeight = 1000;
        attackUnit.invoke(world, attacker, slime);
        assertEquals(11, slime.hp);

        // A hero who reflects takes nothing from a free sprite, which has no hp to reflect onto.
        Actor shot = new Actor(world);
        shot.hitX = shot.hitY = 10;
        GameWorld.player = new Character(world);
        GameWorld.player.maxHp = GameWorld.player.hp = 120;
        GameWorld.player.reflectRate = 1;
        attackUnit.invoke(world, shot, GameWorld.player);
        assertEquals(120, GameWorld.player.hp);
    }

    @Test
    public void aDeathGivesExpAndRollsEachDropAgainstItsChanceTimesTheDropMultiple() {
        GameWorld world = new GameWorld(240, 320);
        GameWorld.player = new Character(world);
        GameWorld.player.level = 10;
        // a bat: exp 8, potions 1 and 2 at 300 per mille each, 20 money at 500
        Character bat = new Character(world);
        bat.loadEnemy(2);
        // A drop multiple of 4 lifts 300 and 500 per mille to 1200 and 2000, so all three drops
        // fall.
        Card.kindC = 4;
        bat.dropRewards();
        assertEquals(8, GameWorld.player.exp);
        assertEquals(3, GameWorld.droppedItems.size());
        Card potion = (Card) GameWorld.droppedItems.elementAt(1);
        Card money = (Card) GameWorld.droppedItems.elementAt(2);
        assertEquals(4, potion.type);
        assertEquals(2, potion.layer);
        assertEquals(6, money.type);
        assertEquals(20, money.value);

        Card.kindC = 0;
        Card.kindA = 2;
        // With kindC at 0 no drop can roll; with kindA at 2 the bat's exp doubles to 16, so 8 + 16
        // = 24.
        bat.dropRewards();
        assertEquals(24, GameWorld.player.exp);
        assertEquals(3, GameWorld.droppedItems.size());

        // a leader gives exp and never drops
        Card.kindA = 1;
        Card.kindC = 4;
        Character leader = new Character(world);
        leader.loadEnemy(5);
        leader.dropRewards();
        // The leader adds 30 exp at kindA 1, and still nothing drops at kindC 4.
        assertEquals(54, GameWorld.player.exp);
        assertEquals(3, GameWorld.droppedItems.size());
    }

    @Test
    public void aBoxReadsEachEntrysChanceAndAmountAndDropsTheEntriesThatRoll() {
        GameWorld world = new GameWorld(240, 320);
        GameWorld.activeObject = new Effect(world, 0);
        // Cleared first because earlier tests leave drops in this static list.
        GameWorld.droppedItems.removeAllElements();
        // count 2, type 4: potion 1 at 0 percent, then potion 2 at 100 (read from the end)
        Menu menu = new Menu("/test", "");
        int[] line = {2, 100, 1, 0, 4, 2};
        for (int i = 0; i < line.length; i++) {
            menu.pushInt(line[i]);
        }
        world.runScript(menu, "addBoxProp");
        assertEquals(1, GameWorld.droppedItems.size());
        assertEquals(2, ((Card) GameWorld.droppedItems.elementAt(0)).layer);
        // Cleared again so later tests start with no drops lying.
        GameWorld.droppedItems.removeAllElements();
    }

    @Test
    public void aBossStateForAnIdOfNoEnemyIsIgnored() {
        // action 1, state 2, id 99 (read from the end)
        Menu menu = new Menu("/test", "");
        menu.pushInt(99);
        menu.pushInt(2);
        menu.pushInt(1);
        // Passes when the command runs without throwing.
        new GameWorld(240, 320).runScript(menu, "setBossState");
    }

    @Test
    public void shotsOfEachTypeAndTheBossBehindThemWhoseFifthDropLeavesTheRingOfFive() throws Exception {
        GameWorld world = new GameWorld(240, 320);
        GameWorld.player = new Character(world);
        GameWorld.camera = new TileMap();
        Character archer = new Character(world);
        archer.loadEnemy(3);
        Field field = GameWorld.class.getDeclaredField("sprites");
        field.setAccessible(true);
        Vector sprites = (Vector) field.get(null);
        int[] types = {0, 1, 3, 0, 1, 3, 70};
        for (int i = 0; i < types.length; i++) {
            // Each call adds one sprite, so the type-70 sprite ends up at index 6.
            world.spawnSkill(archer, types[i]);
        }
        Actor boss = (Actor) sprites.elementAt(6);
        boss.moveState = 5;
        boss.pixelY = -1;
        boss.hitWidth = 4;
        Method updateUnits = GameWorld.class.getDeclaredMethod("updateUnits");
        updateUnits.setAccessible(true);
        // After one update pass, five of the seven sprites remain and the fifth has layer 71.
        updateUnits.invoke(world);
        assertEquals(5, sprites.size());
        assertEquals(71, ((Actor) sprites.elementAt(4)).layer);
    }

    @Test
    public void aSkillWhoseTimeIsPast127EndsWhenItsTimeIsUp() {
        GameWorld world = new GameWorld(240, 320);
        SkillEffect skill = new SkillEffect(world, new Character(world));
        skill.loadSkill(1);
        // A time of 130 is past 127, the case the test name is about.
        skill.parseParams(skill.type, "spx=0,num=1,time=130");
        int ticks = 0;
        // The cap of 1000 ticks makes a skill that never ends fail the assertions instead of
        // hanging the test.
        while (skill.active && ticks < 1000) {
            skill.update();
            ticks++;
        }
        assertFalse(skill.active);
        assertTrue(ticks > 130);
    }
}
