package cn.com.talvevo.mctk.auth.pojo;

/**
 * IAM self-service request for a user's password data.
 */
public class UserPassRequest {

	private String userName;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
