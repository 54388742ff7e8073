package cn.com.talvevo.mctk.auth.constant;

/**
 * The factors of an IAM login; getMode is the authmode sent to IAM.
 */
public enum AuthModeEnum {
	MODE_CERT("_2_"), MODE_HARDOTP("_3_"), MODE_PASSWORD("_4_"), MODE_SMS("_5_"), MODE_FACE("_6_"), MODE_OTP("_13_");

	private final String mode;

	AuthModeEnum(String mode) {
		this.mode = mode;
	}

	public String getMode() {
		return mode;
	}
}
