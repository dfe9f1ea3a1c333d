package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map (Game.tileMap): tile layers, blockers, regions and the camera. The visible tile
 * window is kept in an off-screen buffer; the scene draws it with paint() under the actors and the
 * overlay layer with paintOverlay() above them.
 * <p>
 * File /bin/map&lt;id&gt;.bin, big-endian: short cols, rows; UTF tileset path; byte[cols*rows]
 * bottomTiles, bottomFlags, topTiles, topFlags, overlayTiles; short n, n * {short x, y, w, h}
 * blockers in world pixels; short n, n * short[5] regions.
 * </p>
 */
public final class TileMap {
    public int mapId = -1; // 当前地图编号，-1 = 未加载（存档用）
    public int mapWidth; // 地图宽度（像素）
    public int mapHeight; // 地图高度（像素）
    public int cols; // 地图列数
    private int rows; // 地图行数
    public Image tileset; // 图块
    public int tilesPerRow; // 图块每行个数
    /** Tile layers, index row * cols + column; 0 = empty, negative bytes mean +256. */
    public byte[] bottomTiles, bottomFlags, topTiles, topFlags, overlayTiles;
    public Vector blockers = new Vector(); // 阻挡区域 short[]{x, y, w, h}
    public Vector regions = new Vector(); // short[5]
    /** #54: the highest tile layer the map draws (0 bottom, 1 top, 2 overlay). */
    public int layer = 2;

    /** Camera top-left in world pixels. offsetX, cameraX and originX are the same value (sync()). */
    public int viewX, viewY;
    public int offsetX, offsetY, cameraX, cameraY, originX, originY;
    /** Set when the buffer must be rebuilt. */
    public boolean viewChanged;

    /** The buffer holds cells viewTileX..viewTileX+viewCols by viewTileY..viewTileY+viewRows. */
    public int viewTileX, viewTileY;
    /**
     * Rounded up so a partial tile at the edge is still covered: 250 pixels with 16-pixel tiles
     * gives 16.
     */
    public int viewCols = (GameConstants.screenWidth + GameConstants.tileSize - 1) / GameConstants.tileSize;
    public int viewRows = (GameConstants.screenHeight + GameConstants.tileSize - 1) / GameConstants.tileSize;
    private Image buffer;
    public Graphics bufferGraphics;

    public static void drawTile(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int dx, int dy) {
        g.drawRegion(image, sx, sy, w, h, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    /** Loads /bin/map&lt;id&gt;.bin and puts the view at the top-left corner. */
    public void load(int id) {
        clear();
        // If the file is missing, the map stays cleared with mapId -1 and no buffer, so paint
        // draws nothing.
        InputStream stream = getClass().getResourceAsStream(new StringBuffer().append("/bin/map").append(id).append(".bin").toString());
        if (stream == null) {
            return;
        }
        // mapId is set before parsing, so a file that fails partway still reports this id, with
        // the data read so far.
        mapId = id;
        DataInputStream in = new DataInputStream(stream);
        try {
            cols = in.readShort();
            rows = in.readShort();
            mapWidth = cols * GameConstants.tileSize;
            mapHeight = rows * GameConstants.tileSize;
            tileset = Image.createImage(in.readUTF());
            tilesPerRow = tileset.getWidth() / GameConstants.tileSize;
            bottomTiles = readLayer(in);
            bottomFlags = readLayer(in);
            topTiles = readLayer(in);
            topFlags = readLayer(in);
            overlayTiles = readLayer(in);
            // Counts are signed shorts, so a negative count reads no entries.
            for (int n = in.readShort(); n > 0; n--) {
                blockers.addElement(new short[]{in.readShort(), in.readShort(), in.readShort(), in.readShort()});
            }
            for (int n = in.readShort(); n > 0; n--) {
                regions.addElement(new short[]{in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readShort()});
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // One extra tile each way covers a view not aligned to the grid. At viewX 8 with 16-pixel
        // tiles, viewCols + 1 columns are partly visible.
        buffer = Image.createImage((viewCols + 1) * GameConstants.tileSize, (viewRows + 1) * GameConstants.tileSize);
        bufferGraphics = buffer.getGraphics();
        viewChanged = true;
        // viewChanged forces the first build even when the tile window equals the old viewTileX
        // and viewTileY.
        setView(0, 0);
    }

    private byte[] readLayer(DataInputStream in) throws java.io.IOException {
        // Each layer is cols * rows bytes. A short file makes readFully throw.
        byte[] tiles = new byte[cols * rows];
        in.readFully(tiles);
        return tiles;
    }

    /** Writes the five layers as scripts (command 52) left them; loadTiles reads them back. */
    public void saveTiles(DataOutputStream out) throws IOException {
        out.write(bottomTiles);
        out.write(bottomFlags);
        out.write(topTiles);
        out.write(topFlags);
        out.write(overlayTiles);
    }

    /** Reads the layers that saveTiles wrote into this map; the buffer is redrawn on the next setView. */
    public void loadTiles(DataInputStream in) throws IOException {
        // The arrays already have this map's size, so the saved map must be loaded before this
        // call.
        in.readFully(bottomTiles);
        in.readFully(bottomFlags);
        in.readFully(topTiles);
        in.readFully(topFlags);
        in.readFully(overlayTiles);
        viewChanged = true;
    }

    /** Unloads the map (return to the title). */
    public void clear() {
        tileset = null;
        // A null buffer makes paint, paintOverlay and the rebuild in sync do nothing.
        buffer = null;
        bufferGraphics = null;
        bottomTiles = bottomFlags = topTiles = topFlags = overlayTiles = null;
        blockers.removeAllElements();
        regions.removeAllElements();
        mapWidth = mapHeight = cols = rows = 0;
        mapId = -1;
        layer = 2;
        setView(0, 0);
    }

    public void setLayer(int layer) {
        this.layer = layer;
        viewChanged = true;
    }

    /** Moves the view, clamped to the map, and rebuilds the buffer when its tile window moves. */
    public void setView(int x, int y) {
        // When the map is smaller than the screen, the upper bound is negative and the view is
        // pinned to 0.
        viewX = Math.max(0, Math.min(x, mapWidth - GameConstants.screenWidth));
        viewY = Math.max(0, Math.min(y, mapHeight - GameConstants.screenHeight));
        sync();
    }

    /** Copies the view into its other names and rebuilds the buffer if needed. */
    private void sync() {
        offsetX = cameraX = originX = viewX;
        offsetY = cameraY = originY = viewY;
        int tx = viewX / GameConstants.tileSize;
        int ty = viewY / GameConstants.tileSize;
        // The buffer is rebuilt only when the tile window moves or viewChanged is set. Scrolling
        // within a tile only shifts where paint draws it.
        if (buffer == null || !viewChanged && tx == viewTileX && ty == viewTileY) {
            return;
        }
        viewTileX = tx;
        viewTileY = ty;
        viewChanged = false;
        bufferGraphics.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
        for (int r = 0; r <= viewRows; r++) {
            for (int c = 0; c <= viewCols; c++) {
                drawCell(bufferGraphics, bottomTiles, bottomFlags, tx + c, ty + r, c * GameConstants.tileSize, r * GameConstants.tileSize);
                // Layer 0 draws the bottom layer only. The overlay is never buffered; paintOverlay
                // draws it at layer 2.
                if (layer > 0) {
                    drawCell(bufferGraphics, topTiles, topFlags, tx + c, ty + r, c * GameConstants.tileSize, r * GameConstants.tileSize);
                }
            }
        }
    }

    private void drawCell(Graphics g, byte[] tiles, byte[] flags, int c, int r, int x, int y) {
        // Cells past the right or bottom edge are skipped and stay black. The view is clamped to 0
        // or more, so c and r are never negative.
        if (c >= cols || r >= rows) {
            return;
        }
        // & 0xff reads bytes as 0..255, so a stored -1 is tile 255.
        int tile = tiles[r * cols + c] & 0xff;
        if (tile != 0) {
            // Tiles are indexed row by row in the tileset: tile 17 with 8 per row is column 1, row
            // 2. The flags byte is the draw transform, and the overlay passes null for 0.
            drawTile(g, tileset, tile % tilesPerRow * GameConstants.tileSize, tile / tilesPerRow * GameConstants.tileSize, GameConstants.tileSize, GameConstants.tileSize, flags == null ? 0 : flags[r * cols + c], x, y);
        }
    }

    /** Draws the bottom and top layers (the buffer); call before the actors. */
    public void paint(Graphics g) {
        if (buffer == null) {
            return;
        }
        // sync here picks up setLayer or loadTiles changes that set viewChanged without moving the
        // view.
        sync();
        // The offset is 0 or negative: viewX 40 with 16-pixel tiles gives viewTileX 2 and draws at
        // 32 - 40 = -8.
        g.drawImage(buffer, viewTileX * GameConstants.tileSize - viewX, viewTileY * GameConstants.tileSize - viewY, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the overlay layer; call after the actors. */
    public void paintOverlay(Graphics g) {
        if (buffer == null || layer < 2) {
            return;
        }
        // The overlay is drawn tile by tile every frame, straight to the screen.
        for (int r = viewTileY; r <= viewTileY + viewRows; r++) {
            for (int c = viewTileX; c <= viewTileX + viewCols; c++) {
                drawCell(g, overlayTiles, null, c, r, c * GameConstants.tileSize - viewX, r * GameConstants.tileSize - viewY);
            }
        }
    }

    public int getLeft() {
        return viewX;
    }

    public int getTop() {
        return viewY;
    }

    /**
     * This returns the map width, not the right edge of the view.
     */
    public int getRight() {
        return mapWidth;
    }

    public int getBottom() {
        return mapHeight;
    }

    /** Whether the view can scroll by (dx, dy) without leaving the map. */
    public boolean canMove(int dx, int dy) {
        // Uses the same bounds as the clamp in setView. On a map narrower than the screen, this is
        // always false.
        return viewX + dx >= 0 && viewY + dy >= 0 && viewX + dx <= mapWidth - GameConstants.screenWidth && viewY + dy <= mapHeight - GameConstants.screenHeight;
    }

    public int blockCount() {
        return blockers.size();
    }

    public int getBlockX(int i) {
        // Blockers are in world pixels, stored as shorts.
        return ((short[]) blockers.elementAt(i))[0];
    }

    public int getBlockY(int i) {
        return ((short[]) blockers.elementAt(i))[1];
    }

    public int getBlockWidth(int i) {
        return ((short[]) blockers.elementAt(i))[2];
    }

    public int getBlockHeight(int i) {
        return ((short[]) blockers.elementAt(i))[3];
    }
}
