package cn.com.talvevo.mctk.cert.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.mctk.cert.constant.CertAndroidAttrEnum;
import cn.com.talvevo.mctk.cert.constant.CertAttrEnum;
import cn.com.talvevo.mctk.cert.constant.CertExceptionCodeDec;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.handler.ICertHandler;
import cn.com.talvevo.mctk.cert.manager.CertManager;
import cn.com.talvevo.mctk.cert.pojo.ApplicationCodes;
import cn.com.talvevo.mctk.cert.pojo.ApplyCodes;
import cn.com.talvevo.mctk.cert.pojo.CertChange;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.cert.pojo.CertExportEntry;
import cn.com.talvevo.mctk.cert.pojo.CertResponse;
import cn.com.talvevo.mctk.cert.pojo.P10Enum;
import cn.com.talvevo.mctk.cert.pojo.QryMcsCert;
import cn.com.talvevo.mctk.cert.pojo.SelfCert;
import cn.com.talvevo.mctk.cert.pojo.SelfCertAlias;
import cn.com.talvevo.mctk.cert.pojo.SendMessage;
import cn.com.talvevo.mctk.cert.pojo.UserAndorg;
import cn.com.talvevo.mctk.cert.util.Extension;
import cn.com.talvevo.mctk.common.support.PNXClientSupport;
import cn.com.talvevo.mctk.common.util.CodeUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.exception.NetException;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>功能说明:mctk证书功能</p>
 * <p>注意事项:一些证书功能介绍</p>
 */
public class CertSupport extends PNXClientSupport<CertManager> {

    /**
     * 构造证书 Manager.<br>
     */
    public CertSupport() {
        // A new CertManager is created for each CertSupport and reached as pnxManager. Almost
        // every method below forwards to it unchanged. The only local checks are for simPhone,
        // phone, alias, certId, svsId and pwd, plus the identify-code verification before
        // deleting.
        super(new CertManager());
    }

    /**
     * 设置软证书 handler.<br>
     *
     * @param certHandler 证书 handler
     */
    public void setCertHandler(ICertHandler certHandler) {
        // The handler is set on this instance's own manager, so it affects calls made through this
        // CertSupport.
        pnxManager.setCertHandler(certHandler);
    }

    /**
     * 生成指定长度验证码<br>
     *
     * @param length 验证码长度
     * @return 返回生成的验证码
     */
    public String getIdentifyCode(int length) {
        return CodeUtil.createIdentifyCode(length);
    }

    /**
     * 获取当前证书列表.<br>
     *
     * @return 返回当前系统中所有证书
     * @throws PNXCertException 证书异常
     */
    public List<CertEntry> getCertList() throws PNXCertException {
        return pnxManager.getCertList();
    }

    /**
     * 使用用户识别码向mcs申请证书，默认申请RSA1024证书.<br>
     *
     * @param userid   用户名
     * @param username 用户姓名
     * @param phone    用户手机号
     * @return 证书申请成功与否
     * @throws PNXCertException 证书异常
     * @throws NetException     网络异常
     */
    public boolean requestCertFromCMS(String userid, String username,
                                      String phone) throws PNXCertException, NetException {
        // Fixed defaults: service code 50625 and the value 1024 in the key-length position. The
        // other defaulting overloads use the same 50625 literal, so a change to it has to be made
        // everywhere.
        return this.requestCert(userid, username, phone, 50625, 1024);
    }

    /**
     * 使用用户识别码向mcs申请证书.<br>
     *
     * @param userid   用户名
     * @param username 用户姓名
     * @param phone    用户手机号
     * @param KeyBits  密钥长度
     * @return 证书申请成功与否
     * @throws PNXCertException
     * @throws NetException
     */
    public boolean requestCertFromCMS(String userid, String username,
                                      String phone, int KeyBits) throws PNXCertException, NetException {
        // Defaults only the service code, to 50625. KeyBits is caller-chosen and no subject
        // attributes are sent.
        return this.requestCert(userid, username, phone, 50625, KeyBits, null);
    }

    public boolean requestCertFromCMS(String userid, String username,
                                      String phone, int KeyBits, EnumMap<CertAndroidAttrEnum, String> sm2SubjectAttribute) throws PNXCertException, NetException {
        // Same as the four-argument form, but the caller supplies the subject attributes.
        return this.requestCert(userid, username, phone, 50625, KeyBits, sm2SubjectAttribute);

    }

    /**
     * 使用用户识别码向指定idp申请RSA证书.<br>
     *
     * @param userid           用户名
     * @param username         用户姓名
     * @param phone            用户手机号
     * @param serviceCode      idp 编号
     * @param subjectAttribute 密钥长度
     * @return 证书申请成功与否
     * @throws PNXCertException 证书异常
     * @throws NetException     网络异常
     */
    public boolean requestCert(String userid, String username, String phone,
                               int serviceCode, int subjectAttribute) throws PNXCertException, NetException {
        // Same as the six-argument overload with no subject attributes. The int named
        // subjectAttribute is forwarded as is.
        return this.requestCert(userid, username, phone, serviceCode, subjectAttribute, null);
    }

    /**
     * 向指定idp申请RSA证书.<br>
     *
     * @param userid           用户名
     * @param username         用户姓名
     * @param phone            用户手机号
     * @param serviceCode      idp 编号
     * @param subjectAttribute 密钥长度
     * @param sm2SubjectAttribute:Subject属性（可选）</br>
     *                                               属性如下:</br>
     *                                               SERIALNUMBER("SERIALNUMBER"),// 证件号码，身份证</br>
     *                                               N("N"),//用户名</br>
     *                                               T("T"),//填用带证件类型的编号</br>
     *                                               OU("OU"),//部门</br>
     *                                               O("O"),//单位</br>
     *                                               ST("ST"),//国省</br>
     *                                               L("L"),//市县</br>
     *                                               E("E"),//邮件</br>
     *                                               CN("CN"),//用户名</br>
     *                                               C("C"),//国家
     * @return 证书申请成功与否
     * @throws PNXCertException 证书异常
     * @throws NetException     网络异常
     */
    public boolean requestCert(String userid, String username, String phone,
                               int serviceCode, int subjectAttribute,
                               EnumMap<CertAndroidAttrEnum, String> sm2SubjectAttribute) throws PNXCertException, NetException {
        // The int named subjectAttribute is forwarded in the same position that requestCertFromCMS
        // fills with KeyBits, as in 1024. sm2SubjectAttribute may be null, and the shorter
        // overloads always pass null.
        return pnxManager.genRSACert(userid, username, phone, serviceCode,
                subjectAttribute, sm2SubjectAttribute);
    }

    public boolean requestCertWithAttribute(String userid, String username, String phone,
                                            int serviceCode, int subjectAttribute,
                                            Map<String, String> attribute_Map) throws PNXCertException, NetException {
        // attribute_Map uses string keys. The EnumMap overloads use CertAndroidAttrEnum keys and
        // reach a different manager method.
        return pnxManager.genRSACertWithAttribute(userid, username, phone, serviceCode,
                subjectAttribute, attribute_Map);
    }

    /**
     * 按指定主题向指定idp申请RSA证书.<br>
     *
     * @param certId             证书ID
     * @param appId              应用认证码
     * @param svsId              应用系统的标识
     * @param serviceCode        idp 编号
     * @param passcode           认证码
     * @param passcodeType       认证码类型
     * @param subjectType        证书申请主题
     * @param SubjectProperty    主题属性
     * @param businessParameters 业务参数
     * @param IAMParameters      对应IAM的认证协议参数
     */
    public boolean requestCert(String certId, String appId, String svsId, int serviceCode, String passcode,
                               int passcodeType, String subjectType, int SubjectProperty, String businessParameters,
                               EnumMap<CertAndroidAttrEnum, String> IAMParameters) throws PNXCertException, NetException {
        return pnxManager.genRSACertWithSubject(certId, appId, svsId, serviceCode, passcode,
                passcodeType, subjectType, SubjectProperty, businessParameters, IAMParameters);
    }

    /**
     * 设备密钥升级
     *
     * @param userid             用户名
     * @param svsId              应用系统的标识
     * @param phone_authCode     动态密码
     * @param KeyBits            密钥长度
     * @param subjectType        证书申请主题
     * @param svcPolicy          服务策略
     * @param subjectProperty    主题属性
     * @param businessParameters 业务参数
     * @param certSubject        证书主题属性
     * @throws PNXCertException 证书异常
     * @throws NetException     网络异常
     */
    public boolean upgradeWMRSACert(String userid, String svsId, String phone_authCode, int KeyBits, String subjectType, String svcPolicy, int subjectProperty, String businessParameters, Map<CertAndroidAttrEnum, String> certSubject) throws PNXCertException, NetException {
        // An empty string is inserted between svsId and phone_authCode. The manager's extra
        // argument is never exposed to callers of this method.
        return pnxManager.upgradeWMRSACert(userid, svsId, "", phone_authCode, KeyBits, subjectType, svcPolicy, subjectProperty, businessParameters, certSubject);
    }


    /**
     * 向指定idp申请RSA证书并返回别名.<br>
     *
     * @param userid           用户名
     * @param username         用户姓名
     * @param phone            用户手机号
     * @param serviceCode      idp 编号
     * @param KeyBits          密钥长度
     * @param sm2SubjectAttribute:Subject属性（可选）</br>
     *                                               属性如下:</br>
     *                                               SERIALNUMBER("SERIALNUMBER"),// 证件号码，身份证</br>
     *                                               N("N"),//用户名</br>
     *                                               T("T"),//填用带证件类型的编号</br>
     *                                               OU("OU"),//部门</br>
     *                                               O("O"),//单位</br>
     *                                               ST("ST"),//国省</br>
     *                                               L("L"),//市县</br>
     *                                               E("E"),//邮件</br>
     *                                               CN("CN"),//用户名</br>
     *                                               C("C"),//国家
     * @return 返回生成RSA证书的别名
     * @throws PNXCertException 证书异常
     * @throws NetException     网络异常
     */
    public String genRSACertWithAlias(String userid, String username,
                                      String phone, int serviceCode, int KeyBits,
                                      EnumMap<CertAndroidAttrEnum, String> sm2SubjectAttribute) throws PNXCertException, NetException {
        return pnxManager.genRSACertWithAlias(userid, username, phone,
                serviceCode, KeyBits, sm2SubjectAttribute);
    }

    /**
     * 已废弃，调用时抛出异常.<br>
     *
     * @param context  应用环境
     * @param username 用户姓名
     * @param phone    用户手机号
     * @throws PNXCertException 证书异常
     */
    @Deprecated
    public boolean DeleteAllCert(Context context, String username, String phone)
            throws PNXCertException {
        throw new RuntimeException("stub");
    }

    /**
     * 获取证书密码.<br>
     *
     * @param context 应用环境
     * @param userid  用户名称
     * @return 返回证书密码
     * @throws PNXCertException 证书异常
     */
    public String GetCertPassword(Context context, String userid)
            throws PNXCertException {
        // Mode 0 is Context.MODE_PRIVATE, so the file is private to this app. context must not be
        // null. The lookup does not use userid, so every user reads the same "certpassword" entry.
        SharedPreferences shConfig = context.getSharedPreferences("SP", 0);
        // A missing entry yields "" rather than null. Callers cannot tell a stored empty value
        // from no value. Nothing in this class writes the key.
        String certpassword = shConfig.getString("certpassword", "");
        return certpassword;
    }

    /**
     * 使用在线请求国密证书服务.<br>
     *
     * @param userid      用户名
     * @param username    用户姓名
     * @param phone       用户手机号
     * @param serviceCode idp机构代码
     * @return 在线请求国密证书服务成功与否
     * @throws PNXCertException 证书异常
     * @throws NetException     网络异常
     */
    public boolean requestSM2Cert(String userid, String username, String phone,
                                  int serviceCode) throws PNXCertException, NetException {
        // Delegates with null subject attributes, so only userid, username, phone and serviceCode
        // describe the request.
        return this.requestSM2Cert(userid, username, phone, serviceCode, null);
    }

    /**
     * 使用在线请求国密证书服务.<br>
     *
     * @param userid           用户名
     * @param username         用户姓名
     * @param phone            用户手机号
     * @param serviceCode      idp机构代码
     * @param subjectAttribute Subject属性（可选）</br>
     *                         属性如下:</br>
     *                         SERIALNUMBER("SERIALNUMBER"),// 证件号码，身份证</br>
     *                         N("N"),//用户名</br>
     *                         T("T"),//填用带证件类型的编号</br>
     *                         OU("OU"),//部门</br>
     *                         O("O"),//单位</br>
     *                         ST("ST"),//国省</br>
     *                         L("L"),//市县</br>
     *                         E("E"),//邮件</br>
     *                         CN("CN"),//用户名</br>
     *                         C("C"),//国家
     * @return 在线请求国密证书服务成功与否
     * @throws PNXCertException 证书异常
     * @throws NetException     网络异常
     */
    public boolean requestSM2Cert(String userid, String username, String phone,
                                  int serviceCode,
                                  EnumMap<CertAndroidAttrEnum, String> subjectAttribute)
            throws PNXCertException, NetException {
        return pnxManager.genSM2Cert(userid, username, phone, serviceCode,
                subjectAttribute);
    }

    /**
     * 使用在线请求国密证书服务
     *
     * @param userid           请填写用户的编号
     * @param username         请填写用户的名字
     * @param phone_authCode   填写动态密码
     * @param serviceCode      应用系统的标识
     * @param subjectAttribute <p> Subject属性（可选）</p>
     *                         属性如下:</br>
     *                         SERIALNUMBER("SERIALNUMBER"),// 证件号码，身份证</br>
     *                         N("N"),//用户名</br>
     *                         T("T"),//填用带证件类型的编号</br>
     *                         OU("OU"),//部门</br>
     *                         O("O"),//单位</br>
     *                         ST("ST"),//国省</br>
     *                         L("L"),//市县</br>
     *                         E("E"),//邮件</br>
     *                         CN("CN"),//用户名</br>
     *                         C("C"),//国家
     * @return 返回在线请求国密证书服务是否成功
     * @throws PNXCertException 证书异常
     * @throws NetException     网络异常
     * @category 在线方式申请证书、下载国密证书
     */
    public boolean requestSM2CertWithAttribute(String userid, String username, String phone_authCode,
                                               int serviceCode,
                                               Map<String, String> subjectAttribute)
            throws PNXCertException, NetException {
        return pnxManager.genSM2CertWithAttribute(userid, username, phone_authCode, serviceCode,
                subjectAttribute);
    }

    /**
     * 使用在线请求带加密证书服务
     *
     * @param userid           请填写用户的编号
     * @param username         请填写用户的名字
     * @param phone_authCode   填写动态密码
     * @param serviceCode      应用系统的标识
     * @param subjectAttribute <p>Subject属性（可选）</p>
     *                         属性如下:</br>
     *                         SERIALNUMBER("SERIALNUMBER"),// 证件号码，身份证</br>
     *                         N("N"),//用户名</br>
     *                         T("T"),//填用带证件类型的编号</br>
     *                         OU("OU"),//部门</br>
     *                         O("O"),//单位</br>
     *                         ST("ST"),//国省</br>
     *                         L("L"),//市县</br>
     *                         E("E"),//邮件</br>
     *                         CN("CN"),//用户名</br>
     *                         C("C"),//国家
     * @return 返回在线请求带加密证书服务是否成功
     * @throws PNXCertException
     * @throws NetException
     */
    public boolean requestSM2CertWithEncAttribute(String userid, String username, String phone_authCode,
                                                  int serviceCode,
                                                  Map<String, String> subjectAttribute) throws PNXCertException, NetException {

        return pnxManager.genSM2CertWithEncAttribute(userid, username, phone_authCode,
                serviceCode, subjectAttribute);
    }

    /**
     * 使用在线请求国密证书服务
     *
     * @param userid           请填写用户的编号
     * @param username         请填写用户的名字
     * @param phone_authCode   填写动态密码
     * @param serviceCode      应用系统的标识
     * @param subjectAttribute <p>Subject属性（可选）</p>
     *                         属性如下:</br>
     *                         SERIALNUMBER("SERIALNUMBER"),// 证件号码，身份证</br>
     *                         N("N"),//用户名</br>
     *                         T("T"),//填用带证件类型的编号</br>
     *                         OU("OU"),//部门</br>
     *                         O("O"),//单位</br>
     *                         ST("ST"),//国省</br>
     *                         L("L"),//市县</br>
     *                         E("E"),//邮件</br>
     *                         CN("CN"),//用户名</br>
     *                         C("C"),//国家
     * @return 返回申请的国密证书ckid（别名）
     * @throws PNXCertException 证书异常
     * @throws NetException     网络异常
     * @category 在线方式申请证书、下载国密证书
     */
    public String requestSM2CertWitchAlias(String userid, String username, String phone_authCode,
                                           int serviceCode,
                                           EnumMap<CertAndroidAttrEnum, String> subjectAttribute)
            throws PNXCertException, NetException {
        return pnxManager.genSM2CertWithAlias(userid, username, phone_authCode, serviceCode,
                subjectAttribute);
    }

    /**
     * 使用国密证书服务，默认申请国密证书.<br>
     *
     * @param userid   用户名
     * @param username 用户姓名
     * @param phone    用户手机号
     * @return 申请国密证书是否成功
     * @throws PNXCertException 证书异常
     * @throws NetException     网络异常
     */
    public boolean requestSM2CertFromMCS(String userid, String username,
                                         String phone) throws PNXCertException, NetException {

        // Calls the four-argument genSM2Cert with service code 50625. This is not the attribute
        // overload used by requestSM2Cert.
        return pnxManager.genSM2Cert(userid, username, phone, 50625);
    }


    /**
     * 删除指定证书.
     *
     * @param userkey 用户标识
     * @return 删除证书成功与否
     */
    protected boolean deleteCert(String userkey) throws PNXCertException {
        // Single-argument delete used by deleteCertWithIdentifyCode. It is not public, so outside
        // callers must go through the identify-code check or the two-argument form.
        return pnxManager.deleteCert(userkey);
    }

    /**
     * 删除指定证书.<br>
     *
     * @param ckid ckid标识
     * @return 删除证书成功与否
     * @throws PNXCertException 证书异常
     */
    public boolean deleteCert(String ckid, String flag)
            throws PNXCertException {
        return pnxManager.deleteCert(ckid, flag);
    }

    /**
     * 校验识别码后删除指定证书.<br>
     *
     * @param userid
     * @param identifyCode 识别码
     * @return 删除证书成功与否
     * @throws PNXCertException 证书异常
     */
    public boolean deleteCertWithIdentifyCode(String userid, String identifyCode) throws PNXCertException {
        // Stays false when the identify code fails verification. In that case the certificate
        // store is never touched.
        boolean result = false;
        // The code is verified on its own, without userid, and deletion happens only after it
        // passes. userid is then used as the userkey of the protected single-argument deleteCert.
        if (CodeUtil.verifyIdentifyCode(identifyCode)) {
            result = deleteCert(userid);
        }
        return result;
    }

    /**
     * 修改jHard密码.<br>
     *
     * @param oldPwd 原密码
     * @param newPwd 新密码
     * @return 修改成功与否
     * @throws PNXCertException 证书异常
     */
    public boolean changeJHardPin(String oldPwd, String newPwd)
            throws PNXCertException {
        // The same manager call as changeCertPassword, but with an empty ckid in place of a
        // caller-supplied one.
        return pnxManager.changeCertPwd("", oldPwd, newPwd);
    }

    /**
     * 修改证书密码.<br>
     *
     * @param oldPwd 原密码
     * @param newPwd 新密码
     * @return 修改成功与否
     * @throws PNXCertException 证书异常
     */
    public boolean changeCertPassword(String ckid, String oldPwd, String newPwd) throws PNXCertException {
        // ckid selects the certificate whose password changes. changeJHardPin uses "" in this
        // slot.
        return pnxManager.changeCertPwd(ckid, oldPwd, newPwd);
    }

    /**
     * 获取证书存放路径.<br>
     *
     * @param certPassword 证书密码
     * @param ckid         ckid索引
     * @return 返回存放路径地址
     * @throws PNXCertException 证书异常
     */
    public String getCertFilePath(String certPassword, String ckid)
            throws PNXCertException {
        return pnxManager.getCertPfxFilePath(certPassword, ckid);
    }

    /**
     * 导出证书文件.<br>
     *
     * @param ckid     ckid索引
     * @param filePath 导出证书文件存放路径地址
     * @param password 证书密码
     * @return 导出文件
     * @throws PNXCertException 证书异常
     */
    @Deprecated
    public boolean exportCert(String ckid, String filePath, String password)
            throws PNXCertException {
        return pnxManager.exportP12File(ckid, filePath, password);
    }

    /**
     * 导出国密证书文件.<br>
     *
     * @param ckid     ckid索引
     * @param filePath 导出证书文件存放路径地址
     * @param password 证书密码
     * @return 导出文件
     * @throws PNXCertException 证书异常
     */
    public boolean exportSm2Cert(String ckid, String filePath, String password)
            throws PNXCertException {
        return pnxManager.exportSm2P12File(ckid, filePath, password);
    }

    /**
     * 导出国密证书数据.<br>
     *
     * @param ckid     ckid索引
     * @param password 证书密码
     * @return 证书的数据CertExportEntry
     * @throws PNXCertException 证书异常
     */
    public CertExportEntry exportsm2CertData(String ckid, String password)
            throws PNXCertException {
        return pnxManager.exportsm2CertData(ckid, password);
    }

    /**
     * 导出证书数据.<br>
     *
     * @param ckid     ckid索引
     * @param password 证书密码
     * @return CertExportEntry
     * @throws PNXCertException 证书异常
     */
    public CertExportEntry exportRsaCertData(String ckid, String password)
            throws PNXCertException {
        return pnxManager.exportRsaCertData(ckid, password);
    }

    /**
     * 升级 RSA 证书.<br>
     *
     * @param ckid
     * @param password
     * @param authcode
     * @return
     * @throws PNXCertException
     * @throws NetException
     */
    public boolean upgradeRSACert(String ckid, String password, String newPassword, String authcode)
            throws PNXCertException, NetException {
        // Defaults serviceCode to 50625. Arguments are forwarded by position to the five-argument
        // overload.
        return upgradeRSACert(ckid, password, newPassword, authcode, 50625);
    }

    /**
     * 升级 RSA 证书.<br>
     *
     * @param ckid        ckid索引
     * @param password    证书密码
     * @param authCode    验证码
     * @param serviceCode 业务代码
     * @return 升级证书是否成功
     * @throws PNXCertException 证书异常
     * @throws NetException     网络异常
     */
    public boolean upgradeRSACert(String identifyCode, String ckid, String password, String authCode, int serviceCode)
            throws PNXCertException, NetException {
        // "" fills the manager's second argument. Callers never supply it.
        return pnxManager.upgradeRSACert(identifyCode, "", ckid, password, authCode, serviceCode);
    }

    /**
     * 升级 SM2 证书.<br>
     *
     * @param ckid
     * @param password
     * @param newPassword
     * @param authcode
     * @return
     * @throws PNXCertException
     * @throws NetException
     */
    public boolean upgradeSM2Cert(String ckid, String password, String newPassword, String authcode)
            throws PNXCertException, NetException {
        // Defaults serviceCode to 50625, positionally like upgradeRSACert.
        return upgradeSM2Cert(ckid, password, newPassword, authcode, 50625);
    }

    /**
     * 升级 SM2 证书.<br>
     *
     * @param ckid        ckid索引
     * @param password    证书密码
     * @param authCode    验证码
     * @param serviceCode 业务代码
     * @return 升级证书是否成功
     * @throws PNXCertException 证书异常
     * @throws NetException     网络异常
     */
    public boolean upgradeSM2Cert(String identifyCode, String ckid, String password, String authCode, int serviceCode)
            throws PNXCertException, NetException {
        // As with upgradeRSACert, "" fills the second manager argument.
        return pnxManager.upgradeSM2Cert(identifyCode, "", ckid, password, authCode, serviceCode);
    }


    /**
     * 升级全部证书.<br>
     *
     * @param ckid        客户端证书索引
     * @param password    密码
     * @param authCode    验证码
     * @return 升级是否成功
     * @throws PNXCertException 证书异常
     * @throws NetException     网络异常
     */
    public boolean upgradeAllCert(String identifyCode, String ckid, String password, String authCode)
            throws PNXCertException, NetException {
        // Uses the fixed service code 50625. The five-argument overload lets the caller choose it.
        return pnxManager.upgradeAllCertAdpter(identifyCode, ckid, password, authCode, 50625);
    }

    /**
     * 升级全部证书.<br>
     *
     * @param ckid        客户端证书索引
     * @param password    密码
     * @param serviceCode 业务代码
     * @param authCode    验证码
     * @return 升级是否成功
     * @throws PNXCertException 证书异常
     * @throws NetException     网络异常
     */
    public boolean upgradeAllCert(String identifyCode, String ckid, String password, int serviceCode, String authCode)
            throws PNXCertException, NetException {
        // This overload takes serviceCode before authCode, but the manager expects authCode first,
        // so the two are swapped when forwarded.
        return pnxManager.upgradeAllCertAdpter(identifyCode, ckid, password, authCode, serviceCode);
    }

    /**
     * 开始向手机发送短信，短信带有识别码.<br>
     *
     * @param identifyCode 识别码
     * @param ckid         ckid索引
     * @param serviceCode  业务代码
     * @throws PNXCertException 证书异常
     * @throws NetException     网络异常
     */
    @Deprecated
    public void sendSmsWithIdentifyCode(String identifyCode, String ckid,
                                        String password, String authCode, int serviceCode)
            throws PNXCertException, NetException {
        pnxManager.sendSmsWithIdentifyCode(identifyCode, ckid, password, authCode, serviceCode);
    }


    /**
     * 开始向手机发送短信，短信带有识别码.<br>
     *
     * @param identifyCode 识别码
     * @param ckid         ckid索引
     * @throws PNXCertException 证书异常
     * @throws NetException     网络异常
     */
    @Deprecated
    public void sendSmsWithIdentifyCode(String identifyCode, String ckid,
                                        String password, String authCode) throws PNXCertException, NetException {
        // Fixes serviceCode at 50625 and sends no phone number.
        sendSmsWithIdentifyCode(identifyCode, ckid, password, authCode, 50625);
    }

    /**
     * 获取短信验证码
     *
     * @param identifyCode 识别码
     * @param ckid         ckid索引
     * @param password     证书密码
     * @param authCode     验证码
     * @param simPhone     手机号
     * @throws PNXCertException
     * @throws NetException
     */
    @Deprecated
    public void sendSmsWithIdentifyCode(String identifyCode, String ckid,
                                        String password, String authCode,
                                        String simPhone) throws PNXCertException, NetException {
        // Fixes serviceCode at 50625. simPhone is still validated by the overload it calls.
        sendSmsWithIdentifyCode(identifyCode, ckid, password, authCode, 50625, simPhone);
    }

    @Deprecated
    public void sendSmsWithIdentifyCode(String identifyCode, String ckid,
                                        String password, String authCode, int serviceCode,
                                        String simPhone) throws PNXCertException, NetException {
        // TextUtils.isEmpty is true for null and for "". Either value is rejected with C0100128
        // before any request is sent. Whitespace-only numbers pass this check.
        if (TextUtils.isEmpty(simPhone)) {
            throw new PNXCertException("C0100128");
        }
        // Only this overload validates simPhone here. The overloads taking subjectIdentities
        // forward simPhone without this check.
        pnxManager.sendSmsWithIdentifyCode(identifyCode, ckid, password, authCode, serviceCode, simPhone);
    }

    @Deprecated
    public void sendSmsWithIdentifyCode(String identifyCode, String ckid, String password, String authCode, String simPhone, HashMap<String, String> subjectIdentities)
            throws PNXCertException, NetException {
        // Fixes serviceCode at 50625. This path does not check simPhone for emptiness.
        sendSmsWithIdentifyCode(identifyCode, ckid, password, authCode, 50625, simPhone, subjectIdentities);
    }

    @Deprecated
    public void sendSmsWithIdentifyCode(String identifyCode, String ckid, String password, String authCode, int serviceCode, String simPhone, HashMap<String, String> subjectIdentities)
            throws PNXCertException, NetException {
        pnxManager.sendSmsWithIdentifyCode(identifyCode, ckid, password, authCode, serviceCode, simPhone, subjectIdentities);
    }


    @Deprecated
    public void sendSmsWithIdentifyCode(String identifyCode, String ckid,
                                        String password, String authCode, int serviceCode, String simPhone,
                                        EnumMap<CertAttrEnum, String> attr) throws PNXCertException, NetException {
        // attr is optional. When it is null, subjectIdentities stays null and is forwarded as
        // null. Otherwise it is converted to a string map by getCertAttrMap.
        Map<String, String> subjectIdentities = null;
        if (attr != null)
            subjectIdentities = pnxManager.getCertAttrMap(attr);
        pnxManager.sendSmsWithIdentifyCode(identifyCode, ckid, password, authCode, serviceCode, simPhone, subjectIdentities);
    }

    /**
     * 获取短信验证码.<br>
     *
     * @param identifyCode 识别码
     * @param ckid         ckid索引
     * @param password     证书密码
     * @param authCode     验证码
     * @param serviceCode  业务代码
     * @param simPhone     手机号
     * @throws PNXCertException
     * @throws NetException
     */
    public void getSmsAuthorizeCode(String identifyCode, String ckid,
                                    String password, String authCode, int serviceCode,
                                    String simPhone) throws PNXCertException, NetException {
        pnxManager.getSmsAuthorizeCode(identifyCode, ckid, password, authCode, serviceCode, simPhone);
    }

    /**
     * 异步方式向手机发送短信，短信带有识别码.<br>
     *
     * @param userid   用户编号
     * @param userName 用户名
     * @param password 证书密码
     * @param phone    手机号
     * @param userinfo 用户信息
     * @return 发送短信带识别码
     * @throws PNXCertException 证书异常
     */
    public SelfCert asySelfCertReq(String userid, String userName,
                                   String password, String phone, HashMap<String, String> userinfo)
            throws PNXCertException {
        // Same empty-phone rule as sendSmsWithIdentifyCode, with the same code C0100128. The
        // code's text description is also logged under the method name before throwing.
        if (TextUtils.isEmpty(phone)) {
            // getDec resolves the code to its description, the same lookup getErrorInfo exposes.
            MLog.e("asySelfCertReq", CertExceptionCodeDec.getDec("C0100128"));
            throw new PNXCertException("C0100128");
        }
        return pnxManager.asySelfCertReq(userid, userName, password, phone, userinfo);
    }

    /**
     * 向异步方式向手机发送短信解析短信并创建证书.<br>
     *
     * @param selfCert 主秘钥身份
     * @throws PNXCertException 证书异常
     */
    public void asySelfCertParse(SelfCert selfCert) throws PNXCertException {
        pnxManager.asySelfCertParse(selfCert);
    }

    /**
     * 异步方式获取短信验证码.<br>
     *
     * @param userId   用户编号
     * @param userName 用户名
     * @param password 证书密码
     * @param phone    用户手机号
     * @return 发送短信带证码
     * @throws PNXCertException 证书异常
     */
    public SelfCert asyGetSmsCode(String userId, String userName,
                                          String password,
                                          String phone) throws PNXCertException {
        return pnxManager.asyGetSmsCode(userId, userName, password,
                phone);
    }

    /**
     * 解析短信并创建证书.<br>
     *
     * @param selfCert 主秘钥身份
     * @throws PNXCertException 证书异常
     */
    public void asyParseSmsCode(SelfCert selfCert) throws PNXCertException {
        pnxManager.asyParseSmsCode(selfCert);
    }


    /**
     * 异步方式生成国密证书请求包.<br>
     *
     * @param ckid                用户识别码
     * @param password            证书密码
     * @param sm2SubjectAttribute 国密证书主题
     * @return 别名标识CKID和BASE64编码的请求包p10
     * @throws PNXCertException 证书异常
     */
    public SelfCertAlias asyGenSm2Cert(String ckid, String password,
                                               EnumMap<CertAndroidAttrEnum, String> sm2SubjectAttribute) throws PNXCertException {
        return pnxManager.asyGenSM2Cert(ckid, password, sm2SubjectAttribute);
    }

    /**
     * 异步导入解析之后的国密证书.
     *
     * @param selfCertAlias 密钥对身份
     */
    public void asyImportSm2Cert(SelfCertAlias selfCertAlias)
            throws PNXCertException {
        pnxManager.asyImportSM2Cert(selfCertAlias);
    }

    /**
     * 异步方式生成RSA证书请求包
     *
     * @param ckid         用户识别码
     * @param certPwd      证书密码
     * @param keyBits      密钥长度
     * @param subjectAttrs 证书主题属性
     * @return 别名标识CKID和BASE64编码的请求包p10
     * @throws PNXCertException 证书异常
     */
    public SelfCertAlias asyGenRsaCert(String ckid, String certPwd,
                                               int keyBits, EnumMap<CertAndroidAttrEnum, String> subjectAttrs) throws PNXCertException {
        return pnxManager.asyGenRsaCert(ckid, certPwd, keyBits, subjectAttrs);
    }


    /**
     * 异步导入解析之后的rsa证书.
     *
     * @param selfCertAlias 密钥对身份
     * @throws PNXCertException 证书异常
     */
    public void asyImportRsaCert(SelfCertAlias selfCertAlias)
            throws PNXCertException {
        pnxManager.asyImportRSACert(selfCertAlias);
    }


    /**
     * 导入 PFX 文件到 USEKEY.<br>
     *
     * @param fileName 用户自定义文件名字
     * @param password 用户证书密码
     * @throws PNXCertException 证书异常
     */
    public void importCert(String fileName, String password)
            throws PNXCertException {
        // The same password is passed for both password parameters of importP12. Callers cannot
        // supply a different second value through this method.
        pnxManager.importP12(fileName, password, password);
    }

    /**
     * 导入国密 PFX 文件到 USEKEY.<br>
     *
     * @param p12DerValuek 证书文件数据
     * @param password     证书密码
     * @throws PNXCertException 证书异常
     */
    public void importSmCert(byte[] p12DerValuek, String password)
            throws PNXCertException {
        pnxManager.importSm2P12(p12DerValuek, password);
    }

    /**
     * 验证密码是否正确.<br>
     *
     * @param idn      别名
     * @param password 验证密码
     * @return 验证成功与否
     * @throws PNXCertException 证书异常
     */
    public boolean verifyPwd(String idn, String password)
            throws PNXCertException {
        return pnxManager.verifyPwd(idn, password);
    }

    /**
     * 生成指定密钥长度的 p10 包
     *
     * @param userid           用户编号
     * @param subjectAttribute 序列号信息
     * @param keyBits          密钥长度
     * @param alias            别名标识
     * @return p10 包
     * @throws PNXCertException
     */
    public String requestP10WitchCredential(String userid,
                                            String subjectAttribute, int keyBits, String alias)
            throws PNXCertException {
        return this.requestP10WitchCredential(userid, subjectAttribute, keyBits, alias, null);
    }

    /**
     * 生成指定密钥长度的 p10 包
     *
     * @param userid           用户编号
     * @param subjectAttribute 序列号信息
     * @param keyBits          密钥长度
     * @param alias            别名标识
     * @param extensions       扩展项
     * @return p10 包
     * @throws PNXCertException
     */
    public String requestP10WitchCredential(String userid,
                                            String subjectAttribute, int keyBits, String alias,
                                            Extension[] extensions) throws PNXCertException {
        return pnxManager.requestP10WitchCredential(userid, subjectAttribute, keyBits, alias,
                extensions);
    }

    /**
     * 获取证书返回包.
     *
     * @param ckid         用户识别码
     * @param certPassword 证书密码
     * @param authCode     验证码
     * @param serviceCode  业务代码
     * @param KeyBits      密钥长度
     * @return 包含证书、p10的 BEAN
     * @throws Exception 证书异常
     */
    @Deprecated
    public CertResponse getCertResponse(String ckid, String certPassword,
                                        String authCode, int serviceCode, int KeyBits)
            throws Exception {
        return pnxManager.getCertResponse(ckid, certPassword, authCode, serviceCode, KeyBits);
    }

    /**
     * 导入 p7b.
     *
     * @param alias        p10 alias
     * @param ckid         用户识别码
     * @param certPassword 证书密码
     * @param p7b          p7 数据
     * @param encCert
     * @param encPriKey
     * @param encData
     * @return 是否导入成功
     * @throws PNXCertException
     */
    public boolean importCertWithP7b(String alias, String ckid,
                                     String certPassword, String p7b, String encCert, String encPriKey, String encData) throws PNXCertException {
        // The first two arguments are forwarded in reversed order: ckid, then alias. When either
        // signature changes, this mapping must be kept in step.
        return pnxManager.importCertWithP7b(ckid, alias, certPassword, p7b,
                encCert, encPriKey, encData);
    }

    /**
     * 导入 p7b for 0018.
     *
     * @param calias p10 alias
     * @param ckid   用户识别码
     * @param cpwd   证书密码
     * @param p7b    p7 数据
     * @param encc   包含加密证书和加密私钥
     * @param ispwd
     * @param badec
     * @return 是否导入成功
     * @throws PNXCertException
     */
    public boolean importCertWithP7b0018(String calias, String ckid,
                                         String cpwd, String p7b, String encc, String ispwd, String badec) throws PNXCertException {
        // As with importCertWithP7b, ckid is forwarded before calias, the reverse of this method's
        // parameter order.
        return pnxManager.importCertWithP7bForEncPrivateKey(ckid, calias,
                cpwd, p7b, encc, ispwd, badec);
    }

    /**
     * 导入 p7b.
     *
     * @param ckid         用户识别码
     * @param certPassword 证书密码
     * @param p7b          p7 数据
     * @return 是否导入成功
     * @throws PNXCertException
     */
    public boolean importCertWithP7b(String ckid,
                                     String certPassword, String p7b) throws PNXCertException {
        return pnxManager.importCertWithP7b(ckid, certPassword, p7b);
    }

    /**
     * 获取签名原文的摘要数据.<br>
     *
     * @param indata   原文
     * @param password 证书密码
     * @return 摘要数据
     * @throws PNXCertException 证书异常
     */
    public byte[] getCertHashData(byte[] indata, String password)
            throws PNXCertException {

        return pnxManager.getCertHashData(indata, password);
    }

    /**
     * 验证签名.<br>
     *
     * @param SrcData        原文
     * @param SignatureValue 签名值
     * @return 验签是否成功
     * @throws PNXCertException 证书异常
     */
    public boolean verifyCert(byte[] SrcData, byte[] SignatureValue)
            throws PNXCertException {
        return pnxManager.verifyCert(SrcData, SignatureValue);
    }

    /**
     * 获取 CKID.<br>
     *
     * @return 返回证书号 CKID
     */
    public String getCKID() {
        // Reads from the manager on each call; nothing is cached here.
        return pnxManager.getCKID();

    }

    public String getRsaCKID() {
        return pnxManager.getRsaCKID();
    }

    /**
     * 删除某个身份证书 (手机端接口).
     *
     * @param SC_ID 手机端身份证书
     */
    public void deleteCkID(String SC_ID) {
        pnxManager.deleteExistCert(SC_ID);
    }

    /**撤销证书
     * @param userid  身份证标识(用户编号)
     * @param userName 用户姓名
     * @param status  撤销状态
     * @param reason  撤销原因
     * @param certSN  撤销证书SN
     * @param certificate 公钥证书
     * @param mcsCode	应用服务编码
     * @throws PNXCertException
     * @throws NetException
     */
    public void certStatusChange(String userid, String userName, CertChange.Status status, CertChange.Reason reason,
                                 String certSN, String certificate, int mcsCode)
            throws PNXCertException, NetException {
        pnxManager.certStatusChange(userid, userName, status, reason, certSN, certificate, mcsCode);
    }
    public void certRevokeWithSN(String userid, CertChange.Status status, CertChange.Reason reason,
                                 String userName, String certPWD, int mcsCode)
            throws PNXCertException, NetException {
        // Argument order differs from this method's: userName is forwarded after reason, matching
        // the manager's signature.
        pnxManager.certRevoke(userid, status, reason,userName,certPWD,mcsCode);
    }


    /**
     * 通过错误码获取证书描述信息
     *
     */
    @Override
    public String getErrorInfo(String errorCode) {
        // Maps an error code to its description through CertExceptionCodeDec, the same table used
        // for logging in asySelfCertReq.
        return CertExceptionCodeDec.getDec(errorCode);
    }

    public UserAndorg genMechanismWithCertSN(String certCkid, String appName, int kzCode) throws PNXCertException, NetException {
        return pnxManager.genMechanismSN(certCkid, appName, kzCode);
    }

    public UserAndorg genMechanismWithCredential(String userName, String credId, String certCkid, int kzCode) throws PNXCertException, NetException {
        return pnxManager.genMechanismCredential(userName, credId, certCkid, kzCode);
    }

    /**
     * 根据手机号获取设备识别码
     *
     * @param userName  用户姓名
     * @param phone     手机号
     * @param productId 产品id
     * @throws PNXCertException
     * @throws NetException
     */
    public ApplicationCodes getIdentifierWithPhone(String userName, String phone, int productId) throws PNXCertException, NetException {
        return pnxManager.genIdentifierWithPhone(userName, phone, productId);
    }

    /**
     * 获取应用认证码
     *
     * @param userName  用户姓名
     * @param unionCode 证件号码
     * @param productId 产品id
     * @throws PNXCertException
     * @throws NetException
     */
    public ApplicationCodes getIdentifierWithUnionCode(String userName, String unionCode, int productId) throws PNXCertException, NetException {
        // Forwards to genIdentifierWithPhone, with unionCode in the second argument position.
        return pnxManager.genIdentifierWithPhone(userName, unionCode, productId);
    }

    /**
     * 解锁证书密码
     *
     * @param userId 应用认证码
     */
    public boolean unLockUserPin(String userId) throws Exception {
        // An empty first argument is always passed. Only userId comes from the caller.
        return pnxManager.unLockUserPin("", userId);
    }

    /**
     * 延期全部证书
     *
     * @param userId      应用认证码
     * @param userName    用户姓名
     * @param seriversid  应用服务的id
     * @param productCode 产品代码
     */
    public boolean delayAllCert(String userId, String userName, String seriversid, int productCode) throws PNXCertException, NetException {
        return pnxManager.delayAllCertAdapter(userId, userName, seriversid, productCode);
    }

    /**
     * 根据证件申请广州政务云的应用认证码
     *
     * @param userName 用户姓名
     * @param unionId  用户证件号码
     * @param idType   用户证件类型
     */
    public ApplicationCodes getIdentifierPowerGuangZhou(String userName, String unionId, int idType) throws PNXCertException, NetException {
        return pnxManager.genIdentifierGZ(userName, unionId, idType);
    }

    /**
     * 升级国密证书
     *
     * @param userid      用户名
     * @param username    用户姓名
     * @param password    证书密码
     * @param serviceCode 业务代码
     * @param code        认证码
     * @throws PNXCertException
     * @throws NetException
     */
    public boolean requestSM2CertUpdate(String userid, String username, String password,
                                        int serviceCode,
                                        String code) throws PNXCertException, NetException {
        // No subject attributes are sent on this path.
        return pnxManager.genSM2CertUpdate(userid, username, password, serviceCode, (Map<CertAndroidAttrEnum, String>) null, code);
    }

    /**
     * 更新本地证书,包含sm2和rsa
     */
    public boolean upgradeApplyAllCert(String certId, String svsId, String pin, int proId, int rsaKeyBit) throws PNXCertException, NetException {
        return pnxManager.upgradeApplyAllCertAdpter(certId, svsId, pin, proId, rsaKeyBit);
    }

    /**
     * 根据证书别名获取P10包
     *
     * @param bean
     * @param alias 证书别名
     * @param pwd   证书密码
     * @throws PNXCertException
     */
    public final String getP10ByAlias(final P10Enum bean, final String alias, final String pwd) throws PNXCertException {
        // alias is validated before pwd. Both failures share code C0100108, so callers must read
        // the message text to tell which argument was empty. Only null and "" are rejected;
        // whitespace passes.
        if (TextUtils.isEmpty(alias))
            throw new PNXCertException("C0100108", "证书别名为空");
        // Checked only after alias has passed.
        if (TextUtils.isEmpty(pwd))
            throw new PNXCertException("C0100108", "密码为空");
        final String bs = pnxManager.getP10Byalias(bean, alias, pwd);
        return bs;
    }

    /**
     * 根据别名导入证书
     *
     * @throws PNXCertException
     */
    public final void importCertbyAlias(final String alias, String certId, String svsId, String pin,
                                        String bsCert_SignCert, String pszP7SignPriKey,
                                        String pszP7EncCert) throws PNXCertException {
        // Checks run in the order alias, certId, svsId, and the first empty one throws: C0100156,
        // C0100157 and C0100158 respectively. pin and the three certificate strings are not
        // validated here and may be null or empty when they reach the manager.
        if (TextUtils.isEmpty(alias))
            throw new PNXCertException("C0100156");
        if (TextUtils.isEmpty(certId))
            throw new PNXCertException("C0100157");
        if (TextUtils.isEmpty(svsId))
            throw new PNXCertException("C0100158");
        pnxManager.importCertByAlias(alias, certId, svsId, pin,
                bsCert_SignCert, pszP7SignPriKey,
                pszP7EncCert);
    }

    public final void importCertbyAlias0018(final String alias, String certId, String svsId, String pin,
                                            String bsspP7EncCert, String priKey, String pszP7b) throws PNXCertException {
        // Same ordered checks and codes as importCertbyAlias. pin, bsspP7EncCert, priKey and
        // pszP7b are forwarded without checks.
        if (TextUtils.isEmpty(alias))
            throw new PNXCertException("C0100156");
        if (TextUtils.isEmpty(certId))
            throw new PNXCertException("C0100157");
        if (TextUtils.isEmpty(svsId))
            throw new PNXCertException("C0100158");
        pnxManager.importCertByAlias0018(alias, certId, svsId, pin,
                bsspP7EncCert, priKey, pszP7b);
    }

    /**
     * 获取sm_update接口返回包
     *
     * @param userid
     * @param username
     * @param password
     * @param newPwd
     * @param code
     * @param serviceCode
     * @throws PNXCertException
     * @throws NetException
     */
    @Deprecated
    public CertResponse getSm2UpdateData(String userid,
                                         String username, String password, String newPwd, String code,
                                         int serviceCode) throws PNXCertException, NetException {
        // Returns the raw manager response; no certificate is imported by this call.
        return pnxManager.getSm2UpdateData(userid, username, password, newPwd, code, serviceCode);
    }

    /**
     * 获取rsa_update接口返回包
     *
     * @param userid
     * @param username
     * @param password
     * @param newPwd
     * @param code
     * @param serviceCode
     * @throws PNXCertException
     * @throws NetException
     */
    @Deprecated
    public CertResponse getRSAUpdateData(String userid,
                                         String username, String password, String newPwd, String code,
                                         int serviceCode) throws PNXCertException, NetException {
        // Same as getSm2UpdateData but for the RSA update response.
        return pnxManager.getRSAUpdateData(userid, username, password, newPwd, code, serviceCode);
    }

    /**
     * 申请证书并下载
     *
     * @param ckid              用户识别码
     * @param certPassword      证书密码
     * @param newCertPassword   证书密码
     * @param phone             手机号码
     * @param authCode          验证码
     * @param serviceCode       业务代码
     * @param subjectIdentities subject信息
     * @return
     */
    public boolean applyAndDownSM2Cert(String ckid, String certPassword,
                                       String newCertPassword, String phone, String authCode,
                                       int serviceCode, Map<String, String> subjectIdentities) throws PNXCertException,
            NetException {
        return pnxManager.applyAndDownSM2Cert(ckid, certPassword,
                newCertPassword, phone, authCode, serviceCode, subjectIdentities);
    }

    /**
     * 申请证书并下载
     *
     * @param ckid              用户识别码
     * @param certPassword      证书密码
     * @param newCertPassword   证书密码
     * @param phone             手机号码
     * @param authCode          验证码
     * @param serviceCode       业务代码
     * @param KeyBits           密钥长度
     * @param subjectIdentities subject信息
     * @return
     */
    public boolean applyAndDownCert(String ckid, String certPassword,
                                    String newCertPassword, String phone, String authCode,
                                    int serviceCode, int KeyBits, Map<String, String> subjectIdentities)
            throws PNXCertException, NetException {
        return pnxManager.applyAndDownCert(ckid, certPassword,
                newCertPassword, phone, authCode, serviceCode, KeyBits, subjectIdentities);
    }

    /**
     * 重新申请AlgorithmType证书 业务逻辑 当换机或更新证书时 由identifier找到对应应用码（老：已申请过老的，可以直接使用）
     * 调用此接口（EelaygAdapter）重新申请证书
     *
     * @param ckid
     * @param algorithmType 业务逻辑中typeArray
     * @param certPassword
     * @param phone
     * @param serviceCode
     * @param KeyBits
     * @param subjectAttribute
     */
    public void requestCertByIdentification(String ckid, String algorithmType,
                                            String certPassword, String phone,
                                            int serviceCode, int KeyBits,
                                            EnumMap<CertAttrEnum, String> subjectAttribute) throws PNXCertException, NetException {
        // subjectAttribute is optional. When it is null, map stays null and null is passed
        // downstream. Otherwise the enum-keyed map is converted by getCertAttrMap first.
        Map<String, String> map = null;
        if (subjectAttribute != null)
            map = pnxManager.getCertAttrMap(subjectAttribute);
        // The branch depends only on whether algorithmType contains the substring "sm2" or "rsa".
        // "sm2" is tested first, so a value containing both takes the SM2 path. A value containing
        // neither does nothing and returns without error. algorithmType must not be null, because
        // contains is called on it directly.
        if (algorithmType.contains("sm2")) {
            this.applyAndDownSM2Cert(algorithmType, ckid, "", certPassword, phone, serviceCode, map);
        } else if (algorithmType.contains("rsa")) {
            this.applyAndDownCert(algorithmType, ckid, "", certPassword, phone, serviceCode, KeyBits, map);
        }
    }

    /**
     * 重新申请AlgorithmType证书 业务逻辑
     * 当换机或更新证书时 由identifier找到对应应用码（老：已申请过老的，可以直接使用）调用此接口（EelaygAdapter）重新申请证书
     *
     * @param identifier
     * @param ckid
     * @param certPassword
     * @param serviceCode
     * @param KeyBits
     * @param subjectAttribute
     */
    public void requestCertByIdentification(String identifier,
                                            String ckid, String certPassword, int serviceCode, int KeyBits,
                                            EnumMap<CertAttrEnum, String> subjectAttribute) throws PNXCertException, NetException {
        // Same null-means-no-attributes rule as the other EnumMap overload: the map is converted
        // only when it is present.
        Map<String, String> map = null;
        if (subjectAttribute != null)
            map = pnxManager.getCertAttrMap(subjectAttribute);
        // The SM2 request always runs first. If it throws, the RSA request below never runs, so a
        // failure can leave only part of the pair applied for.
        this.applyAndDownSM2Cert("certApplyAndDown_sm2_double", identifier, "", ckid, certPassword, serviceCode, map);
        // Only exactly 1024 selects the 1024 operation name. Every other KeyBits value, including
        // 0 or an unsupported length, selects the 2048 name, but the original KeyBits is still
        // passed through unchanged.
        if (KeyBits == 1024){
            this.applyAndDownCert("certApplyAndDown_rsa_double_1024", identifier, "", ckid, certPassword, serviceCode, KeyBits, map);
        }else {
            this.applyAndDownCert("certApplyAndDown_rsa_double_2048", identifier, "", ckid, certPassword, serviceCode, KeyBits, map);
        }
    }

    public void requestCertByIdentification(String ckid, String appNumber,
                                            String certPassword, int mcsCode, int keyBit, Map<String, String> SubjectAttributeOrg)
            throws PNXCertException, NetException {
        // Same sequence as the overload above, but SubjectAttributeOrg is already a string map and
        // is forwarded as is. SM2 runs before RSA, and an SM2 failure skips RSA.
        this.applyAndDownSM2Cert("certApplyAndDown_sm2_double", ckid, "", appNumber, certPassword, mcsCode, SubjectAttributeOrg);
        // Any keyBit other than 1024 falls into the 2048 operation name.
        if (keyBit == 1024){
            this.applyAndDownCert("certApplyAndDown_rsa_double_1024", ckid, "", appNumber, certPassword, mcsCode, keyBit, SubjectAttributeOrg);
        }else {
            this.applyAndDownCert("certApplyAndDown_rsa_double_2048", ckid, "", appNumber, certPassword, mcsCode, keyBit, SubjectAttributeOrg);
        }

    }

    /**
     * 重新申请AlgorithmType证书 业务逻辑 当换机或更新证书时 由identifier找到对应应用码（老：已申请过老的，可以直接使用）
     * 调用此接口（EelaygAdapter）重新申请证书
     *
     * @param algorithmType
     * @param ckid
     * @param certPassword
     * @param phone
     * @param serviceCode
     * @param KeyBits
     * @param subjectAttribute
     */
    public void requestCertByIdentification(String algorithmType,
                                            String ckid, String certPassword,
                                            String phone, int serviceCode, int KeyBits,
                                            Map<String, String> subjectAttribute) throws PNXCertException, NetException {
        // SM2 first, then RSA, with no attribute conversion. An exception from the SM2 call stops
        // the method before RSA.
        this.applyAndDownSM2Cert("certApplyAndDown_sm2_double", algorithmType, ckid, certPassword, phone, serviceCode, subjectAttribute);
        // 1024 is the only value that picks the 1024 operation name. All others pick the 2048 one.
        if (KeyBits == 1024){
            this.applyAndDownCert("certApplyAndDown_rsa_double_1024", algorithmType, ckid, certPassword, phone, serviceCode, KeyBits, subjectAttribute);
        }else {
            this.applyAndDownCert("certApplyAndDown_rsa_double_2048", algorithmType, ckid, certPassword, phone, serviceCode, KeyBits, subjectAttribute);
        }

    }

    /**
     * 通过IAM创建证书任务
     *
     * @param algorithmType
     * @param ckid
     * @param certPassword
     * @param phone
     * @param serviceCode
     * @param portalPassword
     * @param subjectAttribute
     */
    public void createCertTaskByIAM(String algorithmType, String ckid, String certPassword, String phone, int serviceCode, String portalPassword, Map<String, String> subjectAttribute) throws PNXCertException, NetException {
        pnxManager.createCertTaskByIAM(algorithmType, ckid, certPassword, phone, serviceCode, portalPassword, subjectAttribute);
    }

    /**
     * 通过IAM获取证书验证码
     *
     * @param algorithmType
     * @param ckid
     * @param certPassword
     * @param phone
     * @param serviceCode
     * @param portalPassword
     */
    public void getCertCodeByIAM(String algorithmType, String ckid, String certPassword, String phone, int serviceCode, String portalPassword) throws PNXCertException, NetException {
        pnxManager.getCertCodeByIAM(algorithmType, ckid, certPassword, phone, serviceCode, portalPassword);
    }

    /**
     * 备份用户密钥
     * @param userId
     * @param pin
     * @return
     * @throws
     */
    public byte[] backupKeypair(String userId, String pin) throws PNXCertException, PKIException {
        return pnxManager.backupKeypair(userId, pin);
    }

    /**
     * 恢复用户密钥信息
     * @param userId
     * @param certId
     * @param pin
     * @param backupBytes
     * @throws
     */
    public void restoreKeypair(String userId, String certId, String pin, byte[] backupBytes) throws PNXCertException, PKIException {
        pnxManager.restoreKeypair(userId, certId, pin, backupBytes);
    }
    /**获取MCS证书响应申请码（卡版本用）
     * @param certId
     *            证书ID
     * @param mcsCode
     *            产品Id
     * @param svsId
     *            应用Id
     * @param pin
     *            证书密码
     * @param subjectIdentities
     * @throws PNXCertException
     * @throws NetException
     * */
    public ApplyCodes getCertApplyFromMCS508(String certId,
                                             int mcsCode, String svsId, String pin, HashMap<String, String> subjectIdentities)
            throws PNXCertException, NetException {
        return pnxManager.getAppCodesFormMCS(certId, mcsCode, svsId, pin, subjectIdentities);
    }
    /**
     *
     *<p>功能说明:ida4卡版本新加的获取证书申请码，以及证书细颗粒化</p>
     * <li>输入：
     * @param certId
     *            证书ID
     * @param mcsCode
     *            产品Id
     * @param svsId
     *            应用Id
     * @param pin
     *            证书密码
     * @param subjectIdentities
     * @throws PNXCertException
     * @throws NetException
     * */
    public void createCertNewTask(String certId, String alias, String svsId, String pin, int mcsCode, String pszCertTypeOITJson,
                                  HashMap<String, String> subjectIdentities)
            throws PNXCertException, NetException {
        // subjectIdentities is declared as HashMap, so this call resolves to the HashMap overload
        // of sendSmsWithIdentifyCode, not the EnumMap one. Arguments bind by position: alias fills
        // the ckid slot, svsId the password slot, pin the authCode slot and pszCertTypeOITJson the
        // simPhone slot.
        sendSmsWithIdentifyCode(certId, alias, svsId, pin, mcsCode, pszCertTypeOITJson, subjectIdentities);
    }
    /**
     *
     *<p>功能说明:ida4卡版本的细颗粒化获取手机验证码步骤</p>
     * <li>输入：先调用createCertNewTask,再调用本方法
     * @param certId
     *            证书ID
     * @param mcsCode
     *            产品Id
     * @param svsId
     *            应用Id
     * @param pin
     *            证书密码
     * @throws PNXCertException
     * @throws NetException
     * */
    public void getCertNewSmsCode(String certId, String alias, String svsId, String pin, int mcsCode)
            throws PNXCertException, NetException {
        sendSmsWithIdentifyCode(certId, alias, svsId, pin, mcsCode, null);

    }
    /**
     *
     *<p>功能说明:ida4卡版本的细颗粒化手机验证码步骤</p>
     * <li>输入：先创建任务,再获取验证码
     * @param certId
     *            证书ID
     * @param mcsCode
     *            产品Id
     * @param svsId
     *            应用Id
     * @param pin
     *            证书密码
     * @param subjectIdentities
     * @throws PNXCertException
     * @throws NetException
     * */
    public void createTaskAndgetCode(String certId, String alias, String svsId, String pin, int mcsCode, String pszCertTypeOITJson,
                                     HashMap<String, String> subjectIdentities)
            throws PNXCertException, NetException{
        // Two-step flow: create the certificate task, then ask for the SMS code. Only
        // PNXCertException is caught here; a NetException from either step goes straight to the
        // caller.
        try {
            this.createCertNewTask(certId, alias, svsId, pin, mcsCode, pszCertTypeOITJson, subjectIdentities);
            this.getCertNewSmsCode(certId, alias, svsId, pin, mcsCode);
        }catch (PNXCertException pe){
            // The one error this method recovers from is AE01120403, matched either inside the
            // description text or as the exact error code. On that error only the SMS-code step
            // runs again, once. If that retry fails, its exception propagates, and any other
            // PNXCertException is rethrown unchanged. The description is checked before the code,
            // so both getters are called whenever the description does not match.
            if (pe.getErrorDesc().contains("AE01120403")||pe.getErrorCode().equals("AE01120403")) {
                // This retry sits inside the catch block, so a second failure here is not caught
                // again.
                this.getCertNewSmsCode(certId, alias, svsId, pin, mcsCode);
            }else throw pe;
        }
    }
    /**获取MCS证书列表(卡版本用)
     * @param certId
     *            证书ID
     * @param mcsCode
     *            产品Id
     * @param svsId
     *            应用Id
     * @param pin
     *            证书密码
     * @param filters
     *            过滤条件Map<属性名,属性值>,例如：Map<cn,王五>,则返回所有用户属性cn为“王五”的证书列表信息
     *            注意：属性名请与系统统一定义好的一致
     * @throws PNXCertException
     * @throws NetException
     * */
    public List<QryMcsCert> getMcsCerts(String certId, int mcsCode, String svsId,
                                        String pin, HashMap<String, String> filters) throws PNXCertException,
            NetException {
        return pnxManager.getMcsCerts(certId, mcsCode, svsId, pin, filters);
    }

    /**
     *
     * <p>功能说明:创建并下载用户新证书请求包</p>
     * @param userid
     *            证书ID
     * @param userName
     *            手机号码
     * @param password
     *            密码
     * @param phone
     *            手机验证码
     * @param serviceCode
     *            mcscode/idp
     * @param code
     *            校验值
     * @param oldKey
     *            原证书别名
     * @param filters
     *            过滤条件,主要用于个人证书生成主题
     * @throws PNXCertException
     * @throws NetException
     * */
    public void createCertNewTaskWithOldKey(String userid, String userName,
                                            String password, String phone, int serviceCode, String code,
                                            String oldKey, HashMap<String, String> filters)
            throws PNXCertException, NetException {
        pnxManager.createCertNewTaskWithOldKey(userid, userName, password,
                phone, serviceCode, code, oldKey, filters);
    }
    /**
     * 将证书数据转换为 CertEntry
     */
    public CertEntry X509CertToCertEntry(byte[] certBytes) {
        return pnxManager.X509CertToCertEntry(certBytes);
    }
    /**
     *
     *<p>功能说明:广州政务云获取短信验证码</p>
     * <li>输入：
     * @param certId
     *            证书ID
     * @param svsId
     *            应用Id
     * @param pin
     *            证书密码
     * @param mcsCode
     *            产品Id
     * @param subjectIdentities：身份证号码
     * @throws PNXCertException
     * @throws NetException
     * */
    public SendMessage sendSmsIdentifyCodeGN(String certId, String svsId, String pin, int mcsCode, Map<String, String> subjectIdentities)
            throws PNXCertException, NetException{
        return  pnxManager.archiveIdentifier(certId, svsId, pin, mcsCode, subjectIdentities);
    }

    /**
     * 获取密码错误次数
     *
     * @return
     */
    public int getPinErrNum() {
        // Reads the counter from the manager on each call. The value is not stored in this class.
        return pnxManager.getPinErrNum();
    }

    /**
     * 获取管理员密码错误次数（Ukey）
     *
     * @return
     */
    public int getAdminErrNum() {
        // Same live read as getPinErrNum, for the administrator PIN counter.
        return pnxManager.getAdminErrNum();
    }


}
