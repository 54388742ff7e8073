package cn.com.talvevo.mctk.crypto.support;

import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;
import cn.com.talvevo.mctk.crypto.handler.ICryptoHandler;
import cn.com.talvevo.mctk.log.config.MLog;

/**
 * Base of the crypto operations that PNXCryptoContext hands out: the context and bind mode of the current call
 * (BaseManager) and its handler.
 */
public abstract class CryptoSupport extends BaseManager {

	protected ICryptoHandler cryptoHandler;

	public void setHandler(ICryptoHandler cryptoHandler) {
		this.cryptoHandler = cryptoHandler;
	}

	/**
	 * The key and certificate of a certificate alias, opened with the PIN.
	 *
	 * @throws PNXCryptoException C0200002 when the key does not open with the PIN, C0200004 when there is no such
	 *                            certificate
	 */
	protected KeyEntry keyEntry(String certAlias, String pin) throws PNXCryptoException {
		KeyEntry entry;
		try {
			entry = cryptoHandler.getKeyEntry(certAlias, pin);
		} catch (Exception e) {
			MLog.e("CryptoSupport", "keyEntry " + certAlias, e);
			throw new PNXCryptoException("C0200002", e);
		}
		if (entry == null || entry.getKey() == null) {
			throw new PNXCryptoException("C0200004");
		}
		return entry;
	}

	/** The signature mechanism for a certificate's key: SM3withSM2 or SHA256withRSA. */
	protected static String signMechanism(X509Cert cert) {
		return CommonUtil.isSM2Cert(cert) ? "SM3withSM2" : "SHA256withRSA";
	}
}
