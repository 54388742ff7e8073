/*
 * Authenticates a client against a gateway and an IAM service, and runs QR-code login, scan and
 * authorization flows on top of that. Certificate logins fetch a Base64 challenge, sign it with a
 * key entry obtained from authHandler, and pack certificate, signature and algorithm names into a
 * request that AuthService sends. isAuthPass checks the reply and stores the user id and OTP seed
 * in context, which getOfflineToken later reads. The success flag is cleared by reset() at the
 * start of most calls and set by successful logins. It gates the app-attribute, proxy and result
 * getters. decErMaPos2 needs the encryption key from an earlier login's AuthResult, and setHandler
 * must run before any signing or session use.
 */
package cn.com.talvevo.mctk.auth.manager;

import cn.com.talvevo.android.ida.util.pki.cipher.lib.JExtCardLib;
import cn.com.talvevo.ida.util.otp.SM3TOTP;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.param.CBCParam;
import cn.com.talvevo.ida.util.pki.cipher.param.P7Param;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS7;
import cn.com.talvevo.mctk.auth.constant.AuthModeEnum;
import cn.com.talvevo.mctk.auth.constant.PNXClientSignMechanism;
import cn.com.talvevo.mctk.auth.exception.PNXAuthClientException;
import cn.com.talvevo.mctk.auth.handler.HardCardHandler;
import cn.com.talvevo.mctk.auth.handler.IAuthHandler;
import cn.com.talvevo.mctk.auth.netConfig.GwReponseParse;
import cn.com.talvevo.mctk.auth.pojo.AddPwdRequest;
import cn.com.talvevo.mctk.auth.pojo.AppInfo;
import cn.com.talvevo.mctk.auth.pojo.AuthFirstResult;
import cn.com.talvevo.mctk.auth.pojo.AuthRequest;
import cn.com.talvevo.mctk.auth.pojo.AuthResult;
import cn.com.talvevo.mctk.auth.pojo.AuthorizeRequest;
import cn.com.talvevo.mctk.auth.pojo.AuthorizeResult;
import cn.com.talvevo.mctk.auth.pojo.IAMAuthRequest;
import cn.com.talvevo.mctk.auth.pojo.IAMResponse;
import cn.com.talvevo.mctk.auth.pojo.IdentifyRequestData;
import cn.com.talvevo.mctk.auth.pojo.IdentityRequest;
import cn.com.talvevo.mctk.auth.pojo.MobileAppListResponse;
import cn.com.talvevo.mctk.auth.pojo.MobileAppRequest;
import cn.com.talvevo.mctk.auth.pojo.PassData;
import cn.com.talvevo.mctk.auth.pojo.SMSRequest;
import cn.com.talvevo.mctk.auth.pojo.UpdatePwdData;
import cn.com.talvevo.mctk.auth.pojo.UpdatePwdRequest;
import cn.com.talvevo.mctk.auth.pojo.UserPassRequest;
import cn.com.talvevo.mctk.auth.pojo.UserPassResponse;
import cn.com.talvevo.mctk.auth.service.AuthService;
import cn.com.talvevo.mctk.auth.utils.ImsEncryptUtil;
import cn.com.talvevo.mctk.auth.utils.PwdAes;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.common.util.porperties.PropertiesUtils;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.ConnectFactory;
import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.net.executor.NetExecutors;
import cn.com.talvevo.mctk.os.context.PnxContext;
import cn.com.talvevo.mctk.os.util.TextUtils;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 登录操作管理类
 *
 */
public class AuthAskManager extends BaseManager {
	/**
	 * Log tag equal to the runtime class's simple name, so a subclass logs under its own name.
	 */
	private String TAG = getClass().getSimpleName();
	/**
	 * Source of key entries and the crypto session for signing, enveloping and OTP decryption. It
	 * stays null until setHandler runs, so any method that signs or calls getSession fails before
	 * then.
	 */
	IAuthHandler authHandler;
	/**
	 * True only after a login in this instance passed isAuthPass and no later reset() or failure
	 * cleared it. getAppAttribute, createLocalProxyServer, getAuthResult and getSelectedAppInfo
	 * read it.
	 */
	private boolean success = false;
	
	/*缺省情况下的RSA签名算法*/
	protected PNXClientSignMechanism rsaSignType = PNXClientSignMechanism.SHA256_RSA;
	
	/*缺省情况下的SM2签名算法*/
	protected PNXClientSignMechanism sm2SignType = PNXClientSignMechanism.SM3_SM2;

	// IAM缺省使用的AppCode

	private String iamAppCode = "uiasDemo";
	
	
	/**
	 * One AuthService per manager. Gateway address and port set through setStrGWIP/setGwPort stay
	 * in it, so a method that does not set them reuses whatever an earlier call left there.
	 */
	private AuthService authService = new AuthService();
	
	/**
	 * Package-private, so only code in this package can create instances.
	 */
	AuthAskManager(){
	}
	
	/**
	 * Gives the handler the current bind and context values. Reassigning those fields later does
	 * not reach the handler unless setHandler is called again.
	 */
	public void setHandler(IAuthHandler authHandler) {
		this.authHandler = authHandler;
		this.authHandler.setBind(bind);
		this.authHandler.setContext(context);
	}
	
	/* 设置使用的RSA和SM2签名算法，参数为空或算法类型不符时保留原有算法*/
	public void setSignMechanism(PNXClientSignMechanism RSAMechanism,PNXClientSignMechanism SM2Mechanism){
		// Accepts the RSA choice only when its encryption mechanism reports "RSA". For example,
		// passing an SM2 mechanism here leaves rsaSignType as it was, and null does the same.
		if(RSAMechanism != null && "RSA".equals(RSAMechanism.getEncrptyMechanism())){
			this.rsaSignType = RSAMechanism;
		}
		
		// Same guard for the SM2 slot: only a mechanism whose encryption mechanism is "SM2"
		// replaces sm2SignType.
		if(SM2Mechanism != null && "SM2".equals(SM2Mechanism.getEncrptyMechanism())){
			this.sm2SignType = SM2Mechanism;
		}
	}

	/**
	 * 向网关获取server_token
	 */
	protected String authToken(String gwIp,int port) throws PNXAuthClientException, NetException{
		// Clears success and base state first, so the gated getters stop answering as soon as a
		// new token is requested.
		reset();
		long startTime = System.currentTimeMillis();

		String sa;
		try{
			// The gateway returns the token that later login calls sign as the challenge
			// ("original").
			sa = authService.askGWServer(gwIp,port);
		} catch (NetException y){
			// Network failures are rethrown as they are, and no error code is recorded on this
			// path.
			MLog.e("authToken", "NetException",y);
			throw  y;
		} catch (Exception x){
			MLog.e("authLogin", "authToken", x);
			// Any other failure becomes C0200501 with the cause attached.
			setErrorCode("C0200501");
			throw new PNXAuthClientException("C0200501", x);
		} 
		MLog.i("PNXAuthClient", "authToken END Time" + String.valueOf(System.currentTimeMillis() - startTime));
		return sa;
	}
	
	/**
	 * 认证
	 * @param cert 证书
	 * @param signedData p1签名信息   
	 * @return
	 * @throws PNXAuthClientException
	 */
	protected boolean authLogin(String strGWIP, int gwPort, String sa, byte[] cert, byte[] signedData) throws PNXAuthClientException, NetException 
	{	
		// Variant for callers that already hold a signature over sa. Nothing is signed here; the
		// certificate and signature are only encoded and sent.
		reset();
		long startTime = System.currentTimeMillis();
		try
		{	
			// Gateway address and port are overridden only when given (non-empty, non-zero);
			// otherwise authService keeps the values from earlier calls.
			if(!TextUtils.isEmpty(strGWIP)) authService.setStrGWIP(strGWIP);
			if(gwPort != 0) authService.setGwPort(gwPort);
			// Gives [certB64, signatureB64, encryption mechanism, digest mechanism] in the slot
			// order that createAuthRequest reads.
			String[] signData = genSignData(cert,signedData);
			
			//请求数据
			AuthRequest request = createAuthRequest(signData, sa, "2", "");
			
			//请求结果
			AuthResult authResult = authService.authGWServer(request);
			
			// isAuthPass either returns true or throws, so a normal return from this method is
			// true and every rejection arrives as an exception.
			success = isAuthPass(authResult);
		}catch(NetException y){
			// success is cleared on every failure path so the gated getters do not serve results
			// from an earlier login.
			success = false;
			MLog.e("authLogin", "NetException",y);
			// Network failures are tagged C0200502 before being rethrown unchanged.
			setErrorCode("C0200502");
			throw y;
		} catch (PNXAuthClientException y) {
			success = false;
			MLog.e("authLogin", "PNXAuthClientException",y);
			// Client exceptions keep their own code, so the more specific code from signing or
			// result checking is what the caller sees.
			setErrorCode(y.getErrorCode());
			throw y;
		}catch (Exception e) {
			success = false;
			MLog.e("authLogin", "Exception", e);
			// Unexpected failures are wrapped as C0200501.
			setErrorCode("C0200501");
			throw new PNXAuthClientException("C0200501", e);
		}
		
		MLog.d("authLogin END Time", String.valueOf(System.currentTimeMillis() - startTime));
		
		return success;
	}
	
	/**
	 * Same login with no extra request headers.
	 */
	protected boolean authLogin(String strGWIP, int gwPort, String userCert, String password) throws PNXAuthClientException, NetException{
		return authLogin(strGWIP,gwPort,userCert,password,null);
	}
	
	/**
	 * 使用用户证书和密码登录
	 * @param strGWIP 网关地址
	 * @param gwPort 网关端口
	 * @param userCert 用户证书
	 * @param password 用户证书密码
	 * @param headerParams 请求头参数
	 * @return
	 * @throws PNXAuthClientException
	 */
	protected boolean authLogin(String strGWIP, int gwPort, String userCert, String password, HashMap<String, String> headerParams)
			throws PNXAuthClientException, NetException {
		// Full certificate login in three steps: get a fresh token from the gateway, sign it with
		// the key selected by userCert and password, then submit.
		reset();
		long startTime = System.currentTimeMillis();
		try {
			// Token first, then the signature: the gateway checks the signature over this exact
			// token, so both must come from the same askGWServer call.
			String server_token;
			//先获取server_token 再进行签名
			server_token = authService.askGWServer(strGWIP, gwPort);
			
			// userCert selects the key entry and password unlocks it. The token is Base64-decoded
			// before signing.
			String[] signData = genCertSignData(userCert, server_token, password);

			// 请求数据
			AuthRequest request = createAuthRequest(signData, server_token, "2", "");
			
			// 硬件设备绑定
			String hardwareFinger = context.getAuthDevInfo();
			// Only this variant and authLoginShare attach the hardware fingerprint; the other
			// certificate logins here send none.
			request.setHardwarefinger(hardwareFinger);

			// 请求结果
			AuthResult authResult = authService.authGWServer(request, headerParams);

			// Header parameters, if any, go only on the authentication request and not on the
			// token request.
			success = isAuthPass(authResult);

		} catch (NetException e) {
			success = false;
			MLog.e("authLogin", "NetException", e);
			setErrorCode("C0200502");
			throw e;
		} catch (PNXAuthClientException e) {
			success = false;
			MLog.e("authLogin", "PNXAuthClientException", e);
			setErrorCode(e.getErrorCode());
			throw e;
		} catch (Exception e) {
			success = false;
			MLog.e("authLogin", "Exception", e);
			setErrorCode("C0200501");
			// This path also passes the cause's message into the wrapped exception.
			throw new PNXAuthClientException("C0200501", e.getMessage(), e);
		}
		MLog.i("authLogin END Time", String.valueOf(System.currentTimeMillis() - startTime));
		return success;
	}
	
	/**
	 * 使用用户证书和密码登录-返回结果数据信息
	 * @param strGWIP 网关地址
	 * @param gwPort 网关端口
	 * @param userCert 用户证书
	 * @param password 用户证书密码
	 * @return
	 * @throws PNXAuthClientException
	 */
	protected AuthResult authLoginShare(String strGWIP, int gwPort, String userCert, String password)
			throws PNXAuthClientException, NetException {
		// Same flow as the header variant, but it returns the gateway's AuthResult instead of a
		// boolean, so callers can read its fields.
		reset();
		// Stays null only if an exception escapes, so a normal return carries the result that
		// passed isAuthPass.
		AuthResult authResult = null;
		long startTime = System.currentTimeMillis();
		try {
			String server_token;
			//先获取server_token 再进行签名
			server_token = authService.askGWServer(strGWIP, gwPort);
			
			String[] signData = genCertSignData(userCert, server_token, password);

			// 请求数据
			AuthRequest request = createAuthRequest(signData, server_token, "2","");
			
			// 硬件设备绑定
			String hardwareFinger = context.getAuthDevInfo();
			// Device fingerprint, as in the header variant.
			request.setHardwarefinger(hardwareFinger);
			
			// 请求结果
			authResult = authService.authGWServer(request);

			// Rejection throws, so the returned result has errorcode "0".
			success = isAuthPass(authResult);

		} catch (NetException e) {
			success = false;
			MLog.e("authLogin", "NetException", e);
			setErrorCode("C0200502");
			throw e;
		} catch (PNXAuthClientException e) {
			success = false;
			MLog.e("authLogin", "PNXAuthClientException", e);
			setErrorCode(e.getErrorCode());
			throw e;
		} catch (Exception e) {
			success = false;
			MLog.e("authLogin", "Exception", e);
			setErrorCode("C0200501");
			throw new PNXAuthClientException("C0200501", e);
		} finally {
			// Unlike authLogin, the elapsed time is logged in finally, so failed attempts are
			// timed as well.
			MLog.i("authLogin END Time", String.valueOf(System.currentTimeMillis() - startTime));
		}
		return authResult;
	}
	
	/**
	 * 使用用户证书和密码登录 
	 * @param strGWIP 网关地址
	 * @param gwPort 网关端口
	 * @param client_Id 客户端ID
	 * @param redirect_uri 客户端登录后重定向URI
	 * @param userCert 用户证书
	 * @param password 用户证书密码
	 * @return
	 * @throws PNXAuthClientException
	 */
	protected AuthResult authLogin(String strGWIP, int gwPort, String client_Id,String redirect_uri,String userCert, String password)
			throws PNXAuthClientException, NetException {
		// OAuth login: signs a fresh gateway token like the others, adds client id and redirect
		// URI, and submits through the OAuth endpoint. No device fingerprint is attached.
		reset();
		AuthResult authResult = null;
		long startTime = System.currentTimeMillis();
		try {
			String server_token;
			//先获取server_token 再进行签名
			server_token = authService.askGWServer(strGWIP, gwPort);
			
			String[] signData = genCertSignData(userCert, server_token, password);
			
			// 请求数据
			AuthRequest request = createAuthRequest(signData, server_token, "2", "");
			// Added after createAuthRequest because that builder knows nothing about OAuth fields.
			request.setClient_id(client_Id);
			request.setRedirect_uri(redirect_uri);
			// Goes to the OAuth endpoint rather than authGWServer, which is what tells this
			// overload apart from authLoginShare.
			authResult = authService.authGWServerForOAuth(request);
			success = isAuthPass(authResult);
		}  catch (NetException e) {
			success = false;
			MLog.e("authLogin", "NetException", e);
			setErrorCode("C0200502");
			throw e;
		} catch (PNXAuthClientException e) {
			success = false;
			MLog.e("authLogin", "PNXAuthClientException", e);
			setErrorCode(e.getErrorCode());
			throw e;
		} catch (Exception e) {
			success = false;
			MLog.e("authLogin", "exception", e);
			setErrorCode("C0200501");
			throw new PNXAuthClientException("C0200501", e);
		}
		finally {
			MLog.i("authLogin END Time", String.valueOf(System.currentTimeMillis() - startTime));
		}
		return authResult;
	}

	/**
	 * 使用缺省证书和密码登录 
	 * @param strGWIP 网关地址
	 * @param gwPort 网关端口
	 * @param password 用户证书密码 
	 * @return
	 * @throws PNXAuthClientException
	 */
	protected boolean authLoginDefault(String strGWIP, int gwPort, String password)
			throws PNXAuthClientException, NetException {
		// Logs in with the key entry that the handler returns for an empty account string. Which
		// entry that is depends on queryKeyEntry.
		reset();
		long startTime = System.currentTimeMillis();
		try {
			
			String server_token = authService.askGWServer(strGWIP, gwPort);
			
			// The empty account is the only difference from authLoginShare's signing step. No
			// fingerprint is sent.
			String[] signData = genCertSignData("", server_token, password);

			// 请求数据
			AuthRequest request = createAuthRequest(signData, server_token, "2", "");

			// 请求结果
			AuthResult authResult = authService.authGWServer(request);

			success = isAuthPass(authResult);

		} catch (NetException e) {
			success = false;
			MLog.e("PNXAuthClient", "NetException:", e);
			setErrorCode("C0200502");
			throw e;
		} catch (PNXAuthClientException e) {//认证渠道问题
			success = false;
			MLog.e("PNXAuthClient", "PNXAuthClientException:", e);
			setErrorCode(e.getErrorCode());
			throw e;
		} catch (Exception e) {
			success = false;
			MLog.e("PNXAuthClient", "Exception:", e);
			setErrorCode("C0200501");
			throw new PNXAuthClientException("C0200501", e);
		}
		MLog.i("PNXAuthClient",
				"authLoginDefault:END Time " + String.valueOf(System.currentTimeMillis() - startTime));
		return success;
	}

	/**
	 * 认证
	 * @param userCert 用户证书
	 * @param password 用户证书密码
	 * @return
	 * @throws PNXAuthClientException
	 */
	protected AuthResult authLoginForOAuth(String strGWIP, int gwPort, String userCert, String password) throws PNXAuthClientException, NetException 
	{	
		// Same steps as authLoginShare without the device fingerprint: fresh token, certificate
		// signature, submission through authGWServer, and the result returned.
		reset();
		AuthResult authResult = null;
		long startTime = System.currentTimeMillis();
		try
		{	
			
			String server_token = authService.askGWServer(strGWIP, gwPort);
			
			String[] signData = genCertSignData(userCert, server_token, password);
			
			//请求数据
			AuthRequest request = createAuthRequest(signData, server_token, "2", "");
			
			//请求结果
			authResult = authService.authGWServer(request);
			
			success = isAuthPass(authResult);

		}catch (NetException e) {
			success = false;
			MLog.e("authLoginForOAuth", "NetException", e);
			setErrorCode("C0200502");
			throw e;
		} catch (PNXAuthClientException e) {
			success = false;
			MLog.e("authLoginForOAuth", "PNXAuthClientException", e);
			setErrorCode(e.getErrorCode());	
			throw e;
		}catch (Exception e) {
			success = false;
			MLog.e("authLoginForOAuth", "Exception", e);
			setErrorCode("C0200501");			
			throw new PNXAuthClientException("C0200501", e);

		}
		MLog.i("authLoginForOAuth", "END Time:" + String.valueOf(System.currentTimeMillis() - startTime));
		
		return authResult;
	}
	

	
	/**
	 * Exchanges an already-obtained server token for an OAuth authorization code. Nothing is
	 * signed here.
	 */
	protected String oAuthForCode(String strGWIP, int gwPort,String serverToken,String client_Id,String redirect_uri) throws PNXAuthClientException, NetException 
	{	
		reset();
		long startTime = System.currentTimeMillis();
		try
		{	
			// As in the pre-signed authLogin, address and port change only when supplied.
			if(!TextUtils.isEmpty(strGWIP)) authService.setStrGWIP(strGWIP);  
			if(gwPort != 0) authService.setGwPort(gwPort);  

			// Carries only client id, redirect URI and token, with no certificate or signature
			// fields.
			AuthRequest request = new AuthRequest();
			request.setClient_id(client_Id);
			request.setRedirect_uri(redirect_uri);
			request.setServer_token(serverToken);
			AuthResult authResult = authService.oauthForCode(request);
			
			// isOAuthPass maps gateway code A00F0D09 to C0200503 and any other non-"0" code to
			// C0200501, both thrown.
			success = isOAuthPass(authResult);
			if(success){
				
				// The authorization code is read only after the check passed.
				return authResult.getAuthorizationCode();
			}
			else return null;
			
		} catch (NetException x){
			
			success = false;
			MLog.e("PNXAuthClient", "NetException", x);
			setErrorCode("C0200502");
			throw x;
			
		} catch (PNXAuthClientException y) {
			
			success = false;
			MLog.e("PNXAuthClient", "PNXAuthClientException", y);
			setErrorCode(y.getErrorCode());	
			throw y;
			
		} catch (Exception z){
			
			success = false;
			MLog.e("PNXAuthClient", "Exception", z);
			setErrorCode("C0200501");			
			throw new PNXAuthClientException("C0200501", z);
		}
		finally{
			// finally logs timing on both normal return and exception.
			MLog.i("PNXAuthClient", "oAuthForCode END Time" + String.valueOf(System.currentTimeMillis() - startTime));
		}
		

		
	}
	
	
	
	
	/**
	 * 二维码认证
	 * 
	 * @param QRStr
	 * @param strGWIP
	 * @param gwPort
	 * @param userCert
	 * @param password
	 * @param original
	 * @return
	 * @throws PNXAuthClientException
	 */
	protected boolean QRAuth(String QRStr, String strGWIP,int gwPort, String userCert, String password,String original)
			throws PNXAuthClientException, NetException {
		// QR login where the QR text gives the gateway and challenge. It is split on commas: field
		// 0 is the address and field 1 is the server token. For example "host,tok" yields address
		// host and token tok.
		reset();
		long startTime = System.currentTimeMillis();
		try {
			String serverToken = null;

			// A null QRStr throws here and lands in the generic catch as C0200501.
			String[] QRSplit = QRStr.split(",");
			// Fewer than two comma fields means no token, which is reported as C0200001.
			if (QRSplit.length <= 1) {
				throw new PNXAuthClientException("C0200001");
			}
			String gwIP = QRSplit[0];
			String qrserver_token = QRSplit[1];

			// 如果未指定IP则使用二维码中的IP

			gwIP = TextUtils.isEmpty(strGWIP) ? gwIP : strGWIP;

			// Address and port are both set unconditionally, so a port of 0 is stored as is,
			// unlike the login methods that skip 0.
			authService.setStrGWIP(gwIP);
			authService.setGwPort(gwPort);

			String qrServer_token = qrserver_token;
			serverToken = qrServer_token;
			
			// Signs the token taken from the QR code instead of asking the gateway for a new one.
			String[] signData = genCertSignData(userCert, serverToken, password);

			// 请求数据
			
			AuthRequest request = createAuthRequest(signData, serverToken, "11", original);
			
			
			// 请求结果
			AuthResult authResult = authService.authGWServer(request);

			success = isAuthPass(authResult);

		} catch (NetException e) {
			success = false;
			MLog.e("PNXAuthClient", "NetException", e);
			setErrorCode("C0200502");
			throw e;
		} catch (PNXAuthClientException e) {
			success = false;
			MLog.e("PNXAuthClient", "PNXAuthClientException", e);
			setErrorCode(e.getErrorCode());
			throw e;
		} catch (Exception e) {
			success = false;
			MLog.e("PNXAuthClient", "Exception", e);
			setErrorCode("C0200501");
			throw new PNXAuthClientException("C0200501", e);
		}
		MLog.i("PNXAuthClient", "authLogin END Time" + String.valueOf(System.currentTimeMillis() - startTime));
		return success;
	}


	/**
	 * QR login that always uses the address inside the QR code and leaves the port as earlier
	 * calls set it on authService. Otherwise it matches the six-argument QRAuth.
	 */
	protected boolean QRAuth(String QRStr, String userCert, String password,String original)
			throws PNXAuthClientException, NetException {
		reset();
		long startTime = System.currentTimeMillis();
		try {
			String serverToken = null;

			String[] QRSplit = QRStr.split(",");
			if (QRSplit.length <= 1) {
				throw new PNXAuthClientException("C0200001");
			}
			String gwIP = QRSplit[0];
			String qrserver_token = QRSplit[1];

			authService.setStrGWIP(gwIP);

			String qrServer_token = qrserver_token;
			serverToken = qrServer_token;
			
			String[] signData = genCertSignData(userCert, serverToken, password);

			// 请求数据
			
			AuthRequest request = createAuthRequest(signData, serverToken, "11", original);
			
			
			// 请求结果
			AuthResult authResult = authService.authGWServer(request);

			success = isAuthPass(authResult);

		} catch (NetException e) {
			success = false;
			MLog.e("PNXAuthClient", "NetException", e);
			setErrorCode("C0200502");
			throw e;
		} catch (PNXAuthClientException e) {
			success = false;
			MLog.e("PNXAuthClient", "PNXAuthClientException", e);
			setErrorCode(e.getErrorCode());
			throw e;
		} catch (Exception e) {
			success = false;
			MLog.e("PNXAuthClient", "Exception", e);
			setErrorCode("C0200501");
			throw new PNXAuthClientException("C0200501", e);
		}
		MLog.i("PNXAuthClient", "authLogin END Time" + String.valueOf(System.currentTimeMillis() - startTime));
		return success;
	}



	/**
	 * 扫描二维码
	 * 
	 * @param QRStr
	 * @param gwPort
	 * @return
	 * @throws PNXAuthClientException
	 */
	protected boolean ScanedQRcode(String QRStr,int gwPort) throws PNXAuthClientException, NetException {	
		// Passes a null address, so the gateway named in the QR code is used.
		return ScanedQRcode(QRStr,gwPort,null);
	}

	/**
	 * Reports to the gateway that a QR code was scanned and returns whether the gateway answered
	 * with error code "0". An explicit gwIP overrides the address from the QR code.
	 */
	protected boolean ScanedQRcode(String QRStr,int gwPort,String gwIP) throws PNXAuthClientException, NetException {
		reset();
		MLog.i(TAG, "ScanedQRcode QRStr = >" + QRStr);
		long startTime = System.currentTimeMillis();
		boolean result;
		try {

			// Fewer than two fields after splitting gives C0200001.
			String[] QRSplit = QRStr.split(",");

			if (QRSplit.length <= 1) {
				throw new PNXAuthClientException("C0200001");
			}

			// A first field of "QRAuthENC" marks an encrypted code: field 1 is ciphertext whose
			// plaintext has the usual "address,token" layout.
			String mode = QRSplit[0];
			
			if(TextUtils.equals("QRAuthENC", mode))
			{
				// Needs an earlier login in this instance whose AuthResult carries an enckey;
				// otherwise decErMaPos2 throws C0200503.
				String decUrl = decErMaPos2(QRSplit[1]);
				QRSplit = decUrl.split(",");
			}
			
			String url_gwIP = QRSplit[0];
			String qrServerToken = QRSplit[1];

			// An empty or null argument falls back to the address from the QR text.
			gwIP = (gwIP == null || gwIP.isEmpty())?url_gwIP:gwIP;

      		// Passed as the fourth ConnectParam argument, as read from properties.
      		int gwSSLPort = PropertiesUtils.getSSLMode();
			String url = "jit_qrcode_scanning?jit_qrcode=" + qrServerToken;
			ConnectParam param = new ConnectParam(gwIP, gwPort, "", gwSSLPort);
	        param.setPath(url);
	        // Sent through the "httpclient" connection rather than authService. A null reply
	        // returns false without recording an error code.
	        byte[] retcode = ConnectFactory.getConnect("httpclient").connServer(param);
	        if(retcode == null)
	        	return false;

			// Only the parsed error code matters. Any value other than "0" gives false.
			result = GwReponseParse.parseAuthXml(retcode).getErrorcode().equals("0");

		} catch (NetException e) {
			success = false;
			MLog.e("PNXAuthClient", "NetException", e);
			setErrorCode("C0200502");
			throw e;
		} catch (PNXAuthClientException e) {
			success = false;
			MLog.e("PNXAuthClient", "PNXAuthClientException", e);
			setErrorCode(e.getErrorCode());
			throw e;
		} catch (Exception e) {
			success = false;
			MLog.e("PNXAuthClient", "Exception", e);
			setErrorCode("C0200501");
			throw new PNXAuthClientException("C0200501", e);
		}

		// A true result returns here, so the timing line below logs only when the gateway did not
		// answer "0".
		if (result)
			return true;

		MLog.i("PNXAuthClient", "authLogin END Time" + String.valueOf(System.currentTimeMillis() - startTime));
		return false;
	}
	
	
	/**
	 * 扫描二维码
	 * 
	 * @param QRStr
	 * @param gwPort
	 * @param HB_gwIP
	 * @return
	 * @throws PNXAuthClientException
	 */
	protected boolean ScanedQRcodeForHB(String QRStr,int gwPort, String HB_gwIP) throws PNXAuthClientException, NetException {
		// Same scan notice as ScanedQRcode, but the path carries an "authcenter/" prefix and
		// "QRAuthENC" codes are not decrypted. Field 0 is always read as the address.
		reset();
		long startTime = System.currentTimeMillis();
		boolean result;
		try {

			String[] QRSplit = QRStr.split(",");

			if (QRSplit.length <= 1) {
				throw new PNXAuthClientException("C0200001");
			}

			String gwIP = QRSplit[0];
			String qrServer_token = QRSplit[1];
			
			// HB_gwIP takes precedence when non-empty.
			gwIP = (HB_gwIP == null || HB_gwIP.isEmpty())?gwIP:HB_gwIP;

      		int gwSSLPort = PropertiesUtils.getSSLMode();
			String url = "authcenter/jit_qrcode_scanning?jit_qrcode=" + qrServer_token;
			ConnectParam param = new ConnectParam(gwIP, gwPort, "", gwSSLPort);
	        param.setPath(url);
	        byte[] retcode = ConnectFactory.getConnect("httpclient").connServer(param);
	        if(retcode == null)
	        	return false;

			// As in ScanedQRcode, success means the parsed error code equals "0".
			result = GwReponseParse.parseAuthXml(retcode).getErrorcode().equals("0");

		} catch (NetException e) {
			success = false;
			MLog.e("PNXAuthClient", "NetException", e);
			setErrorCode("C0200502");
			throw e;
		} catch (PNXAuthClientException e) {
			success = false;
			MLog.e("PNXAuthClient", "PNXAuthClientException", e);
			setErrorCode(e.getErrorCode());
			throw e;
		} catch (Exception e) {
			success = false;
			MLog.e("PNXAuthClient", "Exception", e);
			setErrorCode("C0200501");
			throw new PNXAuthClientException("C0200501", e);
		}

		if (result)
			return true;

		MLog.i("PNXAuthClient", "authLogin END Time" + String.valueOf(System.currentTimeMillis() - startTime));
		return false;
	}
	
	/**
	 * 授权二维码认证
	 * @param QRStr
	 * @param userCert
	 * @return
	 * @throws PNXAuthClientException
	 */
	protected boolean QRAuthorize(String QRStr, String userCert)
			throws PNXAuthClientException, NetException {	
		// Null address and port 0 mean the QR address is used and authService's current port is
		// kept.
		return QRAuthorize(QRStr,userCert,null,0);
	}

	/**
	 * 授权二维码认证
	 * @param QRStr
	 * @param userCert
	 * @param strGWIP
	 * @param gwPort
	 * @return
	 * @throws PNXAuthClientException
	 */
	protected boolean QRAuthorize(String QRStr, String userCert, String strGWIP, int gwPort)
			throws PNXAuthClientException, NetException {
		// Unlike the login methods this does not call reset(), but success is overwritten below
		// either way.
		long startTime = System.currentTimeMillis();
		try {

			// Expected layout after optional decryption: address, service, service name. Two
			// fields pass the length check but fail on field 2, and the index error ends up as
			// C0200501.
			String[] QRSplit = QRStr.split(",");

			if (QRSplit.length <= 1) {
				throw new PNXAuthClientException("C0200001");
			}

			String mode = QRSplit[0];
			
			// Encrypted codes are decrypted with the key from the earlier login, as in
			// ScanedQRcode.
			if(TextUtils.equals("QRAuthENC", mode))
			{
				String decUrl = decErMaPos2(QRSplit[1]);
				QRSplit = decUrl.split(",");
			}

			String gwIP = QRSplit[0];
			String service = QRSplit[1];
			String service_name = QRSplit[2];

			// 如果未指定IP则使用二维码中的IP
			if (strGWIP == null || strGWIP.isEmpty()) {
				// The QR address is used only when no address was passed in.
				strGWIP = gwIP;
			}
			authService.setStrGWIP(strGWIP);
			
			if (gwPort != 0) {
				// Port 0 keeps the port already held by authService.
				authService.setGwPort(gwPort);
			}
			
			// The authorization names the service and service name from the QR code together with
			// the user's certificate string.
			AuthorizeRequest authorizeRequest = new AuthorizeRequest(service, service_name, userCert);
			AuthorizeResult authorizeResult = authService.qrAuthorize(authorizeRequest);
			// A refusal is turned into an exception carrying the server's own code and message.
			// The catch below records that code and rethrows it.
			success = authorizeResult.isSuccess();
			if(!success)
				throw new PNXAuthClientException(authorizeResult.getCode(),authorizeResult.getMessage());

		}  catch (NetException e) {
			success = false;
			MLog.e("PNXAuthClient", "NetException ", e);
			setErrorCode("C0200502");
			throw e;
		} catch (PNXAuthClientException e) {
			success = false;
			MLog.e("PNXAuthClient", "PNXAuthClientException ", e);
			setErrorCode(e.getErrorCode());
			throw e;
		} catch (Exception e) {
			success = false;
			MLog.e("PNXAuthClient", "Exception ", e);
			setErrorCode("C0200501");
			throw new PNXAuthClientException("C0200501", e);
		}
		MLog.i("PNXAuthClient", "authLogin END Time" + String.valueOf(System.currentTimeMillis() - startTime));

		return success;
	}
	
	/**
	 * 授权二维码认证
	 * @param QRStr
	 * @param userCert
	 * @param strGWIP
	 * @param gwPort
	 * @param accessToken
	 * @return
	 * @throws PNXAuthClientException
	 */
	protected boolean QRAuthorizeForHb(String QRStr, String userCert,String strGWIP,int gwPort,String accessToken)
			throws PNXAuthClientException, NetException {
		// Same parsing and address/port rules as QRAuthorize, but the request carries an access
		// token and is sent through qrAuthorizeForHB.
		long startTime = System.currentTimeMillis();
		try {

			String[] QRSplit = QRStr.split(",");

			if (QRSplit.length <= 1) {
				throw new PNXAuthClientException("C0200001");
			}

			String mode = QRSplit[0];

			if(TextUtils.equals("QRAuthENC", mode))
			{
				String decUrl = decErMaPos2(QRSplit[1]);
				QRSplit = decUrl.split(",");
			}

			String gwIP = QRSplit[0];
			String service = QRSplit[1];
			String service_name = QRSplit[2];

			// 如果未指定IP则使用二维码中的IP
			if (strGWIP == null || strGWIP.isEmpty()) {
				strGWIP = gwIP;
			}
			authService.setStrGWIP(strGWIP);

			if (gwPort != 0) {
				authService.setGwPort(gwPort);
			}

			AuthorizeRequest authorizeRequest = new AuthorizeRequest(service, service_name, userCert);
			// The access token is the only request field added beyond what QRAuthorize sends.
			authorizeRequest.setToken(accessToken);
			AuthorizeResult authorizeResult = authService.qrAuthorizeForHB(authorizeRequest);
			success = authorizeResult.isSuccess();
			if(!success)
				throw new PNXAuthClientException(authorizeResult.getCode(),authorizeResult.getMessage());


		}  catch (NetException e) {
			success = false;
			MLog.e("PNXAuthClient", "NetException ", e);
			setErrorCode("C0200502");
			throw e;
		} catch (PNXAuthClientException e) {
			success = false;
			MLog.e("PNXAuthClient", "PNXAuthClientException ", e);
			setErrorCode(e.getErrorCode());
			throw e;
		} catch (Exception e) {
			success = false;
			MLog.e("PNXAuthClient", "Exception ", e);
			setErrorCode("C0200501");
			throw new PNXAuthClientException("C0200501", e);
		}
		MLog.i("PNXAuthClient", "authLogin END Time" + String.valueOf(System.currentTimeMillis() - startTime));

		return success;
	}

	/**
	 * 授权二维码认证
	 * @param QRStr
	 * @param userCert
	 * @param strGWIP
	 * @param gwPort
	 * @param accessToken
	 * @return
	 * @throws PNXAuthClientException
	 */
	protected boolean QRAuthorizeForBJ(String QRStr, String userCert,String strGWIP,int gwPort,String accessToken)
			throws PNXAuthClientException, NetException {
		// Same as QRAuthorizeForHb except the request goes through qrAuthorizeForBJ.
		long startTime = System.currentTimeMillis();
		try {

			String[] QRSplit = QRStr.split(",");

			if (QRSplit.length <= 1) {
				throw new PNXAuthClientException("C0200001");
			}

			String mode = QRSplit[0];

			if(TextUtils.equals("QRAuthENC", mode))
			{
				String decUrl = decErMaPos2(QRSplit[1]);
				QRSplit = decUrl.split(",");
			}

			String gwIP = QRSplit[0];
			String service = QRSplit[1];
			String service_name = QRSplit[2];

			// 如果未指定IP则使用二维码中的IP
			if (strGWIP == null || strGWIP.isEmpty()) {
				strGWIP = gwIP;
			}
			authService.setStrGWIP(strGWIP);

			if (gwPort != 0) {
				authService.setGwPort(gwPort);
			}

			AuthorizeRequest authorizeRequest = new AuthorizeRequest(service, service_name, userCert);
			authorizeRequest.setToken(accessToken);
			// The refusal handling below matches the other authorize variants.
			AuthorizeResult authorizeResult = authService.qrAuthorizeForBJ(authorizeRequest);
			success = authorizeResult.isSuccess();
			if(!success)
				throw new PNXAuthClientException(authorizeResult.getCode(),authorizeResult.getMessage());


		}  catch (NetException e) {
			success = false;
			MLog.e("PNXAuthClient", "NetException ", e);
			setErrorCode("C0200502");
			throw e;
		} catch (PNXAuthClientException e) {
			success = false;
			MLog.e("PNXAuthClient", "PNXAuthClientException ", e);
			setErrorCode(e.getErrorCode());
			throw e;
		} catch (Exception e) {
			success = false;
			MLog.e("PNXAuthClient", "Exception ", e);
			setErrorCode("C0200501");
			throw new PNXAuthClientException("C0200501", e);
		}
		MLog.i("PNXAuthClient", "authLogin END Time" + String.valueOf(System.currentTimeMillis() - startTime));

		return success;
	}
	
	
	
	
	
	
	
	
	/**
	 * 获取授权请求
	 * @param accessToken
	 * @param QRStr
	 * @param userCert
	 * @return
	 * @throws PNXAuthClientException
	 */
	protected String  getQRAuthorizeXml(String accessToken,String QRStr , String userCert)
			throws PNXAuthClientException {
		// Builds the authorization XML locally and returns it Base64-encoded. Nothing goes over
		// the network, and encrypted "QRAuthENC" codes are not decrypted here.
		String result = "";
		try {

			String[] QRSplit = QRStr.split(",");

			if (QRSplit.length <= 1) {
				// This C0200000 does not reach the caller: the catch below wraps every exception,
				// this one included, as C0200129.
				throw new PNXAuthClientException("C0200000",new Exception("二维码格式有误"));
			}

			String service = QRSplit[1];
			String service_name = QRSplit[2];
			AuthorizeRequest authorizeRequest = new AuthorizeRequest(service, service_name, userCert);
			authorizeRequest.setToken(accessToken);
			// The XML is turned into bytes with the platform default charset before encoding.
			result = new String(Base64.encode(authorizeRequest.generateXML().getBytes()));
			
		} catch (Exception e) {
			MLog.e(TAG, "getQRAuthorizeXml exception",e);
			throw new PNXAuthClientException("C0200129",e);
		}
		
		return result;
	}
	
	/**
	 * 获取以数字信封加密的授权请求
	 * @param accessToken
	 * @param QRStr
	 * @param userCert
	 * @param certEnv 数字信封加密证书
	 * @return
	 * @throws PNXAuthClientException
	 */
	protected String  getQRAuthorizeXml(String accessToken,String QRStr , String userCert,byte[] certEnv )
			throws PNXAuthClientException {
		// Same request as the three-argument variant, but sealed in a PKCS#7 envelope for the
		// holder of certEnv before Base64 encoding.
		String result = "";
		try {

			// certEnv may arrive as DER or as Base64 text. Base64 input is normalised and decoded
			// first.
			if(Parser.isBase64Encode(certEnv))
			{
				certEnv = Base64.decode(Parser.convertBase64(certEnv));
			}
			String[] QRSplit = QRStr.split(",");

			if (QRSplit.length <= 1) {
				throw new PNXAuthClientException("C0200000",new Exception("二维码格式有误"));
			}

			String service = QRSplit[1];
			String service_name = QRSplit[2];
			AuthorizeRequest authorizeRequest = new AuthorizeRequest(service, service_name, userCert);
			authorizeRequest.setToken(accessToken);
			
			
			
			
			// The recipient certificate; its public key type decides the whole algorithm set
			// below.
			X509Cert cert = new X509Cert(certEnv);
			// Uses the handler's session, so setHandler must have run.
			PKCS7 p7 = new PKCS7(authHandler.getSession());
			P7Param p7Param = new P7Param();
			X509Cert[] x509Certs = new X509Cert[]{cert};
			JKey sessionKey = null;
			Mechanism encryptAlg = null;
			Mechanism enRecipientMech = null;
			
			// An "SM2_Public" key gives a 16-byte SM4 session key, SM4_ECB content encryption,
			// SM2_RAW key wrapping and the SM flag on the PKCS7 object. Every other type takes the
			// RSA branch.
			String algType = cert.getPublicKey().getKeyType();
			if ("SM2_Public".equals(algType)) 
			{
				// 生成SM4会话密钥
				sessionKey = JCrypto.getInstance().openSession("JSOFT_LIB", null).generateKey(new Mechanism("SM4"), 16);
				// 对称加密算法
				encryptAlg = new Mechanism("SM4_ECB");
				// 对称密钥的包裹算法
				enRecipientMech = new Mechanism("SM2_RAW");
				p7.setIsSMP7(true);
			} else 
			{// RSA算法
				// 24 bytes is the triple-DES key length.
				byte[] symKey = generateKey(24);
				sessionKey = new JKey("DESede", symKey);

				encryptAlg = new Mechanism("DESede/CBC/PKCS7Padding");

				SecureRandom secureRandom = new SecureRandom();
				byte[] iv = new byte[8];
				// A fresh random 8-byte IV for each envelope, matching the DES block size.
				secureRandom.nextBytes(iv);

				// DESEDE相关参数
				CBCParam param = new CBCParam();
				param.setIv(iv);

				encryptAlg.setParam(param);
				// The triple-DES session key is wrapped for the recipient with RSA PKCS#1 padding.
				enRecipientMech = new Mechanism("RSA/ECB/PKCS1PADDING");
			}
			// The envelope has one recipient, the holder of certEnv.
			p7Param.SetEnvParam(sessionKey, encryptAlg, x509Certs,
					new Mechanism[] { enRecipientMech });
			String xml = authorizeRequest.generateXML();
			MLog.i("AuthAskManager", "xml:"+xml);
			// The envelope is built over the XML bytes and Base64-encoded for transport.
			result = new String(Base64.encode(p7.genP7_Env(xml.getBytes(), p7Param)));
			
		} catch (Exception e) {
			e.printStackTrace();
			MLog.e(TAG, "getQRAuthorizeXml exception",e);
			// Every failure, whether parsing, crypto or format, is reported as C0200129.
			throw new PNXAuthClientException("C0200129",e);
		}
		
		return result;
	}
	
	/**
	 * Returns field 2 of the comma-separated code as the app name. A null code or fewer than three
	 * fields gives C0200001. Encrypted codes are not decrypted.
	 */
	public String GetAppNameFromQRStr(String qrcode) throws PNXAuthClientException{
		try {
			String[] QRSplit = qrcode.split(",");
			return QRSplit[2];
		} catch (Exception e) {
			setErrorCode("C0200001");
			throw new PNXAuthClientException("C0200001");
		}
	}
	
	/**
	 * Logs out through authService's current gateway settings.
	 */
	public boolean logout() throws PNXAuthClientException {
		MLog.i("logout", " logout finish");
		return authService.logout();
	}

	/**
	 * The address and port set here remain in authService for later calls.
	 */
	public boolean logout(String token, String strGWIP, int gwPort) throws PNXAuthClientException {
		authService.setStrGWIP(strGWIP);
		authService.setGwPort(gwPort);
		return authService.logout(token);
	}
	
	/**
	 * 基于IAM以HTTP请求的方式调用退出认证
	 *
	 */
	public boolean logoutIAM(String token, String strGWIP, int gwPort) throws PNXAuthClientException {
		// Logs out against the IAM endpoint with a plain HTTP call. An empty token is refused with
		// C0000503 before any network work.
		MLog.i("logout", "logout start");
		if(TextUtils.isEmpty(token))
			throw new PNXAuthClientException("C0000503");
		boolean result = false;

		Map<String,String> map = new HashMap<String,String>();
		// The token travels as a request header named "token", not in the body.
		map.put("token", token);
		MLog.i("logout", "strGWIP:"+strGWIP+",gwPort:"+gwPort);
		//根据参数重新创建连接
		ConnectParam connectPararm = new ConnectParam(strGWIP, gwPort, "authcenter/jit_client/logoutService", 1) ;
		connectPararm.setHeaderParams(map);
		try {
			// The reply body is not inspected: returning without an exception counts as success.
			NetExecutors.getHttpExecutor().execute(connectPararm);
			MLog.i("logout", "logOut success");
			result = true;
		} catch (Throwable e) {
			MLog.e("logout", "logout", e);
			// Any Throwable from the request becomes C0000501.
			throw new PNXAuthClientException("C0000501", e);
		}
		return result;
	}
	
	/**
	 * Reads field 3 of the QR code as milliseconds since the epoch and formats it as "yyyy-MM-dd
	 * HH:mm:ss" in the default time zone. "QRAuthENC" codes are decrypted first.
	 */
	public String GetQRTimeFromQRStr(String qrcode) throws PNXAuthClientException {
		try {
			String[] QRSplit = qrcode.split(",");
			
			String mode = QRSplit[0];
			if(TextUtils.equals("QRAuthENC", mode))
			{
				// After decryption the plaintext replaces the whole code, and it is split again on
				// the next line.
				qrcode = decErMaPos2(QRSplit[1]);
			}
			
			QRSplit = qrcode.split(",");
			// Missing or non-numeric fields throw, and the catch reports C0200001.
			String timeStamp = QRSplit[3];
			return timeStamp2Date(timeStamp, null);
		} catch (Exception e) {
			setErrorCode("C0200001");
			throw new PNXAuthClientException("C0200001",e);
		}
	}
	
	
	
	
	
	
	
	
	/**
	 * 时间戳转化
	 * @param timestampString
	 * @param formats
	 * @return
	 */
	private String timeStamp2Date(String timestampString, String formats) {  
		  // Empty input or the literal text "null" gives an empty string instead of a date.
		  if(TextUtils.isEmpty(timestampString) || "null".equals(timestampString)){
			  return "";
		  }else{
			  // A null or empty pattern falls back to "yyyy-MM-dd HH:mm:ss".
			  String format = TextUtils.isEmpty(formats)?"yyyy-MM-dd HH:mm:ss":formats;
			  // Non-numeric input throws NumberFormatException to the caller.
			  Long timestamp = Long.valueOf(timestampString);
			  SimpleDateFormat sdf = new SimpleDateFormat(format);
			  return sdf.format(new Date(timestamp));
		  }
	} 
	
	/**
	 * 生成签名数据
	 * @param cert
	 * @param signedData
	 * @return
	 * @throws PNXAuthClientException
	 */
	private String[] genSignData(byte[] cert, byte[] signedData) throws PNXAuthClientException{
		// Nothing is signed here. The caller's certificate and signature are Base64-encoded and
		// paired with algorithm names chosen by the certificate type.
		long startTime = System.currentTimeMillis();

		//准备待签名数据
		String sign_algid = rsaSignType.getEncrptyMechanism();
		// RSA names by default. The SM2 check below replaces both.
		String algid = rsaSignType.getDigestMechanism();
		
		try {
			X509Cert cer = new X509Cert(cert);
			// An SM2 certificate switches to sm2SignType's names.
			if(CommonUtil.isSM2Cert(cer)){
				sign_algid = sm2SignType.getEncrptyMechanism();
				algid = sm2SignType.getDigestMechanism();
			}
			
			String sCert= new String(Base64.encode(cert));
			String sSiged = new String(Base64.encode(signedData));
			// Slot order consumed by createAuthRequest: certificate, signature, algorithm id,
			// digest id.
			String[] signData = new String[]{sCert,sSiged,sign_algid,algid};
			
			MLog.i("PNXAuthClient", "getCertSingData END Time" + String.valueOf(System.currentTimeMillis() - startTime));
			return signData;
		} catch (Exception e) {
			MLog.i("genSignData", "Exception", e);
			// A certificate that cannot be parsed or encoded gives C0200703.
			throw new PNXAuthClientException("C0200703",e);
		}
	}
	
	/**
	 * 用指定证书对原文签名，生成签名数据
	 * @param account
	 * @param dupID
	 * @param password
	 * @return
	 * @throws PNXAuthClientException
	 */
	private String[] genCertSignData(String account, String dupID,String password) throws PNXAuthClientException{
		// Signs the Base64-decoded challenge dupID with the key entry the handler finds for
		// account and password. It returns the same four-slot array as genSignData.
		long startTime = System.currentTimeMillis();
		//准备待签名数据
		String sign_algid = rsaSignType.getSignMechanism();
		String sign_digest = rsaSignType.getDigestMechanism();
		String sign_algid2 = rsaSignType.getEncrptyMechanism();
		KeyEntry keyEntry;
		try {
			// Wrong passwords or unknown accounts surface from the handler. A
			// PNXAuthClientException from it is passed through unchanged.
			keyEntry = authHandler.queryKeyEntry(account,password);

			X509Cert cert = keyEntry.getCert();
			// An SM2 certificate switches all three names, so signature and declared algorithms
			// stay consistent.
			if(CommonUtil.isSM2Cert(cert)){
				sign_algid = sm2SignType.getSignMechanism();
				sign_algid2 = sm2SignType.getEncrptyMechanism();
				sign_digest = sm2SignType.getDigestMechanism();
			}

			// The signature covers the raw challenge bytes, not the Base64 text.
			byte[] decData = Base64.decode(dupID);

			byte[] signedData = authHandler.getSession().sign(new Mechanism(sign_algid),keyEntry.getKey(), decData);

			String sCert= new String(Base64.encode(keyEntry.getCert().getEncoded()));
			String sSiged = new String(Base64.encode(signedData));
			String[] signData = new String[]{sCert,sSiged,sign_algid2,sign_digest};
			
			return signData;
		} catch (PNXAuthClientException e) {
			MLog.e("genCertSignData", "PNXAuthClientException", e);
			throw e;
		} catch (IOException e) {
			MLog.e("genCertSignData", "IOException", e);
			throw new PNXAuthClientException("C0200001",e);
		}
		catch (Exception e) {
			MLog.e("genCertSignData", "Exception", e);
			// Other failures get C0200701 when the handler is a HardCardHandler and C0200202
			// otherwise, so callers can tell hardware-card faults apart.
			String code = isHardCard()?"C0200701":"C0200202";
			throw new PNXAuthClientException(code,e);
		}
	}
	
	/**
	 * 创建认证AuthRequest
	 * @param signData
	 * @param original
	 * @param authmode
	 * @param customAttributes
	 * @return
	 */
	private AuthRequest createAuthRequest(String[] signData, String original,String authmode,String customAttributes){
		// Copies the four signData slots into the request in fixed order and sets the challenge as
		// ORIGINAL.
		AuthRequest request = new AuthRequest();
		request.setAuthmode(authmode);
		request.setCERTB64(signData[0]);
		request.setSINGDATA(signData[1]);
		request.setSIGNALGID(signData[2]);
		request.setALGID(signData[3]);
		request.setORIGINAL(original);
		
		try {
			// Custom attributes are URL-encoded as UTF-8. For example "a b" becomes "a+b".
			request.setCustomAttributes(URLEncoder.encode(customAttributes, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must provide, so this catch is not expected
			// to run.
			e.printStackTrace();
		}
		 // Every gateway request built here carries this fixed client address literal.
		 request.setClientip("10.0.2.2");
		return request;
	}
	
	/**
	 * 判断认证是否通过
	 * @param result
	 * @return
	 * @throws PNXAuthClientException
	 */
	private boolean isAuthPass(AuthResult result) throws PNXAuthClientException{
		// Turns a gateway reply into true or an exception. A null reply gives C0200501. A non-"0"
		// code also gives C0200501, with text "[code] message": code "12" and message "bad" give
		// "[12] bad".
		String ec = "";
		if (result == null) {
			throw new PNXAuthClientException("C0200501");
		} else if (!"0".equals(result.getErrorcode())) {
			ec = CommonUtil.appendStrings("[", result.getErrorcode(), "] ",result.getErrormsg());
			throw new PNXAuthClientException("C0200501",ec);
		}
		
		// Stores the user id under "opt_userid" for getOfflineToken. An empty value leaves any
		// earlier stored id in place.
		if(!TextUtils.isEmpty(result.getUserid())){
			context.setSettingsParam("opt_userid",result.getUserid());
		}
		
		// Stores the encrypted OTP seed under "opt_seeds". As above, an empty value keeps the old
		// seed.
		if(!TextUtils.isEmpty(result.getOtpseed())){
			context.setSettingsParam("opt_seeds",result.getOtpseed());
		}
		
		return true;
	}
	
	/**
	 * 判断认证是否通过
	 * @param result
	 * @return
	 * @throws PNXAuthClientException
	 */
	private boolean isOAuthPass(AuthResult result) throws PNXAuthClientException{
		// Stricter mapping for OAuth: gateway code A00F0D09 becomes C0200503, and any other
		// non-"0" code becomes C0200501 with the "[code] message" text.
		String ec = "";
		if (result == null) {
			throw new PNXAuthClientException("C0200501");
		} else if ("A00F0D09".equals(result.getErrorcode())) {
			ec = CommonUtil.appendStrings("[", result.getErrorcode(), "] ",result.getErrormsg());
			throw new PNXAuthClientException("C0200503",ec);
		} else if (!"0".equals(result.getErrorcode())) {
			ec = CommonUtil.appendStrings("[", result.getErrorcode(), "] ",result.getErrormsg());
			throw new PNXAuthClientException("C0200501",ec);
		}
		
		return true;
	}
	
	/* 生成随机对称密钥，第1、2、4字节之和为255 */
	private byte[] generateKey(int length) {
		// Fills length random bytes, except that bytes 1, 2 and 4 are chosen so their unsigned
		// values add up to 255. Index 1 takes 0..254, index 2 takes 0..254 minus that, and index 4
		// takes the remainder. For example 100 and 50 leave 105.
		byte[] result1 = new byte[length];

		long startTime = System.currentTimeMillis();
		int sum1 = 0, sum2 = 0;
		for (int i = 0; i < length; i++) {
			SecureRandom random = new SecureRandom();
			if (i == 1) {
				sum1 = random.nextInt(255);
				result1[1] = (byte) (sum1 & 0xFF);
			} else if (i == 2) {
				// The bound 255 - sum1 is at least 1 because sum1 is at most 254, so nextInt never
				// gets a zero bound.
				sum2 = random.nextInt(255 - sum1);
				result1[2] = (byte) (sum2 & 0xFF);
			} else if (i == 4) {
				// The remainder is at least 1, so it always fits an unsigned byte.
				result1[4] = (byte) ((255 - sum1 - sum2) & 0xFF);
			} else
				result1[i] = (byte) (random.nextInt(256) & 0xFF);
		}
		long endTime = System.currentTimeMillis();
		return result1;
	}
	
	/**
	 * 获取应用基本属性，如HOST、端口和HTTPS等
	 * @param appCode 名称
	 * @return
	 */
	protected byte[] getAppAttribute(String strGWIP, int gwPort, String appCode) throws PNXAuthClientException{
		// Only a successful login in this instance unlocks the query. Otherwise C0200503 is
		// thrown.
		if(success)
			return authService.getAppAttribute(strGWIP, gwPort,appCode);
		
		throw new PNXAuthClientException("C0200503");
	}
	
	/**
	 * 启动并返回代理服务
	 * @param strNetAddr 网络地址
	 */
	protected String createLocalProxyServer(String strNetAddr,int errorCode)throws PNXAuthClientException{
		// Gated on success like getAppAttribute. The GM variant further down is not gated.
		if(success)
			return authService.createAppProxyService(strNetAddr,errorCode);

		throw new PNXAuthClientException("C0200503");
	}
	
	/**
	 * 返回登录应用结果
	 * @return
	 */
	protected AuthResult getAuthResult(){
		// Gives null rather than an exception when no successful login is recorded.
		if(success)
			return authService.getAuthResult();
		
		return null;
	}
	
	/**
	 * 返回被选中的应用信息
	 * @return
	 */
	protected AppInfo getSelectedAppInfo(){
		// Same gating as getAuthResult.
		if(success)
			return authService.getSelectedAppInfo();
		
		return null;
	}
	
	/**
	 * 关闭本地代理
	 * @return
	 */
	protected int closeLocalProxyServer(String sProxy)throws PNXAuthClientException{
		// Closing is not gated on success.
		return authService.closeAppProxyService(sProxy);
	}
	
	/**
	 * Best-effort token fetch: any failure is printed and an empty string returned. Callers must
	 * treat "" as failure.
	 */
	public String getOriginal(String strGWIP, int gwPort){
		 String server_token = "";
		try {
			server_token = authService.askGWServer(strGWIP, gwPort);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return server_token;
	}

	/**
	 * Fetches app attributes with an HTTP GET whose query carries client id, secret and access
	 * token as given. The raw response bytes are returned.
	 */
	public byte[] getIasAuthAttr(String addr , int port, String clientId, String secret,String acsessToken) throws NetException {
		String path;
		MLog.e("getIasAuthAttr ","@gw_ip="+addr+", @gw_port="+port+",@clientID="+clientId);

		path = String.format("/uap/v1/api/app/attr?client_id=%s&client_secret=%s&access_token=%s",
                clientId, secret,acsessToken);
		ConnectParam param = new ConnectParam(addr, port, path, 1);
		Map<String,String> map = new HashMap<String,String>();
		map.put("content-type","application/json;chartset=uft-8");
		param.setHeaderParams(map);
		param.setAbort(false);
		// Network failures propagate as NetException. No error code is recorded here.
		byte[] ret = NetExecutors.getHttpExecutor().execute(param);
		return  ret;
	}
	
	@Override
	protected void reset() {
		// Base state is reset first and then success cleared, so every caller of reset() leaves
		// the gated getters locked until the next passing login.
		super.reset();
		success = false;
	}

	/**
	 *   判断当前使用的是软证书还是硬证书
	 *
	 */
	protected boolean isHardCard() {

		// Any handler of the HardCardHandler type counts as a hardware card. genCertSignData uses
		// this to pick its error code.
		if (authHandler instanceof HardCardHandler) {
			return true;
		}
		return false;
	}
	
	/**
	 * IAM登录-返回结果数据信息
	 *
	 * @param strGWIP
	 *            网关地址
	 * @param gwPort
	 *            网关端口
	 * @param userCert
	 *            用户证书
	 * @param password
	 *            用户证书密码
	 * @return
	 * @throws PNXAuthClientException
	 */
	protected AuthResult authIAMLoginShare(String strGWIP, int gwPort, String userCert, String password)
			throws PNXAuthClientException, NetException {
		// IAM certificate login: the challenge comes from askIAMServer instead of the gateway, is
		// signed like the gateway flow, and is sent with authmode "_2_".
		reset();

		try {

			// 获取原文
			String original = authService.askIAMServer(strGWIP, gwPort);

			// The IAM original is handled as Base64, because genCertSignData decodes it before
			// signing.
			String[] signData = genCertSignData(userCert, original, password);

			// 请求数据

			IAMAuthRequest request = createIAMAuthRequest(signData, original, "_2_");

			AuthResult authResult = authService.authIAMServer(strGWIP, gwPort, request);

			// Passing also stores user id and seed in context, as for gateway logins.
			success = isAuthPass(authResult);
			return authResult;

		} catch (NetException e) {
			success = false;
			MLog.e("authLogin", "NetException", e);
			setErrorCode("C0200502");
			throw e;
		} catch (PNXClientException e) {
			success = false;
			MLog.e("authLogin exception", e.toString(), e);
			setErrorCode(e.getErrorCode());
			// Any PNXClientException is rewrapped as a PNXAuthClientException that keeps its code.
			throw new PNXAuthClientException(e.getErrorCode(), e);
		}catch (Exception e) {
			success = false;
			MLog.e("authLogin exception", e.toString(), e);
			// Unexpected failures here map to C0200502, and no error code is recorded on this
			// path.
			throw new PNXAuthClientException("C0200502", e);
		}

	}
	
	/**
	 * IAM用户名密码登录-返回结果数据信息
	 *
	 * @param strGWIP
	 *            网关地址
	 * @param gwPort
	 *            网关端口
	 * @param userCert
	 *            用户名
	 * @param password
	 *            密码
	 * @return
	 * @throws PNXAuthClientException
	 */
	protected AuthResult authIAMUserLoginShare(String strGWIP, int gwPort, String userCert, String password)
			throws PNXAuthClientException, NetException {
		// IAM user-name and password login with authmode "_4_".
		reset();

		try {

			// 请求数据
			IAMAuthRequest request = createIAMUserAuthRequest(userCert, password);
			
			// IAM logins send the full address and port with each call instead of relying on
			// setStrGWIP.
			AuthResult authResult = authService.authIAMServer(strGWIP, gwPort, request);

			success = isAuthPass(authResult);
			return authResult;
		}catch (NetException e) {
			success = false;
			MLog.e("authLogin", "NetException", e);
			setErrorCode("C0200502");
			throw e;
		} catch (PNXAuthClientException e) {
			success = false;
			MLog.e("authLogin", "PNXAuthClientException", e);
			setErrorCode(e.getErrorCode());
			throw e;
		} catch (Exception e) {
			success = false;
			MLog.e("authLogin", "exception", e);
			setErrorCode("C0200501");
			throw new PNXAuthClientException("C0200501", e);
		}

	}
	
	/**
	 * IAM软令牌登录-返回结果数据信息
	 *
	 * @param strGWIP
	 *            网关地址
	 * @param gwPort
	 *            网关端口
	 * @param userName
	 *            用户名
	 * @param otpCode
	 *            令牌码
	 * @return
	 * @throws PNXAuthClientException
	 */
	protected AuthResult authIAMSoftOtpLoginShare(String strGWIP, int gwPort, String userName, String otpCode)
			throws PNXAuthClientException, NetException {
		// IAM soft-token login: user name plus OTP code, authmode "_13_".
		reset();

		try {
			
			// 请求数据
			IAMAuthRequest request = createIAMSoftOtpAuthRequest(userName, otpCode);
			
			AuthResult authResult = authService.authIAMServer(strGWIP, gwPort, request);

			success = isAuthPass(authResult);
			return authResult;
		}catch (NetException e) {
			success = false;
			MLog.e("authLogin", "NetException", e);
			setErrorCode("C0200502");
			throw e;
		} catch (PNXAuthClientException e) {
			success = false;
			MLog.e("authLogin", "PNXAuthClientException", e);
			setErrorCode(e.getErrorCode());
			throw e;
		} catch (Exception e) {
			success = false;
			MLog.e("authLogin", "exception", e);
			setErrorCode("C0200501");
			throw new PNXAuthClientException("C0200501", e);
		}

	}
	
	/**
	 * IAM硬令牌登录-返回结果数据信息
	 *
	 * @param strGWIP
	 *            网关地址
	 * @param gwPort
	 *            网关端口
	 * @param userName
	 *            用户名
	 * @param otpCode
	 *            令牌码
	 * @return
	 * @throws PNXAuthClientException
	 */
	protected AuthResult authIAMHardOtpLoginShare(String strGWIP, int gwPort, String userName, String otpCode)
			throws PNXAuthClientException, NetException {
		// IAM hardware-token login, authmode "_3_". The code travels in the hard-OTP field.
		reset();

		try {
			
			// 请求数据
			IAMAuthRequest request = createIAMHardOtpAuthRequest(userName, otpCode);
			
			AuthResult authResult = authService.authIAMServer(strGWIP, gwPort, request);

			success = isAuthPass(authResult);
			return authResult;
		}catch (NetException e) {
			success = false;
			MLog.e("authLogin", "NetException", e);
			setErrorCode("C0200502");
			throw e;
		} catch (PNXAuthClientException e) {
			success = false;
			MLog.e("authLogin", "PNXAuthClientException", e);
			setErrorCode(e.getErrorCode());
			throw e;
		} catch (Exception e) {
			success = false;
			MLog.e("authLogin", "exception", e);
			setErrorCode("C0200501");
			throw new PNXAuthClientException("C0200501", e);
		}

	}
	
	/** 
	 * IAM短信认证-返回结果数据信息
	 *
	 * @param strGWIP
	 *            网关地址
	 * @param gwPort
	 *            网关端口
	 * @param userName
	 *            用户名
	 * @param sms_code
	 *            短信验证码
	 * @return
	 * @throws PNXAuthClientException
	 */
	protected AuthResult authIAMSMSLoginShare(String strGWIP, int gwPort, String userName, String sms_code)
			throws PNXAuthClientException, NetException {
		// IAM SMS login with a code received earlier through getSMSCode, authmode "_5_".
		reset();

		try {
			
			// 请求数据
			IAMAuthRequest request = createIAMSMSAuthRequest(userName, sms_code);
			
			// 请求结果
			AuthResult authResult = authService.authIAMServer(strGWIP, gwPort, request);

			success = isAuthPass(authResult);
			return authResult;
		}catch (NetException e) {
			success = false;
			MLog.e("authLogin", "NetException", e);
			setErrorCode("C0200502");
			throw e;
		} catch (PNXAuthClientException e) {
			success = false;
			MLog.e("authLogin", "PNXAuthClientException", e);
			setErrorCode(e.getErrorCode());
			throw e;
		} catch (Exception e) {
			success = false;
			MLog.e("authLogin", "exception", e);
			setErrorCode("C0200501");
			throw new PNXAuthClientException("C0200501", e);
		}

	}
	
	protected String getSMSCode(String strGWIP, int gwPort, String userName, String appCode)
			throws PNXAuthClientException, NetException {
		// Calls reset(), so requesting an SMS clears any earlier success and locks the gated
		// getters.
		reset();

		try {
			
			SMSRequest request = createIAMSMSRequest(userName, appCode);
			
			// Returns whatever authIAMSMSServer reports. success is not set to true on this path.
			return authService.authIAMSMSServer(strGWIP, gwPort, request);

		}catch (NetException e) {
			success = false;
			MLog.e("authLogin", "NetException", e);
			setErrorCode("C0200502");
			throw e;
		} catch (PNXAuthClientException e) {
			success = false;
			MLog.e("authLogin", "PNXAuthClientException", e);
			setErrorCode(e.getErrorCode());
			throw e;
		} catch (Exception e) {
			success = false;
			MLog.e("authLogin", "exception", e);
			setErrorCode("C0200501");
			throw new PNXAuthClientException("C0200501", e);
		}

	}
	
	/**解密
	 * @param msg
	 * @return
	 * @throws PNXAuthClientException 
	 * @throws PKIException 
	 */
  	private String decErMaPos2(String msg) throws PKIException, PNXAuthClientException {
		// Decrypts the payload of a "QRAuthENC" code. Base64 msg is decrypted with SM4_ECB using
		// the Base64-decoded enckey from authService's last AuthResult, and the bytes are read in
		// the default charset.
		MLog.i(TAG, "authService = >"+authService);
		AuthResult authResult = authService.getAuthResult();
		MLog.i(TAG, "authResult = >"+authResult);
		// Without an earlier login that returned an encryption key, C0200503 is thrown before any
		// crypto work.
		if (authResult == null || authResult.getEnckey() == null) {
			MLog.e(TAG, "authResult OR authResult.getEnckey is null");
			throw new PNXAuthClientException("C0200503");
		}

        JCrypto crypto = JCrypto.getInstance();
        // The software library is initialised on every call before a session is opened.
        crypto.initialize("JSOFT_LIB", null);
        Session deviceSession = crypto.openSession("JSOFT_LIB");

        Mechanism aesdec = new Mechanism("SM4_ECB");
        JKey aesKey = new JKey("SM4", Base64.decode(authResult.getEnckey()));
        byte[] dec = deviceSession.decrypt(aesdec, aesKey, Base64.decode(msg));

        String QRStr = new String(dec);

        // The decrypted QR text is written to the log in plain form.
        MLog.i(TAG, "decErMaPos2 QRStr =>" + QRStr);
        
        return QRStr;
   }

	/**
	 * Not gated on success, unlike createLocalProxyServer.
	 */
	protected String createGMLocalProxyServer(String strNetAddr,int errorCode)throws PNXAuthClientException{
		return authService.createGMProxyService(strNetAddr,errorCode);
	}

	protected int closeGMSSLProxyServer(String sProxy)throws PNXAuthClientException{
		return authService.closeGMSSLProxyServer(sProxy);
	}

	/**
	 * IAM counterpart of createAuthRequest: same four signData slots, with the challenge as
	 * original. It does not set the IAM app code.
	 */
	private IAMAuthRequest createIAMAuthRequest(String[] signData, String sa,String authmode){
		IAMAuthRequest request = new IAMAuthRequest();
		
		request.setAuthmode(authmode);
		
		request.setCertB64(signData[0]);
		request.setP1SignData(signData[1]);
		request.setSignAlgId(signData[2]);
		request.setAlgId(signData[3]);
		request.setOriginal(sa);
		request.setClientIp("10.0.2.2");

		return request;
	}

	/**
	 * The password is sent as given, with encryption "true" and encrypttype "2" announced to the
	 * server. The app code comes from iamAppCode.
	 */
	private IAMAuthRequest createIAMUserAuthRequest(String userName,String password){
		IAMAuthRequest request = new IAMAuthRequest();
		
		request.setAuthmode("_4_");
		
		request.setAppcode(iamAppCode);
		request.setClientIp("10.0.2.2");
		request.setEncryption("true");
		request.setEncrypttype("2");
		request.setUsername(userName);
		request.setPassword(password);

		return request;
	}
	
	
	/**
	 * 计算离线软令牌
	 * @param context
	 * @param serverTime 服务端时间
	 * @param stepTime 令牌位数
	 * @return
	 * @throws PNXAuthClientException
	 */
	protected String getOfflineToken(PnxContext context, Date serverTime, int stepTime) throws PNXAuthClientException
	{
		// Reads the user id and encrypted seed that isAuthPass stored. Both come from
		// this.context, not from the context parameter.
		String clientId = this.context.getSettingsParam("opt_userid");
        String encSeed = this.context.getSettingsParam("opt_seeds");
        
        // Without both values an offline token cannot be computed, and C0200503 is raised.
        if(TextUtils.isEmpty(clientId) || TextUtils.isEmpty(encSeed))
        {
			throw new PNXAuthClientException("C0200503", "令牌已过期,请重新认证");
        }
		
		try {
			JCrypto crypto = JCrypto.getInstance();
			crypto.initialize("JSOFT_LIB", null);
			Session session = crypto.openSession("JSOFT_LIB");

			Mechanism sha256 = new Mechanism("SHA256");
			// The user id is upper-cased before hashing, so "abc" and "ABC" derive the same key.
			byte[] hashBuffer = session.digest(sha256, clientId.toUpperCase().getBytes());

			byte[] keyData = new byte[16];
			byte[] ivData = new byte[16];

			// The 32-byte SHA-256 digest is split: bytes 0..15 become the AES key and bytes 16..31
			// the CBC IV.
			System.arraycopy(hashBuffer, 0, keyData, 0, 16);
			System.arraycopy(hashBuffer, 16, ivData, 0, 16);

			Mechanism mechanism = new Mechanism("AES/CBC/PKCS7Padding");
			CBCParam cbcParam = new CBCParam();
			cbcParam.setIv(ivData);
			mechanism.setParam(cbcParam);

			JKey key = new JKey("AES", keyData);

			// AES-CBC with PKCS7 padding recovers the raw seed from its Base64 form.
			byte[] seedsOrg = session.decrypt(mechanism, key, Base64.decode(encSeed));

			SM3TOTP sm3TotpEncode = new SM3TOTP(seedsOrg, authHandler.getSession());
			// stepTime is passed to setDigits, so it sets the length of the generated code.
			sm3TotpEncode.setDigits(stepTime);
			// The code is computed for serverTime with a time offset of 0.
			String offlineCode = sm3TotpEncode.generateSM3TOTP(serverTime, 0);

			return offlineCode;

		} catch (Throwable e) {
			MLog.e(TAG, "getOfflineToken",e);
			// Any Throwable, including crypto errors, maps to C0200003 with the cause's message.
			throw new PNXAuthClientException("C0200003", e.getMessage(), e);
		}
	}
	
	protected String checkToken(String token, int port){
		return authService.checkToken(token, port);
	}
	
	protected MobileAppListResponse getMobileAppList(String strGWIP, int gwPort, String token, String appCode) throws PNXAuthClientException, NetException{
		// Calls reset() like the login methods, so listing apps clears any earlier success flag.
		reset();

		try {
			
			MobileAppRequest request = new MobileAppRequest();
			request.setAppCode(appCode);
			request.setToken(token);
			// The platform type is fixed to "Android".
			request.setAppType("Android");
			return authService.getMobileAppList(strGWIP, gwPort, request);

		}catch (NetException e) {
			success = false;
			MLog.e("authLogin", "NetException", e);
			setErrorCode("C0200502");
			throw e;
		} catch (PNXAuthClientException e) {
			success = false;
			MLog.e("authLogin", "PNXAuthClientException", e);
			setErrorCode(e.getErrorCode());
			throw e;
		} catch (Exception e) {
			success = false;
			MLog.e("authLogin", "exception", e);
			setErrorCode("C0200501");
			throw new PNXAuthClientException("C0200501", e);
		}
	}
	
	/**
	 * Soft-token request builder. The OTP goes into the soft OTP field, with authmode "_13_".
	 */
	private IAMAuthRequest createIAMSoftOtpAuthRequest(String userName,String otpCode){
		IAMAuthRequest request = new IAMAuthRequest();
		
		request.setAuthmode("_13_");
		
		request.setAppcode(iamAppCode);
		request.setClientIp("10.0.2.2");
		request.setUsername(userName);
		request.setOtpCode(otpCode);

		return request;
	}
	
	/**
	 * Hardware-token builder using the hard OTP field and authmode "_3_".
	 */
	private IAMAuthRequest createIAMHardOtpAuthRequest(String userName,String otpCode){
		IAMAuthRequest request = new IAMAuthRequest();
		
		request.setAuthmode("_3_");
		
		request.setAppcode(iamAppCode);
		request.setClientIp("10.0.2.2");
		request.setUsername(userName);
		request.setOtpCode_hard(otpCode);

		return request;
	}

	/**
	 * SMS builder. The second argument is the SMS code, stored in the SMS field under authmode
	 * "_5_".
	 */
	private IAMAuthRequest createIAMSMSAuthRequest(String userName,String otpCode){
		IAMAuthRequest request = new IAMAuthRequest();
		
		request.setAuthmode("_5_");
		
		request.setAppcode(iamAppCode);
		request.setClientIp("10.0.2.2");
		request.setUsername(userName);
		request.setSmsCode(otpCode);

		return request;
	}
	
	/**
	 * Asks for an SMS code to be sent: only the app code and user name are set.
	 */
	private SMSRequest createIAMSMSRequest(String username, String appCode){
		SMSRequest request = new SMSRequest();
		
		request.setAppCode(appCode);
		request.setSms_name(username);
		return request;
	}
	
	/**
	 * Second step of an IAM two-factor login. It builds a request for the chosen mode, attaches
	 * client_token as the auth code and submits it through authIAMSecond.
	 */
	protected AuthResult authUserSecond(String strGWIP, int gwPort, AuthModeEnum authMode, String username_other,
			String password, String client_token) throws PNXAuthClientException, NetException {
		reset();
		try {
			IAMAuthRequest request = new IAMAuthRequest();
			// For MODE_FACE the password argument carries the face data, and for SMS it carries
			// the SMS code. A mode matched by no branch leaves an empty request.
			if(authMode.equals(AuthModeEnum.MODE_CERT))
			{
				// 获取原文
				String original = authService.askIAMServer(strGWIP, gwPort);

				String[] signData = genCertSignData(username_other, original, password);

				// 请求数据

				request = createIAMAuthRequest(signData, original, "_2_");
			}
			else if(authMode.equals(AuthModeEnum.MODE_OTP))
			{
				// 请求数据
				request = createIAMSoftOtpAuthRequest(username_other, password);
			}
			else if(authMode.equals(AuthModeEnum.MODE_HARDOTP))
			{
				request = createIAMHardOtpAuthRequest(username_other, password);
			}
			else if(authMode.equals(AuthModeEnum.MODE_PASSWORD))
			{
				request = createIAMUserAuthRequest(username_other, password);
			}
			else if(authMode.equals(AuthModeEnum.MODE_FACE))
			{
				request = createIAMFaceAuthRequest(username_other, password);
			}
			else if(authMode.equals(AuthModeEnum.MODE_SMS))
			{
				request = createIAMSMSAuthRequest(username_other, password);
			}
			// Overwrites the authmode that each builder set, so the enum's value is what the
			// server sees.
			request.setAuthmode(authMode.getMode());
			request.setAuthCode(client_token);
			
			// 请求结果
			AuthResult authResult = authService.authIAMSecond(strGWIP, gwPort, request);
			// Passing stores user id and seed and sets success, as in the other logins.
			success = isAuthPass(authResult);
			return authResult;
		} catch (NetException e) {
			success = false;
			MLog.e("authLogin", "NetException", e);
			setErrorCode("C0200502");
			throw e;
		} catch (PNXAuthClientException e) {
			success = false;
			MLog.e("authLogin", "PNXAuthClientException", e);
			setErrorCode(e.getErrorCode());
			throw e;
		} catch (Exception e) {
			success = false;
			MLog.e("authLogin", "exception", e);
			setErrorCode("C0200501");
			throw new PNXAuthClientException("C0200501", e);
		}
	}
	
	/**
	 * First step of the two-factor login. It builds the request exactly as authUserSecond does but
	 * without an auth code.
	 */
	protected AuthFirstResult authUserFirst(String strGWIP, int gwPort, AuthModeEnum authMode, String username_other,
			String password) throws PNXAuthClientException, NetException {
		reset();
		try {
			IAMAuthRequest request = new IAMAuthRequest();
			if(authMode.equals(AuthModeEnum.MODE_CERT))
			{
				// 获取原文
				String original = authService.askIAMServer(strGWIP, gwPort);

				String[] signData = genCertSignData(username_other, original, password);

				// 请求数据

				request = createIAMAuthRequest(signData, original, "_2_");
			}
			else if(authMode.equals(AuthModeEnum.MODE_OTP))
			{
				// 请求数据
				request = createIAMSoftOtpAuthRequest(username_other, password);
			}
			else if(authMode.equals(AuthModeEnum.MODE_HARDOTP))
			{
				request = createIAMHardOtpAuthRequest(username_other, password);
			}
			else if(authMode.equals(AuthModeEnum.MODE_PASSWORD))
			{
				request = createIAMUserAuthRequest(username_other, password);
			}
			else if(authMode.equals(AuthModeEnum.MODE_FACE))
			{
				request = createIAMFaceAuthRequest(username_other, password);
			}
			else if(authMode.equals(AuthModeEnum.MODE_SMS))
			{
				request = createIAMSMSAuthRequest(username_other, password);
			}
			// The enum's mode replaces the builder's authmode here too.
			request.setAuthmode(authMode.getMode());
			
			// 请求结果
			return authService.authIAMFirst(strGWIP, gwPort, request);
		} catch (NetException e) {
			success = false;
			MLog.e("authLogin", "NetException", e);
			setErrorCode("C0200502");
			throw e;
		} catch (PNXAuthClientException e) {
			success = false;
			MLog.e("authLogin", "PNXAuthClientException", e);
			setErrorCode(e.getErrorCode());
			throw e;
		} catch (Exception e) {
			success = false;
			MLog.e("authLogin", "exception", e);
			setErrorCode("C0200501");
			throw new PNXAuthClientException("C0200501", e);
		}
	}
	
	/**
	 * 用密钥解密种子后计算软令牌
	 * @param data 密文数据
	 * @param keyAlias 密钥别名
	 * @param keyPassword 密钥密码
	 * @param time 时间
	 * @param digit 令牌位数
	 * @return
	 * @throws PNXAuthClientException
	 * @throws PKIException
	 */
	protected String getOtpCodeWithKey(String data, String keyAlias, String keyPassword, Date time, int digit)
			throws PNXAuthClientException, PKIException
	{
		// Decrypts an OTP seed with a stored private key and generates an SM3 time-based code for
		// time with digit digits.
		try {
			// The key password is handed to the handler before the key entry is fetched with it.
			this.authHandler.setPrivateKeyPassWord(keyPassword);
			KeyEntry keyentry = this.authHandler.getKeyEntry(keyAlias,
					keyPassword);

			// The asymmetric mechanism follows the certificate's public key type. Types other than
			// "RSA_Public" and "SM2_Public" give null.
			Mechanism enc = getAsyMechanism(keyentry.getCert().getPublicKey());
			Mechanism mechanism = new Mechanism("SM4_ECB");
			// The session is cast to JExtCardLib, so a handler whose session is of another type
			// fails here, and the generic catch reports C0200001.
			byte[] decData = ((JExtCardLib) this.authHandler.getSession()).asyDecrypt(enc,
					keyentry.getKey(), Base64.decode(data), mechanism);

			// Unlike getOfflineToken, the TOTP generator is built without the handler's session.
			SM3TOTP sm3TotpEncode = new SM3TOTP(decData);
			sm3TotpEncode.setDigits(digit);
			String offlineCode = sm3TotpEncode.generateSM3TOTP(time, 0);

			return offlineCode;

		}catch (PNXClientException e) {
			MLog.e("OtpCodeWithKey", "PNXClientException", e);
			// PNXClientException keeps its code and description. PKIException passes through
			// unchanged.
			throw new PNXAuthClientException(e.getErrorCode(), e.getErrorDesc());
		} catch (PKIException e) {
			MLog.e("OtpCodeWithKey", "PKIException", e);
			throw e;
		} catch (Exception e) {
			MLog.e("OtpCodeWithKey", "Exception", e);
			throw new PNXAuthClientException("C0200001", e.getMessage());
		}
	}
	
	/**用key来加密密码**/
	protected String encryptPwd(String key, String data) throws PKIException
	{
		// Encrypts data with a key derived like the offline-token seed key: SHA-256 of key's
		// bytes, first 16 bytes as the AES key and last 16 as the IV. The key text is not
		// upper-cased here.
		JCrypto instance = JCrypto.getInstance();
		instance.initialize("JSOFT_LIB", null);
		Session session = instance.openSession("JSOFT_LIB");

		Mechanism mech = new Mechanism("SHA256");
		byte[] sha256Data = session.digest(mech, key.getBytes());

		byte[] kData = new byte[16];
		byte[] iData = new byte[16];

		System.arraycopy(sha256Data, 0, kData, 0, 16);
		System.arraycopy(sha256Data, 16, iData, 0, 16);

		Mechanism mechanism = new Mechanism("AES/CBC/PKCS7Padding");
		CBCParam cbcParam = new CBCParam();
		cbcParam.setIv(iData);
		mechanism.setParam(cbcParam);
		JKey sessionKey = new JKey("AES", kData);
		byte[] data1 = data.getBytes();
		byte[] encryData = session.encrypt(mechanism, sessionKey, data1);
		
		// Returns AES-CBC ciphertext with PKCS7 padding as Base64.
		return Base64.encodeToString(encryData);
	}
	
	/**
	 * Used by the password, OTP, SMS and face request builders. The certificate builder ignores
	 * it.
	 */
	public void setIamAppCode(String iamAppCode) {
		this.iamAppCode = iamAppCode;
	}
	
	/**
	 * 根据用户名获取临时秘钥
	 * @param strGWIP
	 * @param gwPort
	 * @param userName
	 * @param connid
	 * @return
	 * @throws PNXAuthClientException
	 * @throws NetException
	 */
	protected UserPassResponse getIAMUserPass(String strGWIP, int gwPort, String userName, int connid) throws PNXAuthClientException, NetException {						
	// No reset(), no success change and no exception mapping: failures from authService reach the
	// caller directly.
	UserPassRequest request = new UserPassRequest ();
	request.setUserName(userName);
	
	return authService.getUserPass(strGWIP, gwPort, request,connid);
}
	
	/**
	 * 发送身份验证请求
	 * @param strGWIP
	 * @param gwPort
	 * @param passData
	 * @param connid
	 * @return
	 * @throws PNXAuthClientException
	 * @throws NetException
	 */
	protected IAMResponse sendIdentifying(String strGWIP, int gwPort, PassData passData, int connid) throws PNXAuthClientException, NetException {
		
		// The request data gets the pass details plus the current time in milliseconds as a
		// string. It is serialised to JSON and passed with the user id through
		// ImsEncryptUtil.generateKeyTemp.
		IdentifyRequestData requestData = new IdentifyRequestData();
		requestData.setUserId(passData.getUserId());
		requestData.setNoticeType(passData.getNoticeType());
		requestData.setPassId(passData.getPassId());
		requestData.setSessionId(passData.getSessionId());
		requestData.setTimestamp(System.currentTimeMillis()+"");
		// The transformed JSON is sent in paramJson, and the user id also travels in its own
		// field.
		String paramJSON = ImsEncryptUtil.generateKeyTemp(JSON.toJSONString(requestData), passData.getUserId());
		IdentityRequest request = new IdentityRequest();
		request.setParamJson(paramJSON);
		request.setUserId(passData.getUserId());
		return authService.sendIAMIdentify(strGWIP, gwPort, request, connid);
	}
	
	/**
	 * 更新密码
	 * @param strGWIP
	 * @param gwPort
	 * @param updatePwdData
	 * @param userId
	 * @param connid
	 * @return
	 * @throws PNXAuthClientException
	 * @throws NetException
	 */
	protected IAMResponse updateIAMPwd(String strGWIP, int gwPort, UpdatePwdData updatePwdData, String userId, int connid)
			throws PNXAuthClientException, NetException {
		// Same JSON-and-generateKeyTemp wrapping as sendIdentifying, applied to the password
		// update data.
		String paramJSON = ImsEncryptUtil.generateKeyTemp(JSON.toJSONString(updatePwdData), userId);
		UpdatePwdRequest request = new UpdatePwdRequest();
		request.setParamJson(paramJSON);
		request.setUserId(userId);
		return authService.updateIAMPwd(strGWIP, gwPort, request, connid);
	}
	
	/**
	 * 添加app用户密码
	 * @param strGWIP
	 * @param gwPort
	 * @param userId
	 * @param usercode
	 * @param encpPsw
	 * @param paKey
	 * @param connId
	 * @return
	 * @throws PNXAuthClientException
	 * @throws NetException
	 * @throws Exception
	 */
	protected IAMResponse addUserPass(String strGWIP, int gwPort,
			String userId, String usercode, String encpPsw, String paKey,int connId)
			throws PNXAuthClientException, NetException, Exception {
		
		// The AES key is the middle 16 hex digits of paKey's MD5. For a digest
		// "0123456789abcdef0123456789abcdef", characters 8..23 give "89abcdef01234567".
		String midKey=stringToMD5(paKey);
		String key = midKey.substring(8, 24);
		// encpPsw is encrypted with that key, and the ciphertext is logged.
		String passSecret=PwdAes.aesEncrypt(encpPsw, key);
		MLog.i("passSecret", passSecret);
		AddPwdRequest request = new AddPwdRequest();
		request.setUserId(userId);
		request.setUsercode(usercode);
		// paKey itself is sent as the pass account next to the encrypted token.
		request.setPassAccount(paKey);
		request.setPassToken(passSecret);
		return authService.addIAMUserPwd(strGWIP, gwPort, request, connId);
	}
	
	/**
	 * Returns the MD5 digest of the UTF-8 text as 32 lowercase hex digits. If MD5 or UTF-8 is
	 * unavailable it returns null.
	 */
	public static String stringToMD5(String plainText) {
	    byte[] secretBytes = null;
	    try {
	        secretBytes = MessageDigest.getInstance("MD5").digest(
	            plainText.getBytes("UTF-8"));
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	        return null;
	    } catch (UnsupportedEncodingException e) {
	        e.printStackTrace();
	        return null;
	    }
	 
	    StringBuilder md5code = new StringBuilder(secretBytes.length * 2);
	    for (byte b : secretBytes) {
	        int value = b & 0xff;
	        // Pads single-digit bytes so each byte gives two digits. For example 0x0a becomes
	        // "0a".
	        if (value < 16) {
	            md5code.append("0");
	        }
	        md5code.append(Integer.toHexString(value));
	    }
	    return md5code.toString();
	}


	/**
	 * Face login builder with authmode "_6_". The second argument is stored as face data.
	 */
	private IAMAuthRequest  createIAMFaceAuthRequest(String userName,String p1SignData){
		IAMAuthRequest request = new IAMAuthRequest();

		request.setAuthmode("_6_");

		request.setAppcode(iamAppCode);
		request.setClientIp("10.0.2.2");
		request.setUsername(userName);
		request.setFaceData(p1SignData);

		return request;
	}

	/**
	 * Maps a public key type to its wrapping mechanism: "RSA_Public" to RSA PKCS#1 and
	 * "SM2_Public" to SM2_RAW. Any other type returns null.
	 */
	private Mechanism getAsyMechanism(JKey jKey) {
		Mechanism localMechanism = null;
		if (jKey.getKeyType().equals("RSA_Public")) {
			localMechanism = new Mechanism("RSA/ECB/PKCS1PADDING");
		}
		if (jKey.getKeyType().equals("SM2_Public")) {
			localMechanism = new Mechanism("SM2_RAW");
		}
		return localMechanism;
	}

}
