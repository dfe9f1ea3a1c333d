package unnamed;

/**
 * Plain record of one achievement from /bin/achievement.bin; the save writes its id as the key.
 * gained is set when the achievement is earned.
 */
public final class LevelInfo {
    public int id;
    public String label;
    public String description;
    public short category;
    public short group;
    public int value;
    public String[][] effects;
    public short level;
    public boolean gained;
    public boolean enabled;

    /**
     * id comes in as a short and is widened to int. The constructor leaves gained and enabled
     * false.
     */
    public LevelInfo(short id, String label, String description, short category, short group, int value, String[][] effects, short level) {
        this.id = id;
        this.label = label;
        this.description = description;
        this.category = category;
        this.group = group;
        this.value = value;
        this.effects = effects;
        this.level = level;
    }
}
