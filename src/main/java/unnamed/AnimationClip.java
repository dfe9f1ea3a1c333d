/*
 * Holds one named part of a layered animation: a sprite loaded from /animation/<clipName>.sp3 plus
 * the group Game.findSpriteGroup gives, and, when linked, per-action link lists and hit lists.
 */
package unnamed;

import java.util.Vector;

public final class AnimationClip {
    public byte id;
    public byte groupId;
    public byte order;
    public Vector actionLinks;
    Vector hitLists;
    public Animation sprite;
    public String clipName;
    public boolean dirty;

    public AnimationClip(final String clipName, final boolean linked) {
        this.actionLinks = null;
        this.hitLists = null;
        this.sprite = null;
        this.dirty = false;
        this.clipName = clipName;
        this.sprite = new Animation(
                "/animation/" + clipName + ".sp3",
                "/animation/" + Game.findSpriteGroup(clipName));
        // Without linked, both vectors stay null.
        if (linked) {
            this.actionLinks = new Vector();
            this.hitLists = new Vector();
        }
    }
}
