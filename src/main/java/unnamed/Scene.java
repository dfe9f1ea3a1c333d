/*
 * Callbacks the game makes on its current view; game is an implicit static final field read from
 * Midlet.instance.
 */
package unnamed;

import Engine.Midlet;

import javax.microedition.lcdui.Graphics;

public interface Scene {
    Game game = Midlet.instance.game;

    void enter();

    void exit();

    void render(Graphics graphics);

    void update();

    void handleInput();
}
