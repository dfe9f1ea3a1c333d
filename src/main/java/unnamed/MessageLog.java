package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MessageLog {
  private Vector messages = new Vector();
  
  public final void show(String message)
  {
    if (this.messages.size() == 0) {
      this.messages.addElement(new MessageLine(message, GameConstants.screenWidth - 10, GameConstants.screenHeight >> 2));
      return;
    }
    int lastY;
    // New lines start at the quarter line, the clip's bottom edge, and scroll up into view; a line
    // is stacked one lineHeight under the last only while the last is within a lineHeight of that
    // edge. With a height of 320 and lineHeight 16, a last y of 60 restarts at 80, while 70 gives
    // 86.
    if ((lastY = ((MessageLine)this.messages.lastElement()).y) < (GameConstants.screenHeight >> 2) - GameConstants.lineHeight) {
      this.messages.addElement(new MessageLine(message, GameConstants.screenWidth - 10, GameConstants.screenHeight >> 2));
    }
    else {
      this.messages.addElement(new MessageLine(message, GameConstants.screenWidth - 10, lastY + GameConstants.lineHeight));
    }
  }
  
  public final void draw(Graphics graphics) {
    if (this.messages.size() == 0) {
      return;
    }
    graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight >> 2);
    String text = null;
    int x = 0;
    int y = 0;
    for (int i = 0; i < this.messages.size(); i++) {
      text = ((MessageLine)this.messages.elementAt(i)).text;
      x = ((MessageLine)this.messages.elementAt(i)).x;
      y = ((MessageLine)this.messages.elementAt(i)).y;
      graphics.setColor(0);
      graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.RIGHT);
      graphics.setColor(16777215);
      graphics.drawString(text, x, y, Graphics.TOP | Graphics.RIGHT);
    }
  }
  
  public final void update() {
    if (this.messages.size() == 0) {
      return;
    }
    for (int i = 0; i < this.messages.size(); i++)
    {
      ((MessageLine)this.messages.elementAt(i)).y -= 2;
      if (((MessageLine)this.messages.elementAt(i)).y < (GameConstants.screenHeight >> 2) - 60)
      {
        this.messages.removeElementAt(i);
        // Removal shifts the next line into slot i, so i is stepped back to check it.
        i--;
      }
    }
  }
}
