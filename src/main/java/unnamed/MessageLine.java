/*
 * Holds one message's text and the position MessageLog draws and moves it at.
 */
package unnamed;

final class MessageLine {
  int x;
  int y;
  String text;
  
  public MessageLine(String text, int x, int y)
  {
    this.x = x;
    this.y = y;
    this.text = text;
  }
}
