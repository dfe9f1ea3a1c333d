/*
 * Tests the tile map: collision with the shipped house in a new game, the view clamped to the map
 * edges, and a script tile change shown at once. Colours are checked by painting into an offscreen
 * image and sampling one pixel.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.TestDevice.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class TileMapTest {
    static final int RED = 0xd22828, PATH = 0xc8b478, TREE = 0x145014;

    /**
     * Paints the map into a new screen-sized image and returns that pixel's RGB with alpha
     * dropped.
     */
    static int pixel(TileMap map, int x, int y) {
        Image screen = Image.createImage(GameConstants.screenWidth, GameConstants.screenHeight);
        map.paint(screen.getGraphics());
        return TestDevice.pixel(screen, x, y);
    }

    /** The shipped map in a new game: walking up into the house (blocker 4, 240,120 72x72) stops below it. */
    @Test
    public void theShippedMapsHouseStopsThePlayer() {
        newGame();
        try {
            TileMap map = game.tileMap;
            assertEquals(720, map.mapWidth);
            assertEquals(192, map.getBlockY(4) + map.getBlockHeight(4));
            hold();
            GameActor player = actor(0);
            player.setPosition(276, 240);
            // With the loop held, the test steps the scene itself, 40 times with up down.
            InputState.onKey(-1);
            for (int i = 0; i < 40; i++) {
                InputState.update();
                scene.update();
            }
            InputState.onKeyReleased(-1);
            InputState.update();
            assertTrue(player.getOriginY() < 240);
            // Moved up from 240 but stopped short of 156, so the house blocked it.
            assertTrue(player.getOriginY() > 156);
        } finally {
            toTitle();
        }
    }

    @Test
    public void theViewStopsAtTheMapsEdges() {
        init();
        TileMap map = new TileMap();
        map.load(0);
        map.setView(-50, 9999);
        assertEquals(0, map.getLeft());
        // A y of 9999 clamps to 720 minus the screen height, and an x of −50 clamps to 0.
        assertEquals(720 - GameConstants.screenHeight, map.offsetY);
        assertFalse(map.canMove(0, 1));
        assertFalse(map.canMove(-1, 0));
        assertTrue(map.canMove(1, -1));
    }

    /** A script tile change (#52) shows at once; a later view change rebuilds the whole buffer. */
    @Test
    public void aTileChangeShowsAtOnceAndAViewChangeRedrawsAll() {
        startGame();
        TileMap saved = game.tileMap, map = new TileMap();
        game.tileMap = map;
        try {
            map.load(0);
            map.setView(240, 240);
            assertEquals(PATH, pixel(map, 130, 130));
            // Runs command 52 directly, without the event bus, then samples the same pixel.
            new CommandHandler().execute(52, new String[]{"52", "0", "15", "15", "7"});
            assertEquals(RED, pixel(map, 130, 130));
            map.setView(0, 0);
            assertEquals(TREE, pixel(map, 10, 100)); // border tree, top layer
        } finally {
            // Puts the game's own map back so later tests see it.
            game.tileMap = saved;
        }
    }
}
