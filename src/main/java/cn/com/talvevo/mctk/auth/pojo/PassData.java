package cn.com.talvevo.mctk.auth.pojo;

/**
 * A user's password data from IAM self-service (queryUserPassInfoByName), handed back to ask for a code.
 */
public class PassData {

	private String userId;
	private String noticeType;
	private String passId;
	private String sessionId;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getNoticeType() {
		return noticeType;
	}

	public void setNoticeType(String noticeType) {
		this.noticeType = noticeType;
	}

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
}
