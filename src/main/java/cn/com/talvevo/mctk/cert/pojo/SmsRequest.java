/*
 * Holds a certificate type, a unique sign and user attributes, the base that CertApply,
 * CertApplyAndDown, ApplyCodeRequest and QryMcsCertRequest extend.
 */
package cn.com.talvevo.mctk.cert.pojo;

import java.util.Map;

/**
 * JSON body of an identify-code request (/archive_identifier).
 */
public class SmsRequest {

	private String certType;
	private String uniqueSign;
	/**
	 * Stored by reference as passed, not copied.
	 */
	private Map<String, String> userMap;

	public String getCertType() {
		return certType;
	}

	public void setCertType(String certType) {
		this.certType = certType;
	}

	public String getUniqueSign() {
		return uniqueSign;
	}

	public void setUniqueSign(String uniqueSign) {
		this.uniqueSign = uniqueSign;
	}

	public Map<String, String> getUserMap() {
		return userMap;
	}

	public void setUserMap(Map<String, String> userMap) {
		this.userMap = userMap;
	}
}
