package unnamed;

/**
 * A named counter; same shape as FlagEntry.
 */
final class CountEntry extends FlagEntry {
    /**
     * Only passes the name on; it adds no state of its own.
     */
    public CountEntry(String name) {
        super(name);
    }
}
