/*
 * Adds a phone number and a device identifier to the certificate type, unique sign and user
 * attributes it takes from SmsRequest; setters store values unchecked.
 */
package cn.com.talvevo.mctk.cert.pojo;

/**
 * JSON body of a certificate application task (/cert_apply).
 */
public class CertApply extends SmsRequest {

	private String telNumber;
	private String deviceId;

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
}
