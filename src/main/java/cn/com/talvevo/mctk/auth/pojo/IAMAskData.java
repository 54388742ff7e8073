package cn.com.talvevo.mctk.auth.pojo;

/**
 * The data of IAM's getIds reply.
 */
public class IAMAskData {

	private Uap_Ids[] uap_ids;

	public Uap_Ids[] getUap_ids() {
		return uap_ids;
	}

	public void setUap_ids(Uap_Ids[] uap_ids) {
		this.uap_ids = uap_ids;
	}
}
