/*
 * Runs play on one map. Static lists hold NPCs, area objects, enemies, short-lived skill sprites,
 * skill effects, arrows, static objects and dropped cards, and camera is the TileMap that is both
 * map and view. Each tick, process() moves the camera, runs enemy AI, resolves melee and skill
 * hits, checks scripted fight triggers and animates map effects; paint() draws the frame and ends
 * by rebuilding drawList when needsRefresh is set. Scripts reach this class through runScript, a
 * chain of command handlers, and many commands pause the calling Menu in a wait field that a later
 * tick resumes. Loading a map or a save runs one step per beforePaint call, and a save is a fixed
 * field sequence that the read methods must consume in the same order.
 */
package unnamed;
import basic.BeginMidlet;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// 游戏世界：管理角色列表、摄像机、碰撞检测与玩家输入
public class GameWorld extends GameLayer implements CommandHandler, Actionable {
	
	public static TileMap camera; // 游戏世界地图
	public static byte cameraSpeed = 10; // 摄像机每帧最大移动距离
	
	private static byte cameraMode; // 摄像机模式 1:对准指定格子 2:跟随目标
	/**
	 * Mode 1, which aims at a tile, has no named constant; setMapView passes the literal 1.
	 */
	private static final byte CAMERA_FOLLOW=2;
	private static short cameraColumn; // 摄像机目标格子列
	private static short cameraRow; // 摄像机目标格子行
	private static Actor activeTarget; // 摄像机跟随的目标
	public static Menu cameraWaitScript; // 摄像机到位后恢复执行的脚本
	
	/**
	 * Rebuilt whole by rebuildDrawList: index 0 belongs to the player, then NPCs, area objects,
	 * optionally enemies and skill sprites, and static objects last.
	 */
	public static Actor[] drawList; // 所有角色的绘制列表
	public static Character player; // 玩家角色
	/**
	 * NPC characters placed by scripts or by a save. Scripts look them up by their layer field
	 * through findById.
	 */
	public static Vector npcs = new Vector();
	/**
	 * Effects such as boxes, buildings, fire tiles, temporary animations and map-spawned
	 * animations. updateEffects ticks them, and isBoxFree makes them block only actor types 3 and
	 * 5.
	 */
	private static Vector areaObjects = new Vector();
	/**
	 * Enemy characters run by updateUnits. findById matches their layer field, while findEnemy
	 * matches their enemyId, so scripts can address them either way.
	 */
	public static Vector enemies = new Vector();
	/**
	 * Short-lived actors created by spawnSkill: projectiles, boss pillars, grids and orbiting
	 * blades. updateUnits animates them and removes each once its frameIndex goes negative.
	 */
	private static Vector sprites = new Vector();
	/**
	 * SkillEffects added through addEffect(SkillEffect), updated and hit-tested in updateSkills,
	 * and rendered in drawOverlays.
	 */
	private static Vector effects = new Vector();
	/**
	 * Marker actors from addArrow. They are never put in drawList; drawSprites paints them after
	 * it, and updateSprites animates them whether or not they are enabled.
	 */
	private static Vector arrowList = new Vector();
	/**
	 * Decorations and goods from addStaticObject, which gives them actor type 6, and characters
	 * from addSprite. The load steps shift the sprite sheet id of every entry by mapToneValue.
	 */
	private static Vector staticObjects = new Vector();
	/**
	 * Cards lying on the ground. addCard puts them here, moveDroppedItems flies them to their
	 * target, and pickUpNearbyItem takes them into the bag.
	 */
	public static Vector droppedItems = new Vector();
	/**
	 * resetMode sets it to 0 before a script is executed; setMode(1) or clearScene sets it back to
	 * 1. handleKeyInput reads player input only at 1, and updateUnits and triggerAreaAt do nothing
	 * combat-related at 0.
	 */
	public static byte combatEnabled;
	private static Menu activeScript; // 当前传送点的脚本
	/**
	 * Script of the box or effect whose menu last ran, loaded in handlePendingObject or fetched in
	 * updateEffects.
	 */
	private static Menu activeMenu;
	/**
	 * Menu paused by toYESNO or by setBlackScreen. For toYESNO, handleKeyInput pushes the chosen
	 * boolean and resumes it; for the black screen, drawFade resumes it when the bars finish.
	 */
	public static Menu blackScreenInput;
	/**
	 * Script paused by enterMap; loadNewMapStep resumes it at step 5, once the new map's tiles and
	 * bounds exist.
	 */
	public static Menu mapLoadWaitScript;
	/**
	 * Script paused by a synchronous setBldgTarget; updateEffects resumes it when the building
	 * reaches its target.
	 */
	public static Menu buildingWaitScript;
	/**
	 * Entry label triggerAreaAt uses when it runs a pending warp script; isBoxFree always sets it
	 * to "main".
	 */
	private static String scriptEntry;
	/**
	 * Gate on player input checked by handleKeyInput. Teach keys and scripted player routes store
	 * it in savedControlEnabled before forcing it.
	 */
	public static boolean controlEnabled;
	public static boolean attackEnabled = true;
	/**
	 * This flag and the next three are only saved and restored by this class.
	 */
	public static boolean hasKey;
	public static boolean hasMap;
	public static boolean hasBoat;
	public static boolean hasRing;
	private static Vector triggers = new Vector(); // 触发点，每4个元素一组：名称、格子列、格子行、事件
	/**
	 * Offset added to tile image ids and to static object sprite sheets by the load steps. Scripts
	 * set it with mapToning, and it is saved with the game.
	 */
	private static byte mapToneValue;
	/**
	 * Order is top, bottom, left, right. moveSprite reads the edge opposite the side it probed, so
	 * a sprite moving right snaps against index 2 and one moving down against index 0.
	 */
	private static short[] blockedBounds = null; // 最近一次碰撞的阻挡边界
	/**
	 * Script shared by every touch trigger. triggerAreaAt does not release it when it switches to
	 * another script, setTouchScript replaces it, and writeTriggers saves it.
	 */
	static String touchScriptPath = "/npc/touch.s";
	static Actor cursor;
	static short boundLeft,boundTop,boundRight,boundBottom; // 地图边界
	/**
	 * canMoveTo applies this rectangle only while clipRight and clipBottom are both positive, so
	 * resetGame's zeros turn it off.
	 */
	static short clipLeft,clipTop,clipRight,clipBottom; // 可移动区域边界
	public static String[] musicFiles = new String[] {"/music/dj.wav","/music/zj.wav"};
	/**
	 * When set, autoHealHero refills hp and mp once they fall to half, and useSlotItem no longer
	 * blocks a skill for lack of mana. Scripts set it with "isDemo".
	 */
	public static boolean autoHeal;
	/**
	 * Set by the "canKeyNum1" command and saved with the game.
	 */
	public static boolean autoSave = true;
	public static boolean mapCanFly = true;
	public static boolean canFly;
	public static boolean tempCanFly;
	public static boolean canKeyKill = true;
	/**
	 * "setKillNum" adds to it rather than replacing it, and each change is saved through
	 * MainScreen.saveNotes.
	 */
	public static short killCount;
	public static boolean cheatMode;
	static short teachSiteX;
	static short teachSiteY;
	/**
	 * While set, paint passes the teach site rather than the player to drawOffset, and handleInput
	 * skips the teach-key check.
	 */
	static boolean teachSiteActive = false;
	// 等待玩家按下的键值列表
	static Vector teachKeys = null;
	// 对应的键是否已按下过
	boolean[] teachKeysPressed;
	/**
	 * Menu paused by setTeachKey when teachKeyFlag is true; clearTeachKey resumes it.
	 */
	static Menu teachKeyWaitScript;
	public boolean savedControlEnabled;
	// 为true时所有等待的键都按下过才结束等待，否则按下任一键即结束
	boolean needAllTeachKeys;
	boolean teachKeyFlag; // 为true时只有按下等待的键才响应输入
	/**
	 * Queue of one-line messages. drawMessage shows the head and removes it after its time;
	 * pickUpNearbyItem inspects the tail.
	 */
	public static Vector messageLog = new Vector();
	public static byte messageTimer;
	/**
	 * The skill being cast. While it is set, useSlotItem starts no other skill and
	 * checkFightTriggers waits; updateSkills clears it when the skill ends.
	 */
	public static SkillEffect activeSkill;
	/**
	 * Last NPC or area object the hero's box ran into, recorded by isBoxFreeOf and consumed by
	 * handlePendingObject.
	 */
	public static Actor focus;
	/**
	 * NPC whose "main" script is running. handleInput ignores all keys while it is set, and
	 * clearScene releases its panel.
	 */
	public static Character activeSprite;
	/**
	 * Box or effect whose script last ran. openBox, getBoxId and addBoxProp act on it, so it must
	 * be set before those commands.
	 */
	public static Effect activeObject;
	/**
	 * Level field of the last NPC touched, returned to scripts by getNpcId.
	 */
	public static short loadedLevel;
	/**
	 * Set by isBoxFree when the hero touches a warp tile. The next triggerAreaAt call runs the
	 * warp script and clears it.
	 */
	static boolean warpPending;
	/**
	 * Path of activeScript, compared before loading so touching the same warp or trigger again
	 * reuses the loaded script.
	 */
	static String activeScriptPath = "";
	/**
	 * Whether map-spawned enemies start enabled. onObject copies it into each new enemy, and
	 * resetEnemies applies a change to those already spawned.
	 */
	public static boolean enemiesEnabled = true;
	/**
	 * When false, rebuildDrawList leaves enemies and skill sprites out of drawList and updateUnits
	 * does nothing at all.
	 */
	public static boolean enemyVisible = true;
	public static boolean keyLeftEnabled = true;
	/**
	 * Request for flushRemovedSprites to rebuild drawList at the end of the next paint.
	 */
	public static boolean needsRefresh;
	/**
	 * While set, addEnemy and addMoreEnemy do nothing and clearLists keeps the enemy list.
	 */
	public static boolean debugMode = false;
	// per-class tables filled pairwise by "setEnemyID"
	public static short[][] dropIds = new short[2][0];
	/**
	 * Percent chance of each entry, paired by index with dropIds. onObject succeeds on an entry
	 * when nextRandom(100) is at most its rate.
	 */
	public static short[][] dropRates = new short[2][0];
	/**
	 * addMission sets this and questText; writeLabels and readLabels carry both.
	 */
	public static String questTitle = "aaaaaaaa";
	public static String questText = "bbbbbbbbbb";
	/**
	 * Sprite sheet ids of added actors, stored as decimal strings; recordSpriteSheet keeps each id
	 * only once.
	 */
	static Vector usedSpriteIds = new Vector();
	/**
	 * Tick counter that process increments. setShake and startFlash reset it to 0, so applyShake
	 * and drawFlash time themselves from the start of their effect.
	 */
	public static int frame = 0;
	/**
	 * 0 means no shake. applyShake moves the view vertically for 1, horizontally for 2, around a
	 * four-step square for 3 and diagonally by one pixel for 4.
	 */
	private static byte shakeType = 0;
	public static byte effectPower;
	public static int effectDuration = 0;
	public static boolean enemyCanRun = true;
	public static boolean enemyAi = true;
	/**
	 * Boss hp percent at which checkFightTriggers fires: 0 waits for the boss to reach state 2
	 * instead, and -1 means no hp trigger.
	 */
	public static short enemyHpPercent;
	/**
	 * Chooses the enemies that count toward enemyCountTrigger and the boss looked up for
	 * enemyHpPercent: a positive value is a layer, a negative one an enemyId, and 0 means every
	 * enemy.
	 */
	public static short enemySelector = 0;
	/**
	 * Number of matching live enemies at or below which the fight trigger fires; -1 turns it off.
	 */
	public static short enemyCountTrigger = -1;
	/**
	 * Player hp percent at or below which the fight trigger fires; -1 turns it off.
	 */
	public static short healthTrigger = -1;
	public static Character bossTarget;
	public static boolean allowInput = true;
	/**
	 * Dead enemies that do not revive. flushRemovedSprites removes them from enemies after the
	 * frame is painted, so no list shrinks during updateUnits.
	 */
	private Vector endedUnits = new Vector();
	/**
	 * process checks it at the end of a tick, restores GameScreen's saved flag and calls exitGame.
	 */
	public static boolean reloadRequested;
	public static short kills = 0;
	public static short deaths = 0;
	public static boolean aiEnabled;

	/**
	 * Script whose "fight" entry checkFightTriggers runs when a trigger fires; getEnemyHp,
	 * getEnemyNum and getPlayerHp store the caller's name here.
	 */
	private static String pendingMenuName = "";
	/**
	 * Suffix of that entry. Each request adds one before the trigger is armed, so from -1 the
	 * first request runs "fight0".
	 */
	private static byte fightCount = -1;

	/**
	 * Character that enemies hit when they miss the player. Its hp is lowered directly, and
	 * focusAction's "main" runs when the hp reaches 0.
	 */
	public Character focusCharacter;
	public Menu focusAction;
	public int focusDelay = 0;
	/**
	 * Created on demand by addHitSpark; setting it to null drops every spark at once.
	 */
	static Vector hitSparks = null;
	public static boolean gridPlaced;
	// The projectile sprite of each enemy skill type spawnSkill passes to initSkill (0, 1 and 3).
	String[] skillNames = new String[] { "enemyskill", "enemyskill", "enemyskill", "enemyskill" };
	/**
	 * Four points around the player, recomputed at the start of each tick by process. Hunting
	 * enemies are spread over them by updateUnits.
	 */
	public static short[][] aroundPlayer = new short[4][2];
	// 攻击箱
	public static byte homeRange = 64;
	/**
	 * Shared by every enemy, not kept per enemy. wanderNearHome rerolls it between 6 and 10 each
	 * time an enemy picks a new direction.
	 */
	public static byte idleLimit = 0;
	/**
	 * When false, updateAi returns at once, so no boss pattern runs. Scripts set it with
	 * setRunBoss.
	 */
	public static boolean aiRunning = true;
	/**
	 * Number of attacks the boss has started. The boss patterns compare it and hitCount with fixed
	 * limits to decide when to use their special move, then reset both.
	 */
	public static byte attackCount;
	/**
	 * Ticks of attackTimer the boss patterns wait for before a special move.
	 */
	public  byte attackInterval = 15;	
	public static byte bossAiLevel;
	/**
	 * Number of hits the boss has taken from melee or skills.
	 */
	public static byte hitCount;

	/**
	 * Boss drawing sprites that are updated and drawn directly from the update pass, outside
	 * drawList.
	 */
	static AnimatedSprite bossSprite,  summonSprite;

	/**
	 * Selects the load routine beforePaint runs: 1 for loadNewMapStep from enterMap, 2 for
	 * loadSavedGameStep from loadFromSlot.
	 */
	public byte loadKind;
	static String[] loadingTips = {"不同场景下怪物有的很难，要小心一点，经常保存，世界上没有后悔药可卖的。",
			"游戏中的场景都是可以反复挑战的，不断磨练提升自己。",
			"在你不知道做什么的时候，可以去打开任务菜单，看看提示信息，你就知道做什么了。"};
	/**
	 * Index of the tip drawProgress shows; beforePaint advances it once per load, at step 1.
	 */
	static byte tipIndex;
	/**
	 * beforePaint ends loading only once this is true at its final step; both load routines clear
	 * it at the start.
	 */
	public static boolean mapShown;
	/**
	 * 0 marks an empty slot, 1 an item and 2 a skill. The matching shortcutIndexes entry indexes
	 * Card.bags[4] or MainScreen.skillTable.
	 */
	public static byte[] shortcutKinds = new byte[4];
	public static byte[] shortcutIndexes = new byte[4];
	/**
	 * Cached card for each item slot. setShortcut, the save loader and clearSlot keep it in line
	 * with shortcutKinds.
	 */
	static Card[] shortcutItems = new Card[4];
	/**
	 * Enemy whose hp bar paint draws. Every hit on an enemy sets it and resets hpBarTimer; the bar
	 * hides after about 20 frames.
	 */
	static Character hpBarTarget;
	static byte hpBarTimer;
	/**
	 * Screen positions of the four shortcut slots, computed once when the class is initialised
	 * from the screen size then known.
	 */
	public static short[][] slotPositions = {{30,(short)(GameScreen.screenHeight-21)},{50,(short)(GameScreen.screenHeight-21)},
			{(short)(GameScreen.screenWidth-70),(short)(GameScreen.screenHeight-21)},{(short)(GameScreen.screenWidth-50),(short)(GameScreen.screenHeight-21)}};
	/**
	 * Used with noMapMode, which makes paint draw only a filled screen, the player and, unless
	 * this is set, the NPCs.
	 */
	public static boolean noMapHideNpcs;
	public static boolean noMapMode;
	/**
	 * Counts hits landed by attackers other than the player.
	 */
	short hitsTaken;
	/**
	 * Labels drawn beside the four shortcut slots.
	 */
	static String[] keyNames = {"1", "3", "7", "9"};
	/**
	 * Grows by 30 per frame while the message box opens; drawMessage resets it with the height
	 * when a message is removed.
	 */
	short messageBoxWidth;
	short messageBoxHeight;
	/**
	 * With this set, drawFade animates bars from the top and bottom of the screen; setBlackScreen
	 * restarts the timer when it is set.
	 */
	public static boolean blackScreenFade;
	/**
	 * While set, process skips its whole update after counting the frame.
	 */
	public static boolean blackScreenOn;
	public static boolean hudVisible = true;
	public static boolean flashActive;
	public static boolean confirmExit;
	// While set, Character.dropRewards gives no rewards.
	public static boolean paused;
	// 村落标志：true=村庄地图，false=其他地图
	public static boolean inVillage;
	/**
	 * Set by setLocationName and cleared by drawLocationBanner when the name has been shown.
	 */
	public static boolean bannerPending;
	/**
	 * Current height of each fade bar.
	 */
	public static short blackScreenTimer;
	/**
	 * Pixels the fade bars move per frame.
	 */
	public static short blackScreenStart = 3;
	/**
	 * Target bar height. setBlackScreen stores it scaled from a 320-pixel-high layout.
	 */
	public static short blackScreenEnd = 50;
	public static int flashDuration;
	public static int flashColor = 0;
	/**
	 * The Frame record being saved or loaded. loadFromSlot leaves it open so the load steps can
	 * read from it, and step 10 closes it.
	 */
	public static Frame recordStore = null;
	public static String mapName;
	public static String locationName = "地图";
	public static short bannerWidth;
	public static short bannerHeight;
	public static byte bannerTimer;
	/**
	 * Captions of the four save slots. They persist in the "rms10" record together with
	 * saveLabels.
	 */
	public static String[] slotLabels = {"", "", "", ""};
	/**
	 * Per-box state by box id: 0 closed, 1 opened, anything else makes addMapObject skip the box.
	 */
	public static byte[] boxLabels = new byte[100];
	/**
	 * General script variables. getLabel and setLabel check only the upper bound.
	 */
	public static short[] labels = new short[200];
	/**
	 * Values saved at once to the shared "rms10" record, so they survive starting or loading
	 * another game.
	 */
	public static short[] saveLabels = new short[30];

	public GameWorld(int width, int height) {
		super(width, height);
		// blockedBounds is static but created here, so the static collision helpers need a
		// GameWorld to have been constructed first.
		blockedBounds = new short[4];
	}

	public void addTrigger(String scene, int x, int y, String event) {
		// Appends one group of four. Column and row are boxed as Integer because isBoxFree,
		// triggerAreaAt and writeTriggers cast them back.
		triggers.addElement(scene);
		triggers.addElement(new Integer(x));
		triggers.addElement(new Integer(y));
		triggers.addElement(event);
	}

	public void removeTriggerByName(String scene) {
		// Start index of the last group: with 8 elements this is 4, so the groups at 4 and 0 are
		// checked. An empty list gives -4, and the loop does not run.
		int count = triggers.size() - 4;
		// Walking from the last group to the first keeps the indices of unvisited groups valid
		// after a removal. Each of the four removals shifts the next element of the group to the
		// same index.
		for (int index = count; index >= 0; index -= 4) {
			if (((String) triggers.elementAt(index)).equals(scene)) {
				triggers.removeElementAt(index);
				triggers.removeElementAt(index);
				triggers.removeElementAt(index);
				triggers.removeElementAt(index);
			}
		}
	}

	public void removeTriggerByTag(String event) {
		// Same backward walk as removeTriggerByName, matching the event at offset 3 instead of the
		// name. Touch triggers store their tag there.
		int count = triggers.size() - 4;
		for (int index = count; index >= 0; index -= 4) {
			if (((String) triggers.elementAt(index + 3)).equals(event)) {
				triggers.removeElementAt(index);
				triggers.removeElementAt(index);
				triggers.removeElementAt(index);
				triggers.removeElementAt(index);
			}
		}
	}

	public void setTargetAndAction(Actor actor, Menu menu, boolean moving) {
		// Switches the camera to follow actor and decides whether menu waits for it to arrive.
		activeTarget = actor;
		setCameraMode(CAMERA_FOLLOW);
		setPendingAction(menu, moving);
	}

	private void setPendingAction(Menu menu, boolean moving) {
		// When true, the menu is paused and updateCamera resumes it once the view reaches its
		// target; the menu must then be non-null. When false, any parked script is dropped and the
		// caller keeps running.
		if (moving) {
			cameraWaitScript = menu;
			cameraWaitScript.setRunning(false);
		}else {
			cameraWaitScript = null;
		}
	}

	public void clearScene() {
		// Turns combat and input back on and releases the panel of the NPC script that was
		// running.
		combatEnabled = 1;
		if (activeSprite != null) {
			GameUtil.setCurrentPanel(activeSprite.listener, false);
			activeSprite.listener = null;
			activeSprite = null;
		}
	}

	public static void resetMode() { combatEnabled = 0; }

	public static void setMode(int arg) { combatEnabled = (byte) arg; }

	// Camera setup
	public static void setCameraMode(int arg) { cameraMode = (byte) arg; }

	// Characters
	public static void addCharacter(Character character) {
		// Also sets needsRefresh, so the NPC appears once flushRemovedSprites rebuilds drawList
		// after the next paint.
		recordSpriteSheet(character.sprite.spriteSheet);
		npcs.addElement(character);
		needsRefresh = true;
	}
	public static void addStaticObject(Actor object) {
		// Type 6 makes isBoxFreeOf test the object against its sprite's collision boxes instead of
		// its bounds.
		object.actorType = 6;
		recordSpriteSheet(object.sprite.spriteSheet);
		staticObjects.addElement(object);
		needsRefresh = true;
	}
	public static Actor findById(int id, Vector list) {
		// Matches the layer field, not enemyId, scanning from the newest entry so the last one
		// added wins. Returns null when nothing matches.
		int count = list.size();
		for (int i = count -1; i >= 0; --i) {
			Actor object = (Actor) list.elementAt(i);
			if (object.layer == id) {
				return object;
			}
		}
		return null;
	}
	public static void addEffect(Effect effect) {
		recordSpriteSheet(effect.sprite.spriteSheet);
		areaObjects.addElement(effect);
		needsRefresh = true;
	}
	private void dropItem(int type, int id, Actor source) {
		// The card appears at the source's foot point.
		dropItemAt(type, id, source.pixelX, source.pixelY);
	}
	private void dropItemAt(int type, int id, int x, int y) {
		// The card starts 12 pixels above the point and gets a random target within 10 pixels
		// horizontally and 16 vertically, which moveDroppedItems then flies it to. From (100, 200)
		// the target lies between (90, 184) and (110, 216).
		Card card = Card.create(type, id);
		card.setPixelPosition(x, y - 12);
		card.targetX = (short) (x + GameUtil.randomBetween(-10, 10));
		card.targetY = (short) (y + GameUtil.randomBetween(-16, 16));
		card.animated = true;
		card.facing = 2;
		addCard(card);
	}
	public static void addEnemy(Character enemy) {
		recordSpriteSheet(enemy.sprite.spriteSheet);
		enemies.addElement(enemy);
		needsRefresh = true;
	}
	public static void addObject(Actor object) {
		// Arrows are kept out of drawList, so adding one needs no refresh.
		recordSpriteSheet(object.sprite.spriteSheet);
		arrowList.addElement(object);
	}
	public static void addSprite(Character character) {
		// Unlike addStaticObject, the actor type is left as it is and no refresh is requested.
		recordSpriteSheet(character.sprite.spriteSheet);
		staticObjects.addElement(character);
	}
	public static void setHero(Character player) { GameWorld.player = player; }
	/**
	 * The tile's bottom centre is the hero's foot point: tile (3, 5) gives pixel (56, 96).
	 */
	public static void placeHeroAtTile(int tileColumn, int tileRow) {
		// 放到格子底边的中央
		player.setPixelPosition(tileColumn * 16 + 16 / 2,
				(tileRow + 1) * 16);
	}
	public static void rebuildDrawList(boolean includeAll) {
		// The player always gets a slot, even when player is null.
		int playerSize = 1;
		int size0 = npcs.size();
		int size1 = areaObjects.size();
		int size2 = enemies.size();
		int size3 = sprites.size();
		// With includeAll false, the enemies and sprites lists are left out of the draw list. The
		// array shrinks to match.
		if (!includeAll) { size3 = size2 = 0; }
		int size4 = 0;
		int size5 = staticObjects.size();
		// One slot for the player plus the size of each included list.
		drawList = new Actor[playerSize + size0 + size1 + size2 + size3 + size4
				+ size5 + 0];
		// With no player, slot 0 stays null; drawSprites and updateSprites skip null entries.
		if (player != null) { drawList[0] = player; }
		for (int index = 0; index < size0; index++) {
			drawList[index+playerSize] = (Actor) npcs.elementAt(index);
		}
		for (int index = 0; index < size1; index++) {
			drawList[index+playerSize+size0] =
					(Actor) areaObjects.elementAt(index);
		}
		for (int index = 0; index < size2; index++) {
			drawList[index+playerSize+size0+size1]
					= (Actor) enemies.elementAt(index);
		}
		for (int index = 0; index < size3; index++) {
			drawList[index+playerSize+size0+size1+size2]
					= (Actor) sprites.elementAt(index);
		}
		// Static objects go last, after the offsets of the optional lists. Those offsets are 0
		// when includeAll is false.
		for (int index = 0; index < size5; index++) {
			drawList[index+playerSize+size0+size1+size2
					+size3+size4] = (Actor) staticObjects.elementAt(index);
		}
	}

	public static boolean isOffScreen(Actor object) {
		// A missing actor or sprite counts as off screen, so callers skip it.
		if (object == null || object.sprite == null) { return true;	}
		short x = object.pixelX;
		short y = object.pixelY;
		int width = object.sprite.getWidth();
		int height = object.sprite.getHeight();
		// The box is centred on the foot point and rises by the sprite height: an actor at (100,
		// 200) with a 20x30 sprite gives the box (90, 170, 20, 30).
		return isRectOffScreen(x - (width >> 1), y - height, width, height);
	}

	// 矩形是否完全在屏幕可见区域之外
	public static boolean isRectOffScreen(int x, int y, int width, int height) {
		// The screen rectangle starts at the camera's view origin and has the screen's size.
		return !GameUtil.intersects(x, y, width, height,
				GameWorld.camera.getViewX(),
				GameWorld.camera.getViewY(),
				GameScreen.screenWidth,
				GameScreen.screenHeight);
	}

	public static void setClipBounds(int left, int top, int right, int bottom) {
		// Passing all zeros, as resetGame does, turns the clip test in canMoveTo off.
		clipLeft = (short) left;
		clipTop = (short) top;
		clipRight = (short) right;
		clipBottom = (short) bottom;
	}

	public void updateCamera() {
		// In any mode other than 1 or 2 both targets stay -1, which the clamps below turn into
		// boundLeft and boundTop.
		int targetX = -1;
		int targetY = -1;
		if (cameraMode == CAMERA_FOLLOW) {
			// With no target nothing moves, and a parked script is not resumed.
			if (activeTarget == null) { return;
			}
			// For the player the view's top is placed 40 pixels higher, so the hero is drawn 40
			// pixels below the screen centre.
			targetX = activeTarget.pixelX - GameScreen.screenWidth / 2;
			if (activeTarget.equals(player)) {
				targetY = activeTarget.pixelY - GameScreen.screenHeight / 2 - 40;
			} else {
				targetY = activeTarget.pixelY - GameScreen.screenHeight / 2;
			}
		} else if (cameraMode == 1) {
			// Centres the view on the middle of the tile: tile (10, 6) on a 240x320 screen gives
			// (48, -56) before clamping.
			targetX = cameraColumn * 16 + 8 - GameScreen.screenWidth / 2;
			targetY = cameraRow * 16 + 8 - GameScreen.screenHeight / 2;
		}
		int newX = Math.max(targetX, boundLeft);
		int newY = Math.max(targetY, boundTop);
		// The upper limits are applied after the lower ones, so on a map smaller than the screen
		// the right or bottom limit wins.
		newX = Math.min(newX, boundRight - GameScreen.screenWidth);
		newY = Math.min(newY, boundBottom - GameScreen.screenHeight);
		// Eases in by half the remaining distance per frame, capped at cameraSpeed. For a gap of 30
		// the step is min(10, 15) = 10.
		int xOffset = Math.min(cameraSpeed,
				Math.abs(newX - camera.getViewX()) / 2);
		int yOffset = Math.min(cameraSpeed,
				Math.abs(newY - camera.getViewY()) / 2);
		int deltaX;
		int deltaY;
		deltaX = deltaY = 0;
		if (camera.getViewY() < newY) {
			// Once half the gap is 2 or less the view jumps the whole remaining gap: a gap of 5
			// halves to 2, so it moves 5 and lands; a gap of 6 halves to 3, so it moves 3.
			if (yOffset <= 2) {
				deltaY = newY - camera.getViewY();
			} else {
				deltaY = yOffset;
			}
		} else if (camera.getViewY() > newY) {
			if (yOffset <= 2) {
				deltaY = newY - camera.getViewY();
			} else {
				deltaY = - yOffset;
			}
		}
		if (camera.getViewX() < newX) {
			if (xOffset <= 2) {
				deltaX = newX - camera.getViewX();
			} else {
				deltaX = xOffset;
			}
		} else if (camera.getViewX() > newX) {
			if (xOffset <= 2) {
				deltaX = newX - camera.getViewX();
			} else {
				deltaX = - xOffset;
			}
		}
		camera.scrollBy(deltaX, deltaY);
		// The parked script resumes only when both axes match exactly.
		if (camera.getViewX() == newX && camera.getViewY() == newY
				&& cameraWaitScript != null) {
			cameraWaitScript.setRunning(true);
			cameraWaitScript = null;
		}
	}

	public static void stopHeroMovement() {
		player.setIdleAction(false);
	}

	public static boolean isBoxFree(int x, int y, int width, int height, Actor object)
	{
		// Only actor type 3 counts as the hero here: it alone sets focus and is stopped by warp
		// and trigger tiles.
		boolean isHero = false;
		byte actionType;
		// x and y are the box's top-left corner. The first blocker found decides the result and is
		// written to blockedBounds; static objects, area objects and NPCs are checked in that
		// order.
		actionType = object.actorType;
		if (actionType == 3) {
			isHero = true;
		}
		if (!object.locked) {
			if (!isBoxFreeOf(isHero, x, y, width, height, staticObjects)) {
				return false;
			}
		}
		// Area objects block only actors with action type 3 or 5. Locked actors skip both the
		// static object and area lists, but NPCs still block them.
		if (!object.locked&&(actionType == 3 || actionType == 5)) {
			if (!isBoxFreeOf(isHero, x, y, width, height, areaObjects)) {
				return false;
			}
		}
		if (!isBoxFreeOf(isHero, x, y, width, height, npcs)) {
			return false;
		}
		if (isHero)
		{
			// Warp tiles come from the map's cell infos. Touching one loads its script, or keeps
			// it when the path is unchanged, arms warpPending with entry "main" and reports the
			// box as blocked, so the hero stops at the tile.
			if (camera.getCellInfos() != null)
			{
				TileInfo[] warps = camera.getCellInfos();
				for (int i = 0; i < warps.length; i++)
				{
					final int px = warps[i].getTileX() * 16;
					final int py = warps[i].getTileY() * 16;
					if (GameUtil.intersects(x, y, width,height, px, py, 16, 16))
					{
						// The blocking box is a pixel or two larger than the tile: tile (4, 2)
						// gives top 30, bottom 49, left 63 and right 82, so a snap leaves the hero
						// just outside it.
						blockedBounds[0] = (short) (py-2);
						blockedBounds[1] = (short) (py+16+1);
						blockedBounds[2] = (short) (px-1);
						blockedBounds[3] = (short) (px+16+2);
						String path = warps[i].getScriptPath();
						if (!activeScriptPath.equals(path) || activeScript == null)
						{
							if (activeScript != null)// 释放旧的传送脚本
							{
								GameUtil.setCurrentPanel(activeScript, false);
								activeScript = null;
							}
							activeScriptPath = path;
							activeScript = ResourceManager.loadScript(path);// 载入该传送点的脚本
						}
						scriptEntry = "main";
						warpPending = true;
						return false;
					}
				}
			}
			// 检查地图上的触发点
			int count = triggers.size();
			for (int i = 0; i < count; i += 4)
			{
				// Trigger tiles also block the hero, but only triggerAreaAt runs their scripts.
				int px = ((Integer) triggers.elementAt(i + 1)).intValue() * 16;
				int py = ((Integer) triggers.elementAt(i + 2)).intValue() * 16;
				if (GameUtil.intersects(x, y, width,height, px, py, 16, 16))
				{
					blockedBounds[0] = (short) (py-2);
					blockedBounds[1] = (short) (py+16+1);
					blockedBounds[2] = (short) (px-1);
					blockedBounds[3] = (short) (px+16+2);
					return false;
				}
			}
		}
		return true;
	}
	public static boolean isBoxFreeOf(boolean isHero, int x, int y, int width, int height, Vector list) {
		// Walks from the newest actor to the oldest; the first overlap returns false.
		int count = list.size();
		for (int i = count-1; i>= 0; --i)
		{
			Actor actor = (Actor) list.elementAt(i);
			// Disabled actors are skipped. So are actors that have a draw depth and whose draw depth
			// is 0.
			if (actor.enabled && (!actor.hasDrawDepth||actor.drawDepth!=0))
			{
				short px = actor.pixelX;
				short py = actor.pixelY;
				int j;
				// Type 5 characters that are dead, locked or in move state 5 or 6 never block.
				if (actor.actorType ==5)
				{
					Character character = (Character) actor;
					if (character.dead||character.moveState ==5||character.moveState ==6||character.locked)
						continue;
				} else if (actor.actorType == 6) {
					// Static objects with a positive layer never block.
					if (actor.layer>0) continue;
					// 静态物体按各个碰撞框检测
					for (j =0; ; j++)
					{
						short[] box = actor.sprite.getCollisionBox(j);
						if (box==null) break;
						if (GameUtil.intersects(actor.pixelX+box[0], actor.pixelY+box[1], box[2], box[3], x, y, width, height))
						{
							blockedBounds[0] = (short) (actor.pixelY+box[1]-1);
							blockedBounds[1] = (short) (actor.pixelY+box[1]+box[3]+1);
							blockedBounds[2] = (short) (actor.pixelX+box[0]-1);
							blockedBounds[3] = (short) (actor.pixelX+box[0]+box[2]+1);
							return false;
						}
					}
					continue;
				}
				// Other actors use a bounds box centred on their x and rising from their foot
				// point by boundsHeight.
				if (GameUtil.intersects(x, y, width,height, px - actor.boundsWidth/2, py - actor.boundsHeight, actor.boundsWidth, actor.boundsHeight))
				{
					if (isHero) focus = actor;
					// The stored box is grown by 3 above, 2 below, 1 on the left and 2 on the
					// right, so a snapped sprite ends clear of the actor.
					blockedBounds[0] = (short) (actor.pixelY - actor.boundsHeight - 3);
					blockedBounds[1] = (short) (actor.pixelY + 2);
					blockedBounds[2] = (short) (actor.pixelX - actor.boundsWidth/2 - 1);
					blockedBounds[3] = (short) (actor.pixelX + actor.boundsWidth/2 + 2);
					return false;
				}
			}
		}
		return true;
	}

	public static boolean isTileWalkable(int x, int y) {
		// The point is in pixels and must lie inside the map bounds before its tile is tested.
		if (x >= boundLeft && x < boundRight &&
				y >= boundTop && y < boundBottom)
		{
			// Pixel (37, 50) lies in tile (2, 3).
			if (!isTileFree(x/16, y/16))
			{
				return false;
			}
			return true;
		}
		// Out of bounds, the map edges are stored crosswise (the bottom edge in the top slot and
		// so on), so moveSprite's opposite-edge snap stops the sprite on the limit itself.
		blockedBounds[0] = (short) (boundBottom-1);
		blockedBounds[1] = boundTop;
		blockedBounds[2] = boundRight;
		blockedBounds[3] = boundLeft;
		return false;
	}

	public static boolean canMoveTo(int x, int y, Actor actor) {
		// Checks one pixel point in order: map bounds, then the optional clip rectangle, then the
		// tile unless the actor is locked.
		if (x >= boundLeft && x < boundRight &&
				y >= boundTop && y < boundBottom)
		{
			if (clipRight>0 && clipBottom>0) {
				if (x < clipLeft|| x >= clipRight|| y <clipTop|| y >= clipBottom) {
					blockedBounds[0] = (short) (clipBottom-1);
					blockedBounds[1] = clipTop;
					blockedBounds[2] = clipRight;
					blockedBounds[3] = clipLeft;
					return false;
				}
			}
			// Locked actors ignore tiles but are still held by the bounds and the clip rectangle.
			if (actor.locked) {return true;
			} else {return isTileWalkable(x, y);}
		}
		blockedBounds[0] = (short) (boundBottom-1);
		blockedBounds[1] = boundTop;
		blockedBounds[2] = boundRight;
		blockedBounds[3] = boundLeft;
		return false;
	}

	/**
	 * @return 该格子是否可以通过
	 * @param tx 格子列
	 * @param ty 格子行
	 */
	public static boolean isTileFree(int tx, int ty)
	{
		// Cells outside the grid are blocked without touching blockedBounds, so a caller snapping
		// after this result sees the previous values.
		if (tx <0||tx >=camera.getColumns()||ty <0||ty >=camera.getRows())
		{
			return false;
		}
		int i =0;
		// Every layer is checked; a layer with no tile at the cell does not block, so a cell empty
		// on all layers is free.
		int count = camera.getLayerCount();
		while (i <count)
		{
			Tile tile = camera.getTile(i, tx, ty);
			if (tile!=null)
			{
				if (!tile.isWalkable())
				{
					// The tile's own box: for tile (5, 2), top 31, bottom 48, left 80 and right
					// 96.
					blockedBounds[0] = (short) (ty*16-1);
					blockedBounds[1] = (short) ((ty+1)*16);
					blockedBounds[2] = (short) (tx*16);
					blockedBounds[3] = (short) ((tx+1)*16);
					return false;
				}
				// 开启该标志时，优先级大于0的图块也会阻挡
				else if (TileMap.warned && tile.getPriority()>0)
				{
					blockedBounds[0] = (short) (ty*16-1);
					blockedBounds[1] = (short) ((ty+1)*16);
					blockedBounds[2] = (short) (tx*16);
					blockedBounds[3] = (short) ((tx+1)*16);
					return false;
				}
			}
			i++;
		}
		return true;
	}
	
	public void handleInput() {
		// Nothing is read while the hero is dead, in move state 4 or 7, or while an NPC script
		// runs.
		if (player.hp<=0
				|| player.moveState == 7
				|| player.moveState == 4
				|| activeSprite != null) {
			return;
		}
		// While waiting for teach keys, teachKeysPressed must be at least as long as teachKeys.
		if (teachKeys != null && teachSiteActive != true)
		{
			int size = teachKeys.size();
			byte chosenCount = 0;
			// keyAllowed starts true when no key at all is held, so the wait does not swallow key
			// releases.
			boolean keyAllowed = GameScreen.allKeysReleased();
			for (int i = size - 1; i >= 0; i--)
			{
				if (GameScreen.isKeyDown( ((Integer) teachKeys.elementAt(i)).intValue() ))
				{
					keyAllowed = true;
					if (teachKeysPressed[i] != true)
					{
						teachKeysPressed[i] = true;
						if (needAllTeachKeys != true)
						{
							clearTeachKey();
						}
					}
					break;
				}
				// Counts earlier choices, scanning from the end, until a key is found down. When
				// every choice has been chosen and needAllTeachKeys is set, the wait ends.
				if (teachKeysPressed[i] == true) chosenCount++;
			}
			if (needAllTeachKeys == true && chosenCount == size) clearTeachKey();
			// With teachKeyFlag set, input passes only when a waited key or no key is held.
			if (teachKeyFlag == true && keyAllowed == false) return;
		}
		// In move state 3, set while a skill is cast, the shortcut and menu keys are ignored.
		if (player.moveState != 3)
		{
			// Each handled key returns at once, so only one shortcut or menu action happens per
			// tick.
			if (GameScreen.consumeKey(4)) {
				useSlotItem(0);
				return;
			}
			if (GameScreen.consumeKey(16)) {
				useSlotItem(1);
				return;
			}
			if (GameScreen.consumeKey(256)) {
				useSlotItem(2);
				return;
			}
			if (GameScreen.consumeKey(1024)) {
				useSlotItem(3);
				return;
			}
			if (GameScreen.consumeKey(262144)) {
				GameScreen.showMenuLayer();
				GameScreen.menuView.openGameMenu(true);
				stopHeroMovement();
				return;
			}
			if (GameScreen.consumeKey(2)) {
				GameScreen.showMenuLayer();
				GameScreen.menuView.openQuest(false);
				stopHeroMovement();
				return;
			}
			if (GameScreen.consumeKey(524288)) {
				stopHeroMovement();
				GameScreen.showMenuLayer();
				GameScreen.menuView.openSystem(false);
				return;
			}
		}
		// 攻击键优先，其次是方向键
		if (GameScreen.isKeyDown(131136)) {
			// An attack is ignored while attacking is disabled or a skill is being cast.
			if (!attackEnabled || player.moveState == 3) return;
			if (player.moveState == 2) {
				// A repeated attack at combo step 0 or 1 sets attackStep 100 and actionStep 2.
				// Otherwise attackStep is set to the frame count of the current sprite.
				if (player.comboIndex == 0 || player.comboIndex == 1) {
					player.attackStep = 100;
					player.actionStep = 2;
				} else {
					player.attackStep = (byte) player.sprite.getFrameCount();
				}
			} else {
				// A first attack starts the combo from step 0.
				player.attackStep = 0;
				player.comboIndex = 0;
			}
			player.setMoveState(2);
		} else if (GameScreen.isKeyDown(32800)) {
			// Directions use the facing codes of getFrontPoint: 0 up, 1 down, 2 left and 3 right.
			player.setDirection(2);
			refreshMove();
		} else if (GameScreen.isKeyDown(65664)) {
			player.setDirection(3);
			refreshMove();
		} else if (GameScreen.isKeyDown(8200)) {
			player.setDirection(0);
			refreshMove();
		} else if (GameScreen.isKeyDown(16896)) {
			player.setDirection(1);
			refreshMove();
		} else {
			// With no key held the stored key state is cleared and the hero stops.
			GameScreen.keyState = 0;
			stopHeroMovement();
		}
	}

	private void refreshMove() {
		// Touch checks run only while the hero is walking (move state 1); a pickup is tried on
		// every direction key.
		if (player.moveState == 1) { checkTouchTarget(); }
		pickUpNearbyItem(true);
	}

	private void clearTeachKey() {
		// Resumes the script setTeachKey parked, if there is one.
		if (teachKeyWaitScript != null) {
			teachKeyWaitScript.setRunning(true);
			teachKeyWaitScript = null;
		}
		teachKeys = null;
		teachSiteActive = false;
		// Clearing the teach key copies savedControlEnabled into the shared controlEnabled flag.
		controlEnabled = savedControlEnabled;
	}

    private boolean pickUpNearbyItem(boolean flag) {
        // Picks up at most one card per call: the newest in droppedItems whose bounds box meets a
        // 50x50 square centred on the hero's foot point. A hero at (100, 100) reaches from (75,
        // 75) to (125, 125).
        int size = messageLog.size();
        // Nothing is picked up while the last message still reports a full inventory
        if (size > 0 && ((String) messageLog.elementAt(size - 1)).equals("\u7269\u54c1\u680f\u5df2\u6ee1")) {
            return false;
        }
        for (int i = droppedItems.size() - 1; i >= 0; i--) {
            Card item = (Card) droppedItems.elementAt(i);
            if (GameUtil.intersects(player.pixelX - 25, player.pixelY - 25, 50, 50, item.pixelX - item.boundsWidth / 2, item.pixelY - item.boundsHeight, item.boundsWidth, item.boundsHeight)) {
                if (Card.addToBag(item, 1)) {
                    removeCard(item);
                    addMessage("\u83b7\u5f97:" + item.name);
                    return true;
                }
                // This message makes later calls return at the check above until drawMessage
                // removes it from the queue.
                addMessage("\u7269\u54c1\u680f\u5df2\u6ee1");
            }
        }
        return false;
    }

    public static void addMessage(String text) {
        messageLog.addElement(text);
    }

    public void checkTouchTarget() {
        // The point is half the hero's bounds ahead of the foot point; a trigger there wins over a
        // pending focus, and either one stops the hero.
        int[] pos = this.getFrontPoint(player);
        if (this.triggerAreaAt(pos[0], pos[1])) {
            stopHeroMovement();
        } else {
            if (this.handlePendingObject()) {
                stopHeroMovement();
            }
        }

    }

    public int[] getFrontPoint(Character actor) {
        // A facing outside 0 to 3 leaves the point at (0, 0). A hero at (100, 200) with 20x10
        // bounds facing left gives (90, 200).
        int[] pos = new int[2];
        switch (actor.facing) {
            case 0:
                pos[0] = actor.pixelX;
                pos[1] = actor.pixelY - actor.boundsHeight / 2;
                break;
            case 1:
                pos[0] = actor.pixelX;
                pos[1] = actor.pixelY + actor.boundsHeight / 2;
                break;
            case 2:
                pos[0] = actor.pixelX - actor.boundsWidth / 2;
                pos[1] = actor.pixelY;
                break;
            case 3:
                pos[0] = actor.pixelX + actor.boundsWidth / 2;
                pos[1] = actor.pixelY;
        }

        return pos;
    }

    private boolean handlePendingObject() {
        // focus is cleared on every path where it was set, so one bump is handled at most once.
        if (focus != null) {
            if (focus.actorType == 2) {
                Effect item = (Effect)focus;
                // An object of kind 2 uses up the touch without running anything. It still
                // reports it as handled.
                if (item.kind == 2) {
                    focus = null;
                    return true;
                }

                // An empty label or a script that does not load falls through to the end and
                // reports nothing handled.
                if (item.label != null && !item.label.equals("")) {
                    activeMenu = ResourceManager.loadScript(item.label);
                    if (activeMenu != null) {
                        resetMode();
                        activeObject = item;
                        activeMenu.execute("main");
                        focus = null;
                        return true;
                    }
                }
            } else if (focus.actorType == 1) {
                Character actor = (Character)focus;
                // The level is stored for getNpcId even when the NPC's "main" message is not
                // handled.
                loadedLevel = actor.level;
                if (actor.sendMessage("main")) {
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

    public void moveSprite(Actor sprite, int dx, int dy, boolean flag) {
        // Positions are in foot-point form; the x move is done first and the y probes use the new
        // x.
        short cx = sprite.pixelX;
        short cy = sprite.pixelY;
        short width = sprite.boundsWidth;
        short height = sprite.boundsHeight;
        short halfWidth = (short)(width / 2);
        short topY = (short)(cy - height);
        int moved = 0;
        int step = 0;
        // flipped acts as a moved-freely flag: it starts true and is cleared at the first blocked
        // probe, and moveToward reads it afterwards.
        sprite.flipped = true;
        int neg;
        // Steps of at least 4 pixels, stopping at the first blocked position
        if (dx != 0) {
            // A step is always the whole remaining distance, but at least 4 pixels: dx of 10 moves
            // in one step of 10, and dx of -3 tests and moves 4 pixels left.
            for(; moved < Math.abs(dx); moved += Math.abs(step)) {
                step = Math.max(Math.abs(dx) - moved, 4);
                neg = dx > 0 ? 0 : 1;
                int bound = neg != 0 ? 2 : 3;
                // Probe x on the leading edge after the step: the centre plus or minus the step
                // and half the width.
                int testX = cx + (neg != 0 ? -(step + halfWidth) : step + halfWidth);
                // A false result from isBoxFree means the box is blocked. The sprite is
                // snapped against the edge stored in blockedBounds and movement stops.
                if (!this.isBoxFree(cx - halfWidth + (neg != 0 ? -step : step), topY, width, height, sprite)) {
                    // Snaps against the blocker's near edge: moving right with half width 10 into
                    // a blocker whose left edge is 80 leaves x at 70.
                    cx = (short)(blockedBounds[bound ^ 1] + (neg != 0 ? halfWidth : -halfWidth));
                    sprite.flipped = false;
                    sprite.sideFacing = -1;
                    break;
                }

                // clear1 tracks the top edge and clear2 the centre line. sideFacing records which
                // one was still free, so a caller can tell what part of the sprite was blocked.
                boolean clear1 = true;
                boolean clear2 = true;
                short target = 0;
                if (!canMoveTo(testX, topY, sprite)) {
                    target = (short)(blockedBounds[bound ^ 1] + (neg != 0 ? halfWidth : -halfWidth));
                    sprite.flipped = false;
                    clear1 = false;
                }

                if (!canMoveTo(testX, cy, sprite)) {
                    target = (short)(blockedBounds[bound ^ 1] + (neg != 0 ? halfWidth : -halfWidth));
                    sprite.flipped = false;
                    clear2 = false;
                }

                // sideFacing 0 means the top was free and 1 means the centre was free. -1 means both
                // were blocked.
                if (!sprite.flipped) {
                    if (clear1) {
                        sprite.sideFacing = 0;
                    } else if (clear2) {
                        sprite.sideFacing = 1;
                    } else {
                        sprite.sideFacing = -1;
                    }

                    cx = target;
                    break;
                }

                if (sprite.flipped) {
                    cx = (short)(cx + (neg != 0 ? -step : step));
                }
            }
        }

        if (dy != 0) {
            for(moved = 0; moved < Math.abs(dy); moved += Math.abs(step)) {
                step = Math.max(Math.abs(dy) - moved, 4);
                neg = dy > 0 ? 0 : 1;
                int bound = neg != 0 ? 0 : 1;
                // Here y is the bottom of the sprite (topY = cy - height). The upward probe starts
                // step pixels above topY.
                if (!this.isBoxFree(cx - halfWidth, topY + (neg != 0 ? -step : step), width, height, sprite)) {
                    // Moving up puts the top on the blocker's bottom edge (the foot point goes
                    // height below it). Moving down puts the foot point on the blocker's top edge.
                    cy = (short)(blockedBounds[bound ^ 1] + (neg != 0 ? height : 0));
                    sprite.flipped = false;
                    sprite.sideFacing = -1;
                    break;
                }

                boolean clear1 = true;
                boolean clear2 = true;
                boolean clear3 = true;
                short target = 0;
                // Moving up, the probe points are on the new top edge. Moving down, they are on
                // the new bottom edge: at its left end, its centre and its right end.
                if (!canMoveTo(cx - halfWidth, cy + (neg != 0 ? -step - height : step), sprite)) {
                    target = (short)(blockedBounds[bound ^ 1] + (neg != 0 ? height : 0));
                    sprite.flipped = false;
                    clear1 = false;
                }

                if (!canMoveTo(cx, cy + (neg != 0 ? -step - height : step), sprite)) {
                    target = (short)(blockedBounds[bound ^ 1] + (neg != 0 ? height : 0));
                    sprite.flipped = false;
                    clear2 = false;
                }

                if (!canMoveTo(cx + halfWidth - 1, cy + (neg != 0 ? -step - height : step), sprite)) {
                    target = (short)(blockedBounds[bound ^ 1] + (neg != 0 ? height : 0));
                    sprite.flipped = false;
                    clear3 = false;
                }

                if (!sprite.flipped) {
                    // sideFacing 2 means the left end and the centre were free and 3 the right end
                    // and the centre. -1 means the centre or both ends were blocked.
                    if (clear1 && clear2) {
                        sprite.sideFacing = 2;
                    } else if (clear3 && clear2) {
                        sprite.sideFacing = 3;
                    } else {
                        sprite.sideFacing = -1;
                    }

                    cy = target;
                    break;
                }

                if (sprite.flipped) {
                    cy = (short)(cy + (neg != 0 ? -step : step));
                }
            }
        }

        // The position is written once, after both axes, so a block on y keeps the x result.
        sprite.setPixelPosition(cx, cy);
    }

    public boolean triggerAreaAt(int x, int y) {
        // A pending blocked flag takes priority over any trigger tile and reruns the active script
        // at scriptEntry.
        if (warpPending && activeScript != null) {
            warpPending = false;
            resetMode();
            activeScript.execute(scriptEntry);
            return true;
        } else {
            // Trigger tiles are ignored while combatEnabled is 0, so a running script cannot start
            // another through them.
            if (combatEnabled != 0) {
                int len = triggers.size();
                String scriptName = null;
                int offset = -1;

                // Triggers are stored as groups of four: script, tile x, tile y, entry
                for(int i = 0; i < len; i += 4) {
                    int left = (Integer)triggers.elementAt(i + 1) * 16;
                    int top = (Integer)triggers.elementAt(i + 2) * 16;
                    // The point is treated as a foot point with the hero's bounds. A trigger at
                    // tile (5, 3) covers (80, 48, 16, 16); a point of (90, 60) with 20x10 bounds
                    // gives the box (80, 50, 20, 10), which meets it.
                    if (GameUtil.intersects(x - player.boundsWidth / 2, y - player.boundsHeight, player.boundsWidth, player.boundsHeight, left, top, 16, 16)) {
                        offset = i;
                        scriptName = (String)triggers.elementAt(i);
                        break;
                    }
                }

                if (offset != -1) {
                    // The script is reloaded only when its path differs from activeScriptPath or
                    // none is loaded.
                    if (!activeScriptPath.equals(scriptName) || activeScript == null) {
                        // The previous script is released unless it is the shared touch script.
                        if (activeScript != null && !activeScriptPath.equals(touchScriptPath)) {
                            GameUtil.setCurrentPanel(activeScript, false);
                            activeScript = null;
                        }

                        activeScript = ResourceManager.loadScript(scriptName);
                        activeScriptPath = scriptName;
                    }

                    if (activeScript != null) {
                        resetMode();
                        // Runs the entry stored with the trigger: "main" for script tiles, the tag
                        // for touch tiles.
                        activeScript.execute((String)triggers.elementAt(offset + 3));
                    }

                    return true;
                }
            }

            return false;
        }
    }

    public void handleKeyInput() {
        // Nothing is read until loading has set loadState to 1.
        if (loadState == 1) {
            if (GameScreen.confirmShowing) {
                if (GameScreen.isKeyDown(262144)) {
                    // Confirm callback 0 belongs to toYESNO: the first key answers true and the
                    // second false, and either resumes the parked script before the dialog closes.
                    if (GameScreen.confirmCallbackId == 0 && blackScreenInput != null) {
                        blackScreenInput.setRunning(true);
                        blackScreenInput.pushBoolean(true);
                        blackScreenInput = null;
                    }

                    GameScreen.hideConfirm(true);
                } else if (GameScreen.isKeyDown(524288)) {
                    if (GameScreen.confirmCallbackId == 0 && blackScreenInput != null) {
                        blackScreenInput.setRunning(true);
                        blackScreenInput.pushBoolean(false);
                        blackScreenInput = null;
                    }

                    GameScreen.hideConfirm(true);
                }
            } else {
                // Only mode 1 passes input on, and then only while controlEnabled is set.
                switch (combatEnabled) {
                    case 1:
                        if (controlEnabled) {
                            this.handleInput();
                        }
                }
            }

        }
    }

    /**
     * Only enemies spawned by map objects (visible set) are handled. With map enemies off each one
     * is disabled; with them on, each disabled one is enabled and reset to its home once. The
     * sprite cache is then cleared and a refresh is requested.
     */
    private void resetEnemies() {
        // Walks backwards over the list.
        for(int i = enemies.size() - 1; i >= 0; --i) {
            Character enemy = (Character)enemies.elementAt(i);
            if (enemy != null && enemy.visible) {
                if (!enemiesEnabled) {
                    enemy.enabled = false;
                } else if (!enemy.enabled) {
                    enemy.enabled = true;
                    enemy.resetToHome();
                }
            }
        }

        sprites.removeAllElements();
        needsRefresh = true;
    }

    public boolean onObject(int objType, int dropIndex, int px, int py, String params, int extra) {
        // Always returns true. params is split on commas even for types that ignore it.
        String[] paramArr = GameUtil.split(params, ',');
        switch (objType) {
            case 2:
                int col = px / 16;
                int row = py / 16;
                Character enemy = new Character(this);
                boolean success = false;
                // With a table of two or more entries, entries are tried in index order until an
                // id of 0, and the first whose roll is at most its rate spawns. With rates {30,
                // 50}, a roll of 40 fails the first and spawns the second; if all fail, no enemy
                // is added.
                if (dropIds[dropIndex].length > 1) {
                    for(int i = 0; i < dropIds[dropIndex].length; ++i) {
                        if (dropIds[dropIndex][i] == 0) {
                            break;
                        }

                        if (GameUtil.nextRandom(100) <= dropRates[dropIndex][i]) {
                            enemy.loadEnemy(dropIds[dropIndex][i]);
                            success = true;
                            break;
                        }
                    }
                } else {
                    // Otherwise one of the comma-separated ids in params is chosen at random.
                    enemy.loadEnemy(Integer.parseInt(paramArr[GameUtil.nextRandom(paramArr.length)]));
                    success = true;
                }

                if (success) {
                    // Home is the bottom centre of the tile holding the object's pixel point.
                    enemy.homeX = (short)(col * 16 + 8);
                    enemy.homeY = (short)(row * 16 + 16);
                    enemy.setPixelPosition(enemy.homeX, enemy.homeY);
                    enemy.facing = 1;
                    enemy.setIdleAction(true);
                    // enabled mirrors enemiesEnabled at spawn time. resetEnemies relies on the same
                    // flag.
                    enemy.enabled = enemiesEnabled;
                    enemy.visible = true;
                    addEnemy(enemy);
                }
                break;
            case 3:
            case 5:
            default:
                break;
            case 4:
                // dropIndex becomes the arrow's layer and action, at the raw pixel point.
                this.addArrow(dropIndex, py, px);
                break;
            case 6:
            case 7:
                Actor decoration = new Actor(this);
                decoration.setPixelPosition(px, py);
                // A single parameter is used for both sprite and image under "/map/"; two give the
                // sprite and image paths as written.
                if (paramArr.length == 1) {
                    decoration.sprite = ResourceManager.loadSprite("/map/" + paramArr[0], "/map/" + paramArr[0]);
                } else {
                    decoration.sprite = ResourceManager.loadSprite(paramArr[0], paramArr[1]);
                }

                decoration.sprite.setAction(dropIndex);
                if (objType == 7) {
                    // Type 7 starts each decoration at a random frame.
                    decoration.sprite.setStartFrame((byte)GameUtil.nextRandom(decoration.sprite.getFrameCount()));
                }

                addStaticObject(decoration);
                break;
            case 8:
            case 9:
            case 10:
                Effect obj = new Effect(this, 0);
                obj.setPixelPosition(px, py);
                if (paramArr.length == 1) {
                    obj.sprite = ResourceManager.loadSprite("/map/" + paramArr[0], "/map/" + paramArr[0]);
                } else {
                    obj.sprite = ResourceManager.loadSprite(paramArr[0], paramArr[1]);
                }

                // Type 9 gets speed 1. Type 10 becomes kind 10 and takes its bounds from the
                // sprite's collision box; types 8 and 9 become kind 7.
                if (objType == 9) {
                    obj.setSpeed(1);
                }

                obj.sprite.setAction(dropIndex);
                if (objType == 10) {
                    obj.kind = 10;
                    short[] bounds = obj.sprite.getCollisionBox();
                    if (bounds != null) {
                        obj.boundsWidth = bounds[2];
                        obj.boundsHeight = bounds[3];
                    }
                } else {
                    obj.kind = 7;
                }

                obj.visible = true;
                addEffect(obj);
        }

        return true;
    }

    public void runScript(Menu args, String command) {
        // Handlers are tried in a fixed order, and the substring tests come only after the
        // exact-name handlers fail. "setViewToNpc" is therefore handled by handleViewOp before the
        // "Npc" test, and any command left over falls to handleBossOp.
        if (!this.handleViewOp(args, command) && !this.handlePlayerCommand(args, command) && !this.handleMissionCommand(args, command) && !this.handleLabelCommand(args, command)) {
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

    private boolean handlePlayerCommand(Menu args, String command) {
        // Returns true when the command is one of its own, so runScript stops trying other
        // handlers.
        if (command.equals("setTeachKey")) {
            teachKeyFlag = args.readBoolean();
            this.needAllTeachKeys = args.readBoolean();
            String msg = args.readString();
            // Clearing the teach site lets handleInput's teach-key check run.
            teachSiteActive = false;
            // The previous control flag is kept in savedControlEnabled before control is forced on.
            this.savedControlEnabled = controlEnabled;
            controlEnabled = true;
            setMode(1);
            // The camera follows the player, and no script is parked on it.
            this.setTargetAndAction(player, null, false);
            this.drawText(msg);
            if (teachKeyFlag) {
                // When the teach key is set, the script is held (not done) until the teach key is
                // cleared.
                teachKeyWaitScript = args;
                args.setRunning(false);
            } else {
                teachKeyWaitScript = null;
            }
        } else if (command.equals("clearTeachKey")) {
            this.clearTeachKey();
        } else if (command.equals("addTeachSite")) {
            // Row is read before column, as with most positioned commands here.
            teachSiteY = (short)args.readInt();
            teachSiteX = (short)args.readInt();
            String msg = args.readString();
            teachSiteActive = true;
            this.drawText(msg);
        } else if (command.equals("isEnemyRun")) {
            enemyCanRun = args.readBoolean();
        } else if (command.equals("isEnemyAI")) {
            setEnemyAi(args.readBoolean());
        } else if (command.equals("getIsFly")) {
            args.pushBoolean(player.flying);
        } else if (command.equals("isCanFly")) {
            canFly = args.readBoolean();
            MainScreen.saveNotes();
        } else if (command.equals("getIsCanFly")) {
            args.pushBoolean(canFly);
        } else if (command.equals("tempCanFly")) {
            tempCanFly = args.readBoolean();
        } else if (command.equals("mapCanFly")) {
            mapCanFly = args.readBoolean();
        } else if (command.equals("canKeyNum1")) {
            autoSave = args.readBoolean();
        } else if (command.equals("setKillNum")) {
            killCount += args.readInt();
            MainScreen.saveNotes();
        } else if (command.equals("tempCanKill")) {
            cheatMode = args.readBoolean();
        } else if (command.equals("canKeyKill")) {
            canKeyKill = args.readBoolean();
        } else if (command.equals("clearSkillSpx")) {
            // Unloads the resource of every skill sprite path.
            for(int i = 0; i < SkillEffect.skillPaths.length; ++i) {
                ResourceManager.unload(ResourceManager.resolveId(SkillEffect.skillPaths[i]));
            }
        } else if (command.equals("isDemo")) {
            autoHeal = args.readBoolean();
        } else if (command.equals("setIsSave")) {
            MainScreen.canSave = args.readBoolean();
        } else if (command.equals("getIsSave")) {
            args.pushBoolean(MainScreen.canSave);
        } else if (command.equals("setControl")) {
            // Turning control off also idles the hero. Turning it on restores combat mode and
            // makes the camera follow the player, without parking the script.
            if (!args.readBoolean()) {
                controlEnabled = false;
                player.setIdleAction(false);
            } else {
                controlEnabled = true;
                setMode(1);
                this.setTargetAndAction(player, args, false);
            }
        } else if (command.equals("searchWay")) {
            // y is read before x.
            int y = args.readInt();
            int x = args.readInt();
            player.moveTo(40, x, y, args);
        } else if (command.equals("setCanAttack")) {
            attackEnabled = args.readBoolean();
        } else if (command.equals("setMultiple")) {
            Character.dropMult = (byte)args.readInt();
        } else if (command.equals("addAttribute")) {
            player.attributePoints += (short)args.readInt();
        } else if (command.equals("addSkillDot")) {
            player.skillPoints += (short)args.readInt();
        } else if (command.equals("setSkillLevel")) {
            int level = args.readInt();
            int id = args.readInt();

            for(int i = 0; i < MainScreen.skillTable.length; ++i) {
                if (MainScreen.skillTable[i] != null && MainScreen.skillTable[i].typeId == id) {
                    MainScreen.skillTable[i].level = (byte)level;
                    break;
                }
            }
        } else if (command.equals("playSkill")) {
            int id = args.readInt();
            player.setMoveState(3);
            activeSkill = new SkillEffect(this, player);
            activeSkill.loadSkill(id);
            player.phase = activeSkill.phase;
        } else if (command.equals("addExp")) {
            player.addExp(args.readInt());
        } else if (command.equals("upgrade")) {
            int levels = args.readInt();

            // Levels are added one at a time, then levelUpRequested is set once.
            for(int i = 0; i < levels; ++i) {
                player.levelUp();
            }

            player.levelUpRequested = true;
        } else if (command.equals("revertHp")) {
            int pct = args.readInt();
            // A percent of the maximum: maxHp 250 at 40 adds 100.
            player.addHp(player.maxHp * pct / 100);
        } else if (command.equals("revertMp")) {
            int pct = args.readInt();
            player.addMp(player.maxMp * pct / 100);
        } else if (command.equals("hpIsFull")) {
            args.pushBoolean(player.hp == player.maxHp);
        } else if (command.equals("mpIsFull")) {
            args.pushBoolean(player.mp == player.maxMp);
        } else if (command.equals("setInvincibility")) {
            // Writes the player's cooldown field.
            player.cooldown = (short)args.readInt();
        } else if (command.equals("addAllAttribute")) {
            int amount = args.readInt();
            player.addStrength(amount);
            player.addWisdom(amount);
            player.addAgility(amount);
        } else if (command.equals("addForce")) {
            int amount = args.readInt();
            player.addWisdom(amount);
        } else if (command.equals("addStamina")) {
            int amount = args.readInt();
            player.addStrength(amount);
        } else if (command.equals("clearFightCount")) {
            fightCount = -1;
        } else if (command.equals("drawNoMap")) {
            noMapHideNpcs = args.readBoolean();
            noMapMode = args.readBoolean();
        } else if (command.equals("getObjMapX")) {
            // The id sign chooses the list: 0 is the player, a positive id is an NPC layer and a
            // negative id is an enemyId. When nothing matches, no value is pushed.
            int id = args.readInt();
            Object target = null;
            if (id == 0) {
                target = player;
            } else if (id > 0) {
                target = findById(id, npcs);
            } else {
                target = this.findEnemy(-id);
            }

            if (target != null) {
                args.pushInt(((Actor)target).getTileX());
            }
        } else if (command.equals("getObjMapY")) {
            int id = args.readInt();
            Object target = null;
            if (id == 0) {
                target = player;
            } else if (id > 0) {
                target = findById(id, npcs);
            } else {
                target = this.findEnemy(-id);
            }

            if (target != null) {
                args.pushInt(((Actor)target).getTileY());
            }
        } else if (command.equals("getObjX")) {
            int id = args.readInt();
            Object target = null;
            if (id == 0) {
                target = player;
            } else if (id > 0) {
                target = findById(id, npcs);
            } else {
                target = this.findEnemy(-id);
            }

            if (target != null) {
                args.pushInt(((Actor)target).pixelX);
            }
        } else if (command.equals("getObjY")) {
            int id = args.readInt();
            Object target = null;
            if (id == 0) {
                target = player;
            } else if (id > 0) {
                target = findById(id, npcs);
            } else {
                target = this.findEnemy(-id);
            }

            if (target != null) {
                args.pushInt(((Actor)target).pixelY);
            }
        } else if (command.equals("revivalTime")) {
            Character.waitLimit = (short)args.readInt();
        } else if (command.equals("useProp")) {
            Card.usable = args.readBoolean();
        } else {
            if (!command.equals("toYESNO")) {
                return false;
            }

            // The dialog's answer comes back through handleKeyInput, which pushes it onto this
            // paused script.
            GameScreen.showConfirm(args.readString(), 0);
            blackScreenInput = args;
            blackScreenInput.setRunning(false);
        }

        return true;
    }

    /**
     * Only disabling does extra work. It stops the walking enemies in state 0, except
     * those of kind 5. Enabling just sets the flag.
     */
    public static void setEnemyAi(boolean enable) {
        enemyAi = enable;
        if (!enemyAi) {
            int len = enemies.size();

            for(int i = 0; i < len; ++i) {
                Character actor = (Character)enemies.elementAt(i);
                if (actor != null && actor.state == 0 && actor.kind != 5) {
                    actor.setIdleAction(false);
                }
            }
        }

    }

	private boolean handleBuildingOp(Menu menu,String command){
		if(command.equals("addBox")){
			int tileY=menu.readInt();
			int tileX=menu.readInt();
			String name=menu.readString();
			// Java evaluates arguments left to right, so the first of the two remaining ints is
			// the kind and the second the index. The box sits at the tile's foot point, and since
			// depth equals y it gets no draw depth.
			addMapObject(menu.readInt(), menu.readInt(), Effect.boxPaths[0], Effect.boxStyles[0], name, tileX*16+8, (tileY+1)*16,0,(tileY+1)*16);
		}else if(command.equals("openBox")){
			int boxState=menu.readInt();
			int boxId=menu.readInt();
			// The state is stored in boxLabels under the box id. 1 plays the open action and 2
			// removes the box, both on activeObject.
			setBoxLabel(boxId,boxState);
			
			if(boxState==1){
				activeObject.playAction(1);
			}else if(boxState==2){
				removeEffect(activeObject);
			}
		}else if(command.equals("getBoxId")){
			menu.pushInt(activeObject.layer);
		}else if(command.equals("addBldg")){
			int depth=menu.readInt();
			int action=menu.readInt();
			int y=menu.readInt();
			int x=menu.readInt();
			String label=menu.readString();
			String imagePath=menu.readString();
			String spritePath=menu.readString();
			int id=menu.readInt();
			// The last two ints are read as kind, then id, by the same left-to-right evaluation.
			addMapObject(menu.readInt(), id, spritePath, imagePath, label, x, y,action,depth);
		}else if(command.equals("dropProp")){
			int id=menu.readInt();
			int type=menu.readInt();
			Effect box=(Effect) findById(menu.readInt(),areaObjects);
			if (box != null) {

				// The box is looked up by its layer among the area objects.
				dropItem(type,id,box);

			} else {
				GameScreen.logText("openBox :" + id+ "没有找到");
			}
		}else if(command.equals("addBoxProp")){
			int count=menu.readInt();
			int type=menu.readInt();
			int id;
			// Each entry's chance and id are read every time, whether the roll succeeds or not.
			for (int entry=0;entry<count ;entry++){
				// A roll below the chance drops the entry.
				int roll= GameUtil.nextRandom(100);
				int chance=menu.readInt();
				id=menu.readInt();
				if(roll<chance){
					if(type==6){
						// split into drops of at most 100 each
						int dropCount=id/100+1;
						// Type 6 amounts are split: 250 gives two drops of 100 and one of 50,
						// while 200 gives two of 100 and skips the empty remainder.
						for(int i=0;i<dropCount;i++){
							if(i==dropCount-1){
								if(id%100!=0){
									dropItem(type,id%100,activeObject);
								}
							}else{
								dropItem(type,100,activeObject);
							}
						}
					}else{
						dropItem(type,id,activeObject);
					}
				}
			}
		}else if(command.equals("setBldgAlive")){
			boolean alive=menu.readBoolean();
			int id=menu.readInt();
			Effect building=(Effect) findById(id,areaObjects);
			if(building!=null){
				building.enabled=alive;
			}
		}else if(command.equals("addFireArea")){
			int depth=menu.readInt();
			int action=menu.readInt();
			int maxy=menu.readInt();
			int maxx=menu.readInt();
			int miny=menu.readInt();
			int minx=menu.readInt();
			String imagePath=menu.readString();
			String spritePath=menu.readString();
			
			int id=menu.readInt();
			// The rectangle is inclusive: columns 2 to 4 give a width of 3. Each tile gets a
			// kind-3 object at its foot point.
			int w=maxx+1-minx;
			int h=maxy+1-miny;
			for(int y=0;y<h;y++){
				for(int x=0;x<w;x++){
					int px = (minx+x) * 16+8;
					int py = (miny+y+1) * 16;
					int tileDepth=depth;
					// With depth -1 each tile uses its own foot y, which equals its y, so no draw
					// depth is set.
					if (depth == -1)
						tileDepth = py;
					addMapObject(3, id, spritePath, imagePath, "", px, py,action,tileDepth);
				}
			}
		}else if(command.equals("addTempCartoon")){
			int depth=menu.readInt();
			int cartoonFrame=menu.readInt();
			int y=menu.readInt();
			int x=menu.readInt();
			int action=menu.readInt();
			String imagePath=menu.readString();
			String spritePath=menu.readString();
			// Kind 6 keeps cartoonFrame in frameIndex. updateEffects counts it down while the
			// animation plays and removes the object when it reaches 0.
			addMapObject(6, cartoonFrame, spritePath, imagePath, "", x, y,action,depth);
		}else if(command.equals("setBldgTarget")){
			boolean async=menu.readBoolean();
			int dir=menu.readInt();
			int oy=menu.readInt();
			int ox=menu.readInt();
			Effect building=(Effect) findById(menu.readInt(),areaObjects);
			if(building!=null){
				// Kind 5 makes updateEffects move it toward the target, up to idleAction pixels on
				// x and restAction on y per tick.
				building.kind=5;
				building.targetX=(short) ox;
				building.targetY=(short) oy;
				building.targetDir=building.lastDir=(byte) dir;
				// A synchronous move pauses the calling script and parks it in buildingWaitScript until
				// the building arrives. Async clears any parked script.
				if(!async){
					menu.setRunning(false);
					buildingWaitScript=menu;
				}else{
					buildingWaitScript=null;
				}
			}
		}else if(command.equals("setBldgAction")){
			int dir=menu.readInt();
			int action=menu.readInt();
			int id=menu.readInt();
			// Unlike findById, this applies to every object with that layer.
			for(int i=areaObjects.size()-1;i>=0;i--){
				Effect building=(Effect) areaObjects.elementAt(i);
				if(building.layer==id){
					building.playAction(action);
					building.facing=(byte) dir;
				}
			}
		}else if(command.equals("setBldgCollision")){
			int id=menu.readInt();
			Effect building=(Effect) findById(id,areaObjects);
			if(building!=null){
				// The sprite must have a collision box here; its width and height become the
				// bounds.
				short[] box= building.sprite.getCollisionBox();
				building.boundsWidth=box[2];
				building.boundsHeight=box[3];
			}
		}else if(command.equals("removeBldg")){
			int id=menu.readInt();
			// Removes every object with that layer; walking backwards keeps the remaining indices
			// valid.
			for(int i=areaObjects.size()-1;i>=0;i--){
				Effect building=(Effect) areaObjects.elementAt(i);
				if(building.layer==id){
					removeEffect(building);

				}
			}
		}else{
			return false;
		}
		return true;
	}
	private boolean handleBossOp(Menu menu,String command){
		if(command.equals("setBossState")){
			int actionState = menu.readInt();
			int bossState = menu.readInt();
			// The boss is looked up by layer; the first int read is the move state and the second
			// the state.
			Character boss = (Character) findById(menu.readInt(), enemies);
			if (boss != null) {
				boss.state = (byte)bossState;
				boss.moveState = (byte) actionState;
			}
		}else if(command.equals("setBossAiLevel")){
			bossAiLevel=(byte)menu.readInt();
			// Clearing hpBarTarget hides the enemy hp bar.
			hpBarTarget=null;
		}else if(command.equals("setRunBoss")){
			aiRunning=menu.readBoolean();
		}else if(command.equals("addBossBox")){
			int y=menu.readInt();
			int x=menu.readInt();
			String style=menu.readString();
			String path=menu.readString();
			int id=menu.readInt();
			Effect boss=new Effect(this,id);
			boss.setPixelPosition(x,y);
			boss.kind=4;
			boss.sprite=ResourceManager.loadSprite(path, style);
			
			// The sprite must have a collision box, because its size becomes the bounds.
			short[] bounds= boss.sprite.getCollisionBox();
			boss.boundsWidth=bounds[2];
			boss.boundsHeight=bounds[3];
			boss.facing=1;
			addEffect(boss);
		}else{
			return false;
		}
		return true;
	}
	
	private boolean handleScriptOp(Menu menu,String command){
		if(command.equals("addScriptTile")){
			int tileY=menu.readInt();
			int tileX=menu.readInt();
			// The script path becomes the trigger's name, with entry "main".
			addTrigger(menu.readString(),tileX,tileY,"main");
		}else if(command.equals("addMoreScript")){
			int maxY=menu.readInt();
			int maxX=menu.readInt();
			int minY=menu.readInt();
			int minX=menu.readInt();
			String path=menu.readString();
			// Both ends are inclusive. Only border tiles get triggers: a 5x4 rectangle gives 2*5 +
			// 2*2 = 14. A rectangle one tile wide or tall is all border.
			int w=maxX+1-minX;
			int h=maxY+1-minY;
			// only the border tiles of the rectangle get the script
			for(int row=0;row<h;row++){
				for(int column=0;column<w;column++){
					if(row==0||row==h-1||column==0||column==w-1)
						addTrigger(path,minX+column,minY+row,"main");
				}
			}
		}else if(command.equals("delectScriptTile")){
			String path=menu.readString();
			// An empty path removes the calling script's own triggers.
			if(path.equals(""))
				removeTriggerByName(menu.scriptName);
			else
				removeTriggerByName(path);
		}else if(command.equals("addTouchScript")){
			int maxY=menu.readInt();
			int maxX=menu.readInt();
			int minY=menu.readInt();
			int minX=menu.readInt();
			String scriptTag=menu.readString();
			int w=maxX+1-minX;
			int h=maxY+1-minY;
			for(int row=0;row<h;row++){
				for(int column=0;column<w;column++){
					if(row==0||row==h-1||column==0||column==w-1)
						addTrigger(touchScriptPath,minX+column,minY+row,scriptTag);
				}
			}
		}else if(command.equals("delectTouchScript")){
			String scriptTag=menu.readString();
			removeTriggerByTag(scriptTag);
		}else if(command.equals("setTouchScript")){
			touchScriptPath=menu.readString();
		}else{
			return false;
		}
		return true;
	}
	
	private boolean handleViewOp(Menu menu,String command){
		if(command.equals("addArrow")){
			int dir = menu.readInt();
			int mapY = menu.readInt();
			int mapX = menu.readInt();
			// Tile coordinates are turned into the tile's foot point; addArrowXY takes pixels as
			// given.
			addArrow(dir, (mapY+1)*16, mapX*16+8);
		}else if(command.equals("addArrowXY")){
			int dir = menu.readInt();
			int mapY = menu.readInt();
			int mapX = menu.readInt();
			addArrow(dir, mapY, mapX);
		}else if(command.equals("removeArrow")){
			int mapY = menu.readInt();
			int mapX = menu.readInt();
			// A true flag means pixel coordinates. Only the newest arrow at exactly that point is
			// removed.
			if(!menu.readBoolean()){
				mapX=mapX*16+8;
				mapY=(mapY+1)*16;
			}
			for(int i=arrowList.size()-1;i>=0;--i){
				Actor arrow=(Actor)arrowList.elementAt(i);
				if(arrow.pixelX==mapX&&arrow.pixelY==mapY){
					arrowList.removeElementAt(i);
					break;
				}
			}
		}else if(command.equals("toMapCue")){
			addMessage(menu.readString());
		}else if(command.equals("showMapName")){
			setLocationName(menu.readString());
		}else if(command.equals("setMapView")){
			// When async is true, the camera eases there and the script waits for it to arrive.
			// When false, the view jumps now, clamped to the whole map rather than to the bounds,
			// and the script keeps running.
			boolean async=menu.readBoolean();
			int y = menu.readInt();
			int x = menu.readInt();
			cameraColumn=(short)x;
			cameraRow=(short)y;
			if(!async){
				int vx=16*cameraColumn+8-GameScreen.screenWidth/2;
				int vy=16*cameraRow+8-GameScreen.screenHeight/2;
				vx=Math.max(vx,0);
				vy=Math.max(vy,0);
				// The upper limit is applied last, so on a map smaller than the screen the result
				// can be negative.
				vx=Math.min(vx,camera.getColumns()*16-GameScreen.screenWidth);
				vy=Math.min(vy,camera.getRows()*16-GameScreen.screenHeight);
				camera.setViewPosition(vx, vy);
			}
			setCameraMode(1);
			setPendingAction(menu,async);
		}else if(command.equals("setViewToEnemy")){
			boolean async=menu.readBoolean();
			int id=menu.readInt();
			Actor enemy=findById(id,enemies); 
			if(enemy==null){
				GameScreen.logText("setViewToNpc id 错误："+id);
			}else{
				setTargetAndAction(enemy,menu,async);
			}
		}else if(command.equals("setViewToNpc")){
			boolean keepPlayer=menu.readBoolean();
			boolean async=menu.readBoolean();
			int id=menu.readInt();
			Actor npc=findById(id,npcs);
			if(npc==null){
				GameScreen.logText("setViewToNpc id 错误："+id);
			}else{
				setTargetAndAction(npc,menu,async);
				// Unless keepPlayer is set, focusOn jumps the view to the NPC at once.
				if(!keepPlayer){
					focusOn(npc); 
				}
			}
		}else if(command.equals("setViewToPlayer")){
			// The boolean decides, as above, whether the script waits for the camera.
			setTargetAndAction(player,menu,menu.readBoolean());
		}else if(command.equals("setCameraSpeed")){
			cameraSpeed=(byte) menu.readInt();
		}else if(command.equals("loadMap")){
			// enterMap pauses this script until the new map has loaded.
			enterMap(menu.readString(),menu); 
		}else if(command.equals("clearMemory")){
			GameUtil.setCurrentPanel(menu);
			exitGame();
		}else if(command.equals("saveRMS")){
			int slot = menu.readInt();
			saveToSlot(slot);
		}else if(command.equals("loadRMS")){
			int slot = menu.readInt();
			GameUtil.setCurrentPanel(menu);
			loadFromSlot(slot);
		}else if(command.equals("isHaveRMS")){
			int slot = menu.readInt();
			boolean exists=false;
			// The record name is "record10" followed by the slot, so slot 1 uses "record101".
			exists=(new Frame()).hasRecord("record10"+slot, 1);
			menu.pushBoolean(exists);
		}else if(command.equals("setBlackScreen")){
			// Start is the pixels per frame and end the bar height. The pause check compares them
			// before end is scaled to the screen: 50 on a 240-pixel screen becomes 240*50/320 =
			// 37.
			blackScreenStart = (short)menu.readInt();
			blackScreenEnd = (short)menu.readInt();
			if(blackScreenEnd!=blackScreenStart){
				blackScreenInput = menu;
				menu.setRunning(false);
			}
			blackScreenEnd = (short) (GameScreen.screenHeight*blackScreenEnd/320);
			blackScreenFade = menu.readBoolean();
			if(blackScreenFade){
				blackScreenTimer = 0;
			}
			blackScreenOn = true;
		}else if(command.equals("closeBlackScreen")){
			blackScreenOn = false;
		}else if(command.equals("playFlash")){
			int count = menu.readInt();
			String colorText=menu.readString();
			// The colour text is read as hexadecimal.
			int color=Integer.parseInt(colorText,16);
			startFlash(count,color);
			
		}else if(command.equals("tremorScreen")){
			int timer=menu.readInt();
			// The second int read is the shake type; the intensity is fixed at 2.
			setShake(menu.readInt(),2,timer);
		}else if(command.equals("mapToning")){
			mapToneValue=(byte)menu.readInt();
		}else if(command.equals("setCamera")){
			// Bounds are read in tiles, bottom first and left last, and stored in pixels.
			this.boundBottom=(short)(menu.readInt()*16);
			this.boundRight=(short)(menu.readInt()*16);
			this.boundTop=(short)(menu.readInt()*16);
			this.boundLeft=(short)(menu.readInt()*16);
		}else if(command.equals("setCanMove")){
			int bottom=menu.readInt()*16;
			int right=menu.readInt()*16;
			int top=menu.readInt()*16;
			int left=menu.readInt()*16;
			setClipBounds(left,top,right,bottom);
		}else if(command.equals("addGoods")){
			// The card goes into staticObjects, not droppedItems, so pickUpNearbyItem never takes
			// it.
			int y=(menu.readInt()+1)*16;
			int x=menu.readInt()*16+8;
			int id=menu.readInt();
			int type = menu.readInt();
			Card card = Card.create(type,id);
			card.setPixelPosition(x,y);
			card.targetX=(short)x;
			card.targetY=(short)y;
			addStaticObject(card);
		}else if(command.equals("setNowCamera")){
			// Limits the camera to the current view.
			this.boundBottom=(short) (camera.getViewY()+GameScreen.screenHeight);
			this.boundRight=(short) (camera.getViewX()+GameScreen.screenWidth);
			this.boundTop=(short) (camera.getViewY());
			this.boundLeft=(short) (camera.getViewX());
		}else if(command.equals("setOldCamera")){
			// Resets the limits to the whole map.
			this.boundBottom=camera.pixelHeight;
			this.boundRight=camera.pixelWidth;
			this.boundTop=0;
			this.boundLeft=0;
		}else{
			return false;
		}
		return true;
	}
	
	private boolean handlePlayerOp(Menu menu,String command){
		if(command.equals("initPlayer")){
			player.loadActorData();
		}else if(command.equals("drawPlayerState")){

			hudVisible=menu.readBoolean();

		}else if(command.equals("setPlayerTo")){
			boolean async=menu.readBoolean();
			int dir = menu.readInt();
			int mapY = menu.readInt();
			int mapX = menu.readInt();
			// A negative direction keeps the current facing. With async false the view jumps to
			// the player.
			placeHeroAtTile(mapX,mapY);
			if(dir>=0){
				player.facing=(byte)dir;
				player.setIdleAction(true);
			}
			if(!async)
				focusOn((Actor) player);
		}else if(command.equals("getPlayerMapX")){
			menu.pushInt(player.getTileX());
		}else if(command.equals("getPlayerMapY")){
			menu.pushInt(player.getTileY());
		}else if(command.equals("getPlayerX")){
			menu.pushInt(player.pixelX);
		}else if(command.equals("getPlayerY")){
			menu.pushInt(player.pixelY);
		}else if(command.equals("setPlayerAction")){
			player.playAction(menu.readInt());
			player.setMoveState(0);
		}else if(command.equals("setPlayerAlive")){
			player.enabled = menu.readBoolean();
		}else if(command.equals("setPlayerRoute")){
			int actionDelay=menu.readInt();
			boolean autoResume=menu.readBoolean();
			String route=menu.readString();
			// The control flag is handed to savedControlEnabled and cleared before a scripted route starts.
			savedControlEnabled=controlEnabled;
			controlEnabled=false;
			// The boolean passed last is true for the ordinary route and false for the "Athwart"
			// variant.
			player.startRoute(menu, route, actionDelay, autoResume,true);
		}else if(command.equals("setPlayerNoDirRoute")){
			boolean autoResume=menu.readBoolean();
			String route=menu.readString();
			savedControlEnabled=controlEnabled;
			controlEnabled=false;
			player.startRoute(menu, route, -1, autoResume,true);
			player.routeLoop = false;
		}else if(command.equals("setPlayerAthwartR")){
			int actionDelay=menu.readInt();
			boolean autoResume=menu.readBoolean();
			String wayPoints=menu.readString();
			savedControlEnabled=controlEnabled;
			controlEnabled=false;
			player.startRoute(menu, wayPoints, actionDelay, autoResume,false);
		}else if(command.equals("setPlayerLook")){
			int loops=menu.readInt();
			int lookId=menu.readInt();
			// Unit 0 in setNpcLook is the player.
			setNpcLook(0,lookId,loops);
		}else if(command.equals("closePlayerLook")){
			if(player!=null){
				player.setEffect(null,0,-1);
			}
		}else if(command.equals("setPlayerSpeed")){
			int verticalSpeed=menu.readInt();
			int horizontal=menu.readInt();
			// The vertical speed is read first but passed second.
			player.setSpeed(horizontal,verticalSpeed);
		}else if(command.equals("addPlayerSkill")){
			activeSkill=new SkillEffect(this, player);
			activeSkill.loadSkill(13);
			player.setMoveState(3);
			// The player takes the skill's phase and a cooldown of 20 ticks.
			player.phase=activeSkill.phase;
			// Skill 13 is fixed for this command.
			player.cooldown=20;
		}else if(command.equals("getPlayerHp")){
			// Arms the player hp trigger with a percent; fightCount is raised first so the trigger
			// runs the next "fight" entry.
			pendingMenuName = menu.scriptName;
			fightCount++;
			
			healthTrigger=(short) menu.readInt();
		}else if(command.equals("setPlayerDir")){
			player.facing=(byte) menu.readInt();
			player.setIdleAction(true);
		}else if(command.equals("getPlayerDir")){
			menu.pushInt(player.facing);
		}else if(command.equals("setPlayerInv")){
			player.invincible=menu.readBoolean();
		}else if(command.equals("getPlayerLevel")){
			menu.pushInt(player.level);
		}else if(command.equals("setPlayerLevel")){
			player.levelUpTo(menu.readInt());
		}else if(command.equals("isPlayerTouch")){
			menu.pushBoolean(aiEnabled);
		}else if(command.equals("addPlayerHp")){
			player.addHp(menu.readInt());
		}else if(command.equals("addPlayerMp")){
			player.addMp(menu.readInt());
		}else{
			return false;
		}
		return true;
	}

    private boolean handleEnemyCommand(Menu menu, String command) {
        if (command.equals("addEnemy")) {
            if (debugMode) {
                return true;
            }
            boolean pixelMode = menu.readBoolean();
            int dir = menu.readInt();
            int tileY = menu.readInt();
            int tileX = menu.readInt();
            int id = menu.readInt();
            // The int read inside the call is the enemy type; id becomes the enemyId.
            addEnemy(menu.readInt(), id, tileX, tileY, dir, pixelMode);
        } else if (command.equals("setEnemyID")) {
            int table = menu.readInt();
            int count = menu.readInt();
            // table must be 0 or 1. Pairs are read from the last index down, rate before id: with
            // count 2 the reads are rate[1], id[1], rate[0], id[0].
            dropRates[table] = new short[count];
            dropIds[table] = new short[count];
            for (int idx = dropIds[table].length - 1; idx >= 0; idx--) {
                dropRates[table][idx] = (short) menu.readInt();
                dropIds[table][idx] = (short) menu.readInt();
            }
        } else if (command.equals("addMoreEnemy")) {
            if (debugMode) {
                return true;
            }
            boolean pixelMode = menu.readBoolean();
            int id = menu.readInt();
            int type = menu.readInt();
            int count = menu.readInt();
            // Type, id and pixel mode are read once and shared by every enemy in the batch; each
            // loop pass reads just two further ints and then a third inside the call, so the
            // script must supply exactly count triples.
            for (int idx = 0; idx < count; idx++) {
                int dir = menu.readInt();
                int tileY = menu.readInt();
                // The int read inside the call is the column.
                addEnemy(type, id, menu.readInt(), tileY, dir, pixelMode);
            }
        } else if (command.equals("removeEnemy")) {
            int layer = menu.readInt();
            int size = enemies.size();
            // The scan runs backwards because removeEnemy may shrink enemies while the loop is
            // still going.
            for (int idx = size - 1; idx >= 0; idx--) {
                Actor enemy = (Actor) enemies.elementAt(idx);
                if (enemy.layer == layer) {
                    // Every enemy on that layer is removed.
                    removeEnemy(enemy);
                }
            }
        } else if (command.equals("setEnemyAction")) {
            int action = menu.readInt();
            int id = menu.readInt();
            Character actor = (Character) findById(id, enemies);
            if (actor == null) {
                GameScreen.logText("setEnemyAction wrong:" + id);
            } else {
                actor.playAction(action);
                actor.setMoveState(0);
            }
        } else if (command.equals("setEnemyRoute")) {
            int direction = menu.readInt();
            boolean hasCallback = menu.readBoolean();
            String route = menu.readString();
            int id = menu.readInt();
            Character actor = findEnemy(id);
            if (actor == null) {
                GameScreen.logText("setEnemyRoute wrong:" + id);
            } else {
                actor.startRoute(menu, route, direction, hasCallback, true);
            }
        } else if (command.equals("setEnemyAthwartR")) {
            int direction = menu.readInt();
            boolean hasCallback = menu.readBoolean();
            String route = menu.readString();
            int id = menu.readInt();
            Character actor = findEnemy(id);
            if (actor == null) {
                GameScreen.logText("setEnemyRoute wrong:" + id);
            } else {
                actor.startRoute(menu, route, direction, hasCallback, false);
            }
        } else if (command.equals("setEnemySpeed")) {
            int speedY = menu.readInt();
            int speedX = menu.readInt();
            int id = menu.readInt();
            Character actor = findEnemy(id);
            if (actor == null) {
                GameScreen.logText("setNpcSpeed id wrong:" + id);
            } else {
                // Same fields as setNpcSpeed: idleAction takes the x speed and restAction the y
                // speed.
                actor.idleAction = (byte) speedX;
                actor.restAction = (byte) speedY;
            }
        } else if (command.equals("setEnemyDir")) {
            int dir = menu.readInt();
            int id = menu.readInt();
            Character actor = findEnemy(id);
            if (actor == null) {
                GameScreen.logText("setEnemyDir wrong:" + id);
            } else {
                actor.facing = (byte) dir;
                actor.setIdleAction(true);
            }
        } else if (command.equals("setRevivalEnemy")) {
            int moveMode = menu.readInt();
            int id = menu.readInt();
            Character actor = findEnemy(id);
            if (actor == null) {
                GameScreen.logText("setEnemy wrong:" + id);
            } else {
                actor.moveMode = (byte) moveMode;
            }
        } else if (command.equals("EnemyPlaySkill")) {
            int skillId = menu.readInt();
            int id = menu.readInt();
            Character actor = (Character) findById(id, enemies);
            if (actor == null) {
                GameScreen.logText("enemyVector id null:" + id);
            } else {
                actor.setMoveState(3);
                activeSkill = new SkillEffect(this, actor);
                activeSkill.loadSkill(skillId);
                // The enemy stays in move state 3 until updateSkills sees the skill end and idles
                // it.
                addEffect(activeSkill);
            }
        } else if (command.equals("setEnemyAi")) {
            int level = menu.readInt();
            // Sets attackLevel on every enemy. updateAi uses it to choose the boss pattern, and
            // updateHunt and updateAttack take it as their level.
            for (int idx = enemies.size() - 1; idx >= 0; idx--) {
                ((Character) enemies.elementAt(idx)).attackLevel = (byte) level;
            }
        } else if (command.equals("setEnemySite")) {
            int tileY = menu.readInt();
            int tileX = menu.readInt();
            int id = menu.readInt();
            Character actor = findEnemy(id);
            if (actor == null) {
                GameScreen.logText("setEnemy wrong:" + id);
            } else {
                // Moves the enemy to the tile's foot point without changing its home.
                actor.setPixelPosition((tileX * 16) + 8, (tileY + 1) * 16);
            }
        } else if (command.equals("setEnemyLook")) {
            int loops = menu.readInt();
            int animIndex = menu.readInt();
            setEnemyLook(menu.readInt(), animIndex, loops);
        } else if (command.equals("closeEnemyLook")) {
            int id = menu.readInt();
            Character actor = findEnemy(id);
            if (actor == null) {
                GameScreen.logText("setEnemy wrong:" + id);
            } else {
                actor.setEffect(null, 0, -1);
            }
        } else if (command.equals("isHaveEnemy")) {
            int id = menu.readInt();
            if (findEnemy(id) == null) {
                menu.pushBoolean(false);
                GameScreen.logText("setEnemy wrong:" + id);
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
            // resetEnemies applies the new flag to map-spawned enemies.
            enemiesEnabled = menu.readBoolean();
            resetEnemies();
        } else if (command.equals("getEnemyHp")) {
            pendingMenuName = menu.scriptName;
            // Each counter-style request bumps fightCount, and the name of the requesting menu is
            // kept in pendingMenuName.
            fightCount++;
            enemyHpPercent = (short) menu.readInt();
            enemySelector = (short) menu.readInt();
            // A positive id is looked up with findById and a non-positive one with findEnemy on
            // its negation, so the same field can select by either key; zero goes through
            // findEnemy(0).
            if (enemySelector > 0) {
                bossTarget = (Character) findById(enemySelector, enemies);
            } else {
                bossTarget = findEnemy(-enemySelector);
            }
            if (bossTarget != null) {
                // minHp is worked out with integer division. For maxHp 250 at 30%, (250*30)/100
                // = 75. The product is computed in int before the cast to short.
                bossTarget.minHp = (short) ((bossTarget.maxHp * enemyHpPercent) / 100);
            }
        } else if (command.equals("getNowEnemyHp")) {
            short id = (short) menu.readInt();
            Character actor;
            if (id > 0) {
                actor = (Character) findById(id, enemies);
            } else {
                actor = findEnemy(-id);
            }
            if (actor == null) {
                GameScreen.logText("enemyVector id null:" + id);
            } else {
                // Hp as a whole percent of the maximum: 75 of 250 gives 30.
                menu.pushInt((actor.hp * 100) / actor.maxHp);
            }
        } else if (command.equals("getNowEnemyNum")) {
            menu.pushInt(enemies.size());
        } else if (command.equals("getEnemyNum")) {
            pendingMenuName = menu.scriptName;
            fightCount++;
            enemyCountTrigger = (short) menu.readInt();
            enemySelector = (short) menu.readInt();
            // A negative threshold becomes 0, so the trigger fires once no matching enemy is left.
            if (enemyCountTrigger < 0) {
                enemyCountTrigger = 0;
            }
        } else if (command.equals("minusEnemyHp")) {
            int percent = menu.readInt();
            // 100 removes every enemy at once, on screen or not. Any other value costs on-screen
            // enemies that percent of their maximum: 25 of 200 takes 50.
            if (percent == 100) {
                enemies.removeAllElements();
                rebuildDrawList(enemyVisible);
                return true;
            }
            int size = enemies.size();
            for (int idx = 0; idx < size; idx++) {
                Character actor = (Character) enemies.elementAt(idx);
                if (actor != null && !isOffScreen(actor)) {
                    actor.addHp((-(actor.maxHp * percent)) / 100);
                }
            }
        } else if (command.equals("addEnemyHp")) {
            int percent = menu.readInt();
            int id = menu.readInt();
            Character actor = (Character) findById(id, enemies);
            if (actor == null) {
                GameScreen.logText("enemyVector id null:" + id);
            } else {
                actor.addHp((actor.maxHp * percent) / 100);
            }
        } else if (command.equals("addEnemyAttack")) {
            int percent = menu.readInt();
            int id = menu.readInt();
            Character actor = (Character) findById(id, enemies);
            if (actor == null) {
                GameScreen.logText("enemyVector id null:" + id);
            } else {
                // Raises hitX by a percent: 40 at 50 becomes 60.
                actor.hitX += actor.hitX * percent / 100;
            }
        } else if (command.equals("setEnemyInv")) {
            int id = menu.readInt();
            Character actor = (Character) findById(id, enemies);
            if (actor == null) {
                GameScreen.logText("enemyVector id null:" + id);
            } else {
                actor.invincible = menu.readBoolean();
            }
        } else if (command.equals("clearEnemy")) {
            int kind = menu.readInt();
            // 0 clears every enemy. Any other kind removes just that kind, and kind 2 also clears
            // the skill sprites.
            if (kind == 0) {
                enemies.removeAllElements();
            } else {
                for (int idx = enemies.size() - 1; idx >= 0; idx--) {
                    if (((Character) enemies.elementAt(idx)).kind == kind) {
                        enemies.removeElementAt(idx);
                    }
                }
                if (kind == 2) {
                    sprites.removeAllElements();
                }
            }
            needsRefresh = true;
        } else if (command.equals("setEnemyMoveTo")) {
            int y = menu.readInt();
            int x = menu.readInt();
            int id = menu.readInt();
            Character actor = findEnemy(id);
            if (actor == null) {
                GameScreen.logText("Enemy wrong:" + id);
            } else {
                actor.moveTo(40, x, y, menu);
            }
        } else if (command.equals("setEnemyInjure")) {
            int id = menu.readInt();
            Character actor = findEnemy(id);
            if (actor == null) {
                GameScreen.logText("Enemy wrong:" + id);
            } else {
                // Move state 4 with launched set and speed 0.
                actor.setMoveState(4);
                actor.launched = true;
                actor.speed = 0;
            }
        } else {
            return false;
        }
        return true;
    }

    private boolean handleNpcCommand(Menu menu, String command) {
        if (command.equals("addNpc")) {
            // The int read inside the addNpc call is the layer; the tile becomes its foot point.
            int dir = menu.readInt();
            int tileY = menu.readInt();
            int tileX = menu.readInt();
            String name = menu.readString();
            String imageFile = menu.readString();
            String spriteFile = menu.readString();
            // As in addTSNpc, the script gives the image file before the sprite file.
            addNpc(menu.readInt(), (tileX * 16) + 8, (tileY + 1) * 16, name, spriteFile, imageFile, dir);
        } else if (command.equals("addTSNpc")) {
            int depth = menu.readInt();
            int action = menu.readInt();
            int y = menu.readInt();
            int x = menu.readInt();
            String name = menu.readString();
            String imageFile = menu.readString();
            String spriteFile = menu.readString();
            int layer = menu.readInt();
            // Pixel coordinates. Bounds come from the sprite's collision box rather than addNpc's
            // fixed 20x10.
            Character actor = new Character(this);
            actor.layer = (short) layer;
            actor.setPixelPosition(x, y);
            actor.name = name;
            actor.sprite = ResourceManager.loadSprite(spriteFile, imageFile);
            short[] bounds = actor.sprite.getCollisionBox();
            if (bounds != null) {
                actor.boundsWidth = bounds[2];
                actor.boundsHeight = bounds[3];
            }
            actor.playAction(action);
            // The draw depth is compared with the y coordinate, not with a frame value; it is
            // applied only when the two differ.
            if (depth != y) {
                actor.hasDrawDepth = true;
                actor.drawDepth = (short) depth;
            }
            addCharacter(actor);
        } else if (command.equals("removeNpc")) {
            Actor npc = findById(menu.readInt(), npcs);
            if (npc != null) {
                removeNpc(npc);
            }
        } else if (command.equals("getNpcId")) {
            // Returns the level of the last NPC touched.
            menu.pushInt(loadedLevel);
        } else if (command.equals("setNpcAction")) {
            int action = menu.readInt();
            int id = menu.readInt();
            Character actor = (Character) findById(id, npcs);
            if (actor == null) {
                GameScreen.logText("setNpcAction wrong:" + id);
            } else {
                actor.playAction(action);
                actor.setMoveState(0);
            }
        } else if (command.equals("setNpcRoute")) {
            int direction = menu.readInt();
            boolean hasCallback = menu.readBoolean();
            String route = menu.readString();
            int id = menu.readInt();
            Character actor = (Character) findById(id, npcs);
            if (actor == null) {
                GameScreen.logText("setNpcRoute wrong:" + id);
            } else {
                actor.startRoute(menu, route, direction, hasCallback, true);
            }
        } else if (command.equals("setNpcAthwartR")) {
            int direction = menu.readInt();
            boolean hasCallback = menu.readBoolean();
            String route = menu.readString();
            int id = menu.readInt();
            Character actor = (Character) findById(id, npcs);
            if (actor == null) {
                GameScreen.logText("setNpcRoute wrong:" + id);
            } else {
                actor.startRoute(menu, route, direction, hasCallback, false);
            }
        } else if (command.equals("addNpcEffect")) {
            int type = menu.readInt();
            int id = menu.readInt();
            Character target;
            if (id == 0) {
                // Id 0 means the player.
                target = GameWorld.player;
            } else {
                target = (Character) findById(id, npcs);
            }
            if (target != null) {
                addHitSpark((Actor) target, type);
            }
        } else if (command.equals("setNpcCue")) {
            boolean clearCue = menu.readBoolean();
            int haloId = menu.readInt();
            Character actor = (Character) findById(menu.readInt(), npcs);
            if (actor != null) {
                if (clearCue) {
                    actor.setHalo(null, 0);
                } else {
                    // The halo sprite shows frame haloId.
                    actor.setHalo(ResourceManager.loadSprite("/tanhao.sprite", "/tanhao.png"), haloId);
                }
            }
        } else if (command.equals("NpcPlaySkill")) {
            int skillId = menu.readInt();
            int id = menu.readInt();
            Character actor = (Character) findById(id, npcs);
            if (actor == null) {
                GameScreen.logText("normalNpcVector id null:" + id);
            } else {
                activeSkill = new SkillEffect(this, actor);
                activeSkill.loadSkill(skillId);
                addEffect(activeSkill);
            }
        } else if (command.equals("setNpcSite")) {
            int tileY = menu.readInt();
            int tileX = menu.readInt();
            Character actor = (Character) findById(menu.readInt(), npcs);
            if (actor != null) {
                actor.setPixelPosition((tileX * 16) + 8, (tileY + 1) * 16);
            }
        } else if (command.equals("setNpcPixelSite")) {
            int dir = menu.readInt();
            int y = menu.readInt();
            int x = menu.readInt();
            Character actor = (Character) findById(menu.readInt(), npcs);
            if (actor != null) {
                actor.setPixelPosition(x, y);
                actor.facing = (byte) dir;
                actor.setIdleAction(true);
            }
        } else if (command.equals("setNpcSiteDir")) {
            int dir = menu.readInt();
            int tileY = menu.readInt();
            int tileX = menu.readInt();
            Character actor = (Character) findById(menu.readInt(), npcs);
            if (actor != null) {
                actor.setPixelPosition((tileX * 16) + 8, (tileY + 1) * 16);
                actor.facing = (byte) dir;
                actor.setIdleAction(true);
            }
        } else if (command.equals("setNpcAlive")) {
            boolean alive = menu.readBoolean();
            Character actor = (Character) findById(menu.readInt(), npcs);
            if (actor != null) {
                actor.enabled = alive;
            }
        } else if (command.equals("setNpcLook")) {
            int loops = menu.readInt();
            int animIndex = menu.readInt();
            setNpcLook(menu.readInt(), animIndex, loops);
        } else if (command.equals("closeNpcLook")) {
            int id = menu.readInt();
            Character actor = (Character) findById(id, npcs);
            if (actor == null) {
                GameScreen.logText("closeNpcLook id wrong:" + id);
            } else {
                actor.setEffect(null, 0, -1);
            }
        } else if (command.equals("setNpcSpeed")) {
            int speedY = menu.readInt();
            int speedX = menu.readInt();
            int id = menu.readInt();
            Character actor = (Character) findById(id, npcs);
            if (actor == null) {
                GameScreen.logText("setNpcSpeed id wrong:" + id);
            } else {
                actor.idleAction = (byte) speedX;
                actor.restAction = (byte) speedY;
            }
        } else if (command.equals("setNpcDir")) {
            int dir = menu.readInt();
            int id = menu.readInt();
            Character actor = (Character) findById(id, npcs);
            if (actor == null) {
                GameScreen.logText("setNpcDir wrong:" + id);
            } else {
                actor.facing = (byte) dir;
                actor.setIdleAction(true);
            }
        } else if (command.equals("setNpcLayout")) {
            int depth = menu.readInt();
            Character actor = (Character) findById(menu.readInt(), npcs);
            if (actor != null) {
                // -1 turns the draw depth off; any other value turns it on and sets it.
                if (depth == -1) {
                    actor.hasDrawDepth = false;
                } else {
                    actor.hasDrawDepth = true;
                    actor.drawDepth = (short) depth;
                }
            }
        } else if (command.equals("setNpcCollision")) {
            int height = menu.readInt();
            int width = menu.readInt();
            Character actor = (Character) findById(menu.readInt(), npcs);
            if (actor != null) {
                actor.boundsWidth = (short) width;
                actor.boundsHeight = (short) height;
            }
        } else {
            return false;
        }
        return true;
    }

    private boolean handleMissionCommand(Menu menu, String command) {
        if (command.equals("addMission")) {
            // Text is read before the title.
            questText = menu.readString();
            questTitle = menu.readString();
            return true;
        }
        return false;
    }

    private void addNpc(int layer, int x, int y, String name, String spriteFile, String imageFile, int dir) {
        // The position is also the NPC's home.
        Character actor = new Character(this);
        actor.layer = (short) layer;
        actor.homeX = (short) x;
        actor.homeY = (short) y;
        actor.setPixelPosition(actor.homeX, actor.homeY);
        actor.name = name;
        actor.sprite = ResourceManager.loadSprite(spriteFile, imageFile);
        // Directions 0 to 3 are facings with the idle pose; 4 and above play that action number,
        // with the facing taken modulo 4. Direction 6 plays action 6 facing left.
        actor.facing = (byte) (dir % 4);
        if (dir < 4) {
            actor.setIdleAction(true);
        } else {
            actor.playAction(dir);
            actor.setMoveState(0);
        }
        // Fixed bounds, the same size readNpcs and createPlayer use.
        actor.boundsWidth = 20;
        actor.boundsHeight = 10;
        addCharacter(actor);
    }

    private void addMapObject(int kind, int index, String spriteFile, String imageFile, String label,
            int x, int y, int action, int depth) {
        // index becomes the effect's id and, for boxes, the key into boxLabels.
        Effect effect = new Effect(this, index);
        effect.kind = (byte) kind;
        effect.setPixelPosition(x, y);
        effect.label = label;
        effect.sprite = ResourceManager.loadSprite(spriteFile, imageFile);
        effect.playAction(action);
        short[] bounds = effect.sprite.getCollisionBox();
        if (bounds != null) {
            effect.boundsWidth = bounds[2];
            effect.boundsHeight = bounds[3];
        }
        // As with addTSNpc, the draw depth is compared with y.
        if (depth != y) {
            effect.hasDrawDepth = true;
            effect.drawDepth = (short) depth;
        }
        switch (kind) {
            case 0:
            case 1:
            case 2: {
                // Boxes (kinds 0 to 2) follow their saved state: 0 closed with action 0, 1 open
                // with action 1, and any other value, such as 2 after removal, returns without
                // adding the box.
                int box = getBoxLabel(index);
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
                // Layer 1000 for temporary animations; frameIndex holds the count updateEffects
                // runs down.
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
        // type picks the enemy data; id becomes the enemyId that findEnemy matches. moveMode 0
        // means the enemy does not revive.
        actor.loadEnemy(type);
        actor.enemyId = (byte) id;
        actor.moveMode = 0;
        actor.homeX = (short) ((tileX * 16) + 8);
        actor.homeY = (short) ((tileY + 1) * 16);
        actor.setPixelPosition(actor.homeX, actor.homeY);
        actor.facing = (byte) (dir % 4);
        // pixelMode resets to the default pose; otherwise directions below 4 idle and higher ones
        // play that action.
        if (pixelMode) {
            actor.resetPose();
        } else if (dir < 4) {
            actor.setIdleAction(true);
        } else {
            actor.sprite.setAction(dir);
        }
        addEnemy(actor);
    }

    private Character findEnemy(int id) {
        // Matches enemyId, newest first; null when none.
        for (int idx = enemies.size() - 1; idx >= 0; idx--) {
            Character actor = (Character) enemies.elementAt(idx);
            if (actor.enemyId == id) {
                return actor;
            }
        }
        return null;
    }

    private void addArrow(int layer, int y, int x) {
        Actor arrow = new Actor(this);
        arrow.setPixelPosition(x, y);
        arrow.sprite = ResourceManager.loadSprite("/arrow", "/arrow");
        // The layer is both the stored id and the action played.
        arrow.layer = (short) layer;
        arrow.playAction(layer);
        arrow.hasDrawDepth = true;
        arrow.drawDepth = 0;
        addObject(arrow);
    }

    public void enterMap(String mapName, Menu menu) {
        // Loading runs from beforePaint: clearing GameScreen's units and adding this one leaves
        // only the world drawing, and loadKind 1 selects loadNewMapStep.
        GameWorld.mapName = mapName;
        setLoadMode(0);
        loadKind = 1;
        GameScreen.fading = false;
        if  (GameScreen.containsUnit(GameScreen.menuView)) {
            GameScreen.menuView.reset();
        }
        GameScreen.clearUnits();
        GameScreen.addUnit(this);
        mapLoadWaitScript = menu;
        // Pausing the caller lets its following commands run against the new map once step 5
        // resumes it.
        if (mapLoadWaitScript != null) {
            mapLoadWaitScript.setRunning(false);
        }
    }

    /**
     * The recall scroll (Card.useItem effect 11) runs the warp script back to the village, which
     * loads the map, names it and places the hero, wherever the game was started or loaded.
     */
    public void recall() {
        ResourceManager.loadScript("/gamess/tovillage.s").execute("main");
    }

    public void setNpcLook(int unitId, int animIndex, int loops) {
        Character unit;
        // Unit 0 is the player; any other id is an NPC layer. An animIndex of -1 removes the
        // effect.
        if (unitId == 0) {
            unit = player;
        } else {
            unit = (Character)findById(unitId, npcs);
        }
        if (unit != null) {
            if (animIndex == -1) {
                unit.setEffect(null, 0, 0);
            } else {
                unit.setEffect(ResourceManager.loadSprite("/look.sprite", "/look.png"), animIndex, loops);
            }
        }
    }

    public void setEnemyLook(int monsterId, int animIndex, int loops) {
        // Only the newest enemy with that enemyId is changed.
        for (int i = enemies.size() - 1; i >= 0; i--) {
            Character enemy = (Character)enemies.elementAt(i);
            if (enemy.enemyId != monsterId) continue;
            if (animIndex == -1) {
                enemy.setEffect(null, 0, 0);
            } else {
                enemy.setEffect(ResourceManager.loadSprite("/look.sprite", "/look.png"), animIndex, loops);
            }
            break;
        }
    }

    public static void removeNpc(Actor sprite) {
        // needsRefresh drops the NPC from drawList after the next paint.
        npcs.removeElement(sprite);
        needsRefresh = true;
    }

    public static void removeEffect(Effect effect) {
        areaObjects.removeElement(effect);
        needsRefresh = true;
    }

    public static void removeEnemy(Actor monster) {
        // A null monster is ignored.
        if (monster != null) {
            Character unit = (Character)monster;
            // Only units of kind 3 release their sprite sheet before removal.
            if (unit.kind == 3) {
                ResourceManager.unload(monster.sprite.spriteSheet);
                switch (unit.attackType) {
                }
            }
            enemies.removeElement(monster);
            needsRefresh = true;
        }
    }

    public static void recordSpriteSheet(int id) {
        // Ids are compared as strings, so each sheet is listed once.
        for (int i = usedSpriteIds.size() - 1; i >= 0; i--) {
            if (!((String)usedSpriteIds.elementAt(i)).equals("" + id)) continue;
            return;
        }
        usedSpriteIds.addElement("" + id);
    }

    public static void clearLists() {
        // Empties every world list for a new map; with debugMode set, the enemies stay.
        npcs.removeAllElements();
        areaObjects.removeAllElements();
        if (!debugMode) {
            enemies.removeAllElements();
        }
        arrowList.removeAllElements();
        triggers.removeAllElements();
        staticObjects.removeAllElements();
        droppedItems.removeAllElements();
        effects.removeAllElements();
        sprites.removeAllElements();
        if (drawList != null) {
            for (int i = 0; i < drawList.length; i++) {
                if (drawList[i] == null) continue;
                // Draw entries in moveState 3 survive a list clear; all other entries are dropped.
                if (drawList[i].moveState != 3) {
                    drawList[i] = null;
                    continue;
                }
            }
        }
        // Clears references into the old map, so no later tick acts on a removed actor.
        cursor = null;
        activeMenu = null;
        activeScript = null;
        warpPending = false;
        focus = null;
        hpBarTarget = null;
        hitSparks = null;
        activeSprite = null;
    }

    public static void resetGame() {
        // Lists are cleared first, then tick and trigger state; resource caches and databases are
        // released after that.
        GameWorld.clearLists();
        frame = 0;
        GameWorld.setClipBounds(0, 0, 0, 0);
        enemyAi = true;
        mapCanFly = true;
        cameraSpeed = 10;
        Character.dropMult = 1;
        Card.usable = true;
        // -1 turns each fight trigger off, and fightCount goes back to -1 so the next request runs
        // "fight0".
        enemyHpPercent = -1;
        enemyCountTrigger = -1;
        enemySelector = 0;
        bossTarget = null;
        healthTrigger = -1;
        fightCount = -1;
        messageLog = new Vector();
        noMapMode = false;
        confirmExit = false;
        hudVisible = true;
        teachKeys = null;
        ResourceManager.flushCache();
        ResourceManager.clearCache();
        ResourceManager.unloadAll();
        Card.resetDbs();
        Character.enemyDb = null;
        SkillEffect.database = null;
        buildingWaitScript = null;
        GameWorld.resetBossAi();
        activeSkill = null;
    }

    public void exitGame() {
        // Returns to the menu, resets every static and releases the map.
        GameScreen.showMenu();
        GameWorld.combatEnabled = 0;
        GameWorld.resetGame();
        if (camera != null) {
            camera.release();
            TileMap.renderer = null;
            camera = null;
        }
        player = null;
        drawList = null;
        activeTarget = null;
        System.gc();
    }

    public static void setShake(int effectType, int intensity, int duration) {
        // A new shake replaces the current one only when none is running or the request is type 0,
        // so a running type 1 ignores a type 2 request until it ends.
        if (shakeType == 0 || effectType == 0) {
            shakeType = (byte)effectType;
            effectPower = (byte)intensity;
            effectDuration = duration;
            // Resetting frame makes the frame == 1 check in applyShake fire on the first tick of
            // this effect. That check doubles the power.
            frame = 0;
        }
    }

    public void process() {
        // The frame counts even while the black screen is up or no map exists; after that, the
        // rest of the update is skipped.
        ++frame;
        if (blackScreenOn || camera == null) return;
        this.updateCamera();
        // four points around the player: above, below, left and right
        int i = 0;
        while (i < aroundPlayer.length) {
            // A hero at (100, 100) gives (100, 76), (100, 124), (70, 100) and (130, 100).
            aroundPlayer[i][0] = (short)(player.pixelX + (i < 2 ? 0 : 1) * ((i == 2 ? -1 : 1) * 30));
            aroundPlayer[i][1] = (short)(player.pixelY + (i < 2 ? 1 : 0) * ((i == 0 ? -1 : 1) * 24));
            ++i;
        }
        // The rest of the tick runs in a fixed order: items, shake, sprite animation, healing,
        // units, fight triggers, skills, dropped items, then map effects.
        this.autoUseItems();
        this.resetCounters();
        this.applyShake();
        if (drawList != null) {
            this.updateSprites();
        }
        this.autoHealHero();
        this.updateUnits();
        this.checkFightTriggers();
        this.updateSkills();
        this.moveDroppedItems();
        this.updateEffects();
        if (reloadRequested) {
            reloadRequested = false;
            // The reload happens at the end, after the whole tick has run.
            GameScreen.restoreEnemyCanRun();
            this.exitGame();
        }
    }

    private void resetCounters() {}

    private void autoHealHero() {
        // The check uses half of the maximum: at maxHp 250, hp 125 or less refills.
        if (autoHeal) {
            if (player.hp <= player.maxHp / 2) {
                player.hp = player.maxHp;
            }
            if (player.mp <= player.maxMp / 2) {
                player.mp = player.maxMp;
            }
        }
    }

    private void updateSprites() {
        int i = 0;
        // Disabled drawList entries are not animated; arrows always are.
        while (i < drawList.length) {
            if (drawList[i] != null && drawList[i].enabled) {
                drawList[i].updateSprite();
            }
            ++i;
        }
        i = arrowList.size() - 1;
        while (i >= 0) {
            ((Actor)arrowList.elementAt(i)).updateSprite();
            --i;
        }
    }

    private void autoUseItems() {
        // inShop is set just before it is tested, so the auto-use check runs every tick.
        Card.inShop = true;
        // At a fifth of the maximum (hp 50 or less at maxHp 250) hp is needed, and mp only when hp
        // is fine.
        if (Card.inShop) {
            int heal = 0;
            int type = -1;
            if (player.hp <= player.maxHp / 5) {
                heal = 1;
                type = 8;
            } else if (player.mp <= player.maxMp / 5) {
                heal = 1;
                type = 9;
            }
            if (heal != 0) {
                int i = 0;
                while (i < shortcutItems.length) {
                    if (shortcutItems[i] != null) {
                        int j;
                        // Uses every shortcut card whose mp field is the wanted type or 10, so
                        // several may be used in one tick. The card is found again in bag row 4 by
                        // identity.
                        if ((shortcutItems[i].mp == type || shortcutItems[i].mp == 10) && Card.useItem(player, shortcutItems[i])) {
                            j = 0;
                            while (j < Card.bags[4].length) {
                                if (Card.bags[4][j] != null && Card.bags[4][j] == shortcutItems[i]) {
                                    Card.removeFromBag(4, j, 1);
                                    if (shortcutItems[i].stack <= 0) {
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
        reloadRequested = true;
    }

    private void updateEffects() {
        // Walks backwards, since several kinds remove themselves.
        int i = areaObjects.size() - 1;
        while (i >= 0) {
            Effect e = (Effect)areaObjects.elementAt(i);
            if (e != null) {
                int s;
                int step;
                switch (e.kind) {
                    case 9: 
                    case 10: {
                        // Kinds 9 and 10 rest while the action index is below 4. A kind 10
                        // touching the player loses one lifetime and plays index+8, or index+12
                        // once lifetime is below 0.
                        s = e.sprite.getFrameIndex();
                        if (s < 4) {
                            if (e.kind == 10 && !isOffScreen(e) && GameUtil.collides(player.sprite, e.sprite, 1, 1)) {
                                --e.lifetime;
                                this.addHitSpark(e, 1);
                                if (e.lifetime < 0) {
                                    e.playAction(s % 4 + 12);
                                    break;
                                }
                                e.playAction(s % 4 + 8);
                            }
                            break;
                        }
                        // After the hit action finishes, the effect goes back to its resting
                        // action, or is removed if its lifetime is used up.
                        if (e.sprite.isActionFinished()) {
                            if (e.lifetime < 0) {
                                GameWorld.removeEffect(e);
                                break;
                            }
                            e.playAction(s % 4);
                        }
                        break;
                    }
                    case 2: {
                        // Each tick of contact with the player costs one lifetime.
                        if (e.lifetime >= 0) {
                            if (isOffScreen(e) || !GameUtil.collides(player.sprite, e.sprite, 1, 1)) break;
                            --e.lifetime;
                            this.addHitSpark(e, 1);
                            break;
                        }
                        // Once lifetime is used up the effect plays state 1. When that animation
                        // finishes it opens the menu named by label and removes itself.
                        e.playAction(1);
                        if (!e.sprite.isActionFinished()) break;
                        activeObject = e;
                        activeMenu = ResourceManager.getMenu(e.label);
                        if (activeMenu != null) {
                            GameWorld.resetMode();
                            activeMenu.execute("main");
                        }
                        GameWorld.removeEffect(e);
                        break;
                    }
                    case 7: {
                        // Counts frameIndex down and enables the effect when it reaches 0.
                        if (e.frameIndex <= 0) break;
                        --e.frameIndex;
                        if (e.frameIndex > 0) break;
                        e.enabled = true;
                        break;
                    }
                    case 6: {
                        // Counts only while the animation plays.
                        if (e.sprite.isActionFinished()) break;
                        --e.frameIndex;
                        if (e.frameIndex > 0) break;
                        GameWorld.removeEffect(e);
                        break;
                    }
                    case 5: {
                        // The step is the speed, capped at the remaining gap: with idleAction 3, a
                        // gap of 5 moves 3 and then a gap of 2 moves 2, landing exactly.
                        s = Math.min(e.idleAction, Math.abs(e.pixelX - e.targetX));
                        step = Math.min(e.restAction, Math.abs(e.pixelY - e.targetY));
                        if (e.pixelX < e.targetX) {
                            e.pixelX += s;
                        } else if (e.pixelX > e.targetX) {
                            e.pixelX -= s;
                        }
                        if (e.pixelY < e.targetY) {
                            e.pixelY += step;
                        } else if (e.pixelY > e.targetY) {
                            e.pixelY -= step;
                        }
                        if (e.pixelX != e.targetX || e.pixelY != e.targetY) break;
                        if (buildingWaitScript != null) {
                            buildingWaitScript.setRunning(true);
                            buildingWaitScript = null;
                        }
                        // Kind 0 stops the move once the target is reached.
                        e.kind = 0;
                        break;
                    }
                }
            }
            --i;
        }
    }

    private void checkFightTriggers() {
        // Triggers wait while a skill is active.
        if (activeSkill != null) return;
        boolean done = false;
        int total = 0;
        if (enemyCountTrigger != -1) {
            int size = enemies.size();
            total = 0;
            int i;
            if (enemySelector > 0) {
                for (i = size - 1; i >= 0; --i) {
                    Character unit = (Character)enemies.elementAt(i);
                    if (!unit.enabled || unit.layer != enemySelector) continue;
                    ++total;
                }
            } else if (enemySelector < 0) {
                i = size - 1;
                while (i >= 0) {
                    Character unit = (Character)enemies.elementAt(i);
                    if (unit.enabled && unit.enemyId == -enemySelector) {
                        ++total;
                    }
                    --i;
                }
            } else {
                i = size - 1;
                while (i >= 0) {
                    Character unit = (Character)enemies.elementAt(i);
                    if (unit.enabled) {
                        ++total;
                    }
                    --i;
                }
            }
            // Fires once the matching live enemies drop to enemyCountTrigger or fewer. The count is then
            // cleared to -1 so the trigger does not repeat. A positive enemySelector counts enemies on
            // that layer, a negative one counts enemies whose id equals its magnitude, and zero
            // counts every enabled enemy.
            if (total <= enemyCountTrigger) {
                done = true;
                enemyCountTrigger = -1;
            }
        }
        if (bossTarget != null) {
            // With a percent of 0 the trigger waits for the boss to reach state 2 (dead) instead of
            // checking hp.
            if (enemyHpPercent == 0) {
                // The state 2 check repeats every tick until the trigger is cleared.
                if (bossTarget.state == 2) {
                    done = true;
                }
            } else if (bossTarget.hp <= bossTarget.maxHp * enemyHpPercent / 100) {
                done = true;
                bossTarget.setMoveState(0);
                bossTarget.cooldown = 20;
            }
        }
        // At maxHp 200 and 25 percent, the trigger fires at hp 50 or below.
        if (healthTrigger != -1 && player != null && player.hp <= player.maxHp * healthTrigger / 100) {
            done = true;
            healthTrigger = -1;
        }
        if (!done) return;
        // Nothing is cleared or run while the player is in state 3.
        if (player.state != 3) {
            enemyHpPercent = -1;
            enemyCountTrigger = -1;
            enemySelector = 0;
            bossTarget = null;
            hitSparks = null;
            sprites.removeAllElements();
            player.setIdleAction(false);
            // The script must still be loaded under pendingMenuName. With fightCount 1, entry
            // "fight1" runs.
            Menu menu = ResourceManager.getMenu(pendingMenuName);
            menu.setRunning(true);
            GameWorld.resetMode();
            menu.execute("fight" + fightCount);
        }
    }

    private void applyShake() {
        switch (shakeType) {
            case 1: {
                // Type 1 alternates the view up and down on odd and even frames.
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
                // Type 3 moves right, up, left and down over four frames, ending back where it
                // started.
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
        // down, so that effect runs until setShake is called with type 0.
        if (effectDuration == 0) {
            shakeType = 0;
        } else if (effectDuration > 0) {
            --effectDuration;
            // frame is 1 only on the first tick after setShake. setShake(1, 4, 2) moves viewY by
            // +4, -8 and +4 over three ticks, netting zero.
            if (frame == 1) {
                effectPower = (byte)(effectPower * 2);
            }
            if (effectDuration == 0) {
                effectPower = (byte)(effectPower / 2);
            }
        }
    }

    private void moveDroppedItems() {
        int n = droppedItems.size() - 1;
        while (n >= 0) {
            Card item = (Card)droppedItems.elementAt(n);
            item.updateSprite();
            // Items with a target of 0 on either axis are animated but never moved.
            if (item.targetX == 0 || item.targetY == 0) {
                --n;
                continue;
            }
            // vertical hop offsets while the item flies to its target
            byte[] arc = new byte[]{-3, -5, -7, -8, -6, -3, -1};
            // The hop lasts as long as the arc table; frameIndex keeps counting past it and the
            // offset stays 0.
            if (item.frameIndex >= 0 && item.frameIndex < arc.length) {
                item.yOffset = arc[item.frameIndex++];
            } else {
                item.yOffset = 0;
            }
            if (item.pixelX != item.targetX || item.pixelY != item.targetY) {
                // Half the gap per tick: a rightward gap of 10 moves 5, then 2, then the last 3 at
                // once, since a half below 2 is replaced by the whole gap.
                int stepX = (item.targetX - item.pixelX) / 2;
                int stepY = (item.targetY - item.pixelY) / 2;
                if (stepX < 2) {
                    stepX = item.targetX - item.pixelX;
                }
                if (stepY < 2) {
                    stepY = item.targetY - item.pixelY;
                }
                // A blocked step ends the flight by setting the target to the current position.
                if (isTileWalkable(item.pixelX + stepX, item.pixelY + stepY) && this.isBoxFree(item.pixelX + stepX, item.pixelY + stepY, 8, 8, item)) {
                    item.setPixelPosition(item.pixelX + stepX, item.pixelY + stepY);
                } else {
                    item.targetX = item.pixelX;
                    item.targetY = item.pixelY;
                }
            }
            --n;
        }
    }

	private void updateUnits()
	{
		// Hidden or paused enemies take no part in a tick at all, skill sprites included.
		if (!enemyVisible || !enemyCanRun)
			return;
		// Index into aroundPlayer for the next hunting enemy. It is clamped to 3 so a fifth or later
		// enemy reuses the last row of the 4-row grid.
		int hunterIndex = 0;
		if (player != null)
		{
			for (int i = enemies.size() - 1; i >= 0; i--)
			{
				Character chr = (Character)enemies.elementAt(i);
				if (chr == null)
				{
					continue;
				}
				// Boss AI (kind 3) runs before the enabled check, so a boss that updateSummon has
				// disabled keeps ticking.
				if (combatEnabled !=0 && chr.kind ==3 && enemyAi)
				{
					updateAi(chr, chr.attackLevel);
				}
				if (!chr.enabled)
				{
					continue;
				}
				// State 2 units with moveMode 0 (no revival) are queued in endedUnits once. Otherwise they
				// move to state 3 and revive after Character.waitLimit ticks.
				if (chr.state == 2)
				{
					if (chr.moveMode == 0)
					{
						endedUnits.addElement(chr);
						needsRefresh = true;
					}
					else
					{
						chr.state = 3;
					}
					continue;
				}
				if (chr.state == 3)
				{
				}
				// Only live (state 0), on-screen units not in move state 5 or 6 take part in
				// contact damage, and only in combat mode.
				if (chr.state != 0 || chr.moveState == 5 || chr.moveState == 6 || combatEnabled ==0 || isOffScreen(chr))
				{
					continue;
				}
				if (chr.vulnerable)
				{
					// A vulnerable unit is hit when the player can hit it or is attacking and
					// their sprites overlap. Kind 6 units are hit only while the player is locked.
					if ((player.canHit(chr) || player.moveState == 2) &&
						(chr.kind != 6 && chr.kind != 6 || player.locked) &&
						GameUtil.collides(player.sprite, chr.sprite, 1, 0))
					{
						attackUnit(player, chr);
						addHitSpark(chr, 1);
					}
					if (chr.hp <= 0)
					{
						continue;
					}
				}
				// Units attacking (2) or casting (3) hit the player on overlap. Otherwise they may
				// hit focusCharacter.
				if ((chr.moveState == 2 || chr.moveState == 3) && player.vulnerable && (chr.kind == 3 || chr.canHit(player)))
				{
					if (GameUtil.collides(chr.sprite, player.sprite, 1, 0))
					{
						attackUnit(chr, player);
						addHitSpark(player, 1);
					}
					else if (focusCharacter != null && GameUtil.collides(chr.sprite, focusCharacter.sprite, 1, 0))
					{
						// The focus character loses hitX directly, with no defence. At 0 hp
						// focusAction runs once and the reference is dropped.
						focusCharacter.hp -= chr.hitX;
						addHitSpark(focusCharacter, 1);
						if (focusCharacter.hp <= 0)
						{
							focusAction.execute("main");
							focusCharacter = null;
						}
					}
				}
				if (enemyAi)
				{
					Character target = player;
					if (focusCharacter != null)
						target = focusCharacter;
					// Kinds 1 and 5 chase the target using this unit's aroundPlayer offsets. Kinds 2
					// and 6 attack from where they stand. Every other kind still uses up a grid
					// slot.
					if (chr.kind == 1 || chr.kind == 5)
						updateHunt(chr, target, chr.attackLevel, aroundPlayer[hunterIndex][0], aroundPlayer[hunterIndex][1]);
					else if (chr.kind == 2 || chr.kind == 6)
						updateAttack(chr, chr.attackLevel);
					hunterIndex++;
					hunterIndex = Math.min(3, hunterIndex);
				}
			}

		}
		for (int j = sprites.size() - 1; j >= 0; j--)
		{
			Actor a = (Actor)sprites.elementAt(j);
			switch (a.layer) {
				// Projectiles from spawnSkill fly for 30 ticks at 5 pixels per tick. When the
				// count reaches 0 or the projectile has hit (move state 1), it plays action 1 and
				// is removed when that finishes.
				case 0:

					if (a.moveState == 2)
					{
						if (a.sprite.isActionFinished())
							a.frameIndex = -1;
					}
					else if (a.frameIndex == 0 || a.moveState ==1)
					{a.moveState = 2;
						a.playAction(1);
					}
					else
					{
						a.frameIndex--;
						a.pixelX += a.idleAction;
						a.pixelY += a.restAction;
					}
					break;
				case 1:
				case 3:
					// Kinds 1 and 3 just move, and go after 31 ticks when frameIndex falls below
					// 0.
					a.frameIndex--;
					a.pixelX += a.idleAction;
					a.pixelY += a.restAction;
					break;

				case 60:
					// After a hit, speed counts to 16 before the cloud can hit again. It lives 80
					// ticks and drifts one pixel per axis while more than 30 pixels from the
					// player.
					if (a.moveState ==1)
					{
						a.speed++;
						if (a.speed > 15)
						{
							a.moveState = 0;
							a.speed = 0;
						}
					}
					a.frameIndex--;
					if (a.pixelX - player.pixelX <= -30)
						a.pixelX++;
					else
						if (a.pixelX - player.pixelX > 30)
							a.pixelX--;
					if (a.pixelY - player.pixelY <= -30)
						a.pixelY++;
					else
						if (a.pixelY - player.pixelY > 30)
							a.pixelY--;
					break;

				case 61:
					// Each minion waits its random delay of 0 to 8 ticks hidden, then is enabled.
					// Its count of 5 drops only when an animation finishes.
					if (a.speed > 0)
						a.speed--;
					else
						a.enabled = true;
					if (a.sprite.isActionFinished())
						a.frameIndex--;
					break;

				case 70:
					// bossSprite is drawn here in the update pass at its screen position, and its
					// world position is set again after the draw.
					if (bossSprite != null)
					{
						int bossX = bossSprite.getX();
						int bossY = bossSprite.getY();
						bossSprite.draw(bossX - camera.getViewX(), bossY - camera.getViewY());
						bossSprite.setPosition(bossX, bossY);
						a.speed++;
						if (a.moveState == 2 || a.moveState ==4)
						{
							// For hitY ticks the pillar tracks the player; 5 ticks after that it
							// starts to fall (move state 3).
							if (a.speed < a.hitY)
							{
								int dy = player.pixelY - bossSprite.getY();
								int dx = player.pixelX - bossSprite.getX();
								if (bossSprite.getY() !=player.pixelY)
									bossSprite.nudge(0, dy);
								if (bossSprite.getX() !=player.pixelX)
								{
									bossSprite.nudge(dx, 0);
									a.pixelX += dx;
								}
								if (a.moveState == 2)
									a.pixelY = (short) (camera.getViewY() + 20);
							}
							else if (a.speed > a.hitY + 5)
							{
								a.moveState = 3;
								a.speed = 0;
							}
							a.pixelX = (short)bossSprite.getX();
						}
						else
						if (a.moveState ==3)
						{
							if (a.pixelY < bossSprite.getY())
							{
								// Falls half the gap, but at least 30: a gap of 100 moves 50 and a
								// gap of 40 moves 30. Reaching the boss's y shakes the screen and
								// rests the pillar.
								int halfGap = bossSprite.getY() - a.pixelY >> 1;
								a.pixelY += Math.max(halfGap, 30);
							}
							else
							if (a.pixelY >= bossSprite.getY())
							{
								setShake(1, 4, 2);
								bossSprite.setAction(3);
								a.moveState = 0;
								a.speed = 0;
							}
							else
							if (a.pixelY >= bossSprite.getY() - 50)
							{
								bossSprite.setAction(1);
							}
						}
						else
						if ((a.moveState == 0 || a.moveState ==1) )
						{
							a.moveState = 5;
							// From rest the pillar rises 50 pixels per tick (state 5) and drops
							// again over the player once it is above the screen.
							a.hitY = 10;
							bossSprite.setAction(0);
						}
						else
						if (a.moveState == 5)
						{
							if (a.pixelY < 0)
							{
								a.moveState = 3;
								a.pixelX = player.pixelX;
								bossSprite.setPosition(player.pixelX, player.pixelY);
								// The boss is counted in hitWidth. On the fifth drop all sprites
								// are cleared and a layer-71 effect is spawned in their place; the
								// walk of the old list ends there, and the new sprites start on
								// the next frame.
								a.hitWidth++;
								// Until the fifth drop, each rise ends with the pillar placed over
								// the player for another fall.
								if (a.hitWidth >= 5)
								{
									sprites.removeAllElements();
									bossSprite = null;
									spawnSkill(null, 71);
									return;
								}
							}
							else
							{
								a.pixelY -= 50;
							}
						}
					}
					break;

				case 71:
					a.speed++;
					// Falls 60, 50, 40 and 30 pixels over four ticks. On the fifth it lands,
					// shakes the screen and asks for the grid; gridPlaced keeps the five pillars
					// from laying it more than once.
					if (a.moveState == 2)
					{
						if (a.speed < 5)
						{
							a.restAction -= 10;
							a.pixelY += a.restAction;
						}
						else
						{
							a.moveState = 0;
							a.speed = 0;
							setShake(1, 4, 2);
							spawnSkill(null, 72);
						}
					}
					else
					if (a.moveState == 0 || a.moveState ==1)
					{
						// Rests five ticks, then rises 30 pixels per tick and is removed after
						// speed passes 14.
						if (a.speed >= 5)
						{
							a.moveState = 3;
						}
					}
					else
					if (a.moveState ==3)
					{
						a.pixelY -= 30;
						if (a.speed > 14)
							a.frameIndex = -1;
					}
					break;

				case 72:
					if (a.sprite.isActionFinished())
						a.frameIndex = -1;
					break;

				case 5:
					if (a.sprite.isActionFinished())
						a.frameIndex = -1;
					break;

				case 90:
				{
					// The angle is in thousandths of a turn (degrees*1000/360), offset by the list
					// index so the blades are 90 degrees apart. The results are divided by 1000,
					// so restAction acts as the radius in pixels.
					int angle = (1000 * (j * 90 + a.idleAction)) / 360;
					int offsetX = (GameUtil.sinScaled(angle) * a.restAction) / 1000;
					int offsetY = (GameUtil.cosScaled(angle) * a.restAction) / 1000;
					a.setPixelPosition(a.targetX + offsetX, a.targetY + offsetY);
					a.idleAction -= 10;
					a.speed++;
					// The radius grows 5 per tick for 20 ticks, holds for 5, shrinks for 17, and
					// the blade is removed after 42 ticks.
					if (a.speed <= 20)
						a.restAction += 5;
					else
					if (a.speed <= 25)
						;
					else
					if (a.speed <= 42)
						a.restAction -= 5;
					else
						a.frameIndex = -1;
				}
				break;

				case 91:
					a.speed++;
					if (a.frameIndex > 0)
						a.frameIndex--;
					else
						a.enabled = true;
					// Each time the animation ends, the spark jumps to a random cell of a 4x4
					// screen grid until speed passes 30. On a 240-wide screen, cell 5 is column 1,
					// row 1, so x is 60 + 60 + jitter + viewX.
					if (a.sprite.isActionFinished())
						if (a.speed > 30)
							a.frameIndex = -1;
						else
						{
							int cellWidth = GameScreen.screenWidth / 4;
							int cellHeight = GameScreen.screenHeight / 4;
							int jitter = GameUtil.randomBetween(-40, 40);
							int cell = GameUtil.nextRandom(16);
							a.setPixelPosition(60 + cellWidth * (cell % 4) + jitter + camera.getViewX(), 60 + cellHeight * (cell / 4) + jitter + camera.getViewY());
						}
					break;

				case 4:
				case 2:
					if (a.sprite.isActionFinished())
					{
						// After its first animation a layer 2 or 4 sprite becomes layer 5 with a
						// follow-up action and is removed when that finishes.
						a.sprite.setAction(a.layer == 2 ? 0 : 29);
						a.layer = 5;
						a.hasDrawDepth = false;
					}
					break;
			}
			// layers 80..89 drift in one of eight directions
			if (a.layer >= 80 && a.layer < 90)
			{
				// Layers 80 to 89 move along one of eight 45-degree headings; layer 82 is at 90
				// degrees.
				int direction = a.layer - 80;
				int stepX = GameUtil.sinScaled((1000 * direction * 45) / 360) * 10 / 1000;
				int stepY = GameUtil.cosScaled((1000 * direction * 45) / 360) * 10 / 1000;
				a.pixelX += stepX;
				a.pixelY += stepY;
				if (a.sprite.isActionFinished())
					a.frameIndex = -1;
			}
			// A negative frameIndex is the removal mark shared by every layer above.
			if (a.frameIndex < 0)
			{
				a.sprite = null;
				sprites.removeElementAt(j);
				needsRefresh = true;
			}
			else
			if (player.vulnerable && a.moveState == 0 && a.sprite != null &&
					a.sprite.collidesWith(player.sprite))
			{
				attackUnit(a, player);
				addHitSpark(player, 1);
				a.moveState =1;
			}
		}
	}

	/**
	 * Ticks skill effects and hit sparks. A finished active skill releases its owner from
	 * moveState 3 unless the owner is an npc (action type 1).
	 */
	private void updateSkills()
	{
		// A finished skill releases its owner from move state 3, unless the owner is an NPC (actor
		// type 1).
		if (activeSkill != null && !activeSkill.active)
		{
			if (activeSkill.owner.actorType != 1)
				if (activeSkill.owner.moveState ==3)
					activeSkill.owner.setIdleAction(true);
			activeSkill = null;
		}
		for (int i = effects.size() - 1; i >= 0; i--)
		{
			SkillEffect skill = (SkillEffect)effects.elementAt(i);
			if (skill == null)
				effects.removeElementAt(i);
			else
			{

				if (!skill.active)
				{
					effects.removeElementAt(i);
					if (skill == activeSkill)
					{
						if (activeSkill.owner.actorType != 1)
							if (activeSkill.owner.moveState ==3)
								activeSkill.owner.setIdleAction(true);
						activeSkill = null;
					}
				}
				else
				if (skill.owner != null)
					if (skill.owner.equals(player))
					{
						for (int j = 0; j < skill.spawns.length; j++)
						{
							Actor spawn = skill.spawns[j];
							if (spawn == null || isOffScreen(spawn))
								continue;
							for (int k = 0; k < enemies.size(); k++)
							{
								Character enemy = (Character)enemies.elementAt(k);
								if (enemy.state ==0 && enemy.moveState != 5 && enemy.moveState != 6 &&
										enemy.enabled && !isOffScreen(enemy) &&
										enemy.vulnerable &&
										spawn.sprite.collidesWith(enemy.sprite))
								{
									attackWithSkill(skill, enemy);
									addHitSpark(enemy, 1);
									break;
								}
							}

						}

					}
					else
					if (skill.owner.actorType == 5)
					{
						for (int l = 0; l < skill.spawns.length; l++)
						{
							Actor spawn = skill.spawns[l];
							if (spawn == null || isOffScreen(spawn))
								continue;
							// Skills of type 5 owners test each spawn against the player's bounds
							// box in screen coordinates.
							if (player.vulnerable && spawn.sprite.overlapsRect(0, (player.pixelX - player.boundsWidth / 2) - camera.getViewX(), (player.pixelY - player.boundsHeight) - camera.getViewY(), player.boundsWidth, player.boundsHeight))
							{
								attackWithSkill(skill, player);
								addHitSpark(player, 1);
							}
						}

					}
				// The skill is updated after its hit tests.
				skill.update();
			}
		}

		if (hitSparks != null)
			for (int k1 = hitSparks.size() - 1; k1 >= 0; k1--)
			{
				AnimatedSprite spark = (AnimatedSprite)hitSparks.elementAt(k1);
				// Sparks are advanced here and removed when their animation ends.
				spark.nextFrame();
				if (spark.isActionFinished())
					hitSparks.removeElementAt(k1);
			}

	}

	public void addHitSpark(Actor actor, int type)
	{
		if (hitSparks == null)
			hitSparks = new Vector();
		// The spark starts at the actor's x and half its sprite height above the foot point.
		AnimatedSprite spark = ResourceManager.loadSprite("/xgg.sprite", "xgg");
		spark.effectType = (byte)type;
		spark.setPosition(actor.pixelX, actor.pixelY - actor.sprite.getHeight() / 2);
		hitSparks.addElement(spark);
	}


	/**
	 * Resolves one melee hit. Damage dealt is stored as a negative HP change, clamped to at most
	 * -1, so every landed hit costs at least 1. Only hits from the player go ahead while
	 * GameUtil.enabled is off.
	 */
	private void attackUnit(Actor attacker, Character target)
	{
		// Attacks by the player also aim the enemy hp bar at the target.
		boolean byPlayer = false;
		if (attacker.equals(player))
		{
			byPlayer = true;
			hpBarTarget = target;
			hpBarTimer = 0;
		}
		else
		if (!GameUtil.playerCanBeHurt)
			return;
		if (target.dead)
			return;
		// Dodge and accuracy are per mille: a dodgeChance of 100 dodges 10 percent of the time,
		// unless a second roll falls below the attacker's hitWidth.
		if (GameUtil.nextRandom(1000) < target.dodgeChance && !(GameUtil.nextRandom(1000) < attacker.hitWidth))
		{
			target.showDamage(0, false);
			return;
		}
		target.vulnerable = false;
		// Rolled between hitX and hitY, then reduced by defence: a roll of 12 against defence 5
		// gives -7; against defence 20 the result is 8, which becomes -1.
		int damage = GameUtil.randomBetween(attacker.hitX, attacker.hitY);
		if (byPlayer)
			damage += damage * player.damageBonus;
		damage = (short)-(damage - target.defense);
		if (damage >= 0)
			damage = -1;
		// A critical (per mille, from hitHeight) adds a fifth, truncated toward zero: -7 becomes
		// -8.
		if (GameUtil.nextRandom(1000) < attacker.hitHeight)
		{
			damage += damage / 5;
			if (byPlayer)
				setShake(1, 2, 2);
		}
		// With reflection on, the player takes no damage. A Character attacker gets the damage
		// times reflectRate instead; a free-floating sprite, which has no hp, gets nothing.
		if (target.equals(player) && target.reflectRate != 0)
		{
			if (attacker instanceof Character)
			{
				((Character)attacker).addHp(damage * target.reflectRate);
				((Character)attacker).showDamage(damage * target.reflectRate, false);
			}
			return;
		}
		if (byPlayer)
		{
			if (player.drainRate != 0)
			{
				// drainRate heals the player by the damage dealt times the rate.
				player.addHp(-damage * player.drainRate);
				// The heal is shown as a positive change.
				player.showDamage(-damage * player.drainRate, false);
			}
		}
		else
			++hitsTaken;
		target.addHp(damage);
		target.showDamage(damage, false);
		if (byPlayer)
		{
			// Player hits give a short cooldown of 3. The target faces the attacker (facing ^ 1
			// turns right to left) and is knocked back, except a boss, which only counts the hit.
			target.cooldown = 3;
			target.facing = (byte)(attacker.facing ^ 1);
			target.setMoveState(4);
			if (target.kind == 3)
			{
				hitCount++;
				target.pushSteps = new byte[6];
			}
			else if (!target.launched)
				target.pushSteps = new byte[] {2, 1, 0, 0, 0, 0, 0};
		} else
		{
			// Hits on others give a cooldown of 8. Unlocked targets are pushed away from the
			// attacker's side; locked ones only get cooldown 10 and enter state 4 at 0 hp.
			target.cooldown = 8;
			if (!target.locked)
			{
				target.pushSteps = new byte[] {4, 3, 2, 0, 0, 0, 0};
				target.facing = (byte)target.getCollisionSide(attacker);
				target.setMoveState(4);
			} else
			{
				target.cooldown = 10;
				if (target.hp <= 0)
					target.setMoveState(4);
			}
		}
	}

	public void attackWithSkill(SkillEffect skill, Character target)
	{
		// Skills that reach the player respect playerCanBeHurt; skills on others aim the hp bar at
		// the target.
		boolean hitsEnemy = false;
		if (target.equals(player))
		{
			if (!GameUtil.playerCanBeHurt)
				return;
		} else
		{
			hpBarTarget = target;
			hpBarTimer = 0;
			hitsEnemy = true;
		}
		if (target.dead)
			return;
		// A boss only counts the hit, and is staggered only while idle or walking.
		if (target.kind ==3)
		{
			hitCount++;
			if (target.moveState == 0 || target.moveState ==1)
				target.setMoveState(4);
		} else
		{
			if (!target.locked && hitsEnemy)
				if (skill.type == 21)
				{
					target.launched = true;
					target.speed = 0;
				}

			target.setMoveState(4);
		}
		target.cooldown = 3;
		target.vulnerable = false;
		// Skill damage minus defence, at least 1: damage 30 against defence 12 costs 18.
		short damage = (short)-(skill.getDamage() - target.defense);
		if (damage >= 0)
			damage = -1;
		target.addHp(damage);
		target.showDamage(damage, false);
	}

	public void spawnSkill(Character enemy, int skillType) {
		switch (skillType) {
		case 0:
		case 1:
		case 3: {
			Actor actor = new Actor(this);
			// The projectile lives for 30 ticks.
			actor.frameIndex = 30;

			initSkill(actor, enemy, skillType, 0);

			int dx = player.pixelX - actor.pixelX;
			int dy = player.pixelY - actor.pixelY;
			// It moves 5 pixels per tick along the larger axis toward the player: dx -50 and dy 20
			// give an x speed of -5.
			if (Math.abs(dx) > Math.abs(dy)) {
				actor.idleAction = (byte) (dx > 0 ? 5 : -5);
				actor.restAction = 0;
			} else {
				actor.idleAction = 0;
				actor.restAction = (byte) (dy > 0 ? 5 : -5);
			}
			sprites.addElement(actor);
			break;
		}

		case 2:
		case 4: {

			Actor actor = new Actor(this);
			actor.layer = ((short) skillType);
			actor.setPixelPosition(player.pixelX, player.pixelY);
			if (skillType == 2) {
				actor.sprite = ResourceManager.loadSprite(SkillEffect.skillPaths[3]
						+ ".sprite", SkillEffect.skillPaths[3]);
				actor.sprite.setAction(6);
			} else {
				actor.sprite = ResourceManager.loadSprite(SkillEffect.skillPaths[0]
						+ ".sprite", SkillEffect.skillPaths[0]);
				actor.sprite.setAction(28);
			}
			actor.boundsWidth = 10;
			actor.boundsHeight = 10;
			actor.setDrawDepth(0);
			// Types 2 and 4 copy the enemy's hit stats, so enemy must not be null.
			actor.hitX = enemy.hitX;
			actor.hitHeight = enemy.hitHeight;
			actor.hitWidth = enemy.hitWidth;
			sprites.addElement(actor);

			break;
		}
		case 60: {

			Actor actor = new Actor(this);
			actor.layer = ((short) skillType);
			// The cloud starts at the enemy, and nine minions are placed on a 3x3 screen grid
			// around the view with random jitter.
			actor.setPixelPosition(enemy.pixelX, enemy.pixelY);
			actor.sprite = ResourceManager.loadSprite("boss2lei.sprite", "boss2lei");
			actor.sprite.setAction(1);
			actor.hasDrawDepth = true;
			actor.drawDepth = 2000;
			actor.frameIndex = 80;
			actor.hitX = enemy.hitX;
			actor.hitHeight = enemy.hitHeight;
			actor.hitWidth = enemy.hitWidth;

			sprites.addElement(actor);

			int count = 9;

			int stepX = GameScreen.screenWidth / 3;
			int stepY = GameScreen.screenHeight / 3;
			for (int k = 0; k < count; k++) {

				int jitter = GameUtil.randomBetween(-40, 40);
				int x = 60 + stepX * (k % 3) + jitter + camera.getViewX();
				int y = 60 + stepY * (k / 3) + jitter + camera.getViewY();

				Actor minion = new Actor(this);
				minion.layer = (61);
				minion.setPixelPosition(x, y);
				minion.sprite = ResourceManager.loadSprite("boss2xue.sprite",
						"boss2xue");
				minion.enabled = false;
				minion.speed += GameUtil.randomBetween(0, 8);
				minion.frameIndex = 5;
				sprites.addElement(minion);
			}

			break;
		}
		case 70: {

			System.out.println("sssssssssssssssssssssssssssssss");

			Actor actor = new Actor(this);
			actor.layer = ((short) skillType);
			actor.setPixelPosition(player.pixelX, camera.getViewY() + 10);
			actor.sprite = ResourceManager.loadSprite("boss3zhu.sprite",
					"/npcpic/b3.png");
			actor.sprite.setAction(2);
			actor.moveState = 2;
			actor.setDrawDepth(2000);
			actor.hitX = enemy.hitX;
			actor.hitY = 10;
			sprites.addElement(actor);

			// bossSprite is a copy of the actor's sprite, drawn separately in updateUnits.
			bossSprite = ResourceManager.copySprite(actor.sprite);
			bossSprite.setPosition(player.pixelX, player.pixelY);

			break;
		}

		case 71: {

			gridPlaced = false;
			int count = 5;
			short[] angles = new short[count];
			for (int k = 0; k < count; k++) {
				// Five pillars at 0, 72, 144, 216 and 288 degrees, placed 90 pixels from the top
				// centre of the view.
				angles[k] = ((short) (k * (360 / count)));
				int dx = GameUtil.sinScaled(1000 * angles[k] / 360) * 90 / 1000;
				int dy = GameUtil.cosScaled(1000 * angles[k] / 360) * 90 / 1000;

				Actor actor = new Actor(this);
				actor.layer = ((short) skillType);

				actor.sprite = ResourceManager.loadSprite("boss3zhu.sprite",
						"/npcpic/b3.png");
				actor.setPixelPosition(camera.getViewX()
						+ (GameScreen.screenWidth >> 1) + dx, camera
						.getViewY() + dy);
				actor.sprite.setAction(2);

				actor.moveState = 2;
				actor.restAction = 70;

				// Each pillar gets a random x between 100 and 300 pixels right of the player's
				// homeX.
				actor.hitX = ((short) (player.homeX + GameUtil.randomBetween(
						100, 300)));
				sprites.addElement(actor);
			}
			bossSprite = ResourceManager.loadSprite("boss3zhu.sprite",
					"/npcpic/b3.png");
			bossSprite.setAction(3);

			break;
		}

		case 72:

			// The 4x4 grid is laid out only once until case 71 clears gridPlaced. Repeated 72
			// requests do nothing in between.
			if (!gridPlaced) {
				gridPlaced = true;

				int count = 4 * 4;
				// On a 240x320 screen the cells are 60x80; k = 5 falls in column 1, row 1, at x =
				// 120 + jitter + viewX.
				int stepX = GameScreen.screenWidth / 4;
				int stepY = GameScreen.screenHeight / 4;

				for (int k = 0; k < count; k++) {

					int jitter = GameUtil.randomBetween(-40, 40);
					int x = 60 + stepX * (k % 4) + jitter + camera.getViewX();
					int y = 60 + stepY * (k / 4) + jitter + camera.getViewY();

					Actor actor = new Actor(this);
					actor.layer = ((short) skillType);
					actor.setDrawDepth(2000);
					actor.setPixelPosition(x, y);
					actor.sprite = ResourceManager.loadSprite("gjtx0.sprite", "gjtx0");
					actor.sprite.setAction(4);
					sprites.addElement(actor);
				}
			}

			break;

		case 90: {
			int count = 4;
			for (int k = 0; k < count; k++) {

				Actor actor = new Actor(this);
				actor.layer = ((short) skillType);
				actor.sprite = ResourceManager.loadSprite("boss5dao.sprite",
						"/boss5dao.png");
				actor.sprite.setStartFrame(GameUtil.nextRandom(actor.sprite
						.getFrameCount()));
				// The blades orbit 45 pixels above the enemy; the target point is the centre case
				// 90 orbits.
				actor.setPixelPosition(enemy.pixelX, enemy.pixelY - 45);
				actor.setTarget(enemy.pixelX, enemy.pixelY - 45);
				actor.setDrawDepth(2000);
				actor.hitX = enemy.hitX;

				sprites.addElement(actor);

			}
			break;
		}
		case 91: {
			int stepX = GameScreen.screenWidth / 4;
			int stepY = GameScreen.screenHeight / 4;
			for (int k = 0; k < 2; k++) {

				int jitter = GameUtil.randomBetween(-40, 40);
				int cell = GameUtil.nextRandom(4 * 4);
				int x = 60 + stepX * (cell % 4) + jitter + camera.getViewX();
				int y = 60 + stepY * (cell / 4) + jitter + camera.getViewY();
				Actor actor = new Actor(this);
				actor.layer = ((short) skillType);

				actor.setPixelPosition(x, y);
				actor.setDrawDepth(2000);
				actor.sprite = ResourceManager.loadSprite("gjtx1.sprite", "gjtx1");
				actor.sprite.setAction(4);
				actor.enabled = (false);
				// Each of the two sparks waits 0 to 4 extra ticks before it appears.
				actor.frameIndex += GameUtil.randomBetween(0, 4);
				sprites.addElement(actor);
			}
			break;
		}
		default:
			break;
		}

		// Types 80 to 89 add a drifter 25 pixels above the enemy, copying its hit stats.
		if ((skillType >= 80) && (skillType < 90)) {

			Actor actor = new Actor(this);
			actor.layer = ((short) skillType);
			actor.setPixelPosition(enemy.pixelX, enemy.pixelY - 25);
			actor.sprite = ResourceManager.loadSprite("boss4f.sprite", "boss4f.png");
			actor.hitX = enemy.hitX;
			actor.hitHeight = enemy.hitHeight;
			actor.hitWidth = enemy.hitWidth;
			sprites.addElement(actor);
		}

		// A refresh is requested for every type, including ones that add nothing.
		needsRefresh = true;
	}

	private void initSkill(Actor actor, Character enemy, int skillType,
			int animFrame) {
		// skillType must be 0 to 3 to index skillNames. The projectile starts 20 pixels above the
		// enemy, with the type as its layer for updateUnits.
		actor.setPixelPosition(enemy.pixelX, enemy.pixelY - 20);
		actor.sprite = ResourceManager.loadSprite(skillNames[skillType],
				skillNames[skillType]);
		actor.sprite.setAction(animFrame);
		actor.facing = (enemy.facing);
		actor.layer = ((short) skillType);
		actor.setDrawDepth(2000);
		actor.hitX = enemy.hitX;
		actor.hitHeight = enemy.hitHeight;
		actor.hitWidth = enemy.hitWidth;
	}

	public void addEffect(SkillEffect effect) {
		// null is ignored.
		if (effect != null) {
			effects.addElement(effect);
			needsRefresh = true;
		}
	}

	public void updateHunt(Character enemy, Character target, int level,
			int retreatX, int retreatY) {
		// While stunned, attackTimer is raised to at least level*4+2, rerolled between that and
		// level*5+5: level 2 gives 10 to 15 whenever it is below 10.
		if (enemy.moveState == 4) {
			if (enemy.attackTimer < level * 4 + 2) {
				enemy.attackTimer = ((byte) GameUtil.randomBetween(level * 4 + 2,
						level * 5 + 5));
			}
			return;
		}

		if (enemy.moveState == 5) {

			return;
		}

		// Level 0 never hunts.
		if (level == 0) {
			return;
		}

		// While the other character is locked and this enemy is not, or while it is outside the
		// reach box, the enemy only idles and wanders near its home (wanderNearHome).
		if (((target.locked) && (!enemy.locked))
				|| enemy.outsideBox(target.pixelX, target.pixelY, enemy.hitboxW,
						enemy.hitboxH)) {
			wanderNearHome(enemy);
		} else {
			// In reach, the attack timer counts up; an attack starts when canAttack allows it,
			// otherwise after 20 ticks the enemy steps toward its slot near the target.
			enemy.attackTimer = ((byte) (enemy.attackTimer + 1));
			enemy.idleTicks = 0;
			if (canAttack(enemy)) {
				enemy.setMoveState(2);
				enemy.attackTimer = 0;
				enemy.actionTimer = 0;
			} else if (enemy.actionTimer > 20) {
				moveToward(enemy, retreatX, retreatY, 15 + enemy.retreatBase);
			}
			enemy.actionTimer = ((short) (enemy.actionTimer + 1));
		}
	}

	private void moveToward(Character enemy, int targetX, int targetY, int delay) {
		// After 100 ticks of walking the enemy gives up, idles and starts counting again.
		if (enemy.actionTimer > 100) {
			enemy.actionTimer = 0;
			enemy.setIdleAction(false);

			return;
		}
		// Setting attackTimer to Character.ATTACK_TICK lets canAttack allow a strike as soon as
		// the target lines up.
		enemy.attackTimer = Character.ATTACK_TICK;

		// Starting to walk sets flipped. moveSprite clears it on a blocked step, so a walking
		// enemy whose flag is clear stops and resets its timer.
		if (enemy.moveState != 1) {
			enemy.setMoveState(1);
			enemy.flipped = true;
		} else if (!enemy.flipped) {
			enemy.actionTimer = 0;
			enemy.setIdleAction(false);
			return;
		}
		// Axis choice compares the gaps to the player, minus the enemy's
		// bounds, even though the step direction is taken from targetX and targetY.
		boolean moveByX = false;
		// moveByX lets the horizontal facings be chosen before the vertical ones.
		if (Math.abs(enemy.pixelY - player.pixelY) - enemy.boundsHeight > Math
				.abs(enemy.pixelX - player.pixelX) - enemy.boundsWidth) {
			moveByX = true;
		}
		if (Math.abs(enemy.pixelY - player.pixelY) < enemy.boundsHeight) {
			moveByX = true;
		}
		// Facing right when the target is beyond a few pixels less than half the width: with width
		// 20, when pixelX - targetX is -8 or less.
		if ((moveByX) && (enemy.pixelX - targetX <= -enemy.boundsWidth / 2 + 2)) {
			enemy.facing = (3);
		} else if ((moveByX)
				&& (enemy.pixelX - targetX > enemy.boundsWidth / 2 - 2)) {
			enemy.facing = (2);
		} else if (enemy.pixelY - targetY <= -enemy.boundsHeight / 2 + 2) {
			enemy.facing = (1);
		} else if (enemy.pixelY - targetY > enemy.boundsHeight / 2 - 2) {
			enemy.facing = (0);
		} else {
			enemy.setIdleAction(false);
		}

		// On a change of direction the new facing is only stored in lastDir. The old facing is
		// kept and actionTimer is set to delay, so the turn is held back. On a later call facing
		// matches lastDir again and no swap occurs. A delay of 0 turns at once.
		if ((delay != 0) && (enemy.facing != enemy.lastDir)) {
			// Here the turn is held back.
			byte tmp = enemy.lastDir;
			enemy.lastDir = enemy.facing;
			enemy.facing = tmp;
			enemy.actionTimer = ((short) delay);
			enemy.setIdleAction(false);
		}
	}

	public void wanderNearHome(Character enemy) {
		enemy.actionTimer = 0;
		enemy.idleTicks = ((byte) (enemy.idleTicks + 1));
		enemy.attackTimer = Character.ATTACK_TICK;
		// This tests whether the enemy's position lies inside a homeRange square centred on its
		// home. With 64, that is within 32 pixels on each axis.
		if (GameUtil.intersects(enemy.pixelX, enemy.pixelY, 1, 1, enemy.homeX
				- homeRange / 2, enemy.homeY - (homeRange / 2), homeRange,
				homeRange)) {
			// After 20 idle ticks there is about an even chance each tick to pick a random
			// direction and walk, for up to the shared idleLimit ticks.
			if ((enemy.moveState != 1) && (enemy.idleTicks >= 20)) {
				if (GameUtil.randomBetween(0, 100) > 50) {
					return;
				}
				enemy.idleTicks = 0;
				idleLimit = ((byte) GameUtil.randomBetween(6, 10));
				enemy.setDirection(GameUtil.randomBetween(0, 3));
			} else if ((enemy.idleTicks >= idleLimit) || (!enemy.flipped)) {
				enemy.setIdleAction(false);
			}
		} else if (enemy.idleTicks >= 10) {
			// Outside the square, after 10 ticks the enemy walks home.
			enemy.moveTo(1, enemy.homeX, enemy.homeY, null);
		}
	}

	public void updateAttack(Character enemy, int level) {
		// Stunned level 1 enemies reset both timers; higher levels reroll attackTimer between
		// level*3+2 and level*4+5, for example 8 to 13 at level 2.
		if (enemy.moveState == 4) {
			if (level == 1) {
				enemy.actionTimer = 0;
				enemy.attackTimer = 0;
			} else {
				enemy.attackTimer = ((byte) GameUtil.randomBetween(level * 3 + 2,
						level * 4 + 5));
			}
			return;
		}
		if (enemy.moveState == 2) {
			// The projectile pattern is spawned on frame 2 of the attack animation, chosen by
			// attackType.
			if (enemy.sprite.getFrame() == 2) {

				spawnSkill(enemy, enemy.attackType);
			}
			return;
		}
		if (enemy.moveState == 5) {
			return;
		}

		// Levels 0 and 10 never fight at range.
		if ((level == 0) || (level == 10)) {
			return;
		}
		if (((player.locked) && (!enemy.locked))
				|| (enemy.outsideBox(player.pixelX, player.pixelY,
						enemy.hitboxW, enemy.hitboxH))) {
			enemy.charging = false;
			wanderNearHome(enemy);
		} else {
			// No attack is considered until cooldown has climbed to Character.ATTACK_TICK.
			if (enemy.attackTimer < Character.ATTACK_TICK) {
				enemy.attackTimer = ((byte) (enemy.attackTimer + 1));
				return;
			}
			boolean canAttack = false;
			// Lined up horizontally: within detectX on x and within the enemy's bounds height
			// between the two centre heights. Otherwise the vertical line-up is tried.
			if ((Math.abs(player.pixelX - enemy.pixelX) < enemy.detectX)
					&& (Math.abs(player.pixelY - player.boundsHeight / 2
							- (enemy.pixelY - enemy.boundsHeight / 2)) < enemy.boundsHeight)) {
				if (enemy.pixelX - player.pixelX <= 0) {
					enemy.facing = (3);
				} else if (enemy.pixelX - player.pixelX > 0) {
					enemy.facing = (2);
				}
				canAttack = true;
			} else if ((Math.abs(player.pixelY - player.boundsHeight / 2
					- (enemy.pixelY - enemy.boundsHeight / 2)) < enemy.detectY)
					&& (Math.abs(player.pixelX - enemy.pixelX) < enemy.boundsWidth)) {
				if (enemy.pixelY - player.pixelY <= 0) {
					enemy.facing = (1);
				} else if (enemy.pixelY - player.pixelY > 0) {
					enemy.facing = (0);
				}
				canAttack = true;
			}
			if (canAttack) {
				enemy.attackTimer = 0;
				enemy.actionTimer = 0;
				// If the player is within 50 pixels, there is a 30*level percent chance to
				// turn away instead (facing ^ 1 swaps 0/1 and 2/3). At level 4 and up this always
				// happens. cooldown 20 then delays the next try.
				if ((!enemy.outsideBox(player.pixelX, player.pixelY, 50, 50))
						&& (GameUtil.nextRandom(100) < 30 * level)) {
					enemy.attackTimer = 20;
					enemy.setDirection(enemy.facing ^ 0x1);
				} else {
					if (level > 2) {
						// Above level 2 the attack also sets charging.
						enemy.charging = true;
					}

					enemy.setMoveState(2);
				}
			} else if (enemy.actionTimer > 10) {
				// Delay 0 turns the enemy at once.
				moveToward(enemy, player.pixelX, player.pixelY, 0);
			} else {
				enemy.actionTimer = ((short) (enemy.actionTimer + 1));
			}
		}
	}

	public void updateAi(Character enemy, int ai) {
		if (!aiRunning) {

			return;
		}
		// attackLevel picks the boss pattern; other values do nothing.
		switch (ai) {
		case 1:
			updateSeek(enemy);

			break;

		case 2:
			updateRush(enemy);

			break;

		case 3:
			updateSummon(enemy);

			break;

		case 4:
			updateCircle(enemy);

			break;

		case 5:
			updateSpawnWait(enemy);
		}
	}

	private static void resetBossAi() {
		// Clears the boss counters and sprite between games.
		bossAiLevel = 0;
		aiRunning = true;
		hitCount = (attackCount = 0);
		bossSprite = null;
	}

	private void updateSeek(Character enemy) {
		if ((enemy.moveState == 0) || (enemy.moveState == 1)) {
			// Attacks from inside its detect box; otherwise it walks toward the player after 10
			// ticks.
			if (!enemy.outsideBox(player.pixelX, player.pixelY, enemy.detectX,
					enemy.detectY)) {
				enemy.attackTimer = ((byte) (enemy.attackTimer + 1));
				enemy.idleTicks = 0;
				if (canAttack(enemy)) {
					enemy.attackTimer = 0;
					enemy.actionTimer = 0;
					enemy.actionFrame = 5;
					enemy.speed = 0;
					enemy.setMoveState(2);
					enemy.charging = false;
					attackCount = ((byte) (attackCount + 1));
				}
			} else if (enemy.actionTimer > 10) {
				moveToward(enemy, player.pixelX, player.pixelY, 8);
			} else {
				enemy.actionTimer = ((short) (enemy.actionTimer + 1));
			}
		} else if (enemy.moveState == 3) {
			;
		} else if (enemy.moveState == 2) {
			;
		} else if (enemy.moveState == 5) {
			// In state 5 control goes back to the player each tick.
			controlEnabled = true;
		}
	}

	private void updateRush(Character enemy) {
		if ((enemy.moveState == 0) || (enemy.moveState == 1)) {
			if (enemy.hp <= 0) {
				endBattle(enemy);
				return;
			}

			enemy.attackTimer = ((byte) (enemy.attackTimer + 1));
			// With attackInterval 15, the special move needs 15 ticks and either more than 3
			// attacks or more than 5 hits. It calls the lightning cloud (spawn 60) and holds state
			// 3 for about 20 ticks.
			if ((enemy.attackTimer >= attackInterval)
					&& ((attackCount > 3) || (hitCount > 5))) {
				enemy.attackTimer = 0;
				enemy.actionTimer = 0;
				enemy.idleTicks = 0;
				spawnSkill(enemy, 60);
				enemy.setMoveState(3);
				attackCount = (hitCount = 0);
				return;
			} else if (canAttack(enemy)) {
				enemy.setMoveState(2);
				enemy.attackTimer = 0;
				enemy.actionTimer = 0;
				attackCount = ((byte) (attackCount + 1));
				// About 7 times in 10 an attack continues the combo.
				if (GameUtil.nextRandom(10) < 7) {
					enemy.actionFrame = enemy.comboIndex + 1;
				}

			} else if (enemy.actionTimer > 20) {
				moveToward(enemy, player.pixelX, player.pixelY, 14);
			}
			enemy.actionTimer = ((short) (enemy.actionTimer + 1));
		} else if (enemy.moveState == 3) {
			enemy.playAction(16);
			enemy.idleTicks = ((byte) (enemy.idleTicks + 1));
			if (enemy.idleTicks > 20) {
				enemy.setIdleAction(true);
			}
		} else if (enemy.moveState == 2) {
			;
		} else if (enemy.moveState == 5) {
			controlEnabled = true;
		}
	}

	private void updateSummon(Character enemy) {
		if ((enemy.moveState == 0) || (enemy.moveState == 1)) {
			if (enemy.hp <= 0) {
				endBattle(enemy);
				return;
			}

			enemy.attackTimer = ((byte) (enemy.attackTimer + 1));
			// Here more than 5 hits alone is enough for the special move; attacks also need the
			// interval.
			if (((enemy.attackTimer >= attackInterval) && (attackCount > 3))
					|| (hitCount > 5)) {
				enemy.attackTimer = 0;
				enemy.actionTimer = 0;
				enemy.setMoveState(3);
				attackCount = (hitCount = 0);
				enemy.speed = 0;
				return;
			} else if (canAttack(enemy)) {
				enemy.setMoveState(2);
				enemy.attackTimer = 0;
				enemy.actionTimer = 0;

				attackCount = ((byte) (attackCount + 1));
			} else if (enemy.actionTimer > 20) {
				moveToward(enemy, player.pixelX, player.pixelY, 14);
			}
			enemy.actionTimer = ((short) (enemy.actionTimer + 1));
		} else if (enemy.moveState == 3) {
			// In the summon the boss is hidden and its summon animation is drawn at its spot. When
			// that ends, the pillars are spawned (70), and the boss returns once every skill
			// sprite is gone.
			if (enemy.speed == 0) {
				enemy.enabled = false;
				if (summonSprite == null) {
					summonSprite = ResourceManager.loadSprite("npcxs", "npcxs");

					summonSprite.setAction(2);
				}
				summonSprite.nextFrame();
				summonSprite.draw(enemy.pixelX - camera.getViewX(), enemy.pixelY
						- camera.getViewY());
				if (summonSprite.isActionFinished()) {
					summonSprite = null;
					enemy.speed = 1;
					spawnSkill(enemy, 70);
				}
			} else if ((enemy.speed == 1) && (sprites.size() == 0)) {
				enemy.enabled = (true);
				enemy.setIdleAction(true);
			}
		} else if (enemy.moveState == 2) {
			;
		} else if (enemy.moveState == 5) {
			controlEnabled = true;
		}
	}

	private void updateCircle(Character enemy) {
		if ((enemy.moveState == 0) || (enemy.moveState == 1)) {
			if (enemy.hp <= 0) {
				endBattle(enemy);
				return;
			}

			enemy.attackTimer = ((byte) (enemy.attackTimer + 1));
			// The circling phase starts only when the player is inside the 200 box and the
			// counters exceed 4.
			if ((!enemy.outsideBox(player.pixelX, player.pixelY, 200, 200))
					&& (enemy.attackTimer >= attackInterval)
					&& ((attackCount > 4) || (hitCount > 4))) {
				enemy.setMoveState(3);
				enemy.attackTimer = 0;
				enemy.actionTimer = 0;
				attackCount = (hitCount = 0);
				return;
			} else if (canAttack(enemy)) {
				enemy.setMoveState(2);
				enemy.attackTimer = 0;
				enemy.actionTimer = 0;
				attackCount = ((byte) (attackCount + 1));

			} else if (enemy.actionTimer > 20) {
				moveToward(enemy, player.pixelX, player.pixelY, 14);
			}
			enemy.actionTimer = ((short) (enemy.actionTimer + 1));
		} else if (enemy.moveState == 3) {
			enemy.playAction(16);
			if (enemy.pixelX - player.pixelX <= -50)
				moveSprite(enemy, 3, 0, false);
			else if (enemy.pixelX - player.pixelX > 50)
				moveSprite(enemy, -3, 0, false);
			else if (enemy.pixelY - player.pixelY <= -50)
				moveSprite(enemy, 0, 3, false);
			else if (enemy.pixelY - player.pixelY > 50) {
				moveSprite(enemy, 0, -3, false);
			}
			// Starting from 0, a volley of two drifters and a shake comes every third tick; with
			// the limit of 50 that is 17 volleys over 51 ticks.
			if (enemy.attackTimer % 3 == 0) {
				spawnSkill(enemy, 80 + GameUtil.nextRandom(4));
				spawnSkill(enemy, 84 + GameUtil.nextRandom(4));
				setShake(1, 4, 2);
			}

			enemy.attackTimer = ((byte) (enemy.attackTimer + 1));
			if (enemy.attackTimer > 50) {
				enemy.attackTimer = 0;
				enemy.setIdleAction(true);
			}
		} else if (enemy.moveState == 2) {
			;
		} else if (enemy.moveState == 5) {
			controlEnabled = true;
		}
	}

	private void updateSpawnWait(Character enemy) {
		if ((enemy.moveState == 0) || (enemy.moveState == 1)) {
			if (enemy.hp <= 0) {
				endBattle(enemy);
				return;
			}

			enemy.attackTimer = ((byte) (enemy.attackTimer + 1));
			// This pattern needs only more than one attack, or more than four hits, within 200
			// pixels. It spawns the blades (90) and the grid (91), and returns when no skill
			// sprite is left.
			if ((!enemy.outsideBox(player.pixelX, player.pixelY, 200, 200))
					&& (enemy.attackTimer >= attackInterval)
					&& ((attackCount > 1) || (hitCount > 4))) {
				enemy.setMoveState(3);
				spawnSkill(enemy, 90);
				spawnSkill(enemy, 91);
				enemy.attackTimer = 0;
				enemy.actionTimer = 0;
				attackCount = (hitCount = 0);
				return;
			} else if (canAttack(enemy)) {
				enemy.setMoveState(2);
				enemy.attackTimer = 0;
				enemy.actionTimer = 0;

				attackCount = ((byte) (attackCount + 1));
			} else if (enemy.actionTimer > 20) {
				moveToward(enemy, player.pixelX, player.pixelY, 14);
			}
			enemy.actionTimer = ((short) (enemy.actionTimer + 1));
		} else if (enemy.moveState == 3) {
			enemy.playAction(16);
			if (sprites.size() == 0) {

				enemy.enabled = (true);
				enemy.setIdleAction(true);
			}
		} else if (enemy.moveState == 2) {
			;
		} else if (enemy.moveState == 5) {
			controlEnabled = true;
		}
	}

	private void endBattle(Character enemy) {
		// Marks the boss as ended and removes its sprites and sparks. The state 5 branches of the
		// pattern methods give control back whenever updateAi runs again.
		enemy.moveState = 5;
		hitSparks = null;
		sprites.removeAllElements();
		controlEnabled = false;
		player.setIdleAction(true);
	}

	private boolean canAttack(Character enemy) {
		// The vertical tolerance is half the enemy height plus 2: with height 10, the centre
		// heights may differ by 6.
		if ((Math.abs(player.pixelX - enemy.pixelX) < enemy.detectX)
				&& (Math.abs(player.pixelY - player.boundsHeight / 2
						- (enemy.pixelY - enemy.boundsHeight / 2)) < enemy.boundsHeight / 2 + 2)) {
			if (enemy.pixelX - player.pixelX <= 0) {
				enemy.facing = (3);
			} else if (enemy.pixelX - player.pixelX > 0) {
				enemy.facing = (2);
			}
			// Facing is turned toward the player even when the timer is not ready.
			return enemy.attackTimer >= Character.ATTACK_TICK;
		}
		if ((Math.abs(player.pixelY - player.boundsHeight / 2
				- (enemy.pixelY - enemy.boundsHeight / 2)) < enemy.detectY)
				&& (Math.abs(player.pixelX - enemy.pixelX) < enemy.boundsWidth / 2 + 2)) {
			if (enemy.pixelY - player.pixelY <= 0) {
				enemy.facing = (1);
			} else if (enemy.pixelY - player.pixelY > 0) {
				enemy.facing = (0);
			}

			return enemy.attackTimer >= Character.ATTACK_TICK;
		}

		return false;
	}

	public void beforePaint(Graphics g) {

		// One load step runs per paint while the application is not paused. Steps with no case do
		// nothing and just advance the bar.
		if (!BeginMidlet.paused)
			switch (loadKind) {
			case 1:
				loadNewMapStep();
				loadStep += 1;
				break;
			case 2:
				loadSavedGameStep();
				loadStep += 1;
				break;
			}
		if (loadStep == 1) {
			// Runs once per load, after step 0.
			tipIndex = ((byte) ((tipIndex + 1) % loadingTips.length));

		} else if (loadStep >= 12) {
			// The step is held at 11 until mapShown is set; then the caches are released and
			// loadState 1 lets handleKeyInput read input.
			loadStep = 11;
			if (mapShown) {
				ResourceManager.clearCache();
				ResourceManager.releaseAll();
				Card.resetDbs();
				Character.enemyDb = null;
				loadState = 1;
			}
		}
		drawProgress(this.loadStep);

	}

    public static void drawProgress(int progress) {
        String text = loadingTips[GameWorld.tipIndex];
        // Longer tips are drawn higher: 200 pixels of text on a 240-wide screen raises it by 8
        // plus 10.
        GameUtil.drawTextInRect(text, 20, GameScreen.screenHeight / 2 - GameScreen.font.stringWidth(text) * 10 / GameScreen.screenWidth - 10, GameScreen.screenWidth - 40, 20, 16777215);
        // The bar is 10 pixels per step.
        ResourceManager.drawRect((byte) 1, GameScreen.screenWidth / 2 - 55, GameScreen.screenHeight - 18, progress * 10, 2, true, 20, 5497087, 2000);
        ResourceManager.drawLine(GameScreen.screenWidth / 2 - 55, GameScreen.screenHeight - 18, GameScreen.screenWidth / 2 - 55 + progress * 10, GameScreen.screenHeight - 18, 20, 1934065, 2000);
        // The label reads progress*9+1 percent: step 1 shows 10 and step 11 shows 100.
        GameUtil.drawNumberReversed(0, "" + (progress * 9 + 1) + "%", GameScreen.screenWidth / 2 + 10, GameScreen.screenHeight - 30, 2000);
    }

    // Restores a saved game, one loading step per state.
    private void loadSavedGameStep() {
        try {
            // Reads happen only in steps 1, 5, 7, 9 and 10, in the order the save wrote them;
            // steps 2, 6 and 8 do nothing.
            switch (loadStep) {
                case 1: {
                    GameWorld.mapLoadWaitScript = null;
                    ResourceManager.unloadAll();
                    GameUtil.clearCurrentPanel();
                    MainScreen.loadNotes();
                    leaveVillage();
                    resetGame();
                    GameScreen.stopMusic(false);
                    if (GameWorld.camera != null) {
                        GameWorld.camera.release();
                        TileMap.renderer = null;
                        GameWorld.camera = null;
                    }
                    setShake(0, 2, 0);
                    // The first fields of the record are the ones writeGameState writes first.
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
                    GameWorld.boundLeft = recordStore.readShort();
                    GameWorld.boundTop = recordStore.readShort();
                    GameWorld.boundRight = recordStore.readShort();
                    GameWorld.boundBottom = recordStore.readShort();
                    break;
                }
                case 7: {
                    if (GameWorld.player == null) {
                        createPlayer();
                    }
                    // Arguments are evaluated left to right, so x is read before y.
                    GameWorld.player.setPixelPosition(recordStore.readShort(), recordStore.readShort());
                    GameWorld.player.facing = recordStore.readByte();
                    GameWorld.player.locked = recordStore.readBoolean();
                    GameWorld.player.playAction(4);
                    readPlayer(recordStore);
                    GameWorld.player.setIdleAction(true);
                    readLabels(recordStore);
                    break;
                }
                case 9: {
                    readObjects(recordStore);
                    break;
                }
                case 10: {
                    controlEnabled = true;
                    setMode(1);
                    focusOn((Actor) GameWorld.player);
                    tempCanFly = recordStore.readBoolean();
                    enemyVisible = recordStore.readBoolean();
                    attackEnabled = recordStore.readBoolean();
                    MainScreen.canSave = recordStore.readBoolean();
                    rebuildDrawList(enemyVisible);
                    // shortcutKinds and shortcutIndexes are read as interleaved pairs, one kind byte
                    // and one count byte per slot, so the saved layout depends on both arrays
                    // keeping the same length of 4.
                    for (int index = 0; index < GameWorld.shortcutKinds.length; ++index) {
                        GameWorld.shortcutKinds[index] = recordStore.readByte();
                        GameWorld.shortcutIndexes[index] = recordStore.readByte();
                    }
                    GameWorld.hasKey = recordStore.readBoolean();
                    GameWorld.hasMap = recordStore.readBoolean();
                    GameWorld.hasBoat = recordStore.readBoolean();
                    GameWorld.hasRing = recordStore.readBoolean();
                    GameWorld.debugMode = recordStore.readBoolean();
                    if (GameWorld.debugMode) {

                    }
                    readCards(recordStore);
                    // Only slots of kind 1 get a card reference, looked up in row 4 of
                    // Card.bags by the saved count; every other kind leaves shortcutItems null.
                    for (int index = 0; index < GameWorld.shortcutKinds.length; ++index) {
                        GameWorld.shortcutItems[index] = null;
                        switch (GameWorld.shortcutKinds[index]) {
                            case 1: {
                                GameWorld.shortcutItems[index] = Card.bags[4][GameWorld.shortcutIndexes[index]];
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    TempLayer.saveVersion = recordStore.readByte();
                    GameWorld.enemyCanRun = recordStore.readBoolean();
                    GameWorld.enemyAi = recordStore.readBoolean();
                    // mapToneValue is an offset added to the map tiles and to each static object's
                    // sprite id. For example, an id of 30 with a tone of 2 becomes 32, and the old id is
                    // unloaded first so the resource can be released.
                    GameWorld.mapToneValue = recordStore.readByte();
                    GameWorld.camera.shiftTileImages(GameWorld.mapToneValue);
                    int size = GameWorld.staticObjects.size();
                    for (int index = 0; index < size; ++index) {
                        Actor object = (Actor) GameWorld.staticObjects.elementAt(index);
                        ResourceManager.unload(object.sprite.spriteSheet);
                        object.sprite.spriteSheet += GameWorld.mapToneValue;
                        ResourceManager.load(object.sprite.spriteSheet);
                    }
                    // The music path comes right after the tone byte, as saveToSlot wrote it.
                    GameScreen.playMusic(recordStore.readString(), -1);
                    kills = recordStore.readShort();
                    deaths = recordStore.readShort();
                    pendingMenuName = recordStore.readString();
                    fightCount = recordStore.readByte();
                    enemyHpPercent = recordStore.readShort();
                    enemyCountTrigger = recordStore.readShort();
                    enemySelector = recordStore.readShort();
                    // enemySelector picks where the boss comes from: a positive value looks up an id in
                    // enemies, a negative value is negated and passed to findEnemy, and zero
                    // means there is no boss. A negative enemyHpPercent also skips the restore.
                    if (GameWorld.enemyHpPercent >= 0 && enemySelector != 0) {
                        if (enemySelector > 0) {
                            GameWorld.bossTarget = (Character) findById(enemySelector, GameWorld.enemies);
                        } else {
                            GameWorld.bossTarget = findEnemy(-enemySelector);
                        }
                        if (GameWorld.bossTarget != null) {
                            GameWorld.bossTarget.minHp = (short) (GameWorld.bossTarget.maxHp * GameWorld.enemyHpPercent / 100);
                        }
                    }
                    autoSave = recordStore.readBoolean();
                    canKeyKill = recordStore.readBoolean();
                    cheatMode = recordStore.readBoolean();
                    autoHeal = recordStore.readBoolean();
                    killCount = recordStore.readShort();
                    // The record closes after its last field.
                    recordStore.close();
                    ResourceManager.load(105);
                    ResourceManager.load(ResourceManager.lastImageId());
                    break;
                }
                case 11: {
                    // Step 11 shows the map.
                    GameScreen.showMap();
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
    private void loadNewMapStep() {
        switch (loadStep) {
            case 1: {
                ResourceManager.unloadAll();
                leaveVillage();
                mapShown = false;
                // player must already exist here.
                GameWorld.player.enabled = true;
                controlEnabled = false;
                combatEnabled = 0;
                resetGame();
                GameScreen.stopMusic(false);
                if (GameWorld.camera != null) {
                    GameWorld.camera.release();
                    TileMap.renderer = null;
                    GameWorld.camera = null;
                }
                System.gc();
                break;
            }
            case 2: {
                // Entering a new map resets the tone to 0, so state 10 adds nothing to the tile or
                // static object sprite ids unless something changes the value in between.
                GameWorld.mapToneValue = 0;
                setShake(0, 2, 0);
                GameWorld.enemyVisible = true;
                GameWorld.attackEnabled = true;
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
                GameWorld.boundRight = GameWorld.camera.pixelWidth;
                GameWorld.boundBottom = GameWorld.camera.pixelHeight;
                // Resumes the script enterMap paused. Step 10 then applies the tone and rebuilds
                // drawList from whatever the lists then hold.
                if (GameWorld.mapLoadWaitScript != null) {
                    GameWorld.mapLoadWaitScript.setRunning(true);
                    GameWorld.mapLoadWaitScript = null;
                }
                break;
            }
            case 10: {
                if (GameWorld.camera != null) {
                    GameWorld.camera.shiftTileImages(GameWorld.mapToneValue);
                }
                int size = GameWorld.staticObjects.size();
                for (int index = 0; index < size; ++index) {
                    Actor object = (Actor) GameWorld.staticObjects.elementAt(index);
                    ResourceManager.unload(object.sprite.spriteSheet);
                    object.sprite.spriteSheet += GameWorld.mapToneValue;
                    ResourceManager.load(object.sprite.spriteSheet);
                }
                ResourceManager.load(105);
                ResourceManager.load(ResourceManager.lastImageId());
                rebuildDrawList(GameWorld.enemyVisible);
                break;
            }
            default:
                break;
        }
    }

    private void leaveVillage() {
        // setLocationName sets the flag again from the map's name.
        inVillage = false;
    }

    public static void addCard(Card card) {
        // Attaches the drop effect before the card is listed, so drawEffects finds it at once.
        card.attachDropEffect();
        GameWorld.droppedItems.addElement(card);
        GameWorld.needsRefresh = true;
    }

    public void removeCard(Card card) {
        card.detachDropEffect();
        GameWorld.droppedItems.removeElement(card);
        GameWorld.needsRefresh = true;
    }

    public static void setShortcut(int slot, int kind, int entryIndex) {
        // An entry already on another slot is cleared first, so each entry sits on one slot:
        // moving bag item 3 from slot 0 to slot 2 empties slot 0.
        for (int index = 0; index < GameWorld.shortcutKinds.length; ++index) {
            if (GameWorld.shortcutKinds[index] == kind && GameWorld.shortcutIndexes[index] == entryIndex) {
                clearSlot(index);
                break;
            }
        }
        GameWorld.shortcutKinds[slot] = (byte) kind;
        GameWorld.shortcutIndexes[slot] = (byte) entryIndex;
        switch (GameWorld.shortcutKinds[slot]) {
            case 1: {
                // Item slots cache the card from bag row 4.
                GameWorld.shortcutItems[slot] = Card.bags[4][entryIndex];
                break;
            }
            default:
                break;
        }
    }

    public static void clearSlot(int slot) {
        // The index is kept; kind 0 marks the slot empty.
        GameWorld.shortcutKinds[slot] = 0;
        GameWorld.shortcutItems[slot] = null;
    }

    private static void drawSlot(int slot, int x, int y) {
        switch (GameWorld.shortcutKinds[slot]) {
            case 1: {
                // Cards are drawn 2 pixels higher than skill icons.
                if (GameWorld.shortcutItems[slot] != null) {
                    GameWorld.shortcutItems[slot].renderSprite(x, y - 2, 2000);
                    break;
                }
                break;
            }
            case 2: {
                if (MainScreen.skillTable[GameWorld.shortcutIndexes[slot]] != null) {
                    SkillEffect.skillSprite.spriteSheet = 82;
                    SkillEffect.skillSprite.setAction(MainScreen.skillTable[GameWorld.shortcutIndexes[slot]].iconAction);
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
        switch (GameWorld.shortcutKinds[slot]) {
            case 1: {
                if (GameWorld.shortcutItems[slot] != null) {
                    // useItem returning false shows a dialog that the item cannot be used here.
                    if (Card.useItem(GameWorld.player, GameWorld.shortcutItems[slot])) {
                        for (int index = 0; index < Card.bags[4].length; ++index) {
                            // The matching card in row 4 loses one; when its stack reaches 0 or
                            // less, the slot is emptied.
                            if (Card.bags[4][index] != null && Card.bags[4][index] == GameWorld.shortcutItems[slot]) {
                                Card.removeFromBag(4, index, 1);
                                if (GameWorld.shortcutItems[slot].stack <= 0) {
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
                // Skills are ignored while attacking is disabled.
                if (!GameWorld.attackEnabled) {
                    return;
                }
                final ItemDef skillDef = MainScreen.skillTable[GameWorld.shortcutIndexes[slot]];
                // A skill starts only when it exists, the player's moveState is not 3, and no
                // other skill is active, so only one skill can run at a time.
                if (skillDef != null && GameWorld.player.moveState != 3 && GameWorld.activeSkill == null) {
                    final SkillEffect skill = new SkillEffect(this, GameWorld.player);
                    skill.loadSkill(skillDef.typeId);
                    skill.setLevel(skillDef.level);
                    System.out.println("----------   " + skillDef.typeId);
                    // The mana check and the cost deduction both apply only when
                    // GameUtil.manaCostEnabled is set; with autoHeal on, the skill starts even
                    // without enough mana.
                    if (GameWorld.player.mp < skill.getMpCost() && GameUtil.manaCostEnabled && !GameWorld.autoHeal) {
                        if (GameScreen.dialogLines.size() == 0) {
                            GameScreen.showDialog("魔法值不够", 2000, 500);
                        }
                        break;
                    }
                    // From here the cast is committed: the player enters state 3, takes the
                    // skill's phase and a cooldown of 5, and is not vulnerable.
                    GameWorld.activeSkill = skill;
                    GameWorld.player.setMoveState(3);
                    GameWorld.player.phase = GameWorld.activeSkill.phase;
                    if (GameWorld.activeSkill.additive) {
                        addEffect(GameWorld.activeSkill);
                    }
                    GameWorld.player.cooldown = 5;
                    GameWorld.player.vulnerable = false;
                    if (GameUtil.manaCostEnabled) {
                        GameWorld.player.addMp(-skill.getMpCost());
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    public void paint(Graphics graphics) {
        // In this mode only a full-screen fill, the enabled NPCs (unless noMapHideNpcs is set)
        // and the player are drawn, and the method returns before the map and HUD.
        if (GameWorld.noMapMode) {
            ResourceManager.drawRect((byte) 1, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, true, 0, 0, 1);
            if (!GameWorld.noMapHideNpcs) {
                for (int index = GameWorld.npcs.size() - 1; index >= 0; --index) {
                    Character npc = (Character) GameWorld.npcs.elementAt(index);
                    if (npc != null && npc.enabled) {
                        npc.updateSprite();
                        npc.renderWithOffset(npc.pixelX - GameWorld.camera.viewX, npc.pixelY - GameWorld.camera.viewY);
                    }
                }
            }
            GameWorld.player.updateSprite();
            GameWorld.player.renderWithOffset(GameWorld.player.pixelX - GameWorld.camera.viewX, GameWorld.player.pixelY - GameWorld.camera.viewY);
            return;
        }
        // Drawing order: map and location banner, actors, drop effects, skills and sparks, HUD,
        // enemy hp bar, message, teach marker, flash, then the fade bars on top.
        if (GameWorld.camera != null) {
            GameWorld.camera.paint(graphics);
            this.drawLocationBanner(GameScreen.screenWidth / 2, 80);
        }
        this.drawSprites(graphics);
        this.drawEffects(graphics);
        this.drawPlaceholder(graphics);
        this.drawOverlays(graphics);
        if (GameWorld.hudVisible) {
            drawStatusBars(graphics, 0, 0);
            // Slots are hidden while a dialog box is open or the player is within 30 pixels of the
            // bottom of the screen.
            if (!DialogBox.boxOpen && GameWorld.player.pixelY - GameWorld.camera.viewY < GameScreen.screenHeight - 30) {
                drawSpellSlots(graphics);
                ResourceManager.drawImage(19, 0, GameScreen.screenHeight, 36);
                ResourceManager.drawImage(19, GameScreen.screenWidth, GameScreen.screenHeight, 40, 2, 2000);
                ResourceManager.drawImageRegion(20, 0, GameScreen.screenHeight - 19, 0, 0, 26, 14, 0);
                ResourceManager.drawImageRegion(20, GameScreen.screenWidth - 26, GameScreen.screenHeight - 19, 0, 14, 26, 14, 0);
                ResourceManager.drawImage(78, GameScreen.screenWidth >> 1, GameScreen.screenHeight - 1, 33);
            }
        }
        if (GameWorld.hpBarTarget != null) {
            ResourceManager.drawRect((byte) 1, GameScreen.screenWidth - 60, 13, 50, 4, true, 0, 7105644, 2000);
            // The bar is 50 pixels at full hp: 75 of 250 fills 15.
            ResourceManager.drawRect((byte) 1, GameScreen.screenWidth - 60, 13, GameWorld.hpBarTarget.hp * 50 / GameWorld.hpBarTarget.maxHp, 4, true, 0, 15414299, 2000);
            ++GameWorld.hpBarTimer;
            // The bar hides after 21 frames or when the target dies; each hit resets the timer.
            if (GameWorld.hpBarTimer > 20 || GameWorld.hpBarTarget.hp <= 0) {
                GameWorld.hpBarTimer = 0;
                GameWorld.hpBarTarget = null;
            }
        }
        this.drawMessage(graphics, GameScreen.screenWidth / 2, GameScreen.screenHeight - 30);
        if (GameWorld.teachSiteActive) {
            this.drawOffset(GameWorld.teachSiteX - GameWorld.camera.getViewX(), GameWorld.teachSiteY + 40 - GameWorld.camera.getViewY());
        } else {
            this.drawOffset(GameWorld.player.pixelX - GameWorld.camera.getViewX(), GameWorld.player.pixelY - GameWorld.camera.getViewY());
        }
        this.drawFlash();
        this.drawFade(graphics);
        // Flushed last, so list changes made during the tick appear in the next frame.
        this.flushRemovedSprites();
    }

    private void drawPlaceholder(Graphics graphics) {
    }

    private synchronized void flushRemovedSprites() {
        // Removes ended enemies, then rebuilds drawList.
        int size = this.endedUnits.size();
        if (GameWorld.needsRefresh || size > 0) {
            for (int index = size - 1; index >= 0; --index) {
                GameWorld.enemies.removeElement(this.endedUnits.elementAt(index));
                this.endedUnits.removeElementAt(index);
            }
            rebuildDrawList(GameWorld.enemyVisible);
            GameWorld.needsRefresh = false;
        }
    }

    private void drawEffects(Graphics graphics) {
        // Only dropped cards have effects drawn here.
        for (int index = GameWorld.droppedItems.size() - 1; index >= 0; --index) {
            ((Card) GameWorld.droppedItems.elementAt(index)).drawDropEffect();
        }
    }

    private void drawLocationBanner(int x, int y) {
        // The banner first opens vertically by a quarter of a text line's height each frame until
        // it is taller than the font height plus 4. Then it shows the location name for about 20
        // more frames before it clears bannerPending.
        if (GameWorld.bannerPending && !GameScreen.fading) {
            boolean opened = true;
            GameWorld.bannerWidth = (short) (GameScreen.screenWidth + 8);
            if (GameWorld.bannerHeight < GameScreen.fontHeight + 4) {
                // With a font height of 16 the banner grows by 4 per frame, is opened on the sixth
                // frame at height 20, and closes after 21 more.
                GameWorld.bannerHeight += (GameScreen.fontHeight + 2) / 4;
                opened = false;
            }
            if (GameWorld.bannerHeight > 0) {
                GameScreen.drawPanel(x - GameWorld.bannerWidth / 2, y - GameWorld.bannerHeight / 2, GameWorld.bannerWidth, GameWorld.bannerHeight);
            }
            if (opened) {
                ++GameWorld.bannerTimer;
                if (GameWorld.bannerTimer > 20) {
                    GameWorld.bannerPending = false;
                }
                ResourceManager.drawText(GameWorld.locationName, x, y - GameScreen.fontHeight / 2, 17, 16777215, 2000);
            }
        }
    }

    private void drawText(String s) {}

    private void drawOffset(int x, int y) {
    }

    /**
     * The flash fills the screen every other frame. It stops once frame passes duration; a
     * duration of 0 keeps it flashing until something else clears flashActive. The color is
     * stored in flashColor.
     */
    public static void startFlash(int duration, int color) {
        GameWorld.flashActive = true;
        GameWorld.frame = 0;
        GameWorld.flashDuration = duration;
        GameWorld.flashColor = color;
    }

    private void drawFlash() {
        if (GameWorld.flashActive) {
            // The flash covers even frames only; a duration of 10 stops it when frame reaches 11.
            if (GameWorld.frame % 2 == 0) {
                ResourceManager.drawRect((byte) 1, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, true, 20, GameWorld.flashColor, 2000);
            }
            if (GameWorld.flashDuration != 0) {
                if (GameWorld.frame > GameWorld.flashDuration) {
                    GameWorld.flashActive = false;
                    GameWorld.flashDuration = 0;
                }
            }
        }
    }

    private void drawFade(Graphics graphics) {
        if (GameWorld.blackScreenFade) {
            if (GameWorld.blackScreenOn) {
                // The bars grow by blackScreenStart per frame: step 3 to an end of 37 takes 13
                // frames and reaches 39, and the script resumes on the next frame.
                if (GameWorld.blackScreenTimer < GameWorld.blackScreenEnd) {
                    GameWorld.blackScreenTimer += GameWorld.blackScreenStart;
                } else if (GameWorld.blackScreenInput != null) {
                    GameWorld.blackScreenInput.setRunning(true);
                    GameWorld.blackScreenInput = null;
                }
            } else if (GameWorld.blackScreenEnd > 1) {
                // Closing shrinks the end and the timer together until the end is 1 or less, then
                // resumes any parked script.
                GameWorld.blackScreenEnd -= GameWorld.blackScreenStart;
                GameWorld.blackScreenTimer -= GameWorld.blackScreenStart;
            } else if (GameWorld.blackScreenInput != null) {
                GameWorld.blackScreenInput.setRunning(true);
                GameWorld.blackScreenInput = null;
            }
            ResourceManager.drawRect((byte) 1, 0, 0, GameScreen.screenWidth, GameWorld.blackScreenTimer, true, 20, 0, 2000);
            ResourceManager.drawRect((byte) 1, 0, GameScreen.screenHeight - GameWorld.blackScreenTimer, GameScreen.screenWidth, GameWorld.blackScreenTimer, true, 20, 0, 2000);
        }
    }

    public static void drawSpellSlots(Graphics graphics) {
        for (int index = 0; index < GameWorld.slotPositions.length; ++index) {
            GameUtil.drawShadowBox(GameWorld.slotPositions[index][0], GameWorld.slotPositions[index][1], 19, 19, 10790564, 529449);
            // The slot content is drawn 10 pixels in and 18 down from the slot's corner.
            drawSlot(index, 10 + GameWorld.slotPositions[index][0], GameWorld.slotPositions[index][1] + 18);
            GameUtil.drawNumberReversedWithSpacing(0, GameWorld.keyNames[index], GameWorld.slotPositions[index][0] + 19, GameWorld.slotPositions[index][1], 7, 9, 2000);
        }
    }

    private void drawOverlays(Graphics graphics) {
        int size = effects.size();
        for (int index = 0; index < size; ++index) {
            ((SkillEffect) effects.elementAt(index)).render(graphics);
        }
        if (GameWorld.hitSparks != null) {
            for (int index = GameWorld.hitSparks.size() - 1; index >= 0; --index) {
                final AnimatedSprite spark = (AnimatedSprite) GameWorld.hitSparks.elementAt(index);
                final int x = spark.getX();
                final int y = spark.getY();
                spark.draw(x - GameWorld.camera.getViewX(), y - GameWorld.camera.getViewY(), 2000);
                spark.setPosition(x, y);
            }
        }
    }

    private void drawMessage(Graphics graphics, int x, int y) {
        int size = messageLog.size();
        if (size > 0) {
            String text = (String) messageLog.elementAt(0);
            // The box opens by 30 wide and 6 tall per frame: with font height 16 it takes 4
            // frames, to 120x24, before the text shows.
            if (messageBoxHeight < GameScreen.fontHeight + 4) {
                messageBoxWidth += 30;
                messageBoxHeight += 6;
                MainScreen.drawHighlightFrame(x - (messageBoxWidth >> 1), y - (messageBoxHeight >> 1), messageBoxWidth, messageBoxHeight);
            } else {
                MainScreen.drawHighlightFrame(x - (messageBoxWidth >> 1), y - (messageBoxHeight >> 1), messageBoxWidth, messageBoxHeight);
                ResourceManager.drawText(text, x, y - (GameScreen.fontHeight >> 1), 17, 16776960, 2000);
                messageTimer--;
                // messageTimer counts down while a message shows: the last message in the queue stays
                // for 21 frames, and each one with more behind it stays for 11.
                if (messageTimer < -(size == 1 ? '\u0014' : '\n')) {
                    messageLog.removeElementAt(0);
                    messageBoxWidth = 0;
                    messageBoxHeight = 0;
                    messageTimer = 0;
                }
            }
        }
    }

    private void drawSprites(Graphics graphics) {
        if (GameWorld.drawList != null) {
            for (int index = 0, length = GameWorld.drawList.length, index2 = 0; index2 < length; ++index2, ++index) {
                // drawList is drawn in its order, and arrows are drawn after it, on top.
                if (GameWorld.drawList[index] != null && GameWorld.drawList[index].enabled) {
                    GameWorld.drawList[index].renderWithOffset(GameWorld.drawList[index].pixelX - GameWorld.camera.getViewX(), GameWorld.drawList[index].pixelY - GameWorld.camera.getViewY());
                }
            }
        }
        for (int size = GameWorld.arrowList.size(), index = 0; index < size; ++index) {
            final Actor arrow = (Actor) GameWorld.arrowList.elementAt(index);
            arrow.renderWithOffset(arrow.pixelX - GameWorld.camera.getViewX(), arrow.pixelY - GameWorld.camera.getViewY());
        }
    }

    public static void drawStatusBars(final Graphics graphics, int x, int y) {
        ResourceManager.drawImage(13, x, y, 20, 0, 2000);
        // Bars start 39 pixels right of the panel image: hp at 9, mp at 22 and experience at 36
        // pixels down.
        int barX = x + 39;
        int barY = y + 9;
        ResourceManager.drawRect((byte) 1, barX, barY, 48, 6, false, 20, 0, 2000);
        ResourceManager.drawRect((byte) 1, barX, barY + 1, 47, 4, false, 20, 16777213, 2000);
        // Each bar fills 46 pixels scaled by current over maximum; maxHp, maxMp and expNeeded()
        // must not be 0.
        ResourceManager.drawRect((byte) 1, barX + 1, barY + 2, GameWorld.player.hp * 46 / GameWorld.player.maxHp, 3, true, 0, 15682824, 2000);
        // With 120 of 240 hp, the bar is 23 pixels wide.
        GameUtil.drawNumber(0, "" + GameWorld.player.hp + "/" + GameWorld.player.maxHp, barX + 1, barY - 6, 2000);
        barX = x + 39;
        barY = y + 22;
        ResourceManager.drawRect((byte) 1, barX, barY, 48, 6, false, 20, 0, 2000);
        ResourceManager.drawRect((byte) 1, barX, barY + 1, 47, 4, false, 20, 16777213, 2000);
        ResourceManager.drawRect((byte) 1, barX + 1, barY + 2, GameWorld.player.mp * 46 / GameWorld.player.maxMp, 3, true, 0, 3772143, 2000);
        GameUtil.drawNumber(0, "" + GameWorld.player.mp + "/" + GameWorld.player.maxMp, barX + 2, barY - 7, 2000);
        barX = x + 39;
        barY = y + 36;
        ResourceManager.drawImageRegion(104, x + 24, y + 29, 0, 30, 15, 15, 0, 0, 2000);
        ResourceManager.drawRect((byte) 1, barX, barY, 48, 6, false, 20, 0, 2000);
        ResourceManager.drawRect((byte) 1, barX, barY + 1, 47, 4, false, 20, 16777213, 2000);
        ResourceManager.drawRect((byte) 1, barX, barY + 2, GameWorld.player.exp * 46 / GameWorld.player.expNeeded(), 3, true, 0, 12517623, 2000);
        GameUtil.drawNumber(0, "" + GameWorld.player.exp + "/" + GameWorld.player.expNeeded(), barX + 1, barY - 7, 2000);
        // The level number is shifted left by 4 pixels when the level is 10 or more, leaving room
        // for a second digit.
        GameUtil.drawNumberWithSpacing(3, "" + GameWorld.player.level, x + ((GameWorld.player.level < 10) ? 7 : 3), y + 5, 11, 14, 2000);
    }

    public static void focusOn(Actor target)
    {
        // A null target changes nothing.
        if (target == null)
        {
            return;
        }
        // Uses the same 40-pixel lift for every target, not only the player, and jumps at once; a
        // parked camera script is not touched.
        int left = target.pixelX - GameScreen.screenWidth / 2;
        int top = target.pixelY - GameScreen.screenHeight/ 2 - 40;
        left = Math.max(left, boundLeft);
        top = Math.max(top, boundTop);
        left = Math.min(left, boundRight - GameScreen.screenWidth);
        top = Math.min(top, boundBottom - GameScreen.screenHeight);
        camera.setViewPosition(left, top);
        cameraMode = CAMERA_FOLLOW;
        activeTarget = target;
    }


    public static void setLocationName(String name)
    {
        // Resetting the banner fields makes drawLocationBanner play the banner again.
        locationName = name;
        bannerWidth = 0;
        bannerHeight = 0;
        bannerTimer = 0;
        bannerPending = true;
        // 根据地图名判断是否进入村庄
        if (name.equals("村庄"))
        {
            inVillage = true;
        }
        else
        {
            inVillage = false;
        }
    }

    public static void saveToSlot(int slot)
    {
        // The slot's record is deleted and recreated. Game state and cards come first, then the
        // fields below, in the order loadSavedGameStep reads them.
        recordStore = new Frame();
        Frame.deleteRecord("record10"+slot);
        recordStore.openRecord("record10"+slot, 6);

        writeGameState(recordStore);
        writeCards(recordStore);
        try
        {
            // 版本号
            recordStore.writeByte(TempLayer.saveVersion);
            // This boolean slot holds either the map flag GameScreen saved or enemyCanRun,
            // depending on enemyCanRunSaved. Either way exactly one boolean is written, so the layout
            // stays fixed.
            if (GameScreen.enemyCanRunSaved)
            {
                recordStore.writeBoolean(GameScreen.savedEnemyCanRun);
            }
            else
            {
                recordStore.writeBoolean(enemyCanRun);
            }

             recordStore.writeBoolean(enemyAi);
            
            recordStore.writeByte(mapToneValue);
            recordStore.writeString(GameScreen.musicPath);

            // 击杀/死亡计数
            recordStore.writeShort(kills);
            recordStore.writeShort(deaths);
            // 当前菜单名 + 活动标签
            recordStore.writeString(pendingMenuName);
            recordStore.writeByte(fightCount);
            
            recordStore.writeShort(enemyHpPercent);
            recordStore.writeShort(enemyCountTrigger);
            recordStore.writeShort(enemySelector);
            recordStore.writeBoolean(autoSave);
            recordStore.writeBoolean(canKeyKill);
            recordStore.writeBoolean(cheatMode);
            recordStore.writeBoolean(autoHeal);
            recordStore.writeShort(killCount);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        recordStore.close();
        // The slot label shows level and location on two lines. It is kept in slotLabels[slot], so
        // slot must be 0 to 3. saveSaveLabels persists it right away.
        slotLabels[slot] = "等级 "+player.level+"/n- "+locationName+" -";
        // The slot label is also rewritten at once in the shared record.
        saveSaveLabels();

        MainScreen.saveNotes();
    }

    public boolean loadFromSlot(int slot)
    {
        recordStore = new Frame();
        // A missing slot logs and returns false without starting a load.
        if (!recordStore.openRecord("record10"+slot, 1))
        {
            GameScreen.logText("没有存档");
            return false;
        }
        // On success the record stays open for the load steps, the "event" record is deleted, and
        // loadKind 2 selects the saved-game routine.
        Frame.deleteRecord("event");
        GameScreen.clearUnits();
        
        MainScreen.canSave = true;
        loadKind = 2;
        mapShown = false;

        setLoadMode(0);
        GameScreen.addUnit(this);
        return true;
    }

    /** 向存档写入卡牌数据*/
    private static void writeCards(Frame frame)
    {
        try
        {
            // Layout: the initial slot count, then per row its length and, per cell, a presence
            // flag followed by five fields.
            frame.writeByte(Card.slotsInitial);
            int len=Card.bags.length;
            for (int row = 0; row < len; row++)
            {
                frame.writeByte(Card.bags[row].length);

                for (int col = 0; col < Card.bags[row].length; col++)
                {
                    if (Card.bags[row][col] == null)
                    {
                        frame.writeBoolean(false);
                    }
                    else
                    {
                        frame.writeBoolean(true);
                        frame.writeByte(Card.bags[row][col].type);
                        frame.writeByte( Card.bags[row][col].layer);
                        frame.writeByte(Card.bags[row][col].level);
                        frame.writeByte(Card.bags[row][col].stack);
                        frame.writeBoolean(Card.bags[row][col].equipped);
                    }
                }
            }
            // The gold is written after every row, so the reader has to walk the whole grid before
            // it reaches it.
            frame.writeInt(Card.gold);
        }
        catch (Exception ex)
        {
        }

    }

    /** 从存档读取卡牌数据*/
    private void readCards(Frame frame)
    {
        try
        {
            // Rebuilds the equipped-card table from scratch, so only cards flagged equipped in the
            // save end up in it.
            Card.equippedSlots = new Card[5];
            // The saved initial slot count is read before the rows.
            Card.slotsInitial = frame.readByte();
            // slotExtra holds the bought columns here (note10, read by loadNotes in the load's first
            // step), and the saved slotsInitial is added onto them, as Card.resetBags does for a
            // new game.
            Card.slotExtra += Card.slotsInitial;
            Card.bags = new Card[Card.bagTypes][Card.slotExtra];
            int typeZeroSlot = 0;
            for (int row = 0; row < Card.bagTypes; row++)
            {
                byte len = frame.readByte();

                for (int col = 0; col < len; col++)
                {
                    // The card fields are read in the order written: type, then id through
                    // left-to-right argument evaluation, then level, stack and equipped flag.
                    boolean hasCard = frame.readBoolean();
                    if (hasCard == true)
                    {
                        // The first two bytes (type, id) go to create and the third, the level, to
                        // raiseLevel. The fourth is the stack count.
                        Card.bags[row][col] = Card.create(frame.readByte(),frame.readByte());
                        Card.raiseLevel(Card.bags[row][col], frame.readByte());

                        Card.bags[row][col].stack = frame.readByte();
                        Card.bags[row][col].equipped = frame.readBoolean();
                        if (Card.bags[row][col].equipped)
                        {
                            // Slots 0 and 1 hold type 0: the first equipped card of type 0 goes to
                            // slot 0 and sets typeZeroSlot to 1 for the second. Every other type t
                            // goes to slot t + 1, as the equipment page lists them.
                            Card.equippedSlots[Card.bags[row][col].type == 0 ? typeZeroSlot : Card.bags[row][col].type + 1] = Card.bags[row][col];
                            // After a type 0 card, the next one goes to slot 1.
                            if(Card.bags[row][col].type==0){
                                typeZeroSlot=1;
                            }
                        }
                    }
                }
            }
            // Gold comes after the last row.
            Card.gold = frame.readInt();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /** 向存档写入游戏状态数据*/
    private static void writeGameState(Frame frame)
    {
        try
        {
            // Field order here must match steps 1, 5, 7, 9 and 10 of loadSavedGameStep.
            frame.writeBoolean(enemiesEnabled);
            frame.writeString(mapName);
	    frame.writeString(locationName);
            frame.writeShort(boundLeft);
            frame.writeShort(boundTop);
            frame.writeShort(boundRight);
            frame.writeShort(boundBottom);
            frame.writeShort(player.pixelX);
            frame.writeShort(player.pixelY);
            frame.writeByte(player.facing);
            frame.writeBoolean(player.locked);

            
            writePlayer(frame);

            
            writeLabels(frame);
            writeObjects(frame);
            
            frame.writeBoolean(tempCanFly);
            frame.writeBoolean(enemyVisible);
            frame.writeBoolean(attackEnabled);
            frame.writeBoolean(MainScreen.canSave);



            // shortcutKinds and shortcutIndexes are written interleaved, one pair per index. This
            // relies on both arrays being length 4.
            int count = shortcutKinds.length;
            // One kind byte and one index byte per slot.
            for (int index = 0; index < count; index++)
            {
                frame.writeByte(shortcutKinds[index]);
                frame.writeByte(shortcutIndexes[index]);
            }
            
            frame.writeBoolean(hasKey);
            frame.writeBoolean(hasMap);
            frame.writeBoolean(hasBoat);
            
            frame.writeBoolean(hasRing);
            frame.writeBoolean(debugMode);

            if (debugMode)
            {
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    /** 向存档写入玩家角色数据*/
    private static void writePlayer(Frame frame)
    {
        try
        {
            // Stats are written in a fixed order that readPlayer mirrors.
            frame.writeString(player.name);
            frame.writeShort(player.level);
            frame.writeInt(player.exp);

            frame.writeShort(player.hp);
            frame.writeShort(player.mp);

            frame.writeShort(player.maxHp);
            frame.writeShort(player.maxMp);
            frame.writeShort(player.attack);
            frame.writeShort(player.defense);
            frame.writeShort(player.agility);
            frame.writeShort(player.strength);
            frame.writeShort(player.hitX);
            frame.writeShort(player.hitY);

            frame.writeShort(player.hitHeight);
            frame.writeShort(player.attributePoints);
            frame.writeShort(player.wisdom);
            frame.writeShort(player.speed);
            frame.writeShort(player.skillPoints);
            // One level byte per non-null skill entry; the reader must rebuild the same table
            // before reading them.
            for (int index = 0; index < MainScreen.skillTable.length; index++)
            {
                if (MainScreen.skillTable[index] == null)
                {
                    continue;
                }
                else
                {
                    frame.writeByte(MainScreen.skillTable[index].level);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /** 创建新的玩家角色*/
    public void createPlayer()
    {
        Character character = new Character(this);
        // Fixed 20x10 bounds.
        character.boundsHeight = 10;
        character.boundsWidth = 20;
        character.loadSprite(false);
        character.loadActorData();
        setHero(character);
    }

    /** 从存档读取玩家角色数据*/
    private void readPlayer(Frame frame)
    {
        try
        {
            // Reads the fields in writePlayer's order.
            player.name =frame.readString();
            player.level = frame.readShort();
            player.exp = frame.readInt();
            player.hp = frame.readShort();
            player.mp = frame.readShort();

            player.maxHp = frame.readShort();
            player.maxMp = frame.readShort();
            player.attack = frame.readShort();
            player.defense = frame.readShort() ;
            player.agility = frame.readShort();
            player.strength = frame.readShort();
            player.hitX = frame.readShort();
            player.hitY = frame.readShort();

            player.hitHeight = frame.readShort();
            player.attributePoints= frame.readShort();
            player.wisdom = frame.readShort();
            player.speed = frame.readShort();
            player.skillPoints = frame.readShort();

            player.playAction(4);
            player.playAction(player.sprite.getFrameIndex());
            // The skill table is rebuilt so its non-null entries line up with the saved level
            // bytes.
            MainScreen.skillTable=null;
            MainScreen.initSkillTable();
            for (int index = 0; index < MainScreen.skillTable.length; index++)
            {
                if (MainScreen.skillTable[index] == null)
                {
                    continue;
                }
                else
                {
                    MainScreen.skillTable[index].level = frame.readByte();
                }
            }
        }
        catch (Exception e1)
        {
        }
    }

    /** 向存档写入场景对象数据*/
    private static void writeObjects(Frame frame)
    {
        // Written in the order readObjects reads: NPCs, monsters, map objects, triggers, arrows.
        writeNpcs(frame);

        writeMonsters(frame);
        writeMapObjects(frame);

        writeTriggers(frame);
	writeArrows(frame);
    }

    private static void writeArrows(Frame frame) 
    {
         try
        {
            // Each arrow is stored as x, y and layer, preceded by a short count.
            int count = arrowList.size();
            // The layer is stored as a byte.
            frame.writeShort(count);
            for (int i = 0; i < count; i++)
            {
                
                Actor actor = (Actor)arrowList.elementAt(i);
	    	frame.writeShort(actor.pixelX);
	        frame.writeShort(actor.pixelY);
                frame.writeByte(actor.layer);
                
            }
        }
        catch (Exception ex)
        {
	 ex.printStackTrace();
        }
    }

    /** 写入 enemies 中的角色；已标记的角色只写标记*/
    private static void writeMonsters(Frame frame)
    {
        // Each entry starts with its visible flag. A visible entry is written as that flag alone.
        // Only non-visible entries carry id, enemy id, facing, home position, current frame, enabled
        // and revival flag (moveMode).
        try
        {
            int count = enemies.size();
            frame.writeShort(count);
            for (int i = 0; i < count; i++)
            {
                Character monster = (Character)enemies.elementAt(i);
                // The flag comes first for every entry, visible or not.
                frame.writeBoolean(monster.visible);
                if (monster.visible == true)
                {
                    continue;
                }
                frame.writeShort(monster.layer);
                frame.writeByte(monster.enemyId);

                frame.writeByte(monster.facing);
                frame.writeShort(monster.homeX);
                frame.writeShort(monster.homeY);
                frame.writeByte(monster.sprite.getFrameIndex());
                frame.writeBoolean(monster.enabled);
                
                frame.writeByte(monster.moveMode);

            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /** 向存档写入触发脚本路径和触发器列表*/
    public static void writeTriggers(Frame frame)
    {
        try
        {
            // The touch script path comes before the triggers.
            frame.writeString(touchScriptPath);
            int count = triggers.size();
            // Count of groups, not elements: 12 elements give 3.
            frame.writeShort(count/4);
            for (int i = 0; i < count; i+=4)
           {
                String name = (String)triggers.elementAt(i);
                frame.writeString(name);
                frame.writeShort((Integer)triggers.elementAt(i+1));
                frame.writeShort((Integer)triggers.elementAt(i+2));
                frame.writeString((String)triggers.elementAt(i+3));
                
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    /** 向存档写入 NPC 数据*/
    private static void writeNpcs(Frame frame)
    {
        try
        {
            int len=npcs.size();
            frame.writeShort(len);
            for (int i = 0; i < len; i++)
            {
                Character npc = (Character)npcs.elementAt(i);

                // Every NPC is written in full; readNpcs reads the same fields.
                frame.writeShort(npc.layer);
                frame.writeString(npc.name);

                frame.writeString(npc.sprite.sheetName);
                frame.writeString(npc.sprite.imageName);
                frame.writeByte(npc.sprite.getFrameIndex());

                frame.writeByte(npc.facing);

                frame.writeShort(npc.pixelX);
                frame.writeShort(npc.pixelY);
                if (npc.halo != null)
                {
                    // -1 means no halo.
                    frame.writeByte(npc.halo.getFrameIndex());
                }
                else
                {
                    frame.writeByte( -1);
                }

                frame.writeByte(npc.idleAction);
                frame.writeByte( npc.restAction);
                frame.writeBoolean(npc.enabled);

                // The reader treats a drawDepth of -1 as "no draw depth". Any other value sets
                // hasDrawDepth.
                frame.writeShort(npc.drawDepth);

            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    /** 向存档写入 areaObjects 中的对象；已标记的对象只写标记*/
    private static void writeMapObjects(Frame frame)
    {
        try
        {
            // Map objects use the same scheme as monsters. The visible flag always comes first, and the
            // full fields follow only when it is false.
            int count = areaObjects.size();
            // Count first, then one entry per object.
            frame.writeShort(count);
            for (int i = 0; i < count; i++)
            {
                Effect object = (Effect)areaObjects.elementAt(i);
                frame.writeBoolean(object.visible);
                if (object.visible == true)
                {
                    continue;
                }

                frame.writeShort(object.layer);
                frame.writeByte(object.kind);
                frame.writeString(object.label);

                frame.writeShort(object.pixelX);
                frame.writeShort(object.pixelY);

                frame.writeShort(object.targetX);
                frame.writeShort(object.targetY);
                frame.writeString(object.sprite.sheetName);
                frame.writeString(object.sprite.imageName);
                frame.writeByte(object.sprite.getFrameIndex());

                frame.writeShort(object.drawDepth);

            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /** 从存档读取 NPC 数据*/
    private void readNpcs(Frame frame)
    {
        try
        {
            // Each NPC is rebuilt through addCharacter.
            int count = frame.readShort();
            for (int i = 0; i < count; i++)
            {
                Character npc = new Character(this);
                npc.layer = frame.readShort();
                npc.name = frame.readString();
                npc.sprite = ResourceManager.loadSprite(frame.readString(), frame.readString());
                npc.sprite.setAction(frame.readByte());

                npc.facing = frame.readByte();

                // These bounds are fixed values rather than saved ones, and they match the size
                // createPlayer gives the player.
                npc.boundsWidth = 20;
                npc.boundsHeight = 10;
                short x = frame.readShort();
                short y = frame.readShort();
                npc.homeX=x;
                npc.homeY=y;
                npc.setPixelPosition(x,y);


                byte shadowFrame = frame.readByte();
                // -1 means no halo.
                if (shadowFrame != -1)
                {
                    npc.setHalo(ResourceManager.loadSprite("/tanhao.sprite", "/tanhao.png"), shadowFrame);
                }

                npc.idleAction = frame.readByte();
                npc.restAction = frame.readByte();
                npc.enabled = frame.readBoolean();

                npc.drawDepth = frame.readShort();
                // -1 leaves hasDrawDepth clear.
                if (npc.drawDepth != -1)
                {
                    npc.hasDrawDepth = true;
                }
                addCharacter(npc);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /** 从存档读取 writeMapObjects 写入的对象*/
    private void readMapObjects(Frame frame)
    {
        try
        {
            int count = frame.readShort();
            for (int i = 0; i < count; i++)
            {
                // A true flag carries no fields, so nothing is created for it.
                boolean remove = frame.readBoolean();
                if (remove == true)
                {
                    continue;
                }

                Effect object = new Effect(this,frame.readShort());
                // Rebuilt objects are marked visible false, as they were saved.
                object.visible = false;
                object.kind = frame.readByte();

                object.label = frame.readString();

                object.setPixelPosition(frame.readShort(), frame.readShort());
                object.targetX = frame.readShort();
                object.targetY = frame.readShort();
                object.sprite = ResourceManager.loadSprite(frame.readString(), frame.readString());

                object.playAction(frame.readByte());
                short[] collisionBox = object.sprite.getCollisionBox();
                if (collisionBox != null)
                {
                    object.boundsWidth = collisionBox[2];
                    object.boundsHeight = collisionBox[3];
                }

                object.drawDepth = frame.readShort();
                if (object.drawDepth != -1)
                {
                    object.hasDrawDepth = true;
                }

                addEffect(object);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /** 从存档读取 writeArrows 写入的标记*/
    private void readArrows(Frame frame)
    {

        try
        {
            // Reads through recordStore, which in the load path is the same Frame passed in.
            int count = recordStore.readShort();

            for (int i = 0; i < count; i ++)
            {
               
                short x = recordStore.readShort();
                short y = recordStore.readShort();
               
                byte layer = recordStore.readByte();
                // The layer byte also picks the arrow's action.
                addArrow(layer, y, x);
               
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /** 从存档读取触发器*/
    private void readTriggers(Frame frame)
    {
        try
        {
            // The touch script path is restored before the trigger groups.
            touchScriptPath = frame.readString();
            int count = frame.readShort();
            for (int i = 0; i < count; i++)
            {
                String name =  frame.readString();
                // Left-to-right evaluation reads column, row, then the entry.
                addTrigger(name,frame.readShort(), frame.readShort(), frame.readString());
            }
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }
    }

    /** 从存档读取 writeMonsters 写入的角色*/
    private void readMonsters(Frame frame)
    {
        try
        {
            // Each entry starts with its visible flag.
            int count = frame.readShort();
            for (int i = 0; i<count; i++)
            {
                boolean remove = frame.readBoolean();
                if (remove == true)
                {
                    continue;
                }
                Character monster =  new Character(this);

                monster.visible=false;

                // The saved id is applied through loadEnemy. The kind decides whether the saved
                // action is played or the character returns to its idle pose.
                monster.loadEnemy(frame.readShort());
                // The id read before this goes to loadEnemy.
                monster.enemyId=frame.readByte();

                monster.facing=frame.readByte();

                monster.homeX = frame.readShort();
                monster.homeY = frame.readShort();
                monster.setPixelPosition(monster.homeX, monster.homeY);

                byte restAnim=frame.readByte();
                // Kinds 1 and 2 go back to idle; other kinds replay the saved frame as an action.
                if(monster.kind==1 || monster.kind==2)
                    monster.setIdleAction(true);
                else{
                    monster.playAction(restAnim);
                }

                monster.enabled=frame.readBoolean();
                monster.moveMode=frame.readByte();

                addEnemy(monster);

            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /** 依次读取各类场景对象*/
    private void readObjects(Frame frame)
    {
        // Same order as writeObjects.
        readNpcs(frame);
        readMonsters(frame);

        readMapObjects(frame);
        readTriggers(frame);
        readArrows(frame);
    }


    /** 向存档写入标签数组和两个代码字符串*/
    private static void writeLabels(Frame frame)
    {
        try
        {
            int count = labels.length;
            // Lengths are written so readLabels can size its arrays.
            frame.writeShort(count);
            for (int index = 0; index < count; index++)
            {
                frame.writeShort(labels[index]);
            }

            count = boxLabels.length;
            frame.writeShort(count);
            for (int index = 0; index < count; index++)
            {
                frame.writeByte(boxLabels[index]);
            }

            frame.writeString(questTitle);
            frame.writeString(questText);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    /** 从存档读取标签数组和两个代码字符串*/
    private static void readLabels(Frame frame)
    {
        try
        {
            int count = frame.readShort();
            // The arrays are replaced with the saved sizes.
            labels = new short[count];
            for (int index = 0; index <  count; index++)
            {
                labels[index] = frame.readShort();
            }
            count = frame.readShort();
            boxLabels = new byte[count];

            for (int index = 0; index <  count; index++)
            {
                boxLabels[index] = frame.readByte();

            }
            // Title before text, as written.
            questTitle = frame.readString();
            questText = frame.readString();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Settings shared across slots live in a separate record, so they survive even when every slot
     * is overwritten. It holds the saveLabels values (30 by default) followed by the four slot
     * labels.
     */
    public static void saveSaveLabels()
    {
        Frame frame = new Frame();
        // The record is deleted and rewritten whole.
        Frame.deleteRecord("rms10");
        frame.openRecord("rms10", 6);
        try
        {
            int count = saveLabels.length;
            for (int i = 0; i < count; i++)
                frame.writeShort(saveLabels[i]);

            for (int i = 0; i < slotLabels.length; i++)
                frame.writeString(slotLabels[i]);

            frame.close();
        }
        catch (Exception e)
        {
        }
    }


    public static void loadSaveLabels()
    {
        Frame frame = new Frame();
        // A missing record leaves the defaults.
        if (frame.openRecord("rms10", 1))
        {
            try
            {
                // The count is taken from the current array, not the record.
                int count = saveLabels.length;
                saveLabels = new short[count];
                for (int i = 0; i < count; i++)
                    saveLabels[i] = frame.readShort();
                for (int i = 0; i < slotLabels.length; i++)
                    slotLabels[i] = frame.readString();

                frame.close();
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Restores the default sizes of 100 and 200 entries. saveLabels and the slot labels are left
     * untouched.
     */
    public static void resetLabels()
    {
        boxLabels = new byte[100];
        labels = new short[200];
    }

    public static int getLabel(int index)
    {
        // Past the end the call logs and returns -1.
        if (index >=labels.length)
        {
            GameScreen.logText("getLabel wrong:"+index+" >="+labels.length);
            return -1;
        }
        return labels[index];
    }

    public static void setLabel(int var, int val)
    {
        if (var >= labels.length)
        {
            GameScreen.logText("setLabel wrong:"+ var +" >="+labels.length);
            return;
        }
        labels[var] = (short)val;
    }


    public static int getSaveLabel(int index)
    {
        if (index >=  saveLabels.length)
        {
            GameScreen.logText("getSaveLabel wrong:"+index+" >="+saveLabels.length);
            return -1;
        }
        return saveLabels[index];
    }


    public static void setSaveLabel(int var, int val)
    {
        // Past the end the call logs and nothing changes.
        if (var >= saveLabels.length)
        {
            GameScreen.logText("setSaveLabel wrong:"+var+" >="+saveLabels.length);
            return;
        }

        saveLabels[var] = (short)val;
    }
    
    public static int getBoxLabel(int index)
    {
        // Past the end the call returns 0, which addMapObject treats as a closed box.
        if (index >= boxLabels.length)
        {
            GameScreen.logText("getBoxLabel wrong:"+index+" >="+boxLabels.length);
            return 0;
        }
        return boxLabels[index];
    }

    // 脚本设置场景旗标
    public static void setBoxLabel(int var, int val)
    {
        if (var >= boxLabels.length)
        {
            GameScreen.logText("openBox wrong:" + var + " >=" + boxLabels.length);
            return;
        }
        boxLabels[var] = (byte)val;
    }



    private boolean handleLabelCommand(Menu menu,String cmd)
    {
        int var;
        int val;

        // Returns false for unknown commands so runScript tries the next handler.
        if (cmd.equals("getBoxLabel"))
        {
            menu.pushInt(getBoxLabel( menu.readInt()));
        }
        else if (cmd.equals("getLabel"))
        {
            var = menu.readInt();

            menu.pushInt(getLabel(var));
            System.out.println("-----getLabel------  "+var+" "+getLabel(var));
        }
        else if (cmd.equals("setLabel"))
        {
            // The value is read before the index.
            val = menu.readInt();
            var = menu.readInt();
            setLabel(var, val);
            System.out.println("-----setLabel------  "+var+" "+val);

            
        }
        else if (cmd.equals("getSaveLabel"))
        {
             menu.pushInt(getSaveLabel( menu.readInt()));
        }
        else if (cmd.equals("setSaveLabel"))
        {
            val =  menu.readInt();
            var = menu.readInt();
            setSaveLabel(var, val);
            // Saved at once to the shared record.
            saveSaveLabels();
        }
        else if (cmd.equals("setBoxLabel")) // 开/关场景旗标
        {
            val = menu.readInt();
            var = menu.readInt();
            setBoxLabel(var, val);
        }
        else
        {
            return false;
        }
        return true;
    }
}
