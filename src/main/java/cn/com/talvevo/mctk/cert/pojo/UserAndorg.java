package cn.com.talvevo.mctk.cert.pojo;

/**
 * The reply to a user and organisation query; data holds them as the server sent them.
 */
public class UserAndorg {

	private String errCode;
	private String message;
	private String data;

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

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
