/*
 * Puts a phone number, the signing and encryption P10s and a device identifier on top of the
 * SmsRequest fields. Each setter stores its value unchecked, and a field never set stays null.
 */
package cn.com.talvevo.mctk.cert.pojo;

/**
 * JSON body of a one-step application and download (/cert_apply_and_down).
 */
public class CertApplyAndDown extends SmsRequest {

	private String telNumber;
	private String p10;
	private String doubleP10;
	/**
	 * Spelled deviceID here but deviceId in CertApply, so the property names of the two bodies
	 * differ.
	 */
	private String deviceID;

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
}
