// Replacement (real work): ASN.1 OCTET STRING.
package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1Encodable;

public abstract class ASN1OctetString extends DERObject {
    protected ASN1OctetString(ASN1Encodable obj) { super(org.bouncycastle.asn1.ASN1OctetString.getInstance(obj)); }

    public byte[] getOctets() { return ((org.bouncycastle.asn1.ASN1OctetString) obj).getOctets(); }
}
