package unnamed;
import java.util.Vector;

public class GameWorld extends Actor2 implements CommandHandler, Actionable {
    public static TileMap camera;
    public static byte ROW_HEIGHT = 10;
    private static short frameTimer;
    private static short passThrough;
    private static Actor activeTarget;
    public static Actor[] dangerZones;
    public static Character player;
    public static Vector npcs = new Vector();
    private static Vector areaObjects = new Vector();
    public static Vector enemies = new Vector();
    private static Vector sprites = new Vector();
    private static Vector effects = new Vector();
    private static Vector arrowList = new Vector();
    private static Vector bulletList = new Vector();
    public static Vector droppedItems = new Vector();
    public static byte combatEnabled;
    private static Menu activeScript;
    private static Menu activeMenu;
    public static Menu focusTarget;
    private static Vector triggers = new Vector();
    static Actor cursor;
    public static boolean autoHeal;
    public static boolean hintsOn = true;
    public static boolean canKeyKill = true;
    static Vector dialogChoices;
    public static Vector messageLog = new Vector();
    public static SkillEffect activeSkill;
    public static Actor focus;
    public static Character activeSprite;
    public static Effect activeObject;
    static boolean blocked;
    public static boolean enemiesEnabled = true;
    public static boolean enemyVisible = true;
    public static boolean keyLeftEnabled = true;
    public static boolean needsRefresh;
    public static boolean debugMode = false;
    static Vector killedIds = new Vector();
    public static int frame = 0;
    private static byte castFrame = 0;
    public static byte effectPower;
    public static int effectDuration = 0;
    public static boolean enemyCanRun = true;
    public static boolean enemyAi = true;
    public static short enemyHpPercent;
    public static short chapter = 0;
    public static short enemyCount = -1;
    public static short healthTrigger = -1;
    public static Character bossTarget;
    public static boolean forceRedraw;
    public static boolean aiEnabled;
    private static String pendingMenuName = "";
    private static byte activeTab = -1;
    static Vector currentTarget = null;
    public static short[][] skillGrid = new short[4][2];
    static Card[] particles = new Card[4];
    static Character bossRoute;
    public static boolean blackScreenOn;
    public static boolean drawNoMapFlag2;
    public static boolean canSave = true;
    public static boolean confirmExit;

    public void updateSprite(int unitId, int animIndex, int newState) {
        Object unused = null;
        Character unit;
        if (unitId == 0) {
            unit = player;
        } else {
            unit = (Character)findById(unitId, npcs);
        }
        if (unit != null) {
            // An animIndex of -1 clears the sprite instead of loading one. Id 0 always means the
            // player.
            if (animIndex == -1) {
                unit.setSprite(null, 0, 0);
            } else {
                unit.setSprite(ResourceManager.loadSprite("/look.sprite", "/look.png"), animIndex, newState);
            }
        }
    }

    public void updateMonsterSprite(int monsterId, int animIndex, int newState) {
        Object unused = null;
        // Only the last enemy in the list with a matching id is updated.
        for (int i = enemies.size() - 1; i >= 0; i--) {
            Character elem = (Character)enemies.elementAt(i);
            if (elem.id != monsterId) continue;
            if (animIndex == -1) {
                elem.setSprite(null, 0, 0);
            } else {
                elem.setSprite(ResourceManager.loadSprite("/look.sprite", "/look.png"), animIndex, newState);
            }
            break;
        }
    }

    public static void removeSprite(Actor sprite) {
        npcs.removeElement(sprite);
        needsRefresh = true;
    }

    public static void removeEffect(Effect effect) {
        areaObjects.removeElement(effect);
        needsRefresh = true;
    }

    public static void removeMonster(Actor monster) {
        if (monster != null) {
            Character f = (Character)monster;
            // Only units in mode 3 release their sprite sheet before removal.
            if (f.mode == 3) {
                ResourceManager.release(monster.sprite.spriteSheet);
                switch (f.subType) {
                }
            }
            enemies.removeElement(monster);
            needsRefresh = true;
        }
    }

    public static void markKilled(int id) {
        // Ids are stored as strings and added only once. A repeated id is ignored.
        for (int i = killedIds.size() - 1; i >= 0; i--) {
            if (!((String)killedIds.elementAt(i)).equals("" + id)) continue;
            return;
        }
        killedIds.addElement("" + id);
    }

    public static void clearLists() {
        npcs.removeAllElements();
        areaObjects.removeAllElements();
        // In debug mode the enemy list is kept across clears.
        if (!debugMode) {
            enemies.removeAllElements();
        }
        arrowList.removeAllElements();
        triggers.removeAllElements();
        bulletList.removeAllElements();
        droppedItems.removeAllElements();
        effects.removeAllElements();
        sprites.removeAllElements();
        if (dangerZones != null) {
            for (int i = 0; i < dangerZones.length; i++) {
                if (dangerZones[i] == null) continue;
                // Danger zones in moveState 3 survive a list clear; all other zones are dropped.
                if (dangerZones[i].moveState != 3) {
                    dangerZones[i] = null;
                    continue;
                }
            }
        }
        cursor = null;
        activeMenu = null;
        activeScript = null;
        blocked = false;
        focus = null;
        bossRoute = null;
        currentTarget = null;
        activeSprite = null;
    }

    public static void resetGame() {
        GameWorld.clearLists();
        frame = 0;
        GameWorld.setClipBounds(0, 0, 0, 0);
        enemyAi = true;
        hintsOn = true;
        ROW_HEIGHT = 10;
        Character.defaultSpeed = 1;
        Card.dirty = true;
        enemyHpPercent = -1;
        enemyCount = -1;
        chapter = 0;
        bossTarget = null;
        healthTrigger = -1;
        activeTab = -1;
        messageLog = new Vector();
        drawNoMapFlag2 = false;
        confirmExit = false;
        canSave = true;
        dialogChoices = null;
        ResourceManager.flushCache();
        ResourceManager.clearCache();
        ResourceManager.unloadAll();
        Card.reset();
        Character.sharedSprite = null;
        SkillEffect.database = null;
        focusTarget = null;
        GameWorld.reset();
        activeSkill = null;
    }

    public void exitGame() {
        showMenu(2);
        // Combat is switched off before the reset. The camera is released only after resetGame has
        // cleared the lists that reference it.
        GameWorld.combatEnabled = 0;
        GameWorld.resetGame();
        if (camera != null) {
            camera.release();
            TileMap.renderer = null;
            camera = null;
        }
        player = null;
        dangerZones = null;
        activeTarget = null;
        System.gc();
    }

    public static void setEffect(int effectType, int intensity, int duration) {
        // A new effect only replaces a running one when nothing is active or the caller passes
        // type 0. Passing type 0 is therefore the way to cancel a shake before it ends.
        if (castFrame == 0 || effectType == 0) {
            castFrame = (byte)effectType;
            effectPower = (byte)intensity;
            effectDuration = duration;
            // Resetting frame makes the frame == 1 check in applyEffect fire on the first tick of
            // this effect. That check doubles the power.
            frame = 0;
        }
    }

    public void update() {
        ++frame;
        // The frame counter still advances while the screen is black or there is no camera.
        // Nothing else in the world updates.
        if (blackScreenOn || camera == null) return;
        this.updateCamera();
        // four points around the player: above, below, left and right
        int i = 0;
        while (i < skillGrid.length) {
            // Fills the four points the player can target: index 0 is 24 above, 1 is 24 below, 2
            // is 30 to the left and 3 is 30 to the right. For a player at (100, 50) that gives
            // (100,26), (100,74), (70,50) and (130,50).
            skillGrid[i][0] = (short)(player.x + (i < 2 ? 0 : 1) * ((i == 2 ? -1 : 1) * 30));
            skillGrid[i][1] = (short)(player.y + (i < 2 ? 1 : 0) * ((i == 0 ? -1 : 1) * 24));
            ++i;
        }
        this.spawnFromSlots();
        this.resetCounters();
        this.applyEffect();
        if (dangerZones != null) {
            this.updateSprites();
        }
        this.autoHealHero();
        this.updateUnits();
        this.checkTriggers();
        this.updateSquads();
        this.moveMovers();
        this.updateEffects();
        // A reload request is handled at the end of the tick, so the rest of the update finishes
        // on the old state first.
        if (forceRedraw) {
            forceRedraw = false;
            GameScreen.prepareExit();
            this.exitGame();
        }
    }

    private void resetCounters() {}

    private void autoHealHero() {
        if (autoHeal) {
            // Refills hp or energy to full once it falls to half or below.
            if (player.hp <= player.maxHp / 2) {
                player.hp = player.maxHp;
            }
            if (player.energy <= player.maxEnergy / 2) {
                player.energy = player.maxEnergy;
            }
        }
    }

    private void updateSprites() {
        int i = 0;
        while (i < dangerZones.length) {
            if (dangerZones[i] != null && dangerZones[i].enabled) {
                dangerZones[i].updateSprite();
            }
            ++i;
        }
        i = arrowList.size() - 1;
        while (i >= 0) {
            ((Actor)arrowList.elementAt(i)).updateSprite();
            --i;
        }
    }

    private void spawnFromSlots() {
        // healReady is set just before it is tested, so the auto-use check runs every tick.
        Card.healReady = true;
        if (Card.healReady) {
            int heal = 0;
            int type = -1;
            // Low hp (20% or less) takes priority over low energy. Kind 10 items match either
            // case.
            if (player.hp <= player.maxHp / 5) {
                heal = 1;
                type = 8;
            } else if (player.energy <= player.maxEnergy / 5) {
                heal = 1;
                type = 9;
            }
            if (heal != 0) {
                int i = 0;
                while (i < particles.length) {
                    if (particles[i] != null) {
                        int j;
                        if ((particles[i].kind == type || particles[i].kind == 10) && Card.canUse(player, particles[i])) {
                            j = 0;
                            while (j < Card.slots[4].length) {
                                // Only consumes a slot item that is the same instance as the
                                // particle. When its count reaches zero the particle slot is
                                // cleared.
                                if (Card.slots[j] != null && Card.slots[4][j] == particles[i]) {
                                    Card.removeFrom(4, j, 1);
                                    if (particles[i].count <= 0) {
                                        GameWorld.clearSlot(i);
                                    }
                                    break;
                                }
                                ++j;
                            }
                        }
                    }
                    ++i;
                }
            }
        }
    }

    public void requestReload() {
        forceRedraw = true;
    }

    private void updateEffects() {
        // Iterates backwards because removeEffect may drop the current element during the loop.
        int i = areaObjects.size() - 1;
        while (i >= 0) {
            Effect e = (Effect)areaObjects.elementAt(i);
            if (e != null) {
                int s;
                int step;
                switch (e.kind) {
                    case 9: 
                    case 10: {
                        s = e.sprite.getCurrentFrame();
                        if (s < 4) {
                            // Kind 10 effects only move while in frames 0 to 3, have no obstacle,
                            // and are inside the player's aim range. When lifetime goes negative
                            // the state switches to the 12+ range, otherwise to the 8+ range.
                            if (e.kind == 10 && !hasObstacle(e) && DrawUtil.collides(player.aimRange, e.sprite, 1, 1)) {
                                --e.lifetime;
                                this.moveEffect(e, 1);
                                if (e.lifetime < 0) {
                                    e.setState(s % 4 + 12);
                                    break;
                                }
                                e.setState(s % 4 + 8);
                            }
                            break;
                        }
                        // After an animation finishes, an expired effect is removed. Otherwise it
                        // returns to its base frame 0 to 3.
                        if (e.sprite.isFinished()) {
                            if (e.lifetime < 0) {
                                GameWorld.removeEffect(e);
                                break;
                            }
                            e.setState(s % 4);
                        }
                        break;
                    }
                    case 2: {
                        if (e.lifetime >= 0) {
                            if (hasObstacle(e) || !DrawUtil.collides(player.sprite, e.sprite, 1, 1)) break;
                            --e.lifetime;
                            this.moveEffect(e, 1);
                            break;
                        }
                        // Once lifetime is used up the effect plays state 1. When that animation
                        // finishes it opens the menu named by mapName and removes itself.
                        e.setState(1);
                        if (!e.sprite.isFinished()) break;
                        activeObject = e;
                        activeMenu = ResourceManager.getMenu(e.mapName);
                        if (activeMenu != null) {
                            GameWorld.resetMode();
                            activeMenu.open("main");
                        }
                        GameWorld.removeEffect(e);
                        break;
                    }
                    case 7: {
                        if (e.timer <= 0) break;
                        --e.timer;
                        if (e.timer > 0) break;
                        e.enabled = true;
                        break;
                    }
                    case 6: {
                        if (!e.sprite.isAnimating()) break;
                        --e.timer;
                        if (e.timer > 0) break;
                        GameWorld.removeEffect(e);
                        break;
                    }
                    case 5: {
                        // Each axis moves at most its speed per tick and never overshoots the
                        // target. On arrival the effect is set to kind 0, so it is no longer
                        // moved.
                        s = Math.min(e.speedX, Math.abs(e.x - e.targetX));
                        step = Math.min(e.speedY, Math.abs(e.y - e.targetY));
                        if (e.x < e.targetX) {
                            e.x += s;
                        } else if (e.x > e.targetX) {
                            e.x -= s;
                        }
                        if (e.y < e.targetY) {
                            e.y += step;
                        } else if (e.y > e.targetY) {
                            e.y -= step;
                        }
                        if (e.x != e.targetX || e.y != e.targetY) break;
                        if (focusTarget != null) {
                            focusTarget.setVisible(true);
                            focusTarget = null;
                        }
                        e.kind = 0;
                        break;
                    }
                }
            }
            --i;
        }
    }

    private void checkTriggers() {
        // No trigger is evaluated while a skill is active. The conditions stay armed until it
        // ends.
        if (activeSkill != null) return;
        boolean done = false;
        int total = 0;
        if (enemyCount != -1) {
            int size = enemies.size();
            total = 0;
            int i;
            if (chapter > 0) {
                for (i = size - 1; i >= 0; --i) {
                    Character unit = (Character)enemies.elementAt(i);
                    if (!unit.enabled || unit.layer != chapter) continue;
                    ++total;
                }
            } else if (chapter < 0) {
                i = size - 1;
                while (i >= 0) {
                    Character unit = (Character)enemies.elementAt(i);
                    if (unit.enabled && unit.id == -chapter) {
                        ++total;
                    }
                    --i;
                }
            } else {
                i = size - 1;
                while (i >= 0) {
                    Character single = (Character)enemies.elementAt(i);
                    if (single.enabled) {
                        ++total;
                    }
                    --i;
                }
            }
            // Fires once the matching live enemies drop to enemyCount or fewer. The count is then
            // cleared to -1 so the trigger does not repeat. A positive chapter counts enemies on
            // that layer, a negative one counts enemies whose id equals its magnitude, and zero
            // counts every enabled enemy.
            if (total <= enemyCount) {
                done = true;
                enemyCount = -1;
            }
        }
        if (bossTarget != null) {
            // With a percent of 0 the trigger waits for the boss count to reach 2 instead of
            // checking hp.
            if (enemyHpPercent == 0) {
                if (bossTarget.count == 2) {
                    done = true;
                }
            } else if (bossTarget.hp <= bossTarget.maxHp * enemyHpPercent / 100) {
                done = true;
                bossTarget.takeDamage(0);
                bossTarget.stunTime = 20;
            }
        }
        if (healthTrigger != -1 && player != null && player.hp <= player.maxHp * healthTrigger / 100) {
            done = true;
            healthTrigger = -1;
        }
        if (!done) return;
        // Triggers that have fired are still consumed while the player is in state 3; only the
        // fight menu handling waits for another state.
        if (player.state != 3) {
            enemyHpPercent = -1;
            enemyCount = -1;
            chapter = 0;
            bossTarget = null;
            currentTarget = null;
            sprites.removeAllElements();
            player.setControllable(false);
            Menu menu = ResourceManager.getMenu(pendingMenuName);
            menu.setVisible(true);
            GameWorld.resetMode();
            menu.open("fight" + activeTab);
        }
    }

    private void applyEffect() {
        switch (castFrame) {
            case 1: {
                // Alternates the vertical offset each frame, so over two frames the view returns
                // to where it started.
                if (frame % 2 == 1) {
                    camera.viewY += effectPower;
                    break;
                }
                camera.viewY -= effectPower;
                break;
            }
            case 2: {
                if (frame % 2 == 0) {
                    camera.viewX += effectPower;
                    break;
                }
                camera.viewX -= effectPower;
                break;
            }
            case 3: {
                // Moves the view in a small square across four frames: right, up, left, down. The
                // net offset after each full cycle is zero.
                if (frame % 4 == 0) {
                    camera.viewX += 4;
                } else if (frame % 4 == 2) {
                    camera.viewX -= 4;
                }
                if (frame % 4 == 1) {
                    camera.viewY -= 4;
                    break;
                }
                if (frame % 4 != 3) break;
                camera.viewY += 4;
                break;
            }
            case 4: {
                if (frame % 2 == 0) {
                    camera.viewX += 1;
                } else {
                    camera.viewX -= 1;
                }
                if (frame % 2 == 0) {
                    camera.viewY += 1;
                    break;
                }
                camera.viewY -= 1;
                break;
            }
        }
        // A duration of 0 stops the effect on the next tick. A negative duration is never counted
        // down, so that effect runs until setEffect is called with type 0.
        if (effectDuration == 0) {
            castFrame = 0;
        } else if (effectDuration > 0) {
            --effectDuration;
            // On the first tick of a timed effect the power is doubled. When the duration reaches
            // zero it is halved back. A power of 3 becomes 6 while the effect runs and 3 again at
            // the end; byte overflow applies above 63.
            if (frame == 1) {
                effectPower = (byte)(effectPower * 2);
            }
            if (effectDuration == 0) {
                effectPower = (byte)(effectPower / 2);
            }
        }
    }

    private void moveMovers() {
        int n = droppedItems.size() - 1;
        while (n >= 0) {
            Card obj = (Card)droppedItems.elementAt(n);
            obj.update();
            // Items with a zero target coordinate are treated as not flying and only get their own
            // update.
            if (obj.targetX == 0 || obj.targetY == 0) {
                --n;
                continue;
            }
            // vertical hop offsets while the item flies to its target
            byte[] arc = new byte[]{-3, -5, -7, -8, -6, -3, -1};
            if (obj.step >= 0 && obj.step < arc.length) {
                obj.shake = arc[obj.step++];
            } else {
                obj.shake = 0;
            }
            if (obj.x != obj.targetX || obj.y != obj.targetY) {
                // Covers half the remaining distance each tick. When the half is under 2 the item
                // jumps the rest of the way. Note that a negative half is also under 2, so
                // movement to the left or up completes in one step.
                int jx = (obj.targetX - obj.x) / 2;
                int jy = (obj.targetY - obj.y) / 2;
                if (jx < 2) {
                    jx = obj.targetX - obj.x;
                }
                if (jy < 2) {
                    jy = obj.targetY - obj.y;
                }
                // A blocked move cancels the flight by setting the target to the current position.
                if (isTileWalkable(obj.x + jx, obj.y + jy) && this.collidesWithCard(obj.x + jx, obj.y + jy, 8, 8, obj)) {
                    obj.moveTo(obj.x + jx, obj.y + jy);
                } else {
                    obj.targetX = obj.x;
                    obj.targetY = obj.y;
                }
            }
            --n;
        }
    }
}
