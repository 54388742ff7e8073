/*
 * Handles certificates whose keys live in software storage, with every key operation handed to a
 * KeyStoreManager held in ksm. ksm is null until setStorageManager supplies it, and destory clears
 * it again. setStorageManager configures the SoftCertExtHandler that init creates, so init is
 * expected to run first. Non-SM2 entries go into one shared keystore file under a fixed password,
 * and an encryption entry sits beside its signing entry under the alias plus "_dle"; SM2 material
 * goes into per-alias files whose suffix shows their role (.jit, .cer, .p12, .doublejit,
 * .doublecer). Requests with a subject leave .softpub/.softpri files named by a SHA1 digest of the
 * public key, and getPubCertFileWithP7b finds them later by recomputing that digest from the
 * issued certificate.
 */
package cn.com.talvevo.mctk.cert.handler;

import cn.com.talvevo.android.ida.util.pki.keystore.KeyStoreManager;
import cn.com.talvevo.android.ida.util.pki.keystore.P10RequestData;
import cn.com.talvevo.android.ida.util.pki.keystore.StorageManager;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS10;
import cn.com.talvevo.ida.util.pki.util.SMFileTool;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.pojo.CertResponse;
import cn.com.talvevo.mctk.cert.pojo.PubFileVo;
import cn.com.talvevo.mctk.cert.util.CertFileUtil;
import cn.com.talvevo.mctk.cert.util.Extension;
import cn.com.talvevo.mctk.cert.util.P10Util;
import cn.com.talvevo.mctk.common.constant.PNXConfigConstant;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.handler.AbstractCardHandler;
import cn.com.talvevo.mctk.common.init.PNXClientContext;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.common.util.file.FileUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.util.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * 类说明<br>
 * 软证书操作类。所有软证书相关接口都有该类实现.
 * <p>
 */
public class SoftHandler extends AbstractCardHandler implements
		ICertHandler {
	/** KEYSTOREPASSWORD */
	private static final String KEYSTOREPASSWORD = "jitbks";
	/** 软证书管理类 */
	private KeyStoreManager ksm;

	/**
	 * Only passes the context up; ksm stays null until setStorageManager is called.
	 */
	public SoftHandler(PNXClientContext pnxClientContext) {
		super(pnxClientContext);
	}

	@Override
	public void init() {

		// The extension handler gets mContext and bind as they are now; setStorageManager later
		// pushes ksm into it and sets bind and context again.
		extHandler = new SoftCertExtHandler(mContext, bind);

	}

	@Override
	public void destory() {
		// After this, any method that calls ksm fails until setStorageManager supplies a manager
		// again.
		this.ksm = null;
	}

	/**
	 * SM2 passes empty path and password, so no keystore file is involved. For other algorithms, a
	 * null getKeyEntryList() means no keystore yet and selects the creating call; otherwise the
	 * update variant writes into the existing file.
	 */
	@Override
	public P10RequestData genP10Request(String device, String algName, int keyLenth)
			throws Exception {
		P10RequestData p10RequestData = new P10RequestData();

		String p10 = "";
		if ("SM2".equals(algName)) {
			p10 = ksm.genP10RequestWithSoftLib("", "", device, algName, keyLenth, null);
		} else {
			if (getKeyEntryList() == null) {

				p10 = ksm.genP10RequestWithSoftLib(PNXConfigConstant.KEYSTOREFILEPATH(), KEYSTOREPASSWORD, device, algName, keyLenth, null);
			} else {
				p10 = ksm.genP10Request4UpdateWithSoftLib(PNXConfigConstant.KEYSTOREFILEPATH(), KEYSTOREPASSWORD, device, algName, keyLenth, null);
			}

		}
		p10RequestData.setP10Request(p10);

		return p10RequestData;
	}

	@Override
	public P10RequestData genP10RequestWithSubject(String device, String algName,
			int keyLenth, String subject) throws Exception {

		// The key files are written as "tmp" and then named after the P10's alias, which CertManager
		// keeps and the import looks up.
		String priFile = CertFileUtil.buildFilePathByChdir("tmp", ".softpri");
		// Both paths use the fixed "tmp" name, so a second request made before the rename below
		// would use the same files.
		String pubFile = CertFileUtil.buildFilePathByChdir("tmp", ".softpub");
		P10RequestData p10RequestData = new P10RequestData();

		// The manager writes the new key pair into pubFile and priFile and returns the request as
		// a string.
		String p10 = ksm.genP10RequestWithSubject(pubFile, priFile, subject, device, algName, keyLenth);
		p10RequestData.setP10Request(p10);
		// Renaming has to follow generation, because the new name comes from the public key inside
		// the finished P10.
		nameByAlias(p10, pubFile, priFile);
		return p10RequestData;
	}

	/**
	 * @param alias
	 *            alias
	 * @return boolean
	 * @throws Exception
	 *             异常
	 */
	@Override
	public boolean delKeyEntry(String alias) throws Exception {
        // The "_dle" suffix is the one this class uses for the encryption entry that pairs with
        // alias, and the keystore password is the fixed constant, not a user password.
        return ksm.delAlias(PNXConfigConstant.KEYSTOREFILEPATH(), KEYSTOREPASSWORD, alias, "_dle");


	}

	/**
	 * @param alias
	 *            证书别名
	 * @param password
	 *            密码
	 * @return 是否删除成功
	 * @throws Exception
	 *             异常
	 */
	@Override
	public boolean delKeyEntry(String alias, String password) throws Exception {
		// The loaded entry is not used; deletion is reached only if this lookup with password
		// returns without throwing.
		getKeyEntry(alias, password);
		return delKeyEntry(alias);
	}



    /**
     * 更改密码。<br>
     * 现用oldPassword能成功获取密钥对，该密钥对被解析后使用newPassword重新保持证书信息。<br>
     * 先删除原有证书，然后重新生成满足条件的证书
     *
     * @param alias       别名
     * @param oldPassword 原密码
     * @param newPassword 新密码
     * @return 是否修改密码成功
     * @throws Exception 异常
     */
	@Override
	public boolean changePassword(String alias, String oldPassword,
			String newPassword) throws Exception {

		// 参数合法性检查
		if (TextUtils.isEmpty(alias)) {
			// Only the alias is checked here; oldPassword and newPassword pass through as given.
			throw new NullPointerException("cert alias con't be null.");
		}
		// The signing entry is loaded with oldPassword before anything is deleted, so a failing
		// lookup leaves the keystore untouched.
		KeyEntry keyEntry = this.getKeyEntry(alias, oldPassword);
		KeyEntry dlekeyEntry = null;
		String dleAlias = alias + "_dle";

		// The encryption entry is looked up under alias + "_dle" (alias "abc" gives "abc_dle");
		// only if it exists is it loaded, also with oldPassword.
		if (null != this.ksm.getCertEntry(PNXConfigConstant.KEYSTOREFILEPATH(), KEYSTOREPASSWORD, dleAlias)) {
			dlekeyEntry = this.getKeyEntry(dleAlias, oldPassword);
			MLog.i("changePassword", "alias==>" + dlekeyEntry.getAilas() + ",dle is exist");
		}

		// Order matters: the old entry is removed, the new password is set, and only then is the
		// in-memory entry written back, so the write happens after the password change.
		this.delKeyEntry(alias);
		this.setPrivateKeyPassWord(newPassword);
		this.saveKeyCert(keyEntry);

		if (null != dlekeyEntry) {
            // The encryption entry is written back under its "_dle" alias through the
            // envelope-saving call instead of saveKeyCert.
            ksm.saveEnvCertToKeyStore(PNXConfigConstant.KEYSTOREFILEPATH(), KEYSTOREPASSWORD, dlekeyEntry, dleAlias);
			MLog.e("changepwdenckeyEntry", "alias==>" + dlekeyEntry.getAilas()
					+ "   save success");

		}
		// Returns true on every normal path; failures reach the caller only as exceptions.
		return true;
	}


	/**
	 * 保存签名证书
	 *
	 * @param alias alias
	 * @param cert  cert
	 * @throws Exception
	 */
	@Override
	public void saveCert(String alias, X509Cert cert) throws Exception {
        ksm.setKeyCertWithSoftLib(PNXConfigConstant.KEYSTOREFILEPATH(), KEYSTOREPASSWORD, cert);
	}

	/**
	 * 保存签名证书
	 *
	 * @param keyCert keyEntry
	 * @throws Exception
	 */
	@Override
	public void saveKeyCert(KeyEntry keyCert) throws Exception {

		// The entry's key is stored with a one-element chain holding only its own certificate.
		ksm.addKeyCertWithPfx(PNXConfigConstant.KEYSTOREFILEPATH(), KEYSTOREPASSWORD,
				keyCert.getKey(), new X509Cert[] { keyCert.getCert() });

	}

	/**
	 * Same as saveKeyCert(KeyEntry) but with a caller-given keystore path; the fixed keystore
	 * password is still used.
	 */
	public void saveKeyCert(KeyEntry keyCert,String path) throws Exception {

		ksm.addKeyCertWithPfx(path, KEYSTOREPASSWORD, keyCert.getKey(), new X509Cert[] { keyCert.getCert() });

	}


	/**
	 * 释放硬件加密库
	 */
	@Override
    public void finalizes() {
        // Releases the "JHARD_ANDROID" provider for "PKITOOL"; any exception is only logged, so
        // callers never see a failure.
        try {

			boolean isTF = JCrypto.getInstance().finalize(
                    "JHARD_ANDROID", "PKITOOL");
            MLog.i("Softfinalizes", "isTF:" + isTF);
        } catch (Exception e) {
            MLog.e("finalizes", "in softHandler .Finalize hard card exception.", e);
        }
    }

	/**
	 * 更改证书p10
	 *
	 * @param keyType   keyType
	 * @param algorithm 算法
	 * @param keyEntry  以前的keyentry
	 * @return P10RequestData
	 */
	@Override
	public P10RequestData genUpdatedP10Request(String keyType, String algorithm,
			KeyEntry keyEntry) throws Exception {
		P10RequestData pr = new P10RequestData();

		// An update request needs an existing keystore, so a null entry list stops here with an
		// exception.
		if (this.getKeyEntryList() == null) {
			throw new Exception("不存在bks文件");
		}
		String p10 = null;
		p10 = ksm.genUpdatedP10Request(keyType, algorithm, keyEntry, PNXConfigConstant.KEYSTOREFILEPATH(),
				KEYSTOREPASSWORD, null);

		pr.setP10Request(p10);
		return pr;
	}


	@Override
	public void saveDoubleCert(String alias, X509Cert x509Cert, X509Cert encX509cert,
			String password, String encryptedSessionKey, String sessionKeyAlg,
			boolean isDelay, JKeyPair jKeyPair) throws Exception {
		// When isDelay is true, the call receives the password, encrypted session key, its
		// algorithm and the key pair; when false, the ByDelay variant receives only the two
		// certificates.
		if (isDelay) {
            ksm.setDoubleKeyCertWithSoftLib(PNXConfigConstant.KEYSTOREFILEPATH(), "_dle", KEYSTOREPASSWORD, x509Cert, encX509cert, password, encryptedSessionKey, sessionKeyAlg, jKeyPair);
        } else {
            ksm.setDoubleKeyCertWithSoftLibByDelay(PNXConfigConstant.KEYSTOREFILEPATH(), "_dle", KEYSTOREPASSWORD, x509Cert, encX509cert);
        }

	}


	@Override
	public KeyEntry getSm2KeyEntry(String alias, String password)
			throws Exception {
		KeyEntry keyEntry = null;
		// Lookup order: alias.p12 first, then the keystore, then split .jit files. Keystore errors
		// are swallowed so the split-file fallback can run; the result is null when no source
		// yields an entry.
		String pfxFilePath = CertFileUtil.buildFilePathByChdir(alias,
				".p12");
		if (CertFileUtil.isFileExist(pfxFilePath)) {
			try {
				keyEntry = CertFileUtil.loadSM2KeyEntry(password, pfxFilePath,
						mContext, bind);
			} catch (PNXCertException e) {
				// A p12 load failure is logged and rethrown, so the other sources are not tried
				// once a .p12 file exists.
				MLog.i("getSm2KeyEntry", " sm2 key entry exception", e);
				throw e;
			}
		} else {
			KeyEntry ke = null;
			try {
				ke = this.getKeyEntry(alias, password);
			} catch (Throwable throwable) {
				throwable.printStackTrace();


			}
			if (ke == null && CertFileUtil.isSm2SplitFileExists(alias, ".jit")) {
				ke = CertFileUtil.loadSM2SplitFile(alias, password, mContext,
						bind);
			}

			keyEntry = ke;
		}
		return keyEntry;
	}

	@Override
	public P10RequestData genSM2P10Request(String device, String signAlg, int signAlgLen)
			throws Exception {
		P10RequestData p10RequestData = new P10RequestData();
		// The first argument is empty, as in the SM2 branch of genP10Request.
		String p10 = ksm.genSM2P10RequestWithSoftLib("", device, signAlg, signAlgLen, null);
		p10RequestData.setP10Request(p10);
		return p10RequestData;
	}


	@Override
	public void saveSM2DoubleCert(String signAlg, X509Cert signKey,
			X509Cert encKey, byte[] envelope, String password,
			String signAlias, boolean isExist) throws PKIException, Exception {
		// This is the same alias conversion nameByAlias applies, so the paths built here match
		// files named there.
		signAlias = FileUtil.convertBase64Biagonal(signAlias);
		String cerFileName = CertFileUtil.buildFilePathByChdir(signAlias, ".cer");
		String doubleCerFileName = CertFileUtil.buildFilePathByChdir(signAlias, ".doublecer");


		// With isExist the .jit/.doublejit files are written together with the envelope. Otherwise
		// a pair of .p12/.doublep12 files is preferred; if either is missing, the keys are read
		// from the split .jit/.doublejit files instead.
		if (isExist) {
			String jFileName = CertFileUtil.buildFilePathByChdir(signAlias, ".jit");
			String doubleJFileName = CertFileUtil.buildFilePathByChdir(signAlias, ".doublejit");

            ksm.setDoubleSM2KeyCertWithSoftLib(jFileName, cerFileName,
                    doubleJFileName,
                    doubleCerFileName, password, signKey, encKey, envelope);
		} else {
			if (CertFileUtil.isFileExist(CertFileUtil.buildFilePathByChdir(signAlias, ".p12")) && CertFileUtil.isFileExist(CertFileUtil.buildFilePathByChdir(signAlias, ".doublep12"))) {
				String p12FileName = CertFileUtil.buildFilePathByChdir(signAlias, ".p12");
				String doublep12FileName = CertFileUtil.buildFilePathByChdir(signAlias, ".doublep12");
                ksm.setDoubleSM2KeyCertWithSoftLibByDelay(p12FileName,
                        cerFileName,
                        doublep12FileName,
                        doubleCerFileName, password, signKey, encKey);
				// The p12 files are deleted only after the manager call returns; if it throws,
				// they remain for another attempt.
				FileUtil.deleteFile(p12FileName);
				FileUtil.deleteFile(doublep12FileName);
			} else {
				String jFileName = CertFileUtil.buildFilePathByChdir(signAlias, ".jit");
				String doubleJFileName = CertFileUtil.buildFilePathByChdir(signAlias, ".doublejit");
				KeyEntry singKeyContent = CertFileUtil.loadSM2SplitFile(signAlias, password, mContext, bind);
				KeyEntry enCeyKeyContent = CertFileUtil.loadSM2SplitFile(signAlias, password, mContext, bind, ".doublejit");
                ksm.setSplitDoubleSM2KeyCertWithDelay(singKeyContent.getKey(),
                        enCeyKeyContent.getKey(), jFileName,
                        cerFileName, doubleJFileName,
                        doubleCerFileName, password, signKey, encKey);
			}

		}


	}

	@Override
	public void saveSM2Cert(String signAlg, X509Cert signKey,
			String password, String signAlias, boolean isExist)
			throws PKIException, Exception {
		signAlias = FileUtil.convertBase64Biagonal(signAlias);
		String cerFileName = CertFileUtil.buildFilePathByChdir(signAlias,
				".cer");
		if (isExist) {
			String jFileName = CertFileUtil.buildFilePathByChdir(signAlias,
					".jit");
            ksm.setSM2KeyCertWithSoftLib(jFileName,
                    cerFileName, password, signKey, null, null);
		} else {
			// Unlike the double-cert path, there is no final else: if neither a .p12 file nor a
			// verified split .jit exists, nothing is written and no exception is raised.
			if (CertFileUtil.isFileExist(CertFileUtil.buildFilePathByChdir(
					signAlias, ".p12"))) {
				String p12FileName = CertFileUtil.buildFilePathByChdir(
						signAlias, ".p12");

                ksm.setSM2KeyCertWithSoftLibByDelay(p12FileName,
                        cerFileName, password, signKey);
				FileUtil.deleteFile(p12FileName);

			} else if (CertFileUtil.isSm2SplitFileVerify(signAlias, ".jit")) {
				KeyEntry singKeyContent = CertFileUtil.loadSM2SplitFile(
						signAlias, password, mContext, bind);
				String jFileName = CertFileUtil.buildFilePathByChdir(
                        signAlias, ".jit");
                ksm.setSplitSM2KeyCertByDelay(jFileName,
                        singKeyContent.getKey(), cerFileName, password, signKey);
			}
		}
	}

	@Override
	public boolean updateSM2Pwd(KeyEntry keyEntry, String filePath,
			String newPassword) throws Exception {

		// With bind "1" the new password is transformed by CommonUtil.genPassWord; if that throws
		// PNXClientException, the untransformed password is used.
		if (bind.equals("1")) {
			try {
				newPassword = CommonUtil.genPassWord(mContext, newPassword, bind);
			} catch (PNXClientException e) {
				MLog.e("updateSM2Pwd", "PNXClientException", e);
			}
		}

		// The file content is rebuilt from the entry's certificate and key under the new password
		// and then overwrites whatever is at filePath.
		byte[] content = SMFileTool.genSM2FileFromJIT(newPassword,
				keyEntry.getCert(), keyEntry.getKey());

		FileOutputStream fops = new FileOutputStream(filePath);
		fops.write(content);
		fops.close();
		MLog.i("updatePwd", "sm2 update pwd success");
		// Returns true whenever no exception is thrown.
		return true;
	}

    @Override
    public void saveKeyCertWithAlias(KeyEntry keyEntry,String signAlias) throws Exception {
        // Like saveKeyCert, but the caller chooses the alias instead of leaving it to the manager.
        ksm.addKeyCertWithPfxWithalias(PNXConfigConstant.KEYSTOREFILEPATH(), KEYSTOREPASSWORD,keyEntry.getKey(),
                new X509Cert[]{keyEntry.getCert()},signAlias);
    }
	@Override
	public byte[] backupKeypair(String filePath, String password)
			throws PKIException {
		// Returns an empty array and does not read filePath or password.
		return new byte[0];
	}

	@Override
	public int getAdminErrNum() {
		// Fixed 0 for software keys.
		return 0;
	}

	@Override
	public X509Certificate getCert() throws Exception {
		// Always null here.
		return null;
	}

	@Override
	public int getPinErrNum() {
		// Fixed 0 for software keys.
		return 0;
	}

	/**
	 * Has no body, so nothing is written or checked.
	 */
	@Override
	public void restoreKeypair(String filePath, String oldPin, String newPin,
			byte[] pfxData) throws PKIException {

	}

	@Override
	public boolean unblockpincode(String mAdmPin, String newPin) {

		// Always false for this handler.
		return false;
	}

	

	/**
	 * Alias = Base64 of the SHA1 digest of content. The 20-byte digest becomes 28 characters
	 * ending in "="; it can hold '/' and '+', hence the conversion where it names files.
	 */
	private String getAlias(byte[] content) throws PNXCertException {
		String alias = null;
		try {
			// The JSOFT_LIB provider is initialized on every call before a session is opened for
			// the digest.
			JCrypto.getInstance().initialize("JSOFT_LIB", null);
			Mechanism mech = new Mechanism("SHA1");
			byte[] dig = JCrypto.getInstance().openSession(
					"JSOFT_LIB").digest(mech, content);
			alias = new String(Base64.encode(dig));
		} catch (PKIException e) {
			MLog.e("getAlias", "generate Cert pubkey digest error", e);

			// Any provider failure becomes PNXCertException "C0100109", with the cause attached.
			throw new PNXCertException("C0100109", e);

		}
		return alias;
	}

	@Override
	public P10RequestData genP10RequestWithSubject(String device,
                                                   String signAlg, int signAlgLen, String subject,
                                                   Extension extension[]) throws Exception {

		// Same key files as the overload without extensions.
		String priFile = CertFileUtil.buildFilePathByChdir("tmp", ".softpri");
		// Same key files as the overload without extensions.
		String pubFile = CertFileUtil.buildFilePathByChdir("tmp", ".softpub");
		P10RequestData p10RequestData = new P10RequestData();

		// The extensions are encoded by P10Util and passed as one extra argument to the manager.
		String p10 = ksm.genP10RequestWithSubject(pubFile, priFile, subject, device, signAlg, signAlgLen,P10Util.encodeExtension(extension));
		p10RequestData.setP10Request(p10);
		nameByAlias(p10, pubFile, priFile);
		return p10RequestData;
	}

	/** Renames the new key files to the P10's alias ('/' as '-'), the name CertManager keeps them under. */
	private void nameByAlias(String p10, String pubFile, String priFile) throws PKIException, PNXCertException {
		// The P10 is parsed back to reach its public key, whose digest gives the alias; the same
		// digest of the issued certificate's key lets getPubCertFileWithP7b match the file later.
		PKCS10 pkcs10 = new PKCS10(JCrypto.getInstance().openSession("JSOFT_LIB"));
		pkcs10.load(p10.getBytes());
		String alias = FileUtil.convertBase64Biagonal(getAlias(pkcs10.getPubKey().getKey()));
		new File(pubFile).renameTo(new File(CertFileUtil.buildFilePathByChdir(alias, ".softpub")));
		new File(priFile).renameTo(new File(CertFileUtil.buildFilePathByChdir(alias, ".softpri")));
	}

	@Override
	public void saveRsaSignleWithP7b(String alias, X509Cert cer, String p7b)
			throws PNXCertException {
		try {
            // Any failure is logged as text only and replaced by "C0100103", without the original
            // cause.
            ksm.setKeyCertWithP7b(PNXConfigConstant.KEYSTOREFILEPATH(),
                    KEYSTOREPASSWORD, alias, cer, p7b);
		} catch (Exception e) {
			MLog.e("saveRsaSignleWithP7b", e.toString());
			throw new PNXCertException("C0100103");
		}

	}

	@Override
	public void saveSm2SignleWithP7b(String filePath, String mhFile,
			X509Cert x509Cert, String signP7b) throws PNXCertException {
		// Both file names come from filePath, so the .jit and .cer files sit side by side under
		// one name.
		String jFileName = CertFileUtil.buildFilePathByChdir(filePath, ".jit");
		String cerFileName = CertFileUtil.buildFilePathByChdir(filePath, ".cer");
		try {
			ksm.setSM2KeyCertWithP7b(jFileName,
					cerFileName, signP7b, x509Cert, mhFile);
		} catch (Exception e) {
			MLog.e("saveSm2SignleWithP7b", "Exception", e);
			throw new PNXCertException("C0100103");

		}

	}

	@Override
	public void saveRsaDoubleWithP7b(X509Cert signCert, X509Cert encCert,
			CertResponse response, String singAlias, String mhFile)
			throws PNXCertException {
		try {
            // All session-key and private-key data comes from the response; the fixed "_dle"
            // suffix names the encryption entry.
            ksm.setDoubleKeyCertWithP7b(PNXConfigConstant.KEYSTOREFILEPATH(), "_dle",
                    KEYSTOREPASSWORD, signCert, encCert,
                    response.getDoubleEncryptedSessionKey(),
                    response.getSessionKeyAlg(),
                    response.getDoubleEncryptedPrivateKey(), singAlias, mhFile);
		} catch (Exception e) {
			MLog.e("saveRsaDoubleWithP7b", "Exception", e);
			throw new PNXCertException("C0100103");
		}

	}

	@Override
	public void saveSm2DoubleWithP7b(String filePath, String mhFile,
			X509Cert signCert, X509Cert encCert, CertResponse response,
			String singAlias) throws PNXCertException {
		String jFileName = CertFileUtil.buildFilePathByChdir(filePath, ".jit");
		String cerFileName = CertFileUtil.buildFilePathByChdir(filePath, ".cer");
		String doubleJFileName = CertFileUtil.buildFilePathByChdir(filePath, ".doublejit");
		String doubleCerFileName = CertFileUtil.buildFilePathByChdir(filePath, ".doublecer");
		try {
            // The double-encrypted private key arrives as Base64 text and is decoded before it is
            // passed on.
            ksm.setDoubleSM2KeyCertWithP7b(jFileName,
                    cerFileName, doubleJFileName,
                    doubleCerFileName, mhFile, signCert, encCert,
                    Base64.decode(response.getDoubleEncryptedPrivateKey()),
                    singAlias);
		} catch (Exception e) {
			MLog.e("saveSm2DoubleWithP7b", "exception", e);
			throw new PNXCertException("C0100103");
		}

	}


	@Override
	public PubFileVo getPubCertFileWithP7b(X509Cert[] x509Certs, String p7b)
			throws PNXCertException {
		boolean isMatch = false;
		PubFileVo pubFileVo = null;
		// The .softpub files in the cache directory are read once; each certificate's public-key
		// digest is then compared with every file's P10 alias.
		List<PubFileVo> pubFileVos = CertFileUtil.getPubFileContent(PNXConfigConstant.CACHEDIR, ".softpub");
		for (X509Cert x509Cert : x509Certs) {
			for (PubFileVo pubFileVo1 : pubFileVos) {
				try {
					if (pubFileVo1.getP10Alias().equals(
							getAlias(x509Cert.getPublicKey().getKey()))) {
						System.out.println("pubFileAlias:"
								+ pubFileVo1.getP10Alias() + "isMatch");
						// A matching file whose content does not agree with p7b raises "C0100701";
						// the catch below rethrows only that code and logs every other error
						// before moving on.
						if (!pubFileVo1.isEquals(p7b)) {
							MLog.e("getPubCertFileWithP7b", "pubFile:" + pubFileVo1 + ",pwd error");
							throw new PNXCertException("C0100701");
						}
						pubFileVo = pubFileVo1;
						pubFileVo.setCert(x509Cert);
						pubFileVo.setAlias(pubFileVo.getP10Alias());
                        // The first match wins; the replace alias turns each '/' into '-', e.g.
                        // "ab/c=" becomes "ab-c=".
                        pubFileVo.setRepacleAlias(pubFileVo.getAlias().replaceAll("/", "-"));
						isMatch = true;
						break;
					}
				} catch (Exception e) {
					MLog.e("getPubCertFileWithP7b", "exception", e);
					if (e instanceof PNXCertException) {
						if ("C0100701".equals(((PNXCertException) e)
								.getErrorCode())) {
							throw ((PNXCertException) e);
						}
					}
				}
			}
			if (isMatch) {
				break;
			}
		}

		if (pubFileVo == null) {
			// No certificates, no .softpub files or no match all end here with "C0100112".
			throw new PNXCertException("C0100112");
		}

		return pubFileVo;

	}


	@Override
	public void setStorageManager(StorageManager pnxClientBase) {
		// The cast requires a KeyStoreManager; any other StorageManager throws ClassCastException
		// before the extension handler is touched.
		ksm = (KeyStoreManager) pnxClientBase;
		((SoftCertExtHandler) extHandler).setSoftCardManager((ksm));
		((SoftCertExtHandler) extHandler).setBind(bind);
		((SoftCertExtHandler) extHandler).setContext(mContext);
	}

}
