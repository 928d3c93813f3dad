/*
 * Runs the game as a full-screen MIDP canvas. A thread loop in run creates any pending music
 * player, calls update for logic, asks for a repaint and sleeps out the rest of frameTime. Layers
 * sit in the static activeUnits stack, with index 0 on top. update ticks the active layers and
 * gives keys only to the top one. paint draws the layers bottom to top, then the dialog, confirm,
 * subtitle, fade and overlay passes. Script commands arrive through runScript and go to handlers
 * that usually pause the calling script and keep it in a static field. The matching onEvent id, a
 * dialog page turn or the end of a subtitle sets that script running again.
 */
package unnamed;

import basic.BeginMidlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameScreen
extends Canvas
implements Runnable,Actionable,Renderable{
    /**
     * Event ids compared in onEvent. overlayNextId and overlayCloseId are set on no layer here;
     * they are reached only when a logo command's script supplies the same number as
     * overlayEventId.
     */
    private final int overlayNextId=1001;
    private final int overlayCloseId=1002;
    /**
     * mapId, selectId and menuLayerId are given to their layers through setId. effectId is posted
     * by drawFade itself when a fade reaches its end.
     */
    private final int mapId=1201;
    private final int selectId=1301;
    private final int effectId=1501;
    private final int menuLayerId=1701;
	public static short frameTime = 80;//每帧时间（毫秒）
   
    /**
     * Both are static scratch values written on each pass of run. sleepTime is frameTime minus
     * frameElapsed minus 2, and never goes below 0.
     */
    private static long frameElapsed;//执行一次需要的时间
    private static long sleepTime;//执行一次并刷新后剩余的时间
   //fps(帧率) =1000毫秒/( 每次循环周期frameTime 毫秒)
	//fps=12.5
	public static final Font font = Font.getFont(0, 0, 8);//字体
    /**
     * fontHeight and charWidth come from the small plain system font, Font.getFont(0, 0, 8).
     * charWidth is the width of one full-width character, and addDialogLine and showConfirm use it
     * for every character when they estimate how tall wrapped text will be.
     */
    public static final byte fontHeight=(byte)font.getHeight();
    public static final byte charWidth=(byte)font.stringWidth("宽");
	private static Thread gameThread;//游戏线程
	public static short screenWidth;//屏幕宽
	public static short screenHeight;//屏幕高
	private static GameScreen instance;//当前实例
    /**
     * addUnit inserts at index 0, the top. paint draws from the last index down, so the top layer
     * is painted last. update gives keys only to the layer at index 0.
     */
    private static Vector activeUnits;//活动层列表
    private static DialogBox selectUI;//选择界面
    public static GameWorld mapView;//地图层
    public static MainScreen menuView;//菜单层
    private static MenuScene sceneManager;//场景管理
     /**
      * Script waiting on the select box. It is set by say, toSelect and toSelectSay, and the
      * selectId branch of onEvent resumes it and clears it.
      */
     public static Menu scriptDialog;
    /**
     * Script paused by toEffect. The effectId event resumes it, and paint clears the field and
     * restores enemy movement once the fade has ended.
     */
    private static  Menu effectScript;
    /**
     * Script paused by the logo commands. overlayNextId resumes it and keeps it; overlayCloseId
     * resumes it and drops it.
     */
    private static  Menu logoScript;
    /**
     * Script paused by toBuyMenu or toSellMenu unless noWait is set. onEvent resumes it only when
     * the menu closes with result 12.
     */
    public static  Menu menuScript;
    private static  TempLayer tempLayer;//临时层
	/**
	 * onEvent sets this from arg2 when the select box closes with any result other than 1, and
	 * getSelect pushes it back to the script.
	 */
	public static short selectedIndex;//选择模块选择的项目
	 public static int fadeX;//渐变位置
	
	public static boolean isRunning=true;

	public static int ticks=0;

    public static Vector tempLines=new Vector();//缓存行
    
    private static boolean subtitleShowing; //字幕标志
	private static boolean skipDisabled;
    private static Menu subtitleScript;

    private static Vector subtitleLines; // 字幕内容缓存
    /**
     * scrollY is the y of the first subtitle line and moves up 2 px with each paint. subtitleBaseY
     * and subtitleClipHeight bound the strip the lines are clipped to.
     */
    private short scrollY; //字幕当前滚动位置
    private short subtitleClipHeight; //字幕可视区域高度
    private short subtitleBaseY; //字幕可视区域顶部
    


    private static Player player; // 音频播放器
    public static String musicPath = ""; // 音频地址

	/**
	 * Set by playMusic and by setMusicVolume. run turns it into a real Player on its next frame,
	 * but only while musicVolume is non-zero, so with volume 0 the request keeps waiting.
	 */
	private  static boolean musicPending = false; // 等待创建播放器
    public static byte musicVolume ; // 音量



    private static VolumeControl volumeControl; // 音量
    /**
     * Stored as a byte. loadMusic passes -1, which Player.setLoopCount treats as looping without
     * end.
     */
    private static byte musicLoopCount; // 播放次数
   // 按键
    public static int keyCodes[];
    /**
     * keyReleased sets bit 0 and keyPressed clears it. Bit p, for p of 1 and up, is held while the
     * code at keyCodes[p] is down, where p is taken modulo 20.
     */
    public static int keyState;

    /**
     * Holds the value of GameWorld.enemyCanRun captured by saveEnemyCanRun. enemyCanRunSaved marks
     * that a capture has not yet been restored.
     */
    public static boolean savedEnemyCanRun;
    /**
     * Map object whose look showSpeech changed. A negative markedUnitId names enemy -markedUnitId,
     * otherwise it names an NPC. onEvent resets that look when the speech closes.
     */
    public static boolean hasMarkedUnit;
    public static short markedUnitId;
   
    public static Menu hintScript;
    
    /**
     * Pages are stored as pairs: the even index holds the text and the next odd index holds its
     * pixel height as a decimal string. dialogIndex counts pairs, not elements.
     */
    public static Vector dialogLines = new Vector();
    public static byte dialogIndex;
    public static boolean dialogShowing;
    private static short dialogWidth = 176; // 对话宽
	static short dialogY = 0; // 对话框y
    static short dialogX = 0;

    int textColor; //文字颜色
    static long timerStart; //开始时间
    /**
     * dialogTimeout is the milliseconds after which checkTimeout turns the page by itself, and 0
     * means never. dialogCountdown is the shortest wait in milliseconds before a key may turn the
     * page. While the game is paused, update uses dialogCountdown as a frame counter instead.
     */
    static int dialogTimeout; // 超时
    static int dialogCountdown; //按键翻页的最短间隔
    public static boolean confirmShowing;
    public static boolean enemyCanRunSaved = false;
    static String confirmText;
    public static byte confirmCallbackId; // 回调
    static short confirmHeight; //确认框文本高度
	/**
	 * Starts true while fadeIn and fadeFromLeft are false and fadeX is 0. The first drawFade call
	 * therefore reaches 0 at once and posts effectId. So this first fade ends on the first paint
	 * after the map reaches loadState 1, and until then update ticks no layers.
	 */
	public static boolean fading = true; // 是否正在渐变
	 public byte fadeSpeed;
	    public boolean fadeIn; // 渐变方向
	    boolean fadeFromLeft; // 是否从左到右渐变
	    boolean overlayActive; // 是否显示logo层
	    private static int overlayEventId ;
	    private static byte overlayType; // 显示类型 1 图片 2 动画 3 音乐开关
	    public static short overlayImageId;
	    /**
	     * Frames left for an image overlay. updateOverlay closes the overlay once this drops below
	     * 0, so a time of t lasts t + 1 updates.
	     */
	    private static short overlayTimer;
	    public static AnimatedSprite overlayAnim;
	    private int overlayBgColor;
    /**
     * Builds the scene once. It reads the config, registers this canvas, the temp layer, the map
     * and the menu with the scene manager, and wires up the select box. It then publishes the
     * instance and runs the main label of the start script last, so every layer and static that
     * the script's commands touch already exists.
     */
    public GameScreen() {
       textColor = 16777215;
       fadeSpeed = 8;
       setFullScreenMode(true);//全屏
      
       // The screen size is fixed at 240 by 320 and is not read from the canvas. dialogX, dialogY,
       // the fade width and the subtitle strips all derive from these two values.
       screenWidth=240;//屏幕宽高
       
        screenHeight=320;

       
        loadConfig();//初始化配置
        sceneManager = MenuScene.getInstance();
        
        sceneManager.register(this,"main");
        tempLayer = new TempLayer();
        sceneManager.register(tempLayer,"temp");
        mapView = new GameWorld(screenWidth,screenWidth);
        sceneManager.register(mapView ,"map");//地图层
       
        mapView.setId(mapId);
        mapView.setListener(this );//地图层
        
       // 菜单层
        menuView= new MainScreen(screenWidth, screenHeight, this);//菜单层
        menuView.setLayout(176, 208);
        
        menuView.setId(menuLayerId);
        menuView.setListener(this );
        sceneManager.register(menuView,"note");
       // 选择层
        selectUI = new DialogBox(screenWidth,screenHeight);
        
        selectUI.setId(selectId);
        selectUI.setListener(this);
       
        activeUnits = new Vector();//活动层列表
       instance=this;
        initLayout();
		GameWorld.loadSaveLabels();
		
		MainScreen.loadNotes();
        String path="/gamess/begin.s";
        String label="main";
        Menu begin = ResourceManager.loadScript(path) ;
begin.execute(label);//执行
	
    }

	/**
	 * Key "0" gives the table size, and a missing value or 0 means 20. Keys "0" to size-1 give the
	 * codes, so keyCodes[0] holds the size itself. keyPressed never matches index 0, because bit 0
	 * is the release flag.
	 */
	public void loadConfig() {
        ConfigReader config = ResourceManager.openConfig("/config.ini");//读配置
        int count = config.getInt("0", 20);
        int keyCount = count == 0 ? 20 : count;
        keyCodes = new int[keyCount];//按键码
        for(int p = keyCount - 1; p > -1; p--)
        	
        	  keyCodes[p] = config.getInt(""+p, 0);
        GameUtil.sayEnabled = config.getInt("isSay", 1) == 1;
        GameUtil.playerCanBeHurt = config.getInt("isDead", 1) == 1;
        GameUtil.manaCostEnabled = config.getInt("isMinus", 1) == 1;
        GameUtil.superMode = config.getInt("super", 0) == 1;
        GameUtil.testMode = config.getInt("test", 1) == 1;
      
        // debugMode stays true unless isRC is present with a value other than -1. In that case a
        // value of 1 turns it on and any other value turns it off.
        GameUtil.debugMode = true;
        if(config.getInt("isRC", -1) != -1) {
        	GameUtil.debugMode = config.getInt("isRC", 1) == 1;
        }
    }
    /**
     * Fills digitSprites entries 0 to 6 and entry 8 with fixed ids; entry 7 keeps its earlier
     * value. It then centres the dialog: with 240 by 320 and a width of 176, dialogX is 32 and
     * dialogY is 136.
     */
    private void initLayout() {
    	for(int i = 0; i < 3; i++) {
            GameUtil.digitSprites[i] = (short)(94+i);
        }
        for(int i = 3; i < 7; i++) {
            GameUtil.digitSprites[i] = (short)(14+(i-3));
        }
        GameUtil.digitSprites[8] = 97;
        
        dialogY = (short)(screenHeight / 2-24  ); 
        dialogX = (short)((screenWidth - dialogWidth) / 2);
    }
    /**
     * 场景逻辑操作
     */
    public static void updateScene(){
    	// update calls this on every unpaused frame, before any layer ticks.
    	sceneManager.update();
    	
    }
/**
 * 开始线程
 */
    public void startThread() {
    	// The static gameThread guard means repeat calls start only one loop.
    	if (gameThread == null) {
    		gameThread = new Thread(this);
    		gameThread.start();//开始运行线程
    	}
    }


//文本分行
    public static void logText(String text) {
        // Appends the lines of text, wrapped at the full screen width, to the shared tempLines
        // buffer; nothing here clears that buffer.
        GameUtil.wrapText(text, screenWidth, tempLines);
    }
//绘制
protected void paint(Graphics g) {
     // Runs on the UI thread when repaint in run asks for it. Apart from drawing, drawSubtitle
     // scrolls the text, drawDialog steps the next marker and drawFade moves the fade edge, each
     // once per paint.
     int i;

     g.setColor(0);// 屏幕填充黑色
     g.fillRect(0, 0, screenWidth, screenHeight);//填充背景

     
     g.setFont(font);// 字体

     
    // Runs from the last index down to 0, so index 0, the top of the stack, is painted last and
    // over the other layers.
    for (i = activeUnits.size() - 1; i >= 0; i--) {//绘制可见的层
        GameLayer layer = (GameLayer)activeUnits.elementAt(i);
        if (layer.visible) {
            layer.draw(g);
        }
    }
    drawDialog(g);
    drawConfirm(g);
    drawSubtitle(g);
    if (DialogBox.boxOpen) {
        selectUI.draw(g);
    }
    // flush sits between the two selectUI calls. So draw runs before whatever ResourceManager
    // holds is output, and drawIfVisible runs after it.
    ResourceManager.flush(g);
    if (DialogBox.boxOpen) {
 
        selectUI.drawIfVisible(g);
    }
    // Fading waits until the map reports loadState 1; paint checks fading again right after so the
    // effect script resumes in the same frame the fade ends.
    if ((fading) && (mapView.loadState == 1)) {
      drawFade(g);
      if ((!fading) && (effectScript != null)) {
        // onEvent only resumes effectScript. This branch is what clears the field and undoes the
        // enemy freeze that playEffect set.
        effectScript.setRunning(true);
        effectScript = null;
        restoreEnemyCanRun();
      }
    }
    if (overlayActive) {
   drawOverlay(g);
   }
  }


    /**
     * Each call moves the text up 2 px. It ends the subtitle when key bit 1 is consumed (unless
     * skipping is disabled) or when the last line has moved a line above the strip's top. Ending
     * resumes the waiting script and empties the lines.
     */
    private void drawSubtitle(Graphics g) {
        if (subtitleShowing) { //字幕
            int skip = 0;
            if (!skipDisabled) {
                if (consumeKey(2)) {
                    skip = 1; //按键
                }
            }
            scrollY -= 2; //每帧移动2个像素
            int lineCount = subtitleLines.size();
            // In the full-screen layout baseY is 20. If fontHeight were 12 and there were 10
            // lines, the block would be 130 px tall. It would end once scrollY drops below 20 + 12
            // - 130 = -98, which from a start of 300 happens on the 200th paint.
            if (scrollY + (fontHeight + 1) * lineCount < subtitleBaseY + fontHeight ) {
              skip = 1;//全部滚动完毕
            }
            
                if (skip != 0) {
                    if (subtitleScript != null) {
                        subtitleScript.setRunning(true);
                        subtitleScript = null;
                    }

                    subtitleShowing = false;
                    subtitleLines.removeAllElements();
                } else {
                    ResourceManager.drawRect((byte) 1,0, 0, screenWidth, screenHeight, true, 20, 0, 2000);
                    
                    lineCount = subtitleLines.size();
                    int fadeLimit = subtitleBaseY + (fontHeight + 1) * 3;

                    for (int line = lineCount - 1; line >= 0; --line) {
                        String text = (String) subtitleLines.elementAt(line);
                        int y = scrollY + (fontHeight + 1) * line;
                        int color;
                        if (y <= fadeLimit) {
                        	//靠近顶部的行逐渐变暗
                            int level = Math.min((fadeLimit - y) /3, 15);
                            color = 16777215 - 1118481 * level;
                        } else {
                            color = 16777215;
                        }

                        ResourceManager.drawClippedText(text, screenWidth / 2, y, 0, subtitleBaseY, screenWidth, subtitleClipHeight, 17, color, 2001);
                    }

                    if (!skipDisabled) {
                        ResourceManager.drawText("0键跳过", screenWidth - 2, screenHeight - 2, 40, 16777215, 2001);
                    }

                }
            }
        }

    /**
     * Draws only the current page. The panel height is the stored text height plus 10. When
     * dialogTimeout is 0 the page shows the animated next marker and wraps its text 5 px narrower
     * to leave room for it. A timed page has no marker.
     */
    private void drawDialog(Graphics g) {
        if (dialogShowing) {
            if (dialogLines.size() <= 0) {
                return ;
            }
          int extraHeight = Integer.parseInt((String) dialogLines.elementAt(dialogIndex*2+1));
           
          if(dialogTimeout==0){
        	//提示窗口
          drawPanel(dialogX,dialogY, dialogWidth, 10 + extraHeight);
          GameUtil.drawTextInRect((String) dialogLines.elementAt(dialogIndex*2), screenWidth>>1, dialogY + 5, dialogWidth-11, 17,textColor);

        // The marker is loaded on first use and moves on one frame per paint.
        if(DialogBox.nextSprite==null)   DialogBox.nextSprite=ResourceManager.loadSprite("/ui/next.sprite", "/ui/next.png");
            DialogBox.nextSprite.nextFrame();
            DialogBox.nextSprite.draw(dialogX + dialogWidth - 4, dialogY + extraHeight + 6,2000);
          }else{
              drawPanel(dialogX, dialogY, dialogWidth, 10 + extraHeight);
              GameUtil.drawTextInRect((String) dialogLines.elementAt(dialogIndex*2), screenWidth>>1, dialogY + 5, dialogWidth-6, 17, textColor);
          }
        }
    }
   //对话框 x y宽 高
   public static void drawPanel(int x, int y, int width, int height) {

        // Fills the inside one pixel in from each edge, then draws the white border box around it.
        ResourceManager.drawRect((byte) 1,x + 1, y + 1, width - 2, height - 2, true, 0, 2171169,2000);
        GameUtil.drawShadowBox(x, y, width, height, 16777215, -1);
    }
/**
 * 
 * @param mode  字幕全屏 ，还是半屏
 * @param text 文本
 */
    private void initSubtitle(int mode, String text) {
        // On a 320 px screen, full-screen mode clips to y 20 to 300, and the other mode clips from
        // 190 down for 110 px. Both put the first line at 300, and both wrap to 220 px so the
        // centred text keeps 10 px margins.
        if (mode == 0) {//全屏
            subtitleBaseY = 20;
            scrollY = (short) (screenHeight - 20);//移动
            subtitleClipHeight = (short) (screenHeight - 40);
        } else {
            subtitleBaseY = (short) (screenHeight / 2 + 30);
            scrollY = (short) (screenHeight  - 20);//移动
            subtitleClipHeight = (short) (screenHeight / 2 - 50);
        }

        subtitleLines = new Vector();
        GameUtil.wrapText(text, screenWidth - 20, subtitleLines);//文本分行
    }
//播放音频
    public static void playMusic(String mediaPath, int loopCount) {

        if (mediaPath == null || mediaPath.equals("")) {//没有音频地址
            return;
        }

        // Any existing player is stopped, deallocated and closed here. The new player is built by
        // run on its next frame, not here, and only if musicVolume is non-zero.
        if (player != null) {//释放原来的播放器
            try {
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }

                if (player.getState() == Player.PREFETCHED) {
                    player.deallocate();
                }
                player.close();
                player = null;
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
        musicPath = mediaPath;
        musicLoopCount = (byte) loopCount;
        musicPending = true;
    }/**
     *继续播放
     */

    public static void resumeMusic() {
    	// Restarts a player that stopMusic(false) left stopped, such as after a pause. Errors are
    	// ignored.
    	try {
			if(player!=null){ player.start();}
		} catch (Exception e) {
		
		}
      
    }
/**
 * 设置音量
 * @param level 0 停止
 */
    public static void setMusicVolume(int level) {
        // A level of 0 releases the player and zeroes musicVolume through stopMusic. Any other
        // level is applied at once when a volume control exists; otherwise it asks run to build a
        // player from musicPath.
        if (level == 0) {
            stopMusic(true);
        } else {
            musicVolume = (byte) level;
            if (volumeControl != null) {
                volumeControl.setLevel(level);
            } else {//开始播放
                musicPending = true;
            }
        }

    }
/**
 * 停止播放音频
 * @param release == true 释放播放器
 */
    public static void stopMusic(boolean release) {

        // With release true, the player goes through stop, deallocate and close, and the volume
        // control and level are forgotten, so a new player must be built later. With release
        // false, the player is only stopped and kept for resumeMusic. Either way, a pending
        // creation is cancelled.
        try {
            if (player != null) {
                if (release) {
                    if (player.getState() == Player.STARTED) {
                        player.stop();
                    }

                    if (player.getState() == Player.PREFETCHED) {
                        player.deallocate();
                    }

                    player.close();
                    player = null;
                    volumeControl = null;
                    musicVolume = 0;
                } else {
                    player.stop();
                }
            }
        } catch (Exception e) {
        }

        musicPending = false;
    }

/**
 * 线程
 */
    public void run() {

       // Each pass is one frame. With frameTime 80, a 30 ms pass sleeps 48 ms and a 79 ms pass
       // sleeps 0 after clamping -1. A pass of 80 ms or more does not sleep at all.
       while(true) {
            long start = System.currentTimeMillis();//开始时间
            try {
            	//播放音频
                if (musicPending && musicVolume != 0) {
                   // The stream is a classpath resource at musicPath, played as MIDI. The player
                   // starts before its volume control is set to musicVolume.
                   player = Manager.createPlayer(this.getClass().getResourceAsStream(musicPath), "audio/midi");//java 音频播放器创建
                    player.setLoopCount(musicLoopCount);

                    player.start();//开始播放
                    volumeControl = (VolumeControl) player.getControl("VolumeControl");
                    volumeControl.setLevel(musicVolume);
                   
                    musicPending = false;
                }
            } catch (MediaException e) {
                // A MediaException or IOException also clears the request, so a failing path is
                // not retried every frame.
                musicPending = false;
			} catch (IOException e) {
                musicPending = false;
			}
          
             // repaint only requests a paint. paint runs on the UI thread, so its state changes
             // are not ordered against this thread's update.
             update();//更新
            repaint();//渲染
            
            
            frameElapsed = System.currentTimeMillis() - start;//执行的时间
         
            if (frameElapsed < frameTime) {
           
                try {
                    sleepTime = frameTime - frameElapsed-2;//预留2毫秒
                 
                   if(sleepTime<0) sleepTime=0;
                    Thread.sleep(sleepTime);//等待刷新
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else if (frameElapsed > frameTime) {
            }
            // Quit is checked after each frame; music is released before finish so the player is
            // not left open, and the thread ends with the MIDlet.
            if (BeginMidlet.taskPending) {
                if (BeginMidlet.quitRequested) {
                    yieldThread();
                }
               // runTask always runs when a task is pending. A quit seen before it only yields
               // first, and the quit is acted on after the task.
               BeginMidlet.getInstance().runTask();
    				if (BeginMidlet.quitRequested) {
    					stopMusic(true);
    					BeginMidlet.getInstance().finish();
    					return;
    				}
    			} else{
                if (BeginMidlet.quitRequested) {
                	stopMusic(true);
   					yieldThread();
    					BeginMidlet.getInstance().finish();
    					return;
                }
            }
        }
    }





/**
 * 是否按键
 * @param key
 * @return
 */
    public static boolean isKeyDown(int key) {
        // Tests without clearing. consumeKey is the form that clears the bits.
        return (keyState & key) != 0;
    }
/**
 * 取消按键
 * @param key
 * @return 是否按键
 */
    public static boolean consumeKey(int key) {
        // Clears the bits whether or not they were set, so a held key is reported once; the bits
        // return only with a new keyPressed.
        boolean pressed = (keyState & key) != 0;
        keyState &= ~key;
        return pressed;
    }
/**
 * 任意按键
 * @return
 */
    public static boolean anyKeyDown() {
        // True when any bit other than bit 0 is set. A keyState of 0 or 1 counts as no key, while
        // 2 or 3 (bit 1 set) counts as a key.
        return !(keyState == 1 || keyState == 0);
    }
/**
 * 只有第一位被设置
 * @return
 */
    public static boolean allKeysReleased() {
        // True only when bit 0 alone is set. This is the state keyReleased leaves after the last
        // held key goes, and the value that gameKey and setMenuKey restore.
        return keyState == 1;
    }
/**
 * 按下按键
 */
    public void keyPressed(int code) {
        // The search runs from the highest index down, stops at the first match and skips index 0.
        // Index p maps to bit p % 20, so index 20 would land on bit 0 and index 21 on bit 1.
        keyState &= -2;

        for(int p = keyCodes.length - 1; p > 0; --p) {
            if(keyCodes[p] == code) {
                keyState |= 1 << p % 20;
                break;
            }
        }

    }
/**
 * 释放按键
 */
    public void keyReleased(int code) {
        // Sets bit 0 even for a code that is not in the table, then clears the bit of the highest
        // matching index.
        keyState |= 1;

        for(int p = keyCodes.length - 1; p > 0; --p) {
            if(keyCodes[p] == code) {
                keyState &= ~(1 << p % 20);
                break;
            }
        }

    }
/**
 *  更新逻辑
 */
    public void update() {
        // While paused, only the pause page is served. dialogCountdown falls once per frame; once
        // it is negative, any key unpauses, restarts the music and turns the page, and keyState is
        // wiped so that key reaches no layer. Otherwise the scene, layers, dialog timer, select
        // box and overlay advance in that order.
        ticks++;//帧数
        if (BeginMidlet.paused) {
            --dialogCountdown;
            if (dialogCountdown < 0 ) {
                if (this.anyKeyDown()) {
                    BeginMidlet.paused = false;
                    this.resumeMusic();
                    GameScreen.nextDialog();
                keyState=0;
                }
            }
        } else {
            updateScene();
            // Layers are neither ticked nor given keys during a fade.
            if (!fading) {//不在渐变中
                // Goes from the bottom layer up and ticks each active one. Only index 0 gets
                // handleKeys, and not while the select box is open, since the box reads input in
                // confirm and update below.
                for(int p =activeUnits.size()-1 ; p >=0; --p) {
                    GameLayer layer = (GameLayer)activeUnits.elementAt(p);
                    if (layer.active) {
                        layer.tick();
                    }

                    if (p== 0&&  layer.acceptsKeys && !DialogBox.boxOpen) {
                        layer.handleKeys();
                    }
                }
            }
          fadeX++;
            if (dialogShowing ) {
                checkTimeout();
            }

           if (DialogBox.boxOpen) {
                selectUI.confirm();
               selectUI.update();
            }

            if (overlayActive) {
                updateOverlay();
            }
        }
    }
/*
超时自动翻页，或者按键翻页
 * */
public static void checkTimeout() {
        // There are two separate ways to turn the page: by itself after dialogTimeout ms (skipped
        // when that is 0), or by a key in the 131136 mask once dialogCountdown ms have passed.
        // Both reset timerStart. With toCue's values of 2000 and 500, a page turns by itself after
        // 2 s or on a key after 0.5 s.
        if (dialogTimeout != 0) {
            if (System.currentTimeMillis() - timerStart >= dialogTimeout) {
                timerStart = System.currentTimeMillis();
                nextDialog();
            }
        }

        if (System.currentTimeMillis() - timerStart >= dialogCountdown) {
            if (consumeKey(131136)) {
                timerStart = System.currentTimeMillis();
                nextDialog();
            }
        }

    }
/**
 * 删除渲染单元
 * @param unit
 */
    public static void removeUnit(GameLayer unit) {
        activeUnits.removeElement(unit);
    }
/**
 * 增加渲染单元到栈顶
 * @param unit
 */
    public static void addUnit(GameLayer unit) {
    	// Moving a layer that is already present keeps the stack free of duplicates. The layer
    	// always ends at index 0, on top and receiving keys.
    	if(activeUnits.contains(unit)){
    		activeUnits.removeElement(unit);
    			
    	}
    	    activeUnits.insertElementAt(unit, 0);
    }
    /**
     * 单元是否活动
     * @param unit
     * @return
     */
    public static boolean containsUnit(GameLayer unit){
    	 return activeUnits.contains(unit);
    }
//线程让出操作
    public void yieldThread() {
        Thread.yield();
    }
/**
 * The fade runs only while the map reports loadState 1. Enemies stay frozen until paint sees the
 * fade end and calls restoreEnemyCanRun.
 */
public void playEffect(int type) {
       
        setFadeMode(type);
        saveEnemyCanRun();
    }
/**
 * 显示菜单层
 */
public static void showMenuLayer(){
		 // Resets the menu's data, freezes enemies, stops the map from ticking and pushes the menu
		 // on top. The map stays in the stack underneath.
		 menuView.initScene();//初始化数据
	        saveEnemyCanRun();
	        mapView.active = false;
	        addUnit(menuView);
}
/**
 * 显示选择菜单
 * @param text
 * @param type
 * @param index
 */
    public static void showBuyMenu(String text,int type, int index) {
    	menuView.openShop(text, type, index);//初始化选择菜单
    	showMenuLayer();
    }
    /**
     * 显示出售菜单
     */
    public static void showSellMenu(){
    	menuView.openSellShop();
    	showMenuLayer();
    }
    /**
     * Replaces the stack with a new empty Vector, which drops every layer, the map included.
     */
    public static void clearUnits(){
    	activeUnits=new Vector();
    }
    /**
     * 
     * @param text 文本
     * @param unitId 索引
     * @param animIndex
     * @param topAlign
     * @param state 状态
     */
    public void showSpeech(String text, int unitId, int animIndex, boolean topAlign, int state) {
        // A unitId of -1 means no map object. Any other value marks an object and changes its
        // look, and a negative value selects enemy -unitId, so -3 is enemy 3. The box opens with
        // type 1, hero movement stops and enemies freeze until onEvent restores them.
        if (unitId != -1) {//地图索引
            hasMarkedUnit = true;
            markedUnitId = (short) unitId;
            if (markedUnitId >= 0) {
            	//正负表示不同类型
            	mapView.setNpcLook(markedUnitId, animIndex, -1);
            } else{
            	mapView.setEnemyLook(-markedUnitId, animIndex, -1);
            }
        } else {
            hasMarkedUnit = false;
        }

        selectUI.open(1, text, topAlign, state);
        GameWorld.stopHeroMovement();//停止移动 
        saveEnemyCanRun();
    }
/**
 * 显示地图层
 */
public static void showMap(){
	 // Makes the map active and topmost, and resets frameTime to 80 ms.
	 GameWorld.mapShown = true;
     mapView.active = true;//活动标志
   
     addUnit(mapView);
     frameTime=80;
}
public  static void showMenu(){
	   // Unlike showMenuLayer, this empties the stack first. The main menu becomes the only layer
	   // and the map is not kept below it.
	   menuView.openMainMenu();
	   clearUnits();
	   addUnit(menuView);
}
    /**
     * 事件回调：type 事件编号，arg1、arg2 参数
     */
	public void onEvent(int type, int arg1, int arg2) {
		// overlayNextId resumes the logo script but keeps it for later pages. overlayCloseId
		// resumes it, forgets it and hides the overlay.
		if (type == overlayNextId) {
			if (logoScript != null) {
				logoScript.setRunning(true);
			}
		} else if (type == overlayCloseId){
			if (logoScript != null) {
				logoScript.setRunning(true);
				logoScript = null;
			}
			hideOverlay();
		} else if (type == selectId) {//选择菜单
			if (scriptDialog != null) {
				scriptDialog.setRunning(true);//继续脚本
				scriptDialog = null;
			}
		// Result 1 closes a text-only box and resets the map object marked in showSpeech; any
		// other result stores the chosen option for getSelect.
		if (arg1 == 1) {
				if (hasMarkedUnit) {
					if (markedUnitId >= 0) {
						mapView.setNpcLook(markedUnitId, -1, 0);
					} else {
						mapView.setEnemyLook(-markedUnitId, -1, 0);
					}
					hasMarkedUnit = false;
				}
			} else {
				selectedIndex = (short) arg2;
			}
			restoreEnemyCanRun();
		} else if (type == effectId) {//特效
			// Resumes the effect script and ends the fade. paint, not this branch, clears the
			// field.
			if (effectScript != null) {
				effectScript.setRunning(true);
			}
			fading = false;//
		} else if (type == menuLayerId) {//菜单层
		
			 // The menu is always removed and reset first, and the result then decides what
			 // follows. 1 goes back to the main menu with an emptied stack. 12 brings back the map
			 // and resumes a waiting shop script. 30 neither re-adds nor reactivates the map. Any
			 // other result brings back the map.
			 removeUnit(menuView);
			menuView.reset();
			if (arg1 == 1) {//恢复主菜单
				showMenu();
				}else if (arg1 == 12) {
				addUnit(mapView);
				
				mapView.active=true;
				if (menuScript != null) {
					menuScript.setRunning(true);
					menuScript = null;
				}
			}
		    else if(arg1!=30){
            addUnit(mapView);
            mapView.active=true;
			}
			restoreEnemyCanRun();
		}
    }
    public void initGame() {
       mapView.createPlayer();
        // A new game starts with unlearned skills, free shortcut keys and the bag size the note
        // record holds, as a loaded game reads its own.
        MainScreen.skillTable = null;
        MainScreen.initSkillTable();
        for (int i = 0; i < GameWorld.shortcutKinds.length; i++) {
            GameWorld.clearSlot(i);
        }
        Card.slotExtra = 0;
       MainScreen.loadNotes();//加载
        Card.resetBags();
        GameWorld.resetLabels();
           // All four of these GameWorld flags start true for a new game.
           GameWorld.hasKey =true;
            GameWorld.hasMap =true;
           GameWorld.hasBoat =true;
            GameWorld.hasRing =true;
    }
    public void runScript(Menu  script, String cmd) {
        // Tries the handlers in order: exact script commands, then any command containing "Logo",
        // then any containing "Menu", then prop commands and finally item commands. The substring
        // tests are case sensitive, so getMoneyMultiple still reaches the item handler. A "Menu"
        // command that the menu handler does not know is not passed on further.
        if (!this.handleScriptCommand(script, cmd)) {
          if (cmd.indexOf("Logo") != -1) {
                this.handleLogoCommand(script, cmd);
                return;
            }

            if (cmd.indexOf("Menu") != -1) {
                this.handleMenuCommand(script, cmd);
                return;
            }

            if (!this.handlePropCommand(script, cmd)) {
                this.handleItemCommand(script, cmd);
            }
        }
         
    }

    /**
     * Returns true when it handled cmd. Commands that wait on the player keep the script in a
     * static field and call setRunning(false). Each command reads its arguments in a fixed order,
     * so the script must supply them in that order.
     */
    private boolean handleScriptCommand(Menu script, String cmd) {
        if (cmd.equals("say")) {
            // With speech turned off in the config, say counts as handled and the script is not
            // paused.
            if (!GameUtil.sayEnabled) {
                return true;
            }

            scriptDialog = script;
           scriptDialog.setRunning(false);
            int state = script.readInt();//状态
            int animIndex = script.readInt();
            int unitId = script.readInt();//地图索引
            String text = script.readString();//文本
           this.showSpeech(text, unitId, animIndex, false, state);
        } else if (cmd.equals("return")) {
            if (mapView != null) {
                mapView.clearScene();
            }
        } else if (cmd.equals("showMap")) {
            showMap();
        } else if (cmd.equals("toSelect")) {
            scriptDialog = script;
           scriptDialog.setRunning(false);
            String options = script.readString();//选择
           // Type 2 opens the options alone, and toSelectSay opens them with type 3 after showing
           // its speech. Both resume through the selectId event, and getSelect then reads the
           // choice.
           selectUI.openOptions(options, 2);
        } else if (cmd.equals("toSelectSay")) {
            scriptDialog = script;
            scriptDialog.setRunning(false);
            String options = script.readString();
            this.showSpeech(script.readString(), -1, 0, false, 0);
           selectUI.openOptions(options, 3);
        } else if (cmd.equals("getSelect")) {
            script.pushInt(selectedIndex);
        } else if (cmd.equals("toEffect")) {
            effectScript = script;
           effectScript.setRunning(false);
            this.playEffect(script.readInt());
        } else if (cmd.equals("clearScript")) {
           GameUtil.setCurrentPanel(script);
        } else if (cmd.equals("initGame")) {
            this.initGame();
        } else  if (cmd.equals("loadMusic")) {
            GameScreen.playMusic(script.readString(), -1);
        } else if (cmd.equals("gameExit")) {
           BeginMidlet.getInstance().exitApp();
        } else if (cmd.equals("toHint")) {//显示文字	
            // With noWait false, the script stays paused until nextDialog turns the page. Note
            // that countdown is read before timeout.
            boolean noWait = script.readBoolean();
            int countdown = script.readInt();
            int timeout = script.readInt();
            showDialog(script.readString(), timeout, countdown);
            if (!noWait) {
                script.setRunning(false);
                hintScript = script;
            }
        } else if (cmd.equals("toCue")) {
            // Pauses this script and releases any earlier waiting hint script, so only the newest
            // cue waits for the page to turn.
            this.showDialog(script.readString(), 2000, 500);
            script.setRunning(false);
            if (hintScript != null) {
               hintScript.setRunning(true);
            }
           hintScript = script;
        } else if (cmd.equals("subtitles")) {
           // Subtitles from this command always use the full-screen layout. skipDisabled true
           // hides the skip hint and ignores the skip key.
           this.initSubtitle(0, script.readString());
           subtitleShowing = true;
            skipDisabled = script.readBoolean();
           subtitleScript = script;
            subtitleScript.setRunning(false);
        } else if (cmd.equals("gameKey")) {//模拟按键
            // keyState is reset to bit 0 alone, keyPressed sets the bit for keyCodes[keyIndex],
            // the map reads input, and keyState is reset again so the simulated press does not
            // reach real input. If two indices share a code, the higher index gets the bit.
            int keyIndex = script.readInt();

            keyState = 1;
            this.keyPressed(keyCodes[keyIndex]);
           mapView.handleInput();
            keyState = 1;
        } else if (cmd.equals("randomNum")) {
            int bound = script.readInt();
            // The first value read becomes randomBetween's second argument, and the next value
            // read becomes its first.
            script.pushInt(GameUtil.randomBetween(script.readInt(), bound));
        } else if (cmd.equals("isbbx")) {
            // These queries always answer with the fixed values below.
            script.pushBoolean(true);
        } else if (cmd.equals("isS_MID")) {
            script.pushBoolean(false);
        } else if (cmd.equals("isM_MID")) {
            script.pushBoolean(true);
        } else if (cmd.equals("isQQ")) {
            script.pushBoolean(false);
        } else if (cmd.equals("isURL")) {
            script.pushBoolean(true);
        } else if (cmd.equals("getModel")) {
            script.pushInt(0);
        } else {
            if (!cmd.equals("print")) {
                return false;
            }
            System.out.println("标签---   " + script.readString());
        }
        return true;
    }

    /**
     * Setters store the value in Card and call MainScreen.saveNotes at once. The multipliers are
     * cast to byte, so 200 becomes -56. Getters push the stored value.
     */
    private boolean handleItemCommand(Menu script, String cmd) {
        if (cmd.equals("setMoneyMultiple")) {
            Card.kindB = (byte)script.readInt();
            MainScreen.saveNotes();
            
        } else if (cmd.equals("setExpMultiple")) {
            Card.kindA = (byte)script.readInt();
           MainScreen.saveNotes();
        } else if (cmd.equals("getMoneyMultiple")) {
            script.pushInt(Card.kindB);
        } else if (cmd.equals("getExpMultiple")) {
            script.pushInt(Card.kindA);
        } else if (cmd.equals("setDropMultiple")) {
            Card.kindC= (byte)script.readInt();
            MainScreen.saveNotes();
        } else if (cmd.equals("getDropMultiple")) {
            script.pushInt(Card.kindC);
        } else if (cmd.equals("getMoneyMax")) {
            script.pushInt(Card.moneyMax);
        } else if (cmd.equals("getEquipMax")) {
            script.pushBoolean(Card.inBattle);
        } else if (cmd.equals("setEquipMax")) {
            Card.inBattle= script.readBoolean();
            MainScreen.saveNotes();
        } else if (cmd.equals("getRevert")) {
            script.pushBoolean(Card.inShop);
        } else if (cmd.equals("setRevert")) {
            Card.inShop= script.readBoolean();
            MainScreen.saveNotes();
        } else {
            if (!cmd.equals("getNum")) {
                return false;
            }
            // getNum reads no argument and always answers 99999.
            script.pushInt(99999);
        }
        return true;
    }
    //菜单脚本
    private boolean handleMenuCommand(Menu script, String cmd){
    	 if (cmd.equals("toMenu")) {
             showMenu();
         }//当打开道具
    	 else   if (cmd.equals("toPropMenu")) {
            // Each tab command opens the menu layer over the map, then switches to a page by
            // index.
            showMenuLayer();
            menuView.selectTab(3);//显示道具
         }
    	 else  if (cmd.equals("toEquipMenu")) {
            showMenuLayer();
            menuView.selectTab(2);//装备
         }//技能菜单
    	 else   if (cmd.equals("toSkillMenu")) {
            showMenuLayer();
            menuView.selectTab(4);//选择技能
    	 }else  if (cmd.equals("toBuyMenu")) {
            // Arguments are read as noWait, index, type, then the text. Without noWait, the script
            // pauses until the menu closes with result 12.
            boolean noWait = script.readBoolean();
            int index = script.readInt();
            int type = script.readInt();
            showBuyMenu(script.readString(), type, index);
            if (noWait) {
                menuScript = null;
            } else {
                menuScript = script;
                menuScript.setRunning(false);
            }
         }else  if (cmd.equals("toSellMenu")) {
             boolean noWait = script.readBoolean();
            showSellMenu();
            if (noWait) {
               menuScript = null;
            } else {
                menuScript = script;
               menuScript.setRunning(false);
           }
        } else if(cmd.equals("toNoteMenu")){
      	  // Opens the note page only when the menu is not already in the stack.
      	  openNoteMenu(false);
        } else if (cmd.equals("removeMenu")) {
            // Removes the menu without bringing back the map or restoring enemy movement.
            removeUnit(menuView);
           menuView.reset();
        } else if (cmd.equals("setMenuKey")) {
            // The same simulated press as gameKey, aimed at the menu: menu keys are enabled and
            // its repeat counter is cleared before it reads input.
            int keyIndex = script.readInt();
            keyState = 1;
            MainScreen.keysEnabled = true;
            keyPressed(keyCodes[keyIndex]);
           menuView.keyRepeat = 0;
           menuView.handleInput();
            keyState = 1;
        } else {
            if (!cmd.equals("isMenuBack")) {
                return false;
            }
            MainScreen.keysEnabled = script.readBoolean();
        }
        return true;
    	
    }
//道具脚本
    private boolean handlePropCommand(Menu script, String cmd) {
        // addProp creates one card for each unit asked for. Cards the bag refuses go to
        // MainScreen.placeItem, and only the cards the bag took are counted in the pushed value,
        // so asking for 5 when 3 fit pushes 3.
        if (cmd.equals("addProp")) {   
         int count = script.readInt();//数量
         int type = script.readInt();//类型
         int id = script.readInt();// id

            int added = 0;
            for(int j=0;j<count;j++){
                // Each item is a card of its own; a stackable one still joins its stack.
                Card card = Card.create(type, id);
                if (Card.addToBag(card, 1)) {
                    ++ added;
                } else {
                    MainScreen.placeItem(card);
                }
            }

           script.pushInt(added);
        } else if (cmd.equals("removeProp")) {
            int count = script.readInt();//数量
            int type = script.readInt();
            // Arguments are read as count, type, then id, in the same order as addProp.
            Card.consumeFromBag(type, script.readInt(), count);
        } else if (cmd.equals("wearEquip")) {
            int level = script.readInt();
            int type = script.readInt();//类型
            int slot = script.readInt();//装备位置
            // The kind comes from the slot. Slots 0 and 1 both use kind 0, and a slot s of 2 or
            // more uses kind s - 1, so slot 3 uses kind 2. The item goes into the bag before it is
            // equipped.
            Card equip = Card.createLeveled(slot < 2 ? 0 : slot - 1, type, level);
            Card.addToBag(equip, 1);
            Card.equipTo(GameWorld.player, slot, equip);
        } else if (cmd.equals("doffEquip")) {//位置
            int slot = script.readInt();
            // Passing null empties the slot.
            Card.equipTo(GameWorld.player, slot, null);
        } else if (cmd.equals("addEquipLevel")) {//位置
            int slot = script.readInt();
            // An empty slot is skipped without an error.
            if (Card.equippedSlots[slot] !=null) {
                Card.equippedSlots[slot].levelUp();//级别
            }
        } else if (cmd.equals("addEquip")) {
            int level = script.readInt();
            int type = script.readInt();
            int kind = script.readInt();
            Card equip = Card.createLeveled(kind, type, level);
            if (!Card.addToBag(equip, 1)) {
                MainScreen.placeItem(equip);
            }
        } else if (cmd.equals("addMoney")) {
           Card.addGold(script.readInt());
        } else if (cmd.equals("minusMoney")) {
           Card.addGold(-script.readInt());
        } else if (cmd.equals("getMoney")) {
            script.pushInt(Card.gold);
        } else if (cmd.equals("isPropFull")) {
            script.pushBoolean(Card.isBagFull());
        } else if (cmd.equals("getPropSurplus")) {
            // Pushes true when the given bag row still has room.
            script.pushBoolean(!Card.isBagRowFull(script.readInt()));
        } else if (cmd.equals("getPropNum")) {
            int type = script.readInt();
            script.pushInt(Card.countInBag(type, script.readInt()));
        } else if (cmd.equals("isHaveProp")) {
            // Reads id before type, while getPropNum reads type before id. The bag of that type is
            // searched first, then the equipment slots of the matching kind.
            int id = script.readInt();
            int type = script.readInt();//类型

            for(int index = 0; index < Card.bags[type].length; ++index) {//道具
                if (Card.bags[type][index] != null && Card.bags[type][index].layer == id) {
                   script.pushBoolean(true);
                  return true;
                }
            }
            
            // end is computed before type is raised. So kind 0 checks slots 0 and 1, and a kind k
            // above 0 checks only slot k + 1, which is the reverse of wearEquip's rule; kind 2
            // checks slot 3. end is also capped at the slot array length.
            int end = type + 2;
            if (type > 0) {
                ++type;
            }
            
            end = Math.min(end, Card.equippedSlots.length);

            for(int index = type; index < end; ++index) {
                if (Card.equippedSlots[index] != null && Card.equippedSlots[index].layer == id) {
                   script.pushBoolean(true);
                    return true;
                }
            }

            script.pushBoolean(false);
       } else if (cmd.equals("getEquipLevel")) {
            int id = script.readInt();
            int type = script.readInt();

            for(int index = 0; index < Card.bags[type].length; ++index) {
                if (Card.bags[type][index] != null && Card.bags[type][index].layer == id) {
                   script.pushInt(Card.bags[type][index].level);
                  return true;
                }
            }

            // Uses the same slot range as isHaveProp and pushes the level of the first match, or 0
            // when nothing holds the id.
            int end = type + 2;
            if (type > 0) {
                ++type;
            }

            end = Math.min(end, Card.equippedSlots.length);

            for(int index= type; index < end; ++index) {
                if (Card.equippedSlots[index] != null && Card.equippedSlots[index].layer == id) {
                    script.pushInt(Card.equippedSlots[index].level);
                    return true;
                }
            }

            script.pushInt(0);
        } else if(cmd.equals("getWearEquip")){
            int slot = script.readInt();
            if (Card.equippedSlots[slot]!= null) {
                script.pushInt(Card.equippedSlots[slot].layer);
                return true;
            }

            script.pushInt(0);
        } else if (cmd.equals("getPropRow")) {
            // Bag rows are 6 slots wide, so 14 extra slots report 2 rows.
            script.pushInt(Card.slotExtra/ 6);
        } else if (cmd.equals("enlargeProp")) {
           Card.expandBag(script.readInt());
           MainScreen.saveNotes();
        } else if (cmd.equals("getInitPropRow")) {
            script.pushInt(Card.slotsInitial/ 6);
        } else {
            if (!cmd.equals("addInitPropRow")) {
                return false;
            }

            int rows = script.readInt();
            // Adds 6 base slots per row, expands the bag by the same number of rows, then saves.
            Card.slotsInitial+= rows * 6;
            Card.expandBag(rows);
            MainScreen.saveNotes();
        }

        return true;
    }

    private boolean handleLogoCommand(Menu script, String cmd) {
        if (cmd.equals("addSpriteLogo")) {
            // Each add command stores the event id the overlay will post when it finishes, shows
            // the overlay and pauses the script in logoScript. addSpriteLogo reads the image path
            // before the sprite file path.
            overlayEventId = script.readInt();
            String imagePath = script.readString();
            AnimatedSprite sprite = ResourceManager.loadSprite(script.readString(), imagePath);
            showOverlayAnim(sprite);
           script.setRunning(false);
            logoScript= script;
        } else if (cmd.equals("addImageLogo")) {
            overlayEventId = script.readInt();
            int time = script.readInt();
            showOverlayImage(ResourceManager.loadImage(script.readString()), time);
           script.setRunning(false);
            logoScript= script;
        } else if(cmd.equals("addMusicLogo")){
            overlayEventId = script.readInt();
            showOverlayMusic();
            script.setRunning(false);
            logoScript= script;
        } else  {
            if (!cmd.equals("setLogoBgColor")) {
                return false;
            }

            // The components are read as blue, green, then red, and packed as red << 16 | green <<
            // 8 | blue, so red 255, green 0 and blue 0 give 0xFF0000.
            int blue = script.readInt();
            int green = script.readInt();
            setOverlayBg(script.readInt(), green, blue);
        }

        return true;
    }
/**
 * 打开菜单 是否是选择主菜单
 * @param isMainMenu
 */
public static void openNoteMenu(boolean isMainMenu){
        if (!activeUnits.contains(menuView)) {
        	menuView.initScene();
        	menuView.openNotes(isMainMenu);
            addUnit(menuView);
            saveEnemyCanRun();
        }
}
    /**
     * 显示文本
     * @param text 文本
     * @param timeout  超时
     * @param countdown  计时器
     */
public static void showDialog(String text, int timeout, int countdown) {
        // A text equal to the last queued page is dropped, so repeated calls do not stack copies.
        // Otherwise the page is appended, and the timer, timeout and key delay are reset for the
        // whole queue, not just the new page.
        if (dialogLines.size() > 1) {
            String lastText = (String)dialogLines.elementAt(dialogLines.size() - 2);
            if (lastText.equals(text)) {
                return;
            }
        }

        dialogShowing = true;
        addDialogLine(text);
        timerStart = System.currentTimeMillis();
    dialogTimeout = timeout;
    dialogCountdown = countdown;
  }
 /**
  *  下一步文本
  */
    public static void nextDialog() {
        // dialogLines.size() / 2 is the page count, and after the last page the queue is emptied
        // and the index reset. Any waiting hint script resumes on every page turn, not only the
        // last.
        dialogIndex++;
        if (dialogIndex >= dialogLines.size() / 2 ) {
        	dialogShowing = false;
            dialogIndex = 0;
           dialogLines.removeAllElements();
        }
        if(hintScript!=null){
         hintScript.setRunning(true);
          hintScript=null;
        }
       
        
    }
    //增加行文字
public static void addDialogLine(String text) {
       dialogY=(short)(screenHeight / 2-24  ); 
       dialogX = (short)((screenWidth - dialogWidth) / 2);
    
       dialogLines.addElement(text);//缓存文本
        // Every character counts as charWidth, and the text is split into rows of dialogWidth - 6
        // = 170 px, rounding up; each row is fontHeight + 1 tall. With a charWidth of 12, 20
        // characters take 240 px, which is 2 rows. The result is stored as a string for drawDialog
        // to parse.
        int charCount = charWidth * text.length();//文本长度
        dialogLines.addElement("" + (((charCount / (dialogWidth - 6) + (charCount % (dialogWidth - 6) == 0 ? 0 : 1)) * (fontHeight + 1))));
    }
    /**
     * 暂停敌人移动并保存原状态
     */
public static void saveEnemyCanRun() {
        // Only the first of several nested saves captures the flag. Later calls leave the captured
        // value alone until restoreEnemyCanRun clears the mark.
        if (!enemyCanRunSaved) {
            savedEnemyCanRun = GameWorld.enemyCanRun;
            GameWorld.enemyCanRun = false;
            enemyCanRunSaved = true;
        }

    }


    public static void restoreEnemyCanRun() {
        // Restores once and clears the mark, so extra calls do nothing until saveEnemyCanRun runs
        // again.
        if (enemyCanRunSaved) {
            //恢复原状态
            GameWorld.enemyCanRun= savedEnemyCanRun;
            enemyCanRunSaved = false;
        }

    }
    /**
     * 显示确认框
     * @param text
     * @param id
     */
public static void showConfirm(String text, int id) {

        // The id is kept as a byte, and the text height uses the same row estimate as
        // addDialogLine. Enemies stay frozen until hideConfirm is called with restore true.
        confirmCallbackId = (byte)id;
        confirmText = text;
        int charCount = charWidth * text.length();
        confirmHeight = (short)((charCount / (dialogWidth - 6) + (charCount % (dialogWidth - 6) == 0 ? 0 : 1)) * (fontHeight + 1));
        confirmShowing= true;
      saveEnemyCanRun();
    }

    public static void hideConfirm(boolean restore) {
        confirmShowing = false;
        confirmCallbackId= 0;
        confirmText= null;
        if (restore) {
           restoreEnemyCanRun();
        }

    }


    /**
     * 画出确认框
     * @param g
     */
    public static void drawConfirm(Graphics g) {
        if (!confirmShowing) { 
            return ;
        }
        // The height adds 10 px of padding, plus one more line and 4 px for the button row. The
        // two labels sit at the bottom-left and bottom-right corners.
        int height = confirmHeight + 10 + fontHeight + 4;
        drawPanel(dialogX, dialogY, dialogWidth, height);
        GameUtil.drawTextInRect(confirmText, screenWidth / 2, dialogY + 5, dialogWidth- 6, 17, 16777215);
      ResourceManager.drawText("确定", dialogX + 5, dialogY + height - 3, 36, 16777215, 2000);
      ResourceManager.drawText("取消", dialogX + dialogWidth - 5, dialogY + height - 3, 40, 16777215, 2000);
    }
/**
 * 
 * @param type 0 1 左到右  2 3 右到左
 */
 public void setFadeMode(int type) {
   // Even types fade in, and types below 2 run from the left. The edge starts at 0 when exactly
   // one of these holds (types 1 and 2) and at screenWidth otherwise (types 0 and 3).
   fadeIn = (type % 2 == 0);
   fadeFromLeft = (type < 2);
    fading= true;
  if (((!fadeIn) || (!fadeFromLeft)) && ((fadeIn) || (fadeFromLeft))) {
      fadeX = 0;
    } else{
     
      fadeX = screenWidth;
    
    }
  }
 public void drawFade(Graphics g) {
   if (fading) {
     // When fadeIn and fadeFromLeft agree, the edge moves down to 0; otherwise it moves up to
     // screenWidth, by fadeSpeed on each paint. With a speed of 8 and a width of 240, a fade takes
     // 30 paints.
     if (((fadeIn) && (fadeFromLeft)) || ((!fadeIn) && (!fadeFromLeft))) {
        fadeX = Math.max(0, fadeX - fadeSpeed);
        if (fadeX <= 0) {
         // Reaching the end posts effectId, which resumes the waiting effect script and sets
         // fading false, so paint then stops calling drawFade.
         this.onEvent(effectId, 0, 0);
         }
       }else {
       fadeX= Math.min(fadeX + fadeSpeed, screenWidth);
         if (fadeX >= screenWidth) {
         this.onEvent(effectId, 0, 0);
        }
      }
      g.setColor(0);
     // From the left, black covers 0 up to the edge, plus two thin bars just right of it. From the
     // right, black covers the edge up to the right side, plus two bars just left of it.
     if (fadeFromLeft) {
        g.fillRect(0, 0, fadeX, screenHeight);
        g.fillRect(fadeX + 5, 0, 7, screenHeight);
       g.fillRect(fadeX + 15, 0, 3, screenHeight);
      }else {
        g.fillRect(fadeX, 0, screenWidth, screenHeight);
       g.fillRect(fadeX - 10, 0, 7, screenHeight);
        g.fillRect(fadeX - 15, 0, 3, screenHeight);
      }
    }
  }
 public void showOverlayImage(int imageId, int time) {
   this.overlayType = 1;
    overlayImageId = (short)imageId;
   overlayTimer = (short)time;
   overlayActive = true;
  }

 public void showOverlayAnim(AnimatedSprite anim) {
   overlayAnim = anim;
   overlayType = 2;
   overlayActive = true;
 }
 public void showOverlayMusic() {
   overlayType = 3;
   overlayActive = true;
 }

 public void setOverlayBg(int r, int g, int b) {
    this.overlayBgColor = r << 16 | g << 8 | b;
  }
 public void hideOverlay() {
   overlayActive = false;
  // Hiding also releases images through ResourceManager and drops the animation.
  ResourceManager.releaseImages();
   overlayAnim = null;
  }
 public void updateOverlay() {
   boolean finished = false;
  // Type 3 sets only the stored musicVolume. A playMusic request made while the volume was 0 stays
  // pending, so choosing 50 lets run build that player on its next frame. Type 1 counts frames
  // down, and type 2 steps the animation until its action ends.
  if (overlayType == 3) {
     if (consumeKey(262144)) {
       musicVolume = 0;
       finished = true;
    } else  if (consumeKey(524288)) {
     musicVolume = 50;
      finished = true;
    }

  } else if (overlayType == 1) {
   --overlayTimer;
  if (overlayTimer < 0) {
    finished = true;
   }
  } else if (overlayType == 2) {
  if (!overlayAnim.isActionFinished()) {
    overlayAnim.nextFrame();
    } else {
     finished = true;
   }
  }

  if (finished) {
   // Closing posts the event id that the script supplied in overlayEventId, so the script decides which
   // onEvent branch resumes it.
   this.onEvent(overlayEventId, 0, 0);
  }

  }
 public void drawOverlay(Graphics g) {
  ResourceManager.drawRect((byte) 1, 0, 0, screenWidth, screenHeight, true, 0, overlayBgColor, 2000);
   if (overlayType == 1) {
       // The offset is kept between 0 and 40. On a 320 px screen, an image 100 px tall gives 160 -
       // 100 = 60, which is cut to 40.
       int y =Math.max( Math.min(  screenHeight / 2 -ResourceManager.getImageHeight(85) , 40), 0 );
      ResourceManager.drawImage(85, screenWidth / 2, screenHeight / 2 - y, 33);
     ResourceManager.drawImage(overlayImageId, screenWidth / 2 - 20, screenHeight / 2 - 20, 0);
   }else if (overlayType == 2) {
      overlayAnim.draw(screenWidth >>1,  (screenHeight>>1)+25, 2000);
   }else if (overlayType == 3) {
       int y =Math.max( Math.min(  screenHeight / 2 -ResourceManager.getImageHeight(85) , 40), 0 );
       ResourceManager.drawImage(85, screenWidth / 2, screenHeight / 2 - y, 33);
       ResourceManager.drawImage(overlayImageId, screenWidth / 2 - 20, screenHeight / 2 - 20, 0);
        ResourceManager.drawText("是否开启音乐", screenWidth/ 2, screenHeight * 3 / 4, 33, 16777215, 2000);
        ResourceManager.drawText("否", 5, screenHeight - 5, 36, 16777215, 2000);
        ResourceManager.drawText("是", screenWidth - 5, screenHeight- 5, 40, 16777215, 2000);
   }
  }
 
 public void resumeCanvas() {

     }

    public void pauseCanvas() {
        // Skipped while MainScreen.smsThread exists or while already paused. It drops the queued
        // dialog and the waiting hint script, clears the keys, and shows the pause page with a
        // countdown of 5. update counts that down once per frame, so a key can unpause from the
        // 6th frame on. The music is stopped but kept for resumeMusic.
        if (MainScreen.smsThread == null) {
     if (!BeginMidlet.paused) {
              BeginMidlet.paused = true;
          hintScript = null;
             dialogIndex = 0;
            dialogLines.removeAllElements();
                this.keyState = 0;
          showDialog("暂停",  0, 5);
          stopMusic(false);
      }
}
           
      }

    public void showNotify() {
        this.resumeCanvas();
    }
	
    public void hideNotify() {
        // Canvas calls hideNotify when it is hidden, so hiding the canvas pauses the game.
        this.pauseCanvas();
    }
}
