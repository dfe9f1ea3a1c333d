/*
 * Drives the box game by key presses on one shared running game: opening it by script command
 * #112, opening cells across the grid, paying owed reward kinds, stepping back past the last
 * stage, and charging by opened count. The class rule starts a single new game for all tests.
 * Before each test the player gets 100 bonus points, the currency each open spends. After each
 * test the box statics, the sub-state, the event bus and the game state are put back, so the next
 * test starts at stage 0 of 2. Private BoxGame fields are read and set through reflection to build
 * cases such as nearly full grids.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.TestDevice.*;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/** The box game (#112 opens it, #115 set 2 stages in the start script), driven through the scene's frame steps. */
public class BoxGameTest {
    @ClassRule
    public static final ExternalResource newGame = NEW_GAME; // its new game resets the box as the title's does
    GameActor player;

    @Before
    public void hold() {
        TestDevice.hold();
        // Actor 0 in GameState.actors is the player.
        player = (GameActor) GameState.actors.elementAt(0);
        player.bonusPoints = 100;
    }

    @After
    public void restore() {
        GameState.subState = 0;
        // These are statics on the shared game, so without this reset the next test would start at
        // another stage or tier.
        BoxGame.stage = BoxGame.tier = 0;
        BoxGame.stageCount = 2;
        game.eventBus.close();
        game.state = 4;
    }

    /**
     * Makes a declared BoxGame field accessible. Instance fields are then read on GameState.box,
     * and the static rareFound on null.
     */
    static Field field(String name) throws Exception {
        Field f = BoxGame.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int count(String name) throws Exception {
        return field(name).getInt(GameState.box);
    }

    @Test
    public void theNpcScriptOpensTheBoxAndAFullStagePaysEveryOwedKind() {
        // Baselines: money is stat 8, item 3's count, and eventCounters[8], which goes up by one
        // for each emptied box.
        int money = player.getStat(8, false), armour = GameData.getItemCount(3), emptied = GameState.eventCounters[8];
        // One processEvents call runs the command, which puts the scene in sub-state 1, the box.
        game.eventBus.execute(new String[][] {{"`112", "1"}}, true);
        game.eventBus.processEvents();
        assertEquals(1, GameState.subState);
        int x = player.getOriginX();
        // 3x3, walked as a snake: open, step, open ...
        int[] steps = {-4, -4, -2, -3, -3, -2, -4, -4, 0};
        // Each entry presses -5 to open the cell under the cursor, then moves by its key if it is
        // non-zero. Nine opens cover the 3x3 grid.
        for (int i = 0; i < steps.length; i++) {
            key(-5);
            if (steps[i] != 0) {
                key(steps[i]);
            }
        }
        assertEquals(x, player.getOriginX()); // the world took no input
        key(-5); // every cell open: confirm leaves
        assertEquals(0, GameState.subState);
        assertEquals(emptied + 1, GameState.eventCounters[8]);
        assertEquals(1, BoxGame.stage);
        assertEquals(armour + 1, GameData.getItemCount(3));
        // The check is a lower bound of 200 more money, not an exact sum.
        assertTrue(player.getStat(8, false) >= money + 200);
    }

    @Test
    public void whenCellsRunShortEachOpenPaysAnOwedKind() throws Exception {
        // setPhase(1) opens the box without going through the script.
        GameState.setPhase(1);
        int[] cells = (int[]) field("slotState").get(GameState.box);
        // Cells 0 to 6 are marked -2, as already opened, and openedCount is set to 7 to match, so
        // only cells 7 and 8 are left.
        for (int i = 0; i < 7; i++) {
            cells[i] = -2;
        }
        field("openedCount").setInt(GameState.box, 7);
        key(-2);
        key(-2);
        key(-4);
        key(-5); // cell 7: 2 cells left for 3 kinds
        key(-4);
        key(-5); // cell 8
        // Both remaining opens paid an owed kind, so two of the three kinds are now counted.
        assertEquals(2, count("usedKinds"));
    }

    @Test
    public void aStagePastTheLastStepsBackAndASingleStageIsSpent() throws Exception {
        BoxGame.stage = 1;
        GameState.setPhase(1);
        field("rareFound").setBoolean(null, true);
        key(-7); // back leaves, without the system menu
        assertEquals(0, GameState.subState);
        // A ready bus after leaving means no prompt is left open.
        assertTrue(game.eventBus.isReady());
        assertEquals(1, BoxGame.stage); // 2 - stepBacks[tier 0]
        GameState.setPhase(1);
        assertEquals(1, GameState.subState);

        // With one stage, leaving moves stage to 1, which equals stageCount, and setPhase(1) then
        // no longer opens the box.
        BoxGame.stageCount = 1;
        BoxGame.stage = 0;
        GameState.setPhase(1);
        field("rareFound").setBoolean(null, true);
        key(-7);
        assertEquals(1, BoxGame.stage);
        GameState.setPhase(1);
        assertEquals(0, GameState.subState);
    }

    @Test
    public void theCostGoesByTheOpenedCountNotTheCell() throws Exception {
        GameState.setPhase(1);
        key(-5); // cell 0: costs[0]
        key(-2);
        key(-2);
        key(-4);
        key(-4); // cursor on cell 8
        player.bonusPoints = 1;
        key(-5); // second open costs costs[1] = 1, not costs[8]
        assertEquals(2, count("openedCount"));
        player.bonusPoints = 1;
        // Closing the bus first clears anything earlier opens left, so a bus that is not ready
        // afterwards comes only from the refusal.
        game.eventBus.close();
        key(-3);
        key(-5); // third open costs 2: refused with the prompt
        assertEquals(2, count("openedCount"));
        // The refused open takes no points and does not raise the count.
        assertEquals(1, player.bonusPoints);
        assertFalse(game.eventBus.isReady());
    }
}
