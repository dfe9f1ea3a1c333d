package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.TestDevice.*;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

public class EnemyTest {
    @ClassRule
    public static final ExternalResource newGame = NEW_GAME;

    /**
     * The start script's fight_3 and MAGICNPC1 cast their table's skill from where they stand; the
     * ambush (region 24) turns the ghost from serial to MAGICNPC2, which casts at the player.
     */
    @Test
    public void theCastersHitThePlayerWithTheirSkills() {
        hold();
        GameActor player = actor(0);
        player.stats[5][0] = 1000; // blows and arrows miss: only skills land
        // 10000 HP, so the casts can't end the fight.
        player.stats[0][0] = player.stats[0][2] = 10000;
        for (int side : new int[] {21, 26}) {
            GameActor caster = actor(side);
            caster.moveStep = 0;
            // 48 pixels to the player's left, not moving.
            caster.setPosition(player.getOriginX() - 48, player.getOriginY());
            int hp = player.getStat(0, true);
            for (int i = 0; i < 120 && player.getStat(0, true) == hp; i++) {
                InputState.update();
                scene.update();
            }
            assertTrue("side " + side, player.getStat(0, true) < hp);
        }
        GameActor ghost = actor(27);
        assertEquals(7, ghost.aiMode);
        // Moving the player here sets off the ambush. The wait ends only when the ghost is in
        // aiMode 9 and has hurt the player.
        player.setPosition(100, 120);
        int hp = player.getStat(0, true);
        game.state = 4;
        closeNotices(() -> ghost.aiMode == 9 && player.getStat(0, true) < hp);
        assertEquals(4, ghost.scriptPos); // it walked its script (pause, ymove, wait, over) first
    }

    /** A rotation of all 25 pairs (#50) starts again at its first pair after its last. */
    @Test
    public void aFullSkillRotationStartsAgainAfterItsLastPair() {
        GameActor caster = actor(21);
        int[] table = caster.skillRotation.clone();
        // "`50", the side, then 25 pairs of (0, 2): 2 + 25 * 2 = 52 entries.
        String[] line = new String[52];
        line[0] = "`50";
        line[1] = "21";
        for (int i = 2; i < line.length; i += 2) {
            line[i] = "0";
            line[i + 1] = "2";
        }
        game.state = 4;
        game.eventBus.execute(new String[][] {line}, false);
        // Waits until the last entry, index 49, holds the new value.
        closeNotices(() -> caster.skillRotation[49] == 2 && scriptsDone());
        hold();
        GameActor player = actor(0);
        // 100000 HP survives the 25 or more casts needed to wrap.
        player.stats[0][0] = player.stats[0][2] = 100000;
        caster.moveStep = 0;
        caster.setPosition(player.getOriginX() - 48, player.getOriginY());
        boolean wrapped = false;
        for (int i = 0; i < 5000 && !wrapped; i++) {
            int pair = caster.rotationIndex;
            InputState.update();
            scene.update();
            // The rotation has wrapped when the index goes from 24, the last pair, back to 0.
            wrapped = pair == 24 && caster.rotationIndex == 0;
        }
        assertTrue(wrapped);
        caster.skillRotation = table; // its own rotation, and the mana the casts spent
        caster.stats[1][2] = caster.getStat(1, false);
    }
}
