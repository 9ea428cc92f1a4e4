/*
 * Turns bytes into upper-case hex text with one space between bytes and parses such text back; for
 * any array the two calls undo each other.
 */
package devin.com.linkmanager.util;

/**
 * 字节数组与十六进制文本的转换，文本形如 "23 23 AA AA 04 80 02 01 02 7A"
 */
public class DataUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * @return upper-case two-digit hex for each byte, one space between bytes
     */
    public static String printHexString(byte[] data) {
        StringBuilder builder = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                builder.append(' ');
            }
            // >> 4 on a negative byte sign-extends, so the & 0x0f is what keeps the index within 0
            // to 15; (byte) 0xAA gives "AA".
            builder.append(HEX[(data[i] >> 4) & 0x0f]).append(HEX[data[i] & 0x0f]);
        }
        return builder.toString();
    }

    /**
     * @param hexString text in the form printHexString gives
     * @return the bytes it stands for
     */
    public static byte[] hexStringToByte(String hexString) {
        // Spaces are dropped before pairing digits; an odd trailing digit is ignored because
        // length / 2 rounds down, and a non-hex pair makes parseInt throw NumberFormatException.
        String hex = hexString.replace(" ", "");
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // Pairs 80 to FF parse as 128 to 255 and the cast wraps them into negative bytes.
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }
}
