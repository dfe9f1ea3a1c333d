package unnamed;

/**
 * Trigger area given by its edges, with the script it runs. Width and height are truncated to short.
 */
public final class TargetInfo
{
  public byte kind;
  public byte id;
  public short x;
  public short y;
  public short right;
  public short bottom;
  public String[][] script;
  
  public final short width()
  {
    // The cast wraps, so a span over 32767 comes out negative.
    return (short)(this.right - this.x);
  }
  
  public final short height() {
    return (short)(this.bottom - this.y);
  }
}
