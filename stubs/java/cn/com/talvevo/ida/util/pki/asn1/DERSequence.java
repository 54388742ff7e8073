// Replacement (real work): ASN.1 SEQUENCE.
package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1Encodable;

public class DERSequence extends ASN1Sequence {
    DERSequence(ASN1Encodable obj) { super(obj); }

    public DERSequence(ASN1EncodableVector v) { this(new org.bouncycastle.asn1.DERSequence(v.toBC())); }

    public static DERSequence getInstance(Object o) {
        if (o == null || o instanceof DERSequence) return (DERSequence) o;
        return new DERSequence(org.bouncycastle.asn1.ASN1Sequence.getInstance(o instanceof byte[] ? o : toBC(o)));
    }
}
