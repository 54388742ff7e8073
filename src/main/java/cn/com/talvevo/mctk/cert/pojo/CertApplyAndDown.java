package cn.com.talvevo.mctk.cert.pojo;

import java.util.Map;

/**
 * JSON body of a one-step application and download (/cert_apply_and_down).
 */
public class CertApplyAndDown {

	private String certType;
	private String uniqueSign;
	private String telNumber;
	private String p10;
	private String doubleP10;
	private String deviceID;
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

	public String getP10() {
		return p10;
	}

	public void setP10(String p10) {
		this.p10 = p10;
	}

	public String getDoubleP10() {
		return doubleP10;
	}

	public void setDoubleP10(String doubleP10) {
		this.doubleP10 = doubleP10;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}

	public Map<String, String> getUserMap() {
		return userMap;
	}

	public void setUserMap(Map<String, String> userMap) {
		this.userMap = userMap;
	}
}
