package cn.com.talvevo.mctk.auth.pojo;

/**
 * IAM reply to authcenter/getIds: code ("0" = ok), message and the originals by login mode.
 */
public class IAMAskInfo extends IAMResponse {

	private IAMAskData data;

	public IAMAskData getData() {
		return data;
	}

	public void setData(IAMAskData data) {
		this.data = data;
	}
}
