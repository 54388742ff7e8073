/*
 * Holds one process-wide set of certificate objects built from a PNXClientContext. The first
 * getInstance call creates the instance, copies the context and bind, loads a handler, and
 * registers the instance as an observer of core. Later calls only refresh the context and bind.
 * The support factories hand out cached CertSupport and UIASCertSupport objects wired to the
 * current context, bind and handler. reset drops the handler and CertSupport and clears the static
 * instance, so the next getInstance builds a fresh one.
 */
package cn.com.talvevo.mctk.cert;

import cn.com.talvevo.mctk.cert.handler.HardHandler;
import cn.com.talvevo.mctk.cert.handler.ICertHandler;
import cn.com.talvevo.mctk.cert.handler.SoftHandler;
import cn.com.talvevo.mctk.cert.support.CertSupport;
import cn.com.talvevo.mctk.cert.support.UIASCertSupport;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.handler.ILoadEnv;
import cn.com.talvevo.mctk.common.init.IObserver;
import cn.com.talvevo.mctk.common.init.PNXClientContext;
import cn.com.talvevo.mctk.common.init.PnxBaseContext;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.context.PnxContext;
import cn.com.talvevo.mctk.os.util.TextUtils;

@SuppressWarnings("deprecation")
public class PNXCertContext extends PnxBaseContext implements IObserver {
	private String TAG = this.getClass().getSimpleName();
	private PnxContext mContext;
	private String bind;
	/**
	 * reset sets this back to null so the next getInstance builds a new instance.
	 */
	private static PNXCertContext pnxcertContext;
	private ICertHandler certHandler;
	private CertSupport certSupport;
	private UIASCertSupport uiasCertSupport;
	
	private PNXCertContext(PNXClientContext core) {
		super(core);
	}

	/**
	 * Both loaders configure the new handler from core in the same way and store it in
	 * certHandler, which every support object wired afterwards receives.
	 */
	@Override
	public ILoadEnv loadSoftHandler(PNXClientContext core) {
		certHandler = new SoftHandler(core);
		certHandler.setBind(core.getBind());
		certHandler.setContext(core.getContext());
		certHandler.setStorageManager(core.getStorageManager());
		return certHandler;
	}

	@Override
	public ILoadEnv loadHardHandler(PNXClientContext core) {
		certHandler = new HardHandler(core);
		certHandler.setBind(core.getBind());
		certHandler.setContext(core.getContext());
		certHandler.setStorageManager(core.getStorageManager());
		return certHandler;
	}

	/**
	 * 获取证书句柄
	 * 
	 * @param core
	 * @throws PNXClientException
	 */
	public synchronized static PNXCertContext getInstance(PNXClientContext core)
			throws PNXClientException {
		// For an existing instance, a null context or empty bind in core keeps the previous value,
		// and the handler is not reloaded.
		if (pnxcertContext != null) {
			if (core.getContext() != null) {
				pnxcertContext.mContext = core.getContext();
			}
			if (!TextUtils.isEmpty(core.getBind())) {
				pnxcertContext.bind = core.getBind();
			}

			return pnxcertContext;
		}
		MLog.i("PNXCertContext", "new getInstance.........");
		pnxcertContext = new PNXCertContext(core);
		pnxcertContext.mContext = core.getContext();
		pnxcertContext.bind = core.getBind();
		// On a load failure the static is cleared again, so a later call retries from scratch and
		// no half-built instance is registered as an observer.
		try {
			pnxcertContext.loadHandler(core);
		} catch (PNXClientException e) {
			pnxcertContext = null;
			throw e;
		}
		core.addObserver(pnxcertContext);
		return pnxcertContext;
	}
	
	/**
	 * One CertSupport is reused, but each call reapplies the current context, bind and handler, so
	 * it picks up updates made by getInstance.
	 */
	public synchronized CertSupport createCertSupport() {
		if (certSupport == null) {
            certSupport = new CertSupport();
		}
		certSupport.setbind(mContext, bind);
		certSupport.setCertHandler(certHandler);

		return certSupport;
	}
	
	
	/**
	 * 获取证书操作类
	 * @param context 上下文
	 * @param bind 当前bind
	 */
	@Deprecated
	public synchronized CertSupport getCertSupport(PnxContext context,String bind) {
		// An existing object is returned as it is, with the arguments ignored; they apply only on
		// first creation, and only when both are non-null.
		if (certSupport != null)
			return certSupport;
		certSupport = new CertSupport();
		if (context != null && bind != null){
			certSupport.setbind(context, bind);
		}
		certSupport.setCertHandler(certHandler);
		return certSupport;
	}

	/**
	 * 拿到UIASCertSupport 操作类
	 */
	public UIASCertSupport createUIASCertSupport(){
		// Follows the same reuse-and-refresh pattern as createCertSupport, kept in its own field.
		if (uiasCertSupport == null)
			uiasCertSupport = new UIASCertSupport();
		uiasCertSupport.setbind(mContext, bind);
		uiasCertSupport.setCertHandler(certHandler);
		return uiasCertSupport;
	}
	@Override
	public void reset() {
		MLog.i("PNXCertContext", "....PNXCertContext clear...");
		clearHandler();
		clearSupport();
		pnxcertContext=null;
	}

	@Override
	public void clearHandler() {
		MLog.i("PNXCertContext", "....certHandler clear...");
		certHandler = null;
	}

	@Override
	public void clearSupport() {
		MLog.i("PNXCertContext", "....certSupport clear...");
		certSupport = null;
	}
	
	@Override
	public String getVersion() {
		return "MCTK_CERT_1.0.0";
	}

}
