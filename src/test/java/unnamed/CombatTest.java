/*
 * Checks combat in the shared running game: a skill started from its touch rectangle, a cast that
 * holds the caster still, one hit per attack, enemies striking back, the defeat of the player and
 * of an enemy, critical damage, and a ranged shot. Each test holds the scene, then steps frames by
 * calling InputState.update and scene.update in a loop, with key and pointer input fed through
 * InputState in between. target() makes an enemy stand still and gives it 10000 HP, so hits change
 * its HP without killing it. The player-defeat test ends by starting a new game, so the tests
 * after it run in play.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.TestDevice.*;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

public class CombatTest {
    /**
     * One new game for the whole class, so all tests share its actors and statics.
     */
    @ClassRule
    public static final ExternalResource newGame = NEW_GAME;

    @After
    public void run() {
        // Each test ends with the game back in state 4.
        game.state = 4;
    }

    /** An enemy that stays put and survives many hits. */
    private static GameActor target(int side) {
        GameActor enemy = actor(side);
        // The actor is revived and shown. moveStep 0 keeps it in place, and both HP entries of
        // stats[0] are set to 10000, which getStat(0, true) then reports.
        enemy.alive = enemy.visible = true;
        enemy.moveStep = 0;
        enemy.stats[0][0] = enemy.stats[0][2] = 10000;
        return enemy;
    }

    @Test
    public void aSkillFromItsTouchRectCostsManaAndHurtsTheEnemyInReach() {
        hold();
        GameActor player = actor(0);
        GameActor enemy = target(2);
        // 20 px to the player's right puts the enemy in the skill's reach.
        enemy.setPosition(player.getOriginX() + 20, player.getOriginY());
        int mp = player.getStat(1, true);
        // The pointer goes down 2 px inside the corner of button rectangle 3.
        int[] slot = GameConstants.buttonRects[3];
        player.setAction(1);
        InputState.onPointer(slot[0] + 2, slot[1] + 2);
        // Releasing after every update turns the touch into one press. The remaining frames let
        // the skill play and land.
        for (int i = 0; i < 40; i++) {
            InputState.update();
            scene.update();
            InputState.onPointerReleased();
        }
        assertTrue(player.getStat(1, true) < mp);
        assertTrue(enemy.getStat(0, true) < 10000);
    }

    /** The hero stands while his fireball's sprite plays its steps (Attack sets his cooldown), then walks on. */
    @Test
    public void theCasterStandsWhileItsSkillPlays() {
        hold();
        GameActor player = actor(0);
        player.setAction(1);
        // stats[1][2] is set to getStat(1, false), so the cast does not fail for want of MP.
        player.stats[1][2] = player.getStat(1, false);
        int x = player.getOriginX(), still = 0;
        InputState.onKey('3');
        // Key '3' is held until the cast adds an Attack to GameState.attacks, for at most 20
        // frames.
        for (int i = 0; i < 20 && GameState.attacks.isEmpty(); i++) {
            InputState.update();
            scene.update();
        }
        InputState.onKeyReleased('3');
        // The cooldown read just after the cast is the number of frames the hero must stay put
        // while -4 is held to walk.
        InputState.onKey(-4);
        int steps = player.cooldown;
        // still counts the frames with x unchanged. The cap of cooldown + 30 ends the loop if he
        // never moves.
        for (int i = 0; i < steps + 30 && player.getOriginX() == x; i++, still++) {
            InputState.update();
            scene.update();
        }
        InputState.onKeyReleased(-4);
        InputState.update();
        assertTrue(steps > 0 && still >= steps && player.getOriginX() > x);
    }

    /** Changes of the target's HP while the scene runs n frames. */
    private static int hits(GameActor enemy, int frames) {
        // Counts the frames in which HP changed, not the damage. Releasing '1' each frame turns a
        // held key into one press.
        int hits = 0, hp = enemy.getStat(0, true);
        for (int i = 0; i < frames; i++) {
            InputState.update();
            scene.update();
            InputState.onKeyReleased('1');
            if (enemy.getStat(0, true) != hp) {
                hits++;
                hp = enemy.getStat(0, true);
            }
        }
        return hits;
    }

    /** A skill sprite's box and a melee swing's box stay on the target several steps: one hit each. */
    @Test
    public void anAttackAndASwingHitEachTargetOnce() {
        hold();
        GameActor player = actor(0);
        GameActor enemy = target(3);
        // A skill-2 Attack placed 30 px left of the enemy. Over 20 frames its box meets the target
        // on several steps but must take HP only once.
        GameState.attacks.addElement(new Attack(1, 1, enemy.getOriginX() - 30, enemy.getOriginY(), player, GameData.getSkill(2), game.tileMap));
        assertEquals(1, hits(enemy, 20));
        enemy.stats[5][0] = -100; // never evades
        enemy.setPosition(player.getOriginX() + 20, player.getOriginY());
        int flinch = player.stats[10][0];
        player.stats[10][0] = 0; // the enemy's blows don't cut the swing short
        player.setAction(1);
        // Key '1' starts the melee swing. hits releases it after the first frame, so there is one
        // swing over its 12 frames.
        InputState.onKey('1');
        try {
            assertEquals(1, hits(enemy, 12));
        } finally {
            player.stats[10][0] = flinch;
        }
    }

    @Test
    public void bothKindsOfEnemyHitThePlayerBack() {
        hold();
        GameActor player = actor(0);
        for (int side = 2; side <= 3; side++) {
            // Sides 2 and 3 are the two enemies, and 5 - side picks the other one, moved to (100,
            // 600) out of the way.
            GameActor enemy = target(side), other = actor(5 - side);
            other.setPosition(100, 600);
            // the chaser strikes in contact; the other keeps its distance and shoots
            enemy.setPosition(player.getOriginX() + (side == 2 ? 30 : 70), player.getOriginY());
            int hp = player.getStat(0, true);
            // Up to 300 frames for the enemy to land a blow. The loop stops at the first HP loss.
            for (int i = 0; i < 300 && player.getStat(0, true) == hp; i++) {
                scene.update();
            }
            assertTrue(player.getStat(0, true) < hp);
            // Moving the enemy away keeps it from striking during the other side's round.
            enemy.setPosition(600, 100);
        }
    }

    @Test
    public void aDefeatedPlayerGetsANoticeThenTheTitle() {
        closeNotices(() -> game.hudOverlay.isFinished() && scriptsDone()); // no notices pending
        hold();
        GameActor player = actor(0);
        // Damage equal to current HP kills the player.
        scene.hurt(player, player.getStat(0, true));
        game.state = 4;
        // Waits for either a notice or a state change, so the assertion can tell which came first.
        waitFor(() -> !game.hudOverlay.isFinished() || game.state != 4);
        try {
            assertFalse(game.hudOverlay.isFinished()); // the notice comes before the title
        } finally {
            // Whatever the assertion shows, this waits for state 4 with view UI_0 before newGame,
            // so the tests after this one do not start in the middle of the change.
            waitFor(() -> game.state == 4 && game.gameView == game.uiManager.find("UI_0"));
            newGame(); // back in play for the other tests
        }
    }

    @Test
    public void aCriticalHitCostsItsAmountOnly() {
        hold();
        GameActor enemy = target(2);
        // CRITICAL is OR-ed into the amount, and only the low part, 7, comes off HP.
        scene.hurt(enemy, GameState.CRITICAL | 7);
        assertEquals(10000 - 7, enemy.getStat(0, true));
        assertTrue(enemy.alive);
    }

    /** The kill pays money and experience enough for two levels at once. */
    @Test
    public void aDefeatedEnemyVanishesAndPaysThePlayer() {
        hold();
        GameActor player = actor(0);
        GameActor enemy = actor(2);
        player.stats[9][0] = 0;
        player.stats[7][0] = 0;
        // With level (stat 9) and experience (stat 7) at 0, levelUpExp[0] + levelUpExp[1] + 1
        // passes both thresholds. That gives level 2 with 1 left over.
        enemy.stats[7][0] = GameConstants.levelUpExp[0] + GameConstants.levelUpExp[1] + 1;
        int money = player.getStat(8, false), kills = GameState.eventCounters[GameState.DEFEAT];
        scene.hurt(enemy, enemy.getStat(0, true));
        assertFalse(enemy.alive || enemy.visible);
        assertEquals(money + enemy.getStat(8, false), player.getStat(8, false));
        assertEquals(kills + 1, GameState.eventCounters[GameState.DEFEAT]);
        assertEquals(2, player.getStat(9, false));
        assertEquals(1, player.getStat(7, false));
        assertTrue(scene.levelUpVisible);
        // Hurting and updating a defeated enemy must not move it.
        int x = enemy.getOriginX();
        scene.hurt(enemy, 5);
        scene.update();
        assertEquals(x, enemy.getOriginX());
    }

    /** A ranged attacker's shot (a Walker) crosses the distance to its target in four steps. */
    @Test
    public void aShotReachesItsTargetInFourSteps() {
        hold();
        GameActor player = actor(0);
        // A Walker from the player, aimed 90 px right and 60 px up. update() returns true once it
        // arrives.
        Walker shot = new Walker(player, game.tileMap, player.getOriginX() + 90, player.getOriginY() - 60, 5);
        int steps = 0;
        // The 20-step cap ends the loop for a shot that never arrives, and dispose runs before the
        // assertion.
        while (!shot.update() && steps < 20) {
            steps++;
        }
        shot.dispose();
        assertTrue("steps " + steps, steps <= 4);
    }
}
