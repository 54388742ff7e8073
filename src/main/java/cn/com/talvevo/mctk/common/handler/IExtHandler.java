package cn.com.talvevo.mctk.common.handler;

import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.common.exception.PNXClientException;

import java.util.List;

/**
 * The key-store work behind a card handler (AbstractCardHandler.extHandler): one implementation per kind of store.
 */
public interface IExtHandler {

	/** The entries of the store, or null when there is no store yet. */
	List<KeyEntry> getKeyEntryList() throws Exception;

	/** The key and certificate of an alias, opened with the password; null when there is none. */
	KeyEntry getKeyEntry(String alias, String pwd) throws Exception;

	/** The encryption certificate of an alias (no private key). */
	KeyEntry getPublicEncKeyEntry(String alias) throws Exception;

	/** The PIN used by the following key operations. */
	void setPrivateKeyPassWord(String pwd) throws PNXClientException;

	/** The crypto session working with this store's keys. */
	Session getSession();
}
