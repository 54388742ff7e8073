package cn.com.talvevo.mctk.common.init;

/**
 * A context that the client context resets.
 */
public interface IObserver {

	/** Drops the handler and the supports and forgets the singleton. */
	void reset();

	void clearHandler();

	void clearSupport();
}
