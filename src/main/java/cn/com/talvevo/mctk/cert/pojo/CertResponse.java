package cn.com.talvevo.mctk.cert.pojo;

/**
 * A CA reply carrying issued certificates: the gateway result (errorcode/errormsg) or the JSON one
 * (errCode/message), the signing and encryption P7Bs, the encryption key as the CA sent it, and the renewal fields.
 */
public class CertResponse extends CertChangeReponse {

	private String p7b;
	private String doubleP7b;
	private String doubleEncryptedPrivateKey;
	private String doubleEncryptedSessionKey;
	private String sessionKeyAlg;
	private String oldCertSn;
	private String raReturnResult;

	public String getP7b() {
		return p7b;
	}

	public void setP7b(String p7b) {
		this.p7b = p7b;
	}

	public String getDoubleP7b() {
		return doubleP7b;
	}

	public void setDoubleP7b(String doubleP7b) {
		this.doubleP7b = doubleP7b;
	}

	public String getDoubleEncryptedPrivateKey() {
		return doubleEncryptedPrivateKey;
	}

	public void setDoubleEncryptedPrivateKey(String doubleEncryptedPrivateKey) {
		this.doubleEncryptedPrivateKey = doubleEncryptedPrivateKey;
	}

	public String getDoubleEncryptedSessionKey() {
		return doubleEncryptedSessionKey;
	}

	public void setDoubleEncryptedSessionKey(String doubleEncryptedSessionKey) {
		this.doubleEncryptedSessionKey = doubleEncryptedSessionKey;
	}

	public String getSessionKeyAlg() {
		return sessionKeyAlg;
	}

	public void setSessionKeyAlg(String sessionKeyAlg) {
		this.sessionKeyAlg = sessionKeyAlg;
	}

	public String getOldCertSn() {
		return oldCertSn;
	}

	public void setOldCertSn(String oldCertSn) {
		this.oldCertSn = oldCertSn;
	}

	public String getRaReturnResult() {
		return raReturnResult;
	}

	public void setRaReturnResult(String raReturnResult) {
		this.raReturnResult = raReturnResult;
	}
}
