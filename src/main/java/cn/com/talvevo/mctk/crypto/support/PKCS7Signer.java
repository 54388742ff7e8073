package cn.com.talvevo.mctk.crypto.support;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.param.P7Param;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS7;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;
import cn.com.talvevo.mctk.log.config.MLog;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * PKCS#7 signing with the certificate and key chosen by their alias prefixes.
 */
public class PKCS7Signer extends CryptoSupport {

	private String certPre;

	private String keyPre;

	public PKCS7Signer() {
	}

	public PKCS7Signer(String certPre, String keyPre) {
		this.certPre = certPre;
		this.keyPre = keyPre;
	}

	/**
	 * A detached PKCS#7 SignedData over data, signed with the key of certAlias opened with the PIN; it carries the
	 * signer's certificate.
	 *
	 * @throws PNXCryptoException C0200013 empty data, C0200002/C0200004 key not opened or absent, C0200006 signing failed
	 */
	public byte[] detachSign(String certAlias, String pin, byte[] data) throws PNXCryptoException {
		if (data == null || data.length == 0) {
			throw new PNXCryptoException("C0200013");
		}
		KeyEntry entry = keyEntry(certAlias, pin);
		try {
			P7Param param = new P7Param();
			param.SetSignParam(entry.getKey(), new Mechanism(signMechanism(entry.getCert())),
					new X509Cert[] { entry.getCert() }, null, null, null);
			return new PKCS7(cryptoHandler.getSession()).genP7_Sign(data, new P7Param[] { param }, false);
		} catch (PKIException | RuntimeException e) {
			MLog.e("PKCS7Signer", "detachSign", e);
			throw new PNXCryptoException("C0200006", e);
		}
	}

	/**
	 * Verifies a detached PKCS#7 signature of data: the signature must be made by the key of cert.
	 *
	 * @throws PNXCryptoException C0200013 empty data, C0200015 empty signature, C0200007 not a PKCS#7 SignedData,
	 *                            C0200010 not detached, C0200009 the signature does not verify with cert
	 */
	public boolean detachVerify(byte[] p7, byte[] data, X509Cert cert) throws PNXCryptoException {
		if (data == null || data.length == 0) {
			throw new PNXCryptoException("C0200013");
		}
		if (p7 == null || p7.length == 0) {
			throw new PNXCryptoException("C0200015");
		}
		CMSSignedData signed;
		try {
			signed = new CMSSignedData(p7);
		} catch (Exception e) {
			MLog.e("PKCS7Signer", "detachVerify", e);
			throw new PNXCryptoException("C0200007", e);
		}
		if (signed.getSignedContent() != null) {
			throw new PNXCryptoException("C0200010");
		}
		try {
			X509CertificateHolder holder = new X509CertificateHolder(cert.getEncoded());
			signed = new CMSSignedData(new CMSProcessableByteArray(data), p7);
			for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
				if (signer.getSID().match(holder) && signer.verify(new JcaSimpleSignerInfoVerifierBuilder()
						.setProvider(new BouncyCastleProvider()).build(holder))) {
					return true;
				}
			}
		} catch (Exception e) {
			MLog.e("PKCS7Signer", "detachVerify", e);
		}
		throw new PNXCryptoException("C0200009");
	}
}
