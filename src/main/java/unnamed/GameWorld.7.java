package unnamed;

import basic.BeginMidlet;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameWorld extends Actor2 implements CommandHandler, Actionable {
	public static TileMap camera; // 相机
	public static Menu currentScript;
	public static Character player;

	private static Vector areaObjects = new Vector();
	private static Vector sprites = new Vector(); // 全部动画
	private static Vector effects = new Vector();
	private static Vector bulletList = new Vector();
	private static Menu activeScript;

	public static boolean anyDead;

	private static Vector triggers = new Vector();
	static String touchScriptPath = "/npc/touch.s";

	static boolean blocked;
	public static boolean needsRefresh;
	public static boolean aiEnabled;
	static Vector currentTarget = null;
	public static boolean clickedOnce;
	String[] skillNames = new String[] { "enemyskill" };
	// 攻击箱
	public static byte hitBoxSize = 64;
	public static byte selectedSkill = 0;
	public static boolean aiRunning = true;
	public static byte attackCount;
	public byte attackInterval = 15;
	public static byte bossAiLevel;
	public static byte hitCount;
	static AnimatedSprite bossSprite;
	static AnimatedSprite bank;
	public byte animationState;
	static byte frameIndex;
	public static boolean inBattle;

	public void spawnSkill(Character enemy, int skillType) {
		switch (skillType) {
		case 0:
		case 1:
		case 3: {
			Actor actor = new Actor(this);
			actor.frameIndex = 30;

			initSkill(actor, enemy, skillType, 0);

			// The projectile heads along whichever axis is farther from the player, at 5 per step
			// signed toward the player; the other axis stays 0, so it never moves diagonally.
			int dx = player.pixelX - actor.pixelX;
			int dy = player.pixelY - actor.pixelY;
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
				actor.sprite = ResourceManager.load(SkillEffect.skillPaths[3]
						+ ".sprite", SkillEffect.skillPaths[3]);
				actor.sprite.setFrame(6);
			} else {
				actor.sprite = ResourceManager.load(SkillEffect.skillPaths[0]
						+ ".sprite", SkillEffect.skillPaths[0]);
				actor.sprite.setFrame(28);
			}
			actor.boundsWidth = 10;
			actor.boundsHeight = 10;
			actor.setTargetFrame(0);
			actor.hitX = enemy.hitX;
			actor.hitHeight = enemy.hitHeight;
			actor.hitWidth = enemy.hitWidth;
			sprites.addElement(actor);

			break;
		}
		case 60: {

			Actor actor = new Actor(this);
			actor.layer = ((short) skillType);
			actor.setPixelPosition(enemy.pixelX, enemy.pixelY);
			actor.sprite = ResourceManager.load("boss2lei.sprite", "boss2lei");
			actor.sprite.setFrame(1);
			actor.hasTarget = true;
			actor.targetFrame = 2000;
			actor.frameIndex = 80;
			actor.hitX = enemy.hitX;
			actor.hitHeight = enemy.hitHeight;
			actor.hitWidth = enemy.hitWidth;

			sprites.addElement(actor);

			int count = 9;

			// Nine minions go on a 3x3 grid over the visible screen. With a 240-pixel-wide screen
			// stepX is 80, so cell k=4 (column 1, row 1) lands at x = 60 + 80 + jitter + viewX.
			int stepX = GameScreen.screenWidth / 3;
			int stepY = GameScreen.screenHeight / 3;
			for (int k = 0; k < count; k++) {

				// One jitter value moves both x and y, so each minion shifts along a diagonal from
				// its grid point.
				int jitter = DrawUtil.randomBetween(-40, 40);
				int x = 60 + stepX * (k % 3) + jitter + camera.getViewX();
				int y = 60 + stepY * (k / 3) + jitter + camera.getViewY();

				Actor minion = new Actor(this);
				minion.layer = (61);
				minion.setPixelPosition(x, y);
				minion.sprite = ResourceManager.load("boss2xue.sprite",
						"boss2xue");
				// Minions start disabled, and each gets a random 0..8 added to its speed.
				minion.enabled = false;
				minion.speed += DrawUtil.randomBetween(0, 8);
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
			actor.sprite = ResourceManager.load("boss3zhu.sprite",
					"/npcpic/b3.png");
			actor.sprite.setFrame(2);
			actor.moveState = 2;
			actor.setTargetFrame(2000);
			actor.hitX = enemy.hitX;
			actor.hitY = 10;
			sprites.addElement(actor);

			bossSprite = ResourceManager.copy(actor.sprite);
			bossSprite.setPosition(player.pixelX, player.pixelY);

			break;
		}

		case 71: {

			// This re-arms case 72, so the next 72 request lays out its grid once again.
			clickedOnce = false;
			int count = 5;
			short[] angles = new short[count];
			for (int k = 0; k < count; k++) {
				// This gives five evenly spaced angles: 0, 72, 144, 216 and 288 degrees.
				angles[k] = ((short) (k * (360 / count)));
				// The angle is rescaled to 0..1000 before the sine and cosine lookups. For 72
				// degrees the argument is 200. The result is multiplied by 90/1000 to get the
				// pixel offset from the top-centre of the view.
				int dx = DrawUtil.sinScaled(1000 * angles[k] / 360) * 90 / 1000;
				int dy = DrawUtil.cosScaled(1000 * angles[k] / 360) * 90 / 1000;

				Actor actor = new Actor(this);
				actor.layer = ((short) skillType);

				actor.sprite = ResourceManager.load("boss3zhu.sprite",
						"/npcpic/b3.png");
				actor.setPixelPosition(camera.getViewX()
						+ (GameScreen.screenWidth >> 1) + dx, camera
						.getViewY() + dy);
				actor.sprite.setFrame(2);

				actor.moveState = 2;
				actor.restAction = (byte) (70);

				// Each pillar gets a random x between 100 and 300 pixels right of the player's
				// baseX.
				actor.hitX = ((short) (player.baseX + DrawUtil.randomBetween(
						100, 300)));
				sprites.addElement(actor);
			}
			bossSprite = ResourceManager.load("boss3zhu.sprite",
					"/npcpic/b3.png");
			bossSprite.setFrame(3);

			break;
		}

		case 72:

			// The 4x4 grid is laid out only once until case 71 clears clickedOnce. Repeated 72
			// requests do nothing in between.
			if (!clickedOnce) {
				clickedOnce = true;

				// This is the same grid scheme as case 60 but 4x4. With a 240-pixel-wide screen
				// stepX is 60, so cell k=5 sits at x = 60 + 60 + jitter + viewX.
				int count = 4 * 4;
				int stepX = GameScreen.screenWidth / 4;
				int stepY = GameScreen.screenHeight / 4;

				for (int k = 0; k < count; k++) {

					int jitter = DrawUtil.randomBetween(-40, 40);
					int x = 60 + stepX * (k % 4) + jitter + camera.getViewX();
					int y = 60 + stepY * (k / 4) + jitter + camera.getViewY();

					Actor actor = new Actor(this);
					actor.layer = ((short) skillType);
					actor.setTargetFrame(2000);
					actor.setPixelPosition(x, y);
					actor.sprite = ResourceManager.load("gjtx0.sprite", "gjtx0");
					actor.sprite.setFrame(4);
					sprites.addElement(actor);
				}
			}

			break;

		case 90: {
			int count = 4;
			for (int k = 0; k < count; k++) {

				Actor actor = new Actor(this);
				actor.layer = ((short) skillType);
				actor.sprite = ResourceManager.load("boss5dao.sprite",
						"/boss5dao.png");
				// Each blade starts on a random frame, so the four copies do not animate in step.
				actor.sprite.setStartFrame(DrawUtil.nextRandom(actor.sprite
						.getFrameCount()));
				actor.setPixelPosition(enemy.pixelX, enemy.pixelY - 45);
				actor.setTarget(enemy.pixelX, enemy.pixelY - 45);
				actor.setTargetFrame(2000);
				actor.hitX = enemy.hitX;

				sprites.addElement(actor);

			}
			break;
		}
		case 91: {
			int stepX = GameScreen.screenWidth / 4;
			int stepY = GameScreen.screenHeight / 4;
			for (int k = 0; k < 2; k++) {

				int jitter = DrawUtil.randomBetween(-40, 40);
				// Two cells are picked at random from the 16 cells of a 4x4 grid. Both picks can
				// land on the same cell.
				int cell = DrawUtil.nextRandom(4 * 4);
				int x = 60 + stepX * (cell % 4) + jitter + camera.getViewX();
				int y = 60 + stepY * (cell / 4) + jitter + camera.getViewY();
				Actor actor = new Actor(this);
				actor.layer = ((short) skillType);

				actor.setPixelPosition(x, y);
				actor.setTargetFrame(2000);
				actor.sprite = ResourceManager.load("gjtx1.sprite", "gjtx1");
				actor.sprite.setFrame(4);
				actor.enabled = (false);
				actor.frameIndex += DrawUtil.randomBetween(0, 4);
				sprites.addElement(actor);
			}
			break;
		}
		default:
			break;
		}

		// Codes 80..89 fall through the switch's default and are handled here. updateCircle sends
		// two of them per volley.
		if ((skillType >= 80) && (skillType < 90)) {

			Actor actor = new Actor(this);
			actor.layer = ((short) skillType);
			actor.setPixelPosition(enemy.pixelX, enemy.pixelY - 25);
			actor.sprite = ResourceManager.load("boss4f.sprite", "boss4f.png");
			actor.hitX = enemy.hitX;
			actor.hitHeight = enemy.hitHeight;
			actor.hitWidth = enemy.hitWidth;
			sprites.addElement(actor);
		}

		// This is set for every skill code, including ones that added nothing.
		needsRefresh = true;
	}

	private void initSkill(Actor actor, Character enemy, int skillType,
			int animFrame) {
		actor.setPixelPosition(enemy.pixelX, enemy.pixelY - 20);
		// skillType doubles as the index into skillNames and as the layer tag.
		actor.sprite = ResourceManager.load(skillNames[skillType],
				skillNames[skillType]);
		actor.sprite.setFrame(animFrame);
		actor.facing = (enemy.facing);
		actor.layer = ((short) skillType);
		actor.setTargetFrame(2000);
		actor.hitX = enemy.hitX;
		actor.hitHeight = enemy.hitHeight;
		actor.hitWidth = enemy.hitWidth;
	}

	public void addEffect(SkillEffect effect) {
		if (effect != null) {
			effects.addElement(effect);
			needsRefresh = true;
		}
	}

	public void updateHunt(Character enemy, Character other, int level,
			int retreatX, int retreatY) {
		// While the enemy is in state 4, its cooldown is raised into level*4+2 .. level*5+5 if it
		// is lower. At level 2 that is 10..15.
		if (enemy.moveState == 4) {
			if (enemy.cooldown < level * 4 + 2) {
				enemy.cooldown = ((byte) DrawUtil.randomBetween(level * 4 + 2,
						level * 5 + 5));
			}
			return;
		}

		if (enemy.moveState == 5) {

			return;
		}

		// Level 0 enemies only react to states 4 and 5 and never chase or attack.
		if (level == 0) {
			return;
		}

		// If the other character is locked and this enemy is not, the enemy takes the contact
		// branch even when out of reach.
		if (((other.locked) && (!enemy.locked))
				|| enemy.hitTest(other.pixelX, other.pixelY, enemy.reachW,
						enemy.reachH)) {
			hitPlayer(enemy);
		} else {
			enemy.cooldown = ((byte) (enemy.cooldown + 1));
			enemy.idleTicks = 0;
			if (canAttack(enemy)) {
				enemy.setMoveState(2);
				enemy.cooldown = 0;
				enemy.actionTimer = 0;
			} else if (enemy.actionTimer > 20) {
				moveToward(enemy, retreatX, retreatY, 15 + enemy.retreatBase);
			}
			enemy.actionTimer = ((short) (enemy.actionTimer + 1));
		}
	}

	private void moveToward(Character enemy, int targetX, int targetY, int delay) {
		// After more than 100 ticks of trying, the approach is abandoned and the timer restarts.
		if (enemy.actionTimer > 100) {
			enemy.actionTimer = 0;
			enemy.setDone(false);

			return;
		}
		enemy.cooldown = ((byte) Character.cooldownMax);

		if (enemy.moveState != 1) {
			enemy.setMoveState(1);
			enemy.flipped = true;
		} else if (!enemy.flipped) {
			enemy.actionTimer = 0;
			enemy.setDone(false);
			return;
		}
		// moveByX starts false. Axis choice compares the gaps to the player, minus the enemy's
		// bounds, even though the step direction is taken from targetX and targetY.
		boolean moveByX = 0 != 0;
		if (Math.abs(enemy.pixelY - player.pixelY) - enemy.boundsHeight > Math
				.abs(enemy.pixelX - player.pixelX) - enemy.boundsWidth) {
			moveByX = true;
		}
		if (Math.abs(enemy.pixelY - player.pixelY) < enemy.boundsHeight) {
			moveByX = true;
		}
		// Facing codes used here: 3 = +x, 2 = -x, 1 = +y, 0 = -y. The ±(bounds/2 - 2) dead zone
		// keeps the enemy from jittering once it is roughly aligned.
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
			enemy.setDone(false);
		}

		// On a change of direction the new facing is only stored in lastFacing. The old facing is
		// kept and actionTimer is set to delay, so the turn is held back. On a later call facing
		// matches lastFacing again and no swap occurs. A delay of 0 turns at once.
		if ((delay != 0) && (enemy.facing != enemy.lastFacing)) {
			byte tmp = enemy.lastFacing;
			enemy.lastFacing = enemy.facing;
			enemy.facing = tmp;
			enemy.actionTimer = ((short) delay);
			enemy.setDone(false);
		}
	}

	public void hitPlayer(Character enemy) {
		enemy.actionTimer = 0;
		enemy.idleTicks = ((byte) (enemy.idleTicks + 1));
		enemy.cooldown = ((byte) Character.cooldownMax);
		// This tests whether the enemy's position lies inside a hitBoxSize square centred on its
		// own centre. With 64, that is within 32 pixels on each axis.
		if (DrawUtil.intersects(enemy.pixelX, enemy.pixelY, 1, 1, enemy.centerX
				- hitBoxSize / 2, enemy.centerY - (hitBoxSize / 2), hitBoxSize,
				hitBoxSize)) {
			if ((enemy.moveState != 1) && (enemy.idleTicks >= 20)) {
				// There is about a half chance to skip this tick. idleTicks is kept, so the roll
				// repeats on the following ticks.
				if (DrawUtil.randomBetween(0, 100) > 50) {
					return;
				}
				enemy.idleTicks = 0;
				// A fresh threshold of 6..10 idle ticks is picked, which the else branch compares
				// against.
				selectedSkill = ((byte) DrawUtil.randomBetween(6, 10));
				enemy.setDirection(DrawUtil.randomBetween(0, 3));
			} else if ((enemy.idleTicks >= selectedSkill) || (!enemy.flipped)) {
				enemy.setDone(false);
			}
		} else if (enemy.idleTicks >= 10) {
			enemy.showEffect(1, enemy.centerX, enemy.centerY, null);
		}
	}

	public void updateAttack(Character enemy, int level) {
		if (enemy.moveState == 4) {
			// At level 1 the enemy can strike again straight away. Higher levels wait a random
			// level*3+2 .. level*4+5 ticks.
			if (level == 1) {
				enemy.actionTimer = 0;
				enemy.cooldown = 0;
			} else {
				enemy.cooldown = ((byte) DrawUtil.randomBetween(level * 3 + 2,
						level * 4 + 5));
			}
			return;
		}
		if (enemy.moveState == 2) {
			// The skill spawns when the attack animation reaches frame 2.
			if (enemy.sprite.getFrame() == 2) {

				spawnSkill(enemy, enemy.skillId);
			}
			return;
		}
		if (enemy.moveState == 5) {
			return;
		}

		// Levels 0 and 10 never start attacks here.
		if ((level == 0) || (level == 10)) {
			return;
		}
		if (((player.locked) && (!enemy.locked))
				|| (enemy.hitTest(player.pixelX, player.pixelY,
						enemy.reachW, enemy.reachH))) {
			enemy.charging = false;
			hitPlayer(enemy);
		} else {
			// No attack is considered until cooldown has climbed to Character.cooldownMax.
			if (enemy.cooldown < Character.cooldownMax) {
				enemy.cooldown = ((byte) (enemy.cooldown + 1));
				return;
			}
			boolean canAttack = false;
			if ((Math.abs(player.pixelX - enemy.pixelX) < enemy.rangeX)
					&& (Math.abs(player.pixelY - player.boundsHeight / 2
							- (enemy.pixelY - enemy.boundsHeight / 2)) < enemy.boundsHeight)) {
				if (enemy.pixelX - player.pixelX <= 0) {
					enemy.facing = (3);
				} else if (enemy.pixelX - player.pixelX > 0) {
					enemy.facing = (2);
				}
				canAttack = true;
			} else if ((Math.abs(player.pixelY - player.boundsHeight / 2
					- (enemy.pixelY - enemy.boundsHeight / 2)) < enemy.rangeY)
					&& (Math.abs(player.pixelX - enemy.pixelX) < enemy.boundsWidth)) {
				if (enemy.pixelY - player.pixelY <= 0) {
					enemy.facing = (1);
				} else if (enemy.pixelY - player.pixelY > 0) {
					enemy.facing = (0);
				}
				canAttack = true;
			}
			if (canAttack) {
				enemy.cooldown = 0;
				enemy.actionTimer = 0;
				// If the player is not within 50 pixels, there is a 30*level percent chance to
				// turn away instead (facing ^ 1 swaps 0/1 and 2/3). At level 4 and up this always
				// happens. cooldown 20 then delays the next try.
				if ((!enemy.hitTest(player.pixelX, player.pixelY, 50, 50))
						&& (DrawUtil.nextRandom(100) < 30 * level)) {
					enemy.cooldown = 20;
					enemy.setDirection(enemy.facing ^ 0x1);
				} else {
					// Only levels above 2 charge.
					if (level > 2) {
						enemy.charging = true;
					}

					enemy.setMoveState(2);
				}
			} else if (enemy.actionTimer > 10) {
				moveToward(enemy, player.pixelX, player.pixelY, 0);
			} else {
				enemy.actionTimer = ((short) (enemy.actionTimer + 1));
			}
		}
	}

	public void updateAi(Character enemy, int ai) {
		// aiRunning set to false freezes every AI routine.
		if (!aiRunning) {

			return;
		}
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

	private static void reset() {
		bossAiLevel = 0;
		aiRunning = true;
		// This clears the shared counters that decide when a boss switches to its special phase.
		hitCount = (attackCount = 0);
		bossSprite = null;
	}

	private void updateSeek(Character enemy) {
		if ((enemy.moveState == 0) || (enemy.moveState == 1)) {
			if (!enemy.hitTest(player.pixelX, player.pixelY, enemy.rangeX,
					enemy.rangeY)) {
				enemy.cooldown = ((byte) (enemy.cooldown + 1));
				enemy.idleTicks = 0;
				if (canAttack(enemy)) {
					enemy.cooldown = 0;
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
			anyDead = true;
		}
	}

	private void updateRush(Character enemy) {
		if ((enemy.moveState == 0) || (enemy.moveState == 1)) {
			// Death is checked only in the walking states. endBattle sets state 5.
			if (enemy.health <= 0) {
				endBattle(enemy);
				return;
			}

			enemy.cooldown = ((byte) (enemy.cooldown + 1));
			// The special needs the cooldown to be ready and then either more than 3 attacks or
			// more than 5 hits. The counters are shared across all enemies.
			if ((enemy.cooldown >= attackInterval)
					&& ((attackCount > 3) || (hitCount > 5))) {
				enemy.cooldown = 0;
				enemy.actionTimer = 0;
				enemy.idleTicks = 0;
				spawnSkill(enemy, 60);
				enemy.setMoveState(3);
				attackCount = (hitCount = 0);
				return;
			} else if (canAttack(enemy)) {
				enemy.setMoveState(2);
				enemy.cooldown = 0;
				enemy.actionTimer = 0;
				attackCount = ((byte) (attackCount + 1));
				// 70% of attacks advance to the next combo step.
				if (DrawUtil.nextRandom(10) < 7) {
					enemy.actionFrame = enemy.comboStep + 1;
				}

			} else if (enemy.actionTimer > 20) {
				moveToward(enemy, player.pixelX, player.pixelY, 14);
			}
			enemy.actionTimer = ((short) (enemy.actionTimer + 1));
		} else if (enemy.moveState == 3) {
			// In state 3 the enemy plays action 16 for just over 20 ticks, then finishes.
			enemy.playAction(16);
			enemy.idleTicks = ((byte) (enemy.idleTicks + 1));
			if (enemy.idleTicks > 20) {
				enemy.setDone(true);
			}
		} else if (enemy.moveState == 2) {
			;
		} else if (enemy.moveState == 5) {
			anyDead = true;
		}
	}

	private void updateSummon(Character enemy) {
		if ((enemy.moveState == 0) || (enemy.moveState == 1)) {
			if (enemy.health <= 0) {
				endBattle(enemy);
				return;
			}

			enemy.cooldown = ((byte) (enemy.cooldown + 1));
			// Unlike updateRush, more than 5 hits triggers the summon without waiting for the
			// cooldown.
			if (((enemy.cooldown >= attackInterval) && (attackCount > 3))
					|| (hitCount > 5)) {
				enemy.cooldown = 0;
				enemy.actionTimer = 0;
				enemy.setMoveState(3);
				attackCount = (hitCount = 0);
				enemy.speed = ((byte) 0);
				return;
			} else if (canAttack(enemy)) {
				enemy.setMoveState(2);
				enemy.cooldown = 0;
				enemy.actionTimer = 0;

				attackCount = ((byte) (attackCount + 1));
			} else if (enemy.actionTimer > 20) {
				moveToward(enemy, player.pixelX, player.pixelY, 14);
			}
			enemy.actionTimer = ((short) (enemy.actionTimer + 1));
		} else if (enemy.moveState == 3) {
			// In state 3, speed is reused as a phase flag. 0 means the npcxs animation is playing
			// at the enemy's screen position. 1 means pillars have been spawned and the enemy
			// waits until every sprite is gone.
			if (enemy.speed == 0) {
				enemy.enabled = false;
				if (bank == null) {
					bank = ResourceManager.load("npcxs", "npcxs");

					bank.setFrame(2);
				}
				bank.update();
				bank.moveTo(enemy.pixelX - camera.getViewX(), enemy.pixelY
						- camera.getViewY());
				if (bank.isFinished()) {
					bank = null;
					enemy.speed = ((byte) 1);
					spawnSkill(enemy, 70);
				}
			} else if ((enemy.speed == 1) && (sprites.size() == 0)) {
				enemy.enabled = (true);
				enemy.setDone(true);
			}
		} else if (enemy.moveState == 2) {
			;
		} else if (enemy.moveState == 5) {
			anyDead = true;
		}
	}

	private void updateCircle(Character enemy) {
		if ((enemy.moveState == 0) || (enemy.moveState == 1)) {
			if (enemy.health <= 0) {
				endBattle(enemy);
				return;
			}

			enemy.cooldown = ((byte) (enemy.cooldown + 1));
			// The circling phase starts only when the player is outside the 200 box and the
			// counters exceed 4.
			if ((!enemy.hitTest(player.pixelX, player.pixelY, 200, 200))
					&& (enemy.cooldown >= attackInterval)
					&& ((attackCount > 4) || (hitCount > 4))) {
				enemy.setMoveState(3);
				enemy.cooldown = 0;
				enemy.actionTimer = 0;
				attackCount = (hitCount = 0);
				return;
			} else if (canAttack(enemy)) {
				enemy.setMoveState(2);
				enemy.cooldown = 0;
				enemy.actionTimer = 0;
				attackCount = ((byte) (attackCount + 1));

			} else if (enemy.actionTimer > 20) {
				moveToward(enemy, player.pixelX, player.pixelY, 14);
			}
			enemy.actionTimer = ((short) (enemy.actionTimer + 1));
		} else if (enemy.moveState == 3) {
			enemy.playAction(16);
			// The boss closes in on the player by 3 pixels per tick along a single axis, until
			// both gaps are within 50.
			if (enemy.pixelX - player.pixelX <= -50)
				moveSprite(enemy, 3, 0, false);
			else if (enemy.pixelX - player.pixelX > 50)
				moveSprite(enemy, -3, 0, false);
			else if (enemy.pixelY - player.pixelY <= -50)
				moveSprite(enemy, 0, 3, false);
			else if (enemy.pixelY - player.pixelY > 50) {
				moveSprite(enemy, 0, -3, false);
			}
			// Every third tick a volley fires: one skill from 80..83 and one from 84..87, plus an
			// effect. After 50 ticks the phase ends.
			if (enemy.cooldown % 3 == 0) {
				spawnSkill(enemy, 80 + DrawUtil.nextRandom(4));
				spawnSkill(enemy, 84 + DrawUtil.nextRandom(4));
				setEffect(1, 4, 2);
			}

			enemy.cooldown = ((byte) (enemy.cooldown + 1));
			if (enemy.cooldown > 50) {
				enemy.cooldown = 0;
				enemy.setDone(true);
			}
		} else if (enemy.moveState == 2) {
			;
		} else if (enemy.moveState == 5) {
			anyDead = true;
		}
	}

	private void updateSpawnWait(Character enemy) {
		if ((enemy.moveState == 0) || (enemy.moveState == 1)) {
			if (enemy.health <= 0) {
				endBattle(enemy);
				return;
			}

			enemy.cooldown = ((byte) (enemy.cooldown + 1));
			if ((!enemy.hitTest(player.pixelX, player.pixelY, 200, 200))
					&& (enemy.cooldown >= attackInterval)
					&& ((attackCount > 1) || (hitCount > 4))) {
				enemy.setMoveState(3);
				spawnSkill(enemy, 90);
				spawnSkill(enemy, 91);
				enemy.cooldown = 0;
				enemy.actionTimer = 0;
				attackCount = (hitCount = 0);
				return;
			} else if (canAttack(enemy)) {
				enemy.setMoveState(2);
				enemy.cooldown = 0;
				enemy.actionTimer = 0;

				attackCount = ((byte) (attackCount + 1));
			} else if (enemy.actionTimer > 20) {
				moveToward(enemy, player.pixelX, player.pixelY, 14);
			}
			enemy.actionTimer = ((short) (enemy.actionTimer + 1));
		} else if (enemy.moveState == 3) {
			enemy.playAction(16);
			// The enemy waits in state 3 until every skill sprite has cleared.
			if (sprites.size() == 0) {

				enemy.enabled = (true);
				enemy.setDone(true);
			}
		} else if (enemy.moveState == 2) {
			;
		} else if (enemy.moveState == 5) {
			anyDead = true;
		}
	}

	private void endBattle(Character enemy) {
		enemy.moveState = ((byte) 5);
		currentTarget = null;
		// Remaining skill sprites are cleared so that none act after the enemy dies.
		sprites.removeAllElements();
		anyDead = false;
		player.setDone(true);
	}

	private boolean canAttack(Character enemy) {
		// This is narrower than updateAttack's test: the off-axis tolerance is half the bounds
		// plus 2. The enemy faces the player even when it returns false.
		if ((Math.abs(player.pixelX - enemy.pixelX) < enemy.rangeX)
				&& (Math.abs(player.pixelY - player.boundsHeight / 2
						- (enemy.pixelY - enemy.boundsHeight / 2)) < enemy.boundsHeight / 2 + 2)) {
			if (enemy.pixelX - player.pixelX <= 0) {
				enemy.facing = (3);
			} else if (enemy.pixelX - player.pixelX > 0) {
				enemy.facing = (2);
			}
			return enemy.cooldown >= Character.cooldownMax;
		}
		if ((Math.abs(player.pixelY - player.boundsHeight / 2
				- (enemy.pixelY - enemy.boundsHeight / 2)) < enemy.rangeY)
				&& (Math.abs(player.pixelX - enemy.pixelX) < enemy.boundsWidth / 2 + 2)) {
			if (enemy.pixelY - player.pixelY <= 0) {
				enemy.facing = (1);
			} else if (enemy.pixelY - player.pixelY > 0) {
				enemy.facing = (0);
			}

			return enemy.cooldown >= Character.cooldownMax;
		}

		return false;
	}

	public void render(Graphics g) {

		if (!BeginMidlet.b)
			switch (animationState) {
			case 1:
				applyPhaseChange();
				flashStep += 1;
				break;
			case 2:
				applyReceivedState();
				flashStep += 1;
				break;
			}
		// The frame advances only on flash step 1. At 12 the step is clamped to 11, and in battle
		// the caches are cleared and state is set to 1.
		if (flashStep == 1) {
			frameIndex = ((byte) ((frameIndex + 1) % frames.length));

		} else if (flashStep >= 12) {
			flashStep = 11;
			if (inBattle) {
				ResourceManager.clearCache();
				ResourceManager.trim();
				CardGame.clear();
				Character.cachedSprite = null;
				state = 1;
			}
		}
		applyFlash(this.flashStep);

	}
}
