package smsones;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the SMS billing SDK (not served by any registry). It draws a purchase screen and takes
 * its soft keys, but sends no SMS: every purchase ends unpaid, answer "3". Only a test's own call to
 * {@link #answerPaidForTest} makes the next purchase answer paid, "2".
 */
public class bwPaySMS {
    private static boolean paidForTest = false;
    private final int width, height, okKey, backKey;
    private final Font font;
    private boolean showing = false, canSkip = false;
    private String answer = null;
    private int payIndex;

    public bwPaySMS(String cpId, int points, int width, int height, MIDlet midlet, Canvas canvas, int okKey, int backKey, Font font, boolean debug) {
        this.width = width;
        this.height = height;
        this.okKey = okKey;
        this.backKey = backKey;
        this.font = font;
    }

    /** For tests only: the next purchase answers paid. */
    public static void answerPaidForTest() {
        paidForTest = true;
    }

    public int doBwPay(int cpId, int payIndex, String payCode, boolean canSkip, boolean debug) {
        this.payIndex = payIndex;
        this.canSkip = canSkip;
        this.showing = true;
        this.answer = null;
        return 0;
    }

    public void paint(Graphics g) {
        if (!this.showing) {
            return;
        }
        g.setFont(this.font);
        g.setColor(0x202020);
        g.fillRect(10, this.height / 3, this.width - 20, this.height / 3);
        g.setColor(0xffffff);
        g.drawString("计费点 " + this.payIndex, this.width / 2, this.height / 3 + 10, Graphics.HCENTER | Graphics.TOP);
        g.drawString("确定", 2, this.height - 2, Graphics.LEFT | Graphics.BOTTOM);
        if (this.canSkip) {
            g.drawString("返回", this.width - 2, this.height - 2, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    public void keyPressed(int key) {
        if (!this.showing) {
            return;
        }
        if (key == this.okKey) {
            this.answer = paidForTest ? "2" : "3";
            paidForTest = false;
            this.showing = false;
        } else if (key == this.backKey && this.canSkip) {
            this.answer = "3";
            this.showing = false;
        }
    }

    public void pointerPressed(int x, int y, boolean debug) {
        if (y > this.height - this.font.getHeight() - 4) {
            keyPressed(x < this.width / 2 ? this.okKey : this.backKey);
        }
    }

    /** Null while the screen waits, then once the outcome: "2" paid or "3" unpaid. */
    public String[] update() {
        String code = this.answer;
        this.answer = null;
        return code == null ? null : new String[] {code};
    }
}
