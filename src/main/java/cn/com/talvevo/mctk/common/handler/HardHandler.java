package cn.com.talvevo.mctk.common.handler;

import cn.com.talvevo.android.ida.util.ini.PKIConstant;
import cn.com.talvevo.android.ida.util.pki.keystore.StorageManager;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.context.PnxContext;

/**
 * Key store on a hardware card ("SDKEY"): opens the card library for the card type set in PKIConstant. The keys
 * stay on the card, so there is no storage manager.
 */
public class HardHandler implements IInitHandler {

	private static final String TAG = "HardHandler";

	private PnxContext context;

	@Override
	public void setContext(PnxContext context) {
		this.context = context;
	}

	/** @throws PNXClientException C0000000 when the card library cannot be opened */
	@Override
	public void initialize() throws PNXClientException {
		try {
			JCrypto.getInstance().initialize(JCrypto.JHARD_ANDROID, "PKITOOL");
		} catch (PKIException e) {
			MLog.e(TAG, "card " + PKIConstant.getJHardType() + " not available", e);
			throw new PNXClientException("C0000000", e);
		}
	}

	@Override
	public Enum<HandlerTypeEnum> getHandlerType() {
		return HandlerTypeEnum.HADR;
	}

	@Override
	public StorageManager getStorageManager() {
		return null;
	}

	@Override
	public void finalizes() {
		JCrypto.getInstance().finalize(JCrypto.JHARD_ANDROID, "PKITOOL");
	}
}
