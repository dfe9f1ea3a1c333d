package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import smsones.bwPaySMS;

/** Pay point 5 (event 10), the countdown (events 2, 1, 11), the background pause and the music, in a new game. */
public class PayTest {
    static Game game;

    @BeforeClass
    public static void newGame() {
        GameStateTest.newGame();
        game = GameStateTest.game;
        for (int i = 1; i < GameState.actors.size(); i++) {
            ((GameActor) GameState.actors.elementAt(i)).alive = false; // nobody fights the player
        }
    }

    @AfterClass
    public static void toTitle() {
        GameStateTest.toTitle();
    }

    /** Closes what the overlay shows; true once the scripts are idle. */
    static boolean idle() {
        if (!game.hudOverlay.isFinished()) {
            TestDevice.press(game, -5);
        }
        return game.state == 4 && game.gameData.isReady();
    }

    @Test
    public void countdownShowsStopsWhileHiddenAndRunsOutIntoItsEvent() {
        game.gameData.runEvent(2); // the trigger area's event starts 30 s
        TestDevice.waitFor(() -> idle() && CommandHandler.paused);
        assertTrue(EventBus.timeLeft[0] > 20);
        assertNotNull(game.musicPlayer.stream); // the start script's tune
        Image image = Image.createImage(GameConstants.screenWidth, GameConstants.screenHeight);
        TestDevice.waitFor(() -> {
            game.paint(image.getGraphics());
            return GameStateTest.pixel(image, GameConstants.screenWidth - 6, 40) == 0xffffff;
        });

        game.hideNotify();
        TestDevice.waitFor(() -> game.state == 6);
        int left = EventBus.timeLeft[0];
        TestDevice.frames(game, 35);
        assertEquals(left, EventBus.timeLeft[0]);
        game.showNotify();
        TestDevice.press(game, 53);
        TestDevice.waitFor(() -> game.state == 4 && CommandHandler.paused);

        EventBus.timeLeft[0] = 1;
        TestDevice.waitFor(() -> !CommandHandler.paused && !game.hudOverlay.isFinished()); // event 11's notice
        assertEquals(0, EventBus.timeLeft[0]);
        TestDevice.waitFor(PayTest::idle);
    }

    @Test
    public void onlyTheTestsOwnAnswerPaysAndThePaidPointIsNotOfferedAgain() throws Exception {
        GameActor player = (GameActor) GameState.actors.elementAt(0);
        try {
            for (int round = 0; round < 2; round++) {
                player.saveVersion = 0;
                TestDevice.press(game, 48); // slot 5 without charges: ActorController runs event 10
                TestDevice.waitFor(() -> game.state == 7);
                if (round == 1) {
                    bwPaySMS.answerPaidForTest();
                }
                TestDevice.press(game, -6);
                TestDevice.waitFor(() -> game.state == 6);
                TestDevice.press(game, 53);
                TestDevice.waitFor(PayTest::idle);
                assertEquals(round * 5, player.saveVersion);
                assertEquals(round, Game.saveData[5]);
            }
            RecordStore rs = RecordStore.openRecordStore("message", false);
            assertEquals(1, rs.getRecord(1)[5]);
            rs.closeRecordStore();

            player.saveVersion = 0;
            TestDevice.press(game, 48);
            TestDevice.waitFor(() -> player.saveVersion == 5); // a billing screen (state 7) would hold it
            assertFalse(game.state == 7);
        } finally {
            Game.saveData[5] = 0;
        }
    }
}
