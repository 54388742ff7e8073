package cn.com.talvevo.mctk.auth.pojo;

/**
 * The gateway's reply to /clientAsk: error code ("0" = ok), message and the original to sign.
 */
public class AskInfo {

	private String errorcode;
	private String errormsg;
	private CertPlugin certplugin;

	public String getErrorcode() {
		return errorcode;
	}

	public void setErrorcode(String errorcode) {
		this.errorcode = errorcode;
	}

	public String getErrormsg() {
		return errormsg;
	}

	public void setErrormsg(String errormsg) {
		this.errormsg = errormsg;
	}

	public CertPlugin getCertplugin() {
		return certplugin;
	}

	public void setCertplugin(CertPlugin certplugin) {
		this.certplugin = certplugin;
	}
}
