// Replacement (real work): ASN.1 PKCS#7 IssuerAndSerialNumber (kept as read).
package cn.com.talvevo.ida.util.pki.asn1.pkcs;

import cn.com.talvevo.ida.util.pki.asn1.DERObject;

public class IssuerAndSerialNumber extends DERObject {
    private IssuerAndSerialNumber(org.bouncycastle.asn1.ASN1Encodable o) { super(o); }

    public static IssuerAndSerialNumber getInstance(Object o) {
        if (o == null || o instanceof IssuerAndSerialNumber) return (IssuerAndSerialNumber) o;
        return new IssuerAndSerialNumber(org.bouncycastle.asn1.ASN1Sequence.getInstance(toBC(o)));
    }
}
