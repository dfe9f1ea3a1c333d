package unnamed;

/**
 * Plain record of one achievement from /bin/achievement.bin; progress holds its id, which the save
 * writes as its key.
 */
public final class LevelInfo {
    public int progress;
    public String label;
    public String description;
    public short category;
    public short group;
    public int value;
    public String[][] names;
    public short level;
    public boolean visible;
    public boolean enabled;

    public LevelInfo(short id, String label, String description, short category, short group, int value, String[][] names, short level) {
        this.progress = id;
        this.label = label;
        this.description = description;
        this.category = category;
        this.group = group;
        this.value = value;
        this.names = names;
        this.level = level;
    }
}
