package cn.com.talvevo.mctk.common.handler;

import cn.com.talvevo.android.ida.util.pki.keystore.StorageManager;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.os.context.PnxContext;

/**
 * The key-store handler of the client context: opens the soft store or the card.
 */
public interface IInitHandler extends IBaseHandler {

	void setContext(PnxContext context);

	/** Opens the store; runs after setContext and after the card type is set. */
	void initialize() throws PNXClientException;

	Enum<HandlerTypeEnum> getHandlerType();

	/** The opened store (null for a card, whose keys stay on it). */
	StorageManager getStorageManager();
}
