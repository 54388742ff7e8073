package cn.com.talvevo.mctk.auth.pojo;

/**
 * What a local proxy is started with: the gateway (or target) address and port, the token and the app.
 */
public class ProxyServerRequest {

	private String gwAddress;
	private String gwProxyPort;
	private String token;
	private AppInfo appInfo;

	public String getGwAddress() {
		return gwAddress;
	}

	public void setGwAddress(String gwAddress) {
		this.gwAddress = gwAddress;
	}

	public String getGwProxyPort() {
		return gwProxyPort;
	}

	public void setGwProxyPort(String gwProxyPort) {
		this.gwProxyPort = gwProxyPort;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public AppInfo getAppInfo() {
		return appInfo;
	}

	public void setAppInfo(AppInfo appInfo) {
		this.appInfo = appInfo;
	}
}
