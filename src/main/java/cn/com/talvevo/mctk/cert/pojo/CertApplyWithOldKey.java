package cn.com.talvevo.mctk.cert.pojo;

import java.util.Map;

/**
 * JSON body of an application task that names the old encryption certificate (/cert_apply).
 */
public class CertApplyWithOldKey {

	private String certType;
	private String uniqueSign;
	private String telNumber;
	private String deviceId;
	private String oldDoubleCertSn;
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

	public String getTelNumber() {
		return telNumber;
	}

	public void setTelNumber(String telNumber) {
		this.telNumber = telNumber;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getOldDoubleCertSn() {
		return oldDoubleCertSn;
	}

	public void setOldDoubleCertSn(String oldDoubleCertSn) {
		this.oldDoubleCertSn = oldDoubleCertSn;
	}

	public Map<String, String> getUserMap() {
		return userMap;
	}

	public void setUserMap(Map<String, String> userMap) {
		this.userMap = userMap;
	}
}
