package cn.com.talvevo.mctk.crypto.handler;

import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.common.handler.ILoadEnv;

/**
 * The crypto module's handler for the initialised key store.
 */
public interface ICryptoHandler extends ILoadEnv {

	/** The key and certificate of an alias, opened with the PIN; null when there is none. */
	KeyEntry getKeyEntry(String alias, String pin) throws Exception;

	/** The crypto session working with the store's keys. */
	Session getSession();
}
