package cn.com.talvevo.mctk.auth.pojo;

/**
 * One original of IAM's getIds reply, by login mode id ("_2_" = certificate).
 */
public class Uap_Ids {

	private String id;
	private String original;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOriginal() {
		return original;
	}

	public void setOriginal(String original) {
		this.original = original;
	}
}
