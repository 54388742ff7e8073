package cn.com.talvevo.mctk.cert.manager;

import cn.com.talvevo.android.ida.util.pki.keystore.P10RequestData;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.pkcs.P7B;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS10;
import cn.com.talvevo.mctk.cert.constant.CertAndroidAttrEnum;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.handler.HardHandler;
import cn.com.talvevo.mctk.cert.handler.ICertHandler;
import cn.com.talvevo.mctk.cert.pojo.CertResponse;
import cn.com.talvevo.mctk.cert.util.Extension;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.os.util.TextUtils;
import java.util.EnumMap;
import java.util.Map;

/**
 * 证书管理类，完成请求证书等操作。
 */
public class CertManager extends BaseManager{

	//证书处理句柄
	ICertHandler certHandler = null;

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
		reset();
		String p10alias = null; // P10公钥摘要生成的别名
		P10RequestData p10Data = null;
		try {
			try {
				MLog.i("CertSize", "keySize:" + keySize);
				certHandler.setPrivateKeyPassWord(password);
				p10Data = genRSAP10(userId, keySize);
				String p10Request = p10Data.getP10Request();
				// saveRSACert later keeps the returned certificate whose getSoftAlias(publicKey)
				// equals this alias, so both must come from the same public key.
				p10alias = genP10Alias(p10Request);
				MLog.i("p10alias", p10alias);

				Map<String, String> attrMap = getAndroidAttrMap(attMap);
				CertResponse response = requestCertsFromCA(userId, p10Request, p10Request, profile, validity,
						attrMap);
				// 检查返回结构
				if (verfiyCertResponseFail(response, "RSA", true)) {
					throw new PNXCertException("C0100105");
				}

				// The CKID goes in the parameter named password. isSave is true and no key pair is
				// passed.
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
				// Cleanup runs only once the alias exists, so a failure inside genRSAP10 or
				// genP10Alias deletes nothing here. Hardware keys are removed by CKID, others by
				// alias.
				if(certHandler instanceof HardHandler){
					if(p10Data != null){
						this.deleteExistCert((p10Data).getCKID());
					}
				}else{
					deleteExistCert(p10alias);
				}
			}
			// This rethrow compiles because the inner catches leave only the declared checked
			// types or unchecked throwables.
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
		// response must be non-null. An empty p7b always fails.
		String p7b = response.getP7b();
		String doubleP7b = response.getDoubleP7b();
		if (CommonUtil.isEmpty(p7b)) {
			setErrorCode("C0100105");
			return true;
		}
		// A double chain with checkPrivateCert set needs the encrypted private key. RSA also needs
		// the encrypted session key and its algorithm. With checkPrivateCert false, only p7b is
		// checked.
		if (!CommonUtil.isEmpty(doubleP7b)) { // 如果返回双证书的链
			if ("RSA".equals(algorithm)) {
				if (checkPrivateCert) {
					String encPk = response.getDoubleEncryptedSessionKey();
					String alg = response.getSessionKeyAlg();
					String encPriKey = response.getDoubleEncryptedPrivateKey();

					if (CommonUtil.isEmpty(encPk) || CommonUtil.isEmpty(alg)
							|| CommonUtil.isEmpty(encPriKey)) {
						setErrorCode("C0100105");
						return true;
					}
				}
			} else {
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
		String subjectDN = createSubject(userId);
		P10RequestData p10Data = null;
		try {
			// PNXCertException passes through. Other exceptions become C0100108.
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
		P10RequestData p10Data = null;
		try {
			// userId is handed over as the subject itself, with no createSubject call.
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
		try {
			JCrypto jCrypto = JCrypto.getInstance();
			// A software session is always opened, so the alias is computed the same way whatever
			// the handler.
			Session session = jCrypto.openSession("JSOFT_LIB", null);
			PKCS10 pkcs10 = new PKCS10(session);
			pkcs10.load(p10Request.getBytes());
			JKey tmpKey = pkcs10.getPubKey();
			// A SHA1 digest is 20 bytes, which Base64-encodes to 28 characters ending in one '='.
			byte[] keyDigest = session.digest(new Mechanism("SHA1"), tmpKey.getKey());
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
		// No parsed certificates means a silent return with nothing saved.
		X509Cert[] certs = getP7bCert(response, false);
		if (certs == null || certs.length <= 0) {
			return;
		}
		for (int i = 0; i < certs.length; i++) {
			if (containerName.equals(getSoftAlias(certs[i].getPublicKey()))) {
				// Without a double chain, only the matching single certificate is saved.
				if (response.getDoubleP7b() == null || response.getDoubleP7b().isEmpty()) {
					certHandler.saveCert(password, certs[i]);
					return;
				}
				// The certificate from the double chain is paired by identical subject.
				X509Cert[] doublecerts = getP7bCert(response, true);
				for (X509Cert doublecert : doublecerts) {
					if (certs[i].getSubject().equals(doublecert.getSubject())) {
						certHandler.saveDoubleCert(password, certs[i], doublecert,
								response.getDoubleEncryptedSessionKey(), response.getSessionKeyAlg(),
								response.getDoubleEncryptedPrivateKey(), isSave, kp);
						return;
					}
				}
			}
			// Reaching the last index without saving throws C0100113. This also covers an alias
			// match that had no double certificate with the same subject.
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
		String certChain = null;
		if (isDoubleCert) {
			certChain = response.getDoubleP7b();
		} else {
			certChain = response.getP7b();
		}
		P7B p7b = new P7B();
		// certChain must be non-null. saveRSACert requests the double chain only after checking
		// that it is non-empty.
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
		// A null attMap is passed to the full overload.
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

				response = requestCertsFromCA(userId, p10Request, p10Request, profile, validity,
						getAndroidAttrMap(attMap));

				// Unlike the RSA path, a bad response does not throw. The key is deleted below and
				// false is returned, with the error code set.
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
				// PKIException keeps its own code and description. An empty code falls back to
				// C1111111 and an empty description to e.toString().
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
		// responseFail is always assigned here, because the try either sets it or throws.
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
		// The old certificate named in the response is deleted only after the new one has been
		// saved.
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
				// Unlike genSM2Cert, attMap goes to the CA as given, without getAndroidAttrMap.
				// The log tags below still read genSM2Cert.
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
	
}
