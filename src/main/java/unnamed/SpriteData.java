package unnamed;

/**
 * Plain record of one actor type from /bin/property.bin: its name, base stats, level bonus and
 * three further tables.
 */
public final class SpriteData {
    public String name;
    public short[] baseStats;
    public short[] levelBonus;
    public short[] frameY;
    public short[] frameW;
    public short[] frameH;

    public SpriteData(String name, short[] baseStats, short[] levelBonus, short[] frameY, short[] frameW, short[] frameH) {
        this.name = name;
        this.baseStats = baseStats;
        this.levelBonus = levelBonus;
        this.frameY = frameY;
        this.frameW = frameW;
        this.frameH = frameH;
    }
}
