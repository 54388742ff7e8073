// Replacement (real work): PKCS#12 through the JCA "PKCS12" key store of a private BouncyCastle provider instance.
package cn.com.talvevo.ida.util.pki.pkcs;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.SoftLib;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Collections;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

public class PKCS12 {
    private byte[] data;
    private X509Cert cert;
    private JKey key;

    public void load(InputStream in) throws PKIException {
        try (InputStream i = in) {
            data = i.readAllBytes();
        } catch (IOException e) {
            throw new PKIException(PKIException.IO, "read PKCS#12", e);
        }
    }

    public void load(byte[] data) throws PKIException {
        if (data == null) throw new PKIException(PKIException.BAD_DATA, "no PKCS#12 data");
        this.data = data;
    }

    /** Opens the loaded file with the password and takes its first key entry. */
    public void decrypt(char[] pwd) throws PKIException {
        if (data == null) throw new PKIException(PKIException.BAD_DATA, "no PKCS#12 data loaded");
        KeyStore ks;
        try {
            ks = KeyStore.getInstance("PKCS12", SoftLib.BC);
            ks.load(new ByteArrayInputStream(data), pwd);
        } catch (Exception e) {
            throw new PKIException(PKIException.BAD_PASSWORD, "wrong password or not a PKCS#12 file", e);
        }
        try {
            for (String alias : Collections.list(ks.aliases())) {
                if (!ks.isKeyEntry(alias)) continue;
                key = SoftLib.privateKey(ks.getKey(alias, pwd).getEncoded());
                Certificate c = ks.getCertificate(alias);
                cert = c == null ? null : new X509Cert(c.getEncoded());
                return;
            }
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException(PKIException.BAD_DATA, "read PKCS#12 key entry", e);
        }
        throw new PKIException(PKIException.BAD_DATA, "no key in PKCS#12 file");
    }

    public X509Cert getCertificate() { return cert; }
    public JKey getPrivateKey() { return key; }

    /** A PKCS#12 file (3DES key and certificate bags) holding one key with its certificate. */
    public static byte[] build(JKey privateKey, X509Cert cert, char[] pwd) throws PKIException {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12-3DES-3DES", SoftLib.BC);
            ks.load(null, null);
            PrivateKey k = new JcaPEMKeyConverter().setProvider(SoftLib.BC)
                    .getPrivateKey(SoftLib.privateKeyInfo(privateKey));
            Certificate c = new JcaX509CertificateConverter().setProvider(SoftLib.BC)
                    .getCertificate(new X509CertificateHolder(cert.getCertificate()));
            ks.setKeyEntry("1", k, pwd, new Certificate[] {c});
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ks.store(out, pwd);
            return out.toByteArray();
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException(PKIException.CRYPTO, "build PKCS#12", e);
        }
    }
}
