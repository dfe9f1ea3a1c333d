package unnamed;

/**
 * Mutable wrapper so an int array can be passed and replaced by reference.
 */
final class IntArrayHolder {
    public int[] values;

    public IntArrayHolder(int[] values) {
        this.values = values;
    }
}
