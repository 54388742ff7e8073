package cn.com.talvevo.mctk.common.manager;

import cn.com.talvevo.mctk.os.context.PnxContext;

/**
 * Base of the managers: the platform context, the bind mode and the code of the last error.
 */
public class BaseManager {

	protected PnxContext context;

	/** "1": passwords are bound to the device. */
	protected String bind;

	private String errorCode;

	public void setbind(PnxContext context, String bind) {
		this.context = context;
		this.bind = bind;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}

	/** Forgets the last error, at the start of each operation. */
	protected void reset() {
		errorCode = null;
	}
}
