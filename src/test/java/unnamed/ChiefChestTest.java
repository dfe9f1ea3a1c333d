package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.TestDevice.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/** The chief's talk and menu (event 1), the chest and its countdown (events 2, 11), and the values they set, in a new game. */
public class ChiefChestTest {
    @ClassRule
    public static final ExternalResource newGame = NEW_GAME;

    @BeforeClass
    public static void nobodyFights() {
        // Actors 2 and 3 are kept out of fights, so no battle breaks into the scripts.
        actor(2).alive = actor(3).alive = false;
    }

    @AfterClass
    public static void noVillageCap() {
        // The chief's script caps the level at 4; the full table length is restored for other test
        // classes.
        GameConstants.maxLevel = GameConstants.levelUpExp.length;
    }

    /** Runs the lines in the game, closing each notice with fire (a menu takes its first entry), until the scripts are done. */
    private static void script(String[]... lines) {
        game.state = 4;
        game.eventBus.execute(lines, false);
        closeNotices(TestDevice::scriptsDone);
    }

    @Test
    public void theChiefTeachesBlessesAndLetsTheNightPassFastAndQuietly() throws Exception {
        GameData.resetState();
        GameActor player = actor(0);
        boolean[] night = {false};
        game.eventBus.runEvent(1); // the first talk, then the menu's first entry: the news and the night
        // The flag stays true once fast mode with music off has been seen, so the wait ends only
        // if the night really passed.
        closeNotices(() -> (night[0] |= GameState.fastMode && game.musicPlayer.stopped) && scriptsDone());
        assertEquals(1, player.getStat(9, false)); // taught to level 2
        assertEquals(4, GameConstants.maxLevel);
        // After the night, fast mode and music are both back.
        assertFalse(GameState.fastMode || game.musicPlayer.stopped);
        assertTrue(player.chatLines.contains("南边的池塘里住着一位隐士。"));
        // told again (event 43's #75), then the help (system command 2) lists it once
        game.eventBus.execute(new String[][] {{"`75", "南边的池塘里住着一位隐士。"}, {"`88", "2"}}, false);
        waitFor(() -> scene.dialog != null);
        // The help text is private, so it is read by reflection from the overlay.
        Field shown = hudOverlay.class.getDeclaredField("wrapSource");
        shown.setAccessible(true);
        String help = (String) shown.get(game.hudOverlay);
        // Line breaks are held as the two characters backslash and n.
        assertTrue(help.contains("\\n南边的池塘里住着一位隐士。"));
        // The line was told twice but is listed once.
        assertEquals(help.indexOf("隐士"), help.lastIndexOf("隐士"));
        press(game, -7);
        assertNull(scene.dialog);
        int points = player.bonusPoints;
        script(new String[] {"`1", "42"}); // the blessing: 5 points for a level
        assertEquals(2, player.getStat(9, false));
        // The blessing costs 5 points, and the new level pays back its level-rise bonus.
        assertEquals(points - 5 + GameData.getLevelRises(1)[8], player.bonusPoints);
        // 4 points are fewer than the 5 a blessing costs, so the level stays 2.
        player.bonusPoints = 4;
        script(new String[] {"`1", "42"});
        assertEquals(2, player.getStat(9, false));
    }

    @Test
    public void theChestStartsARaceThatTheChiefOrTheCountdownEnds() {
        GameActor player = actor(0), slime = actor(2);
        // The chest starts a timer, switches to layer 1, turns triggers off, shows the counter,
        // doubles the move step to 8, clears skill slot 4 and makes the slime fight.
        script(new String[] {"`1", "2"});
        assertTrue(CommandHandler.timerRunning);
        assertEquals(1, game.tileMap.layer);
        assertFalse(CommandHandler.triggersActive);
        assertArrayEquals(new short[] {330, 170}, scene.shortTables[0]);
        assertTrue(scene.hudCounterOn);
        assertEquals(8, player.moveStep);
        assertEquals(-1, player.slotSkillIndex[4]);
        assertTrue(slime.inBattle && slime.mpMax == 1);
        int money = player.getStat(8, false);
        // Reaching the chief in time undoes each of these and pays 50.
        script(new String[] {"`1", "1"}); // back at the chief in time
        assertFalse(CommandHandler.timerRunning);
        assertEquals(money + 50, player.getStat(8, false));
        assertEquals(2, game.tileMap.layer);
        assertTrue(CommandHandler.triggersActive && !scene.hudCounterOn && scene.shortTables[0].length == 0);
        assertEquals(4, player.moveStep);
        assertEquals(4, player.slotSkillIndex[4]);
        assertFalse(slime.inBattle);
        script(new String[] {"`1", "11"}); // the countdown's end
        // The countdown's end leaves the player's current stat 1 at 1.
        assertEquals(1, player.getStat(1, true));
    }

    @Test
    public void theScriptEndsAndTheMapMarksAndMusicFollowTheValues() throws Exception {
        hold();
        // `93 ends the script, so `2 45 1 never runs.
        script(new String[] {"`93"}, new String[] {"`2", "45", "1"});
        assertEquals(0, EventBus.registers[45]);
        hold();
        Image image = Image.createImage(GameConstants.screenWidth, GameConstants.screenHeight);
        TileMap map = game.tileMap;
        // With the view at (0, 0), world and screen coordinates match.
        map.setView(0, 0);
        GameActor slime = actor(2);
        slime.visible = true;
        int x = slime.getOriginX() - map.viewX, y = slime.getBoundY(false) - map.viewY;
        game.eventBus.execute(new String[][] {{"`54", "0"}, {"`72", "-1"}, {"`62", "1", "30", "300"}, {"`103", "1"},
                {"`16", "/music/0.mid", "-1"}}, false);
        // Two steps are needed to run all five lines.
        game.eventBus.processEvents();
        game.eventBus.processEvents();
        scene.render(image.getGraphics());
        assertEquals(0xffff00, pixel(image, x, y - 4)); // the slime is marked
        // The place (30, 300) is marked 4 pixels above, at (30, 296).
        assertEquals(0xffff00, pixel(image, 30, 296)); // and the place
        // Sampled while the top layer is hidden, so it can be compared after `54 2.
        int wall = pixel(image, 0, 200);
        assertTrue(game.musicPlayer.stopped);
        // With music off, `16 only keeps the tune for a later replay.
        assertNull(game.musicPlayer.player); // the tune is kept, not played
        game.eventBus.execute(new String[][] {{"`54", "2"}, {"`72"}, {"`103", "0"}}, false);
        game.eventBus.processEvents();
        scene.render(image.getGraphics());
        assertTrue(wall != pixel(image, 0, 200)); // the top layer (the wall) is drawn again
        assertFalse(GameState.noSound || game.musicPlayer.stopped);
        // The slime is hidden again for the tests that follow.
        slime.visible = false;
    }
}
