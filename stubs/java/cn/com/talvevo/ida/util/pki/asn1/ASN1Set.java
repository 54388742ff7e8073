// Replacement (real work): ASN.1 SET.
package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1Encodable;

public abstract class ASN1Set extends DERObject {
    protected ASN1Set(ASN1Encodable obj) { super(org.bouncycastle.asn1.ASN1Set.getInstance(obj)); }

    public DEREncodable getObjectAt(int i) { return wrap(((org.bouncycastle.asn1.ASN1Set) obj).getObjectAt(i)); }
    public int size() { return ((org.bouncycastle.asn1.ASN1Set) obj).size(); }
}
