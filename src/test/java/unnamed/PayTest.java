/*
 * Runs one new game with every enemy out of the fight. The first test pauses the countdown that
 * event 2 starts, resumes it, and lets it run out into event 11. The second opens the billing
 * screen for pay point 5 twice, unpaid then paid, then checks that the paid point is stored and
 * not asked for again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.TestDevice.*;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import smsones.bwPaySMS;

/** Pay point 5 (event 10), the countdown (events 2, 1, 11), the background pause and the music, in a new game. */
public class PayTest {
    /**
     * Runs the new game before nobodyFights, and returns to the title after the last test.
     */
    @ClassRule
    public static final ExternalResource newGame = NEW_GAME;

    @BeforeClass
    public static void nobodyFights() {
        for (int i = 1; i < GameState.actors.size(); i++) {
            ((GameActor) GameState.actors.elementAt(i)).alive = false; // nobody fights the player
        }
    }

    @Test
    public void countdownShowsStopsWhileHiddenAndRunsOutIntoItsEvent() {
        game.eventBus.runEvent(2); // the trigger area's event starts 30 s
        closeNotices(() -> scriptsDone() && CommandHandler.timerRunning);
        // Event 2 sets 30 s; staying above 20 leaves room for the frames spent closing notices.
        assertTrue(EventBus.timeLeft[0] > 20);
        assertNotNull(game.musicPlayer.stream); // the start script's tune
        Image image = Image.createImage(GameConstants.screenWidth, GameConstants.screenHeight);
        waitFor(() -> {
            game.paint(image.getGraphics());
            // Repaints until a white pixel shows at x = width − 6, y = 40, where the countdown is
            // drawn.
            return pixel(image, GameConstants.screenWidth - 6, 40) == 0xffffff;
        });

        game.hideNotify();
        waitFor(() -> game.state == 6);
        int left = EventBus.timeLeft[0];
        // The loop keeps ticking while paused, so 35 frames pass, yet the time left must not move.
        frames(game, 35);
        assertEquals(left, EventBus.timeLeft[0]);
        game.showNotify();
        press(game, 53);
        waitFor(() -> game.state == 4 && CommandHandler.timerRunning);

        EventBus.timeLeft[0] = 1;
        waitFor(() -> !CommandHandler.timerRunning && !game.hudOverlay.isFinished()); // event 11's notice
        assertEquals(0, EventBus.timeLeft[0]);
        closeNotices(TestDevice::scriptsDone);
    }

    @Test
    public void onlyTheTestsOwnAnswerPaysAndThePaidPointIsNotOfferedAgain() throws Exception {
        GameActor player = (GameActor) GameState.actors.elementAt(0);
        try {
            // Round 0 answers unpaid and round 1 paid, so round is also the expected stage, the
            // paid flag, and the charges divided by 5.
            for (int round = 0; round < 2; round++) {
                player.slot5Charges = 0;
                press(game, 48); // slot 5 without charges: ActorController runs event 10
                waitFor(() -> game.state == 7);
                if (round == 1) {
                    bwPaySMS.answerPaidForTest();
                }
                press(game, -6);
                waitFor(() -> game.state == 6);
                press(game, 53);
                closeNotices(TestDevice::scriptsDone);
                assertEquals(round, EventBus.payStage); // read by the next line, once the screen closed
                assertEquals(round * 5, player.slot5Charges);
                assertEquals(round, Game.paidPoints[5]);
            }
            // Opened without create, so this throws if the game never wrote the store; byte 5 of
            // record 1 must read 1 once point 5 is paid.
            RecordStore rs = RecordStore.openRecordStore("message", false);
            assertEquals(1, rs.getRecord(1)[5]);
            rs.closeRecordStore();

            player.slot5Charges = 0;
            press(game, 48);
            waitFor(() -> player.slot5Charges == 5); // a billing screen (state 7) would hold it
            assertFalse(game.state == 7);
            assertEquals(1, EventBus.payStage);
        } finally {
            // Clears the flag in memory for later tests.
            Game.paidPoints[5] = 0;
        }
    }
}
