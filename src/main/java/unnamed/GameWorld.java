package unnamed;
import java.util.Vector;

// 游戏世界：管理角色列表、摄像机、碰撞检测与玩家输入
public class GameWorld extends Actor2 implements CommandHandler, Actionable {
	
	public static TileMap camera; // 游戏世界地图
	public static byte ROW_HEIGHT = 10; // 摄像机每帧最大移动距离
	
	private static byte cameraMode; // 摄像机模式 1:对准指定格子 2:跟随目标
	private static short frameTimer; // 摄像机目标格子列
	private static short screenShakeY; // 摄像机目标格子行
	private static Actor activeTarget; // 摄像机跟随的目标
	public static Menu currentScript; // 摄像机到位后恢复执行的脚本
	
	public static Actor[] enemies; // 所有角色的绘制列表
	public static Character player; // 玩家角色
	public static Vector npcs = new Vector();
	private static Vector areaObjects = new Vector();
	public static Vector enemies2 = new Vector();
	private static Vector sprites = new Vector();
	private static Vector effects = new Vector();
	private static Vector arrowList = new Vector();
	private static Vector bulletList = new Vector();
	public static Vector droppedItems = new Vector();
	public static byte combatEnabled;
	private static Menu activeScript; // 当前传送点的脚本
	private static Menu activeMenu;
	public static Menu blackScreenInput;
	public static Menu nextScene;
	public static Menu focusTarget;
	private static String currentLevel;
	public static boolean anyDead;
	public static boolean autoAttack = true;
	public static boolean hasKey;
	public static boolean hasMap;
	public static boolean hasBoat;
	public static boolean hasRing;
	/**
	 * Must always hold a multiple of four elements. The collision and removal loops assume
	 * complete groups of four.
	 */
	private static Vector triggers = new Vector(); // 触发点，每4个元素一组：名称、格子列、格子行、事件
	private static byte mapToneValue;
	private static short[] blockedBounds = null; // 最近一次碰撞的阻挡边界
	static String touchScriptPath = "/npc/touch.s";
	static Actor cursor;
	static short boundLeft,boundTop,boundRight,boundBottom; // 地图边界
	static short clipLeft,clipTop,clipRight,clipBottom; // 可移动区域边界
	public static String[] musicFiles = new String[] {"/music/dj.wav","/music/zj.wav"};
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
	static boolean dialogOpen = false;
	// 等待玩家按下的键值列表
	static Vector dialogChoices = null;
	// 对应的键是否已按下过
	boolean[] choiceChosen;
	static Menu controlledObject;
	public boolean redrawFlag;
	// 为true时所有等待的键都按下过才结束等待，否则按下任一键即结束
	boolean choiceMade;
	boolean teachKeyFlag; // 为true时只有按下等待的键才响应输入
	public static Vector messageLog = new Vector();
	public static byte menuState;
	public static SkillEffect activeSkill;
	public static Actor focus;
	public static Character activeSprite;
	public static Effect activeObject;
	public static short loadedLevel;
	static boolean blocked;
	static String currentMapName = "";
	public static boolean enemiesEnabled = true;
	public static boolean enemyVisible = true;
	public static boolean keyLeftEnabled = true;
	public static boolean needsRefresh;
	public static boolean debugMode = false;
	public static short[][] dropIds = new short[2][0];
	public static short[][] dropRates = new short[2][0];
	public static String codeA = "aaaaaaaa";
	public static String codeB = "bbbbbbbbbb";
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
	public static boolean allowInput = true;
	private Vector endedUnits = new Vector();
	public static boolean forceRedraw;
	public static short kills = 0;
	public static short deaths = 0;
	public static boolean aiEnabled;

	private static String pendingMenuName = "";
	private static byte activeTab = -1;

	public Character focusCharacter;
	public Menu focusAction;
	public int focusDelay = 0;
	static Vector currentTarget = null;
	public static boolean clickedOnce;
	String[] skillNames = new String[] { "enemyskill" };
	public static short[][] skillGrid = new short[4][2];
	public static byte hitBoxSize = 64;
	public static byte selectedSkill = 0;
	public static boolean aiRunning = true;
	public static byte attackCount;
	public  byte attackInterval = 15;	
	public static byte bossAiLevel;
	public static byte hitCount;

	static AnimatedSprite bossSprite,  bank;

	public byte animationState;
	static String[] frames = {"不同场景下怪物有的很难，要小心一点，经常保存，世界上没有后悔药可卖的。",
			"游戏中的场景都是可以反复挑战的，不断磨练提升自己。",
			"在你不知道做什么的时候，可以去打开任务菜单，看看提示信息，你就知道做什么了。"};
	static byte frameIndex;
	public static boolean inBattle;
	public static byte[] equipSlots = new byte[4];
	public static byte[] inventoryCounts = new byte[4];
	static Card[] particles = new Card[4];
	static Character bossRoute;
	static byte fakeDirection;
	public static short[][] spawnPoints = {{30,(short)(GameCanvas.screenHeight-21)},{50,(short)(GameCanvas.screenHeight-21)},
			{(short)(GameCanvas.screenWidth-70),(short)(GameCanvas.screenHeight-21)},{(short)(GameCanvas.screenWidth-50),(short)(GameCanvas.screenHeight-21)}};
	public static boolean drawNoMapFlag1;
	public static boolean drawNoMapFlag2;
	short lastX;
	static String[] keyNames = {"1", "3", "7", "9"};
	short attackRange;
	short lastWidth;
	public static boolean blackScreenFade;
	public static boolean blackScreenOn;
	public static boolean canSave = true;
	public static boolean confirmExit;
	public static boolean inVillage;
	public static boolean entryPending;
	public static short blackScreenTimer;
	public static short blackScreenStart = 3;
	public static short blackScreenEnd = 50;
	public static int score;
	public static int gold = 0;
	public static Frame recordStore = null;
	public static String mapName;
	public static String locationName = "地图";
	public static short entryX;
	public static short entryY;
	public static byte entryDir;
	public static String[] menuLabels = {"", "", "", ""};
	public static byte[] boxValues = new byte[100];
	public static short[] itemCounts = new short[200];
	public static short[] levelCounts = new short[30];

	public GameWorld(int width, int height) {
		super(width, height);
		blockedBounds = new short[4];
	}

	public void addTrigger(String scene, int x, int y, String event) {
		triggers.addElement(scene);
		triggers.addElement(new Integer(x));
		triggers.addElement(new Integer(y));
		triggers.addElement(event);
	}

	public void removeTriggerByName(String scene) {
		// Scans groups of four from the last group down, so removing a whole group never shifts
		// groups still to be checked. Every match is removed, not just the first.
		int count = triggers.size() - 4;
		for (int index = count; index >= 0; index -= 4) {
			if (((String) triggers.elementAt(index)).equals(scene)) {
				// Each removal shifts the rest left, so four removals at the same index take out
				// name, column, row and event in turn.
				triggers.removeElementAt(index);
				triggers.removeElementAt(index);
				triggers.removeElementAt(index);
				triggers.removeElementAt(index);
			}
		}
	}

	public void removeTriggerByTag(String event) {
		int count = triggers.size() - 4;
		for (int index = count; index >= 0; index -= 4) {
			// The event is the fourth element of each group, at offset 3. Every element there is
			// cast to String, so all events must be strings.
			if (((String) triggers.elementAt(index + 3)).equals(event)) {
				triggers.removeElementAt(index);
				triggers.removeElementAt(index);
				triggers.removeElementAt(index);
				triggers.removeElementAt(index);
			}
		}
	}

	public void setTargetAndAction(Actor actor, Menu menu, boolean moving) {
		activeTarget = actor;
		setCameraMode(2);
		setPendingAction(menu, moving);
	}

	private void setPendingAction(Menu menu, boolean moving) {
		if (moving) {
			currentScript = menu;
			// The script stays paused until updateCamera sees the view reach its target. A null
			// menu with moving set to true would throw here.
			currentScript.setActive(false);
		}else {
			currentScript = null;
		}
	}

	public void clearScene() {
		combatEnabled = 1;
		if (activeSprite != null) {
			DrawUtil.setCurrentPanel(activeSprite.panel, false);
			activeSprite.panel = null;
			activeSprite = null;
		}
	}

	public static void resetMode() { combatEnabled = 0; }

	public static void setMode(int arg) { combatEnabled = (byte) arg; }

	// Camera setup
	public static void setCameraMode(int arg) { cameraMode = (byte) arg; }

	// Characters
	public static void addCharacter(Character Character) {
		markKilled(Character.sprite.spriteId);
		npcs.addElement(Character);
		needsRefresh = true;
	}
	public static void addStaticObject(Actor object) {
		object.lastAction = 6;
		markKilled(object.sprite.spriteId);
		bulletList.addElement(object);
		needsRefresh = true;
	}
	public static Actor findById(int id, Vector list) {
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
		markKilled(effect.sprite.spriteId);
		areaObjects.addElement(effect);
		needsRefresh = true;
	}
	private void spawnEffect(int frameIndex, int variant, Actor source) {
		spawnEffectAt(frameIndex, variant, source.pixelX, source.pixelY);
	}
	private void spawnEffectAt(int frameIndex, int direction, int x, int y) {
		Card card = Card.create(frameIndex, direction);
		card.setPosition(x, y - 12);
		card.x = (short) (x + DrawUtil.randomBetween(-10, 10));
		card.y = (short) (y + DrawUtil.randomBetween(-16, 16));
		card.animated = true;
		card.kind = 2;
		addEffect(card);
	}
	public static void addNpc(Character Character) {
		markKilled(Character.sprite.spriteId);
		enemies2.addElement(Character);
		needsRefresh = true;
	}
	public static void addObject(Actor object) {
		markKilled(object.sprite.spriteId);
		arrowList.addElement(object);
	}
	public static void addSprite(Character Character) {
		markKilled(Character.sprite.spriteId);
		bulletList.addElement(Character);
	}
	public static void setHero(Character player) { GameWorld.player = player; }
	public static void placeHeroAtTile(int tileColumn, int tileRow) {
		// 放到格子底边的中央
		player.setPixelPosition(tileColumn * 16 + 16 / 2,
				(tileRow + 1) * 16);
	}
	public static void rebuildDrawList(boolean includeAll) {
		// Slot 0 is always kept for the player. If player is null that slot stays null, and code
		// that walks the draw list has to allow for it.
		int playerSize = 1;
		int size0 = npcs.size();
		int size1 = areaObjects.size();
		int size2 = enemies2.size();
		int size3 = sprites.size();
		// With includeAll false, the enemies2 and sprites lists are left out of the draw list. The
		// array shrinks to match.
		if (!includeAll) { size3 = size2 = 0; }
		int size4 = 0;
		int size5 = bulletList.size();
		enemies = new Actor[playerSize + size0 + size1 + size2 + size3 + size4
				+ size5 + 0];
		if (player != null) { enemies[0] = player; }
		for (int index = 0; index < size0; index++) {
			enemies[index+playerSize] = (Actor) npcs.elementAt(index);
		}
		for (int index = 0; index < size1; index++) {
			enemies[index+playerSize+size0] =
					(Actor) areaObjects.elementAt(index);
		}
		for (int index = 0; index < size2; index++) {
			enemies[index+playerSize+size0+size1]
					= (Actor) enemies2.elementAt(index);
		}
		for (int index = 0; index < size3; index++) {
			enemies[index+playerSize+size0+size1+size2]
					= (Actor) sprites.elementAt(index);
		}
		for (int index = 0; index < size5; index++) {
			enemies[index+playerSize+size0+size1+size2
					+size3+size4] = (Actor) bulletList.elementAt(index);
		}
	}

	public static boolean isFree(Actor object) {
		// An actor with no sprite counts as off screen.
		if (object == null || object.sprite == null) { return true;	}
		short x = object.pixelX;
		short y = object.pixelY;
		int width = object.sprite.getWidth();
		int height = object.sprite.getHeight();
		// The actor's anchor is its bottom centre. The box spans from x minus half the width up to
		// y minus the height.
		return isRectClear(x - (width >> 1), y - height, width, height);
	}

	// 矩形是否完全在屏幕可见区域之外
	public static boolean isRectClear(int x, int y, int width, int height) {
		return !DrawUtil.intersects(x, y, width, height,
				GameWorld.camera.getViewX(),
				GameWorld.camera.getViewY(),
				GameCanvas.screenWidth,
				GameCanvas.screenHeight);
	}

	public static void setClipBounds(int left, int top, int right, int bottom) {
		clipLeft = (short) left;
		clipTop = (short) top;
		clipRight = (short) right;
		clipBottom = (short) bottom;
	}

	public void updateCamera() {
		int targetX = -1;
		int targetY = -1;
		if (cameraMode == 2) {
			if (activeTarget == null) { return;
			}
			targetX = activeTarget.pixelX - GameCanvas.screenWidth / 2;
			if (activeTarget.equals(player)) {
				// The view sits 40 pixels higher when following the player than when following any
				// other actor.
				targetY = activeTarget.pixelY - GameCanvas.screenHeight / 2 - 40;
			} else {
				targetY = activeTarget.pixelY - GameCanvas.screenHeight / 2;
			}
		} else if (cameraMode == 1) {
			// Mode 1 centres the view on a 16-pixel tile. With column 10 and a 240-pixel screen,
			// the target is 10*16+8-120 = 48.
			targetX = frameTimer * 16 + 8 - GameCanvas.screenWidth / 2;
			targetY = screenShakeY * 16 + 8 - GameCanvas.screenHeight / 2;
		}
		// Clamps the target to the map bounds. The left and top limits are applied before the
		// right and bottom ones, so on a map smaller than the screen the right and bottom limits
		// win.
		int newX = Math.max(targetX, boundLeft);
		int newY = Math.max(targetY, boundTop);
		newX = Math.min(newX, boundRight - GameCanvas.screenWidth);
		newY = Math.min(newY, boundBottom - GameCanvas.screenHeight);
		// Eases in by half the remaining distance per frame, capped at ROW_HEIGHT. For a gap of 30
		// the step is min(10, 15) = 10.
		int xOffset = Math.min(ROW_HEIGHT,
				Math.abs(newX - camera.getViewX()) / 2);
		int yOffset = Math.min(ROW_HEIGHT,
				Math.abs(newY - camera.getViewY()) / 2);
		int deltaX;
		int deltaY;
		deltaX = deltaY = 0;
		if (camera.getViewY() < newY) {
			// When half the gap is 2 or less, the camera jumps the whole remaining gap. Without
			// this the halving would never reach the target exactly, and the paused script would
			// never be resumed.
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
		// The paused script resumes only once the view matches the clamped target exactly on both
		// axes.
		if (camera.getViewX() == newX && camera.getViewY() == newY
				&& currentScript != null) {
			currentScript.setActive(true);
			currentScript = null;
		}
	}

	public static void stopHeroMovement() {
		player.setMoving(false);
	}

	/**
	 * Returns false as soon as the rectangle is blocked, and then blockedBounds holds the blocking
	 * edges as top, bottom, left, right. Returns true when the path is free.
	 */
	public static boolean collidesWithObject(int x, int y, int width, int height, Actor object)
	{
		boolean isHero = false;
		byte actionType;
		actionType = object.lastAction;
		// Action type 3 marks the hero. Only the hero sets focus and checks warps and triggers.
		if (actionType == 3) {
			isHero = true;
		}
		if (!object.locked) {
			if (!collidesWithList(isHero, x, y, width, height, bulletList)) {
				return false;
			}
		}
		// Area objects block only actors with action type 3 or 5. Locked actors skip both the
		// bullet and area lists, but NPCs still block them.
		if (!object.locked&&(actionType == 3 || actionType == 5)) {
			if (!collidesWithList(isHero, x, y, width, height, areaObjects)) {
				return false;
			}
		}
		if (!collidesWithList(isHero, x, y, width, height, npcs)) {
			return false;
		}
		if (isHero)
		{
			if (camera.getCellInfos() != null)
			{
				TileInfo[] warps = camera.getCellInfos();
				for (int i = 0; i < warps.length; i++)
				{
					final int px = warps[i].getTileX() * 16;
					final int py = warps[i].getTileY() * 16;
					if (DrawUtil.intersects(x, y, width,height, px, py, 16, 16))
					{
						blockedBounds[0] = (short) (py-2);
						blockedBounds[1] = (short) (py+16+1);
						blockedBounds[2] = (short) (px-1);
						blockedBounds[3] = (short) (px+16+2);
						String path = warps[i].getScriptPath();
						// Reloads the warp script only when a different warp path is touched, or
						// when none is loaded yet. The old panel is released first.
						if (!currentMapName.equals(path) || activeScript == null)
						{
							if (activeScript != null)// 释放旧的传送脚本
							{
								DrawUtil.setCurrentPanel(activeScript, false);
								activeScript = null;
							}
							currentMapName = path;
							activeScript = ResourceManager.loadScript(path);// 载入该传送点的脚本
						}
						currentLevel = "main";
						blocked = true;
						return false;
					}
				}
			}
			// 检查地图上的触发点
			int count = triggers.size();
			for (int i = 0; i < count; i += 4)
			{
				int px = ((Integer) triggers.elementAt(i + 1)).intValue() * 16;
				int py = ((Integer) triggers.elementAt(i + 2)).intValue() * 16;
				if (DrawUtil.intersects(x, y, width,height, px, py, 16, 16))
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
	public static boolean collidesWithList(boolean isHero, int u, int v, int width, int height, Vector list) {
		int count = list.size();
		for (int i = count-1; i>= 0; --i)
		{
			Actor col = (Actor) list.elementAt(i);
			// Disabled actors are skipped. So are actors whose target frame is 0 while they have a
			// target.
			if (col.enabled && (!col.hasTarget||col.targetFrame!=0))
			{
				short px = col.pixelX;
				short py = col.pixelY;
				int j;
				// Characters with action type 5 do not block while dead, in move state 5 or 6, or
				// locked.
				if (col.lastAction ==5)
				{
					Character px2 = (Character) col;
					if (px2.dead !=0||px2.moveState ==5||px2.moveState ==6||px2.locked)
						continue;
				} else if (col.lastAction == 6) {
					// Static objects with a layer above 0 never block. The rest are tested box by
					// box until getBox returns null.
					if (col.layer>0) continue;
					// 静态物体按各个碰撞框检测
					for (j =0; ; j++)
					{
						short[] Character = col.sprite.getBox(j);
						if (Character==null) break;
						if (DrawUtil.intersects(col.pixelX+Character[0], col.pixelY+Character[1], Character[2], Character[3], u, v, width, height))
						{
							blockedBounds[0] = (short) (col.pixelY+Character[1]-1);
							blockedBounds[1] = (short) (col.pixelY+Character[1]+Character[3]+1);
							blockedBounds[2] = (short) (col.pixelX+Character[0]-1);
							blockedBounds[3] = (short) (col.pixelX+Character[0]+Character[2]+1);
							return false;
						}
					}
					continue;
				}
				// Other actors use a box of boundsWidth by boundsHeight, anchored at the bottom
				// centre.
				if (DrawUtil.intersects(u, v, width,height, px - col.boundsWidth/2, py - col.boundsHeight, col.boundsWidth, col.boundsHeight))
				{
					if (isHero) focus = col;
					blockedBounds[0] = (short) (col.pixelY - col.boundsHeight - 3);
					blockedBounds[1] = (short) (col.pixelY + 2);
					blockedBounds[2] = (short) (col.pixelX - col.boundsWidth/2 - 1);
					blockedBounds[3] = (short) (col.pixelX + col.boundsWidth/2 + 2);
					return false;
				}
			}
		}
		return true;
	}

	public static boolean isTileWalkable(int x, int y) {
		if (x >= boundLeft && x < boundRight &&
				y >= boundTop && y < boundBottom)
		{
			if (!isTileFree(x/16, y/16))
			{
				return false;
			}
			return true;
		}
		// Out-of-map results store the map bounds in swapped order: bottom minus 1, top, right,
		// left. Code that reads blockedBounds has to allow for this.
		blockedBounds[0] = (short) (boundBottom-1);
		blockedBounds[1] = boundTop;
		blockedBounds[2] = boundRight;
		blockedBounds[3] = boundLeft;
		return false;
	}

	public static boolean canMoveTo(int x, int y, Actor Character) {
		if (x >= boundLeft && x < boundRight &&
				y >= boundTop && y < boundBottom)
		{
			// The clip rectangle applies only when both clipRight and clipBottom are positive.
			// Zero turns it off.
			if (clipRight>0 && clipBottom>0) {
				if (x < clipLeft|| x >= clipRight|| y <clipTop|| y >= clipBottom) {
					blockedBounds[0] = (short) (clipBottom-1);
					blockedBounds[1] = clipTop;
					blockedBounds[2] = clipRight;
					blockedBounds[3] = clipLeft;
					return false;
				}
			}
			// A locked actor ignores tiles and passes wherever it is inside the map and clip
			// bounds.
			if (Character.locked) {return true;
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
		// Tiles outside the grid are not walkable. This check does not write blockedBounds.
		if (tx <0||tx >=camera.getColumns()||ty <0||ty >=camera.getRows())
		{
			return false;
		}
		int i =0;
		int count = camera.getLayerCount();
		while (i <count)
		{
			Tile Character = camera.getTile(i, tx, ty);
			if (Character!=null)
			{
				// Any layer whose tile is not blocking makes the cell impassable, and
				// blockedBounds gets the tile's 16-pixel box. Only cells where every present tile
				// reports blocking, or cells with no tiles, pass.
				if (!Character.isBlocking())
				{
					blockedBounds[0] = (short) (ty*16-1);
					blockedBounds[1] = (short) ((ty+1)*16);
					blockedBounds[2] = (short) (tx*16);
					blockedBounds[3] = (short) ((tx+1)*16);
					return false;
				}
				// 开启该标志时，优先级大于0的图块也会阻挡
				else if (TileMap.warned && Character.getPriority()>0)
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
		// No input is taken while the player is dead, in move state 7 or 4, or while a sprite
		// panel is open.
		if (player.hp<=0
				|| player.moveState == 7
				|| player.moveState == 4
				|| activeSprite != null) {
			return;
		}
		// While waiting for dialog keys, choiceChosen must be at least as long as dialogChoices.
		if (dialogChoices != null && dialogOpen != true)
		{
			int size = dialogChoices.size();
			byte timeSlice = 0;
			boolean noKeyPressed = GameCanvas.isOnlyFirstKeyDown();
			for (int i = size - 1; i >= 0; i--)
			{
				if (GameCanvas.isKeyDown( ((Integer) dialogChoices.elementAt(i)).intValue() ))
				{
					// Pressing any awaited key counts as a keypress for the teachKeyFlag check.
					// Only the first newly pressed key is recorded each frame.
					noKeyPressed = true;
					if (choiceChosen[i] != true)
					{
						choiceChosen[i] = true;
						if (choiceMade != true)
						{
							resetDialog();
						}
					}
					break;
				}
				// Counts earlier choices, scanning from the end, until a key is found down. When
				// every choice has been chosen and choiceMade is set, the wait ends.
				if (choiceChosen[i] == true) timeSlice++;
			}
			if (choiceMade == true && timeSlice == size) resetDialog();
			if (teachKeyFlag == true && noKeyPressed == false) return;
		}
		// Slot and menu keys are ignored in move state 3. Each one consumes its key and ends input
		// for the frame.
		if (player.moveState != 3)
		{
			if (GameCanvas.consumeKey(4)) {
				useSlotItem(0);
				return;
			}
			if (GameCanvas.consumeKey(16)) {
				useSlotItem(1);
				return;
			}
			if (GameCanvas.consumeKey(256)) {
				useSlotItem(2);
				return;
			}
			if (GameCanvas.consumeKey(1024)) {
				useSlotItem(3);
				return;
			}
			if (GameCanvas.consumeKey(262144)) {
				GameCanvas.showNoteMenu();
				GameCanvas.menuView.setOpen(true);
				stopHeroMovement();
				return;
			}
			if (GameCanvas.consumeKey(2)) {
				GameCanvas.showNoteMenu();
				GameCanvas.menuView.setVisible(false);
				stopHeroMovement();
				return;
			}
			if (GameCanvas.consumeKey(524288)) {
				stopHeroMovement();
				GameCanvas.showNoteMenu();
				GameCanvas.menuView.setActive(false);
				return;
			}
		}
		// 攻击键优先，其次是方向键
		if (GameCanvas.isKeyDown(131136)) {
			// Attack takes priority over movement, even when attack is refused.
			if (!autoAttack || player.moveState == 3) return;
			if (player.moveState == 2) {
				// A repeated attack in sub state 0 or 1 chains on with full energy and step 2.
				// Otherwise energy is set to the frame count of the current sprite.
				if (player.subState == 0 || player.subState == 1) {
					player.energy = 100;
					player.actionStep = 2;
				} else {
					player.energy = (byte) player.sprite.getFrameCount();
				}
			} else {
				player.energy = 0;
				player.subState = 0;
			}
			player.setState(2);
		} else if (GameCanvas.isKeyDown(32800)) {
			player.moveDirection(2);
			refreshMove();
		} else if (GameCanvas.isKeyDown(65664)) {
			player.moveDirection(3);
			refreshMove();
		} else if (GameCanvas.isKeyDown(8200)) {
			player.moveDirection(0);
			refreshMove();
		} else if (GameCanvas.isKeyDown(16896)) {
			player.moveDirection(1);
			refreshMove();
		} else {
			// With no key held, the key state is cleared and the hero stops.
			GameCanvas.keyState = 0;
			stopHeroMovement();
		}
	}

	private void refreshMove() {
		if (player.moveState == 1) { checkTouchTarget(); }
		collectDrops(true);
	}

	private void resetDialog() {
		if (controlledObject != null) {
			controlledObject.setActive(true);
			controlledObject = null;
		}
		dialogChoices = null;
		dialogOpen = false;
		// Leaving the dialog copies redrawFlag into the shared anyDead flag.
		anyDead = redrawFlag;
	}
}
