package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CombatTest {
    private static GameState scene;
    private static Game game;

    @BeforeClass
    public static void newGame() {
        GameStateTest.newGame();
        scene = GameStateTest.scene;
        game = GameStateTest.game;
    }

    @AfterClass
    public static void toTitle() {
        GameStateTest.toTitle();
    }

    @After
    public void run() {
        game.state = 4;
    }

    /** An enemy that stays put and survives many hits. */
    private static GameActor target(int side) {
        GameActor enemy = GameStateTest.actor(side);
        enemy.alive = enemy.visible = true;
        enemy.moveStep = 0;
        enemy.stats[0][0] = enemy.stats[0][2] = 10000;
        return enemy;
    }

    @Test
    public void aSkillKeyCostsManaAndHurtsTheEnemyInReach() {
        GameStateTest.hold();
        GameActor player = GameStateTest.actor(0);
        GameActor enemy = target(2);
        enemy.setPosition(player.getOriginX() + 20, player.getOriginY());
        int mp = player.getStat(1, true);
        ConfigFlags.onKey('3');
        for (int i = 0; i < 40; i++) {
            ConfigFlags.update();
            scene.update();
            ConfigFlags.onKeyReleased('3');
        }
        assertTrue(player.getStat(1, true) < mp);
        assertTrue(enemy.getStat(0, true) < 10000);
    }

    @Test
    public void anAttackHitsEachTargetOnce() {
        GameStateTest.hold();
        GameActor player = GameStateTest.actor(0);
        GameActor enemy = target(3);
        GameState.attacks.addElement(new Attack(1, 1, enemy.getOriginX(), enemy.getOriginY(), player, GameData.getUnit(2), game.effectManager));
        int hits = 0, hp = enemy.getStat(0, true);
        for (int i = 0; i < 60 && GameState.attacks.size() > 0; i++) {
            scene.update();
            if (enemy.getStat(0, true) != hp) {
                hits++;
                hp = enemy.getStat(0, true);
            }
        }
        assertEquals(1, hits);
    }

    @Test
    public void aCriticalHitCostsItsAmountOnly() {
        GameStateTest.hold();
        GameActor enemy = target(2);
        scene.hurt(enemy, GameState.CRITICAL | 7);
        assertEquals(10000 - 7, enemy.getStat(0, true));
        assertTrue(enemy.alive);
    }

    @Test
    public void aDefeatedEnemyVanishesAndPaysThePlayer() {
        GameStateTest.hold();
        GameActor player = GameStateTest.actor(0);
        GameActor enemy = GameStateTest.actor(2);
        int money = player.getStat(8, false), kills = GameState.levelCounters[3];
        scene.hurt(enemy, enemy.getStat(0, true));
        assertFalse(enemy.alive || enemy.visible);
        assertEquals(money + enemy.getStat(8, false), player.getStat(8, false));
        assertEquals(kills + 1, GameState.levelCounters[3]);
        int x = enemy.getOriginX();
        scene.hurt(enemy, 5);
        scene.update();
        assertEquals(x, enemy.getOriginX());
    }

    @Test
    public void experienceCrossingTwoThresholdsRaisesTwoLevels() {
        GameStateTest.hold();
        GameActor player = GameStateTest.actor(0);
        GameActor enemy = GameStateTest.actor(3);
        player.stats[9][0] = 0;
        player.stats[7][0] = 0;
        enemy.stats[7][0] = GameConstants.keyBuffer[0] + GameConstants.keyBuffer[1] + 1;
        scene.hurt(enemy, enemy.getStat(0, true));
        assertEquals(2, player.getStat(9, false));
        assertEquals(1, player.getStat(7, false));
        assertTrue(scene.levelUpVisible);
    }
}
