package callara.client.android.utils.java;

/** Single bits of a byte; bit 0 is the lowest. */
public class BitUtils {

    public static boolean checkBitValue(byte source, int pos) {
        return ((source >> pos) & 1) == 1;
    }

    /** Returns source with bit pos set to value (0 or 1). */
    public static byte setBitValue(byte source, int pos, byte value) {
        byte mask = (byte) (1 << pos);
        return value > 0 ? (byte) (source | mask) : (byte) (source & ~mask);
    }
}
