package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameWorld extends Actor2 implements CommandHandler, Actionable {

    public static TileMap camera;
    public static byte ROW_HEIGHT = 10;

    public static Menu currentScript;

    public static Actor[] enemies;
    public static Character player;

    public static Vector npcs;
    private static Vector areaObjects;
    public static Vector enemies2;
    private static Vector sprites;
    private static Vector effects;

    private static Vector arrowList;
    private static Vector bulletList;
    public static Vector droppedItems;
    public static byte combatEnabled;

    private static Menu activeScript;
    public static Menu blackScreenInput;
    public static Menu nextScene;
    public static boolean anyDead;
    public static boolean autoAttack;
    public static boolean hasKey;
    public static boolean hasMap;
    public static boolean hasBoat;
    public static boolean hasRing;
    private static Vector triggers;

    private static byte mapToneValue;
    static short boundLeft;
    static short boundTop;
    static short boundRight;
    static short boundBottom;

    public static boolean autoHeal;
    public static boolean autoSave;
    public static boolean isNight;
    public static boolean canKeyKill;

    public static short gold2;
    public static boolean cheatMode;
    static short scrollX;
    static short scrollY;
    static boolean dialogOpen;
    boolean choiceMade;

    public static Vector messageLog;

    public static byte menuState;
    public static SkillEffect activeSkill;
    static boolean blocked;

    public static boolean enemiesEnabled;
    public static boolean enemyVisible;
    public static boolean needsRefresh;
    public static boolean debugMode;

    public static int frame;
    public static boolean enemyCanRun;

    public static boolean enemyAi;
    public static short enemyHpPercent;
    public static short chapter;

    public static short enemyCount;
    public static Character bossTarget;
    public static boolean allowInput;
    private Vector endedUnits;

    public static boolean forceRedraw;
    public static short kills;

    public static short deaths;
    private static String pendingMenuName;

    private static byte activeTab;
    static Vector currentTarget;

    public static boolean clickedOnce;
    public static boolean aiRunning;

    static byte frameIndex;

    public static boolean inBattle;
    public static byte[] equipSlots;

    public static byte[] inventoryCounts;
    static Card[] particles;

    static Character activeTarget;
    static byte targetBarTimer;

    public static short[][] spawnPoints;

    public static boolean drawNoMapFlag1;
    public static boolean drawNoMapFlag2;
    static String[] keyNames;

    short attackRange;

    short lastWidth;
    public static boolean blackScreenOn;
    public static boolean blackScreenFade;

    public static short blackScreenTimer;
    public static short blackScreenStart;

    public static short blackScreenEnd;
    public static boolean canSave;
    public static boolean flashActive;

    public static int score;
    public static int gold;
    public static Frame recordStore;
    public static String mapName;

    public static String locationName;
    public static boolean inVillage;
    public static short entryX;

    public static short entryY;
    public static byte entryDir;

    public static boolean entryPending;

    static {
        GameWorld.npcs = new Vector();
        GameWorld.areaObjects = new Vector();
        GameWorld.enemies2 = new Vector();
        GameWorld.sprites = new Vector();
        GameWorld.effects = new Vector();
        arrowList = new Vector();
        bulletList = new Vector();
        GameWorld.droppedItems = new Vector();
        GameWorld.autoAttack = true;
        GameWorld.triggers = new Vector();
        GameWorld.autoSave = true;
        GameWorld.canKeyKill = true;
        GameWorld.messageLog = new Vector();
        GameWorld.enemiesEnabled = true;
        GameWorld.enemyVisible = true;
        GameWorld.debugMode = false;
        GameWorld.frame = 0;
        GameWorld.enemyCanRun = true;
        GameWorld.enemyAi = true;
        GameWorld.chapter = 0;
        GameWorld.enemyCount = -1;
        GameWorld.allowInput = true;
        GameWorld.kills = 0;
        GameWorld.deaths = 0;
        GameWorld.pendingMenuName = "";
        GameWorld.activeTab = -1;
        GameWorld.currentTarget = null;
        GameWorld.aiRunning = true;
        GameWorld.equipSlots = new byte[4];
        GameWorld.inventoryCounts = new byte[4];
        GameWorld.particles = new Card[4];
        GameWorld.spawnPoints = new short[][] {{30, (short) (GameScreen.screenHeight - 21)},
                {50, (short) (GameScreen.screenHeight - 21)},
                {(short) (GameScreen.screenWidth - 70), (short) (GameScreen.screenHeight - 21)},
                {(short) (GameScreen.screenWidth - 50), (short) (GameScreen.screenHeight - 21)}};
        GameWorld.keyNames = new String[] {"1", "3", "7", "9"};
        GameWorld.blackScreenStart = 3;
        GameWorld.blackScreenEnd = 50;
        GameWorld.canSave = true;
        GameWorld.gold = 0;
        GameWorld.recordStore = null;
        locationName = "地图";
    }

    public GameWorld() {
        endedUnits = new Vector();
    }

    public static void drawProgress(int progress) {
        String text = frames[GameWorld.frameIndex];
        DrawUtil.drawTextInRect(text, 20, GameScreen.screenHeight / 2 - GameScreen.font.stringWidth(text) * 10 / GameScreen.screenWidth - 10, GameScreen.screenWidth - 40, 20, 16777215);
        ResourceManager.drawBar((byte) 1, GameScreen.screenWidth / 2 - 55, GameScreen.screenHeight - 18, progress * 10, 2, true, 20, 5497087, 2000);
        ResourceManager.drawLine(GameScreen.screenWidth / 2 - 55, GameScreen.screenHeight - 18, GameScreen.screenWidth / 2 - 55 + progress * 10, GameScreen.screenHeight - 18, 20, 1934065, 2000);
        DrawUtil.drawNumberReversed(0, "" + (progress * 9 + 1) + "%", GameScreen.screenWidth / 2 + 10, GameScreen.screenHeight - 30, 2000);
    }

    // Restores a saved game, one loading step per state.
    private void applyReceivedState() {
        try {
            switch (state) {
                case 1: {
                    GameWorld.nextScene = null;
                    ResourceManager.unloadAll();
                    DrawUtil.clearCurrentPanel();
                    MainScreen.loadData();
                    clearPending();
                    resetGame();
                    GameScreen.stopMusic(false);
                    if (GameWorld.camera != null) {
                        GameWorld.camera.release();
                        TileMap.renderer = null;
                        GameWorld.camera = null;
                    }
                    setEffect(0, 2, 0);
                    // These three values come first in the save, so they must be read before any
                    // later state reads from recordStore.
                    enemiesEnabled = recordStore.readBoolean();
                    mapName = recordStore.readString();
                    setLocationName(recordStore.readString());
                    break;
                }
                case 3: {
                    (GameWorld.camera = new TileMap()).setListener(this);
                    GameWorld.camera.openMap(mapName);
                    GameWorld.camera.readStep(0);
                    GameWorld.camera.readStep(1);
                    break;
                }
                case 4: {
                    GameWorld.camera.readStep(2);
                    break;
                }
                case 5: {
                    GameWorld.camera.readStep(3);
                    GameWorld.camera.readStep(4);
                    GameWorld.camera.setViewSize(GameScreen.screenWidth, GameScreen.screenHeight);
                    // The four bounds are stored right after the map header data; the order left,
                    // top, right, bottom must match the order they were written in.
                    GameWorld.boundLeft = recordStore.readShort();
                    GameWorld.boundTop = recordStore.readShort();
                    GameWorld.boundRight = recordStore.readShort();
                    GameWorld.boundBottom = recordStore.readShort();
                    break;
                }
                case 7: {
                    // A player object is created only when none exists yet, so an existing player
                    // is reused and has its saved fields read into it.
                    if (GameWorld.player == null) {
                        addSprite();
                    }
                    // Both coordinates are read as arguments of one call; Java evaluates arguments
                    // left to right, so x is read before y.
                    GameWorld.player.setPosition(recordStore.readShort(), recordStore.readShort());
                    GameWorld.player.facing = recordStore.readByte();
                    GameWorld.player.locked = recordStore.readBoolean();
                    GameWorld.player.playAction(4);
                    readPlayer(recordStore);
                    // This marks the player busy right after it is restored, before the objects
                    // and the rest of the world state are loaded.
                    GameWorld.player.setBusy(true);
                    readLabels(recordStore);
                    break;
                }
                case 9: {
                    readObjects(recordStore);
                    break;
                }
                case 10: {
                    anyDead = true;
                    setMode(1);
                    focusOn((Actor) GameWorld.player);
                    isNight = recordStore.readBoolean();
                    enemyVisible = recordStore.readBoolean();
                    autoAttack = recordStore.readBoolean();
                    MainScreen.canSave = recordStore.readBoolean();
                    rebuildDrawList(enemyVisible);
                    // equipSlots and inventoryCounts are read as interleaved pairs, one kind byte
                    // and one count byte per slot, so the saved layout depends on both arrays
                    // keeping the same length of 4.
                    for (int index = 0; index < GameWorld.equipSlots.length; ++index) {
                        GameWorld.equipSlots[index] = recordStore.readByte();
                        GameWorld.inventoryCounts[index] = recordStore.readByte();
                    }
                    GameWorld.hasKey = recordStore.readBoolean();
                    GameWorld.hasMap = recordStore.readBoolean();
                    GameWorld.hasBoat = recordStore.readBoolean();
                    GameWorld.hasRing = recordStore.readBoolean();
                    GameWorld.debugMode = recordStore.readBoolean();
                    if (GameWorld.debugMode) {

                    }
                    readMapData(recordStore);
                    // Only slots of kind 1 get a card reference, looked up in row 4 of
                    // Card.cardSlots by the saved count; every other kind leaves particles null.
                    for (int index = 0; index < GameWorld.equipSlots.length; ++index) {
                        GameWorld.particles[index] = null;
                        switch (GameWorld.equipSlots[index]) {
                            case 1: {
                                GameWorld.particles[index] = Card.cardSlots[4][GameWorld.inventoryCounts[index]];
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    TempLayer.text = recordStore.readString();
                    GameWorld.enemyCanRun = recordStore.readBoolean();
                    GameWorld.enemyAi = recordStore.readBoolean();
                    // mapToneValue is an offset added to the map tiles and to each bullet sprite
                    // id. For example, an id of 30 with a tone of 2 becomes 32, and the old id is
                    // unloaded first so the resource can be released.
                    GameWorld.mapToneValue = recordStore.readByte();
                    GameWorld.camera.advanceTiles(GameWorld.mapToneValue);
                    int size = GameWorld.bulletList.size();
                    for (int index = 0; index < size; ++index) {
                        Actor b1 = (Actor) GameWorld.bulletList.elementAt(index);
                        ResourceManager.unload(b1.sprite.posX);
                        b1.sprite.posX += GameWorld.mapToneValue;
                        ResourceManager.load(b1.sprite.posX);
                    }
                    GameScreen.playMusic(recordStore.readString(), -1);
                    kills = recordStore.readShort();
                    deaths = recordStore.readShort();
                    pendingMenuName = recordStore.readString();
                    activeTab = recordStore.readByte();
                    enemyHpPercent = recordStore.readShort();
                    enemyCount = recordStore.readShort();
                    chapter = recordStore.readShort();
                    // chapter picks where the boss comes from: a positive value looks up an id in
                    // enemies2, a negative value is negated and passed to findActor, and zero
                    // means there is no boss. A negative enemyHpPercent also skips the restore.
                    if (GameWorld.enemyHpPercent >= 0 && chapter != 0) {
                        if (chapter > 0) {
                            GameWorld.bossTarget = (Character) findById(chapter, GameWorld.enemies2);
                        } else {
                            GameWorld.bossTarget = findActor(-chapter);
                        }
                        if (GameWorld.bossTarget != null) {
                            // The saved percent is scaled back to hit points. For example, maxHp
                            // 300 at 40 percent gives 120. The product is computed in int before
                            // the cast to short.
                            GameWorld.bossTarget.restoredHp = (short) (GameWorld.bossTarget.maxHp * GameWorld.enemyHpPercent / 100);
                        }
                    }
                    autoSave = recordStore.readBoolean();
                    canKeyKill = recordStore.readBoolean();
                    cheatMode = recordStore.readBoolean();
                    autoHeal = recordStore.readBoolean();
                    gold2 = recordStore.readShort();
                    // The store is closed after the last field is read, so no state after 10 may
                    // read from recordStore.
                    recordStore.close();
                    ResourceManager.load(105);
                    ResourceManager.load(ResourceManager.currentMusicId());
                    break;
                }
                case 11: {
                    inBattle = true;
                    break;
                }
                default:
                    break;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    // Sets up a freshly entered map, one loading step per state.
    private void applyPhaseChange() {
        switch (state) {
            case 1: {
                ResourceManager.unloadAll();
                clearPending();
                inBattle = false;
                // player must already exist at this point, because nothing in this path creates
                // one.
                GameWorld.player.enabled = true;
                anyDead = false;
                combatEnabled = 0;
                resetGame();
                GameScreen.stopMusic(false);
                if (GameWorld.camera != null) {
                    GameWorld.camera.release();
                    TileMap.renderer = null;
                    GameWorld.camera = null;
                }
                // The old map and all resources are dropped just before this call, so they can be
                // collected before the new map is loaded.
                System.gc();
                break;
            }
            case 2: {
                // Entering a new map resets the tone to 0, so state 10 adds nothing to the tile or
                // bullet sprite ids unless something changes the value in between.
                GameWorld.mapToneValue = 0;
                setEffect(0, 2, 0);
                GameWorld.enemyVisible = true;
                GameWorld.autoAttack = true;
                MainScreen.canSave = true;
                GameWorld.allowInput = true;
                break;
            }
            case 3: {
                (GameWorld.camera = new TileMap()).setListener(this);
                GameWorld.camera.openMap(mapName);
                GameWorld.camera.readStep(0);
                break;
            }
            case 4: {
                GameWorld.camera.readStep(1);
                GameWorld.camera.readStep(2);
                break;
            }
            case 5: {
                GameWorld.camera.readStep(3);
                GameWorld.camera.readStep(4);
                GameWorld.camera.setViewSize(GameScreen.screenWidth, GameScreen.screenHeight);
                GameWorld.enemyCanRun = true;
                GameWorld.boundLeft = 0;
                GameWorld.boundTop = 0;
                // A fresh map's bounds cover the whole map in pixels, whereas a restored save uses
                // the stored bounds.
                GameWorld.boundRight = GameWorld.camera.pixelWidth;
                GameWorld.boundBottom = GameWorld.camera.pixelHeight;
                // The pending scene is told it finished only once the map is fully read, and it is
                // cleared so it fires only once.
                if (GameWorld.nextScene != null) {
                    GameWorld.nextScene.onClose(true);
                    GameWorld.nextScene = null;
                }
                break;
            }
            case 10: {
                if (GameWorld.camera != null) {
                    // camera is null-checked here, unlike in the restore path, because this state
                    // may run when no map was opened.
                    GameWorld.camera.advanceTiles(GameWorld.mapToneValue);
                }
                int size = GameWorld.bulletList.size();
                for (int index = 0; index < size; ++index) {
                    Actor b1 = (Actor) GameWorld.bulletList.elementAt(index);
                    ResourceManager.unload(b1.sprite.posX);
                    b1.sprite.posX += GameWorld.mapToneValue;
                    ResourceManager.load(b1.sprite.posX);
                }
                ResourceManager.load(105);
                ResourceManager.load(ResourceManager.currentMusicId());
                rebuildDrawList(GameWorld.enemyVisible);
                break;
            }
            default:
                break;
        }
    }

    private void clearPending() {
        inVillage = false;
    }

    public static void addCard(Card d1) {
        d1.activate();
        GameWorld.droppedItems.addElement(d1);
        GameWorld.needsRefresh = true;
    }

    public void removeCard(Card d1) {
        d1.deactivate();
        GameWorld.droppedItems.removeElement(d1);
        GameWorld.needsRefresh = true;
    }

    /**
     * Any other slot already holding the same kind and count is cleared first, so one item never
     * appears in two slots. The slot being set is then overwritten, even if it was the one just
     * cleared.
     */
    public static void setSlot(int slot, int kind, int count) {
        for (int index = 0; index < GameWorld.equipSlots.length; ++index) {
            if (GameWorld.equipSlots[index] == kind && GameWorld.inventoryCounts[index] == count) {
                clearSlot(index);
                break;
            }
        }
        GameWorld.equipSlots[slot] = (byte) kind;
        GameWorld.inventoryCounts[slot] = (byte) count;
        switch (GameWorld.equipSlots[slot]) {
            case 1: {
                GameWorld.particles[slot] = Card.cardSlots[4][count];
                break;
            }
            default:
                break;
        }
    }

    public static void clearSlot(int slot) {
        GameWorld.equipSlots[slot] = 0;
        GameWorld.particles[slot] = null;
    }

    private static void drawSlot(int slot, int x, int y) {
        switch (GameWorld.equipSlots[slot]) {
            case 1: {
                if (GameWorld.particles[slot] != null) {
                    GameWorld.particles[slot].draw(x, y - 2, 2000);
                    break;
                }
                break;
            }
            case 2: {
                if (MainScreen.skillTable[GameWorld.inventoryCounts[slot]] != null) {
                    SkillEffect.skillSprite.frameId = 82;
                    SkillEffect.skillSprite.setIcon(MainScreen.skillTable[GameWorld.inventoryCounts[slot]].quality);
                    SkillEffect.skillSprite.draw(x, y, 2000);
                    break;
                }
                break;
            }
            default:
                break;
        }
    }

    public void useSlotItem(int slot) {
        switch (GameWorld.equipSlots[slot]) {
            case 1: {
                if (GameWorld.particles[slot] != null) {
                    if (Card.canUse(GameWorld.player, GameWorld.particles[slot])) {
                        for (int index = 0; index < Card.cardSlots[4].length; ++index) {
                            // The null check is on a row of cardSlots while the match is made in
                            // row 4; when the matched card's quantity reaches 0 or less, the slot
                            // is emptied.
                            if (Card.cardSlots[index] != null && Card.cardSlots[4][index] == GameWorld.particles[slot]) {
                                Card.consume(4, index, 1);
                                if (GameWorld.particles[slot].quantity <= 0) {
                                    clearSlot(slot);
                                }
                                return;
                            }
                        }
                        return;
                    }
                    GameScreen.showDialog("该场景不能使用药品", 2000, 500);
                }
                break;
            }
            case 2: {
                if (!GameWorld.autoAttack) {
                    return;
                }
                final ItemDef ah1 = MainScreen.skillTable[GameWorld.inventoryCounts[slot]];
                // A skill starts only when it exists, the player's hasTarget is not 3, and no
                // other skill is active, so only one skill can run at a time.
                if (ah1 != null && GameWorld.player.hasTarget != 3 && GameWorld.activeSkill == null) {
                    final SkillEffect e1 = new SkillEffect(this, GameWorld.player);
                    e1.loadSkill(ah1.typeId);
                    e1.setLevel(ah1.level);
                    System.out.println("----------   " + ah1.typeId);
                    // The mana check and the cost deduction both apply only when DrawUtil.looping
                    // is set; with autoHeal on, the skill starts even without enough mana.
                    if (GameWorld.player.mp < e1.getRange() && DrawUtil.looping && !GameWorld.autoHeal) {
                        if (GameScreen.dialogLines.size() == 0) {
                            GameScreen.showDialog("魔法值不够", 2000, 500);
                        }
                        break;
                    }
                    GameWorld.activeSkill = e1;
                    GameWorld.player.setAction(3);
                    GameWorld.player.castTime = GameWorld.activeSkill.phase;
                    if (GameWorld.activeSkill.additive) {
                        // Only additive skills are added to the effects list. Others are held only
                        // through activeSkill.
                        addEffect(GameWorld.activeSkill);
                    }
                    GameWorld.player.castState = 5;
                    GameWorld.player.castReady = false;
                    if (DrawUtil.looping) {
                        GameWorld.player.changeMp(-e1.getRange());
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    public void paint(Graphics graphics) {
        // In this mode only a full-screen fill, the enabled NPCs (unless drawNoMapFlag1 is set)
        // and the player are drawn, and the method returns before the map and HUD.
        if (GameWorld.drawNoMapFlag2) {
            ResourceManager.drawBar((byte) 1, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, true, 0, 0, 1);
            if (!GameWorld.drawNoMapFlag1) {
                for (int index = GameWorld.npcs.size() - 1; index >= 0; --index) {
                    Character c1 = (Character) GameWorld.npcs.elementAt(index);
                    if (c1 != null && c1.enabled) {
                        c1.updateSprite();
                        c1.renderWithOffset(c1.pixelX - GameWorld.camera.viewX, c1.pixelY - GameWorld.camera.viewY);
                    }
                }
            }
            GameWorld.player.updateSprite();
            GameWorld.player.renderWithOffset(GameWorld.player.pixelX - GameWorld.camera.viewX, GameWorld.player.pixelY - GameWorld.camera.viewY);
            return;
        }
        if (GameWorld.camera != null) {
            GameWorld.camera.paint(graphics);
            this.drawEffect(GameScreen.screenWidth / 2, 80);
        }
        this.drawSprites(graphics);
        this.drawEffects(graphics);
        this.drawPlaceholder(graphics);
        this.drawOverlays(graphics);
        if (GameWorld.canSave) {
            drawStatusBars(graphics, 0, 0);
            // The slot bar and corner sprites are hidden while a dialog box is active or when the
            // player stands in the bottom 30 pixels, so they don't cover the player.
            if (!DialogBox.active && GameWorld.player.pixelY - GameWorld.camera.viewY < GameScreen.screenHeight - 30) {
                drawSpellSlots(graphics);
                ResourceManager.drawSpriteAt(19, 0, GameScreen.screenHeight, 36);
                ResourceManager.drawSprite(19, GameScreen.screenWidth, GameScreen.screenHeight, 40, 2, 2000);
                ResourceManager.drawImage(20, 0, GameScreen.screenHeight - 19, 0, 0, 26, 14, 0);
                ResourceManager.drawImage(20, GameScreen.screenWidth - 26, GameScreen.screenHeight - 19, 0, 14, 26, 14, 0);
                ResourceManager.drawSpriteAt(78, GameScreen.screenWidth >> 1, GameScreen.screenHeight - 1, 33);
            }
        }
        if (GameWorld.activeTarget != null) {
            ResourceManager.drawBar((byte) 1, GameScreen.screenWidth - 60, 13, 50, 4, true, 0, 7105644, 2000);
            // The bar width is hp scaled to 50 pixels. For example, 30 out of 120 hp gives 12
            // pixels. maxHp must not be 0.
            ResourceManager.drawBar((byte) 1, GameScreen.screenWidth - 60, 13, GameWorld.activeTarget.hp * 50 / GameWorld.activeTarget.maxHp, 4, true, 0, 15414299, 2000);
            ++GameWorld.targetBarTimer;
            // The target bar stays up for about 21 frames after the target is set, or until the
            // target dies.
            if (GameWorld.targetBarTimer > 20 || GameWorld.activeTarget.hp <= 0) {
                GameWorld.targetBarTimer = 0;
                GameWorld.activeTarget = null;
            }
        }
        this.drawMessage(graphics, GameScreen.screenWidth / 2, GameScreen.screenHeight - 30);
        if (GameWorld.dialogOpen) {
            this.drawOffset(GameWorld.scrollX - GameWorld.camera.getViewX(), GameWorld.scrollY + 40 - GameWorld.camera.getViewY());
        } else {
            this.drawOffset(GameWorld.player.pixelX - GameWorld.camera.getViewX(), GameWorld.player.pixelY - GameWorld.camera.getViewY());
        }
        this.drawFlash();
        this.drawFade(graphics);
        // Sprites are removed only after every draw pass is done, so lists are not changed while
        // they are being drawn.
        this.flushRemovedSprites();
    }

    private void drawPlaceholder(Graphics graphics) {
    }

    /**
     * This is synchronized on this instance, so changes to endedUnits guarded by the same lock
     * can't interleave with the removal loop. The loop runs backwards so removing items by index
     * doesn't skip any.
     */
    private synchronized void flushRemovedSprites() {
        int size = this.endedUnits.size();
        if (GameWorld.needsRefresh || size > 0) {
            for (int index = size - 1; index >= 0; --index) {
                GameWorld.enemies2.removeElement(this.endedUnits.elementAt(index));
                this.endedUnits.removeElementAt(index);
            }
            rebuildDrawList(GameWorld.enemyVisible);
            GameWorld.needsRefresh = false;
        }
    }

    private void drawEffects(Graphics graphics) {
        for (int index = GameWorld.droppedItems.size() - 1; index >= 0; --index) {
            ((Card) GameWorld.droppedItems.elementAt(index)).render();
        }
    }

    private void drawEffect(int x, int y) {
        // The banner first opens vertically by a quarter of a text line's height each frame until
        // it is taller than the font height plus 4. Then it shows the location name for about 20
        // more frames before it clears entryPending.
        if (GameWorld.entryPending && !GameScreen.isIdle) {
            boolean flag = true;
            GameWorld.entryX = (short) (GameScreen.screenWidth + 8);
            if (GameWorld.entryY < GameScreen.fontHeight + 4) {
                GameWorld.entryY += (GameScreen.fontHeight + 2) / 4;
                flag = false;
            }
            if (GameWorld.entryY > 0) {
                GameScreen.fillRect(x - GameWorld.entryX / 2, y - GameWorld.entryY / 2, GameWorld.entryX, GameWorld.entryY);
            }
            if (flag) {
                ++GameWorld.entryDir;
                if (GameWorld.entryDir > 20) {
                    GameWorld.entryPending = false;
                }
                ResourceManager.drawText(GameWorld.locationName, x, y - GameScreen.fontHeight / 2, 17, 16777215, 2000);
            }
        }
    }

    private void drawText(String s) {}

    private void drawOffset(int x, int y) {
    }

    /**
     * The flash fills the screen every other frame. It stops once frame passes flashScore; a
     * flashScore of 0 keeps it flashing until something else clears flashActive. The color is
     * stored in gold.
     */
    public static void startFlash(int flashScore, int flashColor) {
        GameWorld.flashActive = true;
        GameWorld.frame = 0;
        GameWorld.score = flashScore;
        GameWorld.gold = flashColor;
    }

    private void drawFlash() {
        if (GameWorld.flashActive) {
            if (GameWorld.frame % 2 == 0) {
                ResourceManager.drawBar((byte) 1, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, true, 20, GameWorld.gold, 2000);
            }
            if (GameWorld.score != 0) {
                if (GameWorld.frame > GameWorld.score) {
                    GameWorld.flashActive = false;
                    GameWorld.score = 0;
                }
            }
        }
    }

    private void drawFade(Graphics graphics) {
        if (GameWorld.blackScreenFade) {
            // While the fade is on, the top and bottom bars grow by blackScreenStart each frame
            // until they reach blackScreenEnd, then the waiting menu is closed once. While it is
            // off, both values shrink until blackScreenEnd is 1 or less.
            if (GameWorld.blackScreenOn) {
                if (GameWorld.blackScreenTimer < GameWorld.blackScreenEnd) {
                    GameWorld.blackScreenTimer += GameWorld.blackScreenStart;
                } else if (GameWorld.blackScreenInput != null) {
                    GameWorld.blackScreenInput.onClose(true);
                    GameWorld.blackScreenInput = null;
                }
            } else if (GameWorld.blackScreenEnd > 1) {
                GameWorld.blackScreenEnd -= GameWorld.blackScreenStart;
                GameWorld.blackScreenTimer -= GameWorld.blackScreenStart;
            } else if (GameWorld.blackScreenInput != null) {
                GameWorld.blackScreenInput.onClose(true);
                GameWorld.blackScreenInput = null;
            }
            ResourceManager.drawBar((byte) 1, 0, 0, GameScreen.screenWidth, GameWorld.blackScreenTimer, true, 20, 0, 2000);
            ResourceManager.drawBar((byte) 1, 0, GameScreen.screenHeight - GameWorld.blackScreenTimer, GameScreen.screenWidth, GameWorld.blackScreenTimer, true, 20, 0, 2000);
        }
    }

    public static void drawSpellSlots(Graphics graphics) {
        for (int index = 0; index < GameWorld.spawnPoints.length; ++index) {
            DrawUtil.drawShadowBox(GameWorld.spawnPoints[index][0], GameWorld.spawnPoints[index][1], 19, 19, 10790564, 529449);
            drawSlot(index, 10 + GameWorld.spawnPoints[index][0], GameWorld.spawnPoints[index][1] + 18);
            DrawUtil.drawNumberReversedWithSpacing(0, GameWorld.keyNames[index], GameWorld.spawnPoints[index][0] + 19, GameWorld.spawnPoints[index][1], 7, 9, 2000);
        }
    }

    private void drawOverlays(Graphics graphics) {
        int size = effects.size();
        for (int index = 0; index < size; ++index) {
            ((SkillEffect) effects.elementAt(index)).render(graphics);
        }
        if (GameWorld.currentTarget != null) {
            for (int index = GameWorld.currentTarget.size() - 1; index >= 0; --index) {
                final AnimatedSprite ab1 = (AnimatedSprite) GameWorld.currentTarget.elementAt(index);
                final int x = ab1.getX();
                final int y = ab1.getY();
                ab1.draw(x - GameWorld.camera.getViewX(), y - GameWorld.camera.getViewY(), 2000);
                ab1.drawAt(x, y);
            }
        }
    }

    private void drawMessage(Graphics graphics, int x, int y) {
        int size = messageLog.size();
        if (size > 0) {
            String text = (String) messageLog.elementAt(0);
            // The message box grows by 30 pixels in width and 6 in height per frame until it is
            // taller than the font height plus 4. Only after that is the text drawn.
            if (lastWidth < GameScreen.fontHeight + 4) {
                attackRange += 30;
                lastWidth += 6;
                MainScreen.drawFrame(x - (attackRange >> 1), y - (lastWidth >> 1), attackRange, lastWidth);
            } else {
                MainScreen.drawFrame(x - (attackRange >> 1), y - (lastWidth >> 1), attackRange, lastWidth);
                ResourceManager.drawText(text, x, y - (GameScreen.fontHeight >> 1), 17, 16776960, 2000);
                menuState--;
                // menuState counts down while a message shows: the last message in the queue stays
                // for 21 frames, and each one with more behind it stays for 11.
                if (menuState < -(size == 1 ? '\u0014' : '\n')) {
                    messageLog.removeElementAt(0);
                    attackRange = 0;
                    lastWidth = 0;
                    menuState = 0;
                }
            }
        }
    }

    private void drawSprites(Graphics graphics) {
        if (GameWorld.enemies != null) {
            for (int index = 0, length = GameWorld.enemies.length, index2 = 0; index2 < length; ++index2, ++index) {
                if (GameWorld.enemies[index] != null && GameWorld.enemies[index].enabled) {
                    GameWorld.enemies[index].renderWithOffset(GameWorld.enemies[index].pixelX - GameWorld.camera.getViewX(), GameWorld.enemies[index].pixelY - GameWorld.camera.getViewY());
                }
            }
        }
        for (int size = GameWorld.arrowList.size(), index = 0; index < size; ++index) {
            final Actor b1 = (Actor) GameWorld.arrowList.elementAt(index);
            b1.renderWithOffset(b1.pixelX - GameWorld.camera.getViewX(), b1.pixelY - GameWorld.camera.getViewY());
        }
    }

    public static void drawStatusBars(final Graphics graphics, int x, int y) {
        ResourceManager.drawSprite(13, x, y, 20, 0, 2000);
        int barX = x + 39;
        int barY = y + 9;
        ResourceManager.drawBar((byte) 1, barX, barY, 48, 6, false, 20, 0, 2000);
        ResourceManager.drawBar((byte) 1, barX, barY + 1, 47, 4, false, 20, 16777213, 2000);
        // Each bar fills 46 pixels scaled by current over maximum; maxHp, maxMp and getMaxEnergy
        // must not be 0.
        ResourceManager.drawBar((byte) 1, barX + 1, barY + 2, GameWorld.player.hp * 46 / GameWorld.player.maxHp, 3, true, 0, 15682824, 2000);
        DrawUtil.drawNumber(0, "" + GameWorld.player.hp + "/" + GameWorld.player.maxHp, barX + 1, barY - 6, 2000);
        barX = x + 39;
        barY = y + 22;
        ResourceManager.drawBar((byte) 1, barX, barY, 48, 6, false, 20, 0, 2000);
        ResourceManager.drawBar((byte) 1, barX, barY + 1, 47, 4, false, 20, 16777213, 2000);
        ResourceManager.drawBar((byte) 1, barX + 1, barY + 2, GameWorld.player.mp * 46 / GameWorld.player.maxMp, 3, true, 0, 3772143, 2000);
        DrawUtil.drawNumber(0, "" + GameWorld.player.mp + "/" + GameWorld.player.maxMp, barX + 2, barY - 7, 2000);
        barX = x + 39;
        barY = y + 36;
        ResourceManager.drawFrame(104, x + 24, y + 29, 0, 30, 15, 15, 0, 0, 2000);
        ResourceManager.drawBar((byte) 1, barX, barY, 48, 6, false, 20, 0, 2000);
        ResourceManager.drawBar((byte) 1, barX, barY + 1, 47, 4, false, 20, 16777213, 2000);
        ResourceManager.drawBar((byte) 1, barX, barY + 2, GameWorld.player.energy * 46 / GameWorld.player.getMaxEnergy(), 3, true, 0, 12517623, 2000);
        DrawUtil.drawNumber(0, "" + GameWorld.player.energy + "/" + GameWorld.player.getMaxEnergy(), barX + 1, barY - 7, 2000);
        // The level number is shifted left by 4 pixels when the level is 9 or more, leaving room
        // for a second digit.
        DrawUtil.drawNumberWithSpacing(3, "" + GameWorld.player.level, x + ((GameWorld.player.level < 9) ? 7 : 3), y + 5, 11, 14, 2000);
    }

}
