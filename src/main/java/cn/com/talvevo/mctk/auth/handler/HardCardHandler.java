/*
 * Serves login keys and certificates from a HardHandler card, with the PIN checked on the card
 * before each lookup. Both lookups first call verifyPin, which passes the card either the password
 * argument or, when that is null, the PIN kept by setPrivateKeyPassWord, and turns the card's
 * C0100701 into C0200202. queryKeyEntry scans the card's whole key list, while getKeyEntry asks
 * for one alias. destory and finalizes only drop the kept PIN, init and setStorageManager do
 * nothing, and sessions are opened on JCrypto.JHARD_ANDROID.
 */
package cn.com.talvevo.mctk.auth.handler;

import cn.com.talvevo.android.ida.util.pki.keystore.StorageManager;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.auth.exception.PNXAuthClientException;
import cn.com.talvevo.mctk.cert.handler.HardHandler;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.handler.AbstractCardHandler;
import cn.com.talvevo.mctk.common.handler.HandlerTypeEnum;
import cn.com.talvevo.mctk.common.init.PNXClientContext;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.util.TextUtils;

/**
 * The auth handler of a hardware card ("JHARD_ANDROID"): the card's keys and certificates as the certificate
 * module's HardHandler reads them, with the PIN checked on the card.
 */
public class HardCardHandler extends AbstractCardHandler implements IAuthHandler {

	/**
	 * Fallback PIN for lookups whose password is null; only setPrivateKeyPassWord sets it and
	 * destory clears it.
	 */
	private String pin;

	private final HardHandler card;

	public HardCardHandler(PNXClientContext pnxClientContext) {
		super(pnxClientContext);
		card = new HardHandler(pnxClientContext);
	}

	@Override
	public void init() {
	}

	@Override
	public void destory() {
		pin = null;
	}

	@Override
	public void finalizes() {
		destory();
	}

	@Override
	public Enum<HandlerTypeEnum> getHandlerType() {
		return HandlerTypeEnum.HADR;
	}

	@Override
	public void setStorageManager(StorageManager storageManager) {
	}

	/** @throws PNXAuthClientException C0200001 when no certificate on the card matches, C0200202 for a wrong PIN */
	@Override
	public KeyEntry queryKeyEntry(String certIndex, String password) throws Exception {
		// The PIN is checked before the list is read, so a wrong PIN fails with C0200202 even when
		// no certificate would match.
		verifyPin(password);
		// The first matching entry wins. An empty certIndex takes the card's first entry;
		// otherwise the alias must match exactly or the serial number case-insensitively, so
		// "0a1b" matches serial "0A1B".
		for (KeyEntry entry : card.getKeyEntryList()) {
			if (TextUtils.isEmpty(certIndex) || certIndex.equals(entry.getAilas())
					|| certIndex.equalsIgnoreCase(entry.getCert().getStringSerialNumber())) {
				return entry;
			}
		}
		throw new PNXAuthClientException("C0200001");
	}

	@Override
	public KeyEntry getKeyEntry(String alias, String password) throws Exception {
		verifyPin(password);
		// The card is asked with a null password because verifyPin has just set the PIN; an entry
		// without a certificate counts as not found.
		KeyEntry entry = card.getKeyEntry(alias, null);
		if (entry == null || entry.getCert() == null) {
			throw new PNXAuthClientException("C0200001");
		}
		return entry;
	}

	private void verifyPin(String password) throws Exception {
		try {
			// Only null falls back to the kept PIN; an empty string is passed to the card as it
			// is.
			card.setPrivateKeyPassWord(password != null ? password : pin);
		} catch (PNXClientException e) {
			// Only C0100701 is rewritten; every other card error is rethrown unchanged.
			if ("C0100701".equals(e.getErrorCode())) {
				throw new PNXAuthClientException("C0200202", e);
			}
			throw e;
		}
	}

	@Override
	public void setPrivateKeyPassWord(String password) {
		// Only stored here; the card sees it at the next lookup that is given a null password.
		this.pin = password;
	}

	@Override
	public Session getSession() {
		try {
			// A failed open is logged and gives null, so callers must check the session before
			// using it.
			return JCrypto.getInstance().openSession(JCrypto.JHARD_ANDROID);
		} catch (PKIException e) {
			MLog.e("HardCardHandler", "card session", e);
			return null;
		}
	}
}
