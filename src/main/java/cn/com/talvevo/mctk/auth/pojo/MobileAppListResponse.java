package cn.com.talvevo.mctk.auth.pojo;

import java.util.List;
import java.util.Map;

/**
 * IAM reply to authcenter/getMobileAppList: code ("0" = ok), message and the apps (name to value each).
 */
public class MobileAppListResponse extends IAMResponse {

	private List<Map<String, String>> data;

	public List<Map<String, String>> getData() {
		return data;
	}

	public void setData(List<Map<String, String>> data) {
		this.data = data;
	}
}
