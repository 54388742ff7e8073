package cn.com.talvevo.mctk.cert.manager;

import cn.com.talvevo.android.ida.util.pki.keystore.P10RequestData;
import cn.com.talvevo.android.ida.util.pki.util.SmSplitFile;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.DEREncodable;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.pkcs.P7B;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.handler.HardHandler;
import cn.com.talvevo.mctk.cert.handler.ICertHandler;
import cn.com.talvevo.mctk.cert.net.GwReponseParse;
import cn.com.talvevo.mctk.cert.net.MessageAssembly;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.cert.pojo.CertResponse;
import cn.com.talvevo.mctk.cert.pojo.P10Enum;
import cn.com.talvevo.mctk.cert.pojo.UpdateApplyResponse;
import cn.com.talvevo.mctk.cert.util.CertFileUtil;
import cn.com.talvevo.mctk.cert.util.SSLModel;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.net.executor.NetExecutors;
import cn.com.talvevo.mctk.os.util.TextUtils;
import java.io.IOException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CertManager extends BaseManager {
	private String TAG = getClass().getSimpleName();
	// 操作证书类型接口
	ICertHandler certHandler = null;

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
		String bodyParamsXml = MessageAssembly.appendUdApplyCertCABodyRequest(
				applyId, certtype).toString();
		MLog.d(
				"upgradeApplyCertsFromCA",
				new StringBuilder("INPARAM:").append(bodyParamsXml).toString());
		Map<String, String> headerParams = new HashMap<String, String>();
		// The service type is sent both as a header and as the ConnectParam service name.
		headerParams.put("Service-Type", "CERTUPDATEADD");
		ConnectParam connParam = new ConnectParam(host, port,
				"CERTUPDATEADD", SSLModel.getMODEL());
		connParam.setHeaderParams(headerParams);
		connParam.setBodyParams(bodyParamsXml);
		byte[] data = NetExecutors.getHttpExecutor().execute(connParam);
		// An empty reply reports failure through the error code and a false return. A reply whose
		// error code is not "0" throws instead, with the message built as code[msg].
		if (CommonUtil.isEmpty(data)) {
			setErrorCode("C0100133");
			return false;
		}
		MLog.d(
				"upgradeApplyCertsFromCA",
				new StringBuilder("OUTPARAM:").append(
						new String(data, "UTF-8")).toString());
		UpdateApplyResponse certUpdateResponse = GwReponseParse
				.updateApplyCertResponse(data);
		if (!certUpdateResponse.getErrorcode().equals("0")) {
			String errorMsg = CommonUtil.buildString(
					certUpdateResponse.getErrorcode(), "[",
					certUpdateResponse.getErrormsg(), "]");
			throw new PNXCertException("C0100133", errorMsg);
		}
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
		try {
			List<CertEntry> certlist = getCertList();
			if (certlist == null || certlist.size() == 0) {
				throw new PNXCertException("C0100003");
			}
			CertEntry certEntry = null;
			// The first entry whose alias matches wins.
			for (CertEntry c : certlist) {
				if (TextUtils.equals(alias, c.getAilas())) {
					certEntry = c;
					break;
				}
			}
			if (certEntry == null) {
				throw new PNXCertException("C0100004");
			}
			// The password goes to the handler before any key lookup, because the lookups below
			// depend on it.
			certHandler.setPrivateKeyPassWord(certptd);
			if (TextUtils.equals("SM2", certEntry.getKeyType())) {
				// An update P10 is built from the credential, and no temp file is written. SM2
				// needs no key entry for this, while RSA loads one just to read the key length.
				if (type == P10Enum.UPDATE) {
					return getSM2P10WitchCredential(certEntry.getSubject(),
							certptd, null);
				}
				KeyEntry sm2KeyEntry = certHandler.getSm2KeyEntry(alias,
						certptd);
				Session session = certHandler.getSession();
				P10RequestData p10Request = getOldSM2P10BySubject(
						certEntry.getSubject(), session, sm2KeyEntry);
				// A non-update P10 is rebuilt from the stored key and also written to a .hardpub
				// file named after its CKID.
				createTmpFile(p10Request);
				return p10Request.getP10Request();
			} else if (TextUtils.equals("RSA", certEntry
					.getKeyType())) {
				KeyEntry keyEntry = certHandler.getKeyEntry(alias, certptd);
				if (type == P10Enum.UPDATE) {
					return getRsaP10WitchCredential(certEntry.getSubject(),
							certptd, getCertPubKeyLen(keyEntry), null);
				}
				P10RequestData p10Request = genOldRSAP10BySubject(
						certEntry.getSubject(), keyEntry);
				createTmpFile(p10Request);
				return p10Request.getP10Request();
			}
			// Key types other than SM2 and RSA are rejected here.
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
			// The check runs against the old entry before anything is imported. If the P7B carries
			// a certificate with the same public key, the old alias is kept, because deleting it
			// would drop the key the new certificate uses.
			boolean has = hasCertInP7b(certEntry, base64cert);
			importCertWithP7b(certEntry.getKeyType(), certptd, base64cert, ckid,
					seed_key, mack_key, enc_key);
			// The delete comes after the import, so an import that throws leaves the old
			// certificate in place.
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
				// The seed key is decrypted before anything is imported. A decryption failure
				// reports C0100150 and leaves the key store untouched.
				str = decryptPrivateKey(seed_key);
			} catch (PKIException e) {
				MLog.e("importCertWithP7bForEncPrivateKey", "err", e);
				throw new PNXCertException("C0100150");
			}

			boolean has = hasCertInP7b(certEntry, base64cert);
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
		P7B p7 = new P7B();
		X509Cert oldcert = new X509Cert(certEntry.getBase64Cert().getBytes());
		X509Cert[] certs = p7.parseP7b(base64cert.getBytes());
		if (certs != null && certs.length > 0) {
			for (X509Cert x509Cert : certs) {
				// Matching is by the alias derived from each public key, not by serial or subject.
				// A renewed certificate over the same key pair therefore counts as present. A null
				// or empty parse result falls through to false.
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
		// written as the bytes of the platform default charset.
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
		byte[] b = entry.getCert().getCertStructure()
				.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
		ASN1Sequence publickey;
		try {
			// The public key bits are read as a DER sequence whose first element is an integer, as
			// in an RSA public key (modulus, exponent). bitLength ignores DER's leading zero byte,
			// so a 257-byte modulus encoding of a 2048-bit key gives 2048.
			publickey = DERSequence.getInstance(Parser.writeBytes2DERObj(b));
		} catch (PKIException e) {
			MLog.e(TAG, "getCertPubKeyLen", e);
			throw new PNXCertException("C0100002");
		}
		// Any other first element, such as an SM2 point, aborts with C0100136. Only the RSA branch
		// of getP10Byalias calls this.
		DEREncodable de = publickey.getObjectAt(0);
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
		try {
			certHandler.setPrivateKeyPassWord(clientcertptd);
			KeyEntry sm2keyentry = null;
			sm2keyentry = certHandler.getSm2KeyEntry(clientcertan, clientcertptd);
			// A missing SM2 key entry stops the request before any network call.
			if (sm2keyentry == null) {
				MLog.e("CertManager", "keyentry is empty");
				throw new PNXCertException("C0100002");
			}
			// The sign data is requested using the current certificate's serial number. An empty
			// reply aborts with C0100135.
			String signData = requestSignData(
					sm2keyentry.getCert().getStringSerialNumber(),
					common_name, certtype);
			if (CommonUtil.isEmpty(signData)) {
				MLog.e("CertManager", "signData is empty");
				throw new PNXCertException("C0100135");
			}
			byte[] p7signData = getP7SignData(clientcertan, signData,
					clientcertptd, sm2keyentry);
			// The P7 signature over the sign data is sent Base64-encoded.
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
			// Client exceptions are re-raised as PNXCertException keeping the original code and
			// description.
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
			byte[] b = keyEntry.getCert().getCertStructure()
					.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
			ASN1Sequence publickey = DERSequence.getInstance(
					Parser.writeBytes2DERObj(b));
			DEREncodable de = publickey.getObjectAt(0);
			// The key size here is only logged. A first element that is not an integer still
			// aborts with C0100136.
			if (de instanceof DERInteger) {
				DERInteger derIntfromcert = (DERInteger) de;
				BigInteger bigintKey = derIntfromcert.getValue();
				MLog.e("jdoe", "RSACert keysize =>" + bigintKey.bitLength());
			} else {
				MLog.e("jdoe", "upgradeRSACert error: 获取证书密钥长度错误");
				throw new PNXCertException("C0100136");
			}
			String signData = requestSignData(
					keyEntry.getCert().getStringSerialNumber(), common_name,
					certType);
			byte[] p7signData = getP7SignData(certalias, signData,
					clientcertptd, keyEntry);
			String signDataBase64 = new String(
					Base64.encode(p7signData));
			// The RSA upgrade is submitted through a different upgradeCertsFromCA overload than
			// the SM2 one.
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
		// An empty username is rejected before reset() or key generation, so nothing needs
		// cleaning up.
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
			sm2P10 = genSM2P10(username, 1024);
			String sm2P10Request = sm2P10.getP10Request();
			// 获取P10别名
			sm2CertAlias = genP10Alias(sm2P10Request);
			// 根据产生的sm2P10生成SM2证书
			MLog.i("p10alias", "sm2 p10alias:" + sm2CertAlias);
			res = requestCertsFromCA(strUrl, username, common_name,
					sm2P10Request, sm2P10Request, memo, certType, header);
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
			// A PKIException keeps its own code and description. C1111111 and the exception text
			// are used when these are empty.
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
		P10RequestData rsaP10 = null;
		String rsaCertAlias = null;
		CertResponse res = null;
		boolean saved = false;
		try {
			MLog.i("CertSize", "keySize:" + keySize);
			certHandler.setPrivateKeyPassWord(clientcertptd);
			rsaP10 = genRSAP10(username, keySize);
			String rsaP10Request = rsaP10.getP10Request();
			// 获取RSA-P10别名
			rsaCertAlias = genP10Alias(rsaP10Request);
			// 根据产生的rsaP10生成证书
			MLog.e("p10alias", rsaCertAlias);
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

}
