package cn.com.talvevo.mctk.cert.pojo;

/**
 * Exported certificate data and the kind of file it is ("pfx", "doublepfx", "sm2", "doublesm2").
 */
public class CertExportEntry {

	private byte[] data;
	private String suffix;

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}
}
