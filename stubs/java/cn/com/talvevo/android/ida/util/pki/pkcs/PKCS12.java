// Replacement (real work): the Android PKCS#12 helper, the toolkit PKCS12 plus path loading and .pfx writing.
package cn.com.talvevo.android.ida.util.pki.pkcs;

import cn.com.talvevo.android.ida.util.pki.util.SmSplitFile;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class PKCS12 extends cn.com.talvevo.ida.util.pki.pkcs.PKCS12 {
    public void load(String path) throws PKIException {
        try {
            load(Files.readAllBytes(Paths.get(path)));
        } catch (IOException e) {
            throw new PKIException(PKIException.IO, "read " + path, e);
        }
    }

    public byte[] generatePfxData(JKey privateKey, X509Cert cert, char[] pwd) throws PKIException {
        return build(privateKey, cert, pwd);
    }

    public void generatePfxFile(JKey privateKey, X509Cert cert, char[] pwd, String file) throws PKIException {
        try {
            SmSplitFile.createsm2File(build(privateKey, cert, pwd), file);
        } catch (IOException e) {
            throw new PKIException(PKIException.IO, "write " + file, e);
        }
    }
}
