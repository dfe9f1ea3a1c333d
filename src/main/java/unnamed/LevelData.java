package unnamed;

/**
 * Plain record of one level's name, file path, id and tile tables, with loadState starting at 0.
 */
public final class LevelData {
    public String name;
    public String filePath;
    public int loadState;
    public int id;
    public short[] tileIndexes;
    public short[] tileFlags;
    public short[] tileSizes;

    public LevelData(String name, String filePath, int id, short[] tileIndexes, short[] tileFlags, short[] tileSizes) {
        this.name = name;
        this.filePath = filePath;
        this.loadState = 0;
        this.id = id;
        this.tileIndexes = tileIndexes;
        this.tileFlags = tileFlags;
        this.tileSizes = tileSizes;
    }
}
