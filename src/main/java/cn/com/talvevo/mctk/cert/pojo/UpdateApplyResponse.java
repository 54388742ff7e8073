package cn.com.talvevo.mctk.cert.pojo;

/**
 * The gateway reply to a certificate update application.
 */
public class UpdateApplyResponse {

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
