package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite from a .sp2/.sp3 file: frames of image pieces, boxes, points and event codes, and
 * actions that list frame ids. Coordinates in a frame are relative to the sprite position. By
 * convention the last frame of an actor sprite is a reference frame (box 0 HP bar, box 1
 * collision, box 2 body, point 0 anchor).
 * <p>
 * File (big-endian): u16 frameCount; per frame u8 n + n*{u8 image; s16 sx,sy,w,h,dx,dy},
 * u8 n + n*{u8 kind; s16 x,y,w,h}, u8 n + n*{u8 type; s16 x,y}, u8 n + n*{u8 code};
 * then u8 actionCount; per action u8 n + n*u16 frameId. A missing or broken file leaves every
 * table empty.
 * </p>
 */
public final class Animation {
    /** Position. */
    public int x, y;
    /** Current action. */
    public short action;
    /** Step within the current action. */
    public int frame;
    /** Action taken when a counted play ends. */
    public int nextAction;
    public short totalFrames;
    /** Per action: the frame ids of its steps. */
    public short[][] actions = new short[0][];
    /** Per frame: pieces, 7 values each (image, sx, sy, w, h, dx, dy). */
    public short[][] frames = new short[0][];
    private short[][] boxes = new short[0][];
    private short[][] points = new short[0][];
    private byte[][] events = new byte[0][];
    /** Per frame: union of its pieces (x, y, w, h). */
    private short[][] bounds = new short[0][];
    private Image[] images = new Image[0];
    /** Plays left in a counted play; 0 = looping or finished. */
    private int loops;
    private int speed = 1;
    private int wait;

    public Animation(String spritePath, String imagePath) {
        try {
            load(spritePath);
        } catch (Exception e) {
            // Any parse failure leaves a sprite with no frames, so the image lookup below is
            // skipped.
            actions = frames = boxes = points = bounds = new short[0][];
            events = new byte[0][];
        }
        totalFrames = (short) frames.length;
        // No frames means nothing can draw, so no image is loaded and images stays empty.
        if (frames.length == 0) {
            return;
        }
        // Like script command 101: the shared cache, then <path>.png, then the packed set.
        Object o = GameData.imageCache.get(imagePath + ".png");
        if (o == null) {
            o = GameData.imageCache.get(imagePath);
        }
        if (o instanceof Image) {
            images = new Image[] {(Image) o};
        } else if (o != null) {
            images = (Image[]) o;
        } else {
            try {
                images = new Image[] {Image.createImage(imagePath + ".png")};
            } catch (Exception e) {
                try {
                    PltImageLoader plt = new PltImageLoader();
                    plt.load(imagePath);
                    // The piece's image byte indexes this array, so the packed set keeps its own
                    // order.
                    images = new Image[plt.count];
                    for (int i = 0; i < plt.count; i++) {
                        images[i] = plt.getImage(i);
                    }
                } catch (Exception e2) {
                    images = new Image[0];
                }
            }
        }
    }

    private void load(String path) throws Exception {
        InputStream in = getClass().getResourceAsStream(path);
        if (in == null) {
            return;
        }
        DataInputStream d = new DataInputStream(in);
        try {
            int n = d.readUnsignedShort();
            // All per-frame tables share the index f, so they are sized by the same frameCount.
            short[][] fr = new short[n][], bx = new short[n][], pt = new short[n][], bd = new short[n][];
            byte[][] ev = new byte[n][];
            for (int f = 0; f < n; f++) {
                fr[f] = readTable(d, 7);
                bx[f] = readTable(d, 5);
                pt[f] = readTable(d, 3);
                ev[f] = new byte[d.readUnsignedByte()];
                d.readFully(ev[f]);
                // Union of the pieces' destination rects. Example: (-4,-10) 8x10 and (2,-6) 6x6
                // give (-4,-10,12,10). A frame with no pieces gets (0,0,0,0).
                int x0 = 0, y0 = 0, x1 = 0, y1 = 0;
                for (int p = 0; p < fr[f].length; p += 7) {
                    int px = fr[f][p + 5], py = fr[f][p + 6];
                    if (p == 0 || px < x0) x0 = px;
                    if (p == 0 || py < y0) y0 = py;
                    if (p == 0 || px + fr[f][p + 3] > x1) x1 = px + fr[f][p + 3];
                    if (p == 0 || py + fr[f][p + 4] > y1) y1 = py + fr[f][p + 4];
                }
                bd[f] = new short[] {(short) x0, (short) y0, (short) (x1 - x0), (short) (y1 - y0)};
            }
            short[][] ac = new short[d.readUnsignedByte()][];
            for (int a = 0; a < ac.length; a++) {
                ac[a] = new short[d.readUnsignedByte()];
                for (int s = 0; s < ac[a].length; s++) {
                    // Ids above 32767 turn into negative shorts, which drawFrame and the bound
                    // getters treat as unknown frames.
                    ac[a][s] = (short) d.readUnsignedShort();
                }
            }
            // Fields change only after the whole file has parsed, so a truncated file cannot leave
            // tables of mixed lengths.
            frames = fr;
            boxes = bx;
            points = pt;
            events = ev;
            bounds = bd;
            actions = ac;
        } finally {
            d.close();
        }
    }

    /** Reads u8 count, then count records of a u8 and (width-1) s16 values. */
    private static short[] readTable(DataInputStream d, int width) throws Exception {
        // A record takes width shorts: the u8 field, then width-1 s16 values. For width 7 that is
        // the image and six coordinates.
        short[] t = new short[d.readUnsignedByte() * width];
        for (int i = 0; i < t.length; i++) {
            t[i] = i % width == 0 ? (short) d.readUnsignedByte() : d.readShort();
        }
        return t;
    }

    /** Drops images and tables; the sprite must not be used afterwards. */
    public final void release() {
        // Empty tables make the getters return 0 or -1 and draw nothing. The per-index getters
        // still throw.
        images = new Image[0];
        actions = frames = boxes = points = bounds = new short[0][];
        events = new byte[0][];
    }

    // ---- position

    public final void setPosition(int px, int py) {
        x = px;
        y = py;
    }

    public final void moveBy(int dx, int dy) {
        setPosition(x + dx, y + dy);
    }

    // ---- actions and stepping

    private void show(int a, int step) {
        action = (short) a;
        frame = step;
    }

    /** Starts action a at step 0 (even if it is already playing) and loops it. */
    public final void setAction(int a) {
        // Restarts even when a is already playing, so calling this every tick would freeze the
        // action on step 0.
        show(a, 0);
        loops = 0;
        wait = 0;
    }

    /** Plays action a n times, then switches to action next (kept in nextAction) and loops it. */
    public final void setAction(int a, int n, int next) {
        // setAction clears loops, so the count has to be set after that call.
        setAction(a);
        loops = n;
        nextAction = next;
    }

    /** Picks a step of the current action. */
    public final void setFrame(int step) {
        show(action, step);
    }

    /** True when no counted play is running (it ended, or the action loops). */
    public final boolean isFinished() {
        return loops == 0;
    }

    /** Ticks per step (script animations); 1 = a step every tick. */
    public final void setSpeed(int ticks) {
        speed = ticks;
    }

    /**
     * Steps once per speed ticks. At the end of the action it wraps; when counted is true, the
     * last of a counted play switches to the follow-up action. Returns true when the step changed.
     */
    public final boolean nextFrame(boolean counted) {
        // Short-circuit: an invalid action neither steps nor counts ticks. With speed 3, every
        // third valid call steps.
        if (action < 0 || action >= actions.length || ++wait < speed) {
            return false;
        }
        wait = 0;
        if (frame + 1 < actions[action].length) {
            show(action, frame + 1);
        } else if (counted && loops > 0 && --loops == 0) {
            setAction(nextAction);
        } else {
            show(action, 0);
        }
        return true;
    }

    public final void nextFrame() {
        nextFrame(true);
    }

    /**
     * Called after stepping (GameActor, Walker). Stepping already applies the end of a counted
     * play, so there is nothing left to do; it must not step, or sprites would step twice a tick.
     */
    public final void update() {
    }

    // ---- action lengths (steps of one tick)

    public final int getActionLength(int a) {
        // Unknown actions report length 0.
        return a >= 0 && a < actions.length ? actions[a].length : 0;
    }

    // ---- current frame id

    /** The frame shown now, or -1 when the action or step does not exist. */
    public final short getFrame() {
        return action >= 0 && action < actions.length && frame >= 0 && frame < actions[action].length
                ? actions[action][frame] : -1;
    }

    // ---- frame bounding box

    private short bound(int f, int i) {
        // Frames that do not exist give a zero box rather than throwing.
        return f >= 0 && f < bounds.length ? bounds[f][i] : 0;
    }

    public final short getOffsetX(int f) {
        return bound(f, 0);
    }

    public final short getOffsetY(int f) {
        return bound(f, 1);
    }

    public final short getFrameWidth(int f) {
        return bound(f, 2);
    }

    public final short getFrameHeight(int f) {
        return bound(f, 3);
    }

    // ---- parts: kind and rect, per frame

    public final int getPartCount(int f) {
        return f >= 0 && f < boxes.length ? boxes[f].length / 5 : 0;
    }

    /**
     * Unlike getPartCount, there is no range check: f must be a loaded frame and i below
     * getPartCount(f). The same holds for the point and event getters.
     */
    public final int getPartValue(int f, int i) {
        return boxes[f][i * 5];
    }

    public final int getPartX(int f, int i) {
        return boxes[f][i * 5 + 1];
    }

    public final int getPartY(int f, int i) {
        return boxes[f][i * 5 + 2];
    }

    public final int getPartWidth(int f, int i) {
        return boxes[f][i * 5 + 3];
    }

    public final int getPartHeight(int f, int i) {
        return boxes[f][i * 5 + 4];
    }

    // ---- points: type and position, per frame

    public final int getPointCount(int f) {
        return f >= 0 && f < points.length ? points[f].length / 3 : 0;
    }

    public final int getPointType(int f, int i) {
        return points[f][i * 3];
    }

    public final short getPointX(int f, int i) {
        return points[f][i * 3 + 1];
    }

    public final short getPointY(int f, int i) {
        return points[f][i * 3 + 2];
    }

    // ---- events, per frame

    public final int getEventCount(int f) {
        return f >= 0 && f < events.length ? events[f].length : 0;
    }

    public final int getEventCode(int f, int i) {
        return events[f][i];
    }

    // ---- drawing (never touches the clip)

    /** Draws the current frame at position minus camera. */
    public final void draw(Graphics g, int camX, int camY) {
        drawFrame(g, getFrame(), camX, camY);
    }

    /** Draws frame f at position minus camera; unknown frames and missing images draw nothing. */
    public final void drawFrame(Graphics g, int f, int camX, int camY) {
        if (f < 0 || f >= frames.length) {
            return;
        }
        short[] p = frames[f];
        for (int i = 0; i < p.length; i += 7) {
            // The image byte is read unsigned, so only the upper bound needs checking. Pieces
            // whose image did not load are skipped.
            if (p[i] < images.length && images[p[i]] != null) {
                // Transform 0: pieces are drawn unmirrored; dx/dy place the region relative to the
                // sprite position.
                g.drawRegion(images[p[i]], p[i + 1], p[i + 2], p[i + 3], p[i + 4], 0,
                        x - camX + p[i + 5], y - camY + p[i + 6], Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
