package cn.com.talvevo.mctk.cert.pojo;

/**
 * The JSON reply to a certificate application task or a code request.
 */
public class ApplyResult {

	private String errCode;
	private String message;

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
