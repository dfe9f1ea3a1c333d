/*
 * Checks GameMath and FixedMath helpers directly: rectangle overlap, the damage-formula evaluator,
 * randomInt, parseTable, fixed-point square root, digit-strip drawing and the translucent fade.
 * Only the drawing tests need TestDevice.init, for images and pixel reads.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class GameMathTest {
    @Test
    public void strictTestsIgnoreSharedEdgesLooseTestsCountThem() {
        // Arguments are x, y, width, height for each rectangle; the second one starts at x = 10,
        // exactly where the first ends.
        assertFalse(GameMath.intersects(0, 0, 10, 10, 10, 0, 10, 10));
        assertFalse(GameMath.intersects(0, 0, 10, 10, 0, 10, 10, 10));
        assertTrue(GameMath.intersects(0, 0, 10, 10, 9, 9, 10, 10));
        assertTrue(GameMath.contacts(0, 0, 10, 10, 10, 0, 10, 10));
        assertTrue(GameMath.contacts(0, 0, 10, 10, 0, 10, 10, 10));
        assertFalse(GameMath.contacts(0, 0, 10, 10, 11, 0, 10, 10));
    }

    @Test
    public void damageFormulaKeepsPrecedenceAndReadsSlots() {
        int[] stats = {0, 30, 0, 0, 8, 0, 0, 0, 0, 0};
        // Slot 1 is 30 and slot 4 is 8, so 30 * 2 - 8 = 52; multiplication binds before
        // subtraction.
        assertEquals(52, GameMath.computeDamage("[1]*2-[4]", stats));
        assertEquals(14, GameMath.computeDamage("2 + 3*4", stats));
        assertEquals(10, GameMath.computeDamage("([1]-10)/2", stats));
        // Subtraction is left-associative: (10 - 6) - 3 = 1, where right grouping would give 7.
        assertEquals(1, GameMath.computeDamage("10-6-3", stats));
    }

    @Test
    public void damageFormulaGivesZeroForNullOrBadText() {
        int[] stats = new int[10];
        assertEquals(0, GameMath.computeDamage(null, stats));
        assertEquals(0, GameMath.computeDamage("[1]*", stats));
        assertEquals(0, GameMath.computeDamage("(5", stats));
        assertEquals(0, GameMath.computeDamage("5)", stats));
        // Slot 12 lies beyond the ten-slot array, and 7/[0] divides by zero; both give 0 like the
        // syntax errors above.
        assertEquals(0, GameMath.computeDamage("[12]", stats));
        assertEquals(0, GameMath.computeDamage("7/[0]", stats));
    }

    @Test
    public void randomIncludesMax() {
        boolean sawMax = false;
        for (int i = 0; i < 200; i++) {
            int r = GameMath.randomInt(0, 1);
            assertTrue(r == 0 || r == 1);
            sawMax |= r == 1;
        }
        assertTrue(sawMax);
    }

    @Test
    public void parseTableSplitsRowsThenRaggedCells() {
        String[][] t = GameMath.parseTable("xmove,10/wait,5/over", '/', ',');
        assertEquals(3, t.length);
        assertEquals("10", t[0][1]);
        assertEquals("wait", t[1][0]);
        assertEquals(1, t[2].length);
    }

    @Test
    public void distanceDoesNotOverflowAcrossTheScreen() {
        // 240² + 320² = 160000 = 400², the squared distance across a 240 by 320 screen; the
        // fixed-point conversion and root must keep it in range.
        assertEquals(50, FixedMath.toInt(FixedMath.sqrt(FixedMath.toFixed(30 * 30 + 40 * 40))));
        assertEquals(400, FixedMath.toInt(FixedMath.sqrt(FixedMath.toFixed(240 * 240 + 320 * 320))));
    }

    @Test
    public void numberIsDrawnRightAlignedFromTheStrip() {
        TestDevice.init();
        // Eleven 3 by 2 glyphs in a 33-pixel-wide strip; a pixel's colour is its glyph index times
        // 20, so glyph 1 is 20 and glyph 2 is 40.
        int[] strip = new int[11 * 3 * 2];
        for (int i = 0; i < strip.length; i++) {
            strip[i] = 0xff000000 | (i % 33 / 3) * 20;
        }
        Image screen = Image.createImage(20, 2);
        GameMath.drawNumber(screen.getGraphics(), Image.createRGBImage(strip, 33, 2, false), 12, 10, 0, 3, 2,
                Graphics.RIGHT | Graphics.TOP);
        // Right-aligned at x = 10, "12" covers x 4 to 9: "1" at 4 to 6 and "2" at 7 to 9. Pixels 3
        // and 10 keep the new image's white.
        assertEquals(20, TestDevice.pixel(screen, 5, 0));
        assertEquals(40, TestDevice.pixel(screen, 8, 0));
        assertEquals(0xffffff, TestDevice.pixel(screen, 10, 0));
        assertEquals(0xffffff, TestDevice.pixel(screen, 3, 0));
    }

    @Test
    public void fadeIsTranslucent() {
        TestDevice.init();
        Image screen = Image.createImage(4, 4);
        GameMath.fadeScreen(screen.getGraphics(), 4, 4, 0, 128);
        int c = TestDevice.pixel(screen, 1, 0);
        // Black at alpha 128 over white should land near mid-grey, about 0x80 in each channel.
        assertTrue(Integer.toHexString(c), c > 0x707070 && c < 0x909090);
    }
}
