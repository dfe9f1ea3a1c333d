/*
 * Drives InputState's static state by hand. onKey, onKeyReleased and onPointer record raw events,
 * update() turns them into this frame's state, and the queries read that state. Each test starts
 * from reset().
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Each test holds the class lock so a running game thread cannot call update() in between. */
public class InputStateTest {
    @Test
    public void pressIsAnEdgeForOneFrameAndHoldLasts() {
        synchronized (InputState.class) {
            InputState.reset();
            InputState.onKey(-1);
            InputState.update();
            assertTrue(InputState.isKeyTapped(InputState.UP));
            assertTrue(InputState.isKeyDown(InputState.keyUp));
            InputState.update();
            assertFalse(InputState.isKeyTapped(InputState.UP));
            assertTrue(InputState.isKeyDown(InputState.keyUp));
            InputState.onKeyReleased(-1);
            InputState.update();
            assertTrue(InputState.isKeyReleased(InputState.UP));
            assertFalse(InputState.isKeyDown(InputState.UP));
            InputState.update();
            assertFalse(InputState.isKeyReleased(InputState.UP));
        }
    }

    @Test
    public void pressAndReleaseWithinOneFrameStillCount() {
        synchronized (InputState.class) {
            InputState.reset();
            assertFalse(InputState.anyKeyPressed());
            InputState.onKey(53);
            InputState.onKeyReleased(53);
            InputState.update();
            assertTrue(InputState.isKeyTapped(InputState.keyFire));
            assertTrue(InputState.isKeyReleased(InputState.NUM_FIRE));
            assertTrue(InputState.anyKeyPressed());
        }
    }

    @Test
    public void rawCodeIsPressedForOneFrame() {
        synchronized (InputState.class) {
            InputState.reset();
            InputState.onKey(35);
            InputState.update();
            assertTrue(InputState.isKeyCodePressed(35));
            assertFalse(InputState.isKeyCodePressed(42));
            InputState.update();
            assertFalse(InputState.isKeyCodePressed(35));
        }
    }

    @Test
    public void touchCountsOnlyInsideTheRect() {
        synchronized (InputState.class) {
            InputState.reset();
            InputState.onPointer(10, 10);
            InputState.onPointerReleased();
            InputState.update();
            assertTrue(InputState.isTouchHeld(new int[] {0, 0, 20, 20}));
            assertTrue(InputState.isTouched(new int[] {0, 0, 20, 20}));
            assertFalse(InputState.isTouchHeld(new int[] {0, 0, 10, 20}));
            InputState.onPointer(10, 10);
            InputState.update();
            InputState.update();
            assertTrue(InputState.isTouchHeld(new int[] {0, 0, 20, 20}));
            assertFalse(InputState.isTouched(new int[] {0, 0, 20, 20}));
            InputState.onPointerReleased();
            InputState.update();
            assertFalse(InputState.isTouchHeld(new int[] {0, 0, 20, 20}));
        }
    }

    @Test
    public void clearedKeyIsNotHeldAndItsReleaseIsIgnored() {
        synchronized (InputState.class) {
            InputState.reset();
            InputState.onKey(-5);
            InputState.update();
            InputState.clearKeys();
            InputState.update();
            assertFalse(InputState.isKeyDown(InputState.FIRE));
            InputState.onKeyReleased(-5);
            InputState.update();
            assertFalse(InputState.isKeyReleased(InputState.FIRE));
        }
    }
}
