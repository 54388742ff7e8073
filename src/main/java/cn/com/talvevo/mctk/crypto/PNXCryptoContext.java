/*
 * Keeps one shared crypto context for the process, which picks a software or hardware crypto
 * handler and hands out reusable signing, envelope and system-crypto helpers. getInstance builds
 * the instance once, runs the inherited loadHandler and registers the instance as an observer of
 * the client context. Later calls only refresh the stored context and bind value. Each create
 * method builds its helper on first use and keeps it. Except for PKCS7SignerAndroid, each call
 * also re-binds the helper to the current context, bind value and handler. reset drops the
 * handler, the helpers and the static instance, so the next getInstance builds everything again.
 */
package cn.com.talvevo.mctk.crypto;

import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.handler.ILoadEnv;
import cn.com.talvevo.mctk.common.init.IObserver;
import cn.com.talvevo.mctk.common.init.PNXClientContext;
import cn.com.talvevo.mctk.common.init.PnxBaseContext;
import cn.com.talvevo.mctk.crypto.handler.HardHandler;
import cn.com.talvevo.mctk.crypto.handler.ICryptoHandler;
import cn.com.talvevo.mctk.crypto.handler.SoftHandler;
import cn.com.talvevo.mctk.crypto.support.Enevlope;
import cn.com.talvevo.mctk.crypto.support.PKCS1Signer;
import cn.com.talvevo.mctk.crypto.support.PKCS7Signer;
import cn.com.talvevo.mctk.crypto.support.PKCS7SignerAndroid;
import cn.com.talvevo.mctk.crypto.support.SysCrypto;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.context.PnxContext;
import cn.com.talvevo.mctk.os.util.TextUtils;

/**
 * 密码运算上下文,相当于一个pnxCrypto进行pnxCrypto操作的容器
 * 
 * 
 */
public class PNXCryptoContext extends PnxBaseContext implements IObserver{
	/** 密码上下文对象，此对象为单例 **/
	private static PNXCryptoContext pnxCryptoContext;

	/** pnx的运行环境，android为Context */
	private PnxContext context;

	/**
	 * Bind value taken from the client context; getInstance overwrites it only with a non-empty
	 * value, and the create methods pass it to the helpers.
	 */
	private String bind;

	/** 加密操作接口 */
	private ICryptoHandler cryptoHandler;

	/** PKCS7签名操作对象 */
	private PKCS7Signer pKCS7Signer = null;
	/** PKCS1签名操作对象 */
	private PKCS1Signer pKCS1Signer = null;
	/** 数字信封操作对象*/
	private Enevlope enevlope = null;
	
	private PKCS7SignerAndroid pKCS7SignerAndroid = null;

	private SysCrypto sysCrypto = null;

	private PNXCryptoContext(PNXClientContext pnxClientContext) {
		super(pnxClientContext);
	}
	
	@Override
	public ILoadEnv loadSoftHandler(PNXClientContext pnxClientContext) {
		// Replaces any earlier handler with a software one and copies bind, context and storage
		// manager into it before returning it as the loaded environment.
		cryptoHandler = new SoftHandler(pnxClientContext);
		cryptoHandler.setBind(pnxClientContext.getBind());
		cryptoHandler.setContext(pnxClientContext.getContext());
		cryptoHandler.setStorageManager(pnxClientContext.getStorageManager());
		return cryptoHandler;
	}
	
	@Override
	public ILoadEnv loadHardHandler(PNXClientContext pnxClientContext) {
		// Same as loadSoftHandler, but installs a HardHandler; whichever load method ran last
		// decides which handler the helpers receive.
		cryptoHandler = new HardHandler(pnxClientContext);
		cryptoHandler.setBind(pnxClientContext.getBind());
		cryptoHandler.setContext(pnxClientContext.getContext());
		cryptoHandler.setStorageManager(pnxClientContext.getStorageManager());
		return cryptoHandler;
	}
	
	/**
	 * Synchronized on the class so two first calls cannot build two instances. On reuse, a null
	 * context or empty bind leaves the earlier value in place rather than clearing it.
	 */
	public static synchronized PNXCryptoContext getInstance(
			PNXClientContext pnxClientContext) throws PNXClientException {
		if (pnxCryptoContext != null) {
			if (pnxClientContext.getContext() != null) {
				// 为每个operate对象更新android当前activity对象
				pnxCryptoContext.context = pnxClientContext.getContext();
			}
			if (!TextUtils.isEmpty(pnxClientContext.getBind())) {
				// 为每个operate对象更新android当前Userid对象
				pnxCryptoContext.bind = pnxClientContext.getBind();
			}
			return pnxCryptoContext;
		} else {
			MLog.i("PNXCryptoContext", "new getInstance.........");

			pnxCryptoContext = new PNXCryptoContext(pnxClientContext);
			pnxCryptoContext.context = pnxClientContext.getContext();
			pnxCryptoContext.bind = pnxClientContext.getBind();
			try {
				pnxCryptoContext.loadHandler(pnxClientContext);
			} catch (PNXClientException e) {
				// Drops the partly built instance so a later call tries again instead of returning
				// a context without a handler.
				pnxCryptoContext = null;
				throw e;
			}
			// Registered as an observer only after the handler loaded, so a failed build is never
			// registered.
			pnxClientContext.addObserver(pnxCryptoContext);
			return pnxCryptoContext;
		}
	}
	
	/**
	 * 创建PKCS7Signer对象
	 */
	public PKCS7Signer createPKCS7Signer() {
		if (this.pKCS7Signer == null) {
			this.pKCS7Signer = new PKCS7Signer();
		}
		// 每次调用是为该操作绑定userId，android下为各activity
		this.pKCS7Signer.setbind(this.context, this.bind);
		this.pKCS7Signer.setHandler(this.cryptoHandler);

		return this.pKCS7Signer;
	}
	
	/**
	 * 创建PKCS7Signer对象
	 */
	public PKCS7Signer createPKCS7Signer(String certPre,String keyPre) {
		// certPre and keyPre take effect only when this call creates the signer; if the
		// no-argument variant made it first, the existing signer is returned and the arguments are
		// not used.
		if (this.pKCS7Signer == null) {
			this.pKCS7Signer = new PKCS7Signer(certPre,keyPre);
		}
		// 每次调用是为该操作绑定userId，android下为各activity
		this.pKCS7Signer.setbind(this.context, this.bind);
		this.pKCS7Signer.setHandler(this.cryptoHandler);

		return this.pKCS7Signer;
	}

	/**
	 * 创建PKCS1Signer对象
	 */
	public PKCS1Signer createPKCS1Signer() {

		if (this.pKCS1Signer == null) {
			this.pKCS1Signer = new PKCS1Signer();
		}
		this.pKCS1Signer.setbind(this.context, this.bind);
		this.pKCS1Signer.setHandler(this.cryptoHandler);

		return this.pKCS1Signer;
	}
	
	/**
	 * 创建PKCS1Signer对象
	 */
	public PKCS1Signer createPKCS1Signer(String certAlias) {

		if (this.pKCS1Signer == null) {
			// certAlias is used only on first creation; later calls just re-bind the existing
			// signer.
			this.pKCS1Signer = new PKCS1Signer(this.context, this.bind, certAlias);
		}
		this.pKCS1Signer.setbind(this.context, this.bind);
		this.pKCS1Signer.setHandler(this.cryptoHandler);

		return this.pKCS1Signer;
	}
	
	/**
	 * 创建Enevlope对象
	 */
	public Enevlope createEnevlope() {

		if (this.enevlope == null) {
			this.enevlope = new Enevlope();
		}
		this.enevlope.setbind(this.context, this.bind);
		this.enevlope.setHandler(this.cryptoHandler);

		return this.enevlope;
	}
	
	/**
	 * 创建PKCS7SignerAndroid对象
	 */
	public PKCS7SignerAndroid createpKCS7SignerAndroid() {
		
		// Unlike the other helpers, this one is never given the context, bind value or handler
		// here.
		if (this.pKCS7SignerAndroid == null) {
			this.pKCS7SignerAndroid = new PKCS7SignerAndroid();
		}
		
		return this.pKCS7SignerAndroid;
	}

	/**
	 * 创建SysCrypto对象
	 */
	public SysCrypto createSysCrypto() {
		if (this.sysCrypto == null) {
			this.sysCrypto = new SysCrypto();
		}
		// 每次调用是为该操作绑定userId，android下为各activity
		this.sysCrypto.setbind(this.context, this.bind);
		this.sysCrypto.setHandler(this.cryptoHandler);

		return this.sysCrypto;
	}

	@Override
	public void reset() {
		MLog.i("reset", "....PNXCryptoContext clear...");
		// Helpers already handed to callers keep the handler they were given; only this context's
		// references are cleared.
		clearHandler();
		clearSupport();

		// 清除自身对象
		pnxCryptoContext = null;
	}
	
	@Override
	public void clearHandler() {
		MLog.i("PNXCryptoContext", "-----------------cryptoHandler clear --------------");
		this.cryptoHandler = null;
	}

	@Override
	public void clearSupport() {
		
		MLog.i("PNXCryptoContext", "-----------------pKCS7Signer clear --------------");
		// The null checks do not change the outcome: each field ends as null either way.
		if (this.pKCS7Signer != null) {
			this.pKCS7Signer = null;
		}
		MLog.i("PNXCryptoContext", "-----------------pKCS1Signer clear --------------");
		if (this.pKCS1Signer != null) {
			this.pKCS1Signer = null;
		}
		
		MLog.i("PNXCryptoContext", "-----------------enevlope clear --------------");
		if (this.enevlope != null) {
			this.enevlope = null;
		}
		
		MLog.i("PNXCryptoContext", "-----------------pKCS7SignerAndroid clear --------------");
		if (this.pKCS7SignerAndroid != null) {
			this.pKCS7SignerAndroid = null;
		}


		MLog.i("PNXCryptoContext", "-----------------sysCrypto clear --------------");
		if (this.sysCrypto != null) {
			this.sysCrypto = null;
		}
	}
	
	@Override
	public String getVersion() {
		// Fixed version string for the crypto module, independent of which handler is loaded.
		return "MCTK_Crypto_1.0.0";
	}
}
