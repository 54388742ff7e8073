package cn.com.talvevo.mctk.common.constant;

import java.io.File;

/**
 * Paths of the SDK's files.
 */
public class PNXConfigConstant {

	/** The SDK's working folder (key store, certificate files); PNXClientContext sets it at start-up. */
	public static String CACHEDIR = "";

	private static final String KEYSTOREFILE = "pnxkeystore.bks";

	/** The soft key store file inside CACHEDIR. */
	public static String KEYSTOREFILEPATH() {
		return CACHEDIR + File.separator + KEYSTOREFILE;
	}
}
