/*
 * Runs event 50 through script command `1 in the shared game and checks what follows a box round:
 * the mission chain, the one-time next-tier offer, a packed image set loaded and drawn by script,
 * and an inline check on an event flag. chiefsBox drives the script with fire until the box is
 * open. The tests then set private BoxGame fields through BoxGameTest.field to reach the end of a
 * round in one key press. After each test the event bus, sub-state, game data and box statics are
 * reset and any leftover notices are closed, so each test starts from the first round.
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

/** Event 50 (the chief's 魔盒): the box's rounds, the missions that follow on, the packed glow, inline event flags. */
public class BoxRoundTest {
    @ClassRule
    public static final ExternalResource newGame = NEW_GAME;

    @After
    public void restore() {
        game.eventBus.close();
        GameState.subState = 0;
        GameData.resetState();
        BoxGame.reset();
        BoxGame.stageCount = 2;
        game.state = 4;
        // Keeps closing notices until the HUD overlay reports it is finished.
        closeNotices(game.hudOverlay::isFinished);
    }

    /** The chief's 魔盒 as event 1 runs it, in the running game, until the box is open (fire on each notice and menu). */
    private static void chiefsBox() {
        game.state = 4;
        // Command `1 with 50 runs event 50. The wait ends when the sub-state reaches 1, the open
        // box.
        game.eventBus.execute(new String[][] {{"`1", "50"}}, false);
        closeNotices(() -> GameState.subState == 1);
        hold();
    }

    @Test
    public void anEmptiedBoxEndsTheRoundAndTheChiefOffersTheNextOnce() throws Exception {
        chiefsBox();
        // Opening the first box sets mission 2 to state 1.
        assertEquals(1, GameData.getMissionState(2));
        // Clearing waiting and setting 9 opened cells and 3 used kinds gives the state of an
        // emptied 3x3 box, so one confirm ends the round.
        BoxGameTest.field("waiting").setBoolean(GameState.box, false);
        BoxGameTest.field("openedCount").setInt(GameState.box, 9);
        BoxGameTest.field("usedKinds").setInt(GameState.box, 3);
        key(-5); // every cell open: confirm leaves the box emptied
        assertEquals(0, GameState.subState);
        // Ending the round moves mission 2 from state 1 to state 2.
        assertEquals(2, GameData.getMissionState(2));
        chiefsBox(); // fire takes the first choice, 开启
        // Taking the offer moves the box to tier 1, stage 2 of 5, and starts mission 3.
        assertEquals(1, BoxGame.tier);
        assertEquals(2, BoxGame.stage);
        assertEquals(5, BoxGame.stageCount);
        assertEquals(1, GameData.getMissionState(3));
        // Running the event again after setPhase(0) leaves tier and stage as they were, so the
        // offer is taken only once.
        GameState.setPhase(0);
        chiefsBox();
        assertEquals(1, BoxGame.tier);
        assertEquals(2, BoxGame.stage);
    }

    @Test
    public void aClaimedMissionLeadsOnToItsNextAndPaysThatOnesReward() {
        hold();
        game.gameData.setMissionState(3, 1);
        // One posted event 8 moves mission 3 from state 1 to state 2.
        GameState.postEvent(8, -1, 1); // a box emptied, as BoxGame posts it
        assertEquals(2, GameData.getMissionState(3));
        int potions = GameData.getItemCount(2);
        // -6 opens the task menu and -5 claims. The claim leads on to the next mission in index 3,
        // back at state 1, with its own name and progress value 102.
        key(-6);
        key(-5); // the task menu claims it
        assertEquals(1, GameData.getMissionState(3));
        assertEquals("魔盒大奖", GameData.getMissionField(3, 1));
        assertEquals(102, GameData.getMissionProgress(3));
        // Two more emptied boxes complete it. The claim then sets state 3 and pays three of item
        // 2, and -7 leaves the menu.
        GameState.postEvent(8, -1, 1);
        GameState.postEvent(8, -1, 1);
        key(-5);
        key(-7);
        assertEquals(3, GameData.getMissionState(3));
        assertEquals(potions + 3, GameData.getItemCount(2));
    }

    @Test
    public void thePackedSetLoadsIntoTheCacheIsDrawnAndIsReleased() {
        hold();
        TileMap map = game.tileMap;
        // Both coordinates are offsets from the view origin, so the glow lands at the same screen
        // place whatever the map's scroll.
        String x = String.valueOf(map.viewX + 100 + 12), y = String.valueOf(map.viewY + 150 + 72);
        // Four lines: load the packed set into the cache, set it up, place it, and release it with
        // -1. Each processEvents call runs one line, so three calls load and place the set and the
        // fourth frees it.
        game.eventBus.execute(new String[][] {{"`101", "0", "/system/50/50"}, {"`105", "2", "50", "/system/50/"},
                {"`106", "2", x, y, "4"}, {"`101", "-1", "/system/50/50"}}, false);
        for (int i = 0; i < 3; i++) {
            game.eventBus.processEvents();
        }
        // The packed file holds two images, cached as one Image array under its path.
        assertEquals(2, ((Image[]) GameData.imageCache.get("/system/50/50")).length);
        Image image = Image.createImage(GameConstants.screenWidth, GameConstants.screenHeight);
        scene.render(image.getGraphics());
        assertEquals(0xffd040, pixel(image, 110, 160));
        game.eventBus.processEvents();
        assertFalse(GameData.imageCache.containsKey("/system/50/50"));
        game.eventBus.execute(new String[][] {{"`105", "-2"}}, false);
        game.eventBus.processEvents();
    }

    @Test
    public void anInlineEventAnswersWhetherItIsOn() {
        // A separate bus on the same game. EventBus.registers is static, so register 1 is the same
        // one every bus writes.
        EventBus bus = new EventBus(game);
        // The `on script is an inline `9 check on event 9, then `2 writing 1 into register 1.
        String[][] on = {{"`9", "4", "9", "=", "1", "1"}, {"`2", "1", "1"}};
        // Sets register 1 to 0 and runs `1 with 9, which leaves event 9 on.
        bus.execute(new String[][] {{"`3", "9", "0", "1", "1"}, {"`2", "1", "0"}, {"`1", "9"}}, false);
        bus.execute(on, false);
        bus.processEvents();
        assertEquals(0, EventBus.registers[1]); // on: skipped
        // After `1 with 9 runs again, the same check lets the write through.
        bus.execute(new String[][] {{"`1", "9"}}, false);
        bus.execute(on, false);
        bus.processEvents();
        assertEquals(1, EventBus.registers[1]);
    }
}
