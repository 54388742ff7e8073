/*
 * Keeps two pairs of result fields side by side. GwReponseParse fills errorcode and errormsg from
 * gateway replies, and errCode and message carry the JSON result.
 */
package cn.com.talvevo.mctk.cert.pojo;

/**
 * The reply to a certificate status change (gateway and JSON result fields).
 */
public class CertChangeReponse {

	/**
	 * After a gateway parse this is never null: a reply without the element reads as an empty
	 * string.
	 */
	private String errorcode;
	private String errormsg;
	/**
	 * GwReponseParse never sets this, so it stays null for gateway replies.
	 */
	private String errCode;
	private String message;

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
}
