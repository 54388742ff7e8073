// Replacement (real work): ASN.1 PKCS#7 EncryptedContentInfo (kept as read).
package cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7;

import cn.com.talvevo.ida.util.pki.asn1.DERObject;

public class EncryptedContentInfo extends DERObject {
    private EncryptedContentInfo(org.bouncycastle.asn1.ASN1Encodable o) { super(o); }

    public static EncryptedContentInfo getInstance(Object o) {
        if (o == null || o instanceof EncryptedContentInfo) return (EncryptedContentInfo) o;
        return new EncryptedContentInfo(org.bouncycastle.asn1.ASN1Sequence.getInstance(toBC(o)));
    }
}
