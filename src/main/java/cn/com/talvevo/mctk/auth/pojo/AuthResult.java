/*
 * Holder of a login result. For gateway replies, GwReponseParse.parseAuthXml sets each field from
 * the first element of the same name, leaving null where the element is missing. parseOAuthXml
 * uses the same parse, so an OAuth reply fills the same fields.
 */
package cn.com.talvevo.mctk.auth.pojo;

/**
 * The result of a login: code ("0" = ok), message, token and user, and from the gateway its apps, proxy port and QR key.
 */
public class AuthResult {

	private String errorcode;
	private String errormsg;
	private String token;
	/**
	 * Kept as the text read from the reply; no number is parsed from it.
	 */
	private String tokenTTL;
	private String otpseed;
	private String userid;
	private String userAttr;
	private String username;
	/**
	 * For OAuth logins and code requests this carries the code, since parseOAuthXml returns this
	 * same parse.
	 */
	private String authorizationCode;
	private String enckey;
	private String proxyPort;
	/**
	 * For parsed replies, one entry for each app element in document order, and an empty array,
	 * not null, when the reply lists no apps.
	 */
	private AppInfo[] appinfos;

	public String getErrorcode() {
		return errorcode;
	}

	public void setErrorcode(String errorcode) {
		this.errorcode = errorcode;
	}

	public String getErrormsg() {
		return errormsg;
	}

	public void setErrormsg(String errormsg) {
		this.errormsg = errormsg;
	}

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

	public String getOtpseed() {
		return otpseed;
	}

	public void setOtpseed(String otpseed) {
		this.otpseed = otpseed;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getUserAttr() {
		return userAttr;
	}

	public void setUserAttr(String userAttr) {
		this.userAttr = userAttr;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getAuthorizationCode() {
		return authorizationCode;
	}

	public void setAuthorizationCode(String authorizationCode) {
		this.authorizationCode = authorizationCode;
	}

	public String getEnckey() {
		return enckey;
	}

	public void setEnckey(String enckey) {
		this.enckey = enckey;
	}

	public String getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(String proxyPort) {
		this.proxyPort = proxyPort;
	}

	public AppInfo[] getAppinfos() {
		return appinfos;
	}

	public void setAppinfos(AppInfo[] appinfos) {
		this.appinfos = appinfos;
	}
}
