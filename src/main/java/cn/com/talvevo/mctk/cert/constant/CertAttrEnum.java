package cn.com.talvevo.mctk.cert.constant;

/**
 * Subject attributes that identify a user to the CA, by the names sent to it.
 */
public enum CertAttrEnum {
	SERIALNUMBER("SERIALNUMBER"), N("N"), T("T"), OU("OU"), O("O"), ST("ST"), L("L"), E("E"), CN("CN"), C("C");

	private final String attr;

	CertAttrEnum(String attr) {
		this.attr = attr;
	}

	public String getAttr() {
		return attr;
	}
}
