package com.bradevel.htclib;

/**
 * Hex text of the bytes sent to and read from a reader, for logs and command matching.
 */
public class Util {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** Compact hex, e.g. "0000058050000000"; "" for null, since callers log before their null checks. */
    public static String byteToHexString(byte[] b) {
        return hex(b, "");
    }

    /** Hex with a space between bytes, e.g. "0B 00 01". */
    public static String byte2HexStr(byte[] b) {
        return hex(b, " ");
    }

    private static String hex(byte[] b, String sep) {
        if (b == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            if (sb.length() > 0) {
                sb.append(sep);
            }
            sb.append(HEX[(x >> 4) & 0x0F]).append(HEX[x & 0x0F]);
        }
        return sb.toString();
    }
}
