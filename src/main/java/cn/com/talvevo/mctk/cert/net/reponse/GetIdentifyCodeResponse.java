package cn.com.talvevo.mctk.cert.net.reponse;

/**
 * The gateway reply to an identify-code or application request.
 */
public class GetIdentifyCodeResponse {

	private String errorcode;
	private String errormsg;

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
}
