package cn.com.talvevo.mctk.common.handler;

/**
 * A handler the client context releases on reset.
 */
public interface IBaseHandler {

	/** Releases what the handler holds (key store, card library); never throws. */
	void finalizes();
}
