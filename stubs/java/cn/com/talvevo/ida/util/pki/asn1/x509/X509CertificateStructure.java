// Replacement (real work): ASN.1 the structure of an X.509 certificate, over BouncyCastle's Certificate.
package cn.com.talvevo.ida.util.pki.asn1.x509;

import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extensions;

public class X509CertificateStructure extends DERObject {
    public X509CertificateStructure(Certificate c) { super(c); }

    public SubjectPublicKeyInfo getSubjectPublicKeyInfo() {
        return new SubjectPublicKeyInfo(Certificate.getInstance(obj).getSubjectPublicKeyInfo());
    }

    /** null when the certificate has no extensions. */
    public X509Extensions getExtensions() {
        Extensions e = Certificate.getInstance(obj).getTBSCertificate().getExtensions();
        return e == null ? null : new X509Extensions(e);
    }
}
