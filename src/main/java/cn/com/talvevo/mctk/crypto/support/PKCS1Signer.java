package cn.com.talvevo.mctk.crypto.support;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.context.PnxContext;

/**
 * PKCS#1 signing with the key of one certificate alias.
 */
public class PKCS1Signer extends CryptoSupport {

	private String certAlias;

	public PKCS1Signer() {
	}

	public PKCS1Signer(PnxContext context, String bind, String certAlias) {
		setbind(context, bind);
		this.certAlias = certAlias;
	}

	/**
	 * Signs data with the key of certAlias (or of the alias this signer was made for when certAlias is null),
	 * opened with the PIN: SHA256withRSA for an RSA key, SM3withSM2 for an SM2 key.
	 *
	 * @return the signature value
	 * @throws PNXCryptoException C0200013 empty data, C0200002/C0200004 key not opened or absent, C0200012 signing failed
	 */
	public byte[] sign(String certAlias, String pin, byte[] data) throws PNXCryptoException {
		if (data == null || data.length == 0) {
			throw new PNXCryptoException("C0200013");
		}
		KeyEntry entry = keyEntry(certAlias != null ? certAlias : this.certAlias, pin);
		try {
			return cryptoHandler.getSession().sign(new Mechanism(signMechanism(entry.getCert())),
					entry.getKey(), data);
		} catch (PKIException | RuntimeException e) {
			MLog.e("PKCS1Signer", "sign", e);
			throw new PNXCryptoException("C0200012", e);
		}
	}
}
