// Replacement (real work): a BouncyCastle ContentSigner that signs through a toolkit Session.
package cn.com.talvevo.ida.util.pki.pkcs;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.RuntimeOperatorException;

final class SessionSigner implements ContentSigner {
    private final Session session;
    private final Mechanism mech;
    private final JKey key;
    private final AlgorithmIdentifier alg;
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

    SessionSigner(Session session, Mechanism mech, JKey key) throws PKIException {
        this.session = session;
        this.mech = mech;
        this.key = key;
        try {
            alg = new DefaultSignatureAlgorithmIdentifierFinder().find(mech.getMechanismType().toUpperCase().replace("ENCRYPTION", ""));
        } catch (IllegalArgumentException e) {
            throw new PKIException(PKIException.UNSUPPORTED, "signature mechanism " + mech, e);
        }
    }

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() { return alg; }

    @Override
    public OutputStream getOutputStream() { return buf; }

    @Override
    public byte[] getSignature() {
        try {
            return session.sign(mech, key, buf.toByteArray());
        } catch (PKIException e) {
            throw new RuntimeOperatorException(e.getMessage(), e);
        }
    }

    /** The PKIException behind a failed signature, if any. */
    static PKIException unwrap(Exception e, String what) {
        for (Throwable t = e; t != null; t = t.getCause()) if (t instanceof PKIException) return (PKIException) t;
        return new PKIException(PKIException.CRYPTO, what, e);
    }
}
