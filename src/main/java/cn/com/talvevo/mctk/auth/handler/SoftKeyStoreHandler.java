/*
 * Serves login keys from the key-store file at PNXConfigConstant.KEYSTOREFILEPATH() through the
 * KeyStoreManager that setStorageManager supplies. Until that call, or after destory, the lookups
 * run on a null manager. queryKeyEntry lists the entries and then re-reads the matching one by
 * alias through getKeyEntry, so the PIN is applied to it. A BAD_PASSWORD PKIException becomes
 * C0200202, and sessions come from the soft session.
 */
package cn.com.talvevo.mctk.auth.handler;

import cn.com.talvevo.android.ida.util.pki.keystore.KeyStoreManager;
import cn.com.talvevo.android.ida.util.pki.keystore.StorageManager;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.auth.exception.PNXAuthClientException;
import cn.com.talvevo.mctk.common.constant.PNXConfigConstant;
import cn.com.talvevo.mctk.common.handler.AbstractCardHandler;
import cn.com.talvevo.mctk.common.init.PNXClientContext;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.util.TextUtils;

import java.util.List;

/**
 * The auth handler of the soft key store: keys and certificates of the key-store file, the soft session.
 */
public class SoftKeyStoreHandler extends AbstractCardHandler implements IAuthHandler {

	/**
	 * Password that opens the store file, used for listing and for reading; the key's own PIN is
	 * passed separately.
	 */
	private static final String KEYSTOREPASSWORD = "jitbks";

	/**
	 * Set only by setStorageManager and nulled by destory.
	 */
	private KeyStoreManager ksm;

	public SoftKeyStoreHandler(PNXClientContext pnxClientContext) {
		super(pnxClientContext);
	}

	@Override
	public void init() {
	}

	@Override
	public void destory() {
		ksm = null;
	}

	@Override
	public void finalizes() {
		destory();
	}

	@Override
	public void setStorageManager(StorageManager storageManager) {
		// The cast means any StorageManager other than a KeyStoreManager fails here with a
		// ClassCastException.
		this.ksm = (KeyStoreManager) storageManager;
	}

	/** @throws PNXAuthClientException C0200001 when no certificate matches, C0200202 for a wrong PIN */
	@Override
	public KeyEntry queryKeyEntry(String certIndex, String password) throws Exception {
		// A null list is treated like a list with no match and ends in C0200001.
		List<KeyEntry> entries = ksm.getKeyEntryList(PNXConfigConstant.KEYSTOREFILEPATH(), KEYSTOREPASSWORD);
		if (entries != null) {
			for (KeyEntry entry : entries) {
				if (TextUtils.isEmpty(certIndex) || certIndex.equals(entry.getAilas())
						|| certIndex.equalsIgnoreCase(entry.getCert().getStringSerialNumber())) {
					// The listed entry is not returned itself; it is read again by alias with the
					// PIN, so a wrong PIN surfaces as C0200202. The match rules are the same as in
					// the card handler: empty index, exact alias or case-insensitive serial.
					return getKeyEntry(entry.getAilas(), password);
				}
			}
		}
		throw new PNXAuthClientException("C0200001");
	}

	@Override
	public KeyEntry getKeyEntry(String alias, String password) throws Exception {
		try {
			return ksm.getKeyEntry(PNXConfigConstant.KEYSTOREFILEPATH(), KEYSTOREPASSWORD, alias, password);
		} catch (PKIException e) {
			// Only BAD_PASSWORD is mapped; other PKI errors propagate unchanged.
			if (PKIException.BAD_PASSWORD.equals(e.getErrCode())) {
				throw new PNXAuthClientException("C0200202", e);
			}
			throw e;
		}
	}

	@Override
	public void setPrivateKeyPassWord(String password) {
		// Handed straight to the manager; this handler keeps no copy of the PIN.
		ksm.setPrivateKeyPassWord(password);
	}

	@Override
	public Session getSession() {
		try {
			// Failure is logged and gives null, which callers must check.
			return JCrypto.getSoftSession();
		} catch (PKIException e) {
			MLog.e("SoftKeyStoreHandler", "soft session", e);
			return null;
		}
	}
}
