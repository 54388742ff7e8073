package cn.com.talvevo.mctk.crypto.support;

import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.crypto.handler.ICryptoHandler;

/**
 * Base of the crypto operations that PNXCryptoContext hands out: the context and bind mode of the current call
 * (BaseManager) and its handler.
 */
public abstract class CryptoSupport extends BaseManager {

	protected ICryptoHandler cryptoHandler;

	public void setHandler(ICryptoHandler cryptoHandler) {
		this.cryptoHandler = cryptoHandler;
	}
}
