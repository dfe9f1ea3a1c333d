package unnamed;

/**
 * Plain record of one animation entry; kind starts at 0, linkId at -1 and loaded at 1.
 */
final class AnimationData {
    public byte kind = 0;
    public short linkId = -1;
    public int index;
    public String clipName;
    public String label;
    public short originX;
    public short originY;
    public short hitFlags;
    public short[] sequence;
    public int[][] transitions;
    public int[][] branches;
    public int loaded;

    public AnimationData(int index, String clipName, String label, short originX, short originY, short hitFlags, short[] sequence, int[][] transitions, int[][] branches) {
        this.index = index;
        this.clipName = clipName;
        this.label = label;
        this.originX = originX;
        this.originY = originY;
        this.hitFlags = hitFlags;
        this.sequence = sequence;
        this.transitions = transitions;
        this.branches = branches;
        this.loaded = 1;
    }
}
