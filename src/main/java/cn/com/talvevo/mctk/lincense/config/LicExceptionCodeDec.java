package cn.com.talvevo.mctk.lincense.config;

import cn.com.talvevo.mctk.internationalization.LocalUtil;

/**
 * The texts of the licence codes C04000xx (PNXLicException), in the device's language; "" for an unknown code,
 * e.g. one a server sends.
 */
public final class LicExceptionCodeDec {

	private LicExceptionCodeDec() {
	}

	public static String getDec(String code) {
		return LocalUtil.getDec(code);
	}
}
