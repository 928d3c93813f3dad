package unnamed;
import java.util.Vector;

public class GameWorld extends Actor2 implements CommandHandler, Actionable {

    public static TileMap camera;
    public static byte ROW_HEIGHT = 10;
    private static Actor activeTarget;
    public static Menu currentScript;
    public static Actor[] enemies;
    public static Character player;
    public static Vector npcs = new Vector();
    private static Vector areaObjects = new Vector();
    public static Vector enemies2 = new Vector();
    private static Vector sprites = new Vector();
    private static Vector effects = new Vector();
    private static Vector arrowList = new Vector();
    private static Vector bulletList = new Vector();
    public static byte combatEnabled;
    private static Menu activeScript;
    private static Menu activeMenu;
    public static Menu nextScene;
    private static String currentLevel;
    public static boolean anyDead;
    private static Vector triggers = new Vector();
    static short clipLeft;
    public static boolean canKeyKill = true;
    static Menu controlledObject;
    public static SkillEffect activeSkill;
    public static short loadedLevel;
    static boolean blocked;
    public static boolean enemiesEnabled = true;
    public static boolean enemyVisible = true;
    public static boolean needsRefresh;
    public static boolean debugMode = false;
    // per-class tables filled pairwise by "setEnemyID"
    public static short[][] dropIds = new short[2][0];
    public static short[][] dropRates = new short[2][0];
    public static String codeA = "aaaaaaaa";
    public static String codeB = "bbbbbbbbbb";
    public static short enemyHpPercent;
    public static short chapter = 0;
    public static short enemyCount = -1;
    public static Character bossTarget;
    private static String pendingMenuName = "";
    private static byte activeTab = -1;
    public byte animationState;
    public static String mapName;

    private boolean handleEnemyCommand(Menu menu, String command) {
        if (command.equals("addEnemy")) {
            if (debugMode) {
                return true;
            }
            boolean flag = menu.readBoolean();
            int value = menu.readInt();
            int value2 = menu.readInt();
            int value3 = menu.readInt();
            int value4 = menu.readInt();
            // The arguments are read in the reverse of the order they are passed: the type comes
            // last in the script, and the first int read becomes the direction.
            addEnemy(menu.readInt(), value4, value3, value2, value, flag);
        } else if (command.equals("setEnemyID")) {
            int value = menu.readInt();
            int value2 = menu.readInt();
            // The table index is taken from the script and is not checked, so only indexes 0 and 1
            // fit the two-row tables; any other value throws.
            dropRates[value] = new short[value2];
            dropIds[value] = new short[value2];
            // Pairs are read in reverse order, so the first rate/id pair in the script ends up in
            // the last slot of both arrays.
            for (int idx = dropIds[value].length - 1; idx >= 0; idx--) {
                dropRates[value][idx] = (short) menu.readInt();
                dropIds[value][idx] = (short) menu.readInt();
            }
        } else if (command.equals("addMoreEnemy")) {
            if (debugMode) {
                return true;
            }
            boolean flag = menu.readBoolean();
            int value = menu.readInt();
            int value2 = menu.readInt();
            int value3 = menu.readInt();
            // Type, id and pixel mode are read once and shared by every enemy in the batch; each
            // loop pass reads just two further ints and then a third inside the call, so the
            // script must supply exactly value3 triples.
            for (int idx = 0; idx < value3; idx++) {
                int value4 = menu.readInt();
                int value5 = menu.readInt();
                addEnemy(value2, value, menu.readInt(), value5, value4, flag);
            }
        } else if (command.equals("removeEnemy")) {
            int value = menu.readInt();
            int size = enemies2.size();
            Object placeholder = null;
            // The scan runs backwards because removeMonster may shrink enemies2 while the loop is
            // still going.
            for (int idx = size - 1; idx >= 0; idx--) {
                Actor enemy = (Actor) enemies2.elementAt(idx);
                if (enemy.layer == value) {
                    removeMonster(enemy);
                }
            }
        } else if (command.equals("setEnemyAction")) {
            int value = menu.readInt();
            int value2 = menu.readInt();
            Character actor = (Character) findById(value2, enemies2);
            if (actor == null) {
                GameScreen.showText("setEnemyAction wrong:" + value2);
            } else {
                actor.playAction(value);
                actor.setState(0);
            }
        } else if (command.equals("setEnemyRoute")) {
            int value = menu.readInt();
            boolean flag = menu.readBoolean();
            String route = menu.readString();
            int value2 = menu.readInt();
            Character actor = findActor(value2);
            if (actor == null) {
                GameScreen.showText("setEnemyRoute wrong:" + value2);
            } else {
                actor.setRoute(menu, route, value, flag, true);
            }
        } else if (command.equals("setEnemyAthwartR")) {
            int value = menu.readInt();
            boolean flag = menu.readBoolean();
            String route = menu.readString();
            int value2 = menu.readInt();
            Character actor = findActor(value2);
            if (actor == null) {
                GameScreen.showText("setEnemyRoute wrong:" + value2);
            } else {
                actor.setRoute(menu, route, value, flag, false);
            }
        } else if (command.equals("setEnemySpeed")) {
            int value = menu.readInt();
            int value2 = menu.readInt();
            int value3 = menu.readInt();
            Character actor = findActor(value3);
            if (actor == null) {
                GameScreen.showText("setNpcSpeed id wrong:" + value3);
            } else {
                actor.idleAction = (byte) value2;
                actor.restAction = (byte) value;
            }
        } else if (command.equals("setEnemyDir")) {
            int value = menu.readInt();
            int value2 = menu.readInt();
            Character actor = findActor(value2);
            if (actor == null) {
                GameScreen.showText("setEnemyDir wrong:" + value2);
            } else {
                actor.facing = (byte) value;
                actor.updateDirection(true);
            }
        } else if (command.equals("setRevivalEnemy")) {
            int value = menu.readInt();
            int value2 = menu.readInt();
            Character actor = findActor(value2);
            if (actor == null) {
                GameScreen.showText("setEnemy wrong:" + value2);
            } else {
                actor.revivalType = (byte) value;
            }
        } else if (command.equals("EnemyPlaySkill")) {
            int value = menu.readInt();
            int value2 = menu.readInt();
            Character actor = (Character) findById(value2, enemies2);
            if (actor == null) {
                GameScreen.showText("enemyVector id null:" + value2);
            } else {
                actor.setState(3);
                activeSkill = new SkillEffect(this, actor);
                activeSkill.loadSkill(value);
                addEffect(activeSkill);
            }
        } else if (command.equals("setEnemyAi")) {
            int value = menu.readInt();
            for (int idx = enemies2.size() - 1; idx >= 0; idx--) {
                ((Character) enemies2.elementAt(idx)).aiMode = (byte) value;
            }
        } else if (command.equals("setEnemySite")) {
            int value = menu.readInt();
            int value2 = menu.readInt();
            int value3 = menu.readInt();
            Character actor = findActor(value3);
            if (actor == null) {
                GameScreen.showText("setEnemy wrong:" + value3);
            } else {
                // The tile-to-pixel rule is the same as in addEnemy: x becomes the tile's
                // horizontal centre and y becomes the tile's bottom edge. For column 3, row 2 that
                // gives (56, 48).
                actor.setPixelPosition((value2 * 16) + 8, (value + 1) * 16);
            }
        } else if (command.equals("setEnemyLook")) {
            int value = menu.readInt();
            int value2 = menu.readInt();
            updateMonsterSprite(menu.readInt(), value2, value);
        } else if (command.equals("closeEnemyLook")) {
            int value = menu.readInt();
            Character actor = findActor(value);
            if (actor == null) {
                GameScreen.showText("setEnemy wrong:" + value);
            } else {
                actor.setLook(null, 0, -1);
            }
        } else if (command.equals("isHaveEnemy")) {
            int value = menu.readInt();
            if (findActor(value) == null) {
                menu.pushBoolean(false);
                GameScreen.showText("setEnemy wrong:" + value);
            } else {
                menu.pushBoolean(true);
            }
        } else if (command.equals("hideEnemy")) {
            enemyVisible = false;
            needsRefresh = true;
        } else if (command.equals("showEnemy")) {
            enemyVisible = true;
            needsRefresh = true;
        } else if (command.equals("showMapEnemy")) {
            enemiesEnabled = menu.readBoolean();
            resetEnemies();
        } else if (command.equals("getEnemyHp")) {
            pendingMenuName = menu.name;
            // Each counter-style request bumps activeTab, and the name of the requesting menu is
            // kept in pendingMenuName.
            activeTab++;
            enemyHpPercent = (short) menu.readInt();
            chapter = (short) menu.readInt();
            // A positive id is looked up with findById and a non-positive one with findActor on
            // its negation, so the same field can select by either key; zero goes through
            // findActor(0).
            if (chapter > 0) {
                bossTarget = (Character) findById(chapter, enemies2);
            } else {
                bossTarget = findActor(-chapter);
            }
            if (bossTarget != null) {
                // hpLimit is worked out with integer division. For maxHp 250 at 30%, (250*30)/100
                // = 75. The product is computed in int before the cast to short.
                bossTarget.hpLimit = (short) ((bossTarget.maxHp * enemyHpPercent) / 100);
            }
        } else if (command.equals("getNowEnemyHp")) {
            short id = (short) menu.readInt();
            Object placeholder = null;
            Character actor;
            if (id > 0) {
                actor = (Character) findById(id, enemies2);
            } else {
                actor = findActor(-id);
            }
            if (actor == null) {
                GameScreen.showText("enemyVector id null:" + id);
            } else {
                // This divides by maxHp, so an enemy whose maxHp is 0 would throw. With hp 45 and
                // maxHp 60 the result is 75.
                menu.pushInt((actor.hp * 100) / actor.maxHp);
            }
        } else if (command.equals("getNowEnemyNum")) {
            menu.pushInt(enemies2.size());
        } else if (command.equals("getEnemyNum")) {
            pendingMenuName = menu.name;
            activeTab++;
            enemyCount = (short) menu.readInt();
            chapter = (short) menu.readInt();
            // Negative counts are clamped to 0. Values outside the short range have already been
            // truncated by the cast above.
            if (enemyCount < 0) {
                enemyCount = 0;
            }
        } else if (command.equals("minusEnemyHp")) {
            int value = menu.readInt();
            // A value of exactly 100 removes every enemy outright instead of lowering hp, and
            // returns early without setting needsRefresh.
            if (value == 100) {
                enemies2.removeAllElements();
                rebuildDrawList(enemyVisible);
                return true;
            }
            int size = enemies2.size();
            for (int idx = 0; idx < size; idx++) {
                Character actor = (Character) enemies2.elementAt(idx);
                if (actor != null && !isFree(actor)) {
                    // Negating before dividing makes the loss round toward zero. At 15% of maxHp
                    // 90 the loss is 1350/100 = 13.
                    actor.addHp((-(actor.maxHp * value)) / 100);
                }
            }
        } else if (command.equals("addEnemyHp")) {
            int value = menu.readInt();
            int value2 = menu.readInt();
            Character actor = (Character) findById(value2, enemies2);
            if (actor == null) {
                GameScreen.showText("enemyVector id null:" + value2);
            } else {
                actor.addHp((actor.maxHp * value) / 100);
            }
        } else if (command.equals("addEnemyAttack")) {
            int value = menu.readInt();
            int value2 = menu.readInt();
            Character actor = (Character) findById(value2, enemies2);
            if (actor == null) {
                GameScreen.showText("enemyVector id null:" + value2);
            } else {
                // The attack boost is applied to the current hitX, so repeated calls compound. For
                // example, two +50% calls turn 20 into 30 and then 45.
                actor.hitX += actor.hitX * value / 100;
            }
        } else if (command.equals("setEnemyInv")) {
            int value = menu.readInt();
            Character actor = (Character) findById(value, enemies2);
            if (actor == null) {
                GameScreen.showText("enemyVector id null:" + value);
            } else {
                actor.invincible = menu.readBoolean();
            }
        } else if (command.equals("clearEnemy")) {
            int value = menu.readInt();
            if (value == 0) {
                enemies2.removeAllElements();
            } else {
                // The scan runs backwards so that removeElementAt does not skip the element that
                // slides into the freed index.
                for (int idx = enemies2.size() - 1; idx >= 0; idx--) {
                    if (((Character) enemies2.elementAt(idx)).group == value) {
                        enemies2.removeElementAt(idx);
                    }
                }
                // Group 2 also empties the sprite list; other groups clear only their enemies.
                if (value == 2) {
                    sprites.removeAllElements();
                }
            }
            needsRefresh = true;
        } else if (command.equals("setEnemyMoveTo")) {
            int value = menu.readInt();
            int value2 = menu.readInt();
            int value3 = menu.readInt();
            Character actor = findActor(value3);
            if (actor == null) {
                GameScreen.showText("Enemy wrong:" + value3);
            } else {
                // The column is passed before the row here, which is the opposite of the order in
                // which they were read.
                actor.moveTo(40, value2, value, menu);
            }
        } else if (command.equals("setEnemyInjure")) {
            int value = menu.readInt();
            Character actor = findActor(value);
            if (actor == null) {
                GameScreen.showText("Enemy wrong:" + value);
            } else {
                actor.setState(4);
                actor.injured = true;
                actor.speed = 0;
            }
        } else {
            return false;
        }
        return true;
    }

    private boolean handleNpcCommand(Menu menu, String command) {
        if (command.equals("addNpc")) {
            int value = menu.readInt();
            int value2 = menu.readInt();
            int value3 = menu.readInt();
            String name = menu.readString();
            String spriteFile = menu.readString();
            String imageFile = menu.readString();
            // The two file arguments are passed in swapped order relative to addNpc's parameter
            // names, so the string read first lands in the image slot.
            addNpc(menu.readInt(), (value3 * 16) + 8, (value2 + 1) * 16, name, imageFile, spriteFile, value);
        }
        // This is an "if" rather than an "else if", so after "addNpc" the chain still runs and
        // falls into the final else, which returns false even though an npc was added.
        if (command.equals("addTSNpc")) {
            int value = menu.readInt();
            int value2 = menu.readInt();
            // Unlike addNpc, these coordinates are raw pixels and are not tile-converted.
            int value3 = menu.readInt(); // y
            int value4 = menu.readInt(); // x
            String name = menu.readString();
            String imageFile = menu.readString();
            String spriteFile = menu.readString();
            int value5 = menu.readInt();
            Character actor = new Character(this);
            actor.layer = (short) value5;
            actor.setPixelPosition(value4, value3);
            actor.setName(name);
            actor.sprite = ResourceManager.load(spriteFile, imageFile);
            short[] ss = actor.sprite.getCollisionBox();
            if (ss != null) {
                actor.boundsWidth = ss[2];
                actor.boundsHeight = ss[3];
            }
            actor.playAction(value2);
            // The target frame is compared with the y coordinate, not with a frame value; it is
            // applied only when the two differ.
            if (value != value3) {
                actor.hasTarget = true;
                actor.targetFrame = (short) value;
            }
            addCharacter(actor);
        } else if (command.equals("removeNpc")) {
            Actor npc = findById(menu.readInt(), npcs);
            if (npc != null) {
                removeSprite(npc);
            }
        } else if (command.equals("getNpcId")) {
            menu.pushInt(loadedLevel);
        } else if (command.equals("setNpcAction")) {
            int value = menu.readInt();
            int value2 = menu.readInt();
            Character actor = (Character) findById(value2, npcs);
            if (actor == null) {
                GameScreen.showText("setNpcAction wrong:" + value2);
            } else {
                actor.playAction(value);
                actor.setState(0);
            }
        } else if (command.equals("setNpcRoute")) {
            int value = menu.readInt();
            boolean flag = menu.readBoolean();
            String route = menu.readString();
            int value2 = menu.readInt();
            Character actor = (Character) findById(value2, npcs);
            if (actor == null) {
                GameScreen.showText("setNpcRoute wrong:" + value2);
            } else {
                actor.setRoute(menu, route, value, flag, true);
            }
        } else if (command.equals("setNpcAthwartR")) {
            int value = menu.readInt();
            boolean flag = menu.readBoolean();
            String route = menu.readString();
            int value2 = menu.readInt();
            Character actor = (Character) findById(value2, npcs);
            if (actor == null) {
                GameScreen.showText("setNpcRoute wrong:" + value2);
            } else {
                actor.setRoute(menu, route, value, flag, false);
            }
        } else if (command.equals("addNpcEffect")) {
            int value = menu.readInt();
            int value2 = menu.readInt();
            Object placeholder = null;
            Character target;
            // Id 0 selects the player instead of an npc.
            if (value2 == 0) {
                target = GameWorld.player;
            } else {
                target = (Character) findById(value2, npcs);
            }
            if (target != null) {
                attachEffect((Actor) target, value);
            }
        } else if (command.equals("setNpcCue")) {
            boolean flag = menu.readBoolean();
            int value = menu.readInt();
            Character actor = (Character) findById(menu.readInt(), npcs);
            if (actor != null) {
                // A true flag clears the cue; false loads and shows it with the given value.
                if (flag) {
                    actor.setCue(null, 0);
                } else {
                    actor.setCue(ResourceManager.load("/tanhao.sprite", "/tanhao.png"), value);
                }
            }
        } else if (command.equals("NpcPlaySkill")) {
            int value = menu.readInt();
            int value2 = menu.readInt();
            Character actor = (Character) findById(value2, npcs);
            if (actor == null) {
                GameScreen.showText("normalNpcVector id null:" + value2);
            } else {
                activeSkill = new SkillEffect(this, actor);
                activeSkill.loadSkill(value);
                addEffect(activeSkill);
            }
        } else if (command.equals("setNpcSite")) {
            int value = menu.readInt();
            int value2 = menu.readInt();
            Character actor = (Character) findById(menu.readInt(), npcs);
            if (actor != null) {
                actor.setPixelPosition((value2 * 16) + 8, (value + 1) * 16);
            }
        } else if (command.equals("setNpcPixelSite")) {
            int value = menu.readInt();
            int value2 = menu.readInt();
            int value3 = menu.readInt();
            Character actor = (Character) findById(menu.readInt(), npcs);
            if (actor != null) {
                actor.setPixelPosition(value3, value2);
                actor.facing = (byte) value;
                actor.updateDirection(true);
            }
        } else if (command.equals("setNpcSiteDir")) {
            int value = menu.readInt();
            int value2 = menu.readInt();
            int value3 = menu.readInt();
            Character actor = (Character) findById(menu.readInt(), npcs);
            if (actor != null) {
                actor.setPixelPosition((value3 * 16) + 8, (value2 + 1) * 16);
                actor.facing = (byte) value;
                actor.updateDirection(true);
            }
        } else if (command.equals("setNpcAlive")) {
            boolean flag = menu.readBoolean();
            Character actor = (Character) findById(menu.readInt(), npcs);
            if (actor != null) {
                actor.enabled = flag;
            }
        } else if (command.equals("setNpcLook")) {
            int value = menu.readInt();
            int value2 = menu.readInt();
            updateSprite(menu.readInt(), value2, value);
        } else if (command.equals("closeNpcLook")) {
            int value = menu.readInt();
            Character actor = (Character) findById(value, npcs);
            if (actor == null) {
                GameScreen.showText("closeNpcLook id wrong:" + value);
            } else {
                actor.setLook(null, 0, -1);
            }
        } else if (command.equals("setNpcSpeed")) {
            int value = menu.readInt();
            int value2 = menu.readInt();
            int value3 = menu.readInt();
            Character actor = (Character) findById(value3, npcs);
            if (actor == null) {
                GameScreen.showText("setNpcSpeed id wrong:" + value3);
            } else {
                actor.idleAction = (byte) value2;
                actor.restAction = (byte) value;
            }
        } else if (command.equals("setNpcDir")) {
            int value = menu.readInt();
            int value2 = menu.readInt();
            Character actor = (Character) findById(value2, npcs);
            if (actor == null) {
                GameScreen.showText("setNpcDir wrong:" + value2);
            } else {
                actor.facing = (byte) value;
                actor.updateDirection(true);
            }
        } else if (command.equals("setNpcLayout")) {
            int value = menu.readInt();
            Character actor = (Character) findById(menu.readInt(), npcs);
            if (actor != null) {
                // -1 turns the target frame off; any other value turns it on and sets it.
                if (value == -1) {
                    actor.hasTarget = false;
                } else {
                    actor.hasTarget = true;
                    actor.targetFrame = (short) value;
                }
            }
        } else if (command.equals("setNpcCollision")) {
            int value = menu.readInt();
            int value2 = menu.readInt();
            Character actor = (Character) findById(menu.readInt(), npcs);
            if (actor != null) {
                actor.boundsWidth = (short) value2;
                actor.boundsHeight = (short) value;
            }
        } else {
            return false;
        }
        return true;
    }

    private boolean handleMissionCommand(Menu menu, String command) {
        if (command.equals("addMission")) {
            codeB = menu.readString();
            codeA = menu.readString();
            return true;
        }
        return false;
    }

    private void addNpc(int layer, int x, int y, String name, String spriteFile, String imageFile, int dir) {
        Character actor = new Character(this);
        actor.layer = (short) layer;
        actor.originX = (short) x;
        actor.originY = (short) y;
        actor.setPixelPosition(actor.originX, actor.originY);
        actor.setName(name);
        actor.sprite = ResourceManager.load(spriteFile, imageFile);
        // Only the low two bits of the direction choose facing. Values 4 and up are played as an
        // action id instead of a direction.
        actor.facing = (byte) (dir % 4);
        if (dir < 4) {
            actor.updateDirection(true);
        } else {
            actor.playAction(dir);
            actor.setState(0);
        }
        // NPCs added this way always get a fixed 20x10 collision box, whatever sprite they use.
        actor.boundsWidth = 20;
        actor.boundsHeight = 10;
        addCharacter(actor);
    }

    private void addScriptedNpc(int kind, int index, String spriteFile, String imageFile, String label,
            int x, int y, int action, int targetFrame) {
        Effect effect = new Effect(this, index);
        effect.kind = (byte) kind;
        effect.setPixelPosition(x, y);
        effect.label = label;
        effect.sprite = ResourceManager.load(spriteFile, imageFile);
        effect.playAction(action);
        short[] ss = effect.sprite.getCollisionBox();
        if (ss != null) {
            effect.boundsWidth = ss[2];
            effect.boundsHeight = ss[3];
        }
        // As with addTSNpc, the target frame is compared with y.
        if (targetFrame != y) {
            effect.hasTarget = true;
            effect.targetFrame = (short) targetFrame;
        }
        switch (kind) {
            case 0:
            case 1:
            case 2: {
                int box = getBoxLabel(index);
                // For kinds 0 to 2, box states 0 and 1 pick an action; any other state returns
                // early and the effect is never added.
                if (box == 0) {
                    effect.playAction(0);
                    break;
                } else if (box == 1) {
                    effect.playAction(1);
                    break;
                }
                return;
            }
            case 6:
                // Kind 6 is forced onto layer 1000 and reuses the index as its frame.
                effect.layer = 1000;
                effect.frameIndex = (byte) index;
                break;
            default:
                break;
        }
        addEffect(effect);
    }

    private void addEnemy(int type, int id, int tileX, int tileY, int dir, boolean pixelMode) {
        Character actor = new Character(this);
        actor.initType(type);
        actor.enemyId = (byte) id;
        actor.revivalType = 0;
        // Enemy positions are tile-based: x goes to the centre of a 16-pixel tile and y to its
        // bottom. Tile (2, 4) maps to (40, 80).
        actor.originX = (short) ((tileX * 16) + 8);
        actor.originY = (short) ((tileY + 1) * 16);
        actor.setPixelPosition(actor.originX, actor.originY);
        actor.facing = (byte) (dir % 4);
        // Pixel mode takes priority over the direction. Otherwise, directions 4 and up are set
        // straight on the sprite as an action.
        if (pixelMode) {
            actor.resetPose();
        } else if (dir < 4) {
            actor.updateDirection(true);
        } else {
            actor.sprite.setAction(dir);
        }
        addMonster(actor);
    }

    /**
     * The search goes by enemyId and returns the last match, counting from the back. The id is
     * stored as a byte, so ids above 127 never match.
     */
    private Character findActor(int id) {
        for (int idx = enemies2.size() - 1; idx >= 0; idx--) {
            Character actor = (Character) enemies2.elementAt(idx);
            if (actor.enemyId == id) {
                return actor;
            }
        }
        return null;
    }

    private void addArrow(int layer, int y, int x) {
        Actor arrow = new Actor(this);
        arrow.setPixelPosition(x, y);
        // Arrows always use the shared "/arrow" resource, and the layer also serves as the action
        // index.
        arrow.sprite = ResourceManager.load("/arrow", "/arrow");
        arrow.layer = (short) layer;
        arrow.playAction(layer);
        arrow.hasTarget = true;
        arrow.targetFrame = 0;
        addObject(arrow);
    }

    public void enterMap(String mapName, Menu menu) {
        GameWorld.mapName = mapName;
        setMode(0);
        animationState = 1;
        GameScreen.isIdle = false;
        // The menu view is hidden before the units are cleared so it does not stay in a shown
        // state.
        if  (GameScreen.containsUnit(GameScreen.menuView)) {
            GameScreen.menuView.hide();
        }
        GameScreen.clearUnits();
        GameScreen.addUnit(this);
        nextScene = menu;
        // The incoming scene stays inactive until this world activates it later.
        if (nextScene != null) {
            nextScene.setActive(false);
        }
    }

}
