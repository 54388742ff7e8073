package cn.com.talvevo.mctk.crypto.handler;

import cn.com.talvevo.android.ida.util.pki.keystore.StorageManager;
import cn.com.talvevo.mctk.common.handler.AbstractCardHandler;
import cn.com.talvevo.mctk.common.init.PNXClientContext;

/**
 * The crypto handler of the soft key store.
 */
public class SoftHandler extends AbstractCardHandler implements ICryptoHandler {

	protected StorageManager storageManager;

	public SoftHandler(PNXClientContext pnxClientContext) {
		super(pnxClientContext);
	}

	@Override
	public void init() {
	}

	@Override
	public void destory() {
		storageManager = null;
	}

	@Override
	public void setStorageManager(StorageManager storageManager) {
		this.storageManager = storageManager;
	}

	@Override
	public void finalizes() {
		destory();
	}
}
