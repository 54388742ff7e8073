package cn.com.talvevo.mctk.cert.constant;

/**
 * Settings of the certificate module.
 */
public class CertConfigConstant {

	/** The alias of the certificate recorded last (file-name form for SM2). */
	public static String CERT_ALIAS = "";
}
