package cn.com.talvevo.mctk.cert.util;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.net.utils.NetPropertiesUtil;
import cn.com.talvevo.mctk.os.util.TextUtils;

import java.io.IOException;

/**
 * Encrypts values for the CA: to the CA's encryption certificate (setting "encCert" of mctk_net.properties),
 * or to a public key the CA handed out. SM2 keys give an SM2Cipher, RSA keys PKCS#1 v1.5.
 */
public class EncUtil {

	/**
	 * @throws IOException when no CA encryption certificate is configured
	 */
	public static byte[] encData(byte[] data) throws IOException, PKIException {
		String cert = NetPropertiesUtil.getEncCert();
		if (TextUtils.isEmpty(cert)) {
			throw new IOException("no CA encryption certificate (encCert) configured");
		}
		return encData(data, new X509Cert(Base64.decode(cert)).getPublicKey());
	}

	/** Encrypts to a public key (DER SubjectPublicKeyInfo). */
	public static byte[] encData(byte[] data, JKey publicKey) throws PKIException {
		boolean sm2 = publicKey.getKeyType() != null && publicKey.getKeyType().toUpperCase().startsWith("SM2");
		return JCrypto.getSoftSession().encrypt(new Mechanism(sm2 ? "SM2" : "RSA/ECB/PKCS1PADDING"), publicKey, data);
	}
}
