/*
 * Models an inventory item as a map actor: load fills its stats from one of three lazily opened
 * databases chosen by type, while the static side holds the player's bags (one row per type), five
 * equipped slots and the gold total. Items enter bags through addToBag, which stacks type-4 items
 * up to 99 and gives every other item its own slot, and leave through removeFromBag and
 * consumeFromBag. Equipping and leveling move a card's bonuses onto or off the player through
 * applyStats, so the amount added while equipped must match the amount later taken off. useItem
 * uses the mp field as an effect code.
 */
package unnamed;

public class Card
extends Actor
{
	/**
	 * load copies this shared sprite for each card and selects its action by grade.
	 */
	public static AnimatedSprite goodsSprite;
	static
	{
		goodsSprite = ResourceManager.loadSprite("/goods.sprite", "/goods.png");
	}
	
	public static byte maxLevel;
	static
	{
		maxLevel = 9;
	}
	
	/**
	 * Chooses the database in load and the row of bags a card lives in; 6 is money, which goes to
	 * gold and never into a bag.
	 */
	public byte type;
	
	public String name;
	public short hp;
	public short mp;
	public short attack;
	public short value;
	public short defense;
	/**
	 * levelHitY and levelMinDamageBonus have nine entries, index = level minus one; only weapon
	 * rows fill them, so other cards keep zeros there. The one-entry arrays below are replaced by
	 * comma lists for recovery rows.
	 */
	private short[] levelHitY;
	private short[] levelMinDamageBonus;
	private short[] levelHpPower;
	private short[] levelMpPower;
	private short[] levelAttackBonus;
	private short[] levelCritChanceBonus;
	private short[] levelDefenseBonus;
	public byte level;
	public short minDamageBonus;
	public short critChanceBonus;
	public short defenseBonus;
	public short attackBonus;
	public short hpPower;
	public short mpPower;
	/**
	 * Set by updateEffect to the first positive bonus.
	 */
	public short effectValue;
	private String detail;
	private String extra;
	public String description;
	public byte grade;

	public AnimatedSprite dropEffect;
	
	/**
	 * Set by load when defense is zero after halving.
	 */
	public boolean empty;
	public boolean equipped;
	// Set on the drops GameWorld.dropItemAt scatters from a box; nothing reads it.
	public boolean animated;
	
	/**
	 * Only type-4 cards are stacked above 1 by addToBag, with a ceiling of 99.
	 */
	public byte stack;
	
	public static byte slotGrowth;
	static
	{
		slotGrowth = 6;
	}
	
	/**
	 * After resetBags this holds the full row length, which expandBag then grows.
	 */
	public static short slotExtra;
	public static byte slotsInitial;
	static
	{
		slotExtra = 0;
		// 6 * 3 = 18 slots per row at start.
		slotsInitial = (byte) (slotGrowth * 3);
	}
	
	public static byte bagTypes;
	static
	{
		bagTypes = 6;
	}
	
	public static Card[][] bags;
	static
	{
		bags = new Card[bagTypes][slotsInitial + slotExtra];
	}
	
	public static Card[] equippedSlots;
	static
	{
		// Indexed by the slot argument of equipTo; applyLevelUp searches it to decide whether to
		// re-add bonuses.
		equippedSlots = new Card[5];
	}
	
	public static byte kindA;
	public static byte kindB;
	public static byte kindC;
	static
	{
		Card.kindA = 1;
		Card.kindB = 1;
		Card.kindC = 1;
	}
	
	public static boolean inBattle;
	public static boolean inShop;
	public static boolean usable;
	static
	{
		// useItem returns false without any effect while this is false.
		usable = true;
	}
	
	public static int gold;
	public static int moneyMax;
	static
	{
		moneyMax = 999999;
	}
	
	private static Database weaponDb;
	private static Database physicDb;
	private static Database recoveryDb;
	private static Database spareDb;

	/**
	 * A single cursor shared by all cards, so only one load may run at a time.
	 */
	static byte fieldIndex;
	
	/**
	 * When true, equipTo and useItem change slots and flags but leave the player's stats alone.
	 */
	public static boolean skipStats;
	
	// returns the next column index of the database row being read
	public int nextField()
	{
		return fieldIndex++;
	}
	
	public Card()
	{
		super(null);
		// Level tables start zeroed; a card that is never loaded keeps level 1, stack 1 and empty
		// strings.
		this.levelHitY = new short[9];
		this.levelMinDamageBonus = new short[9];
		this.levelHpPower = new short[1];
		this.levelMpPower = new short[1];
		this.levelAttackBonus = new short[1];
		this.levelCritChanceBonus = new short[1];
		this.levelDefenseBonus = new short[1];
		this.level = 1;
		this.detail = "";
		this.extra = "";
		this.stack = 1;
		this.idleAction = 2;
		this.restAction = -3;
		this.actorType = 4;
	}
	
	public void load(int type, int id)
	{
		this.type = (byte) type;
		// layer holds the row id; bag matching, stacking, counting and sorting all compare it.
		this.layer = (short) id;
		// fieldIndex is static and shared by every Card, so it is reset here and each nextField
		// call consumes the next column; moving, adding or removing a nextField line shifts every
		// later field onto a different column.
		this.fieldIndex = 0;
		switch(type)
		{
			case 0:		// weapon.db
			{
				Database db = Card.getWeaponDb();
				// The row key is the id written as a decimal string.
				String[] row = GameUtil.readStrings(db, "" + id);
				// Consumes column 0, so the name comes from column 1.
				this.nextField();
				this.name = row[this.nextField()];
				this.hp = (short) Integer.parseInt(row[this.nextField()]);
				this.mp = (short) Integer.parseInt(row[this.nextField()]);
				this.attack = (short) Integer.parseInt(row[this.nextField()]);
				this.value = (short) Integer.parseInt(row[this.nextField()]);
				this.defense = (short) Integer.parseInt(row[this.nextField()]);
				this.hitY = (short) Integer.parseInt(row[this.nextField()]);
				minDamageBonus = this.hitY;
				// A weapon's damage bonus is the same at every level.
				for(int i = 0; i < this.levelHitY.length; i++)
				{
					this.levelHitY[i] = this.levelMinDamageBonus[i] = this.hitY;
				}
				// Text before the first 'a' is the detail; text after it is the extra, which stays
				// "" when there is no 'a'.
				String[] detailParts = GameUtil.split(row[this.nextField()], 'a');
				this.detail = detailParts[0];
				if(detailParts.length > 1)
				{
					this.extra = detailParts[1];
				}
				this.grade = (byte) Integer.parseInt(row[this.nextField()]);
				this.description = row[this.nextField()];
				break;
			}
			case 1:		// recovery.db
			case 2:
			case 3:
			{
				Database db = Card.getRecoveryDb();
				String[] row = GameUtil.readStrings(db, "" + id);
				this.nextField();
				this.name = row[this.nextField()];
				// Recovery rows hold mp before hp, the reverse of weapon rows; useItem treats mp
				// as the effect code.
				this.mp = (short) Integer.parseInt(row[this.nextField()]);
				this.hp = (short) Integer.parseInt(row[this.nextField()]);
				this.attack = (short) Integer.parseInt(row[this.nextField()]);
				this.value = (short) Integer.parseInt(row[this.nextField()]);
				this.defense = (short) Integer.parseInt(row[this.nextField()]);
				// Entry 0 is the level-1 value; loadLevel takes later entries as the card levels
				// up.
				this.levelHpPower = GameUtil.parseShorts(GameUtil.split(row[this.nextField()], ','));
				this.hpPower = this.levelHpPower[0];
				this.levelMpPower = GameUtil.parseShorts(GameUtil.split(row[this.nextField()], ','));
				this.mpPower = this.levelMpPower[0];
				this.levelDefenseBonus = GameUtil.parseShorts(GameUtil.split(row[this.nextField()], ','));
				this.defenseBonus = this.levelDefenseBonus[0];
				this.levelCritChanceBonus = GameUtil.parseShorts(GameUtil.split(row[this.nextField()], ','));
				this.critChanceBonus = this.levelCritChanceBonus[0];
				this.levelAttackBonus = GameUtil.parseShorts(GameUtil.split(row[this.nextField()], ','));
				this.attackBonus = this.levelAttackBonus[0];
				String[] detailParts = GameUtil.split(row[this.nextField()], 'a');
				this.detail = detailParts[0];
				if(detailParts.length > 1)
				{
					this.extra = detailParts[1];
				}
				this.grade = (byte) Integer.parseInt(row[this.nextField()]);
				break;
			}
			case 4:		// physic.db
			{
				Database db = Card.getPhysicDb();
				String[] row = GameUtil.readStrings(db, "" + id);
				// Physic rows are read by fixed column numbers, so the cursor is not used after
				// this call.
				this.nextField();
				this.name = row[1];
				this.hp = (short) Integer.parseInt(row[2]);
				this.mp = (short) Integer.parseInt(row[3]);
				this.value = (short) Integer.parseInt(row[4]);
				this.defense = (short) Integer.parseInt(row[5]);
				this.detail = row[6];
				this.hpPower = (short) Integer.parseInt(row[7]);
				this.mpPower = (short) Integer.parseInt(row[8]);
				this.grade = (byte) Integer.parseInt(row[9]);
				break;
			}
			case 6:		// money
			{
				// For money the id is the amount, and money is not halved below.
				this.value = (short) id;
				this.name = "金钱" + this.value;
				break;
			}
			default:
			{
				break;
			}
		}
		if(type != 6)
		{
			// Integer division: a value of 121 becomes 60 and a defense of 1 becomes 0, which
			// marks the card empty below.
			this.value /= 2;
			this.defense /= 2;
		}
		this.updateEffect();
		if(this.defense == 0)
		{
			this.empty = true;
		}
		this.sprite = ResourceManager.copySprite(goodsSprite);
		// Grade picks the sprite action, so it must be a valid action index of the goods sprite.
		this.sprite.setAction(this.grade);
	}

	public void updateEffect()
	{
		// Priority order: hp, mp, attack, defense, crit. If none is positive, effectValue keeps
		// its old value.
		short[] effects = {this.hpPower, this.mpPower, this.attackBonus, this.defenseBonus, this.critChanceBonus};
		for(int i = 0; i < effects.length; i++)
		{
			if(effects[i] > 0)
			{
				this.effectValue = effects[i];
				break;
			}
		}
	}

	public static Database getWeaponDb()
	{
		// Opened on first use and cached; resetDbs clears the cache so the next call reopens the
		// file.
		if(weaponDb == null)
		{
			weaponDb = ResourceManager.loadDatabase("/gamedb/weapon.db");
		}
		return weaponDb;
	}

	public static Database getPhysicDb()
	{
		if(physicDb == null)
		{
			physicDb = ResourceManager.loadDatabase("/gamedb/physic.db");
		}
		return physicDb;
	}

	public static Database getRecoveryDb()
	{
		if(recoveryDb == null)
		{
			recoveryDb = ResourceManager.loadDatabase("/gamedb/recovery.db");
		}
		return recoveryDb;
	}
	
	public static void resetDbs()
	{
		weaponDb = physicDb = recoveryDb = spareDb = null;
	}
	
	public void levelUp()
	{
		applyLevelUp(true);
	}
	
	/**
	 * Raises the level by one, up to maxLevel, reloading the bonuses of the new level and
	 * refreshing the player's stats if the card sits in an equipped slot.
	 */
	public void applyLevelUp(boolean showMessage)
	{
		// maxLevel is the cap, matching the nine-entry levelHitY array.
		if(this.level >= maxLevel)
		{
			return;
		}
		if(this.equipped)
		{
			// The old level's bonuses come off; the new level's go on below.
			this.applyStats(GameWorld.player, -1);
		}
		// Called with the old level: tables use level minus one as index, so going from level 1
		// reads index 1, the level-2 entry; at level 8 it reads index 8, the last one.
		this.loadLevel(this.level);
		this.level++;
		int i = 0;
		// The card is re-applied only if it is found in equippedSlots, independent of its equipped
		// flag.
		for(; i < equippedSlots.length; i++)
		{
			if(this.equals(equippedSlots[i]))
			{
				break;
			}
		}
		if(i < equippedSlots.length)
		{
			this.applyStats(GameWorld.player, 1);
			if(showMessage)
			{
				GameScreen.showDialog(this.name + "提升到" + this.level + "级", 2000, 500);
			}
		}
	}
	
	/**
	 * Expects a table index from 0 to 8; levelHitY and levelMinDamageBonus have nine entries and
	 * are always read.
	 */
	public void loadLevel(int level)
	{
		this.hitY = this.levelHitY[level];
		this.minDamageBonus = this.levelMinDamageBonus[level];
		// Arrays too short for this index keep the current bonus, so a weapon's one-entry bonus
		// arrays never change with level.
		if(this.levelAttackBonus.length > level)
		{
			this.attackBonus = this.levelAttackBonus[level];
		}
		if(this.levelCritChanceBonus.length > level)
		{
			this.critChanceBonus = this.levelCritChanceBonus[level];
		}
		if(this.levelHpPower.length > level)
		{
			this.hpPower = this.levelHpPower[level];
		}
		if(this.levelMpPower.length > level)
		{
			this.mpPower = this.levelMpPower[level];
		}
		if(this.levelDefenseBonus.length > level)
		{
			this.defenseBonus = this.levelDefenseBonus[level];
		}
		this.updateEffect();
	}

	public void renderWithOffset(int x, int y)
	{
		if(this.sprite != null)
		{
			// The stack count and equipped mark are offset from x,y so they overlap the icon's
			// corners.
			this.sprite.draw(x, y, 2000);
			if(this.equipped)
			{
				// Image 88 is the equipped marker.
				ResourceManager.drawImage(88, x - 10, y - 17, 0);
			}
			if(this.stack > 1)
			{
				GameUtil.drawNumberReversed(0, "" + this.stack, x + 10, y - 5, 2000);
			}
		}
	}

	public void attachDropEffect()
	{
		// Bounds and drop sprite are used while the card lies on the map; the action is type minus
		// one.
		this.boundsWidth = 16;
		this.boundsHeight = 8;
		this.dropEffect = ResourceManager.loadSprite("drop", "drop");
		this.dropEffect.setAction(this.type - 1);
	}
	
	public void detachDropEffect()
	{
		this.dropEffect = null;
	}
	
	public void drawDropEffect()
	{
		if(this.dropEffect != null)
		{
			// World pixel position minus the camera view gives screen coordinates.
			this.dropEffect.draw(this.pixelX - GameWorld.camera.getViewX(), this.pixelY - GameWorld.camera.getViewY());
		}
	}
	
	/**
	 * Calls levelUp once per missing level: raising a level-1 card to 4 makes three calls, each
	 * capped by maxLevel and each showing a dialog if the card is equipped.
	 */
	public static void raiseLevel(Card goods, int level)
	{
		if(goods == null)
		{
			return;
		}
		for(int i = goods.level; i < level; i++)
		{
			goods.levelUp();
		}
	}
	
	/**
	 * The copy is a fresh level-1 card of the same type and id, added as a single item.
	 */
	public static boolean duplicate(Card goods)
	{
		if(goods == null)
		{
			return false;
		}
		Card card = new Card();
		card.load(goods.type, goods.layer);
		return Card.addToBag(card, 1);
	}

	/**
	 * Returns false for zero, and for a total that would fall below 0, in which case gold is set
	 * to 0.
	 */
	public static boolean addGold(int number)
	{
		if(number != 0)
		{
			Card.gold += number;
			if(Card.gold < 0)
			{
				Card.gold = 0;
				System.out.println("金钱减少小于0");
				return false;
			}
		}
		else
		{
			System.out.println("添加金钱为0");
			return false;
		}
		return true;
	}
	
	/**
	 * Returns true once all num items are placed; false for null, num <= 0, or when the row runs
	 * out of space, with items already placed staying in the bag.
	 */
	public static boolean addToBag(Card goods, int num)
	{
		if(goods == null || num <= 0)
		{
			return false;
		}
		if(goods.type == 6)
		{
			return addGold(goods.value);
		}
		else
		{
			Card[] bag = bags[goods.type];
			for(int i = 0; i < bag.length; i++)
			{
				if(bag[i] == null)
				{
					bag[i] = goods;
					if(goods.type == 4)
					{
						// Type 4 puts the whole count into the first empty slot reached, with no
						// 99 limit there.
						bag[i].stack = (byte) num;
						return true;
					}
					num--;
					if(num == 0)
					{
						return true;
					}
					// Each further slot takes a card of its own, as its level and equipping are.
					goods = Card.createLeveled(goods.type, goods.layer, goods.level);
				}
				else if(goods.type == 4 && bag[i].type == goods.type && bag[i].layer == goods.layer)
				{
					// Overflow carries on: a stack of 95 plus 10 becomes 99 and the remaining 6 go
					// to later slots.
					if(bag[i].stack + num <= 99)
					{
						bag[i].stack += num;
						return true;
					}
					else
					{
						num = bag[i].stack + num - 99;
						bag[i].stack = 99;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns the part of the stack left over, negative when num was more than the stack held: a
	 * stack of 3 with num 5 clears the slot and returns -2. An empty slot returns -num.
	 */
	public static int removeFromBag(int row, int index, int num)
	{
		Card[] bag = bags[row];
		byte original = 0;
		if(bag[index] != null)
		{
			original = bag[index].stack;
			bag[index].stack -= num;
			if(bag[index].stack <= 0)
			{
				bag[index] = null;
			}
		}
		return original - num;
	}

	public static Card create(int type, int id)
	{
		// Ids of zero or less mean no item and give null.
		if(id <= 0)
		{
			return null;
		}
		Card card = new Card();
		card.load(type, id);
		return card;
	}

	/**
	 * Unlike create, does not check the id before loading.
	 */
	public static Card createLeveled(int type, int id, int level)
	{
		Card card = new Card();
		card.load(type, id);
		raiseLevel(card, level);
		return card;
	}
	
	/**
	 * Takes num items from matching stacks in order: stacks of 3 and 4 with num 5 clear the first
	 * (-2 comes back, so 2 are still owed), then leave 2 in the second.
	 */
	public static void consumeFromBag(int type, int id, int num)
	{
		Card[] bag = bags[type];
		for(int i = 0; i < bag.length; i++)
		{
			if(bag[i] != null && bag[i].type == type && bag[i].layer == id)
			{
				num = removeFromBag(type, i, num);
				if(num >= 0)
				{
					return;
				}
				else
				{
					num = -num;
				}
			}
		}
	}
	
	public String getDisplayName()
	{
		return this.name + ":" + this.detail;
	}
	
	/** Adds this card's bonuses to the player's stats (sign 1), or takes them off (sign -1). */
	private void applyStats(Character player, int sign)
	{
		player.addMaxHp(sign * this.hpPower);
		player.addMaxMp(sign * this.mpPower);
		player.hitX += sign * this.minDamageBonus;
		player.hitY += sign * this.hitY;
		player.attack += sign * this.attackBonus;
		player.hitHeight += sign * this.critChanceBonus;
		player.defense += sign * this.defenseBonus;
	}
	
	public static boolean equipTo(Character player, int slot, Card card)
	{
		// The previous occupant's bonuses come off before the new card's go on; passing null only
		// unequips. Always returns true.
		if(equippedSlots[slot] != null)
		{
			if(skipStats)
			{
				//do nothing
			}
			else
			{
				equippedSlots[slot].applyStats(player, -1);
			}
			equippedSlots[slot].equipped = false;
		}
		equippedSlots[slot] = card;
		if(card != null)
		{
			card.equipped = true;

			if(skipStats)
			{
				// do nothing
			}
			else
			{
				card.applyStats(player, 1);
			}
		}
		return true;
	}
	
	public static boolean useItem(Character player, Card item)
	{
		if(item != null)
		{
			if(Card.usable)
			{
				// The mp column acts as the effect code: 8 to 10 restore hp and mp, 11 recalls, 13
				// flags revival, 16 clears enemies.
				switch(item.mp)
				{
					case 8:
					case 9:
					case 10:
					{
						if(skipStats)
						{
							// do nothing
						}
						else
						{
							player.addHp(item.hpPower);
							player.addMp(item.mpPower);
							// Codes 8 and 10 show the hp amount, code 9 the mp amount.
							if(item.mp == 8 || item.mp == 10)
							{
								player.showDamage(item.hpPower, false);
							}
							else if(item.mp == 9)
							{
								player.showDamage(item.mpPower, false);
							}
						}
						break;
					}
					case 11:
					{
						// Refused, returning false, where saving is off or the player is in a
						// village.
						if(!MainScreen.canSave || GameWorld.inVillage)
						{
							GameScreen.showDialog("此地图无法使用回城卷轴", 2000, 200);
							return false;
						}
						GameScreen.mapView.recall();
						break;
					}
					case 13:
					{
						MainScreen.revival = true;
						break;
					}
					case 16:
					{
						GameWorld.startFlash(2, 0xFFFFFF);
						int enemyCount = GameWorld.enemies.size();
						for(int i = 0; i < enemyCount; i++)
						{
							Character enemy = (Character) GameWorld.enemies.elementAt(i);
							// Enemies of kind 3, or already in state 2, are skipped; setting state
							// 2 keeps the same enemy from dropping rewards twice.
							if(enemy.kind != 3 && enemy.state != 2)
							{
								enemy.dropRewards();
								enemy.state = 2;
							}
						}
						break;
					}
				}
				// Any other code has no effect but still returns true; the item is not removed
				// here.
				return true;
			}
		}
		else
		{
			System.out.println("使用空的物品");
			return false;
		}
		return false;
	}
	
	public static int countInBag(int type, int id)
	{
		int count = 0;
		Card[] bag = bags[type];
		for(int i = 0; i < bag.length; i++)
		{
			if(bag[i] != null && bag[i].type == type && bag[i].layer == id)
			{
				// Sums stacks, so a type-4 row with stacks of 99 and 5 gives 104.
				count += bag[i].stack;
			}
		}
		return count;
	}
	
	public static void expandBag(int range)
	{
		// The new row length is the updated slotExtra; each old row is copied to the front, so
		// slotExtra must already be at least the old row length, as resetBags makes it.
		slotExtra += slotGrowth * range;
		for(int i = 0; i < bags.length; i++)
		{
			Card[] prev = bags[i];
			bags[i] = new Card[slotExtra];
			System.arraycopy(prev, 0, bags[i], 0, prev.length);
		}
	}
	
	public static void resetBags()
	{
		slotsInitial = (byte) (slotGrowth * 3);
		// Added rather than assigned: starting from 0 the rows get 18 slots, and each later reset
		// adds 18 more.
		slotExtra += slotsInitial;
		bags = new Card[bagTypes][slotExtra];
		equippedSlots = new Card[5];
		Card.gold = 0;
	}
	
	// only the first bag row is checked
	public static boolean isBagFull()
	{
		int i = 0;
		if(i < bags.length)
		{
			return isBagRowFull(i);
		}
		return true;
	}
	
	public static boolean isBagRowFull(int row)
	{
		// A row of length zero counts as full.
		boolean full = true;
		for(int j = 0; j < bags[row].length; j++)
		{
			if(bags[row][j] == null)
			{
				full = false;
				break;
			}
		}
		return full;
	}
	
	public static void sortBags()
	{
		for(int i = 0; i < bags.length; i++)
		{
			// Insertion sort by layer over the leading run of filled slots only; the loop stops at
			// the first empty slot, so cards after a gap keep their places.
			for(int j = 1; j < bags[i].length && bags[i][j] != null && bags[i][j - 1] != null; j++)
			{
				
				if(bags[i][j].layer < bags[i][j - 1].layer)
				{
					Card temp = bags[i][j];
					int k = j - 1;
					for(; k >= 0 && bags[i][k] != null && bags[i][k].layer > temp.layer; k--)
					{
						bags[i][k + 1] = bags[i][k];
					}
					bags[i][k + 1] = temp;
				}
			}
		}
		// An item shortcut key keeps its card's bag index, which the save writes; it follows the
		// card to its sorted cell.
		for(int key = 0; key < GameWorld.shortcutKinds.length; key++)
		{
			for(int j = 0; GameWorld.shortcutKinds[key] == 1 && j < bags[4].length; j++)
			{
				if(bags[4][j] == GameWorld.shortcutItems[key])
				{
					GameWorld.shortcutIndexes[key] = (byte) j;
				}
			}
		}
	}
}
