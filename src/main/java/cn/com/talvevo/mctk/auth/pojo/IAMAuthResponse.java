package cn.com.talvevo.mctk.auth.pojo;

/**
 * IAM reply to a login (userClientAuth, userSecondAuth): code ("0" = ok), message and data.
 */
public class IAMAuthResponse extends IAMResponse {

	private IAMAuthData data;

	public IAMAuthData getData() {
		return data;
	}

	public void setData(IAMAuthData data) {
		this.data = data;
	}
}
