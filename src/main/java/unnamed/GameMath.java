/*
 * Static helpers for the game: bounded random ints, strict and loose rectangle overlap tests, an
 * evaluator for damage formulas, a splitter that turns delimited text into ragged tables, and
 * drawing helpers for panels, sprite-strip numbers, arrows and translucent overlays. It also holds
 * shared mutable statics (panel colours, billing codes, a logo image and a frame counter) that
 * other classes read and write directly. The formula evaluator passes one int[] cursor through
 * sum, product, atom and number, so each call consumes characters and leaves the cursor just past
 * what it parsed.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 数学、随机、矩形检测、伤害公式、文本表拆分和常用绘制工具；另存计费与logo的公共字段。
 * Rects are x, y, width, height.
 */
public class GameMath {
    /** 面板底色与边框色 */
    public static int panelBackground = 0x102040;
    public static int panelBorder = 0xffebbd;
    /** JAD的bw_cpid */
    public static String cpIdValue = null;
    /** 当前计费点的短信代码（JAD的SMS-Billing-Code<n>） */
    public static String payFlag = null;
    public static Image logo = null;
    /** 主循环每帧加一 */
    public static int tickCount = 0;

    private static final Random rand = new Random();

    /** Uniform int in min..max, max included. */
    public static int randomInt(int min, int max) {
        // Needs max >= min, or nextInt gets a non-positive bound and throws; randomInt(2, 4) draws
        // nextInt(3) in 0..2 and returns 2..4.
        return min + rand.nextInt(max - min + 1);
    }

    /** Strict overlap: rects that only share an edge do not intersect. */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // With x1=0, w1=10 and x2=10 the test 10 < 10 fails, so there is no overlap, while
        // contacts accepts 10 <= 10.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** Loose overlap: rects that touch at an edge count too. */
    public static boolean contacts(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 <= x2 + w2 && x2 <= x1 + w1 && y1 <= y2 + h2 && y2 <= y1 + h1;
    }

    /**
     * Evaluates a damage formula: decimal literals, + - * / and parentheses, and [n] for stats[n];
     * spaces are ignored. Null or malformed text gives 0.
     */
    public static int computeDamage(String formula, int[] stats) {
        if (formula == null) {
            return 0;
        }
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < formula.length(); i++) {
            if (formula.charAt(i) != ' ') {
                b.append(formula.charAt(i));
            }
        }
        String s = b.toString();
        // A one-element array serves as a mutable cursor that the recursive helpers share and
        // advance.
        int[] pos = new int[1];
        try {
            int v = sum(s, pos, stats);
            // Text left unparsed yields 0 instead of a partial value: in "2)" parsing stops at ')'
            // with the cursor at 1, not 2.
            return pos[0] == s.length() ? v : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static int sum(String s, int[] p, int[] st) {
        int v = product(s, p, st);
        while (p[0] < s.length() && (s.charAt(p[0]) == '+' || s.charAt(p[0]) == '-')) {
            // The loop folds from the left, so "10-2-3" gives (10-2)-3 = 5; the cursor steps past
            // the operator before the right operand is parsed.
            v = s.charAt(p[0]++) == '+' ? v + product(s, p, st) : v - product(s, p, st);
        }
        return v;
    }

    private static int product(String s, int[] p, int[] st) {
        int v = atom(s, p, st);
        while (p[0] < s.length() && (s.charAt(p[0]) == '*' || s.charAt(p[0]) == '/')) {
            // Called from sum, so * and / bind tighter than + and -; the division truncates, so
            // "7/2" gives 3.
            v = s.charAt(p[0]++) == '*' ? v * atom(s, p, st) : v / atom(s, p, st);
        }
        return v;
    }

    private static int atom(String s, int[] p, int[] st) {
        char c = s.charAt(p[0]);
        if (c != '(' && c != '[') {
            // There is no unary minus: "-3" parses an empty digit run, which throws and yields 0.
            return number(s, p);
        }
        p[0]++;
        // Only a literal may appear inside brackets: "[2]*3" with stats[2]=5 gives 15, but "[1+1]"
        // fails the closing check.
        int v = c == '(' ? sum(s, p, st) : number(s, p);
        if (s.charAt(p[0]++) != (c == '(' ? ')' : ']')) {
            throw new IllegalArgumentException();
        }
        return c == '(' ? v : st[v];
    }

    private static int number(String s, int[] p) {
        int start = p[0];
        while (p[0] < s.length() && Character.isDigit(s.charAt(p[0]))) {
            p[0]++;
        }
        return Integer.parseInt(s.substring(start, p[0]));
    }

    /** Splits s into rows on rowSep and each row into cells on cellSep; rows may be ragged. */
    public static String[][] parseTable(String s, char rowSep, char cellSep) {
        String[] rows = split(s, rowSep);
        String[][] table = new String[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            table[i] = split(rows[i], cellSep);
        }
        return table;
    }

    private static String[] split(String s, char sep) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = s.indexOf(sep, start)) != -1) {
            parts.addElement(s.substring(start, end));
            start = end + 1;
        }
        // The text after the last separator is always added, so "a,,b" gives three cells with an
        // empty middle one and "" gives one empty cell.
        parts.addElement(s.substring(start));
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    public static int textWidth(String s) {
        return GameConstants.smallFont.stringWidth(s);
    }

    public static int charWidth(char c) {
        return GameConstants.smallFont.charWidth(c);
    }

    /** 面板：底色填充加一像素边框 */
    public static void drawFrame(Graphics g, int x, int y, int w, int h, int bg, int border) {
        g.setColor(bg);
        g.fillRect(x, y, w, h);
        g.setColor(border);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * 数字绘制：digits为横排数字条，第n帧为数字n（宽w高h）；所有位数按anchor的水平对齐画在x处。
     * The clip is restored afterwards.
     */
    public static void drawNumber(Graphics g, Image digits, int value, int x, int y, int w, int h, int anchor) {
        String s = String.valueOf(value);
        int total = s.length() * w;
        if ((anchor & Graphics.RIGHT) != 0) {
            // For value 125, w=8 and RIGHT, total is 24, so the last digit ends at the original x.
            x -= total;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= total / 2;
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        for (int i = 0; i < s.length(); i++, x += w) {
            g.setClip(x, y, w, h);
            // The clip exposes one cell, and the strip shifts left by digit*w: digit 3 with w=8
            // puts the strip at x-24.
            g.drawImage(digits, x - (s.charAt(i) - '0') * w, y, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** 滚动条箭头，当前颜色；dir 1 向上（尖端在y），2 向下（尖端在y）；w为半宽，h为高 */
    public static void drawArrow(Graphics g, int cx, int y, int w, int h, int dir) {
        // Any dir other than 1 puts the base above the tip.
        int base = dir == 1 ? y + h : y - h;
        g.fillTriangle(cx, y, cx - w, base, cx + w, base);
    }

    /** 半透明遮罩：alpha 0..255 的rgb色盖满w x h（用带alpha的图片条逐条绘制，模拟器的drawRGB不混合） */
    public static void fadeScreen(Graphics g, int w, int h, int rgb, int alpha) {
        int[] strip = new int[w * 16];
        // Alpha goes into the top byte: alpha 128 over black gives 0x80000000.
        int c = (alpha & 0xff) << 24 | (rgb & 0xffffff);
        for (int i = 0; i < strip.length; i++) {
            strip[i] = c;
        }
        Image img = Image.createRGBImage(strip, w, 16, true);
        // The last 16-row strip can reach past h, and this clip cuts it off; the clip stays at 0,
        // 0, w, h after the method returns.
        g.setClip(0, 0, w, h);
        for (int y = 0; y < h; y += 16) {
            g.drawImage(img, 0, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    public static void setCpId(String id) {
        cpIdValue = id;
    }

    public static void setPayCode(String code) {
        payFlag = code;
    }
}
