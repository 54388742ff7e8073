package cn.com.talvevo.mctk.crypto.handler;

import cn.com.talvevo.android.ida.util.pki.keystore.KeyStoreManager;
import cn.com.talvevo.android.ida.util.pki.keystore.StorageManager;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.cert.handler.SoftCertExtHandler;
import cn.com.talvevo.mctk.cert.util.CertFileUtil;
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

	/** The key store's entries are read as the certificate module reads them. */
	@Override
	public void init() {
		extHandler = new SoftCertExtHandler(mContext, bind);
	}

	/** A key-store entry, else an SM2 certificate kept in its own key files. */
	@Override
	public KeyEntry getKeyEntry(String alias, String pin) throws Exception {
		KeyEntry entry = super.getKeyEntry(alias, pin);
		if (entry == null && CertFileUtil.isSm2SplitFileExists(alias)) {
			entry = CertFileUtil.loadSM2SplitFile(alias, pin, mContext, bind);
		}
		return entry;
	}

	@Override
	public void destory() {
		storageManager = null;
	}

	@Override
	public void setStorageManager(StorageManager storageManager) {
		this.storageManager = storageManager;
		if (storageManager instanceof KeyStoreManager) {
			((SoftCertExtHandler) extHandler).setSoftCardManager((KeyStoreManager) storageManager);
		}
	}

	@Override
	public void finalizes() {
		destory();
	}
}
