package cn.com.talvevo.mctk.common.handler;

import cn.com.talvevo.android.ida.util.pki.keystore.StorageManager;
import cn.com.talvevo.mctk.os.context.PnxContext;

/**
 * The handler a module context (crypto, cert, auth) loads for the initialised key store.
 */
public interface ILoadEnv extends IBaseHandler {

	/** "1": passwords are bound to the device. */
	void setBind(String bind);

	void setContext(PnxContext context);

	/** The key store of the client context's key-store handler. */
	void setStorageManager(StorageManager storageManager);
}
