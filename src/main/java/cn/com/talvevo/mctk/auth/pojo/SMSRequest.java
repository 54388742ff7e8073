package cn.com.talvevo.mctk.auth.pojo;

/**
 * IAM request to send an SMS code to a user.
 */
public class SMSRequest {

	private String appCode;
	private String sms_name;

	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}

	public String getSms_name() {
		return sms_name;
	}

	public void setSms_name(String sms_name) {
		this.sms_name = sms_name;
	}
}
