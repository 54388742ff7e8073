/*
 * Encrypts text with an RSA public key and decrypts it with the matching private key; both keys
 * are given as Base64 strings. One PKCS#1 RSA operation handles only a limited number of bytes. So
 * encryptByPublic cuts the UTF-8 bytes into 117-byte pieces, encrypts each, joins the blocks and
 * Base64-encodes them. decrypt does the reverse: it Base64-decodes and reads the ciphertext back
 * in 128-byte blocks. These sizes fit a 1024-bit key, whose blocks are 128 bytes and whose padding
 * takes 11 bytes of each.
 */
package com.mellavan.omp.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA加密/解密
 */

public class AndroidRSAUtil {

    //RSA最大加密明文大小
    public static final int MAX_ENCRYPT_BLOCK = 117;

    /**
     * 使用私钥解密
     *
     * @param data:       要解密的字符串
     * @param privateKey: 密钥（Base64Util之后）
     * @return 解密后的字符串
     * @throws Exception 解密时产生的异常
     */
    public static String decrypt(String data, String privateKey) throws Exception {
        PrivateKey private_Key = getPrivateKey(privateKey);

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, private_Key);

        // Empty data yields no blocks, and the method then returns an empty string.
        InputStream ins = new ByteArrayInputStream(Base64Util.decode(data));
        ByteArrayOutputStream writer = new ByteArrayOutputStream();
        // rsa解密的字节大小最多是128，将需要解密的内容，按128位拆开解密
        byte[] buf = new byte[128];
        int bufl;
        // ByteArrayInputStream fills the whole buffer on each read until the data runs out, so
        // only the last read can be shorter. That short piece is copied into an array of its exact
        // length, because doFinal takes the whole array.
        while ((bufl = ins.read(buf)) != -1) {
            byte[] block;
            if (buf.length == bufl) {
                block = buf;
            } else {
                block = new byte[bufl];
                System.arraycopy(buf, 0, block, 0, bufl);
            }
            // Each block is decrypted on its own, and the plaintext pieces are appended in order.
            writer.write(cipher.doFinal(block));
        }
        // Decoding waits until all blocks are joined, so a multi-byte UTF-8 character that
        // encryptByPublic split across two pieces is rebuilt.
        return new String(writer.toByteArray(), StandardCharsets.UTF_8);

    }

    /**
     * 从字符串中加载私钥
     *
     * @param privateKey 私钥数据字符串
     * @return PrivateKey
     * @throws Exception 加载私钥时产生的异常
     */
    public static PrivateKey getPrivateKey(String privateKey) throws Exception {
        byte[] keyBytes = Base64Util.decode(privateKey);
        // The decoded bytes must be a PKCS#8 private key; otherwise generatePrivate throws, and
        // the exception reaches the caller of decrypt.
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);

        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PrivateKey privateKey2 = keyFactory.generatePrivate(keySpec);

        return privateKey2;
    }

    /**
     * 从字符串中加载公钥
     *
     * @param publicKeyStr 公钥数据字符串
     * @throws Exception 加载公钥时产生的异常
     */
    private static PublicKey getPublicKeyFromX509(String publicKeyStr)
            throws Exception {
        byte[] keyBytes;
        keyBytes = Base64Util.decode(publicKeyStr);
        // The decoded bytes must be an X.509 SubjectPublicKeyInfo encoding of the key.
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(keySpec);
    }

    /**
     * 使用公钥分段加密
     *
     * @param msg 待加密数据(明文）
     * @param key 公钥
     */
    public static String encryptByPublic(String msg, String key) {
        try {
            PublicKey publicKey = getPublicKeyFromX509(key);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            int inputLen = (msg.getBytes(StandardCharsets.UTF_8)).length;
            int offSet = 0;
            byte[] cache;
            int i = 0;
            // 对数据分段加密
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] dataBytes = msg.getBytes(StandardCharsets.UTF_8);
            // Example: 250 bytes are encrypted as pieces of 117, 117 and 16 bytes, which gives
            // three 128-byte blocks (384 bytes) with a 1024-bit key. An empty msg skips the loop
            // and encodes an empty array.
            while (inputLen - offSet > 0) {
                if (inputLen - offSet > MAX_ENCRYPT_BLOCK) {
                    cache = cipher.doFinal(dataBytes, offSet, MAX_ENCRYPT_BLOCK);
                } else {
                    cache = cipher.doFinal(dataBytes, offSet, inputLen - offSet);
                }

                out.write(cache, 0, cache.length);
                i++;
                offSet = i * MAX_ENCRYPT_BLOCK;
            }

            return Base64Util.encode(out.toByteArray());
        } catch (Exception e) {
            // Key-parsing and cipher errors are rethrown unchecked, with the original exception
            // kept as the cause.
            throw new RuntimeException("加密失败", e);
        }
    }
}
