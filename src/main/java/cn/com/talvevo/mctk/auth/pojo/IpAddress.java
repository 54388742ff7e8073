package cn.com.talvevo.mctk.auth.pojo;

/**
 * An address entry of an app: one address, a range start-end of the last number, or a domain (isdomain not "0").
 */
public class IpAddress {

	private String startAddre;
	private String endAddre;
	private String isdomain;

	public String getStartAddre() {
		return startAddre;
	}

	public void setStartAddre(String startAddre) {
		this.startAddre = startAddre;
	}

	public String getEndAddre() {
		return endAddre;
	}

	public void setEndAddre(String endAddre) {
		this.endAddre = endAddre;
	}

	public String getIsdomain() {
		return isdomain;
	}

	public void setIsdomain(String isdomain) {
		this.isdomain = isdomain;
	}
}
