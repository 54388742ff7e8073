// Replacement (real work): PKCS#10 requests through BouncyCastle's builder, signed through the session.
package cn.com.talvevo.ida.util.pki.pkcs;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.DEREncodable;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.SoftLib;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;

public class PKCS10 {
    private final Session session;
    private PKCS10CertificationRequest request;

    public PKCS10(Session session) { this.session = session; }

    /** A request as DER, Base64 or PEM. */
    public void load(byte[] p10) throws PKIException {
        try {
            request = new PKCS10CertificationRequest(Parser.toDER(p10));
        } catch (Exception e) {
            throw e instanceof PKIException ? (PKIException) e : new PKIException(PKIException.BAD_DATA, "not a PKCS#10 request", e);
        }
    }

    /** The request's public key, in the same form as X509Cert.getPublicKey(). */
    public JKey getPubKey() throws PKIException { return SoftLib.publicKey(request.getSubjectPublicKeyInfo()); }

    /**
     * Builds and signs a request; the result is its DER as single-line Base64 text. extensions, when given, is an
     * Extensions value (BouncyCastle, a DEREncodable of one, or its DER bytes), sent as the extensionRequest attribute.
     */
    public byte[] generateCertificationRequestData_B64(String sigAlg, String subjectDN, JKey publicKey, Object extensions,
            JKey privateKey) throws PKIException {
        try {
            PKCS10CertificationRequestBuilder b = new PKCS10CertificationRequestBuilder(new X500Name(subjectDN),
                    SubjectPublicKeyInfo.getInstance(publicKey.getKey()));
            if (extensions != null) {
                Object e = extensions instanceof DEREncodable ? ((DEREncodable) extensions).getDERObject() : extensions;
                b.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, Extensions.getInstance(e));
            }
            return Base64.encode(b.build(new SessionSigner(session, new Mechanism(sigAlg), privateKey)).getEncoded());
        } catch (Exception e) {
            throw SessionSigner.unwrap(e, "build PKCS#10 request");
        }
    }
}
