package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * A single skill cast: loads its row from the skill database, builds one Actor per spawn, steps
 * their frame lists each tick and signals the owner when every spawn is gone.
 */
public class SkillEffect
{
    public static String skillPaths[] = {
        "/skill0", "/gjtx1", "/skill5", "/boss2xue", "/gjtx0"
    };
    public static AnimatedSprite skillSprite = ResourceManager.loadSprite("/skill_tb.sprite", "/skill_tb.png");
    public static byte kindAir = 1;
    public static byte kindGround = 3;
    public boolean active;
    private byte kind;
    private GameWorld world;
    public byte skillId;
    public String name;
    private byte level;
    private short damages[];
    private short ranges[];
    public String info;
    public byte type;
    private String attributes;
    public Actor spawns[];
    private byte frames[];
    private byte frameTicks[];
    private byte delays[];
    public byte count;
    public short spriteIndex;
    private byte strength;
    private byte damageType;
    private short timeLimit;
    private short tick;
    public byte phase;
    public boolean additive;
    public boolean alive;
    public short alpha;
    public boolean fullArea;
    public byte xLevel;
    public Character owner;
    private short angles[];
    private short radius;
    private byte trail;
    public byte rank;
    public short interval;
    public static Database database;
    static byte cursor;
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
        // Callers pass a 1-based level; it is stored 0-based to index damages and ranges directly.
        level = (byte)(newLevel - 1);
    }

    public int getDamage()
    {
        // Base damage minus a random spread of about a fifth of it, e.g. attack 50, damages 20: 10
        // + 20 - nextRandom(5).
        return (owner.attack / 5 + damages[level]) - GameUtil.nextRandom((damages[level] + 5) / 5);
    }

    public int getRange()
    {
        return ranges[level];
    }

    public static String[] loadSkillData(int id)
    {
        // The cursor is static and reset here, so two skills must not be loaded in interleaved
        // fashion.
        cursor = 0;
        String fields[] = null;
        if(database == null)
            database = ResourceManager.loadDatabase("/gamedb/skill.db");
        fields = GameUtil.readStrings(database, "" + id);
        return fields;
    }

    public int nextCursor()
    {
        return cursor++;
    }

    public void loadSkill(int id)
    {
        active = true;
        skillId = (byte)id;
        String fields[] = loadSkillData(id);
        // The first field of the row is skipped; the name starts at the second.
        nextCursor();
        name = fields[nextCursor()];
        kind = (byte)Integer.parseInt(fields[nextCursor()]);
        damages = GameUtil.parseShorts(GameUtil.split(fields[nextCursor()], ','));
        ranges = GameUtil.parseShorts(GameUtil.split(fields[nextCursor()], ','));
        info = fields[nextCursor()];
        type = (byte)Integer.parseInt(fields[nextCursor()]);
        String frameLists[] = GameUtil.split(fields[nextCursor()], '|');
        // Frame lists separated by '|' are chosen by owner.facing; with a single list every
        // direction shares it.
        String frameList = frameLists[frameLists.length == 1 ? 0 : owner.facing % frameLists.length];
        String entries[] = GameUtil.split(frameList, ',');
        frames = new byte[0];
        for(int j = 0; j < entries.length; j++)
        {
            // An entry "n*k" appends frame n k times, e.g. "3*2,5" gives frames {3,3,5}.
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

        attributes = fields[nextCursor()];
        // Must run after frames is built because each spawn starts on frames[0]; an empty frame
        // list would throw here.
        parseParams(type, attributes);
        // Spawn placement needs spawns and params in place and clears params afterwards, so
        // getParam returns defaults from then on.
        placeSpawns(type, -1);
        interval = (short)Integer.parseInt(fields[nextCursor()]);
        rank = (byte)Integer.parseInt(fields[nextCursor()]);
    }

    public void parseParams(int i, String s)
    {
        params = new Hashtable();
        String as[] = GameUtil.split(s, ',');
        for(int j = 0; j < as.length; j++)
        {
            int k = as[j].indexOf("=");
            if(k != -1)
            {
                String s1 = as[j].substring(0, k).trim();
                params.put(s1, as[j].substring(k + 1, as[j].length()));
            }
        }

        spriteIndex = (short)getParam("spx", 0);
        count = (byte)getParam("num", 1);
        alpha = (short)getParam("t", 0);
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
        // For types 28 and 29 the spawn count is raised to the number of qualifying enemies, one
        // spawn per target, but never lowered below "num".
        if(type == 28 || type == 29)
        {
            int k1 = 0;
            if(GameWorld.enemyVisible)
            {
                int i1 = GameWorld.enemies2.size();
                for(int i2 = 0; i2 < i1; i2++)
                {
                    Character character = (Character)GameWorld.enemies2.elementAt(i2);
                    if(character != null && character.state == 0 && character.kind != 5 && !GameWorld.isFree(character))
                        k1++;
                }

            }
            if(k1 > count)
                count = (byte)k1;
        }
        System.out.println("spxNum    " + count);
        // Count is a byte, so a parsed "num" above 127 wraps negative and this allocation fails.
        spawns = new Actor[count];
        for(int l = 0; l < count; l++)
        {
            spawns[l] = new Actor(world);
            spawns[l].lastAction = 7;
            String s2 = skillPaths[spriteIndex] + ".sprite";
            spawns[l].sprite = ResourceManager.loadSprite(s2, skillPaths[spriteIndex]);
            spawns[l].playAction(frames[0]);
            spawns[l].sprite.visible = false;
            spawns[l].idleAction = 0;
            spawns[l].restAction = 0;
        }

        // Per-spawn frame position and start delay, both counted in ticks and kept parallel to
        // spawns.
        frameTicks = new byte[count];
        delays = new byte[count];
    }

    public void placeSpawns(int i, int j)
    {
        switch(i)
        {
        default:
            break;

        case 11: // '\013'
            spawns[0].setPixelPosition(owner.pixelX, owner.pixelY);
            phase = 2;
            // Type 11 keeps alpha one below the owner's y, so render uses renderSprite with that
            // value instead of the plain offset draw.
            alpha = (short)(owner.pixelY - 1);
            break;

        case 21: // '\025'
            int k = 4;
            int i1 = 25;
            int i3 = 0;
            // Spawns are laid out in rings of four at 0, 90, 180 and 270 degrees, each ring 25
            // pixels wider and one tick later; count should be a multiple of 4, otherwise the
            // leftover spawns keep their default position.
            int j3 = count / k;
            angles = new short[k];
            for(int j1 = 0; j1 < k; j1++)
                angles[j1] = (short)(j1 * (360 / k));

            int k3 = 0;
            do
            {
                if(k3 >= j3)
                    break;
                for(int k1 = 0; k1 < k; k1++)
                {
                    // Angles are rescaled to thousandths of a turn for the sine table, and the
                    // results are divided back by 1000, e.g. 90 degrees is 250.
                    int l3 = GameUtil.sinScaled((angles[k1] * 1000) / 360);
                    int i4 = GameUtil.cosScaled((angles[k1] * 1000) / 360);
                    int l1 = (l3 * radius) / 1000;
                    int i2 = (i4 * radius) / 1000;
                    spawns[k1 + i3].setPixelPosition(owner.pixelX + l1, owner.pixelY + i2);
                    delays[k1 + i3] = (byte)(k3 * 1);
                }

                // Radius is a field, so successive rings grow it permanently for this instance.
                radius += i1;
                i3 += k;
                k3++;
            } while(true);
            break;

        case 1: // '\001'
            if(owner.facing < 2)
            {
                spawns[0].setPixelPosition(owner.pixelX, owner.pixelY + (owner.facing == 0 ? -40 : 36));
                break;
            }
            spawns[0].setPixelPosition(owner.pixelX + (owner.facing != 2 ? 40 : -40), owner.pixelY - 24);
            break;

        case 28: // '\034'
        case 29: // '\035'
            // Spawns are arranged in a grid of isqrt(count) columns across the screen and rows a
            // third of the screen height apart, jittered and shifted into world coordinates by the
            // camera.
            int l = GameUtil.isqrt(count);
            int i2 = GameScreen.screenWidth / l;
            int k2 = 0;
            int j4 = GameScreen.screenHeight / 3;
            int ai[] = new int[count];
            int ai1[] = new int[count];
            for(int l2 = 0; l2 < count; l2++)
            {
                ai[l2] = 20 + (i2 * (l2 % l) + k2) + GameUtil.randomBetween(-30, 30);
                ai[l2] += GameWorld.camera.getViewX();
                ai1[l2] = GameScreen.screenHeight / 3 / 2 + (j4 * (l2 / l) + k2) + GameUtil.randomBetween(-20, 20);
                ai1[l2] += GameWorld.camera.getViewY();
                spawns[l2].setPixelPosition(ai[l2], ai1[l2]);
                if(type == 28)
                    delays[l2] += l2 * GameUtil.nextRandom(4);
            }

            break;
        }
        if(params != null)
        {
            params.clear();
            params = null;
        }
    }

    public void update()
    {
       
        if(!active)
            return;
        tick++;
        switch(type)
        {
        default:
            break;

        case 11: // '\013'
            if(spawns[0] != null)
                spawns[0].setPixelPosition(owner.pixelX, owner.pixelY);
            alpha = (short)(owner.pixelY - 1);
            break;

        case 28: // '\034'
            if(tick == 1)
                GameWorld.startFlash(1, 0xffffff);
            break;

        case 29: // '\035'
            if(tick % 3 == 0)
                GameWorld.setEffect(1, 2, 1);
            break;
        }
        int i = 0;
        // Null slots are counted as finished; once every slot is null the skill ends.
        for(int j = 0; j < count; j++)
            if(spawns[j] == null)
                i++;
            else
            if(delays[j] != 0)
            {
                delays[j]--;
                spawns[j].sprite.visible = false;
            } else
            {
                spawns[j].updateSprite();
                spawns[j].sprite.visible = true;
                // idleAction and restAction are reused as a per-tick pixel velocity and are zero
                // from the constructor.
                spawns[j].pixelX += spawns[j].idleAction;
                spawns[j].pixelY += spawns[j].restAction;
                if(type == 21 && frameTicks[j] == 0)
                    GameWorld.setEffect(1, 2, 1);
                if(!spawns[j].sprite.isActionFinished())
                    continue;
                frameTicks[j]++;
                if(frameTicks[j] < frames.length)
                {
                    spawns[j].playAction(frames[frameTicks[j]]);
                    continue;
                }
                // After the last frame the sequence restarts while tick is within timeLimit;
                // otherwise the spawn is removed and its area hit applied.
                if(timeLimit != 0 && tick <= timeLimit)
                {
                    frameTicks[j] = 0;
                    spawns[j].playAction(frames[0]);
                } else
                {
                    removeSpawn(j);
                }
            }

        System.out.println("-- skill num " + i);
        if(i >= count)
        {
            // Runs once when all spawns are gone: resumes enemy AI and frees the sprites.
            // active=false blocks any later updates.
            owner.enabled = true;
            GameWorld.setEffect(0, 2, 0);
            GameWorld.setEnemyAi(true);
            GameWorld.anyDead = true;
            active = false;
            release();
        }
    }

    public void render(Graphics g)
    {
      
        if(!active)
            return;
        for(int i = 0; i < count; i++)
            if(spawns[i] != null)
                if(alpha == 0)
                    spawns[i].renderWithOffset(spawns[i].pixelX - GameWorld.camera.getViewX(), spawns[i].pixelY - GameWorld.camera.getViewY());
                else
                    spawns[i].renderSprite(spawns[i].pixelX - GameWorld.camera.getViewX(), spawns[i].pixelY - GameWorld.camera.getViewY(), (short)alpha);

    }

    public int getParam(String s, int i)
    {
        if(params != null)
        {
            Object obj = params.get(s);
            if(obj != null)
            {
                String s1 = (String)obj;
                // Non-numeric parameter values throw NumberFormatException.
                return Integer.parseInt(s1);
            }
        }
        return i;
    }

    public void release()
    {
        spawns = null;
        ResourceManager.unload(spriteIndex);
        ResourceManager.releaseAll();
    }

    public void removeSpawn(int i)
    {
        if(spawns[i] != null)
        {
            // Area damage falls on every enemy in state 0 that can be hit; kind 5 also reaches
            // free enemies and pushes them back from the second hit on.
            if(fullArea && GameWorld.enemyVisible)
            {
                int j = GameWorld.enemies2.size();
                for(int k = 0; k < j; k++)
                {
                    Character character = (Character)GameWorld.enemies2.elementAt(k);
                    if(character != null && character.state == 0 && character.kind != 5 && (!GameWorld.isFree(character) || kind == 5) && character.canAttack)
                    {
                        world.attackWithSquad(this, character);
                        world.addEffect((Actor)character, 1);
                        if(kind == 5)
                        {
                            character.hitCount++;
                            if(character.hitCount > 1)
                                character.pushBack(-character.knockDistance);
                        }
                    }
                }

            }
            spawns[i].sprite = null;
            spawns[i] = null;
        }
    }

}
