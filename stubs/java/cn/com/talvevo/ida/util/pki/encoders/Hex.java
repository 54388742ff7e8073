// Replacement (real work): hexadecimal through BouncyCastle's Hex (lower-case ASCII digits).
package cn.com.talvevo.ida.util.pki.encoders;

public final class Hex {
    private Hex() {}

    public static byte[] encode(byte[] data) { return org.bouncycastle.util.encoders.Hex.encode(data); }
}
