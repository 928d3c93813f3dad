/*
 * Runs the game's full-screen menus: the main menu, the in-game tab menu and its pages (status,
 * equipment, inventory, skills, quest, system, return menu and notes), the save slots, the buying
 * and selling shops, and a script-driven SMS send. screenState picks the page. handleKeyInput
 * calls handleInput, which routes keys to one handler per page, and paint routes to the matching
 * draw method, while process polls the SMS thread each frame. Each open method sets screenState
 * and rebuilds the static box and item-position arrays that its draw and input methods index, so a
 * page must be opened before it is drawn. Draw methods store the item under the cursor in
 * selectedItem, which the input handlers then act on. exitScene only records a code; the next
 * paint pauses the scene and reports that code to the owner, and script commands arrive through
 * runScript.
 */
package unnamed;

import basic.BeginMidlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class MainScreen extends GameLayer
        implements Runnable, Actionable {

    // ── Public fields ────────────────────────────────────────
    public static boolean paused       = false;
    /**
     * Set by exitScene and passed to owner.onEvent by paint once screenState has reached 100.
     */
    public static byte    returnCode;
    /**
     * When false, the save page and the system page's save option show a notice instead of opening
     * the save list; this class only reads it.
     */
    public static boolean canSave      = true;
    public static boolean exiting      = false;
    /**
     * originX and originY centre a screenWidth by screenHeight page on the base canvas; setLayout
     * computes them, and most open methods add them to their box coordinates.
     */
    public static short   originX;      // screen X origin
    public static short   originY;      // screen Y origin
    private static short  screenWidth;  // screen width
    private static short  screenHeight; // screen height
    // ── Core scene state ────────────────────────────────────────
    private byte currentTab;
    /**
     * Decides what goBack does: true re-opens the tab menu through openGameMenu, false leaves the
     * scene with exitScene(0). The shops and the main menu set it false, openQuest and
     * openReturnMenu take it from their argument, and reset restores true.
     */
    public static boolean showMenuOnReturn = true;
    /**
     * Page selector read by handleInput and paint: 1 to 8 are the tab pages, 10 the save slots, 12
     * the buying shop, 13 the selling shop, 30 the main menu, 100 the pending exit and 101 the tab
     * menu itself.
     */
    public static byte  screenState = 101;
    public static byte  menuSubState = 0;
    /**
     * Loaded by setLayout through loadResources. Its action index selects the category icon drawn
     * in the inventory strip and in the shop strips.
     */
    private AnimatedSprite categorySprite;
    /**
     * Two flags on the status page, for the left and the right key while a stat is being edited. A
     * press sets one, and a frame with no handled key clears both. Only openStatus allocates it.
     */
    private boolean[] dirPressed;
    /** Item grid and layout coordinate arrays */
    private short[][] itemPositionsX;
    private short[][] itemPositionsY;
    /**
     * Sprite action for each shop category cell. openShop fills it from the digits of its pattern,
     * and openSellShop fills it with 0 to 5.
     */
    private byte[] categoryIcons;
    /** Box/panel layout data — each array indexed by panel number */
    private static short[] boxX;
    private static short[] boxY;
    private static short[] boxWidth;
    private static short[] boxHeight;
    /** Attribute label positions */
    private short[] labelX;
    private short[] labelY;
    /** Slide-in animation data of the game menu */
    private short[] slideStep;
    private short[] slideStepHeight;
    private short[] slideTargetW;
    private short[] slideTargetH;
    /** General animation counter */
    public byte animTick;
    /** UI display strings */
    public String helpText;
    /**
     * Links handed to BeginMidlet.openUrl. The setMore command sets moreUrl and the setExitUrl
     * command sets exitUrl.
     */
    private String moreUrl;
    private String exitUrl;
    // menu & item state
    byte menuCount;
    public short pointDelta; // pending change of the free attribute points
    /**
     * Its length depends on the page. The status page uses 3 entries (strength, agility and wisdom
     * changes). The equipment page uses 7: six stat differences, plus index 6 as the flag that the
     * preview has been computed.
     */
    public short[] statDelta; // per-slot stat delta array
    /**
     * What it indexes depends on the page: a stat, an equipment slot, a skill slot, a system
     * option, a grid cell or a main menu entry.
     */
    private short cursorX;         // main cursor index
    /**
     * Secondary index: a save slot (0 to 2), a bag or category row in the grid pages, or a bag
     * cell in the equipment strip.
     */
    private short cursorY;         // secondary cursor index
    /**
     * Per-page focus. 0 is usually the top strip and 1 the inner list or editor; the grid pages
     * also use 3 for the shop category strip, and notes use 2 for a text-only view. On the main
     * menu it selects one of the sub-screens 0 to 7.
     */
    private byte subMode;         // input focus mode
    /**
     * First visible grid row in the inventory and shop grids, but a cell offset in the equipment
     * page's bag strip.
     */
    private byte scrollRow = 0;   // grid scroll row offset
    private byte scrollCol = 0;
    /**
     * First visible row of the note list. The up and down handlers move it so that the cursor
     * stays inside the shown rows.
     */
    private byte listScroll;      // list scroll offset
    /** Grid dimensions and item selection */
    private byte cols = 6;        // grid column count (items per row)
    /**
     * Visible grid rows. Both shops set it to 2 and openNotes sets it to 5, while openItems builds
     * its grid from whatever value is current.
     */
    private byte rows = 3;        // grid visible row count
    /**
     * Item under the cursor. drawItems, drawEquip and drawShop write it during paint, and the
     * input handlers read it on a later key, so the handlers act on what the last drawn frame
     * showed.
     */
    private Card selectedItem;
    /** Marquee / scrolling text state */
    private static short scrollOffset;
    private static short scrollWidth;
    /**
     * Frames left before the marquee starts to scroll; -1 marks text that fits in the box and is
     * drawn centred instead.
     */
    private static byte scrollDelay;
    private static String scrollText;
    /**
     * Counter raised by countTick.
     */
    private static byte tickCount;
    /** Default control help text */
    public static String controlHelp = "\u6309\u952e\u63a7\u5236/n\u79fb\u52a8\uff1a/n\u65b9\u5411\u952e\u4e0a\u3001\u4e0b\u3001\u5de6\u3001\u53f3\u6216\u6570\u5b57\u952e2\u30014\u30016\u30018/n\u9009\u5b9a\u6216\u653b\u51fb\uff1a/n\u786e\u5b9a\u952e\u6216\u6570\u5b57\u952e5/n\u6e38\u620f\u83dc\u5355\uff1a/n\u5de6\u8f6f\u952e/n\u7cfb\u7edf\u83dc\u5355\uff1a/n\u53f3\u8f6f\u952e";
    // ── Dialog / modal state ────────────────────────────────
    public static short  dialogType;
    /**
     * While true, the page handlers send keys to handleDialogInput and drawDialog paints the list.
     * showOptions with null ids clears it.
     */
    public static boolean dialogVisible;
    /**
     * Set by showKeyChoice so that drawDialog shows the keyDigits labels instead of menuTexts
     * entries; showOptions clears it.
     */
    private static boolean numericLabels;
    /**
     * Arguments for GameWorld.setShortcut, saved by showKeyChoice: the kind (1 from the inventory,
     * 2 from skills) and the item or skill index.
     */
    private static byte shortcutKind;
    private static byte shortcutIndex;
    /**
     * Labels for the four shortcut choices. showKeyChoice sizes its dialog to this array, and the
     * chosen row index goes to GameWorld.setShortcut.
     */
    public static String[] keyDigits = {"1", "3", "7", "9"};
    /**
     * Labels indexed by the ids passed to showOptions. For example, {5, 1} shows entries 5 and 1
     * as rows 0 and 1.
     */
    static String[] menuTexts = {"\u88c5\u5907", "\u53d6\u6d88", "\u4f7f\u7528", "\u8bf4\u660e", "\u9500\u6bc1",
            "\u5b58\u6863", "\u8bfb\u6863", "\u65b0\u6e38\u620f", "\u8d2d\u4e70", "\u51fa\u552e", "\u5408\u6210",
            "\u5347\u7ea7", "\u9576\u5d4c", "\u5feb\u6377\u952e", "\u786e\u5b9a"};
    /**
     * Wrapped by handleDialogInput and by the note handlers. showOptions, showKeyChoice and
     * showNote reset it to 0.
     */
    public static byte listSelected; // shared list-row cursor
    private static int[] dialogIds; // dialog text item IDs
    // dialog geometry — [x, y, w, h]
    private static short[] dialogBox = new short[4];
    /**
     * Taken from GameWorld.player by initScene. The status, equipment and skill pages read it and
     * change it.
     */
    private Character player;
    // ── External references ─────────────────────────────
    private static GameScreen gameScreen;    // back-reference to gameplay canvas
    /**
     * Buying-shop stock, one row per category digit, each row padded to whole grid rows of cols
     * cells. reset sets it to null.
     */
    private Card[][] itemGrid;
    /**
     * Text of the one-line notice that paint draws over any page while cueActive is set.
     */
    private static String noticeText;
    /**
     * While set, handleInput skips the page handlers and only waits for fire or the left soft key
     * to clear it.
     */
    public static boolean cueActive;
    public boolean fromTabMenu;        // true when a page was opened from the game menu
    /**
     * Set when a save is requested. The save itself runs at the start of a later handleInput call,
     * not inside the handler that asked for it, after the saving notice has been raised.
     */
    private boolean saveRequested;
    /**
     * Set by paint and drawNotes, and cleared by reset.
     */
    public static boolean drawnFlag;
    public static short[][] softKeyPositions;
    /**
     * The constructor clears it. While false, the system page's cursor stops at option 2, so the
     * volume control (option 3) is never reached or drawn.
     */
    public static boolean soundOptionEnabled = true;
    /**
     * Width of the skill grid: slot i sits in column i % 3 and row i / 3. This drives both the
     * skill layout and the skill cursor moves.
     */
    public byte skillColumns = 3;
    /**
     * Nine slots built by initSkillTable. Null entries are gaps that the cursor skips and that
     * drawSkills leaves empty.
     */
    public static ItemDef[] skillTable;
    /**
     * Frames that a direction key has been held. A move happens on the first frame, then every
     * frame from the tenth on. It resets when no key is handled.
     */
    public byte keyRepeat;
    /**
     * When false, the grid handler ignores the direction keys and the back key.
     */
    public static boolean keysEnabled = true;
    /** Redraw flag */
    public static boolean redrawNeeded = true;
    /**
     * Eight tab labels. currentTab indexes them, and openTab receives the index plus one. The tab
     * menu's height and the cursor wrap both use the array's length.
     */
    String[] tabNames = {
            "\u72b6\u6001", // 0: status/attributes
            "\u88c5\u5907", // 1: equipment
            "\u7269\u54c1", // 2: inventory
            "\u6280\u80fd", // 3: skills
            "\u4efb\u52a1", // 4: quest
            "\u7cfb\u7edf", // 5: system settings
            "\u9000\u51fa", // 6: exit
            "\u5546\u57ce"};// 7: paid items (the note page, openTab 8)
    /**
     * Portrait animation. openStatus and openEquip load it anew, and drawPortrait advances it one
     * frame per draw.
     */
    AnimatedSprite actorSprite;
    static int[] palette = {96304, 13107165, 4447872};
    /**
     * Note id picked from the list. showNote stores it, the getSelect command reports it to the
     * script, and setNoteInfo copies it into noteState.
     */
    public static byte noteSelect = 0;
    /**
     * Note id for each row of menuItems, filled by the setNoteOption command in the order the rows
     * were read.
     */
    public static byte[] noteOptions;
    /**
     * -1 shows the note list; any other value is the id of the open note. Note 4 moves its choices
     * with left and right, and note 10 is drawn with the highlight frame.
     */
    public static byte noteState = -1;
    /**
     * Where leaving an open note goes: 8 returns to the note list, -1 leaves the scene, and any
     * other value becomes screenState.
     */
    public static byte returnState = 0;
    /**
     * Script paused by the initNote or toNote command. handleNoteBack resumes it before leaving
     * the scene.
     */
    public static Menu noteArgs;
    /**
     * One shared list of text rows for the main menu, the return menu and the note list.
     * setMenuItems, setNoteOption and initMenuWord each replace its contents.
     */
    static Vector menuItems = new Vector();
    /**
     * Loaded on demand by runSmsScript. The sendSms command replaces it with the calling script,
     * so that process pushes the send result to that script.
     */
    public static Menu smsScript;
    public static Menu mainMenuScript;
    public static boolean revival;
    /**
     * Row of menuItems under the cursor in the note list and in the return menu. The initNote
     * command also sets it.
     */
    private static byte menuCursor;
    /**
     * Quantity used by the buy and sell actions. It is set to 1 when a shop's option list opens
     * and again when that list closes.
     */
    public byte buyCount;
    /** delayed SMS send payload */
    private String smsNumber;
    private String smsText;
    /**
     * Set by the isDrawNote command. While false, drawNotes draws nothing and keeps requesting a
     * redraw.
     */
    public static boolean drawNote = true;
    /**
     * Set by showNote so that the next openNotes keeps listSelected, noteState and returnState.
     * openNotes clears it again.
     */
    static boolean skipReset;
    /**
     * run sets this itself, at the start of the send thread.
     */
    public static boolean smsPending; // SMS thread running
    /**
     * Set by the returnSend command; process then runs the SMS script's main section once and
     * clears it.
     */
    public boolean sendReturn;
    /**
     * Choices of the open note, split on '|' from the script, or null when the note has none.
     */
    public String[] choiceLabels;
    /**
     * One text per choice, indexed by listSelected in drawNotes.
     */
    public String[] noteTexts;
    /**
     * Price digits parsed by the setNoteInfo command; getNoteMoney picks one of them.
     */
    public byte[] noteMoney;
    /**
     * -1 while a send is running, 1 after a completed send and close, 0 after any failure.
     */
    public byte smsResult = -1;
    public static Thread smsThread;

    /**
     * Stores the gameplay screen statically and switches the sound option off, so the system page
     * offers three options until soundOptionEnabled is set again.
     */
    public MainScreen(int canWidth, int canHeight, GameScreen gameScreen) {
        super(canWidth, canHeight);
        MainScreen.gameScreen = gameScreen;
        soundOptionEnabled = false;
    }

    /**
     * Centres the page on the base canvas. For example, with a 240 by 320 base and a 176 by 208
     * page, originX is 32 and originY is 56. It then places the soft-key labels and loads the
     * category sprite.
     */
    public void setLayout(int screenW, int screenH) {
        screenWidth = (short) screenW;
        screenHeight = (short) screenH;
        originX = (short) ((baseWidth - screenW) / 2);
        originY = (short) ((baseHeight - screenH) / 2);
        // Both soft-key labels sit 20 px above the bottom edge, and the right one is 156 px to the
        // right of the origin. This is why setLayout must run before any page is drawn.
        softKeyPositions = new short[][]{{originX, (short) (originY + screenHeight - 20)},
                {(short) (originX + 156), (short) (originY + screenHeight - 20)}};
        loadResources();
    }

    /** Initialize scene state */
    public void initScene() {
        // Caches the player and sorts the bags. It sets loadState to 1, which is the state that
        // handleKeyInput and handleInput act on, and unpauses the scene.
        player = GameWorld.player;
        currentTab = 0;
        Card.sortBags();
        loadState = 1;
        paused = false;
        redrawNeeded = true;
    }

    /** Load the wtb sprite */
    public void loadResources() {
        this.categorySprite = ResourceManager.loadSprite("/ui/wtb.sprite", "/ui/wtb.png");
    }

    /** Game frame update */
    public void handleKeyInput() {
        // Starts each call by asking for a redraw. Later in the call the flag is cleared for every
        // page except the tab menu (101) and the exit state (100), so the slide-in keeps animating
        // and paint reaches its exit branch.
        redrawNeeded = true;
        if (!paused && loadState == 1) {
            // Outside the main menu (state 30), input and redraw control are skipped unless
            // GameWorld.controlEnabled is set.
            if (screenState != 30 && !GameWorld.controlEnabled) {
                return;
            }
            handleInput();
            if (screenState != 101 && screenState != 100) {
                // The notes page keeps redrawing while a notice or a GameScreen dialog covers it.
                if (screenState == 8 && (cueActive || GameScreen.dialogShowing)) {
                    redrawNeeded = true;
                    return;
                }
                redrawNeeded = false;
            }
        }
    }

    /**
     * Input dispatch. Key masks: 8200 up, 16896 down, 32800 left, 65664 right,
     * 131136 fire, 262144 left soft key, 524288 right soft key.
     */
    public void handleInput() {
        // wait for the SMS thread before accepting input
        if (smsPending && smsResult == -1) {
            return;
        }
        // A pending save runs here, on the call after the one that raised the saving notice, and
        // takes no keys this call.
        if (saveRequested) {
            GameWorld.saveToSlot(cursorY);
            saveRequested = false;
            showNotice("\u5b58\u6863\u6210\u529f");
            return;
        }
        // Page handlers run only while no notice and no GameScreen dialog is up. Otherwise the
        // dialog's timeout is checked, or 393280 (131136 plus 262144, the fire and left soft key
        // masks together) dismisses the notice.
        if (!cueActive && !GameScreen.dialogShowing) {
            switch (loadState) {
                case 1:
                    switch (screenState) {
                        case 1:
                            handleStatusInput();
                            break;
                        case 2:
                            handleEquipInput();
                            break;
                        case 3:
                            handleItemInput();
                            break;
                        case 4:
                            handleSkillInput();
                            break;
                        case 5:
                            handleQuestInput();
                            break;
                        case 6:
                            handleSystemInput();
                            break;
                        case 7:
                            handleReturnMenuInput();
                            break;
                        case 8:
                            handleNoteInput();
                            break;
                        case 10:
                            handleSaveInput();
                            break;
                        case 12:
                        case 13:
                            handleShopInput();
                            break;
                        case 30:
                            handleMainMenuInput();
                            break;
                        case 101:
                            // Up and down wrap the tab cursor over all eight tabs; for example, up
                            // from tab 0 goes to tab 7.
                            if (GameScreen.consumeKey(8200)) {
                                currentTab--;
                                if (currentTab < 0) {
                                    currentTab = (byte) (tabNames.length - 1);
                                }
                            } else if (GameScreen.consumeKey(16896)) {
                                currentTab++;
                                if (currentTab >= tabNames.length) {
                                    currentTab = 0;
                                }
                            } else if (GameScreen.consumeKey(524288)) {
                                // The right soft key leaves the scene with code 0.
                                exitScene(0);
                            } else if (GameScreen.consumeKey(131136)) {
                                // openTab takes a 1-based number, so tab index 3 opens page 4, the
                                // skills page.
                                openTab(currentTab + 1);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if (GameScreen.dialogShowing) {
            GameScreen.checkTimeout();
        } else if (GameScreen.consumeKey(393280)) {
            cueActive = false;
        }
    }

    /** Input handler: save slots */
    private void handleSaveInput() {
        // Three layers take keys in order: an open option dialog first, then the overwrite confirm
        // box, then slot navigation.
        if (dialogVisible) {
            handleDialogInput();
            if (GameScreen.consumeKey(131136)) {
                // Row 0 is the save action. An empty slot label saves at once, while a used slot
                // asks first whether to overwrite. Either way the dialog closes.
                if (listSelected == 0) {
                    if (GameWorld.slotLabels[cursorY].equals("")) {
                        showNotice("\u5b58\u6863\u4e2d...");
                        saveRequested = true;
                    } else {
                        GameScreen.showConfirm("\u662f\u5426\u8986\u76d6\u5b58\u6863", 0);
                    }
                }
                showOptions((int[]) null, 0);
            } else if (GameScreen.consumeKey(524288)) {
                showOptions((int[]) null, 0);
            }
        } else if (GameScreen.confirmShowing) {
            // Either the left soft key or fire accepts the overwrite; the right soft key cancels
            // it.
            if (!GameScreen.consumeKey(262144) && !GameScreen.consumeKey(131136)) {
                if (GameScreen.consumeKey(524288)) {
                    GameScreen.hideConfirm(false);
                }
            } else {
                showNotice("\u5b58\u6863\u4e2d...");
                saveRequested = true;
                GameScreen.hideConfirm(false);
            }
        } else if (GameScreen.consumeKey(8200)) {
            // Up stops at slot 0, but down wraps from slot 2 back to slot 0.
            cursorY--;
            if (cursorY < 0) {
                cursorY = 0;
            }
        } else if (GameScreen.consumeKey(16896)) {
            cursorY++;
            if (cursorY > 2) {
                cursorY = 0;
            }
        } else if (!GameScreen.consumeKey(262144) && !GameScreen.consumeKey(131136)) {
            if (GameScreen.consumeKey(524288)) {
                // The right soft key leaves with code 12.
                exitScene(12);
            }
        } else if (canSave) {
            // Opens options {5, 1} as dialog type 1, with the first row preselected; a false
            // canSave shows a notice instead.
            showOptions(new int[]{5, 1}, 1);
        } else {
            showNotice("\u5f53\u524d\u4e0d\u53ef\u5b58\u6863");
        }
    }

    /** Input handler: return menu */
    private void handleReturnMenuInput() {
        // A confirm box, if open, takes the keys first. Callback id 1 is the request raised below,
        // and accepting it leaves the scene with code 1.
        if (GameScreen.confirmShowing) {
            if (!GameScreen.consumeKey(262144) && !GameScreen.consumeKey(131136)) {
                if (GameScreen.consumeKey(524288)) {
                    GameScreen.hideConfirm(false);
                }
            } else {
                if (GameScreen.confirmCallbackId == 1) {
                    exitScene(1);
                }
                GameScreen.hideConfirm(false);
            }
        } else {
            // Up and down move menuCursor with wrap-around before the accept and back keys are
            // tested.
            handleMenuListInput();
            if (!GameScreen.consumeKey(262144) && !GameScreen.consumeKey(131136)) {
                if (GameScreen.consumeKey(524288)) {
                    goBack();
                }
            } else if (menuCursor == 0) {
                exitScene(0);
            } else if (menuCursor == 1) {
                GameScreen.showConfirm("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", menuCursor);
            }
        }
    }

    /** Input handler: skills */
    private void handleSkillInput() {
        // With the option dialog open, dialogType 100 means the shortcut chooser, so the picked
        // row binds the skill. Otherwise row 0 tries an upgrade through a series of checks, and
        // row 1 of a type-0 list opens the key chooser.
        if (dialogVisible) {
            handleDialogInput();
            if (GameScreen.consumeKey(131136)) {
                if (dialogType == 100) {
                    GameWorld.setShortcut(listSelected, shortcutKind, shortcutIndex);
                } else if (listSelected == 0) {
                    // An unlearned skill of kind 7 or 8 cannot be learned from this page.
                    if (skillTable[cursorX].level == 0
                            && (skillTable[cursorX].kind == 7 || skillTable[cursorX].kind == 8)) {
                        GameScreen.showDialog("\u8be5\u6280\u80fd\u6682\u65f6\u65e0\u6cd5\u5b66\u4e60", 2000, 500);
                        return;
                    }
                    if (skillTable[cursorX].prerequisites != null) {
                        // all prerequisite skills must reach the required level
                        for (int i = 0; i < skillTable[cursorX].prerequisites.length; i++) {
                            if (skillTable[cursorX].prerequisites[i].level < SkillEffect.requiredLevel) {
                                GameScreen.showDialog(skillTable[cursorX].prerequisites[i].name
                                        + "\u9700\u5b66\u4e60\u5230" + SkillEffect.requiredLevel + "\u7ea7", 2000, 500);
                                return;
                            }
                        }
                    }
                    // The player level gate comes first, then the level cap, then free skill
                    // points. Kind 9 is refused even with points left. Only the confirm box below
                    // actually raises the level.
                    if (player.level >= skillTable[cursorX].minPlayerLevel) {
                        // SkillEffect.maxLevel is the level cap; a skill at that level cannot
                        // rise further.
                        if (skillTable[cursorX].level == SkillEffect.maxLevel) {
                            showNotice("\u6280\u80fd\u7b49\u7ea7\u5df2\u6ee1");
                        } else if (player.skillPoints > 0) {
                            if (skillTable[cursorX].kind == 9) {
                                GameScreen.showDialog("\u8be5\u6280\u80fd\u76ee\u524d\u4e0d\u53ef\u5347\u7ea7", 2000, 500);
                            } else {
                                GameScreen.showConfirm("\u662f\u5426\u5347\u7ea7\u6280\u80fd?", 0);
                            }
                        } else {
                            showNotice("\u6280\u80fd\u70b9\u6570\u4e0d\u8db3");
                        }
                    } else {
                        GameScreen.showDialog("\u672a\u8fbe\u5230\u8be5\u6280\u80fd\u5b66\u4e60\u7b49\u7ea7", 2000, 500);
                    }
                } else if (listSelected == 1 && dialogType == 0) {
                    if (skillTable[cursorX].level > 0) {
                        showKeyChoice(2, cursorX);
                    } else {
                        showNotice("\u8fd8\u672a\u5b66\u4e60\u8be5\u6280\u80fd");
                    }
                    return;
                }
                showOptions((int[]) null, 0);
            } else if (GameScreen.consumeKey(524288)) {
                showOptions((int[]) null, 0);
            }
        } else if (GameScreen.confirmShowing) {
            if (!GameScreen.consumeKey(262144) && !GameScreen.consumeKey(131136)) {
                if (GameScreen.consumeKey(524288)) {
                    GameScreen.hideConfirm(false);
                }
            } else {
                // Accepting the confirm spends one skill point for one level. The checks are not
                // repeated here, because they ran before the confirm box opened.
                skillTable[cursorX].level++;
                showNotice("\u6280\u80fd\u7b49\u7ea7\u63d0\u5347");
                player.skillPoints--;
                GameScreen.hideConfirm(false);
            }
        } else if (GameScreen.consumeKey(8200)) {
            // Up moves one row (skillColumns slots) and walks further up over empty slots, staying
            // put if only empty slots remain up to row 0. Leaving the top row lands on slot 0:
            // from slot 1, 1 - 3 = -2, so cursorX becomes 0.
            if (subMode == 0) {
                short previous = cursorX;
                cursorX -= skillColumns;
                if (cursorX >= 0) {
                    for (int slot = cursorX; slot >= 0 && skillTable[slot] == null; slot -= skillColumns) {
                        if (slot / skillColumns == 0) {
                            cursorX = previous;
                            return;
                        }
                        cursorX -= skillColumns;
                    }
                    return;
                }
                cursorX = 0;
            }
        } else if (GameScreen.consumeKey(16896)) {
            // Down moves one row and skips gaps. From slot 4, slot 7 is empty and 7 / 3 = 2 is the
            // last row (9 / 3 - 1), so the cursor returns to 4. From slot 6, 9 is past the end and
            // the cursor steps back to 6.
            if (subMode == 0) {
                short previous = cursorX;
                cursorX += skillColumns;
                if (cursorX <= skillTable.length - 1) {
                    for (int slot = cursorX; slot < skillTable.length && skillTable[slot] == null; slot += skillColumns) {
                        if (slot / skillColumns == skillTable.length / skillColumns - 1) {
                            cursorX = previous;
                            return;
                        }
                        cursorX += skillColumns;
                    }
                    return;
                }
                cursorX -= skillColumns;
            }
        } else if (GameScreen.consumeKey(32800)) {
            // Left walks back over empty slots; for example, from slot 3 the empty slot 2 is
            // passed and the cursor lands on 1. Reaching an empty slot 0 keeps the old position,
            // and moving left of 0 stays at 0.
            if (subMode == 0) {
                short previous = cursorX;
                cursorX--;
                if (cursorX >= 0) {
                    for (int slot = cursorX; slot >= 0 && skillTable[slot] == null; slot--) {
                        if (slot == 0) {
                            cursorX = previous;
                            return;
                        }
                        cursorX--;
                    }
                    return;
                }
                cursorX = 0;
            }
        } else if (GameScreen.consumeKey(65664)) {
            // Right walks forward over empty slots. From slot 1 it passes empty slot 2 and lands
            // on 3. From slot 6, slots 7 and 8 are empty and 8 is the last, so the cursor stays at
            // 6.
            if (subMode == 0) {
                short previous = cursorX;
                cursorX++;
                if (cursorX <= skillTable.length - 1) {
                    for (int slot = cursorX; slot < skillTable.length && skillTable[slot] == null; slot++) {
                        if (slot == skillTable.length - 1) {
                            cursorX = previous;
                            return;
                        }
                        cursorX++;
                    }
                    return;
                }
                cursorX--;
            }
        } else if (GameScreen.consumeKey(393280)) {
            if (subMode == 0) {
                // Column 2 gets the two-entry list {11, 1} of type 1, without the shortcut row.
                // The other columns get three entries of type 0.
                if (cursorX % skillColumns == 2) {
                    showOptions(new int[]{11, 1}, 1);
                } else {
                    showOptions(new int[]{11, 13, 1}, 0);
                }
            }
        } else if (GameScreen.consumeKey(524288)) {
            goBack();
        }
    }

    /** Input handler: equipment */
    private void handleEquipInput() {
        if (dialogVisible) {
            handleDialogInput();
            if (GameScreen.consumeKey(131136)) {
                // Row 0 of a slot's type-0 options switches to picking a bag item for that slot:
                // the bag strip takes focus at cell 0 with a fresh seven-entry preview.
                if (listSelected == 0 && dialogType == 0) {
                    subMode = 1;
                    cursorY = 0;
                    statDelta = new short[7];
                }
                showOptions((int[]) null, 0);
            } else if (GameScreen.consumeKey(524288)) {
                showOptions((int[]) null, 0);
            }
        } else if (!GameScreen.consumeKey(8200) && !GameScreen.consumeKey(16896)) {
            if (GameScreen.consumeKey(32800)) {
                // In slot mode, left and right clamp to the five slots 0 to 4.
                if (subMode == 0) {
                    cursorX--;
                    if (cursorX < 0) {
                        cursorX = 0;
                    }
                } else if (subMode == 1) {
                    // Each bag move replaces the preview with zeros, so updateEquipDelta computes
                    // it again for the newly selected item.
                    statDelta = new short[7];
                    cursorY--;
                    if (cursorY < 0) {
                        // The bag list shows six cells (cursorY 0..5). Moving past either end
                        // scrolls instead, until the sixth cell is the row's last one.
                        if (scrollRow > 0) {
                            scrollRow--;
                        }
                        cursorY = 0;
                    }
                }
            } else if (GameScreen.consumeKey(65664)) {
                if (subMode == 0) {
                    cursorX++;
                    if (cursorX > 4) {
                        cursorX = 4;
                    }
                } else if (subMode == 1) {
                    statDelta = new short[7];
                    cursorY++;
                    if (cursorY > 5) {
                        // For example, with Card.slotExtra at 20, scrollRow stops at 14, so the
                        // last cell shown is 14 + 5 = 19.
                        if (scrollRow < Card.slotExtra - 6) {
                            scrollRow++;
                        }
                        cursorY = 5;
                    }
                }
            } else if (GameScreen.consumeKey(393280)) {
                // Accept on a slot opens its options. Accept on a bag item equips it only if it is
                // not already equipped and its grade does not exceed the player level.
                if (subMode == 0) {
                    showOptions(new int[]{0, 1}, 0);
                } else if (subMode == 1 && selectedItem != null) {
                    if (!selectedItem.equipped) {
                        if (selectedItem.grade <= player.level) {
                            // cursorX is the chosen slot. After equipping, focus returns to the
                            // slots and the preview is cleared.
                            Card.equipTo(player, cursorX, selectedItem);
                            subMode = 0;
                            statDelta = new short[7];
                        } else {
                            showNotice("\u7b49\u7ea7\u4e0d\u8db3,\u65e0\u6cd5\u88c5\u5907");
                        }
                    } else {
                        showNotice("\u5df2\u88c5\u5907\u8be5\u7269\u54c1");
                    }
                }
            } else if (GameScreen.consumeKey(524288)) {
                if (subMode == 0) {
                    goBack();
                } else if (subMode == 1) {
                    subMode = 0;
                }
            }
        }
    }

    /** Input handler: quest page */
    private void handleQuestInput() {
        // The quest page only leaves. Without fromTabMenu it closes the whole scene; with it, it
        // returns to the tab menu.
        if (!GameScreen.consumeKey(16896) && GameScreen.consumeKey(524290)) {
            if (!fromTabMenu) {
                exitScene(0);
            } else {
                goBack();
            }
        }
    }

    /** Input handler: shop */
    private void handleShopInput() {
        if (dialogVisible) {
            handleDialogInput();
            if (GameScreen.consumeKey(131136)) {
                // Row 0 is the trade action. dialogType 1 comes from the buying shop's list and
                // type 0 from the selling shop's.
                if (listSelected == 0) {
                    if (dialogType == 1) {
                        // The total for buyCount items is checked once up front. The loop then
                        // bags a new card of the good and charges per item, and stops at the first
                        // one the bag rejects, so a full bag can end a purchase part way. Success
                        // is told once an item is bagged (showDialog skips a repeated text).
                        if (Card.gold >= selectedItem.value * buyCount) {
                            for (int i = 0; i < buyCount; i++) {
                                if (!Card.duplicate(selectedItem)) {
                                    showNotice("\u7269\u54c1\u680f\u5df2\u6ee1");
                                    break;
                                }
                                Card.addGold(-selectedItem.value);
                                GameScreen.showDialog("\u8d2d\u4e70\u6210\u529f,\u7269\u54c1\u5df2\u7ecf\u653e\u5165\u80cc\u5305,\u8bf7\u67e5\u6536",
                                        2000, 500);
                            }
                        } else {
                            showNotice("\u91d1\u94b1\u4e0d\u591f");
                        }
                    } else if (!selectedItem.empty && !selectedItem.equipped) {
                        // Selling pays defense, the sell price that drawShop shows, for each of
                        // buyCount items taken from bag row cursorY, cell cursorX. For example,
                        // defense 30 with buyCount 1 adds 30 gold. Empty and equipped items are
                        // refused.
                        Card.addGold(selectedItem.defense * buyCount);
                        for (int i = 0; i < buyCount; i++) {
                            Card.removeFromBag(cursorY, cursorX, 1);
                        }
                        // An emptied stack that is also referenced from GameWorld.shortcutItems has
                        // that slot cleared too, so it is not left pointing at a spent item.
                        for (int i = 0; i < GameWorld.shortcutItems.length; i++) {
                            if (GameWorld.shortcutItems[i] == selectedItem) {
                                if (GameWorld.shortcutItems[i].stack <= 0) {
                                    GameWorld.clearSlot(i);
                                }
                                break;
                            }
                        }
                        selectedItem = null;
                    } else {
                        showNotice("\u8be5\u7269\u54c1\u4e0d\u53ef\u51fa\u552e");
                    }
                }
                // The quantity returns to 1 whichever row was chosen, and the dialog closes.
                buyCount = 1;
                showOptions((int[]) null, 0);
            } else if (GameScreen.consumeKey(524288)) {
                buyCount = 1;
                showOptions((int[]) null, 0);
            }
        } else {
            handleGridInput();
        }
    }

    /** Input handler: system page (save, load, help, sound) */
    private void handleSystemInput() {
        // Dialog type 0 is the load list ({6, 1}) and type 1 the save list ({5, 1}), both acting
        // on slot cursorY.
        if (dialogVisible) {
            handleDialogInput();
            if (GameScreen.consumeKey(131136)) {
                if (listSelected == 0) {
                    if (dialogType == 0) {
                        // The current panel is cleared before loading, and the owner gets event
                        // code 0 only if the load succeeds.
                        GameUtil.clearCurrentPanel();
                        if (GameScreen.mapView.loadFromSlot(cursorY)) {
                            owner.onEvent(screenId, 0, 0);
                        }
                    } else if (dialogType == 1) {
                        if (GameWorld.slotLabels[cursorY].equals("")) {
                            showNotice("\u5b58\u6863\u4e2d...");
                            saveRequested = true;
                        } else {
                            GameScreen.showConfirm("\u662f\u5426\u8986\u76d6\u5b58\u6863", 0);
                        }
                    }
                }
                showOptions((int[]) null, 0);
            } else if (GameScreen.consumeKey(524288)) {
                showOptions((int[]) null, 0);
            }
        } else if (GameScreen.confirmShowing) {
            if (!GameScreen.consumeKey(262144) && !GameScreen.consumeKey(131136)) {
                if (GameScreen.consumeKey(524288)) {
                    GameScreen.hideConfirm(false);
                }
            } else {
                showNotice("\u5b58\u6863\u4e2d...");
                saveRequested = true;
                GameScreen.hideConfirm(false);
            }
        } else if (GameScreen.consumeKey(8200)) {
            // Up inside an option does different things: on save or load it moves the slot cursor
            // and returns to the strip above slot 0, on help it scrolls the text or returns at the
            // top, and on volume it raises the level.
            if (subMode != 0) {
                if (cursorX != 0 && cursorX != 1) {
                    if (cursorX == 3) {
                        // Volume rises 0, 30, 60, then jumps to 100 once it would reach 90. Down
                        // subtracts 30 and floors at 0, giving 70, 40, 10 and then 0 from 100.
                        if (GameScreen.musicVolume < 100) {
                            GameScreen.musicVolume += 30;
                            if (GameScreen.musicVolume >= 90) {
                                GameScreen.musicVolume = 100;
                            }
                            GameScreen.setMusicVolume(GameScreen.musicVolume);
                        }
                    } else if (cursorX == 2) {
                        if (GameUtil.getScrollLines() == 0) {
                            subMode = 0;
                        } else {
                            GameUtil.scrollBy(1);
                        }
                    }
                } else {
                    cursorY--;
                    if (cursorY < 0) {
                        subMode = 0;
                    }
                }
            }
        } else if (GameScreen.consumeKey(16896)) {
            if (subMode == 0) {
                subMode = 1;
                cursorY = 0;
            } else if (cursorX != 0 && cursorX != 1) {
                if (cursorX == 2) {
                    // Down scrolls the help text while the scrolled line count is below lineCount
                    // minus the lines that fit, so it stops once the last line is visible.
                    if (GameUtil.getScrollLines() < GameUtil.lineCount - GameUtil.getBoundLines()) {
                        GameUtil.scrollBy(-1);
                    }
                } else if (cursorX == 3 && GameScreen.musicVolume > 0) {
                    GameScreen.musicVolume -= 30;
                    if (GameScreen.musicVolume < 0) {
                        GameScreen.musicVolume = 0;
                    }
                    GameScreen.setMusicVolume(GameScreen.musicVolume);
                }
            } else {
                // On a slot list, down wraps from slot 2 back to slot 0, while up past slot 0
                // leaves the list.
                cursorY++;
                if (cursorY > 2) {
                    cursorY = 0;
                }
            }
        } else if (GameScreen.consumeKey(65664)) {
            // Right stops at option 3 when sound is enabled and at option 2 otherwise.
            if (subMode == 0 && cursorX < (soundOptionEnabled ? 3 : 2)) {
                cursorX++;
            }
        } else if (GameScreen.consumeKey(32800)) {
            if (subMode == 0 && cursorX > 0) {
                cursorX--;
            }
        } else if (!GameScreen.consumeKey(262144) && !GameScreen.consumeKey(131136)) {
            if (GameScreen.consumeKey(524288)) {
                if (subMode == 0) {
                    goBack();
                } else {
                    subMode = 0;
                }
            }
        } else if (subMode == 0) {
            subMode = 1;
            cursorY = 0;
        } else if (cursorX == 0) {
            if (canSave) {
                showOptions(new int[]{5, 1}, 1);
            } else {
                showNotice("\u5f53\u524d\u4e0d\u53ef\u5b58\u6863");
            }
        } else if (cursorX == 1) {
            if (GameWorld.slotLabels[cursorY].equals("")) {
                showNotice("\u6ca1\u6709\u5b58\u6863");
            } else {
                showOptions(new int[]{6, 1}, 0);
            }
        }
    }

    /** Input handler: inventory */
    private void handleItemInput() {
        if (dialogVisible) {
            handleDialogInput();
            if (GameScreen.consumeKey(131136)) {
                // Dialog type 100 is the shortcut chooser. Type 4 is the list for type-4 items
                // ({2, 13, 4, 1}), where rows 0, 1 and 2 use the item, bind it to a key and
                // destroy it.
                if (dialogType == 100) {
                    GameWorld.setShortcut(listSelected, shortcutKind, shortcutIndex);
                } else if (listSelected == 0) {
                    if (dialogType == 4) {
                        // Held here, because the recall scroll loads a map, which resets this page.
                        Card item = selectedItem;
                        if (Card.useItem(player, item)) {
                            // Items whose mp field is 11 also end the scene with code 0 after use;
                            // the bag update below still runs.
                            if (item.mp == 11) {
                                exitScene(0);
                            }
                            // The bag row is the item's type and the cell is cursorX. A shortcut
                            // slot holding the item is cleared only once its stack is spent.
                            Card.removeFromBag(item.type, cursorX, 1);
                            for (int i = 0; i < GameWorld.shortcutItems.length; i++) {
                                if (GameWorld.shortcutItems[i] == item) {
                                    if (GameWorld.shortcutItems[i].stack <= 0) {
                                        GameWorld.clearSlot(i);
                                    }
                                    break;
                                }
                            }
                            selectedItem = null;
                        } else {
                            GameScreen.showDialog("\u8be5\u573a\u666f\u4e0d\u80fd\u4f7f\u7528\u836f\u54c1", 2000, 500);
                        }
                    } else {
                        // Row 0 of a list of any other type sets subMode 2.
                        subMode = 2;
                    }
                } else if (listSelected == 1) {
                    if (dialogType == 4) {
                        showKeyChoice(1, cursorX);
                        return;
                    }
                } else if (listSelected == 2 && dialogType == 4) {
                    // Items whose mp field is 22 cannot be destroyed.
                    if (selectedItem.mp == 22) {
                        showNotice("\u8be5\u7269\u54c1\u4e0d\u53ef\u9500\u6bc1");
                    } else {
                        Card.removeFromBag(selectedItem.type, cursorX, 1);
                        // As after using it, a shortcut key that held the last one is cleared.
                        for (int i = 0; i < GameWorld.shortcutItems.length; i++) {
                            if (GameWorld.shortcutItems[i] == selectedItem && selectedItem.stack <= 0) {
                                GameWorld.clearSlot(i);
                            }
                        }
                        selectedItem = null;
                    }
                }
                showOptions((int[]) null, 0);
            } else if (GameScreen.consumeKey(524288)) {
                showOptions((int[]) null, 0);
            }
        } else {
            handleGridInput();
        }
    }

    /** Input handler: status page (attribute points) */
    private void handleStatusInput() {
        // Callback 0 applies the pending points, and callback 1 discards them and leaves the page.
        if (GameScreen.confirmShowing) {
            if (!GameScreen.consumeKey(262144) && !GameScreen.consumeKey(131136)) {
                if (GameScreen.consumeKey(524288)) {
                    GameScreen.hideConfirm(false);
                }
            } else {
                if (GameScreen.confirmCallbackId == 0) {
                    // pointDelta counts the change in free points, so it is negative when points
                    // were spent. For example, with 5 free points and two right presses on
                    // strength, pointDelta is -2 and statDelta[0] is 2. Accepting leaves 3 free
                    // points and adds 2 strength.
                    player.attributePoints += pointDelta;
                    player.addStrength(statDelta[0]);
                    player.addAgility(statDelta[1]);
                    player.addWisdom(statDelta[2]);
                    pointDelta = 0;
                    // Both outcomes reset the pending changes, so the page again shows the stored
                    // values.
                    statDelta = new short[3];
                } else if (GameScreen.confirmCallbackId == 1) {
                    pointDelta = 0;
                    statDelta = new short[3];
                    goBack();
                }
                GameScreen.hideConfirm(false);
            }
        } else if (GameScreen.consumeKey(16896)) {
            // Down leaves stat editing; up has no effect on this page.
            if (subMode == 1) {
                subMode = 0;
            }
        } else if (GameScreen.isKeyDown(32800)) {
            keyRepeat++;
            if (keyRepeat != 1 && keyRepeat < 10) {
                return;
            }
            if (subMode == 0) {
                if (cursorX > 0) {
                    cursorX--;
                }
            } else {
                // Taking a point back needs a positive delta on the stat. For example, with 5 free
                // points and pointDelta -2, left makes it -1 and reduces the stat's delta from 2
                // to 1.
                if (pointDelta < player.attributePoints - 1 && statDelta[cursorX] > 0) {
                    pointDelta++;
                    statDelta[cursorX]--;
                }
                dirPressed[0] = true;
            }
        } else if (GameScreen.isKeyDown(65664)) {
            keyRepeat++;
            if (keyRepeat != 1 && keyRepeat < 10) {
                return;
            }
            if (subMode == 0) {
                if (cursorX < statDelta.length - 1) {
                    cursorX++;
                }
            } else {
                // Spending stops once pointDelta reaches -attributePoints, so with 5 free points
                // at most five can go into the three stats combined.
                if (pointDelta > -player.attributePoints) {
                    pointDelta--;
                    statDelta[cursorX]++;
                }
                dirPressed[1] = true;
            }
        } else if (!GameScreen.consumeKey(262144) && !GameScreen.consumeKey(131136)) {
            // The right soft key first leaves editing, then asks before discarding unsaved
            // changes, and otherwise leaves the page.
            if (GameScreen.consumeKey(524288)) {
                if (subMode == 1) {
                    subMode = 0;
                } else if (pointDelta != 0) {
                    GameScreen.showConfirm("\u662f\u5426\u653e\u5f03\u5df2\u4fee\u6539\u5c5e\u6027", 1);
                } else {
                    goBack();
                }
            } else {
                // With no key handled, the direction flags and the repeat counter clear, so the
                // next press acts at once.
                for (int i = 0; i < dirPressed.length; i++) {
                    dirPressed[i] = false;
                }
                keyRepeat = 0;
            }
        } else if (subMode == 0) {
            subMode = 1;
        } else if (pointDelta != 0) {
            GameScreen.showConfirm("\u786e\u5b9a\u8fd9\u6837\u52a0\u70b9\u5417\uff1f", 0);
        }
    }

    /**
     * Opens the page of the given tab.
     *
     * @param tab 1-based tab number
     */
    private void openTab(int tab) {
        switch (tab) {
            case 1:
                openStatus();
                break;
            case 2:
                openEquip();
                break;
            case 3:
                openItems();
                break;
            case 4:
                openSkills();
                break;
            case 5:
                openQuest(true);
                break;
            case 6:
                openSystem(true);
                break;
            case 7:
                openReturnMenu(true);
                break;
            case 8:
                openNotes(true);
                // The notes page also starts the SMS script's init section right after the page is
                // set up.
                runSmsScript("init");
                break;
            default:
                break;
        }
        // Every page opened from here is marked as coming from the tab menu; handleQuestInput and
        // handleNoteBack use that mark to return there.
        fromTabMenu = true;
    }

    public void openReturnMenu(boolean returnToMain) {
        // Two-row list. returnToMain decides whether goBack re-opens the tab menu or leaves the
        // scene.
        showMenuOnReturn = returnToMain;
        screenState = 7;
        setMenuItems(new String[]{"\u8fd4\u56de\u6e38\u620f", "\u8fd4\u56de\u4e3b\u83dc\u5355"});
    }

    /** Enter skill page */
    public void openSkills() {
        screenState = 4;
        subMode = 0;
        cursorX = 0;
        // Boxes 0 and 1 are 128-pixel panels centred in the page, and box 2 is the description
        // strip 30 pixels above the bottom. All boxes are then shifted by the page origin.
        boxX = new short[]{(short) ((screenWidth - 128) / 2), (short) ((screenWidth - 128) / 2), 4};
        boxY = new short[]{20, 50, (short) (screenHeight - 30)};
        boxWidth = new short[]{128, 128, (short) (screenWidth - 8)};
        boxHeight = new short[]{156, 86, 25};
        for (int i = 0; i < boxX.length; i++) {
            boxX[i] += originX;
            boxY[i] += originY;
        }
        itemPositionsX = new short[1][];
        itemPositionsY = new short[1][];
        itemPositionsX[0] = new short[skillTable.length];
        itemPositionsY[0] = new short[skillTable.length];
        for (int i = 0; i < itemPositionsX[0].length; i++) {
            // Slots sit 50 pixels apart in three columns and 30 pixels apart in rows. Column 2 is
            // shifted a further 18 pixels, giving x offsets of 32, 82 and 150.
            itemPositionsX[0][i] = (short) (32 + i % skillColumns * 50);
            itemPositionsY[0][i] = (short) (20 + i / skillColumns * 30);
            if (i % skillColumns == 2) {
                itemPositionsX[0][i] += 18;
            }
        }
    }

    /** Build the skill table and its prerequisite links */
    public static void initSkillTable() {
        // Layout of the nine-slot grid: a nonzero entry is the skill id to load into that slot,
        // and 0 leaves a gap. prerequisites holds comma-separated slot indices for each slot.
        int[] skillIds = {1, 2, 0, 3, 4, 0, 5, 0, 0};
        String[] prerequisites = {"", "", "", "0", "1", "", "3", "", ""};
        // Skills are created only once; later calls just rebuild the prerequisite links on the
        // existing entries.
        if (skillTable == null) {
            skillTable = new ItemDef[9];
            for (int i = 0; i < skillTable.length; i++) {
                if (skillIds[i] != 0) {
                    skillTable[i] = new ItemDef();
                    skillTable[i].load(skillIds[i], i);
                }
            }
        }
        for (int i = 0; i < skillIds.length; i++) {
            if (skillIds[i] != 0 && !prerequisites[i].equals("")) {
                // For example, slot 3's "0" links the skill in slot 0 and slot 6's "3" links slot
                // 3, making a chain down column 0, while slot 4's "1" links slot 1 in column 1.
                short[] indices = GameUtil.parseShorts(GameUtil.split(prerequisites[i], ','));
                ItemDef[] children = new ItemDef[indices.length];
                for (int k = 0; k < indices.length; k++) {
                    children[k] = skillTable[indices[k]];
                }
                skillTable[i].setPrerequisites(children);
            }
        }
    }

    /** Input handler: notes */
    private void handleNoteInput() {
        // With noteState at -1, up and down move through the note list and listScroll follows the
        // cursor. In an open note they cycle choiceLabels, except in note 4, whose choices move
        // with left and right.
        if (GameScreen.consumeKey(8200)) {
            if (noteState == -1) {
                if (menuCursor > 0) {
                    menuCursor--;
                }
                // The list scrolls up once the cursor is less than two rows below the top of the
                // view.
                if (listScroll > 0 && menuCursor - listScroll < 2) {
                    listScroll--;
                }
            } else if (subMode == 0 && noteState != 4) {
                listSelected--;
                if (listSelected < 0) {
                    listSelected = (byte) (choiceLabels.length - 1);
                }
            }
        } else if (GameScreen.consumeKey(16896)) {
            if (noteState == -1) {
                menuCursor++;
                // The list scrolls down once the cursor passes row 2 while more rows remain; with
                // 5 rows and 8 entries, cursor 3 moves listScroll from 0 to 1. Passing the last
                // entry wraps to the top and resets the scroll.
                if (menuCursor > 2 && listScroll + rows < menuItems.size()) {
                    listScroll++;
                }
                if (menuCursor > menuItems.size() - 1) {
                    menuCursor = 0;
                    listScroll = 0;
                }
            } else if (subMode == 0 && noteState != 4) {
                listSelected++;
                if (listSelected > choiceLabels.length - 1) {
                    listSelected = 0;
                }
            }
        } else if (GameScreen.consumeKey(32800)) {
            if (subMode == 0 && noteState == 4) {
                listSelected--;
                if (listSelected < 0) {
                    listSelected = (byte) (choiceLabels.length - 1);
                }
            }
        } else if (GameScreen.consumeKey(65664)) {
            if (subMode == 0 && noteState == 4) {
                listSelected++;
                if (listSelected > choiceLabels.length - 1) {
                    listSelected = 0;
                }
            }
        } else if (GameScreen.consumeKey(131136)) {
            // Accept on the list opens that row's note id through showNote, passing screenState
            // (8) so that backing out returns to the list. Inside a note, accept switches from the
            // choices to the text view.
            if (noteState == -1) {
                noteSelect = noteOptions[menuCursor];
                showNote(noteSelect, screenState);
            } else if (subMode == 0) {
                subMode = 1;
            }
        } else if (GameScreen.consumeKey(524288)) {
            handleNoteBack();
        } else if (GameScreen.consumeKey(262144) && noteState != -1) {
            if (subMode == 0) {
                subMode = 1;
            } else {
                runSmsScript("send");
            }
        }
    }

    /** Place a dropped item near the player */
    public static void placeItem(Card item) {
        // Tries the tile in the player's facing direction first. If that tile is blocked, it tries
        // the other entries among the first three directions with a random offset of up to 5 each
        // way, and keeps the last try even if none was walkable.
        int tx = GameWorld.aroundPlayer[GameWorld.player.facing][0];
        int ty = GameWorld.aroundPlayer[GameWorld.player.facing][1];
        if (!GameWorld.isTileWalkable(tx, ty)) {
            for (int k = 0; k < 3; k++) {
                if (k != GameWorld.player.facing) {
                    tx = GameWorld.aroundPlayer[k][0] + GameUtil.randomBetween(-5, 5);
                    ty = GameWorld.aroundPlayer[k][1] + GameUtil.randomBetween(-5, 5);
                    if (GameWorld.isTileWalkable(tx, ty)) {
                        break;
                    }
                }
            }
        }
        // Both the drawn position and the target get the same point, so the card's position and
        // its target match.
        item.setPixelPosition(tx, ty);
        item.targetX = (short) tx;
        item.targetY = (short) ty;
        GameWorld.addCard(item);
        // The card is now placed in the world, so any GameWorld.shortcutItems slot still referencing
        // it is cleared.
        for (int i = 0; i < GameWorld.shortcutItems.length; i++) {
            if (GameWorld.shortcutItems[i] == item) {
                GameWorld.clearSlot(i);
                break;
            }
        }
    }

    /** Back button handler of the note page */
    private void handleNoteBack() {
        // From the list it goes back to the tab menu if it was opened from there; otherwise it
        // resumes any paused script and leaves with code 8. From a note it leaves the text view
        // first, then follows returnState.
        if (noteState == -1) {
            if (fromTabMenu) {
                goBack();
                fromTabMenu = false;
            } else {
                if (noteArgs != null) {
                    noteArgs.setRunning(true);
                    noteArgs = null;
                }
                exitScene(8);
            }
        } else {
            System.out.println("-noteReturnState----------   " + returnState);
            if (subMode == 1) {
                subMode = 0;
            } else if (returnState == 8) {
                noteState = -1;
            } else if (returnState == -1) {
                if (noteArgs != null) {
                    noteArgs.setRunning(true);
                    noteArgs = null;
                }
                exitScene(8);
            } else {
                screenState = returnState;
            }
        }
    }

    /** Go back to the previous screen */
    public void goBack() {
        if (showMenuOnReturn) {
            openGameMenu(false);
        } else {
            exitScene(0);
        }
    }

    /** Set the tab cursor, then open that tab */
    public void selectTab(int tab) {
        // Keeps the tab menu cursor in step with the page, because openTab takes a 1-based number
        // and currentTab is 0-based.
        currentTab = (byte) (tab - 1);
        openTab(tab);
    }

    // ── Dialog input handler ─────────────────────────────────
    public static void handleDialogInput() {
        // Moves the dialog row with wrap-around; for example, up from row 0 of a two-entry list
        // goes to row 1. The caller tests accept and cancel after this returns.
        if (GameScreen.consumeKey(8200)) {
            listSelected--;
            if (listSelected < 0) {
                listSelected = (byte) (dialogIds.length - 1);
            }
        } else if (GameScreen.consumeKey(16896)) {
            listSelected++;
            if (listSelected >= dialogIds.length) {
                listSelected = 0;
            }
        }
    }

    /** Grid navigation shared by inventory and shop pages */
    private void handleGridInput() {
        // Shared by the inventory (3), the buying shop (12) and the selling shop (13). subMode 0
        // is the inventory category strip, 3 the shop category strip and 1 the item grid, where
        // cursorX is a cell index and cursorY the category row.
        if (GameScreen.isKeyDown(8200)) {
            if (!keysEnabled) {
                return;
            }
            keyRepeat++;
            if (keyRepeat != 1 && keyRepeat < 10) {
                return;
            }
            if (subMode != 0) {
                if (subMode == 1) {
                    // Up from the first grid row leaves the grid: to the inventory strip, or to
                    // the shop strip when the buying shop has more than one category. Otherwise it
                    // moves up one row and scrolls if that row is above the view.
                    if (cursorX < cols) {
                        if (screenState == 3) {
                            subMode = 0;
                        } else if (screenState == 12) {
                            if (itemGrid.length > 1) {
                                subMode = 3;
                            }
                        } else if (screenState == 13) {
                            subMode = 3;
                        }
                    } else {
                        cursorX -= cols;
                        if (cursorX < scrollRow * cols) {
                            scrollRow--;
                        }
                    }
                    statDelta = new short[5];
                } else if (subMode == 3) {
                }
            }
        } else if (GameScreen.isKeyDown(16896)) {
            if (!keysEnabled) {
                return;
            }
            keyRepeat++;
            if (keyRepeat != 1 && keyRepeat < 10) {
                return;
            }
            if (subMode == 0) {
                subMode = 1;
                cursorX = 0;
                scrollRow = 0;
            } else if (subMode == 1) {
                // Down moves one row. Past the last cell it jumps to the top of the next column:
                // with 18 cells, cell 14 gives 20, then 20 % 6 + 1 = 3. From the last column it
                // clamps to the last cell, so cell 17 stays at 17.
                cursorX += cols;
                int maxIdx = Card.slotExtra - 1;
                // The buying shop's grid length comes from its category row; the inventory and
                // selling shop use Card.slotExtra.
                if (screenState == 12) {
                    maxIdx = itemGrid[cursorY].length - 1;
                }
                if (cursorX > maxIdx) {
                    cursorX = (short) (cursorX % cols + 1);
                    if (cursorX > cols - 1) {
                        cursorX = (short) maxIdx;
                    } else {
                        scrollRow = 0;
                    }
                } else if (cursorX >= (rows + scrollRow) * cols) {
                    scrollRow++;
                }
            } else if (subMode == 3) {
                subMode = 1;
            }
        } else if (GameScreen.isKeyDown(32800)) {
            if (!keysEnabled) {
                return;
            }
            keyRepeat++;
            if (keyRepeat != 1 && keyRepeat < 10) {
                return;
            }
            // Left on a strip moves the category. In the grid it moves one cell and scrolls up
            // when it wraps into a row above the view.
            if (subMode == 0) {
                if (cursorY > 0) {
                    cursorY--;
                }
            } else if (subMode == 1) {
                cursorX--;
                if (cursorX < 0) {
                    cursorX = 0;
                } else if (cursorX < scrollRow * cols && cursorX % cols == cols - 1) {
                    scrollRow--;
                }
            } else if (subMode == 3 && cursorY > 0) {
                cursorY--;
            }
        } else if (GameScreen.isKeyDown(65664)) {
            if (!keysEnabled) {
                return;
            }
            keyRepeat++;
            if (keyRepeat != 1 && keyRepeat < 10) {
                return;
            }
            if (subMode == 0) {
                // The inventory strip has five categories, 0 to 4.
                if (cursorY < 4) {
                    cursorY++;
                }
            } else if (subMode == 1) {
                // Right in the grid stops at the last cell and scrolls when it wraps into a row
                // below the view.
                int maxIdx = Card.slotExtra - 1;
                if (screenState == 12) {
                    maxIdx = itemGrid[cursorY].length - 1;
                }
                cursorX++;
                if (cursorX > maxIdx) {
                    cursorX = (short) maxIdx;
                } else if (cursorX >= (rows + scrollRow) * cols && cursorX % cols == 0) {
                    scrollRow++;
                }
            } else if (subMode == 3 && cursorY < itemPositionsX[0].length - 1) {
                cursorY++;
            }
        } else if (GameScreen.consumeKey(393280)) {
            if (subMode == 0) {
                subMode = 1;
                cursorX = 0;
                scrollRow = 0;
            } else if (subMode == 1) {
                // Accept acts on the selectedItem left by the last paint. The buying shop requires
                // a positive defense and the selling shop a positive value before the option list
                // opens.
                if (screenState == 3) {
                    // The inventory options appear only for items whose type is 4.
                    if (selectedItem != null && selectedItem.type == 4) {
                        showOptions(new int[]{2, 13, 4, 1}, 4);
                    }
                } else if (screenState == 12) {
                    if (selectedItem != null && selectedItem.defense > 0) {
                        showOptions(new int[]{8, 1}, 1);
                        buyCount = 1;
                    }
                } else if (screenState == 13 && selectedItem != null && selectedItem.value > 0) {
                    showOptions(new int[]{9, 1}, 0);
                    buyCount = 1;
                }
            } else if (subMode == 3) {
                subMode = 1;
            }
        } else if (GameScreen.consumeKey(524288)) {
            if (!keysEnabled) {
                return;
            }
            // Back on the inventory leaves the grid and then the page. In a shop it goes from the
            // grid to the strip, then leaves with code 12.
            if (screenState != 12 && screenState != 13) {
                if (subMode == 1) {
                    subMode = 0;
                    selectedItem = null;
                } else {
                    goBack();
                }
            } else if (subMode == 1) {
                subMode = 3;
            } else {
                exitScene(12);
            }
        } else {
            // With no key held, keyRepeat resets so that the next press moves at once.
            keyRepeat = 0;
        }
    }

    /** Clear menu state */
    public void reset() {
        // Drops the page layouts, the shop stock and the SMS script and restores the defaults, so
        // the next page opens from scratch. The main menu's load path calls it after loading a
        // slot.
        smsScript = null;
        itemPositionsX = null;
        itemPositionsY = null;
        labelX = null;
        labelY = null;
        fromTabMenu = false;
        paused = false;
        drawnFlag = false;
        selectedItem = null;
        showMenuOnReturn = true;
        itemGrid = null;
    }

    public void exitScene(int code) {
        // Only records the code. paint performs the exit on its next call by pausing the scene and
        // reporting returnCode to the owner.
        returnCode = (byte) code;
        screenState = 100;
        redrawNeeded = true;
    }

    /** Per-frame logic */
    public void process() {
        if (paused) {
            return;
        }
        // Runs each frame while not paused; only the notes page has work here.
        switch (screenState) {
            case 8:
                // A returnSend request runs the script's main section once.
                if (sendReturn) {
                    sendReturn = false;
                    runSmsScript("main");
                }
                // report the finished SMS send to the script
                if (smsPending && smsResult != -1) {
                    if (smsResult == 1) {
                        smsScript.pushBoolean(true);
                    } else {
                        smsScript.pushBoolean(false);
                    }
                    // The script, paused by sendSms, resumes with the pushed result. Clearing
                    // smsPending then lets handleInput take keys again.
                    smsScript.setRunning(true);
                    smsPending = false;
                    smsThread = null;
                }
                break;
            default:
                break;
        }
    }

    public void beforePaint(Graphics g) {
        // Setting loadState to 1 here enables input handling in handleKeyInput and handleInput.
        loadState = 1;
    }

    /** Render */
    public void paint(Graphics g) {
        if (paused) {
            return;
        }
        drawnFlag = true;
        switch (screenState) {
            case 1:
                drawStatus(g);
                break;
            case 2:
                drawEquip(g);
                break;
            case 3:
                drawItems(g);
                break;
            case 4:
                drawSkills(g);
                break;
            case 5:
                drawQuest(g);
                break;
            case 6:
                drawSystem(g);
                break;
            case 7:
                drawReturnMenu(g);
                break;
            case 8:
                drawNotes(g);
                break;
            case 12:
            case 13:
                drawShop(g);
                break;
            case 30:
                drawMainMenu(g, 30);
                break;
            case 101:
                drawGameMenu(g);
                break;
            default:
                break;
        }
        // A notice is drawn over any page, in a panel one line high centred vertically.
        if (cueActive) {
            GameScreen.drawPanel(originX, originY + screenHeight / 2 - 24, screenWidth, GameScreen.fontHeight + 10);
            ResourceManager.drawText(noticeText, originX + screenWidth / 2, originY + screenHeight / 2 - 20, 17,
                    16777215, 2000);
        }
        // The exit runs after the page has been drawn once more. paused then stops further input,
        // logic and drawing.
        if (screenState == 100) {
            paused = true;
            owner.onEvent(screenId, returnCode, 0);
        }
    }

    public void openMainMenu() {
        // Loads the main menu script and music, then runs the script's init section, which can set
        // entries and counts through runScript. The scene starts on the start prompt, sub-screen
        // 0.
        mainMenuScript = ResourceManager.loadScript("/gamess/mainmenu.s");
        GameScreen.playMusic("/music/menu.mid", -1);
        runMainMenuScript("init");
        GameUtil.setCurrentPanel(mainMenuScript);
        cursorX = 0;
        cursorY = 0;
        screenState = 30;
        subMode = 0;
        showMenuOnReturn = false;
        animTick = 0;
    }

    private void drawMainMenu(Graphics g, int state) {
        // subMode picks the sub-screen: 0 the start prompt, 1 the entry carousel, 2 the load
        // slots, 3 the help text, 4 to 6 the prompts whose keys lead to links or to leaving the
        // application, and 7 the volume.
        switch (subMode) {
            case 0:
                ResourceManager.drawImage(76, 0, 0, 0);
                animTick = (byte) (++animTick % 100);
                // The prompt blinks: it is hidden while animTick % 10 is 0 or 1 and for the first
                // three ticks after each wrap. Four copies in colour 0, offset by one pixel each
                // way, outline the final text.
                if (animTick > 2 && animTick % 10 > 1) {
                    int lift = 13;
                    String prompt = "\u6309\u786e\u5b9a\u952e\u8fdb\u5165\u6e38\u620f";
                    ResourceManager.drawText(prompt, GameScreen.screenWidth / 2 - 1, GameScreen.screenHeight - lift, 33, 0, 2000);
                    ResourceManager.drawText(prompt, GameScreen.screenWidth / 2, GameScreen.screenHeight - lift - 1, 33, 0, 2000);
                    ResourceManager.drawText(prompt, GameScreen.screenWidth / 2 + 1, GameScreen.screenHeight - lift, 33, 0, 2000);
                    ResourceManager.drawText(prompt, GameScreen.screenWidth / 2, GameScreen.screenHeight - lift + 1, 33, 0, 2000);
                    ResourceManager.drawText(prompt, GameScreen.screenWidth / 2, GameScreen.screenHeight - lift, 33, 16777215,
                            2000);
                }
                break;
            case 1: {
                ResourceManager.drawImage(76, 0, 0, 0);
                drawFrame(-1, GameScreen.screenHeight - 35, GameScreen.screenWidth + 2, 25, 2171169);
                // Only the entry at cursorX is shown. The images on either side move by one pixel,
                // in opposite directions, every two frames.
                String item = (String) menuItems.elementAt(cursorX);
                ResourceManager.drawText(item, GameScreen.screenWidth / 2, GameScreen.screenHeight - 32, 17,
                        item.equals("\u66f4\u591a\u6e38\u620f") ? 16711680 : 16776960, 2000);
                animTick = (byte) ((animTick + 1) % 100);
                ResourceManager.drawImage(100, (GameScreen.screenWidth >> 1) + 60 + (animTick % 4 > 1 ? -1 : 1),
                        GameScreen.screenHeight - 30, 0);
                ResourceManager.drawImage(100, (GameScreen.screenWidth >> 1) - 60 + (animTick % 4 > 1 ? 1 : -1),
                        GameScreen.screenHeight - 30, 24, 2, 2000);
                break;
            }
            case 2:
                ResourceManager.drawImage(76, 0, 0, 0);
                for (int i = 0; i < 3; i++) {
                    int px = originX + 11;
                    // Three slot frames 61 pixels apart. The selected slot is drawn with the
                    // highlight frame, slightly larger than the others.
                    int py = originY + 14 + i * 61;
                    if (cursorY == i) {
                        drawHighlightFrame(px - 2, py, 159, 59);
                    } else {
                        drawRoundedFrame(px, py, 154, 59);
                    }
                    if (GameWorld.slotLabels[i].equals("")) {
                        ResourceManager.drawText("- \u7a7a -", px + 77, py + 20, 17, 16777215, 2000);
                    } else {
                        GameUtil.drawTextInRect(GameWorld.slotLabels[i], px + 77, py + 8, 150, 17, 16777215);
                    }
                }
                drawDialog(g);
                break;
            case 3:
                GameUtil.drawText(helpText, 5, 5, GameScreen.screenWidth - 10, GameScreen.screenHeight - 30, 20, 16777215);
                drawShadowText("\u8fd4\u56de", GameScreen.screenWidth - 8, GameScreen.screenHeight - 5, 40, 16777215,
                        2000, 0);
                break;
            case 4:
                drawShadowText("\u786e\u5b9a\u9000\u51fa", GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 33,
                        16777215, 2000, 0);
                drawShadowText("\u5426", 5, GameScreen.screenHeight - 5, 36, 16777215, 2000, 0);
                drawShadowText("\u662f", GameScreen.screenWidth - 5, GameScreen.screenHeight - 5, 40, 16777215, 2000, 0);
                break;
            case 5:
                GameUtil.drawText("\u662f\u5426\u8fde\u63a5\u7f51\u5740/n\u9000\u51fa\u6e38\u620f", GameScreen.screenWidth / 2,
                        GameScreen.screenHeight / 2, GameScreen.screenWidth, GameScreen.screenHeight, 17, 16777215);
                drawShadowText("\u786e\u5b9a", 5, GameScreen.screenHeight - 5, 36, 16777215, 2000, 0);
                drawShadowText("\u8fd4\u56de", GameScreen.screenWidth - 5, GameScreen.screenHeight - 5, 40, 16777215,
                        2000, 0);
                break;
            case 6:
                ResourceManager.drawRect((byte) 1, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, true, 0, 0, 2000);
                ResourceManager.drawImage(5, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 + 40, 33);
                GameUtil.drawTextInRect("\n\u66f4\u591a\u7cbe\u5f69\u6e38\u620f/n\u5c3d\u5728\u6e38\u620f\u5929\u5730/wap.games.example",
                        GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - GameScreen.fontHeight * 2,
                        GameScreen.screenWidth, 17, 16777215);
                drawShadowText("\u786e\u8ba4", 5, GameScreen.screenHeight - 5, 36, 16777215, 2000, 0);
                drawShadowText("\u9000\u51fa", GameScreen.screenWidth - 5, GameScreen.screenHeight - 5, 40, 16777215,
                        2000, 0);
                break;
            case 7:
                countTick(GameScreen.screenWidth >> 1, 150, true);
                drawShadowText("\u8fd4\u56de", GameScreen.screenWidth - 5, GameScreen.screenHeight - 5, 40, 16777215,
                        2000, 0);
                break;
            default:
                break;
        }
    }

    /**
     * The shadow is the same text one pixel to the right in shadowColor, drawn first so that the
     * main text sits on top.
     */
    private void drawShadowText(String text, int x, int y, int anchor, int color, int alpha, int shadowColor) {
        ResourceManager.drawText(text, x + 1, y, anchor, shadowColor, alpha);
        ResourceManager.drawText(text, x, y, anchor, color, alpha);
    }

    public void handleMainMenuInput() {
        switch (subMode) {
            case 0:
                // Fire is ignored while animTick is 0 to 6. Accepting zeroes GameScreen.keyState,
                // which drops other pending keys.
                if (animTick > 6 && GameScreen.consumeKey(131136)) {
                    animTick = 0;
                    subMode = 1;
                    GameScreen.keyState = 0;
                }
                break;
            case 1:
                // Left and right wrap over menuCount entries.
                if (GameScreen.consumeKey(65664)) {
                    if (cursorX < menuCount - 1) {
                        cursorX++;
                    } else {
                        cursorX = 0;
                    }
                } else if (GameScreen.consumeKey(32800)) {
                    if (cursorX > 0) {
                        cursorX--;
                    } else {
                        cursorX = (short) (byte) (menuCount - 1);
                    }
                } else if (GameScreen.consumeKey(393280)) {
                    // Accept hands control to the script's main section, which can read the entry
                    // through the getMenuSelect command.
                    runMainMenuScript("main");
                    if (cursorX == 0) {
                    }
                }
                break;
            case 2:
                // On the load screen, slots 0 to 2 wrap both ways. Accepting a used slot opens the
                // {6, 1} list, and row 0 of that list loads the slot and resets the scene state.
                if (dialogVisible) {
                    handleDialogInput();
                    if (GameScreen.consumeKey(393280)) {
                        if (dialogType == 0) {
                            if (listSelected == 0) {
                                GameScreen.mapView.loadFromSlot(cursorY);
                                reset();
                            }
                            showOptions((int[]) null, 0);
                        }
                    } else if (GameScreen.consumeKey(524288)) {
                        showOptions((int[]) null, 0);
                    }
                } else if (GameScreen.consumeKey(16896)) {
                    if (cursorY < 2) {
                        cursorY++;
                    } else {
                        cursorY = 0;
                    }
                } else if (GameScreen.consumeKey(8200)) {
                    if (cursorY > 0) {
                        cursorY--;
                    } else {
                        cursorY = 2;
                    }
                } else if (GameScreen.consumeKey(393280)) {
                    if (!GameWorld.slotLabels[cursorY].equals("")) {
                        showOptions(new int[]{6, 1}, 0);
                    } else {
                        showNotice("\u6ca1\u6709\u5b58\u6863");
                    }
                } else if (GameScreen.consumeKey(524288)) {
                    subMode = 1;
                }
                break;
            case 3:
                if (GameScreen.consumeKey(524288)) {
                    subMode = 1;
                }
                break;
            case 4:
                // The left soft key returns to the carousel and the right soft key moves on to
                // sub-screen 6.
                if (GameScreen.consumeKey(262144)) {
                    subMode = 1;
                } else if (GameScreen.consumeKey(524288)) {
                    subMode = 6;
                }
                break;
            case 5:
                if (GameScreen.consumeKey(262144)) {
                    BeginMidlet.openUrl(moreUrl, true);
                } else if (GameScreen.consumeKey(524288)) {
                    subMode = 1;
                }
                break;
            case 6:
                // The left soft key opens exitUrl and the right soft key exits the application.
                if (GameScreen.consumeKey(262144)) {
                    BeginMidlet.openUrl(exitUrl, true);
                } else if (GameScreen.consumeKey(524288)) {
                    BeginMidlet.exitApp();
                }
                break;
            case 7:
                // Volume uses the same steps as the system page, but reads keys with isKeyDown, so
                // it changes every frame while a key is held.
                if (GameScreen.isKeyDown(65664)) {
                    if (GameScreen.musicVolume < 100) {
                        GameScreen.musicVolume += 30;
                        if (GameScreen.musicVolume >= 90) {
                            GameScreen.musicVolume = 100;
                        }
                        GameScreen.setMusicVolume(GameScreen.musicVolume);
                    }
                } else if (GameScreen.isKeyDown(32800)) {
                    if (GameScreen.musicVolume > 0) {
                        GameScreen.musicVolume -= 30;
                        if (GameScreen.musicVolume < 0) {
                            GameScreen.musicVolume = 0;
                        }
                        GameScreen.setMusicVolume(GameScreen.musicVolume);
                    }
                } else if (GameScreen.consumeKey(524288)) {
                    subMode = 1;
                }
                break;
            default:
                break;
        }
    }

    /** Open the in-game tab menu; when returnToGame it slides in from size 1 */
    public void openGameMenu(boolean returnToGame) {
        // The panel is two characters plus 4 pixels wide and one font line per tab tall. With
        // returnToGame it starts at 1 by 1 and drawGameMenu grows it each frame; otherwise it
        // appears at full size.
        screenState = 101;
        slideTargetW = new short[]{(short) (GameScreen.charWidth * 2 + 4)};
        slideTargetH = new short[]{(short) (GameScreen.fontHeight * tabNames.length + 2)};
        boxX = new short[]{0};
        // drawGameMenu recomputes boxY each frame so that the panel's bottom stays on the screen's
        // bottom edge.
        boxY = new short[]{GameScreen.screenHeight};
        boxWidth = new short[]{returnToGame ? (short) 1 : slideTargetW[0]};
        boxHeight = new short[]{returnToGame ? (short) 1 : slideTargetH[0]};
        slideStep = new short[]{16};
        // The height step is a third of the target plus one. With a 16-pixel font and 8 tabs the
        // target is 130 and the step is 44: the height goes 1, 45, 89, 133, then clamps to 130 on
        // the next frame.
        slideStepHeight = new short[]{(short) (slideTargetH[0] / 3 + 1)};
        itemPositionsX = new short[1][];
        itemPositionsY = new short[1][];
        itemPositionsX[0] = new short[tabNames.length];
        itemPositionsY[0] = new short[tabNames.length];
        for (int i = 0; i < itemPositionsX[0].length; i++) {
            itemPositionsX[0][i] = 2;
            itemPositionsY[0][i] = (short) (1 + i * GameScreen.fontHeight);
        }
    }

    private void drawGameMenu(Graphics g) {
        if (screenState != 101) {
            return;
        }
        // boxWidth has a single entry only while the tab menu layout is current.
        if (boxWidth.length == 1) {
            if (boxWidth[0] < slideTargetW[0]) {
                boxWidth[0] += slideStep[0];
            } else {
                boxWidth[0] = slideTargetW[0];
            }
            if (boxHeight[0] < slideTargetH[0]) {
                boxHeight[0] += slideStepHeight[0];
            } else {
                boxHeight[0] = slideTargetH[0];
            }
            boxY[0] = (short) (GameScreen.screenHeight - boxHeight[0]);
            GameUtil.drawShadowBox(boxX[0], boxY[0], boxWidth[0], boxHeight[0], 16777215, 2171169);
        }
        // Labels appear only once the height has reached its target, so nothing is drawn over a
        // panel that is still opening.
        if (boxHeight[0] == slideTargetH[0]) {
            int half = GameScreen.fontHeight >> 1;
            for (int i = 0; i < itemPositionsX[0].length; i++) {
                int px = boxX[0] + itemPositionsX[0][i];
                int py = boxY[0] + itemPositionsY[0][i];
                // The current tab gets a four-band highlight: a 1-pixel top line, two half-line
                // bands and a 1-pixel closing line.
                if (i == currentTab) {
                    ResourceManager.drawRect((byte) 1, px - 1, py, slideTargetW[0] - 2, 1, true, 0, 5673472, 2000);
                    ResourceManager.drawRect((byte) 1, px - 1, py + 1, slideTargetW[0] - 2, half, true, 0, 8574227, 2000);
                    ResourceManager.drawRect((byte) 1, px - 1, py + half + 1, slideTargetW[0] - 2, half, true, 0, 5673472,
                            2000);
                    ResourceManager.drawRect((byte) 1, px - 1, py + GameScreen.fontHeight, slideTargetW[0] - 2, 1, true, 0,
                            3632154, 2000);
                }
                ResourceManager.drawText(tabNames[i], px + 1, py, 0, 16777215, 2000);
            }
        }
    }

    private void drawReturnMenu(Graphics g) {
        drawTitlePanel(g);
        drawMenuList(g);
    }

    private void drawSkills(Graphics g) {
        drawTitlePanel(g);
        // The skill points box sits 13 pixels above the description strip, aligned to the page's
        // right edge.
        GameUtil.drawNestedFrame(originX + screenWidth - 83, boxY[2] - 13, 78, 11, new int[]{16777215}, 1640451);
        GameUtil.drawNumberReversed(0, "" + player.skillPoints, originX + screenWidth - 8, boxY[2] - 12, 2000);
        for (int i = 0; i < skillTable.length; i++) {
            if (skillTable[i] != null) {
                int px = boxX[0] + itemPositionsX[0][i];
                int py = boxY[0] + itemPositionsY[0][i];
                // Unlearned skills use sprite sheet 83 and learned ones sheet 82; the icon frame
                // comes from iconAction.
                if (skillTable[i].level == 0) {
                    SkillEffect.skillSprite.spriteSheet = 83;
                } else {
                    SkillEffect.skillSprite.spriteSheet = 82;
                }
                SkillEffect.skillSprite.setAction(skillTable[i].iconAction);
                SkillEffect.skillSprite.draw(px + 9, py + 18, 2000);
                if (cursorX == i) {
                    drawCursorFrame(px - 2, py - 2, 23, 23);
                } else {
                    GameUtil.drawShadowBox(px, py, 19, 19, 10790564, -1);
                }
                if (skillTable[i].level > 0) {
                    GameUtil.drawNumber(0, "" + skillTable[i].level, px + 20, py + 15, 2000);
                }
                if (skillTable[i].prerequisites != null) {
                    // arrows pointing from each prerequisite
                    for (int j = 0; j < skillTable[i].prerequisites.length; j++) {
                        if (skillTable[i].prerequisites[j] != null) {
                            // The arrow goes above the icon when the prerequisite is in the same
                            // column, to its left when the prerequisite is in a column further
                            // left, and to its right otherwise.
                            int fromColumn = skillTable[i].prerequisites[j].slotIndex % skillColumns;
                            int toColumn = i % skillColumns;
                            if (fromColumn == toColumn) {
                                ResourceManager.drawImage(91, px + 9, py - 2, 33, 5, 2000);
                            } else if (fromColumn < toColumn) {
                                ResourceManager.drawImage(91, px - 2, py + 7, 24);
                            } else {
                                ResourceManager.drawImage(91, px + 21, py + 7, 20, 2, 2000);
                            }
                        }
                    }
                }
            }
        }
        drawFrame(boxX[2], boxY[2], boxWidth[2], boxHeight[2], 16777213);
        // The description scrolls when it is wider than the strip; drawMarquee keeps its position
        // across frames.
        drawMarquee(skillTable[cursorX].describe(), boxX[2] + 2, boxY[2] + 2, boxWidth[2] - 4);
        drawDialog(g);
        GameWorld.drawSpellSlots(g);
    }

    private void drawShop(Graphics g) {
        drawHighlightFrame(originX, originY, screenWidth, screenHeight);
        ResourceManager.drawRect((byte) 1, originX + 6, originY + 3, 164, 1, true, 0, 14540253, 2000);
        ResourceManager.drawRect((byte) 1, originX + 5, originY + 3 + 1, 166, 1, true, 0, 14540253, 2000);
        ResourceManager.drawRect((byte) 1, originX + 4, originY + 3 + 2, 168, 2, true, 0, 11974326, 2000);
        ResourceManager.drawRect((byte) 1, originX + 4, originY + 3 + 4, 168, 4, true, 0, 8816262, 2000);
        ResourceManager.drawRect((byte) 1, originX + 4, originY + 3 + 8, 168, 10, true, 0, 9605778, 2000);
        // The buying shop draws its stock grid and the selling shop draws the player's bags.
        Card[][] grid = this.itemGrid;
        if (screenState == 12) {
            grid = this.itemGrid;
        } else if (screenState == 13) {
            grid = Card.bags;
        }
        // The arrows sit just outside the category strip, whose half-width grows by 13 pixels per
        // category.
        ResourceManager.drawImage(90, originX + screenWidth / 2 - 9 - 6 - grid.length * 13, originY + 32, 24);
        ResourceManager.drawImage(90, originX + screenWidth / 2 + 9 + 6 + grid.length * 13, originY + 32, 20, 2, 2000);
        for (int i = 0; i < itemPositionsX[0].length; i++) {
            if (cursorY == i) {
                GameUtil.drawShadowBox(itemPositionsX[0][i], itemPositionsY[0][i], 19, 19, 10790564, 444415);
            } else {
                GameUtil.drawShadowBox(itemPositionsX[0][i], itemPositionsY[0][i], 19, 19, 10790564, 529449);
            }
            categorySprite.setAction(categoryIcons[i]);
            categorySprite.draw(itemPositionsX[0][i] + 10, itemPositionsY[0][i] + 17, 2000);
        }
        for (int i = 0; i < 2; i++) {
            drawFrame(boxX[i], boxY[i], boxWidth[i], boxHeight[i], 16777213);
        }
        // The scroll bar shows the cursor's row out of the row count of the current category.
        drawScrollBar(boxX[0] + boxWidth[0] - 14, boxY[0], boxHeight[0], cursorX / cols, grid[cursorY].length / cols);
        ResourceManager.drawImage(92, boxX[0] + 68 + 78, boxY[0] + boxHeight[0] + 1, 0);
        GameUtil.drawNestedFrame(boxX[0] + 68, boxY[0] + boxHeight[0] + 1 + 5, 78, 11, new int[]{16777215}, 1640451);
        GameUtil.drawNumberReversed(0, "" + Card.gold, boxX[0] + 68 + 74, boxY[0] + boxHeight[0] + 7, 2000);
        // selectedItem is rebuilt every frame: it stays null unless the grid has focus and the
        // cursor cell is on screen.
        selectedItem = null;
        // Draws rows * cols cells starting at row scrollRow. With 2 rows and scrollRow 1 that is
        // cells 6 to 17, clipped to the row's length.
        int endIndex = Math.min(grid[cursorY].length, cols * rows + cols * scrollRow);
        for (int i = cols * scrollRow; i < endIndex; i++) {
            int index = i - cols * scrollRow;
            short px = (short) (boxX[0] + itemPositionsX[1][index]);
            short py = (short) (boxY[0] + itemPositionsY[1][index]);
            if (subMode == 1 && cursorX == i) {
                selectedItem = grid[cursorY][i];
                GameUtil.drawShadowBox(px, py, 19, 19, 10790564, 444415);
            } else {
                GameUtil.drawShadowBox(px, py, 19, 19, 10790564, 529449);
            }
            if (grid[cursorY][i] != null) {
                grid[cursorY][i].renderWithOffset(px + 9, py + 16);
            }
        }
        if (selectedItem != null) {
            GameUtil.drawText(selectedItem.getDisplayName(), boxX[1] + 4, boxY[1] + 4, boxWidth[1] - 8,
                    boxHeight[1] - 8 - GameScreen.fontHeight, 0, 13631388);
            // The buying shop shows value (buy price) and the selling shop defense (sell price).
            if (screenState == 12) {
                ResourceManager.drawText("\u4ef7\u503c" + selectedItem.value + "\u91d1", boxX[1] + boxWidth[1] - 2,
                        boxY[1] + boxHeight[1] - 2, 40, 16773205, 2000);
            } else if (screenState == 13) {
                ResourceManager.drawText("\u4ef7\u503c" + selectedItem.defense + "\u91d1", boxX[1] + boxWidth[1] - 2,
                        boxY[1] + boxHeight[1] - 2, 40, 16773205, 2000);
            }
        }
        drawDialog(g);
    }

    /** Preview the stat change of equipping item into slot index */
    private void updateEquipDelta(int index, Card item) {
        // Computes once per selection, with index 6 marking the preview as done. The difference is
        // the item's stats minus those of the item already in the slot: a slot holding attack 5
        // and an item with attack 8 give delta[2] = 3. A null item clears the preview.
        short[] delta = this.statDelta;
        if (item != null) {
            if (delta[6] == 0) {
                if (Card.equippedSlots[index] != null) {
                    delta[0] -= Card.equippedSlots[index].hp;
                    delta[1] -= Card.equippedSlots[index].mp;
                    delta[2] -= Card.equippedSlots[index].attack;
                    delta[3] -= Card.equippedSlots[index].defense;
                    delta[4] -= Card.equippedSlots[index].speed;
                    delta[5] -= Card.equippedSlots[index].hitY;
                }
                delta[0] += item.hp;
                delta[1] += item.mp;
                delta[2] += item.attack;
                delta[3] += item.defense;
                delta[4] += item.speed;
                delta[5] += item.hitY;
                delta[6] = 1;
            }
        } else if (delta[6] != 0) {
            for (int i = 0; i < delta.length; i++) {
                delta[i] = 0;
            }
        }
    }

    /** Draw a string, scrolling it horizontally if it is wider than the box */
    private static void drawMarquee(String str, int x, int y, int w) {
        if (str != null) {
            if (!str.equals(scrollText)) {
                scrollOffset = 0;
                scrollText = str;
                scrollWidth = (short) GameScreen.font.stringWidth(str);
                // Text within 10 pixels of the box width already counts as too wide and scrolls.
                if (scrollWidth >= w - 10) {
                    scrollDelay = 10; // wait 10 frames before scrolling
                } else {
                    scrollDelay = -1; // no scroll needed — draw centered
                }
            }
            if (scrollDelay >= 0) {
                if (scrollDelay > 0) {
                    scrollDelay--;
                } else {
                    // Scrolls one pixel per frame. Once the text is 5 pixels past its own width
                    // off the left edge, it restarts at w + 5.
                    scrollOffset--;
                }
                if (scrollOffset < -scrollWidth - 5) {
                    scrollOffset = (short) (w + 5); // re-enter from the right
                }
                ResourceManager.drawClippedText(str, x + scrollOffset, y, x, y, w, 20, 20, 13631388, 2000);
            } else {
                // Fitting text is centred on the page rather than on the box, while still clipped
                // to the box.
                ResourceManager.drawClippedText(str, originX + (screenWidth >> 1), y, x, y, w, 20, 17, 13631388, 2000);
            }
        }
    }

    private void drawSystem(Graphics g) {
        drawTitlePanel(g);
        if (subMode == 0) {
            // The arrows beside the option title animate only while the strip has focus.
            animTick = (byte) ((animTick + 1) % 100);
        }
        ResourceManager.drawImage(90, GameScreen.screenWidth / 2 - 24 + (animTick % 4 > 1 ? 1 : -1), originY + 31, 24);
        ResourceManager.drawImage(90, GameScreen.screenWidth / 2 + 24 + (animTick % 4 > 1 ? -1 : 1), originY + 31, 20, 2,
                2000);
        // Option titles are 15-pixel rows of image 103, chosen by cursorX.
        ResourceManager.drawImageRegion(103, GameScreen.screenWidth / 2, originY + 28, 0, 15 * cursorX, 29, 15, 17);
        if (cursorX != 0 && cursorX != 1) {
            if (cursorX == 2) {
                ResourceManager.drawRect((byte) 1, boxX[0], boxY[0], boxWidth[0], boxHeight[0], false, 0, 16777215, 2000);
                GameUtil.drawWrappedText(controlHelp, boxX[0] + 5, boxY[0] + 5, 115, 135, 0, 16777215, false, 2000);
                drawScrollBar(boxX[0] + boxWidth[0] - 14, boxY[0], boxHeight[0], GameUtil.getScrollLines(),
                        GameUtil.lineCount - GameUtil.getBoundLines() + 1);
            } else if (soundOptionEnabled && cursorX == 3) {
                countTick(GameScreen.screenWidth / 2, originY + 95, subMode == 1);
            }
        } else {
            // Options 0 and 1 show the three save slots, highlighting cursorY once the list has
            // focus.
            for (int i = 0; i < itemPositionsX[1].length; i++) {
                if (subMode == 1 && cursorY == i) {
                    drawHighlightFrame(itemPositionsX[1][i] - 2, itemPositionsY[1][i] - 2, 134, 45);
                } else {
                    drawRoundedFrame(itemPositionsX[1][i], itemPositionsY[1][i], 132, 43);
                }
                if (GameWorld.slotLabels[i].equals("")) {
                    ResourceManager.drawText("- \u7a7a -", originX + (screenWidth >> 1), itemPositionsY[1][i] + 12, 17,
                            16777215, 2000);
                } else {
                    GameUtil.drawTextInRect(GameWorld.slotLabels[i], originX + (screenWidth >> 1),
                            itemPositionsY[1][i] + 3, 140, 17, 16777215);
                }
            }
        }
        drawDialog(g);
        GameScreen.drawConfirm(g);
    }

    public static void countTick(int x, int y, boolean active) {
        // Raises tickCount while active and GameScreen.fadeX is a multiple of 3.
        if (active && GameScreen.fadeX % 3 == 0) {
            tickCount++;
        }
    }

    private void drawItems(Graphics g) {
        drawTitlePanel(g);
        ResourceManager.drawImage(90, originX + 4, originY + 30, 0);
        ResourceManager.drawImage(90, originX + 166, originY + 30, 20, 2, 2000);
        for (int i = 0; i < itemPositionsX[0].length; i++) {
            if (cursorY == i) {
                GameUtil.drawShadowBox(itemPositionsX[0][i], itemPositionsY[0][i], 19, 19, 10790564, 432621);
            } else {
                GameUtil.drawShadowBox(itemPositionsX[0][i], itemPositionsY[0][i], 19, 19, 10790564, -1);
            }
            // Category icons use sprite action i directly.
            categorySprite.setAction(i);
            categorySprite.draw(itemPositionsX[0][i] + 10, itemPositionsY[0][i] + 17, 2000);
        }
        GameUtil.drawShadowBox(boxX[0], boxY[0], boxWidth[0], boxHeight[0], 13487565, 4539717);
        ResourceManager.drawImage(92, boxX[0] + 70 + 78, boxY[0] + boxHeight[0], 0);
        GameUtil.drawNestedFrame(boxX[0] + 70, boxY[0] + boxHeight[0] + 5, 78, 11, new int[]{16777215}, 1640451);
        GameUtil.drawNumberReversed(0, "" + Card.gold, boxX[0] + 144, boxY[0] + boxHeight[0] + 6, 2000);
        drawScrollBar(boxX[0] + boxWidth[0] - 14, boxY[0], boxHeight[0], cursorX / cols, Card.slotExtra / cols);
        int endIndex = Math.min(Card.slotExtra, cols * rows + cols * scrollRow);
        for (int i = cols * scrollRow; i < endIndex; i++) {
            int index = i - cols * scrollRow;
            short px = (short) (boxX[0] + itemPositionsX[1][index]);
            short py = (short) (boxY[0] + itemPositionsY[1][index]);
            // Any focus from 1 up picks the cursor cell. Unlike drawShop, selectedItem is not
            // cleared first, so it keeps its last value when the cursor cell is off screen or the
            // grid lacks focus.
            if (subMode >= 1 && cursorX == i) {
                selectedItem = Card.bags[cursorY][i];
                ResourceManager.drawRect((byte) 1, px, py, 19, 19, true, 0, 432621, 2000);
                ResourceManager.drawRect((byte) 1, px, py, 19, 19, false, 0, 10790564, 2000);
            } else {
                ResourceManager.drawRect((byte) 1, px, py, 19, 19, true, 0, 527384, 2000);
                ResourceManager.drawRect((byte) 1, px, py, 19, 19, false, 0, 10790564, 2000);
            }
            if (Card.bags[cursorY][i] != null) {
                Card.bags[cursorY][i].renderWithOffset(px + 9, py + 16);
            }
        }
        GameUtil.drawShadowBox(boxX[1], boxY[1], boxWidth[1], boxHeight[1], 10855845, -1);
        if (selectedItem != null) {
            GameUtil.drawText(selectedItem.getDisplayName(), boxX[1] + 2, boxY[1] + 2, boxWidth[1] - 4,
                    boxHeight[1] - 4, 0, 13631136);
        }
        drawDialog(g);
    }

    private void drawStatus(Graphics g) {
        drawTitlePanel(g);
        drawPortrait();
        for (int i = 0; i < 2; i++) {
            ResourceManager.drawRect((byte) 1, boxX[i], boxY[i], boxWidth[i], boxHeight[i], true, 20, 4539717, 2000);
        }
        ResourceManager.drawRect((byte) 1, boxX[2], boxY[2], boxWidth[2], boxHeight[2], false, 20, 13948116, 2000);
        GameUtil.drawShadowBox(boxX[3], boxY[3], boxWidth[3], boxHeight[3], 10855845, -1);
        GameUtil.drawNestedFrame(boxX[2] + 81, boxY[2] + boxHeight[2], 78, 11, new int[]{16777215}, 1640451);
        // Free points shown include the pending change; for example, 5 points with pointDelta -2
        // show 3.
        GameUtil.drawNumberReversed(0, "" + (player.attributePoints + pointDelta), boxX[2] + 157,
                boxY[2] + boxHeight[2] + 1, 2000);
        drawAttributes();
        // Each stat is shown as its stored value plus its pending delta.
        int[] attrs = {player.strength, player.agility, player.wisdom};
        if (subMode == 0) {
            for (int i = 0; i < itemPositionsX[0].length; i++) {
                int px = boxX[2] + itemPositionsX[0][i];
                int py = boxY[2] + itemPositionsY[0][i];
                if (cursorX == i) {
                    drawCursorFrame(px + 28, py - 4, 23, 23);
                } else {
                    GameUtil.drawShadowBox(px + 30, py - 2, 19, 19, 10790564, -1);
                }
                ResourceManager.drawImage(89, px + 32, py - 1, 0);
                GameUtil.drawNumberReversed(0, "" + (attrs[i] + statDelta[i]), px + 48, py + 7, 2000);
                ResourceManager.drawImageRegion(102, px, py, 0, 15 * i, 28, 15, 20, 0, 2000);
            }
        } else if (subMode == 1) {
            ResourceManager.drawImageRegion(102, boxX[2] + 13, boxY[2] + 5, 0, 15 * cursorX, 28, 15, 20, 0, 2000);
            int px = boxX[2] + 74;
            int py = boxY[2] + 1;
            drawCursorFrame(px, py, 23, 23);
            GameUtil.drawNumberReversed(0, "" + (attrs[cursorX] + statDelta[cursorX]), px + 19, py + 8, 2000);
            ResourceManager.drawImage(90, px + 40, py + 7, 20, 2, 2000);
            ResourceManager.drawImage(90, px - 22, py + 7, 0);
        }
        // The hint for the selected stat comes from a three-entry list indexed by cursorX.
        GameUtil.drawText((new String[]{"\u589e\u52a0 \u751f\u547d\uff0c\u5c11\u91cf\u9632\u5fa1",
                        "\u589e\u52a0\u7075\u6c14\uff0c \u5c11\u91cf\u9632\u5fa1", "\u589e\u52a0\u653b\u51fb"})[cursorX],
                boxX[3] + 2, boxY[3] + 2, boxWidth[3] - 4, boxHeight[3] - 4, 0, 13631136);
    }

    /** Draw derived stats and the hp, mp and exp bars */
    private void drawAttributes() {
        // Previews four derived values. Attack gains statDelta[2] one for one. Defense gains one
        // for every three points of strength and of agility, counting the remainder already held:
        // strength 7 (remainder 1) plus 2 pending gives (1 + 2) / 3 = 1 extra.
        int[] base = {player.attack, player.defense, player.hitWidth, player.dodgeChance};
        short[] bonus = {statDelta[2],
                (short) ((player.strength % 3 + statDelta[0]) / 3 + (player.agility % 3 + statDelta[1]) / 3), 0, 0,
                statDelta[0], statDelta[1], 0};
        for (int i = 0; i < labelX.length; i++) {
            if (i < 4) {
                int px = boxX[0] + labelX[i];
                int py = boxY[0] + labelY[i];
                ResourceManager.drawImageRegion(101, px, py, 0, 15 * i, 29, 15, 20);
                ResourceManager.drawRect((byte) 1, px + 31, py + 1, 31, 12, false, 20, 10790563, 2000);
                ResourceManager.drawRect((byte) 1, px + 32, py + 1, 1, 12, false, 20, 10790563, 2000);
                GameUtil.drawNumberReversed(bonus[i] == 0 ? 0 : 1, "" + (base[i] + bonus[i]), px + 62, py + 3, 2000);
                if (bonus[i] > 0) {
                    ResourceManager.drawImageRegion(98, px + 61, py, 0, 0, 9, 11, 0, 0, 2000);
                }
            } else {
                int px = boxX[1] + labelX[i];
                int py = boxY[1] + labelY[i];
                ResourceManager.drawImageRegion(104, px, py, 0, 15 * (i - 4), 15, 15, 20);
                ResourceManager.drawRect((byte) 1, px + 15, py + 9, 48, 4, false, 20, 16777213, 2000);
                if (bonus[i] > 0) {
                    ResourceManager.drawImageRegion(98, px + 59, py, 0, 0, 9, 11, 0, 0, 2000);
                }
            }
        }
        // In the preview, max hp grows by 4 per strength point and max mp by 5 per agility point,
        // so the bars shrink as points are added: hp 100 of 100 with 2 pending gives 100 * 47 /
        // 108 = 43 pixels.
        short[] maxBonus = {(short) (statDelta[0] * 4), (short) (statDelta[1] * 5)};
        int hpX = boxX[1] + labelX[4] + 16;
        int hpY = boxY[1] + labelY[4] + 5;
        ResourceManager.drawRect((byte) 1, hpX, hpY + 5, player.hp * 47 / (player.maxHp + maxBonus[0]), 3, true, 0,
                15682824, 2000);
        GameUtil.drawNumber(0, "" + player.hp, hpX, hpY - 4, 2000);
        int mpX = boxX[1] + labelX[5] + 16;
        int mpY = boxY[1] + labelY[5] + 5;
        ResourceManager.drawRect((byte) 1, mpX, mpY + 5, player.mp * 47 / (player.maxMp + maxBonus[1]), 3, true, 0,
                3772143, 2000);
        GameUtil.drawNumber(0, "" + player.mp, mpX, mpY - 4, 2000);
        int expX = boxX[1] + labelX[6] + 16;
        int expY = boxY[1] + labelY[6] + 5;
        ResourceManager.drawRect((byte) 1, expX, expY + 5, player.exp * 47 / player.expNeeded(), 3, true, 0,
                12517623, 2000);
        GameUtil.drawNumber(0, "" + player.exp, expX, expY - 4, 2000);
    }

    private void drawEquip(Graphics g) {
        drawTitlePanel(g);
        drawPortrait();
        for (int i = 0; i < 3; i++) {
            ResourceManager.drawRect((byte) 1, boxX[i], boxY[i], boxWidth[i], boxHeight[i], true, 0, 4539717, 2000);
        }
        GameUtil.drawShadowBox(boxX[3], boxY[3], boxWidth[3], boxHeight[3], 10855845, -1);
        drawAttributes();
        if (subMode == 0) {
            for (int i = 0; i < itemPositionsX[0].length; i++) {
                int px = boxX[2] + itemPositionsX[0][i];
                int py = boxY[2] + itemPositionsY[0][i];
                if (cursorX == i) {
                    GameUtil.drawShadowBox(px, py, 19, 19, 10790564, 432621);
                    // In slot mode, the selected item is whatever is equipped in the cursor slot.
                    selectedItem = Card.equippedSlots[i];
                } else {
                    GameUtil.drawShadowBox(px, py, 19, 19, 10790564, 527384);
                }
                if (Card.equippedSlots[i] != null) {
                    Card.equippedSlots[i].renderSprite(px + 10, py + 17, 2000);
                }
            }
        } else if (subMode == 1) {
            ResourceManager.drawImage(90, boxX[2] + 38, boxY[2] + 10, 0);
            ResourceManager.drawImage(90, boxX[2] + 204, boxY[2] + 10, 0, 2, 2000);
            // The bag row comes from the slot: slots 0 and 1 both read row 0, and slot k reads row
            // k - 1.
            byte bagRow = (byte) (cursorX < 1 ? 0 : cursorX - 1);
            for (int i = 0; i < itemPositionsX[1].length; i++) {
                int px = boxX[2] + itemPositionsX[1][i];
                int py = boxY[2] + itemPositionsY[1][i];
                if (cursorY == i) {
                    GameUtil.drawShadowBox(px, py, 19, 19, 10790564, 432621);
                    // Cells are i + scrollRow, so each scroll step shifts the six-cell strip by
                    // one item.
                    selectedItem = Card.bags[bagRow][i + scrollRow];
                } else {
                    GameUtil.drawShadowBox(px, py, 19, 19, 10790564, 527384);
                }
                if (Card.bags[bagRow][i + scrollRow] != null) {
                    Card.bags[bagRow][i + scrollRow].renderWithOffset(px + 10, py + 17);
                }
            }
        }
        if (selectedItem != null) {
            GameUtil.drawText(selectedItem.getDisplayName(), boxX[3] + 2, boxY[3] + 2, boxWidth[3] - 4,
                    boxHeight[3] - 4, 0, 13631136);
        }
        // The preview is refreshed every frame from the cursor slot and the current selection, but
        // it only recomputes after a move has reset statDelta.
        updateEquipDelta(cursorX, selectedItem);
        drawDialog(g);
    }

    /** Draw the player level and animated portrait */
    private void drawPortrait() {
        // Levels below 10 are drawn 5 pixels further right.
        GameUtil.drawNumberWithSpacing(3, "" + player.level, originX + 7 + (player.level < 10 ? 5 : 0), originY + 25,
                11, 14, 2000);
        int px = originX + 60;
        int py = originY + 80;
        actorSprite.nextFrame();
        actorSprite.draw(px, py, 2000);
    }

    /**
     * A filled background in one fixed colour with an outline in the given colour.
     */
    public static void drawFrame(int x, int y, int w, int h, int color) {
        ResourceManager.drawRect((byte) 1, x, y, w, h, true, 0, 2171169, 2000);
        ResourceManager.drawRect((byte) 1, x, y, w, h, false, 0, color, 2000);
    }

    /**
     * The edge lines stop short of the corners, and one pixel is set diagonally inside each
     * corner, which rounds them.
     */
    public static void drawRoundedFrame(int x, int y, int w, int h) {
        ResourceManager.drawRect((byte) 1, x + 1, y + 1, w - 2, h - 2, true, 0, 2171169, 2000);
        ResourceManager.drawRect((byte) 1, x + 2, y, w - 4, 1, true, 0, 10790563, 2000);
        ResourceManager.drawRect((byte) 1, x, y + 2, 1, h - 4, true, 0, 10790563, 2000);
        ResourceManager.drawRect((byte) 1, x + w - 1, y + 2, 1, h - 4, true, 0, 10790563, 2000);
        ResourceManager.drawRect((byte) 1, x + 2, y + h - 1, w - 4, 1, true, 0, 10790563, 2000);
        ResourceManager.drawLine(x + 1, y + 1, x + 1, y + 1, 0, 10790563, 2000);
        ResourceManager.drawLine(x + w - 2, y + 1, x + w - 2, y + 1, 0, 10790563, 2000);
        ResourceManager.drawLine(x + 1, y + h - 2, x + 1, y + h - 2, 0, 10790563, 2000);
        ResourceManager.drawLine(x + w - 2, y + h - 2, x + w - 2, y + h - 2, 0, 10790563, 2000);
    }

    public static void drawHighlightFrame(int x, int y, int w, int h) {
        drawHighlightFrame(x, y, w, h, 2000);
    }

    /**
     * A fill, an inner outline, then a 1-pixel border whose lines leave out the corner pixels.
     */
    public static void drawHighlightFrame(int x, int y, int w, int h, int alpha) {
        ResourceManager.drawRect((byte) 1, x + 2, y + 2, w - 4, h - 4, true, 0, 2171169, alpha);
        ResourceManager.drawRect((byte) 1, x + 1, y + 1, w - 3, h - 3, false, 0, 4447872, alpha);
        ResourceManager.drawRect((byte) 1, x + 1, y, w - 2, 1, true, 0, 96304, alpha);
        ResourceManager.drawRect((byte) 1, x, y + 1, 1, h - 2, true, 0, 96304, alpha);
        ResourceManager.drawRect((byte) 1, x + w - 1, y + 1, 1, h - 2, true, 0, 96304, alpha);
        ResourceManager.drawRect((byte) 1, x + 1, y + h - 1, w - 2, 1, true, 0, 96304, alpha);
    }

    private void drawCursorFrame(int x, int y, int w, int h) {
        ResourceManager.drawRect((byte) 1, x + 1, y + 1, w - 3, h - 3, false, 0, 4447872, 2000);
        GameUtil.drawShadowBox(x, y, w, h, 96304, -1);
    }

    public static void drawDialog(Graphics g) {
        if (dialogVisible) {
            // dialogBox[0] is the centre, so the panel starts half its width to the left. Rows are
            // 19 pixels apart, starting 13 pixels below the top.
            GameScreen.drawPanel(dialogBox[0] - dialogBox[2] / 2, dialogBox[1], dialogBox[2], dialogBox[3]);
            ResourceManager.drawImage(90, dialogBox[0], dialogBox[1] + 5, 17, 5, 2000);
            ResourceManager.drawImage(90, dialogBox[0], dialogBox[1] + dialogBox[3] - 5, 33, 6, 2000);
            for (int i = 0; i < dialogIds.length; i++) {
                int color = 10856358;
                if (listSelected == i) {
                    color = 16769043;
                }
                // Shortcut choices show keyDigits by row; otherwise each row's id indexes
                // menuTexts.
                if (numericLabels) {
                    ResourceManager.drawText(keyDigits[i], dialogBox[0], dialogBox[1] + 13 + 19 * i, 17, color, 2000);
                } else {
                    ResourceManager.drawText(menuTexts[dialogIds[i]], dialogBox[0], dialogBox[1] + 13 + 19 * i, 17, color,
                            2000);
                }
            }
        }
    }

    /** Draw the page frame with the current tab title */
    public void drawTitlePanel(Graphics g) {
        // Five stacked rectangles form the title bar. The current tab name is drawn twice, one
        // pixel apart vertically, as a shadow.
        drawHighlightFrame(originX, originY, screenWidth, screenHeight);
        int titleY = originY + 3;
        ResourceManager.drawRect((byte) 1, originX + 6, titleY, 164, 1, true, 0, 14540253, 2000);
        ResourceManager.drawRect((byte) 1, originX + 5, titleY + 1, 166, 1, true, 0, 14540253, 2000);
        ResourceManager.drawRect((byte) 1, originX + 4, titleY + 2, 168, 2, true, 0, 11974326, 2000);
        ResourceManager.drawRect((byte) 1, originX + 4, titleY + 4, 168, 4, true, 0, 8816262, 2000);
        ResourceManager.drawRect((byte) 1, originX + 4, titleY + 8, 168, 10, true, 0, 9605778, 2000);
        ResourceManager.drawText(tabNames[currentTab], GameScreen.screenWidth / 2, titleY + 1, 17, 0, 2000);
        ResourceManager.drawText(tabNames[currentTab], GameScreen.screenWidth / 2, titleY, 17, 16777215, 2000);
    }

    /** Enter inventory page */
    public void openItems() {
        screenState = 3;
        selectedItem = null;
        cursorX = 0;
        cursorY = 0;
        subMode = 0;
        scrollRow = 0;
        // Box 1's height grows with the page: 53 pixels at a page height of 208 and 80 at 235.
        boxX = new short[]{5, 5};
        boxY = new short[]{50, 150};
        boxWidth = new short[]{166, 166};
        boxHeight = new short[]{80, (short) (53 + screenHeight - 208)};
        for (int i = 0; i < boxX.length; i++) {
            boxX[i] += originX;
            boxY[i] += originY;
        }
        itemPositionsX = new short[2][];
        itemPositionsY = new short[2][];
        itemPositionsX[0] = new short[5];
        itemPositionsY[0] = new short[5];
        for (int i = 0; i < itemPositionsX[0].length; i++) {
            // Five category cells 26 pixels apart, in absolute coordinates, unlike the grid cells,
            // which are relative to box 0.
            itemPositionsX[0][i] = (short) (originX + 27 + i * 26);
            itemPositionsY[0][i] = (short) (originY + 26);
        }
        itemPositionsX[1] = new short[rows * cols];
        itemPositionsY[1] = new short[rows * cols];
        for (int i = 0; i < itemPositionsX[1].length; i++) {
            // Grid cells are 25 pixels wide and 26 tall; with 6 columns, cell 7 sits at x 29, y
            // 31.
            itemPositionsX[1][i] = (short) (4 + i % cols * 25);
            itemPositionsY[1][i] = (short) (5 + i / cols * 26);
        }
    }

    /** Enter status page */
    public void openStatus() {
        selectedItem = null;
        screenState = 1;
        pointDelta = 0;
        subMode = 0;
        cursorX = 0;
        // Three deltas for strength, agility and wisdom, matching the three stat cells.
        statDelta = new short[3];
        dirPressed = new boolean[2];
        boxX = new short[]{10, 94, 9, 5};
        boxY = new short[]{90, 25, 124, 161};
        boxWidth = new short[]{156, 72, 158, 166};
        boxHeight = new short[]{33, 65, 25, (short) (43 + screenHeight - 208)};
        for (int i = 0; i < boxX.length; i++) {
            boxX[i] += originX;
            boxY[i] += originY;
        }
        labelX = new short[7];
        labelY = new short[7];
        for (int i = 0; i < 4; i++) {
            // The first four labels form a 2 by 2 grid with steps of 74 and 17 pixels; the last
            // three form a column 18 pixels apart for the bars.
            labelX[i] = (short) (13 + 74 * (i % 2));
            labelY[i] = (short) (1 + 17 * (i / 2));
        }
        for (int i = 4; i < 7; i++) {
            labelX[i] = 5;
            labelY[i] = (short) (6 + 18 * (i - 4));
        }
        itemPositionsX = new short[1][];
        itemPositionsY = new short[1][];
        itemPositionsX[0] = new short[3];
        itemPositionsY[0] = new short[3];
        for (int i = 0; i < itemPositionsX[0].length; i++) {
            itemPositionsX[0][i] = (short) (1 + 51 * i);
            itemPositionsY[0][i] = 5;
        }
        loadActorSprite();
    }

    /** Enter equipment page */
    public void openEquip() {
        selectedItem = null;
        screenState = 2;
        subMode = 0;
        cursorX = 0;
        scrollRow = 0;
        statDelta = new short[7];
        boxX = new short[]{10, 94, 4, 5};
        boxY = new short[]{90, 25, 126, 159};
        boxWidth = new short[]{156, 72, 168, 166};
        boxHeight = new short[]{33, 65, 27, (short) (45 + screenHeight - 208)};
        for (int i = 0; i < boxX.length; i++) {
            boxX[i] += originX;
            boxY[i] += originY;
        }
        labelX = new short[7];
        labelY = new short[7];
        for (int i = 0; i < 4; i++) {
            labelX[i] = (short) (13 + 74 * (i % 2));
            labelY[i] = (short) (1 + 17 * (i / 2));
        }
        for (int i = 4; i < 7; i++) {
            labelX[i] = 5;
            labelY[i] = (short) (6 + 18 * (i - 4));
        }
        itemPositionsX = new short[2][];
        itemPositionsY = new short[2][];
        itemPositionsX[0] = new short[5];
        itemPositionsY[0] = new short[5];
        for (int i = 0; i < itemPositionsX[0].length; i++) {
            // Five equipment slots 31 pixels apart and six bag cells 25 pixels apart share the
            // same row of box 2.
            itemPositionsX[0][i] = (short) (12 + i * 31);
            itemPositionsY[0][i] = 3;
        }
        itemPositionsX[1] = new short[6];
        itemPositionsY[1] = new short[6];
        for (int i = 0; i < itemPositionsX[1].length; i++) {
            itemPositionsX[1][i] = (short) (12 + i * 25);
            itemPositionsY[1][i] = 3;
        }
        loadActorSprite();
    }

    /** Load actor animation sprite */
    private void loadActorSprite() {
        actorSprite = ResourceManager.loadSprite("/actor1.sprite", "/actor1.png");
    }

    /** Enter note page */
    public void openNotes(boolean showNoteOnReturn) {
        screenState = 8;
        menuCursor = 0;
        // The title shows the note tab (7, which openTab(8) opens) while notes are open.
        currentTab = 7;
        // showNote sets skipReset before it runs the script, so a note opened by the script keeps
        // its selection and its return target.
        if (!skipReset) {
            listSelected = 0;
            noteState = -1;
            returnState = screenState;
        }
        skipReset = false;
        listScroll = 0;
        // The note list shows five rows at a time.
        rows = 5;
        boxX = new short[]{4, 2, 5};
        boxY = new short[]{22, 40, 143};
        boxWidth = new short[]{168, 174, 166};
        boxHeight = new short[]{(short) (screenHeight - 26), 62, 60};
        for (int i = 0; i < boxX.length; i++) {
            boxX[i] += originX;
            boxY[i] += originY;
        }
    }

    /** Enter quest page */
    public void openQuest(boolean returnToMain) {
        showMenuOnReturn = returnToMain;
        screenState = 5;
        currentTab = 4;
        boxX = new short[]{49};
        boxY = new short[]{112};
        boxWidth = new short[]{143};
        boxHeight = new short[]{146};
        GameUtil.reset();
    }

    private void drawQuest(Graphics g) {
        drawTitlePanel(g);
        ResourceManager.drawRect((byte) 1, originX + 4, originY + 45, screenWidth - 8, 1, true, 0, 16777213, 2000);
        ResourceManager.drawText(GameWorld.questTitle, originX + screenWidth / 2, originY + 43, 33, 16777215, 2000);
        GameUtil.drawTextInRect(GameWorld.questText, originX + 10, originY + 50, screenWidth - 30, 0, 16777215);
    }

    private void drawScrollBar(int px, int py, int h, int cur, int total) {
        // Nothing is drawn for an empty list, and a negative cursor counts as 0.
        if (total <= 0) {
            return;
        }
        if (cur < 0) {
            cur = 0;
        }
        ResourceManager.drawRect((byte) 1, px, py, 15, h, true, 0, 16711422, 2000);
        ResourceManager.drawRect((byte) 1, px + 3, py + 1, 8, h - 2, false, 0, 3748922, 2000);
        ResourceManager.drawRect((byte) 1, px + 4, py + 9, 7, h - 16, true, 0, 590856, 2000);
        ResourceManager.drawImage(87, px + 3, py + 1, 0);
        ResourceManager.drawImage(87, px + 3, py + h, 36, 1, 2000);
        int frameHeight = ResourceManager.getImageHeight(86);
        // The thumb offset is proportional to cur / total over the free track, and the last
        // position pins the thumb to the bottom. With h 80 and total 3: the thumb is 59 / 3 = 19
        // pixels and the offsets are 0, 20, then 80 - 20 - 19 = 41.
        int offset = (h - 20) * cur / total;
        int thumb = (h - 21) / total;
        if (cur + 1 == total) {
            offset = h - 20 - thumb;
        }
        // The thumb is tiled from whole frames of image 86 and finished with a partial frame for
        // the remainder.
        int count = thumb / frameHeight;
        for (int i = 0; i < count; i++) {
            ResourceManager.drawImage(86, px + 5, py + 10 + offset + frameHeight * i, 0);
        }
        ResourceManager.drawImageRegion(86, px + 5, py + 10 + offset + frameHeight * count, 0, 0, 5, thumb - frameHeight * count,
                0);
    }

    private void drawNotes(Graphics g) {
        // While a notice, a dialog or the isDrawNote flag hides the page, nothing is drawn and a
        // redraw stays requested.
        if (cueActive || GameScreen.dialogShowing || !drawNote) {
            redrawNeeded = true;
            return;
        }
        drawTitlePanel(g);
        if (noteState == -1) {
            drawFrame(boxX[0], boxY[0], boxWidth[0], boxHeight[0], 16777215);
            ResourceManager.drawImage(90, GameScreen.screenWidth / 2, boxY[0] + 5, 17, 5, 2000);
            ResourceManager.drawImage(90, GameScreen.screenWidth / 2, boxY[0] + boxHeight[0] - 5, 33, 6, 2000);
            drawScrollBar(boxX[0] + boxWidth[0] - 14, boxY[0], boxHeight[0], menuCursor, menuItems.size());
            // List rows are 25 pixels apart and centred vertically: the offset is half of the
            // space left after rows * 25.
            int offset = boxHeight[0] - rows * 25 >> 1;
            int endIndex = Math.min(listScroll + rows, menuItems.size());
            for (int i = listScroll; i < endIndex; i++) {
                int color = 10790563;
                int py = (i - listScroll) * 25 + boxY[0] + offset;
                if (menuCursor == i) {
                    color = 16771894;
                }
                ResourceManager.drawText((String) menuItems.elementAt(i), GameScreen.screenWidth >> 1, py, 17, color, 2000);
            }
        } else {
            drawnFlag = true;
            if (subMode == 0) {
                if (choiceLabels != null) {
                    drawFrame(boxX[0], boxY[0], boxWidth[0], boxHeight[0], 16777215);
                    ResourceManager.drawImage(90, GameScreen.screenWidth / 2, boxY[0] + 5, 17, 5, 2000);
                    ResourceManager.drawImage(90, GameScreen.screenWidth / 2, boxY[0] + boxHeight[0] - 5, 33, 6, 2000);
                    for (int i = 0; i < choiceLabels.length; i++) {
                        int selectDy = 0;
                        int color = 10790563;
                        // The selected choice is drawn one pixel higher in the highlight colour.
                        int py = i * 25 + boxY[0] + 15;
                        if (listSelected == i) {
                            color = 16771894;
                            selectDy = -1;
                        }
                        ResourceManager.drawText(choiceLabels[i], originX + screenWidth / 2, py + 4 + selectDy, 17, color,
                                2000);
                    }
                }
            } else if (subMode == 1 || subMode == 2) {
                // Note 10 is drawn with the highlight frame, and the others with the plain frame.
                if (noteState == 10) {
                    drawHighlightFrame(boxX[0], boxY[0], boxWidth[0], boxHeight[0]);
                } else {
                    drawFrame(boxX[0], boxY[0], boxWidth[0], boxHeight[0], 16777215);
                }
                GameUtil.drawText(noteTexts[listSelected], boxX[0] + 4, boxY[0] + 4, boxWidth[0] - 8,
                        boxHeight[0] - 8 - GameScreen.fontHeight, 20, 16777215);
                ResourceManager.drawText("\u786e\u5b9a", boxX[0] + 3, boxY[0] + boxHeight[0] - 3, 36, 16777215, 2000);
                ResourceManager.drawText("\u8fd4\u56de", boxX[0] + boxWidth[0] - 3, boxY[0] + boxHeight[0] - 3, 40,
                        16777215, 2000);
            }
        }
    }

    /** Replace the menu list entries */
    private void setMenuItems(String[] items) {
        menuCursor = 0;
        menuItems.removeAllElements();
        for (int i = 0; i < items.length; i++) {
            menuItems.addElement(items[i]);
        }
    }

    /** Menu list cursor input */
    public void handleMenuListInput() {
        // Wraps menuCursor over menuItems; for example, down from the last row returns to row 0.
        if (GameScreen.consumeKey(8200)) {
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor = (byte) (menuItems.size() - 1);
            }
        } else if (GameScreen.consumeKey(16896)) {
            menuCursor++;
            if (menuCursor >= menuItems.size()) {
                menuCursor = 0;
            }
        }
    }

    private void drawMenuList(Graphics g) {
        // Rows are 40 pixels apart, and the whole block is centred vertically on the screen.
        int listHeight = 40 * menuItems.size();
        int startY = (GameScreen.screenHeight - listHeight) / 2;
        int n = menuItems.size();
        for (int i = 0; i < n; i++) {
            int color = 10790563;
            int y = i * 40 + startY;
            if (menuCursor == i) {
                color = 16771894;
            }
            ResourceManager.drawText((String) menuItems.elementAt(i), GameScreen.screenWidth >> 1, y + 5, 17, color, 2000);
        }
    }

    /** Load the SMS script if not yet loaded, then run the given section */
    public static void runSmsScript(String key) {
        // smsScript may also have been replaced by sendSms with the calling script; later sections
        // then run on that script.
        if (smsScript == null) {
            smsScript = ResourceManager.loadScript("/gamess/sms.s");
        }
        smsScript.execute(key);
    }

    /** Load the main-menu script if not yet loaded, then run the given section */
    public static void runMainMenuScript(String key) {
        if (mainMenuScript == null) {
            mainMenuScript = ResourceManager.loadScript("/gamess/mainmenu.s");
        }
        mainMenuScript.execute(key);
    }

    /** Enter system page */
    public void openSystem(boolean returnToMain) {
        screenState = 6;
        cursorX = 0;
        cursorY = 0;
        subMode = 0;
        menuSubState = 0;
        currentTab = 5;
        itemPositionsX = new short[2][];
        itemPositionsY = new short[2][];
        // Only row 1 of the position arrays is built: three save slot frames 48 pixels apart.
        itemPositionsX[1] = new short[3];
        itemPositionsY[1] = new short[3];
        for (int i = 0; i < itemPositionsX[1].length; i++) {
            itemPositionsX[1][i] = (short) (originX + 24);
            itemPositionsY[1][i] = (short) (originY + 48 + i * 48);
        }
        boxX = new short[]{10};
        boxY = new short[]{50};
        boxWidth = new short[]{156};
        boxHeight = new short[]{146};
        for (int i = 0; i < boxX.length; i++) {
            boxX[i] += originX;
            boxY[i] += originY;
        }
    }

    /** Enter the buying shop; each digit of matchPattern is an item category */
    public void openShop(String matchPattern, int minQual, int maxQual) {
        showMenuOnReturn = false;
        screenState = 12;
        cursorX = 0;
        cursorY = 0;
        scrollRow = 0;
        rows = 2;
        buyCount = 1;
        itemPositionsX = new short[2][];
        itemPositionsY = new short[2][];
        Vector matchIds = new Vector();
        int count = matchPattern.length();
        // A single category opens straight into the grid; several categories start on the category
        // strip.
        if (count == 1) {
            subMode = 1;
        } else {
            subMode = 3;
        }
        itemGrid = new Card[count][];
        itemPositionsX[0] = new short[count];
        itemPositionsY[0] = new short[count];
        categoryIcons = new byte[count];
        // Category cells are centred, starting 9 + 13 pixels per extra category left of the
        // centre. For example, 3 categories start 9 + 26 pixels left, so the middle cell sits on
        // the centre.
        int startX = screenWidth / 2 - 9 - (count - 1) * 13;
        for (int i = 0; i < count; i++) {
            // Each pattern character is a digit, and '0' is 48, so '3' gives category 3. Category
            // 0 filters the weapon table, 1 to 3 the recovery table by its kind column, and 4 the
            // physic table, each by quality within minQual to maxQual; other digits give an empty
            // category.
            int itemType = matchPattern.charAt(i) - 48;
            itemPositionsX[0][i] = (short) (originX + startX + i * 26);
            itemPositionsY[0][i] = (short) (originY + 27);
            categoryIcons[i] = (byte) itemType;
            matchIds.removeAllElements();
            switch (itemType) {
                case 0: {
                    String[] ids = GameUtil.readColumn(Card.getWeaponDb(), 0);
                    String[] qualities = GameUtil.readColumn(Card.getWeaponDb(), 2);
                    for (int k = 0; k < ids.length; k++) {
                        int quality = Integer.parseInt(qualities[k]);
                        if (quality >= minQual && quality <= maxQual) {
                            matchIds.addElement(ids[k]);
                        }
                    }
                    break;
                }
                case 1:
                case 2:
                case 3: {
                    String[] ids = GameUtil.readColumn(Card.getRecoveryDb(), 0);
                    String[] kinds = GameUtil.readColumn(Card.getRecoveryDb(), 2);
                    String[] qualities = GameUtil.readColumn(Card.getRecoveryDb(), 3);
                    for (int k = 0; k < ids.length; k++) {
                        int quality = Integer.parseInt(qualities[k]);
                        if (Integer.parseInt(kinds[k]) == itemType && quality >= minQual && quality <= maxQual) {
                            matchIds.addElement(ids[k]);
                        }
                    }
                    break;
                }
                case 4: {
                    String[] ids = GameUtil.readColumn(Card.getPhysicDb(), 0);
                    String[] qualities = GameUtil.readColumn(Card.getPhysicDb(), 2);
                    for (int k = 0; k < ids.length; k++) {
                        int quality = Integer.parseInt(qualities[k]);
                        if (quality >= minQual && quality <= maxQual) {
                            matchIds.addElement(ids[k]);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            int size = matchIds.size();
            // Rows are padded to whole grid rows: 7 matches with 6 columns give 12 cells, the last
            // 5 of them null.
            itemGrid[i] = new Card[(size % cols == 0 ? size / cols : size / cols + 1) * cols];
            for (int k = 0; k < size; k++) {
                itemGrid[i][k] = Card.create(itemType, Integer.parseInt((String) matchIds.elementAt(k)));
            }
        }
        boxX = new short[]{4, 5};
        boxY = new short[]{50, 135};
        boxWidth = new short[]{168, 166};
        boxHeight = new short[]{62, (short) (68 + screenHeight - 208)};
        for (int i = 0; i < boxX.length; i++) {
            boxX[i] += originX;
            boxY[i] += originY;
        }
        itemPositionsX[1] = new short[rows * cols];
        itemPositionsY[1] = new short[rows * cols];
        for (int i = 0; i < itemPositionsX[1].length; i++) {
            itemPositionsX[1][i] = (short) (4 + i % cols * 25);
            itemPositionsY[1][i] = (short) (5 + i / cols * 26);
        }
    }

    /** Enter the selling shop over the player's own inventory */
    public void openSellShop() {
        showMenuOnReturn = false;
        screenState = 13;
        cursorX = 0;
        cursorY = 0;
        // The selling shop starts on a strip of six categories over the player's bag rows.
        subMode = 3;
        scrollRow = 0;
        rows = 2;
        buyCount = 1;
        itemPositionsX = new short[2][];
        itemPositionsY = new short[2][];
        itemPositionsX[0] = new short[6];
        itemPositionsY[0] = new short[6];
        categoryIcons = new byte[6];
        for (int i = 0; i < itemPositionsX[0].length; i++) {
            categoryIcons[i] = (byte) i;
            itemPositionsX[0][i] = (short) (originX + 14 + i * 26);
            itemPositionsY[0][i] = (short) (originY + 27);
        }
        boxX = new short[]{5, 5};
        boxY = new short[]{50, 135};
        boxWidth = new short[]{166, 166};
        boxHeight = new short[]{62, (short) (68 + screenHeight - 208)};
        for (int i = 0; i < boxX.length; i++) {
            boxX[i] += originX;
            boxY[i] += originY;
        }
        itemPositionsX[1] = new short[cols * rows];
        itemPositionsY[1] = new short[cols * rows];
        for (int i = 0; i < itemPositionsX[1].length; i++) {
            // Selling-shop cells are spaced 26 pixels apart, against 25 in the buying shop.
            itemPositionsX[1][i] = (short) (4 + i % cols * 26);
            itemPositionsY[1][i] = (short) (5 + i / cols * 26);
        }
    }

    public static void showOptions(int[] options, int type) {
        if (options != null) {
            // The list is centred horizontally on the page and lifted 10 pixels per option, which
            // keeps it roughly centred vertically. Passing null options hides it.
            showOptions(options, type, originX + screenWidth / 2, originY + screenHeight / 2 - 10 * options.length);
        } else {
            showOptions((int[]) null, type, 0, 0);
        }
    }

    /**
     * ids index menuTexts. The box is 55 pixels wide and 19 pixels per row plus 26 pixels of
     * margin tall, so two options give 64. The selection restarts at row 0.
     */
    public static void showOptions(int[] ids, int type, int x, int y) {
        if (ids != null) {
            numericLabels = false;
            dialogType = (short) type;
            listSelected = 0;
            dialogVisible = true;
            dialogIds = ids;
            dialogBox[0] = (short) x;
            dialogBox[2] = 55;
            dialogBox[3] = (short) (19 * dialogIds.length + 26);
            dialogBox[1] = (short) y;
        } else {
            dialogVisible = false;
        }
    }

    /** Show the shortcut key choice (keys 1, 3, 7, 9) */
    public void showKeyChoice(int kind, int index) {
        // Uses the shared dialog with dialogType 100 and digit labels. dialogIds is only sized to
        // keyDigits, so the draw and wrap loops see four rows. The box is 20 pixels wide and
        // centred exactly.
        numericLabels = true;
        shortcutKind = (byte) kind;
        shortcutIndex = (byte) index;
        dialogVisible = true;
        dialogType = 100;
        listSelected = 0;
        dialogIds = new int[keyDigits.length];
        dialogBox[0] = (short) (originX + screenWidth / 2);
        dialogBox[2] = 20;
        dialogBox[3] = (short) (19 * dialogIds.length + 26);
        dialogBox[1] = (short) (originY + screenHeight / 2 - dialogBox[3] / 2);
    }

    public static void showNotice(String text) {
        // The notice stays up until fire or the left soft key clears cueActive in handleInput.
        noticeText = text;
        cueActive = true;
    }

    /** Script command dispatcher */
    public void runScript(Menu parse, String cmd) {
        // Commands from the menu and SMS scripts, matched by name. Each command reads its
        // arguments from parse in order and may push results back or pause the script with
        // setRunning(false).
        if (cmd.equals("setNoteOption")) {
            int count = parse.readInt();
            noteOptions = new byte[count];
            menuItems.removeAllElements();
            // Each row is read as an id followed by a label. The loop counts down, but it fills
            // noteOptions from index 0, so the rows keep the script's order.
            for (int i = count - 1; i >= 0; i--) {
                noteOptions[count - i - 1] = (byte) parse.readInt();
                menuItems.addElement(parse.readString());
            }
            screenState = 8;
        } else if (cmd.equals("initNote")) {
            // initNote reads the return state and the start note, opens the note, then pauses the
            // script until handleNoteBack resumes it.
            returnState = (byte) parse.readInt();
            menuCursor = (byte) parse.readInt();
            showNote(menuCursor, returnState);
            noteArgs = parse;
            parse.setRunning(false);
        } else if (cmd.equals("getSelect")) {
            parse.pushInt(noteSelect);
        } else if (cmd.equals("getNoteState")) {
            parse.pushInt(noteState);
        } else if (cmd.equals("toNote")) {
            // toNote opens a note with return state -1, so backing out ends the scene, then
            // restores the given choice row after showNote reset it.
            int selected = parse.readInt();
            showNote(parse.readInt(), -1);
            listSelected = (byte) selected;
            noteArgs = parse;
            parse.setRunning(false);
        } else if (cmd.equals("getNoteSelect")) {
            parse.pushInt(listSelected);
        } else if (cmd.equals("setNoteInfo")) {
            String textPart = parse.readString();
            String branchPart = parse.readString();
            // An empty branch string or a single branch gives the text-only view; two or more
            // branches give the choice list.
            if (branchPart.equals("")) {
                choiceLabels = null;
                subMode = 2;
            } else {
                choiceLabels = GameUtil.split(branchPart, '|');
                if (choiceLabels.length == 1) {
                    subMode = 2; // text-only display mode
                } else {
                    subMode = 0; // multi-option selection mode
                }
            }
            noteTexts = GameUtil.split(textPart, '|');
            // The price is stored as digits: 7 gives {7} and 15 gives {1, 5}.
            int money = parse.readInt();
            noteMoney = new byte[money / 10 + 1];
            if (noteMoney.length == 1) {
                noteMoney[0] = (byte) (money % 10);
            } else {
                noteMoney[0] = (byte) (money / 10);
                noteMoney[1] = (byte) (money % 10);
            }
            // The open note takes the id that was chosen in the list.
            noteState = noteSelect;
            screenState = 8;
        } else if (cmd.equals("updateInfo")) {
            String textPart = parse.readString();
            String branchPart = parse.readString();
            if (branchPart.equals("")) {
                choiceLabels = null;
            } else {
                choiceLabels = GameUtil.split(branchPart, '|');
            }
            noteTexts = GameUtil.split(textPart, '|');
        } else if (cmd.equals("setCue")) {
            // setCue clears the notice once a send result is in, then shows the script's text in a
            // dialog.
            if (smsResult != -1) {
                cueActive = false;
            }
            GameScreen.showDialog(parse.readString(), 2000, 200);
        } else if (cmd.equals("sendSms")) {
            // sendSms pauses the script, keeps it as smsScript, reads the text and then the
            // number, and starts the send thread; process resumes the script with the result.
            parse.setRunning(false);
            smsScript = parse;
            smsText = parse.readString();
            smsNumber = parse.readString();
            startSms();
            showNotice("\u53d1\u9001\u4e2d...");
        } else if (cmd.equals("return")) {
            handleNoteBack();
        } else if (cmd.equals("setRevival")) {
            revival = parse.readBoolean();
            // With revival set, the player is put into its idle action and given a cooldown of 20.
            if (revival) {
                player.setIdleAction(true);
                player.cooldown = 20;
            }
        } else if (cmd.equals("setReturnState")) {
            returnState = (byte) parse.readInt();
        } else if (cmd.equals("getReturnState")) {
            parse.pushInt(returnState);
        } else if (cmd.equals("getNoteMoney")) {
            parse.pushInt(getNoteMoney());
        } else if (cmd.equals("returnSend")) {
            sendReturn = true;
        } else if (cmd.equals("isDrawNote")) {
            drawNote = parse.readBoolean();
        }
        // The main menu commands form a second chain, tested after the note commands.
        if (cmd.equals("setMore")) {
            // setMore either shows sub-screen 5 to ask first, or opens moreUrl at once.
            boolean askFirst = parse.readBoolean();
            moreUrl = parse.readString();
            if (askFirst) {
                subMode = 5;
                GameUtil.reset();
            } else {
                BeginMidlet.openUrl(moreUrl, true);
            }
        } else if (cmd.equals("getMenuSelect")) {
            parse.pushInt(cursorX);
        } else if (cmd.equals("clearMainMenu")) {
            // clearMainMenu pauses the scene and reports screenState to the owner as the code.
            paused = true;
            owner.onEvent(screenId, screenState, 0);
        } else if (cmd.equals("setMainState")) {
            subMode = (byte) parse.readInt();
        } else if (cmd.equals("getMainState")) {
            parse.pushInt(subMode);
        } else if (cmd.equals("setMenuNum")) {
            menuCount = (byte) parse.readInt();
        } else if (cmd.equals("setText")) {
            subMode = 3;
            GameUtil.reset();
            helpText = parse.readString();
        } else if (cmd.equals("toHelp")) {
            subMode = 3;
            GameUtil.reset();
            helpText = controlHelp;
        } else if (cmd.equals("isChuMo")) {
            parse.pushBoolean(false);
        } else if (cmd.equals("setExitUrl")) {
            exitUrl = parse.readString();
        } else if (cmd.equals("initMenuWord")) {
            menuCount = (byte) parse.readInt();
            menuItems.removeAllElements();
            // initMenuWord fills the entries last to first, so the labels appear in the reverse of
            // the order the script passes them.
            String[] initMenu = new String[menuCount];
            for (int i = menuCount - 1; i >= 0; i--) {
                initMenu[i] = parse.readString();
            }
            for (int j = 0; j < initMenu.length; j++) {
                menuItems.addElement(initMenu[j]);
            }
        } else if (cmd.equals("setHelpText")) {
            controlHelp = parse.readString();
        }
    }

    /** Enter a note by its id */
    public static void showNote(int startId, int role) {
        // role becomes returnState: 8 returns to the note list and -1 ends the scene. The script's
        // main section then runs, with noteSelect available through getSelect.
        returnState = (byte) role;
        noteSelect = (byte) startId;
        listSelected = 0;
        skipReset = true;
        runSmsScript("main");
    }

    /** Price of the currently selected note option */
    public int getNoteMoney() {
        // Gives the price for the current choice row and falls back to entry 0 when the row has no
        // digit of its own: with noteMoney {1, 5}, row 1 gives 5 and row 3 gives 1.
        byte money = noteMoney[0];
        if (listSelected < noteMoney.length) {
            money = noteMoney[listSelected];
        }
        return money;
    }

    /** Start SMS send thread */
    public void startSms() {
        // smsResult -1 marks the send as running until run stores 0 or 1.
        smsResult = -1;
        smsThread = new Thread(this);
        smsThread.start();
    }

    /** SMS send runnable */
    public void run() {
        // Runs on smsThread. It opens an sms connection to smsNumber, sends smsText and closes the
        // connection. Any exception, or a failed close, stores 0; only a completed send followed
        // by a close stores 1.
        smsPending = true;
        Object obj = null;
        MessageConnection mc;
        try {
            String address;
            if (smsNumber.startsWith("sms://")) {
                address = smsNumber;
            } else {
                address = "sms://" + smsNumber;
            }
            mc = (MessageConnection) Connector.open(address);
            TextMessage msgText = (TextMessage) mc.newMessage("text");
            if (mc.newMessage("text") == null || !(mc instanceof MessageConnection)) {
                smsResult = 0;
                return;
            }
            msgText.setAddress(address);
            msgText.setPayloadText(smsText);
            mc.send(msgText);
        } catch (IOException ex) {
            smsResult = 0;
            return;
        } catch (Throwable t) {
            smsResult = 0;
            return;
        }
        if (mc != null) {
            try {
                mc.close();
            } catch (Exception ex) {
                smsResult = 0;
                return;
            }
            smsResult = 1;
            return;
        }
        smsResult = 0;
    }

    public static void saveNotes() {
        // Writes the bag and shop fields to record note10 after deleting any old copy: the extra
        // bag slots beyond Card.slotsInitial, three flags and three kinds. The order must match
        // loadNotes, and write errors are ignored.
        Frame save = new Frame();
        Frame.deleteRecord("note10");
        save.openRecord("note10", 6);
        try {
            save.writeInt(Card.slotExtra - Card.slotsInitial);
            save.writeBoolean(Card.inBattle);
            save.writeBoolean(Card.inShop);
            save.writeBoolean(Card.usable);
            save.writeShort(Card.kindA);
            save.writeShort(Card.kindB);
            save.writeShort(Card.kindC);
            save.close();
        } catch (Exception ex) {
        }
    }

    public static void loadNotes() {
        Frame save = new Frame();
        // Reads the record only if it opens, in the order saveNotes wrote it, with the kinds
        // narrowed to bytes. An error stops reading and leaves the remaining fields as they were.
        if (save.openRecord("note10", 1)) {
            try {
                Card.slotExtra = (short) save.readInt();
                Card.inBattle = save.readBoolean();
                Card.inShop = save.readBoolean();
                Card.usable = save.readBoolean();
                Card.kindA = (byte) save.readShort();
                Card.kindB = (byte) save.readShort();
                Card.kindC = (byte) save.readShort();
                save.close();
            } catch (Exception ex) {
            }
        }
    }
}
