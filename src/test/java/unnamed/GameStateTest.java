/*
 * Drives the running new game that NEW_GAME sets up once for the class, calling scene.update and
 * scene.render directly after hold(). Covers walking with the camera, HUD pixels, trigger regions,
 * camera clamping at the map edge and skill-slot cooldown shading. Each test ends with game.state
 * set back to 4.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.TestDevice.*;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

public class GameStateTest {
    @ClassRule
    public static final ExternalResource newGame = NEW_GAME;

    @After
    public void run() {
        game.state = 4;
    }

    @Test
    public void aNewGameShowsTheHudAndThePlayerWalksWithTheCamera() {
        GameActor player = actor(0);
        int x = player.getOriginX();
        // Key -4 held for 12 frames walks the player right; the camera then centres on the player,
        // so viewX = originX - screenWidth / 2.
        game.keyPressed(-4);
        frames(game, 12);
        game.keyReleased(-4);
        frames(game, 3);
        hold();
        assertTrue(player.getOriginX() > x);
        assertEquals(player.getOriginX() - GameConstants.screenWidth / 2, game.tileMap.viewX);
        Image image = Image.createImage(GameConstants.screenWidth, GameConstants.screenHeight);
        scene.render(image.getGraphics());
        assertEquals(0xd03030, pixel(image, 37, 4)); // the HP bar
    }

    @Test
    public void aTriggerAreaRunsItsScriptOncePerEntry() {
        hold();
        GameActor player = actor(0);
        // Region 59 is a 120 by 120 square centred on the player, so the next update finds the
        // player inside it.
        short[] area = {59, (short) (player.getOriginX() - 60), (short) (player.getOriginY() - 60), 120, 120};
        game.tileMap.regions.addElement(area);
        try {
            scene.update();
            assertFalse(game.eventBus.isReady()); // "`1 59" pushed
            game.eventBus.processEvents();
            scene.update();
            assertTrue(game.eventBus.isReady()); // still inside: not again
        } finally {
            // The region is removed and one more update runs, so later tests see the map without
            // it.
            game.tileMap.regions.removeElement(area);
            scene.update();
        }
    }

    @Test
    public void theCameraFollowsThePlayerButStaysOnTheMap() {
        hold();
        GameActor player = actor(0);
        TileMap map = game.tileMap;
        int x = player.getOriginX(), y = player.getOriginY();
        // A position 5 pixels from the bottom-right corner would centre the view past the map, so
        // viewX and viewY are clamped to map size minus screen size. moveRequested is set before
        // each update.
        player.setPosition(map.mapWidth - 5, map.mapHeight - 5);
        GameState.moveRequested = true;
        scene.update();
        assertEquals(map.mapWidth - GameConstants.screenWidth, map.viewX);
        assertEquals(map.mapHeight - GameConstants.screenHeight, map.viewY);
        // The player goes back to where it started, for the tests that follow.
        player.setPosition(x, y);
        GameState.moveRequested = true;
        scene.update();
    }

    @Test
    public void theHudShadesASkillSlotUntilItsCooldownHasRunOut() {
        hold();
        GameActor player = actor(0);
        // Slot 0 is given skill 1 with a full cooldown, so the HUD draws the slot shaded. The
        // pixel 4 in from the slot's right edge and 2 down reads 0 until the cooldown ends.
        player.slotSkillIndex[0] = 0;
        player.skillSlots[0] = 1;
        int cooldown = GameData.getSkill(1).cooldown;
        player.slotCooldowns[0] = (short) cooldown;
        int[] slot = GameConstants.buttonRects[2];
        Image image = Image.createImage(GameConstants.screenWidth, GameConstants.screenHeight);
        scene.render(image.getGraphics());
        assertEquals(0, pixel(image, slot[0] + slot[2] - 4, slot[1] + 2));
        // One update per cooldown tick brings slotCooldowns[0] down to exactly 0.
        for (int i = 0; i < cooldown; i++) {
            scene.update();
        }
        assertEquals(0, player.slotCooldowns[0]);
        scene.render(image.getGraphics());
        assertNotEquals(0, pixel(image, slot[0] + slot[2] - 4, slot[1] + 2));
    }
}
