/*
 * Base IAM reply with code and message, extended by IAMAskInfo and IAMAuthResponse, which add
 * their own data.
 */
package cn.com.talvevo.mctk.auth.pojo;

/**
 * IAM self-service reply: code ("0" = ok) and message.
 */
public class IAMResponse {

	private String code;
	private String message;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
