/*
 * A data holder only; the constructor stores the nine arguments without checks and sets progress.
 */
package unnamed;

/**
 * Plain record of one mission or sub-mission from /bin/quest.bin; state starts at 0, linkId at -1
 * and progress at 1.
 */
final class AnimationData {
    public byte state = 0;
    public short linkId = -1;
    public int id;
    public String name;
    public String description;
    public short kind;
    public short originY;
    public short nextId;
    /**
     * The array references are kept as given, so the caller's arrays and this record share
     * contents.
     */
    public short[] unlockIds;
    public int[][] requirements;
    public int[][] rewards;
    public int progress;

    public AnimationData(int id, String name, String description, short kind, short originY, short nextId, short[] unlockIds, int[][] requirements, int[][] rewards) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.kind = kind;
        this.originY = originY;
        this.nextId = nextId;
        this.unlockIds = unlockIds;
        this.requirements = requirements;
        this.rewards = rewards;
        this.progress = 1;
    }
}
