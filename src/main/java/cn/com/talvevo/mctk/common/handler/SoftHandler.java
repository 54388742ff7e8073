package cn.com.talvevo.mctk.common.handler;

import cn.com.talvevo.android.ida.util.pki.keystore.KeyStoreManager;
import cn.com.talvevo.android.ida.util.pki.keystore.StorageManager;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.mctk.common.constant.PNXConfigConstant;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.context.PnxContext;

import java.io.File;

/**
 * Soft key store ("STORAGEAREA"): the soft crypto library and the key-store file in the working folder.
 */
public class SoftHandler implements IInitHandler {

	private static final String TAG = "SoftHandler";

	private PnxContext context;

	private KeyStoreManager ksm;

	@Override
	public void setContext(PnxContext context) {
		this.context = context;
	}

	/** @throws PNXClientException C0000000 when the working folder or the soft library is not usable */
	@Override
	public void initialize() throws PNXClientException {
		File dir = new File(PNXConfigConstant.CACHEDIR);
		if (context == null || PNXConfigConstant.CACHEDIR.isEmpty() || !dir.isDirectory() && !dir.mkdirs()) {
			MLog.e(TAG, "working folder not usable: " + PNXConfigConstant.CACHEDIR);
			throw new PNXClientException("C0000000");
		}
		try {
			JCrypto.getInstance().initialize(JCrypto.JSOFT_LIB, null);
		} catch (PKIException e) {
			MLog.e(TAG, "soft library", e);
			throw new PNXClientException("C0000000", e);
		}
		ksm = new KeyStoreManager();
	}

	@Override
	public Enum<HandlerTypeEnum> getHandlerType() {
		return HandlerTypeEnum.SOFT;
	}

	/** The key store, null before initialize and after finalizes. */
	@Override
	public StorageManager getStorageManager() {
		return ksm;
	}

	@Override
	public void finalizes() {
		ksm = null;
	}
}
