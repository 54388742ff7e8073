/*
 * Holder of the data part of an IAM login reply; setters store values as given, with no checks.
 */
package cn.com.talvevo.mctk.auth.pojo;

/**
 * The data of an IAM login reply.
 */
public class IAMAuthData {

	/**
	 * In a first-step reply (AuthFirstResult), this token is what the second step sends as
	 * authCode.
	 */
	private String token;
	private String tokenTTL;
	/**
	 * Named otpSeed and userId here, while the gateway's AuthResult uses otpseed and userid; the
	 * names must be mapped by hand when one is copied into the other.
	 */
	private String otpSeed;
	private String userId;
	private String userAttr;
	private String userCode;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getTokenTTL() {
		return tokenTTL;
	}

	public void setTokenTTL(String tokenTTL) {
		this.tokenTTL = tokenTTL;
	}

	public String getOtpSeed() {
		return otpSeed;
	}

	public void setOtpSeed(String otpSeed) {
		this.otpSeed = otpSeed;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserAttr() {
		return userAttr;
	}

	public void setUserAttr(String userAttr) {
		this.userAttr = userAttr;
	}

	public String getUserCode() {
		return userCode;
	}

	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}
}
