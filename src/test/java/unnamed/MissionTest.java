/*
 * Checks mission, achievement and event counting in a running new game. postEvent(type, target,
 * amount) feeds the counters. Mission states read as 0 inactive, 1 active, 2 completed and 3
 * claimed. script runs one script line through game.eventBus and waits until it and its notices
 * are done. After each test the bus is closed, GameData is reset and remaining notices are closed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.TestDevice.*;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

public class MissionTest {
    @ClassRule
    public static final ExternalResource newGame = NEW_GAME;

    @After
    public void run() {
        game.eventBus.close();
        GameData.resetState();
        game.state = 4;
        closeNotices(game.hudOverlay::isFinished);
    }

    /** Runs a script line in the running game and waits until it and its notices are done. */
    private static void script(String... line) {
        game.state = 4;
        game.eventBus.execute(new String[][] {line}, false);
        closeNotices(TestDevice::scriptsDone);
    }

    private static int[] requirement() {
        // Row 0 of mission 0's requirements, read by these tests as [type, target, needed,
        // progress]. The array is the live one, so writes to it change the mission until they are
        // restored.
        return ((int[][]) GameData.getMissionField(0, 7))[0];
    }

    @Test
    public void aDefeatCompletesTheAnnouncedMissionAndTheTaskMenuPaysItOnce() {
        GameData.resetState();
        hold();
        game.eventBus.close();
        // `66 0 1 announces mission 0: its state becomes 1 and an activation notice opens.
        game.eventBus.execute(new String[][] {{"`66", "0", "1"}}, false);
        game.eventBus.processEvents();
        assertEquals(1, GameData.getMissionState(0));
        assertFalse(game.hudOverlay.isFinished()); // 任务激活
        GameActor player = actor(0), skeleton = actor(3);
        skeleton.alive = skeleton.visible = true;
        // Damage equal to the skeleton's current HP kills it, which posts the defeat that
        // completes the mission.
        scene.hurt(skeleton, skeleton.getStat(0, true));
        assertEquals(2, GameData.getMissionState(0));
        game.state = 4;
        waitFor(() -> game.eventBus.isReady()); // 任务完成 shown and closed
        hold();
        int money = player.getStat(8, false), potions = GameData.getItemCount(0);
        // Key -6 opens the task menu, whose panel colour shows at (6, 200). Two fire presses claim
        // the reward once: 100 money and 2 potions, state 3. Key -7 closes it.
        key(-6);
        Image image = Image.createImage(GameConstants.screenWidth, GameConstants.screenHeight);
        scene.render(image.getGraphics());
        assertEquals(GameMath.panelBackground, pixel(image, 6, 200));
        key(-5);
        key(-5);
        assertEquals(3, GameData.getMissionState(0));
        assertEquals(money + 100, player.getStat(8, false));
        assertEquals(potions + 2, GameData.getItemCount(0));
        key(-7);
        scene.render(image.getGraphics());
        assertTrue(pixel(image, 6, 200) != GameMath.panelBackground);
    }

    @Test
    public void onlyAnActiveMissionAdvancesAndOnlyACompletedOneIsClaimed() {
        hold();
        // With mission 0 inactive, a defeat leaves its progress slot at 0.
        GameState.postEvent(GameState.DEFEAT, 3, 1);
        assertEquals(0, GameData.getMissionState(0));
        assertEquals(0, requirement()[3]);
        // Active but not complete, so the claim keys pay nothing and the state stays 1.
        game.gameData.setMissionState(0, 1);
        int money = actor(0).getStat(8, false);
        key(-6);
        key(-5);
        key(-7);
        assertEquals(1, GameData.getMissionState(0));
        assertEquals(money, actor(0).getStat(8, false));
        GameState.postEvent(GameState.DEFEAT, 3, 1);
        assertEquals(2, GameData.getMissionState(0));
    }

    @Test
    public void countsAddUpButLevelsAreTakenAsTheyAre() {
        hold();
        int[] req = requirement(), saved = req.clone();
        try {
            req[2] = 3;
            game.gameData.setMissionState(0, 1);
            // Target 2 does not match the requirement's target 3, so only the next two defeats
            // count, giving 2.
            GameState.postEvent(GameState.DEFEAT, 2, 1); // a slime is not a skeleton
            GameState.postEvent(GameState.DEFEAT, 3, 1);
            GameState.postEvent(GameState.DEFEAT, 3, 1);
            assertEquals(2, req[3]);
            req[0] = 6;
            req[1] = -1;
            // With type 6 each amount replaces progress instead of adding to it: two posts of 2
            // leave it at 2, below the needed 3, and a post of 3 completes the mission.
            GameState.postEvent(6, -1, 2);
            GameState.postEvent(6, -1, 2);
            assertEquals(2, req[3]);
            assertEquals(1, GameData.getMissionState(0));
            GameState.postEvent(6, -1, 3);
            assertEquals(2, GameData.getMissionState(0));
        } finally {
            // Puts the live requirement back for the tests that follow.
            System.arraycopy(saved, 0, req, 0, saved.length);
        }
    }

    @Test
    public void anAchievementIsGainedWhenItsCounterReachesItsValue() {
        hold();
        for (int i = 0; i < 2; i++) {
            // Flags 1 and 2 of achievements 0 and 1 are cleared, so each one starts not gained.
            GameData.setAchievementFlag(i, 1, false);
            GameData.setAchievementFlag(i, 2, false);
        }
        GameState.postEvent(GameState.DEFEAT, 2, 1); // not enabled (#65) yet
        script("`65", "0", "1");
        hold();
        assertFalse(GameData.getAchievementFlag(0, 1));
        GameState.postEvent(GameState.DEFEAT, 2, 1);
        // Per the asserts, achievement 0 counts defeats of target 2 and achievement 1 those of
        // target 3.
        assertTrue(GameData.getAchievementFlag(0, 1));
        assertFalse(GameData.getAchievementFlag(1, 1));
        GameState.postEvent(GameState.DEFEAT, 3, 1);
        assertTrue(GameData.getAchievementFlag(1, 1));
    }

    /** #109 counts toward the mission's requirements of the type it names; a type the mission lacks completes nothing. */
    @Test
    public void scriptProgressCompletesAMissionOnlyThroughARequirementItHas() {
        hold();
        game.gameData.setMissionState(0, 1);
        // Type 9 is not among mission 0's requirement types, so the mission stays active; a
        // DEFEAT-type progress completes it.
        script("`109", "0", "9", "1");
        assertEquals(1, GameData.getMissionState(0));
        script("`109", "0", "" + GameState.DEFEAT, "1");
        assertEquals(2, GameData.getMissionState(0));
    }
}
