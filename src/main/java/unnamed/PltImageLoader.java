/*
 * Rebuilds a set of PNG images from two resources: <path>.plt, one palette block shared by every
 * image, and <path>_data, holding an int count, count int offsets and each image's stored bytes
 * without signature, palette or end chunk. load copies every image into one buffer, putting back
 * the signature, the first chunk, the shared palette, the rest of the stored bytes and a fixed
 * IEND chunk. getImage then decodes image n from its slice of that buffer, so load must run first.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class PltImageLoader {
    private DataInputStream stream = null;
    private byte[] palette = null;
    private byte[] pngData = null;
    private int[] offsets = null;
    private int paletteLength = 0;
    private int dataLength = 0;
    public int count = 0;
    /**
     * Bytes added per image beyond the palette: 8 of signature plus 12 of IEND.
     */
    private byte addedLength = 20;
    // PNG file signature
    private byte[] pngSignature = new byte[] {
            (byte) 137, (byte) 80, (byte) 78, (byte) 71, (byte) 13, (byte) 10, (byte) 26, (byte) 10
    };
    // PNG IEND chunk
    private byte[] pngEnd = new byte[] {
            (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 73, (byte) 69, (byte) 78, (byte) 68, (byte) 174,
            (byte) 66, (byte) 96, (byte) 130
    };

    public final void load(String path) {
        try {
            this.stream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append(path)
                    .append(".plt").toString()));
            // The whole palette resource is read in one go, sized by available().
            this.paletteLength = this.stream.available();
            this.palette = new byte[this.paletteLength];
            this.stream.readFully(this.palette, 0, this.paletteLength);
            this.stream.close();
            this.stream = null;
        } catch (final Exception ex) {
            try {
                this.stream.close();
            } catch (final Exception e) {
            }
        }
        try {
            this.stream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append(path)
                    .append("_data").toString()));
            // Bytes after the count int; removing the count offsets leaves dataLength, the stored
            // image bytes.
            int available = this.stream.available() - 4;
            this.count = this.stream.readInt();
            this.offsets = new int[this.count];
            this.dataLength = available - (this.count << 2);
            for (int i = 0; i < this.count; ++i) {
                this.offsets[i] = this.stream.readInt();
            }
            // Stored bytes plus, for each image, the 20 added bytes and one palette copy.
            this.pngData = new byte[this.dataLength + (this.addedLength + this.paletteLength) * this.count];
            for (int i = 0; i < this.count; ++i) {
                // Offsets count from the resource start, so the (count+1)*4 header bytes are
                // subtracted, and each earlier image shifts the start by 20+paletteLength. With
                // count 2 and a 40-byte palette, offsets 12 and 112 give starts 0 and 100+60 =
                // 160.
                int n = this.offsets[i] - (this.count + 1 << 2) + (this.addedLength + this.paletteLength) * i;
                for (int j = 0; j < this.pngSignature.length; ++j) {
                    this.pngData[n++] = this.pngSignature[j];
                }
                // length of the first chunk, written back big-endian
                final int chunkLength = this.stream.readInt();
                this.pngData[n] = (byte) (chunkLength >> 24);
                this.pngData[n + 1] = (byte) (chunkLength >> 16);
                this.pngData[n + 2] = (byte) (chunkLength >> 8);
                this.pngData[n + 3] = (byte) chunkLength;
                // Copies the chunk type, its data and its CRC, which is chunkLength + 8 bytes
                // after the 4 length bytes.
                this.stream.readFully(this.pngData, n + 4, chunkLength + 8);
                int pos = n + (chunkLength + 12);
                // shared palette data
                System.arraycopy(this.palette, 0, this.pngData, pos, this.palette.length);
                pos += this.palette.length;
                int remaining;
                if (i == this.count - 1) {
                    // 25 is the stored bytes already taken: 4 length, 8 of type and CRC, and 13 of
                    // chunk data, the fixed size of a PNG IHDR. The last image runs to dataLength.
                    remaining = this.dataLength - (this.offsets[i] - (this.count + 1 << 2)) - 25;
                    this.stream.readFully(this.pngData, pos, remaining);
                } else {
                    remaining = this.offsets[i + 1] - this.offsets[i] - 25;
                    this.stream.readFully(this.pngData, pos, remaining);
                }
                int endPos = pos + remaining;
                for (int k = 0; k < this.pngEnd.length; ++k) {
                    this.pngData[endPos++] = this.pngEnd[k];
                }
            }
            this.stream.close();
            this.stream = null;
        } catch (final Exception exception) {
            try {
                this.stream.close();
            } catch (final Exception e) {
            }
        }
    }

    public final Image getImage(int n) {
        // Also null for every n when load found no images, since count stays 0.
        if (n >= this.count) {
            return null;
        }
        final int start = this.offsets[n] + (this.addedLength + this.paletteLength) * n - (this.count + 1 << 2);
        // Length up to the next image's start, or to the buffer end for the last image.
        final int length = ++n < this.count ? this.offsets[n] + (this.addedLength + this.paletteLength) * n
                - (this.count + 1 << 2) - start : this.pngData.length - start;
        return Image.createImage(this.pngData, start, length);
    }
}
