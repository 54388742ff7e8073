package cn.com.talvevo.mctk.cert.manager;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.util.SMFileTool;
import cn.com.talvevo.mctk.cert.constant.CertAndroidAttrEnum;
import cn.com.talvevo.mctk.cert.constant.CertAttrEnum;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.handler.HardHandler;
import cn.com.talvevo.mctk.cert.handler.ICertHandler;
import cn.com.talvevo.mctk.cert.net.CertUrlUtil;
import cn.com.talvevo.mctk.cert.net.GwReponseParse;
import cn.com.talvevo.mctk.cert.net.MakeRequest;
import cn.com.talvevo.mctk.cert.net.MessageAssembly;
import cn.com.talvevo.mctk.cert.pojo.CertChange;
import cn.com.talvevo.mctk.cert.pojo.CertChangeReponse;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.cert.pojo.CertResponse;
import cn.com.talvevo.mctk.cert.pojo.PubFileVo;
import cn.com.talvevo.mctk.cert.pojo.UserAndorg;
import cn.com.talvevo.mctk.cert.util.CertFileUtil;
import cn.com.talvevo.mctk.cert.util.SSLModel;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.handler.HandlerTypeEnum;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.common.util.file.FileUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.net.executor.NetExecutors;
import cn.com.talvevo.mctk.os.util.TextUtils;

import com.alibaba.fastjson.JSON;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CertManager extends BaseManager {
	private String TAG = getClass().getSimpleName();
	ICertHandler certHandler = null;

	private boolean hasKeyCertByAlias(String alias) {
		boolean matchRet = false;
		try {
			List<CertEntry> certEntryList = getCertList();
			for (int i = 0; i < certEntryList.size(); i++) {
				CertEntry certEntry = certEntryList.get(i);
				// The stored alias is trimmed but the argument is not, so an argument with
				// surrounding spaces never matches.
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

	public CertResponse getCertResponse(String serialNo, String serialPwd, String ip, int port, int mode) throws Exception {
		reset();
		try {
			// Mode 0 sends no third value. Any other mode sends serialPwd in that position as
			// well.
			if (mode == 0) {
				CertResponse certResponse = requestCertsFromCA(serialNo, serialPwd, null, ip, port, null);

				return certResponse;
			} else {
				CertResponse certResponse = requestCertsFromCA(serialNo, serialPwd, serialPwd, ip, port, null);

				return certResponse;
			}
		} catch (PNXCertException cce) {
			MLog.e("getCertResponse", "request RSA cert error", cce);
			// The error code is recorded before rethrowing, so it can be read after the exception
			// is caught.
			setErrorCode(cce.getErrorCode());
			throw cce;
		}
	}

	public boolean importCertWithP7b(String algID, String alias, String p7b, String doubleP7b,
									 String doubleEncryptedPrivateKey, String sessionKeyAlg, String doubleEncryptedSessionKey) throws PNXCertException {
		PubFileVo vo;
		CertResponse response = new CertResponse();
		response.setP7b(p7b);
		response.setDoubleP7b(doubleP7b);
		response.setDoubleEncryptedPrivateKey(doubleEncryptedPrivateKey);
		response.setDoubleEncryptedSessionKey(doubleEncryptedSessionKey);
		response.setSessionKeyAlg(sessionKeyAlg);
		// A true result means the response failed validation.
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

		// The private key file sits next to the public one and differs only in suffix, e.g.
		// "a.softpub" becomes "a.softpri".
		String priPath = vo.getPath().replaceAll(".softpub", ".softpri");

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
		PubFileVo vo;
		CertResponse response = new CertResponse();
		response.setP7b(p7b);
		response.setDoubleP7b(doubleP7b);
		try {
			// The encrypted private key is decrypted before validation, so validation sees the
			// plain value. A decryption failure is reported as C0100150, never as C0100124.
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
		String priPath = vo.getPath().replaceAll(".softpub", ".softpri");
		if ("RSA".equals(algID)) {
			return importRsaCertWithP7b(priPath, vo, response, alias);
		} else {
			return importSm2CertWithP7b(priPath, vo, response, alias);
		}
	}

	/**
	 * Parameters come in a different order from the seven-argument overload: alias first, then
	 * algID. p7b holds a single certificate, parsed from the string's bytes in the platform
	 * charset.
	 */
	public boolean importCertWithP7b(String alias, String algID, String p7b) throws PNXCertException {
		PubFileVo vo;
		X509Cert[] certs = new X509Cert[1];
		try {
			certs[0] = new X509Cert(p7b.getBytes());
		} catch (PKIException e) {
			MLog.e(TAG, "importCertByBtk", e);
			throw new PNXCertException("C0100001");
		}
		vo = this.certHandler.getPubCertFileWithP7b(certs, alias);
		String priPath = vo.getPath().replaceAll(".softpub", ".softpri");
		if ("RSA".equals(algID)) {
			return importRsaCertWithP7b(priPath, vo, alias);
		} else {
			return importSm2CertWithP7b(priPath, vo, alias);
		}
	}

	private boolean importRsaCertWithP7b(String priPath, PubFileVo pubFileVo, CertResponse response, String keyContainer)
			throws PNXCertException {
		String priAlias = priPath;


		// 硬件证书使用公钥文件中的别名
		if (this.certHandler instanceof HardHandler) {
			priAlias = pubFileVo.getAlias();
		}

		// The inner catch rewraps every failure, so a missing subject match (C0100152) reaches the
		// caller as C0100153 with it as the cause. The outer catch deletes the partly imported
		// certificate before rethrowing.
		try {
			try {
				if (!TextUtils.isEmpty(response.getDoubleP7b())) {
					X509Cert[] doubleP7bCerts = getP7bCert(response, true);
					boolean isSigCert = false;
					// The double certificate saved is the one whose subject equals the signing
					// certificate's subject. Only the first match is used.
					for (X509Cert x509Cert : doubleP7bCerts) {
						if (pubFileVo.getCert().getSubject().equals(x509Cert.getSubject())) {
							this.certHandler.saveRsaDoubleWithP7b(pubFileVo.getCert(), x509Cert, response, keyContainer,
									priAlias);
							isSigCert = true;
							break;
						}
					}
					if (!isSigCert) {
						throw new PNXCertException("C0100152");
					}
				} else {
					this.certHandler.saveRsaSignleWithP7b(priAlias, pubFileVo.getCert(), keyContainer);
				}
			} catch (Exception e) {
				MLog.e("importRsaCertWithP7b", "Exception", e);
				throw new PNXCertException("C0100153", e);
			}
		} catch (Throwable e) {
			// 导入失败时清理已写入的证书
			if (this.certHandler instanceof HardHandler) {
				if (hasKeyCertByAlias(pubFileVo.getRepacleAlias())) {
					deleteExistCert(pubFileVo.getRepacleAlias());
				}
			} else {
				deleteExistCert(pubFileVo.getRepacleAlias());
			}
			throw e;
		}
		// Temporary files are removed only after a successful save. On failure the method has
		// already thrown.
		delTmpFile(pubFileVo.getRepacleAlias());
		return true;
	}

	private boolean importRsaCertWithP7b(String priPath, PubFileVo pubFileVo, String keyContainer) throws PNXCertException {
		String priAlias = priPath;


		if (this.certHandler instanceof HardHandler) {
			priAlias = pubFileVo.getAlias();
		}
//保存证书

		try {
			try {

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

	private boolean importSm2CertWithP7b(String priPath, PubFileVo pubFileVo, CertResponse response, String keyContainer)
			throws PNXCertException {
		// The inner catch wraps every failure, including the C0100154 thrown below, into C0100155.
		// The outer catch removes what was already written for the replacement alias and then
		// rethrows.
		try {
			try {
				if (!TextUtils.isEmpty(response.getDoubleP7b())) {
					X509Cert[] doubleP7bCerts = getP7bCert(response, true);
					boolean isSigCert = false;
					for (X509Cert x509Cert : doubleP7bCerts) {
						// Picks the first certificate in the double bundle that issued none of the
						// others, which is the end-entity certificate rather than a CA.
						if (hasCertInP7b(x509Cert.getSubject(), doubleP7bCerts)) {
							this.certHandler.saveSm2DoubleWithP7b(pubFileVo.getRepacleAlias(), keyContainer,
									pubFileVo.getCert(), x509Cert, response, priPath);
							isSigCert = true;
							break;
						}
					}
					if (!isSigCert) {
						throw new PNXCertException("C0100154");
					}
				} else {
					this.certHandler.saveSm2SignleWithP7b(pubFileVo.getRepacleAlias(), priPath, pubFileVo.getCert(),
							keyContainer);
				}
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
	 * Returns false as soon as any certificate in p7bCerts names subject as its issuer, so true
	 * means subject has signed nothing else in the bundle. For a bundle [CA, leaf] where the
	 * leaf's issuer equals the CA's subject, the CA gives false and the leaf gives true.
	 */
	private boolean hasCertInP7b(String subject, X509Cert[] p7bCerts) {
		for (X509Cert x509Cert : p7bCerts) {
			if (TextUtils.equals(subject, x509Cert.getIssuer())) {
				MLog.e("wangxind", "==================");
				MLog.e("wangxind", "subject=>" + subject);
				MLog.e("wangxind", "subject=>" + x509Cert.getSubject());
				MLog.e("wangxind", "==================");
				return false;
			}
		}
		MLog.e("wangxind", "subject_use=>" + subject);
		return true;
	}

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

	private Map<String, String> getAndroidAttrMap(Map<CertAndroidAttrEnum, String> attrMap) throws PNXCertException {
		// A null map yields null, not an empty map.
		if (attrMap != null) {
			Map certAttrMap = new HashMap<String, String>();
			for (Iterator<Map.Entry<CertAndroidAttrEnum, String>> iterator = attrMap.entrySet().iterator(); iterator
					.hasNext(); ) {
				Map.Entry<CertAndroidAttrEnum, String> entry = iterator.next();
				certAttrMap.put(entry.getKey().getAttr(), entry.getValue());
			}
			// deviceType is the only required attribute. Without it the request is rejected with
			// C0100125.
			if (!certAttrMap.containsKey("deviceType")) {
				throw new PNXCertException("C0100125");
			}

			try {
				// deviceID always comes from the context and overrides any value the caller
				// supplied. If reading it throws, an empty string is used.
				certAttrMap.put("deviceID", context.getDevIDFilter());
			} catch (Exception e) {
				MLog.e("getAndroidAttrMap", "getAndroidAttrMap exception", e);
				certAttrMap.put("deviceID", "");
			}
			return certAttrMap;
		}
		return null;
	}

	public Map<String, String> getCertAttrMap(Map<CertAttrEnum, String> attrMap) {

		// A null map yields null. If two enum keys share the same attribute name, one value
		// silently replaces the other.
		if (attrMap != null) {
			Map<String, String> certAttrMap = new HashMap<String, String>();
			for (Iterator<Map.Entry<CertAttrEnum, String>> iterator = attrMap.entrySet().iterator(); iterator.hasNext(); ) {
				Map.Entry<CertAttrEnum, String> entry = iterator.next();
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

		try {
			SMFileTool.parseSMFile(p12Data, password);
			JKey prvKey = SMFileTool.getPrvKey();
			X509Cert cert = SMFileTool.getCert();

			// The file names for the key and the certificate are both derived from the
			// certificate's public key. Re-importing the same key therefore targets the same .jit
			// and .cer paths.
			String base64Alias = FileUtil
					.convertBase64Biagonal(getAlias(cert.getPublicKey()));
			String priPath = FileUtil.buildFilePathByChdir(base64Alias,
					".jit");
			String pubPath = FileUtil.buildFilePathByChdir(base64Alias,
					".cer");
			// Any failure, including a wrong password or malformed data, becomes C0100111, and the
			// error code is set before throwing.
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

	private void delOldCert(String newCertSerialNumber) {
		try {
			List<CertEntry> certEntryList = getCertList();
			if (certEntryList != null) {
				for (CertEntry certEntry : certEntryList) {
					String serialNumber = certEntry.getStringSerialNumber();
					MLog.d("delOldCert", "serialNumber1：" + serialNumber
							+ ",serialNumber2:" + newCertSerialNumber);
					// Serial numbers are compared case-insensitively. Only the first matching
					// entry is deleted.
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
		JCrypto jcrypto = JCrypto.getInstance();
		try {
			jcrypto.initialize("JSOFT_LIB", null);
			Session session = jcrypto.openSession("JSOFT_LIB");
			// Only "sha1" (in any case) selects SHA-1. Every other value, empty included, falls
			// back to SHA-256. A null algID throws before hashing.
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
		JCrypto jcrypto = JCrypto.getInstance();
		try {
			jcrypto.initialize("JSOFT_LIB", null);
			Session session = jcrypto.openSession("JSOFT_LIB");

			X509Cert verifiedCert = new X509Cert(certToVerify);

			X509Cert issuerCert = new X509Cert(srcCert);
			// srcCert supplies the issuer public key. A signature mismatch returns false, while
			// unparsable input throws C0100109.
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
		reset();
		try {
			// The password is set on the handler before the key entry is loaded.
			certHandler.setPrivateKeyPassWord(certPwd);
			KeyEntry keyEntity = certHandler.getSm2KeyEntry(containerName, certPwd);
			if (keyEntity == null) {
				MLog.e("certStatusChange", "keyentry is empty");
				throw new PNXCertException("C0100004");
			}
			// The server returns data tied to the certificate serial number. That data is then
			// signed into a PKCS#7 blob to prove possession of the private key.
			String mackey = requestSignData(keyEntity.getCert().getStringSerialNumber(), ip, port);
			if (CommonUtil.isEmpty(mackey)) {
				MLog.e("certStatusChange", "srcData is empty");
				throw new PNXCertException("C0100004");
			}
			byte[] p7 = getP7SignData(containerName, mackey, certPwd, keyEntity);
			String p7base64 = new String(Base64.encode(p7));
			MLog.i("TAG_p7", "P7 : " + p7base64);
			// An empty JSON path selects the XML gateway message. Otherwise the JSON endpoint is
			// used.
			if(CertUrlUtil.JSONMODEL_PATH.isEmpty()) {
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
		// The local certificate is removed only after the server accepted a revocation. Other
		// status changes keep it.
		if (CertChange.Status.REVOKE == status) {
			deleteExistCert(containerName);
		}
	}

	/*
	 * 注销证书无需密码
	 */
	public void certRevoke(String serialNumber, CertChange.Status status, CertChange.Reason reason,
						   String reasonContent, String ip, int port) throws PNXCertException, NetException{
		reset();
		try {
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
				responseStr = new String(data, "UTF-8");
				// An empty body is rejected with C0100133 before JSON parsing.
				if (TextUtils.isEmpty(responseStr))
					throw new PNXCertException("C0100133");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			CertChangeReponse responseEntry = JSON.parseObject(responseStr, CertChangeReponse.class);
			// Any errCode other than "0" is a server rejection. The server code and message are
			// concatenated into the exception detail.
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

	@SuppressWarnings("static-access")
	private CertChangeReponse certStatusChangeXml(String p7b , CertChange.Status status, CertChange.Reason reason, String reasonContent, String ip, int port)
			throws PNXCertException, NetException {
		String inParam = MessageAssembly.appendCertChangeRequest(p7b,
				status.getStatus(), reasonContent, reason.getCause()).toString();
		MLog.i("certStatusChange", "INPARAM:" + inParam);
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.put("Service-Type", "UpdateCertStatus");
		// The XML path goes to the fixed "CERTUPDATE" resource and sends no JSON content type.
		ConnectParam connectParam = new ConnectParam(ip, port, "CERTUPDATE", SSLModel.getMODEL());
		connectParam.setHeaderParams(headerMap);
		connectParam.setBodyParams(inParam);
		CertChangeReponse responseEntry = GwReponseParse.parserCertChangeResponse(NetExecutors.getHttpExecutor()
				.execute(connectParam));
		// Any errorcode other than "0" is a rejection, reported as "code[message]".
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
		String message = MakeRequest.makeCertStatusChange(p7b, status.getStatus(), reasonContent, reason.getCause());

		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.put("Service-Type", "UpdateCertStatus");
		headerMap.put("Content-Type", "application/json");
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
		CertChangeReponse changeReponse = JSON.parseObject(responseStr, CertChangeReponse.class);
		// Any errCode other than "0" is a rejection, reported as "code[message]".
		if (!changeReponse.getErrCode().equals("0")) {
			String errcode = CommonUtil.buildString(changeReponse.getErrCode(), "[", changeReponse.getMessage(), "]");
			throw new PNXCertException("C0100130", errcode);
		}
		return changeReponse;
 }

 //获取密钥对
	protected KeyEntry queryKeyEntry(String keyContainer, String storePwd) throws Exception {
		KeyEntry keyEntry = null;
		// Lookup order: a whole .p12 file first, then SM2 split files, then the handler. The first
		// match wins.
		String filePath = FileUtil.buildFilePathByChdir(keyContainer, ".p12");
		if (FileUtil.isFileExist(filePath)) {
			keyEntry = CertFileUtil.loadSM2File(filePath, storePwd, context, bind);
		} else if (CertFileUtil.isSm2SplitFileExists(keyContainer)) {
			keyEntry = CertFileUtil.loadSM2SplitFile(keyContainer, storePwd, context, bind);
		} else {
			//硬证书是签名验签，不判断p12证书是否存在
			certHandler.setBind(this.bind);
			certHandler.setContext(this.context);
			keyEntry = certHandler.getKeyEntry(keyContainer, storePwd);
		}
		return keyEntry;
	}
//是否为硬件证书
	protected boolean isHardCard() {
		// HADR identifies a hardware handler.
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

		return genMechanism(serialNo,serialPwd, ip, port);

	}

}
