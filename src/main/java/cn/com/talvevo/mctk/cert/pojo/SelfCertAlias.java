package cn.com.talvevo.mctk.cert.pojo;

/**
 * A caller-sent certificate request (see SelfCert) with what the import of its reply needs: the key's alias or
 * CKID, the key type ("RSA" or "SM2") and the key password.
 */
public class SelfCertAlias extends SelfCert {

	private String ckid;
	private String alias;
	private String type;
	private String pwd;

	public SelfCertAlias(String service) {
		super(service);
	}

	public String getCkid() {
		return ckid;
	}

	public void setCkid(String ckid) {
		this.ckid = ckid;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	@Override
	public String toString() {
		return super.toString() + "[alias=" + alias + ", ckid=" + ckid + ", type=" + type + "]";
	}
}
