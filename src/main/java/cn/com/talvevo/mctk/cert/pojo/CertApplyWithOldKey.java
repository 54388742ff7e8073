package cn.com.talvevo.mctk.cert.pojo;

/**
 * JSON body of an application task that names the old encryption certificate (/cert_apply): a CertApply with
 * oldDoubleCertSn.
 */
public class CertApplyWithOldKey extends CertApply {

	private String oldDoubleCertSn;

	public String getOldDoubleCertSn() {
		return oldDoubleCertSn;
	}

	public void setOldDoubleCertSn(String oldDoubleCertSn) {
		this.oldDoubleCertSn = oldDoubleCertSn;
	}
}
