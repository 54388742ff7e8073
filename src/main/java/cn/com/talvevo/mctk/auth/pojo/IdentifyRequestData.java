package cn.com.talvevo.mctk.auth.pojo;

/**
 * What a request for a verification code carries, before it is wrapped into paramJson.
 */
public class IdentifyRequestData extends PassData {

	private String timestamp;

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
