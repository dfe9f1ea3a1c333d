package unnamed;

/**
 * 16.16 fixed point held in a long, so squared screen distances do not overflow.
 */
public final class FixedMath {
    public static long toFixed(int v) {
        return (long) v << 16;
    }

    public static long sqrt(long f) {
        // Computed through double. Example: toFixed(9) = 589824, whose root is 196608 =
        // toFixed(3).
        return (long) (Math.sqrt(f / 65536.0) * 65536.0);
    }

    public static int toInt(long f) {
        // Arithmetic shift floors negatives: -0.5 in fixed point gives -1.
        return (int) (f >> 16);
    }
}
