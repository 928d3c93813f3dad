package unnamed;
import java.util.Vector;

public class GameWorld extends Actor implements CommandHandler, Actionable{
	public static TileMap camera;
	public static byte ROW_HEIGHT=10;

	private static short viewTileX,viewTileY;
	public static Menu currentScript;
	public static Character player;
	public static Vector npcs=new Vector();
	private static Vector areaObjects=new Vector();
	public static Vector enemies2=new Vector();
	private static Vector sprites=new Vector();
	private static Vector arrowList=new Vector();
	private static Vector bulletList=new Vector();

	public static byte combatEnabled;
	private static Menu activeScript;
	private static Menu activeMenu;
	public static Menu blackScreenInput;
	public static Menu focusTarget;
	private static String currentLevel;
	public static boolean anyDead;
	public static boolean hasRing;
	private static Vector triggers=new Vector();
	
	private static byte mapToneValue;
	static String touchScriptPath="/npc/touch.s";

	static Entity cursor;
	static short boundLeft, boundTop, boundRight, boundBottom;

	public static boolean canKeyKill = true;
	public boolean redrawFlag;
	public static SkillEffect activeSkill;
	public static Effect activeObject;
	
	static boolean blocked;
	public static short healthTrigger = -1;
	
	public static boolean aiEnabled;
	private static String pendingMenuName = "";
	private static byte activeTab = -1;
	
	public static boolean aiRunning = true;
	public static byte bossAiLevel;
	static Character bossRoute;
	public static boolean blackScreenFade;

	public static boolean blackScreenOn;
	public static short blackScreenTimer;

	public static short blackScreenStart = 3, blackScreenEnd = 50;
	
	public static boolean canSave=true;
	/**
	 * Handles box and building commands. Returns true if the command was consumed and false so the
	 * caller can try another handler. Each branch reads its arguments in a fixed order, so
	 * swapping two reads swaps their meaning.
	 */
	private boolean handleBuildingOp(Menu menu,String command){
		if(command.equals("addBox")){
			int packY=menu.readInt();
			int packX=menu.readInt();
			String name=menu.readString();
			// Tile to pixel: x*16+8 is the tile's horizontal centre and (y+1)*16 its bottom edge,
			// so tile (3,4) becomes (56,80). The same bottom edge is passed as the depth value.
			scriptedNpc(menu.readInt(), menu.readInt(), Effect.boxPaths[0], Effect.boxStyles[0], name, packX*16+8, (packY+1)*16,0,(packY+1)*16);
		}else if(command.equals("openBox")){
			int newid=menu.readInt();
			int nid=menu.readInt();
			setBoxLabel(nid,newid);
			
			// 1 switches the active box to action 1; 2 removes it from the world. Other values
			// only change the label.
			if(newid==1){
				activeObject.setAction(1);
			}else if(newid==2){
				removeEffect(activeObject);
			}
		}else if(command.equals("getBoxId")){
			menu.returnInt(activeObject.id);
		}else if(command.equals("addBldg")){
			int sn=menu.readInt();
			int layer=menu.readInt();
			int iny=menu.readInt();
			int inx=menu.readInt();
			String style=menu.readString();
			String path=menu.readString();
			String name=menu.readString();
			int pz=menu.readInt();
			scriptedNpc(menu.readInt(), pz, name, path, style, inx, iny,layer,sn);
		}else if(command.equals("dropProp")){
			int acode=menu.readInt();
			int type=menu.readInt();
			Effect sb=(Effect) findById(menu.readInt(),areaObjects);
			if (sb != null) {

				effectDie(type,acode,sb);

			} else {
				GameScreen.showText("openBox :" + acode+ "没有找到");
			}
		}else if(command.equals("addBoxProp")){
			int count=menu.readInt();
			int type=menu.readInt();
			int weight;
			// Each entry's chance is read every time, but its weight only when the roll succeeds.
			// A failed roll therefore leaves the weight unread for the next read.
			for (int size=0;size<count ;size++){
				int random= DrawUtil.nextRandom(100);
				if(random<menu.readInt()){
					weight=menu.readInt();
					if(type==6){
						// split into drops of at most 100 each
						int k=weight/100+1;
						for(int i=0;i<k;i++){
							if(i==k-1){
								if(weight%100!=0){
									effectDie(type,weight%100,activeObject);
								}
							}else{
								effectDie(type,100,activeObject);
							}
						}
					}else{
						effectDie(type,weight,activeObject);
					}
				}
			}
		}else if(command.equals("setBldgAlive")){
			boolean alive=menu.readBoolean();
			int sb=menu.readInt();
			Effect b=(Effect) findById(sb,areaObjects);
			if(b!=null){
				b.alive=alive;
			}
		}else if(command.equals("addFireArea")){
			int sn=menu.readInt();
			int layer=menu.readInt();
			int iny=menu.readInt();
			int maxx=menu.readInt();
			int miny=menu.readInt();
			int minx=menu.readInt();
			String style=menu.readString();
			String path=menu.readString();
			
			int pz=menu.readInt();
			// The bounds are inclusive, so minx=2 and maxx=4 cover three tiles.
			int w=maxx+1-minx;
			int h=iny+1-miny;
			for(int y=0;y<h;y++){
				for(int x=0;x<w;x++){
					int px = (minx+x) * 16+8;
					int py = (miny+y+1) * 16;
					// A depth of -1 means each tile sorts by its own bottom edge instead of a
					// shared depth.
					int pz1=sn;
					if (sn == -1)
						pz1 = py;
					scriptedNpc(3, pz, path, style, "", px, py,layer,pz1);
				}
			}
		}else if(command.equals("addTempCartoon")){
			int sn=menu.readInt();
			int layer=menu.readInt();
			int iny=menu.readInt();
			int inx=menu.readInt();
			int pz=menu.readInt();
			String style=menu.readString();
			String path=menu.readString();
			scriptedNpc(6, layer, path, style, "", inx, iny,pz,sn);
		}else if(command.equals("setBldgTarget")){
			boolean async=menu.readBoolean();
			int dir=menu.readInt();
			int oy=menu.readInt();
			int ox=menu.readInt();
			Effect b=(Effect) findById(menu.readInt(),areaObjects);
			if(b!=null){
				b.state=5;
				b.targetX=(short) ox;
				b.targetY=(short) oy;
				b.targetDir=b.lastDir=(byte) dir;
				// A synchronous move pauses the calling script and parks it in focusTarget until
				// the building arrives. Async clears any parked script.
				if(!async){
					menu.setRunning(false);
					focusTarget=menu;
				}else{
					focusTarget=null;
				}
			}
		}else if(command.equals("setBldgAction")){
			int dir=menu.readInt();
			int act=menu.readInt();
			int sb=menu.readInt();
			// Every object with this id is changed, not only the first.
			for(int sn=areaObjects.size()-1;sn>=0;sn--){
				Effect b=(Effect) areaObjects.elementAt(sn);
				if(b.id==sb){
					b.setAction(act);
					b.facing=(byte) dir;
				}
			}
		}else if(command.equals("setBldgCollision")){
			int sb=menu.readInt();
			Effect b=(Effect) findById(sb,areaObjects);
			if(b!=null){
				short[] cd= b.anim.getCollisionBox();
				b.collisionWidth=cd[2];
				b.collisionHeight=cd[3];
			}
		}else if(command.equals("removeBldg")){
			int sb=menu.readInt();
			// Walks backward, so if removeEffect takes the entry out of areaObjects, the indices
			// not yet visited stay valid.
			for(int sn=areaObjects.size()-1;sn>=0;sn--){
				Effect b=(Effect) areaObjects.elementAt(sn);
				if(b.id==sb){
					removeEffect(b);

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
			int id = menu.readInt();
			// The boss id is the third value read, after action state and boss state.
			Character boss = (Character) findById(menu.readInt(), enemies2);

			boss.bossState = (byte)id;
			boss.bossAction = (byte) actionState;
		}else if(command.equals("setBossAiLevel")){
			bossAiLevel=(byte)menu.readInt();
			// Changing the AI level drops the stored route so a new one is chosen.
			bossRoute=null;
		}else if(command.equals("setRunBoss")){
			aiRunning=menu.readBoolean();
		}else if(command.equals("addBossBox")){
			int layer=menu.readInt();
			int pz=menu.readInt();
			String style=menu.readString();
			String path=menu.readString();
			int maxNum=menu.readInt();
			Effect boss=new Effect(this,maxNum);
			boss.setPosition(pz,layer);
			boss.state=4;
			boss.anim=ResourceManager.loadAnimation(path, style);
			
			// The collision size is taken from elements 2 and 3 of the animation's collision box.
			short[] cd= boss.anim.getCollisionBox();
			boss.collisionWidth=cd[2];
			boss.collisionHeight=cd[3];
			boss.facing=1;
			addEffect(boss);
		}else{
			return false;
		}
		return true;
	}
	
	private boolean handleScriptOp(Menu menu,String command){
		if(command.equals("addScriptTile")){
			int sn=menu.readInt();
			int pz=menu.readInt();
			addTrigger(menu.readString(),pz,sn,"main");
		}else if(command.equals("addMoreScript")){
			int maxY=menu.readInt();
			int maxX=menu.readInt();
			int minY=menu.readInt();
			int minX=menu.readInt();
			String path=menu.readString();
			int w=maxX+1-minX;
			int h=maxY+1-minY;
			// only the border tiles of the rectangle get the script
			for(int sn=0;sn<h;sn++){
				for(int pz=0;pz<w;pz++){
					if(sn==0||sn==h-1||pz==0||pz==w-1)
						addTrigger(path,minX+pz,minY+sn,"main");
				}
			}
		}else if(command.equals("delectScriptTile")){
			String path=menu.readString();
			// An empty path removes the triggers registered under the calling script's own name.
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
			for(int sn=0;sn<h;sn++){
				for(int pz=0;pz<w;pz++){
					if(sn==0||sn==h-1||pz==0||pz==w-1)
						addTrigger(touchScriptPath,minX+pz,minY+sn,scriptTag);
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
			// The tile is converted to its bottom-centre pixel; addArrowXY takes pixels directly.
			addArrow(dir, (mapY+1)*16, mapX*16+8);
		}else if(command.equals("addArrowXY")){
			int dir = menu.readInt();
			int mapY = menu.readInt();
			int mapX = menu.readInt();
			addArrow(dir, mapY, mapX);
		}else if(command.equals("removeArrow")){
			int mapY = menu.readInt();
			int mapX = menu.readInt();
			// false means the given values are tiles and must be converted to match stored arrow
			// pixels. Only the first matching arrow is removed.
			if(!menu.readBoolean()){
				mapX=mapX*16+8;
				mapY=(mapY+1)*16;
			}
			for(int i=arrowList.size()-1;i>=0;--i){
				Entity arrow=(Entity)arrowList.elementAt(i);
				if(arrow.x==mapX&&arrow.y==mapY){
					arrowList.removeElementAt(i);
					break;
				}
			}
		}else if(command.equals("toMapCue")){
			addMessage(menu.readString());
		}else if(command.equals("showMapName")){
			setLocationName(menu.readString());
		}else if(command.equals("setMapView")){
			boolean async=menu.readBoolean();
			int y = menu.readInt();
			int x = menu.readInt();
			viewTileX=(short)x;
			viewTileY=(short)y;
			if(!async){
				// Centres the view on the tile and clamps it to the map. With a 240-wide screen,
				// tile 2 gives 40-120=-80, which is raised to 0.
				int vx=16*viewTileX+8-GameScreen.screenWidth/2;
				int vy=16*viewTileY+8-GameScreen.screenHeight/2;
				vx=Math.max(vx,0);
				vy=Math.max(vy,0);
				// The max is applied before the min, so on a map narrower than the screen the
				// result can still go negative.
				vx=Math.min(vx,camera.getColumns()*16-GameScreen.screenWidth);
				vy=Math.min(vy,camera.getRows()*16-GameScreen.screenHeight);
				camera.setViewPosition(vx, vy);
			}
			setCameraMode(1);
			setPendingAction(menu,async);
		}else if(command.equals("setViewToEnemy")){
			boolean async=menu.readBoolean();
			int id=menu.readInt();
			Entity enemy=findById(id,enemies2); 
			if(enemy==null){
				GameScreen.showText("setViewToNpc id 错误："+id);
			}else{
				setTargetAndAction(enemy,menu,async);
			}
		}else if(command.equals("setViewToNpc")){
			// keepPlayer=false also moves focus to the npc.
			boolean keepPlayer=menu.readBoolean();
			boolean async=menu.readBoolean();
			int id=menu.readInt();
			Entity npc=findById(id,npcs);
			if(npc==null){
				GameScreen.showText("setViewToNpc id 错误："+id);
			}else{
				setTargetAndAction(npc,menu,async);
				if(!keepPlayer){
					focusOn(npc); 
				}
			}
		}else if(command.equals("setViewToPlayer")){
			setTargetAndAction(player,menu,menu.readBoolean());
		}else if(command.equals("setCameraSpeed")){
			ROW_HEIGHT=(byte) menu.readInt();
		}else if(command.equals("loadMap")){
			String n = menu.readString();
			enterMap(n,menu); 
		}else if(command.equals("clearMemory")){
			DrawUtil.setCurrentPanel(menu);
			exitGame();
		}else if(command.equals("saveRMS")){
			int slot = menu.readInt();
			saveToSlot(slot);
		}else if(command.equals("loadRMS")){
			int slot = menu.readInt();
			DrawUtil.setCurrentPanel(menu);
			loadFromSlot(slot);
		}else if(command.equals("isHaveRMS")){
			int slot = menu.readInt();
			boolean is=false;
			// The record name appends the slot to "record10", so slot 2 checks "record102".
			is=(new Frame()).hasRecord("record10"+slot, 1);
			Object rs=null;
			menu.returnBoolean(is);
		}else if(command.equals("setBlackScreen")){
			blackScreenStart = (short)menu.readInt();
			blackScreenEnd = (short)menu.readInt();
			// The compare uses the raw script values before scaling. Only a real transition pauses
			// the script and keeps it as blackScreenInput.
			if(blackScreenEnd!=blackScreenStart){
				blackScreenInput = menu;
				menu.setRunning(false);
			}
			// End is given against a 320-pixel height: 50 on a 480-high screen becomes 75.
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
			String clor=menu.readString();
			// The color arrives as hex text, e.g. "FF0000" becomes 16711680. Non-hex text throws
			// NumberFormatException.
			int color=Integer.parseInt(clor,16);
			startFlash(count,color);
			
		}else if(command.equals("tremorScreen")){
			int timer=menu.readInt();
			setEffect(menu.readInt(),2,timer);
		}else if(command.equals("mapToning")){
			mapToneValue=(byte)menu.readInt();
		}else if(command.equals("setCamera")){
			// Bounds are given in tiles and stored as pixels in shorts, read in bottom, right,
			// top, left order.
			this.boundBottom=(short)(menu.readInt()*16);
			this.boundRight=(short)(menu.readInt()*16);
			this.boundTop=(short)(menu.readInt()*16);
			this.boundLeft=(short)(menu.readInt()*16);
		}else if(command.equals("setCanMove")){
			int sb=menu.readInt()*16;
			int sb1=menu.readInt()*16;
			int sb2=menu.readInt()*16;
			int sb3=menu.readInt()*16;
			setClipBounds(sb3,sb2,sb1,sb);
		}else if(command.equals("addGoods")){
			// Goods sit at the tile's bottom-centre and their target equals their position, so
			// they do not drift.
			int iny=(menu.readInt()+1)*16;
			int inx=menu.readInt()*16+8;
			int id=menu.readInt();
			int sn = menu.readInt();
			Card card = Card.create(sn,id);
			card.setPosition(inx,iny);
			card.targetX=(short)inx;
			card.targetY=(short)iny;
			addStaticObject(card);
		}else if(command.equals("setNowCamera")){
			// Limits movement to exactly what is on screen now.
			this.boundBottom=(short) (camera.getViewY()+GameScreen.screenHeight);
			this.boundRight=(short) (camera.getViewX()+GameScreen.screenWidth);
			this.boundTop=(short) (camera.getViewY());
			this.boundLeft=(short) (camera.getViewX());
		}else if(command.equals("setOldCamera")){
			// Restores the limits to the whole map.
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
			player.initState();
		}else if(command.equals("drawPlayerState")){

			canSave=menu.readBoolean();

		}else if(command.equals("setPlayerTo")){
			boolean async=menu.readBoolean();
			int dir = menu.readInt();
			int mapY = menu.readInt();
			int mapX = menu.readInt();
			placeHeroAtTile(mapX,mapY);
			// A negative direction keeps the current facing.
			if(dir>=0){
				player.direction=(byte)dir;
				player.refreshDirection(true);
			}
			// Synchronous placement also moves the camera focus to the player.
			if(!async)
				focusOn((Entity) player);
		}else if(command.equals("getPlayerMapX")){
			int sb=player.getMapX();
			menu.returnInt(sb);
		}else if(command.equals("getPlayerMapY")){
			int sb=player.getMapY();
			menu.returnInt(sb);
		}else if(command.equals("getPlayerX")){
			menu.returnInt(player.x);
		}else if(command.equals("getPlayerY")){
			menu.returnInt(player.y);
		}else if(command.equals("setPlayerAction")){
			int sb=menu.readInt();
			player.setAction(sb);
			player.setFrame(0);
		}else if(command.equals("setPlayerAlive")){
			player.alive = menu.readBoolean();
		}else if(command.equals("setPlayerRoute")){
			int actionDelay=menu.readInt();
			boolean autoResume=menu.readBoolean();
			String route=menu.readString();
			// The death flag is handed to redrawFlag and cleared before a scripted route starts.
			redrawFlag=anyDead;
			anyDead=false;
			player.startRoute(menu, route, actionDelay, autoResume,true);
		}else if(command.equals("setPlayerNoDirRoute")){
			boolean autoResume=menu.readBoolean();
			String route=menu.readString();
			redrawFlag=anyDead;
			anyDead=false;
			player.startRoute(menu, route, -1, autoResume,true);
			// A no-direction route leaves facing unchanged while moving.
			player.routeTurns = false;
		}else if(command.equals("setPlayerAthwartR")){
			int actionDelay=menu.readInt();
			boolean autoResume=menu.readBoolean();
			String wayPoints=menu.readString();
			redrawFlag=anyDead;
			anyDead=false;
			// The last argument is false here, unlike the normal route.
			player.startRoute(menu, wayPoints, actionDelay, autoResume,false);
		}else if(command.equals("setPlayerLook")){
			int typeCode=menu.readInt();
			int lookId=menu.readInt();
			updateSprite(0,lookId,typeCode);
		}else if(command.equals("closePlayerLook")){
			if(player!=null){
				player.setLook(null,0,-1);
			}
		}else if(command.equals("setPlayerSpeed")){
			int verticalSpeed=menu.readInt();
			int horizontal=menu.readInt();
			player.setSpeed(horizontal,verticalSpeed);
		}else if(command.equals("addPlayerSkill")){
			activeSkill=new SkillEffect(this, player);
			activeSkill.setAction(13);
			player.setFrame(3);
			// The player tracks the new skill effect by index for 20 timer steps.
			player.skillIndex=activeSkill.effectIndex;
			player.skillTimer=20;
		}else if(command.equals("getPlayerHp")){
			// Remembers which script asked and sets the health threshold that the trigger later
			// compares against. -1 is the initial value.
			pendingMenuName = menu.scriptName;
			activeTab++;
			
			healthTrigger=(short) menu.readInt();
		}else if(command.equals("setPlayerDir")){
			player.direction=(byte) menu.readInt();
			player.refreshDirection(true);
		}else if(command.equals("getPlayerDir")){
			menu.returnInt(player.direction);
		}else if(command.equals("setPlayerInv")){
			player.invincible=menu.readBoolean();
		}else if(command.equals("getPlayerLevel")){
			menu.returnInt(player.level);
		}else if(command.equals("setPlayerLevel")){
			player.setLevel(menu.readInt());
		}else if(command.equals("isPlayerTouch")){
			// Reports aiEnabled, not a direct contact test.
			menu.returnBoolean(aiEnabled);
		}else if(command.equals("addPlayerHp")){
			player.addHp(menu.readInt());
		}else if(command.equals("addPlayerMp")){
			player.addMp(menu.readInt());
		}else{
			return false;
		}
		return true;
	}

}
