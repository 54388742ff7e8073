package cn.com.talvevo.mctk.cert.manager;

import cn.com.talvevo.android.ida.util.pki.keystore.P10RequestData;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.param.P7Param;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS10;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS7;
import cn.com.talvevo.ida.util.pki.util.SMFileTool;
import cn.com.talvevo.mctk.cert.constant.CertExceptionCodeDec;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.handler.ICertHandler;
import cn.com.talvevo.mctk.cert.net.CertUrlUtil;
import cn.com.talvevo.mctk.cert.net.GwReponseParse;
import cn.com.talvevo.mctk.cert.net.MakeRequest;
import cn.com.talvevo.mctk.cert.net.MessageAssembly;
import cn.com.talvevo.mctk.cert.net.reponse.GetIdentifyCodeResponse;
import cn.com.talvevo.mctk.cert.net.reponse.GetRandomResponse;
import cn.com.talvevo.mctk.cert.pojo.ApplyResult;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.cert.pojo.CertResponse;
import cn.com.talvevo.mctk.cert.pojo.SelfCert;
import cn.com.talvevo.mctk.cert.util.CertFileUtil;
import cn.com.talvevo.mctk.cert.util.SSLModel;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.common.util.file.FileUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.net.executor.NetExecutors;
import cn.com.talvevo.mctk.os.util.TextUtils;

import com.alibaba.fastjson.JSON;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 证书管理类
 */
public class CertManager extends BaseManager {

    /**
    跟证书密钥相关的操作由证书接口处理
     */
    ICertHandler certHandler = null;

    /**
     * 请求获得随机数
     *
     * @param certSerial 证书序列号
     * @param certIp     中间层ip
     * @param certPort   中间层端口
     * @return 随机数
     * @throws PNXCertException 证书异常
     * @throws NetException     网络异常
     */
    private String requestSignData(String certSerial, String certIp, int certPort)
            throws PNXCertException, NetException {
        String random;
        // An empty JSONMODEL_PATH selects the middleware message format on the fixed "GETRANDOM"
        // path. Otherwise the JSON format is used on JSONMODEL_PATH + "/get_random". Both branches
        // send the same Service-Type and Content-Type headers and report failure under the same
        // code, C0100102.
        if (TextUtils.isEmpty(CertUrlUtil.JSONMODEL_PATH)) {
            // 中间件的方式
            String inParams = MessageAssembly.appendCertSnBodyRequest(certSerial).toString();
            MLog.i("requestSignData", "INPARAM:" + inParams);

            Map<String, String> headerMap = new HashMap<String, String>();
            headerMap.put("Service-Type", "GETRANDOM");
            headerMap.put("Content-Type", "application/json");
            ConnectParam param = new ConnectParam(certIp, certPort, "GETRANDOM",
                    SSLModel.getMODEL());
            param.setHeaderParams(headerMap);
            param.setBodyParams(inParams);
            // 向服务器发送请求
            byte[] bytes = NetExecutors.getHttpExecutor().execute(param);

            // The middleware reply only counts as success when errorcode is exactly "0". The
            // server code and message are joined as code[message], so errorcode "12" with errormsg
            // "bad" becomes "12[bad]".
            GetRandomResponse reponse = GwReponseParse.parserMCSUpdatedCertResponse(bytes);
            // errorcode 0 成功
            if (!reponse.getErrorcode().equals("0")) {
                String message = CommonUtil.buildString(reponse.getErrorcode(), "[",
                        reponse.getErrormsg(), "]");
                throw new PNXCertException("C0100102", message);
            }
            random = reponse.getRandom();
        } else {
            // json的方式
            String inParams = MakeRequest.makeRandomRequest(certSerial);
            Map<String, String> headerMap = new HashMap<String, String>();
            headerMap.put("Service-Type", "GETRANDOM");
            headerMap.put("Content-Type", "application/json");
            ConnectParam param = new ConnectParam(certIp, certPort, CertUrlUtil.JSONMODEL_PATH + "/get_random",
                    SSLModel.getMODEL());
            param.setHeaderParams(headerMap);
            param.setBodyParams(inParams);
            byte[] bytes = NetExecutors.getHttpExecutor().execute(param);

            // outParams starts as "", so a decoding failure leaves it empty and it is then
            // rejected with C0100133 below. UTF-8 is always supported by the Java platform, so the
            // catch is not expected to run.
            String outParams = "";
            try {
                outParams = new String(bytes, "UTF-8");
                MLog.i("parserCertResponse", "parserCertResponse OUTPARAM:" + outParams);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (outParams.equals("")) {
                throw new PNXCertException("C0100133");
            }

            // JSON replies carry errCode/message, while middleware replies carry
            // errorcode/errormsg. Each branch must read its own pair of fields.
            GetRandomResponse reponse = JSON.parseObject(outParams, GetRandomResponse.class);
            if (!reponse.getErrCode().equals("0")) {
                String message = CommonUtil.buildString(reponse.getErrCode(), "[",
                        reponse.getMessage(), "]");
                throw new PNXCertException("C0100102", message);
            }
            random = reponse.getRandom();
        }
        return random;

    }

    /**
     * P7签名
     *
     * @param certSerial 证书序列号
     * @param inputData  原文
     * @param pwd        密码
     * @param key        密钥
     * @return P7签名数据
     * @throws PNXCertException 证书异常
     */
    protected byte[] getP7SignData(String certSerial, String inputData,
                                   String pwd, KeyEntry key) throws PNXCertException {
        reset();
        try {
            boolean isSM2 = false;
            // A null key means the key entry is loaded by certSerial and pwd through certHandler.
            // In that case certHandler must already be set, since the field starts as null.
            if (key == null) {
                key = certHandler.getKeyEntry(certSerial, pwd);
            }
            String signAlgOid = null;
            // The signature algorithm follows the certificate type. An SM2 certificate gets
            // SM3withSM2 and an SM-flavoured PKCS7. Any other certificate gets SHA1withRSA.
            if (CommonUtil.isSM2Cert(key.getCert())) {
                signAlgOid = "SM3withSM2Encryption";
                isSM2 = true;
            } else {
                signAlgOid = "SHA1withRSAEncryption";
            }
            Session session = certHandler.getSession();
            Mechanism md = new Mechanism(signAlgOid);
            PKCS7 p7 = new PKCS7(session);
            p7.setIsSMP7(isSM2);
            P7Param param = new P7Param();
            // There is exactly one signer, and its own certificate is the only one embedded in the
            // signature.
            param.SetSignParam(key.getKey(), md, new X509Cert[]{key.getCert()}, null, null, null);
            // String.getBytes() with no charset uses the platform default charset. A verifier must
            // rebuild the original text with that same encoding.
            byte[] p7sign = p7.genP7_Sign(inputData.getBytes(), new P7Param[]{param}, true);
            return p7sign;
        } catch (PNXCertException e) {
            MLog.e("getP7SignData", "CertSign PNXCertException", e);
            throw e;
        } catch (IOException e) {
            MLog.e("getP7SignData", "CertSign IOException", e);
            throw new PNXCertException("C0100001", e);
        } catch (Exception e) {
            MLog.e("getP7SignData", "CertSign Exception", e);
            String errorCode = "C0100202";
            if (isHardCard()) {
                errorCode = "C0100701";
            }
            throw new PNXCertException(errorCode, e);
        }
    }

    /**
     * 从ca升级证书，以证书序列号作为subject
     *
     * @param identIdCard 身份证文件的base64
     * @param serialNumber 需要升级的证书序列号
     * @param certIp ca ip
     * @param certPort ca port
     * @param signP7 P7签名对象
     * @return 升级结果
     * @throws PNXCertException 证书异常
     * @throws NetException 网络异常
     */
    private CertResponse upgradeCertsFromCA(String identIdCard, String serialNumber,
                                   String certIp, int certPort, String signP7)
            throws PNXCertException, NetException {
        // The serial number is passed twice, so the new certificate is requested with the old
        // serial number as its subject.
        return upgradeCertsFromCA(identIdCard, serialNumber, serialNumber, certIp, certPort, signP7);
    }

    /**
     * 从ca升级证书
     * @param identIdCard identIdCard 身份证文件的base64
     * @param serialNumber 需要升级的证书序列号
     * @param subject 用户仍然使用该标识申请新的证书
     * @param certIp ca ip
     * @param certPort ca port
     * @param signP7 P7签名对象
     * @return 升级结果
     * @throws PNXCertException 证书异常
     * @throws NetException 网络异常
     */
    private CertResponse upgradeCertsFromCA(String identIdCard, String serialNumber,
                                    String subject, String certIp, int certPort, String signP7)
            throws PNXCertException, NetException {
        CertResponse updateReponse;
        // 升级证书
        if (TextUtils.isEmpty(CertUrlUtil.JSONMODEL_PATH)) {
            String body = MessageAssembly.appendUdCertCABodyRequest(identIdCard, serialNumber, subject, signP7)
                    .toString();
            MLog.i("upgradeCertsFromCA", "INPARAM:" + body);

            Map<String, String> headerMap = new HashMap<String, String>();
            headerMap.put("Service-Type", "CERTUPDATE");
            ConnectParam param = new ConnectParam(certIp, certPort, "CERTUPDATE",
                    SSLModel.getMODEL());
            param.setHeaderParams(headerMap);
            param.setBodyParams(body);

            // 向服务器发送请求
            byte[] bytes = NetExecutors.getHttpExecutor().execute(param);

            updateReponse = GwReponseParse.parserCertResponse(bytes);
            // errorcode 0 成功
            if (!updateReponse.getErrorcode().equals("0")) {
                String message = CommonUtil.buildString(updateReponse.getErrorcode(), "[",
                        updateReponse.getErrormsg(), "]");
                throw new PNXCertException("C0100105", message);
            }
        } else {
            String body = MakeRequest.makeUdCertCABodyRequest(identIdCard, serialNumber, subject, signP7).toString();

            Map<String, String> headerMap = new HashMap<String, String>();
            headerMap.put("Service-Type", "CERTUPDATE");
            headerMap.put("Content-Type", "application/json");
            ConnectParam param = new ConnectParam(certIp, certPort, CertUrlUtil.JSONMODEL_PATH + "/cert_update_apply_and_down",
                    SSLModel.getMODEL());
            param.setHeaderParams(headerMap);
            param.setBodyParams(body);

            byte[] bytes = NetExecutors.getHttpExecutor().execute(param);
            // Only the JSON branch checks for a null reply before decoding it.
            if (null == bytes) {
                throw new PNXCertException("C0100133");
            }
            String outParams = "";
            try {
                outParams = new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            updateReponse = JSON.parseObject(outParams, CertResponse.class);

            if (!updateReponse.getErrCode().equals("0")) {
                String message = CommonUtil.buildString(updateReponse.getErrCode(), "[",
                        updateReponse.getMessage(), "]");
                throw new PNXCertException("C0100105", message);
            }

        }

        return updateReponse;
    }
    /**
     * 根据目录获取 SM2二级证书
     * @param dirPath 生成的密钥文件本地路径（绝对路径）
     * @param pin 用以加密私钥的PIN码
     * @return SM2二级证书，文件不存在时为null
     * @throws Exception
     */
    public KeyEntry getSm2KeyEntity(String dirPath, String pin) throws Exception {
        //文件本地路径
        String filePath = FileUtil.buildFilePathByChdir(dirPath,".p12");

        //二级证书
        KeyEntry key = null;
        //判断文件是否存在，调用loadSM2KeyEntry返回SM2 二级证书
        if (FileUtil.isFileExist(filePath)) {
            // The PIN is used to open the file. If no file exists, null is returned without an
            // error, so callers must handle null.
            key = CertFileUtil.loadSM2KeyEntry(pin, filePath);
        }
        return key;
    }
    /*************SM2***************/

    /**
     * 构造SM2 P10 根据旧的证书密钥
     *
     * @param dnParams
     * @param session
     * @param key
     * @return P10数据
     * @throws PNXCertException
     */
    private P10RequestData getOldSM2P10(String dnParams, Session session, KeyEntry key)
            throws PNXCertException {
        P10RequestData p10Data = new P10RequestData();
        // This method and getOldSM2P10BySubject differ only in where the subject comes from. Here
        // it is built from dnParams; there it is passed in ready-made.
        String subject = createSubject(dnParams);
        try {
            PKCS10 p10 = new PKCS10(session);
            // The request reuses the existing key pair. It takes the public key from the current
            // certificate and signs with the current private key, so the renewed certificate keeps
            // the same keys.
            JKey publicKey = key.getCert().getPublicKey();
            JKey ckid = key.getKey();
            byte[] p10Sign = p10.generateCertificationRequestData_B64("SM3withSM2Encryption",
                    subject, publicKey, null, ckid);
            // The CKID string is made from the key's raw bytes using the platform default charset.
            p10Data.setCKID(new String(ckid.getKey()));
            p10Data.setP10Request(new String(p10Sign));
            return p10Data;
        } catch (PKIException e) {
            MLog.e("getOldSM2P10", "PKIException", e);
            throw new PNXCertException("C0100107", e);
        }
    }

    /**
     * 构造SM2 P10 根据subject
     * @param subject
     * @param session
     * @param key
     * @return P10数据
     * @throws PNXCertException
     */
    private P10RequestData getOldSM2P10BySubject(String subject, Session session, KeyEntry key)
            throws PNXCertException {
        P10RequestData p10Data = new P10RequestData();
        try {
            PKCS10 p10 = new PKCS10(session);
            JKey publicKey = key.getCert().getPublicKey();
            JKey ckid = key.getKey();
            byte[] p10Sign = p10.generateCertificationRequestData_B64("SM3withSM2Encryption",
                    subject, publicKey, null, ckid);
            p10Data.setCKID(new String(ckid.getKey()));
            p10Data.setP10Request(new String(p10Sign));
            return p10Data;
        } catch (PKIException e) {
            MLog.e("getOldSM2P10BySubject", "PKIException", e);
            throw new PNXCertException("C0100107", e);
        }
    }

    /**
     * 给第三方提供证书更新的接口
     *
     * @param ailas 该别名的证书进行更新
     * @param pwd privn码
     * @param certIp ca ip
     * @param SigningCert 旧的证书
     * @param certPort ca port
     * @return true 更新成功，false 更新失败
     * @throws PNXCertException
     * @throws NetException
     */
    public boolean upgradeAllCertAdpter(String ailas, String pwd, String certIp,
                                        String SigningCert, int certPort)
            throws PNXCertException, NetException {
        // The certificate type is looked up by alias in the local certificate list. An unknown
        // alias gives "", and a null type is also rejected, both with C0100114.
        List<CertEntry> cerlist = getCertList();
        String certtype = certType(cerlist, ailas);
        if (certtype == null || certtype.equals("")) {
            throw new PNXCertException("C0100114");

        }
        boolean result = false;
        // Only "SM2" and "RSA" are dispatched. Any other key type falls through to C0100114.
        if (certtype.equals("SM2")) {
            MLog.i("CertManager", "====>Adpter CALL upgradeSM2Cert ");
            // 国密证书的更新
            result = upgradeSM2Cert(ailas, "", pwd, certIp, SigningCert, certPort);
        } else if (certtype.equals("RSA")) {
            MLog.i("CertManager", "====>Adpter CALL upgradeRSACert ");
            // 国际证书的更新
            result = upgradeRSACert(ailas, "'", pwd, certIp, SigningCert, certPort);
        } else {
            throw new PNXCertException("C0100114");
        }
        return result;
    }

    /**
     *  获取短信认证码
     * @param ositeAccount 用户在政务门户注册的账号
     * @param certName 证书名称
     * @param certIdentCard  用户的身份证号
     * @param certIp  中间层ip
     * @param certPort 中间层端口
     * @param certAlias 证书的别名（可为空）
     * @param destExtSpace 用户自定义参数（可为空）
     * @throws PNXCertException  证书异常
     */
    public void sendSmsWithIdentifyCode(String ositeAccount, String certName,
                                        String certIdentCard, String certIp,
                                        int certPort, String certAlias, Map<String,String> destExtSpace)
        throws PNXCertException, NetException{

        // Both exception types are logged and rethrown unchanged, so the caller sees the original
        // code.
        try {
            requestIdentifyCodeFromCA(ositeAccount, certName, certIdentCard,
                    certIp, certPort, certAlias, destExtSpace);

        } catch (PNXCertException e) {
            MLog.e("sendSmsWithIdentifyCode", "request get IdentifyCode PNXCertException", e);
            throw e;
        }catch (NetException e){
            MLog.e("sendSmsWithIdentifyCode", "request get IdentifyCode PNXCertException", e);
            throw e;
        }

    }
    /**
     *  异步 获取短信
     * @param ositeAccount 用户在政务门户注册的账号
     * @param certName 证书名称
     * @param certIdentCard  用户的身份证号
     * @param certAlias  证书的别名（可为空）
     * @param destExtSpace 用户自定义参数（可为空）
     * @throws PNXCertException  证书异常
     */
    public SelfCert asySelfCertReq(String ositeAccount, String certName,
                                        String certIdentCard, String certAlias,Map<String,String> destExtSpace)
            throws PNXCertException{

        try {
            return getselfCertReqXmlByAsy(ositeAccount, certName, certIdentCard,certAlias,destExtSpace);
        } catch (PNXCertException e) {
            MLog.e("selfCertReqStep1ByAsy", "PNXCertException", e);
            throw e;
        } catch (Exception e) {
            MLog.e("selfCertReqStep1ByAsy", "Exception", e);
            throw new PNXCertException("C0100127", e);
        }

    }
    /**
     *  异步 获取短信结果解析
     * @param self 异步申请证书的self对象
     *  @throws PNXCertException  证书异常
     */
    public void asySelfCertParse(SelfCert self) throws PNXCertException{
        // A null SelfCert or an empty response is rejected with C0100133 before parsing. A server
        // error is reported as C0100127, the code used for certificate applications.
        if(null == self  || TextUtils.isEmpty(self.getReponse())){
            MLog.e("asySelfCertParse","self:"+self);
            throw new PNXCertException("C0100133");
        }
        MLog.i("asySelfCertParse","self:"+self);
        GetIdentifyCodeResponse response = GwReponseParse
                .parserMCSIdentifyCodeResponse(self.getReponse().getBytes());
        // errorcode 0 成功
        if (!response.getErrorcode().equals("0")) {
            String message = CommonUtil.buildString(response.getErrorcode(), "[",
                    response.getErrormsg(), "]");
            throw new PNXCertException("C0100127", message);
        }

    }

    /**
     * 获取短信认证码
     *  @param account 用户在政务门户注册的账号
     * @param certName 证书名称
     * @param certIdentCard  用户的身份证号
     * @param certIp  中间层ip
     * @param certPort 中间层端口
     * @param certAlias 证书的别名（可为空）
     * @throws NetException 网络异常
     * @throws PNXCertException 证书异常
     */
    public void sendSmsWithIdentifyCode(String account, String certName,
                                        String certIdentCard, String certIp,
                                        int certPort, String certAlias)
            throws NetException, PNXCertException{
        sendSmsWithIdentifyCode(account,certName,certIdentCard,certIp,certPort,certAlias,null);
    }

    /**
     * 获取短信认证码
     *  @param account 用户在政务门户注册的账号
     * @param certName 证书名称
     * @param certIdentCard  用户的身份证号
     * @param certIp  中间层ip
     * @param certPort 中间层端口
     * @throws NetException 网络异常
     * @throws PNXCertException 证书异常
     */
    public void sendSmsWithIdentifyCode(String account, String certName,
                                        String certIdentCard, String certIp, int certPort)
            throws NetException, PNXCertException {
        sendSmsWithIdentifyCode(account,certName,certIdentCard,certIp,certPort,null,null);
    }
    /**
     * 获取短信认证码
     *  @param account 用户在政务门户注册的账号
     * @param certName 证书名称
     * @param certIdentCard  用户的身份证号
     * @param certIp  中间层ip
     * @param certPort  中间层的端口
     * @param certAlias 证书的别名（可为空）
     * @throws NetException 网络异常
     * @throws PNXCertException 证书异常
     */
    public void getSmsAuthorizeCode(String account, String certName,
                                                  String certIdentCard, String certIp,
                                                  int certPort, String certAlias)
            throws PNXCertException, NetException {

        try {
            getSmsAuthorizeCodeDeal(account, certName, certIdentCard,certIp, certPort,certAlias);

        } catch (NetException e) {
            MLog.e("getSmsAuthorizeCode", "request getSmsAuthorizeCode NetException", e);
            throw e;
        } catch (PNXCertException e) {
            MLog.e("getSmsAuthorizeCode", "request getSmsAuthorizeCode PNXCertException", e);
            throw e;
        } catch (Exception e) {
            MLog.e("getSmsAuthorizeCode", "request getSmsAuthorizeCode Exception", e);
            throw new PNXCertException("C0100118", e);
        }
    }
    /**
     * 异步获取短信
     *  @param account 用户在政务门户注册的账号
     * @param certName 证书名称
     * @param certIdentCard  用户的身份证号
     * @param certAlias 证书的别名（可为空）
     */
    public SelfCert asyGetSmsCode(String account, String certName, String certIdentCard,
                                      String certAlias) throws PNXCertException {
        try {
            return asyGetSmsCodeXml(account, certName, certIdentCard,certAlias);
        } catch (PNXCertException e) {
            MLog.e("asyGetSmsCode", "PNXCertException", e);
            throw e;
        } catch (Exception e) {
            MLog.e("asyGetSmsCode", "Exception", e);
            throw new PNXCertException("C0100118", e);
        }
    }

    /**
     * 异步获取短信解析
     *  @param self self对象
     */
    public void asyParseSmsCode(SelfCert self) throws PNXCertException {
        if(null == self  || TextUtils.isEmpty(self.getRequest())){
            MLog.e("asyParseSmsCode","self:"+self);
            throw new PNXCertException("C0100126");
        }
        MLog.i("asyParseSmsCode","self:"+self);
        // A server error here is reported as C0100118, the code used for plain identify-code
        // requests.
        GetIdentifyCodeResponse response = GwReponseParse
                .parserMCSIdentifyCodeResponse(self.getReponse().getBytes());
        // errorcode 0 成功
        if (!response.getErrorcode().equals("0")) {
            String message = CommonUtil.buildString(response.getErrorcode(), "[",
                    response.getErrormsg(), "]");
            throw new PNXCertException("C0100118", message);
        }

    }

    /**
     * ***************************************内部私有方法*******************************************************************************
     */

    /**
     * 获取证书类型
     *
     * @param certList 证书列表
     * @param ailas 证书别名
     * @return 证书类型
     */
    private String certType(List<CertEntry> certList, String ailas) {
        // An empty or null list gives "". When aliases repeat, the first match wins. ailas must
        // not be null, while an entry whose own alias is null simply never matches.
        String certType = "";
        if (certList == null || certList.size() == 0) {
            return certType;
        }
        for (CertEntry cetEntity : certList) {
            String alias = cetEntity.getAilas();
            if (ailas.equals(alias)) {
                certType = cetEntity.getKeyType();
                break;
            }
        }
        return certType;
    }

    /**
     * 从CA 获取身份认证码，或在别名不为空时申请证书
     * @param ositeAccount 用户在政务门户注册的账号
     * @param certName 证书名称
     * @param certIdentCard  用户的身份证号
     * @param certIp  中间层ip
     * @param certPort 中间层端口
     * @param certAlias 证书的别名（可为空）
     * @param destExtSpace 用户自定义参数（可为空）
     * @throws PNXCertException  证书异常
     */
    private void requestIdentifyCodeFromCA(String ositeAccount, String certName,
                                           String certIdentCard, String certIp,
                                           int certPort, String certAlias,
                                           Map<String,String> destExtSpace)
            throws PNXCertException, NetException {

        // certName is required and is checked before any network call. A missing name is reported
        // as C0100126.
        if (TextUtils.isEmpty(certName)) {
            throw new PNXCertException("C0100126");
        }

        if (TextUtils.isEmpty(CertUrlUtil.JSONMODEL_PATH)) {
            // An empty alias means only an identify code is requested, and failure is C0100118. A
            // non-empty alias turns the call into a certificate application, and failure is
            // C0100127.
            String errCode = "C0100118";
            if (!TextUtils.isEmpty(certAlias)) {
                errCode = "C0100127";
            }

            String body = MessageAssembly.appendgetIdentifyCodeRequest(ositeAccount, certName,
                    certIdentCard, certAlias,destExtSpace).toString();
            MLog.i("requestIdentifyCodeFromCA", "getIdentifyCodeRequest INPARAM : " + body);

            Map<String, String> headerMap = new HashMap<String, String>();
            // In middleware mode the URL path stays CERTMAKEBYIDENTIFIER in both cases. Only the
            // Service-Type header tells the server which operation is meant.
            if (TextUtils.isEmpty(certAlias)) {
                headerMap.put("Service-Type", "ACHIEVEIDENTIFIER");
            } else {
                headerMap.put("Service-Type", "APPLYUSERCERT");
            }
            // 当申请证书时 向中间层发请求
            ConnectParam param = new ConnectParam(certIp, certPort, "CERTMAKEBYIDENTIFIER",
                    SSLModel.getMODEL());
            param.setHeaderParams(headerMap);
            param.setBodyParams(body);
            // 向服务器发送请求
            byte[] bytes = NetExecutors.getHttpExecutor().execute(param);

            GetIdentifyCodeResponse response = GwReponseParse
                    .parserMCSIdentifyCodeResponse(bytes);
            // errorcode 0 成功
            if (!response.getErrorcode().equals("0")) {
                String message = CommonUtil.buildString(response.getErrorcode(), "[",
                        response.getErrormsg(), "]");
                throw new PNXCertException(errCode, message);
            }
        } else {
            String errCode = "C0100118";
            if (!TextUtils.isEmpty(certAlias)) {
                errCode = "C0100127";
            }

            MLog.i("requestIdentifyCodeFromCA", "getIdentifyCodeRequest INPARAM : " + "");

            Map<String, String> headerMap = new HashMap<String, String>();
            headerMap.put("Content-Type", "application/json");

            ConnectParam param;
            String body;
            // In JSON mode the alias picks both the endpoint and the body. ositeAccount is only
            // sent with the certificate application, not with the identify-code request.
            if (TextUtils.isEmpty(certAlias)) {
                param = new ConnectParam(certIp, certPort, CertUrlUtil.JSONMODEL_PATH + "/archive_identifier",
                        SSLModel.getMODEL());
                headerMap.put("Service-Type", "ACHIEVEIDENTIFIER");
                body = MakeRequest.makeSmsCodeRequest(certIdentCard, certName, destExtSpace).toString();
            } else {
                param = new ConnectParam(certIp, certPort, CertUrlUtil.JSONMODEL_PATH + "/cert_apply",
                        SSLModel.getMODEL());
                headerMap.put("Service-Type", "APPLYUSERCERT");
                body = MakeRequest.makeCertApply(certIdentCard, ositeAccount, certName, certAlias, destExtSpace).toString();
            }
            param.setHeaderParams(headerMap);
            param.setBodyParams(body);
            // 向服务器发送请求
            byte[] bytes = NetExecutors.getHttpExecutor().execute(param);
            String outParams = "";
            try {
                outParams = new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Unlike the other JSON readers in this class, a decoding failure here raises
                // C0100147 instead of leaving the text empty.
                throw new PNXCertException("C0100147");
            }
            ApplyResult response = JSON.parseObject(outParams, ApplyResult.class);

            if (!response.getErrCode().equals("0")) {
                // The server code and message are joined with no separator or brackets. For
                // example, "12" and "bad" become "12bad".
                throw new PNXCertException(errCode, response.getErrCode() + response.getMessage());
            }

        }

    }
    /**
     * 证书申请第一步 异步获取短信 Step1
     *  @param ositeAccount 用户在政务门户注册的账号
     * @param certName 证书名称
     * @param certIdentCard  用户的身份证号
     * @param certAlias 证书的别名（可为空）
     * @param destExtSpace 用户自定义参数（可为空）
     * @throws PNXCertException  证书异常
     */
    private SelfCert getselfCertReqXmlByAsy(String ositeAccount, String certName,
                                             String certIdentCard, String certAlias,
                                             Map<String,String> destExtSpace) throws Exception {

        // certName is validated first, with the same code C0100126 as the synchronous path.
        if (TextUtils.isEmpty(certName)) {
            MLog.e("getselfCertReqXmlByAsy", CertExceptionCodeDec.getDec("C0100126"));
            throw new PNXCertException("C0100126");
        }
        String request;
        // Nothing is sent from here. The middleware-format body is always built, whatever
        // JSONMODEL_PATH holds. The returned SelfCert carries the header and body for the caller
        // to send, and the reply is later checked by asySelfCertParse.
        request = MessageAssembly.appendgetIdentifyCodeRequest(ositeAccount, certName,
                certIdentCard, certAlias,destExtSpace).toString();

        SelfCert self = new SelfCert("APPLYUSERCERT");
        self.setHeaderByKey("Service-Type", "APPLYUSERCERT");
        self.setRequest(request);
        MLog.i("getselfCertReqXmlByAsy", "getselfCertReqXmlByAsy INPARAM : " + self);
        return self;
    }

    /**
     * 从CA 获取短信认证码
     *  @param ositeAccount 用户在政务门户注册的账号
     * @param certName 证书名称
     * @param certIdentCard  用户的身份证号
     * @param certIp  中间层ip
     * @param certPort 中间层端口
     * @param certAlias 证书的别名（可为空）
     * @throws PNXCertException  证书异常
     */
    private void getSmsAuthorizeCodeDeal(String ositeAccount, String certName,
                                                           String certIdentCard, String certIp,
                                                           int certPort, String certAlias)
            throws PNXCertException, NetException {

        // This is the synchronous counterpart of asyGetSmsCodeXml. It sends the same body and
        // Service-Type, and it always uses the middleware format.
        if (TextUtils.isEmpty(certName)) {
            throw new PNXCertException("C0100126");
        }
        String body = MessageAssembly.appendgetSmsAuthizeCodeRequest(ositeAccount, certName,
                certIdentCard, certAlias).toString();
        MLog.i("getSmsAuthorizeCodeDeal", "getSmsAuthorizeCode INPARAM : " + body);

        Map<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("Service-Type",
                "ACHIEVEIDENTIFIER");
        // 当申请证书时 向中间层发请求
        ConnectParam param = new ConnectParam(certIp, certPort, "CERTMAKEBYIDENTIFIER",
                SSLModel.getMODEL());
        param.setHeaderParams(headerMap);
        param.setBodyParams(body);
        // 向服务器发送请求
        byte[] bytes = NetExecutors.getHttpExecutor().execute(param);

        GetIdentifyCodeResponse response = GwReponseParse
                .parserMCSIdentifyCodeResponse(bytes);
        // errorcode 0 成功
        if (!response.getErrorcode().equals("0")) {
            String message = CommonUtil.buildString(response.getErrorcode(), "[",
                    response.getErrormsg(), "]");
            throw new PNXCertException("C0100118", message);
        }
    }

    /**
     * 申请证书第一步Step1
     *  @param ositeAccount 用户在政务门户注册的账号
     * @param certName 证书名称
     * @param certIdentCard  用户的身份证号
     * @param certAlias 证书的别名（可为空）
     */
    private SelfCert asyGetSmsCodeXml(String ositeAccount, String certName,
                                                                  String certIdentCard, String certAlias)
            throws PNXCertException {
        if (TextUtils.isEmpty(certName)) {
            throw new PNXCertException("C0100126");
        }
        String inParams = MessageAssembly.appendgetSmsAuthizeCodeRequest(ositeAccount, certName, certIdentCard,
                certAlias).toString();

        MLog.i("asyGetSmsCodeXml", "asyGetSmsCodeXml INPARAM : " + inParams);
        // The constructor argument matches the CERTMAKEBYIDENTIFIER path used by
        // getSmsAuthorizeCodeDeal, and the header matches its Service-Type. The request built here
        // therefore targets the same service as the synchronous call.
        SelfCert self = new SelfCert("CERTMAKEBYIDENTIFIER");
        self.setHeaderByKey("Service-Type",
                "ACHIEVEIDENTIFIER");
        self.setRequest(inParams);

        return self;

    }

    /**
     * 导出P12文件
     *
     * @param certSerial 证书序列号
     * @param filePath  导出文件路径
     * @param pwd       密码
     * @return true 成功
     * @throws PNXCertException 证书异常
     */
    public boolean exportSm2P12File(String certSerial, String filePath,
                                    String pwd) throws PNXCertException {
        reset();
        FileOutputStream fos = null;
        try {
            KeyEntry key = queryKeyEntry(certSerial, pwd);
            // The same pwd both opens the stored key entry and protects the exported file.
            byte[] cryptdata = SMFileTool.genSM2FileFromJIT(pwd, key.getCert(), key.getKey());
            fos = new FileOutputStream(filePath);
            fos.write(cryptdata);
            fos.close();
        } catch (PNXCertException e) {
            MLog.e("exportSm2P12File", "PNXCertException", e);
            setErrorCode(e.getErrorCode());
            throw e;
        } catch (Exception e) {
            setErrorCode("C0100106");
            MLog.e("exportSm2P12File", CommonUtil.buildString("create pfx cert file exception["
                            , "C0100106", "]"), e);
            throw new PNXCertException("C0100106", e);
        }
        // The method either returns true or throws, so callers never receive false.
        return true;
    }

}
