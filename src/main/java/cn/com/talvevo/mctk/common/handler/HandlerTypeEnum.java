package cn.com.talvevo.mctk.common.handler;

/**
 * Where the keys are kept: the soft key store, or a hardware card (HADR).
 */
public enum HandlerTypeEnum {
	SOFT, HADR
}
