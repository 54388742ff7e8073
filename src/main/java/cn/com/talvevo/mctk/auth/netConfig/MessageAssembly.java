package cn.com.talvevo.mctk.auth.netConfig;

/**
 * Builds the authentication credential XML: the attached PKCS#7 signature (Base64) for an app, with an optional
 * version in the head and an optional PIN (key_pin, first in the body).
 */
public final class MessageAssembly {

	private MessageAssembly() {
	}

	public static String createAttachRequest(String signData, String appId) {
		return createAttachRequest(signData, appId, null, false, null);
	}

	public static String createAttachRequest(String signData, String appId, String version) {
		return createAttachRequest(signData, appId, version, false, null);
	}

	public static String createAttachRequest(String signData, String appId, boolean withPin, String pin) {
		return createAttachRequest(signData, appId, null, withPin, pin);
	}

	public static String createAttachRequest(String signData, String appId, String version, boolean withPin,
			String pin) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><message><head>");
		if (version != null) {
			sb.append(tag("version", version));
		}
		sb.append(tag("service_type", "AuthenService")).append("</head><body>");
		if (withPin) {
			sb.append(tag("key_pin", pin));
		}
		sb.append(tag("app_id", appId)).append(tag("auth_mode", "cert")).append(tag("attach", signData));
		return sb.append("</body></message>").toString();
	}

	/** An element with the value as its text (XML-escaped; null as empty). */
	public static String tag(String name, String value) {
		String text = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + name + ">" + text + "</" + name + ">";
	}
}
