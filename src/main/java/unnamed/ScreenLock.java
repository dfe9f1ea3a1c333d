package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 锁屏遮罩：setLocked 开始一段短暂的遮罩过渡，过渡期间 idle 为 false（脚本暂停），静止时为 true。
 */
public final class ScreenLock {
    private static final int STEPS = 8;
    /** True while no transition runs; scripts and the scene's idle hook run only then. */
    public static boolean idle = true;
    private static int step = 0;

    /** Starts the mask transition (both directions look the same: a dark mask that clears). */
    public static void setLocked(boolean locked) {
        // The locked argument is not read. Both directions restart the full 8 steps.
        step = STEPS;
        idle = false;
    }

    /** Once per frame. */
    public static void update() {
        if (step > 0) {
            step--;
        }
        idle = step == 0;
    }

    public static void render(Graphics g) {
        if (step > 0) {
            // The fade value falls linearly with step: 160 at step 8, 20 at step 1, and none at 0.
            GameMath.fadeScreen(g, GameConstants.screenWidth, GameConstants.screenHeight, 0, step * 160 / STEPS);
        }
    }
}
