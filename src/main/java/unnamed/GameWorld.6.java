package unnamed;
import java.util.Vector;

public class GameWorld extends Actor2 implements CommandHandler, Actionable
{
	public static TileMap camera;
	public static byte ROW_HEIGHT = 10;

	private static short pendingX;
	private static short pendingY;

	public static Actor[] enemies;
	public static Character player;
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
	public static Menu focusTarget;

	private static String currentLevel;
	public static boolean anyDead;
	private static Vector triggers = new Vector();
	static short clipBottom;

	static Vector dialogChoices;
	static Menu controlledObject;

	boolean choiceMade;
	boolean teachKeyFlag;

	public static SkillEffect activeSkill;
	public static short loadedLevel;
	static boolean blocked;
	public static boolean enemyVisible = true;
	public static boolean needsRefresh;
	public static boolean enemyCanRun = true;

	public static boolean enemyAi = true;
	public static short enemyHpPercent;
	private Vector endedUnits = new Vector();
	public static short deaths = 0;
	public Character focusCharacter;
	public Menu focusAction;

	static Vector currentTarget= null;

	public static short skillGrid[][] = new short[4][2];
	public static byte hitCount;
	static AnimatedSprite bossSprite;
	static Character bossRoute;

	static byte gameSpeed;
	short lastX;
	short attackRange;
	public static byte entryDir;

	/**
	 * Per-frame update of enemy units and free-floating sprites. It does nothing while enemies are
	 * hidden or paused. Both lists are walked from the end so elements can be removed during the
	 * walk without skipping any.
	 */
	private void updateUnits()
	{
		if (!enemyVisible || !enemyCanRun)
			return;
		// Index into skillGrid for the next hunting enemy. It is clamped to 3 so a fifth or later
		// enemy reuses the last row of the 4-row grid.
		int hunterIndex = 0;
		if (player != null)
		{
			for (int i = enemies2.size() - 1; i >= 0; i--)
			{
				Character chr = (Character)enemies2.elementAt(i);
				if (chr == null)
				{
					continue;
				}
				if (combatEnabled !=0 && chr.role ==3 && enemyAi)
				{
					updateAi(chr, chr.attackRange);
				}
				if (!chr.enabled)
				{
					continue;
				}
				// State 2 units with no death delay are queued in endedUnits once. Otherwise they
				// move to state 3 so the delay runs first.
				if (chr.state == 2)
				{
					if (chr.deathDelay == 0)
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
				// Only state 0 units that are not in move states 5 or 6 take part in combat, and
				// only while combat is on.
				if (chr.state != 0 || chr.moveState == 5 || chr.moveState == 6 || combatEnabled ==0 || isFree(chr))
				{
					continue;
				}
				if (chr.ready)
				{
					if ((player.inRange(chr) || player.stance == 2) &&
						(chr.role != 6 && chr.role != 6 || player.canBeTargeted) &&
						DrawUtil.collides(player.sprite, chr.sprite, 1, 0))
					{
						attackUnit(player, chr);
						addEffect(chr, 1);
					}
					// A unit the player just killed skips its own attack and AI for this frame.
					if (chr.health <= 0)
					{
						continue;
					}
				}
				if ((chr.moveState == 2 || chr.moveState == 3) && player.ready && (chr.role == 3 || chr.inRange(player)))
				{
					if (DrawUtil.collides(chr.sprite, player.sprite, 1, 0))
					{
						attackUnit(chr, player);
						addEffect(player, 1);
					}
					else if (focusCharacter != null && DrawUtil.collides(chr.sprite, focusCharacter.sprite, 1, 0))
					{
						// A helper character takes the attacker's minimum hit value straight off
						// its health, with no dodge or defense roll. At zero or below it is
						// dropped and its action returns to "main".
						focusCharacter.health -= chr.hitX;
						addEffect(focusCharacter, 1);
						if (focusCharacter.health <= 0)
						{
							focusAction.load("main");
							focusCharacter = null;
						}
					}
				}
				if (enemyAi)
				{
					Character target = player;
					if (focusCharacter != null)
						target = focusCharacter;
					// Roles 1 and 5 chase the target using this unit's skillGrid offsets. Roles 2
					// and 6 attack from where they stand. Every other role still uses up a grid
					// slot.
					if (chr.role == 1 || chr.role == 5)
						updateHunt(chr, target, chr.attackRange, skillGrid[hunterIndex][0], skillGrid[hunterIndex][1]);
					else if (chr.role == 2 || chr.role == 6)
						updateAttack(chr, chr.attackRange);
					hunterIndex++;
					hunterIndex = Math.min(3, hunterIndex);
				}
			}

		}
		for (int j = sprites.size() - 1; j >= 0; j--)
		{
			Actor a = (Actor)sprites.elementAt(j);
			switch (a.layer) {
				case 0:

					// Layer 0 runs in three steps. It drifts while frameIndex counts down, plays
					// action 1 once the count hits 0 or it has struck (moveState 1), then is
					// removed when that animation ends.
					if (a.moveState == 2)
					{
						if (a.sprite.isFinished())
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
				case 1: // '\001'
				case 3: // '\003'
					a.frameIndex--;
					a.pixelX += a.idleAction;
					a.pixelY += a.restAction;
					break;

				// Layer 60 follows the player by 1 pixel per axis per frame, but only outside a
				// 30-pixel dead zone. After a hit (moveState 1) it waits 16 frames before it can
				// strike again.
				case 60: // '<'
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

				case 61: // '='
					if (a.speed > 0)
						a.speed--;
					else
						a.enabled = true;
					if (a.sprite.isFinished())
						a.frameIndex--;
					break;

				case 70: // 'F'
					if (bossSprite != null)
					{
						int k = bossSprite.getX();
						int l = bossSprite.getY();
						// The boss sprite is moved by its screen offset and then put back at its
						// world position. Any side effect of moveBy happens without a net change
						// in position.
						bossSprite.moveBy(k - camera.getViewX(), l - camera.getViewY());
						bossSprite.setPosition(k, l);
						a.speed++;
						if (a.moveState == 2 || a.moveState ==4)
						{
							// While speed is under hitY the boss tracks the player's position.
							// Between hitY and hitY+5 it holds still, then it switches to the drop
							// phase (moveState 3).
							if (a.speed < a.hitY)
							{
								int i1 = player.pixelY - bossSprite.getY();
								int j1 = player.pixelX - bossSprite.getX();
								if (bossSprite.getY() !=player.pixelY)
									bossSprite.nudge(0, i1);
								if (bossSprite.getX() !=player.pixelX)
								{
									bossSprite.nudge(j1, 0);
									a.pixelX += j1;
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
								// The drop closes half the remaining distance each frame, but
								// always at least 30 pixels. Example: a 100-pixel gap gives a step
								// of max(50, 30) = 50.
								int l1 = bossSprite.getY() - a.pixelY >> 1;
								a.pixelY += Math.max(l1, 30);
							}
							else
							if (a.pixelY >= bossSprite.getY())
							{
								setEffect(1, 4, 2);
								bossSprite.setAnimation(3);
								a.moveState = 0;
								a.speed = 0;
							}
							else
							if (a.pixelY >= bossSprite.getY() - 50)
							{
								bossSprite.setAnimation(1);
							}
						}
						else
						if ((a.moveState == 0 || a.moveState ==1) )
						{
							// The rise phase (5) starts with hitY reset to 10 tracking frames for
							// the next cycle.
							a.moveState = 5;
							a.hitY = 10;
							bossSprite.setAnimation(0);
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
								// are cleared and a layer-71 effect is spawned in its place.
								a.hitWidth++;
								if (a.hitWidth >= 5)
								{
									sprites.removeAllElements();
									bossSprite = null;
									addEffect(null, 71);
								}
							}
							else
							{
								a.pixelY -= 50;
							}
						}
					}
					break;

				case 71: // 'G'
					a.speed++;
					if (a.moveState == 2)
					{
						if (a.speed < 5)
						{
							// restAction falls by 10 each frame and is added to pixelY. Over
							// frames 1..4 the vertical step changes by -10 each time, an
							// accelerating rise when it starts from 0.
							a.restAction -= 10;
							a.pixelY += a.restAction;
						}
						else
						{
							a.moveState = 0;
							a.speed = 0;
							setEffect(1, 4, 2);
							addEffect(null, 72);
						}
					}
					else
					if (a.moveState == 0 || a.moveState ==1)
					{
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

				case 72: // 'H'
					if (a.sprite.isFinished())
						a.frameIndex = -1;
					break;

				case 5: // '\005'
					if (a.sprite.isFinished())
						a.frameIndex = -1;
					break;

				case 90: // 'Z'
				{
					// The angle is j*90 plus a turning offset, scaled by 1000/360 for
					// sinScaled/cosScaled. The radius grows by 5 for 20 frames, holds for 5,
					// shrinks by 5 until frame 42, and then the sprite ends.
					int i3 = (1000 * (j * 90 + a.idleAction)) / 360;
					int j3 = (DrawUtil.sinScaled(i3) * a.restAction) / 1000;
					int l3 = (DrawUtil.cosScaled(i3) * a.restAction) / 1000;
					a.setPixelPosition(a.targetX + j3, a.targetY + l3);
					a.idleAction -= 10;
					a.speed++;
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

				case 91: // '['
					a.speed++;
					if (a.frameIndex > 0)
						a.frameIndex--;
					else
						a.enabled = true;
					if (a.sprite.isFinished())
						if (a.speed > 30)
							a.frameIndex = -1;
						else
						{
							// When an animation ends, the sprite jumps to a random cell of a 4x4
							// screen grid, offset 60 pixels plus up to ±40. It ends once more than
							// 30 frames have passed.
							int j4 = GameScreen.screenWidth / 4;
							int k4 = GameScreen.screenHeight / 4;
							int k5 = DrawUtil.randomBetween(-40, 40);
							int j6 = DrawUtil.nextRandom(16);
							a.setPixelPosition(60 + j4 * (j6 % 4) + k5 + camera.getViewX(), 60 + k4 * (j6 / 4) + k5 + camera.getViewY());
						}
					break;

				case 4: // '\004'
				case 2: // '\002'
					if (a.sprite.isFinished())
					{
						// Layers 2 and 4 become layer 5 on their next animation, so they are
						// removed when that one finishes.
						a.sprite.setAnimation(a.layer == 2 ? 0 : 29);
						a.layer = 5;
						a.hasTarget = false;
					}
					break;
			}
			// layers 80..89 drift in one of eight directions
			if (a.layer >= 80 && a.layer < 90)
			{
				int j5 = a.layer - 80;
				// Direction index 0..7 times 45 degrees gives a step of about 10 pixels per frame.
				int l5 = DrawUtil.sinScaled((1000 * j5 * 45) / 360) * 10 / 1000;
				int k6 = DrawUtil.cosScaled((1000 * j5 * 45) / 360) * 10 / 1000;
				a.pixelX += l5;
				a.pixelY += k6;
				if (a.sprite.isFinished())
					a.frameIndex = -1;
			}
			// A negative frameIndex marks the sprite for removal. Otherwise an armed sprite
			// (moveState 0) hits the player once and disarms itself to moveState 1.
			if (a.frameIndex < 0)
			{
				a.sprite = null;
				sprites.removeElementAt(j);
				needsRefresh = true;
			}
			else
			if (player.ready && a.moveState == 0 && a.sprite != null &&
					a.sprite.collidesWith(player.sprite))
			{
				attackUnit(a, player);
				addEffect(player, 1);
				a.moveState =1;
			}
		}
	}

	/**
	 * Ticks skill effects and hit sparks. A finished active skill releases its owner from
	 * moveState 3 unless the owner is in mode 1.
	 */
	private void updateSquads()
	{
		if (activeSkill != null && !activeSkill.active)
		{
			if (activeSkill.owner.mode != 1)
				if (activeSkill.owner.moveState ==3)
					activeSkill.owner.endAction(true);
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
						if (activeSkill.owner.mode != 1)
							if (activeSkill.owner.moveState ==3)
								activeSkill.owner.endAction(true);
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
							if (spawn == null || isFree(spawn))
								continue;
							for (int k = 0; k < enemies2.size(); k++)
							{
								Character enemy = (Character)enemies2.elementAt(k);
								if (enemy.state ==0 && enemy.moveState != 5 && enemy.moveState != 6 &&
										enemy.enabled && !isFree(enemy) &&
										enemy.ready &&
										spawn.sprite.collidesWith(enemy.sprite))
								{
									attackWithSquad(skill, enemy);
									addEffect(enemy, 1);
									// Each spawn hits at most one enemy per frame.
									break;
								}
							}

						}

					}
					else
					if (skill.owner.mode == 5)
					{
						for (int l = 0; l < skill.spawns.length; l++)
						{
							Actor spawn = skill.spawns[l];
							if (spawn == null || isFree(spawn))
								continue;
							if (player.ready && spawn.sprite.overlapsRect(0, (player.pixelX - player.boundsWidth / 2) - camera.getViewX(), (player.pixelY - player.boundsHeight) - camera.getViewY(), player.boundsWidth, player.boundsHeight))
							{
								attackWithSquad(skill, player);
								addEffect(player, 1);
							}
						}

					}
				skill.update();
			}
		}

		if (currentTarget != null)
			for (int k1 = currentTarget.size() - 1; k1 >= 0; k1--)
			{
				AnimatedSprite sprite1 = (AnimatedSprite)currentTarget.elementAt(k1);
				sprite1.update();
				if (sprite1.isFinished())
					currentTarget.removeElementAt(k1);
			}

	}

	public void addEffect(Actor actor, int type)
	{
		// Hit sparks are created lazily. The actor must be non-null and have a sprite, since its
		// position is read here.
		if (currentTarget == null)
			currentTarget = new Vector();
		AnimatedSprite sprite1 = ResourceManager.loadSprite("/xgg.sprite", "xgg");
		sprite1.effectType = (byte)type;
		sprite1.setPosition(actor.pixelX, actor.pixelY - actor.sprite.getHeight() / 2);
		currentTarget.addElement(sprite1);
	}


	/**
	 * Resolves one melee hit. Damage dealt is stored as a negative HP change, clamped to at most
	 * -1, so every landed hit costs at least 1. Only hits from the player go ahead while
	 * DrawUtil.enabled is off.
	 */
	private void attackUnit(Actor attacker, Character target)
	{
		boolean flag = false;
		if (attacker.equals(player))
		{
			flag = true;
			bossRoute = target;
			gameSpeed = 0;
		}
		else
		if (!DrawUtil.enabled)
			return;
		if (target.dead)
			return;
		// A dodge succeeds if the dodge roll passes and the attacker's hitWidth roll does not,
		// both rolled per mille.
		if (DrawUtil.nextRandom(1000) < target.dodgeChance && !(DrawUtil.nextRandom(1000) < attacker.hitWidth))
		{
			target.applyHit(0, false);
			return;
		}
		target.ready = false;
		int damage = DrawUtil.randomBetween(attacker.hitX, attacker.hitY);
		if (flag)
			damage += damage * player.critBonus;
		// Example: a roll of 8 against defense 5 gives -3. A roll of 4 would give +1, which is
		// clamped to -1.
		damage = (short)-(damage - target.defense);
		if (damage >= 0)
			damage = -1;
		// A critical hit adds a fifth. -10 becomes -12, while -3 stays -3 because -3/5 rounds to
		// 0.
		if (DrawUtil.nextRandom(1000) < attacker.hitHeight)
		{
			damage += damage / 5;
			if (flag)
				setEffect(1, 2, 2);
		}
		// With reflection on, the player takes no damage. The attacker gets the damage times
		// reflectRate instead; this assumes the attacker is a Character.
		if (target.equals(player) && target.reflectRate != 0)
		{
			((Character)attacker).changeHp(damage * target.reflectRate);
			((Character)attacker).applyHit(damage * target.reflectRate, false);
			return;
		}
		if (flag)
		{
			if (player.counterRate != 0)
			{
				// The counter rate heals the player by the damage dealt times the rate.
				player.changeHp(-damage * player.counterRate);
				player.applyHit(-damage * player.counterRate, false);
			}
		}
		else
			++lastX;
		target.changeHp(damage);
		target.applyHit(damage, false);
		if (flag)
		{
			target.animState = 3;
			target.facing = (byte)(attacker.facing ^ 1);
			target.setAction(4);
			if (target.role == 3)
			{
				hitCount++;
				target.animFrames = new byte[6];
			}
			else if (!target.frozen)
				target.animFrames = new byte[] {2, 1, 0, 0, 0, 0, 0};
		} else
		{
			target.animState = 8;
			if (!target.canBeTargeted)
			{
				target.animFrames = new byte[] {4, 3, 2, 0, 0, 0, 0};
				target.facing = (byte)target.directionTo(attacker);
				target.setAction(4);
			} else
			{
				target.animState = 10;
				if (target.health <= 0)
					target.setAction(4);
			}
		}
	}

	public void attackWithSquad(SkillEffect skill, Character target)
	{
		boolean flag = false;
		if (target.equals(player))
		{
			if (!DrawUtil.enabled)
				return;
		} else
		{
			bossRoute = target;
			gameSpeed = 0;
			flag = true;
		}
		if (target.dead)
			return;
		if (target.role ==3)
		{
			hitCount++;
			if (target.moveState == 0 || target.moveState ==1)
				target.setAction(4);
		} else
		{
			if (!target.canBeTargeted && flag)
				if (skill.type == 21)
				{
					target.frozen = true;
					target.speed = 0;
				}

			target.setAction(4);
		}
		target.animState = 3;
		target.ready = false;
		// Skill damage follows the same negative-with-minimum-1 rule as melee. A value outside the
		// short range would wrap when cast.
		short damage = (short)-(skill.getDamage() - target.defense);
		if (damage >= 0)
			damage = -1;
		target.changeHp(damage);
		target.applyHit(damage, false);
	}
}
