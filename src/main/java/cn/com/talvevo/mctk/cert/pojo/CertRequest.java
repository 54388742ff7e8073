/*
 * Holds an identifier, a signing P10, an encryption P10 and a map of user attributes as plain
 * properties, with no checks on any value.
 */
package cn.com.talvevo.mctk.cert.pojo;

import java.util.Map;

/**
 * JSON body of a certificate download for P10s (/cert_make_by_identifier).
 */
public class CertRequest {

	private String identifier;
	private String p10;
	private String doubleP10;
	/**
	 * The setter keeps the caller's map itself, not a copy, so later changes the caller makes to
	 * it show up here.
	 */
	private Map<String, String> userMap;

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getP10() {
		return p10;
	}

	public void setP10(String p10) {
		this.p10 = p10;
	}

	public String getDoubleP10() {
		return doubleP10;
	}

	public void setDoubleP10(String doubleP10) {
		this.doubleP10 = doubleP10;
	}

	public Map<String, String> getUserMap() {
		return userMap;
	}

	public void setUserMap(Map<String, String> userMap) {
		this.userMap = userMap;
	}
}
