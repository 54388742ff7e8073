// Replacement (real work): ASN.1 AlgorithmIdentifier over BouncyCastle's.
package cn.com.talvevo.ida.util.pki.asn1.x509;

import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class AlgorithmIdentifier extends DERObject {
    private AlgorithmIdentifier(org.bouncycastle.asn1.x509.AlgorithmIdentifier a) { super(a); }

    /** An algorithm with its parameters absent. */
    public AlgorithmIdentifier(DERObjectIdentifier oid) {
        this(new org.bouncycastle.asn1.x509.AlgorithmIdentifier(ASN1ObjectIdentifier.getInstance(oid.getDERObject())));
    }

    public static AlgorithmIdentifier getInstance(Object o) {
        if (o == null || o instanceof AlgorithmIdentifier) return (AlgorithmIdentifier) o;
        return new AlgorithmIdentifier(org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(toBC(o)));
    }
}
