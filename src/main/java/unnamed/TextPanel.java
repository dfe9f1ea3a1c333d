package unnamed;

/**
 * Text box rectangle given by its edges. Width and height are truncated to short.
 */
public final class TextPanel
{
  public byte align;
  public byte style;
  public short left;
  public short top;
  public short right;
  public short bottom;
  public String[][] lines;
  
  public final short width()
  {
    return (short)(this.right - this.left);
  }
  
  public final short height() {
    return (short)(this.bottom - this.top);
  }
}
