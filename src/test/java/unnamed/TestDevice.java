package unnamed;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.rules.ExternalResource;

import Engine.Midlet;

/**
 * Starts the game once per test JVM in a MicroEmulator device without a window (records kept in
 * memory), and waits on the game's own thread; the helpers the tests share.
 */
public final class TestDevice {
    /** The game, and its world scene (UI_1) once newGame ran. */
    static Game game;
    static GameState scene;

    /** A class rule: the class's tests run in a new game, then the title returns. */
    static final ExternalResource NEW_GAME = new ExternalResource() {
        @Override
        protected void before() {
            newGame();
        }

        @Override
        protected void after() {
            toTitle();
        }
    };

    private TestDevice() {
    }

    /** Starts the MIDlet from the JAD and waits until scene UI_0 runs; returns the game. */
    public static synchronized Game startGame() {
        // The device is started only once per JVM; later calls only wait. Synchronized, so two
        // callers cannot start two devices.
        if (Midlet.instance == null) {
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "game.jad", "Engine.Midlet"});
        }
        waitFor(() -> Midlet.instance != null && Midlet.instance.game != null && Midlet.instance.game.state == 4
                && Midlet.instance.game.gameView == Midlet.instance.game.uiManager.find("UI_0"));
        return game = Midlet.instance.game;
    }

    /** Sets up the device (fonts, images, records) by starting the game. */
    public static void init() {
        startGame();
    }

    /** Waits up to 20 s for the condition; fails the test when it never holds. */
    public static void waitFor(BooleanSupplier condition) {
        // A 20000 ms deadline, polled every 20 ms.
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

    /** After a frame (a press in the frame of a clear is spent), presses and releases a raw key code on the canvas, one frame apart. */
    public static void press(Game game, int code) {
        frames(game, 1);
        game.keyPressed(code);
        // Two frames with the key down and two with it up, so the loop's input step sees each
        // state for a whole frame.
        frames(game, 2);
        game.keyReleased(code);
        frames(game, 2);
    }

    /** Waits until n frames of the game's loop have passed, by its frame counter. */
    public static void frames(Game game, int n) {
        // A frame count, not a time; with n 0 it returns at once.
        int end = GameMath.tickCount + n;
        waitFor(() -> GameMath.tickCount >= end);
    }

    /**
     * The scripts are done as the game's loop sees them: the bus stays idle from one frame into the
     * next (a line that runs an event file empties the queue for a moment, inside its frame, while
     * the file is read).
     */
    static boolean scriptsDone() {
        // True only once the bus has stayed ready across a frame boundary: started at tick 10, it
        // returns true at tick 12, and false at the first moment the bus is busy.
        int frame = GameMath.tickCount;
        while (game.eventBus.isReady()) {
            if (GameMath.tickCount > frame + 1) {
                return true;
            }
            java.util.concurrent.locks.LockSupport.parkNanos(1000000);
        }
        return false;
    }

    /** Waits until the game runs (state 4) and the condition holds, closing each notice on the way with fire. */
    static void closeNotices(BooleanSupplier condition) {
        waitFor(() -> {
            // Fire is pressed only while the game runs and a notice is still open; press itself
            // waits frames, so each poll closes at most one.
            if (game.state == 4 && !game.hudOverlay.isFinished()) {
                press(game, -5);
            }
            return game.state == 4 && condition.getAsBoolean();
        });
    }

    /** A new game as the title starts one: data reset, the scene entered, its start script run, notices closed. */
    static void newGame() {
        startGame();
        scene = (GameState) game.uiManager.find("UI_1");
        // Data is reset before the scene is entered, so a new game never inherits an earlier
        // test's state.
        GameData.resetState();
        BoxGame.reset();
        game.uiManager.enter("UI_1");
        world();
    }

    /** Waits until the world runs with its start script done (notices closed); returns the player. */
    static GameActor world() {
        // More than 3 actors means the world is loaded; resuming must end so a continue is done.
        closeNotices(() -> game.gameView == game.uiManager.find("UI_1") && GameState.actors.size() > 3
                && scriptsDone() && !MainMenu.resuming);
        return (GameActor) GameState.actors.elementAt(0);
    }

    /** Back on the title through script command 80, as the game leaves its world. */
    static void toTitle() {
        // Undoes hold's state 9 first, or the loop would never run command 80.
        game.state = 4;
        if (game.gameView != game.uiManager.find("UI_0")) {
            // Whatever the bus still runs is closed, so command 80 is what runs next.
            game.eventBus.close();
            game.eventBus.execute(new String[][] {{"`80"}}, true);
        }
        waitFor(() -> game.state == 4 && game.gameView == game.uiManager.find("UI_0"));
    }

    /** Picks a title entry with the down key and fire, as a player would. */
    static void choose(int item) {
        for (int i = 0; i < item; i++) {
            press(game, -2);
        }
        press(game, -5);
    }

    static void setRecord(byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("record", true);
        rs.setRecord(1, data, 0, data.length);
        rs.closeRecordStore();
    }

    /** Holds the game's loop still so the test steps the scene itself. */
    static void hold() {
        // The frame counter still advances in state 9; the three frames let a frame already under
        // way finish before the test steps the scene.
        game.state = 9;
        frames(game, 3);
    }

    /**
     * Looks up by side, not by index; the first match wins, and a missing side fails the test.
     */
    static GameActor actor(int side) {
        for (int i = 0; i < GameState.actors.size(); i++) {
            if (((GameActor) GameState.actors.elementAt(i)).side == side) {
                return (GameActor) GameState.actors.elementAt(i);
            }
        }
        throw new AssertionError("no actor " + side);
    }

    /** After a frame, one frame with the key down (the scene's input step, handleInput), then the key up and ten frames. */
    static void key(int code) {
        InputState.update();
        InputState.onKey(code);
        InputState.update();
        scene.handleInput();
        InputState.onKeyReleased(code);
        for (int i = 0; i < 10; i++) {
            InputState.update();
            scene.update();
        }
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte, so results compare with plain 0xRRGGBB colours.
        return rgb[0] & 0xffffff;
    }
}
