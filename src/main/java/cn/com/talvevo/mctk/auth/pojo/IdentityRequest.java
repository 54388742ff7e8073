/*
 * Holder of a verification-code request. paramJson carries an IdentifyRequestData already wrapped
 * as a string, and userId is sent alongside it.
 */
package cn.com.talvevo.mctk.auth.pojo;

/**
 * IAM self-service request for a verification code (selfUser/v1/common/sendIdentifyingCodeApp).
 */
public class IdentityRequest {

	private String paramJson;
	private String userId;

	public String getParamJson() {
		return paramJson;
	}

	public void setParamJson(String paramJson) {
		this.paramJson = paramJson;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
