/*
 * Stands in for FastBle (com.clj.fastble) in this build, which no registry here serves: only the
 * members that LinkManager calls.
 */
package com.clj.fastble.utils;

public class HexUtil {

    private static final char[] DIGITS_LOWER = "0123456789abcdef".toCharArray();

    /**
     * @return lower-case hex with no spaces
     */
    public static String encodeHexStr(byte[] data) {
        StringBuilder builder = new StringBuilder(data.length * 2);
        for (byte b : data) {
            builder.append(DIGITS_LOWER[(b >> 4) & 0x0f]).append(DIGITS_LOWER[b & 0x0f]);
        }
        return builder.toString();
    }
}
