package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Reads a resource in the big-endian DataInputStream layout of GameData's tables. A failed read
 * gives 0 or null instead of an exception.
 * <p>
 * String table (/bin/event&lt;N&gt;.bin): short rows, then per row byte cols and cols UTF strings.
 * </p>
 */
public final class DataReader {
    private InputStream stream;
    private DataInputStream input;

    public DataReader() {
    }

    /** False when the resource is missing. */
    public final boolean open(String path) {
        // Closing first means reopening drops the previous stream.
        this.close();
        this.stream = this.getClass().getResourceAsStream(path);
        if (this.stream == null) {
            return false;
        }
        this.input = new DataInputStream(this.stream);
        return true;
    }

    public final byte readByte() {
        try {
            // Before open, or after close, input is null; the NullPointerException is caught and 0
            // is returned.
            return this.input.readByte();
        } catch (Exception e) {
            return 0;
        }
    }

    public final String readString() {
        try {
            return this.input.readUTF();
        } catch (Exception e) {
            return null;
        }
    }

    public final String[][] readStringTable() {
        try {
            // Row count is a short and the column count a byte. A negative count throws, so the
            // whole table reads as null.
            String[][] table = new String[this.input.readShort()][];
            for (int i = 0; i < table.length; ++i) {
                table[i] = new String[this.input.readByte()];
                for (int j = 0; j < table[i].length; ++j) {
                    table[i][j] = this.input.readUTF();
                }
            }
            return table;
        } catch (Exception e) {
            // A truncated table is lost entirely rather than returned partly filled.
            return null;
        }
    }

    public final void close() {
        try {
            if (this.input != null) {
                this.input.close();
            }
        } catch (Exception e) {
        }
        // Nulled even when close failed, so later reads return 0 or null.
        this.input = null;
        this.stream = null;
    }
}
