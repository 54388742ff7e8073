package cn.com.talvevo.mctk.cert.pojo;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS10;
import cn.com.talvevo.mctk.log.config.MLog;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

import java.io.File;
import java.nio.file.Files;

/**
 * A temporary public-key file (".softpub") left by a soft P10 request: line 1 is the P10, further lines the
 * encryption P10. Its private key waits beside it in the ".softpri" file of the same name, an encrypted PKCS#8
 * key under the PIN given for the request.
 */
public class PubFileVo {

	private String fileName;
	private String path;
	private String p10;
	private String encP10;
	private X509Cert cert;
	private String alias;
	private String repacleAlias;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getP10() {
		return p10;
	}

	public void setP10(String p10) {
		this.p10 = p10;
	}

	public String getEncP10() {
		return encP10;
	}

	public void setEncP10(String encP10) {
		this.encP10 = encP10;
	}

	public X509Cert getCert() {
		return cert;
	}

	public void setCert(X509Cert cert) {
		this.cert = cert;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getRepacleAlias() {
		return repacleAlias;
	}

	public void setRepacleAlias(String repacleAlias) {
		this.repacleAlias = repacleAlias;
	}

	/** The alias of the P10's key: Base64 of the SHA-1 of its public key, as for a certificate. */
	public String getP10Alias() throws PKIException {
		Session session = JCrypto.getInstance().openSession(JCrypto.JSOFT_LIB, null);
		PKCS10 pkcs10 = new PKCS10(session);
		pkcs10.load(p10.getBytes());
		return new String(Base64.encode(session.digest(new Mechanism("SHA1"), pkcs10.getPubKey().getKey())));
	}

	/** Whether the PIN opens the private key waiting beside this file. */
	public boolean isEquals(String pin) {
		try {
			File pri = new File(path.substring(0, path.lastIndexOf('.')) + ".softpri");
			new PKCS8EncryptedPrivateKeyInfo(Files.readAllBytes(pri.toPath())).decryptPrivateKeyInfo(
					new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(new BouncyCastleProvider())
							.build(pin == null ? new char[0] : pin.toCharArray()));
			return true;
		} catch (Exception e) {
			MLog.e("PubFileVo", "private key of " + fileName + " not opened", e);
			return false;
		}
	}

	@Override
	public String toString() {
		return "PubFileVo[" + path + "]";
	}
}
