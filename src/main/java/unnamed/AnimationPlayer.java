/*
 * Builds a tree of linked sprite clips from a binary file and drives them as one figure. load
 * reads every clip with its per-action link and hit lists, then the start clip id, a layer table
 * indexed by action, frame and slot, and a per-action clip id table; current becomes the start
 * clip. setAction pushes an action down the link tree, advance steps frames and then places linked
 * clips by their attachment points, and draw marks clips and paints them in layer order. When the
 * file can't be opened, loaded is false, and setAction and draw treat current as one plain clip.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class AnimationPlayer {
    public Vector clips;
    public byte startClipId;
    /**
     * Clip ids in drawing order for each action and frame; draw and advance read one entry per
     * clip, so each row needs at least clips.size() ids.
     */
    private byte[][][] layerOrder;
    /**
     * Indexed by action: the id of the clip whose frame stepping drives advance for that action.
     */
    public byte[] actionClipIds;
    private byte[] sequenceIds;
    public AnimationClip current;
    /**
     * False when the file couldn't be opened; current is then a standalone clip whose link lists
     * are null.
     */
    private boolean loaded;
    public int nextAction;
    public int ticksLeft = 0;
    private GameMath gameMath;
    private DataReader reader;

    /**
     * Empties clips one element at a time, releasing each sprite and dropping its lists, but keeps
     * the clips Vector itself for load to refill; loaded is left unchanged.
     */
    public final void reset() {
        if (this.clips != null) {
            while (this.clips.size() != 0) {
                final AnimationClip animationClip = (AnimationClip) this.clips.elementAt(0);
                if (animationClip.actionLinks != null) {
                    animationClip.actionLinks.removeAllElements();
                    animationClip.actionLinks = null;
                }
                if (animationClip.hitLists != null) {
                    animationClip.hitLists.removeAllElements();
                    animationClip.hitLists = null;
                }
                animationClip.sprite.release();
                animationClip.sprite = null;
                this.clips.removeElement(animationClip);
            }
        }
        if (this.layerOrder != null) {
            for (int i = 0; i < this.layerOrder.length; ++i) {
                for (int j = 0; j < this.layerOrder[i].length; ++j) {
                    this.layerOrder[i][j] = null;
                }
            }
        }
        this.layerOrder = null;
        this.actionClipIds = null;
        this.current = null;
    }

    public AnimationPlayer(final String path) {
        this.gameMath = new GameMath();
        this.reader = null;
        this.load(path);
    }

    private void load(final String path) {
        // Clearing first means nothing from an earlier state survives into the new clip list.
        this.reset();
        if (this.clips == null) {
            this.clips = new Vector();
        }
        // Set before opening and cleared only when open fails.
        this.loaded = true;
        this.clips.removeAllElements();
        this.gameMath.getClass();
        this.reader = new DataReader();
        if (this.reader.open(path)) {
            // Every count and id here is a single signed byte, so a list holds at most 127
            // entries.
            byte count = this.reader.readByte();
            for (byte clipIndex = 0; clipIndex < count; ++clipIndex) {
                final String clipName = this.reader.readString();
                final AnimationClip animationClip = new AnimationClip(clipName, true);
                animationClip.id = this.reader.readByte();
                animationClip.groupId = this.reader.readByte();
                animationClip.order = this.reader.readByte();
                // One entry per action in action order, with null for actions that have no links;
                // propagateLinks, propagatePositions and draw index this vector by the sprite's
                // action.
                final byte actionCount = this.reader.readByte();
                for (byte actionIndex = 0; actionIndex < actionCount; ++actionIndex) {
                    final byte linkCount = this.reader.readByte();
                    if (linkCount != 0) {
                        final ClipLink[] links = new ClipLink[linkCount];
                        for (byte linkIndex = 0; linkIndex < linkCount; ++linkIndex) {
                            (links[linkIndex] = new ClipLink(this)).clipId = this.reader.readByte();
                            links[linkIndex].action = this.reader.readByte();
                            this.reader.readByte();
                            links[linkIndex].parentPoint = this.reader.readByte();
                            links[linkIndex].childPoint = this.reader.readByte();
                        }
                        animationClip.actionLinks.addElement(links);
                    } else {
                        animationClip.actionLinks.addElement(null);
                    }
                }
                // Hit lists use the same five-byte record and also keep null placeholders per
                // entry.
                final byte hitCount = this.reader.readByte();
                for (int i = 0; i < hitCount; ++i) {
                    final byte linkCount = this.reader.readByte();
                    if (linkCount != 0) {
                        final ClipLink[] links = new ClipLink[linkCount];
                        for (int j = 0; j < linkCount; ++j) {
                            (links[j] = new ClipLink(this)).clipId = this.reader.readByte();
                            links[j].action = this.reader.readByte();
                            this.reader.readByte();
                            links[j].parentPoint = this.reader.readByte();
                            links[j].childPoint = this.reader.readByte();
                        }
                        animationClip.hitLists.addElement(links);
                    } else {
                        animationClip.hitLists.addElement(null);
                    }
                }
                this.clips.addElement(animationClip);
            }
            this.startClipId = this.reader.readByte();
            count = this.reader.readByte();
            // Rows are ragged: each action and each frame carries its own length byte.
            this.layerOrder = new byte[count][][];
            for (int actionIndex = 0; actionIndex < count; ++actionIndex) {
                final byte rowCount = this.reader.readByte();
                this.layerOrder[actionIndex] = new byte[rowCount][];
                for (int frame = 0; frame < rowCount; ++frame) {
                    final byte columnCount = this.reader.readByte();
                    this.layerOrder[actionIndex][frame] = new byte[columnCount];
                    for (int slot = 0; slot < columnCount; ++slot) {
                        this.layerOrder[actionIndex][frame][slot] = this.reader.readByte();
                    }
                }
            }
            count = this.reader.readByte();
            this.actionClipIds = new byte[count];
            for (int i = 0; i < count; ++i) {
                this.actionClipIds[i] = this.reader.readByte();
            }
            // A copy of actionClipIds that reset does not clear.
            this.sequenceIds = new byte[count];
            for (int i = 0; i < count; ++i) {
                this.sequenceIds[i] = this.actionClipIds[i];
            }
            this.reader.close();
            this.reader = null;
            // Leaves current null if no clip carries startClipId.
            this.current = this.findClip(this.startClipId);
        } else {
            this.loaded = false;
            // The path itself becomes the clip name, so the sprite is looked up under
            // /animation/<path>.sp3.
            this.current = new AnimationClip(path, false);
        }
    }

    /**
     * Linear search returning the first clip with this id, so a later duplicate is never found;
     * null when none matches.
     */
    public final AnimationClip findClip(final byte id) {
        for (int i = 0; i < this.clips.size(); ++i) {
            final AnimationClip animationClip;
            if ((animationClip = (AnimationClip) this.clips.elementAt(i)).id == id) {
                return animationClip;
            }
        }
        return null;
    }

    /**
     * Returns the sprite of the clip whose id actionClipIds gives for the current action, or null.
     */
    public final Animation activeSprite() {
        for (int i = 0; i < this.clips.size(); ++i) {
            final AnimationClip animationClip;
            if ((animationClip = (AnimationClip) this.clips.elementAt(i)).id == this.sequenceIds[this
                    .currentAction()]) {
                return animationClip.sprite;
            }
        }
        return null;
    }

    public final short currentX() {
        return (short) this.current.sprite.x;
    }

    public final short currentY() {
        return (short) this.current.sprite.y;
    }

    public final short currentAction() {
        return this.current.sprite.action;
    }

    /**
     * Walks the link tree depth-first from clipId: for that clip's current action it gives each
     * linked clip its action, then recurses into the linked clip with its new action. A linked
     * clip whose order is 1 and which already shows the wanted action is left untouched.
     */
    private void propagateLinks(final byte clipId) {
        final AnimationClip clip;
        if ((clip = this.findClip(clipId)).actionLinks.size() > 0
                && clip.actionLinks.elementAt(clip.sprite.action) != null) {
            final ClipLink[] links = (ClipLink[]) clip.actionLinks.elementAt(clip.sprite.action);
            for (int i = 0; i < links.length; ++i) {
                final AnimationClip linked = this.findClip(links[i].clipId);
                if (linked.order != 1 || linked.sprite.action != links[i].action) {
                    linked.sprite.setAction(links[i].action);
                }
                this.propagateLinks(links[i].clipId);
            }
        }
    }

    public final void setAction(final int action) {
        // An action beyond the current sprite's action table is ignored entirely.
        if (action < this.current.sprite.actions.length) {
            this.current.sprite.setAction(action);
            // Links are pushed only for a loaded player and only when the new action has an entry
            // in actionLinks.
            if (this.loaded && this.current.sprite.action < this.current.actionLinks.size()) {
                this.propagateLinks(this.current.id);
            }
        }
    }

    /**
     * Moves only the current clip; linked clips follow at the next advance, which re-places them
     * from current.
     */
    public final void moveBy(final int dx, final int dy) {
        this.current.sprite.moveBy((short) dx, (short) dy);
    }

    /**
     * Places each linked clip so its child point sits on the parent's point, then recurses down
     * the chain; an action without a link list places nothing.
     */
    private void propagatePositions(final AnimationClip animationClip) {
        ClipLink[] links = null;
        if (animationClip.sprite.action < animationClip.actionLinks.size()) {
            links = (ClipLink[]) animationClip.actionLinks.elementAt(animationClip.sprite.action);
        }
        if (links != null) {
            for (int i = 0; i < links.length; ++i) {
                final int parentX = animationClip.sprite.x
                        + animationClip.sprite.getPointX(animationClip.sprite.getFrame(), links[i].parentPoint);
                final int parentY = animationClip.sprite.y + animationClip.sprite.getPointY(
                        animationClip.sprite.getFrame(), links[i].parentPoint);
                final AnimationClip clip;
                final short pointX = (clip = this.findClip(links[i].clipId)).sprite.getPointX(
                        clip.sprite.getFrame(), links[i].childPoint);
                final short pointY = clip.sprite.getPointY(clip.sprite.getFrame(), links[i].childPoint);
                // Parent at x 100 with its point 10 px in gives parentX 110; a child point 4 px in
                // puts the child at 106, so both points coincide.
                clip.sprite.setPosition((short) (parentX - pointX), (short) (parentY - pointY));
                this.propagatePositions(clip);
            }
        }
    }

    /**
     * For a loaded player with a linked action, the current clip and each of its direct links are
     * marked dirty, and each link's own children are re-placed. Then the layer row for the current
     * action and frame is walked, painting each dirty clip and clearing its flag, so a clip listed
     * twice paints once and unmarked clips are skipped. Otherwise only the current sprite is
     * drawn.
     */
    public final void draw(final Graphics graphics, final int camX, final int camY) {
        if (this.loaded && this.current.sprite.action < this.current.actionLinks.size()) {
            this.current.dirty = true;
            ClipLink[] links = null;
            if (this.current.actionLinks.size() != 0) {
                links = (ClipLink[]) this.current.actionLinks.elementAt(this.current.sprite.action);
            }
            if (links != null) {
                for (int i = 0; i < links.length; ++i) {
                    final AnimationClip clip = this.findClip(links[i].clipId);
                    // This places the children of each link, not the link itself; the link's
                    // position comes from the last advance.
                    this.propagatePositions(clip);
                    clip.dirty = true;
                }
            }
            // draw the linked clips in the stored layer order
            for (int j = 0; j < this.clips.size(); ++j) {
                final AnimationClip slotClip;
                if ((slotClip = this.findClip(this.layerOrder[this.current.sprite.action][this.current.sprite.frame][j]))
                        .dirty) {
                    slotClip.dirty = false;
                    slotClip.sprite.draw(graphics, camX, camY);
                }
            }
            return;
        }
        this.current.sprite.draw(graphics, camX, camY);
    }

    public final void advance() {
        if (this.loaded && this.current.sprite.action < this.current.actionLinks.size()) {
            // The id of the clip that drives frame stepping for this action.
            final byte b = this.actionClipIds[this.current.sprite.action];
            for (int i = 0; i < this.clips.size(); ++i) {
                final AnimationClip clip;
                if ((clip = this.findClip(this.layerOrder[this.current.sprite.action][this.current.sprite.frame][i]))
                        .id == b && clip.sprite.nextFrame(true)) {
                    this.stepLinkedClips(this.startClipId, clip.id);
                }
            }
        } else {
            this.current.sprite.nextFrame(true);
        }
        // Runs on both paths so linked clips follow the current clip's new frame.
        this.propagatePositions(this.current);
    }

    /**
     * Depth-first from id over the links of each clip's current action; each visited clip except
     * wrappedId and those with a non-zero groupId gets nextFrame(false). advance starts it at
     * startClipId, so it covers the tree reachable from the start clip.
     */
    private void stepLinkedClips(final byte id, final byte wrappedId) {
        final AnimationClip clip;
        if ((clip = this.findClip(id)).id != wrappedId && clip.groupId == 0) {
            clip.sprite.nextFrame(false);
        }
        ClipLink[] links = null;
        if (clip.actionLinks.size() > 0 && clip.actionLinks.elementAt(clip.sprite.action) != null) {
            links = (ClipLink[]) clip.actionLinks.elementAt(clip.sprite.action);
        }
        if (links != null) {
            for (int i = 0; i < links.length; ++i) {
                this.stepLinkedClips(this.findClip(links[i].clipId).id, wrappedId);
            }
        }
    }
}
