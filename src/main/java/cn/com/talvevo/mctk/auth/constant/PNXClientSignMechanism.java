package cn.com.talvevo.mctk.auth.constant;

/**
 * The signature algorithms of logins and credentials: the key family (sent as SIGNALGID), the digest (sent as
 * ALGID) and the signature mechanism of the crypto session.
 */
public enum PNXClientSignMechanism {
	SHA1_RSA("RSA", "SHA1", "SHA1withRSAEncryption"),
	SHA256_RSA("RSA", "SHA256", "SHA256withRSAEncryption"),
	SM3_SM2("SM2", "SM3", "SM3withSM2Encryption");

	private final String encrptyMechanism;

	private final String digestMechanism;

	private final String signMechanism;

	PNXClientSignMechanism(String encrptyMechanism, String digestMechanism, String signMechanism) {
		this.encrptyMechanism = encrptyMechanism;
		this.digestMechanism = digestMechanism;
		this.signMechanism = signMechanism;
	}

	/** "RSA" or "SM2". */
	public String getEncrptyMechanism() {
		return encrptyMechanism;
	}

	public String getDigestMechanism() {
		return digestMechanism;
	}

	public String getSignMechanism() {
		return signMechanism;
	}
}
