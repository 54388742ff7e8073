package cn.com.talvevo.mctk.cert.util;

import java.io.Serializable;

/**
 * A certificate extension: its OID and the octets of its value (the content of extnValue).
 */
public class Extension implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String oid;
	private final byte[] value;

	public Extension(String oid, byte[] value) {
		this.oid = oid;
		this.value = value;
	}

	public String getOid() {
		return oid;
	}

	public byte[] getValue() {
		return value;
	}
}
