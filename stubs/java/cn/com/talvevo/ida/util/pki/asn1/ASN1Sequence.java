// Replacement (real work): ASN.1 SEQUENCE (DER or BER).
package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1Encodable;

public abstract class ASN1Sequence extends DERObject {
    protected ASN1Sequence(ASN1Encodable obj) { super(org.bouncycastle.asn1.ASN1Sequence.getInstance(obj)); }

    public DEREncodable getObjectAt(int i) { return wrap(((org.bouncycastle.asn1.ASN1Sequence) obj).getObjectAt(i)); }
    public int size() { return ((org.bouncycastle.asn1.ASN1Sequence) obj).size(); }
}
