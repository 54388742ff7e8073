// Replacement (real work): ASN.1 SET.
package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1Encodable;

public class DERSet extends ASN1Set {
    DERSet(ASN1Encodable obj) { super(obj); }

    public DERSet(ASN1EncodableVector v) { this(new org.bouncycastle.asn1.DERSet(v.toBC())); }
}
