package cn.com.talvevo.mctk.auth.pojo;

/**
 * A QR authorization: the service of the QR code granted with a token, as the XML body of qr_authorization.
 */
public class AuthorizeRequest {

	private final String service;
	private final String serviceName;
	private final String userCert;
	private String token;

	public AuthorizeRequest(String service, String serviceName, String userCert) {
		this.service = service;
		this.serviceName = serviceName;
		this.userCert = userCert;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/** The gateway form: the token of the gateway login. */
	public String generateXML() {
		return xml("token");
	}

	/** The IAM form: the token is an IAM access token. */
	public String generateXMLForHB() {
		return xml("access_token");
	}

	private String xml(String tokenTag) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><authorization>" + tag("service", service)
				+ tag("service_name", serviceName) + tag("user_cert", userCert) + tag(tokenTag, token)
				+ "</authorization>";
	}

	private static String tag(String name, String value) {
		String text = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + name + ">" + text + "</" + name + ">";
	}
}
