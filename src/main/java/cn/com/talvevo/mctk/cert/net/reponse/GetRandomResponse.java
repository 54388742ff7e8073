package cn.com.talvevo.mctk.cert.net.reponse;

/**
 * The reply to a challenge request: the random to sign (gateway and JSON result fields).
 */
public class GetRandomResponse {

	private String errorcode;
	private String errormsg;
	private String errCode;
	private String message;
	private String random;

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

	public String getErrCode() {
		return errCode;
	}

	public void setErrCode(String errCode) {
		this.errCode = errCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getRandom() {
		return random;
	}

	public void setRandom(String random) {
		this.random = random;
	}
}
