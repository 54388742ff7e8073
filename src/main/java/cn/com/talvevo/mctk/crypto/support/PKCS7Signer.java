package cn.com.talvevo.mctk.crypto.support;

/**
 * PKCS#7 signing with the certificate and key chosen by their alias prefixes.
 */
public class PKCS7Signer extends CryptoSupport {

	private String certPre;

	private String keyPre;

	public PKCS7Signer() {
	}

	public PKCS7Signer(String certPre, String keyPre) {
		this.certPre = certPre;
		this.keyPre = keyPre;
	}
}
