package cn.com.talvevo.mctk.cert.pojo;

/**
 * Where an identify code was sent.
 */
public class SendMessage {

	private String phoneNum;

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}
}
