/*
 * Exercises the script engine on a fresh EventBus per test. Each test builds script lines as
 * string arrays whose first cell is a backquoted command number, queues them with execute, and
 * steps them with processEvents. It then reads the bus's static fields (registers, placeholders,
 * result, selection, payStage, fadeMode, timeLeft) to see what ran. Because those fields are
 * static and shared by every bus, a value left by one test is still there in the next, so tests
 * set what they go on to read.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.TestDevice.*;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/** The script engine's rules on a bus of the test's own (the start script runs in MainMenuTest's new game). */
public class EventBusTest {
    private EventBus bus;

    @Before
    public void setUp() {
        startGame();
        // A new bus per test keeps one test's queue, waits and fades out of the next; its static
        // fields are not renewed with it.
        bus = new EventBus(game);
        // Register 1 is the marker many tests check to see whether a later line ran, so it starts
        // at 0.
        EventBus.registers[1] = 0;
    }

    /**
     * Appends at the back and steps the bus once; a line that waits needs further processEvents
     * calls, as in waitFadeAndOverlayHoldTheNextLine.
     */
    private void run(String[]... lines) {
        bus.execute(lines, false);
        bus.processEvents();
    }

    @Test
    public void frontLinesRunBeforeQueuedOnesInTheirOrderOnCopies() {
        String[] appended = {"`8", "0", "`2[1]"};
        // Appended lines are queued at the back with false; the next execute passes true, which
        // puts its lines in front of these.
        bus.execute(new String[][]{appended, {"`2", "1", "1"}}, false);
        bus.execute(new String[][]{{"`8", "1", "`2[1]"}, {"`2", "1", "2"}}, true);
        // Read from the asserts: the front `8 copies register 1 while still 0 into placeholder 1,
        // the front `2 sets it to 2, the appended `8 then copies that 2 into placeholder 0, and
        // the appended `2 leaves register 1 at 1. The "`2[1]" cell of the caller's array is
        // unchanged, so substitution works on copies.
        bus.processEvents();
        assertEquals("0", EventBus.placeholders[1]);
        assertEquals("2", EventBus.placeholders[0]);
        assertEquals(1, EventBus.registers[1]);
        assertEquals("`2[1]", appended[2]);
    }

    /** Runs "if cond skip 1" before a line that sets register 1; true when it was skipped. */
    private boolean skips(String src, String n, String op, String value) {
        EventBus.registers[1] = 0;
        // The branch line's last cell "1" is the number of lines skipped when the condition holds;
        // register 1 stays 0 only if the setter was skipped.
        run(new String[]{"`9", src, n, op, value, "1"}, new String[]{"`2", "1", "1"});
        return EventBus.registers[1] == 0;
    }

    @Test
    public void branchReadsResultSelectionRegisterPayStageAndEventState() {
        EventBus.result = 3;
        assertTrue(skips("0", "0", "=", "3"));
        assertFalse(skips("0", "0", "!", "3"));
        EventBus.selection = 2;
        // Source 1 reads selection: 2 > 1 holds, so the setter is skipped.
        assertTrue(skips("1", "0", ">", "1"));
        assertFalse(skips("1", "0", "<", "2"));
        EventBus.registers[4] = 5;
        assertTrue(skips("2", "4", "=", "5"));
        EventBus.payStage = 0;
        // Source 3 reads payStage, which was set to 0 above, so "= 1" fails and the setter runs.
        assertFalse(skips("3", "0", "=", "1"));
        // Source 4 reads event 7's state: it is not 1 once `3 has declared the event, and it is 1
        // after `1 7 has run it.
        run(new String[]{"`3", "7", "0", "0"});
        assertFalse(skips("4", "7", "=", "1"));
        run(new String[]{"`1", "7"});
        assertTrue(skips("4", "7", "=", "1"));
        // `10 1 skips the next line with no condition, so register 1 stays 0.
        run(new String[]{"`10", "1"}, new String[]{"`2", "1", "1"});
        assertEquals(0, EventBus.registers[1]);
    }

    @Test
    public void onceOnlyInlineEventRunsOnce() {
        // The trailing 1 on `3 marks event 8 as once-only; the first `1 8 sets register 1 to 5 and
        // the second call does nothing.
        run(new String[]{"`3", "8", "0", "0", "1"}, new String[]{"`2", "1", "5"}, new String[]{"`1", "8"});
        assertEquals(5, EventBus.registers[1]);
        EventBus.registers[1] = 0;
        run(new String[]{"`1", "8"});
        assertEquals(0, EventBus.registers[1]);
    }

    @Test
    public void waitFadeAndOverlayHoldTheNextLine() {
        // `15 2 holds the queue: the setter does not run in the processEvents call made by run or
        // in the next one, only in the one after.
        run(new String[]{"`15", "2"}, new String[]{"`2", "1", "7"});
        bus.processEvents();
        assertEquals(0, EventBus.registers[1]);
        bus.processEvents();
        assertEquals(7, EventBus.registers[1]);

        // While the fade runs the bus is not ready; when it ends fadeAlpha is 255 and the next
        // line runs. `11 0 then clears fadeMode.
        run(new String[]{"`11", "1", "128"}, new String[]{"`2", "1", "8"});
        bus.processEvents();
        assertFalse(bus.isReady());
        bus.processEvents();
        assertEquals(8, EventBus.registers[1]);
        assertEquals(255, bus.fadeAlpha);
        run(new String[]{"`11", "0", "255"});
        bus.processEvents();
        assertEquals(0, EventBus.fadeMode);

        // The overlay line holds the setter, so register 1 keeps the 8 from the fade case until
        // the overlay ends.
        run(new String[]{"`5", "x", "-1", "30"}, new String[]{"`2", "1", "9"});
        bus.processEvents();
        assertEquals(8, EventBus.registers[1]);
        waitFor(() -> {
            bus.processEvents();
            return EventBus.registers[1] == 9;
        });
    }

    @Test
    public void closeEmptiesTheQueueAndClearsFadeTimerAndLocks() {
        run(new String[]{"`15", "5"}, new String[]{"`2", "1", "4"});
        EventBus.fadeMode = 1;
        EventBus.busy = true;
        EventBus.locked = true;
        EventBus.timeLeft[0] = 30;
        // close must drop the held `2 line and clear the fade, busy, lock and countdown flags set
        // just above.
        bus.close();
        assertTrue(bus.isReady());
        bus.processEvents();
        assertEquals(0, EventBus.registers[1]);
        assertEquals(0, EventBus.fadeMode);
        assertFalse(EventBus.busy || EventBus.locked);
        assertEquals(0, EventBus.timeLeft[0]);
    }

    @Test
    public void payPointWithoutCodeReadsZeroAndShowsTheMessage() {
        // With no pay code, payStage reads 0, the next line still runs, and a HUD message opens
        // that must be closed before the next test.
        run(new String[]{"`12", "4", "0", "1"}, new String[]{"`2", "1", "1"});
        assertEquals(0, EventBus.payStage);
        assertEquals(1, EventBus.registers[1]);
        waitFor(() -> !game.hudOverlay.isFinished());
        closeNotices(game.hudOverlay::isFinished);
    }

    /** Fire pressed in the frame that a notice closes itself in was meant for the notice: the menu shown then doesn't take it. */
    @Test
    public void aPressInTheFrameANoticeTimesOutIsNotTheNextMenus() throws Exception {
        // The HUD's private mode field is read through reflection so the loop can wait for mode 4
        // without stepping frames.
        Field mode = hudOverlay.class.getDeclaredField("mode");
        mode.setAccessible(true);
        EventBus.selection = 0;
        game.eventBus.execute(new String[][]{{"`20", "x"}, {"`7", "?", "a", "1", "b", "2"}}, false);
        waitFor(() -> !game.hudOverlay.isFinished());
        long end = System.currentTimeMillis() + 20000;
        // Busy-waits for up to 20 seconds on the game thread's progress, since frames here would
        // consume the key.
        while (mode.getInt(game.hudOverlay) != 4 && System.currentTimeMillis() < end) {
        }
        game.keyPressed(-5); // before the next frame reads the keys
        frames(game, 2);
        game.keyReleased(-5);
        frames(game, 2);
        assertEquals(0, EventBus.selection);
        press(game, -5);
        // Once the held press has passed, a fresh press does reach the menu and changes selection.
        assertEquals(1, EventBus.selection);
    }
}
