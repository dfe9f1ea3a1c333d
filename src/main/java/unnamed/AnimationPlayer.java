package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Plays a set of linked clips loaded from one file, where a clip's frame can pin other clips to
 * its points and set their actions.
 */
public final class AnimationPlayer {
    public Vector clips;
    public byte startClipId;
    private byte[][][] layerOrder;
    public byte[] actionClipIds;
    private byte[] sequenceIds;
    public AnimationClip current;
    private boolean loaded;
    public int nextAction;
    public int ticksLeft = 0;
    private GameMath gameMath;
    private DataReader reader;

    /**
     * Releases every clip's sprite and link tables; clips is emptied but kept for reuse.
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

    /**
     * File order: clip count and clips, starting clip id, layer tables, group order. If the file
     * does not open, a single unlinked clip named by the path is used.
     */
    private void load(final String path) {
        this.reset();
        if (this.clips == null) {
            this.clips = new Vector();
        }
        this.loaded = true;
        this.clips.removeAllElements();
        this.gameMath.getClass();
        this.reader = new DataReader();
        if (this.reader.open(path)) {
            byte count = this.reader.readByte();
            for (byte b2 = 0; b2 < count; ++b2) {
                final String clipName = this.reader.readString();
                final AnimationClip animationClip = new AnimationClip(clipName, true);
                animationClip.id = this.reader.readByte();
                animationClip.groupId = this.reader.readByte();
                animationClip.order = this.reader.readByte();
                final byte actionCount = this.reader.readByte();
                for (byte b3 = 0; b3 < actionCount; ++b3) {
                    final byte linkCount = this.reader.readByte();
                    if (linkCount != 0) {
                        final ClipLink[] array = new ClipLink[linkCount];
                        for (byte b4 = 0; b4 < linkCount; ++b4) {
                            (array[b4] = new ClipLink(this)).clipId = this.reader.readByte();
                            array[b4].action = this.reader.readByte();
                            // One byte per link is skipped and not stored.
                            this.reader.readByte();
                            array[b4].parentPoint = this.reader.readByte();
                            array[b4].childPoint = this.reader.readByte();
                        }
                        animationClip.actionLinks.addElement(array);
                    } else {
                        animationClip.actionLinks.addElement(null);
                    }
                }
                final byte hitCount = this.reader.readByte();
                for (int i = 0; i < hitCount; ++i) {
                    final byte linkCount = this.reader.readByte();
                    if (linkCount != 0) {
                        final ClipLink[] array2 = new ClipLink[linkCount];
                        for (int j = 0; j < linkCount; ++j) {
                            (array2[j] = new ClipLink(this)).clipId = this.reader.readByte();
                            array2[j].action = this.reader.readByte();
                            this.reader.readByte();
                            array2[j].parentPoint = this.reader.readByte();
                            array2[j].childPoint = this.reader.readByte();
                        }
                        animationClip.hitLists.addElement(array2);
                    } else {
                        animationClip.hitLists.addElement(null);
                    }
                }
                this.clips.addElement(animationClip);
            }
            this.startClipId = this.reader.readByte();
            count = this.reader.readByte();
            // Indexed by action, then frame, then draw slot, each slot holding a clip id.
            this.layerOrder = new byte[count][][];
            for (int k = 0; k < count; ++k) {
                final byte rowCount = this.reader.readByte();
                this.layerOrder[k] = new byte[rowCount][];
                for (int n = 0; n < rowCount; ++n) {
                    final byte columnCount = this.reader.readByte();
                    this.layerOrder[k][n] = new byte[columnCount];
                    for (int n2 = 0; n2 < columnCount; ++n2) {
                        this.layerOrder[k][n][n2] = this.reader.readByte();
                    }
                }
            }
            count = this.reader.readByte();
            this.actionClipIds = new byte[count];
            for (int n3 = 0; n3 < count; ++n3) {
                this.actionClipIds[n3] = this.reader.readByte();
            }
            // A copy of actionClipIds that reset does not clear.
            this.sequenceIds = new byte[count];
            for (int n4 = 0; n4 < count; ++n4) {
                this.sequenceIds[n4] = this.actionClipIds[n4];
            }
            this.reader.close();
            this.reader = null;
            this.current = this.findClip(this.startClipId);
        } else {
            this.loaded = false;
            this.current = new AnimationClip(path, false);
        }
    }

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
     * Recursively sets each linked clip's action from the current frame's links; a link cycle
     * would recurse without end.
     */
    private void propagateLinks(final byte clipId) {
        final AnimationClip clip;
        if ((clip = this.findClip(clipId)).actionLinks.size() > 0
                && clip.actionLinks.elementAt(clip.sprite.action) != null) {
            final ClipLink[] array = (ClipLink[]) clip.actionLinks.elementAt(clip.sprite.action);
            for (int i = 0; i < array.length; ++i) {
                final AnimationClip clip2 = this.findClip(array[i].clipId);
                // A clip with order 1 already on the requested action is not reset to its start.
                if (clip2.order != 1 || clip2.sprite.action != array[i].action) {
                    clip2.sprite.setAction(array[i].action);
                }
                this.propagateLinks(array[i].clipId);
            }
        }
    }

    /**
     * Out-of-range actions are ignored; links are only followed when the action has a link list.
     */
    public final void setAction(final int action) {
        if (action < this.current.sprite.actions.length) {
            this.current.sprite.setAction(action);
            if (this.loaded && this.current.sprite.action < this.current.actionLinks.size()) {
                this.propagateLinks(this.current.id);
            }
        }
    }

    public final void moveBy(final int dx, final int dy) {
        this.current.sprite.moveBy((short) dx, (short) dy);
    }

    /**
     * Places each linked clip so its child point sits on the parent's point, then recurses down
     * the chain; an action without a link list places nothing.
     */
    private void propagatePositions(final AnimationClip animationClip) {
        ClipLink[] array = null;
        if (animationClip.sprite.action < animationClip.actionLinks.size()) {
            array = (ClipLink[]) animationClip.actionLinks.elementAt(animationClip.sprite.action);
        }
        if (array != null) {
            for (int i = 0; i < array.length; ++i) {
                final int parentX = animationClip.sprite.x
                        + animationClip.sprite.getPointX(animationClip.sprite.getFrame(), array[i].parentPoint);
                final int parentY = animationClip.sprite.y + animationClip.sprite.getPointY(
                        animationClip.sprite.getFrame(), array[i].parentPoint);
                final AnimationClip clip;
                final short pointX = (clip = this.findClip(array[i].clipId)).sprite.getPointX(
                        clip.sprite.getFrame(), array[i].childPoint);
                final short pointY = clip.sprite.getPointY(clip.sprite.getFrame(), array[i].childPoint);
                clip.sprite.setPosition((short) (parentX - pointX), (short) (parentY - pointY));
                this.propagatePositions(clip);
            }
        }
    }

    /**
     * Linked clips are drawn once each in the layer table order; unloaded or out-of-range actions
     * draw only the current clip.
     */
    public final void draw(final Graphics graphics, final int camX, final int camY) {
        if (this.loaded && this.current.sprite.action < this.current.actionLinks.size()) {
            this.current.dirty = true;
            ClipLink[] array = null;
            if (this.current.actionLinks.size() != 0) {
                array = (ClipLink[]) this.current.actionLinks.elementAt(this.current.sprite.action);
            }
            if (array != null) {
                for (int i = 0; i < array.length; ++i) {
                    final AnimationClip clip = this.findClip(array[i].clipId);
                    this.propagatePositions(clip);
                    clip.dirty = true;
                }
            }
            // draw the linked clips in the stored layer order
            for (int j = 0; j < this.clips.size(); ++j) {
                final AnimationClip clip2;
                if ((clip2 = this.findClip(this.layerOrder[this.current.sprite.action][this.current.sprite.frame][j]))
                        .dirty) {
                    // Clearing the flag keeps a clip listed twice from drawing twice.
                    clip2.dirty = false;
                    clip2.sprite.draw(graphics, camX, camY);
                }
            }
            return;
        }
        this.current.sprite.draw(graphics, camX, camY);
    }

    /**
     * Steps only clips of the current action's group; one that finishes its frames advances the
     * clips linked from the starting clip.
     */
    public final void advance() {
        if (this.loaded && this.current.sprite.action < this.current.actionLinks.size()) {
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
        this.propagatePositions(this.current);
    }

    /**
     * Walks the link tree from id, stepping group 0 clips other than the one that wrapped.
     */
    private void stepLinkedClips(final byte id, final byte wrappedId) {
        final AnimationClip clip;
        if ((clip = this.findClip(id)).id != wrappedId && clip.groupId == 0) {
            clip.sprite.nextFrame(false);
        }
        ClipLink[] array = null;
        if (clip.actionLinks.size() > 0 && clip.actionLinks.elementAt(clip.sprite.action) != null) {
            array = (ClipLink[]) clip.actionLinks.elementAt(clip.sprite.action);
        }
        if (array != null) {
            for (int i = 0; i < array.length; ++i) {
                this.stepLinkedClips(this.findClip(array[i].clipId).id, wrappedId);
            }
        }
    }
}
