/*
 * Drives a client login against a gateway and an IAM service, and keeps the resulting session in
 * the instance. The gateway flow calls askGWServer first, which records the gateway address and
 * returns the original text from the gateway's ask reply. authGWServer or authGWServerForOAuth
 * then stores the parsed AuthResult, and the IAM methods authIAMServer and authIAMSecond store
 * theirs through toAuthResult. qrAuthorize, logout(), checkToken, getAppAttribute and
 * createAppProxyService read that stored token, app list or proxy port, so they must run after a
 * login. The SSL mode is a static field, so every instance shares the value last set by the
 * no-argument constructor or setsslmode.
 */
package cn.com.talvevo.mctk.auth.service;

import cn.com.talvevo.mctk.auth.constant.CheckTokenExceptionDec;
import cn.com.talvevo.mctk.auth.exception.PNXAuthClientException;
import cn.com.talvevo.mctk.auth.netConfig.GwReponseParse;
import cn.com.talvevo.mctk.auth.netConfig.IAMResponseParse;
import cn.com.talvevo.mctk.auth.pojo.AddPwdRequest;
import cn.com.talvevo.mctk.auth.pojo.AppAddress;
import cn.com.talvevo.mctk.auth.pojo.AppInfo;
import cn.com.talvevo.mctk.auth.pojo.AskInfo;
import cn.com.talvevo.mctk.auth.pojo.AuthFirstResult;
import cn.com.talvevo.mctk.auth.pojo.AuthRequest;
import cn.com.talvevo.mctk.auth.pojo.AuthResult;
import cn.com.talvevo.mctk.auth.pojo.AuthorizeRequest;
import cn.com.talvevo.mctk.auth.pojo.AuthorizeResult;
import cn.com.talvevo.mctk.auth.pojo.CertPlugin;
import cn.com.talvevo.mctk.auth.pojo.IAMAskInfo;
import cn.com.talvevo.mctk.auth.pojo.IAMAuthRequest;
import cn.com.talvevo.mctk.auth.pojo.IAMAuthResponse;
import cn.com.talvevo.mctk.auth.pojo.IAMResponse;
import cn.com.talvevo.mctk.auth.pojo.IdentityRequest;
import cn.com.talvevo.mctk.auth.pojo.IpAddress;
import cn.com.talvevo.mctk.auth.pojo.MobileAppListResponse;
import cn.com.talvevo.mctk.auth.pojo.MobileAppRequest;
import cn.com.talvevo.mctk.auth.pojo.PortScope;
import cn.com.talvevo.mctk.auth.pojo.ProxyServerRequest;
import cn.com.talvevo.mctk.auth.pojo.SMSRequest;
import cn.com.talvevo.mctk.auth.pojo.Uap_Ids;
import cn.com.talvevo.mctk.auth.pojo.UpdatePwdRequest;
import cn.com.talvevo.mctk.auth.pojo.UserPassRequest;
import cn.com.talvevo.mctk.auth.pojo.UserPassResponse;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.common.util.porperties.PropertiesUtils;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.net.executor.NetExecutors;
import cn.com.talvevo.mctk.os.util.TextUtils;

import com.alibaba.fastjson.JSON;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 认证框架向外提供的服务类 此类提供认证框架向外的所有接口,其中包括认证，退出系统等接口，
 * 其中认证使用AuthRequest和AuthResult传输认证信息
 */
public class AuthService {
	/**
	 * Gateway host used by every gateway call that takes no host argument; it is set by the
	 * two-argument constructor, askGWServer, askIAMServer or setStrGWIP.
	 */
	private String strGWIP;
	
	/**
	 * Gateway port paired with strGWIP; it stays 443 unless a constructor, ask method or setter
	 * overwrites it.
	 */
	private int gwPort = 443;
	
	/**
	 * Last app matched by findApp, reused while the same address and port are asked for again;
	 * getAppAttribute and createAppProxyService overwrite it, even with null when nothing matches.
	 */
	private AppInfo selectedAppInfo = null;
	
	/**
	 * Static, so a change made through one instance or through setsslmode affects every later
	 * request from all instances that pass sslmode.
	 */
	private static int sslmode = 1;
	
	/**
	 * Session state: written by authGWServer, authGWServerForOAuth and toAuthResult, cleared by
	 * logout() after a request that does not throw; a null value or null token makes the
	 * token-dependent methods refuse to run.
	 */
	private AuthResult authResult;
	
	/**
	 * Created lazily by createGMProxyService; closeGMSSLProxyServer throws C0200601 while it is
	 * still null.
	 */
	private GMSSLProxyService gmSSLProxyService;
	
	/**
	 * Created lazily by createAppProxyService; closeAppProxyService throws C0200601 until then.
	 */
	private ForwardProxyService proxyService;

	/**
	 * [摘要] <br>
	 * [构造函数] 根据配置初始化SSL模式
	 */
	public AuthService() {
		// Replaces the shared static sslmode with the configured value, so building an instance
		// this way changes the mode for existing instances too.
		initSSLMode();
	}

	/**
	 * @param strGWIP
	 *        网关ip地址
	 * @param gwPort
	 *        网关端口号
	 */
	public AuthService(String strGWIP, int gwPort) {
		// This constructor does not call initSSLMode, so requests use whatever static sslmode is
		// current (1 if nothing changed it).
		this.strGWIP = strGWIP;
		this.gwPort = gwPort;
	}
	
	/**
	 * @param extSSlMode
	 * 设置SSL模式
	 */
	public static void setsslmode(int extSSlMode)
	{
		MLog.e("initSSLMode", "extSSlMode=>" + extSSlMode);
		// Overrides the mode for all instances; a later no-argument construction would replace it
		// again with the configured value.
		sslmode = extSSlMode;
	}

	/**
	 * [摘要] <br>
	 * [说明] 发送网关选址请求，解析返回的认证策略<br>
	 * @return
	 *         认证原文
	 * @throws Exception
	 */
	public String askGWServer(String gwIP, int gwPort) throws Exception {

		long startTime = System.currentTimeMillis();
		// The address is stored before the request so the later calls without a host argument
		// (authGWServer, logout, qrAuthorize) reach the same gateway, even if this call then
		// throws.
		this.strGWIP = gwIP;
		this.gwPort = gwPort;
		MLog.i("AskGWServer INPARAM: ", "gw_ip=" + gwIP + ", gw_port=" + gwPort);

		ConnectParam params = new ConnectParam(gwIP, gwPort, "/clientAsk", sslmode);

		Map<String, String> headParams = new HashMap<String, String>();
		headParams.put("Service-Type", "clientAskService");

		params.setHeaderParams(headParams);
		params.setAbort(false);

		byte[] resultData = NetExecutors.getHttpExecutor()
				.execute(params);
		MLog.i("AskGWServer OUTPARAM: ", new String(resultData, "UTF-8"));

		// A null parse result and a non-"0" error code both fail with C0200501; in the second case
		// the message carries the server's code and text, e.g. "[12] some message".
		final AskInfo retVal = GwReponseParse.getAskInfo(resultData);
		if (retVal == null) {
			throw new PNXAuthClientException("C0200501");
		}
		if (!"0".equals(retVal.getErrorcode())) {
			final String retMessage = "[" + retVal.getErrorcode() + "] "
					+ retVal.getErrormsg();
			throw new PNXAuthClientException("C0200501",
					retMessage);
		}
		MLog.i("askGWServer", "END Time:" + (System.currentTimeMillis() - startTime));
		// Success still fails when the reply lacks a cert plugin or its original text is empty.
		return fetchOriginal(retVal);
	}

	/**
	 * [摘要] <br>
	 * [说明] 发送认证的请求，返回认证结果给网关实例属性AuthResult<br>
	 * @param authRequest
	 * @return
	 * @throws Exception
	 */
	public AuthResult authGWServer(AuthRequest authRequest) throws Exception {
		return authGWServer(authRequest, null);
	}

	/**
	 * Builds the login headers from the request and posts them to /clientAuth on the stored
	 * gateway; a null reply returns null and leaves the earlier authResult in place.
	 */
	public AuthResult authGWServer(final AuthRequest authRequest, final HashMap<String, String> authId) throws Exception
	{
		final long startTime = System.currentTimeMillis();
		Map<String, String> headParams = new HashMap<String, String>();
		headParams.put("Service-Type", "clientLoginService");
		headParams.put("authmode", authRequest.getAuthmode());
		headParams.put("ALGID", authRequest.getALGID());
		headParams.put("SIGNALGID", authRequest.getSIGNALGID());
		headParams.put("CERTB64", authRequest.getCERTB64());
		headParams.put("SIGNDATA", authRequest.getSINGDATA());
		headParams.put("ORIGINAL", authRequest.getORIGINAL());
		headParams.put("clientip", authRequest.getClientip());
		headParams.put("CustomAttributes", authRequest.getCustomAttributes());
		// The hardwarefinger header is only sent when a value is present.
		if(!TextUtils.isEmpty(authRequest.getHardwarefinger()))
		{
			headParams.put("hardwarefinger", authRequest.getHardwarefinger());
		}
		// The extra map is merged last, so an entry with the same key as a header above replaces
		// that header.
		if (authId != null)
			headParams.putAll(authId);
		ConnectParam param = new ConnectParam(strGWIP, gwPort, "/clientAuth", sslmode);
		param.setHeaderParams(headParams);
		// 认证成功XML
		byte[] result = NetExecutors.getHttpExecutor().execute(param);

		if (result == null) {
			return null;
		}

		final AuthResult authResult = GwReponseParse.parseAuthXml(result);

		// The parsed result becomes the session used by logout, qrAuthorize, findApp and
		// createAppProxyService.
		this.authResult = authResult;
		MLog.i("authGWServer END Time", "" + (System.currentTimeMillis() - startTime));
		return authResult;
	}

	/**
	 * @param authRequest
	 * 认证请求信息
	 * @return AuthResult authResult 认证结果
	 * @throws Exception
	 */
	public AuthResult authGWServerForOAuth(AuthRequest authRequest) throws Exception {
		long beginTime = System.currentTimeMillis();
		Map<String, String> headParams = new HashMap<String, String>();
		headParams.put("Service-Type", "clientLoginService");
		headParams.put("authmode", authRequest.getAuthmode());
		headParams.put("ALGID", authRequest.getALGID());
		headParams.put("SIGNALGID", authRequest.getSIGNALGID());
		headParams.put("CERTB64", authRequest.getCERTB64());
		headParams.put("SIGNDATA", authRequest.getSINGDATA());
		headParams.put("ORIGINAL", authRequest.getORIGINAL());
		headParams.put("clientip", authRequest.getClientip());
		headParams.put("client_id", authRequest.getClient_id());
		headParams.put("redirect_uri", authRequest.getRedirect_uri());
		headParams.put("CustomAttributes", authRequest.getCustomAttributes());

		ConnectParam param = new ConnectParam(strGWIP, gwPort,"/clientAuth", sslmode);
		param.setHeaderParams(headParams);
		// 认证成功XML
		byte[] result = NetExecutors.getHttpExecutor().execute(param);

		if (result == null) {
			return null;
		}
		authResult =  GwReponseParse.parseOAuthXml(result);
		MLog.i("", "authGWServerForOAuth END Time :" + (System.currentTimeMillis() - beginTime));
		return authResult;
	}

	/**
	 * @param authRequest
	 * 认证请求
	 * @return 授权结果
	 * @throws Exception
	 */
	public AuthResult oauthForCode(AuthRequest authRequest) throws Exception {
		final long startTime = System.currentTimeMillis();
		// The empty path given here is replaced by setPath below with the authorization path and
		// its query string.
		ConnectParam param = new ConnectParam(this.strGWIP, this.gwPort,
				"", sslmode);
		param.setPath("jit_oauth_authorization?service_token="
				+ authRequest.getServer_token() + "&response_type=code"
				+ "&display=mobile&client_id=" + authRequest.getClient_id()
				+ "&redirect_uri=" + authRequest.getRedirect_uri());
		// 认证成功XML
		byte[] result = NetExecutors.getHttpExecutor().execute(param);
		if (result == null) {
			return null;
		}
		// The result is only returned; unlike the login methods it does not replace the stored
		// authResult.
		final AuthResult retAuthResult = GwReponseParse.parseOAuthXml(result);
		MLog.i("oAuthForCode END Time", "" + (System.currentTimeMillis() - startTime));
		return retAuthResult;
	}

	/**
	 * @param networkResource
	 * @return
	 * @throws Exception
	 */
	public AuthorizeResult qrAuthorize(AuthorizeRequest networkResource) throws Exception {

		// Needs a prior login; the stored token is copied into the request before its XML body is
		// built, so the body carries the session token.
		if (authResult == null||authResult.getToken()==null) {
			throw new PNXAuthClientException(
					"C0200503");
		}
		final Map<String, String> headParams = new HashMap<String, String>();
		headParams.put("Service-Type",
				"qr_authorization");
		final ConnectParam param = new ConnectParam(strGWIP, gwPort,
				"qr_authorization", sslmode);
		param.setHeaderParams(headParams);
		networkResource.setToken(authResult.getToken());
		param.setBodyParams(networkResource.generateXML());
		return AuthorizeResult.fromXML(NetExecutors.getHttpExecutor().execute(
				param));

	}
	/**
	 * @param networkResource
	 * @return
	 * @throws Exception
	 */
	public AuthorizeResult qrAuthorizeForHB(AuthorizeRequest networkResource) throws Exception {
		Map<String, String> headParams = new HashMap<String, String>();
		headParams.put("Service-Type",
				"qr_authorization");
		headParams.put("User-Agent", "Example Campus Http Client/Android");
		headParams.put("hardwarefinger", "CPU||ARM64");
		final ConnectParam param = new ConnectParam(strGWIP, gwPort,
				"authcenter/qr_authorization", 1);
		param.setHeaderParams(headParams);
		param.setBodyParams(networkResource.generateXMLForHB());
		return AuthorizeResult.fromXML(NetExecutors.getHttpExecutor().execute(
				param));

	}
	/**
	 * Identical to qrAuthorizeForHB apart from the path, which lacks the authcenter prefix; it
	 * uses the same XML generator and fixed SSL mode 1.
	 */
	public AuthorizeResult qrAuthorizeForBJ(AuthorizeRequest networkResource) throws Exception {
		Map<String, String> headParams = new HashMap<String, String>();
		headParams.put("Service-Type",
				"qr_authorization");
		headParams.put("User-Agent", "Example Campus Http Client/Android");
		headParams.put("hardwarefinger", "CPU||ARM64");
		final ConnectParam param = new ConnectParam(strGWIP, gwPort,
				"qr_authorization", 1);
		param.setHeaderParams(headParams);
		param.setBodyParams(networkResource.generateXMLForHB());
		return AuthorizeResult.fromXML(NetExecutors.getHttpExecutor().execute(
				param));

	}

	/**
	 * @return
	 * @throws PNXAuthClientException
	 */
	public boolean logout() throws PNXAuthClientException {
		if (authResult == null||authResult.getToken()==null) {
			MLog.e("logout", "authResult:" + authResult);
			throw new PNXAuthClientException("C0200503");
		}
		// The stored token travels as a request header named token, not in the body.
		final Map<String, String> map = new HashMap<String, String>();
		map.put("token", authResult.getToken());
		final ConnectParam connectParam = new ConnectParam(strGWIP, gwPort,
				"/jit_client/logoutService", sslmode);
		connectParam.setHeaderParams(map);

		try {
			NetExecutors.getHttpExecutor().execute(connectParam);
			// The session is dropped only after the request returns without throwing; on any
			// failure the stored authResult is kept and C0200501 is thrown.
			authResult = null;
			MLog.i("logout", "logOut success");
		}

		catch (final Throwable e) {
			MLog.e("logout", "Throwable", e);
			throw new PNXAuthClientException("C0200501");
		}
		

		return true;
	}

	/**
	 * 登出系统
	 * @param token
	 * @return
	 * @throws PNXAuthClientException
	 */
	public boolean logout(String token) throws PNXAuthClientException {
		// Logs out an arbitrary token against the stored gateway without touching the stored
		// authResult; an empty token fails with C0000503 and a request failure with C0000501
		// carrying the cause.
		MLog.i("logout", "logout token empty:" + TextUtils.isEmpty(token));
		if (TextUtils.isEmpty(token)) {
			throw new PNXAuthClientException("C0000503");
		}
		final Map<String, String> map = new HashMap<String, String>();
		map.put("token", token);
		MLog.i("logout", "strGWIP:" + strGWIP + ",gwPort:" + gwPort);
		final ConnectParam connectParam = new ConnectParam(strGWIP, gwPort,
				"/jit_client/logoutService", sslmode);
		connectParam.setHeaderParams(map);

		try {
			NetExecutors.getHttpExecutor().execute(connectParam);
			MLog.i("logout", "logOut success");
		}

		catch (final Throwable e) {
			MLog.e("logout", "logout", e);

			throw new PNXAuthClientException("C0000501", e);
		}

		return true;
	}

	/**
	 * [摘要] <br>
	 * [说明] 从网关选址结果中取出认证原文<br>
	 * @param askInfo
	 * @return 认证原文
	 * @throws PNXAuthClientException
	 */
	private String fetchOriginal(final AskInfo askInfo)
			throws PNXAuthClientException {
		// A missing cert plugin and an empty original text are handled alike, both throwing
		// C0200501.
		final CertPlugin certPlugin = askInfo.getCertplugin();
		String original = null;
		if (certPlugin != null) {
			original = certPlugin.getOriginal();
		}
		if (CommonUtil.isEmpty(original)) {
			throw new PNXAuthClientException("C0200501");
		}
		return original;
	}

	/**
	 * [摘要] <br>
	 * [说明] 获取应用个性化属性。先根据服务器地址和端口调用findApp方法，再 从应用属性集中获取指定名称的值。 <br>
	 * @param ip
	 *        应用服务器IP地址
	 * @param port
	 *        应用服务器端口
	 * @param attrName
	 *        要获取的属性名称
	 * @return 指定应用指定属性的值，未找到属性返回null
	 * @throws PNXAuthClientException
	 *         未找到应用
	 */
	public byte[] getAppAttribute(final String ip, final int port,
			final String attrName) throws PNXAuthClientException {
		// The lookup result is stored in selectedAppInfo before the null check, so a miss also
		// clears the previous selection.
		selectedAppInfo = findApp(ip, port);
		if (selectedAppInfo == null) {
			// 未找到对应应用
			throw new PNXAuthClientException(
					"C0200602");
		}
		// The attribute value is cast to String and encoded with the platform default charset; a
		// missing attribute returns null rather than throwing.
		final String value = (String) selectedAppInfo.getAttributeMap().get(attrName);
		if (value == null) {
			return null;
		}
		return value.getBytes();
	}

	/**
	 * [摘要] <br>
	 * [说明] 获取选择的应用对象 <br>
	 * @return selectedAppInfo
	 */
	public AppInfo getSelectedAppInfo() {
		return selectedAppInfo;
	}

	/**
	 * [摘要] <br>
	 * [说明] 获取authResult<br>
	 * @return authResult
	 */
	public AuthResult getAuthResult() {
		return authResult;
	}

	/**
	 * [摘要] <br>
	 * [说明] 根据应用的ip地址和端口查找匹配的应用，优先使用上次选中的应用<br>
	 * @param appIP
	 * @param Port
	 * @return
	 */
	private AppInfo findApp(final String appIP, final int Port) {
		// Cache hit: the port is compared as a string, so 8080 matches a stored "8080".
		if (selectedAppInfo != null
				&& selectedAppInfo.getAppServerAddress().equals(appIP)
				&& selectedAppInfo.getAppServerPort().equals(String.valueOf(Port))) {
			return selectedAppInfo;
		}
		// Must run after authentication. authResult is dereferenced here with no null check. An
		// IAM login brings no app list, so no app matches.
		final AppInfo[] appInfos = authResult.getAppinfos();
		for (int i = 0; appInfos != null && i < appInfos.length; i++) {
			final AppInfo appInfo = appInfos[i];
			if (selectApp(appInfo, appIP, Port)) {
				// The matched entry is stamped with the queried address and port so the cache
				// check above finds it on the next call with the same pair.
				appInfo.setAppServerAddress(appIP);
				appInfo.setAppServerPort("" + Port);
				return appInfo;
			}
		}
		return null;
	}

	/**
	 * [摘要] <br>
	 * [说明] <br>
	 * @param proxyToken
	 * @return
	 * @throws PNXAuthClientException
	 */
	public int closeGMSSLProxyServer(String proxyToken) throws PNXAuthClientException
	{
		if(gmSSLProxyService==null)
			throw new PNXAuthClientException("C0200601");
		return gmSSLProxyService.closeProxyServer(proxyToken); 
	}
	/**
	 * [摘要] <br>
	 * [说明] 创建代理服务<br>
	 * @param appIP
	 * @param appPort
	 * @return
	 * @throws PNXAuthClientException
	 */
	public String createGMProxyService(String appIP,int appPort) throws PNXAuthClientException
	{
		// The service is created once and kept for later close calls.
		if(gmSSLProxyService==null)
		{
			gmSSLProxyService = new GMSSLProxyService();
		}
		ProxyServerRequest proxyServerRequest = new ProxyServerRequest();
		proxyServerRequest.setGwAddress(appIP);
		proxyServerRequest.setGwProxyPort(String.valueOf(appPort));		
		// The request carries the queried address as its gateway address and a fixed token
		// literal, not the session token.
		proxyServerRequest.setToken("123");
		String proxyUrl = gmSSLProxyService.createProxyServer(proxyServerRequest);
		if(CommonUtil.isEmpty(proxyUrl))
		{
			throw new PNXAuthClientException("C0200603", gmSSLProxyService.errorMsg());
		}
		return proxyUrl;
	}
	
	/**
	 * [摘要] <br>
	 * [说明] 比较应用列表中的每项的地址和端口是否和给定的地址和端口吻合<br>
	 * @param appInfo
	 * @param appServerAddress
	 * @param appServerPort
	 * @return
	 */
	private boolean selectApp(final AppInfo appInfo,
			final String appServerAddress, final int appServerPort) {
		boolean ipMatch = false;
		boolean portMatch = false;
		// Only access type "1" can match; type "2" and any other value leave both flags false and
		// return false.
		if ("1".equals(appInfo.getAccess_type())) {
			// TCP应用
			final AppAddress appAddress = appInfo.getAppAddress();
			// 匹配IP地址
			for (final IpAddress addr : appAddress.getIpList()) {
				// Stops at the first address entry that matches.
				ipMatch = matchIpAddress(addr, appServerAddress);
				if (ipMatch) {
					break;
				}
			}
			// 匹配端口
			for (final PortScope scope : appAddress.getTcpPorts()) {
				final int startPort = Integer.valueOf(scope.getStartPort());
				final int endPort = Integer.valueOf(scope.getEndPort());

				// Port bounds are inclusive: a range 8000–8080 accepts both 8000 and 8080.
				if (appServerPort >= startPort && appServerPort <= endPort) {
					// 端口匹配上了
					portMatch = true;
					break;
				}
			}
		} else if ("2".equals(appInfo.getAccess_type())) {
			// WEB应用，不做匹配
		}
		// Both the address and a port range have to match; one alone returns false.
		if (ipMatch && portMatch) {
			// IP和端口匹配上了
			return true;
		}
		return false;
	}

	/**
	 * [摘要] <br>
	 * [说明] 匹配ip地址是否为相同的ip或者IP段中包含的ip <br>
	 * @param ipAddress
	 * @param ip
	 * @return
	 */
	private boolean matchIpAddress(final IpAddress ipAddress, final String ip) {
		final String startAddre = ipAddress.getStartAddre();
		final String endAddre = ipAddress.getEndAddre();
		if (CommonUtil.isEmpty(startAddre)) {
			return false;
		}
		// An exact match with either end of the range succeeds before any numeric comparison, for
		// domain entries as well.
		if (startAddre.equals(ip) || endAddre.equals(ip)) {
			return true;
		}
		// Only entries flagged "0" get the range check below; every other flag value means the
		// exact match above was the only chance.
		if (!"0".equals(ipAddress.getIsdomain())) {
			// 域名只做完全匹配
			return false;
		}

		final int dot = startAddre.lastIndexOf(".");
		// 前缀匹配
		if (!ip.startsWith(startAddre.substring(0, dot))) {
			return false;
		}
		// 后缀数字处理
		final int key = Integer.valueOf(ip.substring(dot + 1));
		final int start = Integer.valueOf(startAddre.substring(dot + 1));
		final int end = Integer.valueOf(endAddre.substring(dot + 1));
		// The comparison is strict, so the range ends themselves pass only through the exact match
		// earlier.
		if (key > start && key < end) {
			return true;
		}
		return false;

	}

	/**
	 * [摘要] <br>
	 * [说明]<br>
	 * @param appIP
	 * @param appPort
	 * @return
	 * @throws PNXAuthClientException
	 */
	public String createAppProxyService(String appIP, int appPort) throws PNXAuthClientException{
		// Needs a prior login: the stored token and proxy port go into the request, and the target
		// app must be found in the stored app list.
		if(proxyService==null)
		{
			proxyService = new ForwardProxyService();
		}
		selectedAppInfo = findApp(appIP, appPort);

		if (selectedAppInfo == null) {
			throw new PNXAuthClientException(
					"C0200602");
		}
		
		ProxyServerRequest proxyServerRequest = new ProxyServerRequest();
		// The local proxy connects to the stored gateway and its proxy port, not to the app
		// address given here; the app details travel in appInfo.
		proxyServerRequest.setGwAddress(strGWIP);
		proxyServerRequest.setGwProxyPort(authResult.getProxyPort());		
		proxyServerRequest.setToken(authResult.getToken());
		proxyServerRequest.setAppInfo(selectedAppInfo);
		String proxyUrl = proxyService.createProxyServer(proxyServerRequest);
		// An empty URL from the proxy service becomes C0200603 carrying that service's own error
		// message.
		if(CommonUtil.isEmpty(proxyUrl))
		{
			throw new PNXAuthClientException("C0200603", proxyService.errorMsg());
		}		
		return proxyUrl;
	}

	/**
	 * [摘要] <br>
	 * [说明] <br>
	 * @param proxyToken
	 * @return
	 * @throws PNXAuthClientException
	 */
	public int closeAppProxyService(String proxyToken) throws PNXAuthClientException{
		if(proxyService==null)
			throw new PNXAuthClientException("C0200601");
		return proxyService.closeProxyServer(proxyToken); 
	}

	/**
	 * [摘要] <br>
	 * [说明] 获取strGWIP<br>
	 * @return strGWIP
	 */
	public String getStrGWIP() {
		return strGWIP;
	}

	/**
	 * [摘要] <br>
	 * [说明] 设置strGWIP<br>
	 * @param strGWIP
	 */
	public void setStrGWIP(String strGWIP) {
		this.strGWIP = strGWIP;
	}

	/**
	 * [摘要] <br>
	 * [说明] 获取gwPort<br>
	 * @return gwPort
	 */
	public int getGwPort() {
		return gwPort;
	}

	/**
	 * [摘要] <br>
	 * [说明] 设置gwPort<br>
	 * @param gwPort
	 */
	public void setGwPort(int gwPort) {
		this.gwPort = gwPort;
	}

	/**
	 * [摘要] <br>
	 * [说明] 根据配置设置SSL模式<br>
	 */
	private void initSSLMode() {

		try {
			// If reading the configuration throws, the error is logged and sslmode keeps its
			// previous value.
			sslmode = PropertiesUtils.getSSLMode();

		} catch (final Throwable e) {
			MLog.e("initSSLMode", "initSSLMode", e);
		}
		MLog.i("initSSLMode", "sslmode=>" + sslmode);
	}
	
	/**
	 * 校验token是否有效
	 * @return　String
	 * 返回码及异常描述码参考枚举类CheckTokenExceptionDec
	 */
	public String checkToken(String gwip_proxy,int gwport_proxy){
		if(authResult == null || authResult.getToken() == null) {
			MLog.e("jitAuth", "->" + authResult);
			return CheckTokenExceptionDec.C0100000.getCode();
		}
		try {
			String url = String.format("/authcenter/checkTokenValid?access_token=%s",authResult.getToken());
			MLog.e("jitAuth", "url=>/authcenter/checkTokenValid");

			// Host and port come from the arguments, not the stored gateway, and the SSL mode is
			// fixed at 1.
			ConnectParam param = new ConnectParam(gwip_proxy,gwport_proxy,url,1);

			byte[] resultData = NetExecutors.getHttpExecutor().execute(param);
			if(resultData ==null){
				return CheckTokenExceptionDec.NE102.getCode();
			}
			String strResult = new String(resultData, "UTF-8");
			MLog.e("jitAuth", "strResult=>"+strResult);

			JSONObject object;
			object = new JSONObject(strResult);

			// A non-string "code" value fails the cast and lands in the Throwable branch, giving
			// NE103.
			return (String) object.get("code");
		} catch (NetException e){
			return e.getErrorCode();
		} catch (JSONException e){
			MLog.e("jitAuth","checkToken", e);
			return CheckTokenExceptionDec.NE100.getCode();

		}catch (UnsupportedEncodingException e){
			MLog.e("jitAuth","UnsupportedEncodingException",e);
			return CheckTokenExceptionDec.NE101.getCode();
		}catch (Throwable e){
			MLog.e("jitAuth","Throwable",e);
			return CheckTokenExceptionDec.NE103.getCode();
		}


	}

	/**
	 * IAM counterpart of askGWServer: it also overwrites the stored gateway host and port, uses
	 * fixed SSL mode 1, and fails with the server's own code and message when the code is not "0".
	 */
	public String askIAMServer(String strGWIP, int gwPort)throws Exception{

		long startTime = System.currentTimeMillis();

		this.strGWIP = strGWIP;
		this.gwPort = gwPort;
		MLog.d("askIAMServer INPARAM: ", "IAMIP="+strGWIP+", intIAMPort="+gwPort);

		ConnectParam params = new   ConnectParam(this.strGWIP,this.gwPort,"authcenter/getIds",1);

		params.setAbort(false);

		byte[] resultData = NetExecutors.getHttpExecutor().execute(params);

		String strResult = new String(resultData, "UTF-8");
		System.out.println(strResult);

		IAMAskInfo iamAskInfo = IAMResponseParse.getAskResponse(strResult);
		if(iamAskInfo == null){
			MLog.e("AskInfo", "clientAsk 请求结果为空.");
			throw new PNXAuthClientException("C0200501");
		}
		if(!"0".equals(iamAskInfo.getCode())){
			final String retMessage = "[" + iamAskInfo.getCode() + "] "
					+ iamAskInfo.getMessage();
			throw  new PNXAuthClientException(iamAskInfo.getCode(),iamAskInfo.getMessage());
		}

		MLog.d("askGWServer END Time", ""+ (System.currentTimeMillis() - startTime));
		return fetchIAMOriginal(iamAskInfo);
	}
	private String fetchIAMOriginal(final IAMAskInfo iamAskInfo)
			throws PNXAuthClientException {
		// If several entries have the id "_2_", the last one's original text wins, since the loop
		// does not stop on a match.
		Uap_Ids[] uaps = iamAskInfo.getData().getUap_ids();
		String strOriginal = null;

		if(uaps !=null){
			for(Uap_Ids tempAp : uaps){
				if(tempAp.getId().equals("_2_")){
					strOriginal = tempAp.getOriginal();
				}

			}
		}

		if (CommonUtil.isEmpty(strOriginal)) {
			throw new PNXAuthClientException("C0200501");
		}
		return strOriginal;
	}
	/**
	 * Posts the request as JSON to the given IAM host; the reply replaces the stored session
	 * through toAuthResult even when its code reports a failure, so callers should check the error
	 * code on the returned result.
	 */
	public AuthResult authIAMServer(String strIAMip,int iamPort,
									final IAMAuthRequest request)
			throws Exception {
		final long startTime = System.currentTimeMillis();

		String content = JSON.toJSONString(request);
		final Map<String, String> headParams = new HashMap<String, String>();

		headParams.put("User-Agent", "Example Campus Http Client/Android");

		final ConnectParam param = new ConnectParam(strIAMip, iamPort,

				"authcenter/userClientAuth", 1);
		param.setHeaderParams(headParams);
		param.setBodyParams(content);

		byte[] result   = 	NetExecutors.getHttpExecutor().execute(param);

		String strResult = new String(result, "UTF-8");

		if (result == null) {
			return null;
		}
		IAMAuthResponse response = IAMResponseParse.getIAMAuthResponse(strResult);

		toAuthResult(response);

		MLog.d("authGWServer END Time", ""+ (System.currentTimeMillis() - startTime));
		return authResult;
	}
	/**
	 * Returns the raw reply text without parsing it and without changing the stored session.
	 */
	public String authIAMSMSServer(String strIAMip,int iamPort,
									final SMSRequest request)
			throws Exception {


		String content = JSON.toJSONString(request);
		final Map<String, String> headParams = new HashMap<String, String>();

		headParams.put("User-Agent", "Example Campus Http Client/Android");

		final ConnectParam param = new ConnectParam(strIAMip, iamPort,

				"authcenter/getSMSCode", 1);
		param.setHeaderParams(headParams);
		param.setBodyParams(content);

		byte[] result   = 	NetExecutors.getHttpExecutor().execute(param);
		MLog.e("AuthGWServer OUTPARAM: ", new String(result, "UTF-8"));

		String strResult = new String(result, "UTF-8");
		System.out.print("AuthGWServer OUTPARAM: "+strResult);

		if (result == null) {
			return null;
		}

		return strResult;
	}
	/**
	 * Replaces the stored authResult with the IAM response fields. The code and message are copied
	 * whatever they say; a reply without data (a rejected login) keeps only those.
	 */
	private void toAuthResult(IAMAuthResponse response){
		AuthResult authResult = new AuthResult();
		authResult.setErrorcode(response.getCode());
		authResult.setErrormsg(response.getMessage());
		if (response.getData() != null) {
			authResult.setToken(response.getData().getToken());
			authResult.setTokenTTL(response.getData().getTokenTTL());
			authResult.setOtpseed(response.getData().getOtpSeed());
			authResult.setUserid(response.getData().getUserId());
			authResult.setUserAttr(response.getData().getUserAttr());
			authResult.setUsername(response.getData().getUserCode());
		}

		this.authResult = authResult;
	}
	/**
	 * First step of the two-step IAM login; its parsed result is only returned and the stored
	 * session is unchanged.
	 */
	public AuthFirstResult authIAMFirst(String strIAMip,int iamPort,
										final IAMAuthRequest request)
			throws Exception {
		final long startTime = System.currentTimeMillis();

		String content = JSON.toJSONString(request);
		final Map<String, String> headParams = new HashMap<String, String>();

		headParams.put("User-Agent", "Example Campus Http Client/Android");

		final ConnectParam param = new ConnectParam(strIAMip, iamPort,

				"authcenter/userFirstAuth", 1);
		param.setHeaderParams(headParams);
		param.setBodyParams(content);

		byte[] result   = 	NetExecutors.getHttpExecutor().execute(param);
		MLog.e("AuthGWServer OUTPARAM: ", new String(result, "UTF-8"));

		String strResult = new String(result, "UTF-8");
		System.out.print("AuthGWServer OUTPARAM: "+strResult);

		if (result == null) {
			return null;
		}

		AuthFirstResult  authFirstResult = IAMResponseParse.getFirstAuthResponse(strResult);

		MLog.d("authGWServer END Time", ""+ (System.currentTimeMillis() - startTime));
		return authFirstResult;
	}

	/**
	 * Second step of the two-step IAM login; like authIAMServer it replaces the stored session
	 * with whatever the reply holds.
	 */
	public AuthResult authIAMSecond(String strIAMip,int iamPort,
									final IAMAuthRequest request)
			throws Exception {
		final long startTime = System.currentTimeMillis();

		String content = JSON.toJSONString(request);
		final Map<String, String> headParams = new HashMap<String, String>();

		headParams.put("User-Agent", "Example Campus Http Client/Android");

		final ConnectParam param = new   ConnectParam(strIAMip,iamPort,"authcenter/userSecondAuth",1);
		param.setHeaderParams(headParams);
		param.setBodyParams(content);

		byte[] result   = 	NetExecutors.getHttpExecutor().execute(param);

		String strResult = new String(result, "UTF-8");

		if (result == null) {
			return null;
		}
		IAMAuthResponse response = IAMResponseParse.getIAMAuthResponse(strResult);

		toAuthResult(response);

		MLog.d("authGWServer END Time", ""+ (System.currentTimeMillis() - startTime));
		return authResult;
	}
	/**
	 * Only this IAM call sets an explicit JSON Content-Type header; the parsed list is returned
	 * without being stored.
	 */
	public MobileAppListResponse getMobileAppList(String strIAMip,int iamPort,
												  final MobileAppRequest request)
			throws Exception {
		final long startTime = System.currentTimeMillis();

		String content = JSON.toJSONString(request);
		final Map<String, String> headParams = new HashMap<String, String>();

		headParams.put("User-Agent", "Example Campus Http Client/Android");
		headParams.put("Content-Type","application/json");

		final ConnectParam param = new ConnectParam(strIAMip, iamPort,

				"authcenter/getMobileAppList", 1);
		param.setHeaderParams(headParams);
		param.setBodyParams(content);

		byte[] result   = 	NetExecutors.getHttpExecutor().execute(param);
		MLog.e("getMobileApp OUTPARAM: ", new String(result, "UTF-8"));

		String strResult = new String(result, "UTF-8");

		if (result == null) {
			return null;
		}
		MobileAppListResponse response  = IAMResponseParse.getMobileAppResponse(strResult);

		MLog.d("authGWServer END Time", ""+ (System.currentTimeMillis() - startTime));
		return response;
	}
	/**
	 * The sslmode parameter shadows the static field, so this call and the three below use the
	 * caller's mode, not the shared one.
	 */
	public UserPassResponse getUserPass(String strIAMip, int iamPort, final UserPassRequest request,int sslmode)
			throws PNXAuthClientException, NetException {

		String content = JSON.toJSONString(request);
		MLog.i("getUserPass",content);

		final Map<String, String> headerParams = new HashMap<String, String>();
		headerParams.put("User-Agent", "Example Campus Http Client/Android");

		final ConnectParam params     = new
				ConnectParam(strIAMip, iamPort,"selfUser/v1/common/queryUserPassInfoByName",sslmode);
		params.setHeaderParams(headerParams);
		params.setBodyParams(content);
		byte[] body = NetExecutors.getHttpExecutor().execute(params);
		if (body == null) {
			return null;
		}
		String retStr = null;
		try {
			retStr = new String(body, "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			throw new PNXAuthClientException("C0200006");
		}
		// A null body returns null, and the reply JSON is mapped straight onto the response class
		// by fastjson.
		return JSON.parseObject(retStr, UserPassResponse.class);
	}
	public IAMResponse sendIAMIdentify(String strIAMip, int iamPort,
									final IdentityRequest request,int sslmode)
			throws PNXAuthClientException, NetException {
		String content = JSON.toJSONString(request);
		MLog.i("sendIAMIdentify",content);
		final Map<String, String> headerParams = new HashMap<String, String>();
		headerParams.put("User-Agent", "Example Campus Http Client/Android");

		final ConnectParam params     = new
				ConnectParam(strIAMip, iamPort,"selfUser/v1/common/sendIdentifyingCodeApp",sslmode);
		params.setHeaderParams(headerParams);
		params.setBodyParams(content);
		// A null body returns null, and a UTF-8 decoding failure becomes C0200006.
		byte[] body = NetExecutors.getHttpExecutor().execute(params);
		if (body == null) {
			return null;
		}
		String retStr = null;
		try {
			retStr = new String(body, "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			throw new PNXAuthClientException("C0200006");
		}
		MLog.i("sendIAMIdentify",retStr);
		return JSON.parseObject(retStr, IAMResponse.class);

	}
	public IAMResponse updateIAMPwd(String strIAMip, int iamPort,
									final UpdatePwdRequest request,int sslmode)
			throws PNXAuthClientException, NetException {
		String content = JSON.toJSONString(request);
		final Map<String, String> headerParams = new HashMap<String, String>();
		headerParams.put("User-Agent", "Example Campus Http Client/Android");

		final ConnectParam params     = new
				ConnectParam(strIAMip, iamPort,"selfUser/v1/common/updatePwdApp",sslmode);
		params.setHeaderParams(headerParams);
		params.setBodyParams(content);
		// Same pattern as sendIAMIdentify on the password update path, with the caller's sslmode.
		byte[] body = NetExecutors.getHttpExecutor().execute(params);
		if (body == null) {
			return null;
		}
		String retStr = null;
		try {
			retStr = new String(body, "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			throw new PNXAuthClientException("C0200006");
		}
		MLog.i("updateIAMPwd",retStr);
		return JSON.parseObject(retStr, IAMResponse.class);

	}
	public IAMResponse addIAMUserPwd(String strIAMip, int iamPort,
									final AddPwdRequest request,int sslmode)
			throws PNXAuthClientException, NetException {
		String content = JSON.toJSONString(request);
		final Map<String, String> headerParams = new HashMap<String, String>();
		headerParams.put("User-Agent", "Example Campus Http Client/Android");

		final ConnectParam params     = new
				ConnectParam(strIAMip, iamPort,"pass/v1/addUserPassAPI",sslmode);
		params.setHeaderParams(headerParams);
		params.setBodyParams(content);
		// Same pattern on the add-password path; the reply is logged before fastjson maps it onto
		// IAMResponse.
		byte[] body = NetExecutors.getHttpExecutor().execute(params);
		if (body == null) {
			return null;
		}
		String retStr = null;
		try {
			retStr = new String(body, "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			throw new PNXAuthClientException("C0200006");
		}
		MLog.i("addIAMUserPwd",retStr);
		return JSON.parseObject(retStr, IAMResponse.class);

	}
}
