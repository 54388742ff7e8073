package cn.com.talvevo.mctk.cert.manager;

import cn.com.talvevo.android.ida.util.pki.keystore.P10RequestData;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.DEREncodable;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.cert.constant.CertAndroidAttrEnum;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.handler.HardHandler;
import cn.com.talvevo.mctk.cert.handler.ICertHandler;
import cn.com.talvevo.mctk.cert.pojo.CertResponse;
import cn.com.talvevo.mctk.cert.util.CertFileUtil;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.os.util.TextUtils;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

/**
 * Issues RSA certificates from a CA. Every flow generates a key and P10, requests the certificate
 * and saves it, and on any failure removes the key it just generated.
 */
public class CertManager extends BaseManager {

    private static Object object_lock = new Object();

    ICertHandler certHandler = null;

    private String ckID = "";

    private String rsaCkID = "";

    private String TAG = this.getClass().getSimpleName();

    /**
     * Must be called before any generation method, since they all dereference certHandler. It
     * hands the handler this manager's bind and context.
     */
    public void setCertHandler(ICertHandler certHandler) {
        this.certHandler = certHandler;
        this.certHandler.setBind(bind);
        this.certHandler.setContext(context);
    }

    protected boolean genRSACert(String profile, String pwd, String role, int app_type, int size) throws PNXCertException, NetException {
        // Delegates with null attributes, so no extra attribute headers are built by the caller.
        return this.genRSACert(profile, pwd, role, app_type, size, null);
    }

    /**
     * Same flow as genRSACert, but the attribute map already has string keys and is sent to the CA
     * unchanged.
     */
    public boolean genRSACertWithAttribute(String profile, String pwd, String role, int app_type, int size, Map<String, String> attrs) throws PNXCertException, NetException {
        String p10alias = null;
        CertResponse certResponse = null;
        P10RequestData p10RequestData = null;
        // Set only after saveRSACert returns, so the finally block can tell a stored certificate
        // from a key that must be discarded.
        boolean saved = false;
        try {
            MLog.i("CertSize", "keySize:" + size);
            this.certHandler.setPrivateKeyPassWord(pwd);
            p10RequestData = this.genRSAP10(profile, size);
            String p10 = p10RequestData.getP10Request();
            // A non-null alias marks that a key now exists. From here on, a failure leads the
            // finally block to delete it.
            p10alias = genP10Alias(p10);
            MLog.e("p10alias", p10alias);
            certResponse = this.requestCertsFromCA(profile, p10, p10, role, app_type, attrs);
            // A rejected response returns false instead of throwing, and the finally block still
            // removes the unused key.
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
                // Hardware-handler keys are deleted by their CKID, and all others by the P10
                // alias.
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
     * Converts the enum-keyed attributes with getAndroidAttrMap before the CA request. Otherwise
     * identical to genRSACertWithAttribute.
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
     * Clears manager state first. attrs must not be null, because its entries are copied into
     * request headers. The replaced certificate is not deleted here.
     */
    public boolean genRSACertWithSubject(String profile, String subjectDn, String pwd, int policyID, String orgName, int certLen, String certUse, int keySize, String pin, Map<CertAndroidAttrEnum, String> attrs) throws PNXCertException, NetException {
        this.reset();
        String p10alias = null;
        P10RequestData p10RequestData = null;
        boolean saved = false;
        try {
            MLog.i("CertSize", "keySize:" + keySize);
            this.certHandler.setPrivateKeyPassWord(pwd);
            // The key request is built from pin, keySize and pwd, and profile is only sent to the
            // CA.
            p10RequestData = this.genRSAP10(pin, keySize, pwd, null);
            String p10 = p10RequestData.getP10Request();
            p10alias = genP10Alias(p10);
            MLog.i("p10alias", p10alias);
            Map<String, String> headers = new HashMap<String, String>();
            // Enum keys become header names through getAttr; a duplicate attr name keeps the last
            // value.
            for (Map.Entry<CertAndroidAttrEnum, String> entry : attrs.entrySet()) {
                headers.put(entry.getKey().getAttr(), entry.getValue());
            }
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
     * Renews the certificate stored under oldRSAid. The new key takes the old key's length and the
     * old certificate's subject.
     */
    public boolean upgradeWMRSACert(String profile, String oldRSAid, String subjectDn, String pwd, int policyID, String orgName, String type, int certLen, String certUse, Map<CertAndroidAttrEnum, String> attrs) throws PNXCertException, NetException {
        this.reset();
        String p10alias = null;
        P10RequestData p10RequestData = null;
        boolean saved = false;
        try {
            KeyEntry keyEntry = this.certHandler.getKeyEntry(oldRSAid, pwd);
            // A missing entry ends as PNXCertException C0100103 through the generic catch.
            if (keyEntry == null) {
                MLog.e("CertManager", "upgradeRSACert error: keyentry is empty");
                throw new Exception("获取证书密钥信息错误");
            }
            MLog.e("CertManager", "serialNumber:" + keyEntry.getCert().getStringSerialNumber());

            MLog.e("CertManager", "certAlias:" + oldRSAid);
            MLog.e("CertManager", "ckid:" + keyEntry.getAilas());

            //获取密钥大小
            DERSequence sq = DERSequence.getInstance(Parser.writeBytes2DERObj(keyEntry.getCert().getCertStructure().getSubjectPublicKeyInfo().getPublicKeyData().getBytes()));
            // In an RSA public key the first SEQUENCE element is the modulus, whose bit length is
            // the key size. For example, a 2048-bit modulus gives keysize 2048. A first element
            // that is not an INTEGER is rejected.
            DEREncodable enDercode = sq.getObjectAt(0);
            if (enDercode instanceof DERInteger) {
                DERInteger derInteger = ((DERInteger) enDercode);
                BigInteger keySize = derInteger.getValue();
                int keysize = keySize.bitLength();
                MLog.i("upgradeRSACert", "RSACert keysize =>" + keysize);
                this.certHandler.setPrivateKeyPassWord(pwd);
                String p10;
                if ("delay".equals(type)) {
                    // no new key pair is generated in delay mode
                    p10alias = null;
                    p10RequestData = null;
                    p10 = "";
                } else {
                    p10RequestData = this.genRSAP10(keyEntry.getCert().getSubject(), keysize, pwd, null);
                    p10 = p10RequestData.getP10Request();
                    p10alias = genP10Alias(p10);
                    // The alias is recorded before the CA request, so it is already recorded when
                    // the request fails.
                    CertFileUtil.recordCertAlias(p10alias, "RSA");
                    MLog.i("upgradeRSACert", "gen p10alias =>" + p10alias);
                }
                Map<String, String> headers = new HashMap<String, String>();
                for (Map.Entry<CertAndroidAttrEnum, String> entry : attrs.entrySet()) {
                    headers.put(entry.getKey().getAttr(), entry.getValue());
                }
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
            // Only this exception type stores its code on the manager before rethrowing.
            CertManager.this.setErrorCode(e.getErrorCode());
            throw e;
        } catch (NetException e) {
            MLog.e("upgradeWMRSACert", "request RSA cert NetException", e);
            throw e;
        } catch (PKIException e) {
            // Failures while parsing the old certificate's key are reported as C0100103.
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

}
