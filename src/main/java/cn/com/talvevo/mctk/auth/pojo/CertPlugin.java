package cn.com.talvevo.mctk.auth.pojo;

/**
 * The certificate part of the gateway's /clientAsk reply: the server token (original) the client signs.
 */
public class CertPlugin {

	private String original;

	public String getOriginal() {
		return original;
	}

	public void setOriginal(String original) {
		this.original = original;
	}
}
