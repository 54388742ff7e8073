/*
 * A stateless static helper: with ECB and no IV, the same plain text and key always give the same
 * Base64 output.
 */
package cn.com.talvevo.mctk.auth.utils;

import cn.com.talvevo.ida.util.pki.encoders.Base64;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a password for IAM: AES-128/ECB/PKCS#5 under a 16-character key, in Base64.
 */
public final class PwdAes {

	private PwdAes() {
	}

	public static String aesEncrypt(String plain, String key16) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The key length is the UTF-8 byte count: 16 ASCII characters give AES-128, while a count
		// other than 16, 24 or 32 makes init throw.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key16.getBytes(StandardCharsets.UTF_8), "AES"));
		return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
	}
}
