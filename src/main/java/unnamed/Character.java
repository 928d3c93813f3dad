/*
 * Runs one actor that serves as the player when kind is 0 and as an enemy otherwise. Its stats
 * come from actor.db (loadActorData) or from a row of enemy.db (loadEnemy). Each tick,
 * updateSprite first lets tickState handle the death, revive and respawn states held in state. It
 * then dispatches on moveState to the walk, attack, cast, hurt, dying, buff, route and walk-to
 * handlers, which pick sprite actions and move the actor through the map. renderWithOffset draws
 * the shadow, the sprite and its layered effects, the level-up animation and the floating damage
 * numbers. Scripted routes (startRoute, moveTo) pause a Menu callback and resume it when the walk
 * ends.
 */
package unnamed;

import java.util.Vector;

public final class Character extends Actor {
    public Menu listener;       // callback script target
    public String scriptPath = "";           // callback script path
    /**
     * Menu paused with setRunning(false) by startRoute or moveTo, and resumed by updateRoute or
     * updateWalkTo when the route or walk ends.
     */
    private Menu routeCallback;      // route callback script target
    /**
     * When true, route tokens set facing and play the walk action for that direction. When false
     * they leave facing alone and play the walk action of the opposite direction.
     */
    private boolean autoFace = true;
    /**
     * parseRoute sets this to true. With it false, zero-step tokens are skipped without a pose,
     * and the route ends in moveState 0 without restoring savedDir.
     */
    public boolean routeLoop = true;
    /**
     * Two-character tokens cut by parseRoute: a direction letter (d, l, r, u in either case)
     * followed by a step digit.
     */
    private String[] route;
    private byte routeIndex;
    /**
     * 1 means the next token is read; 2 means the actor is walking toward targetX/targetY.
     */
    private byte routeState;
    /**
     * Facing restored when a looping route runs out of tokens.
     */
    private byte savedDir;
    /**
     * Facing set by the last parsed token, re-applied on every walking tick of routeState 2.
     */
    public byte lastDir;
    /**
     * Spawn point used by resetToHome. homeY also anchors the off-screen test in tickState and the
     * contact box in updateBuff.
     */
    public short homeX;
    public short homeY;
    public AnimatedSprite pendingEffect;
    /**
     * Action that pendingEffect switches to after each finished action (see setEffect).
     */
    public byte effectAction;
    /**
     * Count of remaining finished actions before pendingEffect is dropped. A value of 0 or less
     * means it repeats with no end.
     */
    public byte effectTimer;
    /**
     * Height above the anchor where effects and the halo are drawn. While it is 0,
     * renderWithOffset fills it from the sprite height, capped at 60.
     */
    public short labelOffset = 0;
    private boolean routeActive;
    public AnimatedSprite halo;
    public boolean launched;
    public byte phase;
    /**
     * 0 is normal play. 1 is set when the dying animation ends. Enemies move from 1 to 2 after
     * more than 10 ticks. 3 counts down to a respawn in tickState.
     */
    public byte state = 0;
    public short stateTimer;
    public byte moveMode = 1;
    /**
     * Ticks an actor in state 3 waits before it may respawn.
     */
    public static short waitLimit = 150;
    public boolean dead = false;
    public short spareValue;
    public short spareCount;
    public short spareLimit;
    /**
     * Ticks left before the actor is vulnerable again; updateSprite counts it down.
     */
    public int cooldown;
    public AnimatedSprite[] subEffects;
    public AnimatedSprite overlay;
    public boolean vulnerable;
    /**
     * 0 selects the player code paths. loadEnemy reads it from column 10. Kind 3 gets bounds from
     * its attackType and drops experience only.
     */
    public byte kind = 0;
    public short attackWidth = 20;
    public static byte ATTACK_TICK = 30;
    public byte moveSpeedTicks = 20;
    public boolean flying = false;
    public boolean invincible;
    public byte attackStep;
    public byte comboIndex;
    /**
     * Number of player combo stages; updateAttack cycles comboIndex modulo this value.
     */
    public byte comboLength = 3;
    /**
     * Detection range in pixels; loadEnemy sets both axes to the tile count of column 15 times 16.
     */
    public short detectX = 100;
    public short detectY = 100;
    public short hitboxW = 70;
    public short hitboxH = 70;
    /**
     * Ones digit of enemy column 13; attackLevel is the tens digit.
     */
    public byte attackType = 0;
    public byte attackLevel = 0;
    public byte speedDivisor = 7;
    public String name = "特楠科斯";
    public short level = 1;
    public int exp;
    public int maxHp;
    public int hp;
    public short mp;
    public short maxMp;
    public short minHp;
    public short attack;
    public short defense;
    public short attributePoints;
    public short strength;
    public short agility;
    public short wisdom;
    public short moneyDrop;
    public short moneyChance;
    public short weaponChance;
    public short armorChance;
    public static short MAX_LEVEL = 99;
    /**
     * Highest level that tryLevelUp will reach, where 0 means no limit beyond MAX_LEVEL.
     */
    public static short levelLimit = 0;
    public short skillPoints;
    /**
     * Parallel to floatingStates: entry i is the text and floatingStates entry i is its seven-slot
     * state array built by showDamage.
     */
    public Vector floatingTexts;
    public Vector floatingStates = new Vector();
    public byte attackTimer;
    public byte[] dropIds;
    public byte weaponDrop;
    public byte armorDrop;
    /**
     * Per-mille chances, one per entry of dropIds.
     */
    public short[] dropChances;
    public AnimatedSprite levelUpEffect;
    public AnimatedSprite buffEffect;
    public boolean hideSprite;
    /**
     * Depth adjustments added when drawing subEffects[0], subEffects[1] and overlay (index 2), so
     * the layers stack in the right order for the pose.
     */
    public byte[] depthOffsets = new byte[3];
    public static Database enemyDb;
    /**
     * Column cursor for loadEnemy. Being static, it is shared by every instance, so loading
     * enemies must not interleave.
     */
    static byte readIndex;
    /**
     * Set when the revive came from spending the bag item; the revive then restores hp only.
     */
    boolean pendingRevive = false;
    /**
     * Multiplier applied to experience, drop chances and money in dropRewards.
     */
    public static byte dropMult = 1;
    /**
     * Pixels moved per frame or per step while hurt or attacking; updateHurt and updateAttack
     * replace the array.
     */
    public byte[] pushSteps = new byte[7];
    /**
     * Raised by tryLevelUp. updateSprite turns it into moveState 7, and renderWithOffset clears it
     * while the effect plays.
     */
    public boolean levelUpRequested;
    public boolean turnFacing;
    // Used only by GameWorld's enemy AI and combat code and by SkillEffect.
    public byte enemyId;            // script id of an enemy (addEnemy, findEnemy)
    public short actionTimer;
    public byte idleTicks;
    public byte retreatBase;
    public int actionFrame;
    public boolean charging;
    public byte actionStep;
    public short dodgeChance;       // per mille
    public short damageBonus;
    public short reflectRate;
    public short drainRate;
    public byte hitCount;
    public short knockDistance;

    /**
     * Starts facing 1, which idles with action 0 and walks toward +y. actorType stays 1 until
     * loadEnemy or loadActorData sets it.
     */
    public Character(GameWorld owner) {
        super(owner);
        facing = 1;
        actorType = 1;
    }

    /**
     * Post-increment on the shared cursor: it returns the current column, then advances.
     */
    public int nextIndex() {
        return readIndex++;
    }

    /**
     * Fills the actor from the enemy.db row keyed by enemyId. enemyDb is opened on first use and
     * kept in the static field for later calls. After the cursor reset, the first nextIndex()
     * skips column 0, and columns 1 to 4 give level, name, maxHp and hitX. The remaining columns 5
     * to 15 are read by fixed index. The id is also stored in layer. idleAction and restAction,
     * the per-tick x and y speeds, start at 4 and are then replaced by column 14.
     */
    public void loadEnemy(int enemyId) {
        actorType = 5;
        layer = (short) enemyId;
        idleAction = 4;
        restAction = 4;
        readIndex = 0;
        if (enemyDb == null) {
            enemyDb = ResourceManager.loadDatabase("/gamedb/enemy.db");
        }
        String[] fields = GameUtil.readStrings(enemyDb, enemyId + "");
        nextIndex();
        level = (short) Integer.parseInt(fields[nextIndex()]);
        name = fields[nextIndex()];
        maxHp = Integer.parseInt(fields[nextIndex()]);
        hp = maxHp;
        hitX = (short) Integer.parseInt(fields[nextIndex()]);
        // Column 5 is a comma list of drop ids, and every id shares the single chance in column 6;
        // for example "3,7" with chance 50 gives dropIds {3, 7} and dropChances {50, 50}.
        String[] ids = GameUtil.split(fields[5], ',');
        dropIds = new byte[ids.length];
        dropChances = new short[ids.length];
        for (int idx = 0; idx < dropIds.length; idx++) {
            dropIds[idx] = (byte) Integer.parseInt(ids[idx]);
            dropChances[idx] = (short) Integer.parseInt(fields[6]);
        }
        moneyDrop = (short) Integer.parseInt(fields[7]);
        moneyChance = (short) Integer.parseInt(fields[8]);
        exp = (short) Integer.parseInt(fields[9]);
        kind = (byte) Integer.parseInt(fields[10]);
        sprite = ResourceManager.loadSprite(fields[11], fields[12]);
        // Column 13 packs two digits, so 23 gives attackType 3 and attackLevel 2.
        attackType = (byte) (Integer.parseInt(fields[13]) % 10);
        attackLevel = (byte) (Integer.parseInt(fields[13]) / 10);
        idleAction = (byte) Integer.parseInt(fields[14]);
        restAction = (byte) Integer.parseInt(fields[14]);
        // The range is in 16-pixel tiles: 5 tiles gives detectX = detectY = 80.
        int detectTiles = Integer.parseInt(fields[15]);
        detectX = (short) (detectTiles * 16);
        detectY = (short) (detectTiles * 16);
        // Kinds 5 and 6 use the sizes of kinds 1 and 2 but are locked, and kind 6 widens the
        // hitbox to 180 square. Kind 3 takes its sizes from attackType 1 to 5. Any other value
        // keeps the field defaults.
        switch (kind) {
            case 1:
            case 5: {
                boundsWidth = 20;
                boundsHeight = 10;
                hitboxW = 40;
                hitboxH = 30;
                if (kind == 5) {
                    locked = true;
                }
                break;
            }
            case 2:
            case 6: {
                boundsWidth = 20;
                boundsHeight = 10;
                hitboxW = 70;
                hitboxH = 70;
                if (kind == 6) {
                    locked = true;
                    hitboxW = 180;
                    hitboxH = 180;
                }
                break;
            }
            case 3: {
                if (attackType == 1) {
                    boundsWidth = 30;
                    boundsHeight = 15;
                    hitboxW = 70;
                    hitboxH = 70;
                } else {
                    if (attackType == 2) {
                        boundsWidth = 40;
                        boundsHeight = 20;
                        hitboxW = 120;
                        hitboxH = 90;
                    } else {
                        if (attackType == 3) {
                            boundsWidth = 45;
                            boundsHeight = 25;
                            hitboxW = 90;
                            hitboxH = 90;
                        } else {
                            if (attackType == 4) {
                                boundsWidth = 70;
                                boundsHeight = 40;
                                hitboxW = 110;
                                hitboxH = 70;
                            } else if (attackType == 5) {
                                boundsWidth = 60;
                                boundsHeight = 40;
                                hitboxW = 200;
                                hitboxH = 200;
                            }
                        }
                    }
                }
            }
            default:
        }
        // Halves whatever attack already holds; no attack column is read here.
        attack /= 2;
    }

    public void setMoveState(int newState) {
        moveState = ((byte) newState);
    }

    /**
     * effectTimer is loops + 1, so action 0 plays once and then the maxFrame action plays loops
     * times. For example, loops 2 gives a timer of 3: the end of action 0 and two ends of the
     * maxFrame action bring it to 0, and the effect is cleared. A null effect only sets the timer.
     */
    public void setEffect(AnimatedSprite effect, int maxFrame, int loops) {
        this.pendingEffect = effect;
        effectTimer = ((byte) (loops + 1));
        if (this.pendingEffect != null) {
            effectAction = ((byte) maxFrame);
            this.pendingEffect.setAction(0);
        }
    }

    /**
     * The caller must ensure pendingEffect is non-null. The effect is drawn labelOffset pixels
     * above the anchor, at depth drawDepth when hasDrawDepth and y otherwise.
     */
    public void updateEffect(int x, int y) {
        pendingEffect.nextFrame();
        if (hasDrawDepth) {
            pendingEffect.draw(x, y - labelOffset, drawDepth);
        } else {
            pendingEffect.draw(x, y - labelOffset, y);
        }
        // Each finished action restarts on effectAction. Only a positive timer counts down, so a
        // timer already at 0 or below keeps the effect looping.
        if (pendingEffect.isActionFinished()) {
            pendingEffect.setAction(effectAction);
            if (effectTimer > 0) {
                effectTimer--;
                if (effectTimer <= 0) {
                    pendingEffect = null;
                    effectTimer = -1;
                }
            }
        }
    }

    /**
     * Logs and returns when there is no sprite or the action index is past the sprite's action
     * count. Otherwise the same action goes to both subEffects and the overlay so the layered
     * parts stay in step; subEffects is read as a two-entry array.
     */
    public void playAction(int action) {
        if (sprite == null) {
            System.out.println(" spriteX  null" + name);
            return;
        }
        if (action >= sprite.getActionCount()) {
            System.out.println(name + " playeraction  " + action);
            return;
        }
        sprite.setAction(action);
        if (subEffects != null) {
            for (int k = 0; k < 2; k++) {
                if (subEffects[k] != null) {
                    subEffects[k].setAction(action);
                }
            }
        }
        if (overlay != null) {
            overlay.setAction(action);
        }
    }

    /**
     * Advances one game tick. When tickState reports that the actor is frozen or waiting, the
     * whole tick is skipped. The kind 3 hitbox update, the vulnerability flag, the layer frames,
     * the level-up switch and the super update then run in that order before the moveState
     * dispatch.
     */
    public void updateSprite() {
        if (tickState()) {
            return;
        }

        // A kind 3 actor with attackType 1 has a hitbox that turns with it: 40x100 when facing up
        // or down (facing below 2), 100x40 when facing sideways.
        if (kind == 3) {
            switch (attackType) {
                case 1: {
                    if (facing < 2) {
                        hitboxW = 40;
                        hitboxH = 100;
                    } else {
                        hitboxW = 100;
                        hitboxH = 40;
                    }
                }
                default:
            }
        }
        // cooldown counts down one per tick. The actor can be hit only once it reaches 0, and never
        // during a scripted route (moveState 30).
        if (cooldown <= 0 && moveState != 30) {
            vulnerable = true;
        } else {
            cooldown--;
            vulnerable = false;
        }
        // Both subEffects entries are advanced, so both must be non-null whenever the array is
        // set.
        if (subEffects != null) {
            for (int i = 0; i < 2; i++) {
                subEffects[i].nextFrame();
            }
        }
        if (overlay != null) {
            overlay.nextFrame();
        }
        // tryLevelUp raises levelUpRequested. This switches to moveState 7 and loads the effect that
        // renderWithOffset plays, unless the actor is in state 3 or already in 7.
        if (levelUpRequested && moveState != 3 && moveState != 7) {
            moveState = 7;
            levelUpEffect = ResourceManager.loadSprite("/shengji.sprite", "/shengji.png");
            if (!locked) {
            }
            // These globals stay false until renderWithOffset finishes or drops levelUpEffect.
            GameWorld.controlEnabled = false;
            GameWorld.enemyCanRun = false;
        }
        super.updateSprite();
        // For the player, the depth offsets are cleared every tick and then set from facing.
        // Facing 1 or 2 draws subEffects[1] one depth unit lower, and facing 3 does the same for
        // subEffects[0]. updateAttack may change these later in the same tick.
        if (kind == 0) {
            for (int i = 0; i < depthOffsets.length; i++) {
                depthOffsets[i] = 0;
            }

            switch (facing) {
                case 1:
                case 2: {
                    depthOffsets[1] = -1;
                }
                break;
                case 3: {
                    depthOffsets[0] = -1;
                }
                default:
            }
        }
        // moveState 7 has no case here; it only holds while renderWithOffset plays levelUpEffect.
        switch (moveState) {
            case 0: {
                flipped = false;
                idle();
            }
            break;
            case 1: {
                updateMove();
                steerToward(targetX, targetY);
            }
            break;
            case 2: {
                updateAttack();
            }
            break;
            case 3: {
                updateCast();
            }
            break;
            case 4: {
                updateHurt();
            }
            break;
            case 5: {
                updateDying();
            }
            break;
            case 6: {
                updateBuff();
            }
            break;
            case 30: {
                flipped = true;
                updateRoute();
            }
            break;
            case 40: {
                flipped = true;
                updateWalkTo();
            }
            break;
        }
    }

    /**
     * Returns true when the rest of updateSprite must be skipped. State 1 freezes enemies until
     * the timer passes 10, then moves them to state 2. For the player, state 1 either ends the
     * game or, once revival is set, restores the player on the first tick and then lets normal
     * updates run while stateTimer climbs to 21. During those ticks cooldown is pinned at 20, and
     * renderWithOffset blinks the sprite.
     */
    private boolean tickState() {
        if (state == 1) {
            if (kind == 0) {
                // While the revive prompt is shown, the player's tick blocks until one of its two
                // keys is pressed. The first key spends one bag item (4, 13) and marks a revive.
                // The key is consumed, so it does not also open the game menu.
                if (GameScreen.confirmShowing) {
                    if (GameScreen.consumeKey(262144)) {
                        MainScreen.revival = true;
                        GameScreen.hideConfirm(true);
                        setIdleAction(true);
                        Card.consumeFromBag(4, 13, 1);
                        pendingRevive = true;
                    } else if (GameScreen.consumeKey(524288)) {
                        GameScreen.hideConfirm(true);
                    } else {
                        return true;
                    }
                }
                // While the game menu view is on screen, the dead player's timer does not advance.
                if (GameScreen.containsUnit(GameScreen.menuView)) {
                    return true;
                }
            }
            stateTimer = (short) (stateTimer + 1);
            if (kind == 0) {
                // The game-over dialog is shown once, on tick 21, and the tick waits while it is
                // open. After that the map reloads. Whether or not there was a revive, input is
                // allowed again and the actor returns to state 0 with a 10-tick cooldown.
                if (stateTimer > 20) {
                    if (!MainScreen.revival) {
                        if (stateTimer == 21) {
                            GameScreen.showDialog("游戏结束", 2000, 2000);
                        }
                        if (GameScreen.dialogShowing) {
                            return true;
                        }
                        map.requestReload();
                        moveState = 0;
                    }
                    GameWorld.allowInput = true;
                    cooldown = 10;
                    state = 0;
                    return true;
                }
            } else if (stateTimer > 10) {
                state = 2;
                stateTimer = 0;
            }
            if (kind != 0 || !MainScreen.revival) {
                return true;
            }
            // A revive by bag item (pendingRevive) refills hp only. Any other revive refills hp
            // and mp and, when no skill is running, starts skill 6 as an effect on the map.
            if (stateTimer <= 1) {
                if (pendingRevive) {
                    hp = maxHp;
                } else {
                    hp = maxHp;
                    mp = maxMp;
                    if (GameWorld.activeSkill == null) {
                        setIdleAction(true);
                        GameWorld.activeSkill = new SkillEffect(map, this);
                        GameWorld.activeSkill.loadSkill(6);
                        map.addEffect(GameWorld.activeSkill);
                    }
                }
            }

            cooldown = 20;
        } else if (state == 3) {
            stateTimer = (short) (stateTimer + 1);
            // Respawn needs both the waitLimit ticks (150 by default) and the 70x80 box centred
            // on homeX and ending at homeY to be wholly off screen; it waits while that is in view.
            if ((stateTimer > waitLimit) &&
                    (GameWorld.isRectOffScreen(homeX - 35, homeY - 80, 70, 80))) {
                resetToHome();
            }
            return true;
        }
        return false;
    }

    /**
     * Refills hp only and puts the actor at its home point, standing in moveState 0; mp and other
     * stats are left as they are.
     */
    public void resetToHome() {
        hp = maxHp;
        pixelX = homeX;
        pixelY = homeY;
        setIdleAction(true);
        state = 0;
        stateTimer = 0;
    }

    /**
     * Runs moveState 6. Nothing advances while the unlocked player overlaps this actor's box,
     * whose vertical position comes from homeY rather than pixelY. Otherwise cooldown is held at 1
     * so the actor cannot be hit. The buff animation also advances: after its frame 7 the sprite
     * is shown again, and when it finishes the actor returns to idle.
     */
    private void updateBuff() {
        if ((GameWorld.player.locked) || (!GameUtil.intersects(pixelX - boundsWidth / 2, homeY - boundsHeight, boundsWidth, boundsHeight, GameWorld.player.pixelX - GameWorld.player.boundsWidth / 2, GameWorld.player.pixelY - GameWorld.player.boundsHeight, GameWorld.player.boundsWidth, GameWorld.player.boundsHeight))) {
            cooldown = 1;
            if (buffEffect != null) {
                buffEffect.nextFrame();
                if (buffEffect.isActionFinished()) {
                    setIdleAction(true);
                    buffEffect = null;
                } else {
                    if ((buffEffect.getFrame() > 7) && (sprite != null)) {
                        hideSprite = false;
                        sprite.visible = true;
                    }
                }
            }
        }
    }

    private void updateDying() {
        // All kinds except kind 3 slide backwards, against their facing, while dying. The slide
        // distance comes from the sprite frame: frame 0 moves 6 pixels, frame 1 moves 4, frame 2
        // moves 3, frame 3 moves 2, and later frames move 0, with frames of 6 or more clamped to
        // the last entry. The player uses action 23 for every facing.
        if (kind != 3) {
            int[] steps = new int[]{6, 4, 3, 2, 0, 0};
            int frameIndex = sprite.getFrame();
            if (frameIndex >= steps.length) {
                frameIndex = 5;
            }
            if (facing == 1) {
                playAction(kind == 0 ? 23 : 16);
                map.moveSprite(this, 0, -steps[frameIndex], true);
            } else if (facing == 0) {
                playAction(kind == 0 ? 23 : 18);
                map.moveSprite(this, 0, steps[frameIndex], true);
            } else if (facing == 2) {
                playAction(kind == 0 ? 23 : 17);
                map.moveSprite(this, steps[frameIndex], 0, true);
            } else if (facing == 3) {
                playAction(kind == 0 ? 23 : 19);
                map.moveSprite(this, -steps[frameIndex], 0, true);
            }
        }
        // When the animation ends, enemies enter state 1 and drop their rewards. The player enters
        // state 1 with the revive flags cleared and is offered the revive prompt only if input is
        // allowed and the bag holds item (4, 13).
        if (sprite.isActionFinished()) {
            stateTimer = 0;
            if (kind != 0) {
                state = 1;
                dropRewards();
            } else {
                MainScreen.revival = false;
                pendingRevive = false;
                if ((GameWorld.allowInput) && (Card.countInBag(4, 13) > 0)) {
                    GameScreen.showConfirm("是否使用“重生十字章”复活主角", 0);
                }
                state = 1;
            }
        }
    }

    /**
     * Grants this actor's experience to the player and rolls for item, money, weapon and armor
     * drops at the actor's position. While the game is paused nothing is granted, experience
     * included. Kind 3 gives experience only.
     */
    public void dropRewards() {
        if (GameWorld.paused) {
            return;
        }
        if (exp != 0) {
            int expGain = exp;
            // Experience is scaled by Card.kindA and dropMult; the message is shown only while the
            // player is below MAX_LEVEL.
            GameWorld.player.addExp(expGain * Card.kindA * dropMult);
            if (GameWorld.player.level < MAX_LEVEL) {
                GameWorld.addMessage("获得经验:" + expGain * Card.kindA * dropMult);
            }
        }
        if (kind == 3) {
            return;
        }
        new Card();
        int roll = GameUtil.nextRandom(1000);
        if (dropIds != null) {
            // Each item drop rolls on its own against its per-mille chance scaled by Card.kindC
            // and dropMult. For example, chance 50 with both factors at 1 drops when the roll is
            // below 50. Several items can drop from one kill.
            for (int i = 0; i < dropIds.length; i++) {
                if (GameUtil.nextRandom(1000) < dropChances[i] * Card.kindC * dropMult) {
                    Card drop = Card.create(4, dropIds[i]);
                    drop.setPixelPosition(pixelX, pixelY);
                    drop.facing = 2;
                    drop.targetX = ((short) (pixelX - GameUtil.randomBetween(-8, 8)));
                    drop.targetY = ((short) (pixelY + GameUtil.randomBetween(6, 10)));
                    // A drop whose scatter target is not walkable lands on the actor's own
                    // position instead.
                    if (!GameWorld.isTileWalkable(drop.targetX, drop.targetY)) {
                        drop.targetX = pixelX;
                        drop.targetY = pixelY;
                    }
                    GameWorld.addCard(drop);
                }
            }
        }
        // The money amount is moneyDrop scaled by Card.kindB and dropMult; the chance uses the
        // same per-mille scaling as the items.
        if (GameUtil.nextRandom(1000) < moneyChance * Card.kindC * dropMult) {
            Card drop = Card.create(6, moneyDrop * Card.kindB * dropMult);
            drop.setPixelPosition(pixelX, pixelY);
            drop.facing = 2;
            drop.targetX = ((short) (pixelX + GameUtil.randomBetween(-8, 8)));
            drop.targetY = ((short) (pixelY + GameUtil.randomBetween(1, 5)));
            if (!GameWorld.isTileWalkable(drop.targetX, drop.targetY)) {
                drop.targetX = pixelX;
                drop.targetY = pixelY;
            }
            GameWorld.addCard(drop);
        }
        roll = GameUtil.nextRandom(1000);
        // A weapon or armor id of 0 means none; each of the two gets a fresh roll.
        if ((weaponDrop != 0) && (roll < weaponChance * Card.kindC * dropMult)) {
            Card drop = Card.create(0, weaponDrop);
            drop.setPixelPosition(pixelX, pixelY);
            drop.facing = 3;
            drop.targetX = ((short) (pixelX - GameUtil.randomBetween(4, 12)));
            drop.targetY = ((short) (pixelY + GameUtil.randomBetween(10, 14)));
            if (!GameWorld.isTileWalkable(drop.targetX, drop.targetY)) {
                drop.targetX = pixelX;
                drop.targetY = pixelY;
            }
            GameWorld.addCard(drop);
        }
        roll = GameUtil.nextRandom(1000);
        if ((armorDrop != 0) && (roll < armorChance * Card.kindC * dropMult)) {
            Card drop = Card.create(1, armorDrop);
            drop.setPixelPosition(pixelX, pixelY);
            drop.facing = 3;
            drop.targetX = ((short) (pixelX + GameUtil.randomBetween(0, 6)));
            drop.targetY = ((short) (pixelY + GameUtil.randomBetween(2, 8)));
            if (!GameWorld.isTileWalkable(drop.targetX, drop.targetY)) {
                drop.targetX = pixelX;
                drop.targetY = pixelY;
            }
            GameWorld.addCard(drop);
        }
    }

    /**
     * Draws the actor at screen anchor (x, y). In state 1 the whole draw is skipped on odd
     * stateTimer ticks, which makes the sprite blink. Any state other than 0 or 1 draws nothing,
     * not even damage numbers.
     */
    public void renderWithOffset(int x, int y) {
        if (state == 1) {
            if (this.stateTimer % 2 == 1) {
                return;
            }
        } else if (this.state != 0) {
            return;
        }
        // The idle player repeats the facing depth offsets here so they also apply when
        // updateAttack has changed them.
        if ((this.kind == 0) && (this.moveState == 0)) {
            switch (this.facing) {
                case 1:
                case 2: {
                    this.depthOffsets[1] = -1;
                }
                break;
                case 3: {
                    this.depthOffsets[0] = -1;
                }
                break;
            }
        }
        if (!hideSprite) {
            // Draws the shadow image 4 pixels below the anchor and one depth unit behind it,
            // except during the buff state (moveState 6).
            if (this.moveState != 6) {
                if (hasDrawDepth) {
                    ResourceManager.drawImage(1, x, y + 4, 33, 0, drawDepth);
                } else {
                    ResourceManager.drawImage(1, x, y + 4, 33, 0, y - 1);
                }
            }
            super.renderWithOffset(x, y);
            if ((sprite != null) && (labelOffset == 0)) {
                labelOffset = (short) Math.min(sprite.getHeight(), 60);
            }
            // A pending effect takes the place of the halo. The halo is drawn only while the actor
            // idles and is not GameWorld.focus.
            if (pendingEffect != null) {
                updateEffect(x, y);
            } else if ((moveState == 0) && (GameWorld.focus != this) && (halo != null)) {
                halo.nextFrame();
                halo.draw(x, y - labelOffset - 5, y);
            }
            if (subEffects != null) {
                for (int idx = 0; idx < 2; idx++) {
                    if (hasDrawDepth) {
                        subEffects[idx].draw(x, y + yOffset, drawDepth + depthOffsets[idx]);
                    } else {
                        subEffects[idx].draw(x, y + yOffset, y + depthOffsets[idx]);
                    }
                }
            }
            if (overlay != null) {
                if (hasDrawDepth) {
                    overlay.draw(x, y, depthOffsets[2] + drawDepth);
                } else {
                    overlay.draw(x, y, y + depthOffsets[2]);
                }
            }
        }
        // The buff animation is drawn even while hideSprite hides the actor; updateBuff advances
        // it.
        if (buffEffect != null) {
            buffEffect.draw(x, y);
        }
        if (levelUpEffect != null) {
            int effectY;
            // If anything moved the actor out of moveState 7, such as a hit, the level-up effect
            // is dropped and control and enemy movement are restored at once. Both return paths
            // skip the floating numbers for that frame.
            if (moveState != 7) {
                levelUpEffect = null;
                GameWorld.controlEnabled = true;
                GameWorld.enemyCanRun = true;
                return;
            } else {
                levelUpRequested = false;
                levelUpEffect.nextFrame();
                if (levelUpEffect.isActionFinished()) {
                    setIdleAction(true);
                    levelUpEffect = null;
                    GameWorld.controlEnabled = true;
                    GameWorld.enemyCanRun = true;
                    return;
                } else {
                    effectY = y - 1;
                    // Locked actors draw the level-up effect 3 pixels lower.
                    if (locked) {
                        effectY += 3;
                    }

                    levelUpEffect.draw(x, effectY);
                }
            }
        }
        drawFloatingTexts(x, y);
    }

    /**
     * Animates each damage number. State slots are [0] x, [1] y, [2] vertical speed, [3] age and
     * [5] sideways drift, all in world pixels. The loop runs backwards so that removing an entry
     * does not shift the entries not yet visited. Once the list is empty, both vectors are nulled,
     * and showDamage makes new ones.
     */
    private void drawFloatingTexts(int x, int y) {
        if (floatingTexts != null) {
            if (floatingTexts.size() == 0) {
                floatingTexts = null;
                floatingStates = null;
            } else {
                for (int idx = floatingTexts.size() - 1; idx >= 0; idx--) {
                    short[] floatState = (short[]) floatingStates.elementAt(idx);
                    if (floatState[3] < 6) {
                        String text = (String) floatingTexts.elementAt(idx);
                        if (!text.equals("0")) {
                            int spacing = 3;
                            // Speed starts at -12 (-14 for a critical) and grows by 2 each frame,
                            // so the number rises and then falls. Age counts only once the speed
                            // reaches -3 or more, and the entry is removed when age reaches 6. For
                            // -12 the number is drawn for 10 frames and rises 40 pixels before it
                            // begins to fall.
                            floatState[0] = ((short) (floatState[0] + floatState[5]));
                            floatState[1] = ((short) (floatState[1] + floatState[2]));
                            floatState[2] = ((short) (floatState[2] + 2));
                            if (floatState[2] >= -3) {
                                floatState[3] = ((short) (floatState[3] + 1));
                            }
                            // Text is centred on x assuming 14-pixel glyphs, then converted to
                            // screen coordinates by subtracting the camera view.
                            int baseX = floatState[0] - (text.length() * 14 >> 1);
                            int drawX = baseX - GameWorld.camera.getViewX();
                            short drawY = floatState[1];
                            GameUtil.drawNumberWithSpacing(spacing, text, drawX, drawY - GameWorld.camera.getViewY(), 11, 14, 2000);
                        } else {
                            // A "0" is not drawn, but it still ages, so that it is removed.
                            floatState[3] = ((short) (floatState[3] + 1));
                        }
                        floatingStates.setElementAt(floatState, idx);
                    } else {
                        floatingTexts.removeElementAt(idx);
                        floatingStates.removeElementAt(idx);
                    }
                }
            }
        }
    }

    /**
     * The launch is a fixed 17-step script: step i adds offsets[i] to yOffset and moves
     * pushSteps[i] along facing. The offsets sum to 0, so yOffset ends where it started.
     */
    private void updateHurt() {
        // A launched hit plays action 18, 16, 17 or 19 for facing 0 to 3. It moves the actor
        // against its facing by 64 pixels in total over steps 0 to 15. attackStep then rests on
        // the last entry, which moves nothing, until the sprite action finishes.
        if (launched) {
            playAction(new byte[]{18, 16, 17, 19}[facing]);
            if (phase == 1) {
                this.pushSteps = new byte[]{2, 2, 2, 2, 2, 2, 2};
            }
            byte[] offsets = new byte[]{-40, -20, 0, 10, 20, 30, -20, -12, 12, 20, -12, -6, 12, 6, 0, 0, 0};
            this.pushSteps = new byte[]{15, 8, 0, 10, 6, 4, 5, 3, 2, 2,
                    3, 2, 2, 2, 0, 0, 0};
            yOffset += offsets[attackStep];
            if (facing == 1) {
                map.moveSprite(this, 0, -pushSteps[attackStep], true);
            } else if (facing == 0) {
                map.moveSprite(this, 0, pushSteps[attackStep], true);
            } else if (facing == 2) {
                map.moveSprite(this, pushSteps[attackStep], 0, true);
            } else if (facing == 3) {
                map.moveSprite(this, -pushSteps[attackStep], 0, true);
            }
            attackStep = ((byte) (attackStep + 1));
            if (attackStep < offsets.length - 1) {
                return;
            }
            attackStep = ((byte) (offsets.length - 1));
        } else if ((kind != 0) || (!locked)) {
            // Outside the scripted launch, each tick's movement comes from pushSteps indexed by
            // the sprite frame. pushSteps must therefore cover every frame of these actions.
            if (facing == 1) {
                playAction(kind == 0 ? 20 : 12);
                map.moveSprite(this, 0, -pushSteps[sprite.getFrame()], true);
            } else if (facing == 0) {
                playAction(kind == 0 ? 22 : 14);
                map.moveSprite(this, 0, pushSteps[sprite.getFrame()], true);
            } else if (facing == 2) {
                playAction(kind == 0 ? 21 : 13);
                map.moveSprite(this, pushSteps[sprite.getFrame()], 0, true);
            } else if (facing == 3) {
                playAction(kind == 0 ? 23 : 15);
                map.moveSprite(this, -pushSteps[sprite.getFrame()], 0, true);
            }
        }
        // Either branch ends on the sprite's action end, resetting attackStep and the launch flag.
        if (sprite.isActionFinished()) {
            attackStep = 0;
            launched = false;
            // A hit that ends at 0 hp hands over to state 5 (updateDying) instead of idle.
            if (hp <= 0) {
                moveState = 5;
                phase = 0;
            } else {
                setIdleAction(true);
            }
        }
    }

    /**
     * Runs moveState 2. The player plays base action 14, 8, 11 or 17 for facing 0 to 3 plus
     * comboIndex, so facing 2 in combo stage 1 plays 12. Enemies play 10, 8, 9 or 11. The player's
     * movement reads pushSteps, which is replaced here by six zeros.
     */
    private void updateAttack() {
        int i = 0;
        byte[][] playerActions = {
                {14, 8, 11, 17},
        };
        byte[] enemyActions = {10, 8, 9, 11};
        playAction(kind == 0 ? playerActions[i][facing] + comboIndex : enemyActions[facing]);
        if (kind == 0) {
            pushSteps = new byte[6];
            byte frameIndex = (byte) (sprite.getFrame() < pushSteps.length ? sprite.getFrame() : 5);
            if (facing == 1) {
                map.moveSprite(this, 0, pushSteps[frameIndex], false);
            } else if (facing == 0) {
                map.moveSprite(this, 0, -pushSteps[frameIndex], false);
            } else if (facing == 2) {
                map.moveSprite(this, -pushSteps[frameIndex], 0, false);
            } else if (facing == 3) {
                map.moveSprite(this, pushSteps[frameIndex], 0, false);
            }
        }
        if (((kind == 1) || (kind == 2)) && (moveSpeedTicks / speedDivisor == 0)) {
        }
        // At the end of an action, enemies and a player whose attackStep is below the frame count
        // minus 2 go back to idle. Otherwise the combo moves on, with comboLength 3 cycling stages
        // 0, 1, 2, 0, and the next stage's action starts at once. attackStep is not raised in this
        // method.
        if (sprite.isActionFinished()) {
            if ((kind != 0) || (attackStep < sprite.getFrameCount() - 2)) {
                setIdleAction(true);
                comboIndex = 0;
                attackStep = 0;
            } else {
                comboIndex = ((byte) ((comboIndex + 1) % comboLength));
                attackStep = 0;
                playAction(playerActions[i][facing] + comboIndex);
            }
        }
        // Some combo stages swing in front of or behind the body, so the depth offsets of the
        // layers are moved for those stages.
        switch (facing) {
            case 0: {
                if (comboIndex == 2) {
                    depthOffsets[0] = -1;
                    depthOffsets[1] = -2;
                }
            }
            break;
            case 1: {
                if (comboIndex == 2) {
                    depthOffsets[0] = -1;
                }
            }
            break;
            case 2: {
                if (comboIndex == 1) {
                    depthOffsets[0] = -1;
                }
            }
            break;
            case 3: {
                if ((comboIndex == 0) && (sprite.getFrame() >= 3)) {
                    depthOffsets[0] = 1;
                }
            }
            default:
        }
    }

    /**
     * Runs moveState 3. The player plays the attack base action for its facing plus attackStep,
     * and a locked player uses step 1 in place of step 2. Enemies play 8, 10, 9 or 11 for facing
     * 1, 0, 2 or 3. Kind 3 returns before any of this and keeps its vulnerability.
     */
    private void updateCast() {
        if (kind == 3) {
            return;
        }
        if (kind == 0) {
            int i = 0;
            byte[][] playerActions = {
                    {
                            14, 8, 11, 17}};
            if ((locked) && (attackStep == 2)) {
                attackStep = 1;
            }

            playAction(playerActions[i][facing] + attackStep);
        } else if (facing == 1) {
            playAction(8);
        } else if (facing == 0) {
            playAction(10);
        } else if (facing == 2) {
            playAction(9);
        } else if (facing == 3) {
            playAction(11);
        }
        // Holding cooldown at 1 keeps vulnerable false for the whole pose.
        cooldown = 1;
        vulnerable = false;
        // When the pose ends, a pending non-additive skill is added to the map, and enabled
        // follows the skill's alive flag.
        if (sprite.isActionFinished()) {
            setIdleAction(true);
            if ((GameWorld.activeSkill != null) && (!GameWorld.activeSkill.additive)) {
                enabled = GameWorld.activeSkill.alive;
                map.addEffect(GameWorld.activeSkill);
            }
        }
    }

    /**
     * Checks whether other lies within reach across the axis this actor faces. Facing up or down
     * (below 2) compares x distance with the two half widths. Sideways facings compare the
     * vertical centres of the boxes, which extend upward from pixelY. Locked actors reach 20
     * pixels further; for example, two 20-wide actors with this one locked hit within an x
     * distance of 40.
     */
    public boolean canHit(Actor other) {
        if (facing < 2) {
            return Math.abs(other.pixelX - pixelX) <= boundsWidth / 2 + other.boundsWidth / 2
                    + (locked ? 20 : 0);
        }

        return Math.abs(other.pixelY - other.boundsHeight / 2 -
                (pixelY - boundsHeight / 2)) <= boundsHeight / 2 +
                other.boundsHeight / 2 + (locked ? 20 : 0);
    }

    /**
     * Gives the side other is on as a facing value. Inside a band of this full width plus half of
     * other's width, it returns 1 when other is lower and 0 otherwise. Inside the matching
     * vertical band, it returns 3 when other is to the right and 2 otherwise. Failing both, XOR
     * with 1 gives the opposite of other's facing (0 and 1, 2 and 3).
     */
    public int getCollisionSide(Actor other) {
        if (Math.abs(other.pixelX - pixelX) <= boundsWidth + other.boundsWidth / 2) {
            if (other.pixelY > pixelY) {
                return 1;
            }

            return 0;
        }

        if (Math.abs(other.pixelY - other.boundsHeight / 2 -
                (pixelY - boundsHeight / 2)) <= boundsHeight +
                other.boundsHeight / 2) {
            if (other.pixelX > pixelX) {
                return 3;
            }

            return 2;
        }

        return other.facing ^ 1;
    }

    /**
     * The box is centred on pixelX and on the middle of the body, boundsHeight/2 above pixelY.
     */
    public boolean outsideBox(int x, int y, int halfW, int halfH) {
        return (Math.abs(x - pixelX) > halfW) || (Math.abs(y - (pixelY - boundsHeight / 2)) > halfH);
    }

    /**
     * hp is clamped to 0..maxHp first and raised to minHp last, so a positive minHp keeps the
     * actor from reaching 0 through this method.
     */
    public void addHp(int delta) {
        hp += delta;
        if (hp < 0) {
            hp = 0;
        } else if (hp > maxHp) {
            hp = maxHp;
        }

        hp = Math.max(minHp, hp);
    }

    public void addMp(int delta) {
        mp += delta;
        if (mp < 0) {
            mp = 0;
        } else if (mp > maxMp) {
            mp = maxMp;
        }
    }

    /**
     * Keeps hp at the same share of the maximum; the two factors of 100 cancel. For example, 50 of
     * 100 with delta 20 becomes 120 * 50 / 100 = 60. The old maxHp must be non-zero, since it is
     * the divisor.
     */
    public void addMaxHp(int delta) {
        int oldMax = maxHp;
        maxHp += delta;
        hp = maxHp * hp * 100 / (oldMax * 100);
    }

    /**
     * Same proportional rescale for mp; the old maxMp must be non-zero.
     */
    public void addMaxMp(int delta) {
        short oldMax = maxMp;
        maxMp += delta;
        mp = (short) (maxMp * mp * 100 / (oldMax * 100));
    }

    /**
     * Loads the player stats from row 1 of actor.db; layer is set to 1 and used as the key. The
     * table is closed and resources released before the fields are parsed. Columns 1 to 6 give
     * maxHp, hitX (copied to hitY), defense, hitHeight, attack and maxMp.
     */
    public void loadActorData() {
        actorType = 3;
        layer = 1;
        level = 1;
        exp = 0;
        attack = 0;
        attributePoints = 0;
        strength = 0;
        agility = 0;
        Database table = ResourceManager.loadDatabase("/gamedb/actor.db");
        String[] fields = GameUtil.readStrings(table, layer + "");
        table.close();
        ResourceManager.releaseAll();
        maxHp = Integer.parseInt(fields[1]);
        hp = maxHp;
        maxMp = (short) Integer.parseInt(fields[6]);
        mp = maxMp;
        hitX = (short) Integer.parseInt(fields[2]);
        hitY = hitX;
        defense = (short) Integer.parseInt(fields[3]);
        hitHeight = (short) Integer.parseInt(fields[4]);
        attack = (short) Integer.parseInt(fields[5]);
        // When GameUtil.superMode is set, the table values are replaced with fixed large stats.
        if (GameUtil.superMode) {
            maxHp = hp = 2000;
            maxMp = mp = 1000;
            hitX = 500;
        }
    }

    /**
     * Experience is capped at (MAX_LEVEL + 1)^2 * 5, which is 50000 for MAX_LEVEL 99.
     */
    public void addExp(int amount) {
        exp += amount;
        exp = Math.min(exp, (MAX_LEVEL + 1) * (MAX_LEVEL + 1) * 5);
        tryLevelUp();
    }

    /**
     * For example, level 1 needs 40 and level 10 needs 1210.
     */
    public int expNeeded() {
        return (level + 1) * (level + 1) * 10;
    }

    public void tryLevelUp() {
        // && binds tighter than ||, so this stops at MAX_LEVEL, or at levelLimit when it is
        // non-zero. For example, at level 1 with 100 experience: 100 > 40 leaves 60 at level 2,
        // and 60 is not above the 90 that level 2 needs, so the call ends there.
        if ((level >= MAX_LEVEL) || (level >= levelLimit) && (levelLimit != 0)) {
            return;
        }
        int needed = expNeeded();
        // The test is strictly greater, so experience exactly equal to the need does not level up.
        // The recursion spends surplus experience across several levels in one call, and
        // levelUpRequested then starts the level-up effect.
        if (exp > needed) {
            exp -= needed;
            levelUp();
            tryLevelUp();
            levelUpRequested = true;
        }
    }

    /**
     * The bonuses use the level before it increases: at level 15, hitX and hitY gain 2 and maxHp
     * gains 5. addAgility(1) also adds 5 maxMp. The level-up then refills hp and mp.
     */
    public void levelUp() {
        if (level >= MAX_LEVEL) {
            return;
        }

        wisdom++;
        hitX += level / 10 + 1;
        hitY += level / 10 + 1;
        strength++;
        maxHp += 4 + level / 10;
        addAgility(1);
        attributePoints += 3;
        skillPoints++;
        level++;
        hp = maxHp;
        mp = maxMp;
    }

    public void addWisdom(int bonus) {
        wisdom += bonus;
        hitX += bonus;
        hitY += bonus;
    }

    /**
     * Each point adds 4 maxHp and rescales hp. Attack grows by one for every third point, using
     * the strength before this call: strength 2 plus 1 gives (2 + 1) / 3 = 1, while strength 0
     * plus 1 gives 0.
     */
    public void addStrength(int bonus) {
        attack += (strength % 3 + bonus) / 3;
        int oldMax = maxHp;
        maxHp += 4 * bonus;
        hp = (short) (maxHp * hp * 100 / (oldMax * 100));
        strength += bonus;
    }

    /**
     * Same pattern as addStrength, with 5 maxMp per point and mp rescaled.
     */
    public void addAgility(int bonus) {
        attack += (agility % 3 + bonus) / 3;
        short oldMax = maxMp;
        maxMp += bonus * 5;
        mp = (short) (maxMp * mp * 100 / (oldMax * 100));
        agility += bonus;
    }

    /**
     * The loop count is fixed by the starting level. levelLimit and experience are not consulted,
     * and MAX_LEVEL still stops the gains.
     */
    public void levelUpTo(int targetLevel) {
        for (int k = level; k < targetLevel; k++) {
            if (level < MAX_LEVEL) {
                levelUp();
            }
        }
    }

    /**
     * Queues a floating number of the absolute damage. It starts min(sprite height, 85) + 15
     * pixels above pixelY with an upward speed of 12, or 14 for a critical. Positive damage rises
     * straight; zero or negative values pick a drift of -2, 0 or 2 pixels per frame. A 0 value is
     * queued but not drawn. sprite must be non-null here.
     */
    public void showDamage(int damage, boolean critical) {
        if (floatingTexts == null) {
            floatingTexts = new Vector();
            floatingStates = new Vector();
        }

        short[] drift = {2, 0, -2};
        if (damage > 0) {
            drift = new short[]{0};
        }

        floatingTexts.addElement(Math.abs(damage) + "");
        int top = Math.min(sprite.getHeight(), 85) + 15;
        short[] floatState = {pixelX, (short) (pixelY - top), (short) (critical ? -14 : -12),
                0, 14, drift[GameUtil.nextRandom(drift.length)], (short) (critical ? 1 : 0)};
        floatingStates.addElement(floatState);
    }

    public void resetPose() {
        setIdleAction(true);
    }

    /**
     * When shared is true, the current sprite is kept.
     */
    public void loadSprite(boolean shared) {
        if (!shared) {
            sprite = ResourceManager.loadSprite("/actor1.sprite", "/actor1.png");
        }
    }

    /**
     * Ignored while attacking or casting; otherwise it turns the actor and starts walking.
     */
    public void setDirection(int direction) {
        if (moveState == 2 || moveState == 3)
            return;
        facing = (byte) direction;
        setMoveState(1);
    }

    /**
     * Runs moveState 40. It changes pixelX and pixelY directly at idleAction/restAction per tick,
     * not through the map. Once steerToward reports arrival by clearing routeActive, the paused
     * callback is resumed once and released.
     */
    private void updateWalkTo() {
        switch (facing) {
            case 0: {
                playAction(6);
                pixelY -= restAction;
            }
            break;
            case 1: {
                playAction(4);
                pixelY += restAction;
            }
            break;
            case 2: {
                playAction(5);
                pixelX -= idleAction;
            }
            break;
            case 3: {
                playAction(7);
                pixelX += idleAction;
            }
            break;
        }
        steerToward(targetX, targetY);
        if (!routeActive && routeCallback != null) {
            routeCallback.setRunning(true);
            routeCallback = null;
        }
    }

    /**
     * Runs moveState 1, moving through the map by idleAction pixels along x or restAction along y
     * per tick. When flipped is false and sideFacing is set, a second step along the other axis
     * gives diagonal motion, and its walk action is the one that shows. turnFacing suppresses the
     * walk action of the main direction.
     */
    private void updateMove() {
        switch (facing) {
            case 0: {
                if (!turnFacing) {
                    playAction(6);
                }
                map.moveSprite(this, 0, -restAction, false);
                if ((!flipped) && (sideFacing != -1)) {
                    playAction(sideFacing == 2 ? 5 : 7);
                    map.moveSprite(this, sideFacing == 2 ? -idleAction : idleAction, 0, false);
                }
            }
            break;
            case 1: {
                if (!turnFacing) {
                    playAction(4);
                }
                map.moveSprite(this, 0, restAction, false);
                if ((!flipped) && (sideFacing != -1)) {
                    playAction(sideFacing == 2 ? 5 : 7);
                    map.moveSprite(this, sideFacing == 2 ? -idleAction : idleAction, 0, false);
                }
            }
            break;
            case 2: {
                if (!turnFacing) {
                    playAction(5);
                }
                map.moveSprite(this, -idleAction, 0, false);
                if ((!flipped) && (sideFacing != -1)) {
                    playAction(sideFacing == 0 ? 6 : 4);
                    map.moveSprite(this, 0, sideFacing == 0 ? -restAction : restAction, false);
                }
            }
            break;
            case 3: {
                if (!turnFacing) {
                    playAction(7);
                }
                map.moveSprite(this, idleAction, 0, false);
                if ((!flipped) && (sideFacing != -1)) {
                    playAction(sideFacing == 0 ? 6 : 4);
                    map.moveSprite(this, 0, sideFacing == 0 ? -restAction : restAction, false);
                }
            }
            default:
        }
    }

    public void idle() {
    }

    /**
     * In routeState 1, reads the next token and sets a target 16 pixels per step in its direction.
     * For example "d3" walks 48 pixels toward +y, and "d2d3" merges into 5 steps, 80 pixels. In
     * routeState 2 it walks toward the target and moves on to the next token when it arrives. Past
     * the last token it restores facing or idles, resumes any callback, and drops the route.
     */
    public void updateRoute() {
        if (routeState == 1) {
            if (routeIndex >= route.length) {
                if (routeLoop) {
                    facing = savedDir;
                    setIdleAction(true);
                } else {
                    setMoveState(0);
                }
                if (routeCallback != null) {
                    routeCallback.setRunning(true);
                    // For the player (actorType 3), control goes back to the state the map saved.
                    if (actorType == 3) {
                        GameWorld.controlEnabled = map.savedControlEnabled;
                    }
                    routeCallback = null;
                }
                route = null;
                return;
            }
            char dirChar = route[routeIndex].charAt(0);
            int steps = route[routeIndex].charAt(1) - '0';
            if ((steps < 0) || (steps > 9)) {
                GameScreen.logText("routeLogic step wrong:" + route[routeIndex]);
                return;
            }
            // consecutive steps in the same direction are merged into one move
            for (int j = routeIndex + 1; (j < route.length) && (route[j].charAt(0) == dirChar); j++) {
                steps += route[j].charAt(1) - '0';
                routeIndex = ((byte) (routeIndex + 1));
            }
            switch (dirChar) {
                case 'd':
                case 'D': {
                    // A looping zero-step token shows the standing pose for that direction without
                    // changing facing and goes straight on to the next token.
                    if (routeLoop) {
                        if (steps == 0) {
                            if (autoFace) {
                                playAction(0);
                            }
                            routeIndex = ((byte) (routeIndex + 1));
                        } else {
                            if (autoFace) {
                                playAction(4);
                                facing = 1;
                            } else {
                                playAction(6);
                            }
                            setTarget(pixelX, pixelY + steps * 16);
                            routeState = 2;
                        }
                    } else if (steps == 0) {
                        routeIndex = ((byte) (routeIndex + 1));
                    } else {
                        setTarget(pixelX, pixelY + steps * 16);
                        routeState = 2;
                    }
                }
                break;
                case 'l':
                case 'L': {
                    if (routeLoop) {
                        if (steps == 0) {
                            if (autoFace) {
                                playAction(1);
                            }
                            routeIndex = ((byte) (routeIndex + 1));
                        } else {
                            if (autoFace) {
                                playAction(5);
                                facing = 2;
                            } else {
                                playAction(7);
                            }
                            setTarget(pixelX - steps * 16, pixelY);
                            routeState = 2;
                        }
                    } else if (steps == 0) {
                        routeIndex = ((byte) (routeIndex + 1));
                    } else {
                        setTarget(pixelX - steps * 16, pixelY);
                        routeState = 2;
                    }
                }
                break;
                case 'r':
                case 'R': {
                    if (routeLoop) {
                        if (steps == 0) {
                            if (autoFace) {
                                playAction(3);
                            }
                            routeIndex = ((byte) (routeIndex + 1));
                        } else {
                            if (autoFace) {
                                playAction(7);
                                facing = 3;
                            } else {
                                playAction(5);
                            }
                            setTarget(pixelX + steps * 16, pixelY);
                            routeState = 2;
                        }
                    } else if (steps == 0) {
                        routeIndex = ((byte) (routeIndex + 1));
                    } else {
                        setTarget(pixelX + steps * 16, pixelY);
                        routeState = 2;
                    }
                }
                break;
                case 'u':
                case 'U': {
                    if (routeLoop) {
                        if (steps == 0) {
                            if (autoFace) {
                                playAction(2);
                            }
                            routeIndex = ((byte) (routeIndex + 1));
                        } else {
                            if (autoFace) {
                                playAction(6);
                                facing = 0;
                            } else {
                                playAction(4);
                            }
                            setTarget(pixelX, pixelY - steps * 16);
                            routeState = 2;
                        }
                    } else if (steps == 0) {
                        routeIndex = ((byte) (routeIndex + 1));
                    } else {
                        setTarget(pixelX, pixelY - steps * 16);
                        routeState = 2;
                    }
                }
                break;
                default: {
                    GameScreen.logText("routeLogic dir wrong:" + route[routeIndex]);
                    break;
                }
            }
            lastDir = facing;
        } else if (routeState == 2) {
            // Each axis steps by its own speed and is clamped so it never passes the target;
            // arrival needs both axes to match.
            facing = lastDir;
            if (pixelX < targetX) {
                pixelX = (short) Math.min(pixelX + idleAction, targetX);
            } else if (pixelX > targetX) {
                pixelX = (short) Math.max(pixelX - idleAction, targetX);
            }
            if (pixelY < targetY) {
                pixelY = (short) Math.min(targetY, pixelY + restAction);
            } else if (pixelY > targetY) {
                pixelY = (short) Math.max(targetY, pixelY - restAction);
            }
            if ((pixelX == targetX) && (pixelY == targetY)) {
                routeIndex = ((byte) (routeIndex + 1));
                routeState = 1;
            }
        }
    }

    public void setListener(Menu listener) {
        this.listener = listener;
    }

    public void setScriptPath(String path) {
        this.scriptPath = path;
    }

    /**
     * On the first message with no listener, the script at scriptPath is loaded and kept, unless
     * the path is null or empty. Returns whether a listener handled the message.
     */
    public boolean sendMessage(String msg) {
        if ((listener == null) && (scriptPath != null) && (!scriptPath.equals(""))) {
            setListener(ResourceManager.loadScript(scriptPath));
        }

        if (listener != null) {
            listener.execute(msg);
            return true;
        }

        return false;
    }

    /**
     * A callback is paused until the route finishes. When hasCallback is true, callback must be
     * non-null. If parseRoute rejects the text, the callback is still paused.
     */
    public void startRoute(Menu callback, String routeText, int direction, boolean hasCallback, boolean autoFaceFlag) {
        autoFace = autoFaceFlag;
        parseRoute(routeText, direction);
        if (hasCallback) {
            routeCallback = callback;
            routeCallback.setRunning(false);
        } else {
            routeCallback = null;
        }
    }

    /**
     * Cuts the text into two-character tokens; for example "d2l1" becomes "d2" and "l1". An odd
     * length is logged and leaves the previous route and move state untouched. A direction of -1
     * keeps the current facing to restore at the end. routeLoop is always reset to true, so
     * callers that want the non-looping ending must clear it afterwards.
     */
    private void parseRoute(String routeText, int direction) {
        int length = routeText.length();
        if (length % 2 != 0) {
            GameScreen.logText("setRoute wrong:" + routeText);
            return;
        }
        int tokenCount = length / 2;
        route = new String[tokenCount];
        for (int k = 0; k < tokenCount; k++) {
            route[k] = routeText.substring(k * 2, k * 2 + 2);
        }
        routeIndex = 0;
        routeState = 1;
        if (direction == -1) {
            savedDir = facing;
        } else {
            savedDir = (byte) direction;
        }
        setMoveState(30);
        routeLoop = true;
    }

    /**
     * Only while routeActive, it turns toward the target: horizontal first, then vertical, each
     * with a dead zone of half the body size. For example, with boundsWidth 20 a target 15 pixels
     * to the right gives dx = -15 <= -10, so facing becomes 3. Inside both dead zones the walk
     * ends. When flipped is false it also drops to idle on every call.
     */
    private void steerToward(int targetX, int targetY) {
        if (routeActive) {
            if (pixelX - targetX <= -(boundsWidth / 2)) {
                facing = 3;
            } else if (pixelX - targetX > boundsWidth / 2) {
                facing = 2;
            } else if (pixelY - targetY <= -(boundsHeight / 2)) {
                facing = 1;
            } else if (pixelY - targetY > boundsHeight / 2) {
                facing = 0;
            } else {
                routeActive = false;
                setIdleAction(true);
            }
            if (!flipped) {
                setIdleAction(true);
            }
        }
    }

    /**
     * Starts a target walk in the given move state (updateWalkTo handles 40), pausing any callback
     * until steerToward reports arrival.
     */
    public void moveTo(int newState, int x, int y, Menu callback) {
        routeActive = true;
        setTarget(x, y);
        setMoveState(newState);
        routeCallback = callback;
        if (callback != null) {
            callback.setRunning(false);
        }
    }

    /**
     * Without force, this acts only while walking (moveState 1). The standing action per facing is
     * 0 for facing 1, 2 for facing 0, 1 for facing 2 and 3 for facing 3.
     */
    public void setIdleAction(boolean force) {
        if ((moveState == 1) || (force)) {
            setMoveState(0);
            if (facing == 1) {
                playAction(0);
            } else if (facing == 0) {
                playAction(2);
            } else if (facing == 2) {
                playAction(1);
            } else if (facing == 3) {
                playAction(3);
            }
            turnFacing = false;
        }
    }

    /**
     * idleAction and restAction hold the per-tick x and y speeds used by every walk method.
     */
    public void setSpeed(int xSpeed, int ySpeed) {
        idleAction = (byte) xSpeed;
        restAction = (byte) ySpeed;
    }

    /**
     * A new non-null halo is ignored while one is set. Passing null clears the slot so that a
     * later halo can be taken.
     */
    public void setHalo(AnimatedSprite haloSprite, int action) {
        if ((halo == null) || (haloSprite == null)) {
            halo = haloSprite;
            if (halo != null) {
                halo.setAction(action);
            }
        }
    }

    /**
     * Moves the actor distance pixels along its facing through GameWorld.moveSprite; a negative
     * distance pushes it back (SkillEffect.removeSpawn).
     */
    public void pushBack(int distance) {
        // Facing 0 and 2 map to the negative y and x directions, as in updateMove.
        if (facing < 2) {
            map.moveSprite(this, 0, facing == 0 ? -distance : distance, false);
        } else {
            map.moveSprite(this, facing == 2 ? -distance : distance, 0, false);
        }
    }
}
