package unnamed;

import java.util.function.BooleanSupplier;

import Engine.Midlet;

/**
 * Starts the game once per test JVM in a MicroEmulator device without a window (records kept in
 * memory), and waits on the game's own thread.
 */
public final class TestDevice {
    private TestDevice() {
    }

    /** Starts the MIDlet from the JAD and waits until scene UI_0 runs; returns the game. */
    public static synchronized Game startGame() {
        if (Midlet.instance == null) {
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "game.jad", "Engine.Midlet"});
        }
        waitFor(() -> Midlet.instance != null && Midlet.instance.game != null && Midlet.instance.game.state == 4
                && Midlet.instance.game.gameView == Midlet.instance.game.uiManager.find("UI_0"));
        return Midlet.instance.game;
    }

    /** Sets up the device (fonts, images, records) by starting the game. */
    public static void init() {
        startGame();
    }

    /** Waits up to 20 s for the condition; fails the test when it never holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Presses and releases a raw key code on the canvas, one frame apart. */
    public static void press(Game game, int code) {
        game.keyPressed(code);
        frames(game, 2);
        game.keyReleased(code);
        frames(game, 2);
    }

    /** Lets about n frames of the game's loop pass. */
    public static void frames(Game game, int n) {
        try {
            Thread.sleep(n * 45L);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
