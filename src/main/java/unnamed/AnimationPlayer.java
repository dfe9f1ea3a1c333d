package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Plays a set of linked clips loaded from one file, where a clip's frame can pin other clips to
 * its points and set their actions.
 */
public final class AnimationPlayer {
    public Vector clips;
    public byte currentGroup;
    private byte[][][] links;
    public byte[] groupOrder;
    private byte[] sequenceIds;
    public AnimationClip current;
    private boolean loaded;
    public int currentFrame;
    public int frameIndex = 0;
    private GameMath reader;
    private DataReader stream;

    /**
     * Releases every clip's sprite and link tables; clips is emptied but kept for reuse.
     */
    public final void reset() {
        if (this.clips != null) {
            while (this.clips.size() != 0) {
                final AnimationClip animationClip = (AnimationClip) this.clips.elementAt(0);
                final AnimationClip animationClip2 = animationClip;
                final AnimationClip animationClip3 = animationClip;
                if (animationClip.frameLists != null) {
                    animationClip3.frameLists.removeAllElements();
                    animationClip3.frameLists = null;
                }
                if (animationClip3.hitLists != null) {
                    animationClip3.hitLists.removeAllElements();
                    animationClip3.hitLists = null;
                }
                animationClip3.sprite.release();
                animationClip3.sprite = null;
                this.clips.removeElement(animationClip2);
            }
        }
        if (this.links != null) {
            for (int i = 0; i < this.links.length; ++i) {
                for (int j = 0; j < this.links[i].length; ++j) {
                    this.links[i][j] = null;
                }
            }
        }
        this.links = null;
        this.groupOrder = null;
        this.current = null;
    }

    public AnimationPlayer(final String s) {
        this.reader = new GameMath();
        this.stream = null;
        this.load(s);
    }

    /**
     * File order: clip count and clips, starting clip id, layer tables, group order. If the file
     * does not open, a single unlinked clip named by the path is used.
     */
    private void load(final String s) {
        this.reset();
        if (this.clips == null) {
            this.clips = new Vector();
        }
        this.loaded = true;
        this.clips.removeAllElements();
        this.reader.getClass();
        this.stream = new DataReader();
        if (this.stream.open(s)) {
            byte b = this.stream.readByte();
            for (byte b2 = 0; b2 < b; ++b2) {
                final String clipName = this.stream.readString();
                final AnimationClip animationClip = new AnimationClip(clipName, true);
                animationClip.id = this.stream.readByte();
                animationClip.groupId = this.stream.readByte();
                animationClip.order = this.stream.readByte();
                final byte frameCount = this.stream.readByte();
                for (byte b3 = 0; b3 < frameCount; ++b3) {
                    final byte linkCount = this.stream.readByte();
                    if (linkCount != 0) {
                        final ClipLink[] array = new ClipLink[linkCount];
                        for (byte b4 = 0; b4 < linkCount; ++b4) {
                            (array[b4] = new ClipLink(this)).clipId = this.stream.readByte();
                            array[b4].action = this.stream.readByte();
                            // One byte per link is skipped and not stored.
                            this.stream.readByte();
                            array[b4].parentPoint = this.stream.readByte();
                            array[b4].childPoint = this.stream.readByte();
                        }
                        animationClip.frameLists.addElement(array);
                    } else {
                        animationClip.frameLists.addElement(null);
                    }
                }
                final byte hitCount = this.stream.readByte();
                for (int i = 0; i < hitCount; ++i) {
                    final byte linkCount = this.stream.readByte();
                    if (linkCount != 0) {
                        final ClipLink[] array2 = new ClipLink[linkCount];
                        for (int j = 0; j < linkCount; ++j) {
                            (array2[j] = new ClipLink(this)).clipId = this.stream.readByte();
                            array2[j].action = this.stream.readByte();
                            this.stream.readByte();
                            array2[j].parentPoint = this.stream.readByte();
                            array2[j].childPoint = this.stream.readByte();
                        }
                        animationClip.hitLists.addElement(array2);
                    } else {
                        animationClip.hitLists.addElement(null);
                    }
                }
                this.clips.addElement(animationClip);
            }
            this.currentGroup = this.stream.readByte();
            b = this.stream.readByte();
            // Indexed by action, then frame, then draw slot, each slot holding a clip id.
            this.links = new byte[b][][];
            for (int k = 0; k < b; ++k) {
                final byte rowCount = this.stream.readByte();
                this.links[k] = new byte[rowCount][];
                for (int n = 0; n < rowCount; ++n) {
                    final byte columnCount = this.stream.readByte();
                    this.links[k][n] = new byte[columnCount];
                    for (int n2 = 0; n2 < columnCount; ++n2) {
                        this.links[k][n][n2] = this.stream.readByte();
                    }
                }
            }
            b = this.stream.readByte();
            this.groupOrder = new byte[b];
            for (int n3 = 0; n3 < b; ++n3) {
                this.groupOrder[n3] = this.stream.readByte();
            }
            // A copy of groupOrder that reset does not clear.
            this.sequenceIds = new byte[b];
            for (int n4 = 0; n4 < b; ++n4) {
                this.sequenceIds[n4] = this.groupOrder[n4];
            }
            this.stream.close();
            this.stream = null;
            this.current = this.findClip(this.currentGroup);
        } else {
            this.loaded = false;
            this.current = new AnimationClip(s, false);
        }
    }

    public final AnimationClip findClip(final byte b) {
        for (int i = 0; i < this.clips.size(); ++i) {
            final AnimationClip animationClip;
            if ((animationClip = (AnimationClip) this.clips.elementAt(i)).id == b) {
                return animationClip;
            }
        }
        return null;
    }

    /**
     * Returns the sprite of the clip whose id groupOrder gives for the current action, or null.
     */
    public final Animation activeSprite() {
        for (int i = 0; i < this.clips.size(); ++i) {
            final AnimationClip animationClip;
            if ((animationClip = (AnimationClip) this.clips.elementAt(i)).id == this.sequenceIds[this
                    .currentFrameIndex()]) {
                return animationClip.sprite;
            }
        }
        return null;
    }

    public final short currentWidth() {
        return (short) this.current.sprite.x;
    }

    public final short currentHeight() {
        return (short) this.current.sprite.y;
    }

    public final short currentFrameIndex() {
        return this.current.sprite.action;
    }

    /**
     * Recursively sets each linked clip's action from the current frame's links; a link cycle
     * would recurse without end.
     */
    private void propagateLinks(final byte b) {
        final AnimationClip clip;
        if ((clip = this.findClip(b)).frameLists.size() > 0
                && clip.frameLists.elementAt(clip.sprite.action) != null) {
            final ClipLink[] array = (ClipLink[]) clip.frameLists.elementAt(clip.sprite.action);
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
    public final void setFrame(final int n) {
        if (n < this.current.sprite.actions.length) {
            this.current.sprite.setAction(n);
            if (this.loaded && this.current.sprite.action < this.current.frameLists.size()) {
                this.propagateLinks(this.current.id);
            }
        }
    }

    public final void moveBy(final int n, final int n2) {
        this.current.sprite.moveBy((short) n, (short) n2);
    }

    /**
     * Places each linked clip so its child point sits on the parent's point, then recurses down
     * the chain; an action without a link list places nothing.
     */
    private void propagatePositions(final AnimationClip animationClip) {
        ClipLink[] array = null;
        if (animationClip.sprite.action < animationClip.frameLists.size()) {
            array = (ClipLink[]) animationClip.frameLists.elementAt(animationClip.sprite.action);
        }
        if (array != null) {
            for (int i = 0; i < array.length; ++i) {
                final int n3 = animationClip.sprite.x
                        + animationClip.sprite.getPointX(animationClip.sprite.getFrameId(), array[i].parentPoint);
                final int n4 = animationClip.sprite.y + animationClip.sprite.getPointY(
                        animationClip.sprite.getFrameId(), array[i].parentPoint);
                final AnimationClip clip;
                final short pointX = (clip = this.findClip(array[i].clipId)).sprite.getPointX(
                        clip.sprite.getFrameId(), array[i].childPoint);
                final short pointY = clip.sprite.getPointY(clip.sprite.getFrameId(), array[i].childPoint);
                clip.sprite.setPosition((short) (n3 - pointX), (short) (n4 - pointY));
                this.propagatePositions(clip);
            }
        }
    }

    /**
     * Linked clips are drawn once each in the layer table order; unloaded or out-of-range actions
     * draw only the current clip.
     */
    public final void draw(final Graphics graphics, final int n, final int n2) {
        if (this.loaded && this.current.sprite.action < this.current.frameLists.size()) {
            this.current.dirty = true;
            final AnimationClip current = this.current;
            final AnimationPlayer animationPlayer = this;
            ClipLink[] array = null;
            if (current.frameLists.size() != 0) {
                array = (ClipLink[]) current.frameLists.elementAt(current.sprite.action);
            }
            if (array != null) {
                for (int i = 0; i < array.length; ++i) {
                    final AnimationClip clip = animationPlayer.findClip(array[i].clipId);
                    animationPlayer.propagatePositions(clip);
                    clip.dirty = true;
                }
            }
            // draw the linked clips in the stored layer order
            for (int j = 0; j < this.clips.size(); ++j) {
                final AnimationClip clip2;
                if ((clip2 = this.findClip(this.links[this.current.sprite.action][this.current.sprite.frame][j]))
                        .dirty) {
                    // Clearing the flag keeps a clip listed twice from drawing twice.
                    clip2.dirty = false;
                    clip2.sprite.draw(graphics, n, n2);
                }
            }
            return;
        }
        this.current.sprite.draw(graphics, n, n2);
    }

    /**
     * Steps only clips of the current action's group; one that finishes its frames advances the
     * clips linked from the starting clip.
     */
    public final void advance() {
        if (this.loaded && this.current.sprite.action < this.current.frameLists.size()) {
            final byte b = this.groupOrder[this.current.sprite.action];
            for (int i = 0; i < this.clips.size(); ++i) {
                final AnimationClip clip;
                if ((clip = this.findClip(this.links[this.current.sprite.action][this.current.sprite.frame][i]))
                        .id == b && clip.sprite.nextFrame(true)) {
                    this.linkClips(this.currentGroup, clip.id);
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
    private void linkClips(final byte id, final byte id2) {
        final AnimationClip clip;
        if ((clip = this.findClip(id)).id != id2 && clip.groupId == 0) {
            clip.sprite.nextFrame(false);
        }
        ClipLink[] array = null;
        if (clip.frameLists.size() > 0 && clip.frameLists.elementAt(clip.sprite.action) != null) {
            array = (ClipLink[]) clip.frameLists.elementAt(clip.sprite.action);
        }
        if (array != null) {
            for (int i = 0; i < array.length; ++i) {
                this.linkClips(this.findClip(array[i].clipId).id, id2);
            }
        }
    }
}
