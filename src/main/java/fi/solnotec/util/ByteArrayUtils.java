package fi.solnotec.util;

import java.util.Arrays;

/**
 * Byte array helpers.
 */
public final class ByteArrayUtils {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private ByteArrayUtils() {
    }

    /**
     * Returns the bytes as lowercase hex, two digits per byte, e.g. {0x0A, (byte) 0xFF} gives "0aff".
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX_DIGITS[(b >> 4) & 0x0F]);
            sb.append(HEX_DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Returns true if both arrays have the same length and contents.
     */
    public static boolean equals(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }
}
