package inform.common;

/**
 * Shared empty arrays, so callers need not allocate one for "no data".
 */
public final class Empty {

    public static final byte[] byteArray = new byte[0];
    public static final double[] doubleArray = new double[0];

    private Empty() {
    }
}
