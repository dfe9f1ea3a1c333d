/*
 * Plays the shared GameState effect animation at a fixed position, showing one frame for every
 * four advance calls.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EffectView
{
  private int x;
  private int y;
  private int frame;
  
  public EffectView(int x, int y)
  {
    this.x = x;
    this.y = y;
    this.frame = 0;
  }
  
  public final void draw(Graphics graphics, int offsetX, int offsetY) {
    GameState.effectAnimation.setFrame(this.frame >> 2);
    GameState.effectAnimation.setPosition(this.x, this.y);
    GameState.effectAnimation.draw(graphics, offsetX, offsetY);
  }
  
  public final void advance() {
    this.frame += 1;
  }
  
  public final boolean isFinished()
  {
    // With effectFrameCount 5 it reports finished after 20 advances.
    if (this.frame >> 2 >= GameState.effectFrameCount) {
      return true;
    }
    return false;
  }
}
