package cn.com.talvevo.mctk.cert.manager;

import cn.com.talvevo.android.ida.util.pki.keystore.P10RequestData;
import cn.com.talvevo.android.ida.util.pki.pkcs.PKCS12;
import cn.com.talvevo.android.ida.util.pki.util.SmSplitFile;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.BERSequence;
import cn.com.talvevo.ida.util.pki.asn1.DEREncodable;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.asn1.DERSet;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7.RecipientInfo;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7.SignedAndEnvelopedData;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extensions;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.param.P7Param;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.pkcs.P7B;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS10;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS7;
import cn.com.talvevo.ida.util.pki.util.SMFileTool;
import cn.com.talvevo.mctk.cert.constant.CertAndroidAttrEnum;
import cn.com.talvevo.mctk.cert.constant.CertAttrEnum;
import cn.com.talvevo.mctk.cert.constant.CertExceptionCodeDec;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.handler.HardHandler;
import cn.com.talvevo.mctk.cert.handler.ICertHandler;
import cn.com.talvevo.mctk.cert.handler.SoftHandler;
import cn.com.talvevo.mctk.cert.net.CertUrlUtil;
import cn.com.talvevo.mctk.cert.net.GwReponseParse;
import cn.com.talvevo.mctk.cert.net.MakeRequest;
import cn.com.talvevo.mctk.cert.net.MessageAssembly;
import cn.com.talvevo.mctk.cert.net.reponse.GetIdentifyCodeResponse;
import cn.com.talvevo.mctk.cert.net.reponse.GetRandomResponse;
import cn.com.talvevo.mctk.cert.pojo.ApplicationCodes;
import cn.com.talvevo.mctk.cert.pojo.ApplyCodes;
import cn.com.talvevo.mctk.cert.pojo.ApplyResult;
import cn.com.talvevo.mctk.cert.pojo.CertChange;
import cn.com.talvevo.mctk.cert.pojo.CertChangeReponse;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.cert.pojo.CertExportEntry;
import cn.com.talvevo.mctk.cert.pojo.CertIAMPublicKey;
import cn.com.talvevo.mctk.cert.pojo.CertResponse;
import cn.com.talvevo.mctk.cert.pojo.P10Enum;
import cn.com.talvevo.mctk.cert.pojo.PubFileVo;
import cn.com.talvevo.mctk.cert.pojo.QryMcsCert;
import cn.com.talvevo.mctk.cert.pojo.QryMcsCertResponse;
import cn.com.talvevo.mctk.cert.pojo.SelfCert;
import cn.com.talvevo.mctk.cert.pojo.SelfCertAlias;
import cn.com.talvevo.mctk.cert.pojo.SendMessage;
import cn.com.talvevo.mctk.cert.pojo.SendResult;
import cn.com.talvevo.mctk.cert.pojo.UpdateApplyResponse;
import cn.com.talvevo.mctk.cert.pojo.UserAndorg;
import cn.com.talvevo.mctk.cert.util.CertFileUtil;
import cn.com.talvevo.mctk.cert.util.Extension;
import cn.com.talvevo.mctk.cert.util.ResponseFactory;
import cn.com.talvevo.mctk.cert.util.SSLModel;
import cn.com.talvevo.mctk.common.constant.PNXConfigConstant;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.handler.HandlerTypeEnum;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.common.util.file.FileUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.net.executor.NetExecutors;
import cn.com.talvevo.mctk.net.utils.NetPropertiesUtil;
import cn.com.talvevo.mctk.os.util.TextUtils;
import com.alibaba.fastjson.JSON;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Issues RSA certificates from a CA. Every flow generates a key and P10, requests the certificate
 * and saves it, and on any failure removes the key it just generated.
 * <p>
 * 证书管理类，完成请求证书等操作。
 * <p>
 * Certificate requests and imports. Each flow sets the private-key password on the handler,
 * generates keys and a P10 request, and on failure deletes the key it created.
 * <p>
 * Lists, requests, stores and deletes certificates through certHandler, which is either a
 * SoftHandler or a HardHandler. certHandler starts as null and must be set before any method that
 * uses it is called.
 * <p>
 * 证书管理类
 * <p/>
 * <b>功能描述:</b><br>
 * 1、用于管理证书。<br>
 * 2、生成P10请求对象；<br>
 * 3、导入、导出证书；<br>
 * 4、证书修改密码；<br>
 * 5、删除证书；
 * <p>
 * 证书管理Manager类
 * 
 * <p>
 * 证书管理类
 * <p>
 * Sends RA/CA gateway requests and drives certificate renewal and update. certHandler starts null
 * and must be set before the PIN or update methods run.
 * <p>
 * 证书服务管理类，提供证书办理，密钥备份，证书更新等服务
 */
public class CertManager extends BaseManager {

    /**
     * Shared by every instance because it is static, so two managers writing the pfx for the same
     * certificate at the same time still check and write the file one after the other in
     * getCertPfxFilePath.
     */
    private static Object object_lock = new Object();

	//证书处理句柄
    /**
     * 证书处理接口
     */
    /**
    跟证书密钥相关的操作由证书接口处理
     */
	// 操作证书类型接口
	//证书服务处理类
    ICertHandler certHandler = null;

    /**
     * Name of the key behind the last SM2 P10 from getSM2P10WitchCredential. For a HardHandler it
     * is the CKID; otherwise it is the P10 alias with each '/' turned into '-'. The method clears
     * it to "" first, so it stays empty after a failed call, and getCKID returns it.
     */
    private String ckID = "";

    /**
     * Set by getRsaP10WitchCredential. For a HardHandler it holds the CKID; otherwise it holds the
     * P10 alias before '/' is replaced, unlike ckID. It is cleared to "" at the start of each call
     * and returned by getRsaCKID.
     */
    private String rsaCkID = "";

    /**
     * getClass() is resolved at run time, so a subclass logs under its own simple name rather than
     * "CertManager".
     */
    private String TAG = this.getClass().getSimpleName();

    /**
     * Copies bind and context from BaseManager into the handler at this moment, so both should be
     * set before this call. A null handler fails here with a NullPointerException. Later changes
     * to bind or context reach the handler only where queryKeyEntry pushes them again.
     */
    public void setCertHandler(ICertHandler certHandler) {
        this.certHandler = certHandler;
        this.certHandler.setBind(bind);
        this.certHandler.setContext(context);
    }

    /**
     * Passes a null attribute map. getAndroidAttrMap turns a null map into null, so the request
     * goes out without device attributes and the deviceType check is skipped.
     */
    protected boolean genRSACert(String profile, String pwd, String role, int app_type, int size) throws PNXCertException, NetException {
        return this.genRSACert(profile, pwd, role, app_type, size, null);
    }

    /**
     * Like genRSACert, but the string-keyed map is sent to the CA as given. This means it skips
     * the deviceType check and the deviceID entry that getAndroidAttrMap adds for the enum-keyed
     * variant.
     */
    public boolean genRSACertWithAttribute(String profile, String pwd, String role, int app_type, int size, Map<String, String> attrs) throws PNXCertException, NetException {
        String p10alias = null;
        CertResponse certResponse = null;
        P10RequestData p10RequestData = null;
        boolean saved = false;
        try {
            MLog.i("CertSize", "keySize:" + size);
            // The key password goes to the handler before the P10 is generated, so the key
            // creation and every later handler call in this flow run with it.
            this.certHandler.setPrivateKeyPassWord(pwd);
            p10RequestData = this.genRSAP10(profile, size);
            String p10 = p10RequestData.getP10Request();
            // The alias is the Base64 SHA-1 digest of the P10 public key. saveRSACert later picks
            // the certificate by computing the same digest over each returned certificate's public
            // key, so the two must be derived from the same key encoding.
            p10alias = genP10Alias(p10);
            MLog.e("p10alias", p10alias);
            // By position, this six-argument overload takes profile as downParam, the P10 as both
            // subject and pinCode, role as the gateway URL and app_type as the gateway port.
            certResponse = this.requestCertsFromCA(profile, p10, p10, role, app_type, attrs);
            // verfiyCertResponseFail returns true for an unusable response, so the certificate is
            // stored only when it returns false. A rejected response returns false here, and the
            // finally block then removes the new key.
            if (!verfiyCertResponseFail(certResponse, "RSA", true)) {
                // The fourth argument, named password in saveRSACert, receives the CKID of the
                // generated key.
                this.saveRSACert(certResponse, p10alias, p10RequestData.getCKID(), true, null);
                saved = true;
                return true;
            } else {
                return false;
            }
        } catch (PNXCertException e) {
            MLog.e("genRSACert", "request RSA cert PNXCertException", e);
            throw e;
        } catch (NetException e) {
            MLog.e("genRSACert", "request RSA cert NetException", e);
            throw e;
        } catch (PNXClientException e) {
            MLog.e("genRSACert", "PNXClientException", e);
            throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
        } catch (Exception e) {
            MLog.e("genRSACert", "request RSA cert Exception", e);
            throw new PNXCertException("C0100103", e);
        } finally {
            // once the new certificate is saved only the replaced one is removed,
            // otherwise the key generated for this request is dropped
            if (saved) {
                // A successful save removes the certificate whose serial number the CA reported in
                // getOldCertSn. delOldCert finds it by scanning getCertList, so an unknown serial
                // deletes nothing.
                if (certResponse != null && !TextUtils.isEmpty(certResponse.getOldCertSn())) {
                    delOldCert(certResponse.getOldCertSn());
                }
            } else if (p10alias != null) {
                // Soft keys are removed by their P10 alias. HardHandler keys are removed by the
                // CKID the P10 data carried, because that is the name the device uses.
                if (!(this.certHandler instanceof HardHandler)) {
                    deleteExistCert(p10alias);
                } else {
                    if (p10RequestData != null) {
                        deleteExistCert(p10RequestData.getCKID());
                    }
                }
            } else if (certResponse != null && !TextUtils.isEmpty(certResponse.getOldCertSn())) {
                delOldCert(certResponse.getOldCertSn());
            }
        }
    }

    /**
     * Same flow as genRSACertWithAttribute, but the attributes are converted by getAndroidAttrMap.
     */
    public boolean genRSACert(String profile, String pwd, String role, int app_type, int size, Map<CertAndroidAttrEnum, String> attrs) throws PNXCertException, NetException {
        String p10alias = null;
        CertResponse certResponse = null;
        P10RequestData p10RequestData = null;
        boolean saved = false;
        try {
            MLog.i("CertSize", "keySize:" + size);
            this.certHandler.setPrivateKeyPassWord(pwd);
            p10RequestData = this.genRSAP10(profile, size);
            String p10 = p10RequestData.getP10Request();
            p10alias = genP10Alias(p10);
            MLog.e("p10alias", p10alias);
            // getAndroidAttrMap throws C0100125 when a non-null map lacks deviceType. Because this
            // happens after the key is generated and the alias set, the finally block still
            // removes that key.
            certResponse = this.requestCertsFromCA(profile, p10, p10, role, app_type, getAndroidAttrMap(attrs));
            if (!verfiyCertResponseFail(certResponse, "RSA", true)) {
                this.saveRSACert(certResponse, p10alias, p10RequestData.getCKID(), true, null);
                saved = true;
                return true;
            } else {
                return false;
            }
        } catch (PNXCertException e) {
            MLog.e("genRSACert", "request RSA cert PNXCertException", e);
            throw e;
        } catch (NetException e) {
            MLog.e("genRSACert", "request RSA cert NetException", e);
            throw e;
        } catch (PNXClientException e) {
            MLog.e("genRSACert", "PNXClientException", e);
            throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
        } catch (Exception e) {
            MLog.e("genRSACert", "request RSA cert Exception", e);
            throw new PNXCertException("C0100103", e);
        } finally {
            // once the new certificate is saved only the replaced one is removed,
            // otherwise the key generated for this request is dropped
            if (saved) {
                if (certResponse != null && !TextUtils.isEmpty(certResponse.getOldCertSn())) {
                    delOldCert(certResponse.getOldCertSn());
                }
            } else if (p10alias != null) {
                if (!(this.certHandler instanceof HardHandler)) {
                    deleteExistCert(p10alias);
                } else {
                    if (p10RequestData != null) {
                        deleteExistCert(p10RequestData.getCKID());
                    }
                }
            } else if (certResponse != null && !TextUtils.isEmpty(certResponse.getOldCertSn())) {
                delOldCert(certResponse.getOldCertSn());
            }
        }
    }

    /**
     * Issues an RSA certificate for a caller-given subject DN. After a successful save it does not
     * remove an older certificate, unlike genRSACert.
     */
    public boolean genRSACertWithSubject(String profile, String subjectDn, String pwd, int policyID, String orgName, int certLen, String certUse, int keySize, String pin, Map<CertAndroidAttrEnum, String> attrs) throws PNXCertException, NetException {
        this.reset();
        String p10alias = null;
        P10RequestData p10RequestData = null;
        boolean saved = false;
        try {
            MLog.i("CertSize", "keySize:" + keySize);
            this.certHandler.setPrivateKeyPassWord(pwd);
            // The four-argument genRSAP10 hands pin to the handler as the subject without CN
            // wrapping, and pwd as the transaction id.
            p10RequestData = this.genRSAP10(pin, keySize, pwd, null);
            String p10 = p10RequestData.getP10Request();
            p10alias = genP10Alias(p10);
            MLog.i("p10alias", p10alias);
            Map<String, String> headers = new HashMap<String, String>();
            // attrs is iterated directly, so a null map throws a NullPointerException. The
            // Exception handler turns that into C0100103, and the new key is deleted. No
            // deviceType check is applied here.
            for (Map.Entry<CertAndroidAttrEnum, String> entry : attrs.entrySet()) {
                headers.put(entry.getKey().getAttr(), entry.getValue());
            }
            // This is the nine-argument overload. By position: keyType is the P10, sslModel is
            // policyID, the gateway URL is orgName, the port is certLen and the request URL is
            // certUse. That overload sends an empty downParam, so profile does not reach the
            // request body, and it parses the reply with parserWMCertResponse.
            CertResponse certResponse = this.requestCertsFromCA(profile, subjectDn, p10, p10,
                    policyID, orgName, certLen, certUse, headers);
            if (!verfiyCertResponseFail(certResponse, "RSA", true)) {
                this.saveRSACert(certResponse, p10alias, p10RequestData.getCKID(), true, null);
                saved = true;
                return true;
            } else {
                return false;
            }
        } catch (PNXCertException e) {
            MLog.e("genRSACertWithSubject", "request RSA cert PNXClientException", e);
            throw e;
        } catch (NetException e) {
            MLog.e("genRSACertWithSubject", "request RSA cert NetException", e);
            throw e;
        } catch (PNXClientException e) {
            MLog.e("genRSACert", "genRSACertWithSubject", e);
            throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
        } catch (Exception e) {
            MLog.e("genRSACertWithSubject", "request RSA cert Exception", e);
            throw new PNXCertException("C0100103", e);
        } finally {
            // the generated key is dropped unless the certificate was saved
            if (!saved && p10alias != null) {
                // Cleanup runs only while nothing was saved and a P10 alias exists; a failure
                // before the alias was computed leaves nothing to remove here.
                if (!(this.certHandler instanceof HardHandler)) {
                    deleteExistCert(p10alias);
                } else {
                    if (p10RequestData != null) {
                        deleteExistCert(p10RequestData.getCKID());
                    }
                }
            }
        }
    }

    /**
     * Requests a replacement RSA certificate for the key stored under oldRSAid. It reads that
     * key's modulus length so that a new key, when one is made, has the same size.
     */
    public boolean upgradeWMRSACert(String profile, String oldRSAid, String subjectDn, String pwd, int policyID, String orgName, String type, int certLen, String certUse, Map<CertAndroidAttrEnum, String> attrs) throws PNXCertException, NetException {
        this.reset();
        String p10alias = null;
        P10RequestData p10RequestData = null;
        boolean saved = false;
        try {
            // A null entry is turned into a plain Exception, which the last handler reports as
            // C0100103.
            KeyEntry keyEntry = this.certHandler.getKeyEntry(oldRSAid, pwd);
            if (keyEntry == null) {
                MLog.e("CertManager", "upgradeRSACert error: keyentry is empty");
                throw new Exception("获取证书密钥信息错误");
            }
            MLog.e("CertManager", "serialNumber:" + keyEntry.getCert().getStringSerialNumber());

            MLog.e("CertManager", "certAlias:" + oldRSAid);
            MLog.e("CertManager", "ckid:" + keyEntry.getAilas());

            //获取密钥大小
            DERSequence sq = DERSequence.getInstance(Parser.writeBytes2DERObj(keyEntry.getCert().getCertStructure().getSubjectPublicKeyInfo().getPublicKeyData().getBytes()));
            // The certificate's subjectPublicKey bit string is parsed as a DER SEQUENCE, and its
            // first element is taken. For an RSA key that is the modulus INTEGER; anything else
            // falls to the branch that throws "获取证书密钥长度错误".
            DEREncodable enDercode = sq.getObjectAt(0);
            if (enDercode instanceof DERInteger) {
                DERInteger derInteger = ((DERInteger) enDercode);
                BigInteger keySize = derInteger.getValue();
                // bitLength of the modulus gives the key size. For example, a 2048-bit modulus
                // whose top bit is set yields 2048, which is then passed to genRSAP10 for the new
                // key.
                int keysize = keySize.bitLength();
                MLog.i("upgradeRSACert", "RSACert keysize =>" + keysize);
                this.certHandler.setPrivateKeyPassWord(pwd);
                String p10;
                // In delay mode no key is generated: the request carries an empty P10, and
                // p10alias stays null so the finally block has nothing to remove.
                if ("delay".equals(type)) {
                    // no new key pair is generated in delay mode
                    p10alias = null;
                    p10RequestData = null;
                    p10 = "";
                } else {
                    // The new key's request reuses the subject of the certificate being replaced,
                    // passed in the pin slot of genRSAP10, with pwd as the transaction id.
                    p10RequestData = this.genRSAP10(keyEntry.getCert().getSubject(), keysize, pwd, null);
                    p10 = p10RequestData.getP10Request();
                    p10alias = genP10Alias(p10);
                    // The new alias is recorded as an RSA alias before the CA is contacted.
                    CertFileUtil.recordCertAlias(p10alias, "RSA");
                    MLog.i("upgradeRSACert", "gen p10alias =>" + p10alias);
                }
                Map<String, String> headers = new HashMap<String, String>();
                for (Map.Entry<CertAndroidAttrEnum, String> entry : attrs.entrySet()) {
                    headers.put(entry.getKey().getAttr(), entry.getValue());
                }
                // The same positional mapping as genRSACertWithSubject applies. subjectDn and
                // orgName here are the method's own arguments, not the old certificate's values.
                CertResponse certResponse = this.requestCertsFromCA(profile, subjectDn, p10, p10, policyID, orgName, certLen, certUse, headers);
                if (!verfiyCertResponseFail(certResponse, "RSA", true)) {
                    this.saveRSACert(certResponse, p10alias, p10RequestData.getCKID(), true, null);
                    saved = true;
                    return true;
                } else {
                    return false;
                }
            } else {
                MLog.e("CertManager", "upgradeRSACert error: 获取证书密钥长度错误");
                throw new Exception("获取证书密钥长度错误");
            }

        } catch (PNXCertException e) {
            MLog.e("upgradeWMRSACert", "request RSA cert error", e);
            // Besides rethrowing, the error code is stored on the manager, so a caller reading it
            // after the exception sees the same code.
            CertManager.this.setErrorCode(e.getErrorCode());
            throw e;
        } catch (NetException e) {
            MLog.e("upgradeWMRSACert", "request RSA cert NetException", e);
            throw e;
        } catch (PKIException e) {
            MLog.e("upgradeWMRSACert", "request RSA cert PKIException", e);
            throw new PNXCertException("C0100103", e);
        } catch (PNXClientException e) {
            MLog.e("upgradeWMRSACert", "PNXClientException", e);
            throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
        } catch (Exception e) {
            MLog.e("upgradeWMRSACert", "request RSA cert Exception", e);
            throw new PNXCertException("C0100103", e);
        } finally {
            // in update mode the generated key is dropped unless the certificate was saved
            if (!saved && "update".equals(type) && p10alias != null) {
                // Removal of the new key happens only when type is exactly "update" and nothing
                // was saved; with any other type a generated key is left in place.
                if (!(this.certHandler instanceof HardHandler)) {
                    deleteExistCert(p10alias);
                } else {
                    if (p10RequestData != null) {
                        deleteExistCert(p10RequestData.getCKID());
                    }
                }
            }
        }
    }



	/**
	 * 申请RSA证书
	 * 
	 * @param userId 用户唯一标识
	 * @param password 密钥保护口令
	 * @param profile 证书属性
	 * @param validity 证书有效期
	 * @param keySize 密钥长度
	 * @param attMap 证书扩展属性
	 * @return P10别名
	 * @throws PNXCertException
	 * @throws NetException 
	 */
	public String genRSACertWithAlias(String userId, String password, String profile, int validity,
			int keySize, EnumMap<CertAndroidAttrEnum, String> attMap) throws PNXCertException, NetException {
		// Unlike the boolean variants, a rejected CA response is thrown as C0100105 rather than
		// returned as false. On success the P10 alias is returned, and callers use it as the name
		// of the stored certificate.
		reset();
		String p10alias = null; // P10公钥摘要生成的别名
		P10RequestData p10Data = null;
		try {
			try {
				MLog.i("CertSize", "keySize:" + keySize);
				certHandler.setPrivateKeyPassWord(password);
				// The two-argument genRSAP10 wraps userId into "CN=<userId>,C=CN" through
				// createSubject. An empty userId throws C0100102.
				p10Data = genRSAP10(userId, keySize);
				String p10Request = p10Data.getP10Request();
				p10alias = genP10Alias(p10Request);
				MLog.i("p10alias", p10alias);

				Map<String, String> attrMap = getAndroidAttrMap(attMap);
				// By position, profile is the gateway URL and validity the gateway port. userId
				// goes in as downParam, and the P10 fills both the subject and pinCode slots.
				CertResponse response = requestCertsFromCA(userId, p10Request, p10Request, profile, validity,
						attrMap);
				// 检查返回结构
				if (verfiyCertResponseFail(response, "RSA", true)) {
					// The code thrown here is the same one verfiyCertResponseFail has just stored
					// with setErrorCode.
					throw new PNXCertException("C0100105");
				}

				// Nothing removes an older certificate in this flow after the save.
				saveRSACert(response, p10alias, p10Data.getCKID(), true, null);

				return p10alias;
			} catch (PNXCertException cce) {
				MLog.e("genRSACertWithAlias", "request RSA cert PNXCertException", cce);
				throw cce;
			} catch (NetException e) {
				MLog.e("genRSACertWithAlias", "request RSA cert NetException", e);
				throw e;
			} catch(PNXClientException pce){
				MLog.e("genRSACertWithAlias", "PNXClientException", pce);
				throw new PNXCertException(pce.getErrorCode(),pce.getErrorDesc());
			}catch (Exception e) {
				MLog.e("genRSACertWithAlias", "request RSA cert Exception", e);
				throw new PNXCertException("C0100103", e);
			}
		} catch (Throwable t) {
			// 申请失败时删除已生成的密钥
			if(p10alias != null){
				// The outer catch sees every failure of the inner block, including the rewrapped
				// ones, and removes the key before rethrowing. It uses the CKID for a HardHandler
				// and the alias otherwise.
				if(certHandler instanceof HardHandler){
					if(p10Data != null){
						this.deleteExistCert((p10Data).getCKID());
					}
				}else{
					deleteExistCert(p10alias);
				}
			}
			// Rethrowing a Throwable compiles because of Java's precise rethrow: t is effectively
			// final, so the compiler limits it to the checked types the inner block can throw,
			// PNXCertException and NetException.
			throw t;
		}
	}

	/**
	 * 判断证书申请响应数据是否非法
	 * 
	 * @param response 证书申请响应数据
	 * @param algorithm 算法
	 * @param checkPrivateCert 是否需要检查私钥和私钥保护密钥字段
	 * @return 非法返回true,合法返回false
	 */
	public boolean verfiyCertResponseFail(CertResponse response, String algorithm, boolean checkPrivateCert) {
		// Returns true, after storing C0100105, when the response cannot be saved. A null response
		// fails with a NullPointerException.
		String p7b = response.getP7b();
		String doubleP7b = response.getDoubleP7b();
		// The signing chain is mandatory for every algorithm. A null or empty p7b fails at once,
		// before the encryption chain is examined.
		if (CommonUtil.isEmpty(p7b)) {
			setErrorCode("C0100105");
			return true;
		}
		// With no encryption chain, a single certificate passes no matter what the key fields
		// hold.
		if (!CommonUtil.isEmpty(doubleP7b)) { // 如果返回双证书的链
			if ("RSA".equals(algorithm)) {
				if (checkPrivateCert) {
					String encPk = response.getDoubleEncryptedSessionKey();
					String alg = response.getSessionKeyAlg();
					String encPriKey = response.getDoubleEncryptedPrivateKey();

					// With both chains returned, RSA needs all three of the encrypted session key,
					// its algorithm and the encrypted private key. For example, a response with
					// doubleP7b but no sessionKeyAlg fails here.
					if (CommonUtil.isEmpty(encPk) || CommonUtil.isEmpty(alg)
							|| CommonUtil.isEmpty(encPriKey)) {
						setErrorCode("C0100105");
						return true;
					}
				}
			} else {
				// Every algorithm other than "RSA", SM2 included, needs only the encrypted private
				// key. The delay and renewal paths pass checkPrivateCert false so that no key
				// field is required.
				if (checkPrivateCert) {
					if (CommonUtil.isEmpty(response.getDoubleEncryptedPrivateKey())) {
						setErrorCode("C0100105");
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 创建申请证书使用的RSA p10
	 * 
	 * @param userId 用户唯一标识
	 * @param keySize 密钥长度
	 * @return
	 * @throws PNXCertException
	 */
	private P10RequestData genRSAP10(String userId, int keySize) throws PNXCertException {
		// createSubject runs outside the try, so its C0100102 reaches the caller unchanged.
		// Handler failures other than PNXCertException become C0100108.
		String subjectDN = createSubject(userId);
		P10RequestData p10Data = null;
		try {
			// keySize is handed to the handler unchanged; this method imposes no range on it.
			p10Data = certHandler.genP10Request(subjectDN, "RSA", keySize);
		} catch (PNXCertException c) {
			MLog.e("genRSAP10", "PNXCertException", c);
			throw c;
		} catch (Exception e) {
			MLog.e("genRSAP10", "generate RSA P10 requestData Exception", e);
			throw new PNXCertException("C0100108", e);
		}
		return p10Data;
	}

	/**
	 * 创建申请证书使用的RSA p10
	 * 
	 * @param userId 用户唯一标识
	 * @param keySize 密钥长度
	 * @param transId
	 * @param exts
	 * @return
	 * @throws PNXCertException
	 */
	private P10RequestData genRSAP10(String userId, int keySize, String transId, Extension[] exts)
			throws PNXCertException {
		// userId is passed verbatim as the subject, with no CN wrapping, together with transId and
		// the optional extensions.
		P10RequestData p10Data = null;
		try {
			// Any non-PNXCertException failure from the handler is reported as C0100108, the same
			// code the two-argument overload uses.
			p10Data = certHandler.genP10RequestWithSubject(userId, "RSA", keySize, transId, exts);
		} catch (PNXCertException c) {
			MLog.e("genRSAP10", "genRSAP10 RSA P10 requestData PNXCertException", c);
			throw c;
		} catch (Exception e) {
			MLog.e("genRSAP10", "genRSAP10 RSA P10 requestData Exception", e);
			throw new PNXCertException("C0100108", e);
		}
		return p10Data;
	}

	/**
	 * 计算P10公钥的SHA1摘要作为P10别名
	 * 
	 * @param p10Request p10体
	 * @return P10别名
	 * @throws PNXCertException
	 */
	private String genP10Alias(String p10Request) throws PNXCertException {
		// Computes the name under which the key and its certificate are matched: the Base64 of
		// SHA-1 over the P10 public key's key bytes.
		try {
			JCrypto jCrypto = JCrypto.getInstance();
			// A new software session is opened on each call. Unlike getAlias, this method does not
			// call JCrypto.initialize itself.
			Session session = jCrypto.openSession("JSOFT_LIB", null);
			PKCS10 pkcs10 = new PKCS10(session);
			// The P10 text is turned into bytes with the platform default charset before PKCS10
			// parses it.
			pkcs10.load(p10Request.getBytes());
			JKey tmpKey = pkcs10.getPubKey();
			// SHA-1 yields 20 bytes, so the Base64 alias is always 28 characters ending in one
			// '='. It may also contain '/' or '+', which is why file names derived from it go
			// through convertBase64Biagonal or replace '/' with '-'.
			byte[] keyDigest = session.digest(new Mechanism("SHA1"), tmpKey.getKey());
			// Only a PKIException is caught and turned into C0100109; any other exception passes
			// through unchanged.
			String alias = new String(Base64.encode(keyDigest));
			return alias;
		} catch (PKIException e) {
			MLog.e("genP10Alias", "generate P10 pubkey digest PKIException", e);
			throw new PNXCertException("C0100109", e);
		}
	}

	/**
	 * 保存RSA证书密钥
	 * 
	 * @param response 证书申请响应数据
	 * @param containerName P10别名
	 * @param password 密钥容器标识
	 * @param isSave 是否重复保存密钥
	 * @throws Exception
	 */
	private void saveRSACert(CertResponse response, String containerName, String password, boolean isSave,
			JKeyPair kp) throws Exception {
		// Callers pass the key's CKID in password and the P10 alias in containerName. isSave and
		// kp are forwarded only to saveDoubleCert.
		X509Cert[] certs = getP7bCert(response, false);
		// An empty or unparsable-to-nothing chain returns without saving and without an error.
		if (certs == null || certs.length <= 0) {
			return;
		}
		for (int i = 0; i < certs.length; i++) {
			// Each certificate in the chain is named by the same SHA-1/Base64 digest as the P10
			// alias. Only the one holding the newly generated public key matches; CA certificates
			// in the chain never do.
			if (containerName.equals(getSoftAlias(certs[i].getPublicKey()))) {
				// With no encryption chain, the signing certificate alone is stored and the loop
				// ends.
				if (response.getDoubleP7b() == null || response.getDoubleP7b().isEmpty()) {
					certHandler.saveCert(password, certs[i]);
					return;
				}
				// The encryption certificate is paired with the signing certificate by equal
				// subject DN. The encrypted key fields checked in verfiyCertResponseFail are
				// handed on with it.
				X509Cert[] doublecerts = getP7bCert(response, true);
				for (X509Cert doublecert : doublecerts) {
					// If no encryption certificate has the same subject, the loop moves on to the
					// next signing-chain entry and, after the last one, throws C0100113.
					if (certs[i].getSubject().equals(doublecert.getSubject())) {
						certHandler.saveDoubleCert(password, certs[i], doublecert,
								response.getDoubleEncryptedSessionKey(), response.getSessionKeyAlg(),
								response.getDoubleEncryptedPrivateKey(), isSave, kp);
						return;
					}
				}
			}
			// The throw is tied to the last index. For a chain [CA, user] where neither matches, i
			// reaches 1 and C0100113 is raised; a match at any index returns before this point.
			if (i == certs.length - 1) {
				throw new PNXCertException("C0100113", new Exception());
			}
		}
	}

	/**
	 * 解析P7B证书链
	 * 
	 * @param response
	 * @return
	 * @throws PKIException
	 */
	private X509Cert[] getP7bCert(CertResponse response, boolean isDoubleCert) throws PKIException {
		// Precondition: the chosen chain string is non-null, because getBytes is called on it
		// directly. Callers read the encryption chain only after checking that it is non-empty.
		String certChain = null;
		if (isDoubleCert) {
			certChain = response.getDoubleP7b();
		} else {
			certChain = response.getP7b();
		}
		P7B p7b = new P7B();
		// The chain text is turned into bytes with the platform default charset and parsed by P7B
		// into an array of certificates.
		X509Cert[] certs = p7b.parseP7b(certChain.getBytes());
		return certs;
	}

	/**
	 * 生成SM2证书
	 * 
	 * @param userId
	 * @param password
	 * @param profile
	 * @param validity
	 * @return
	 * @throws PNXCertException
	 * @throws NetException
	 */
	public boolean genSM2Cert(String userId, String password, String profile, int validity)
			throws PNXCertException, NetException {
		// Passes no attributes; getAndroidAttrMap maps null to null, so the deviceType check does
		// not apply.
		return genSM2Cert(userId, password, profile, validity, null);
	}

	/**
	 * 生成SM2证书
	 * 
	 * @param userId 用户唯一标识
	 * @param password 签名证书保护密码
	 * @param profile 申请的证书类型
	 * @param validity 证书的有效期
	 * @param attMap app输入的字段，随证书申请提交
	 * @return
	 * @throws PNXCertException
	 * @throws NetException
	 */
	public boolean genSM2Cert(String userId, String password, String profile, int validity,
			Map<CertAndroidAttrEnum, String> attMap) throws PNXCertException, NetException {
		// Issues an SM2 certificate. Failure handling is split three ways: an exception removes
		// the new key and rethrows, a rejected response removes it and returns false, and success
		// removes the certificate named by getOldCertSn.
		reset();
		String p10alias = null; // P10公钥摘要生成的别名
		P10RequestData p10Data = null;
		CertResponse response = null;
		boolean responseFail;
		try {
			try {
				certHandler.setPrivateKeyPassWord(password);
				// The length 1024 is only passed through to the handler's P10 generation for an
				// SM2 key; this method places no meaning on it beyond that.
				int keySize = 1024;
				p10Data = genSM2P10(userId, keySize);
				String p10Request = p10Data.getP10Request();
				p10alias = genP10Alias(p10Request);
				MLog.i("p10alias", "sm2 p10alias:" + p10alias);

				// By position, profile is the gateway URL and validity the gateway port.
				response = requestCertsFromCA(userId, p10Request, p10Request, profile, validity,
						getAndroidAttrMap(attMap));

				// Every catch branch below throws, so responseFail is definitely assigned whenever
				// execution reaches the code after the try.
				responseFail = verfiyCertResponseFail(response, "SM2", true);
				if (!responseFail) {
					saveSM2Cert(response, p10alias, password, p10Data.getCKID(), true);
				}
			} catch (PNXCertException c) {
				MLog.e("genSM2Cert", "request SM2 cert PNXCertException", c);
				throw c;
			} catch (NetException e) {
				MLog.e("genSM2Cert", "request SM2 cert NetException", e);
				throw e;
			}catch(PNXClientException pce){
				MLog.e("genSM2Cert", "PNXClientException", pce);
				throw new PNXCertException(pce.getErrorCode(),pce.getErrorDesc());
			}catch (Exception e) {
				MLog.e("genSM2Cert", "request SM2 cert Exception", e);
				if(!(e instanceof PKIException)){
					throw new PNXCertException("C0100103", e);
				}else{
					String errCode = ((PKIException)e).getErrCode();
					if(TextUtils.isEmpty(errCode)){
						errCode = "C1111111";
					}
					String errDesc =((PKIException)e).getErrDesc();
					if(TextUtils.isEmpty(errDesc)){
						errDesc = e.toString();
					}
					throw new PNXCertException(errCode, errDesc, e);
				}
			}
		} catch (Throwable t) {
			// When the alias was never computed, the only cleanup is deleting the old certificate
			// the response named.
			if(p10alias != null){
				if(certHandler instanceof HardHandler){
					if(p10Data != null){
						this.deleteExistCert((p10Data).getCKID());
					}
				}else{
					deleteExistCert(p10alias);
				}
			}else if(response != null && !TextUtils.isEmpty(response.getOldCertSn())){
				//删除响应中指明的旧证书
				delOldCert(response.getOldCertSn());
			}
			throw t;
		}
		// A rejected response reaches this point without any exception, so the new key is removed
		// here instead of in the Throwable handler.
		if (responseFail) {
			if(p10alias != null){
				if(certHandler instanceof HardHandler){
					if(p10Data != null){
						this.deleteExistCert((p10Data).getCKID());
					}
				}else{
					deleteExistCert(p10alias);
				}
			}else if(response != null && !TextUtils.isEmpty(response.getOldCertSn())){
				delOldCert(response.getOldCertSn());
			}
			return false;
		}
		// This point is reached only after the save succeeded.
		if(p10Data != null){
			if(!TextUtils.isEmpty(response.getOldCertSn())){
				delOldCert(response.getOldCertSn());
			}
		}
		return true;
	}

	/**
	 * 生成SM2证书
	 * @param userId
	 * @param password
	 * @param profile
	 * @param validity
	 * @param attMap
	 * @return
	 * @throws PNXCertException
	 * @throws NetException
	 */
	public boolean genSM2CertWithAttribute(String userId, String password, String profile, int validity,
			Map<String, String> attMap) throws PNXCertException, NetException {
		// Same three-way failure handling as genSM2Cert. The string-keyed attributes go to the CA
		// unchanged, with no deviceType check or deviceID entry.
		reset();
		String p10alias = null; // P10公钥摘要生成的别名
		P10RequestData p10Data = null;
		CertResponse response = null;
		boolean responseFail;
		try {
			try {
				certHandler.setPrivateKeyPassWord(password);
				int keySize = 1024;
				p10Data = genSM2P10(userId, keySize);
				String p10Request = p10Data.getP10Request();
				p10alias = genP10Alias(p10Request);
				MLog.i("p10alias", "sm2 p10alias:" + p10alias);
				// By position, profile is the gateway URL and validity the gateway port.
				response = requestCertsFromCA(userId, p10Request, p10Request, profile, validity, attMap);

				responseFail = verfiyCertResponseFail(response, "SM2", true);
				if (!responseFail) {
					saveSM2Cert(response, p10alias, password, p10Data.getCKID(), true);
				}
			} catch (PNXCertException c) {
				MLog.e("genSM2Cert", "request SM2 cert PNXCertException", c);
				throw c;
			} catch (NetException e) {
				MLog.e("genSM2Cert", "request SM2 cert NetException", e);
				throw e;
			}catch(PNXClientException pce){
				MLog.e("genSM2Cert", "PNXClientException", pce);
				throw new PNXCertException(pce.getErrorCode(),pce.getErrorDesc());
			}catch (Exception e) {
				MLog.e("genSM2Cert", "request SM2 cert Exception", e);
				if(!(e instanceof PKIException)){
					throw new PNXCertException("C0100103", e);
				}else{
					String errCode = ((PKIException)e).getErrCode();
					if(TextUtils.isEmpty(errCode)){
						errCode = "C1111111";
					}
					String errDesc =((PKIException)e).getErrDesc();
					if(TextUtils.isEmpty(errDesc)){
						errDesc = e.toString();
					}
					throw new PNXCertException(errCode, errDesc, e);
				}
			}
		} catch (Throwable t) {
			if(p10alias != null){
				if(certHandler instanceof HardHandler){
					if(p10Data != null){
						this.deleteExistCert((p10Data).getCKID());
					}
				}else{
					deleteExistCert(p10alias);
				}
			}else if(response != null && !TextUtils.isEmpty(response.getOldCertSn())){
				//删除响应中指明的旧证书
				delOldCert(response.getOldCertSn());
			}
			throw t;
		}
		// A rejected response, which raised no exception, is cleaned up here before returning
		// false.
		if (responseFail) {
			if(p10alias != null){
				if(certHandler instanceof HardHandler){
					if(p10Data != null){
						this.deleteExistCert((p10Data).getCKID());
					}
				}else{
					deleteExistCert(p10alias);
				}
			}else if(response != null && !TextUtils.isEmpty(response.getOldCertSn())){
				delOldCert(response.getOldCertSn());
			}
			return false;
		}
		if(p10Data != null){
			if(!TextUtils.isEmpty(response.getOldCertSn())){
				delOldCert(response.getOldCertSn());
			}
		}
		return true;
	}
	


	/**
	 * 生成SM2密钥对并申请证书，证书申请以SM2算法申请，并将证书保存到本地
	 * 
	 * @param subject
	 *            证书DN
	 * @param pwd
	 *            私钥保护密码
	 * @param cms
	 *            CMS签名数据
	 * @param p10Alg
	 *            p10算法
	 * @param attrMap
	 *            申请证书随机数与属性值集合
	 * @return 证书申请是否成功
	 * @throws PNXCertException
	 * @throws NetException
	 * 
	 */
	public boolean genSM2CertWithEncAttribute(String subject,
			String pwd, String cms, int p10Alg,
			Map<String, String> attrMap) throws PNXCertException, NetException {
		// 1.重置错误信息
		reset();

		//2.初始化返回值
		CertResponse certResponse = null;
		// Failure cleanup and old-certificate removal both live in the finally block, so they also
		// run when a rejected response returns false from inside the try.
		P10RequestData p10Data = null;
		String alias = null;
		boolean success = false;
		try {
			// 3.生成P10
			// 3.1 设置私钥保护密码
			certHandler.setPrivateKeyPassWord(pwd);
			// The subject is wrapped as "CN=<subject>,C=CN" before the SM2 P10 is generated.
			p10Data = genSM2P10(subject, 1024);
			String p10Request = p10Data.getP10Request();
			alias = genP10Alias(p10Request);
			// The request that follows uses the encrypted-body builders. By position, cms is the
			// gateway URL and p10Alg the gateway port, while attrMap is sent unchanged.
			MLog.i("p10alias", "sm2 p10alias:" + alias);
			// 4.向CA申请证书
			certResponse = requestCertsFromCAByEnc(subject, p10Request, p10Request, cms, p10Alg, attrMap);
			// 5.申请证书成功后，验证；
			if (this.verfiyCertResponseFail(certResponse, "SM2", true))
				return false;
			// The password is passed in the slot saveSM2Cert names hardDevId, and the CKID in the
			// one it names containerName.
			saveSM2Cert(certResponse, alias, pwd, p10Data.getCKID(), true);
			success = true;
			
		} catch (PNXCertException e0100110) {
			MLog.e("genSM2Cert", "request SM2 cert PNXCertException", e0100110);
			throw e0100110;
		} catch (NetException e0100202) {
			MLog.e("genSM2Cert", "request SM2 cert NetException", e0100202);
			throw e0100202;
		} catch (PNXClientException e) {
			MLog.e("genSM2Cert", "PNXClientException", e);
			throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			MLog.e("genSM2Cert", "request SM2 cert Exception", e);
			// A PKIException keeps its own code and description; an empty code becomes C1111111
			// and an empty description becomes the exception text.
			if(e instanceof PKIException){
				String errCode = ((PKIException) e).getErrCode();
				errCode = TextUtils.isEmpty(errCode)?"C1111111":errCode;
				String errDesc = ((PKIException) e).getErrDesc();
				errDesc = TextUtils.isEmpty(errDesc)?e.toString():errDesc;
				throw new PNXCertException(errCode,errDesc, e);
			}
			throw new PNXCertException("C0100103", e);
		} finally {
			// 证书未保存成功时删除已生成的密钥，成功时删除旧证书
			if (!success && alias != null) {
				// The old certificate is removed both after success and when no alias was ever
				// computed, since the else branch covers both cases.
				if(certHandler instanceof HardHandler){
					if(p10Data != null){
						//硬件设备按CKID删除
						deleteExistCert(p10Data.getCKID());
					}
				}else{
					deleteExistCert(alias);
				}
			} else if (certResponse != null
					&& !TextUtils.isEmpty(certResponse.getOldCertSn())) {
				delOldCert(certResponse.getOldCertSn());
			}
		}
		return true;
	}

	/**
	 * 生成SM2密钥对并申请SM2证书，获取证书别名
	 * 
	 * @param subject
	 *            待生成证书DN
	 * @param pwd
	 *            密钥库密码
	 * @param protectStorePassword
	 *            密钥库保护密码
	 * @param p10Alg
	 *            P10算法
	 * @param attrMap
	 *            证书属性值
	 * @return 证书别名
	 * @throws PNXCertException
	 * @throws NetException
	 */
	public String genSM2CertWithAlias(String subject, String pwd,
			String protectStorePassword, int p10Alg,
			EnumMap<CertAndroidAttrEnum, String> attrMap) throws PNXCertException,
			NetException {
		// 1.重置错误信息
		reset();

		// Returns the P10 alias of the stored certificate. A rejected response is thrown as
		// C0100105, and no older certificate is removed after success.
		String alias = null;
		P10RequestData p10Data = null;
		boolean success = false;
		try {
			// 3.生成P10
			// 3.1 设置私钥保护密码
			certHandler.setPrivateKeyPassWord(pwd);
			// The subject is wrapped by createSubject, so an empty subject throws C0100102 before
			// any key exists.
			p10Data = genSM2P10(subject, 1024);
			String p10Request = p10Data.getP10Request();
			// 根据P10生成别名
			 alias = genP10Alias(p10Request);
			 // In the request that follows, protectStorePassword is the gateway URL and p10Alg the
			 // gateway port, by position; the enum attributes must include deviceType.
			 MLog.i("p10alias", "sm2 p10alias:" + alias);
			// 向CA申请证书
			
			CertResponse certResponse = requestCertsFromCA(subject, p10Request, p10Request,protectStorePassword, p10Alg, getAndroidAttrMap(attrMap));
			// 若证书申请失败，抛异常；
		if (this.verfiyCertResponseFail(certResponse, "SM2", true))
			throw new PNXCertException("C0100105");
			// 将证书保存到密钥库；
			saveSM2Cert(certResponse, alias, pwd, p10Data.getCKID(),true);
			// success is set only after saveSM2Cert returns, so a failed save still counts as a
			// failure and removes the new key.
			success = true;

		} catch (PNXCertException e0100110) {
			MLog.e("genSM2CertWithAlias", "request SM2 cert PNXClientException", e0100110);
			throw e0100110;
		} catch (NetException e0100202) {
			MLog.e("genSM2CertWithAlias", "request SM2 cert NetException", e0100202);
			e0100202.printStackTrace();
			throw e0100202;
		} catch (PNXClientException e) {
			MLog.e("genSM2CertWithAlias", "PNXClientException", e);
			throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			MLog.e("Exception", "request SM2 cert Exception", e);
			throw new PNXCertException("C0100103", e);
		} finally {
			// 证书未保存成功时删除已生成的密钥
			if (!success && alias != null) {
				if(certHandler instanceof HardHandler){
					if(p10Data != null){
						//硬件设备按CKID删除
						deleteExistCert(p10Data.getCKID());
					}
				}else{
					deleteExistCert(alias);
				}
			}
		}

		// Reached only when the save succeeded; every failure path throws instead.
		return alias;
	}

	/**
	 * 申请SM2证书，第一步生成P10请求
	 * 
	 * @param subject
	 *            证书主题
	 * @param pwd
	 *            用户密钥库保护密码
	 * @param attrMap
	 *            证书附加属性
	 * @return 证书导入选项
	 * @throws PNXCertException
	 */
	public SelfCertAlias asyGenSM2Cert(String subject, String pwd,
			Map<CertAndroidAttrEnum, String> attrMap) throws PNXCertException {
		// 1.重置错误
		reset();

		// First half of the two-step SM2 flow. It creates the key and P10 and builds the gateway
		// request body, but sends nothing. The returned SelfCertAlias carries everything
		// asyImportSM2Cert needs once the caller has put the gateway reply into it.
		String alias = null;
		P10RequestData p10Data = null;
		boolean success = false;
		try {
			// 3.生成P10,生成SM2密钥对
			// 3.1 设置私钥保护密码
			certHandler.setPrivateKeyPassWord(pwd);
			p10Data = genSM2P10(subject, 1024);
			String p10Request = p10Data.getP10Request();
			alias = genP10Alias(p10Request);
			MLog.e("-+-+-+-+ p10alias", "sm2 p10alias:" + alias + ",ckid:"
					+ p10Data.getCKID()+"-+-+-+-+");
			// The body is built with the XML-style builder whatever JSONMODEL_PATH holds. subject
			// is sent as downParam and the P10 fills both the subject and pin slots.
			SelfCertAlias selfCertAlias = asyGetImportCertInfo(subject,
					p10Request, p10Request, getAndroidAttrMap(attrMap));
			// The CKID and alias are what the import step uses to match the returned certificate
			// or, on failure, to delete the key.
			selfCertAlias.setCkid(p10Data.getCKID());
			selfCertAlias.setAlias(alias);
			selfCertAlias.setType("SM2");
			// The password travels inside the returned object so that asyImportSM2Cert can set it
			// on the handler again.
			selfCertAlias.setPwd(pwd);
			success = true;
			// On success the key is kept for the later import; it is removed here only when a step
			// before this return failed.
			return selfCertAlias;
		}  catch (PNXCertException e0100110) {
			MLog.e("asyGenSM2Cert", "PNXCertException", e0100110);
			throw e0100110;
		} catch (PNXClientException e) {
			MLog.e("asyGenSM2Cert", "PNXClientException", e);
			throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			MLog.e("asyGenSM2Cert", "Exception", e);
			if(e instanceof PKIException){
				String errCode = ((PKIException) e).getErrCode();
				errCode = TextUtils.isEmpty(errCode)?"C1111111":errCode;
				String errDesc = ((PKIException) e).getErrDesc();
				errDesc = TextUtils.isEmpty(errDesc)?e.toString():errDesc;
				throw new PNXCertException(errCode,errDesc, e);
			}
			throw new PNXCertException("C0100103", e);
		} finally {
			// 失败时删除已生成的密钥
			if (!success && alias != null) {
				// Keys are removed by CKID on a HardHandler and by P10 alias otherwise, the same
				// rule as the one-step flows.
				if(certHandler instanceof HardHandler){
					if(p10Data != null){
						//硬件设备按CKID删除
						deleteExistCert(p10Data.getCKID());
						MLog.e("asyGenSM2Cert", "del ckid:" + p10Data.getCKID()+",success");
					}
				}else{
					deleteExistCert(alias);
					MLog.e("asyGenSM2Cert", "del p10alias:" + alias+",success");
				}
			}
		}
	}

	/**
	 * 导入SM2证书
	 * 
	 * @param selfCertAlias
	 *            证书导入选项
	 * @throws PNXCertException
	 */
	public void asyImportSM2Cert(SelfCertAlias selfCertAlias)
			throws PNXCertException {
		// These checks run before reset, so when they throw, the error code left by the previous
		// call is not cleared.
		if (selfCertAlias == null)
			throw new PNXCertException("C0100101", "selfAlias is null");
		if(TextUtils.isEmpty(selfCertAlias.getPwd()))
			throw new PNXCertException("C0100101");
		MLog.i("asyImportSM2Cert", "selfAlias:" + selfCertAlias);
		// 1.重置错误
		reset();

		// Second half of the two-step flow: the reply the caller stored in selfCertAlias is
		// parsed, checked and saved under the alias and CKID from the first step.
		CertResponse cert = null;
		boolean success = false;
		try {
			// 设置私钥保护密码
			certHandler.setPrivateKeyPassWord(selfCertAlias.getPwd());
			// 解析证书
			cert = asyParseImportCertXml(selfCertAlias);
			// 3.3. 证书解析验证错误，抛出异常
			if (this.verfiyCertResponseFail(cert, "SM2", true))
				throw new PNXCertException("C0100105");
			// The P10 alias is the name to match, the stored password goes in the hardDevId slot
			// and the CKID in the containerName slot.
			saveSM2Cert(cert, selfCertAlias.getAlias(),selfCertAlias.getPwd(),
					selfCertAlias.getCkid(), true);
			success = true;
		}  catch (PNXCertException e0100111) {
			MLog.e("asyImportSM2Cert", "PNXCertException", e0100111);
			throw e0100111;
		} catch (PNXClientException e) {
			MLog.e("asyImportSM2Cert", "PNXClientException", e);
			throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			MLog.e("asyImportSM2Cert", "Exception", e);
			if(e instanceof PKIException){
				String errCode = ((PKIException) e).getErrCode();
				errCode = TextUtils.isEmpty(errCode)?"C1111111":errCode;
				String errDesc = ((PKIException) e).getErrDesc();
				errDesc = TextUtils.isEmpty(errDesc)?e.toString():errDesc;
				throw new PNXCertException(errCode,errDesc, e);
			}
			throw new PNXCertException("C0100111", e);
		} finally {
			// 导入失败时删除已生成的密钥
			if (!success) {
				// Cleanup prefers the CKID. Only when no CKID was recorded is the alias used, and
				// with neither there is nothing to delete.
				if(TextUtils.isEmpty(selfCertAlias.getCkid())){
					if(!TextUtils.isEmpty(selfCertAlias.getAlias())){
						deleteExistCert(selfCertAlias.getAlias());
						MLog.e("asyImportSM2Cert", "del alias:" + selfCertAlias.getAlias());
					}
				}else{
					deleteExistCert(selfCertAlias.getCkid());
					MLog.e("asyImportSM2Cert", "del ckid:" + selfCertAlias.getCkid());
				}
			}
		}
		// Reached only without an exception, since a failure propagates out of the finally block;
		// the old certificate is then removed by serial number.
		if (cert != null && !TextUtils.isEmpty(cert.getOldCertSn())) {
			delOldCert(cert.getOldCertSn());
			MLog.e("asyImportSM2Cert", "del sn:" + cert.getOldCertSn());
		}
	}

	/**
	 * 申请RSA证书，第一步生成P10请求
	 * 
	 * @param subject
	 *            证书主题
	 * @param pwd
	 *            密钥库密码
	 * @param p10Alg
	 *            证书RSA证书强度
	 * @param attrMap
	 *            附加属性
	 * @return 证书导入选项
	 * @throws PNXCertException
	 */
	public SelfCertAlias asyGenRsaCert(String subject, String pwd, int p10Alg,Map<CertAndroidAttrEnum, String> attrMap)
			throws PNXCertException {
		// RSA counterpart of asyGenSM2Cert. It does not call reset first, so an earlier error code
		// survives until something else clears it.
		String alias = null;
		P10RequestData p10RequestData= null;
		boolean success = false;
		try {
			// 生成P10
			MLog.i("CertSize", "keySize:" + p10Alg);
			certHandler.setPrivateKeyPassWord(pwd);
			// 生成RSA密钥对及P10，并根据P10生成别名
			 p10RequestData= genRSAP10(subject, p10Alg);
			 // p10Alg is used as the RSA key size passed to genRSAP10, which also wraps subject
			 // into a CN-based DN.
			 String p10Request = p10RequestData.getP10Request();
			 alias = genP10Alias(p10Request);
			 MLog.e("-+-+-+-+ p10alias", "sm2 p10alias:" + alias + ",ckid:"
						+ p10RequestData.getCKID()+"-+-+-+-+");
			// The request body is built with the XML-style builder and is not sent; the caller
			// sends it and stores the reply for asyImportRSACert.
			SelfCertAlias selfCertAlias = asyGetImportCertInfo(subject,
					p10Request, p10Request, getAndroidAttrMap(attrMap));
			selfCertAlias.setAlias(alias);
			selfCertAlias.setCkid(p10RequestData.getCKID());
			selfCertAlias.setType("RSA");
			selfCertAlias.setPwd(pwd);
			// success marks that the key must be kept for the import step; before it is set, any
			// failure removes the key.
			success = true;
			return selfCertAlias;
		}  catch (PNXCertException e0100110) {
			MLog.e("asyGenRsaCert", "PNXCertException", e0100110);
			throw e0100110;
		} catch (PNXClientException e) {
			MLog.e("asyGenRsaCert", "PNXClientException", e);
			throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			MLog.e("asyGenRsaCert", "Exception", e);
			throw new PNXCertException("C0100103", e);
		} finally {
			// 失败时删除已生成的密钥
			if (!success && alias != null) {
				if(certHandler instanceof HardHandler){
					if(p10RequestData != null){
						//硬件设备按CKID删除
						deleteExistCert(p10RequestData.getCKID());
						MLog.e("asyGenRsaCert", "del ckid:" + p10RequestData.getCKID());
					}
				}else{
					deleteExistCert(alias);
					MLog.e("asyGenRsaCert", "del p10alias:" + alias);
				}
			}
		}
	}

	/**
	 * 导入RSA证书
	 * 
	 * @param selfCertAlias
	 *            证书导入选项
	 * @throws PNXCertException
	 */
	public void asyImportRSACert(SelfCertAlias selfCertAlias)
			throws PNXCertException {
		// 1.检测密钥库保护密码
		if (selfCertAlias == null)
			throw new PNXCertException("C0100101", "selfAlias is null");
		// Validation comes before any handler call. This method does not call reset.
		if(TextUtils.isEmpty(selfCertAlias.getPwd()))
			throw new PNXCertException("C0100101");
		MLog.i("asyImportRSACert", "selfCertAlias:" + selfCertAlias);
		// Same shape as asyImportSM2Cert, but saving goes through saveRSACert with the CKID as its
		// password argument.
		CertResponse cert = null;
		boolean success = false;
		try {
			// 设置私钥保护密码
			certHandler.setPrivateKeyPassWord(selfCertAlias.getPwd());
			cert = asyParseImportCertXml(selfCertAlias);
			// 3.3. 证书解析验证错误，抛出异常
			if (this.verfiyCertResponseFail(cert, "RSA", true))
				throw new PNXCertException("C0100105");
			// isSave is true and no key pair is passed, matching the one-step RSA flows.
			saveRSACert(cert, selfCertAlias.getAlias(), selfCertAlias.getCkid(),true, null);
			success = true;
		} catch (PNXCertException e0100111) {
			MLog.e("asyImportRSACert", "PNXCertException", e0100111);
			throw e0100111;
		} catch (PNXClientException e) {
			MLog.e("asyImportRSACert", "PNXClientException", e);
			throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			MLog.e("asyImportRSACert", "Exception", e);
			throw new PNXCertException("C0100111", e);
		} finally {
			// 导入失败时删除已生成的密钥
			if (!success) {
				// The CKID is used for cleanup when present, otherwise the alias; with neither set
				// nothing is deleted.
				if(TextUtils.isEmpty(selfCertAlias.getCkid())){
					if(!TextUtils.isEmpty(selfCertAlias.getAlias())){
						deleteExistCert(selfCertAlias.getAlias());
						MLog.e("asyImportRSACert", "del alais:" + selfCertAlias.getAlias());
					}
				}else{
					deleteExistCert(selfCertAlias.getCkid());
					MLog.e("asyImportRSACert", "del ckid:" + selfCertAlias.getCkid());
				}
			}
		}
		// Old-certificate removal runs only after a successful save, because failures leave the
		// method from the finally block.
		if (cert != null && !TextUtils.isEmpty(cert.getOldCertSn())) {
			delOldCert(cert.getOldCertSn());
			MLog.e("asyImportRSACert", "del sn:" + cert.getOldCertSn());
		}

	}

	/**
	 * Wraps the subject into "CN=<subject>,C=CN" before asking the handler for an SM2 P10. An
	 * empty subject throws C0100102, and other handler failures become C0100107.
	 */
	private P10RequestData genSM2P10(String subject, int length)
			throws PNXCertException {
		// 1.拼装DN
		subject = createSubject(subject);
		// length is passed through unchanged; every caller in this class passes 1024.
		try {
			// 2.生成P10
			P10RequestData p10 = certHandler.genP10Request(subject, "SM2", length);
			return p10;
		} catch (PNXCertException e0100103) {
			MLog.e("genSM2P10", "generate SM2 P10 requestData PNXCertException", e0100103);
			throw e0100103;
		} catch (Exception e) {
			MLog.e("genSM2P10", "generate SM2 P10 requestData Exception", e);
			throw new PNXCertException("C0100107", e);
		}
	}




	/**
	 * 生成SM2P10请求文件
	 * 
	 * @param subject
	 *            证书主题
	 * @param indexInt
	 *            秘钥索引
	 * @param pinCode
	 *            口令
	 * @param extensions
	 *            证书扩展
	 * @return 生成SM2P10请求文件数据
	 * @throws PNXCertException
	 *             PNX证书异常
	 */
	private P10RequestData genSM2P10(String subject, int indexInt, String pinCode, Extension[] extensions)
			throws PNXCertException {
		// The subject is passed verbatim. getSM2P10WitchCredential calls this with indexInt 0.
		P10RequestData data = null;
		try {
			// A null extensions array selects the handler method without extensions; a non-null
			// array, even an empty one, selects the one that takes them.
			if (extensions == null) {
				data = certHandler.genP10RequestWithSubject(subject, "SM2", indexInt, pinCode);
			} else {
				data = certHandler.genP10RequestWithSubject(subject, "SM2", indexInt, pinCode,
						extensions);
			}
		} catch (PNXCertException e) {
			MLog.e("genSM2P10", "genSM2P10 SM2 P10 requestData PNXCertException", e);
			throw e;
		} catch (Exception e) {
			MLog.e("genSM2P10", "genSM2P10 SM2 P10 requestData Exception", e);
			throw new PNXCertException("C0100107", e);
		}
		return data;
	}

	/**
	 * 保存SM2证书
	 * 
	 * @param response
	 *            服务请求返回对象
	 * @param certSuffix
	 *            证书后缀
	 * @param hardDevId
	 *            证书id
	 * @param containerName
	 *            用户容器标识
	 * @param isDouble
	 *            是否是双证
	 */
	private void saveSM2Cert(CertResponse response, String certSuffix, String hardDevId, String containerName,
			boolean isDouble) throws Exception {
		// Callers pass the P10 alias in certSuffix, the password or null in hardDevId, and the
		// CKID or null in containerName.
		X509Cert[] p7bCerts = null;
		// The signing chain is parsed without a null check on the array; verfiyCertResponseFail
		// has already required a non-empty p7b.
		p7bCerts = getP7bCert(response, false);
		for (X509Cert cert : p7bCerts) {
			// Only the certificate whose Base64 SHA-1 public-key digest equals certSuffix is
			// stored. If none matches, C0100113 is thrown after the loop, as for RSA.
			if (!certSuffix.equals(getSoftAlias(cert.getPublicKey()))) {
				continue;
			} else {
				// 保存双证
				if (response.getDoubleP7b() != null && !response.getDoubleP7b().isEmpty()) {
					// Reached only for the signing-chain entry whose public-key digest equals
					// certSuffix, so only that certificate is paired.
					X509Cert[] doubleCertList = getP7bCert(response, true);
					for (X509Cert doubCert : doubleCertList) {
						// 当双证的Subject一致时确认为配对的签名证书与加密证书
						if (cert.getSubject().equals(doubCert.getSubject())) {
							MLog.i("DoubleCert", "create subject=>" + cert.getSubject() + ",cert ing");
							byte[] keyArray = null;
							// The encrypted private key is decoded only when isDouble is true. The
							// delay and same-key import paths pass false, so keyArray stays null
							// for them.
							if (isDouble) {
								// 获取加密私钥数据
								keyArray = Base64.decode(response.getDoubleEncryptedPrivateKey());
							}
							certHandler.saveSM2DoubleCert(containerName, cert, doubCert, keyArray, hardDevId,
									certSuffix, isDouble);
							// 配对成功 退出双层循环
							return;
						}
					}
					// 未找到配对的加密证书
					throw new PNXCertException("C0100113", new Exception());
				} else {
					MLog.i("signleCert", "create subject=>" + cert.getSubject() + ",cert ing");
					// 保存单证
					certHandler.saveSM2Cert(containerName, cert, hardDevId, certSuffix, isDouble);
					return;
				}
			}
		}
		// Reached when no certificate in the signing chain has the expected public-key digest,
		// including when the chain is empty.
		throw new PNXCertException("C0100113", new Exception());
	}

	/**
	 * 保存RSA证书
	 * 
	 * @param pk
	 *            证书对象
	 * @param password
	 *            证书密码
	 * @param certChain
	 *            证书链
	 * @param key
	 *            秘钥别名
	 * @throws PKIException
	 *             证书异常
	 * @throws IOException
	 *             io异常
	 */
	private void savePfxCert(JKey pk, String password, X509Cert certChain, String key) throws PKIException, IOException {
		// Stores a single (non-double) SM2 key; type 1 selects the .p12 file name.
		savePfxCert(pk, password, certChain, key, 1);
	}

	/**
	 * 保存RSA证书
	 * 
	 * @param pk
	 *            证书对象
	 * @param password
	 *            证书密码
	 * @param certChain
	 *            证书
	 * @param key
	 *            秘钥别名
	 * @param type
	 *            秘钥类型 1：单证 其他：双证
	 * @throws PKIException
	 *             证书异常
	 * @throws IOException
	 *             io异常
	 */
	private void savePfxCert(JKey pk, String password, X509Cert certChain, String key, int type)
			throws PKIException, IOException {

		// key is a Base64 alias and may contain '/', so it goes through convertBase64Biagonal
		// before it becomes part of a file name.
		String keyPathAlias = FileUtil.convertBase64Biagonal(key);// 文件名重新处理
		String certpath = null;
		// 单证
		if (type == 1) {
			// Type 1 writes "<alias>.p12"; any other value writes "<alias>.doublep12".
			certpath = FileUtil.buildFilePathByChdir(keyPathAlias, ".p12");
		} else {
			// The key file name varies by type, but the certificate below is written to the same
			// "<alias>.cer" path for both types.
			certpath = FileUtil.buildFilePathByChdir(keyPathAlias, ".doublep12");
		}
		// 生成国密证书文件
		generateSmFile(pk, certChain, password, certpath);
		// 生成证书文件
		generateCertFile(FileUtil.buildFilePathByChdir(keyPathAlias, ".cer"), certChain.getEncoded());
	}

	/**
	 * 从CA服务器获取证书
	 * 
	 * @param downParam
	 *            下载参数
	 * @param subject
	 *            证书主题
	 * @param pinCode
	 *            口令
	 * @param gateWayUrl
	 *            网关URL
	 * @param gatewayPort
	 *            网关端口
	 * @param hearderParam
	 *            请求参数
	 * @return 证书响应对象
	 * @throws PNXCertException
	 *             PNX证书异常
	 * @throws NetException
	 *             网络异常
	 */
	private CertResponse requestCertsFromCA(String downParam, String subject, String pinCode, String gateWayUrl,
			int gatewayPort, Map<String, String> hearderParam) throws PNXCertException, NetException {
		// Sends a certificate request to the gateway and returns the parsed response. A non-"0"
		// gateway code is thrown as C0100103, with the message "code[message]"; for example code
		// 12 with text "bad" gives "12[bad]".
		CertResponse certResponse = null;
		String msg = "";
		// An empty JSONMODEL_PATH selects the XML-style gateway format; otherwise the JSON
		// endpoint under that path is used.
		if (TextUtils.isEmpty(CertUrlUtil.JSONMODEL_PATH)) {
			String content = MessageAssembly.appendCABodyRequest(downParam, subject, pinCode, hearderParam)
					.toString();
			MLog.i("requestCertsFromCA", "RequestCertsFromCA INPARAM length:" + content.length());

			Map<String, String> headerParams = new HashMap<String, String>();
			String serviceType = "CERTMAKEBYIDENTIFIER";
			headerParams.put("Service-Type", serviceType);
			// The XML request uses the service name as its request URL and SSL model 1 rather than
			// SSLModel.getMODEL().
			ConnectParam connectParam = new ConnectParam(gateWayUrl, gatewayPort, "CERTMAKEBYIDENTIFIER", 1);
			connectParam.setHeaderParams(headerParams);
			connectParam.setBodyParams(content);
			// The raw reply bytes are parsed by GwReponseParse, and its errorcode field carries
			// the result.
			byte[] b = NetExecutors.getHttpExecutor().execute(connectParam);
			certResponse = GwReponseParse.parserCertResponse(b);
			// In the XML format success is errorcode "0"; the JSON branch reads errCode and
			// message instead.
			if (!certResponse.getErrorcode().equals("0")) {
				msg = CommonUtil.buildString(certResponse.getErrorcode(), "[", certResponse.getErrormsg(), "]");
				throw new PNXCertException("C0100103", msg);
			}
		} else {

			// The JSON body is built by MakeRequest from the same four inputs and posted to
			// "<JSONMODEL_PATH>/cert_make_by_identifier" with a JSON content type.
			String content = MakeRequest.makeCertRequest(downParam, subject, pinCode, hearderParam);
			ConnectParam connectParam = new ConnectParam(gateWayUrl, gatewayPort,
					CertUrlUtil.JSONMODEL_PATH + "/cert_make_by_identifier", 1);
			Map<String, String> headerParams = new HashMap<String, String>();
			String serviceType = "CERTMAKEBYIDENTIFIER";
			headerParams.put("Service-Type", serviceType);
			headerParams.put("Content-Type", "application/json");
			connectParam.setBodyParams(content);
			connectParam.setHeaderParams(headerParams);
			byte[] b = NetExecutors.getHttpExecutor().execute(connectParam);
			// ResponseFactory extracts the body from the reply, and fastjson maps it onto
			// CertResponse.
			certResponse = JSON.parseObject(ResponseFactory.getInstance().getBodey(b), CertResponse.class);
			if (!certResponse.getErrCode().equals("0")) {
				msg = CommonUtil.buildString(certResponse.getErrCode(), "[", certResponse.getMessage(), "]");
				throw new PNXCertException("C0100103", msg);
			}
		}
		return certResponse;
	}

	/**
	 * Same two formats, URLs and error handling as the six-argument requestCertsFromCA, but the
	 * body is built by the encrypted-request builders.
	 */
	private CertResponse requestCertsFromCAByEnc(String downParam, String subject, String pinCode,
			String gateWayUrl, int gatewayPort, Map<String, String> hearderParam)
			throws PNXCertException, NetException {
		CertResponse certResponse = null;
		String msg = "";
		// XML-style when JSONMODEL_PATH is empty, JSON otherwise.
		if (TextUtils.isEmpty(CertUrlUtil.JSONMODEL_PATH)) {

			String content = "";
			// Building the body can fail with an IOException or anything else. Both become
			// C0100103 carrying the original message, so no raw Throwable leaves this method.
			try {
				content = MessageAssembly.appendCABodyEncRequest(downParam, subject, pinCode, hearderParam)
						.toString();
			} catch (IOException e) {
				MLog.e("certsdk", "requestCertsFromCAByEnc", e);
				throw new PNXCertException("C0100103", e.getMessage(), e);
			} catch (Throwable e) {
				// This catch also takes Errors, so even those surface as PNXCertException
				// C0100103.
				MLog.e("certsdk", "requestCertsFromCAByEnc", e);
				throw new PNXCertException("C0100103", e.getMessage(), e);
			}
			MLog.i("requestCertsFromCA", "RequestCertsFromCA INPARAM length:" + content.length());

			Map<String, String> headerParams = new HashMap<String, String>();
			String serviceType = "CERTMAKEBYIDENTIFIER";
			headerParams.put("Service-Type", serviceType);
			ConnectParam connectParam = new ConnectParam(gateWayUrl, gatewayPort, "CERTMAKEBYIDENTIFIER", 1);
			connectParam.setHeaderParams(headerParams);
			connectParam.setBodyParams(content);
			byte[] b = NetExecutors.getHttpExecutor().execute(connectParam);
			certResponse = GwReponseParse.parserCertResponse(b);
			if (!certResponse.getErrorcode().equals("0")) {
				msg = CommonUtil.buildString(certResponse.getErrorcode(), "[", certResponse.getErrormsg(), "]");
				throw new PNXCertException("C0100103", msg);
			}
		} else {

			String content = "";
			try {
				content = MakeRequest.makeCertEncRequest(downParam, subject, pinCode, hearderParam);
			} catch (IOException e) {
				MLog.e("certsdk", "requestCertsFromCAByEnc", e);
				throw new PNXCertException("C0100103", e.getMessage(), e);
			} catch (Throwable e) {
				MLog.e("certsdk", "requestCertsFromCAByEnc", e);
				throw new PNXCertException("C0100103", e.getMessage(), e);
			}
			ConnectParam connectParam = new ConnectParam(gateWayUrl, gatewayPort,
					CertUrlUtil.JSONMODEL_PATH + "/cert_make_by_identifier", 1);
			Map<String, String> headerParams = new HashMap<String, String>();
			String serviceType = "CERTMAKEBYIDENTIFIER";
			headerParams.put("Service-Type", serviceType);
			headerParams.put("Content-Type", "application/json");
			connectParam.setBodyParams(content);
			connectParam.setHeaderParams(headerParams);
			byte[] b = NetExecutors.getHttpExecutor().execute(connectParam);
			// The JSON reply body is mapped onto CertResponse, and errCode "0" means success.
			certResponse = JSON.parseObject(ResponseFactory.getInstance().getBodey(b), CertResponse.class);
			if (!certResponse.getErrCode().equals("0")) {
				msg = CommonUtil.buildString(certResponse.getErrCode(), "[", certResponse.getMessage(), "]");
				throw new PNXCertException("C0100103", msg);
			}
		}
		return certResponse;
	}

	/**
	 * 从CA服务器申请并下载证书
	 * 
	 * @param requsetparam
	 *            请求参数
	 * @param subject
	 *            证书主题
	 * @param pinCode
	 *            口令
	 * @param keyType
	 *            秘钥类型
	 * @param extensions
	 *            extensions
	 * @param gateWayUrl
	 *            网关URL
	 * @param gatewayPort
	 *            网关端口
	 * @param hearderParam
	 *            请求参数
	 * 
	 * @return 证书响应对象
	 * @throws PNXCertException
	 * @throws NetException
	 */
	private CertResponse requestCertsFromCA(String requsetparam, String subject, String pinCode, String keyType,
			String extensions, String gateWayUrl, int gatewayPort, Map<String, String> hearderParam)
			throws PNXCertException, NetException {

		// JSON-only request that applies for and downloads a certificate in one call, posted to
		// "<JSONMODEL_PATH>/cert_apply_and_down".
		CertResponse certResponse = null;
		// The device identifier from context.getDevIDFilter() is added to the body alongside the
		// caller's header map.
		String content = MakeRequest.makeApplyAndDownRequest(requsetparam, subject, pinCode, keyType, extensions,
				context.getDevIDFilter(), hearderParam);
		MLog.i("requestCertsFromCA", "RequestCertsFromCA INPARAM length:" + content.length());
		// Unlike the cert_make_by_identifier requests, this one takes its SSL model from
		// SSLModel.getMODEL().
		ConnectParam connectParam = new ConnectParam(gateWayUrl, gatewayPort,
				CertUrlUtil.JSONMODEL_PATH + "/cert_apply_and_down", SSLModel.getMODEL());
		connectParam.setBodyParams(content);
		Map<String, String> headerParams = new HashMap<String, String>();
		String serviceType = "CERTAPPLYANDDOWN";
		headerParams.put("Service-Type", serviceType);
		headerParams.put("Content-Type", "application/json");
		connectParam.setHeaderParams(headerParams);
		byte[] b = NetExecutors.getHttpExecutor().execute(connectParam);
		String responseData = "";
		try {
			// UTF-8 is a charset every Java platform must support, so the
			// UnsupportedEncodingException branch does not occur in practice.
			responseData = new String(b, "UTF-8");
			MLog.i("parserCertResponse", "parserCertResponse OUTPARAM:" + responseData);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The whole decoded reply is parsed as JSON directly, without ResponseFactory.
		certResponse = JSON.parseObject(responseData, CertResponse.class);
		// A non-"0" errCode is thrown as C0100103 with "errCode[message]".
		if (!certResponse.getErrCode().equals("0")) {
			String msg = CommonUtil.buildString(certResponse.getErrCode(), "[", certResponse.getMessage(), "]");
			throw new PNXCertException("C0100103", msg);
		}
		return certResponse;
	}

	/**
	 * Builds, without sending, the XML-style request body for the two-step flows, wrapped in a
	 * SelfCertAlias that carries the service name and the Service-Type header.
	 */
	private SelfCertAlias asyGetImportCertInfo(String downParam, String subject, String pin,
			Map<String, String> headerParam) {
		// The body is always XML-style, whatever JSONMODEL_PATH holds, so the caller must send it
		// to a gateway that accepts that format.
		String body = MessageAssembly.appendCABodyRequest(downParam, subject, pin, headerParam).toString();
		// Both the constructor argument and the Service-Type header are CERTMAKEBYIDENTIFIER, the
		// same service the one-step XML requests use.
		SelfCertAlias selfAlias = new SelfCertAlias("CERTMAKEBYIDENTIFIER");
		selfAlias.setHeaderByKey("Service-Type", "CERTMAKEBYIDENTIFIER");
		MLog.i("asyGetImportCertInfo", "selfAlias self:" + selfAlias);
		selfAlias.setRequest(body);
		return selfAlias;

	}

	/**
	 * Parses the gateway reply the caller stored in the SelfCertAlias. A missing or empty reply
	 * throws C0100126.
	 */
	private CertResponse asyParseImportCertXml(SelfCertAlias selfAlias) throws PNXCertException {
		CertResponse certResponse = null;
		// Both a null object and an empty reply string are rejected before parsing.
		if (selfAlias == null || TextUtils.isEmpty(selfAlias.getReponse())) {
			throw new PNXCertException("C0100126");
		}
		// The stored reply text is turned into bytes with the platform default charset and parsed
		// with the same XML-style parser as the one-step flow.
		certResponse = GwReponseParse.parserCertResponse(selfAlias.getReponse().getBytes());
		if (!certResponse.getErrorcode().equals("0")) {
			String msg = CommonUtil.buildString(certResponse.getErrorcode(), "[", certResponse.getErrormsg(), "]");
			throw new PNXCertException("C0100103", msg);
		}
		return certResponse;
	}

	/**
	 * The caller chooses the request URL and SSL model here. downParam is not used: the body is
	 * built with an empty first field.
	 */
	private CertResponse requestCertsFromCA(String downParam, String subject, String pinCode, String keyType,
			int sslModel, String gateWayUrl, int gatewayPort, String requestUrl, Map<String, String> headerParams)
			throws NetException, PNXCertException {
		// keyType and headerParams go into the body; the HTTP headers are a separate map holding
		// only Service-Type.
		String requsetparam = MessageAssembly.appendCABodyRequest("", subject, pinCode, keyType, headerParams)
				.toString();

		Map<String, String> headerParams2 = new HashMap<String, String>();
		String serviceType = "CERTMAKEBYIDENTIFIER";
		headerParams2.put("Service-Type", serviceType);
		ConnectParam connectParam = new ConnectParam(gateWayUrl, gatewayPort, requestUrl, sslModel);
		connectParam.setHeaderParams(headerParams2);
		connectParam.setBodyParams(requsetparam);
		byte[] b = NetExecutors.getHttpExecutor().execute(connectParam);
		// Replies on this path are parsed with parserWMCertResponse rather than
		// parserCertResponse.
		CertResponse certResponse = GwReponseParse.parserWMCertResponse(b);
		if (!certResponse.getErrorcode().equals("0")) {
			String msg = CommonUtil.buildString(certResponse.getErrorcode(), "[", certResponse.getErrormsg(), "]");
			throw new PNXCertException("C0100103", msg);
		}
		return certResponse;

	}

	/**
	 * Lists key-store entries plus, for a SoftHandler, SM2 certificates kept as .cer files. Each
	 * is converted to a CertEntry with its encryption certificate, key type and expiry flag.
	 */
	public List<CertEntry> getCertList() throws PNXCertException {
		List<KeyEntry> keyEntrys = getKeyEntryList();
		List<CertEntry> certEntrys = new ArrayList<CertEntry>();
		if (keyEntrys != null) {
			for (KeyEntry entry : keyEntrys) {
				// Soft entries whose alias contains "_dle" anywhere are skipped. They hold the
				// encryption half, which tranceKeyEntry attaches to the signing entry; for example
				// "abc" and "abc_dle" list as one entry "abc".
				if (certHandler instanceof SoftHandler) {// 软排除 _dle的后缀
					if (entry.getAilas().lastIndexOf("_dle") == -1) {
						certEntrys.add(tranceKeyEntry(entry));
					}
				} else if (certHandler instanceof HardHandler) {
					certEntrys.add(tranceKeyEntry(entry));
				}
			}
		}
		// Only a SoftHandler adds the file-based SM2 certificates; a handler that is neither soft
		// nor hard contributes nothing from the key store.
		if (certHandler instanceof SoftHandler) {
			certEntrys.addAll(loadSM2Certs());
		}
		return certEntrys;

	}

	/**
	 * reset runs here, so every getCertList call clears the stored error code, including calls
	 * made in the middle of other flows.
	 */
	private List<KeyEntry> getKeyEntryList() throws PNXCertException {
		reset();
		List<KeyEntry> keyEntrys = null;
		try {
			keyEntrys = certHandler.getKeyEntryList();
		} catch (IOException e) {
			MLog.e("getKeyEntryList", "IOException", e);
			throw new PNXCertException("C0100001", e);
		} catch (Exception e) {
			MLog.e("getKeyEntryList", "Exception", e);
			// Any non-IO exception becomes C0100002, including a PNXCertException from the
			// handler, whose own code is replaced.
			throw new PNXCertException("C0100002", e);
		}
		return keyEntrys;
	}

	/**
	 * 加载软件 Sm2证书 ，只加载x509
	 * 
	 * @return
	 * @throws PNXCertException
	 */
	private List<CertEntry> loadSM2Certs() throws PNXCertException {
		// Reads every ".cer" file in the cache directory and keeps those CommonUtil.isSM2Cert
		// accepts. Any failure aborts the whole list with C0100001.
		List<CertEntry> sm2CertsEntrys = new ArrayList<CertEntry>();
		// A null or empty file array yields an empty list.
		File[] certs = FileUtil.loadFilesByEXT(PNXConfigConstant.CACHEDIR, ".cer");
		try {
			if (certs != null && certs.length > 0) {
				for (File cert : certs) {

					X509Cert x509Cert = new X509Cert(new FileInputStream(cert));
					if (CommonUtil.isSM2Cert(x509Cert)) {
						CertEntry entry = new CertEntry();
						// The alias is rebuilt from the certificate's public key digest, then
						// passed through convertBase64Biagonal so it matches the file-name form of
						// the alias.
						entry.setAilas(FileUtil.convertBase64Biagonal(getAlias(x509Cert.getPublicKey())));
						setCertEntry(entry, x509Cert);
						entry.setKeyType("SM2");
						// The encryption certificate is looked up at the same path with
						// ".doublecer" in place of ".cer"; String.replace swaps every occurrence
						// in the absolute path.
						String abPath = cert.getAbsolutePath().replace(".cer", ".doublecer");
						File doubleCert = new File(abPath);
						if (doubleCert.exists()) {
							X509Cert doubleX509Cert = new X509Cert(new FileInputStream(doubleCert));
							entry.setBase64EncCert(new String(Base64.encode(doubleX509Cert.getEncoded())));

						}
						// setCertEntry may leave the Base64 certificate null when encoding fails.
						// Parsing problems here are only logged, so the entry is still listed
						// without its key and extension fields.
						if (entry.getBase64Cert() != null) {
							try {
								x509Cert = new X509Cert(entry.getBase64Cert().getBytes());
								entry.setSignPubKey(( x509Cert.getPublicKey()).getKey());
								entry.setSignExtensions(getExtensions(x509Cert));
							} catch (Throwable e) {
								MLog.e("cert", "setSignExtensions", e);
							}
						}

						if (entry.getBase64EncCert() != null) {
							try {
								x509Cert = new X509Cert(entry.getBase64EncCert().getBytes());
								entry.setEncryptPubKey(( x509Cert.getPublicKey()).getKey());
								entry.setEncryptExtensions(getExtensions(x509Cert));
							} catch (Throwable e) {
								MLog.e("cert", "setEncryptExtensions", e);
							}
						}

						sm2CertsEntrys.add(entry);
					}
				}
			}
		} catch (Exception e) {
			// A single bad file fails the whole listing, and no partial list is returned.
			MLog.e("loadSM2Certs", "Exception", e);
			throw new PNXCertException("C0100001", e);
		}
		MLog.d("SM2 Certs num", sm2CertsEntrys.size() + " ");
		return sm2CertsEntrys;
	}

	/**
	 * Turns a key-store entry into a CertEntry. The encryption certificate is looked up under the
	 * same alias for a HardHandler and under alias + "_dle" for a SoftHandler.
	 */
	private CertEntry tranceKeyEntry(KeyEntry entry) {
		CertEntry cert = new CertEntry();
		cert.setAilas(entry.getAilas());
		setCertEntry(cert, entry.getCert());
		// Failures while fetching the encryption certificate are only logged, so the entry is
		// still returned without it.
		if (certHandler instanceof HardHandler) {
			try {
				KeyEntry entry2 = certHandler.getPublicEncKeyEntry(cert.getAilas());
				if (entry2 != null) {
					cert.setBase64EncCert(new String(Base64.encode(entry2.getCert().getEncoded())));
				}

			} catch (Throwable e) {
				MLog.e(TAG, "HardHandler tranceKeyEntry", e);
			}

		} else if (certHandler instanceof SoftHandler) {
			try {
				// This suffix matches the one getCertList skips and the one importDoubleP12 stores
				// the second entry under.
				KeyEntry entry2 = certHandler.getPublicEncKeyEntry(cert.getAilas() + "_dle");
				if (entry2 != null && entry2.getCert() != null) {
					cert.setBase64EncCert(new String(Base64.encode(entry2.getCert().getEncoded())));
				}
			} catch (Throwable e) {
				MLog.e(TAG, "SoftHandler tranceKeyEntry", e);
			}
		}
		try {
			// Any key type starting with "SM" is reported as SM2, and everything else as RSA. If
			// reading the type fails, keyType is left unset.
			if(entry.getCert().getPublicKey().getKeyType().startsWith("SM")){
				cert.setKeyType("SM2");
			} else {
				cert.setKeyType("RSA");
			}
		} catch (Exception e1) {
			MLog.e(TAG, "tranceKeyEntry", e1);
		}
		// The signing public key and extensions are parsed again from the Base64 text set by
		// setCertEntry; failures only leave those fields empty.
		if (cert.getBase64Cert() != null) {
			try {
				X509Cert x509Cert = new X509Cert(cert.getBase64Cert().getBytes());
				cert.setSignPubKey(( x509Cert.getPublicKey()).getKey());
				cert.setSignExtensions(getExtensions(x509Cert));
			} catch (Throwable e) {
				MLog.e("cert", "setSignExtensions", e);
			}
		}

		if (cert.getBase64EncCert() != null) {
			try {
				X509Cert x509Cert = new X509Cert(cert.getBase64EncCert().getBytes());
				cert.setEncryptPubKey(( x509Cert.getPublicKey()).getKey());
				cert.setEncryptExtensions(getExtensions( x509Cert));
			} catch (Throwable e) {
				MLog.e("cert", "setEncryptExtensions", e);
			}
		}

		return cert;
	}

	/**
	 * Copies the displayed fields from the certificate and computes the expiry flag from notAfter.
	 */
	private void setCertEntry(CertEntry cert, X509Cert x509Cert) {
		cert.setIssuer(x509Cert.getIssuer());
		cert.setNotAfter(x509Cert.getNotAfter());
		cert.setNotBefore(x509Cert.getNotBefore());
		cert.setSerialNumber(x509Cert.getSerialNumber());
		cert.setSubject(x509Cert.getSubject());
		cert.setVersion(x509Cert.getVersion());
		cert.setSignalGid(x509Cert.getSignatureAlgName());
		cert.setStringSerialNumber(x509Cert.getStringSerialNumber());
		// The flag is "1", "2", "3" or "" for a null date, as computed by
		// differentDaysByMillisecond.
		String falg = differentDaysByMillisecond(cert.getNotAfter());
		cert.setExpireFlag(falg);
		// A Base64 encoding failure is only logged, leaving base64Cert null; callers then skip the
		// fields derived from it.
		try {
			cert.setBase64Cert(new String(Base64.encode(x509Cert.getEncoded())));
		} catch (PKIException e) {
			MLog.e("setCertEntry", "PKIException", e);
		}

	}

	/**
	 * Classifies an expiry date relative to now.
	 */
	public String differentDaysByMillisecond(Date date) {
		if (date == null) {
			return "";
		}
		Date today = new Date();
		long diff = date.getTime() - today.getTime();
		// Any date already past gives "2".
		if (diff < 0) {
			// 过期
			return "2";
		}
		// 2592000000 ms is 30 × 86,400,000, i.e. 30 days, inclusive. For example, a date 10 days
		// ahead (864,000,000 ms) gives "3", and 31 days ahead gives "1".
		if (diff <= 2592000000L) {
			// 30天内过期
			return "3";
		}
		// 正常
		return "1";
	}

	/**
	 * Same digest as genP10Alias, Base64 of SHA-1 over the key bytes, so a certificate and the P10
	 * made from the same key get the same alias.
	 */
	private String getAlias(JKey jkey) throws PNXCertException {
		String alias = "";
		try {
			// Unlike genP10Alias and getSoftAlias, this method initializes the software library
			// before opening the session.
			JCrypto.getInstance().initialize("JSOFT_LIB", null);
			byte[] resultByte = JCrypto.getInstance().openSession("JSOFT_LIB").digest(
					new Mechanism("SHA1"), jkey.getKey());
			alias = new String(Base64.encode(resultByte));
		} catch (PKIException e) {
			MLog.e("getAlias", "generate Cert pubkey digest PKIException", e);
			throw new PNXCertException("C0100109", e);
		}
		return alias;
	}

	/**
	 * Same digest as getAlias without the initialize call. It is declared to throw Exception, so
	 * any non-PKI failure passes through unwrapped.
	 */
	private String getSoftAlias(JKey jkey) throws Exception {
		String alias = "";
		try {
			byte[] resultByte = JCrypto
					.getInstance()
					.openSession("JSOFT_LIB", null)
					.digest(new Mechanism("SHA1"),
							jkey.getKey());
			alias = new String(Base64.encode(resultByte));
		} catch (PKIException e) {
			MLog.e("getSoftAlias", "generate Cert pubkey digest PKIException", e);
			throw new PNXCertException("C0100109", e);
		}
		return alias;

	}

	/**
	 * Builds "CN=<identity>,C=CN"; for example "user01" becomes "CN=user01,C=CN". An empty
	 * identity throws C0100102.
	 */
	private String createSubject(String identity) throws PNXCertException {
		String subject = "";
		if (CommonUtil.isEmpty(identity)) {
			throw new PNXCertException("C0100102");
		} else {
			MLog.i("cert Credential", identity);
			// The identity is inserted as-is, with no escaping of DN special characters.
			subject = CommonUtil.buildString("CN=", identity, ",C=CN");
		}
		return subject;
	}

	/***
	 * 删除证书
	 */
	public boolean deleteCert(String cert) throws PNXCertException {

		// Tries the SM2 file store first and falls back to the handler only when no SM2 files
		// exist for the name. No password is checked on this path.
		reset();
		boolean flag = false;
		try {

			// deleteSM2Cert returns true only when it found and removed SM2 files.
			if (deleteSM2Cert(cert)) {
				flag = true;
			} else {

				flag = certHandler.delKeyEntry(cert);

			}

		} catch (PNXCertException e) {
			MLog.e("deleteCert", "deleteCert PNXCertException", e);
			throw e;
		} catch (PNXClientException e) {
			MLog.e("deleteCert", "PNXClientException", e);
			throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			MLog.e("deleteCert", "deleteCert exception", e);
			throw new PNXCertException("C0100301", e);
		}
		return flag;
	}




    /**
     * 删除证书
     *
     * @param alias
     */
    public void deleteExistCert(String alias) {
        // Used for cleanup. The SM2 file store is tried first, then the handler, and every
        // exception is only logged so that a finally block never replaces the exception already
        // propagating.
        try {
            if (deleteSM2Cert(alias)) {
                MLog.i("deleteCert", "alias:" + alias + ",del sm2 soft cert success");
                return;
            }
            certHandler.delKeyEntry(alias);
            MLog.i("deleteCert", "alias:" + alias + ",del hard cert success");
        } catch (Exception e) {
            // A failure here leaves the key or files in place with no signal to the caller beyond
            // the log.
            MLog.e(TAG, "deleteCert exception", e);
        }
    }

    /**
     * 删除SM2证书（含分片文件）
     *
     * @param alias 别名
     * @return
     * @throws PNXCertException
     */
    private boolean deleteSM2Cert(String alias) throws PNXCertException {
        // Removes all files of a file-based SM2 certificate, whole or split, together with its
        // encryption half. The alias is used as given, without convertBase64Biagonal.
        boolean flag = false;
        String p12Path = FileUtil.buildFilePathByChdir(alias, ".p12");
        // The method acts only when either the whole .p12 or the split signing files exist;
        // otherwise it returns false and touches nothing.
        if (FileUtil.isFileExist(p12Path) || CertFileUtil.isSm2SplitFileExists(alias)) {
            String cerPath = FileUtil.buildFilePathByChdir(alias, ".cer");
            // The .cer file is deleted regardless of which storage form holds the key.
            FileUtil.deleteFile(cerPath);// 删除证书
            if (FileUtil.isFileExist(p12Path)) {
                FileUtil.deleteFile(p12Path);// 删除证书
                MLog.i("SM2Cert", "rm p alias:" + alias);
            } else {
                MLog.i("Split singleSM2Cert", "rm p alias:" + alias);
                CertFileUtil.deleteSignleSplitFile(alias);
            }

            // The encryption half is removed the same way: the .doublep12 when present, otherwise
            // its split files.
            String doubleP12Path = FileUtil.buildFilePathByChdir(alias, ".doublep12");
            String doubleCerPath = FileUtil.buildFilePathByChdir(alias, ".doublecer");
            FileUtil.deleteFile(doubleCerPath);// 删除证书
            if (FileUtil.isFileExist(doubleP12Path)) {
                FileUtil.deleteFile(doubleP12Path);// 删除证书
                MLog.i("SM2Cert", "rm dp alias:" + alias);
            } else {
                MLog.i("Split doubleSM2Cert", "rm p alias:" + alias);
                CertFileUtil.deleteDoubleSplitFile(alias);
            }
            flag = true;
        }
        return flag;
    }

    /**
     * 删除SM2非分片证书
     *
     * @param alias 别名
     * @return
     */
    private boolean deleteSplitSM2Cert(String alias) {
        // Removes only the whole-file form: the .p12 with its .cer and, if present, the .doublep12
        // with its .doublecer. Split files are not touched, and true means the .p12 existed.
        boolean flag = false;
        String p12Path = FileUtil.buildFilePathByChdir(alias, ".p12");
        if (FileUtil.isFileExist(p12Path)) {
            FileUtil.deleteFile(p12Path);// 删除证书
            String cerPath = FileUtil.buildFilePathByChdir(alias, ".cer");
            FileUtil.deleteFile(cerPath);// 删除证书公钥
            MLog.i("SM2Cert", "rm p alias:" + alias);
            flag = true;
        }
        // The encryption files are looked at only after the signing .p12 was found.
        if (flag) {
            String doubleP12Path = FileUtil.buildFilePathByChdir(alias, ".doublep12");
            if (FileUtil.isFileExist(doubleP12Path)) {
                FileUtil.deleteFile(doubleP12Path);// 删除证书
                String certPath = FileUtil.buildFilePathByChdir(alias,
                        ".doublecer");
                FileUtil.deleteFile(certPath);
                MLog.i("SM2Cert", "rm dp alias:" + alias);
                flag = true;
            }
        }
        return flag;
    }

    /**
     * 删除证书
     *
     * @param alias    证书别名
     * @param password 证书密码
     * @return
     * @throws PNXCertException
     */
    public boolean deleteCert(String alias, String password) throws PNXCertException {
        // Password-checked deletion: SM2 files are removed only when the password opens them, and
        // otherwise the handler decides with the same password.
        reset();
        try {
            // A wrong password on SM2 files throws C0100202 instead of returning false.
            if (deleteSM2Cert(alias, password)) {
                return true;
            }
            // The handler's delete result is returned as is, so false can mean the entry was not
            // removed.
            return certHandler.delKeyEntry(alias, password);
        } catch (PNXCertException e) {
            MLog.e("deleteCert", "deleteCert PNXCertException", e);
            this.setErrorCode(e.getErrorCode());
            throw e;
        } catch (PNXClientException e) {
            MLog.e("deleteCert", "PNXClientException", e);
            throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
        } catch (Exception e) {
            MLog.e("deleteCert", "deleteCert exception", e);
            throw new PNXCertException("C0100301", e);
        }
    }

    /**
     * 校验密码后删除SM2证书
     *
     * @param alias    证书别名
     * @param password 证书密码
     * @return
     * @throws PNXCertException
     */
    private boolean deleteSM2Cert(String alias, String password) throws PNXCertException, PNXClientException {
        // Returns false when no SM2 files exist, so that the caller falls back to the handler.
        // When the files exist, they are opened with the password first and deleted only if that
        // succeeds.
        KeyEntry keyEntry = null;
        boolean flag = false;
        String p12Path = FileUtil.buildFilePathByChdir(alias, ".p12");
        if (FileUtil.isFileExist(p12Path)) {
            // Loading with context and bind lets CertFileUtil apply the same password handling
            // used when the file was written.
            keyEntry = CertFileUtil.loadSM2KeyEntry(password, p12Path, context, bind);
            if (keyEntry == null) {
                throw new PNXCertException("C0100202");
            }
            // Deletion removes the split encryption files too, even though only the signing file
            // was opened.
            return deleteSM2Cert(alias);

        } else if (CertFileUtil.isSm2SplitFileExists(alias)) {
            keyEntry = CertFileUtil.loadSM2SplitFile(alias, password, context, bind);
            if (keyEntry == null) {
                throw new PNXCertException("C0100202");
            }
            return deleteSM2Cert(alias);
        }
        return flag;
    }

    /**
     * 修改证书密码
     *
     * @param alias       证书别名
     * @param password    旧密码
     * @param newPassword 新密码
     * @return
     * @throws PNXCertException
     */
    public boolean changeCertPwd(String alias, String password, String newPassword) throws PNXCertException {
        // Three storage forms are handled: a whole SM2 .p12, split SM2 files, and anything else
        // through the handler. In each SM2 form the encryption half is re-encrypted only after the
        // signing half succeeded.
        boolean updataResult = false;
        reset();
        try {
            KeyEntry keyEntry = null;
            String p12Path = FileUtil.buildFilePathByChdir(alias, ".p12");
            // The whole-file form is checked before the split form, so a name that has both is
            // handled as a whole file.
            if (FileUtil.isFileExist(p12Path)) {// 非分片
                try {
                    keyEntry = CertFileUtil.loadSM2KeyEntry(password, p12Path, context, bind);
                } catch (Exception ex) {
                    throw ex;
                }
                // The handler re-encrypts the loaded entry into the same path under the new
                // password.
                updataResult = certHandler.updateSM2Pwd(keyEntry, p12Path, newPassword);

                if (updataResult) {
                    String doubleP12Path = FileUtil.buildFilePathByChdir(alias, ".doublep12");
                    if (FileUtil.isFileExist(doubleP12Path)) {
                        // The encryption file is opened with the old password, so it must share
                        // the signing file's password. The returned value is the result of the
                        // last update attempted.
                        KeyEntry doublKeyEntry = CertFileUtil.loadSM2KeyEntry(password, doubleP12Path, context, bind);
                        if (doublKeyEntry != null) {
                            updataResult = certHandler.updateSM2Pwd(doublKeyEntry, doubleP12Path, newPassword);
                            MLog.i("changeCertPwd", "...dle success");
                        }
                    }
                }
            } else if (CertFileUtil.isSm2SplitFileExists(alias)) {// 分片
                // The caught exception is rethrown unchanged, so a bad password surfaces through
                // the outer handlers as C0100401 or C0100402.
                try {
                    keyEntry = CertFileUtil.loadSM2SplitFile(alias, password, context, bind);
                } catch (Exception ex) {
                    throw ex;
                }
                // ".jit" selects the signing split files and ".doublejit" the encryption ones.
                updataResult = updateSM2Pwd(alias, ".jit", newPassword, keyEntry);
                if (updataResult) {
                    // The encryption split files are updated only when the signing ones succeeded
                    // and the ".doublejit" set exists.
                    if (CertFileUtil.isSm2SplitFileExists(alias, ".doublejit")) {
                        KeyEntry doubleKeyEntry = CertFileUtil.loadSM2SplitFile(alias, password, context, bind, ".doublejit");
                        if (doubleKeyEntry != null) {
                            updataResult = updateSM2Pwd(alias, ".doublejit", newPassword, doubleKeyEntry);
                            MLog.i("changeCertPwd", "sm2doubleSplitpwdcert...dle success");
                        }
                    }
                }
            } else {
                // Non-SM2 entries are left entirely to the handler.
                updataResult = certHandler.changePassword(alias, password, newPassword);
            }

        } catch (PNXCertException e) {
            MLog.e("changeCertPwd", "PNXCertException", e);
            throw e;
        } catch (PKIException e) {
            MLog.e("changeCertPwd", "changeCertPwd PKIException", e);
            // A PKIException maps to C0100401 and any other non-PNX exception to C0100402.
            throw new PNXCertException("C0100401", e);
        } catch (Exception e) {
            MLog.e("changeCertPwd", "changeCertPwd exception", e);
            throw new PNXCertException("C0100402", e);
        }

        return updataResult;
    }

    /**
     * 修改三个分片文件的密码
     */
    private boolean updateSM2Pwd(String alias, String fileSuffix, String newPassword, KeyEntry keyEntry) throws Exception {

        // Re-encrypts the three split files named alias + "_1", "_2" and "_3" with the given
        // suffix. For alias "k" and ".jit" these are the paths built from "k_1", "k_2" and "k_3".
        boolean result1 = false;
        boolean result2 = false;
        boolean result3 = false;
        // Each part is updated even when an earlier one failed, because all three calls run before
        // their results are combined.
        String p12Path1 = FileUtil.buildFilePathByChdir(alias + "_1", fileSuffix);
        result1 = certHandler.updateSM2Pwd(keyEntry, p12Path1, newPassword);

        String p12Path2 = FileUtil.buildFilePathByChdir(alias + "_2", fileSuffix);
        result2 = certHandler.updateSM2Pwd(keyEntry, p12Path2, newPassword);

        String p12Path3 = FileUtil.buildFilePathByChdir(alias + "_3", fileSuffix);
        result3 = certHandler.updateSM2Pwd(keyEntry, p12Path3, newPassword);

        // true only when all three parts were rewritten.
        return result1 && result2 && result3;
    }

    /**
     * 获取证书的pfx文件地址
     *
     * @param alias    证书别名
     * @param password 保护密码
     * @return
     * @throws PNXCertException
     */
    public String getCertPfxFilePath(String alias, String password) throws PNXCertException {
        // Returns the path of a pfx file holding the entry's key and certificate, creating or
        // refreshing it when needed. The file name comes from the certificate's CN and serial
        // number.
        MLog.e("jitdev", "getCertPfxFilePath:" + alias);
        reset();
        String certPfxFilePath;
        try {
            KeyEntry keyEntry = certHandler.getKeyEntry(alias, password);
            X509Cert cert = keyEntry.getCert();
            // A null entry fails on getCert and is reported as C0100106.
            certPfxFilePath = getPfxCertFilePath(cert);

            // 同步生成pfx文件
            synchronized (object_lock) {
                MLog.e("jitdev", certPfxFilePath + "," + object_lock);
                // The check and the write happen under the same lock, so two threads never write
                // the same path at once and a later caller finds the finished file.
                if (isWritePfx(certPfxFilePath, cert, password)) {
                    generatePfxFile(keyEntry.getKey(), cert, password.toCharArray(),
                            certPfxFilePath);

                    MLog.e("jitdev", "getCertPfxFilePath1 end.");
                }
            }
        } catch (PNXCertException e) {
            MLog.e("getCertPfxFilePath", "Read keyStorage fail", e);
            throw e;
        } catch (Exception e) {
            MLog.e("getCertPfxFilePath", CommonUtil.buildString("create pfx cert file exception[",
                    "C0100106", "]"), e);
            throw new PNXCertException("C0100106", e);
        }
        return certPfxFilePath;
    }

    /**
     * 判断是否是要写pfx<br>
     *
     * @return
     */
    private boolean isWritePfx(String path, X509Cert cert, String password) {
        // Decides whether the pfx at path must be rewritten. It answers false only when an
        // existing, non-empty file decrypts with the password and holds exactly the same
        // certificate encoding.
        boolean needWrite = true;
        try {
            File f = new File(path);
            // A missing file is always written.
            if (!f.exists()) {
                MLog.e("jitdev", path + ", not exist.");
                return needWrite;
            }
            long fLen = f.length();
            if (fLen == 0) {
                MLog.e("jitdev", path + ", len=>" + fLen);
                return needWrite;
            }

            // Any failure to load or decrypt, for example after a password change, ends in the
            // catch and leaves needWrite true, so the file is regenerated.
            PKCS12 kstoreOld = new PKCS12();
            kstoreOld.load(path);
            kstoreOld.decrypt(password.toCharArray());
            byte[] certOld = kstoreOld.getCertificate().getEncoded();

            byte[] certNow = cert.getEncoded();
            // The comparison is byte-for-byte on the DER encodings, so a renewed certificate under
            // the same CN and serial still triggers a rewrite.
            if (!Arrays.equals(certOld, certNow)) {
                MLog.e("jitdev", "cert no equals");
                return needWrite;
            }
            needWrite = false;

        } catch (Throwable e) {
            // Errors are deliberately non-fatal here; they only force a rewrite.
            MLog.e("jitdev", "isWritePfx", e);
        }
        return needWrite;
    }

    /**
     * 导出P12文件
     *
     * @param alias    证书别名
     * @param filePath 路径+文件名称
     * @param password 保护密码
     * @return
     * @throws PNXCertException
     */
    public boolean exportP12File(String alias, String filePath, String password) throws PNXCertException {
        // Writes the entry's key and certificate to filePath as a pfx protected by the same
        // password that opened the entry.
        reset();
        try {
            KeyEntry keyEntry = queryKeyEntry(alias, password);
            // queryKeyEntry picks the SM2 whole file, SM2 split files or the handler in that
            // order. A null result fails here and is reported as C0100106.
            generatePfxFile(keyEntry.getKey(), keyEntry.getCert(), password.toCharArray(), filePath);
        } catch (PNXCertException e) {
            MLog.e("exportP12File", "PNXCertException", e);
            throw e;
        } catch (Exception e) {
            MLog.e("exportP12File", CommonUtil.buildString("create pfx cert file exception[",
                    "C0100106", "]"), e);
            throw new PNXCertException("C0100106", e);
        }
        return true;
    }

    /**
     * 导入P12文件
     * <p/>
     * <b>功能描述:</b><br>
     * 认证数据文件：p12文件（已兼容sm2）；
     *
     * @param p12Path           路径+文件名称
     * @param containerPassword p12文件的密码
     * @param keyPassword       证书保护密码
     * @throws PNXCertException
     */
    public void importP12(String p12Path, String containerPassword, String keyPassword) throws PNXCertException {
        // Opens the file and delegates to the stream variant; only a missing file is reported from
        // here, as C0100111.
        try {
            // The stream opened here is handed on and not closed in this method.
            importP12(new FileInputStream(p12Path), containerPassword, keyPassword);
        } catch (FileNotFoundException e) {
            String errorCode = "C0100111";
            MLog.e(CommonUtil.buildString("import P12 exception[", errorCode, "]"), e.toString(), e);
            throw new PNXCertException(errorCode, e);
        }
    }

    /**
     * 导入p12
     * <p/>
     * <b>功能描述:</b><br>
     * 导入p12证书(包含sm2)
     *
     * @param inputStream
     * @param containerPassword 证书口令
     * @param keyPassword       证书保护密码
     * @throws PNXCertException
     */
    protected void importP12(InputStream inputStream, String containerPassword, String keyPassword) throws PNXCertException {
        //导入P12文件,兼容SM2
        try {
            // The p12 is opened with the container password and stored under keyPassword. The
            // storage place depends on whether the certificate is SM2.
            KeyEntry keyEntry = CertFileUtil.loadP12File(inputStream, containerPassword.toCharArray());
            X509Cert cert = keyEntry.getCert();
            // SM2 certificates are written as files named from the public-key digest alias,
            // bypassing the handler.
            if (CommonUtil.isSM2Cert(cert)) {
                String alias = getAlias(cert.getPublicKey());
                savePfxCert(keyEntry.getKey(), keyPassword, cert, alias);
            } else {//非sm2
                // Other certificates have their alias recorded as RSA, and then go to the handler
                // with the key password set first.
                CertFileUtil.recordCertAlias(getAlias(cert.getPublicKey()), "RSA");
                certHandler.setPrivateKeyPassWord(keyPassword);
                certHandler.saveKeyCert(keyEntry);
            }
        } catch (PNXCertException e) {
            MLog.e("importP12", "PNXCertException", e);
            throw e;
        } catch (PNXClientException e) {
            MLog.e("importP12", "PNXClientException", e);
            throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
        } catch (Exception e) {
            String errorCode = "C0100111";
            MLog.e("importP12", CommonUtil.buildString("import P12 exception[", errorCode,
                    "]"), e);
            throw new PNXCertException(errorCode, e);
        }
    }

    /**
     * 导入p12和双证书
     *
     * @param inputStream
     * @param doubleInputStream
     * @param password          证书口令
     * @param keyPassword       证书保护密码
     */

    protected void importDoubleP12(InputStream inputStream, InputStream doubleInputStream, String password,
                              String keyPassword) throws PNXCertException {
        // Imports a signing p12 and its encryption p12; both must open with the same password.
        try {
            KeyEntry keyEntry = CertFileUtil.loadP12File(inputStream, password.toCharArray());
            X509Cert cert = keyEntry.getCert();
            String alias = getAlias(cert.getPublicKey());

            // The signing alias is recorded and the signing entry stored before the second stream
            // is read, so a failure on the encryption file leaves the signing entry already saved.
            CertFileUtil.recordCertAlias(alias, "RSA");
            certHandler.setPrivateKeyPassWord(keyPassword);
            certHandler.saveKeyCert(keyEntry);

            // The encryption p12 must open with the same container password as the signing one.
            KeyEntry doubleKeyEntry = CertFileUtil.loadP12File(doubleInputStream, password.toCharArray());
            // The encryption entry is stored under the signing alias + "_dle", the suffix
            // getCertList hides and tranceKeyEntry reads back.
            certHandler.saveKeyCertWithAlias(doubleKeyEntry, alias + "_dle");
        } catch (PNXCertException e) {
            MLog.e("importDoubleP12", "PNXCertException", e);
            throw e;
        } catch (PNXClientException e) {
            MLog.e("importDoubleP12", "PNXClientException", e);
            throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
        } catch (Exception e) {
            String errorCode = "C0100111";
            MLog.e(CommonUtil.buildString("import P12 exception[", errorCode, "]"), e.toString(), e);
            throw new PNXCertException(errorCode, e);
        }
    }

    /**
     * 根据cert生成pfx的完整路径文件名
     *
     * @param cert
     * @return
     */
    private String getPfxCertFilePath(X509Cert cert) {
        // The pfx name is "<CN>_<serial>.pfx"; for example CN "user01" with serial "1A2B" gives
        // the path built from "user01_1A2B" and ".pfx".
        return getCertFilePath(cert, ".pfx");
    }

    /**
     * 根据证书CN和序列号生成文件路径
     *
     * @param cert
     * @param suf
     * @return
     */
    private String getCertFilePath(X509Cert cert, String suf) {
        // The CN and the string serial number together keep renewed certificates of one user
        // apart.
        String alias = CommonUtil.extractCN(cert.getSubject()) + "_" + cert.getStringSerialNumber();

        return FileUtil.buildFilePathByChdir(alias, suf);
    }

    /**
     * 生成pfx文件
     *
     * @param key
     * @param cert
     * @param password
     * @param pfxFileName file full path
     * @throws PKIException
     */
    private void generatePfxFile(JKey key, X509Cert cert, char[] password,
                                 String pfxFileName) throws PKIException {
        // Writes the key and certificate to pfxFileName as PKCS#12 under the given password.
        PKCS12 pkcs12 = new PKCS12();
        pkcs12.generatePfxFile(key, cert, password, pfxFileName);
        MLog.e("jitdev", pfxFileName + ", exprot success.");
    }

    /**
     * 生成SM2分片文件
     *
     * @param key
     * @param cert
     * @param password
     * @param fileName
     * @throws PKIException
     * @throws IOException
     */
    private void generateSmFile(JKey key, X509Cert cert, String password,
                                String fileName) throws PKIException, IOException {
        // The SM2 container bytes are built from the key, certificate and password, then handed to
        // SmSplitFile.genAllSm2File with the target name.
        byte[] f = SMFileTool.genSM2FileFromJIT(password, cert, key);
        SmSplitFile.genAllSm2File(f, fileName);
    }

    /**
     * @param p12Path
     * @param cer
     * @throws IOException
     */
    private void generateCertFile(String p12Path, byte[] cer) throws IOException {
        // The DER bytes are written raw. FileOutputStream truncates an existing file, so a
        // re-import replaces the old certificate file.
        FileOutputStream baos = new FileOutputStream(p12Path);
        baos.write(cer);
        baos.close();
        MLog.i("generateCertFile", "filePath:" + p12Path + ",sm2 cert证书写入成功");
    }

    /**
     * 生成RSA P10请求
     *
     * @param alias    证书Alias
     * @param keyIndex 密钥索引
     * @param keyEntry 证书密钥对
     * @return
     * @throws PNXCertException
     */
    private P10RequestData genOldRSAP10(String alias, int keyIndex, KeyEntry keyEntry)
            throws PNXCertException {
        // Builds an RSA P10 from the existing key in keyEntry, so no new key is created. The
        // subject is wrapped by createSubject, and keyIndex is not passed on.
        String subject = createSubject(alias);
        P10RequestData p10 = null;
        try {
            // Handler failures other than PNXCertException become C0100108.
            p10 = certHandler.genUpdatedP10Request(subject, "RSA", keyEntry);
        } catch (PNXCertException e) {
            MLog.e("genOldRSAP10", "generate RSA P10 requestData PNXCertException", e);
            throw e;
        } catch (Exception e) {
            MLog.e("genOldRSAP10", "generate RSA P10 requestData Exception", e);
            throw new PNXCertException("C0100108", e);
        }
        return p10;
    }

    /**
     * 生成RSA P10请求
     *
     * @param subject  subject
     * @param keyEntry 证书密钥对
     * @return
     * @throws PNXCertException
     */
    private P10RequestData genOldRSAP10BySubject(  String subject, KeyEntry keyEntry)
            throws PNXCertException {

        // Same as genOldRSAP10, but the subject is used verbatim.
        P10RequestData p10 = null;
        try {
            p10 = certHandler.genUpdatedP10Request(subject, "RSA", keyEntry);
        } catch (PNXCertException e) {
            MLog.e("genOldRSAP10BySubject", "generate RSA P10 requestData PNXCertException", e);
            throw e;
        } catch (Exception e) {
            MLog.e("genOldRSAP10BySubject", "generate RSA P10 requestData Exception", e);
            throw new PNXCertException("C0100108", e);
        }
        return p10;
    }




	/**
	 * 升级RSA证书
	 * 
	 * @param certAlias
	 *            原来证书别名
	 * @param certName
	 *            证书前缀
	 * @param oldPwd
	 *            证书密码
	 * @param appName
	 *            应用名称
	 * @param upgradeMode
	 *            升级类型 delay:延期 update:更新
	 * @param validDays
	 *            证书有效期
	 * @throws PNXCertException
	 * @throws NetException
	 */
	public boolean upgradeRSACert(String certAlias, String certName,
			String oldPwd, String appName, String upgradeMode, int validDays)
			throws PNXCertException, NetException {
		// Renews an RSA certificate. The server's random value is signed with the old key as proof
		// of possession; "delay" reuses the old key, while other modes create a new one. certName
		// is not read.
		reset();
		KeyEntry keyEntry = null;
		boolean before_P7 = true;
		P10RequestData p10Data = null;
		String p10Alias = null;
		boolean upgradeSuccess = false;
		try {
			keyEntry = certHandler.getKeyEntry(certAlias, oldPwd);
			if (keyEntry == null) {
				MLog.e("CertManager", "upgradeRSACert error: keyentry is empty");
				throw new PNXCertException("C0100002");
			}
			MLog.e("CertManager", "serialNumber:"
					+ keyEntry.getCert().getStringSerialNumber());
			MLog.e("CertManager", "certAlias:" + certAlias);
			// The key-store alias of the entry is logged here for tracing only.
			String ckid = keyEntry.getAilas();
			MLog.e("CertManager", "ckid:" + ckid);

			// The modulus is read the same way as in upgradeWMRSACert: the first INTEGER of the
			// public-key SEQUENCE, whose bitLength sizes a new key.
			DEREncodable derObj = DERSequence.getInstance(
					Parser.writeBytes2DERObj(keyEntry.getCert()
							.getCertStructure().getSubjectPublicKeyInfo()
							.getPublicKeyData().getBytes())).getObjectAt(0);
			if (derObj instanceof DERInteger) {
				int keyLength = ((DERInteger) derObj).getValue().bitLength();
				MLog.i("upgradeRSACert", "RSACert keysize =>" + keyLength);
				// By position, appName is the gateway address and validDays the port for the
				// random-value request.
				String context = requestSignData(keyEntry.getCert()
						.getStringSerialNumber(), appName, validDays);
				// The random value is signed as PKCS#7 with the old key, which the entry passed in
				// supplies directly.
				byte[] foreSignData = getP7SignData(certAlias, context,
						oldPwd, keyEntry);
				String signedData = new String(Base64.encode(foreSignData));
				certHandler.setPrivateKeyPassWord(oldPwd);
				// before_P7 records whether a new key exists. It later decides whether the
				// encrypted-key fields are required and whether the new alias is recorded.
				if ("delay".equals(upgradeMode)) {
					p10Data = genOldRSAP10(context, keyLength, keyEntry);
					before_P7 = false;
				} else {
					p10Data = genRSAP10(context, keyLength);
					before_P7 = true;
				}
				String p10Request = p10Data.getP10Request();
				p10Alias = genP10Alias(p10Request);
				// Only a newly generated key has its alias recorded as RSA.
				if (before_P7) {
					CertFileUtil.recordCertAlias(p10Alias, "RSA");//记录P10别名到文件中
					MLog.i("upgradeRSACert", "gen p10alias =>" + p10Alias);
				}
				// By position: the signature is the first field, the P10 is both the serial-number
				// and subject fields, appName is the address, validDays the port, and upgradeMode
				// fills the signP7 slot.
				CertResponse certResponse = upgradeCertsFromCA(signedData,
						p10Request, p10Request, appName, validDays,
						upgradeMode);
				// In delay mode before_P7 is false, so a reply without the encrypted-key fields
				// still passes.
				if (verfiyCertResponseFail(certResponse,
						"RSA", before_P7)) {
					return false;
				}
				// The CKID of the P10 key is the password argument, and before_P7 is forwarded as
				// isSave.
				saveRSACert(certResponse, p10Alias, p10Data.getCKID(),
						before_P7, null);
				upgradeSuccess = true;
				return true;

			} else {
				MLog.e("CertManager", "upgradeRSACert error: 获取证书密钥长度错误");
				throw new PNXCertException("C0100136");
			}

		} catch (PKIException e) {
			MLog.e("upgradeRSACert", "request RSA cert PKIException", e);
			throw new PNXCertException("C0100103", e);
		} catch (NetException e) {
			MLog.e("upgradeRSACert", "request RSA cert NetException", e);
			throw e;
		} catch (PNXCertException e) {
			MLog.e("upgradeRSACert", "request RSA cert PNXCertException", e);
			throw e;
		} catch (PNXClientException e) {
			MLog.e("upgradeRSACert", "PNXClientException", e);
			throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			MLog.e("upgradeRSACert", "request RSA cert Exception", e);
			throw new PNXCertException("C0100103", e);
		}  finally {
			// Cleanup applies only to "update" mode. On success it deletes the certificate under
			// certAlias; on failure it deletes the new key, by CKID on a HardHandler and by alias
			// otherwise.
			if ("update".equals(upgradeMode)) {
				if (p10Alias != null) {
					// on success the old certificate is removed, otherwise the new one
					if (upgradeSuccess) {
						deleteExistCert(certAlias);
					} else if (certHandler instanceof HardHandler) {
						if (p10Data != null)
							deleteExistCert(p10Data.getCKID());
					} else {
						deleteExistCert(p10Alias);
					}
				}
			}
		}
	}

	/**
	 * 升级SM2证书
	 * 
	 * @param certAlias
	 *            原来证书别名
	 * @param certName
	 *            证书前缀
	 * @param oldPwd
	 *            证书密码
	 * @param appName
	 *            应用名称
	 * @param upgradeMode
	 *            升级类型 delay:延期 update:更新
	 * @param validDays
	 *            证书有效期
	 * @throws PNXCertException
	 * @throws NetException
	 */
	public boolean upgradeSM2Cert(String certAlias, String certName,
			String oldPwd, String appName, String upgradeMode, int validDays)
			throws PNXCertException, NetException {
		// SM2 renewal: the server's random value is signed with the old key, a P10 is built from
		// the old key ("delay") or a new one, and the returned certificate is saved. certName is
		// not read.
		reset();
		String p10Alias = null;
		boolean before_P7 = false;
		P10RequestData p10Data = null;
		boolean upgradeSuccess = false;
		try {
			// The password is set before the old SM2 entry is read, so the handler can open it.
			certHandler.setPrivateKeyPassWord(oldPwd);
			KeyEntry entry = certHandler.getSm2KeyEntry(certAlias, oldPwd);
			if (entry == null) {
				MLog.e("CertManager", "keyentry is empty");
				throw new PNXCertException("C0100002");
			}
			// 请求签名原文
			String data = requestSignData(entry.getCert()
					.getStringSerialNumber(), appName, validDays);
			// An empty random value stops the flow with C0100135 before anything is signed.
			if (CommonUtil.isEmpty(data)) {
				MLog.e("CertManager", "signData is empty");
				throw new PNXCertException("C0100135");
			}
			// The Base64 PKCS#7 signature over the random value is what authenticates the renewal
			// request.
			byte[] foreSignData = getP7SignData(certAlias, data, oldPwd, entry);
			String signedData = new String(Base64.encode(foreSignData));
			String p10Request;
			// Delay mode reuses the existing key through getOldSM2P10, whose subject is
			// "CN=<random>,C=CN"; no alias is recorded.
			if ("delay".equals(upgradeMode)) {
				p10Data = getOldSM2P10(data, certHandler.getSession(), entry);
				p10Request = p10Data.getP10Request();
				p10Alias = genP10Alias(p10Request);
				MLog.i("delay_upgradeSM2Cert_10alias", "p10alias = >" + p10Alias
						+ ",certAlias = >" + certAlias);
				before_P7 = false;
			} else {
				// Update mode creates a new SM2 key with the random value as CN and records its
				// alias as SM2.
				p10Data = genSM2P10(data, 1024);
				p10Request = p10Data.getP10Request();
				p10Alias = genP10Alias(p10Request);
				CertFileUtil.recordCertAlias(p10Alias, "SM2");//记录P10别名到文件中
				MLog.i("update_upgradeSM2Cert_10alias", "p10alias = >" + p10Alias
						+ ",certAlias = >" + certAlias);
				before_P7 = true;
			}
			// The five-argument upgradeCertsFromCA uses the P10 as both serial-number and subject
			// fields. appName and validDays are the address and port, and upgradeMode fills the
			// signP7 slot.
			CertResponse certResponse = upgradeCertsFromCA(signedData,
					p10Request, appName, validDays, upgradeMode);
			if (verfiyCertResponseFail(certResponse,
					"SM2", before_P7)) {
				return false;
			}
			// before_P7 decides both the encrypted-key requirement and whether the encrypted
			// private key is decoded and stored.
			saveSM2Cert(certResponse, p10Alias, oldPwd, p10Data.getCKID(),
					before_P7);
			upgradeSuccess = true;
			return true;

		} catch (PNXCertException e) {
			MLog.e("upgradeSM2Cert", "request SM2 cert PNXCertException", e);
			throw e;
		} catch (NetException e) {
			MLog.e("upgradeSM2Cert", "request SM2 cert NetException", e);
			e.printStackTrace();
			throw e;
		} catch (PNXClientException e) {
			MLog.e("upgradeSM2Cert", "PNXClientException", e);
			throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			e.printStackTrace();
			MLog.e("upgradeSM2Cert", "request SM2 cert Exception", e);
			throw new PNXCertException("C0100103", e);
		} finally {
			// In "update" mode, success deletes the old certificate under certAlias and failure
			// deletes the new key.
			if ("update".equals(upgradeMode)) {
				if (p10Alias != null) {
					// on success the old certificate is removed, otherwise the new one
					if (upgradeSuccess) {
						deleteExistCert(certAlias);
					} else if (certHandler instanceof HardHandler) {
						if (p10Data != null)
							deleteExistCert(p10Data.getCKID());
					} else {
						deleteExistCert(p10Alias);
					}
				}
			}
		}

	}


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
        // Asks the gateway for a random value bound to a certificate serial number. The caller
        // signs this value to prove possession of the key.
        String random;
        // An empty JSONMODEL_PATH selects the XML-style GETRANDOM request; otherwise JSON is
        // posted to "<JSONMODEL_PATH>/get_random".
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

            // The XML reply is parsed into a GetRandomResponse that carries errorcode, errormsg
            // and the random value.
            GetRandomResponse reponse = GwReponseParse.parserMCSUpdatedCertResponse(bytes);
            // errorcode 0 成功
            if (!reponse.getErrorcode().equals("0")) {
                // Gateway errors are reported as C0100102 with "code[message]".
                String message = CommonUtil.buildString(reponse.getErrorcode(), "[",
                        reponse.getErrormsg(), "]");
                throw new PNXCertException("C0100102", message);
            }
            random = reponse.getRandom();
        } else {
            // json的方式
            String inParams = MakeRequest.makeRandomRequest(certSerial);
            // The JSON request sends the same Service-Type and content type as the XML one.
            Map<String, String> headerMap = new HashMap<String, String>();
            headerMap.put("Service-Type", "GETRANDOM");
            headerMap.put("Content-Type", "application/json");
            ConnectParam param = new ConnectParam(certIp, certPort, CertUrlUtil.JSONMODEL_PATH + "/get_random",
                    SSLModel.getMODEL());
            param.setHeaderParams(headerMap);
            param.setBodyParams(inParams);
            byte[] bytes = NetExecutors.getHttpExecutor().execute(param);

            String outParams = "";
            try {
                outParams = new String(bytes, "UTF-8");
                MLog.i("parserCertResponse", "parserCertResponse OUTPARAM:" + outParams);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // An empty reply is rejected with C0100133 before parsing.
            if (outParams.equals("")) {
                throw new PNXCertException("C0100133");
            }

            // The JSON reply uses errCode and message, and "0" means success.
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
        // Signs inputData as PKCS#7 with the entry's key. When key is null it is loaded through
        // the handler under certSerial. reset clears any error code set earlier in the calling
        // flow.
        reset();
        try {
            boolean isSM2 = false;
            // When key is null, certSerial is used as the handler alias together with pwd.
            if (key == null) {
                key = certHandler.getKeyEntry(certSerial, pwd);
            }
            String signAlgOid = null;
            // SM2 certificates are signed with SM3withSM2 and an SM2-format PKCS#7; all others use
            // SHA1withRSA.
            if (CommonUtil.isSM2Cert(key.getCert())) {
                signAlgOid = "SM3withSM2Encryption";
                isSM2 = true;
            } else {
                signAlgOid = "SHA1withRSAEncryption";
            }
            // The signature uses the handler's session, so a HardHandler signs on its device.
            Session session = certHandler.getSession();
            Mechanism md = new Mechanism(signAlgOid);
            PKCS7 p7 = new PKCS7(session);
            p7.setIsSMP7(isSM2);
            P7Param param = new P7Param();
            param.SetSignParam(key.getKey(), md, new X509Cert[]{key.getCert()}, null, null, null);
            // The input is converted to bytes with the platform default charset before signing.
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
            // Signing failures map to C0100202, or to C0100701 when the handler reports the HADR
            // type.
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
        // Uses the serial-number argument as the subject as well.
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
        // Sends a renewal request and returns the parsed response. Gateway errors are thrown as
        // C0100105 with "code[message]".
        CertResponse updateReponse;
        // 升级证书
        if (TextUtils.isEmpty(CertUrlUtil.JSONMODEL_PATH)) {
            String body = MessageAssembly.appendUdCertCABodyRequest(identIdCard, serialNumber, subject, signP7)
                    .toString();
            // XML-style when JSONMODEL_PATH is empty: the service name is the request URL, with
            // Service-Type CERTUPDATE.
            MLog.i("upgradeCertsFromCA", "INPARAM:" + body);

            Map<String, String> headerMap = new HashMap<String, String>();
            headerMap.put("Service-Type", "CERTUPDATE");
            ConnectParam param = new ConnectParam(certIp, certPort, "CERTUPDATE",
                    SSLModel.getMODEL());
            param.setHeaderParams(headerMap);
            param.setBodyParams(body);

            // 向服务器发送请求
            byte[] bytes = NetExecutors.getHttpExecutor().execute(param);

            // The XML reply goes through the same parser as new certificate requests, so the
            // response has the same fields.
            updateReponse = GwReponseParse.parserCertResponse(bytes);
            // errorcode 0 成功
            if (!updateReponse.getErrorcode().equals("0")) {
                String message = CommonUtil.buildString(updateReponse.getErrorcode(), "[",
                        updateReponse.getErrormsg(), "]");
                throw new PNXCertException("C0100105", message);
            }
        } else {
            // JSON mode posts to "<JSONMODEL_PATH>/cert_update_apply_and_down".
            String body = MakeRequest.makeUdCertCABodyRequest(identIdCard, serialNumber, subject, signP7).toString();

            Map<String, String> headerMap = new HashMap<String, String>();
            headerMap.put("Service-Type", "CERTUPDATE");
            headerMap.put("Content-Type", "application/json");
            ConnectParam param = new ConnectParam(certIp, certPort, CertUrlUtil.JSONMODEL_PATH + "/cert_update_apply_and_down",
                    SSLModel.getMODEL());
            param.setHeaderParams(headerMap);
            param.setBodyParams(body);

            byte[] bytes = NetExecutors.getHttpExecutor().execute(param);
            // Only the JSON branch checks for a null reply, reporting it as C0100133.
            if (null == bytes) {
                throw new PNXCertException("C0100133");
            }
            String outParams = "";
            try {
                outParams = new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The UTF-8 text is mapped onto CertResponse; errCode "0" means success.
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
            // Loads the SM2 entry from "<dirPath>.p12" with the two-argument loadSM2KeyEntry,
            // which takes no context or bind. It returns null when the file does not exist.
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
        // Builds an SM2 P10 from an existing key: the certificate's public key plus the stored key
        // handle, signed with SM3withSM2.
        P10RequestData p10Data = new P10RequestData();
        // dnParams is wrapped as "CN=<dnParams>,C=CN"; an empty value throws C0100102.
        String subject = createSubject(dnParams);
        try {
            PKCS10 p10 = new PKCS10(session);
            JKey publicKey = key.getCert().getPublicKey();
            JKey ckid = key.getKey();
            // The handle returned by key.getKey() serves as the signing key for the P10.
            byte[] p10Sign = p10.generateCertificationRequestData_B64("SM3withSM2Encryption",
                    subject, publicKey, null, ckid);
            // The CKID is the key handle's raw bytes turned into a String with the platform
            // default charset.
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
        // Same as getOldSM2P10, except the subject is used verbatim.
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
        // Decides between SM2 and RSA renewal from the key type listed for the alias. An unknown
        // or unlisted alias throws C0100114.
        List<CertEntry> cerlist = getCertList();
        // certType returns "" when the alias is not in the list.
        String certtype = certType(cerlist, ailas);
        if (certtype == null || certtype.equals("")) {
            throw new PNXCertException("C0100114");

        }
        boolean result = false;
        // By position, upgradeSM2Cert gets certIp as appName, SigningCert as the upgrade mode
        // ("delay" or "update") and certPort as validDays.
        if (certtype.equals("SM2")) {
            MLog.i("CertManager", "====>Adpter CALL upgradeSM2Cert ");
            // 国密证书的更新
            result = upgradeSM2Cert(ailas, "", pwd, certIp, SigningCert, certPort);
        } else if (certtype.equals("RSA")) {
            // The RSA call passes "'" as certName, which upgradeRSACert does not read.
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

        // Errors are logged and rethrown unchanged.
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

        // Builds the XML-style request for the caller to send; nothing goes on the network here.
        // Non-PNX failures become C0100127.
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
        // A null object or empty stored reply throws C0100133.
        if(null == self  || TextUtils.isEmpty(self.getReponse())){
            MLog.e("asySelfCertParse","self:"+self);
            throw new PNXCertException("C0100133");
        }
        MLog.i("asySelfCertParse","self:"+self);
        // The reply is parsed as an identify-code response; a non-"0" errorcode becomes C0100127
        // with "code[message]".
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
        // Delegates with no extra parameters.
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
        // Passes a null alias, so the request asks for an identifier rather than applying for a
        // certificate.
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

        // Failures other than NetException and PNXCertException are reported as C0100118.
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
        // Builds the request without sending it; non-PNX failures become C0100118.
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
        // Unlike asySelfCertParse, an empty reply here throws C0100126, and gateway errors become
        // C0100118.
        if(null == self  || TextUtils.isEmpty(self.getReponse())){
            MLog.e("asyParseSmsCode","self:"+self);
            throw new PNXCertException("C0100126");
        }
        MLog.i("asyParseSmsCode","self:"+self);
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
        // Returns the key type of the first listed entry with exactly this alias, or "" when the
        // list is empty or none matches.
        String certType = "";
        if (certList == null || certList.size() == 0) {
            return certType;
        }
        for (CertEntry cetEntity : certList) {
            String alias = cetEntity.getAilas();
            // ailas is the receiver of equals, so a null alias throws a NullPointerException once
            // the list is non-empty.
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

        // certName is required in both formats; an empty value throws C0100126.
        if (TextUtils.isEmpty(certName)) {
            throw new PNXCertException("C0100126");
        }

        // XML-style when JSONMODEL_PATH is empty, JSON otherwise.
        if (TextUtils.isEmpty(CertUrlUtil.JSONMODEL_PATH)) {
            String errCode = "C0100118";
            // The error code depends on whether an alias was given: C0100118 without one and
            // C0100127 with one.
            if (!TextUtils.isEmpty(certAlias)) {
                errCode = "C0100127";
            }

            String body = MessageAssembly.appendgetIdentifyCodeRequest(ositeAccount, certName,
                    certIdentCard, certAlias,destExtSpace).toString();
            MLog.i("requestIdentifyCodeFromCA", "getIdentifyCodeRequest INPARAM : " + body);

            Map<String, String> headerMap = new HashMap<String, String>();
            // The alias also selects the service: ACHIEVEIDENTIFIER asks for an identifier,
            // APPLYUSERCERT applies for a certificate.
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
            // JSON requests always carry a JSON content type; the Service-Type is added below
            // along with the endpoint.
            headerMap.put("Content-Type", "application/json");

            ConnectParam param;
            String body;
            // Without an alias the request goes to archive_identifier with the SMS body. With one
            // it goes to cert_apply with the account and alias.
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
                throw new PNXCertException("C0100147");
            }
            // The reply is parsed as an ApplyResult.
            ApplyResult response = JSON.parseObject(outParams, ApplyResult.class);

            // The JSON error text is errCode and message concatenated with no brackets.
            if (!response.getErrCode().equals("0")) {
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

        // Builds the APPLYUSERCERT request for the caller to send; an empty certName throws
        // C0100126.
        if (TextUtils.isEmpty(certName)) {
            MLog.e("getselfCertReqXmlByAsy", CertExceptionCodeDec.getDec("C0100126"));
            throw new PNXCertException("C0100126");
        }
        String request;
        request = MessageAssembly.appendgetIdentifyCodeRequest(ositeAccount, certName,
                certIdentCard, certAlias,destExtSpace).toString();

        // The SelfCert records both the service and its Service-Type header for the caller's
        // transport.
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

        // XML-only request for an SMS code; it ignores JSONMODEL_PATH.
        if (TextUtils.isEmpty(certName)) {
            throw new PNXCertException("C0100126");
        }
        String body = MessageAssembly.appendgetSmsAuthizeCodeRequest(ositeAccount, certName,
                certIdentCard, certAlias).toString();
        MLog.i("getSmsAuthorizeCodeDeal", "getSmsAuthorizeCode INPARAM : " + body);

        // The request URL is CERTMAKEBYIDENTIFIER while the Service-Type header is
        // ACHIEVEIDENTIFIER.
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
        // Builds the SMS-code request without sending it; an empty certName throws C0100126.
        if (TextUtils.isEmpty(certName)) {
            throw new PNXCertException("C0100126");
        }
        String inParams = MessageAssembly.appendgetSmsAuthizeCodeRequest(ositeAccount, certName, certIdentCard,
                certAlias).toString();

        MLog.i("asyGetSmsCodeXml", "asyGetSmsCodeXml INPARAM : " + inParams);
        // The service name and the Service-Type header differ here, CERTMAKEBYIDENTIFIER versus
        // ACHIEVEIDENTIFIER, matching getSmsAuthorizeCodeDeal.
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
        // Writes the SM2 container bytes for the entry to filePath.
        reset();
        FileOutputStream fos = null;
        try {
            // queryKeyEntry tries the SM2 whole file, the SM2 split files, then the handler, all
            // with pwd.
            KeyEntry key = queryKeyEntry(certSerial, pwd);
            // The exported container is protected with the same password used to open the entry.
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
        return true;
    }



	/**
	 * Returns the SM2 container bytes instead of writing them to a file.
	 */
	protected byte[] exportSm2P12Byte(String alias, String password) throws PNXCertException {
		reset();
		try {
			// A null entry fails on getCert and is reported as C0100106.
			KeyEntry keyEntry = queryKeyEntry(alias, password);
			return SMFileTool.genSM2FileFromJIT(password, keyEntry.getCert(), keyEntry.getKey());
		} catch (PNXCertException e) {
			MLog.e("exportSm2P12Byte", "PNXCertException", e);
			setErrorCode(e.getErrorCode());
			throw e;
		} catch (Exception e) {
			setErrorCode("C0100106");
			MLog.e("exportSm2P12Byte",
					CommonUtil.buildString("create pfx cert file exception[", "C0100106",
							"]"),
					e);
			throw new PNXCertException("C0100106", e);
		}
	}

	/**
	 * Exports an SM2 certificate with its key. A double certificate becomes a zip holding
	 * "<alias>.sm2" and "<alias>_dle.sm2" with suffix "doublesm2"; a single one is returned as raw
	 * container bytes with suffix "sm2".
	 */
	public CertExportEntry exportsm2CertData(String alias, String password) throws PNXCertException {
		reset();
		try {
			CertExportEntry certDataEntry = new CertExportEntry();
			// Checks run in order: double whole files, then complete split sets, then single split
			// files, then anything else through exportSm2P12Byte.
			if (CertFileUtil.isSm2DoubleCert(alias)) {

				// For alias "k" the entries are "k.sm2" and "k_dle.sm2".
				String sm2Cert = String.format("%s%s", alias, ".sm2");
				String doubleSm2Cert = String.format("%s%s%s", alias, "_dle",
						".sm2");

				byte[] normalSm2Byte = null;
				byte[] doubleSm2Byte = null;
				// 从jit缓存文件中导出单双证书
				KeyEntry keyEntry = queryKeyEntry(alias, password);
				// The signing half is read through queryKeyEntry, and the encryption half directly
				// from "<alias>.doublep12".
				normalSm2Byte = SMFileTool.genSM2FileFromJIT(password, keyEntry.getCert(), keyEntry.getKey());
				// 获得双证的P12路径
				String doubleAliasPath = FileUtil.buildFilePathByChdir(alias, ".doublep12");
				// The encryption file is opened with the same password as the signing entry.
				KeyEntry key = CertFileUtil.loadSM2KeyEntry(password, doubleAliasPath, context, bind);
				doubleSm2Byte = SMFileTool.genSM2FileFromJIT(password, key.getCert(), key.getKey());
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				ZipOutputStream zos = new ZipOutputStream(output);
				zos.putNextEntry(new ZipEntry(sm2Cert));
				zos.write(normalSm2Byte);
				zos.putNextEntry(new ZipEntry(doubleSm2Cert));
				zos.write(doubleSm2Byte);
				// The zip stream must be closed before toByteArray, because closing writes the
				// central directory; reading earlier would give an incomplete archive.
				zos.close();
				certDataEntry.setData(output.toByteArray());
				output.close();
				certDataEntry.setSuffix("doublesm2");
				return certDataEntry;
			} else if (CertFileUtil.isSm2AllSplitFileExists(alias)) {
				// The split case builds the same two zip entry names.
				String sm2Cert = String.format("%s%s", alias, ".sm2");
				String doubleSm2Cert = String.format("%s%s%s", alias, "_dle",
						".sm2");

				byte[] normalSm2Byte = null;
				byte[] doubleSm2Byte = null;
				// 从jit缓存文件中导出单双证
				KeyEntry key = CertFileUtil.loadSM2SplitFile(alias, password, context, bind);
				normalSm2Byte = SMFileTool.genSM2FileFromJIT(password, key.getCert(), key.getKey());
				// The ".doublejit" suffix selects the encryption split files.
				key = CertFileUtil.loadSM2SplitFile(alias, password, context, bind,
						".doublejit");
				doubleSm2Byte = SMFileTool.genSM2FileFromJIT(password, key.getCert(), key.getKey());

				ByteArrayOutputStream output = new ByteArrayOutputStream();
				ZipOutputStream zos = new ZipOutputStream(output);
				zos.putNextEntry(new ZipEntry(sm2Cert));
				zos.write(normalSm2Byte);
				zos.putNextEntry(new ZipEntry(doubleSm2Cert));
				zos.write(doubleSm2Byte);
				zos.close();
				certDataEntry.setData(output.toByteArray());
				output.close();
				certDataEntry.setSuffix("doublesm2");
				return certDataEntry;

			} else if (CertFileUtil.isSm2SplitFileExists(alias)) {
				// The nested handlers set the error code and rethrow; the outer handlers then log
				// and set it again.
				try {
					KeyEntry key = CertFileUtil.loadSM2SplitFile(alias, password, context, bind);
					byte[] jitByte = SMFileTool.genSM2FileFromJIT(password, key.getCert(), key.getKey());
					certDataEntry.setData(jitByte);
					certDataEntry.setSuffix("sm2");
					return certDataEntry;
				} catch (PNXCertException e) {
					setErrorCode(e.getErrorCode());
					MLog.e("exportsm2CertData",
							CommonUtil.buildString("create pfx cert file PNXCertException[", "C0100106", "]"), e);
					throw e;
				} catch (Exception e) {
					setErrorCode("C0100106");
					MLog.e("exportsm2CertData",
							CommonUtil.buildString("create pfx cert file exception[", "C0100106", "]"), e);
					throw new PNXCertException("C0100106", e);
				}

			} else {
				// The fallback covers whole-file single certificates and handler-held keys through
				// queryKeyEntry.
				certDataEntry.setData(exportSm2P12Byte(alias, password));
				certDataEntry.setSuffix("sm2");
				return certDataEntry;

			}
		} catch (PNXCertException e) {
			MLog.e("exportsm2CertData", "PNXCertException", e);
			setErrorCode(e.getErrorCode());
			throw e;
		} catch (Exception e) {
			setErrorCode("C0100106");
			MLog.e("exportsm2CertData",
					CommonUtil.buildString("create pfx cert file exception[", "C0100106",
							"]"),
					e);
			throw new PNXCertException("C0100106", e);
		}

	}

	/**
	 * Exports an RSA certificate as a pfx. When an encryption entry exists under "<alias>_dle",
	 * both go into a zip holding "<alias>.pfx" and "<alias>.doublepfx".
	 */
	public CertExportEntry exportRsaCertData(String alias, String password) throws PNXCertException {
		reset();
		try {
			CertExportEntry certDataEntry = new CertExportEntry();
			KeyEntry keyEntryDouble = null;
			KeyEntry keyEntry = null;
			try {
				// The encryption entry is optional: any failure to read it is only logged, and the
				// single export continues.
				keyEntryDouble = queryKeyEntry(alias + "_dle", password);
			} catch (Exception e) {
				MLog.e("exportRsaCertData", "exportRsaCertData queryKeyEntry", e);
			}
			// The signing entry is mandatory; a null result throws C0100106.
			keyEntry = queryKeyEntry(alias, password);
			if (keyEntry == null) {
				throw new PNXCertException("C0100106", "单证解析失败");
			}
			PKCS12 p12 = new PKCS12();
			// The single export uses the same password for the pfx as for opening the entry.
			if (keyEntryDouble == null || keyEntry == null) {

				byte[] bytePfx = p12.generatePfxData(keyEntry.getKey(), keyEntry.getCert(), password.toCharArray());
				certDataEntry.setData(bytePfx);
				certDataEntry.setSuffix("pfx");
			} else {

				// For alias "k" the zip holds "k.pfx" and "k.doublepfx".
				String singlePfx = String.format("%s%s", alias, ".pfx");
				String doublePfx = String.format("%s%s", alias, ".doublepfx");

				byte[] bytePfx = p12.generatePfxData(keyEntry.getKey(), keyEntry.getCert(), password.toCharArray());

				byte[] doublePfxData = p12.generatePfxData(keyEntryDouble.getKey(), keyEntryDouble.getCert(),
						password.toCharArray());

				ByteArrayOutputStream output = new ByteArrayOutputStream();
				ZipOutputStream zos = new ZipOutputStream(output);
				zos.putNextEntry(new ZipEntry(singlePfx));
				zos.write(bytePfx);
				zos.putNextEntry(new ZipEntry(doublePfx));
				zos.write(doublePfxData);
				zos.close();
				certDataEntry.setData(output.toByteArray());
				output.close();
				certDataEntry.setSuffix("doublepfx");

			}
			return certDataEntry;
		} catch (Exception e) {
			MLog.e("exportRsaCertData", "Exception", e);
			// Every failure, including a PNXCertException from queryKeyEntry, is reported as
			// C0100106.
			setErrorCode("C0100106");
			throw new PNXCertException("C0100106", e);
		}
	}

	/**
	 * 双证处理
	 * 
	 * 
	 * @param aliasPfx        单证entry
	 * @param aliasDoublePfx  双证entry
	 * @param separateZipFile 压缩文件
	 * @param password        密码
	 * @throws Exception
	 */
	private void importRsaDoubleCertByZip(ZipEntry aliasPfx, ZipEntry aliasDoublePfx, ZipFile separateZipFile,
			String password, String password2) throws Exception {

		// Both entries are opened from the zip before the import, and both streams are closed only
		// after it returns normally.
		InputStream inSinglePfx = separateZipFile.getInputStream(aliasPfx);// 单证
		InputStream inDoublePfx = separateZipFile.getInputStream(aliasDoublePfx);// 双证

		// password opens both p12 files and password2 becomes the key password for storage.
		importDoubleP12(inSinglePfx, inDoublePfx, password, password2);
		inSinglePfx.close();
		inDoublePfx.close();
	}

	/**
	 * Imports SM2 files from a zip: the signing entry as type 1, then the encryption entry as type
	 * 2. Either entry may be null and is then skipped.
	 */
	private void importSm2DoubleCertByZip(ZipEntry aliasPfx, ZipEntry aliasDoublePfx, ZipFile separateZipFile,
			String password, String password2) throws Exception {

		// 处理单证
		if (aliasPfx != null) {
			// Parsing the signing file leaves its certificate as SMFileTool's current certificate,
			// which the encryption step relies on.
			InputStream in = separateZipFile.getInputStream(aliasPfx);
			setSm2P12(in, password, password2, 1, null);
			in.close();
		}
		// 处理双证
		if (aliasDoublePfx != null) {
			// This stream is not closed in this method.
			InputStream in1 = separateZipFile.getInputStream(aliasDoublePfx);
			// The alias is taken from SMFileTool before the encryption file is parsed, so it
			// belongs to the last certificate parsed. When aliasPfx was given, that is the signing
			// one, and both halves then share one alias.
			String alias = getAlias(SMFileTool.getCert().getPublicKey());
			setSm2P12(in1, password, password2, 2, alias);

		}

	}

	/**
	 * Parses an SM2 file into SMFileTool, then stores its key and certificate. The alias comes
	 * from the public-key digest when none is given.
	 */
	private void setSm2P12(InputStream in, String password, String password2, int type, String alias) throws Exception {
		// This parse must come before importSm2P12, which reads the key and certificate from
		// SMFileTool's static state.
		SMFileTool.parseSMFile(in, password);
		X509Cert cert = SMFileTool.getCert();
		if (alias == null || alias.isEmpty()) {
			alias = getAlias(cert.getPublicKey());
		}
		importSm2P12(type, alias, password2);
	}

	/**
	 * Stores the key and certificate last parsed by SMFileTool under alias. Type 1 writes ".jit"
	 * and ".cer"; type 2 writes ".doublejit" and ".doublecer".
	 */
	private void importSm2P12(int type, String alias, String password) throws PNXCertException {
		// When bind is "1", the storage password is derived from context and bind; a failure there
		// throws C0100137.
		if ("1".equals(bind)) {
			try {
				password = CommonUtil.genPassWord(context, password, bind);
			} catch (PNXClientException e) {
				MLog.e("importSm2P12", "PNXClientException", e);
				throw new PNXCertException("C0100137");
			}

		}
		try {
			// 获取JIT
			JKey jkey = SMFileTool.getPrvKey();
			// 获取证书
			X509Cert cert = SMFileTool.getCert();
			
			// The alias is recorded as SM2 in its raw Base64 form, before conversion to a file
			// name.
			CertFileUtil.recordCertAlias(alias, "SM2");
			
			// File names use the converted alias, since a Base64 alias may contain '/'.
			alias = FileUtil.convertBase64Biagonal(alias);
			String keySuffix = "";
			String certSuffix = "";
			// Any type other than 1 or 2 leaves both suffixes empty.
			switch (type) {
			case 1:
				keySuffix = ".jit";
				certSuffix = ".cer";
				break;
			case 2:
				keySuffix = ".doublejit";
				certSuffix = ".doublecer";
				break;
			}
			String aliasKeyPath = FileUtil.buildFilePathByChdir(alias, keySuffix);
			String aliasCertPath = FileUtil.buildFilePathByChdir(alias, certSuffix);
			generateSmFile(jkey, cert, password, aliasKeyPath);
			generateCertFile(aliasCertPath, cert.getEncoded());
		} catch (Exception e) {
			setErrorCode("C0100111");
			MLog.e("importSm2P12",
					CommonUtil.buildString("import P12 exception[", "C0100111", "]"), e);
			throw new PNXCertException("C0100111", e);
		}
	}

	/**
	 * Parses an SM2 file from a stream with oldPassWord and writes it as ".p12"/".cer" (type 1) or
	 * ".doublep12"/".doublecer" (type 2) under newPassWord.
	 */
	private void importSm2P12(InputStream in, String oldPassWord, String newPassWord, int type, String alias)
			throws PNXCertException {
		try {
			if ("1".equals(bind)) {
				newPassWord = CommonUtil.genPassWord(context, newPassWord, bind);
			}
			SMFileTool.parseSMFile(in, oldPassWord);// 解析国密证书文件
			JKey jkey = SMFileTool.getPrvKey();// 获取JIT
			X509Cert cert = SMFileTool.getCert();// 获取证书
			// Only a null or empty alias leads to the public-key digest.
			if (alias == null || alias.isEmpty()) {
				alias = getAlias(cert.getPublicKey());
			} else {
				// A non-empty alias argument is replaced with an empty string, so the files are
				// named from "" rather than from the given alias.
				alias = "";
			}

			String p12Suffix = "";
			String cerSuffix = "";

			alias = FileUtil.convertBase64Biagonal(alias);
			switch (type) {
			case 1:
				p12Suffix = ".p12";
				cerSuffix = ".cer";
				break;
			case 2:
				p12Suffix = ".doublep12";
				cerSuffix = ".doublecer";
				break;
			}
			// This variant writes .p12 names and does not record the alias, unlike the path-based
			// variant.
			String p12Path = FileUtil.buildFilePathByChdir(alias, p12Suffix);
			String cerPath = FileUtil.buildFilePathByChdir(alias, cerSuffix);
			generateSmFile(jkey, cert, newPassWord, p12Path);
			generateCertFile(cerPath, cert.getEncoded());
		} catch (Exception e) {
			MLog.e("importSm2P12", "Exception", e);

			throw new PNXCertException("C0100111", e);
		}
	}

	/**
	 * Path-based version of the stream variant, but it writes ".jit"/".doublejit" key files and
	 * records the alias as SM2.
	 */
	private void importSm2P12(String path, String oldPassWord, String newPassWord, int type, String alias)
			throws PNXCertException {
		try {
			if ("1".equals(bind)) {
				newPassWord = CommonUtil.genPassWord(context, newPassWord, bind);
			}
			SMFileTool.parseSMFile(path, oldPassWord);// 解析国密证书文件
			JKey jkey = SMFileTool.getPrvKey();// 获取JIT
			X509Cert cert = SMFileTool.getCert();// 获取证书
			if (alias == null || alias.isEmpty()) {
				alias = getAlias(cert.getPublicKey());
			} else {
				alias = "";
			}
			// Unlike the three-argument importSm2P12, the alias is recorded before being converted
			// to a file-name form.
			CertFileUtil.recordCertAlias(alias, "SM2");
			String jitSuffix = "";
			String cerSuffix = "";

			alias = FileUtil.convertBase64Biagonal(alias);
			switch (type) {
			case 1:
				jitSuffix = ".jit";
				cerSuffix = ".cer";
				break;
			case 2:
				jitSuffix = ".doublejit";
				cerSuffix = ".doublecer";
				break;
			}
			String jitPath = FileUtil.buildFilePathByChdir(alias, jitSuffix);
			String cerPath = FileUtil.buildFilePathByChdir(alias, cerSuffix);
			generateSmFile(jkey, cert, newPassWord, jitPath);
			generateCertFile(cerPath, cert.getEncoded());
		} catch (Exception e) {
			MLog.e("importSm2P12", "Exception", e);
			throw new PNXCertException("C0100111", e);
		}
	}

	/**
	 * Imports a single SM2 file, with its alias taken from the certificate's public key.
	 */
	protected void importSm2P12(String path, String oldPassWord, String newPassWord) throws PNXCertException {
		importSm2P12(path, oldPassWord, newPassWord, 1, null);
		
    }
    

    /**
     * For a HardHandler, success means only that setPrivateKeyPassWord did not throw. Otherwise
     * the entry must load with the password, and any failure returns false.
     */
    public boolean verifyPwd(String path,String pwd) throws PNXCertException{
    	boolean state = false;
		// Hardware verification relies entirely on the handler rejecting a wrong password.
		if(this.certHandler instanceof HardHandler){
			try {
				this.certHandler.setPrivateKeyPassWord(pwd);
				state = true ;
			} catch (PNXClientException e) {
				MLog.e("verifyPwd", "PNXCertException", e);
				throw new PNXCertException(e.getErrorCode(),e.getErrorDesc(),e);
			}
			
		}else{
			// Soft stores are tried in order: whole SM2 file, split SM2 files, then the handler.
			String keyIDPath = FileUtil.buildFilePathByChdir(path,
					".p12");
			KeyEntry keyEntry = null;
			try {
				
				// Loading with context and bind applies the same password handling used when the
				// file was written.
				if (FileUtil.isFileExist(keyIDPath)) {
					keyEntry = CertFileUtil.loadSM2KeyEntry(pwd,keyIDPath,context, bind);
				} else if (CertFileUtil.isSm2SplitFileExists(path)) {
					keyEntry = CertFileUtil.loadSM2SplitFile(path, pwd, context, bind);
				}else{
				
					// Names that have no SM2 files are checked through the handler's key store.
					keyEntry  = this.certHandler.getKeyEntry(path,pwd);
				}
			} catch (PNXCertException e) {
				MLog.e("verifyPwd", "certManger verifyPwd", e);
				return state;
			}catch(Exception e){
				MLog.e("verifyPwd", "certManger verifyPwd", e);
				return state;
			}
			// A null entry without an exception also counts as a wrong password.
			state = (keyEntry==null ? false:true);
		}
		return state;
	}
    

	/**
	 * Only "RSA" and "SM2" are accepted; any other value throws C0100114.
	 */
	public String requestP10WitchCredential(String alias,String pwd, int certSize, String algo, Extension[] extensions) throws PNXCertException {
		if("RSA".equals(algo)){
			return getRsaP10WitchCredential(alias,pwd,certSize,extensions);
		}else if("SM2".equals(algo)){
			return getSM2P10WitchCredential(alias,pwd,extensions);
		}else{
			throw new PNXCertException("C0100114");
		} 
	}
    
	/**
	 * 生成P10；失败时删除本次生成的证书和临时文件，成功时清理其他临时文件。
	 */
	protected String getSM2P10WitchCredential(String alias,String pwd, Extension[] extensions) throws PNXCertException {
		// Creates a new key and P10 for a caller-given subject and records the key name in ckID.
		// No CA request is made here.
		reset();
		// Cleared first, so ckID never shows the key from an earlier call once this one fails.
		ckID = "";
		String p10 = null;
		String p10Alias = null;
		P10RequestData p10RequestData = null;
		try {
			try {
				// The subject is used verbatim, with index 0 and the password passed as the pin.
				p10RequestData = genSM2P10(alias, 0,pwd,extensions);
				p10 = p10RequestData.getP10Request();
				p10Alias = genP10Alias(p10);
				MLog.i("getSM2P10WitchCredential p10alias before", p10Alias);
				// For a HardHandler the key is named by its CKID rather than the digest.
				if(certHandler instanceof HardHandler){
					p10Alias = p10RequestData.getCKID();
					MLog.i("getSM2P10WitchCredential p10alias after", p10Alias);
				}else{
					// Soft names replace '/' with '-'. For example a digest "ab/c..." becomes
					// "ab-c...", the form under which the .softpub and .softpri files are found.
					p10Alias = p10Alias.replaceAll("/", "-");
					MLog.i("getSM2P10WitchCredential p10alias after", p10Alias);
				}
				
				// ckID is set only after the name is final, so getCKID gives the form used for the
				// temporary files.
				this.ckID = p10Alias;
			} catch (PNXCertException e) {
				MLog.e("getSM2P10WitchCredential", "getSM2P10WitchCredential SM2 p10 PNXCertException", e);
				setErrorCode(e.getErrorCode());
				throw e;
			}
			catch (Exception e) {
				MLog.e("getSM2P10WitchCredential", "getSM2P10WitchCredential SM2 p10 Exception", e);
				setErrorCode("C0100108");
				throw new PNXCertException("C0100108",e);
			}
		} catch (Throwable t) {
			// On failure a hardware key is removed by name, and the temporary files for that name
			// are deleted in every case.
			if((certHandler instanceof HardHandler) && (p10RequestData != null)
					&& (! TextUtils.isEmpty(p10Alias)))
				deleteExistCert(p10Alias);
			if ((!TextUtils.isEmpty(p10Alias)))
				delTmpFile(p10Alias);
			throw t;
		}
		// On success the temporary files of every other pending key are removed, keeping only this
		// one.
		if (!TextUtils.isEmpty(p10Alias))
			delAllTmpFile(p10Alias);
		return p10;
	}
	
	/**
	 * Empty until a getSM2P10WitchCredential call succeeds.
	 */
	public String getCKID(){
		return this.ckID;
	}
	
	/**
	 * Empty until a getRsaP10WitchCredential call succeeds.
	 */
	public String getRsaCKID(){
		return this.rsaCkID;
	}

	/**
	 * 删除临时文件
	 */
	private void delAllTmpFile(String alias) {

		// 获取公钥文件路径集合
		String data;
		// Pending keys are found by the public-key files in the cache directory: ".hardpub" for a
		// HardHandler and ".softpub" otherwise.
		if (certHandler instanceof HardHandler) {
			data = ".hardpub";
		} else {
			data = ".softpub";
		}
		// findFileName gives the names without suffix, which is why they compare directly with
		// alias.
		for (String cka : FileUtil.findFileName(PNXConfigConstant.CACHEDIR, data)) {
			// Every pending key other than the current one is cleared. For pending "A" and "B"
			// with alias "B", only A's files are deleted.
			if(!alias.equals(cka)){
				delTmpFile(cka);
				if (certHandler instanceof HardHandler) {
					try {
						// On a HardHandler the key is also removed unless getCertList already
						// shows a certificate under that name.
						if (!hasKeyCertByAlias(cka)) {
							// 删除该PIN码下，无硬证的CKA标
							deleteExistCert(cka);
						}
					} catch (Exception e) {
						MLog.e("delAllTmpFile", "Exception", e);
					}
				}
			}
			
		}
	}
	

	/**
	 * RSA counterpart of getSM2P10WitchCredential: it creates a key and P10 and records the name
	 * in rsaCkID, without any CA request.
	 */
	protected String getRsaP10WitchCredential(String alias,String pwd, int certSize, Extension[] extensions) throws PNXCertException {
		reset();
		rsaCkID = "";
		String p10 = null;
		String p10Alias = null;
		P10RequestData p10RequestData = null;
		try {
			try {
				MLog.i("getRsaP10WitchCredential CertSize", "keySize:"+certSize);
				// The subject is used verbatim, with certSize as the key size and the password as
				// transaction id.
				p10RequestData = genRSAP10(alias, certSize,pwd,extensions);
				p10 = p10RequestData.getP10Request();
				p10Alias = genP10Alias(p10);
				MLog.e("getRsaP10WitchCredential p10alias before", p10Alias);
				if(certHandler instanceof HardHandler){
					p10Alias = p10RequestData.getCKID();
					MLog.i("getRsaP10WitchCredential p10alias after", p10Alias);
					this.rsaCkID = p10Alias;
				}else{
					// the store names the key by the alias itself; its key files take '-' for '/'
					this.rsaCkID = p10Alias;
					p10Alias = p10Alias.replaceAll("/", "-");
					MLog.i("getRsaP10WitchCredential p10alias after", p10Alias);
				}
			} catch (PNXCertException e) {
				MLog.e("getRsaP10WitchCredential", "getRsaP10WitchCredential RSA p10 PNXCertException", e);
				throw e;
			} catch (Exception e) {
				MLog.e("getRsaP10WitchCredential", "getRsaP10WitchCredential RSA cert p10 Exception", e);
				throw new PNXCertException("C0100108",e);
			}
		} catch (Throwable t) {
			// The cleanup rules are the same as for SM2: a hardware key is removed by name, and
			// the temporary files are deleted in every case.
			if((certHandler instanceof HardHandler) && (p10RequestData != null)
					&& (! TextUtils.isEmpty(p10Alias)))
				deleteExistCert(p10Alias);
			if ((!TextUtils.isEmpty(p10Alias)))
				delTmpFile(p10Alias);
			throw t;
		}
		// On success the other pending keys' temporary files, and unused hardware keys, are
		// removed.
		if (!TextUtils.isEmpty(p10Alias))
			delAllTmpFile(p10Alias);
		return p10;
	}

	
    /**
     * Deletes the temporary key files for one name: ".hardpub" for a HardHandler, ".softpub" and
     * ".softpri" otherwise.
     */
    private void delTmpFile(String alias){
    	if (certHandler instanceof HardHandler) {
    		FileUtil.deleteFile(
    				FileUtil.buildFilePathByChdir(alias, ".hardpub"));
    	} else {
    		FileUtil.deleteFile(
    				FileUtil.buildFilePathByChdir(alias, ".softpub"));
			FileUtil.deleteFile(
					FileUtil.buildFilePathByChdir(alias, ".softpri"));
		}
    }

	/**
	 * True when any listed certificate's alias, after trimming, equals alias. A failure to list
	 * counts as not found.
	 */
	private boolean hasKeyCertByAlias(String alias) {
		boolean matchRet = false;
		try {
			List<CertEntry> certEntryList = getCertList();
			for (int i = 0; i < certEntryList.size(); i++) {
				CertEntry certEntry = certEntryList.get(i);
				// Only the listed alias is trimmed; the argument is compared as given.
				if (alias.equals(certEntry.getAilas().trim())) {
					matchRet = true;
					System.out.println("alias:" + alias + " ismatch success in key exists ");
					break;
				}
			}

		} catch (PNXCertException e) {
			MLog.e("hasKeyCertByAlias", "PNXClientException", e);
		}

		return matchRet;
	}

	/**
	 * Sends a certificate request with no attributes and returns the raw response without saving
	 * anything.
	 */
	public CertResponse getCertResponse(String serialNo, String serialPwd, String ip, int port, int mode) throws Exception {
		reset();
		try {
			// mode 0 sends a null pinCode; any other mode sends serialPwd as both subject and
			// pinCode.
			if (mode == 0) {
				// serialNo is the downParam and serialPwd the subject, with ip and port as the
				// gateway.
				CertResponse certResponse = requestCertsFromCA(serialNo, serialPwd, null, ip, port, null);

				return certResponse;
			} else {
				CertResponse certResponse = requestCertsFromCA(serialNo, serialPwd, serialPwd, ip, port, null);

				return certResponse;
			}
		} catch (PNXCertException cce) {
			MLog.e("getCertResponse", "request RSA cert error", cce);
			setErrorCode(cce.getErrorCode());
			throw cce;
		}
	}

	/**
	 * Imports a certificate from a PKCS#7 chain for a key created earlier. The handler locates the
	 * pending public-key file for the chain, and the matching private-key path is derived from it.
	 */
	public boolean importCertWithP7b(String algID, String alias, String p7b, String doubleP7b,
									 String doubleEncryptedPrivateKey, String sessionKeyAlg, String doubleEncryptedSessionKey) throws PNXCertException {
		PubFileVo vo;
		// The caller's fields are packed into a CertResponse, so the same validity check as for CA
		// replies applies.
		CertResponse response = new CertResponse();
		response.setP7b(p7b);
		response.setDoubleP7b(doubleP7b);
		response.setDoubleEncryptedPrivateKey(doubleEncryptedPrivateKey);
		response.setDoubleEncryptedSessionKey(doubleEncryptedSessionKey);
		response.setSessionKeyAlg(sessionKeyAlg);
		// An unusable set of fields throws C0100124 instead of returning false.
		if (verfiyCertResponseFail(response, algID, true)) {
			throw new PNXCertException("C0100124");
		}
		X509Cert[] certs = null;
		try {
			// A chain that fails to parse throws C0100151.
			certs = getP7bCert(response, false);
		} catch (PKIException e) {
			throw new PNXCertException("C0100151");
		}

		// The handler returns the pending public-key file that matches these certificates, with
		// the certificate and aliases it found.
		vo = this.certHandler.getPubCertFileWithP7b(certs, alias);

		// The private-key path is the public-key path with ".softpub" replaced by ".softpri".
		String priPath = vo.getPath().replaceAll(".softpub", ".softpri");

		// "RSA" selects the RSA import; every other algID goes to the SM2 import.
		if ("RSA".equals(algID)) {
			return importRsaCertWithP7b(priPath, vo, response, alias);
		} else {
			// 国密导入双证书
			return importSm2CertWithP7b(priPath, vo, response, alias);
		}
	}

	/**
	 * 上送p7b导入证书，双证书私钥密文需先解密
	 *
	 * @param algID
	 * @param alias
	 * @param p7b
	 * @param doubleP7b
	 * @param doubleEncryptedPrivateKey 待解密的双证书私钥密文
	 * @param sessionKeyAlg
	 * @param doubleEncryptedSessionKey
	 * @return
	 * @throws PNXCertException
	 */
	public boolean importCertWithP7bForEncPrivateKey(String algID, String alias, String p7b, String doubleP7b,
													 String doubleEncryptedPrivateKey, String sessionKeyAlg, String doubleEncryptedSessionKey) throws PNXCertException {
		// Same as importCertWithP7b, but the encrypted private key is first restructured by
		// decryptPrivateKey.
		PubFileVo vo;
		CertResponse response = new CertResponse();
		response.setP7b(p7b);
		response.setDoubleP7b(doubleP7b);
		try {
			// A failure to restructure the key throws C0100150 before any check or save.
			response.setDoubleEncryptedPrivateKey(decryptPrivateKey(doubleEncryptedPrivateKey));
		} catch (PKIException e) {
			MLog.e("importCertWithP7bForEncPrivateKey", "err", e);
			throw new PNXCertException("C0100150");
		}
		response.setDoubleEncryptedSessionKey(doubleEncryptedSessionKey);
		response.setSessionKeyAlg(sessionKeyAlg);
		if (verfiyCertResponseFail(response, algID, true)) {

			throw new PNXCertException("C0100124");
		}
		X509Cert[] certs = null;
		try {
			certs = getP7bCert(response, false);
		} catch (PKIException e) {
			throw new PNXCertException("C0100151");
		}
		vo = this.certHandler.getPubCertFileWithP7b(certs, alias);
		// The rest matches importCertWithP7b: the private-key path is derived and the import
		// dispatched on algID.
		String priPath = vo.getPath().replaceAll(".softpub", ".softpri");
		if ("RSA".equals(algID)) {
			return importRsaCertWithP7b(priPath, vo, response, alias);
		} else {
			return importSm2CertWithP7b(priPath, vo, response, alias);
		}
	}

	/**
	 * Imports a single certificate with no encryption half. p7b here is parsed as one X509
	 * certificate, not as a chain.
	 */
	public boolean importCertWithP7b(String alias, String algID, String p7b) throws PNXCertException {
		PubFileVo vo;
		X509Cert[] certs = new X509Cert[1];
		try {
			// Parse failures throw C0100001.
			certs[0] = new X509Cert(p7b.getBytes());
		} catch (PKIException e) {
			MLog.e(TAG, "importCertByBtk", e);
			throw new PNXCertException("C0100001");
		}
		// The handler still locates the pending public-key file for this one certificate.
		vo = this.certHandler.getPubCertFileWithP7b(certs, alias);
		String priPath = vo.getPath().replaceAll(".softpub", ".softpri");
		if ("RSA".equals(algID)) {
			return importRsaCertWithP7b(priPath, vo, alias);
		} else {
			return importSm2CertWithP7b(priPath, vo, alias);
		}
	}

	/**
	 * Stores an RSA certificate, single or double, against a pending key. Any failure removes what
	 * was written; success removes the pending temporary files.
	 */
	private boolean importRsaCertWithP7b(String priPath, PubFileVo pubFileVo, CertResponse response, String keyContainer)
			throws PNXCertException {
		// For soft keys the private-key path serves as the key name.
		String priAlias = priPath;


		// 硬件证书使用公钥文件中的别名
		if (this.certHandler instanceof HardHandler) {
			// A HardHandler key is named by the alias from the public-key file instead.
			priAlias = pubFileVo.getAlias();
		}

		try {
			try {
				// With an encryption chain, the encryption certificate is chosen by a subject
				// equal to the signing certificate's.
				if (!TextUtils.isEmpty(response.getDoubleP7b())) {
					X509Cert[] doubleP7bCerts = getP7bCert(response, true);
					boolean isSigCert = false;
					for (X509Cert x509Cert : doubleP7bCerts) {
						// Only the first encryption certificate with the same subject is stored.
						if (pubFileVo.getCert().getSubject().equals(x509Cert.getSubject())) {
							this.certHandler.saveRsaDoubleWithP7b(pubFileVo.getCert(), x509Cert, response, keyContainer,
									priAlias);
							isSigCert = true;
							break;
						}
					}
					// C0100152 is thrown inside the inner try, so the catch below rewraps it as
					// C0100153.
					if (!isSigCert) {
						throw new PNXCertException("C0100152");
					}
				} else {
					this.certHandler.saveRsaSignleWithP7b(priAlias, pubFileVo.getCert(), keyContainer);
				}
			} catch (Exception e) {
				MLog.e("importRsaCertWithP7b", "Exception", e);
				// Every storage failure leaves this block as C0100153.
				throw new PNXCertException("C0100153", e);
			}
		} catch (Throwable e) {
			// 导入失败时清理已写入的证书
			if (this.certHandler instanceof HardHandler) {
				// On a HardHandler the entry is deleted only if it is listed; soft stores delete
				// by the replace alias unconditionally.
				if (hasKeyCertByAlias(pubFileVo.getRepacleAlias())) {
					deleteExistCert(pubFileVo.getRepacleAlias());
				}
			} else {
				deleteExistCert(pubFileVo.getRepacleAlias());
			}
			throw e;
		}
		// Reached only after a successful save; it removes the pending key's temporary files.
		delTmpFile(pubFileVo.getRepacleAlias());
		return true;
	}

	/**
	 * Single-certificate RSA import with the same cleanup rules; failures become C0100111.
	 */
	private boolean importRsaCertWithP7b(String priPath, PubFileVo pubFileVo, String keyContainer) throws PNXCertException {
		String priAlias = priPath;


		if (this.certHandler instanceof HardHandler) {
			priAlias = pubFileVo.getAlias();
		}
//保存证书

		try {
			try {

				// The private-key name is the path for soft keys and the public-file alias for a
				// HardHandler.
				this.certHandler.saveRsaSignleWithP7b(priAlias, pubFileVo.getCert(), keyContainer);
			} catch (Exception e) {
				MLog.e("importRsaCertWithP7b", "Exception", e);
				throw new PNXCertException("C0100111", e);
			}
		} catch (Throwable e) {
			if (this.certHandler instanceof HardHandler) {
				if (hasKeyCertByAlias(pubFileVo.getRepacleAlias())) {
					deleteExistCert(pubFileVo.getRepacleAlias());
				}
			} else {
				deleteExistCert(pubFileVo.getRepacleAlias());
			}
			throw e;
		}
		delTmpFile(pubFileVo.getRepacleAlias());
		return true;
	}

	/**
	 * Stores an SM2 certificate, single or double, against a pending key, with the same cleanup
	 * rules as the RSA import.
	 */
	private boolean importSm2CertWithP7b(String priPath, PubFileVo pubFileVo, CertResponse response, String keyContainer)
			throws PNXCertException {
		try {
			try {
				// A non-empty encryption chain means a double certificate.
				if (!TextUtils.isEmpty(response.getDoubleP7b())) {
					X509Cert[] doubleP7bCerts = getP7bCert(response, true);
					boolean isSigCert = false;
					for (X509Cert x509Cert : doubleP7bCerts) {
						// The encryption certificate chosen is the first one that issued no other
						// certificate in its chain. For [CA issued by root, user issued by CA],
						// CA's subject is user's issuer, so user is chosen.
						if (hasCertInP7b(x509Cert.getSubject(), doubleP7bCerts)) {
							this.certHandler.saveSm2DoubleWithP7b(pubFileVo.getRepacleAlias(), keyContainer,
									pubFileVo.getCert(), x509Cert, response, priPath);
							isSigCert = true;
							break;
						}
					}
					// C0100154 is raised inside the inner try and rewrapped as C0100155 by the
					// catch below.
					if (!isSigCert) {
						throw new PNXCertException("C0100154");
					}
				} else {
					// Single SM2 certificates are stored by replace alias with the private-key
					// path.
					this.certHandler.saveSm2SignleWithP7b(pubFileVo.getRepacleAlias(), priPath, pubFileVo.getCert(),
							keyContainer);
				}
			} catch (Exception e) {
				MLog.e("importSm2CertWithP7b", "Exception", e);
				throw new PNXCertException("C0100155", e);
			}
		} catch (Throwable e) {
			// Cleanup deletes the replace alias: on a HardHandler only if it is listed, on soft
			// stores always.
			if (this.certHandler instanceof HardHandler) {
				if (hasKeyCertByAlias(pubFileVo.getRepacleAlias())) {
					deleteExistCert(pubFileVo.getRepacleAlias());
				}
			} else {
				deleteExistCert(pubFileVo.getRepacleAlias());
			}
			throw e;
		}
		delTmpFile(pubFileVo.getRepacleAlias());
		return true;
	}

	/**
	 * Returns false when any certificate in the array was issued by subject, true otherwise. In
	 * effect it tells whether the subject is a leaf within this chain.
	 */
	private boolean hasCertInP7b(String subject, X509Cert[] p7bCerts) {
		for (X509Cert x509Cert : p7bCerts) {
			// A self-signed certificate's issuer equals its own subject, so it never counts as a
			// leaf.
			if (TextUtils.equals(subject, x509Cert.getIssuer())) {
				MLog.e("wangxind", "==================");
				MLog.e("wangxind", "subject=>" + subject);
				MLog.e("wangxind", "subject=>" + x509Cert.getSubject());
				MLog.e("wangxind", "==================");
				return false;
			}
		}
		MLog.e("wangxind", "subject_use=>" + subject);
		// An empty array gives true for any subject.
		return true;
	}

	/**
	 * Single-certificate SM2 import; failures become C0100155 and trigger the usual cleanup.
	 */
	private boolean importSm2CertWithP7b(String priPath, PubFileVo pubFileVo, String keyContainer) throws PNXCertException {
		try {
			try {

				this.certHandler.saveSm2SignleWithP7b(pubFileVo.getRepacleAlias(), priPath, pubFileVo.getCert(),
						keyContainer);
			} catch (Exception e) {
				MLog.e("importSm2CertWithP7b", "Exception", e);
				throw new PNXCertException("C0100155", e);
			}
		} catch (Throwable e) {
			if (this.certHandler instanceof HardHandler) {
				if (hasKeyCertByAlias(pubFileVo.getRepacleAlias())) {
					deleteExistCert(pubFileVo.getRepacleAlias());
				}
			} else {
				deleteExistCert(pubFileVo.getRepacleAlias());
			}
			throw e;
		}
		delTmpFile(pubFileVo.getRepacleAlias());
		return true;
	}

	/**
	 * Converts enum keys to their attribute strings, then requires "deviceType" and adds
	 * "deviceID". A null map gives null, and these checks are skipped.
	 */
	private Map<String, String> getAndroidAttrMap(Map<CertAndroidAttrEnum, String> attrMap) throws PNXCertException {
		// The conversion uses a raw Map, so values are stored without generic checks.
		if (attrMap != null) {
			Map certAttrMap = new HashMap<String, String>();
			for (Iterator<Map.Entry<CertAndroidAttrEnum, String>> iterator = attrMap.entrySet().iterator(); iterator
					.hasNext(); ) {
				Map.Entry<CertAndroidAttrEnum, String> entry = iterator.next();
				certAttrMap.put(entry.getKey().getAttr(), entry.getValue());
			}
			// The check runs after the conversion, so it tests the converted string key
			// "deviceType".
			if (!certAttrMap.containsKey("deviceType")) {
				throw new PNXCertException("C0100125");
			}

			try {
				// Any caller-supplied deviceID is replaced with the context's filtered device id,
				// or "" when that lookup fails.
				certAttrMap.put("deviceID", context.getDevIDFilter());
			} catch (Exception e) {
				MLog.e("getAndroidAttrMap", "getAndroidAttrMap exception", e);
				certAttrMap.put("deviceID", "");
			}
			return certAttrMap;
		}
		return null;
	}

	/**
	 * Plain enum-to-string key conversion with no required keys. Two enums with the same attribute
	 * string keep the value seen last.
	 */
	public Map<String, String> getCertAttrMap(Map<CertAttrEnum, String> attrMap) {

		if (attrMap != null) {
			Map<String, String> certAttrMap = new HashMap<String, String>();
			for (Iterator<Map.Entry<CertAttrEnum, String>> iterator = attrMap.entrySet().iterator(); iterator.hasNext(); ) {
				Map.Entry<CertAttrEnum, String> entry = iterator.next();
				// Values are copied unchanged, so null values stay null.
				certAttrMap.put(entry.getKey().getAttr(), entry.getValue());
			}
			return certAttrMap;
		}
		return null;
	}

	/**
	 * 导入sm2p12
	 *
	 * @param p12Data  p12证书文件数据
	 * @param password p12证书密码
	 * @throws PNXCertException
	 */
	public void importSm2P12(byte[] p12Data, String password) throws PNXCertException {

		// Imports an SM2 file from bytes. It writes ".jit" and ".cer" files named from the
		// public-key digest, under the same password the file had.
		try {
			// The parse loads SMFileTool's static key and certificate, which the next two calls
			// read.
			SMFileTool.parseSMFile(p12Data, password);
			JKey prvKey = SMFileTool.getPrvKey();
			X509Cert cert = SMFileTool.getCert();

			// The digest alias is converted to a file-name form, since Base64 may contain '/'.
			String base64Alias = FileUtil
					.convertBase64Biagonal(getAlias(cert.getPublicKey()));
			String priPath = FileUtil.buildFilePathByChdir(base64Alias,
					".jit");
			String pubPath = FileUtil.buildFilePathByChdir(base64Alias,
					".cer");
			// Unlike the path variants, the password is not derived through bind, and the alias is
			// not recorded.
			generateSmFile(prvKey, cert, password, priPath);
			generateCertFile(pubPath, cert.getEncoded());
		} catch (Exception e) {
			setErrorCode("C0100111");
			MLog.e("importSm2P12",
					CommonUtil.buildString("import P12 exception[",
							"C0100111", "]"), e);
			throw new PNXCertException("C0100111", e);
		}

	}

	/**
	 * Deletes the first listed certificate whose serial number equals the argument, ignoring case.
	 * Callers pass the serial from getOldCertSn. Errors are only logged.
	 */
	private void delOldCert(String newCertSerialNumber) {
		try {
			// getCertList resets the error code, so this cleanup step clears any code stored
			// earlier in the calling flow.
			List<CertEntry> certEntryList = getCertList();
			if (certEntryList != null) {
				for (CertEntry certEntry : certEntryList) {
					String serialNumber = certEntry.getStringSerialNumber();
					MLog.d("delOldCert", "serialNumber1：" + serialNumber
							+ ",serialNumber2:" + newCertSerialNumber);
					// equalsIgnoreCase lets a serial like "1a2b" match one listed as "1A2B".
					if(serialNumber.equalsIgnoreCase(newCertSerialNumber)){
						MLog.e("delOldCert", "alias:" + certEntry.getAilas()
								+ ",success...");
						deleteExistCert(certEntry.getAilas());
						break;
					}
				}
			}
		} catch (PNXCertException e) {
			MLog.e("delOldCert", "PNXCertException", e);
		}
	}

	/**
	 * 获取文件的哈希摘要
	 *
	 * @param srcData 源文件
	 * @param algID   典型值：sha1/sha256
	 * @return
	 * @throws PNXCertException
	 */
	public byte[] getCertHashData(byte[] srcData, String algID) throws PNXCertException {
		// Returns a digest of srcData: SHA-1 when algID equals "sha1" ignoring case, SHA-256 for
		// anything else. For example "SHA-1" gives SHA-256.
		JCrypto jcrypto = JCrypto.getInstance();
		try {
			jcrypto.initialize("JSOFT_LIB", null);
			Session session = jcrypto.openSession("JSOFT_LIB");
			// Any value other than "sha1" selects SHA-256, including null-safe misses like
			// "sha256" or "md5".
			if (algID.equalsIgnoreCase("sha1"))
				return session.digest(new Mechanism("SHA1"), srcData);
			else
				return session.digest(new Mechanism("SHA256"), srcData);
		} catch (PKIException e) {
			MLog.e("getCertHashData", "PKIException", e);
			throw new PNXCertException("C0100109", e);
		}
	}

	/**
	 * 验证用签名导出的证书是否由指定证书签发。
	 *
	 * @param srcCert
	 * @param certToVerify
	 * @return
	 */
	public boolean verifyCert(byte[] srcCert, byte[] certToVerify) throws PNXCertException {
		// Checks only that certToVerify's signature verifies with srcCert's public key; dates and
		// chains are not examined here.
		JCrypto jcrypto = JCrypto.getInstance();
		try {
			jcrypto.initialize("JSOFT_LIB", null);
			Session session = jcrypto.openSession("JSOFT_LIB");

			X509Cert verifiedCert = new X509Cert(certToVerify);

			X509Cert issuerCert = new X509Cert(srcCert);
			// The library's verify result is returned as is; parse or verify errors become
			// C0100109.
			boolean signResult = verifiedCert.verify(issuerCert.getPublicKey(), session);
			return signResult;
		} catch (PKIException e) {
			MLog.e("verifyCert", "PKIException", e);
			throw new PNXCertException("C0100109", e);
		}
	}

	/**
	 * 证书状态变更
	 *
	 * @param containerName
	 * @param certPwd
	 * @param status
	 * @param reason
	 * @param reasonContent
	 * @param ip
	 * @param port
	 * @throws PNXCertException
	 * @throws NetException
	 */
	public void certStatusChange(String containerName, String certPwd, CertChange.Status status, CertChange.Reason reason,
								 String reasonContent, String ip, int port) throws PNXCertException, NetException {
		// Changes a certificate's status at the gateway. The request is authenticated by a PKCS#7
		// signature, made with the stored key, over a server random value. After a successful
		// REVOKE the local certificate is deleted.
		reset();
		try {
			// The password is set before the SM2 entry is read, so the handler can open it.
			certHandler.setPrivateKeyPassWord(certPwd);
			// The entry is always read through getSm2KeyEntry; a null result throws C0100004.
			KeyEntry keyEntity = certHandler.getSm2KeyEntry(containerName, certPwd);
			if (keyEntity == null) {
				MLog.e("certStatusChange", "keyentry is empty");
				throw new PNXCertException("C0100004");
			}
			// By position, ip and port reach the random-value request as its address and port.
			String mackey = requestSignData(keyEntity.getCert().getStringSerialNumber(), ip, port);
			if (CommonUtil.isEmpty(mackey)) {
				MLog.e("certStatusChange", "srcData is empty");
				throw new PNXCertException("C0100004");
			}
			// getP7SignData picks SM3withSM2 or SHA1withRSA from the certificate it is given.
			byte[] p7 = getP7SignData(containerName, mackey, certPwd, keyEntity);
			String p7base64 = new String(Base64.encode(p7));
			MLog.i("TAG_p7", "P7 : " + p7base64);
			// XML-style when JSONMODEL_PATH is empty, JSON otherwise.
			if(TextUtils.isEmpty(CertUrlUtil.JSONMODEL_PATH)) {
				certStatusChangeXml(p7base64, status, reason, reasonContent, ip, port);
			}else{
				changeCertStatus(p7base64 ,status,reason, reasonContent, ip, port);
			}
		} catch (PNXCertException pnxce) {
			MLog.e("certStatusChange", "PNXClientException", pnxce);
			throw pnxce;
		} catch (NetException ce) {
			MLog.e("certStatusChange", "NetException ", ce);
			throw ce;
		} catch (PNXClientException e) {
			MLog.e("certStatusChange", "PNXClientException", e);
			throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			MLog.e("certStatusChange", "Exception ", e);
			throw new PNXCertException("C0100130", e);
		}
		// Local deletion happens only when the gateway accepted the change, since every failure
		// has already thrown.
		if (CertChange.Status.REVOKE == status) {
			deleteExistCert(containerName);
		}
	}

	/*
	 * 注销证书无需密码
	 */
	public void certRevoke(String serialNumber, CertChange.Status status, CertChange.Reason reason,
						   String reasonContent, String ip, int port) throws PNXCertException, NetException{
		// Sends a JSON status change identified only by serial number, with no key or signature.
		reset();
		try {
			// The status and reason enums are sent as their string forms.
			String message = MakeRequest.makeCertRevoke(serialNumber, status.getStatus(), reasonContent, reason.getCause());
			Map<String, String> headerMap = new HashMap<String, String>();
			headerMap.put("Service-Type", "UpdateCertStatus");
			headerMap.put("Content-Type", "application/json");
			ConnectParam connectParam = new ConnectParam(ip, port, (CertUrlUtil.JSONMODEL_PATH+"/cert_status_update"), SSLModel.getMODEL());
			connectParam.setHeaderParams(headerMap);
			connectParam.setBodyParams(message);
			byte[] data = NetExecutors.getHttpExecutor().execute(connectParam);
			String responseStr = "";
			try {
				// The empty-reply PNXCertException is not an UnsupportedEncodingException, so it
				// escapes the inner catch and reaches the outer one.
				responseStr = new String(data, "UTF-8");
				if (TextUtils.isEmpty(responseStr))
					throw new PNXCertException("C0100133");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			CertChangeReponse responseEntry = JSON.parseObject(responseStr, CertChangeReponse.class);
			// The error text is errCode and message concatenated with no brackets.
			if (!responseEntry.getErrCode().equals("0")) {
				String error=responseEntry.getErrCode()+responseEntry.getMessage();
				throw new PNXCertException("C0100130", error);
			}
		} catch (PNXCertException pnxce) {
			MLog.e("certStatusChange", "PNXClientException", pnxce);
			throw pnxce;
		} catch (NetException ce) {
			MLog.e("certStatusChange", "NetException ", ce);
			throw ce;
		}
	}

	/**
	 * XML status change. The request URL is "CERTUPDATE" while the Service-Type header is
	 * UpdateCertStatus.
	 */
	@SuppressWarnings("static-access")
	private CertChangeReponse certStatusChangeXml(String p7b , CertChange.Status status, CertChange.Reason reason, String reasonContent, String ip, int port)
			throws PNXCertException, NetException {
		// The Base64 PKCS#7 signature is the first field of the body.
		String inParam = MessageAssembly.appendCertChangeRequest(p7b,
				status.getStatus(), reasonContent, reason.getCause()).toString();
		MLog.i("certStatusChange", "INPARAM:" + inParam);
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.put("Service-Type", "UpdateCertStatus");
		// The SSL model comes from SSLModel.getMODEL().
		ConnectParam connectParam = new ConnectParam(ip, port, "CERTUPDATE", SSLModel.getMODEL());
		connectParam.setHeaderParams(headerMap);
		connectParam.setBodyParams(inParam);
		CertChangeReponse responseEntry = GwReponseParse.parserCertChangeResponse(NetExecutors.getHttpExecutor()
				.execute(connectParam));
		if (!responseEntry.getErrorcode().equals("0")) {
			String errorcode = CommonUtil.buildString(responseEntry
							.getErrorcode(), "[", responseEntry.getErrormsg(),
					"]");
			throw new PNXCertException("C0100130",
					errorcode);
		}
		return responseEntry;
	}

	/*
	 * 证书状态变更（JSON报文）
	 */
	private CertChangeReponse changeCertStatus(String p7b ,CertChange.Status status, CertChange.Reason reason, String reasonContent, String ip, int port)
			throws PNXCertException, NetException {
		// JSON status change posted to "<JSONMODEL_PATH>/cert_status_update".
		String message = MakeRequest.makeCertStatusChange(p7b, status.getStatus(), reasonContent, reason.getCause());

		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.put("Service-Type", "UpdateCertStatus");
		headerMap.put("Content-Type", "application/json");
		// The same endpoint and headers as certRevoke, but the body carries the signature instead
		// of a serial number.
		ConnectParam connectParam = new ConnectParam(ip, port, (CertUrlUtil.JSONMODEL_PATH+"/cert_status_update"), SSLModel.getMODEL());
		connectParam.setHeaderParams(headerMap);
		connectParam.setBodyParams(message);
		byte[] data = NetExecutors.getHttpExecutor().execute(connectParam);
		String responseStr = "";
		try {
			responseStr = new String(data, "UTF-8");
			if (TextUtils.isEmpty(responseStr))
				throw new PNXCertException("C0100133");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// errCode "0" means success; other codes become C0100130 with "code[message]".
		CertChangeReponse changeReponse = JSON.parseObject(responseStr, CertChangeReponse.class);
		if (!changeReponse.getErrCode().equals("0")) {
			String errcode = CommonUtil.buildString(changeReponse.getErrCode(), "[", changeReponse.getMessage(), "]");
			throw new PNXCertException("C0100130", errcode);
		}
		return changeReponse;
 }

 //获取密钥对
	protected KeyEntry queryKeyEntry(String keyContainer, String storePwd) throws Exception {
		// Finds the key pair for a name in order: SM2 whole file, SM2 split files, then the
		// handler's key store.
		KeyEntry keyEntry = null;
		String filePath = FileUtil.buildFilePathByChdir(keyContainer, ".p12");
		// The whole ".p12" file wins over split files when both exist.
		if (FileUtil.isFileExist(filePath)) {
			keyEntry = CertFileUtil.loadSM2File(filePath, storePwd, context, bind);
		} else if (CertFileUtil.isSm2SplitFileExists(keyContainer)) {
			// Split files are loaded with context and bind, like the whole file.
			keyEntry = CertFileUtil.loadSM2SplitFile(keyContainer, storePwd, context, bind);
		} else {
			//硬证书是签名验签，不判断p12证书是否存在
			certHandler.setBind(this.bind);
			// bind and context are pushed to the handler again so that it uses the current values,
			// even if they changed after setCertHandler.
			certHandler.setContext(this.context);
			keyEntry = certHandler.getKeyEntry(keyContainer, storePwd);
		}
		return keyEntry;
	}
//是否为硬件证书
	protected boolean isHardCard() {
		// Compares the handler type with HandlerTypeEnum.HADR; getP7SignData uses this to pick its
		// error code.
		return certHandler.getHandlerType() == HandlerTypeEnum.HADR;
	}

	/**
	 * 获取密码算法凭证
	 *
	 * @param serialNo 硬件序列号或者硬件盒秘钥
	 * @param serialPwd 硬件密码
	 * @param ip
	 * @param port
	 * @return
	 */

	public UserAndorg genMechanismCredential(String serialNo, String serialPwd, String ip, int port) throws PNXCertException, NetException {

		// By position, serialNo goes in as the info string, serialPwd as httphost, ip as the RA
		// host and port as its port.
		return genMechanism(serialNo,serialPwd, ip, port);

	}


	public UserAndorg genMechanism(String m_certInfoStr, String httphost, String rahost, int httpport) throws PNXCertException,
			NetException {
		// httphost is placed in the body; the connection itself goes to rahost.
		String body = MessageAssembly.appendCAMechanismRequest(m_certInfoStr, httphost).toString();
		Map<String, String> headerParams = new HashMap<String, String>();

		headerParams.put("Service-Type", "MCSGETUSERANDORG");
		ConnectParam param = new ConnectParam(rahost, httpport, "MCSGETUSERANDORG", SSLModel.getMODEL());
		param.setHeaderParams(headerParams);
		param.setBodyParams(body);
		UserAndorg res = null;
		try {
			byte[] retCM = NetExecutors.getHttpExecutor().execute(param);
			// An empty reply returns null instead of throwing.
			if (CommonUtil.isEmpty(retCM)) {
				return null;
			}
			String OUTPARAMstr = new String(retCM, "UTF-8");
			System.out.println("RequestCertsFromCA OUTPARAM:" + OUTPARAMstr);
			// The reply is parsed into UserAndorg, whose errCode "0" means success; other codes
			// become C0100138.
			res = GwReponseParse.parserUserAndorg(retCM);

			if (!res.getErrCode().equals("0")) {
				String error = CommonUtil.buildString(res.getErrCode(), "[", res.getMessage(), "]");
				throw new PNXCertException("C0100138", error);
			}
		} catch (PNXCertException e) {
			MLog.e("genMechanism", "PNXClientException", e);
			throw e;
		} catch (NetException e) {
			MLog.e("genMechanism", "PNXClientException", e);
			throw e;
		} catch (Exception e) {
			// Other failures, such as a parse error, are only logged. The method then returns
			// whatever res holds, possibly null.
			MLog.e("genMechanism", "PNXClientException", e);
		}
		return res;
	}

	/**
	 * 根据序列号请求用户机构信息
	 * 
	 * @param sn
	 * @param host
	 * @param port
	 * @throws NetException
	 * @throws PNXCertException
	 */
	public UserAndorg genMechanismSN(String sn, String host, int port) throws PNXCertException, NetException {
		// Delegates with the serial number as the info string.
		return genMechanismWithSn(sn, host, port);
	}

	public UserAndorg genMechanismWithSn(String m_certInfoStr, String rahost, int httpport) throws PNXCertException, NetException {
		// Same pattern as genMechanism, with service GETORGFORCERTSN and a body built from the
		// serial number.
		String body = MessageAssembly.appendCAMechanismRequestSN(m_certInfoStr).toString();
		Map<String, String> headerParams = new HashMap<String, String>();

		headerParams.put("Service-Type", "GETORGFORCERTSN");
		ConnectParam param = new ConnectParam(rahost, httpport, "GETORGFORCERTSN", SSLModel.getMODEL());
		param.setHeaderParams(headerParams);
		param.setBodyParams(body);
		UserAndorg res = null;
		try {
			byte[] retCM = NetExecutors.getHttpExecutor().execute(param);
			if (CommonUtil.isEmpty(retCM)) {
				return null;
			}

			String OUTPARAMstr = new String(retCM, "UTF-8");
			System.out.println("RequestCertsFromCA OUTPARAM:" + OUTPARAMstr);
			res = GwReponseParse.parserUserAndorg(retCM);

			if (!res.getErrCode().equals("0")) {
				String error = CommonUtil.buildString(res.getErrCode(), "[", res.getMessage(), "]");
				throw new PNXCertException("C0100138", error);
			}
		} catch (PNXCertException e) {
			MLog.e("genMechanism", "PNXClientException", e);
			throw e;
		} catch (NetException e) {
			MLog.e("genMechanism", "PNXClientException", e);
			throw e;
		} catch (Exception e) {
			MLog.e("genMechanism", "PNXClientException", e);
		}
		return res;
	}

	

	/**
	 * 同 genIdentifier
	 * 
	 * @param m_certInfoStr
	 * @param rahost
	 * @param httpport
	 * @return
	 * @throws PNXCertException
	 * @throws NetException
	 */

	public ApplicationCodes genIdentifierWithPhone(String m_certInfoStr, String rahost, int httpport) throws PNXCertException,
			NetException {

		// Delegates to genIdentifier unchanged.
		return genIdentifier(m_certInfoStr, rahost, httpport);
	}
	/**
	 * 使用广州格式的请求报文获取标识
	 * 
	 * @param m_certInfoStr
	 * @param rahost
	 * @param httpport
	 * @return
	 * @throws PNXCertException
	 * @throws NetException
	 */
	public ApplicationCodes genIdentifierGZ(String m_certInfoStr, String rahost, int httpport) throws PNXCertException,
		NetException {
		 
	// The body comes from appendRAIdentifierRequest_Guangzhou, sent as ACHIEVEIDENTIFIERFORPHONE
	// with SSL model 1.
	String body = MessageAssembly.appendRAIdentifierRequest_Guangzhou(m_certInfoStr).toString();
	Map<String, String> headerParams = new HashMap<String, String>();
	headerParams.put("Service-Type", "ACHIEVEIDENTIFIERFORPHONE");
	ConnectParam param =new ConnectParam( rahost, httpport, "ACHIEVEIDENTIFIERFORPHONE", 1);
	param.setHeaderParams(headerParams);
	param.setBodyParams(body);
	ApplicationCodes res = new ApplicationCodes();
	try {
		byte[] retCM =NetExecutors.getHttpExecutor().execute(param);
		// An empty reply stores C0100139 on the manager and throws; the fields set on res are not
		// returned.
		if (CommonUtil.isEmpty(retCM)) {
			this.setErrorCode("C0100139");
			res.setErrCode("C0100139");
			res.setMessage("获取申请信息错误！");
			throw new PNXCertException("C0100139","获取申请信息错误");
		}
	 
		// The reply is decoded as UTF-8 and printed to standard output before parsing.
		String OUTPARAMstr = new String(retCM, "UTF-8");
		System.out.println("RequestCertsFromCA OUTPARAM:" + OUTPARAMstr);
		res = GwReponseParse.parserEvidenceInformation(retCM);
		if (!res.getErrCode().equals("0")) {
			String error = CommonUtil.buildString(res.getErrCode(), "[", res.getMessage(), "]");
			throw new PNXCertException("C0100139", error);
		}
	} catch (PNXCertException e) {
		MLog.e("genIdentifier", "PNXClientException", e);
		throw e;
	} catch (NetException e) {
		MLog.e("genIdentifier", "PNXClientException", e);
		throw e;
	} catch (Exception e) {
		// Other exceptions are only logged. The method then returns res: a fresh ApplicationCodes,
		// or the parsed one if parsing had succeeded.
		MLog.e("genIdentifier", "PNXClientException", e);
	}
	return res;
}

	
	/**
	 * 获取标识
	 * 
	 * @param m_certInfoStr
	 * @param rahost
	 * @param httpport
	 * @return
	 * @throws PNXCertException
	 * @throws NetException
	 */

	public ApplicationCodes genIdentifier(String m_certInfoStr, String rahost, int httpport) throws PNXCertException,
		NetException {
		 
		// Same pattern as genIdentifierGZ, with the standard body builder.
		String body = MessageAssembly.appendRAIdentifierRequest(m_certInfoStr).toString();
		Map<String, String> headerParams = new HashMap<String, String>();
		// The service here is ACHIEVEIDENTIFIERFORPHONERETURN.
		headerParams.put("Service-Type", "ACHIEVEIDENTIFIERFORPHONERETURN");
		ConnectParam param =new ConnectParam( rahost, httpport, "ACHIEVEIDENTIFIERFORPHONERETURN", 1);
		param.setHeaderParams(headerParams);
		param.setBodyParams(body);
		ApplicationCodes res = new ApplicationCodes();
		try {
			byte[] retCM =NetExecutors.getHttpExecutor().execute(param);
			if (CommonUtil.isEmpty(retCM)) {
				this.setErrorCode("C0100139");
				res.setErrCode("C0100139");
				res.setMessage("获取申请信息错误！");
				throw new PNXCertException("C0100139","获取申请信息错误");
			}
 
			String OUTPARAMstr = new String(retCM, "UTF-8");
			System.out.println("RequestCertsFromCA OUTPARAM:" + OUTPARAMstr);
			res = GwReponseParse.parserEvidenceInformation(retCM);
			if (!res.getErrCode().equals("0")) {
				String error = CommonUtil.buildString(res.getErrCode(), "[", res.getMessage(), "]");
				throw new PNXCertException("C0100139", error);
			}
		} catch (PNXCertException e) {
			MLog.e("genIdentifier", "PNXClientException", e);
			throw e;
		} catch (NetException e) {
			MLog.e("genIdentifier", "PNXClientException", e);
			throw e;
		} catch (Exception e) {
			MLog.e("genIdentifier", "PNXClientException", e);
		}
		return res;
	}

	public ApplyCodes getAppCodesFormMCS(String httphost, int httpport, String m_certInfoStr, String operationType,
			HashMap<String, String> appMap) throws PNXCertException, NetException {
		// JSON request to "<JSONMODEL_PATH>/get_cert_apply", with SSL model 1 and no Service-Type
		// header.
		String body = MakeRequest.makeApplyCodeRequest(m_certInfoStr, operationType, appMap);
		MLog.d("CertApplyFromCA REQ:", body);
		Map<String, String> headerParams = new HashMap<String, String>();

		// Only the content type is set on this request.
		headerParams.put("Content-Type", "application/json");
		ConnectParam param = new ConnectParam( httphost, httpport, CertUrlUtil.JSONMODEL_PATH
				+ "/get_cert_apply", 1);
		param.setHeaderParams(headerParams);
		param.setBodyParams(body);
		ApplyCodes res = new ApplyCodes();

		try {
			byte[] retCM = NetExecutors.getHttpExecutor().execute(param);
			if (CommonUtil.isEmpty(retCM)) {
				this.setErrorCode("C0100139");
				res.setErrCode("C0100139");
				res.setMessage("获取申请信息错误！");
				throw new PNXCertException("C0100139","获取申请信息错误");
			}

			// ResponseFactory extracts the body before fastjson maps it onto ApplyCodes; errors
			// become C0100139 with "code[message]".
			res = JSON.parseObject(ResponseFactory.getInstance().getBodey(retCM), ApplyCodes.class);
			if (!res.getErrCode().equals("0")) {
				String error = CommonUtil.buildString(res.getErrCode(), "[", res.getMessage(), "]");
				throw new PNXCertException("C0100139", error);
			}
		} catch (PNXCertException e) {
			MLog.e("getAppCodesFormMCS", "PNXClientException", e);
			throw e;
		} catch (NetException e) {
			MLog.e("getAppCodesFormMCS", "PNXClientException", e);
			throw e;
		}
		return res;
	}

	public boolean unLockUserPin(String certAlias, String rPin) throws Exception {
		// Passes straight through to the handler, exceptions included.
		return certHandler.unblockpincode(certAlias, rPin);
	}

	public int getPinErrNum() {
		// Returns the handler's count unchanged.
		return certHandler.getPinErrNum();
	}

	public int getAdminErrNum() {
		// Returns the handler's count unchanged.
		return certHandler.getAdminErrNum();
	}

	// ======================请求更新SM2/RSA
	// ==========================
	/**
	 * 
	 * @param certAlias
	 * @param pin
	 * @param rinfo
	 * @param rPort
	 * @return
	 * @throws PNXCertException
	 * @throws NetException
	 */
	   
	public boolean delayAllCertAdapter(String certAlias, String pin, String rinfo, int rPort) throws PNXCertException, NetException {
		// Chooses SM2 or RSA extension from the listed key type; an unknown alias throws C0100114.
		boolean results = false;
		// getCertList runs first, so this call resets the error code.
		String alginType = certType(this.getCertList(), certAlias);
		if (alginType == null || alginType.equals("")) {
			throw new PNXCertException("C0100114");
		}
		if (alginType.equals("SM2")) {
			// ---------------------进行SM2证书更新-----------------------------------------
			MLog.i("CertManager", "====>Adpter CALL upgradeSM2Cert ");
			results = delaySM2Cert(certAlias, pin, rinfo, rPort);
		} else if (alginType.equals("RSA")) {
			// ---------------------进行RSA证书更新-----------------------------------------
			MLog.i("CertManager", "====>Adpter CALL upgradeRSACert ");
			results = delayRSACert(certAlias, pin, rinfo, rPort);

		} else {
			throw new PNXCertException("C0100114");
		}
		return results;

	}

	public boolean delaySM2Cert(String certAlias, String pin, String rinfo, int rPort) throws PNXCertException, NetException {
		// Extends an SM2 certificate with its existing key. The server's random value is signed, a
		// P10 is built from the old key, and the reply certificate is saved only when the RA
		// result is "4".
		boolean results = true;
		reset();
		try {
			String signData = null;// p7的原文
			// The password is set before the SM2 entry is read.
			certHandler.setPrivateKeyPassWord(pin);
			KeyEntry entry = certHandler.getSm2KeyEntry(certAlias, pin);
			if (entry == null) {
				MLog.e("CertManager", "keyentry is empty");
				throw new PNXCertException("C0100002");
			}
			// 获取待签名原文
			signData = requestSignData(entry.getCert().getStringSerialNumber(), rinfo, rPort);
			// An empty random value throws C0100135.
			if (CommonUtil.isEmpty(signData)) {
				MLog.e("CertManager", "signData is empty");
				throw new PNXCertException("C0100135");
			}
			// 对原文进行P7签名
			byte[] p7 = getP7SignData(certAlias, signData, pin, entry);
			String newETS = new String(Base64.encode(p7));// 签名结果----------------------------
			// The P10 reuses the existing key, with the random value as CN, so no new key exists
			// to clean up on failure.
			P10RequestData p10Data = getOldSM2P10(signData, certHandler.getSession(), entry);
			String certReq = p10Data.getP10Request();
			String p10Alias = genP10Alias(certReq);
			MLog.i("delay_upgradeSM2Cert_10alias", "p10alias = >" + p10Alias+ ",certAlias = >"+certAlias);
			// 向CA请求更新证书
			CertResponse cResponse = delayCertsFromCA(newETS, certReq, certReq, rinfo, rPort);
			// checkPrivateCert is false, so a reply without encrypted key fields passes.
			if (verfiyCertResponseFail(cResponse, "SM2", false)) {
				return false;
			}
			// delayCertsFromCA has already thrown for results "0" to "3". Any result other than
			// "4" returns true without saving.
			if (cResponse.getRaReturnResult().equals("4")) {
				saveSM2Cert(cResponse, p10Alias, pin, p10Data.getCKID(), false);
			}
		} catch (PNXCertException e) {
			MLog.e("delaySM2Cert", "request SM2 cert PNXCertException", e);
			throw e;
		} catch (NetException e) {
			MLog.e("delaySM2Cert", "request SM2 cert NetException", e);
			e.printStackTrace();
			throw e;
		} catch (PNXClientException e) {
			MLog.e("delaySM2Cert", "PNXClientException", e);
			throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			e.printStackTrace();
			MLog.e("delaySM2Cert", "request SM2 cert Exception", e);
			throw new PNXCertException("C0100103", e);
		}
		return results;
	}

	public boolean delayRSACert(String certAlias, String pin, String serverIp, int serverPort) throws PNXCertException,
			NetException {
		// RSA extension with the existing key; the steps and save rule are the same as
		// delaySM2Cert.
		boolean results = true;
		reset();
		try {
			KeyEntry entry = certHandler.getKeyEntry(certAlias, pin);
			if (entry == null) {
				MLog.e("CertManager", "upgradeRSACert error: keyentry is empty");
				throw new PNXCertException("C0100002");
			} 
			MLog.e("CertManager", "serialNumber:" + entry.getCert().getStringSerialNumber());
			MLog.e("CertManager", "certAlias:" + certAlias);
			MLog.e("CertManager", "ckid:" + entry.getAilas());

			// keysize
			byte[] pubk = entry.getCert().getCertStructure().getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
			// The first element of the public-key SEQUENCE must be the modulus INTEGER; otherwise
			// C0100136 is thrown.
			DEREncodable pubDER = DERSequence.getInstance(Parser.writeBytes2DERObj(pubk)).getObjectAt(0);
			if (!(pubDER instanceof DERInteger)) {
				MLog.e("CertManager", "upgradeRSACert error: 获取证书密钥长度错误");
				throw new PNXCertException("C0100136");
			}
			// The key size is only logged here; genOldRSAP10 reuses the stored key and does not
			// use it.
			int keySize = ((DERInteger) pubDER).getValue().bitLength();
			MLog.i("upgradeRSACert", "RSACert keysize =>" + keySize);
			// No emptiness check is applied to the random value in this RSA path.
			String signData = requestSignData(entry.getCert().getStringSerialNumber(), serverIp, serverPort);
			byte[] p7 = getP7SignData(certAlias, signData, pin, entry);
			String newETS = new String(Base64.encode(p7));// 签名结果
			// The password is set after signing and before the P10 is built from the stored key.
			certHandler.setPrivateKeyPassWord(pin);
			// 使用已经成功的密钥对申请新的证书
			P10RequestData p10Data = genOldRSAP10(signData, keySize, entry);
			// The alias is the digest of the old key, which saveRSACert uses to find the
			// certificate in the reply.
			String certReq = p10Data.getP10Request();
			String p10Alias = genP10Alias(certReq);
			CertResponse cResponse = delayCertsFromCA(newETS, certReq, certReq, serverIp, serverPort);
			if (verfiyCertResponseFail(cResponse, "RSA", false)) {
				return false;
			}
			// Only RA result "4" saves; the certificate is stored with isSave false and no key
			// pair.
			if (cResponse.getRaReturnResult().equals("4")) {
				saveRSACert(cResponse, p10Alias, p10Data.getCKID(), false, null);
			}
		} catch (PNXCertException e) {
			MLog.e("delayRSACert", "request RSA cert PNXCertException", e);
			throw e;
		} catch (PKIException e) {
			MLog.e("delayRSACert", "request RSA cert PKIException", e);
			throw new PNXCertException("C0100103", e);
		} catch (NetException e) {
			MLog.e("delayRSACert", "request RSA cert NetException", e);
			throw e;
		} catch (PNXClientException e) {
			MLog.e("delayRSACert", "PNXClientException", e);
			throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			MLog.e("delayRSACert", "request RSA cert Exception", e);
			throw new PNXCertException("C0100103", e);
		}
		return results;
	}

	private CertResponse delayCertsFromCA(String ETS, String certReq, String epCertReq, String m_certInfoStr, int port) throws PNXCertException,
			NetException {
		// XML request to the MCTKEXTEND service, carrying the signature and the P10 in both
		// request fields.
		String body = MessageAssembly.appendDLCertCABodyRequest(ETS, certReq, epCertReq).toString();
		MLog.i("delayCertsFromCA", "INPARAM:" + body);
		Map<String, String> headerParams = new HashMap<String, String>();

		// Only the Service-Type header is set.
		headerParams.put("Service-Type", "MCTKEXTEND");

		ConnectParam param = new ConnectParam(  m_certInfoStr, port, "MCTKEXTEND", SSLModel.getMODEL());
		param.setHeaderParams(headerParams);
		param.setBodyParams(body);
		byte[] retCM = NetExecutors.getHttpExecutor().execute(param);
		CertResponse res = GwReponseParse.parserCertResponse(retCM);
		// A non-"0" errorcode throws C0100105.
		if (!res.getErrorcode().equals("0")) {
			String error = CommonUtil.buildString(res.getErrorcode(), "[", res.getErrormsg(), "]");
			throw new PNXCertException("C0100105", error);
		}
		// The RA result is then checked separately; a null result would fail on equals.
		String result = res.getRaReturnResult();
		// Results "0" to "3" each map to their own code: "0" to C0100105, then C0100141, C0100142
		// and C0100143. Any other value is returned to the caller.
		if (result.equals("0")) {
			String error = CommonUtil.buildString(res.getErrorcode(), "[", res.getErrormsg(), "]");
			throw new PNXCertException("C0100105", error);
		}
		if (result.equals("1")) {
			throw new PNXCertException("C0100141");
		}
		if (result.equals("2")) {
			throw new PNXCertException("C0100142");
		}
		if (result.equals("3")) {
			throw new PNXCertException("C0100143");
		}
		return res;
	}

	// ======================用于升级===========================
	public boolean genSM2CertUpdate(String certAlias, String pin, String m_certInfoStr, int port,
			Map<CertAndroidAttrEnum, String> attrMap, String oldAlias) throws PNXCertException, NetException {
		// Issues a new SM2 certificate and then deletes the one under oldAlias, checking pin
		// against it.
		reset();
		try {
			certHandler.setPrivateKeyPassWord(pin);
			// 生成SM2密钥对
			P10RequestData p10Data = genSM2P10(certAlias, 1024);
			// The subject is "CN=<certAlias>,C=CN", and the P10 fills both request fields.
			String certReq = p10Data.getP10Request();

			String p10Alias = genP10Alias(certReq);
			MLog.i("p10alias", "sm2 p10alias:" + p10Alias);

			// 向CA发起申请
			CertResponse cResponse = requestCertsFromCA(certAlias, certReq, certReq, m_certInfoStr, port,
					getAndroidAttrMap(attrMap));
			// 查看申请返回结果(申请失败直接返回false)
			if (verfiyCertResponseFail(cResponse, "SM2", true)) {
				// A rejected reply returns false before anything is saved or deleted.
				return false;

			}

		 
			// The pin fills the hardDevId slot and the CKID the containerName slot.
			saveSM2Cert(cResponse, p10Alias, pin, p10Data.getCKID(), true);

		} catch (PNXCertException e) {
			MLog.e("genSM2Cert", "request SM2 cert PNXCertException", e);
			throw e;
		} catch (NetException e) {
			MLog.e("genSM2Cert", "request SM2 cert NetException", e);
			throw e;
		} catch (PNXClientException e) {
			MLog.e("genSM2Cert", "PNXClientException", e);
			throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			MLog.e("genSM2Cert", "request SM2 cert Exception", e);
			if (!(e instanceof PKIException)) {
				throw new PNXCertException("C0100103", e);
			}
			// A PKIException keeps its code and description, with C1111111 or the exception text
			// used when they are empty.
			String eCode = ((PKIException) e).getErrCode();
			if (TextUtils.isEmpty(eCode))
				eCode = "C1111111";
			String edesc = ((PKIException) e).getErrDesc();
			if (TextUtils.isEmpty(edesc))
				edesc = e.toString();
			throw new PNXCertException(eCode, edesc, e);
		}
		// 新证书保存成功后删除旧证书
		deleteCert(oldAlias,pin);
		return true;

	}


	// 证书更新（不支持RSA）
	public boolean upgradeApplyAllCertAdpter(String certAlias, String pin, String rinfo, int rPort, int certValidity) throws PNXCertException, NetException {
		// SM2 certificates go to upgradeApplySM2Cert. RSA is accepted but only logged, so it
		// returns false; any other type throws C0100114.
		boolean results = false;
		String alginType = certType(this.getCertList(), certAlias);
		if (alginType == null || alginType.equals("")) {
			throw new PNXCertException("C0100114");
		}
		if (alginType.equals("SM2")) {
			// ---------------------进行SM2证书更新-----------------------------------------
			MLog.i("CertManager", "====>Adpter CALL upgradeSM2Cert ");
			results = upgradeApplySM2Cert(certAlias, pin, rinfo, rPort, certValidity);
		} else if (alginType.equals("RSA")) {
			// The RSA branch performs no request, so results stays false.
			MLog.i("CertManager", "====>Adpter CALL upgradeRSACert ");
		} else {
			throw new PNXCertException("C0100114");
		}
		return results;

	}

	public boolean upgradeApplySM2Cert(String certAlias, String pin, String rinfo, int rPort, int certValidity) throws PNXCertException,
			NetException {
		// Submits a renewal application: the server's random value is signed with the current SM2
		// key, and the signature is sent. No key is created and nothing is saved.
		boolean results = true;
		reset();
		try {
			String signData = null;// p7的原文
			certHandler.setPrivateKeyPassWord(pin);
			KeyEntry entry = certHandler.getSm2KeyEntry(certAlias, pin);
			if (entry == null) {
				MLog.e("CertManager", "keyentry is empty");
				throw new PNXCertException("C0100002");
			}
			// 获取待签名原文
			signData = requestSignData(entry.getCert().getStringSerialNumber(), rinfo, rPort);
			if (CommonUtil.isEmpty(signData)) {
				MLog.e("CertManager", "signData is empty");
				throw new PNXCertException("C0100135");
			}
			// 对原文进行P7签名
			byte[] p7 = getP7SignData(certAlias, signData, pin, entry);
			// The Base64 signature becomes the applyId field of the request.
			String newETS = new String(Base64.encode(p7));// 签名结果----------------------------
			// 向CA请求更新证书
			results = upgradeApplyCertsFromCA(newETS, rinfo, rPort, certValidity);

		} catch (PNXCertException e) {
			MLog.e("upgradeApplySM2Cert", "request SM2 cert PNXCertException", e);
			throw e;
		} catch (NetException e) {
			MLog.e("upgradeApplySM2Cert", "request SM2 cert NetException", e);
			e.printStackTrace();
			throw e;
		} catch (PNXClientException e) {
			MLog.e("upgradeApplySM2Cert", "PNXClientException", e);
			throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			e.printStackTrace();
			MLog.e("upgradeApplySM2Cert", "request SM2 cert Exception", e);
			throw new PNXCertException("C0100103", e);
		}
		return results;
	}


	/**
	 * 向CA系统提交证书更新申请
	 * 
	 * @param applyId
	 *            申请ID
	 * @param host
	 *            CA服务器IP地址或域名
	 * @param port
	 *            CA服务器端口
	 * @param certtype
	 *            证书类型
	 * @throws Exception
	 */
	private boolean upgradeApplyCertsFromCA(String applyId, String host,
			int port, int certtype) throws Exception {
		// Posts the CERTUPDATEADD request. An empty reply stores C0100133 and returns false; a
		// gateway error throws C0100133.
		String bodyParamsXml = MessageAssembly.appendUdApplyCertCABodyRequest(
				applyId, certtype).toString();
		MLog.d(
				"upgradeApplyCertsFromCA",
				new StringBuilder("INPARAM:").append(bodyParamsXml).toString());
		Map<String, String> headerParams = new HashMap<String, String>();
		// The request URL and the Service-Type are both CERTUPDATEADD.
		headerParams.put("Service-Type", "CERTUPDATEADD");
		ConnectParam connParam = new ConnectParam(host, port,
				"CERTUPDATEADD", SSLModel.getMODEL());
		connParam.setHeaderParams(headerParams);
		connParam.setBodyParams(bodyParamsXml);
		byte[] data = NetExecutors.getHttpExecutor().execute(connParam);
		// An empty reply is the only failure reported by return value; every other failure is
		// thrown.
		if (CommonUtil.isEmpty(data)) {
			setErrorCode("C0100133");
			return false;
		}
		MLog.d(
				"upgradeApplyCertsFromCA",
				new StringBuilder("OUTPARAM:").append(
						new String(data, "UTF-8")).toString());
		// The reply is parsed into an UpdateApplyResponse, whose errorcode "0" means success.
		UpdateApplyResponse certUpdateResponse = GwReponseParse
				.updateApplyCertResponse(data);
		if (!certUpdateResponse.getErrorcode().equals("0")) {
			String errorMsg = CommonUtil.buildString(
					certUpdateResponse.getErrorcode(), "[",
					certUpdateResponse.getErrormsg(), "]");
			throw new PNXCertException("C0100133", errorMsg);
		}
		// True means only that the gateway accepted the application.
		return true;
	}

	/**
	 * 获取某个证书或密钥对的源P10
	 * 
	 * @param alias
	 *            别名
	 * @param certptd
	 *            证书密码
	 * @return 返回源P10
	 * @throws PNXCertException
	 */
	public String getP10Byalias(P10Enum type, String alias, String certptd)
			throws PNXCertException {
		// Produces a P10 for the listed certificate under alias. P10Enum.UPDATE creates a new key
		// with the same subject; any other type rebuilds the P10 from the stored key.
		try {
			List<CertEntry> certlist = getCertList();
			// An empty list throws C0100003, and an unlisted alias throws C0100004.
			if (certlist == null || certlist.size() == 0) {
				throw new PNXCertException("C0100003");
			}
			CertEntry certEntry = null;
			for (CertEntry c : certlist) {
				if (TextUtils.equals(alias, c.getAilas())) {
					certEntry = c;
					break;
				}
			}
			if (certEntry == null) {
				throw new PNXCertException("C0100004");
			}
			// The password is set before either key is read.
			certHandler.setPrivateKeyPassWord(certptd);
			if (TextUtils.equals("SM2", certEntry.getKeyType())) {
				// In UPDATE mode for SM2, a new key is created via getSM2P10WitchCredential, which
				// also sets ckID and cleans up other pending keys.
				if (type == P10Enum.UPDATE) {
					return getSM2P10WitchCredential(certEntry.getSubject(),
							certptd, null);
				}
				// In other modes the stored SM2 key signs a P10 carrying the certificate's subject
				// verbatim.
				KeyEntry sm2KeyEntry = certHandler.getSm2KeyEntry(alias,
						certptd);
				Session session = certHandler.getSession();
				P10RequestData p10Request = getOldSM2P10BySubject(
						certEntry.getSubject(), session, sm2KeyEntry);
				// A non-update P10 is rebuilt from the stored key and, for a card key, also written
				// to a .hardpub file named after its CKID.
				createTmpFile(p10Request);
				return p10Request.getP10Request();
			} else if (TextUtils.equals("RSA", certEntry
					.getKeyType())) {
				// The RSA entry is read before the mode check because both branches need it.
				KeyEntry keyEntry = certHandler.getKeyEntry(alias, certptd);
				// UPDATE creates a new RSA key whose size equals the stored key's modulus length.
				if (type == P10Enum.UPDATE) {
					return getRsaP10WitchCredential(certEntry.getSubject(),
							certptd, getCertPubKeyLen(keyEntry), null);
				}
				P10RequestData p10Request = genOldRSAP10BySubject(
						certEntry.getSubject(), keyEntry);
				createTmpFile(p10Request);
				return p10Request.getP10Request();
			}
			// Listed key types other than SM2 and RSA throw C0100114.
			throw new PNXCertException("C0100114");
		} catch (PNXCertException e) {
			MLog.e(TAG, "getP10Byalias", e);
			throw e;
		} catch (PKIException e) {
			MLog.e(TAG, "getP10Byalias", e);
			throw new PNXCertException("C0100002", e);
		} catch (Exception e) {
			MLog.e(TAG, "getP10Byalias", e);
			throw new PNXCertException("C0100002", e);
		}
	}

	/**
	 * 按指定别名导入证书
	 * 
	 * @param oldAlias
	 *            别名
	 * @param certptd
	 *            证书密码
	 * @param base64cert
	 *            base64证书信息
	 * @throws PNXCertException
	 */
	public void importCertByAlias(String oldAlias, String certptd,
			String base64cert, String ckid, String seed_key, String mack_key,
			String enc_key) throws PNXCertException {
		// Imports a certificate for the listed alias oldAlias. When the new chain holds the same
		// public key on a soft store, it is saved against the existing key. Otherwise it goes
		// through importCertWithP7b, and the old entry is deleted once the key changed.
		try {
			List<CertEntry> certlist = getCertList();
			if (certlist == null || certlist.size() == 0) {
				throw new PNXCertException("C0100003");
			}
			CertEntry certEntry = null;
			for (CertEntry c : certlist) {
				if (TextUtils.equals(oldAlias, c.getAilas())) {
					certEntry = c;
					break;
				}
			}
			if (certEntry == null) {
				throw new PNXCertException("C0100004");
			}
			// has is true when some certificate in the new chain has the same public-key digest as
			// the existing one.
			boolean has = hasCertInP7b(certEntry, base64cert);
			if (has && !(certHandler instanceof HardHandler)) {
				// same key on the soft store: saved under the existing key, as an online delay saves it
				CertResponse sameKey = new CertResponse();
				sameKey.setP7b(base64cert);
				// The key is named by the digest of the existing certificate's public key, which
				// is what saveSM2Cert and saveRSACert match against.
				String keyAlias = getSoftAlias(new X509Cert(certEntry.getBase64Cert().getBytes()).getPublicKey());
				if ("SM2".equals(certEntry.getKeyType())) {
					saveSM2Cert(sameKey, keyAlias, certptd, null, false);
				} else {
					saveRSACert(sameKey, keyAlias, null, false, null);
				}
			} else {
				// By position, importCertWithP7b receives the key type as algID, certptd as the
				// alias, ckid as the encryption chain, seed_key as the encrypted private key,
				// mack_key as its algorithm and enc_key as the encrypted session key.
				importCertWithP7b(certEntry.getKeyType(), certptd, base64cert, ckid,
						seed_key, mack_key, enc_key);
			}
			// The old entry is deleted only when the key changed, since otherwise it is the same
			// key now holding the new certificate.
			if (!has) {
				deleteCert(oldAlias);
				MLog.e(TAG, String.format("%s del success.", oldAlias));
			}
		} catch (PNXCertException e) {
			MLog.e(TAG, "importCertByAlias", e);
			throw e;
		} catch (Exception e) {
			MLog.e(TAG, "importCertByAlias", e);
			throw new PNXCertException("C0100002");
		}
	}

	/**
	 * 按指定别名导入证书
	 * 
	 * @param oldAlias
	 *            别名
	 * @param certptd
	 *            证书密码
	 * @param base64cert
	 *            base64证书信息
	 * @throws PNXCertException
	 */
	public void importCertByAlias0018(String oldAlias, String certptd,
			String base64cert, String ckid, String seed_key, String mack_key,
			String enc_key) throws PNXCertException {
		// Like importCertByAlias, but seed_key is restructured by decryptPrivateKey first, and the
		// import always goes through importCertWithP7b.
		try {
			CertEntry certEntry = null;
			List<CertEntry> certlist = getCertList();
			if (certlist == null || certlist.size() == 0) {
				throw new PNXCertException("C0100003");
			}
			for (CertEntry c : certlist) {
				if (TextUtils.equals(oldAlias, c.getAilas())) {
					certEntry = c;
					break;
				}
			}
			if (certEntry == null) {
				throw new PNXCertException("C0100004");
			}
			//解密密钥
			String str = null;
			try {
				// A failure to restructure seed_key throws C0100150.
				str = decryptPrivateKey(seed_key);
			} catch (PKIException e) {
				MLog.e("importCertWithP7bForEncPrivateKey", "err", e);
				throw new PNXCertException("C0100150");
			}

			// has is computed before the import so that the old entry is deleted afterwards only
			// when its key differs.
			boolean has = hasCertInP7b(certEntry, base64cert);
			// The restructured key takes seed_key's position; the other arguments keep the mapping
			// used by importCertByAlias.
			importCertWithP7b(certEntry.getKeyType(), certptd, base64cert, ckid,
					str, mack_key, enc_key);
			if (!has) {
				deleteCert(oldAlias);
				MLog.e(TAG, String.format("%s del success.", oldAlias));
			}
		} catch (PNXCertException e) {
			MLog.e(TAG, "importCertByAlias", e);
			throw e;
		} catch (Exception e) {
			MLog.e(TAG, "importCertByAlias", e);
			throw new PNXCertException("C0100002");
		}
	}

	/**
	 * 判断当前导入的证书和已有证书是否存在
	 * 
	 * @param certEntry
	 * @param base64cert
	 * @throws PKIException
	 * @throws PNXCertException
	 */
	private boolean hasCertInP7b(CertEntry certEntry, String base64cert)
			throws PKIException, PNXCertException {
		// True when some certificate in the Base64 chain shares the existing certificate's
		// public-key digest.
		P7B p7 = new P7B();
		X509Cert oldcert = new X509Cert(certEntry.getBase64Cert().getBytes());
		// The chain text is turned into bytes with the platform default charset before P7B parses
		// it.
		X509Cert[] certs = p7.parseP7b(base64cert.getBytes());
		if (certs != null && certs.length > 0) {
			for (X509Cert x509Cert : certs) {
				// The comparison uses getAlias digests, so two encodings of the same key match.
				if (TextUtils.equals(getAlias(oldcert.getPublicKey()),
						getAlias(x509Cert.getPublicKey()))) {
					MLog.i("importCert", String.format("%s .has",
							oldcert.getSubject()));
					return true;
				}
			}
		}
		MLog.i("importCert",
				String.format("%s .no has", oldcert.getSubject()));
		return false;
	}

	/**
	 * 创建tmp文件
	 * 
	 * @param p10Request
	 * @throws IOException
	 */
	private void createTmpFile(P10RequestData p10Request) throws IOException {
		// The path is derived from the P10's CKID with a .hardpub suffix. The request text is
		// written as the bytes of the platform default charset. Only card keys have a CKID.
		if (!(certHandler instanceof HardHandler)) return;
		String path = CertFileUtil.buildFilePathByChdir(p10Request.getCKID(),
				".hardpub");
		SmSplitFile
				.createsm2File(p10Request.getP10Request().getBytes(), path);
	}

	/**
	 * 获取证书公钥长度 bit
	 * 
	 * @param entry
	 * @throws PNXCertException
	 */
	private int getCertPubKeyLen(KeyEntry entry) throws PNXCertException {
		// Returns the RSA modulus length in bits, e.g. 2048. A parse failure throws C0100002, and
		// a non-INTEGER first element throws C0100136.
		byte[] b = entry.getCert().getCertStructure()
				.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
		ASN1Sequence publickey;
		try {
			// The subjectPublicKey bit string is parsed as a DER SEQUENCE, whose first element
			// holds the modulus for RSA.
			publickey = DERSequence.getInstance(Parser.writeBytes2DERObj(b));
		} catch (PKIException e) {
			MLog.e(TAG, "getCertPubKeyLen", e);
			throw new PNXCertException("C0100002");
		}
		DEREncodable de = publickey.getObjectAt(0);
		// SM2 keys do not yield an INTEGER here and end in C0100136.
		if (de instanceof DERInteger) {
			DERInteger derIntfromcert = (DERInteger) de;
			BigInteger bigintKey = derIntfromcert.getValue();
			return bigintKey.bitLength();
		}
		MLog.e("CertManager", "upgradeRSACert error: 获取证书密钥长度错误");
		throw new PNXCertException("C0100136");
	}

	/**
	 * 获取申请SM2证书所需的信息，通过GW进行证书匹配
	 * 
	 * @param clientcertan
	 *            证书别名
	 * @param clientcertptd
	 *            密码
	 * @throws PNXCertException
	 * @throws NetException
	 */
	@Deprecated
	public CertResponse getSm2UpdateData(String clientcertan,
			String clientcertptd, String brokername, String common_name,
			String memo, int certtype) throws PNXCertException, NetException {
		// Signs the server's random value with the stored SM2 key and sends a renewal request,
		// returning the raw response without saving.
		try {
			certHandler.setPrivateKeyPassWord(clientcertptd);
			KeyEntry sm2keyentry = null;
			sm2keyentry = certHandler.getSm2KeyEntry(clientcertan, clientcertptd);
			if (sm2keyentry == null) {
				MLog.e("CertManager", "keyentry is empty");
				throw new PNXCertException("C0100002");
			}
			// By position, common_name is the address and certtype the port for the random-value
			// request.
			String signData = requestSignData(
					sm2keyentry.getCert().getStringSerialNumber(),
					common_name, certtype);
			if (CommonUtil.isEmpty(signData)) {
				MLog.e("CertManager", "signData is empty");
				throw new PNXCertException("C0100135");
			}
			byte[] p7signData = getP7SignData(clientcertan, signData,
					clientcertptd, sm2keyentry);
			// In the five-argument upgradeCertsFromCA, brokername is both the serial-number and
			// subject fields. common_name and certtype are the address and port, and memo fills
			// the signP7 slot.
			return upgradeCertsFromCA(new String(Base64.encode(p7signData)),
					brokername, common_name, certtype, memo);
		} catch (PNXCertException e) {
			MLog.e("getSm2UpdateData", "request SM2 cert PNXCertException",
					e);
			throw e;
		} catch (NetException e) {
			MLog.e("getSm2UpdateData", "request SM2 cert NetException", e);
			throw e;
		} catch (PNXClientException e) {
			MLog.e("getSm2UpdateData", "PNXClientException", e);
			throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			MLog.e("getSm2UpdateData", "request SM2 cert Exception", e);
			throw new PNXCertException("C0100103", e);
		}
	}

	/**
	 * 获取申请RSA证书所需的信息，通过GW进行证书匹配
	 * 
	 * @param certalias
	 *            证书别名
	 * @param clientcertptd
	 *            密码
	 * @throws PNXCertException
	 * @throws NetException
	 */
	@Deprecated
	public CertResponse getRSAUpdateData(String certalias,
			String clientcertptd, String brokername, String common_name, String memo,
			int certType) throws PNXCertException, NetException {
		// RSA counterpart of getSm2UpdateData: it signs the random value and returns the renewal
		// response without saving.
		try {
			certHandler.setPrivateKeyPassWord(clientcertptd);
			KeyEntry keyEntry = certHandler.getKeyEntry(certalias,
					clientcertptd);
			MLog.e("jdoe",
					"serialNumber:" + keyEntry.getCert().getStringSerialNumber());
			MLog.e("jdoe", "certAlias:" + certalias);
			MLog.e("jdoe", "ckid:" + keyEntry.getAilas());
			if (keyEntry == null) {
				MLog.e("jdoe", "upgradeRSACert error: keyentry is empty");
				throw new PNXCertException("C0100002");
			}
			// The modulus length is only logged; a non-INTEGER first element throws C0100136.
			byte[] b = keyEntry.getCert().getCertStructure()
					.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
			ASN1Sequence publickey = DERSequence.getInstance(
					Parser.writeBytes2DERObj(b));
			DEREncodable de = publickey.getObjectAt(0);
			if (de instanceof DERInteger) {
				DERInteger derIntfromcert = (DERInteger) de;
				BigInteger bigintKey = derIntfromcert.getValue();
				MLog.e("jdoe", "RSACert keysize =>" + bigintKey.bitLength());
			} else {
				MLog.e("jdoe", "upgradeRSACert error: 获取证书密钥长度错误");
				throw new PNXCertException("C0100136");
			}
			// common_name and certType are the address and port for the random-value request.
			String signData = requestSignData(
					keyEntry.getCert().getStringSerialNumber(), common_name,
					certType);
			byte[] p7signData = getP7SignData(certalias, signData,
					clientcertptd, keyEntry);
			String signDataBase64 = new String(
					Base64.encode(p7signData));
			// brokername fills both the serial-number and subject fields, and memo the signP7
			// slot.
			return upgradeCertsFromCA(signDataBase64, brokername, brokername,
					common_name, certType, memo);
		} catch (PNXCertException e) {
			MLog.e("jdoe", "request RSA cert PNXCertException", e);
			throw e;
		} catch (PKIException e) {
			MLog.e("jdoe", "request RSA cert PKIException", e);
			throw new PNXCertException("C0100103", e);
		} catch (NetException e) {
			MLog.e("jdoe", "request RSA cert NetException", e);
			throw e;
		} catch (PNXClientException e) {
			MLog.e("jdoe", "PNXClientException", e);
			throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			MLog.e("jdoe", "request RSA cert Exception", e);
			throw new PNXCertException("C0100103", e);
		}
	}

	/**
	 * 申请并下载SM2证书
	 * 
	 * @param strUrl
	 * @param username
	 * @param common_name
	 * @param clientcertptd
	 * @param memo
	 * @param certType
	 * @param header
	 * @throws PNXCertException
	 */
	public boolean applyAndDownSM2Cert(String strUrl, String username,
			String common_name, String clientcertptd, String memo,
			int certType, Map<String, String> header)
			throws PNXCertException, NetException {
		// An empty username throws C0100126 before any key is created.
		if (TextUtils.isEmpty(username)) {
			throw new PNXCertException("C0100126");
		}
		P10RequestData sm2P10 = null;
		String sm2CertAlias = null;
		CertResponse res = null;
		boolean saved = false;
		try {
			// 在申请之前清空一些值
			reset();
			// 生成SM2密钥对P10
			certHandler.setPrivateKeyPassWord(clientcertptd);
			// The subject is "CN=<username>,C=CN".
			sm2P10 = genSM2P10(username, 1024);
			String sm2P10Request = sm2P10.getP10Request();
			// 获取P10别名
			sm2CertAlias = genP10Alias(sm2P10Request);
			// 根据产生的sm2P10生成SM2证书
			MLog.i("p10alias", "sm2 p10alias:" + sm2CertAlias);
			// The eight-argument overload is used. By position: strUrl is requsetparam, username
			// the subject, common_name the pinCode, the P10 both keyType and extensions, memo the
			// gateway URL and certType the port.
			res = requestCertsFromCA(strUrl, username, common_name,
					sm2P10Request, sm2P10Request, memo, certType, header);
			// A rejected reply returns false; the finally block then removes the new key.
			if (verfiyCertResponseFail(res, "SM2", true)) {
				return false;
			}
			saveSM2Cert(res, sm2CertAlias, clientcertptd,
					sm2P10.getCKID(), true);
			saved = true;
			return true;
		} catch (PNXCertException e) {
			MLog.e("genSM2Cert", "request SM2 cert PNXCertException", e);
			throw e;
		} catch (NetException e) {
			MLog.e("genSM2Cert", "request SM2 cert NetException", e);
			throw e;
		} catch (PNXClientException e) {
			MLog.e("genSM2Cert", "PNXClientException", e);
			throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			MLog.e("genSM2Cert", "request SM2 cert Exception", e);
			if (e instanceof PKIException) {
				String errCode = ((PKIException) e).getErrCode();
				if (TextUtils.isEmpty(errCode)) {
					errCode = "C1111111";
				}
				String errDesc = ((PKIException) e).getErrDesc();
				if (TextUtils.isEmpty(errDesc)) {
					errDesc = e.toString();
				}
				throw new PNXCertException(errCode, errDesc, e);
			}
			throw new PNXCertException("C0100103", e);
		} finally {
			// 证书未保存时删除新生成的密钥对，否则按需删除旧证书
			if (!saved && sm2CertAlias != null) {
				// Without a save, the new key is removed by CKID on a HardHandler or by alias
				// otherwise. Every other outcome deletes the certificate named by getOldCertSn, if
				// one was given.
				if (certHandler instanceof HardHandler) {
					if (sm2P10 != null)
						deleteExistCert(sm2P10.getCKID());
				} else {
					deleteExistCert(sm2CertAlias);
				}
			} else {
				if (res != null && !TextUtils.isEmpty(res.getOldCertSn())) {
					delOldCert(res.getOldCertSn());
				}
			}
		}
	}

	/**
	 * 申请并下载RSA证书
	 * 
	 * @param strUrl
	 * @param username
	 * @param common_name
	 * @param clientcertptd
	 * @param memo
	 * @param certType
	 * @param keySize
	 * @param header
	 * @throws PNXCertException
	 */
	public boolean applyAndDownCert(String strUrl, String username,
			String common_name, String clientcertptd, String memo,
			int certType, int keySize, Map<String, String> header)
			throws PNXCertException, NetException {
		// RSA counterpart of applyAndDownSM2Cert. There is no username check or reset here; an
		// empty username still fails in createSubject with C0100102.
		P10RequestData rsaP10 = null;
		String rsaCertAlias = null;
		CertResponse res = null;
		boolean saved = false;
		try {
			MLog.i("CertSize", "keySize:" + keySize);
			certHandler.setPrivateKeyPassWord(clientcertptd);
			// keySize is passed through to the handler.
			rsaP10 = genRSAP10(username, keySize);
			String rsaP10Request = rsaP10.getP10Request();
			// 获取RSA-P10别名
			rsaCertAlias = genP10Alias(rsaP10Request);
			// 根据产生的rsaP10生成证书
			MLog.e("p10alias", rsaCertAlias);
			// Same positional mapping as the SM2 variant: memo is the gateway URL and certType the
			// port.
			res = requestCertsFromCA(strUrl, username, common_name,
					rsaP10Request, rsaP10Request, memo, certType, header);
			if (verfiyCertResponseFail(res, "RSA", true)) {
				return false;
			}
			saveRSACert(res, rsaCertAlias, rsaP10.getCKID(), true, null);
			saved = true;
			return true;
		} catch (PNXCertException e) {
			MLog.e("genRSACert", "request RSA cert PNXCertException", e);
			throw e;
		} catch (NetException e) {
			MLog.e("genRSACert", "request RSA cert NetException", e);
			throw e;
		} catch (PNXClientException e) {
			MLog.e("genRSACert", "PNXClientException", e);
			throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			MLog.e("genRSACert", "request RSA cert Exception", e);
			throw new PNXCertException("C0100103", e);
		} finally {
			// 证书未保存时删除新生成的密钥对，否则按需删除旧证书
			if (!saved && rsaCertAlias != null) {
				// Same rule as applyAndDownSM2Cert: the new key is removed when nothing was saved,
				// and the old certificate is removed otherwise.
				if (certHandler instanceof HardHandler) {
					if (rsaP10 != null)
						deleteExistCert(rsaP10.getCKID());
				} else {
					deleteExistCert(rsaCertAlias);
				}
			} else {
				if (res != null && !TextUtils.isEmpty(res.getOldCertSn())) {
					delOldCert(res.getOldCertSn());
				}
			}
		}
	}

	
	
	/**
	 * 通过IAM申请证书
	 * @param userName 用户的姓名
	 * @param Identifier 用户Identifier
	 * @param certType 证书类型
	 * @param host 证书服务IP/域名
	 * @param port 证书服务端口
	 * @param channelCode 渠道号
	 * @throws PNXCertException
	 */
	public void createCertTaskByIAM(String userName, String Identifier, String certType, 
			String host, int port,String channelCode, Map<String, String> extension) 
					throws PNXCertException, NetException {

		// An empty Identifier throws C0100126.
		if(TextUtils.isEmpty(Identifier)){
			//如果Identifier为空抛出异常
			throw new PNXCertException("C0100126");
		}

		// The IAM public key is fetched first, with its own GETTEMPDATA request, and then placed
		// in the body, so this method makes two gateway calls.
		String INParam = MessageAssembly.createCertTaskIAM(userName, Identifier, certType, channelCode, extension,getCertPublicKey(host,port)).toString();
		//设置http请求头信息
		Map<String,String> httpHeaderParams = new HashMap<String,String>();
		httpHeaderParams.put("Service-Type", "APPLYUSERCERT");
		ConnectParam param = new ConnectParam(host,port,"CERTMAKEBYIDENTIFIER",SSLModel.getMODEL());
		param.setHeaderParams(httpHeaderParams);
		param.setBodyParams(INParam);
		MLog.i("createCertTaskByIAM", "createCertTaskByIAM param : " + INParam);
		// The reply is parsed as an identify-code response, and non-"0" codes become C0100127.
		byte[] retxml = NetExecutors.getHttpExecutor().execute(param);
		GetIdentifyCodeResponse reponse = GwReponseParse.parserMCSIdentifyCodeResponse(retxml);
		if(!reponse.getErrorcode().equals("0")){
			String message = CommonUtil.buildString(reponse.getErrorcode(),"[",reponse.getErrormsg(),"]");
			throw new PNXCertException("C0100127",message);
		}
	}
	
	/***
	 * 获取证书生成的验证码
	 * @param userName 用户的姓名
	 * @param Identifier 用户的Identifier
	 * @param certType 证书类型
	 * @param host 证书服务IP/域名
	 * @param port 证书服务端口
	 * @param channelCode 渠道号
	 * @throws PNXCertException
	 */
	public void getCertCodeByIAM(String userName, String Identifier, String certType, 
			String host, int port,String channelCode)
					throws PNXCertException, NetException {
		// An empty Identifier throws C0100126.
		if(TextUtils.isEmpty(Identifier)){
			//如果Identifier为空抛出异常
			throw new PNXCertException("C0100126");
		}

		// As with createCertTaskByIAM, the public key is fetched before the body is built.
		String INParam = MessageAssembly.getCertCodeByIAM(userName, Identifier, certType, channelCode, getCertPublicKey(host, port)).toString();

		Map<String,String> httpHeaderParams = new HashMap<String,String>();
		httpHeaderParams.put("Service-Type", "ACHIEVEIDENTIFIER");

		ConnectParam param = new ConnectParam(host,port,"CERTMAKEBYIDENTIFIER",SSLModel.getMODEL());
		param.setHeaderParams(httpHeaderParams);
		param.setBodyParams(INParam);
		MLog.i("getCertCodeByIAM", "getCertCodeByIAM param : " + param);
		byte[] retxml = NetExecutors.getHttpExecutor().execute(param);

		GetIdentifyCodeResponse reponse = GwReponseParse.parserMCSIdentifyCodeResponse(retxml);
		if(!reponse.getErrorcode().equals("0")){
			String message = CommonUtil.buildString(reponse.getErrorcode(),"[",reponse.getErrormsg(),"]");
			throw new PNXCertException("C0100118",message);
		}
	}
	
	/**
	 * 获取IAM公钥
	 * @param host
	 * @param port
	 * @return
	 * @throws PNXCertException
	 */
	private CertIAMPublicKey getCertPublicKey(String host, int port) throws NetException, PNXCertException {
		// Fetches the IAM public key. An empty reply throws C0100133, and a gateway error is
		// thrown with the gateway's own code and message.
		String INParams = CertIAMPublicKey.getRequestXml();
		Map<String,String> httpHeaderParams = new HashMap<String,String>();
		httpHeaderParams.put("Service-Type", "GETTEMPDATA");
		ConnectParam param = new ConnectParam(host,port,"GETTEMPDATA",SSLModel.getMODEL());
		param.setHeaderParams(httpHeaderParams);
		param.setBodyParams(INParams);
		MLog.i("getCertTmpData", "getCertTmpData INPARAM : " + "\n" + param);
		byte[] retxml =  NetExecutors.getHttpExecutor().execute(param);
		
		// The emptiness check runs before any decoding.
		if (CommonUtil.isEmpty(retxml)) {
			MLog.e("getCertTmpData", "=== getCertTmpData retxml is empty===");
			throw new PNXCertException("C0100133");
		}
		try {
			MLog.i("getCertTmpData", "getCertTmpData OUTPARAM :" + "\n " + new String(retxml,"UTF-8"));
			// CertIAMPublicKey parses its own reply format.
			CertIAMPublicKey reponse = CertIAMPublicKey.parserResponse(retxml);
			if(!reponse.getErrorcode().equals("0")){
				// Unlike most calls here, the gateway's code is used directly as the exception
				// code.
				throw new PNXCertException(reponse.getErrorcode(),reponse.getErrormsg());
			}else{
				return reponse;
			}
		} catch (UnsupportedEncodingException e) {
			throw new PNXCertException("C0100147");
		}
	}
	
	/**
	 * 备份密钥对
	 * @param alias
	 * @param password
	 * @return
	 * @throws PNXCertException
	 * @throws PKIException
	 */
	public byte[] backupKeypair(String alias, String password) throws PNXCertException, PKIException {
		 //判断别名在证书容器内是否存在
		 List<CertEntry> certEntryArr;
		 // Listing runs first so that an empty store throws C0100704 before the password is
		 // checked.
		 try {
			 certEntryArr = this.getCertList();
		} catch (PNXCertException e1) {
			MLog.e("backupKeypair", "PNXCertException", e1);
			throw e1;
		}
		if(certEntryArr == null || certEntryArr.size() == 0) {
			//证书不存在
			throw new PNXCertException("C0100704");
		}
		
		//校验用户输入密码是否正确
		try {
			// verifyPwd is called for its exceptions; its boolean result is not read here.
			this.verifyPwd(alias, password);
		} catch (PNXCertException e1) {
			MLog.e("backupKeypair", "verifyPwd", e1);
			throw e1;
		}
	
		// The handler creates the backup only when the alias is among the listed certificates;
		// otherwise C0100704 is thrown.
		for (CertEntry entry : certEntryArr) {
			if (TextUtils.equals(alias, entry.getAilas())) {
				return certHandler.backupKeypair(alias, password);
			}
		}
		//证书不存在
		throw new PNXCertException("C0100704");
	}
	
	/**
	 * 恢复密钥对
	 * @param alias
	 * @param keyAlias
	 * @param password
	 * @param data
	 * @throws PNXCertException
	 * @throws PKIException
	 */
	public void restoreKeypair(String alias, String keyAlias, String password, byte[] data) 
			throws PNXCertException, PKIException {
		// Arguments are checked in order: alias (C0100156), keyAlias (C0100709), password
		// (C0100101), then data (C0100708).
		if(TextUtils.isEmpty(alias)) {
			throw new PNXCertException("C0100156");
		}
		if(TextUtils.isEmpty(keyAlias)) {
			//密钥别名为空
			throw new PNXCertException("C0100709");
		}
		if (TextUtils.isEmpty(password)) {
			throw new PNXCertException("C0100101");
		}
		// Both null and zero-length data are rejected.
		if (data == null || data.length == 0) {
			//备份数据为空
			throw new PNXCertException("C0100708");
		}
		 
		//验证用户密码
		try {
			// As in backupKeypair, only an exception from verifyPwd stops the restore.
			this.verifyPwd(alias, password);
		} catch (PNXCertException e1) {
			MLog.e("restoreKeypair", "verifyPwd", e1);
			throw e1;
		}
		 
		// The handler performs the restore with the same alias, key alias and password.
		certHandler.restoreKeypair(alias, keyAlias, password, data);
	}

	/**
	 * 根据用户的Identifier或者用户身份证获取CA上的证书
	 * 请使用uniqueSign或者userId其中一个值作为参数传入
	 * @param host
	 * @param port
	 * @param uniqueSign
	 * @param userId
	 * @return
	 */
	public List<QryMcsCert> getMcsCerts(String host, int port,String uniqueSign,String userId, HashMap<String, String> extension )
			throws PNXCertException , NetException{

		// JSON query to "<JSONMODEL_PATH>/cert_query_by_uniqueSign" with SSL model 1; uniqueSign
		// and userId go into the body together.
		ConnectParam param = null;
		
		String message = null;
		
		// The extension map is passed to the body builder as given.
		String queryInfo = MakeRequest.qryMcsCertRequest(uniqueSign, userId, extension);
		
		Map<String,String> httpHeaderParams = new HashMap<String,String>();
		//请求内容类型
     	httpHeaderParams.put("Content-Type", "application/json");
		// Only the content type header is set.
		param = new ConnectParam(host, port, CertUrlUtil.JSONMODEL_PATH+"/cert_query_by_uniqueSign", 1);
		param.setHeaderParams(httpHeaderParams);
		param.setBodyParams(queryInfo);

		byte[] bytes;

		try {
			bytes = NetExecutors.getHttpExecutor().execute(param);

			if (CommonUtil.isEmpty(bytes)) {
				throw new PNXCertException("C0100139","响应结果为空");
			}
			// ResponseFactory extracts the body before fastjson maps it onto QryMcsCertResponse.
			QryMcsCertResponse reponse = JSON.parseObject(ResponseFactory.getInstance().getBodey(bytes),QryMcsCertResponse.class);
			// An empty reply, a null parse and a non-"0" errCode all throw C0100139.
			if (reponse == null) {
				throw new PNXCertException("C0100139","reponse is null");
			}
			if(!reponse.getErrCode().equals("0")){
				message = CommonUtil.buildString(reponse.getErrCode(),"[",reponse.getMessage(),"]");
				throw new PNXCertException("C0100139",message);
			}
			return reponse.getData();
		} catch (PNXCertException e) {
			MLog.e("getMcsCerts", "PNXClientException", e);
			throw e;
		} catch (NetException e) {
			MLog.e("getMcsCerts", "PNXClientException", e);
			throw e;
		}
	}

	/**
	 * 生成证书更新，用旧密钥更新
	 * @param oldCertSn
	 * @param identifier
	 * @param certType
	 * @param host
	 * @param port
	 * @param channelCode
	 * @param userName
	 * @param extension
	 * @throws PNXCertException
	 */
	public void createCertNewTaskWithOldKey(String oldCertSn,String identifier,String certType, 
			String host, int port,String channelCode, String userName, Map<String, String> extension) 
					throws PNXCertException, NetException{

		// An empty identifier throws C0100126.
		if(TextUtils.isEmpty(identifier)){
			//如果identifier为空抛出异常
			throw new PNXCertException("C0100126");
		}

		byte[] bytes = null;

		Map<String,String> httpHeaderParams = new HashMap<String,String>();
		httpHeaderParams.put("Content-Type", "application/json");
		httpHeaderParams.put("Service-Type", "APPLYUSERCERT");
		// JSON request to "<JSONMODEL_PATH>/cert_apply" with SSL model 1.
		ConnectParam param = new ConnectParam(host,port,CertUrlUtil.JSONMODEL_PATH+"/cert_apply",1);

		// The old certificate's serial number goes into the body so that the CA can reuse the old
		// key.
		String requestBody = MakeRequest.makeCertApplyWithOldKey(
				certType,oldCertSn,identifier,channelCode,userName,extension);

		param.setHeaderParams(httpHeaderParams);
		param.setBodyParams(requestBody);
		bytes = NetExecutors.getHttpExecutor().execute(param);
		// A null reply throws C0100127.
		if(bytes == null){
			throw new PNXCertException("C0100127","响应为空");
		}

		ApplyResult reponse = JSON.parseObject(ResponseFactory.getInstance().getBodey(bytes),ApplyResult.class);

		// On error only the message is passed, not the code.
		if(!reponse.getErrCode().equals("0")){
			throw new PNXCertException("C0100127",reponse.getMessage());
		}
	}

	/**
	 * x509 cert 2 CertEntry
	 * 
	 * @param data
	 * @return
	 */
	public CertEntry X509CertToCertEntry(byte[] data) {
		// Builds a CertEntry from DER bytes. It returns null for null input or a parse failure
		// instead of throwing.
		if (data == null) {
			return null;
		}

		try {
			CertEntry info = new CertEntry();
			// The entry gets the same fields as listed certificates, plus the signing key and
			// extensions.
			X509Cert cert = new X509Cert(data);
			setCertEntry(info, cert);
			info.setSignPubKey(cert.getPublicKey().getKey());
			info.setSignExtensions(getExtensions(cert));

			// Only the exact key type "SM2_Public" counts as SM2 here, while tranceKeyEntry
			// accepts any type starting with "SM".
			if (TextUtils.equals("SM2_Public", cert.getPublicKey().getKeyType())) {
				info.setKeyType("SM2");
			} else {
				info.setKeyType("RSA");
			}

			return info;
		} catch (PKIException e) {
			MLog.e("cert", "X509CertToCertEntry", e);
			return null;
		}
	}

    /**
     * Requests an SMS code for an identifier over JSON and returns the send details, masking the
     * phone number when a tag is configured.
     */
    public SendMessage archiveIdentifier(String identifier,String externalInfo,
                                         String host,int port, Map<String, String> extension) throws PNXCertException, NetException {
        // An empty identifier throws C0100126.
        if(TextUtils.isEmpty(identifier)){
            throw new PNXCertException("C0100126");
        }

        MLog.i("requestIdentifyCodeFromCA", "getIdentifyCodeRequest INPARAM : " + "");
        byte[] retxml = null;

        Map<String,String> httpHeaderParams = new HashMap<String,String>();
        httpHeaderParams.put("Content-Type", "application/json");
        ConnectParam param = new ConnectParam(host,port,CertUrlUtil.JSONMODEL_PATH+"/archive_identifier", 1);
        httpHeaderParams.put("Service-Type", "ACHIEVEIDENTIFIER");
        //设置请求体
        String requestBody = MakeRequest.makeSmsCodeRequest(externalInfo, identifier, extension).toString();
        param.setHeaderParams(httpHeaderParams);
        param.setBodyParams(requestBody);
        // The request goes to "<JSONMODEL_PATH>/archive_identifier" with SSL model 1.
        retxml = NetExecutors.getHttpExecutor().execute(param);

        // ResponseFactory extracts the body before it is logged and parsed.
        String rebodey = ResponseFactory.getInstance().getBodey(retxml);
        MLog.i("sendSms", rebodey);
        SendResult reponse = JSON.parseObject(rebodey,SendResult.class);
        String errorcode = reponse.getErrCode();
        // On error the code is stripped from the message and put in brackets in front of it. For
        // code "E1" with message "E1 bad", the text becomes "[E1] bad".
        if(!errorcode.equals("0")){
            String temp = reponse.getMessage();
            // Every occurrence of the code in the message is removed, not only a leading one.
            if(temp.contains(errorcode)){
                temp = temp.replace(errorcode, "");
            }
            String message = CommonUtil.buildString("[",errorcode,"]",temp);
            throw new PNXCertException("C0100127",message);
        }else{
            SendMessage sendMessage = reponse.getData();
            // Masking happens only when NetPropertiesUtil.getTag() is non-empty.
            if(!TextUtils.isEmpty(NetPropertiesUtil.getTag())){
                String phoneNum = sendMessage.getPhoneNum();
                // The first three of eleven digits are kept, the next four masked and the last
                // four kept: "12345678901" becomes "123****8901". A number that does not match the
                // pattern is left unchanged.
                String phoneX = phoneNum.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
                sendMessage.setPhoneNum(phoneX);
            }
            return sendMessage;
        }
    }
	/**
	 * 获取证书扩展项
	 * 
	 * @param cert
	 * @return
	 */
	private List<Extension> getExtensions(X509Cert cert) {
		// Returns the certificate's extensions as OID string and raw value bytes. With no
		// extensions the list is empty.
		List<Extension> extensions = new ArrayList<Extension>();
		// Both a missing extensions block and a null OID enumeration return an empty list.
		X509Extensions exts = cert.getCertStructure().getExtensions();
		if (exts == null) {
			return extensions;
		}
		// The OID enumeration is untyped, so each element is cast to DERObjectIdentifier.
		Enumeration hns = exts.oids();
		if (hns == null) {
			return extensions;
		}
		while (hns.hasMoreElements()) {
			DERObjectIdentifier id = (DERObjectIdentifier) hns.nextElement();
			// Only the contents octets of the extension value are kept; the critical flag is
			// dropped.
			byte[] octets = exts.getExtension(id).getValue().getOctets();
			extensions.add(new Extension(id.getId(), octets));
		}
	
		return extensions;
	}
	
    /**
     * 将私钥结构转为标准的私钥
     */
	public static String decryptPrivateKey(String base64PrivateKey) throws PKIException {
        // Rebuilds an encrypted private-key structure given in Base64 and returns it as Base64.
        // Two layouts are accepted, told apart by whether the first element is an INTEGER.
        ASN1Sequence as = DERSequence.getInstance(Parser.writeBytes2DERObj(Base64.decode(base64PrivateKey)));
        byte[] bs = null;
        // A leading INTEGER is read as a SignedAndEnvelopedData.
        if (as.getObjectAt(0) instanceof DERInteger) {
            SignedAndEnvelopedData signedAndEnvelopedData = SignedAndEnvelopedData.getInstance(as);
            // Only the first recipient info is used; the rebuilt structure carries only that one.
            RecipientInfo recipientInfo = RecipientInfo.getInstance(signedAndEnvelopedData.getRecipientInfos().getObjectAt(0));
            // The recipient's encrypted-key octets are themselves parsed as a DER SEQUENCE.
            DERSequence privatekeysequence = (DERSequence) Parser.writeBytes2DERObj(recipientInfo.getEncryptedKey().getOctets());
            // Elements 0, 1, 2 and 4 are kept and element 3 dropped: a sequence [a, b, c, d, e]
            // becomes [a, b, c, e]. A sequence shorter than five elements throws.
            ASN1EncodableVector signed_private_v = new ASN1EncodableVector();
            signed_private_v.add(privatekeysequence.getObjectAt(0));
            signed_private_v.add(privatekeysequence.getObjectAt(1));
            signed_private_v.add(privatekeysequence.getObjectAt(2));
            signed_private_v.add(privatekeysequence.getObjectAt(4));
            // The kept elements are wrapped in a BER SEQUENCE and stored as the new encrypted-key
            // octets.
            BERSequence signed_private = new BERSequence(signed_private_v);
            RecipientInfo new_recipientInfo = new RecipientInfo(
                    recipientInfo.getVersion(),
                    recipientInfo.getIssuerAndSerialNumber(),
                    recipientInfo.getKeyEncryptionAlgorithm(),
                    new DEROctetString(signed_private));
            ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
            recipientInfos.add(new_recipientInfo);
            // All other parts of the envelope are copied unchanged around the rebuilt recipient
            // set.
            SignedAndEnvelopedData sae1 = new SignedAndEnvelopedData(
                    signedAndEnvelopedData.getVersin(),
                    new DERSet(recipientInfos),
                    signedAndEnvelopedData.getDigestAlgorithms(),
                    signedAndEnvelopedData.getEncryptedContentInfo(),
                    signedAndEnvelopedData.getCertificates(),
                    signedAndEnvelopedData.getCrls(),
                    signedAndEnvelopedData.getSignerInfos());

            bs = Parser.writeDERObj2Bytes(sae1);

        	} else {
            // In the other layout, element 1 is the key sequence, trimmed the same way by dropping
            // element 3.
            DERSequence privatekeysequence = (DERSequence) as.getObjectAt(1);
            ASN1EncodableVector signed_private_v = new ASN1EncodableVector();
            signed_private_v.add(privatekeysequence.getObjectAt(0));
            signed_private_v.add(privatekeysequence.getObjectAt(1));
            signed_private_v.add(privatekeysequence.getObjectAt(2));
            signed_private_v.add(privatekeysequence.getObjectAt(4));
            BERSequence signed_private = new BERSequence(signed_private_v);
            // The outer structure is rebuilt from elements 0, the trimmed sequence, 2 and 3; any
            // elements past index 3 are left out.
            ASN1EncodableVector signed_private_v2 = new ASN1EncodableVector();
            signed_private_v2.add(as.getObjectAt(0));
            signed_private_v2.add(signed_private);
            signed_private_v2.add(as.getObjectAt(2));
            signed_private_v2.add(as.getObjectAt(3));
            BERSequence signed_private2 = new BERSequence(signed_private_v2);
            bs = Parser.writeDERObj2Bytes(signed_private2);
        }
        // The result is the DER encoding of the rebuilt structure in Base64.
        return new String(Base64.encode(bs));
    }

	
}
