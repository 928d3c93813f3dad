package unnamed;

import java.io.IOException;
import java.util.Vector;

public class GameWorld extends Actor2 implements CommandHandler,Actionable
{
    public static byte ROW_HEIGHT=10;
    public static TileMap camera;
    static String touchScriptPath = "/npc/touch.s";
    static Actor cursor;
    public static boolean autoAttack=true;

    private static byte cameraMode;
    private static final byte CAMERA_FOLLOW=2;

    private static Actor activeTarget;
    private static short boundLeft;
    private static short boundTop;
    private static short boundRight;
    private static short boundBottom;

    public static Character player;
    public static Vector npcs = new Vector();
    public static Vector enemies2 = new Vector();  
    private static Vector areaObjects = new Vector();
    private static Vector sprites = new Vector();
    private static Vector effects = new Vector();
    private static Vector arrowList  = new Vector();
    private static Vector bulletList  = new Vector();
    private static Menu activeScript;
    
    public static boolean hasKey;
    public static boolean hasMap;
    public static boolean hasBoat;
    public static boolean hasRing;
    
    /** 触发器列表：每四项依次为名称、x、y 和一个字符串*/
    private static Vector triggers = new Vector();

    private static byte mapToneValue;
    public static String[] musicFiles = {"/music/dj.wav", "/music/zj.wav"};
    
    public static boolean autoHeal;
    public static boolean autoSave = true;
    public static boolean isNight;
    public static boolean canKeyKill = true;
    
    public static short gold2;

    public static boolean cheatMode;

    boolean choiceMade;
    public static Character activeSprite;
    public static Effect activeObject;

    static boolean blocked;

    public static boolean enemiesEnabled  = true;
    public static boolean enemyVisible=true;
    public static boolean debugMode=false;
    
    
    public static String codeA = "aaaaaaaa";
    public static String codeB = "bbbbbbbbbb";
    
    public static byte effectPower;    
    public static boolean enemyCanRun =true;
    public static boolean enemyAi = true;
    public static short enemyHpPercent;
    public static short chapter=0;
    public static short enemyCount = -1;
    public static short kills = 0;
    public static short deaths=0;
    private static String pendingMenuName="";
    private static byte activeTab=-1;
    
    public byte animationState;
    public static boolean inBattle;

    public static byte equipSlots[]  = new byte[4];
    public static byte inventoryCounts[] = new byte[4];
    
    public static Frame recordStore=null;
    
    public static String mapName;
    public static String locationName ="地图";
    // 村落标志：true=村庄地图，false=其他地图
    public static boolean inVillage;

    public static short entryX, entryY;
    public static byte entryDir;
    public static boolean entryPending;

    public static String[] menuLabels = {"","","",""};
    
    public static byte[] boxValues =  new byte[100];

    public static short[] itemCounts = new short[200];

    public static short[] levelCounts = new short[30];

    public static void focusOn(Actor target)
    {
        if (target == null)
        {
            return;
        }
        // Centers the target horizontally and places it 40 px above the vertical center. The view
        // is then clamped to the map bounds. For example, with a 240 px wide screen and a target
        // at x=50, left becomes -70 and is raised to boundLeft.
        int left = target.pixelX - GameScreen.screenWidth / 2;
        int top = target.pixelY - GameScreen.screenHeight/ 2 - 40;
        left = Math.max(left, boundLeft);
        top = Math.max(top, boundTop);
        // The right and bottom clamps are applied last. If the map is smaller than the screen,
        // they win over the left and top clamps.
        left = Math.min(left, boundRight - GameScreen.screenWidth);
        top = Math.min(top, boundBottom - GameScreen.screenHeight);
        camera.setViewPosition(left, top);
        cameraMode = CAMERA_FOLLOW;
        activeTarget = target;
    }


    public static void setLocationName(String s)
    {
        locationName = s;
        entryX = 0;
        entryY = 0;
        entryDir = 0;
        entryPending = true;
        // 根据地图名判断是否进入村庄
        if (s.equals("村庄"))
        {
            inVillage = true;
        }
        else
        {
            inVillage = false;
        }
    }

    /**
     * Save layout: game state, then the card grid, then the trailing settings block. The loader
     * must read these in the same sequence, because nothing in the record marks where one part
     * ends.
     */
    public static void saveToSlot(int slot)
    {
        recordStore = new Frame();
        // The slot record is deleted before it is reopened, so each save replaces the old content
        // instead of appending to it.
        Frame.deleteRecord("record10"+slot);
        recordStore.openRecord("record10"+slot, 6);

        writeGameState(recordStore);
        writeMapData(recordStore);
        try
        {
            // 版本号
            recordStore.writeByte(TempLayer.saveVersion);
            // This boolean slot holds either the map flag GameScreen saved or enemyCanRun,
            // depending on mapFlagSaved. Either way exactly one boolean is written, so the layout
            // stays fixed.
            if (GameScreen.mapFlagSaved)
            {
                recordStore.writeBoolean(GameScreen.savedMapFlag);
            }
            else
            {
                recordStore.writeBoolean(enemyCanRun);
            }

             recordStore.writeBoolean(enemyAi);
            
            // The byte value is widened and written as a long, so it takes eight bytes in the
            // record.
            recordStore.writeLong(mapToneValue);
            recordStore.writeString(GameScreen.musicPath);

            // 击杀/死亡计数
            recordStore.writeShort(kills);
            recordStore.writeShort(deaths);
            // 当前菜单名 + 活动标签
            recordStore.writeString(pendingMenuName);
            recordStore.writeByte(activeTab);
            
            recordStore.writeShort(enemyHpPercent);
            recordStore.writeShort(enemyCount);
            recordStore.writeShort(chapter);
            recordStore.writeBoolean(autoSave);
            recordStore.writeBoolean(canKeyKill);
            recordStore.writeBoolean(cheatMode);
            recordStore.writeBoolean(autoHeal);
            recordStore.writeShort(gold2);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        recordStore.close();
        // The slot label shows level and location on two lines. It is kept in menuLabels[slot], so
        // slot must be 0 to 3. saveSaveLabels persists it right away.
        menuLabels[slot] = "等级 "+player.level+"/n- "+locationName+" -";
        saveSaveLabels();

        MainScreen.saveData();
    }

    public boolean loadFromSlot(int slot)
    {
        recordStore = new Frame();
        // Opening in mode 1 fails when no record exists for the slot. Nothing is cleared in that
        // case, and the current game stays as it was.
        if (!recordStore.openRecord("record10"+slot, 1))
        {
            GameScreen.showText("没有存档");
            return false;
        }
        // The event record and all current units are cleared only after the record has opened
        // successfully. The actual reading then happens once this object has been added back as a
        // unit with load mode 0.
        Frame.clearRecord("event");
        GameScreen.clearUnits();
        
        MainScreen.canSave = true;
        animationState = 2;
        inBattle = false;

        setLoadMode(0);
        GameScreen.addUnit(this);
        return true;
    }

    /** 向存档写入卡牌数据*/
    private static void writeMapData(Frame frame)
    {
        try
        {
            frame.writeByte(Card.extraRows);
            int len=Card.cards.length;
            for (int x = 0; x < len; x++)
            {
                frame.writeByte(Card.cards[x].length);

                for (int y = 0; y < Card.cards[x].length; y++)
                {
                    if (Card.cards[x][y] == null)
                    {
                        frame.writeBoolean(false);
                    }
                    else
                    {
                        frame.writeBoolean(true);
                        frame.writeByte(Card.cards[x][y].slot);
                        frame.writeByte( Card.cards[x][y].power);
                        frame.writeByte(Card.cards[x][y].cost);
                        frame.writeByte(Card.cards[x][y].level);
                        frame.writeBoolean(Card.cards[x][y].active);
                    }
                }
            }
            // The seed is written after every row, so the reader has to walk the whole grid before
            // it reaches it.
            frame.writeInt(Card.cardSeed);
        }
        catch (Exception ex)
        {
        }

    }

    /** 从存档读取卡牌数据*/
    private void readMapData(Frame frame)
    {
        try
        {
            // Rebuilds the active-card table from scratch, so only cards flagged active in the
            // save end up in it.
            Card.cardSlots = new Card[5];
            Card.extraRows = frame.readByte();
            // extraRows is added onto the running totalRows here rather than assigned to it. The
            // column count of the new grid therefore depends on what totalRows held before
            // loading.
            Card.totalRows += Card.extraRows;
            Card.cards = new Card[Card.baseRows][Card.totalRows];
            int slot2 = 0;
            for (int x = 0; x < Card.baseRows; x++)
            {
                byte len = frame.readByte();

                for (int y = 0; y < len; y++)
                {
                    boolean b = frame.readBoolean();
                    if (b == true)
                    {
                        // The first two bytes go to createCard and the third goes to setCardLevel.
                        // The stored level byte is then read separately and assigned on top.
                        Card.cards[x][y] = Card.createCard(frame.readByte(),frame.readByte());
                        Card.setCardLevel(Card.cards[x][y], frame.readByte());

                        Card.cards[x][y].level = frame.readByte();
                        Card.cards[x][y].active = frame.readBoolean();
                        if (Card.cards[x][y].active)
                        {
                            // Once an active card with slot 0 has been placed, slot2 becomes 1.
                            // Every later active card is then stored one index higher. For
                            // example, slot 0 goes to index 0, and a later slot 2 goes to index 3.
                            // cardSlots has five entries, so slot plus shift must stay below 5.
                            Card.cardSlots[Card.cards[x][y].slot+slot2] = Card.cards[x][y];
                            if(Card.cards[x][y].slot==0){
                                slot2=1;
                            }
                        }
                    }
                }
            }
            Card.cardSeed = frame.readInt();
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
            
            frame.writeBoolean(isNight);
            frame.writeBoolean(enemyVisible);
            frame.writeBoolean(autoAttack);
            frame.writeBoolean(MainScreen.canSave);



            // equipSlots and inventoryCounts are written interleaved, one pair per index. This
            // relies on both arrays being length 4.
            int count = equipSlots.length;
            for (int index = 0; index < count; index++)
            {
                frame.writeByte(equipSlots[index]);
                frame.writeByte(inventoryCounts[index]);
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
            frame.writeShort(player.intellect);
            frame.writeShort(player.magic);
            frame.writeShort(player.luck);

            frame.writeShort(player.vit);
            frame.writeShort(player.spirit);
            frame.writeShort(player.wisdom);
            frame.writeShort(player.speed);
            frame.writeShort(player.gold);
            // Only non-null skill entries are written, with no count in front. The reader rebuilds
            // the table with initSkills and reads one byte per non-null entry. That only lines up
            // if both tables have the same null pattern.
            for (int is = 0; is < MainScreen.skillTable.length; is++)
            {
                if (MainScreen.skillTable[is] == null)
                {
                    continue;
                }
                else
                {
                    frame.writeByte(MainScreen.skillTable[is].skillId);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /** 创建新的玩家角色*/
    public void newPlayer()
    {
        Character character = new Character(this);
        character.boundsHeight = 10;
        character.boundsWidth = 20;
        character.setActive(false);
        character.initialize();
        setPlayer(character);
    }

    /** 从存档读取玩家角色数据*/
    private void readPlayer(Frame frame)
    {
        try
        {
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
            player.intellect = frame.readShort();
            player.magic = frame.readShort();
            player.luck = frame.readShort();

            player.vit = frame.readShort();
            player.spirit= frame.readShort();
            player.wisdom = frame.readShort();
            player.speed = frame.readShort();
            player.gold = frame.readShort();

            // Playing action 4 and then the sprite's current frame index refreshes the player's
            // animation once the stats have been loaded.
            player.playAction(4);
            player.playAction(player.sprite.getFrameIndex());
            // Clearing the table before initSkills forces a fresh table, so the saved skill ids
            // are read into new entries.
            MainScreen.skillTable=null;
            MainScreen.initSkills();
            for (int is = 0; is < MainScreen.skillTable.length; is++)
            {
                if (MainScreen.skillTable[is] == null)
                {
                    continue;
                }
                else
                {
                    MainScreen.skillTable[is].skillId = frame.readByte();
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
        writeNpcs(frame);

        writeMonsters(frame);
        writeWarps(frame);

        writeTriggers(frame);
	writeSigns(frame);
    }

    private static void writeSigns(Frame frame) 
    {
         try
        {
            // Each sign is stored as x, y and layer, preceded by a short count.
            int count = arrowList.size();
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

    /** 写入 enemies2 中的角色；已标记的角色只写标记*/
    private static void writeMonsters(Frame frame)
    {
        // Each entry starts with its visible flag. A visible entry is written as that flag alone.
        // Only non-visible entries carry id, frame, facing, tile position, current frame, enabled
        // and spawn delay.
        try
        {
            int count = enemies2.size();
            frame.writeShort(count);
            for (int i = 0; i < count; i++)
            {
                Character sprite = (Character)enemies2.elementAt(i);
                frame.writeBoolean(sprite.visible);
                if (sprite.visible == true)
                {
                    continue;
                }
                frame.writeShort(sprite.id);
                frame.writeByte(sprite.startFrame);

                frame.writeByte(sprite.facing);
                frame.writeShort(sprite.tileX);
                frame.writeShort(sprite.tileY);
                frame.writeByte(sprite.sprite.getFrameIndex());
                frame.writeBoolean(sprite.enabled);
                
                frame.writeByte(sprite.spawnDelay);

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
            frame.writeString(touchScriptPath);
            int count = triggers.size();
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

                frame.writeShort(npc.id);
                frame.writeString(npc.npcName);

                frame.writeString(npc.sprite.sheetName);
                frame.writeString(npc.sprite.imageName);
                frame.writeByte(npc.sprite.getFrameIndex());

                frame.writeByte(npc.facing);

                frame.writeShort(npc.pixelX);
                frame.writeShort(npc.pixelY);
                // -1 records "no shadow sprite". The reader skips loading the marker sprite when
                // it sees -1.
                if (npc.shadowSprite != null)
                {
                    frame.writeByte(npc.shadowSprite.getFrameIndex());
                }
                else
                {
                    frame.writeByte( -1);
                }

                frame.writeByte(npc.idleAction);
                frame.writeByte( npc.restAction);
                frame.writeBoolean(npc.enabled);

                // The reader treats a targetFrame of -1 as "no target". Any other value sets
                // hasTarget.
                frame.writeShort(npc.targetFrame);

            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    /** 向存档写入 areaObjects 中的对象；已标记的对象只写标记*/
    private static void writeWarps(Frame frame)
    {
        try
        {
            // Warps use the same scheme as monsters. The visible flag always comes first, and the
            // full fields follow only when it is false.
            int count = areaObjects.size();
            frame.writeShort(count);
            for (int i = 0; i < count; i++)
            {
                Effect warp = (Effect)areaObjects.elementAt(i);
                frame.writeBoolean(warp.visible);
                if (warp.visible == true)
                {
                    continue;
                }

                frame.writeShort(warp.id);
                frame.writeByte(warp.startFrame);
                frame.writeString(warp.effectName);

                frame.writeShort(warp.pixelX);
                frame.writeShort(warp.pixelY);

                frame.writeShort(warp.offsetX);
                frame.writeShort(warp.offsetY);
                frame.writeString(warp.sprite.sheetName);
                frame.writeString(warp.sprite.imageName);
                frame.writeByte(warp.getCurrentFrame());

                frame.writeShort(warp.targetFrame);

            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /** 从存档读取 NPC 数据*/
    private void readSprites(Frame frame)
    {
        try
        {
            int count = frame.readShort();
            for (int i = 0; i < count; i++)
            {
                Character sprite = new Character(this);
                sprite.id = frame.readShort();
                sprite.npcName = frame.readString();
                sprite.sprite = ResourceManager.load(frame.readString(), frame.readString());
                sprite.sprite.setFrame(frame.readByte());

                sprite.facing = frame.readByte();

                // These bounds are fixed values rather than saved ones, and they match the size
                // newPlayer gives the player.
                sprite.boundsWidth = 20;
                sprite.boundsHeight = 10;
                short x = frame.readShort();
                short y = frame.readShort();
                sprite.tileX=x;
                sprite.tileY=y;
                sprite.setPixelPosition(x,y);


                byte shadowFrame = frame.readByte();
                if (shadowFrame != -1)
                {
                    // The saved value is only a frame index. The sprite files are always the fixed
                    // marker sprite.
                    sprite.setSprite(ResourceManager.load("/tanhao.sprite", "/tanhao.png"), shadowFrame);
                }

                sprite.idleAction = frame.readByte();
                sprite.restAction = frame.readByte();
                sprite.enabled = frame.readBoolean();

                sprite.targetFrame = frame.readShort();
                if (sprite.targetFrame != -1)
                {
                    sprite.hasTarget = true;
                }
                addCharacter(sprite);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /** 从存档读取 writeWarps 写入的对象*/
    private void readWarps(Frame frame)
    {
        try
        {
            int count = frame.readShort();
            for (int i = 0; i < count; i++)
            {
                // A true flag means the entry was saved as the flag alone, so there is nothing
                // more to read for it.
                boolean remove = frame.readBoolean();
                if (remove == true)
                {
                    continue;
                }

                Effect warp = new Effect(this,frame.readShort());
                warp.visible = false;
                warp.startFrame = frame.readByte();

                warp.effectName = frame.readString();

                warp.setPixelPosition(frame.readShort(), frame.readShort());
                warp.offsetX = frame.readShort();
                warp.offsetY = frame.readShort();
                warp.sprite = ResourceManager.load(frame.readString(), frame.readString());

                warp.playAction(frame.readByte());
                // Bounds come from the loaded sprite's frame sizes, using entries 2 and 3. If the
                // sprite reports none, the bounds are left unchanged.
                short[] frameSizess = warp.sprite.getFrameSizes();
                if (frameSizess != null)
                {
                    warp.boundsWidth = frameSizess[2];
                    warp.boundsHeight = frameSizess[3];
                }

                warp.targetFrame = frame.readShort();
                if (warp.targetFrame != -1)
                {
                    warp.hasTarget = true;
                }

                addEffect(warp);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /** 从存档读取 writeSigns 写入的标记*/
    private void readEvents(Frame frame)
    {

        try
        {
            // The count and the fields are read from the shared recordStore rather than the
            // parameter. The two are the same object whenever loading goes through recordStore.
            int count = recordStore.readShort();

            for (int i = 0; i < count; i ++)
            {
               
                short x = recordStore.readShort();
                short y = recordStore.readShort();
               
                byte b = recordStore.readByte();
                // The stored order is x, y, layer. The values are passed to addArrow as layer, y,
                // x.
                addArrow(b, y, x);
               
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
            touchScriptPath = frame.readString();
            int count = frame.readShort();
            for (int i = 0; i < count; i++)
            {
                String name =  frame.readString();
                // The arguments are read left to right: x, then y, then the string. This matches
                // the order writeTriggers used.
                addTrigger(name,frame.readShort(), frame.readShort(), frame.readString());
            }
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }
    }

    /** 从存档读取 writeMonsters 写入的角色*/
    private void readNpcs(Frame frame)
    {
        try
        {
            int count = frame.readShort();
            for (int i = 0; i<count; i++)
            {
                boolean remove = frame.readBoolean();
                if (remove == true)
                {
                    continue;
                }
                Character sprite =  new Character(this);

                sprite.visible=false;

                // The saved id is applied through setGroup. moveType decides whether the saved
                // action is played or the character is locked.
                sprite.setGroup(frame.readShort());
                sprite.startFrame=frame.readByte();

                sprite.facing=frame.readByte();

                sprite.tileX = frame.readShort();
                sprite.tileY = frame.readShort();
                sprite.setPixelPosition(sprite.tileX, sprite.tileY);

                byte restAnim=frame.readByte();
                if(sprite.moveType==1 || sprite.moveType==2)
                    sprite.setLocked(true);
                else{
                    sprite.playAction(restAnim);
                }

                sprite.enabled=frame.readBoolean();
                sprite.spawnDelay=frame.readByte();

                addNpc(sprite);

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
        readSprites(frame);
        readNpcs(frame);

        readWarps(frame);
        readTriggers(frame);
        readEvents(frame);
    }


    /** 向存档写入标签数组和两个代码字符串*/
    private static void writeLabels(Frame frame)
    {
        try
        {
            // Each array is written with its length in front. readLabels reallocates to that
            // length, so a save from a build with different array sizes restores the saved size.
            int count = itemCounts.length;
            frame.writeShort(count);
            for (int index = 0; index < count; index++)
            {
                frame.writeShort(itemCounts[index]);
            }

            count = boxValues.length;
            frame.writeShort(count);
            for (int index = 0; index < count; index++)
            {
                frame.writeByte(boxValues[index]);
            }

            frame.writeString(codeA);
            frame.writeString(codeB);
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
            itemCounts = new short[count];
            for (int index = 0; index <  count; index++)
            {
                itemCounts[index] = frame.readShort();
            }
            count = frame.readShort();
            boxValues = new byte[count];

            for (int index = 0; index <  count; index++)
            {
                boxValues[index] = frame.readByte();

            }
            codeA = frame.readString();
            codeB = frame.readString();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Settings shared across slots live in a separate record, so they survive even when every slot
     * is overwritten. It holds the levelCounts values (30 by default) followed by the four slot
     * labels.
     */
    public static void saveSaveLabels()
    {
        Frame frame = new Frame();
        Frame.deleteRecord("rms10");
        frame.openRecord("rms10", 6);
        try
        {
            int canSaveCount = levelCounts.length;
            for (int i = 0; i < canSaveCount; i++)
                frame.writeShort(levelCounts[i]);

            for (int i = 0; i < menuLabels.length; i++)
                frame.writeString(menuLabels[i]);

            frame.close();
        }
        catch (Exception e)
        {
        }
    }


    public static void loadSaveLabels()
    {
        Frame frame = new Frame();
        if (frame.openRecord("rms10", 1))
        {
            try
            {
                int canSaveCount = levelCounts.length;
                // The array is reallocated at its current length, not at a length stored in the
                // record. Its size therefore has to match what saveSaveLabels wrote.
                levelCounts = new short[canSaveCount];
                for (int i = 0; i < canSaveCount; i++)
                    levelCounts[i] = frame.readShort();
                for (int i = 0; i < menuLabels.length; i++)
                    menuLabels[i] = frame.readString();

                frame.close();
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Restores the default sizes of 100 and 200 entries. levelCounts and the slot labels are left
     * untouched.
     */
    public static void resetLabels()
    {
        boxValues = new byte[100];
        itemCounts = new short[200];
    }

    /**
     * Only the upper bound is checked. Out-of-range reads show a message and return -1, while
     * getBoxLabel returns 0 instead.
     */
    public static int getLabel(int index)
    {
        if (index >=itemCounts.length)
        {
            GameScreen.showText("getLabel wrong:"+index+" >="+itemCounts.length);
            return -1;
        }
        return itemCounts[index];
    }

    public static void setLabel(int var, int val)
    {
        if (var >= itemCounts.length)
        {
            GameScreen.showText("setLabel wrong:"+ var +" >="+itemCounts.length);
            return;
        }
        itemCounts[var] = (short)val;
    }


    public static int getSaveLabel(int index)
    {
        if (index >=  levelCounts.length)
        {
            GameScreen.showText("getSaveLabel wrong:"+index+" >="+levelCounts.length);
            return -1;
        }
        return levelCounts[index];
    }


    public static void setSaveLabel(int var, int val)
    {
        if (var >= levelCounts.length)
        {
            GameScreen.showText("setSaveLabel wrong:"+var+" >="+levelCounts.length);
            return;
        }

        levelCounts[var] = (short)val;
    }
    
    public static int getBoxLabel(int index)
    {
        if (index >= boxValues.length)
        {
            GameScreen.showText("getBoxLabel wrong:"+index+" >="+boxValues.length);
            return 0;
        }
        return boxValues[index];
    }

    // 脚本设置场景旗标
    public static void setBoxLabel(int var, int val)
    {
        if (var >= boxValues.length)
        {
            GameScreen.showText("openBox wrong:" + var + " >=" + boxValues.length);
            return;
        }
        boxValues[var] = (byte)val;
    }



    /**
     * Script commands for the three label arrays. The setters pop the value first and the index
     * second, so scripts must push them in that order. Returns false for any other command so the
     * caller can try elsewhere.
     */
    private boolean handleScriptCommand2(Menu activeMenu,String cmd)
    {
        int var;
        int val;

        if (cmd.equals("getBoxLabel"))
        {
            activeMenu.setResult(getBoxLabel( activeMenu.nextInt()));
        }
        else if (cmd.equals("getLabel"))
        {
            var = activeMenu.nextInt();

            activeMenu.setResult(getLabel(var));
            System.out.println("-----getLabel------  "+var+" "+getLabel(var));
        }
        else if (cmd.equals("setLabel"))
        {
            val = activeMenu.nextInt();
            var = activeMenu.nextInt();
            setLabel(var, val);
            System.out.println("-----setLabel------  "+var+" "+val);

            
        }
        else if (cmd.equals("getSaveLabel"))
        {
             activeMenu.setResult(getSaveLabel( activeMenu.nextInt()));
        }
        else if (cmd.equals("setSaveLabel"))
        {
            val =  activeMenu.nextInt();
            var = activeMenu.nextInt();
            setSaveLabel(var, val);
            // Save labels are written to storage right away, so script changes to them persist
            // without a full save.
            saveSaveLabels();
        }
        else if (cmd.equals("setBoxLabel")) // 开/关场景旗标
        {
            val = activeMenu.nextInt();
            var = activeMenu.nextInt();
            setBoxLabel(var, val);
        }
        else
        {
            return false;
        }
        return true;
    }

}
