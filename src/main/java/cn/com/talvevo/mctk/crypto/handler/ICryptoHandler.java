package cn.com.talvevo.mctk.crypto.handler;

import cn.com.talvevo.mctk.common.handler.ILoadEnv;

/**
 * The crypto module's handler for the initialised key store.
 */
public interface ICryptoHandler extends ILoadEnv {
}
