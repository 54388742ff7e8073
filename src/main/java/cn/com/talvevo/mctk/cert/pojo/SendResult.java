/*
 * Pairs the result code and message with a SendMessage whose phone number tells where the identify
 * code went.
 */
package cn.com.talvevo.mctk.cert.pojo;

/**
 * The JSON reply to an identify-code request.
 */
public class SendResult {

	private String errCode;
	private String message;
	/**
	 * Stays null unless it is set, so check it before reading the phone number.
	 */
	private SendMessage data;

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

	public SendMessage getData() {
		return data;
	}

	public void setData(SendMessage data) {
		this.data = data;
	}
}
