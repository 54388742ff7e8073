package cn.com.talvevo.mctk.cert.pojo;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.net.GwReponseParse;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import java.util.Map;

/**
 * The temporary public key that the gateway hands out (service GETTEMPDATA) to protect an IAM application:
 * the request is an empty gateway request, the reply carries keyId and publicKey (Base64 DER
 * SubjectPublicKeyInfo, RSA or SM2).
 */
public class CertIAMPublicKey {

	private String errorcode;
	private String errormsg;
	private String keyId;
	private String publicKey;

	public static String getRequestXml() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request></request>";
	}

	public static CertIAMPublicKey parserResponse(byte[] data) throws PNXCertException {
		Map<String, String> m = GwReponseParse.parse(data);
		CertIAMPublicKey k = new CertIAMPublicKey();
		k.errorcode = m.get("errorcode");
		k.errormsg = m.get("errormsg");
		k.keyId = m.get("keyId");
		k.publicKey = m.get("publicKey");
		return k;
	}

	public String getErrorcode() {
		return errorcode;
	}

	public String getErrormsg() {
		return errormsg;
	}

	public String getKeyId() {
		return keyId;
	}

	/** The key, for encrypting to it. */
	public JKey getKey() throws PKIException {
		try {
			byte[] der = Base64.decode(publicKey);
			boolean ec = "1.2.840.10045.2.1".equals(
					SubjectPublicKeyInfo.getInstance(der).getAlgorithm().getAlgorithm().getId());
			return new JKey(ec ? JKey.SM2_PUBLIC : JKey.RSA_PUBLIC, der);
		} catch (RuntimeException e) {
			throw new PKIException(PKIException.BAD_DATA, "not a public key", e);
		}
	}
}
