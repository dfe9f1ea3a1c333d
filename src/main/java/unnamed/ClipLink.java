package unnamed;

/**
 * One link of a clip's action: puts clip clipId into action and pins its childPoint onto the
 * parent's parentPoint (AnimationPlayer).
 */
final class ClipLink {
    byte clipId;
    byte action;
    byte parentPoint;
    byte childPoint;

    /**
     * player is not stored; all four fields start at 0.
     */
    ClipLink(AnimationPlayer player) {
    }
}
