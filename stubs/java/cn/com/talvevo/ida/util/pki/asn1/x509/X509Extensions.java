// Replacement (real work): ASN.1 the extensions of a certificate, over BouncyCastle's Extensions.
package cn.com.talvevo.ida.util.pki.asn1.x509;

import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;
import java.util.Enumeration;
import java.util.Vector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;

public class X509Extensions extends DERObject {
    public X509Extensions(Extensions exts) { super(exts); }

    /** The extension ids (DERObjectIdentifier) in certificate order. */
    public Enumeration oids() {
        Vector<DERObjectIdentifier> v = new Vector<>();
        for (ASN1ObjectIdentifier o : Extensions.getInstance(obj).getExtensionOIDs()) v.add((DERObjectIdentifier) wrap(o));
        return v.elements();
    }

    public X509Extension getExtension(DERObjectIdentifier oid) {
        Extension e = Extensions.getInstance(obj).getExtension(ASN1ObjectIdentifier.getInstance(oid.getDERObject()));
        return e == null ? null : new X509Extension(e);
    }
}
