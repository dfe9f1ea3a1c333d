package unnamed;

/**
 * One level's row from /bin/property.bin, a value of GameData's level-rise table (getLevelRises).
 */
final class IntArrayHolder {
    public int[] values;

    public IntArrayHolder(int[] values) {
        this.values = values;
    }
}
