package unnamed;

/**
 * One tip's text from /bin/tips.bin, a value of GameData's tip table.
 */
final class NameHolder {
    public String text;

    public NameHolder(String text) {
        this.text = text;
    }
}
