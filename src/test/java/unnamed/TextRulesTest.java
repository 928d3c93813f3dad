package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * How text and numbers are laid out: GameUtil's line wrapping and its digit strip. The MIDlet is
 * started for its device (GameScreen's font), and left at its logo.
 */
public class TextRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        RunningGame.start();
    }

    @Test
    public void wrappingKeepsEveryCharacterOfTheLastLine() {
        Vector lines = new Vector();
        // The last character reaches the width: it starts a line of its own.
        GameUtil.wrapText("abc", GameScreen.font.stringWidth("abc"), lines);
        assertEquals("[ab, c]", lines.toString());

        // A break with a short tail after it.
        lines.removeAllElements();
        // The two characters "/n" mark a line break: "ab/ncd" gives "ab" and "cd".
        GameUtil.wrapText("ab/ncd", 200, lines);
        assertEquals("[ab, cd]", lines.toString());
    }

    @Test
    public void aMinusSignIsAGlyphOfTheDigitStrip() {
        GameScreen.tempLines.removeAllElements();
        GameUtil.drawNumber(0, "-5", 0, 0, 2000);
        // Drawing "-5" adds no entry to tempLines, so the minus is drawn from the digit strip
        // rather than as text.
        assertEquals(0, GameScreen.tempLines.size());
    }
}
