// Replacement (real work): ASN.1 BIT STRING (whole bytes).
package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;

public class DERBitString extends DERObject {
    DERBitString(ASN1Encodable obj) { super(ASN1BitString.getInstance(obj)); }

    public DERBitString(byte[] data) { this(new org.bouncycastle.asn1.DERBitString(data)); }

    public byte[] getBytes() { return ((ASN1BitString) obj).getBytes(); }
}
