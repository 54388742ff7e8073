/*
 * Turns Base64 public-key text into a PublicKey, then encrypts bytes with it and returns Base64
 * ciphertext; both steps rethrow failures as unchecked exceptions.
 */
package com.weijia.mctktool;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA 公钥加密（RSA/ECB/PKCS1Padding），公钥为 Base64 编码的 X.509 结构
 */
public class RSAUtils {

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    public static PublicKey keyStrToPublicKey(String publicKey) {
        try {
            byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
            // DEFAULT decoding accepts line breaks in the key text.
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        } catch (Exception e) {
            throw new IllegalArgumentException("公钥格式错误", e);
        }
    }

    public static String encryptDataByPublicKey(byte[] data, PublicKey publicKey) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // PKCS#1 padding limits input to the key size minus 11 bytes, for example 245 bytes
            // with a 2048-bit key; DEFAULT output contains line breaks.
            return Base64.encodeToString(cipher.doFinal(data), Base64.DEFAULT);
        } catch (Exception e) {
            throw new IllegalStateException("RSA加密失败", e);
        }
    }
}
