package cn.com.talvevo.mctk.cert.net;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.pojo.CertIAMPublicKey;
import cn.com.talvevo.mctk.cert.util.EncUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Bodies of the CA gateway requests (gateway format, used while CertUrlUtil.JSONMODEL_PATH is empty). The
 * service is the request path and the "Service-Type" header; the body is a flat XML document in UTF-8:
 *
 * <pre>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 * &lt;request&gt;
 *   &lt;p10&gt;MIIB...&lt;/p10&gt;                         one element per field, text XML-escaped
 *   &lt;attrs&gt;&lt;attr name="deviceType"&gt;1&lt;/attr&gt;&lt;/attrs&gt;   user attributes, when there are any
 * &lt;/request&gt;
 * </pre>
 *
 * Empty or null fields are left out. The fields of each request are those of its JSON twin in MakeRequest
 * where there is one: identifier, subject, p10, doubleP10 (certificate download); certSn (challenge);
 * signData, p10, doubleP10, updateType (renewal); telNumber, uniqueSign, certType, deviceId (identify codes
 * and applications); signData, type, desc, reason (status change); certInfo, appName, certSn (organisation
 * queries); ets, p10, doubleP10 (delay); applyId, certType (update application); keyId, userName, identifier,
 * certType, channelCode (IAM, with userName and identifier encrypted to the IAM key, Base64). The reply is
 * described in GwReponseParse.
 */
public class MessageAssembly {

	private static StringBuffer request(Map<String, String> attrs, String... nameValues) {
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?><request>");
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			if (nameValues[i + 1] != null && !nameValues[i + 1].isEmpty()) {
				sb.append('<').append(nameValues[i]).append('>').append(escape(nameValues[i + 1])).append("</")
						.append(nameValues[i]).append('>');
			}
		}
		if (attrs != null && !attrs.isEmpty()) {
			sb.append("<attrs>");
			for (Map.Entry<String, String> e : attrs.entrySet()) {
				sb.append("<attr name=\"").append(escape(e.getKey())).append("\">").append(escape(e.getValue()))
						.append("</attr>");
			}
			sb.append("</attrs>");
		}
		return sb.append("</request>");
	}

	private static String escape(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static StringBuffer appendCABodyRequest(String identifier, String p10, String doubleP10,
			Map<String, String> attrs) {
		return request(attrs, "identifier", identifier, "p10", p10, "doubleP10", doubleP10);
	}

	public static StringBuffer appendCABodyRequest(String identifier, String subject, String p10, String doubleP10,
			Map<String, String> attrs) {
		return request(attrs, "identifier", identifier, "subject", subject, "p10", p10, "doubleP10", doubleP10);
	}

	/** As appendCABodyRequest, with each attribute value encrypted by EncUtil and Base64-encoded. */
	public static StringBuffer appendCABodyEncRequest(String identifier, String p10, String doubleP10,
			Map<String, String> attrs) throws IOException {
		try {
			return appendCABodyRequest(identifier, p10, doubleP10, MakeRequest.getEncMap(attrs));
		} catch (PKIException e) {
			throw new IOException("encrypt user attributes", e);
		}
	}

	public static StringBuffer appendCertSnBodyRequest(String certSn) {
		return request(null, "certSn", certSn);
	}

	public static StringBuffer appendUdCertCABodyRequest(String signData, String p10, String doubleP10,
			String updateType) {
		return request(null, "signData", signData, "p10", p10, "doubleP10", doubleP10, "updateType", updateType);
	}

	public static StringBuffer appendgetIdentifyCodeRequest(String telNumber, String uniqueSign, String certType,
			String deviceId, Map<String, String> attrs) {
		return request(attrs, "telNumber", telNumber, "uniqueSign", uniqueSign, "certType", certType, "deviceId",
				deviceId);
	}

	public static StringBuffer appendgetSmsAuthizeCodeRequest(String telNumber, String uniqueSign, String certType,
			String deviceId) {
		return request(null, "telNumber", telNumber, "uniqueSign", uniqueSign, "certType", certType, "deviceId",
				deviceId);
	}

	public static StringBuffer appendCertChangeRequest(String signData, String type, String desc, String reason) {
		return request(null, "signData", signData, "type", type, "desc", desc, "reason", reason);
	}

	public static StringBuffer appendCAMechanismRequest(String certInfo, String appName) {
		return request(null, "certInfo", certInfo, "appName", appName);
	}

	public static StringBuffer appendCAMechanismRequestSN(String certSn) {
		return request(null, "certSn", certSn);
	}

	public static StringBuffer appendRAIdentifierRequest(String certInfo) {
		return request(null, "certInfo", certInfo);
	}

	public static StringBuffer appendRAIdentifierRequest_Guangzhou(String certInfo) {
		return request(null, "certInfo", certInfo);
	}

	public static StringBuffer appendDLCertCABodyRequest(String ets, String p10, String doubleP10) {
		return request(null, "ets", ets, "p10", p10, "doubleP10", doubleP10);
	}

	public static StringBuffer appendUdApplyCertCABodyRequest(String applyId, int certType) {
		return request(null, "applyId", applyId, "certType", String.valueOf(certType));
	}

	public static StringBuffer createCertTaskIAM(String userName, String identifier, String certType,
			String channelCode, Map<String, String> attrs, CertIAMPublicKey key) throws PNXCertException {
		return request(attrs, "keyId", key.getKeyId(), "userName", enc(userName, key), "identifier",
				enc(identifier, key), "certType", certType, "channelCode", channelCode);
	}

	public static StringBuffer getCertCodeByIAM(String userName, String identifier, String certType,
			String channelCode, CertIAMPublicKey key) throws PNXCertException {
		return createCertTaskIAM(userName, identifier, certType, channelCode, null, key);
	}

	/** @throws PNXCertException C0100129 when the value cannot be encrypted to the key */
	private static String enc(String value, CertIAMPublicKey key) throws PNXCertException {
		try {
			return value == null ? null
					: Base64.encodeToString(EncUtil.encData(value.getBytes(StandardCharsets.UTF_8), key.getKey()));
		} catch (PKIException e) {
			throw new PNXCertException("C0100129", e);
		}
	}
}
