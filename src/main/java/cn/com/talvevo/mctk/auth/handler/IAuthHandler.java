package cn.com.talvevo.mctk.auth.handler;

import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.handler.ILoadEnv;

/**
 * The auth module's handler for the initialised key store: finds the key and certificate a login signs with.
 */
public interface IAuthHandler extends ILoadEnv {

	/**
	 * The key and certificate of a certificate index (alias or serial number; "" for the default certificate),
	 * opened with the PIN.
	 */
	KeyEntry queryKeyEntry(String certIndex, String password) throws Exception;

	KeyEntry getKeyEntry(String alias, String password) throws Exception;

	void setPrivateKeyPassWord(String password) throws PNXClientException;

	/** The crypto session working with this store's keys. */
	Session getSession();
}
