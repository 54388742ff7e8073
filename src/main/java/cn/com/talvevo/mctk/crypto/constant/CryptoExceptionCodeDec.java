package cn.com.talvevo.mctk.crypto.constant;

import cn.com.talvevo.mctk.internationalization.LocalUtil;

/**
 * The texts of the crypto codes (PNXCryptoException), in the device's language; "" for an unknown code.
 */
public final class CryptoExceptionCodeDec {

	private CryptoExceptionCodeDec() {
	}

	public static String getDec(String code) {
		return LocalUtil.getDec(code);
	}
}
