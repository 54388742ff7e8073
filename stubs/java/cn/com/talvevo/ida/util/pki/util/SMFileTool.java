// Replacement (real work): password-protected SM2 key files, written and read as PKCS#12 (see PKCS12.build).
package cn.com.talvevo.ida.util.pki.util;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS12;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The toolkit's own container format is not known, so files made by the original toolkit are not readable here.
 */
public final class SMFileTool {
    private static X509Cert cert;
    private static JKey prvKey;

    private SMFileTool() {}

    public static void parseSMFile(String path, String pwd) throws PKIException {
        try {
            parseSMFile(new FileInputStream(path), pwd);
        } catch (IOException e) {
            throw new PKIException(PKIException.IO, "read " + path, e);
        }
    }

    public static void parseSMFile(InputStream in, String pwd) throws PKIException {
        PKCS12 p = new PKCS12();
        p.load(in);
        use(p, pwd);
    }

    public static void parseSMFile(byte[] data, String pwd) throws PKIException {
        PKCS12 p = new PKCS12();
        p.load(data);
        use(p, pwd);
    }

    private static synchronized void use(PKCS12 p, String pwd) throws PKIException {
        p.decrypt(pwd == null ? new char[0] : pwd.toCharArray());
        cert = p.getCertificate();
        prvKey = p.getPrivateKey();
    }

    /** The certificate of the file parsed last. */
    public static synchronized X509Cert getCert() { return cert; }

    /** The private key of the file parsed last. */
    public static synchronized JKey getPrvKey() { return prvKey; }

    /** A key file holding the certificate and its private key under the password. */
    public static byte[] genSM2FileFromJIT(String pwd, X509Cert cert, JKey privateKey) throws PKIException {
        return PKCS12.build(privateKey, cert, pwd == null ? new char[0] : pwd.toCharArray());
    }
}
