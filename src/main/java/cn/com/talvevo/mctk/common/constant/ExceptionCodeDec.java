package cn.com.talvevo.mctk.common.constant;

import cn.com.talvevo.mctk.internationalization.LocalUtil;

/**
 * The texts of the SDK's codes (PNXClientException), in the device's language; "" for an unknown code.
 */
public final class ExceptionCodeDec {

	private ExceptionCodeDec() {
	}

	public static String getDec(String code) {
		return LocalUtil.getDec(code);
	}
}
