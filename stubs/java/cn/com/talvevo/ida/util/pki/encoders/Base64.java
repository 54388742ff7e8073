// Replacement (real work): Base64 through java.util.Base64 (one line out, lenient in).
package cn.com.talvevo.ida.util.pki.encoders;

import java.nio.charset.StandardCharsets;

public final class Base64 {
    private Base64() {}

    public static byte[] encode(byte[] data) { return java.util.Base64.getEncoder().encode(data); }
    public static String encodeToString(byte[] data) { return java.util.Base64.getEncoder().encodeToString(data); }
    public static byte[] decode(String data) { return java.util.Base64.getMimeDecoder().decode(data.trim()); }
    public static byte[] decode(byte[] data) { return decode(new String(data, StandardCharsets.US_ASCII)); }
}
