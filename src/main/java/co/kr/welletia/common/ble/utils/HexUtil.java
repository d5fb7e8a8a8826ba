/*
 * Converts byte arrays to lowercase hex text.
 */
package co.kr.welletia.common.ble.utils;

/**
 * Hex text of byte arrays.
 */
public class HexUtil {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /** Two lowercase hex digits per byte, no separators: {0x0A, (byte) 0xFF} gives "0aff". */
    public static String encodeHexStr(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The & 0x0F after the shift drops the sign bits of a negative byte. For example,
            // (byte) 0xFF >> 4 is -1, which masks to 15 and gives 'f'.
            out[i * 2] = DIGITS[(data[i] >> 4) & 0x0F];
            out[i * 2 + 1] = DIGITS[data[i] & 0x0F];
        }
        return new String(out);
    }
}
