// Replacement (real work): a key store entry, a certificate with its key under an alias.
package cn.com.talvevo.ida.util.pki.keystore;

import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;

public class KeyEntry {
    private X509Cert cert;
    private JKey key;
    private String ailas;

    public X509Cert getCert() { return cert; }
    public void setCert(X509Cert cert) { this.cert = cert; }
    public JKey getKey() { return key; }
    public void setKey(JKey key) { this.key = key; }
    public String getAilas() { return ailas; }
    public void setAilas(String ailas) { this.ailas = ailas; }
}
