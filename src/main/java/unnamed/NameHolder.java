package unnamed;

/**
 * Mutable wrapper so a string can be passed and replaced by reference.
 */
final class NameHolder {
    public String name;

    public NameHolder(String name) {
        this.name = name;
    }
}
