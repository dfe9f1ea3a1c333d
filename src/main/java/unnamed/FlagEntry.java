package unnamed;

/**
 * A named count that starts at 1 when the name is first added.
 */
class FlagEntry {
    public String name;
    /**
     * The adding call stores this 1 itself, so the first later increment makes it 2.
     */
    public int count = 1;

    public FlagEntry(String name) {
        this.name = name;
    }
}
