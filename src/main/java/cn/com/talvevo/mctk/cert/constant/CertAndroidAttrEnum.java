package cn.com.talvevo.mctk.cert.constant;

/**
 * Attributes of a certificate application, by the names sent to the CA. DEVICETYPE must be present; the
 * device id is always taken from the device.
 */
public enum CertAndroidAttrEnum {
	/** 证件号码，身份证 */
	SERIALNUMBER("SERIALNUMBER"),
	/** 用户名 */
	N("N"),
	/** 带证件类型的编号 */
	T("T"),
	/** 部门 */
	OU("OU"),
	/** 单位 */
	O("O"),
	/** 国省 */
	ST("ST"),
	/** 市县 */
	L("L"),
	/** 邮件 */
	E("E"),
	/** 用户名 */
	CN("CN"),
	/** 国家 */
	C("C"),
	/** 设备类型 */
	DEVICETYPE("deviceType");

	private final String attr;

	CertAndroidAttrEnum(String attr) {
		this.attr = attr;
	}

	public String getAttr() {
		return attr;
	}
}
