/*
 * Shows paged dialogue text, revealed one character per paint, and a centred option menu, then
 * reports the outcome to the owning layer. open or openOptions sets the geometry and content and
 * starts an 8-frame input delay. update consumes keys according to state, paint draws the frame or
 * menu, and drawIfVisible draws the text, which also advances the reveal. Key presses move the box
 * into state 4, where confirm calls owner.onEvent with the previous state and selected index
 * before reset clears the shared fields. Text, paging, options and mode are static, so all
 * DialogBox instances share one conversation.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 对话框（含选项菜单）——继承 {@link GameLayer}。
 *
 * <p>状态码 {@link #state}：<ul>
 *   <li>1 纯对话，逐字显示并按键翻页</li>
 *   <li>2 选项菜单</li>
 *   <li>3 对话显示完后出现选项菜单</li>
 *   <li>4 收尾，{@link #confirm()} 时把上一状态与选中项交给 owner</li>
 * </ul>
 */
public class DialogBox extends GameLayer {
    /** 对话框下一页提示图标动画。 */
    public static AnimatedSprite nextSprite;
    /** 单字宽度 = 字宽 + 1 px 字距。 */
    public final static byte charWidth = (byte) (GameScreen.charWidth + 1);
    /** 行高 = 字高 + 2 px。 */
    public final static byte lineHeight = (byte) (GameScreen.fontHeight + 2);

    // ---- Bounds / geometry ----

    private short left;
    private short top;
    private short width;
    private short height;
    /**
     * insetX and insetY shrink the highlight frame in drawBox while keeping it centred; setBounds
     * zeroes both, and text is drawn only while insetX is not positive.
     */
    private short insetX;
    private short insetY;

    /** 一屏可见的最大行数。 */
    private static byte pageLength;

    /** 当前可见的行数（含未填满的部分）。 */
    private static byte visibleCount;

    /** 当前页第一行在文本中的行号。 */
    private static byte pageStart;

    /** 每一行当前已绘制的字符数。 */
    private static byte[] lineLengths;

    /** 去除颜色标签后的纯文本字符数组。 */
    private static char[] text = new char[0];

    /** 说话人名字。 */
    private static String speaker;

    /** 每行最多字符数。 */
    private static byte charsPerLine = 8;

    /** 总行数。 */
    private static byte lineCount;

    /** 绘制内边距。 */
    private byte padding = 8;

    /**
     * 输入等待计时器（>0 时每帧递减并清空按键）。
     */
    public static byte waitTimer;

    /** 文字颜色表，由颜色转义符中的数字索引。 */
    public static final int[] palette = {
            0xFFFCCC,
            0xffff00,
            0xff0000,
            0x00ff00,
            0x0000ff,
            0x00ffff,
            0xffffff,
            0x91F02D
    };

    // ---- Colour state for text parsing ----

    /** 按字符索引的颜色索引数组。 */
    private byte[] charColors;

    /** 保存的源状态（用于状态 4 时上报）。 */
    public static byte savedState;

    /** 当前模式。 */
    public static byte state;

    /** 选项是否已就绪可被选择。 */
    public static boolean optionsReady;

    /** 是否处于活跃状态。 */
    public static boolean boxOpen;

    /** 文字是否已全部显示完成。 */
    static boolean textDone;

    /** 是否绘制滑动图像。 */
    public static boolean slideEnabled;

    /** 滑动图像编号。 */
    public static short slideIndex;

    /** 滑动图像当前 X 偏移。 */
    public static short slideOffset;

    /** 为 true 时跳过下一次文字绘制。 */
    boolean firstFrame;

    /** 选择结果是否已上报。 */
    public static boolean resultReady;

    /** 当前显示的选项文本列表。 */
    private static Vector options = new Vector();

    /** 选项菜单起始 X/Y 坐标。 */
    private short menuX;
    private short menuY;

    /** 选项菜单宽度。 */
    private short menuWidth;

    /** 每项高度（像素）。 */
    private short itemHeight;

    /** 当前高亮选项索引。 */
    private byte selectedIndex;

    // ======================== 公开 API ========================

    /**
     * 在屏幕底部或顶部显示一段对话文本。
     *
     * @param dialogState 对话框状态码（1=对话，2=选项，3=对话+选项）。
     * @param text     对话文本（含颜色转义符）。
     * @param topAlign 是否靠顶显示。
     * @param mode     传给 {@link #onShow(int)} 的参数。
     */
    public void open(int dialogState, String text, boolean topAlign, int mode) {
        if (nextSprite == null)
            nextSprite = ResourceManager.loadSprite("/ui/next.sprite", "/ui/next.png");
        // The box is three lines plus 16 px tall, so its bottom edge sits 2 px above the screen
        // bottom; top alignment puts it at y 5 instead.
        int boxTop = GameScreen.screenHeight - lineHeight * 3 - 2 - 16;
        if (topAlign) boxTop = 5;
        // setBounds must run before setText, because setText derives charsPerLine from width; a
        // page holds three lines.
        this.setBounds(2, boxTop, GameScreen.screenWidth - 4, lineHeight * 3
                + 16, 3);
        this.setText(text);
        this.onShow(mode);
        // For the next 8 update calls every key is cleared, so the key that opened the box cannot
        // also page it or confirm it.
        waitTimer = 8;
        state = (byte) dialogState;
    }

    /**
     * 显示选择菜单。
     *
     * @param optionText  选项文本，逗号分隔。
     * @param dialogState 对话框状态码。
     */
    public void openOptions(String optionText, int dialogState) {
        resultReady = false;
        boxOpen = true;
        selectedIndex = 0;
        String[] labels = GameUtil.split(optionText, ',');
        // The menu is 16 px wider than the widest label, and each row is at least 20 px tall.
        menuWidth = (short) (GameUtil.maxStringWidth(labels)
                + 16);
        itemHeight = (short) Math.max(20, GameScreen.fontHeight + 2);
        menuX = (short) ((GameScreen.screenWidth - menuWidth) / 2);
        // The 26 px added here matches the extra height drawOptions gives the panel, so the whole
        // panel is vertically centred.
        menuY = (short) ((GameScreen.screenHeight - itemHeight
                * labels.length - 26) / 2);
        this.setOptions(labels);
        waitTimer = 8;
        state = (byte) dialogState;
    }

    /**
     * 设置对话框区域。
     *
     * @param left   左边 X。
     * @param top    顶边 Y。
     * @param width  宽度。
     * @param height 高度。
     * @param pageLines 一屏显示的行数。
     */
    public void setBounds(int left, int top, int width, int height,
                          int pageLines) {
        this.left = (short) left;
        this.top = (short) top;
        this.width = (short) width;
        this.height = (short) height;
        pageLength = (byte) pageLines;
        insetX = insetY = 0;
    }

    /**
     * 设置对话文本（解析颜色转义符和说话人）。
     *
     * @param source 原始文本字符串。
     */
    public void setText(String source) {
        resultReady = false;
        boxOpen = true;
        textDone = false;
        // With the default padding of 8, 16 px of the width is reserved; for example, width 236
        // and charWidth 13 give 220 / 13 = 16 characters per line.
        charsPerLine = (byte) ((width - padding * 2) / charWidth);
        // Extract speaker name before the colon.
        int colonPos = source.indexOf(0xff1a);
        if (colonPos != -1) {
            speaker = source.substring(0, colonPos);
            if (speaker.equals("&")) speaker = GameWorld.player.name;
            source = source.substring(colonPos + 1, source.length());
        } else {
            speaker = null;
        }
        Vector colorVec = new Vector();
        StringBuffer cleaned = parseEscapes(source, colorVec);
        charColors = new byte[colorVec.size()];
        // Entries of -1 inherit the last explicit colour, so a colour code applies until the next
        // one; entries before the first code stay -1 and are drawn in palette[0]. For example,
        // [-1,2,-1,-1,5,-1] becomes [-1,2,2,2,5,5].
        byte carry = -1;
        for (int i = 0; i < charColors.length; ++i) {
            charColors[i] = ((Integer) colorVec.elementAt(i)).byteValue();
            if (charColors[i] != -1) {
                carry = charColors[i];
            } else {
                charColors[i] = carry;
            }
        }
        text = cleaned.toString().toCharArray();
        // This is ceiling division: 20 characters at 8 per line give 2 full lines plus a
        // remainder, so 3 lines.
        lineCount = (byte) (text.length / charsPerLine);
        if (text.length % charsPerLine != 0) ++lineCount;
        // firstFrame makes the next drawText call return without drawing anything.
        firstFrame = true;
        // A new text starts with one empty line visible; drawText reveals it a character a frame.
        visibleCount = 1;
        pageStart = 0;
        // lineLengths starts at zero, so no character is visible until drawText begins revealing
        // them.
        lineLengths = new byte[lineCount];
    }

    /**
     * 解析文本中的颜色转义符（"/" 加一位数字），并把 "&" 替换为玩家名。
     *
     * @param raw    原始（含转义）文本。
     * @param colors 用于返回按字符划分的颜色索引。
     * @return 去除转义符后的纯文本。
     */
    public static StringBuffer parseEscapes(String raw, Vector colors) {
        StringBuffer buf = new StringBuffer(raw);
        int size = buf.length();
        int[] codes = new int[size];
        // Walking backward leaves the positions still to be visited unchanged while characters at
        // i are deleted or replaced. codes stays indexed by the original positions: a slash and
        // its digit are marked -2 and dropped from colors, and the character after the digit gets
        // that digit as its colour code. For example, "a/2bc" gives codes [-1,-2,-2,2,-1], colors
        // [-1,2,-1] and text "abc".
        for (int i = size - 1; i >= 0; --i) {
            codes[i] = -1;
            if (buf.charAt(i) == '/') {
                buf.deleteCharAt(i);
                codes[i] = -2;
                // A slash with fewer than two characters after it removes only itself; a following
                // digit stays in the text as an ordinary character.
                if (i + 2 < size) {
                    codes[i + 1] = -2;
                    codes[i + 2] = buf.charAt(i) - '0';
                    buf.deleteCharAt(i);
                }
            } else if (buf.charAt(i) == '&') {
                buf.deleteCharAt(i);
                buf.insert(i, GameWorld.player.name);
            }
        }
        colors.removeAllElements();
        for (int i = 0; i < size; ++i) {
            if (codes[i] != -2)
                colors.addElement(new Integer(codes[i]));
        }
        return buf;
    }

    /**
     * 可覆写的打开回调。
     *
     * @param mode 模式码。
     */
    public void onShow(int mode) {
    }

    public DialogBox(int id, int type) {
        super(id, type);
    }

    /**
     * 逐字绘制当前页的文字（含颜色）。
     *
     * @param g 绘制目标。
     */
    public void drawText(Graphics g) {
        if (firstFrame) {
            firstFrame = false;
            return;
        }
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        int lineEnd;
        // Once the visible range is empty, for example when lineCount is 0, the text counts as
        // finished.
        if ((lineEnd = Math.min(pageStart + visibleCount, lineCount)) <= pageStart || text == null) {
            textDone = true;
            return;
        }
        // The colour carries from one drawn character to the next, across lines, starting from
        // palette[0].
        int color = palette[0];
        int row = 0;
        for (int line = pageStart; line < lineEnd; ++line) {
            for (int column = 0; column < lineLengths[line]; ++column) {
                int index = line * charsPerLine + column;
                if (index < charColors.length && charColors[index] != -1)
                    color = palette[charColors[index]];
                g.setColor(color);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so each glyph's top-left corner sits
                // on a charWidth by lineHeight grid inside the padding.
                g.drawChar(text[index], left + padding + column
                        * charWidth, top + padding + row * lineHeight, 20);
                // Reaching the final character ends the reveal, so the last line can stay partly
                // empty.
                if (index >= text.length - 1) {
                    textDone = true;
                    return;
                }
            }
            ++row;
        }
        // Each frame reveals one more character on the lowest visible line; a full line opens the
        // next one until pageLength lines are visible, after which the page waits for a key.
        if (!textDone) {
            ++lineLengths[lineEnd - 1];
            if (lineLengths[lineEnd - 1] >= charsPerLine) {
                lineLengths[lineEnd - 1] = charsPerLine;
                visibleCount = (byte) Math.min(visibleCount + 1, pageLength);
            }
        }
    }

    /**
     * 帧更新——根据当前状态选择动作。
     */
    public void update() {
        // While the timer runs or a result has been reported, input is discarded and no state
        // logic runs.
        if (waitTimer > 0 || resultReady) {
            --waitTimer;
            GameScreen.keyState = 0;
            return;
        }
        switch (state) {
            case 1:
                this.advancePage();
                break;
            case 2:
                selectOption();
                break;
            case 3:
                // State 3 pages through the text first and handles the menu only after paint has
                // set optionsReady.
                if (!textDone) {
                    this.advancePage();
                } else if (optionsReady) selectOption();
                break;
        }
    }

    /**
     * 状态一/三专用：推进对话刷字。
     * <ul>
     *   <li>按下按键时，若文字已显示完，则进入收尾状态（状态三保持等待选项）。</li>
     *   <li>若未显示完，则跳到下一页或补显当前页。</li>
     * </ul>
     */
    private void advancePage() {
        // Any of these key masks acts on the dialogue, and each press is followed by at least a
        // 2-frame delay.
        if (GameScreen.consumeKey(131136) || GameScreen.consumeKey(16896)
                || GameScreen.consumeKey(8200)
                || GameScreen.consumeKey(32800) || GameScreen.consumeKey(65664)) {
            waitTimer = 2;
            // In state 3 the box stays in place so paint can show the menu; otherwise state 4
            // waits for confirm.
            if (textDone) {
                if (state == 3) {
                    waitTimer = 8;
                } else {
                    waitTimer = 8;
                    savedState = state;
                    state = 4;
                }
            } else {
                try {
                    int last = pageStart + visibleCount - 1;
                    // When the last visible row lies past the text, a press only sets the delay.
                    if (last < 0 || last >= lineCount) return;
                    // A full page whose last line is complete moves to the next page only while
                    // pageStart is below lineCount - pageLength: with 7 lines and 3 per page,
                    // pageStart goes 0, 3, 6 and then stops. A page still being revealed is filled
                    // at once instead, including a short final page, whose rows are clamped to
                    // lineCount.
                    if (visibleCount == pageLength
                            && lineLengths[last] >= charsPerLine) {
                        if (pageStart < lineCount - pageLength) {
                            pageStart += pageLength;
                            visibleCount = 1;
                        }
                    } else if (visibleCount != pageLength) {
                        visibleCount = pageLength;
                        int lineEnd = Math
                                .min(pageStart + visibleCount,
                                        lineCount);
                        for (int i = pageStart; i < lineEnd; ++i)
                            lineLengths[i] = charsPerLine;
                    }
                } catch (Exception e) {
                    GameScreen.logText(e.toString());
                }
            }
        }
    }

    /**
     * 选项上下循环切换，确认键进入收尾状态。
     */
    private void selectOption() {
        // Moving past either end wraps around; the confirm mask records the current state and
        // moves to state 4.
        if (GameScreen.consumeKey(16896)) {
            ++selectedIndex;
            if (selectedIndex >= options.size()) selectedIndex = 0;
        } else if (GameScreen.consumeKey(8200)) {
            --selectedIndex;
            if (selectedIndex < 0) {
                selectedIndex = (byte) (options.size() - 1);
            }
        } else if (GameScreen.consumeKey(131136)) {
            savedState = state;
            state = 4;
        }
    }

    /**
     * 重置对话框共享状态。
     */
    public static void reset() {
        // text becomes null, which drawText treats as finished. resultReady is not cleared here,
        // so after confirm both update and paint stay idle until setText or openOptions clears it.
        text = null;
        options.removeAllElements();
        boxOpen = false;
        charsPerLine = 0;
        speaker = null;
        lineCount = 0;
        lineLengths = new byte[0];
        visibleCount = pageStart = 0;
        optionsReady = false;
        state = 0;
    }

    /**
     * Only state 4 reports. The owner receives this layer's screenId, the state that led here and
     * the highlighted index, which keeps its last value when no menu was shown.
     */
    public void confirm() {
        switch (state) {
            case 4:
                resultReady = true;
                owner.onEvent(screenId, savedState, selectedIndex);
                reset();
                break;
        }
    }

    /**
     * 标记为可见。
     *
     * @param g 绘制目标。
     */
    public void beforePaint(Graphics g) {
        // drawIfVisible draws nothing until this has set loadState to 1.
        loadState = 1;
    }

    /**
     * 按状态绘制文本框和选项菜单。
     */
    public void paint(Graphics g) {
        if (resultReady) return;
        switch (state) {
            case 1:
                drawBox(g);
                break;
            case 2:
                drawOptions(g);
                break;
            case 3:
                drawBox(g);
                // The first paint after the text finishes sets the 8-frame delay and marks the
                // menu ready, so keys are ignored for 8 frames before the menu accepts input.
                if (textDone) {
                    if (!optionsReady) {
                        waitTimer = 8;
                        optionsReady = true;
                    }
                    drawOptions(g);
                }
                break;
        }
    }

    /**
     * 可见且无内缩时绘制对话文字。
     *
     * @param g 绘制目标。
     */
    public void drawIfVisible(Graphics g) {
        // Text is drawn only after beforePaint and only in states 1 and 3; exceptions from
        // drawText are logged, not propagated.
        if (resultReady || loadState == 0) return;
        switch (state) {
            case 1:
            case 3:
                if (insetX <= 0) {
                    try {
                        drawText(g);
                    } catch (Exception e) {
                        GameScreen.logText("dug:" + e.toString());
                    }
                }
                break;
        }
    }

    /**
     * 绘制选项菜单。
     */
    private void drawOptions(Graphics g) {
        int count = options.size();
        int cx = menuX + menuWidth / 2;
        // The panel is 26 px taller than its rows. Labels start 13 px down, centred on cx, and the
        // two decorations sit 5 px inside the top and bottom edges.
        int menuHeight = count * itemHeight + 26;
        GameScreen.drawPanel(menuX, menuY, menuWidth, menuHeight);
        ResourceManager.drawImage(90, menuX + menuWidth / 2,
                menuY + 5, 17, 5, 2100);
        ResourceManager.drawImage(90, menuX + menuWidth / 2,
                menuY + menuHeight - 5, 33, 6, 2100);
        for (int i = 0; i < count; ++i) {
            String label = (String) options.elementAt(i);
            int color = 0xA5A7A6;
            // The highlighted option is drawn in a different colour from the rest.
            if (selectedIndex == i) color = 0xFFE013;
            ResourceManager.drawText(label, cx, menuY + 13 + itemHeight * i, 17,
                    color, 2100);
        }
    }

    /**
     * 绘制文本框 + 滑动图像。
     */
    private void drawBox(Graphics g) {
        if (slideEnabled) {
            // The slide image moves 40 px per paint toward the screen, from the left until
            // slideOffset reaches 0 or from the right until it reaches screenWidth, and then stays
            // drawn in place. For example, -100 goes to -60, -20 and then 0. An offset strictly
            // between 0 and screenWidth draws nothing.
            if (slideOffset <= 0) {
                ResourceManager.drawImage(slideIndex, slideOffset, top, 36);
                slideOffset += 40;
                if (slideOffset > 0) slideOffset = 0;
            } else if (slideOffset >= GameScreen.screenWidth) {
                ResourceManager.drawImage(slideIndex, slideOffset, top, 40);
                slideOffset -= 40;
                if (slideOffset < GameScreen.screenWidth) slideOffset = GameScreen.screenWidth;
            }
        }
        // The frame sits 3 px inside the bounds and shrinks by the inset, half on each side, so it
        // stays centred.
        MainScreen.drawHighlightFrame(left + 3 + (insetX >> 1), top + 3
                + (insetY >> 1), width - 6 - insetX, height - 6
                - insetY, 2100);
        if (nextSprite != null) {
            nextSprite.nextFrame();
            nextSprite.draw(left + width - 10, top + height - 8, 2100);
        }
        if (speaker != null) {
            // The speaker tag sits above the box, and its width comes from the name's pixel width
            // plus padding.
            MainScreen.drawHighlightFrame(left + 8, top - GameScreen.fontHeight, GameScreen.font
                    .stringWidth(speaker)
                    + padding * 4 - 6, lineHeight + padding - 6, 2100);
            ResourceManager.drawText(speaker, left + padding * 2 + 5, top
                    - GameScreen.fontHeight + padding / 2 - 1, 20, palette[0], 2100);
        }
    }

    /**
     * 重新设置选项列表。
     *
     * @param list 选项文本数组。
     */
    public void setOptions(String[] list) {
        // A null list is logged and leaves the previous options in place.
        if (list == null) {
            GameScreen.logText("addSelect wrong :null");
            return;
        }
        if (options != null) {
            options.removeAllElements();
        } else {
            options = new Vector();
        }
        for (int i = 0, n = list.length; i < n; ++i) {
            options.addElement(list[i]);
        }
    }
}
