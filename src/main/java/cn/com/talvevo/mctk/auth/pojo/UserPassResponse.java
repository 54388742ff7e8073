package cn.com.talvevo.mctk.auth.pojo;

/**
 * IAM self-service reply with a user's password data.
 */
public class UserPassResponse extends IAMResponse {

	private PassData data;

	public PassData getData() {
		return data;
	}

	public void setData(PassData data) {
		this.data = data;
	}
}
