/*
 * Holds one shared context object for the SDK and prepares a key store for it. getInstance stores
 * the PnxContext, sets up logging and the cache directory, and registers the BouncyCastle
 * provider; methods that use the context need it to have run first. findKeyType tries key-store
 * modes in list order through initKeyStore. initKeyStore runs the check in LicContext and then
 * installs a HardHandler or SoftHandler. Every initKeyStore ends with reset, which finalizes the
 * registered handlers and resets the registered observers.
 */
package cn.com.talvevo.mctk.common.init;

import cn.com.talvevo.android.ida.util.ini.PKIConstant;
import cn.com.talvevo.android.ida.util.pki.cipher.param.LoginKeyInfo;
import cn.com.talvevo.android.ida.util.pki.keystore.StorageManager;
import cn.com.talvevo.ida.util.pki.jce.JitJCEInterface;
import cn.com.talvevo.mctk.common.constant.PNXConfigConstant;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.handler.HandlerTypeEnum;
import cn.com.talvevo.mctk.common.handler.HardHandler;
import cn.com.talvevo.mctk.common.handler.IBaseHandler;
import cn.com.talvevo.mctk.common.handler.IInitHandler;
import cn.com.talvevo.mctk.common.handler.SoftHandler;
import cn.com.talvevo.mctk.lincense.LicContext;
import cn.com.talvevo.mctk.lincense.exception.PNXLicException;
import cn.com.talvevo.mctk.lincense.util.LicUtil;
import cn.com.talvevo.mctk.log.LogConfig;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.os.context.PnxContext;
import cn.com.talvevo.mctk.os.exception.PNXOSException;
import cn.com.talvevo.mctk.os.util.TextUtils;

import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * SDK上下文对象<br>
 */
public class PNXClientContext  implements IObserver{
	private IInitHandler keyStoreHandler;

	private PnxContext context;
	
	private String bind;
	
	/**
	 * Cached instance: once it is set, getInstance only swaps context and bind and skips the
	 * logging, cache-directory and provider setup.
	 */
	private static PNXClientContext pnxclientContext;
	private static boolean singleMode=true;
	/**
	 * With singleMode true, the first construction clears isFirst and any later construction
	 * throws.
	 */
	private static boolean isFirst=true;//用来控制单例模式
	private static String pkgName="";
	private String TAG = "init";
	public PnxContext getContext() {
		return context;
	}

	public String getBind() {
		return bind;
	}
	 // 静态内部类创建单例
	private static class PNXClientContextHolder{
		static PNXClientContext instance = new PNXClientContext();
	}
	public PNXClientContext(){
		//单例模式下第一次new 会将isFirst设为FALSE,之后再new则抛出异常
		if(!isFirst&&singleMode){
			throw new IllegalArgumentException("PNXClientContext is signle mode..");
		}else if(isFirst&&singleMode){
			isFirst=false;
		}
		//new的时候就加载log信息
		loadLog();
	}
	
	/**
	 * Synchronized, so concurrent first calls cannot both run the setup below; a null context
	 * throws NullPointerException.
	 */
	public synchronized static PNXClientContext getInstance(PnxContext pc,String bind){
		if(pc==null){
			throw new NullPointerException("PnxContext is null..");
		}
		if( null != pnxclientContext ){
			pnxclientContext.context=pc;
			pnxclientContext.bind=bind;
			return pnxclientContext;
		}
		// The first access to the holder runs the constructor.
		pnxclientContext = PNXClientContextHolder.instance;
		pnxclientContext.context=pc;
		
		//初始化日志
		MLog.init(pnxclientContext.context);
		pnxclientContext.bind=bind;	
		//获取包名
		pkgName=pnxclientContext.context.getAppPackage();
		//设置KS路径
		pnxclientContext.assignStore();	
		
		if(pnxclientContext.context.isJCE()){
			JitJCEInterface.isAndroid = true;
		}
		MLog.i("init", "provider:"+Security.getProvider("BC"));
		// The provider is added only when none is registered under "BC", which avoids registering
		// it twice.
		if(Security.getProvider("BC") == null){
			Security.addProvider(new BouncyCastleProvider());
		}
		return pnxclientContext;
	}

	/**
	 * 注册(鉴权)
	 * @param cert 证书
	 * @param flag 鉴权类型
	 * @throws PNXClientException
	 */
	public synchronized void register(String cert,int flag) throws PNXClientException{
		// Both failure types become a PNXClientException that keeps the original error code.
		try{
			LicContext.getLincenseContext(context).check(cert, flag);
		} catch (PNXLicException e) {
			MLog.e(LicUtil.TAG, "register", e);
			throw new PNXClientException(e.getErrorCode(), e.getErrorDesc());

		}catch (NetException e) {
			MLog.e(LicUtil.TAG, "register",e);
			throw new PNXClientException(e.getErrorCode(), e.getErrorMsg());
		} 
	}
	
	public synchronized void register(String provider,int authType,String cert,String checkKey) throws PNXClientException{

	}
	
	/**
	 * The two lists are paired by index. If inithardTypeArry is shorter, get(i) throws
	 * IndexOutOfBoundsException; that exception is caught below, and the mode counts as failed.
	 */
	public synchronized LoginKeyInfo findKeyType(List<String> keyStoreModeArry,List<String> inithardTypeArry) throws PNXClientException{
		if(keyStoreModeArry==null||keyStoreModeArry.size()==0){
			MLog.e(TAG, "keyStoreModeArry == null");
        	throw new NullPointerException("keyStoreModeArry == null");
        }
		if(inithardTypeArry==null||inithardTypeArry.size()==0){
			MLog.e(TAG, "inithardTypeArry == null");
        	throw new NullPointerException("inithardTypeArry == null");
        }
		boolean state=false;
		PNXClientException last=null;
		LoginKeyInfo keyinfo = LoginKeyInfo.getInstance();
		//keyinfo中存在值，检验传入是否与keyinfo一致，不可改变keyinfo
		boolean hasKey=keyinfo.hasKey();
		// An existing key is never re-initialized: a matching request returns it with initStatus
		// false, and a mismatch throws C0000003.
		if(hasKey){
			boolean hasMatchKey=keyinfo.hasMatchKey(keyStoreModeArry,inithardTypeArry);
			if(hasMatchKey){
				keyinfo.setInitStatus(false);
				return keyinfo;
			}else{
				MLog.e("findKeyType", "初始化key类型不匹配");
        		throw new PNXClientException("C0000003", "初始化key类型不匹配");
			}
		}
		//keyinfo还未创建，进行尝试
		for(int i=0;i<keyStoreModeArry.size();i++){
			try {
				initKeyStore(keyStoreModeArry.get(i),inithardTypeArry.get(i));
				state= true;//状态
				keyinfo.setMode(keyStoreModeArry.get(i));
				keyinfo.setInitStatus(true);
				return keyinfo;
			} catch (Exception e) {//不用向上抛异常
				MLog.e(TAG, "keystoremode:"+keyStoreModeArry.get(i)+"==>",e);
				// Failures that are not PNXClientException leave last unchanged, so if all
				// failures are of that kind the result is C0000000.
				if(e instanceof PNXClientException){
					last=(PNXClientException)e;
				}
				continue;
			}
		}
		// Reached only when every mode failed, because success returns inside the loop. The last
		// mode's own code (e.g. the licence error) is kept.
		if(!state){
			MLog.e(TAG, "all mode:"+keyStoreModeArry+",init fail");
			throw last!=null?new PNXClientException(last):new PNXClientException("C0000000");
		}
		return keyinfo;
	}
	
	/**
	 * 初始化keystore
	 * @throws PNXClientException
	 */
	public synchronized void initKeyStore(String keyStoreMode,String inithardType) throws PNXClientException {
		// This check runs before the mode is examined, so a failure here leaves the current
		// handler untouched.
		checkL();
		if (TextUtils.isEmpty(keyStoreMode)){
			MLog.e(TAG,"KeyStoreMode is empty,will use default Configure. ");
			keyStoreMode="STORAGEAREA";
		}
		//验证飞天
		if("FEITIAN_USB_KEY".equals(inithardType)){
			if(!isOverdue()){
				throw new PNXClientException("C0000000", "超过有效使用期限");
			}
		}
		try {
			if("SDKEY".equals(keyStoreMode)){
				// An existing handler is finalized before a new HardHandler replaces it.
				if(keyStoreHandler!=null){
					keyStoreHandler.finalizes();
				}
				keyStoreHandler = new HardHandler();
			} else if("STORAGEAREA".equals(keyStoreMode)){
				keyStoreHandler = new SoftHandler();
			}else{
				// An unknown mode throws before any handler is assigned. It is rethrown below as
				// is, and reset still runs.
				throw new PNXClientException("C0000000", "unknow keystoremode");
			}
			keyStoreHandler.setContext(context);
			context.setAndroidContext();
			// The hard type is set globally before initialize() runs.
			PKIConstant.setJHardType(inithardType);
			keyStoreHandler.initialize();
		}catch(PNXClientException e1){
			MLog.e(TAG, "initKeyStore PNXClientExceptions",e1);
			throw e1;
		}catch (Exception e) {
			MLog.e(TAG, "initKeyStore Exception",e );
			throw new PNXClientException("C0000000",e);
		}finally {
			// Runs on success and on failure, so registered handlers and observers are reset after
			// every attempt.
			reset();
		}
	}
	
	private void loadLog(){
		LogConfig.logSwitch = true;
		LogConfig.fileSwitch = true;
		LogConfig.setLogLevel(6);
		LogConfig.setSaveFileLevel(6);
		LogConfig.CLEAR_SWITCH = true;
		LogConfig.DELAY_DATE = 10;
		LogConfig.apkPackage = pkgName;
	}
	
	
	
	/**
	 * Replaces the shared cache directory with the path the context returns for the current value.
	 */
	private void assignStore(){
		PNXConfigConstant.CACHEDIR=context.assignStore(PNXConfigConstant.CACHEDIR);
		MLog.e("jitmodel", "CACHEDIR=>"+PNXConfigConstant.CACHEDIR);
	}
	
	private final void checkL() throws PNXClientException{
		try {
			LicContext.getLincenseContext(context).check();
		} catch (PNXLicException e) {
			MLog.e(LicUtil.TAG, "checkL", e);
			throw new PNXClientException(e.getErrorCode(), e.getErrorDesc());
		}catch (NetException e) {
			MLog.e(LicUtil.TAG, "checkL",e);
			throw new PNXClientException(e.getErrorCode(), e.getErrorMsg());
		} 
	}
	
	/**
	 * Finalizes the key-store handler but keeps the reference, unlike clearHandler.
	 */
	public void finalizes(){
		
		if(keyStoreHandler!=null){
			keyStoreHandler.finalizes();
		}
		reset();
	}
	/**
	 * Clears the stored login key, so the next findKeyType goes through the mode loop again.
	 */
	public void removeDefaultKey(){//请谨慎使用
		LoginKeyInfo.remove();
	}

    /**
     * Both lists are created lazily on the first add and walked in insertion order by reset.
     */
    public List<IBaseHandler> handlerList;
    public List<IObserver> PnxList;

    public void add(IBaseHandler pnx) {
        if(handlerList==null){
            handlerList =  new ArrayList<>();
        }
        handlerList.add(pnx);
    }

    public void addObserver(IObserver pnx) {
        if(PnxList==null){
            PnxList =  new ArrayList<>();
        }
        PnxList.add(pnx);
    }

	@Override
	public void reset() {
		MLog.i(TAG, "-----------reset---------------");
		if (handlerList!=null){
			for (int i = 0; i < handlerList.size(); i++) {
				handlerList.get(i).finalizes();
			}
		}
		if (PnxList!=null){
			for (int i = 0; i <PnxList.size() ; i++) {
				PnxList.get(i).reset();
			}
		}

	}

	@Override
	public void clearHandler() {
		// Releases the key-store handler; getHandlerType reports C0000203 until the next initKeyStore.
		if(keyStoreHandler!=null){
			keyStoreHandler.finalizes();
			keyStoreHandler=null;
		}

	}

	@Override
	public void clearSupport() {
		// The client context holds no supports.

	}

	/**
	 * Only works after a successful initKeyStore or while a handler is still set; otherwise it
	 * throws C0000203.
	 */
	public Enum<HandlerTypeEnum> getHandlerType() throws PNXClientException {
		if(keyStoreHandler ==null){
			throw new PNXClientException("C0000203");
		}
		return keyStoreHandler.getHandlerType();
	}
	/**
	 * Reads from the handler that initKeyStore installed.
	 */
	public StorageManager getStorageManager(){
		return keyStoreHandler.getStorageManager();
	}
	
	/**
	 * 设置飞天key连接密码
	 * @param pw 连接密码
	 */
	public void setJHardPassword(String pw){
		PKIConstant.setJHardPassword(pw);
	}
	public void setJKeyInterface(String pw){
		PKIConstant.setJKeyInterface(pw);
	}
	/**
	 * 设置模组证书路径
	 * @param cerFilePath 模组证书存放路径
	 */
	public void setModulCertFilePath(String cerFilePath) throws PNXOSException {
		context.setModulCertFilePath(cerFilePath);
	}
	public String getModulCertFilePathByPkg(String pkg) throws PNXOSException {
		return context.getModulCertFilePathByPkg(pkg);
	}

	/**
	 * 判断当前日期是否仍在有效使用期限内
	 * @return 未过期返回true
	 */
	private boolean isOverdue(){
		// Formatting and then reparsing the date drops the time of day, so the comparison is by
		// calendar day in the default time zone.
		String datePattern="yyyy-MM-dd";
		boolean b;
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(datePattern);
		try {
			Date dateTime = new Date();
			Date now =simpleDateFormat.parse(simpleDateFormat.format(dateTime));
			Date effectDate=simpleDateFormat.parse("2018-10-31");
			Long day=(effectDate.getTime()-now.getTime())/(1000*60*60*24);
			// Strictly later: on the effective date itself the two times are equal and the result
			// is false.
			if(effectDate.getTime()>now.getTime()){
				b=true;
			}else{
				b=false;
			}
			return b;
		} catch (Exception e) {
			e.printStackTrace();
			b=false;
			return b;
		}
	}
}
