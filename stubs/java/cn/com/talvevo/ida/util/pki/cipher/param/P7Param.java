// Replacement (real work): what PKCS7 needs for one signer, or for an envelope.
package cn.com.talvevo.ida.util.pki.cipher.param;

import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;

public class P7Param {
    private JKey key;
    private Mechanism mechanism;
    private X509Cert[] certs;
    private Mechanism[] keyMechanisms;

    /** Signer: private key, signature mechanism, certificates (the first is the signer's); the rest is unused. */
    public void SetSignParam(JKey privateKey, Mechanism signMech, X509Cert[] certs, Object authAttrs, Object unauthAttrs, Object crls) {
        this.key = privateKey;
        this.mechanism = signMech;
        this.certs = certs;
    }

    /** Envelope: content key, content cipher, recipient certificates and the key-transport mechanism of each. */
    public void SetEnvParam(JKey contentKey, Mechanism contentMech, X509Cert[] recipients, Mechanism[] keyMechs) {
        this.key = contentKey;
        this.mechanism = contentMech;
        this.certs = recipients;
        this.keyMechanisms = keyMechs;
    }

    public JKey getKey() { return key; }
    public Mechanism getMechanism() { return mechanism; }
    public X509Cert[] getCerts() { return certs; }
    public Mechanism[] getKeyMechanisms() { return keyMechanisms; }
}
