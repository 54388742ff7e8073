package cn.com.talvevo.mctk.common.util;

import java.security.SecureRandom;

/**
 * Identify (captcha) codes: the last code made can be verified once.
 */
public final class CodeUtil {

	private static final String CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";

	private static final SecureRandom RANDOM = new SecureRandom();

	private static String lastCode;

	private CodeUtil() {
	}

	/** A new code of the given length (letters and digits, without the look-alikes 0/O and 1/I). */
	public static synchronized String createIdentifyCode(int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
		}
		lastCode = sb.toString();
		return lastCode;
	}

	/** Whether the code is the last one made (case ignored); a code passes once only. */
	public static synchronized boolean verifyIdentifyCode(String code) {
		if (lastCode == null || code == null || !lastCode.equalsIgnoreCase(code.trim())) {
			return false;
		}
		lastCode = null;
		return true;
	}
}
