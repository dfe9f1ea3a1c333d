package Engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Game;

/**
 * The MIDlet: creates the game canvas, shows it and answers the JAD's properties.
 */
public class Midlet extends MIDlet {
    /** Set before the canvas is created, since the game's loaders read it. */
    public static Midlet instance = null;
    /**
     * Null until startApp first runs; pauseApp and destroyApp use it without a check.
     */
    public Game game = null;

    protected void startApp() {
        if (this.game == null) {
            // Must come before new Game(), whose loaders read instance.
            instance = this;
            this.game = new Game();
            Display.getDisplay(this).setCurrent(this.game);
        } else {
            // a restore: setting the shown canvas again would hide it once more
            this.game.showNotify();
        }
    }

    protected void pauseApp() {
        // startApp's restore branch calls showNotify to undo this.
        this.game.hideNotify();
    }

    /** The game's loop ends the MIDlet after its clean-up (state 5). */
    protected void destroyApp(boolean unconditional) {
        this.game.state = 5;
    }

    public static String getProperty(String key) {
        // Throws NullPointerException if called before startApp has set instance.
        return instance.getAppProperty(key);
    }

    public static void quit() {
        instance.destroyApp(true);
    }
}
