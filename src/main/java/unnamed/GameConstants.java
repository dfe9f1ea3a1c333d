/*
 * Shared tuning values and the touch layout for a 240x320 screen, with text metrics taken from the
 * system small font. The rect tables are built from screenWidth and screenHeight at class load, so
 * changing those fields later does not move them.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class GameConstants {
    public static int maxItemCount = 99;
    public static int fps = 25;
    public static int tileSize = 24;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /**
     * Evaluated once at class load, so it stays 50 even if fps changes later.
     */
    public static int twoSeconds = GameConstants.fps << 1;
    /**
     * charWidth is the width of one given character in this font; lineHeight adds one pixel of
     * spacing to the font height.
     */
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int charWidth = GameConstants.smallFont.charWidth('\u53e3');
    public static final int lineHeight = GameConstants.smallFont.getHeight() + 1;
    public static int maxLevel = 99;
    /**
     * Four ints per row; rows anchored to the bottom subtract from screenHeight, so 320 - 32
     * places the first two at y 288.
     */
    public static final int[][] buttonRects = {
            {0, GameConstants.screenHeight - 32, 32, 32},
            {GameConstants.screenWidth - 32, GameConstants.screenHeight - 32, 32, 32},
            {38, GameConstants.screenHeight - 32, 30, 32},
            {68, GameConstants.screenHeight - 32, 30, 32},
            {98, GameConstants.screenHeight - 32, 30, 32},
            {128, GameConstants.screenHeight - 32, 30, 32},
            {164, 286, 35, 35},
            {GameConstants.screenWidth - 18, GameConstants.screenHeight - 35, 18, 18},
            {GameConstants.screenWidth - 34, GameConstants.screenHeight - 25, 18, 18}
    };
    public static final int[][] arrowRects = {
            {33, 244, 40, 22},
            {168, 244, 40, 22}
    };
    public static final int[][] pickRects = {
            {50, 170, 28, 28},
            {160, 170, 28, 28}
    };
    public static final int[][] menuRects = {
            {55, 210, 28, 28},
            {160, 210, 28, 28}
    };
    /**
     * Two slots on the bottom edge, at the left and right corners, each two characters wide
     * (charWidth << 1) and one line tall.
     */
    public static final int[][] bottomRects = {
            {0, GameConstants.screenHeight - GameConstants.lineHeight, GameConstants.charWidth << 1,
                    GameConstants.lineHeight},
            {GameConstants.screenWidth - (GameConstants.charWidth << 1),
                    GameConstants.screenHeight - GameConstants.lineHeight, GameConstants.charWidth << 1,
                    GameConstants.lineHeight}
    };
    public static final int[] textColors = {
            16777215, 0, 16776960, 65280, 16711935, 16744192, 3602407, 16773053, 16777215, 16711680
    };
    /**
     * Null here; nothing in this class fills it.
     */
    public static int[] levelUpExp = null;
    /**
     * The actions of the four combo stages for each facing.
     */
    public static final byte[] facingUp = {20, 21, 22, 23};
    public static final byte[] facingRight = {24, 25, 26, 27};
    public static final byte[] facingDown = {28, 29, 30, 31};
    public static final byte[] facingLeft = {32, 33, 34, 35};
    /**
     * Raw codes of the left and right soft keys.
     */
    public static final int[] keyCodes = {-6, -7};
    public static boolean debugMode = false;
}
