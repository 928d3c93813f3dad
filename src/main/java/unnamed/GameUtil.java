/*
 * Static helpers for the game: fixed-point trigonometry and integer square root, digit-sprite
 * number drawing, random numbers, string splitting, binary stream reading, wrapped and
 * auto-scrolling text, frame drawing, panel switching, rectangle collision and table lookups. The
 * text routines share static state. drawWrappedText caches the wrapped lines of the last string it
 * received and rebuilds them only when the string changes. Its scroll position also carries over
 * between calls, so it is meant to be called every frame with the same text. reset clears that
 * state, and getScrollLines, scrollBy and getBoundLines read or move it.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

public class GameUtil {
    public static boolean sayEnabled = true;
    public static boolean playerCanBeHurt = true;
    public static boolean superMode = false;
    public static boolean manaCostEnabled = true;
    public static boolean debugMode = false;
    public static boolean testMode = false;
    private static Random random = new Random();
    /**
     * Image ids of digit strips, indexed by the color argument of the number-drawing methods, so
     * color must be 0 to 8.
     */
    public static short[] digitSprites = new short[9];
    public static int digitWidth = 7;
    public static int digitHeight = 9;
    static short fullScale = 1024;
    private static short baseY = 0;
    private static short boundHeight = 0;
    /**
     * Pixel offset added to baseY when drawing wrapped text; while auto-scrolling, drawWrappedText
     * keeps it between boxHeight - textHeight and 0.
     */
    private static short scrollOffset = 0;
    private static String lastText = "";
    /**
     * Holds two entries per line: the line's text, then its alignment as a decimal string.
     */
    private static Vector wrappedLines;
    /**
     * Frame counter for auto-scroll; 1000 marks arrival at the bottom, and values above 1030
     * scroll back toward the top.
     */
    private static short scrollTicks;
    public static byte lineCount = 0;
    public static short textHeight = 0;
    public static boolean atBottom;

    // angle in thousandths of a full turn; result is roughly sin * 1000 (Taylor series)
    public static int sinScaled(int angle) {
        int sign = 1;
        // Folds the angle into the first quarter turn and records the sign: 300 becomes 200 with
        // sign +1, 600 becomes 100 with sign -1, 900 becomes 100 with sign -1.
        int x = angle % 1000;
        if (x < 0) x += 1000;

        if (x > 250) {
            if (x < 500) {
                x = 500 - x;
            } else if (x < 750) {
                sign = -1;
                x -= 500;
            } else {
                sign = -1;
                x = 1000 - x;
            }
        }

        // x1 is the angle in radians times 1000, and x2 is its square over 1000. For x = 250, x1 =
        // 1570 and x2 = 2464. The series numerator is then 1005732580, and dividing by 1005000
        // rather than 1000000 gives exactly 1000.
        int x1 = (x * 3141 * 2) / 1000;
        int x2 = x1 * x1 / 1000;
        int result = (int) ((x1 * 1000000 + x1 * (-x2 / 6 * 1000 + x2 * x2 / 120)) / 1005000L) * sign;
        return result;
    }

    public static int cosScaled(int angle) {
        // A quarter turn ahead of sine.
        return sinScaled(angle + 250);
    }

    /**
     * Newton's method on the floor square root, starting from (1 + n) / 2 and stepping down; n of
     * 0 or less returns 0. For 10 the steps are 5, then 3, and 3 is returned.
     */
    public static final int isqrt(int n) {
        long x1 = 0L;
        if (n > 0) {
            x1 = (1L + n / 1L) / 2L;

            for (; x1 * x1 > n; x1 = (x1 + n / x1) / 2L) {
            }
        }

        return (int) x1;
    }

    public static void drawNumber(int color, String num, int x, int y, int depth) {
        drawNumberWithSpacing(color, num, x, y, digitWidth, digitHeight, depth);
    }

    public static void drawNumberWithSpacing(int color, String num, int x, int y, int spacing, int height, int depth) {
        char[] chars = num.toCharArray();
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            // Subtracting '0' turns each character into a frame index; spacing serves both as the
            // advance and as the frame width in the strip.
            drawDigit(digitSprites[color], chars[i] - 0x30, x + i * spacing, y, spacing, height, depth);
        }
    }

    public static void drawNumberReversed(int color, String num, int x, int y, int depth) {
        drawNumberReversedWithSpacing(color, num, x, y, digitWidth, digitHeight, depth);
    }

    public static void drawNumberReversedWithSpacing(int color, String num, int x, int y, int spacing, int height, int depth) {
        char[] chars = num.toCharArray();
        int length = chars.length;
        int index = 0;
        for (int i = length - 1; i >= 0; i--) {
            // Right-aligned, so the string ends at x: "42" with spacing 7 draws '2' at x - 7 and
            // '4' at x - 14.
            drawDigit(digitSprites[color], chars[i] - 0x30, x - ++index * spacing, y, spacing, height, depth);
        }
    }

    public static void drawDigit(int imageId, int digit, int x, int y, int width, int height, int depth) {
        // Out-of-range indexes are only logged, and the frame is still drawn with that index.
        switch (digit) {
            // Offsets from '0' for '/', '+' and '*' all map to frame 10; '#', '%' and '-' map to
            // frame 11.
            case - 0x01:
            case - 0x05:
            case - 0x06:
                digit = 10;
                break;
            case - 0x0d:
            case - 0x0b:
            case - 0x03:
                digit = 11;
                break;
            default:
                if (digit < 0 || digit > 9) {
                    GameScreen.logText("paintOneNum wrong :" + digit);
                    break;
                }
        }
        
        ResourceManager.drawImageRegion(imageId, x, y, digit * width, 0, width, height, 20, 0, depth);
    }

    public static int nextRandom(int range) {
        // Gives a value in 0 to range - 1; a range of 0 throws ArithmeticException.
        return Math.abs(random.nextInt()) % range;
    }

    public static int randomBetween(int a, int b) {
        // Both ends are inclusive and the argument order does not matter: randomBetween(5, 2) is
        // nextRandom(4) + 2, giving 2 to 5.
        return nextRandom(Math.abs(b - a) + 1) + Math.min(a, b);
    }

    public static String[] split(String str, char c) {
        if (str == null) {
            return null;
        }

        Vector<String> v = new Vector<String>();
        int fromPos = 0;
        int length = str.length();

        for (int i = 0; i < length; i++) {
            if (str.charAt(i) == c) {
                // Empty pieces between adjacent separators are dropped, so "a,,b" splits into "a"
                // and "b".
                if ((i - fromPos) >= 1) {
                    v.addElement(str.substring(fromPos, i));
                }
                fromPos = i + 1;
            } else if (i == (length - 1)) {
                // The last piece is added at the final character only when that character is not a
                // separator.
                v.addElement(str.substring(fromPos, length));
            }
        }
        int size = v.size();
        // A string with no non-empty pieces, such as "" or ",,", yields null rather than an empty
        // array.
        if (size == 0) {
            return null;
        }
        String[] ret = new String[size];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = (String) v.elementAt(i);
        }
        return ret;
    }

    public static int maxStringWidth(String[] strs) {
        int maxWidth = 0;
        int len = strs.length;
        for (int i = 0; i < len; i++) {
            // Widths are measured in pixels with GameScreen.font; an empty array gives 0.
            int strWidth = GameScreen.font.stringWidth(strs[i]);
            if (strWidth > maxWidth) {
                maxWidth = strWidth;
            }
        }
        return maxWidth;
    }

    public static int readByte(InputStream is) throws IOException {
        int ch = is.read();
        if (ch < 0) {
            // Turns the stream's -1 end marker into an exception, so callers always get 0 to 255.
            throw new EOFException();
        }
        return ch;
    }

    // order 0: big-endian, otherwise little-endian
    public static int readInt(InputStream is, int order) throws IOException {
        int ch1 = is.read();
        int ch2 = is.read();
        int ch3 = is.read();
        int ch4 = is.read();
        // A -1 from any read makes the OR negative. Bytes 01 02 03 04 give 0x01020304 with order 0
        // and 0x04030201 otherwise.
        if ((ch1 | ch2 | ch3 | ch4) < 0) {
            throw new EOFException();
        }
        if (order == 0) {
            return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
        } else {
            return ((ch1 << 0) + (ch2 << 8) + (ch3 << 16) + (ch4 << 24));
        }
    }

    // order 0: big-endian, otherwise little-endian
    public static int readShort(InputStream is, int order) throws IOException {
        int ch1 = is.read();
        int ch2 = is.read();
        if ((ch1 | ch2) < 0) {
            throw new EOFException();
        }
        if (order == 0) {
            // The result is unsigned, 0 to 65535, with no sign extension.
            return ((ch1 << 8) + (ch2 << 0));
        } else {
            return ((ch1 << 0) + (ch2 << 8));
        }
    }

    // encoding 0: length byte followed by little-endian 16-bit chars
    public static String readString(InputStream is, int encoding) {
        try {
            switch (encoding) {
                case 0:
                    StringBuffer buf = new StringBuffer();
                    // The length byte limits strings to 255 characters, each read as two
                    // little-endian bytes.
                    int len = readByte(is);
                    // Pre-sizing the buffer lets setCharAt fill each position.
                    buf.setLength(len);
                    for (int i = 0; i < len; i++) {
                        buf.setCharAt(i, (char) readShort(is, 1));
                    }
                    return buf.toString();
                default:
                    GameScreen.logText("不支持的格式:" + encoding);
            }
        } catch (IOException e) {
            e.printStackTrace();
            GameScreen.logText("字符串格式错误:" + encoding);
        }
        // Returns null for an unsupported encoding or a stream that ends early.
        return null;
    }

    public static int getScrollLines() {
        // Converts the pixel offset into lines scrolled, counted upward, using the same line pitch
        // as drawWrappedText.
        return -scrollOffset / (GameScreen.fontHeight + 1);
    }

    public static void scrollBy(int lines) {
        // Negative counts move the text up. The short cast wraps on overflow.
        scrollOffset = (short) (scrollOffset + (GameScreen.fontHeight + 1) * lines);
    }

    public static int getBoundLines() {
        // Number of whole lines that fit in the box height last passed to drawWrappedText.
        return boundHeight / (GameScreen.fontHeight + 1);
    }

    public static void reset() {
        scrollOffset = 0;
        lastText = "";
        scrollTicks = 0;
        wrappedLines = null;
        atBottom = false;
    }

    public static final void drawWrappedText(String text, int x, int y, int wrapWidth, int boxHeight, int align, int color, boolean scrollEnabled, int depth) {
        if (text == null) {
            return;
        }
        baseY = (short) y;
        // boxHeight is the pixel height of the visible box, compared below against textHeight.
        boundHeight = (short) boxHeight;

        // A different string restarts scrolling and forces a rewrap. With the same string the
        // cache is kept, so a new wrapWidth or align does not rewrap.
        if (!lastText.equals(text)) {
            scrollOffset = 0;
            lastText = text;
            scrollTicks = 0;
            wrappedLines = null;
            atBottom = false;
        }

        if (wrappedLines == null) {
            int defaultAlign = align;
            int strLen = text.length();
            int lineStart = 0;
            int currentWidth = 0;
            wrappedLines = new Vector();

            // "/n" and "/m" force a line break; "/m" also switches the alignment to 17
            for (int i = 0; i < strLen; i++) {
                // Markers are recognised only with at least three characters left from i, so a
                // "/n" in the last two characters is drawn as text.
                if (i < (strLen - 2)) {
                    boolean wrapFlag = false;
                    
                    if (text.substring(i, i + 2).equals("/n")) {
                        wrappedLines.addElement(text.substring(lineStart, i));
                        wrappedLines.addElement(align + "");
                        wrapFlag = true;
                    }

                    if (text.substring(i, i + 2).equals("/m")) {
                        wrappedLines.addElement(text.substring(lineStart, i));
                        wrappedLines.addElement(align + "");
                        wrapFlag = true;
                        // Lines after "/m" keep alignment 17 until the next width-based wrap
                        // restores defaultAlign.
                        align = 17;
                    }

                    if (wrapFlag) {
                        // Skips the two marker characters; i now points at the first character of
                        // the new line.
                        i += 2;
                        lineStart = i;
                        if (i < (strLen - 3)) {
                            currentWidth = GameScreen.font.stringWidth(text.substring(i + 2, i + 3));
                        }
                    }
                }

                currentWidth += GameScreen.font.stringWidth(text.substring(i, i + 1));

                // The character that overflows wrapWidth begins the next line.
                if (currentWidth >= wrapWidth) {
                    wrappedLines.addElement(text.substring(lineStart, i));
                    wrappedLines.addElement(align + "");
                    lineStart = i;
                    currentWidth = GameScreen.font.stringWidth(text.substring(i, i + 1));
                    if (align != defaultAlign) {
                        align = defaultAlign;
                    }
                }

                // Flushes whatever remains as the final line.
                if (i == (strLen - 1)) {
                    wrappedLines.addElement(text.substring(lineStart, strLen));
                    wrappedLines.addElement(align + "");
                }
            }
        }

        // Line pitch is the font height plus a one-pixel gap, the same unit used by scrollBy and
        // getScrollLines.
        byte lineSpacing = (byte) (GameScreen.fontHeight + 1);
        short lineY = (short) (baseY + scrollOffset);
        short visibleHeight = 0;
        int clipX = x;
        int clipY = y;

        // For alignments 17 and 33 the clip rectangle is centred on x, and 33 also raises it by
        // one line.
        if (align == 17) {
            clipX = x - wrapWidth / 2 + 1;
        } else if (align == 33) {
            clipX = x - wrapWidth / 2 + 1;
            clipY = y - lineSpacing;
        }

        if (wrappedLines != null) {
            int entryCount = wrappedLines.size();
            // Two vector entries per line, so the line count is half the size.
            lineCount = (byte) (entryCount >> 1);
            for (int i = 0; i < entryCount; i += 2) {
                ResourceManager.drawClippedText((String) wrappedLines.elementAt(i), x, lineY, clipX, clipY, wrapWidth, boxHeight, Integer.parseInt((String) wrappedLines.elementAt(i + 1)), color, depth);
                if (lineY >= y) {
                    visibleHeight += lineSpacing;
                }
                lineY += lineSpacing;
            }
            textHeight = (short) (lineSpacing * lineCount);
        }

        // Only text taller than the box scrolls. It holds for 15 frames (40 once the bottom has
        // been reached), then moves up 2 px per frame. At the bottom the tick count jumps to 1000
        // and it pauses for 30 frames, then moves down 2 px per frame to 0 and the cycle restarts.
        // With a box of 40 and text of 60, the bottom offset is -20, reached after 10 moving
        // frames.
        if (scrollEnabled && textHeight > boxHeight) {
            scrollTicks++;
            if (scrollTicks > 1030) {
                scrollOffset += 2;
            } else {
                int scrollDelay = atBottom ? 40 : 15;
                if (scrollTicks > scrollDelay && scrollTicks < 1000) {
                    scrollOffset -= 2;
                }
            }

            if (scrollOffset < boxHeight - textHeight) {
                scrollOffset = (short) (boxHeight - textHeight);
                scrollTicks = 1000;
            } else if (scrollOffset > 0) {
                scrollOffset = 0;
                scrollTicks = 0;
            }
        }

        // Stays true until the text changes or reset runs, which lengthens later pauses before
        // scrolling starts.
        if (scrollOffset <= boxHeight - textHeight) {
            atBottom = true;
        }
    }

    public static void drawText(String text, int x, int y, int wrapWidth, int boxHeight, int align, int color) {
        // Scrolling is on and the depth is fixed at 2000.
        drawWrappedText(text, x, y, wrapWidth, boxHeight, align, color, true, 2000);
    }

    public static final void drawTextInRect(String text, int x, int y, int wrapWidth, int align, int color) {
        // The box is as tall as the screen.
        drawText(text, x, y, wrapWidth, GameScreen.screenHeight, align, color);
    }

    public static void drawNestedFrame(int x, int y, int width, int height, int[] colors, int fillColor) {
        // The fill is inset by one pixel per border color, and outline i sits i pixels inside,
        // shrinking by 2 each step. With two colors the fill starts at x + 2.
        ResourceManager.drawRect((byte) 1, x + colors.length, y + colors.length, width - colors.length, height - colors.length, true, 20, fillColor, 2000);
        for (int i = 0; i < colors.length; i++) {
            ResourceManager.drawRect((byte) 1, x + i, y + i, width - 1 - i * 2, height - 1 - i * 2, false, 20, colors[i], 2000);
        }
    }

    public static void drawShadowBox(int x, int y, int width, int height, int color, int fillColor) {
        // Two outlines, one shortened vertically and one horizontally, overlap so the corners are
        // cut.
        ResourceManager.drawRect((byte) 1, x, y + 1, width - 1, height - 3, false, 20, color, 2000);
        ResourceManager.drawRect((byte) 1, x + 1, y, width - 3, height - 1, false, 20, color, 2000);
        // A fillColor of 0 or below draws no fill.
        if (fillColor > 0) {
            ResourceManager.drawRect((byte) 1, x + 1, y + 1, width - 2, height - 2, true, 20, fillColor, 2000);
        }
    }

    /**
     * Appends lines to the caller's vector without clearing it.
     */
    public static final void wrapText(String text, int wrapWidth, Vector lines) {
        if (text == null || lines == null) {
            return;
        }
        int strLen = text.length();
        int lineSpacing = GameScreen.fontHeight + 1;
        int currentWidth = 0;
        int lineStart = 0;
        int totalHeight = 0;

        // Text ending in "/n" produces no lines at all.
        for (int i = 0; i < strLen && !text.endsWith("/n"); i++) {
            if (i < (strLen - 2) && text.substring(i, i + 2).equals("/n")) {
                lines.addElement(text.substring(lineStart, i));
                i += 2;
                lineStart = i;
                totalHeight += lineSpacing;
                // With fewer than four characters after a break, the tail starts from no width.
                if (i + 3 < strLen) {
                    currentWidth = GameScreen.font.stringWidth(text.substring(i + 2, i + 3));
                } else {
                    currentWidth = 0;
                }
            }

            currentWidth += GameScreen.font.stringWidth(text.substring(i, i + 1));

            if (currentWidth >= wrapWidth) {
                lines.addElement(text.substring(lineStart, i));
                lineStart = i;
                totalHeight += lineSpacing;
                // If the overflowing character is the last one, it becomes a one-character line
                // and the method returns.
                if (i < strLen - 1) {
                    currentWidth = GameScreen.font.stringWidth(text.substring(i, i + 1));
                } else {
                    lines.addElement(text.substring(lineStart, strLen));
                    return;
                }
            }

            if (i == (strLen - 1)) {
                lines.addElement(text.substring(lineStart, strLen));
                break;
            }
        }
    }

    public static void setCurrentPanel(Menu panel) {
        // Runs before the null check, so passing null only clears TempLayer without pushing a
        // panel.
        TempLayer.clear();
        if (panel == null) {
            return;
        }
        MenuScene.pushPanel(panel);
    }

    public static void setCurrentPanel(Menu panel, boolean removeCurrent) {
        // Unlike the one-argument overload, this does not clear TempLayer.
        MenuScene.showPanel(panel, removeCurrent);
    }

    public static void clearCurrentPanel() {
        TempLayer.clear();
        MenuScene.clearPanel();
    }

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (w1 == 0 || h1 == 0 || w2 == 0 || h2 == 0) {
            return false;
        }
        // Touching edges count as overlap: (0,0,10,10) and (10,0,5,5) intersect because 10 <= 10.
        // A zero width or height never intersects.
        return x1 <= x2 + w2 && x2 <= x1 + w1 && y1 <= y2 + h2 && y2 <= y1 + h1;
    }

    public static boolean collides(AnimatedSprite sprite1, AnimatedSprite sprite2, int box1, int box2) {
        short[] bounds1 = sprite1.getCollisionBox(box1);
        short[] bounds2 = sprite2.getCollisionBox(box2);
        // Each box is offset x, offset y, width and height relative to the sprite's position; a
        // missing or empty box never collides.
        if (bounds1 == null || bounds2 == null || bounds1[2] == 0 || bounds1[3] == 0 || bounds2[2] == 0 || bounds2[3] == 0) {
            return false;
        }
        return intersects(bounds1[0] + sprite1.getX(), bounds1[1] + sprite1.getY(), bounds1[2], bounds1[3], bounds2[0] + sprite2.getX(), bounds2[1] + sprite2.getY(), bounds2[2], bounds2[3]);
    }

    public static String[] readStrings(Database table, String key) {
        String[] strings = null;
        if (table == null || key == null) {
            return null;
        }
        try {
            // Any exception is printed, and null is returned.
            strings = table.findRow(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strings;
    }

    public static String[] readColumn(Database table, int column) {
        String[] strings = null;
        if (table == null || column < 0) {
            return null;
        }
        try {
            int rows = table.getRowCount();
            strings = new String[rows];
            for (int i = 0; i < rows; i++) {
                String[] row = table.getRow(i);
                // Rows that are missing or shorter than the column leave null in the result, so
                // its length always equals the row count.
                if (row != null && column < row.length) {
                    strings[i] = row[column];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strings;
    }

    public static final short[] parseShorts(String[] strings) {
        if (strings != null) {
            short[] shorts = new short[strings.length];
            for (int i = 0; i < shorts.length; i++) {
                // The cast keeps only the low 16 bits, so "70000" becomes 4464; non-numeric text
                // throws NumberFormatException.
                shorts[i] = (short) Integer.parseInt(strings[i]);
            }
            return shorts;
        }
        return null;
    }
}
