/*
 * Reads a QR authorization reply through GwReponseParse; code and message are set only by fromXML.
 */
package cn.com.talvevo.mctk.auth.pojo;

import cn.com.talvevo.mctk.auth.netConfig.GwReponseParse;

import org.w3c.dom.Element;

/**
 * The reply to a QR authorization: &lt;result&gt;&lt;code&gt;0&lt;/code&gt;&lt;message/&gt;&lt;/result&gt;,
 * code "0" meaning granted.
 */
public class AuthorizeResult {

	private String code;
	private String message;

	/** @return null for an empty reply */
	public static AuthorizeResult fromXML(byte[] xml) throws Exception {
		Element root = GwReponseParse.parse(xml);
		if (root == null) {
			return null;
		}
		AuthorizeResult result = new AuthorizeResult();
		// The text of the first code element anywhere under the root; a missing element leaves
		// null.
		result.code = GwReponseParse.text(root, "code");
		result.message = GwReponseParse.text(root, "message");
		return result;
	}

	public boolean isSuccess() {
		// Only the exact text "0" counts as granted, so null, " 0" or "00" all report failure.
		return "0".equals(code);
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
