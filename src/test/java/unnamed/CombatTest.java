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
    public void aSkillFromItsTouchRectCostsManaAndHurtsTheEnemyInReach() {
        GameStateTest.hold();
        GameActor player = GameStateTest.actor(0);
        GameActor enemy = target(2);
        enemy.setPosition(player.getOriginX() + 20, player.getOriginY());
        int mp = player.getStat(1, true);
        int[] slot = GameConstants.buttonRects[3];
        player.setLayer(1);
        ConfigFlags.onPointer(slot[0] + 2, slot[1] + 2);
        for (int i = 0; i < 40; i++) {
            ConfigFlags.update();
            scene.update();
            ConfigFlags.onPointerReleased();
        }
        assertTrue(player.getStat(1, true) < mp);
        assertTrue(enemy.getStat(0, true) < 10000);
    }

    /** Changes of the target's HP while the scene runs n frames. */
    private static int hits(GameActor enemy, int frames) {
        int hits = 0, hp = enemy.getStat(0, true);
        for (int i = 0; i < frames; i++) {
            ConfigFlags.update();
            scene.update();
            ConfigFlags.onKeyReleased('1');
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
        GameStateTest.hold();
        GameActor player = GameStateTest.actor(0);
        GameActor enemy = target(3);
        GameState.attacks.addElement(new Attack(1, 1, enemy.getOriginX() - 30, enemy.getOriginY(), player, GameData.getUnit(2), game.effectManager));
        assertEquals(1, hits(enemy, 20));
        enemy.stats[5][0] = -100; // never evades
        enemy.setPosition(player.getOriginX() + 20, player.getOriginY());
        int flinch = player.stats[10][0];
        player.stats[10][0] = 0; // the enemy's blows don't cut the swing short
        player.setLayer(1);
        ConfigFlags.onKey('1');
        try {
            assertEquals(1, hits(enemy, 12));
        } finally {
            player.stats[10][0] = flinch;
        }
    }

    @Test
    public void bothKindsOfEnemyHitThePlayerBack() {
        GameStateTest.hold();
        GameActor player = GameStateTest.actor(0);
        for (int side = 2; side <= 3; side++) {
            GameActor enemy = target(side), other = GameStateTest.actor(5 - side);
            other.setPosition(100, 600);
            // the chaser strikes in contact; the other keeps its distance and shoots
            enemy.setPosition(player.getOriginX() + (side == 2 ? 30 : 70), player.getOriginY());
            int hp = player.getStat(0, true);
            for (int i = 0; i < 300 && player.getStat(0, true) == hp; i++) {
                scene.update();
            }
            assertTrue(player.getStat(0, true) < hp);
            enemy.setPosition(600, 100);
        }
    }

    @Test
    public void aDefeatedPlayerGetsANoticeThenTheTitle() {
        TestDevice.waitFor(() -> { // no notices pending
            if (!game.hudOverlay.isFinished()) {
                TestDevice.press(game, -5);
            }
            return game.hudOverlay.isFinished() && game.gameData.isReady();
        });
        GameStateTest.hold();
        GameActor player = GameStateTest.actor(0);
        scene.hurt(player, player.getStat(0, true));
        game.state = 4;
        TestDevice.waitFor(() -> !game.hudOverlay.isFinished() || game.state != 4);
        try {
            assertFalse(game.hudOverlay.isFinished()); // the notice comes before the title
        } finally {
            TestDevice.waitFor(() -> game.state == 4 && game.gameView == game.uiManager.find("UI_0"));
            newGame(); // back in play for the other tests
        }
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
        int money = player.getStat(8, false), kills = GameState.levelCounters[GameState.DEFEAT];
        scene.hurt(enemy, enemy.getStat(0, true));
        assertFalse(enemy.alive || enemy.visible);
        assertEquals(money + enemy.getStat(8, false), player.getStat(8, false));
        assertEquals(kills + 1, GameState.levelCounters[GameState.DEFEAT]);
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
