/*
 * Plain holder of the four values of an add-password request; setters store what they are given
 * with no checks.
 */
package cn.com.talvevo.mctk.auth.pojo;

/**
 * IAM self-service request adding a password (pass/v1/addUserPassAPI); the pass token is the AES-encrypted password.
 */
public class AddPwdRequest {

	private String userId;
	private String usercode;
	private String passAccount;
	/**
	 * Expected to hold the password already encrypted as the class comment describes; this class
	 * does no encryption itself.
	 */
	private String passToken;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUsercode() {
		return usercode;
	}

	public void setUsercode(String usercode) {
		this.usercode = usercode;
	}

	public String getPassAccount() {
		return passAccount;
	}

	public void setPassAccount(String passAccount) {
		this.passAccount = passAccount;
	}

	public String getPassToken() {
		return passToken;
	}

	public void setPassToken(String passToken) {
		this.passToken = passToken;
	}
}
