/*
 * Holder of the JSON body shared by the three IAM login calls. Setters store values as given, with
 * no checks. Which fields a call needs depends on the login mode, and this class neither enforces
 * nor derives any of them.
 */
package cn.com.talvevo.mctk.auth.pojo;

/**
 * IAM login request (JSON body of userClientAuth, userFirstAuth and userSecondAuth).
 */
public class IAMAuthRequest {

	/**
	 * One of the AuthModeEnum getMode values, e.g. "_2_" for MODE_CERT or "_4_" for MODE_PASSWORD.
	 */
	private String authmode;
	private String certB64;
	private String p1SignData;
	/**
	 * Like SIGNALGID and ALGID in AuthRequest, these two must come from one
	 * PNXClientSignMechanism, e.g. "SM2" with "SM3".
	 */
	private String signAlgId;
	private String algId;
	private String original;
	private String clientIp;
	private String appcode;
	private String encryption;
	private String encrypttype;
	private String username;
	private String password;
	private String otpCode;
	private String otpCode_hard;
	private String smsCode;
	private String faceData;
	/**
	 * For the second step, the data.token of the AuthFirstResult returned by the first step.
	 */
	private String authCode;

	public String getAuthmode() {
		return authmode;
	}

	public void setAuthmode(String authmode) {
		this.authmode = authmode;
	}

	public String getCertB64() {
		return certB64;
	}

	public void setCertB64(String certB64) {
		this.certB64 = certB64;
	}

	public String getP1SignData() {
		return p1SignData;
	}

	public void setP1SignData(String p1SignData) {
		this.p1SignData = p1SignData;
	}

	public String getSignAlgId() {
		return signAlgId;
	}

	public void setSignAlgId(String signAlgId) {
		this.signAlgId = signAlgId;
	}

	public String getAlgId() {
		return algId;
	}

	public void setAlgId(String algId) {
		this.algId = algId;
	}

	public String getOriginal() {
		return original;
	}

	public void setOriginal(String original) {
		this.original = original;
	}

	public String getClientIp() {
		return clientIp;
	}

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	public String getAppcode() {
		return appcode;
	}

	public void setAppcode(String appcode) {
		this.appcode = appcode;
	}

	public String getEncryption() {
		return encryption;
	}

	public void setEncryption(String encryption) {
		this.encryption = encryption;
	}

	public String getEncrypttype() {
		return encrypttype;
	}

	public void setEncrypttype(String encrypttype) {
		this.encrypttype = encrypttype;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getOtpCode() {
		return otpCode;
	}

	public void setOtpCode(String otpCode) {
		this.otpCode = otpCode;
	}

	public String getOtpCode_hard() {
		return otpCode_hard;
	}

	public void setOtpCode_hard(String otpCode_hard) {
		this.otpCode_hard = otpCode_hard;
	}

	public String getSmsCode() {
		return smsCode;
	}

	public void setSmsCode(String smsCode) {
		this.smsCode = smsCode;
	}

	public String getFaceData() {
		return faceData;
	}

	public void setFaceData(String faceData) {
		this.faceData = faceData;
	}

	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}
}
