package cn.com.talvevo.mctk.cert.pojo;

import java.util.List;

/**
 * The JSON reply listing the certificates that the MCS holds for a user.
 */
public class QryMcsCertResponse {

	private String errCode;
	private String message;
	private List<QryMcsCert> data;

	public String getErrCode() {
		return errCode;
	}

	public void setErrCode(String errCode) {
		this.errCode = errCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<QryMcsCert> getData() {
		return data;
	}

	public void setData(List<QryMcsCert> data) {
		this.data = data;
	}
}
