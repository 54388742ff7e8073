// Replacement (real work): ASN.1 reading/writing through BouncyCastle, and Base64/PEM text detection.
package cn.com.talvevo.ida.util.pki;

import cn.com.talvevo.ida.util.pki.asn1.DEREncodable;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.bouncycastle.asn1.ASN1Primitive;

public final class Parser {
    private Parser() {}

    public static DERObject writeBytes2DERObj(byte[] der) throws PKIException {
        try {
            return DERObject.wrap(ASN1Primitive.fromByteArray(der));
        } catch (IOException | RuntimeException e) {
            throw new PKIException(PKIException.BAD_DATA, "not DER data", e);
        }
    }

    public static byte[] writeDERObj2Bytes(DEREncodable o) throws PKIException {
        try {
            return o.getDERObject().getEncoded("DER");
        } catch (IOException e) {
            throw new PKIException(PKIException.BAD_DATA, "DER encoding failed", e);
        }
    }

    /** True for Base64 text (PEM armour allowed), false for DER or anything else. */
    public static boolean isBase64Encode(byte[] data) {
        if (data == null || data.length == 0 || isDER(data)) return false;
        return new String(convertBase64(data), StandardCharsets.ISO_8859_1).matches("[A-Za-z0-9+/]+={0,2}");
    }

    /** The Base64 text without PEM armour lines and whitespace. */
    public static byte[] convertBase64(byte[] data) {
        String s = new String(data, StandardCharsets.ISO_8859_1).replaceAll("-----[^-]*-----", "").replaceAll("\\s", "");
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** DER bytes from DER, Base64 or PEM input. */
    public static byte[] toDER(byte[] data) throws PKIException {
        if (data == null || data.length == 0) throw new PKIException(PKIException.BAD_DATA, "no data");
        if (isDER(data)) return data;
        try {
            return Base64.decode(convertBase64(data));
        } catch (IllegalArgumentException e) {
            throw new PKIException(PKIException.BAD_DATA, "neither DER nor Base64", e);
        }
    }

    private static boolean isDER(byte[] data) {
        if (data[0] != 0x30) return false;
        try {
            ASN1Primitive.fromByteArray(data);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
