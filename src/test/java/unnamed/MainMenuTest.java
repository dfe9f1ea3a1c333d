package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class MainMenuTest {
    static Game game;
    static MainMenu menu;

    @BeforeClass
    public static void title() {
        game = TestDevice.startGame();
        menu = (MainMenu) game.uiManager.find("UI_0");
    }

    /** Back on the title with the cursor on New game. */
    @After
    public void toTitle() {
        toTitle(game);
        menu.enter();
    }

    static void toTitle(Game game) {
        if (game.gameView != game.uiManager.find("UI_0")) {
            game.gameData.execute(new String[][]{{"`80"}}, true);
        }
        TestDevice.waitFor(() -> game.state == 4 && game.gameView == game.uiManager.find("UI_0"));
    }

    /** Picks a title entry with the down key and fire, as a player would. */
    static void choose(Game game, int item) {
        for (int i = 0; i < item; i++) {
            TestDevice.press(game, -2);
        }
        TestDevice.press(game, -5);
    }

    /** Waits until the world runs with its start script done (notices closed). */
    static GameActor world(Game game) {
        TestDevice.waitFor(() -> {
            if (game.state == 4 && !game.hudOverlay.isFinished()) {
                TestDevice.press(game, -5);
            }
            return game.state == 4 && game.gameView == game.uiManager.find("UI_1") && GameState.actors.size() > 0
                    && game.gameData.isReady() && !MainMenu.resuming;
        });
        return (GameActor) GameState.actors.elementAt(0);
    }

    static void setRecord(byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("record", true);
        rs.setRecord(1, data, 0, data.length);
        rs.closeRecordStore();
    }

    @Test
    public void newGameReachesTheFirstMap() {
        TestDevice.press(game, -2);
        assertEquals(1, menu.choice);
        TestDevice.press(game, -1);
        assertEquals(0, menu.choice);
        choose(game, 0);
        world(game);
        assertEquals(720, game.effectManager.mapWidth);
        assertEquals(0, ActorController.player.side);
    }

    @Test
    public void continueWithAnEmptyRecordStaysOnTheTitle() throws Exception {
        setRecord(new byte[0]);
        choose(game, 1);
        TestDevice.frames(game, 10);
        assertSame(menu, game.gameView);
        assertEquals(4, game.state);
        assertNotNull(menu.notice);
    }

    @Test
    public void newsPagesThroughTheItemsAndBackReturnsToTheMenu() {
        choose(game, 2);
        assertEquals(0, menu.newsIndex);
        TestDevice.press(game, -2);
        assertEquals(1, menu.newsIndex);
        TestDevice.press(game, -7);
        assertEquals(-1, menu.newsIndex);
        assertSame(menu, game.gameView);
    }

    /** Exit ends the MIDlet; run in a JVM of its own, which MicroEmulator's --quit ends with the MIDlet. */
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp",
                System.getProperty("java.class.path"), MainMenuTest.class.getName()).inheritIO().start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }

    public static void main(String[] args) {
        org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--quit", "--propertiesjad", "game.jad", "Engine.Midlet"});
        Game game = TestDevice.startGame();
        choose(game, 3);
        TestDevice.frames(game, 100);
        System.exit(1);
    }
}
