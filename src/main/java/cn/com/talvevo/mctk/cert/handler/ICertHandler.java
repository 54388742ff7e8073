package cn.com.talvevo.mctk.cert.handler;

import cn.com.talvevo.android.ida.util.pki.keystore.P10RequestData;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.pojo.CertResponse;
import cn.com.talvevo.mctk.cert.pojo.PubFileVo;
import cn.com.talvevo.mctk.cert.util.Extension;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.handler.HandlerTypeEnum;
import cn.com.talvevo.mctk.common.handler.ILoadEnv;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * The certificate module's key handler: keys, certificates and P10s in the soft key store (SoftHandler) or on a
 * card (HardHandler). Callers pass P10 slots as (subject DN, algorithm, key length or index, PIN[, extensions]).
 */
public interface ICertHandler extends ILoadEnv {

	Enum<HandlerTypeEnum> getHandlerType();

	/** The PIN of the following key operations; a card checks it here. */
	void setPrivateKeyPassWord(String pwd) throws PNXClientException;

	Session getSession() throws Exception;

	/** The stored entries with certificates; null when there is no store yet. */
	List<KeyEntry> getKeyEntryList() throws Exception;

	/** Key and certificate of an alias opened with the password; null when there is none. */
	KeyEntry getKeyEntry(String alias, String pwd) throws Exception;

	KeyEntry getSm2KeyEntry(String alias, String pwd) throws Exception;

	/** The encryption certificate of an alias. */
	KeyEntry getPublicEncKeyEntry(String alias) throws Exception;

	P10RequestData genP10Request(String subject, String alg, int len) throws Exception;

	P10RequestData genP10RequestWithSubject(String subject, String alg, int len, String pin) throws Exception;

	P10RequestData genP10RequestWithSubject(String subject, String alg, int len, String pin, Extension[] extensions)
			throws Exception;

	P10RequestData genUpdatedP10Request(String subject, String alg, KeyEntry keyEntry) throws Exception;

	P10RequestData genSM2P10Request(String subject, String signAlg, int len) throws Exception;

	boolean delKeyEntry(String alias) throws Exception;

	boolean delKeyEntry(String alias, String pwd) throws Exception;

	boolean changePassword(String alias, String oldPwd, String newPwd) throws Exception;

	boolean updateSM2Pwd(KeyEntry keyEntry, String filePath, String newPwd) throws Exception;

	void saveCert(String alias, X509Cert cert) throws Exception;

	void saveDoubleCert(String alias, X509Cert sign, X509Cert enc, String encSessionKey, String sessionKeyAlg,
			String encPrivateKey, boolean isNewKey, JKeyPair keyPair) throws Exception;

	void saveSM2Cert(String ckid, X509Cert cert, String pwd, String alias, boolean isNewKey) throws Exception;

	void saveSM2DoubleCert(String ckid, X509Cert sign, X509Cert enc, byte[] envelope, String pwd, String alias,
			boolean isNewKey) throws Exception;

	void saveKeyCert(KeyEntry keyEntry) throws Exception;

	void saveKeyCertWithAlias(KeyEntry keyEntry, String alias) throws Exception;

	/** The waiting P10 key file that one of the certificates belongs to, checked with the PIN. */
	PubFileVo getPubCertFileWithP7b(X509Cert[] certs, String pin) throws PNXCertException;

	void saveRsaSignleWithP7b(String priPath, X509Cert cert, String pin) throws PNXCertException;

	void saveRsaDoubleWithP7b(X509Cert sign, X509Cert enc, CertResponse response, String pin, String priPath)
			throws PNXCertException;

	void saveSm2SignleWithP7b(String alias, String priPath, X509Cert cert, String pin) throws PNXCertException;

	void saveSm2DoubleWithP7b(String alias, String priPath, X509Cert sign, X509Cert enc, CertResponse response,
			String pin) throws PNXCertException;

	byte[] backupKeypair(String alias, String pwd) throws PKIException;

	void restoreKeypair(String alias, String keyAlias, String pwd, byte[] data) throws PKIException;

	boolean unblockpincode(String adminPin, String newPin) throws Exception;

	int getPinErrNum();

	int getAdminErrNum();

	X509Certificate getCert() throws Exception;
}
