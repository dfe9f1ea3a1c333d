package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.TestDevice.*;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** The opening (event 30, run by event 0's last line) as a new game from the title plays it. */
public class OpeningTest {
    @After
    public void toTitle() {
        TestDevice.toTitle();
    }

    @Test
    public void aNewGamePlaysTheOpeningAndContinueDoesNot() {
        // A fresh game, so the opening plays from the title.
        startGame();
        GameState scene = (GameState) game.uiManager.find("UI_1");
        choose(0);
        // While the prologue runs, input is locked, the hud is hidden, and the letterbox and
        // overlay picture are up.
        waitFor(() -> EventBus.locked); // the prologue scrolls over the picture, keys off
        assertTrue(GameState.lockInput && scene.hudHidden && GameState.letterbox && scene.overlayImage != null);
        waitFor(() -> GameState.overlayActors != null && !GameState.overlayActors.isEmpty());
        hold();
        GameActor figure = (GameActor) GameState.overlayActors.elementAt(0);
        assertEquals(2, figure.bindLayer); // #83 finds the selection first
        Image image = Image.createImage(GameConstants.screenWidth, GameConstants.screenHeight);
        scene.render(image.getGraphics());
        assertEquals(0xdc3232, pixel(image, 106, 158)); // the slime stands on the picture's centre
        // Later lines wait for the hud overlay, which runs under state 4.
        game.state = 4;
        closeNotices(() -> GameState.actors.stream().anyMatch(a -> ((GameActor) a).side == 31 && ((GameActor) a).npcId == 2)); // 108: his cry ran event 31
        int count = GameState.actors.size();
        closeNotices(() -> GameState.animations[0] != null); // the chief's circle
        assertEquals(count - 1, GameState.actors.size()); // #39 took the villager away
        // The player ends the opening at y 352, and the camera has stopped at 280 minus half the
        // screen.
        assertEquals(352, actor(0).getOriginY());
        assertEquals(280 - GameConstants.screenHeight / 2, game.tileMap.viewY); // followed, then held
        world();
        // Once the opening is over, the slime is dead and every lock, the letterbox and the hud
        // hiding are cleared.
        assertTrue(actor(2).dead);
        assertNull(GameState.animations[0]);
        assertFalse(GameState.lockInput || scene.hudHidden || GameState.letterbox || EventBus.cameraLocked);
        assertEquals(2, Game.loadingTexts.length);
        game.eventBus.execute(new String[][] {{"`88", "0"}}, false);
        world();
        TestDevice.toTitle();
        // Continue starts with no overlay actors, and the player stands at the same y 352.
        choose(1);
        world();
        assertTrue(GameState.overlayActors.isEmpty()); // continue: no opening
        assertEquals(352, actor(0).getOriginY());
    }
}
