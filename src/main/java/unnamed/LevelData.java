package unnamed;

/**
 * Plain record of one item from /bin/item.bin: its name, description, id, stats, level bonus and a
 * third table, with count starting at 0.
 */
public final class LevelData {
    public String name;
    public String description;
    public int count;
    public int id;
    public short[] stats;
    public short[] levelBonus;
    public short[] tileSizes;

    public LevelData(String name, String description, int id, short[] stats, short[] levelBonus, short[] tileSizes) {
        this.name = name;
        this.description = description;
        this.count = 0;
        this.id = id;
        this.stats = stats;
        this.levelBonus = levelBonus;
        this.tileSizes = tileSizes;
    }
}
