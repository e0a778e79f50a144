package net.za.pwnconsulting.javaconfig.utils;

/**
 * Hex encoding as the LogMon UDP protocol uses it: every byte of the text (platform default
 * charset) as two hex digits.
 */
public class StringUtils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String hexEncodeAsString(String pString) {
        byte[] vBytes = pString.getBytes();
        StringBuffer vHex = new StringBuffer(vBytes.length * 2);
        for (int i = 0; i < vBytes.length; i++) {
            vHex.append(HEX_DIGITS[(vBytes[i] >> 4) & 0x0F]).append(HEX_DIGITS[vBytes[i] & 0x0F]);
        }
        return vHex.toString();
    }

    public static String hexEncodeAsString(StringBuffer pString) {
        return hexEncodeAsString(pString.toString());
    }

    /**
     * The reverse of hexEncodeAsString: two hex digits, of either case, per byte.
     */
    public static byte[] hexDecodeAsBytes(String pHex) {
        byte[] vBytes = new byte[pHex.length() / 2];
        for (int i = 0; i < vBytes.length; i++) {
            vBytes[i] = (byte) Integer.parseInt(pHex.substring(2 * i, 2 * i + 2), 16);
        }
        return vBytes;
    }

}
