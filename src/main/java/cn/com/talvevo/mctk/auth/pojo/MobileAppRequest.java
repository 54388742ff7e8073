/*
 * Holds the three values of a mobile app lookup, an app code, a token and an app type, as plain
 * strings set and read through accessors without checks.
 */
package cn.com.talvevo.mctk.auth.pojo;

/**
 * IAM request for the mobile apps of a token.
 */
public class MobileAppRequest {

	private String appCode;
	private String token;
	private String appType;

	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getAppType() {
		return appType;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}
}
