// Replacement (real work): ASN.1 any ASN.1 value; each wraps a BouncyCastle ASN1Primitive.
package cn.com.talvevo.ida.util.pki.asn1;

public interface DEREncodable {
    org.bouncycastle.asn1.ASN1Primitive getDERObject();
}
