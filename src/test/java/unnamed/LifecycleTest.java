package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.TestDevice.*;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import Engine.Midlet;

/** The phone's pause and resume of the MIDlet, and the box board closed with fire, in a new game. */
public class LifecycleTest {
    @ClassRule
    public static final ExternalResource newGame = NEW_GAME;

    /** MicroEmulator minimises and restores through MIDletAccess.pauseApp/startApp (its window listener). */
    @Test
    public void aPauseHoldsTheCountdownUntilAKeyAndARestoreLeavesTheNextPauseWorking() throws Exception {
        // Pauses and resumes as the emulator's window would.
        MIDletAccess phone = MIDletBridge.getMIDletAccess(Midlet.instance);
        EventBus.timeLeft[0] = 100;
        CommandHandler.timerRunning = true; // the countdown runs
        try {
            // Two rounds check that a pause still works after a restore.
            for (int round = 0; round < 2; round++) {
                phone.pauseApp();
                waitFor(() -> game.state == 6);
                int left = EventBus.timeLeft[0];
                frames(game, 30);
                // The countdown does not move while paused.
                assertEquals(left, EventBus.timeLeft[0]);
                phone.startApp();
                frames(game, 5);
                assertEquals(6, game.state); // the continue screen waits for a key
                press(game, 53);
                waitFor(() -> game.state == 4 && CommandHandler.timerRunning);
            }
        } finally {
            // Stops the countdown so later tests do not run under it.
            EventBus.timeLeft[0] = 0;
            CommandHandler.timerRunning = false;
        }
    }

    /** The fire that closes a finished board is spent there: the chief beside the player does not talk. */
    @Test
    public void fireThatClosesTheBoardStartsNoTalk() throws Exception {
        hold();
        GameActor chief = actor(1);
        actor(0).setPosition(chief.getOriginX(), chief.getOriginY());
        // openedCount set equal to slotCount makes the board finished.
        GameState.setPhase(1);
        BoxGameTest.field("openedCount").setInt(GameState.box, BoxGameTest.count("slotCount"));
        InputState.onKey(-5); // one frame as Game runs it: the input step, then the world
        InputState.update();
        scene.handleInput();
        scene.update();
        InputState.onKeyReleased(-5);
        try {
            // The fire closed the board only. No talk was queued.
            assertEquals(0, GameState.subState);
            assertTrue(game.eventBus.isReady());
        } finally {
            game.eventBus.close();
            game.state = 4;
        }
    }
}
