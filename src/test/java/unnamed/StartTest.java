/*
 * Starts the MIDlet on the headless device and checks that it reaches the title scene with game
 * data, the level-up table and the SMS-Billing-Code5 property present.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import Engine.Midlet;

public class StartTest {
    @Test
    public void theMidletStartsTheGameIntoTheTitleScene() {
        Game game = TestDevice.startGame();
        assertTrue(game.gameView instanceof MainMenu);
        assertNotNull(game.gameData);
        assertNotNull(GameConstants.levelUpExp);
        assertTrue(Midlet.getProperty("SMS-Billing-Code5") != null);
    }
}
