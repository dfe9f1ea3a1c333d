package unnamed;

/**
 * 输入状态：Game 喂入原始键码和触屏事件，每帧 update() 一次；读者按位掩码查询
 * 按住 / 本帧按下 / 本帧松开，或按原始键码、触屏矩形查询。
 * Events come on the UI thread and are gathered until the next update(), so a press and release
 * inside one frame still counts as pressed (and held) in that frame. A clear drops the frame's input
 * as a whole: a press that comes after it, before the next update(), was made on the screen it ended.
 */
public class InputState {
    // 方向键与中键（-1..-5），数字键 2/8/4/6/5，左右软键，技能键 1/3/7/9/0
    public static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, FIRE = 16;
    /**
     * Arrow keys and the number-pad keys get separate bits, so a reader can tell which one the
     * player used.
     */
    public static final int NUM_UP = 32, NUM_DOWN = 64, NUM_LEFT = 128, NUM_RIGHT = 256, NUM_FIRE = 512;
    public static final int CONFIRM = 1024, BACK = 2048;
    public static final int skill1Key = 4096, skill2Key = 8192, skill3Key = 16384, skill4Key = 32768,
            skill5Key = 65536;

    /**
     * These masks join an arrow bit and its number-pad bit, so one test matches either key.
     */
    public static final int keyUp = UP | NUM_UP, keyDown = DOWN | NUM_DOWN, keyLeft = LEFT | NUM_LEFT,
            keyRight = RIGHT | NUM_RIGHT, keyFire = FIRE | NUM_FIRE, keySelect = CONFIRM;

    /** Script switch (command 45). */
    public static boolean enabled = true;

    // gathered since the last update()
    private static int live, pressedAcc, releasedAcc;
    /**
     * At most 8 new press codes are kept per frame. Later ones are dropped from isKeyCodePressed
     * but still set their bits.
     */
    private static int[] codesAcc = new int[8];
    private static int codesAccCount;
    private static boolean pointerLive, pointerAcc;
    private static int pointerX, pointerY;
    private static boolean anyKey;
    private static boolean cleared;
    // the current frame, fixed by update()
    private static int down, pressed, released;
    private static int[] codes = new int[8];
    private static int codeCount;
    private static boolean touch, tapped;

    /** Maps a raw key code to its bit, 0 if none. */
    private static int bit(int code) {
        switch (code) {
        case -1: return UP;
        case -2: return DOWN;
        case -3: return LEFT;
        case -4: return RIGHT;
        case -5: return FIRE;
        case -6: return CONFIRM;
        case -7: return BACK;
        case 50: return NUM_UP;
        case 56: return NUM_DOWN;
        case 52: return NUM_LEFT;
        case 54: return NUM_RIGHT;
        case 53: return NUM_FIRE;
        case 49: return skill1Key;
        case 51: return skill2Key;
        case 55: return skill3Key;
        case 57: return skill4Key;
        case 48: return skill5Key;
        }
        return 0;
    }

    public static synchronized void onKey(int code) {
        // After a clear, presses are ignored until the next update(). Releases still run, but live
        // is 0 then, so they add nothing.
        if (cleared) {
            return;
        }
        // An unmapped code gives b = 0, which passes the test below every time. It is then
        // recorded on every repeat and still sets anyKey.
        int b = bit(code);
        // Only a change from up to down counts as a press. Repeats while the key is held add
        // nothing.
        if ((live & b) == 0) {
            pressedAcc |= b;
            if (codesAccCount < codesAcc.length) {
                codesAcc[codesAccCount++] = code;
            }
        }
        live |= b;
        anyKey = true;
    }

    public static synchronized void onKeyReleased(int code) {
        int b = bit(code);
        // Only a key that was live counts as released. A key held across a clear never reports a
        // release.
        releasedAcc |= live & b;
        live &= ~b;
    }

    public static synchronized void onPointer(int x, int y) {
        pointerX = x;
        pointerY = y;
        pointerLive = true;
        pointerAcc = true;
    }

    public static synchronized void onPointerReleased() {
        pointerLive = false;
    }

    /** Once per frame: makes the events gathered since the last call this frame's input. */
    public static synchronized void update() {
        // pressedAcc is ORed in, so a key pressed and released within one frame still reads as
        // down for that frame.
        down = live | pressedAcc;
        pressed = pressedAcc;
        released = releasedAcc;
        pressedAcc = releasedAcc = 0;
        // The two arrays are swapped instead of allocated, so the old frame's array becomes the
        // new accumulator.
        int[] t = codes;
        codes = codesAcc;
        codesAcc = t;
        codeCount = codesAccCount;
        codesAccCount = 0;
        // The pointer position stays at its last event, so isTouchHeld keeps testing that point
        // after a tap.
        touch = pointerLive || pointerAcc;
        tapped = pointerAcc;
        pointerAcc = false;
        // The block set by clearKeys ends here. Presses after this update() count again.
        cleared = false;
    }

    /** Drops all input, held keys included (a held key must be pressed again). */
    public static synchronized void clearKeys() {
        live = pressedAcc = releasedAcc = down = pressed = released = 0;
        codesAccCount = codeCount = 0;
        pointerLive = pointerAcc = touch = tapped = false;
        anyKey = false;
        cleared = true;
    }

    /** A fresh start (the phone hid or showed the game): input from now on counts. */
    public static void reset() {
        clearKeys();
        // Unlike clearKeys, input counts again at once, without waiting for update().
        cleared = false;
    }

    /** A key was pressed since the last reset. */
    public static boolean anyKeyPressed() {
        // This is also set by key codes that map to no bit.
        return anyKey;
    }

    public static boolean isKeyDown(int mask) {
        return (down & mask) != 0;
    }

    public static boolean isKeyTapped(int mask) {
        return (pressed & mask) != 0;
    }

    public static boolean isKeyReleased(int mask) {
        return (released & mask) != 0;
    }

    public static boolean isKeyCodePressed(int code) {
        for (int i = 0; i < codeCount; i++) {
            if (codes[i] == code) {
                return true;
            }
        }
        return false;
    }

    /** The pointer is down in this frame inside rect {x, y, w, h}. */
    public static boolean isTouchHeld(int[] rect) {
        return touch && inside(rect);
    }

    /** The pointer went down in this frame inside rect {x, y, w, h}. */
    public static boolean isTouched(int[] rect) {
        return tapped && inside(rect);
    }

    private static boolean inside(int[] rect) {
        // The rectangle is half-open: {10, 20, 30, 40} takes x from 10 to 39 and y from 20 to 59.
        return pointerX >= rect[0] && pointerX < rect[0] + rect[2] && pointerY >= rect[1]
                && pointerY < rect[1] + rect[3];
    }
}
