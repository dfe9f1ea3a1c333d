/*
 * Checks sprite animation against the shipped data: an enemy's attack play and its attack box, box
 * lookup by kind, a skeleton's spawn point, a counted play with its follow-up, and an animation
 * loaded from a path that finds no file. The actor tests start the game through TestDevice first,
 * while the missing-file test only calls TestDevice.init. The expected numbers come from the
 * loaded files.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Sprites from the shipped files (/work/gen/sprites.py): slime = npcId 2, 32x24, feet at its position. */
public class AnimationTest {
    /**
     * Each call starts the game through TestDevice and builds a new slime at (200, 300).
     */
    private static GameActor slime() {
        Game game = TestDevice.startGame();
        return new GameActor(game, 2, "slime", 200, 300, (short) 3, (short) 2, (short) 2, "fight_1", null, null, null,
                false, 1000, 2);
    }

    @Test
    public void anEnemyAttackPlaysOnceWithItsAttackBoxThenIdlesFacingRight() {
        GameActor actor = slime();
        actor.setAction(GameConstants.facingRight[0], 1);
        boolean struck = false;
        int ticks = 0;
        // The 50-tick cap stops a play that never ends, so the count of 6 below fails instead of
        // hanging.
        while (!actor.isIdle() && ticks < 50) {
            for (int i = 0; i < actor.getPartCount(false); i++) {
                // A part value of 4 in any tick's frame counts as the attack box being out.
                struck |= actor.getPartValue(i, false) == 4;
            }
            actor.tick();
            ticks++;
        }
        assertTrue(struck);
        assertEquals(6, ticks);
        assertEquals(1, actor.getAction());
    }

    @Test
    public void boxesAreFoundByKindInTheReferenceFrame() {
        GameActor actor = slime();
        // Rects are {x, y, width, height}. The feet box spans x 190 to 210 and y 292 to 300, so
        // its bottom edge sits on the position (200, 300).
        assertArrayEquals(new int[] {190, 292, 20, 8}, actor.getRect(0).clone()); // box 1: feet
        assertArrayEquals(new int[] {188, 280, 24, 20}, actor.getRect(3).clone()); // box 2: body
        assertArrayEquals(new int[] {170, 276, 60, 32}, actor.getRect(5).clone()); // the kind-5 box
        assertEquals("img3", Game.findSpriteGroup("3")); // /aaa.bin: the name that ends a line
        Animation skeleton = new Animation("/animation/3.sp3", "/animation/img3");
        skeleton.setAction(GameConstants.facingRight[0]);
        skeleton.nextFrame();
        skeleton.nextFrame();
        short f = skeleton.getFrame();
        assertEquals(2, skeleton.getPointType(f, 2)); // the Walker spawn point follows anchor and hand
        assertEquals(skeleton.getPointX(f, 1) + 8, skeleton.getPointX(f, 2));
    }

    @Test
    public void aCountedPlayRunsItsCountThenLoopsTheFollowUp() {
        Animation cell = new Animation("/system/16/16.sp2", "/system/16/16");
        // Plays action 1 twice, then action 0. After 2 * steps - 1 frames the second run is on its
        // last frame, for example frame 7 of 8 when steps is 4.
        int steps = cell.getActionLength(1);
        cell.setAction(1, 2, 0);
        for (int i = 0; i < 2 * steps - 1; i++) {
            cell.nextFrame();
            assertFalse(cell.isFinished());
        }
        assertEquals(1, cell.action);
        cell.nextFrame();
        assertTrue(cell.isFinished());
        assertEquals(0, cell.action);
        assertEquals(0, cell.getFrame());
    }

    @Test
    public void aMissingFileLeavesEmptyTables() {
        TestDevice.init();
        // The doubled path finds no file, so the tables stay empty, and each call below must still
        // return without throwing.
        Animation none = new Animation("/animation//animation/0.aas.sp3", "/animation/null");
        assertEquals(0, none.frames.length);
        assertEquals(0, none.actions.length);
        assertFalse(none.nextFrame(true));
        assertEquals(0, none.getPartCount(none.getFrame()));
        none.draw(Image.createImage(4, 4).getGraphics(), 0, 0);
    }
}
