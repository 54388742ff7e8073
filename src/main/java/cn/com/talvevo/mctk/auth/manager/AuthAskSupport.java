package cn.com.talvevo.mctk.auth.manager;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.mctk.auth.constant.AuthModeEnum;
import cn.com.talvevo.mctk.auth.constant.PNXClientSignMechanism;
import cn.com.talvevo.mctk.auth.exception.PNXAuthClientException;
import cn.com.talvevo.mctk.auth.handler.IAuthHandler;
import cn.com.talvevo.mctk.auth.pojo.AppInfo;
import cn.com.talvevo.mctk.auth.pojo.AuthFirstResult;
import cn.com.talvevo.mctk.auth.pojo.AuthResult;
import cn.com.talvevo.mctk.auth.pojo.IAMResponse;
import cn.com.talvevo.mctk.auth.pojo.MobileAppListResponse;
import cn.com.talvevo.mctk.auth.pojo.PassData;
import cn.com.talvevo.mctk.auth.pojo.UpdatePwdData;
import cn.com.talvevo.mctk.auth.pojo.UserPassResponse;
import cn.com.talvevo.mctk.common.support.PNXClientSupport;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.os.context.PnxContext;
import cn.com.talvevo.mctk.os.util.TextUtils;

import java.util.Date;
import java.util.HashMap;

/**
 * 统一认证请求的支持层 <br>
 */
public class AuthAskSupport extends PNXClientSupport<AuthAskManager> {

    /**
     * @Description: 构造函数，初始化pnxManager
     */
    public AuthAskSupport() {
        // Each support owns its own AuthAskManager, and every method below forwards to it. Values
        // set through this class are handed to that manager.
        super(new AuthAskManager());
    }

    /**
     * 设置认证处理器
     *
     * @param authHandler
     */
    public void setAuthHandler(IAuthHandler authHandler) {
        // PNXAuthContext calls this on each create call, replacing whatever handler was set
        // before.
        this.pnxManager.setHandler(authHandler);
    }

    /**
     * @Description: 设置签名算法
     */
    public void setSignMechanism(PNXClientSignMechanism loginSignMechanism,
                                 PNXClientSignMechanism authSignMechanism) {
        this.pnxManager.setSignMechanism(loginSignMechanism, authSignMechanism);
    }

    /**
     * PNX接口:登陆
     *
     * @param token
     * @param port
     * @param bind
     * @param randomData
     * @param signData
     * @return
     * @throws PNXAuthClientException
     * @throws NetException
     */
    public boolean authLogin(String token, int port, String bind, byte[] randomData,
                             byte[] signData) throws PNXAuthClientException, NetException {
        // In this overload the int is a port, while in the four-argument String overload it is a
        // timeout. The argument positions matter.
        return this.pnxManager.authLogin(token, port, bind, randomData, signData);
    }

    /**
     * Function Name: authToken() <br/>
     * Description: 统一认证成功后，获取服务器返回的处理结果<br/>
     *
     * @param bindValue
     * @param timeout
     * @return
     */
    public String authToken(String bindValue, int timeout) throws PNXAuthClientException,
            NetException {
        // This call takes only the bind value and a timeout; no server URL or port is passed.
        return this.pnxManager.authToken(bindValue, timeout);
    }

    /**
     * PNX接口:用户名密码登陆
     *
     * @param pnxurl
     * @param timeout
     * @param uid
     * @param pwd
     * @return
     * @throws PNXAuthClientException
     * @throws NetException
     *
     */
    public boolean authLogin(String pnxurl, int timeout, String uid, String pwd)
            throws PNXAuthClientException, NetException {
        // Here the int is a timeout, not a port as in the neighbouring overloads.
        return this.pnxManager.authLogin(pnxurl, timeout, uid, pwd);
    }

    /**
     * PNX登陆接口，密码验证 登陆，附带额外参数
     *
     * @param pnxURL
     * @param timeout
     * @param mInputUserName
     * @param mInputPassword
     * @param params
     * @return
     * @throws PNXAuthClientException
     * @throws NetException
     */
    public boolean authLogin(String pnxURL, int timeout, String mInputUserName,
                             String mInputPassword, HashMap<String, String> params) throws PNXAuthClientException,
            NetException {
        // The params map is forwarded unchanged alongside user name and password.
        return ((AuthAskManager) this.pnxManager).authLogin(pnxURL, timeout, mInputUserName,
                mInputPassword, params);
    }

    /**
     * PNX登陆接口，密码验证 登陆，返回认证结果
     *
     * @param pnxURL
     * @param timeout
     * @param mInputUserName
     * @param mInputPassword
     * @return
     * @throws PNXAuthClientException
     * @throws NetException
     */
    public AuthResult authLoginShare(String pnxURL, int timeout, String mInputUserName,
                                     String mInputPassword) throws PNXAuthClientException, NetException {
        return this.pnxManager.authLoginShare(pnxURL, timeout, mInputUserName,
                mInputPassword);
    }

    /**
     * PNX登陆接口，获得token
     *
     * @param pnxURL
     * @param timeout
     * @param mInputUserName
     * @param mInputPassword
     * @return
     * @throws PNXAuthClientException
     * @throws NetException
     */
    public String getAuthorizCodeByLogin(String pnxURL, int timeout, String mInputUserName,
                                         String mInputPassword) throws PNXAuthClientException, NetException {
        // Only the token of the AuthResult is returned, and the rest of the result is dropped.
        return authLoginShare(pnxURL, timeout, mInputUserName,
                mInputPassword).getToken();
    }

    /**
     * PNX接口:默认方式登陆
     *
     * @param token
     * @param port
     * @param sub
     * @return
     * @throws PNXAuthClientException
     * @throws NetException
     */
    public boolean authLogin(String token, int port, String sub) throws PNXAuthClientException,
            NetException {
        // The three-argument form maps to the manager's default login, not to its authLogin.
        return this.pnxManager.authLoginDefault(token, port, sub);
    }

    /**
     * PNX登陆认证接口，返回登陆认证结果
     *
     * @param serverURL 服务器地址
     * @param port      服务端口
     * @param bind      绑定的参数值
     * @param uid       用户ID
     * @param randomStr 服务器随机数
     * @param signData  签名数据
     * @return
     * @throws PNXAuthClientException
     * @throws NetException
     */
    public AuthResult authLogin(String serverURL, int port, String bind, String uid,
                                String randomStr, String signData) throws PNXAuthClientException, NetException {
        // Unlike the byte[] overload, random data and signature are strings here. The result is
        // the full AuthResult rather than a flag.
        return this.pnxManager.authLogin(serverURL, port, bind, uid, randomStr, signData);

    }

    /**
     * pnx获取的code
     *
     * @param serverURL 服务器地址
     * @param port      服务端口
     * @param bind      绑定的参数值
     * @param uid       用户ID
     * @return
     * @throws PNXAuthClientException
     * @throws NetException
     */
    public AuthResult authLoginForOAuth(String serverURL, int port, String bind, String uid)
            throws PNXAuthClientException, NetException {
        // This works like the six-argument login but without random data and signature.
        return this.pnxManager.authLoginForOAuth(serverURL, port, bind, uid);
    }

    /**
     * OAuth认证，获取code
     *
     * @param serverURL 服务器地址
     * @param port      服务端口
     * @param bind      绑定的参数值
     * @param uid       用户ID
     * @param randomStr 服务器随机数
     * @return
     * @throws PNXAuthClientException
     * @throws NetException
     */
    public String oAuthForCode(String serverURL, int port, String bind, String uid,
                               String randomStr) throws PNXAuthClientException, NetException {
        return this.pnxManager.oAuthForCode(serverURL, port, bind, uid, randomStr);
    }

    /**
     * 二维码认证
     *
     * @param qrStr     二维码内容
     * @param userId    用户ID
     * @param serverURL 服务器地址
     * @param BundleID
     * @throws PNXAuthClientException
     * @throws NetException
     */
    public void QRAuth(String qrStr, String userId, String serverURL, String BundleID)
            throws PNXAuthClientException, NetException {
        // This overload returns nothing. The one below adds timeout and local IP and reports
        // success as a boolean.
        this.pnxManager.QRAuth(qrStr, userId, serverURL, BundleID);
    }

    /**
     * 二维码认证
     *
     * @param qrStr     二维码内容
     * @param userId    用户ID
     * @param timeout
     * @param serverURL 服务器地址
     * @param BundleID
     * @param localIp
     * @return
     * @throws PNXAuthClientException
     * @throws NetException
     */
    public boolean QRAuth(String qrStr, String userId, int timeout, String serverURL,
                          String BundleID, String localIp) throws PNXAuthClientException, NetException {
        return this.pnxManager.QRAuth(qrStr, userId, timeout, serverURL, BundleID,
                localIp);
    }

    /**
     * 处理扫描的二维码，使用443端口
     *
     * @param qrStr 二维码内容
     * @throws PNXAuthClientException
     * @throws NetException
     */
    public void ScanedQRcode(String qrStr) throws PNXAuthClientException,
            NetException {
        // The port is fixed at 443 and no server URL is passed.
        this.pnxManager.ScanedQRcode(qrStr, 443);
    }

    /**
     * 处理扫描的二维码
     *
     * @param qrStr     二维码内容
     * @param serverURL 服务器地址
     * @param port      服务端口
     * @return
     * @throws PNXAuthClientException
     * @throws NetException
     */
    public boolean ScanedQRcode(String qrStr, String serverURL, int port)
            throws PNXAuthClientException, NetException {
        // The manager takes port before server URL, so the order is swapped here. Passing them in
        // this method's order would not compile, since the types differ.
        return this.pnxManager.ScanedQRcode(qrStr, port, serverURL);
    }

    /**
     * 处理扫描的二维码
     *
     * @param qrStr     二维码内容
     * @param serverURL 服务器地址
     * @param port      服务端口
     * @return
     * @throws PNXAuthClientException
     * @throws NetException
     */
    public boolean ScanedQRcodeForHB(String qrStr, String serverURL, int port)
            throws PNXAuthClientException, NetException {
        // Port and server URL are reordered here in the same way as in ScanedQRcode.
        return this.pnxManager.ScanedQRcodeForHB(qrStr, port, serverURL);
    }

    /**
     * 从二维码内容中获取应用名称
     *
     * @param qrStr 二维码内容
     * @return
     * @throws PNXAuthClientException
     */
    public String GetAppNameFromQRStr(String qrStr) throws PNXAuthClientException {
        return this.pnxManager.GetAppNameFromQRStr(qrStr);
    }

    /**
     * 从二维码内容中获取时间
     *
     * @param qrStr 二维码内容
     * @return
     * @throws PNXAuthClientException
     */
    public String GetQRTimeFromQRStr(String qrStr) throws PNXAuthClientException {
        return this.pnxManager.GetQRTimeFromQRStr(qrStr);
    }

    /**
     * 获取应用属性
     *
     * @param serverURL 服务器地址
     * @param port      服务端口
     * @param appId     应用id
     * @return
     * @throws PNXAuthClientException
     */
    public byte[] fetchAppAttribute(String serverURL, int port, String appId)
            throws PNXAuthClientException {
        // This forwards to the manager's getAppAttribute; only the public name differs.
        return this.pnxManager.getAppAttribute(serverURL, port, appId);
    }

    /**
     * <p>
     * Function Name: createProxyServer()
     * <p>
     * Description: 创建本地代理服务
     *
     * @param scanUrl
     * @param maxCount
     * @return String
     * @throws PNXAuthClientException
     */
    public String createProxyServer(String scanUrl, int maxCount)
            throws PNXAuthClientException {
    	// This forwards to createLocalProxyServer. closeProxyServer takes the same scanUrl to
    	// close it.
    	return this.pnxManager.createLocalProxyServer(scanUrl, maxCount);
    }

    // 获取选中的应用信息
    public AppInfo getSelectedAppInfo() {
        return this.pnxManager.getSelectedAppInfo();
    }

    // 用户认证信息
    public AuthResult getAuthResult() {
        return this.pnxManager.getAuthResult();
    }

    public int closeProxyServer(String scanUrl) throws PNXAuthClientException {
    	return this.pnxManager.closeLocalProxyServer(scanUrl);
    }

    /**
     * 二维码授权
     *
     * @param qrStr  二维码内容
     * @param domain
     * @throws PNXAuthClientException
     * @throws NetException
     */
    public void qrAuthorize(String qrStr, String domain)
            throws PNXAuthClientException, NetException {
        this.pnxManager.QRAuthorize(qrStr, domain);
    }

    /**
     * Function Name: qrAuthorize() <br/>
     * Description: 二维码授权
     *
     * @param qrStr     二维码内容
     * @param serverURL 服务器地址
     * @param domain
     * @param port      服务端口
     * @return
     * @throws PNXAuthClientException
     * @throws NetException
     */
    public boolean qrAuthorize(String qrStr, String serverURL, String domain, int port)
            throws PNXAuthClientException, NetException {
        return this.pnxManager.QRAuthorize(qrStr, serverURL, domain, port);
    }

    /**
     * <p>
     * Function Name: qrAuthorizeForHB()<br>
     * Description: 二维码授权
     *
     * @param qrStr      二维码内容
     * @param serverURL  服务器地址
     * @param domain
     * @param port       服务端口
     * @param betokenURL 要绑定的URL地址
     * @return boolean
     * @throws PNXAuthClientException
     * @throws NetException
     */
    public boolean qrAuthorizeForHB(String qrStr, String serverURL, String domain, int port,
                                    String betokenURL) throws PNXAuthClientException, NetException {
        return pnxManager.QRAuthorizeForHb(qrStr, serverURL, domain, port,
                betokenURL);
    }

    /**
     * <p>
     * Function Name: qrAuthorizeForBJ()
     * <p>
     * Description: 二维码授权
     *
     * @param qrStr
     * @param serverURL
     * @param domain
     * @param port
     * @param betokenURL
     * @return boolean
     * @throws PNXAuthClientException
     * @throws NetException
     */
    public boolean qrAuthorizeForBJ(String qrStr, String serverURL, String domain, int port,
                                    String betokenURL) throws PNXAuthClientException,
            NetException {
        return pnxManager.QRAuthorizeForBJ(qrStr, serverURL, domain, port,
                betokenURL);
    }

    public String getAuthorizeXml(String qrStr, String domain) throws PNXAuthClientException {
        // The literal "" binds to the String overload, so this means an empty PIN and no signature
        // data.
        return this.getAuthorizeXml(qrStr, domain, "");
    }

    // 使用已有签名数据生成授权报文，签名数据为空时按空口令处理
    public String getAuthorizeXml(String qrStr, String domain, byte[] bytSignData)
            throws PNXAuthClientException {
        // A null signature falls back to the PIN path with an empty PIN instead of passing null
        // on.
        if (bytSignData == null) {
            return getAuthorizeXml(qrStr, domain, "");
        }
        // When signature data is present, the PIN slot is sent empty.
        return this.pnxManager.getQRAuthorizeXml(qrStr, domain, "",
                bytSignData);
    }

    public String getAuthorizeXml(String qrStr, String domain, String Pin)
            throws PNXAuthClientException {
        // Null and empty PINs are both sent as an empty string, so the manager receives no null
        // PIN from this method.
        if (TextUtils.isEmpty(Pin)) {
            Pin = "";
        }
        return this.pnxManager.getQRAuthorizeXml(qrStr, domain, Pin);
    }

    // PNX接口:注销
    public boolean logout() throws PNXAuthClientException {
        return this.pnxManager.logout();
    }

    /**
     * PNX接口:注销
     *
     * @param logout_url
     * @param token
     * @param timeout
     * @return
     * @throws PNXAuthClientException
     */
    public boolean logout(String logout_url, String token, int timeout)
            throws PNXAuthClientException {
        return this.pnxManager.logout(token, logout_url, timeout);
    }

    /**
     * IAM注销
     *
     * @param logout_url
     * @param token
     * @param timeout
     * @return
     * @throws PNXAuthClientException
     */
    public boolean logoutIAM(String logout_url, String token, int timeout)
            throws PNXAuthClientException {
        return this.pnxManager.logoutIAM(token, logout_url, timeout);
    }

    /**
     * <br>
     * Function Name: getOriginal() <br>
     * Description: 获取服务器地址<br>
     *
     * @return String
     */
    public String getOriginal(String host, int port) {
        return this.pnxManager.getOriginal(host, port);
    }

    /**
     * PNX接口:统一认证－用户名密码加密认证获取code
     *
     * @param scanUrl 服务端地址
     * @param timeout
     * @param uid     用户名
     * @param pwd     口令
     * @return
     * @throws PNXAuthClientException
     * @throws NetException
     */
    public AuthResult authIAMLoginShare(String scanUrl, int timeout, String uid, String pwd)
            throws PNXAuthClientException, NetException {
        return pnxManager.authIAMLoginShare(scanUrl, timeout, uid, pwd);
    }

    /**
     * PNX接口:统一认证－用户登录获取code
     *
     * @param scanUrl 服务端地址
     * @param timeout
     * @param uid     用户名
     * @param pwd     口令
     * @return
     * @throws PNXAuthClientException
     * @throws NetException
     */
    public AuthResult authIAMUserLoginShare(String scanUrl, int timeout, String uid, String pwd)
            throws PNXAuthClientException, NetException {
        return pnxManager.authIAMUserLoginShare(scanUrl, timeout, uid, pwd);
    }

    /**
     * PNX接口:统一认证－用户名+软令牌动态口令验证获取code
     *
     * @param scanUrl 服务端地址
     * @param timeout
     * @param uid     用户名
     * @param pwd     动态口令
     * @return
     * @throws PNXAuthClientException
     * @throws NetException
     */
    public AuthResult authIAMSoftOtpLoginShare(String scanUrl, int timeout, String uid, String pwd)
            throws PNXAuthClientException, NetException {
        return pnxManager.authIAMSoftOtpLoginShare(scanUrl, timeout, uid, pwd);
    }

    /**
     * PNX接口:统一认证－用户名+短信验证短信口令验证
     *
     * @param scanUrl 服务端地址
     * @param timeout
     * @param uid     用户名
     * @param pwd     短信口令
     * @return
     * @throws PNXAuthClientException
     * @throws NetException
     */
    public AuthResult authIAMSMSLoginShare(String scanUrl, int timeout, String uid, String pwd)
            throws PNXAuthClientException, NetException {
        return pnxManager.authIAMSMSLoginShare(scanUrl, timeout, uid, pwd);
    }


    /**
     * PNX接口:统一认证－用户名+动态令牌验证 动态口令验证
     *
     * @param scanUrl 服务端地址
     * @param timeout
     * @param uid     用户名
     * @param pwd     动态口令
     * @return
     * @throws PNXAuthClientException
     * @throws NetException
     */
    public AuthResult authIAMHardOtpLoginShare(String scanUrl, int timeout, String uid, String pwd)
            throws PNXAuthClientException, NetException {
        return pnxManager.authIAMHardOtpLoginShare(scanUrl, timeout, uid, pwd);
    }

    /**
     * PNX接口:统一认证－获取短信验证码
     *
     * @param scanUrl 服务端地址
     * @param timeout
     * @param uid     用户名
     * @param pwd     手机号
     * @return
     * @throws PNXAuthClientException
     * @throws NetException
     */
    public String getSMSCode(String scanUrl, int timeout, String uid, String pwd)
            throws PNXAuthClientException, NetException {
        return pnxManager.getSMSCode(scanUrl, timeout, uid, pwd);
    }

    /**
     * PNX接口:统一认证－获取免登录验证签名数据
     *
     * @param serverURL   服务端地址
     * @param port        端口号
     * @param appId       应用id
     * @param serviceCode 业务码
     * @param randomCode
     * @throws NetException
     */
    public byte[] getIasAuthAttr(String serverURL, int port, String appId, String serviceCode,
                                 String randomCode) throws NetException {
        return this.pnxManager.getIasAuthAttr(serverURL, port, appId, serviceCode,
                randomCode);
    }

    /**
     * 生成国密本地代理
     *
     * @param scanUrl
     * @param port
     * @return 本地代理地址
     * @throws PNXAuthClientException
     */
    public String createGMSSLProxyServer(String scanUrl, int port)
            throws PNXAuthClientException {
        // This forwards to createGMLocalProxyServer. closeGMSSLProxyServer takes the server URL to
        // close it.
        return pnxManager.createGMLocalProxyServer(scanUrl, port);
    }

    /**
     * 关闭国密代理
     *
     * @param serverUrl
     * @return
     * @throws PNXAuthClientException
     */
    public int closeGMSSLProxyServer(String serverUrl)
            throws PNXAuthClientException {
        return pnxManager.closeGMSSLProxyServer(serverUrl);
    }

    /**
     * Function Name: getOfflineToken()
     * <p/>
     * Description: 生成离线令牌
     *
     * @param pnxContext
     * @param serverTime
     * @param validDays
     * @return
     * @throws PNXAuthClientException
     */
    public String getOfflineToken(PnxContext pnxContext, Date serverTime, int validDays) throws PNXAuthClientException {
        return pnxManager.getOfflineToken(pnxContext, serverTime, validDays);
    }

    /**
     * 生成离线令牌，有效期默认为6
     *
     * @param pnxContext
     * @param serverTime
     * @return
     * @throws PNXAuthClientException
     */
    public String getOfflineToken(PnxContext pnxContext, Date serverTime) throws PNXAuthClientException {
        // The default validDays is 6, so getOfflineToken(ctx, t) is the same call as
        // getOfflineToken(ctx, t, 6). checkToken takes its own validDays, which has no default.
        return getOfflineToken(pnxContext, serverTime, 6);
    }

    /**
     * 用于离线令牌校验
     *
     * @param token
     * @param validDays
     * @return java.lang.String
     */
    public String checkToken(String token, int validDays) {
        return pnxManager.checkToken(token, validDays);
    }

    /**
     * IAM 第一次认证
     *
     * @param scanUrl
     * @param timeout
     * @param uid
     * @param pwd
     * @return
     */
    public AuthFirstResult authFirstCert(String scanUrl, int timeout, String uid, String pwd) throws PNXAuthClientException, NetException {
        // The authFirst methods differ only in the AuthModeEnum they fix. What uid and pwd must
        // hold depends on that mode.
        return pnxManager.authUserFirst(scanUrl, timeout, AuthModeEnum.MODE_CERT, uid, pwd);
    }

    /**
     * IAM 第一次认证
     *
     * @param scanUrl
     * @param timeout
     * @param uid
     * @param pwd
     * @return
     */
    public AuthFirstResult authFirstUserPwd(String scanUrl, int timeout, String uid, String pwd) throws PNXAuthClientException, NetException {
        return pnxManager.authUserFirst(scanUrl, timeout, AuthModeEnum.MODE_PASSWORD, uid, pwd);
    }

    /**
     * IAM 第一次认证
     *
     * @param scanUrl
     * @param timeout
     * @param uid
     * @param pwd
     * @return
     */
    public AuthFirstResult authFirstUserOtp(String scanUrl, int timeout, String uid, String pwd) throws PNXAuthClientException, NetException {
        return pnxManager.authUserFirst(scanUrl, timeout, AuthModeEnum.MODE_OTP, uid, pwd);
    }

    /**
     * IAM 第一次认证
     *
     * @param scanUrl
     * @param timeout
     * @param uid
     * @param pwd
     * @return
     */
    public AuthFirstResult authFirstUserHardOtp(String scanUrl, int timeout, String uid, String pwd) throws PNXAuthClientException, NetException {
        return pnxManager.authUserFirst(scanUrl, timeout, AuthModeEnum.MODE_HARDOTP, uid, pwd);
    }

    /**
     * IAM 第一次认证
     *
     * @param scanUrl
     * @param timeout
     * @param uid
     * @param pwd
     * @return
     */
    public AuthFirstResult authFirstUserFace(String scanUrl, int timeout, String uid, String pwd) throws PNXAuthClientException, NetException {
        return pnxManager.authUserFirst(scanUrl, timeout, AuthModeEnum.MODE_FACE, uid, pwd);
    }

    /**
     * IAM 第一次认证
     *
     * @param scanUrl
     * @param timeout
     * @param uid
     * @param pwd
     * @return
     */
    public AuthFirstResult authFirstUserSMS(String scanUrl, int timeout, String uid, String pwd) throws PNXAuthClientException, NetException {
        return pnxManager.authUserFirst(scanUrl, timeout, AuthModeEnum.MODE_SMS, uid, pwd);
    }

    /**
     * IAM 第二次认证
     *
     * @param scanUrl
     * @param timeout
     * @param uid
     * @param pwd
     * @param certId
     * @return
     */
    public AuthResult authSecondUserCert(String scanUrl, int timeout, String uid, String pwd, String certId) throws PNXAuthClientException, NetException {
        // The authSecond methods fix the mode the same way as the first step and add certId.
        return pnxManager.authUserSecond(scanUrl, timeout, AuthModeEnum.MODE_CERT, uid, pwd, certId);
    }

    /**
     * IAM 第二次认证
     *
     * @param scanUrl
     * @param timeout
     * @param uid
     * @param pwd
     * @param certId
     * @return
     */
    public AuthResult authSecondUserPwd(String scanUrl, int timeout, String uid, String pwd, String certId) throws PNXAuthClientException, NetException {
        return pnxManager.authUserSecond(scanUrl, timeout, AuthModeEnum.MODE_PASSWORD, uid, pwd, certId);
    }

    /**
     * IAM 第二次认证
     *
     * @param scanUrl
     * @param timeout
     * @param uid
     * @param pwd
     * @param certId
     * @return
     */
    public AuthResult authSecondUserFace(String scanUrl, int timeout, String uid, String pwd, String certId) throws PNXAuthClientException, NetException {
        return pnxManager.authUserSecond(scanUrl, timeout, AuthModeEnum.MODE_FACE, uid, pwd, certId);
    }

    /**
     * IAM 第二次认证
     *
     * @param scanUrl
     * @param timeout
     * @param uid
     * @param pwd
     * @param certId
     * @return
     */
    public AuthResult authSecondUserOtp(String scanUrl, int timeout, String uid, String pwd, String certId) throws PNXAuthClientException, NetException {
        return pnxManager.authUserSecond(scanUrl, timeout, AuthModeEnum.MODE_OTP, uid, pwd, certId);
    }

    /**
     * IAM 第二次认证
     *
     * @param scanUrl
     * @param timeout
     * @param uid
     * @param pwd
     * @param certId
     * @return
     */
    public AuthResult authSecondUserHardOtp(String scanUrl, int timeout, String uid, String pwd, String certId) throws PNXAuthClientException, NetException {
        return pnxManager.authUserSecond(scanUrl, timeout, AuthModeEnum.MODE_HARDOTP, uid, pwd, certId);
    }

    /**
     * IAM 第二次认证
     *
     * @param scanUrl
     * @param timeout
     * @param uid
     * @param pwd
     * @param certId
     * @return
     */
    public AuthResult authSecondUserSMS(String scanUrl, int timeout, String uid, String pwd, String certId) throws PNXAuthClientException, NetException {
        return pnxManager.authUserSecond(scanUrl, timeout, AuthModeEnum.MODE_SMS, uid, pwd, certId);
    }

    /**
     * IAM获取应用列表
     *
     * @param scanUrl
     * @param timeout
     * @param uid
     * @param pwd
     * @return
     */
    public MobileAppListResponse getMobileAppList(String scanUrl, int timeout, String uid, String pwd) throws PNXAuthClientException, NetException {
        return pnxManager.getMobileAppList(scanUrl, timeout, uid, pwd);
    }

    /**
     * 利用种子生成动态口令
     *
     * @param appCode
     * @param secretKey
     * @param oldSecretKey
     * @param serverTime
     * @param steps
     * @return
     * @throws PNXAuthClientException
     * @throws PKIException
     */
    public String getOtpCodeWithKey(String appCode, String secretKey,
                                    String oldSecretKey, Date serverTime, int steps) throws PNXAuthClientException, PKIException {
        // Both the current and the previous secret key are passed on, together with server time
        // and steps.
        return pnxManager.getOtpCodeWithKey(appCode, secretKey,
                oldSecretKey, serverTime, steps);
    }

    /**
     * 加密口令
     *
     * @param secretKey
     * @param pwd
     * @return
     * @throws PKIException
     */
    public String encryptPwd(String secretKey, String pwd) throws PKIException {
        return pnxManager.encryptPwd(secretKey, pwd);
    }

    /**
     * 设置接口应用编码
     *
     * @param iamAppCode
     */
    public void setIamAppCode(String iamAppCode) {
        pnxManager.setIamAppCode(iamAppCode);
    }

    /**
     * 根据用户名获取随机码和加密方式
     *
     * @param scanUrl
     * @param timeout
     * @param certId
     * @param explorer
     * @return
     */
    public UserPassResponse getIAMUserPass(String scanUrl, int timeout, String certId, int explorer) throws PNXAuthClientException, NetException {
        return pnxManager.getIAMUserPass(scanUrl, timeout, certId, explorer);
    }

    /**
     * 带随机码 的校验接口
     *
     * @param scanUrl
     * @param timeout
     * @param mPassData
     * @param isActive
     * @return
     */
    public IAMResponse sendIdentifying(String scanUrl, int timeout, PassData mPassData, int isActive) throws PNXAuthClientException, NetException {
        return pnxManager.sendIdentifying(scanUrl, timeout, mPassData, isActive);
    }

    /**
     * 带随机码 的修改口令接口
     *
     * @param scanUrl
     * @param timeout
     * @param updatePwdData
     * @param certId
     * @param isActive
     * @return
     */
    public IAMResponse updateIAMPwd(String scanUrl, int timeout, UpdatePwdData updatePwdData, String certId, int isActive) throws PNXAuthClientException, NetException {
        return pnxManager.updateIAMPwd(scanUrl, timeout, updatePwdData, certId, isActive);
    }

    /**
     * 新增口令接口
     *
     * @param scanUrl
     * @param timeout
     * @param ciphertext
     * @param certId
     * @param newPwd
     * @param pwdType
     * @param isActive
     * @return
     */
    public IAMResponse addUserPass(String scanUrl, int timeout, String ciphertext, String certId, String newPwd, String pwdType, int isActive) throws PNXAuthClientException, NetException, Exception {
        // This method also declares Exception, so callers must handle any checked exception here.
        return pnxManager.addUserPass(scanUrl, timeout, ciphertext, certId, newPwd, pwdType, isActive);
    }

    @Override
    protected String getErrorInfo(String errorCode) {
        return null;
    }

}
