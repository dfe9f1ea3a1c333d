package unnamed;

/**
 * Plain record of a named sprite's frame list and per-frame x, y, width and height tables.
 */
public final class SpriteData {
    public String name;
    public short[] frames;
    public short[] frameX;
    public short[] frameY;
    public short[] frameW;
    public short[] frameH;

    public SpriteData(String name, short[] frames, short[] frameX, short[] frameY, short[] frameW, short[] frameH) {
        this.name = name;
        this.frames = frames;
        this.frameX = frameX;
        this.frameY = frameY;
        this.frameW = frameW;
        this.frameH = frameH;
    }
}
