/*
 * Plays the title menu through key presses on the real game. The menu UI_0 is found once before
 * the class, and after each test the game returns to the title with the menu re-entered. Covers
 * new game, continue with an empty save record, the news pages, and exit; exit runs in a child JVM
 * through main.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.TestDevice.*;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class MainMenuTest {
    static MainMenu menu;

    @BeforeClass
    public static void title() {
        // UI_0 is the title's MainMenu; the static reference is reused by every test and by
        // toTitle.
        menu = (MainMenu) startGame().uiManager.find("UI_0");
    }

    /** Back on the title with the cursor on New game. */
    @After
    public void toTitle() {
        TestDevice.toTitle();
        menu.enter();
    }

    @Test
    public void newGameReachesTheFirstMap() {
        // Key -2 moves the cursor down and -1 up, so choice goes 1 then back to 0.
        press(game, -2);
        assertEquals(1, menu.choice);
        press(game, -1);
        assertEquals(0, menu.choice);
        choose(0);
        world(); // the start script loads the map and builds the actors through CommandHandler
        assertEquals(720, game.tileMap.mapWidth);
        assertEquals(9, GameState.actors.size()); // event0: 4, and event20: 5
        assertEquals(0, ActorController.player.side);
    }

    @Test
    public void continueWithAnEmptyRecordStaysOnTheTitle() throws Exception {
        // With an empty save record, continue fails: the title stays the game view, state stays 4,
        // and the menu holds a notice.
        setRecord(new byte[0]);
        choose(1);
        frames(game, 10);
        assertSame(menu, game.gameView);
        assertEquals(4, game.state);
        assertNotNull(menu.notice);
    }

    @Test
    public void newsPagesThroughTheItemsAndBackReturnsToTheMenu() {
        choose(2);
        assertEquals(0, menu.newsIndex);
        press(game, -2);
        assertEquals(1, menu.newsIndex);
        // Key -7 leaves the news pages; newsIndex -1 means the menu shows its own list again.
        press(game, -7);
        assertEquals(-1, menu.newsIndex);
        assertSame(menu, game.gameView);
    }

    /** Exit ends the MIDlet; run in a JVM of its own, which MicroEmulator's --quit ends with the MIDlet. */
    @Test
    public void exitEndsTheMidlet() throws Exception {
        // The child runs this class's main with the same classpath and JDK. The test passes only
        // if it ends within 60 seconds with exit code 0.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp",
                System.getProperty("java.class.path"), MainMenuTest.class.getName()).inheritIO().start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }

    public static void main(String[] args) {
        // --quit lets MicroEmulator end the JVM when the MIDlet ends.
        org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--quit", "--propertiesjad", "game.jad", "Engine.Midlet"});
        startGame();
        choose(3);
        frames(game, 100);
        // Reached only if exit did not end the process within 100 frames; code 1 then fails the
        // parent test.
        System.exit(1);
    }
}
