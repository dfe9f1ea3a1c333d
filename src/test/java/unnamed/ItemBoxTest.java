package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.TestDevice.*;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

public class ItemBoxTest {
    @ClassRule
    public static final ExternalResource newGame = NEW_GAME;

    /** Waits for the next menu and picks its line n. */
    private static void pick(int n) {
        waitFor(() -> !game.hudOverlay.isFinished());
        choose(n);
    }

    /** What one skill hit of the player costs the enemy. */
    private static int hit(GameActor player, GameActor enemy) {
        // Places the skill 30 left of the enemy and gives it 20 updates to land. The result is the
        // HP lost.
        int hp = enemy.getStat(0, true);
        GameState.attacks.addElement(new Attack(1, 1, enemy.getOriginX() - 30, enemy.getOriginY(), player, GameData.getSkill(2), game.tileMap));
        for (int i = 0; i < 20; i++) {
            scene.update();
        }
        return hp - enemy.getStat(0, true);
    }

    /** 菜单 → 物品 (events 99 and 60): the box drinks a chosen potion, then wears a chosen badge. */
    @Test
    public void theItemBoxUsesAPotionAndWearsTheBadge() {
        hold();
        GameActor player = actor(0), slime = actor(2);
        // Moves the other actor out of the way, stops the slime moving, and gives it 10000 HP so a
        // hit cannot kill it.
        actor(3).setPosition(600, 100);
        slime.moveStep = 0;
        slime.stats[0][0] = slime.stats[0][2] = 10000;
        player.stats[6][0] = -100; // no critical hits
        // The slime's place is kept so the second hit is measured from the same spot.
        int x = slime.getOriginX(), y = slime.getOriginY(), plain = hit(player, slime);
        slime.setPosition(600, 600);
        player.addItem(0, 2, true); // the chest's two potions
        player.addItem(1, 1, true); // the chief's badge
        // HP 10 leaves room for the potion's gain to show in full.
        player.stats[0][2] = 10;
        game.state = 4;
        press(game, -7);
        pick(1); // 物品
        pick(0); // 红药水 x2
        pick(1); // 勇者徽章 x1
        pick(2); // 返回, after 红药水 x1 and 勇者徽章 已装备
        waitFor(() -> scriptsDone() && game.hudOverlay.isFinished());
        hold();
        assertEquals(10 + GameData.getItemField(0, 1)[2], player.getStat(0, true));
        assertEquals(1, GameData.getItemCount(0));
        assertEquals(1, player.equipIds[6]);
        assertEquals(0, GameData.getItemCount(1));
        slime.setPosition(x, y);
        // The worn badge makes the same hit cost more.
        assertTrue(hit(player, slime) > plain);
    }
}
