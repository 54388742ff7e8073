package cn.com.talvevo.mctk.cert.pojo;

import java.util.HashMap;

/**
 * JSON body of an application-code query (/get_cert_apply).
 */
public class ApplyCodeRequest {

	private String certType;
	private String uniqueSign;
	private HashMap<String, String> userMap;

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

	public HashMap<String, String> getUserMap() {
		return userMap;
	}

	public void setUserMap(HashMap<String, String> userMap) {
		this.userMap = userMap;
	}
}
