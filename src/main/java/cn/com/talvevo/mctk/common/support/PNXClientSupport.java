package cn.com.talvevo.mctk.common.support;

import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.os.context.PnxContext;

/**
 * Base of the public facades: each forwards its calls to its manager.
 */
public abstract class PNXClientSupport<M extends BaseManager> {

	protected M pnxManager;

	public PNXClientSupport(M pnxManager) {
		this.pnxManager = pnxManager;
	}

	/** Hands the platform context and the bind mode to the manager. */
	public void setbind(PnxContext context, String bind) {
		pnxManager.setbind(context, bind);
	}

	/** The text of an error code. */
	protected abstract String getErrorInfo(String errorCode);
}
