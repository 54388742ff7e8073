/*
 * Asymmetric encryption and decryption. asyRSAEncrpt needs no handler: it uses the soft session
 * and a Base64 public key. asyDecrypt opens a certificate's key through keyEntry, so setHandler
 * must run first, and it decrypts on the handler's session. Failures become PNXCryptoException
 * codes.
 */
package cn.com.talvevo.mctk.crypto.support;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;
import cn.com.talvevo.mctk.log.config.MLog;

/**
 * 系统密码运算：不需要证书的公钥加密，和用证书私钥的非对称解密
 */
public class SysCrypto extends CryptoSupport {

	private static final String TAG = "SysCrypto";

	/**
	 * RSA 公钥加密（PKCS#1 填充）
	 *
	 * @param data 原文
	 * @param key  Base64 编码的 X.509 公钥文本
	 * @return Base64 编码的密文
	 * @throws PNXCryptoException C0200013 原文为空，C0200035 公钥为空，C0200029 加密失败
	 */
	public byte[] asyRSAEncrpt(byte[] data, byte[] key) throws PNXCryptoException {
		// Empty data is refused before the key is looked at.
		if (data == null || data.length == 0) {
			throw new PNXCryptoException("C0200013");
		}
		if (key == null || key.length == 0) {
			throw new PNXCryptoException("C0200035");
		}
		try {
			// A bad Base64 or key encoding fails here and ends as C0200029.
			JKey publicKey = new JKey(JKey.RSA_PUBLIC, Base64.decode(key));
			byte[] encrypted = JCrypto.getSoftSession().encrypt(new Mechanism("RSA/ECB/PKCS1PADDING"), publicKey, data);
			// The key given and the ciphertext returned are both Base64 text.
			return Base64.encode(encrypted);
		} catch (PKIException | RuntimeException e) {
			MLog.e(TAG, "asyRSAEncrpt", e);
			throw new PNXCryptoException("C0200029", e);
		}
	}

	/**
	 * 用证书私钥（PIN 打开）做非对称解密：RSA 为 PKCS#1 填充，SM2 为 SM2 密文
	 *
	 * @throws PNXCryptoException C0200013 密文为空，C0200002/C0200004 私钥打不开或没有该证书，C0200030 解密失败
	 */
	public byte[] asyDecrypt(String certAlias, String pin, byte[] data) throws PNXCryptoException {
		if (data == null || data.length == 0) {
			throw new PNXCryptoException("C0200013");
		}
		KeyEntry entry = keyEntry(certAlias, pin);
		// Keys other than SM2 are treated as RSA with PKCS#1 padding.
		String mechanism = CommonUtil.isSM2Cert(entry.getCert()) ? "SM2" : "RSA/ECB/PKCS1PADDING";
		try {
			// The plaintext comes back raw, not as Base64, unlike the output of asyRSAEncrpt.
			return cryptoHandler.getSession().decrypt(new Mechanism(mechanism), entry.getKey(), data);
		} catch (PKIException | RuntimeException e) {
			MLog.e(TAG, "asyDecrypt", e);
			throw new PNXCryptoException("C0200030", e);
		}
	}
}
