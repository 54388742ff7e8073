package cn.com.talvevo.mctk.common.init;

import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.handler.HandlerTypeEnum;
import cn.com.talvevo.mctk.common.handler.ILoadEnv;

/**
 * Base of the module contexts (crypto, cert, auth): loads the module's handler for the client context's key store.
 */
public abstract class PnxBaseContext {

	protected PNXClientContext pnxClientContext;

	public PnxBaseContext(PNXClientContext pnxClientContext) {
		this.pnxClientContext = pnxClientContext;
	}

	/**
	 * Loads the hard handler when the key store is a card, else the soft one, and registers it with the client
	 * context so that its reset releases it.
	 *
	 * @throws PNXClientException C0000203 when the client context's key store is not initialised
	 */
	public void loadHandler(PNXClientContext pnxClientContext) throws PNXClientException {
		ILoadEnv handler;
		if (pnxClientContext.getHandlerType() == HandlerTypeEnum.HADR) {
			handler = loadHardHandler(pnxClientContext);
		} else {
			handler = loadSoftHandler(pnxClientContext);
		}
		if (handler != null) {
			pnxClientContext.add(handler);
		}
	}

	public abstract ILoadEnv loadSoftHandler(PNXClientContext pnxClientContext);

	public abstract ILoadEnv loadHardHandler(PNXClientContext pnxClientContext);

	public abstract String getVersion();
}
