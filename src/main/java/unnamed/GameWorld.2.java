package unnamed;
import java.util.Vector;

public class GameWorld extends BaseScreen implements CommandListener, TickListener {
    public static MainCanvas camera;
    public static byte ROW_HEIGHT = 10;
    private static short gameTime;
    public static ScriptArgs currentScript;
    public static Entity[] entities;
    public static ActorSprite player;
    public static Vector npcs = new Vector();
    private static Vector objects = new Vector();
    public static Vector enemies2 = new Vector();
    private static Vector sprites = new Vector();
    private static Vector effects = new Vector();
    private static Vector arrowList = new Vector();
    private static Vector bulletList = new Vector();
    public static Vector droppedItems = new Vector();
    public static byte combatEnabled;
    private static ScriptArgs activeScript;
    private static ScriptArgs activeMenu;
    public static ScriptArgs blackScreenInput;
    private static String currentLevel;
    public static boolean anyDead;
    public static boolean autoAttack = true;
    private static Vector triggers = new Vector();
    private static byte phase;
    private static short[] blockedBounds = null;
    static String touchScriptPath = "/npc/touch.s";
    static short timer;
    public static boolean autoHeal;
    public static boolean autoSave = true;
    public static boolean hintsOn = true;
    public static boolean canFly;
    public static boolean isNight;
    public static boolean canKeyKill = true;
    public static short gold2;
    public static boolean cheatMode;
    static short scrollX;
    static short scrollY;
    static boolean dialogOpen;
    static Vector pathList;
    static ScriptArgs controlledObject;
    public boolean redrawFlag;
    boolean choiceMade;
    boolean teachKeyFlag;
    public static Vector messageLog = new Vector();
    public static Skill activeSkill;
    public static Entity focus;
    public static ActorSprite activeSprite;
    public static NpcObject activeObject;
    public static short loadedLevel;
    static boolean blocked;
    static String currentMapName = "";
    public static boolean enemiesEnabled = true;
    public static boolean needsRefresh;
    public static short[][] dropIds = new short[2][0];
    public static short[][] dropRates = new short[2][0];
    private static byte menuIndex = 0;
    public static boolean enemyCanRun = true;
    public static boolean enemyAi = true;
    public static boolean effectsEnabled = true;
    private Vector pendingItems = new Vector();
    private static byte activeTab = -1;
    public static boolean hudVisible = true;
    public static boolean drawNoMapFlag1;
    public static boolean drawNoMapFlag2;

    /**
     * Picks up at most one dropped item per call. The search area is a 50x50 box centred on the
     * player.
     */
    private boolean pickUpNearbyItem(boolean flag) {
        int size = messageLog.size();
        // Nothing is picked up while the last message still reports a full inventory
        if (size > 0 && ((String) messageLog.elementAt(size - 1)).equals("\u7269\u54c1\u680f\u5df2\u6ee1")) {
            return false;
        }
        // Runs from the end of the list, so removing the picked item does not shift the entries
        // still to be visited.
        for (int i = droppedItems.size() - 1; i >= 0; i--) {
            DropItem item = (DropItem) droppedItems.elementAt(i);
            // The item's box is bottom-centred on its position, like the sprites.
            if (Tools.intersects(player.x - 25, player.y - 25, 50, 50, item.x - item.w / 2, item.y - item.h, item.w, item.h)) {
                if (DropItem.addToBag(item, 1)) {
                    removeObject(item);
                    addMessage("\u83b7\u5f97:" + item.name);
                    return true;
                }
                // A full bag adds a message. The check above then blocks further tries until
                // another message is logged.
                addMessage("\u7269\u54c1\u680f\u5df2\u6ee1");
            }
        }
        return false;
    }

    public static void addMessage(String text) {
        messageLog.addElement(text);
    }

    public void checkTouchTarget() {
        int[] pos = this.getFrontPoint(player);
        if (this.triggerAreaAt(pos[0], pos[1])) {
            stopHeroMovement();
        } else {
            if (this.handlePendingObject()) {
                stopHeroMovement();
            }
        }

    }

    /**
     * Facing 0 is up, 1 down, 2 left and 3 right. The point is half a sprite past the centre in
     * that direction. Any other facing returns (0, 0).
     */
    public int[] getFrontPoint(ActorSprite actor) {
        int[] pos = new int[2];
        switch (actor.facing) {
            case 0:
                pos[0] = actor.x;
                pos[1] = actor.y - actor.halfHeight;
                break;
            case 1:
                pos[0] = actor.x;
                pos[1] = actor.y + actor.halfHeight;
                break;
            case 2:
                pos[0] = actor.x - actor.halfWidth;
                pos[1] = actor.y;
                break;
            case 3:
                pos[0] = actor.x + actor.halfWidth;
                pos[1] = actor.y;
        }

        return pos;
    }

    /**
     * Runs the script of the entity the hero last bumped into. focus is always cleared once it has
     * been checked, so each bump fires at most once.
     */
    private boolean handlePendingObject() {
        if (focus != null) {
            if (focus.type == 2) {
                NpcObject item = (NpcObject)focus;
                // An object in state 2 uses up the touch without running anything. It still
                // reports it as handled.
                if (item.state == 2) {
                    focus = null;
                    return true;
                }

                if (item.scriptPath != null && !item.scriptPath.equals("")) {
                    activeMenu = ResourceLoader.loadScript(item.scriptPath);
                    if (activeMenu != null) {
                        resetMode();
                        activeObject = item;
                        activeMenu.run("main");
                        focus = null;
                        return true;
                    }
                }
            } else if (focus.type == 1) {
                ActorSprite actor = (ActorSprite)focus;
                // loadedLevel is set before the script runs, even if the actor has no main entry.
                loadedLevel = actor.level;
                if (actor.runScript("main")) {
                    resetMode();
                    activeSprite = actor;
                    focus = null;
                    return true;
                }
            }

            focus = null;
        }

        return false;
    }

    public void moveSprite(Entity sprite, int dx, int dy, boolean flag) {
        short cx = sprite.x;
        short cy = sprite.y;
        short width = sprite.w;
        short height = sprite.h;
        short halfWidth = (short)(width / 2);
        short topY = (short)(cy - height);
        int moved = 0;
        int acc = 0;
        sprite.moving = true;
        int neg;
        // Steps of at least 4 pixels, stopping at the first blocked position
        if (dx != 0) {
            // Each pass advances by the whole remaining distance, never less than 4 pixels. So dx
            // = 10 moves in one step of 10, and dx = 2 tries a step of 4.
            for(; moved < Math.abs(dx); moved += Math.abs(acc)) {
                acc = Math.max(Math.abs(dx) - moved, 4);
                neg = dx > 0 ? 0 : 1;
                int bound = neg != 0 ? 2 : 3;
                int testX = cx + (neg != 0 ? -(acc + halfWidth) : acc + halfWidth);
                // A false result from collidesWithObject means the box is blocked. The sprite is
                // snapped against the edge stored in blockedBounds and movement stops.
                if (!this.collidesWithObject(cx - halfWidth + (neg != 0 ? -acc : acc), topY, width, height, sprite)) {
                    // blockedBounds is read at the opposite index. Moving left (bound 2) reads
                    // index 3 and moving right reads index 2. The centre is then set half a width
                    // away, so the sprite's edge touches the obstacle.
                    cx = (short)(blockedBounds[bound ^ 1] + (neg != 0 ? halfWidth : -halfWidth));
                    sprite.moving = false;
                    sprite.blockDir = -1;
                    break;
                }

                // clear1 tracks the top edge and clear2 the centre line. blockDir records which
                // one was still free, so a caller can tell what part of the sprite was blocked.
                boolean clear1 = true;
                boolean clear2 = true;
                short target = 0;
                if (!canMoveTo(testX, topY, sprite)) {
                    // Both map probes snap to the same edge. If both fail, the second probe's
                    // value wins.
                    target = (short)(blockedBounds[bound ^ 1] + (neg != 0 ? halfWidth : -halfWidth));
                    sprite.moving = false;
                    clear1 = false;
                }

                if (!canMoveTo(testX, cy, sprite)) {
                    target = (short)(blockedBounds[bound ^ 1] + (neg != 0 ? halfWidth : -halfWidth));
                    sprite.moving = false;
                    clear2 = false;
                }

                // blockDir 0 means the top was free and 1 means the centre was free. -1 means both
                // were blocked.
                if (!sprite.moving) {
                    if (clear1) {
                        sprite.blockDir = 0;
                    } else if (clear2) {
                        sprite.blockDir = 1;
                    } else {
                        sprite.blockDir = -1;
                    }

                    cx = target;
                    break;
                }

                if (sprite.moving) {
                    cx = (short)(cx + (neg != 0 ? -acc : acc));
                }
            }
        }

        if (dy != 0) {
            for(moved = 0; moved < Math.abs(dy); moved += Math.abs(acc)) {
                acc = Math.max(Math.abs(dy) - moved, 4);
                neg = dy > 0 ? 0 : 1;
                int bound = neg != 0 ? 0 : 1;
                // Here y is the bottom of the sprite (topY = cy - height). The upward probe starts
                // acc pixels above topY.
                if (!this.collidesWithObject(cx - halfWidth, topY + (neg != 0 ? -acc : acc), width, height, sprite)) {
                    // Moving up reads index 1 and adds the height so the top edge meets the
                    // obstacle. Moving down reads index 0 and the bottom edge meets it directly.
                    cy = (short)(blockedBounds[bound ^ 1] + (neg != 0 ? height : 0));
                    sprite.moving = false;
                    sprite.blockDir = -1;
                    break;
                }

                boolean clear1 = true;
                boolean clear2 = true;
                boolean clear3 = true;
                short target = 0;
                // Moving up, the probe point is the new top edge. Moving down, it is the new
                // bottom edge.
                if (!canMoveTo(cx, cy + (neg != 0 ? -acc - height : acc), sprite)) {
                    target = (short)(blockedBounds[bound ^ 1] + (neg != 0 ? height : 0));
                    sprite.moving = false;
                    clear2 = false;
                }

                if (!sprite.moving) {
                    // clear1 and clear3 are never cleared, so any vertical block always sets
                    // blockDir 2.
                    if (clear1 && clear2) {
                        sprite.blockDir = 2;
                    } else if (clear3 && clear2) {
                        sprite.blockDir = 3;
                    } else {
                        sprite.blockDir = -1;
                    }

                    cy = target;
                    break;
                }

                if (sprite.moving) {
                    cy = (short)(cy + (neg != 0 ? -acc : acc));
                }
            }
        }

        // The position is written once, after both axes, so the vertical pass uses the already
        // moved cx.
        sprite.setPosition(cx, cy);
    }

    public boolean triggerAreaAt(int x, int y) {
        // A pending blocked flag takes priority over any trigger tile and reruns the active script
        // at currentLevel.
        if (blocked && activeScript != null) {
            blocked = false;
            resetMode();
            activeScript.run(currentLevel);
            return true;
        } else {
            if (combatEnabled != 0) {
                int len = triggers.size();
                String scriptName = null;
                int offset = -1;

                // Triggers are stored as groups of four: script, tile x, tile y, entry
                for(int i = 0; i < len; i += 4) {
                    int left = (Integer)triggers.elementAt(i + 1) * 16;
                    int top = (Integer)triggers.elementAt(i + 2) * 16;
                    // The player's box is placed bottom-centred on the probe point and tested
                    // against the 16x16 tile.
                    if (Tools.intersects(x - player.w / 2, y - player.h, player.w, player.h, left, top, 16, 16)) {
                        offset = i;
                        scriptName = (String)triggers.elementAt(i);
                        break;
                    }
                }

                if (offset != -1) {
                    // The loaded script is reused when the same path is hit again, so its state is
                    // kept between touches.
                    if (!currentMapName.equals(scriptName) || activeScript == null) {
                        // The previous script is released unless the new one is the shared touch
                        // script.
                        if (activeScript != null && !scriptName.equals(touchScriptPath)) {
                            Tools.release(activeScript, false);
                            activeScript = null;
                        }

                        activeScript = ResourceLoader.loadScript(scriptName);
                        currentMapName = scriptName;
                    }

                    if (activeScript != null) {
                        resetMode();
                        // The fourth entry of the group names the function that is run inside the
                        // script.
                        activeScript.run((String)triggers.elementAt(offset + 3));
                    }

                    return true;
                }
            }

            return false;
        }
    }

    public void handleKeyInput() {
        if (state == 1) {
            if (DialogBox.enabled) {
                if (DialogBox.isKeyDown(262144)) {
                    // The answer is written only when no other dialog key is pending. The key is
                    // consumed either way.
                    if (DialogBox.pendingKey == 0 && blackScreenInput != null) {
                        blackScreenInput.setDone(true);
                        blackScreenInput.writeBoolean(true);
                        blackScreenInput = null;
                    }

                    DialogBox.consume(true);
                } else if (DialogBox.isKeyDown(524288)) {
                    if (DialogBox.pendingKey == 0 && blackScreenInput != null) {
                        blackScreenInput.setDone(true);
                        blackScreenInput.writeBoolean(false);
                        blackScreenInput = null;
                    }

                    DialogBox.consume(true);
                }
            } else {
                // Outside a dialog, input is handled only in combat mode 1 while control is
                // enabled.
                switch (combatEnabled) {
                    case 1:
                        if (anyDead) {
                            this.handleInput();
                        }
                }
            }

        }
    }

    /**
     * With enemies disabled, every active enemy is unpaused. With them enabled, each one not
     * already paused is paused and resumed once. The sprite cache is then cleared and a refresh is
     * requested.
     */
    private void resetEnemies() {
        for(int i = enemies2.size() - 1; i >= 0; --i) {
            ActorSprite enemy = (ActorSprite)enemies2.elementAt(i);
            if (enemy != null && enemy.active) {
                if (!enemiesEnabled) {
                    enemy.paused = false;
                } else if (!enemy.paused) {
                    enemy.paused = true;
                    enemy.resume();
                }
            }
        }

        sprites.removeAllElements();
        needsRefresh = true;
    }

    /**
     * Always returns true, including for unknown or ignored types.
     */
    public boolean spawnObject(int objType, int dropIndex, int px, int py, String params, int extra) {
        String[] paramArr = Tools.split(params, ',');
        switch (objType) {
            case 2:
                // The spawn point is snapped to the tile grid: x at the tile's centre and y at its
                // bottom. Example: px 37 gives col 2 and spawnX 40, and py 20 gives row 1 and
                // spawnY 32.
                int col = px / 16;
                int row = py / 16;
                ActorSprite enemy = new ActorSprite(this);
                boolean success = false;
                // A table with more than one entry is rolled in order. Each entry succeeds when a
                // 0..99 roll is at or below its rate. An id of 0 ends the table, and if nothing
                // succeeds no enemy is spawned.
                if (dropIds[dropIndex].length > 1) {
                    for(int i = 0; i < dropIds[dropIndex].length; ++i) {
                        if (dropIds[dropIndex][i] == 0) {
                            break;
                        }

                        if (Tools.nextRandom(100) <= dropRates[dropIndex][i]) {
                            enemy.setSkill(dropIds[dropIndex][i]);
                            success = true;
                            break;
                        }
                    }
                } else {
                    // Without a table, one id is picked at random from the comma-separated params,
                    // and the spawn always succeeds.
                    enemy.setSkill(Integer.parseInt(paramArr[Tools.nextRandom(paramArr.length)]));
                    success = true;
                }

                if (success) {
                    enemy.spawnX = (short)(col * 16 + 8);
                    enemy.spawnY = (short)(row * 16 + 16);
                    enemy.setPosition(enemy.spawnX, enemy.spawnY);
                    enemy.facing = 1;
                    enemy.setControlled(true);
                    // paused mirrors enemiesEnabled at spawn time. resetEnemies relies on the same
                    // flag.
                    enemy.paused = enemiesEnabled;
                    enemy.active = true;
                    addNpc(enemy);
                }
                break;
            case 3:
            case 5:
            default:
                break;
            case 4:
                this.addArrow(dropIndex, px, py);
                break;
            case 6:
            case 7:
                Entity sprite = new Entity(this);
                sprite.setPosition(px, py);
                // A single parameter is used for both resources, prefixed with /map/. Two
                // parameters are used as given.
                if (paramArr.length == 1) {
                    sprite.sprite = ResourceLoader.loadSprite("/map/" + paramArr[0], "/map/" + paramArr[0]);
                } else {
                    sprite.sprite = ResourceLoader.loadSprite(paramArr[0], paramArr[1]);
                }

                sprite.sprite.setLayer(dropIndex);
                if (objType == 7) {
                    // Type 7 starts on a random frame so that repeated decorations do not animate
                    // in step.
                    sprite.sprite.setFrame((byte)Tools.nextRandom(sprite.sprite.getFrameCount()));
                }

                addStaticObject(sprite);
                break;
            case 8:
            case 9:
            case 10:
                NpcObject obj = new NpcObject(this, 0);
                obj.setPosition(px, py);
                if (paramArr.length == 1) {
                    obj.sprite = ResourceLoader.loadSprite("/map/" + paramArr[0], "/map/" + paramArr[0]);
                } else {
                    obj.sprite = ResourceLoader.loadSprite(paramArr[0], paramArr[1]);
                }

                if (objType == 9) {
                    obj.setSpeed(1);
                }

                obj.sprite.setLayer(dropIndex);
                // Type 10 takes its collision size from the sprite's bounds when it has them.
                // Otherwise it keeps its default size.
                if (objType == 10) {
                    obj.state = 10;
                    short[] bounds = obj.sprite.getBounds();
                    if (bounds != null) {
                        obj.w = bounds[2];
                        obj.h = bounds[3];
                    }
                } else {
                    obj.state = 7;
                }

                obj.active = true;
                addEffect(obj);
        }

        return true;
    }

    public void handleScriptCommand(ScriptArgs args, String command) {
        // Order matters. The specific handlers run first, and the name-substring matches only see
        // commands that none of them claimed. Anything left falls through to the boss handler.
        if (!this.handleViewOp(args, command) && !this.handlePlayerCommand(args, command) && !this.handleMissionCommand(args, command) && !this.handleScriptCommand2(args, command)) {
            if (command.indexOf("Npc") != -1) {
                this.handleNpcCommand(args, command);
            } else if (!this.handleBuildingOp(args, command)) {
                if (command.indexOf("Script") != -1) {
                    this.handleScriptOp(args, command);
                } else if (command.indexOf("Player") != -1) {
                    this.handlePlayerOp(args, command);
                } else if (command.indexOf("Enemy") != -1) {
                    this.handleEnemyCommand(args, command);
                } else {
                    this.handleBossOp(args, command);
                }
            }

        }
    }

    private boolean handlePlayerCommand(ScriptArgs args, String command) {
        if (command.equals("setTeachKey")) {
            teachKeyFlag = args.readBoolean();
            this.choiceMade = args.readBoolean();
            String msg = args.readString();
            dialogOpen = false;
            // The previous control flag is kept in redrawFlag before control is forced on.
            this.redrawFlag = anyDead;
            anyDead = true;
            setMode(1);
            this.setTargetAndAction(player, null, false);
            this.drawText(msg);
            if (teachKeyFlag) {
                // When the teach key is set, the script is held (not done) until the dialog is
                // cleared.
                controlledObject = args;
                args.setDone(false);
            } else {
                controlledObject = null;
            }
        } else if (command.equals("clearTeachKey")) {
            this.resetDialog();
        } else if (command.equals("addTeachSite")) {
            scrollY = (short)args.readInt();
            scrollX = (short)args.readInt();
            String msg = args.readString();
            dialogOpen = true;
            this.drawText(msg);
        } else if (command.equals("isEnemyRun")) {
            enemyCanRun = args.readBoolean();
        } else if (command.equals("isEnemyAI")) {
            setEnemyAi(args.readBoolean());
        } else if (command.equals("getIsFly")) {
            args.writeBoolean(player.flying);
        } else if (command.equals("isCanFly")) {
            canFly = args.readBoolean();
            MenuScreen.refresh();
        } else if (command.equals("getIsCanFly")) {
            args.writeBoolean(canFly);
        } else if (command.equals("tempCanFly")) {
            isNight = args.readBoolean();
        } else if (command.equals("mapCanFly")) {
            hintsOn = args.readBoolean();
        } else if (command.equals("canKeyNum1")) {
            autoSave = args.readBoolean();
        } else if (command.equals("setKillNum")) {
            // Added to a short, so large totals wrap.
            gold2 += args.readInt();
            MenuScreen.refresh();
        } else if (command.equals("tempCanKill")) {
            cheatMode = args.readBoolean();
        } else if (command.equals("canKeyKill")) {
            canKeyKill = args.readBoolean();
        } else if (command.equals("clearSkillSpx")) {
            for(int i = 0; i < Skill.skillNames.length; ++i) {
                ResourceLoader.releaseId(ResourceLoader.resolveId(Skill.skillNames[i]));
            }
        } else if (command.equals("isDemo")) {
            autoHeal = args.readBoolean();
        } else if (command.equals("setIsSave")) {
            MenuScreen.saveEnabled = args.readBoolean();
        } else if (command.equals("getIsSave")) {
            args.writeBoolean(MenuScreen.saveEnabled);
        } else if (command.equals("setControl")) {
            if (!args.readBoolean()) {
                anyDead = false;
                player.setControlled(false);
            } else {
                anyDead = true;
                setMode(1);
                this.setTargetAndAction(player, args, false);
            }
        } else if (command.equals("searchWay")) {
            int y = args.readInt();
            int x = args.readInt();
            player.searchPath(40, x, y, args);
        } else if (command.equals("setCanAttack")) {
            autoAttack = args.readBoolean();
        } else if (command.equals("setMultiple")) {
            ActorSprite.multiple = (byte)args.readInt();
        } else if (command.equals("addAttribute")) {
            player.attrPoints += (short)args.readInt();
        } else if (command.equals("addSkillDot")) {
            player.skillPoints += (short)args.readInt();
        } else if (command.equals("setSkillLevel")) {
            int level = args.readInt();
            int id = args.readInt();

            for(int i = 0; i < MenuScreen.skillTable.length; ++i) {
                if (MenuScreen.skillTable[i] != null && MenuScreen.skillTable[i].skillId == id) {
                    MenuScreen.skillTable[i].level = (byte)level;
                    break;
                }
            }
        } else if (command.equals("playSkill")) {
            int id = args.readInt();
            player.setState(3);
            activeSkill = new Skill(this, player);
            activeSkill.start(id);
            player.skillPhase = activeSkill.phase;
        } else if (command.equals("addExp")) {
            player.addExp(args.readInt());
        } else if (command.equals("upgrade")) {
            int levels = args.readInt();

            for(int i = 0; i < levels; ++i) {
                player.levelUp();
            }

            player.upgraded = true;
        } else if (command.equals("revertHp")) {
            int pct = args.readInt();
            // The percentage applies to the maximum. Example: maxHp 200 with 25 heals 50.
            player.healHp(player.maxHp * pct / 100);
        } else if (command.equals("revertMp")) {
            int pct = args.readInt();
            player.healMp(player.maxMp * pct / 100);
        } else if (command.equals("hpIsFull")) {
            args.writeBoolean(player.hp == player.maxHp);
        } else if (command.equals("mpIsFull")) {
            args.writeBoolean(player.mp == player.maxMp);
        } else if (command.equals("setInvincibility")) {
            player.invincibleTime = (short)args.readInt();
        } else if (command.equals("addAllAttribute")) {
            int amount = args.readInt();
            player.addStamina(amount);
            player.addForce(amount);
            player.addWisdom(amount);
        } else if (command.equals("addForce")) {
            int amount = args.readInt();
            player.addForce(amount);
        } else if (command.equals("addStamina")) {
            int amount = args.readInt();
            player.addStamina(amount);
        } else if (command.equals("clearFightCount")) {
            activeTab = -1;
        } else if (command.equals("drawNoMap")) {
            drawNoMapFlag1 = args.readBoolean();
            drawNoMapFlag2 = args.readBoolean();
        } else if (command.equals("getObjMapX")) {
            int id = args.readInt();
            Object target = null;
            // Id 0 is the player, positive ids are looked up among npcs, and negative ids are
            // looked up as actors by their absolute value. If nothing is found, nothing is written
            // back.
            if (id == 0) {
                target = player;
            } else if (id > 0) {
                target = findById(id, npcs);
            } else {
                target = this.findActor(-id);
            }

            if (target != null) {
                args.writeInt(((Entity)target).getTileX());
            }
        } else if (command.equals("getObjMapY")) {
            int id = args.readInt();
            Object target = null;
            if (id == 0) {
                target = player;
            } else if (id > 0) {
                target = findById(id, npcs);
            } else {
                target = this.findActor(-id);
            }

            if (target != null) {
                args.writeInt(((Entity)target).getTileY());
            }
        } else if (command.equals("getObjX")) {
            int id = args.readInt();
            Object target = null;
            if (id == 0) {
                target = player;
            } else if (id > 0) {
                target = findById(id, npcs);
            } else {
                target = this.findActor(-id);
            }

            if (target != null) {
                args.writeInt(((Entity)target).x);
            }
        } else if (command.equals("getObjY")) {
            int id = args.readInt();
            Object target = null;
            if (id == 0) {
                target = player;
            } else if (id > 0) {
                target = findById(id, npcs);
            } else {
                target = this.findActor(-id);
            }

            if (target != null) {
                args.writeInt(((Entity)target).y);
            }
        } else if (command.equals("revivalTime")) {
            ActorSprite.revivalTime = (short)args.readInt();
        } else if (command.equals("useProp")) {
            DropItem.usable = args.readBoolean();
        } else {
            if (!command.equals("toYESNO")) {
                return false;
            }

            // The script is held until handleKeyInput answers. The first key writes true and the
            // second writes false.
            DialogBox.showDialog(args.readString(), 0);
            blackScreenInput = args;
            blackScreenInput.setDone(false);
        }

        return true;
    }

    /**
     * Only disabling does extra work. It releases control of idle enemies in AI state 0, except
     * those of category 5. Enabling just sets the flag.
     */
    public static void setEnemyAi(boolean enable) {
        enemyAi = enable;
        if (!enemyAi) {
            int len = enemies2.size();

            for(int i = 0; i < len; ++i) {
                ActorSprite actor = (ActorSprite)enemies2.elementAt(i);
                if (actor != null && actor.aiState == 0 && actor.category != 5) {
                    actor.setControlled(false);
                }
            }
        }

    }

}
