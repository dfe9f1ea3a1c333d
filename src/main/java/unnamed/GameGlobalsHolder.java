package unnamed;

/**
 * Global switches shared by scenes.
 */
public final class GameGlobalsHolder {
    /** When true the player is not clamped to the map edges. */
    public static boolean boundsDisabled = false;
}
