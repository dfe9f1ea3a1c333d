package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Scroll-text window opened by system command 2 (the help text and what the player has been told),
 * built on hudOverlay's wrapped text. The game scene calls update() and paint(g) each frame while
 * it holds one and drops it when update() returns true.
 */
public final class Dialog {
    private static final String HELP = "帮助\\n方向键或2、4、6、8键：移动\\n5键或确认键：对话、确认\\n"
            + "1、3、7、9、0键：技能1至5\\n左软键：任务菜单\\n右软键：菜单";
    private final hudOverlay overlay;
    private final boolean closeOnFire;

    /** closeOnFire: the confirm keys close it as well as the right soft key. */
    public Dialog(hudOverlay overlay, InputState keys, boolean closeOnFire) {
        this.overlay = overlay;
        this.closeOnFire = closeOnFire;
        // below the keys, each line the player has been told (#75: the player's chatLines), once
        StringBuffer text = new StringBuffer(HELP);
        // Assumes actors holds at least one element, with the player at index 0.
        Vector heard = ((GameActor) GameState.actors.elementAt(0)).chatLines;
        for (int i = 0; i < heard.size(); i++) {
            // indexOf matches the first equal line, so repeats are skipped. Index 0 always passes,
            // so the header appears once whenever there is any line.
            if (heard.indexOf(heard.elementAt(i)) == i) {
                text.append(i == 0 ? "\\n\\n打听到的消息：" : "").append("\\n").append(heard.elementAt(i));
            }
        }
        text.append("\\n\\n上下键滚动，右软键关闭。");
        // 8 pixels less than the screen leaves room for the frame drawn in paint.
        overlay.showWrappedText(text.toString(), GameConstants.screenWidth - 8, GameConstants.screenHeight - 8);
    }

    /** Scrolls by the keys; true once closed. */
    public final boolean update() {
        if (InputState.isKeyTapped(InputState.BACK) || this.closeOnFire && InputState.isKeyTapped(InputState.keyFire)) {
            // Clearing the keys stops the closing tap from also reaching the scene.
            InputState.clearKeys();
            return true;
        }
        this.overlay.scrollByKeys();
        return false;
    }

    public final void paint(Graphics g) {
        GameMath.drawFrame(g, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight, GameMath.panelBackground, GameMath.panelBorder);
        this.overlay.paintScrollableText(g);
    }
}
