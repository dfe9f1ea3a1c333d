/*
 * Keeps scenes by name in a Hashtable and changes the game's active view. register replaces any
 * scene under the same key; select swaps gameView without calling exit or enter, while switchTo
 * calls exit on the old view and enter on the new one. enter only records the name and puts the
 * game into state 3 with its loading flags and progress reset; it leaves gameView as it is.
 */
package unnamed;

import java.util.Hashtable;

public final class SceneManager {
    Hashtable scenes;
    private Game game;
    protected String currentName;

    public SceneManager(Game game) {
        this.scenes = new Hashtable();
        this.game = null;
        this.currentName = null;
        this.game = game;
    }

    public final void register(final String key, final Scene scene) {
        this.scenes.put(key, scene);
    }

    public final Object find(final String key) {
        return this.scenes.get(key);
    }

    public final void enter(final String key) {
        this.currentName = key;
        this.game.state = 3;
        this.game.loadFinished = false;
        this.game.progressDone = false;
        this.game.progress = 0;
    }

    public final void select(final String key) {
        this.game.gameView = (Scene) this.scenes.get(key);
    }

    public final boolean switchTo(final String key) {
        try {
            if (this.game.gameView != null) {
                this.game.gameView.exit();
            }
            this.game.gameView = (Scene) this.scenes.get(key);
            if (this.game.gameView != null) {
                this.game.gameView.enter();
            }
            return true;
        } catch (final Exception ex) {
            // True is returned even when exit or enter throws, so a caller can't tell a failed
            // switch.
            return true;
        }
    }
}
