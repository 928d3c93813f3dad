/*
 * Loads one skill's record from the skill database and turns it into a set of sprite actors
 * (spawns) that play a shared frame sequence, then deals area damage as each one ends. loadSkill
 * reads the record, builds the frame list, calls parseParams to create the spawns and then
 * placeSpawns to position them, in that order. update advances every spawn each tick: it counts
 * down its delay, plays its frames, and then loops or removes it. removeSpawn applies the damage,
 * and once every spawn is gone update gives control back to the owner and the game and releases
 * the resources. render draws whatever spawns remain relative to the camera.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class SkillEffect
{
    /**
     * Sprite paths chosen by spriteIndex; each entry is loaded as path + ".sprite" together with
     * the bare path.
     */
    public static String skillPaths[] = {
        "/skill0", "/gjtx1", "/skill5", "/boss2xue", "/gjtx0"
    };
    /**
     * Loaded once when the class initialises and shared by every instance.
     */
    public static AnimatedSprite skillSprite = ResourceManager.loadSprite("/skill_tb.sprite", "/skill_tb.png");
    public static byte requiredLevel = 1;
    public static byte maxLevel = 3;
    public boolean active;
    private byte kind;
    private GameWorld world;
    public byte skillId;
    public String name;
    private byte level;
    /**
     * Per-level values indexed by the 0-based level set in setLevel.
     */
    private short damages[];
    private short mpCosts[];
    public String info;
    public byte type;
    private String attributes;
    /**
     * One actor per effect instance; update counts a null entry as finished, and release sets the
     * whole array to null.
     */
    public Actor spawns[];
    /**
     * Action ids that every spawn plays in order, built from the record's frame list.
     */
    private byte frames[];
    /**
     * Per-spawn index into frames.
     */
    private byte framePositions[];
    /**
     * Per-spawn ticks to wait, hidden, before the spawn starts animating.
     */
    private byte delays[];
    public byte count;
    public short spriteIndex;
    private byte strength;
    private byte damageType;
    private short timeLimit;
    /**
     * Ticks since the skill started; compared against timeLimit to decide whether finished spawns
     * loop.
     */
    private short tick;
    public byte phase;
    public boolean additive;
    public boolean alive;
    /**
     * Zero selects the plain offset draw in render; any other value is passed to renderSprite.
     */
    public short depth;
    public boolean fullArea;
    public byte xLevel;
    public Character owner;
    private short angles[];
    private short radius;
    private byte trail;
    public byte rank;
    public short interval;
    public static Database database;
    /**
     * Field position within the current record, shared by all instances; reset by loadSkillData
     * and advanced by nextCursor.
     */
    static byte cursor;
    /**
     * Key/value pairs from the attributes field, alive only between parseParams and the end of
     * placeSpawns.
     */
    Hashtable params;

    public SkillEffect(GameWorld gameWorld, Character caster)
    {
        count = 1;
        spriteIndex = 0;
        alive = true;
        trail = 0;
        world = gameWorld;
        owner = caster;
    }

    public void setLevel(int newLevel)
    {
        // Callers pass a 1-based level; it is stored 0-based to index damages and mpCosts directly.
        level = (byte)(newLevel - 1);
    }

    public int getDamage()
    {
        // Base damage minus a random spread of about a fifth of it, e.g. attack 50, damages 20: 10
        // + 20 - nextRandom(5).
        return (owner.attack / 5 + damages[level]) - GameUtil.nextRandom((damages[level] + 5) / 5);
    }

    public int getMpCost()
    {
        return mpCosts[level];
    }

    /**
     * Returns the record's fields for the given id and resets the shared cursor to the first
     * field; the database is opened on the first call and cached statically.
     */
    public static String[] loadSkillData(int id)
    {
        cursor = 0;
        String fields[] = null;
        if(database == null)
            database = ResourceManager.loadDatabase("/gamedb/skill.db");
        fields = GameUtil.readStrings(database, "" + id);
        return fields;
    }

    /**
     * Returns the current field index and then advances it, so successive calls walk the record's
     * fields in order.
     */
    public int nextCursor()
    {
        return cursor++;
    }

    /**
     * Fields are read in a fixed order: field 0 skipped, then name, kind, damages, mpCosts, info,
     * type, frame lists, attributes, interval, rank.
     */
    public void loadSkill(int id)
    {
        active = true;
        skillId = (byte)id;
        String fields[] = loadSkillData(id);
        // Discards field 0 so that the name is read from field 1.
        nextCursor();
        name = fields[nextCursor()];
        kind = (byte)Integer.parseInt(fields[nextCursor()]);
        damages = GameUtil.parseShorts(GameUtil.split(fields[nextCursor()], ','));
        mpCosts = GameUtil.parseShorts(GameUtil.split(fields[nextCursor()], ','));
        info = fields[nextCursor()];
        type = (byte)Integer.parseInt(fields[nextCursor()]);
        String frameLists[] = GameUtil.split(fields[nextCursor()], '|');
        // Frame lists separated by '|' are chosen by owner.facing; with a single list every
        // direction shares it.
        String frameList = frameLists[frameLists.length == 1 ? 0 : owner.facing % frameLists.length];
        String entries[] = GameUtil.split(frameList, ',');
        // The array grows by one element per frame; for example "3*2,5" gives {3,3,5}.
        frames = new byte[0];
        for(int j = 0; j < entries.length; j++)
        {
            int starIndex = entries[j].indexOf("*");
            if(starIndex != -1)
            {
                // "frame*repeat" entry
                int frame = Integer.parseInt(entries[j].substring(0, starIndex));
                int repeat = Integer.parseInt(entries[j].substring(starIndex + 1, entries[j].length()));
                for(int j2 = 0; j2 < repeat; j2++)
                {
                    byte oldFrames[] = frames;
                    byte newFrames[] = new byte[oldFrames.length + 1];
                    System.arraycopy(oldFrames, 0, newFrames, 0, oldFrames.length);
                    newFrames[newFrames.length - 1] = (byte)frame;
                    oldFrames = newFrames;
                    frames = oldFrames;
                }

            } else
            {
                byte oldFrames[] = frames;
                byte newFrames[] = new byte[oldFrames.length + 1];
                System.arraycopy(oldFrames, 0, newFrames, 0, oldFrames.length);
                newFrames[newFrames.length - 1] = (byte)Integer.parseInt(entries[j]);
                oldFrames = newFrames;
                frames = oldFrames;
            }
        }

        // frames must already be filled at this point, because parseParams starts every spawn on
        // frames[0].
        attributes = fields[nextCursor()];
        parseParams(type, attributes);
        // Placement runs before interval and rank are read, and it clears params, so any getParam
        // call after this returns its default.
        placeSpawns(type, -1);
        interval = (short)Integer.parseInt(fields[nextCursor()]);
        rank = (byte)Integer.parseInt(fields[nextCursor()]);
    }

    /**
     * Fills params from comma-separated key=value pairs, ignoring pairs without '='. It then sets
     * the tuning fields, with their defaults used where a key is missing, and allocates count
     * spawns plus their framePositions and delays arrays.
     */
    public void parseParams(int skillType, String attributeText)
    {
        params = new Hashtable();
        String pairs[] = GameUtil.split(attributeText, ',');
        for(int j = 0; j < pairs.length; j++)
        {
            int equalsIndex = pairs[j].indexOf("=");
            if(equalsIndex != -1)
            {
                String key = pairs[j].substring(0, equalsIndex).trim();
                params.put(key, pairs[j].substring(equalsIndex + 1, pairs[j].length()));
            }
        }

        spriteIndex = (short)getParam("spx", 0);
        count = (byte)getParam("num", 1);
        depth = (short)getParam("t", 0);
        strength = (byte)getParam("s", 0);
        trail = (byte)getParam("tre", 0);
        damageType = (byte)getParam("d", 0);
        timeLimit = (short)getParam("time", 0);
        radius = (short)getParam("r", 0);
        additive = getParam("add", 0) == 1;
        alive = getParam("alive", 1) == 1;
        fullArea = getParam("full", 0) == 1;
        xLevel = (byte)getParam("xl", 0);
        phase = 0;
        // For types 28 and 29, count is raised to the number of on-screen enemies in state 0 that
        // are not kind 5, so each one can get its own strike; count is never lowered.
        if(type == 28 || type == 29)
        {
            int targetCount = 0;
            if(GameWorld.enemyVisible)
            {
                int enemyCount = GameWorld.enemies.size();
                for(int enemyIndex = 0; enemyIndex < enemyCount; enemyIndex++)
                {
                    Character enemy = (Character)GameWorld.enemies.elementAt(enemyIndex);
                    if(enemy != null && enemy.state == 0 && enemy.kind != 5 && !GameWorld.isOffScreen(enemy))
                        targetCount++;
                }

            }
            if(targetCount > count)
                count = (byte)targetCount;
        }
        System.out.println("spxNum    " + count);
        spawns = new Actor[count];
        for(int l = 0; l < count; l++)
        {
            spawns[l] = new Actor(world);
            // The idle and rest action fields are reset to 0 here, and update adds them to the
            // position each tick as a per-tick movement.
            spawns[l].actorType = 7;
            String spritePath = skillPaths[spriteIndex] + ".sprite";
            spawns[l].sprite = ResourceManager.loadSprite(spritePath, skillPaths[spriteIndex]);
            spawns[l].playAction(frames[0]);
            // Spawns stay hidden until update shows them once their delay has run out.
            spawns[l].sprite.visible = false;
            spawns[l].idleAction = 0;
            spawns[l].restAction = 0;
        }

        framePositions = new byte[count];
        delays = new byte[count];
    }

    /**
     * Positions the spawns according to skillType around the owner or the screen. Other types are
     * left where they were created. The j argument is not read.
     */
    public void placeSpawns(int skillType, int j)
    {
        switch(skillType)
        {
        default:
            break;

        case 11:
            spawns[0].setPixelPosition(owner.pixelX, owner.pixelY);
            phase = 2;
            // Type 11 keeps depth one below the owner's y, so render uses renderSprite with that
            // value instead of the plain offset draw.
            depth = (short)(owner.pixelY - 1);
            break;

        case 21:
            int perRing = 4;
            int ringStep = 25;
            int ringStart = 0;
            // Spawns are laid out in rings of four at 0, 90, 180 and 270 degrees. For example,
            // count 8 and r=30 give four spawns at radius 30 with delay 0, then four at radius 55
            // with delay 1. Spawns past ringCount * 4 are not placed.
            int ringCount = count / perRing;
            angles = new short[perRing];
            for(int j1 = 0; j1 < perRing; j1++)
                angles[j1] = (short)(j1 * (360 / perRing));

            int ring = 0;
            do
            {
                if(ring >= ringCount)
                    break;
                for(int k1 = 0; k1 < perRing; k1++)
                {
                    // The angle is converted to thousandths of a turn for the scaled sine and
                    // cosine, and the result is then divided by 1000 after being multiplied by the
                    // radius.
                    int sin = GameUtil.sinScaled((angles[k1] * 1000) / 360);
                    int cos = GameUtil.cosScaled((angles[k1] * 1000) / 360);
                    int dx = (sin * radius) / 1000;
                    int dy = (cos * radius) / 1000;
                    spawns[k1 + ringStart].setPixelPosition(owner.pixelX + dx, owner.pixelY + dy);
                    delays[k1 + ringStart] = (byte)(ring * 1);
                }

                // This changes the radius field itself, so the value grows by 25 for each ring
                // that is placed.
                radius += ringStep;
                ringStart += perRing;
                ring++;
            } while(true);
            break;

        case 1:
            // Facing 0 places the spawn 40 px above the owner and facing 1 places it 36 px below.
            // Otherwise, facing 2 places it 40 px left and any other facing 40 px right, 24 px up
            // in both cases.
            if(owner.facing < 2)
            {
                spawns[0].setPixelPosition(owner.pixelX, owner.pixelY + (owner.facing == 0 ? -40 : 36));
                break;
            }
            spawns[0].setPixelPosition(owner.pixelX + (owner.facing != 2 ? 40 : -40), owner.pixelY - 24);
            break;

        case 28:
        case 29:
            // Spawns are scattered over a grid that covers the screen, with isqrt(count) columns
            // and rows a third of the screen high. For example, count 9 on a 240x320 screen gives
            // 3 columns 80 wide; spawn 4 lands near x 100 ± 30 and y 159 ± 20, plus the camera
            // position.
            int columns = GameUtil.isqrt(count);
            int columnWidth = GameScreen.screenWidth / columns;
            int gridOffset = 0;
            int rowHeight = GameScreen.screenHeight / 3;
            int xs[] = new int[count];
            int ys[] = new int[count];
            for(int n = 0; n < count; n++)
            {
                xs[n] = 20 + (columnWidth * (n % columns) + gridOffset) + GameUtil.randomBetween(-30, 30);
                xs[n] += GameWorld.camera.getViewX();
                ys[n] = GameScreen.screenHeight / 3 / 2 + (rowHeight * (n / columns) + gridOffset) + GameUtil.randomBetween(-20, 20);
                ys[n] += GameWorld.camera.getViewY();
                spawns[n].setPixelPosition(xs[n], ys[n]);
                // Type 28 staggers its strikes: spawn n waits n times a random 0..3 extra ticks.
                if(type == 28)
                    delays[n] += n * GameUtil.nextRandom(4);
            }

            break;
        }
        if(params != null)
        {
            params.clear();
            params = null;
        }
    }

    /**
     * Runs once per tick while the skill is active. It applies the per-type screen effects,
     * advances each spawn, and finishes the skill once every spawn slot is empty.
     */
    public void update()
    {
       
        if(!active)
            return;
        tick++;
        switch(type)
        {
        default:
            break;

        case 11:
            if(spawns[0] != null)
                spawns[0].setPixelPosition(owner.pixelX, owner.pixelY);
            depth = (short)(owner.pixelY - 1);
            break;

        case 28:
            // The flash is started only on the first tick.
            if(tick == 1)
                GameWorld.startFlash(1, 0xffffff);
            break;

        case 29:
            if(tick % 3 == 0)
                GameWorld.setShake(1, 2, 1);
            break;
        }
        int finishedCount = 0;
        // A spawn removed during this pass is counted as finished only on the next update.
        for(int j = 0; j < count; j++)
            if(spawns[j] == null)
                finishedCount++;
            else
            if(delays[j] != 0)
            {
                delays[j]--;
                spawns[j].sprite.visible = false;
            } else
            {
                spawns[j].updateSprite();
                spawns[j].sprite.visible = true;
                spawns[j].pixelX += spawns[j].idleAction;
                spawns[j].pixelY += spawns[j].restAction;
                // Type 21 shakes the screen while a spawn is still on its first frame.
                if(type == 21 && framePositions[j] == 0)
                    GameWorld.setShake(1, 2, 1);
                if(!spawns[j].sprite.isActionFinished())
                    continue;
                framePositions[j]++;
                if(framePositions[j] < frames.length)
                {
                    spawns[j].playAction(frames[framePositions[j]]);
                    continue;
                }
                // After the last frame, a non-zero timeLimit restarts the sequence until tick
                // passes that limit; otherwise the spawn is removed, and its damage is dealt.
                if(timeLimit != 0 && tick <= timeLimit)
                {
                    framePositions[j] = 0;
                    spawns[j].playAction(frames[0]);
                } else
                {
                    removeSpawn(j);
                }
            }

        System.out.println("-- skill num " + finishedCount);
        // Restores the owner, stops the shake and re-enables the enemy AI and player control;
        // active is set to false before release nulls spawns, so later update and render calls
        // return early.
        if(finishedCount >= count)
        {
            owner.enabled = true;
            GameWorld.setShake(0, 2, 0);
            GameWorld.setEnemyAi(true);
            GameWorld.controlEnabled = true;
            active = false;
            release();
        }
    }

    /**
     * Draws each remaining spawn at its position minus the camera view.
     */
    public void render(Graphics g)
    {
      
        if(!active)
            return;
        for(int i = 0; i < count; i++)
            if(spawns[i] != null)
                if(depth == 0)
                    spawns[i].renderWithOffset(spawns[i].pixelX - GameWorld.camera.getViewX(), spawns[i].pixelY - GameWorld.camera.getViewY());
                else
                    spawns[i].renderSprite(spawns[i].pixelX - GameWorld.camera.getViewX(), spawns[i].pixelY - GameWorld.camera.getViewY(), (short)depth);

    }

    /**
     * Returns the integer value for key, or defaultValue if the key is absent or params has
     * already been cleared. A value that is not an integer throws NumberFormatException.
     */
    public int getParam(String key, int defaultValue)
    {
        if(params != null)
        {
            Object value = params.get(key);
            if(value != null)
            {
                String text = (String)value;
                return Integer.parseInt(text);
            }
        }
        return defaultValue;
    }

    /**
     * Drops the spawns and unloads the sprite resource selected by spriteIndex before releasing
     * the ResourceManager's other resources.
     */
    public void release()
    {
        spawns = null;
        ResourceManager.unload(spriteIndex);
        ResourceManager.releaseAll();
    }

    /**
     * Setting the slot to null is what update counts as finished; a slot that is already null is
     * left as it is.
     */
    public void removeSpawn(int index)
    {
        if(spawns[index] != null)
        {
            // Area damage falls on every enemy in state 0 that can be hit; kind 5 also reaches
            // free enemies and pushes them back from the second hit on.
            if(fullArea && GameWorld.enemyVisible)
            {
                int enemyCount = GameWorld.enemies.size();
                for(int enemyIndex = 0; enemyIndex < enemyCount; enemyIndex++)
                {
                    Character enemy = (Character)GameWorld.enemies.elementAt(enemyIndex);
                    if(enemy != null && enemy.state == 0 && enemy.kind != 5 && (!GameWorld.isOffScreen(enemy) || kind == 5) && enemy.vulnerable)
                    {
                        world.attackWithSkill(this, enemy);
                        world.addHitSpark((Actor)enemy, 1);
                        if(kind == 5)
                        {
                            enemy.hitCount++;
                            if(enemy.hitCount > 1)
                                enemy.pushBack(-enemy.knockDistance);
                        }
                    }
                }

            }
            spawns[index].sprite = null;
            spawns[index] = null;
        }
    }

}
