// Replacement (real work): an X.509 certificate over BouncyCastle's Certificate.
package cn.com.talvevo.ida.util.pki.cert;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509CertificateStructure;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.SoftLib;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Date;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;

public class X509Cert {
    private final Certificate cert;

    /** DER, Base64 or PEM. */
    public X509Cert(byte[] data) throws PKIException {
        try {
            cert = Certificate.getInstance(Parser.toDER(data));
        } catch (RuntimeException e) {
            throw new PKIException(PKIException.BAD_DATA, "not a certificate", e);
        }
    }

    public X509Cert(InputStream in) throws PKIException { this(readAll(in)); }

    public X509Cert(Certificate cert) { this.cert = cert; }

    private static byte[] readAll(InputStream in) throws PKIException {
        try (InputStream i = in) {
            return i.readAllBytes();
        } catch (IOException e) {
            throw new PKIException(PKIException.IO, "read certificate", e);
        }
    }

    public Certificate getCertificate() { return cert; }

    /** "SM2_Public" or "RSA_Public"; the bytes are the canonical DER SubjectPublicKeyInfo. */
    public JKey getPublicKey() {
        try {
            return SoftLib.publicKey(cert.getSubjectPublicKeyInfo());
        } catch (PKIException e) {
            try {
                return new JKey(JKey.RSA_PUBLIC, cert.getSubjectPublicKeyInfo().getEncoded("DER"));
            } catch (IOException io) {
                throw new IllegalStateException(io);
            }
        }
    }

    public String getSubject() { return cert.getSubject().toString(); }
    public String getIssuer() { return cert.getIssuer().toString(); }
    public Date getNotBefore() { return cert.getStartDate().getDate(); }
    public Date getNotAfter() { return cert.getEndDate().getDate(); }
    public BigInteger getSerialNumber() { return cert.getSerialNumber().getValue(); }
    public String getStringSerialNumber() { return getSerialNumber().toString(16).toUpperCase(); }
    public int getVersion() { return cert.getVersionNumber(); }

    /** e.g. "SM3withSM2", "SHA256WITHRSA". */
    public String getSignatureAlgName() {
        if (GMObjectIdentifiers.sm2sign_with_sm3.equals(cert.getSignatureAlgorithm().getAlgorithm())) return "SM3withSM2";
        return new DefaultAlgorithmNameFinder().getAlgorithmName(cert.getSignatureAlgorithm());
    }

    public byte[] getEncoded() throws PKIException {
        try {
            return cert.getEncoded("DER");
        } catch (IOException e) {
            throw new PKIException(PKIException.BAD_DATA, "encode certificate", e);
        }
    }

    public X509CertificateStructure getCertStructure() { return new X509CertificateStructure(cert); }

    /** Checks this certificate's signature with the issuer's public key. */
    public boolean verify(JKey issuerPublicKey, Session session) throws PKIException {
        try {
            return session.verifySign(new Mechanism(getSignatureAlgName()), issuerPublicKey,
                    cert.getTBSCertificate().getEncoded("DER"), cert.getSignature().getOctets());
        } catch (IOException e) {
            throw new PKIException(PKIException.BAD_DATA, "encode certificate", e);
        }
    }
}
