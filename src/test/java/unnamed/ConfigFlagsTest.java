package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Each test holds the class lock so a running game thread cannot call update() in between. */
public class ConfigFlagsTest {
    @Test
    public void pressIsAnEdgeForOneFrameAndHoldLasts() {
        synchronized (ConfigFlags.class) {
            ConfigFlags.reset();
            ConfigFlags.onKey(-1);
            ConfigFlags.update();
            assertTrue(ConfigFlags.isKeyTapped(ConfigFlags.upKey));
            assertTrue(ConfigFlags.isKeyDown(ConfigFlags.upKey | ConfigFlags.upAltKey));
            ConfigFlags.update();
            assertFalse(ConfigFlags.isPressed(ConfigFlags.UP));
            assertTrue(ConfigFlags.isHeld(ConfigFlags.keyUp));
            ConfigFlags.onKeyReleased(-1);
            ConfigFlags.update();
            assertTrue(ConfigFlags.isKeyReleased(ConfigFlags.upKey));
            assertFalse(ConfigFlags.isKeyDown(ConfigFlags.upKey));
            ConfigFlags.update();
            assertFalse(ConfigFlags.isKeyReleased(ConfigFlags.upKey));
        }
    }

    @Test
    public void pressAndReleaseWithinOneFrameStillCount() {
        synchronized (ConfigFlags.class) {
            ConfigFlags.reset();
            assertFalse(ConfigFlags.isFinished());
            ConfigFlags.onKey(53);
            ConfigFlags.onKeyReleased(53);
            ConfigFlags.update();
            assertTrue(ConfigFlags.wasPressed(ConfigFlags.keyFire));
            assertTrue(ConfigFlags.isKeyReleased(ConfigFlags.confirmAltKey));
            assertTrue(ConfigFlags.isFinished());
        }
    }

    @Test
    public void rawCodeIsPressedForOneFrame() {
        synchronized (ConfigFlags.class) {
            ConfigFlags.reset();
            ConfigFlags.onKey(35);
            ConfigFlags.update();
            assertTrue(ConfigFlags.isKeyCodePressed(35));
            assertFalse(ConfigFlags.isKeyCodePressed(42));
            ConfigFlags.update();
            assertFalse(ConfigFlags.isKeyCodePressed(35));
        }
    }

    @Test
    public void touchCountsOnlyInsideTheRect() {
        synchronized (ConfigFlags.class) {
            ConfigFlags.reset();
            ConfigFlags.onPointer(10, 10);
            ConfigFlags.onPointerReleased();
            ConfigFlags.update();
            assertTrue(ConfigFlags.isKeyHeld(new int[] {0, 0, 20, 20}));
            assertTrue(ConfigFlags.isTouched(new int[] {0, 0, 20, 20}));
            assertFalse(ConfigFlags.isKeyHeld(new int[] {0, 0, 10, 20}));
            ConfigFlags.onPointer(10, 10);
            ConfigFlags.update();
            ConfigFlags.update();
            assertTrue(ConfigFlags.isKeyHeld(new int[] {0, 0, 20, 20}));
            assertFalse(ConfigFlags.isTouched(new int[] {0, 0, 20, 20}));
            ConfigFlags.onPointerReleased();
            ConfigFlags.update();
            assertFalse(ConfigFlags.isKeyHeld(new int[] {0, 0, 20, 20}));
        }
    }

    @Test
    public void clearedKeyIsNotHeldAndItsReleaseIsIgnored() {
        synchronized (ConfigFlags.class) {
            ConfigFlags.reset();
            ConfigFlags.onKey(-5);
            ConfigFlags.update();
            ConfigFlags.clearKeys();
            ConfigFlags.update();
            assertFalse(ConfigFlags.isKeyDown(ConfigFlags.confirmKey));
            ConfigFlags.onKeyReleased(-5);
            ConfigFlags.update();
            assertFalse(ConfigFlags.isKeyReleased(ConfigFlags.confirmKey));
        }
    }
}
