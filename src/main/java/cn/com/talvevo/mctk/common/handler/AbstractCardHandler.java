package cn.com.talvevo.mctk.common.handler;

import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.init.PNXClientContext;
import cn.com.talvevo.mctk.os.context.PnxContext;

import java.util.List;

/**
 * Base of the modules' key handlers. It takes context and bind mode from the client context and then runs init(),
 * which creates extHandler; the key-store operations below are extHandler's. Card (hardware) handlers override
 * getHandlerType.
 */
public abstract class AbstractCardHandler implements ILoadEnv {

	protected PNXClientContext pnxClientContext;

	protected PnxContext mContext;

	/** "1": passwords are bound to the device. */
	protected String bind;

	protected IExtHandler extHandler;

	public AbstractCardHandler(PNXClientContext pnxClientContext) {
		this.pnxClientContext = pnxClientContext;
		this.mContext = pnxClientContext.getContext();
		this.bind = pnxClientContext.getBind();
		init();
	}

	/** Creates extHandler; runs in the constructor, before setStorageManager. */
	public abstract void init();

	/** Drops the store. */
	public abstract void destory();

	@Override
	public void setBind(String bind) {
		this.bind = bind;
	}

	@Override
	public void setContext(PnxContext context) {
		this.mContext = context;
	}

	public Enum<HandlerTypeEnum> getHandlerType() {
		return HandlerTypeEnum.SOFT;
	}

	public List<KeyEntry> getKeyEntryList() throws Exception {
		return extHandler.getKeyEntryList();
	}

	public KeyEntry getKeyEntry(String alias, String pwd) throws Exception {
		return extHandler.getKeyEntry(alias, pwd);
	}

	public KeyEntry getPublicEncKeyEntry(String alias) throws Exception {
		return extHandler.getPublicEncKeyEntry(alias);
	}

	public void setPrivateKeyPassWord(String pwd) throws PNXClientException {
		extHandler.setPrivateKeyPassWord(pwd);
	}

	public Session getSession() {
		return extHandler.getSession();
	}
}
