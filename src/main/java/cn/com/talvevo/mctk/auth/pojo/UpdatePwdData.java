/*
 * Carries the five strings of a password change as a mutable bean; nothing is checked or defaulted
 * here, so any field left unset stays null.
 */
package cn.com.talvevo.mctk.auth.pojo;

/**
 * A password change, filled by the caller and wrapped into paramJson.
 */
public class UpdatePwdData {

	/**
	 * Named as in PassData, which holds a passId and a sessionId too.
	 */
	private String passId;
	private String sessionId;
	private String identifyingCode;
	private String oldPassword;
	private String newPassword;

	public String getPassId() {
		return passId;
	}

	public void setPassId(String passId) {
		this.passId = passId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getIdentifyingCode() {
		return identifyingCode;
	}

	public void setIdentifyingCode(String identifyingCode) {
		this.identifyingCode = identifyingCode;
	}

	public String getOldPassword() {
		return oldPassword;
	}

	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}

	public String getNewPassword() {
		return newPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}
}
