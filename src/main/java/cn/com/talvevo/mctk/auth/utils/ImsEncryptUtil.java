package cn.com.talvevo.mctk.auth.utils;

import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.auth.exception.PNXAuthClientException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Wraps an IAM self-service request (paramJson): AES-128/CBC/PKCS#5 of the JSON under the SHA-256 of the user id
 * (first half the key, second half the IV), in Base64.
 */
public final class ImsEncryptUtil {

	private ImsEncryptUtil() {
	}

	/** @throws PNXAuthClientException C0200006 when the JSON cannot be encrypted */
	public static String generateKeyTemp(String json, String userId) throws PNXAuthClientException {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(userId.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"),
					new IvParameterSpec(Arrays.copyOfRange(hash, 16, 32)));
			return Base64.encodeToString(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new PNXAuthClientException("C0200006", e);
		}
	}
}
