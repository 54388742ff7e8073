/*
 * Plain holder for three Base64 strings filled by ThirdCertTransForm.transform: two
 * single-certificate P7B bundles and the DER structure built by TransUtil.parserPri. Each field
 * stays null until its setter runs, and no values are checked.
 */
package cn.com.talvevo.mctk.thirdca.cert;

/**
 * 签名证书、加密证书和加密私钥的导入数据。
 */
public class ImportDataInfo {
	private String p7b;
	private String doublep7b;
	private String doubleEncryptedPrivateKey;

	public String getP7b() {
		return p7b;
	}

	public void setP7b(String p7b) {
		this.p7b = p7b;
	}


	public String getDoublep7b() {
		return doublep7b;
	}

	public void setDoublep7b(String doublep7b) {
		this.doublep7b = doublep7b;
	}

	public String getDoubleEncryptedPrivateKey() {
		return doubleEncryptedPrivateKey;
	}

	public void setDoubleEncryptedPrivateKey(String doubleEncryptedPrivateKey) {
		this.doubleEncryptedPrivateKey = doubleEncryptedPrivateKey;
	}

}
