/*
 * Holds string-array lines in a Vector used two ways: poll takes lines from the front as a queue,
 * while next reads at a cursor that wraps around both ends.
 */
package unnamed;

import java.util.Vector;

public final class StringListBuffer {
    public Vector items;
    int cursor = 0;

    public StringListBuffer() {
        this.items = new Vector();
    }

    public final void insertAt(String[] line, int index) {
        this.items.insertElementAt(line, index);
    }

    public final void clear() {
        this.items.removeAllElements();
        this.cursor = 0;
    }

    public final String[] poll() {
        if (this.items.size() > 0) {
            final String[] line = (String[]) this.items.elementAt(0);
            this.items.removeElementAt(0);
            return line;
        }
        return null;
    }

    /**
     * With 3 items, going back from 0 wraps to 2 and going forward from 2 wraps to 0; on an empty
     * list going back leaves the cursor at -1.
     */
    public final void moveCursor(final boolean forward) {
        if (!forward) {
            this.cursor--;
            if (this.cursor < 0) {
                this.cursor = this.items.size() - 1;
            }
        } else if (++this.cursor >= this.items.size()) {
            this.cursor = 0;
        }
    }

    public final String[] next(final boolean forward) {
        // Throws when the list is empty, or when the cursor lies past the end after poll shrank
        // the list, since neither insertAt nor poll moves the cursor.
        final String[] line = (String[]) this.items.elementAt(this.cursor);
        this.moveCursor(forward);
        return line;
    }
}
