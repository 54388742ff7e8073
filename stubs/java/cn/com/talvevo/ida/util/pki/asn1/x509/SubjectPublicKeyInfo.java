// Replacement (real work): ASN.1 SubjectPublicKeyInfo over BouncyCastle's.
package cn.com.talvevo.ida.util.pki.asn1.x509;

import cn.com.talvevo.ida.util.pki.asn1.DERBitString;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;

public class SubjectPublicKeyInfo extends DERObject {
    public SubjectPublicKeyInfo(org.bouncycastle.asn1.x509.SubjectPublicKeyInfo spki) { super(spki); }

    /** The key itself (for RSA the DER RSAPublicKey, for SM2 the point). */
    public DERBitString getPublicKeyData() {
        return (DERBitString) wrap(org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(obj).getPublicKeyData());
    }
}
