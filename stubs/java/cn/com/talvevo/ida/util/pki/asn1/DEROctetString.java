// Replacement (real work): ASN.1 OCTET STRING.
package cn.com.talvevo.ida.util.pki.asn1;

import java.io.IOException;
import java.io.UncheckedIOException;
import org.bouncycastle.asn1.ASN1Encodable;

public class DEROctetString extends ASN1OctetString {
    DEROctetString(ASN1Encodable obj) { super(obj); }

    public DEROctetString(byte[] octets) { this(new org.bouncycastle.asn1.DEROctetString(octets)); }

    /** Holds the DER encoding of a value. */
    public DEROctetString(DEREncodable value) { this(der(value)); }

    private static byte[] der(DEREncodable v) {
        try {
            return v.getDERObject().getEncoded("DER");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
