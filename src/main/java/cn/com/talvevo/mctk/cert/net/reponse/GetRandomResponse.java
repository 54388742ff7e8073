package cn.com.talvevo.mctk.cert.net.reponse;

import cn.com.talvevo.mctk.cert.pojo.CertChangeReponse;

/**
 * The reply to a challenge request: the random to sign (gateway and JSON result fields).
 */
public class GetRandomResponse extends CertChangeReponse {

	private String random;

	public String getRandom() {
		return random;
	}

	public void setRandom(String random) {
		this.random = random;
	}
}
