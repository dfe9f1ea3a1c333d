package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.TestDevice.*;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class SaveTest {
    @BeforeClass
    public static void title() {
        startGame();
    }

    @After
    public void toTitle() {
        TestDevice.toTitle();
    }

    /** Runs script lines on the test thread while the game's loop is held still. */
    static void script(String[][] lines) {
        hold();
        game.eventBus.execute(lines, true);
        for (int i = 0; i < lines.length; i++) {
            game.eventBus.processEvents();
        }
        game.state = 4;
    }

    @Test
    public void aSavedGameContinuesFromTheTitleWithPlayerItemsBoxAndPlace() {
        // Entry 0 starts a new game; entry 1, just below it, continues the save.
        choose(0);
        GameActor player = world();
        // Held, so the loop cannot move the player between these writes and the save.
        hold();
        player.setPosition(420, 500);
        player.stats[8][0] = 777;
        player.stats[9][0] = 3;
        GameData.setItemCount(2, 5, false);
        BoxGame.stageCount = 2;
        BoxGame.stage = 1;
        // Script command 88 saves the game.
        script(new String[][]{{"`88", "0"}});
        // A copy, so the compare below cannot see later writes to the same array.
        int[] money = (int[]) player.stats[8].clone();
        TestDevice.toTitle();
        choose(1);
        player = world();
        assertEquals(420, player.getOriginX());
        assertEquals(500, player.getOriginY());
        assertArrayEquals(money, player.stats[8]);
        assertEquals(3, player.stats[9][0]);
        assertEquals(5, GameData.getItemCount(2));
        assertEquals(1, BoxGame.stage);
        assertEquals(0, game.tileMap.mapId);
    }

    /**
     * The chest (event 2, runs once) stays opened, its tile (#52) stays red, drawn above the grass,
     * and the counters stay; saved in its race, the race goes on as its commands left it.
     */
    @Test
    public void aContinuedGameKeepsTheChestsFlagItsTileAndTheCounters() {
        choose(0);
        world();
        game.eventBus.runEvent(2);
        world();
        GameState.eventCounters[7] = 1;
        hold();
        // The timer keeps counting after the save, so after continuing it must be at or below this
        // and still above 0.
        int seconds = EventBus.registers[0];
        script(new String[][]{{"`88", "0"}});
        TestDevice.toTitle();
        // Only the save can then give the {0, 30, 2} asserted below.
        GameState.hudParams = new int[3]; // as in a new start of the phone
        choose(1);
        world();
        hold();
        TileMap map = game.tileMap;
        GameState scene = (GameState) game.uiManager.find("UI_1");
        // Column 16, row 19 of the bottom layer (index 19 * cols + 16) holds tile 7; the pixel is
        // read in screen terms, the map point minus the view.
        assertEquals(7, map.bottomTiles[19 * map.cols + 16]);
        Image screen = Image.createImage(GameConstants.screenWidth, GameConstants.screenHeight);
        scene.render(screen.getGraphics());
        assertEquals(TileMapTest.RED, pixel(screen, 390 - map.viewX, 462 - map.viewY));
        assertEquals(1, GameState.eventCounters[7]);
        assertTrue(CommandHandler.timerRunning && EventBus.registers[0] <= seconds && EventBus.registers[0] > 0);
        assertTrue(scene.hudCounterOn);
        assertArrayEquals(new int[] {0, 30, 2}, GameState.hudParams);
        assertArrayEquals(new short[] {330, 170}, scene.shortTables[0]);
        assertFalse(CommandHandler.triggersActive);
        assertTrue(actor(2).inBattle && actor(3).inBattle && actor(2).mpMax == 1);
        assertEquals(8, actor(0).moveStep);
        // Event 2 runs only once, so running it again leaves the bus ready at once.
        game.eventBus.runEvent(2);
        assertTrue(game.eventBus.isReady());
    }

    /**
     * What the fight and the events did to the actors stays: the slime defeated before the save stays
     * down, and the ghost that the wood's event (24) let out stays out, as MAGICNPC2 with its table,
     * and casts at the player.
     */
    @Test
    public void aContinuedGameKeepsTheDefeatedEnemyDownAndTheGhostOut() {
        choose(0);
        GameActor player = world();
        hold();
        GameState scene = (GameState) game.uiManager.find("UI_1");
        // Hurts actor 2 by the whole of its stat 0, which defeats it.
        scene.hurt(actor(2), actor(2).getStat(0, true));
        player.setPosition(100, 120);
        game.state = 4;
        // The player's new place lets the wood's event out; the wait ends with actor 27 in aiMode
        // 9 and the scripts done.
        closeNotices(() -> actor(27).aiMode == 9 && scriptsDone());
        hold();
        int[] place = {actor(27).getOriginX(), actor(27).getOriginY()};
        script(new String[][]{{"`88", "0"}});
        TestDevice.toTitle();
        choose(1);
        GameActor hero = world();
        hold();
        GameActor ghost = actor(27);
        assertFalse(actor(2).alive || actor(2).visible);
        assertTrue(ghost.alive && ghost.visible && ghost.aiMode == 9);
        assertArrayEquals(place, new int[] {ghost.getOriginX(), ghost.getOriginY()});
        assertArrayEquals(new int[] {100, 6, -1}, new int[] {ghost.skillRotation[0], ghost.skillRotation[1], ghost.skillRotation[2]});
        // Raised high, so the wait below ends only once a cast has lowered it.
        hero.stats[0][0] = hero.stats[0][2] = 10000;
        game.state = 4;
        closeNotices(() -> hero.getStat(0, true) < 10000);
    }

    @Test
    public void saveIsRefusedWhileStyleIndexIsZero() throws Exception {
        // Clears record 1 of "record" before the game starts.
        setRecord(new byte[0]);
        choose(0);
        world();
        // Command 77 sets the style index; with 0 the save is refused and a notice shows.
        script(new String[][]{{"`77", "0"}, {"`88", "0"}});
        assertFalse(MainMenu.hasSave(1));
        world(); // the notice closed
        script(new String[][]{{"`77", "1"}, {"`88", "0"}});
        assertTrue(MainMenu.hasSave(1));
    }
}
