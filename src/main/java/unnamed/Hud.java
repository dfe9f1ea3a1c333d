/*
 * Implements Scene with every callback empty, so entering, updating, rendering or handling input
 * does nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Hud implements Scene {
  public final void enter() {
  }

  public final void exit() {
  }

  public final void render(Graphics graphics) {
  }

  public final void update() {
  }

  public final void handleInput() {
  }
}
