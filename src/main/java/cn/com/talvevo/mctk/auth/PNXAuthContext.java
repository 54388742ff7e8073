/*
 * Holds one process-wide authentication context: getInstance builds it once, loads an
 * authentication handler through the base context, and registers it as an observer of the client
 * context. Later getInstance calls only refresh the stored platform context and bind value. The
 * two create methods hand out cached support objects, rebinding them each time to the current
 * context, bind value and handler. reset drops both supports and the static instance, so the next
 * getInstance builds a new context and loads a handler again.
 */
package cn.com.talvevo.mctk.auth;

import cn.com.talvevo.mctk.auth.handler.HardCardHandler;
import cn.com.talvevo.mctk.auth.handler.IAuthHandler;
import cn.com.talvevo.mctk.auth.handler.SoftKeyStoreHandler;
import cn.com.talvevo.mctk.auth.manager.AuthAskSupport;
import cn.com.talvevo.mctk.auth.manager.AuthenticationSupport;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.handler.ILoadEnv;
import cn.com.talvevo.mctk.common.init.IObserver;
import cn.com.talvevo.mctk.common.init.PNXClientContext;
import cn.com.talvevo.mctk.common.init.PnxBaseContext;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.context.PnxContext;
import cn.com.talvevo.mctk.os.util.TextUtils;

/**
 * 认证模块上下文，单例 <br>
 */
public class PNXAuthContext extends PnxBaseContext implements IObserver{

	private String TAG = getClass().getSimpleName();
	private static PNXAuthContext pnxAuthContext;
	/**
	 * Filled by whichever load method ran last and passed to both support objects each time one of
	 * them is created.
	 */
	private IAuthHandler authHandler;
	private AuthAskSupport authAskSupport = null;
	private AuthenticationSupport authenticationSupport = null;
	private PnxContext mcontext;
	/**
	 * Only replaced by a non-empty bind from a later getInstance call, so an empty bind never
	 * erases a stored one.
	 */
	private String bind;
	
	private PNXAuthContext(PNXClientContext clientContext){
		super(clientContext);
	}
	
	/** 
	 * @param clientContext
	 * @return 软证书认证处理器
	 */
	@Override
	public ILoadEnv loadSoftHandler(PNXClientContext clientContext) {
		// The soft-key and hard-card loaders differ only in handler type; each copies bind,
		// platform context and storage manager from the same client context.
		authHandler = new SoftKeyStoreHandler(clientContext);
		authHandler.setBind(clientContext.getBind());
		authHandler.setContext(clientContext.getContext());
		authHandler.setStorageManager(clientContext.getStorageManager());
		return this.authHandler;
	}
	
	/** 
	 * @param clientContext
	 * @return 硬件卡认证处理器
	 */
	@Override
	public ILoadEnv loadHardHandler(PNXClientContext clientContext) {
		authHandler = new HardCardHandler(clientContext);
		authHandler.setBind(clientContext.getBind());
		authHandler.setContext(clientContext.getContext());
		authHandler.setStorageManager(clientContext.getStorageManager());
		return this.authHandler;
	}
	
	/** 
	 * @param clientContext environmental parameters
	 * @return single object of PNXAuthContext
	 * @throws PNXClientException 
	 */
	public static synchronized PNXAuthContext getInstance(
			PNXClientContext clientContext) throws PNXClientException {
		// Repeat calls keep the already loaded handler; only a non-null platform context and a
		// non-empty bind are taken from the new client context.
		if (pnxAuthContext != null) {
			if (clientContext.getContext() != null) {
				pnxAuthContext.mcontext = clientContext.getContext();
			}
			if (!TextUtils.isEmpty(clientContext.getBind())) {
				pnxAuthContext.bind = clientContext.getBind();
			}
			return pnxAuthContext;
		}
		MLog.i("PNXAuthContext", "new PNXAuthContext.........");
		pnxAuthContext = new PNXAuthContext(clientContext);
		try {
			pnxAuthContext.loadHandler(clientContext);
		} catch (PNXClientException e) {
			// Clearing the static field on failure lets a later call try loading again instead of
			// returning a context with no handler.
			pnxAuthContext = null;
			throw e;
		}
		pnxAuthContext.mcontext = clientContext.getContext();
		pnxAuthContext.bind = clientContext.getBind();
		// The observer is registered only after loading succeeded, so a failed build leaves no
		// observer behind.
		clientContext.addObserver(pnxAuthContext);
		return pnxAuthContext;
	}
	
	/**  
	 * @return AuthAskSupport object
	 */
	public AuthAskSupport createAuthAskSupport() {
		if (authAskSupport == null) {
			authAskSupport = new AuthAskSupport();
		}
		// The cached support is rebound on every call, so bind or context changes made through
		// getInstance reach it.
		authAskSupport.setbind(mcontext, bind);
		authAskSupport.setAuthHandler(authHandler);
		return authAskSupport;
	}

	/**  
	 * @return AuthenticationSupport object
	 */
	public AuthenticationSupport createAuthenticationSupport() {
		if (authenticationSupport == null) {
			authenticationSupport = new AuthenticationSupport();
		}
		authenticationSupport.setbind(mcontext, bind);
		authenticationSupport.setAuthHandler(authHandler);
		return authenticationSupport;
	}
	
	@Override
	public void reset() {
		MLog.i(TAG,"....PNXAuthContext clear...");
		clearHandler();
		clearSupport();
		// With the static reference cleared, the next getInstance creates a fresh context.
		pnxAuthContext = null;
	}

	@Override
	public void clearHandler() {
		MLog.i(TAG,"....authAskSupport clear...");
		authAskSupport = null;
		
	}

	@Override
	public void clearSupport() {
		MLog.i(TAG,"....authAskSupport clear...");
		MLog.i(TAG,"....authenticationSupport clear...");
		authAskSupport = null;
		authenticationSupport = null;
		
	}

	@Override
	public String getVersion() {
		return "MCTK_AUTH_1.0.0";
	}
	
}
