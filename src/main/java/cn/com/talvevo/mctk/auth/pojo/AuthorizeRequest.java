package cn.com.talvevo.mctk.auth.pojo;

import cn.com.talvevo.mctk.auth.netConfig.MessageAssembly;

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
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><authorization>" + MessageAssembly.tag("service", service)
				+ MessageAssembly.tag("service_name", serviceName) + MessageAssembly.tag("user_cert", userCert)
				+ MessageAssembly.tag(tokenTag, token) + "</authorization>";
	}
}
