package cn.com.talvevo.mctk.cert.manager;

import cn.com.talvevo.android.ida.util.pki.keystore.P10RequestData;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.mctk.cert.constant.CertAndroidAttrEnum;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.handler.HardHandler;
import cn.com.talvevo.mctk.cert.handler.ICertHandler;
import cn.com.talvevo.mctk.cert.pojo.CertResponse;
import cn.com.talvevo.mctk.cert.pojo.SelfCertAlias;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.os.util.TextUtils;
import java.util.EnumMap;
import java.util.Map;

/**
 * Certificate requests and imports. Each flow sets the private-key password on the handler,
 * generates keys and a P10 request, and on failure deletes the key it created.
 */
public class CertManager extends BaseManager {

	/**
	 * Stays null until assigned elsewhere. Every public method calls it first, so it must be set
	 * before any request.
	 */
	ICertHandler certHandler = null;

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
		P10RequestData p10Data = null;
		String alias = null;
		boolean success = false;
		try {
			// 3.生成P10
			// 3.1 设置私钥保护密码
			certHandler.setPrivateKeyPassWord(pwd);
			// Builds the SM2 key pair and P10 with a fixed length of 1024.
			p10Data = genSM2P10(subject, 1024);
			String p10Request = p10Data.getP10Request();
			// The alias is derived from the P10 text, so it names the new key entry. Once it is
			// set, any failure below triggers cleanup of that entry.
			alias = genP10Alias(p10Request);
			MLog.i("p10alias", "sm2 p10alias:" + alias);
			// 4.向CA申请证书
			certResponse = requestCertsFromCAByEnc(subject, p10Request, p10Request, cms, p10Alg, attrMap);
			// 5.申请证书成功后，验证；
			if (this.verfiyCertResponseFail(certResponse, "SM2", true))
				return false;
			// Only after this save succeeds is success set, which keeps the new key and allows the
			// old certificate to be removed.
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
			if(e instanceof PKIException){
				String errCode = ((PKIException) e).getErrCode();
				// A PKIException with no code becomes C1111111, and one with no description uses
				// its toString(). The original is kept as the cause.
				errCode = TextUtils.isEmpty(errCode)?"C1111111":errCode;
				String errDesc = ((PKIException) e).getErrDesc();
				errDesc = TextUtils.isEmpty(errDesc)?e.toString():errDesc;
				throw new PNXCertException(errCode,errDesc, e);
			}
			throw new PNXCertException("C0100103", e);
		} finally {
			// 证书未保存成功时删除已生成的密钥，成功时删除旧证书
			if (!success && alias != null) {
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

		String alias = null;
		P10RequestData p10Data = null;
		boolean success = false;
		try {
			// 3.生成P10
			// 3.1 设置私钥保护密码
			certHandler.setPrivateKeyPassWord(pwd);
			p10Data = genSM2P10(subject, 1024);
			String p10Request = p10Data.getP10Request();
			// 根据P10生成别名
			 alias = genP10Alias(p10Request);
			 MLog.i("p10alias", "sm2 p10alias:" + alias);
			// 向CA申请证书
			
			CertResponse certResponse = requestCertsFromCA(subject, p10Request, p10Request,protectStorePassword, p10Alg, getAndroidAttrMap(attrMap));
			// 若证书申请失败，抛异常；
		if (this.verfiyCertResponseFail(certResponse, "SM2", true))
			throw new PNXCertException("C0100105");
			// 将证书保存到密钥库；
			saveSM2Cert(certResponse, alias, pwd, p10Data.getCKID(),true);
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

		// Reached only after a successful save, so the returned alias always names a stored
		// certificate.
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
			SelfCertAlias selfCertAlias = asyGetImportCertInfo(subject,
					p10Request, p10Request, getAndroidAttrMap(attrMap));
			selfCertAlias.setCkid(p10Data.getCKID());
			selfCertAlias.setAlias(alias);
			selfCertAlias.setType("SM2");
			selfCertAlias.setPwd(pwd);
			// Set before return so the finally block keeps the generated key for the later import.
			success = true;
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
		// Checked before reset(): a null or password-less input fails with C0100101 and leaves the
		// stored key untouched.
		if (selfCertAlias == null)
			throw new PNXCertException("C0100101", "selfAlias is null");
		if(TextUtils.isEmpty(selfCertAlias.getPwd()))
			throw new PNXCertException("C0100101");
		MLog.i("asyImportSM2Cert", "selfAlias:" + selfCertAlias);
		// 1.重置错误
		reset();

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
		// Runs only when the try block finished without throwing, so an old certificate is removed
		// only after the new one is saved.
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
		String alias = null;
		P10RequestData p10RequestData= null;
		boolean success = false;
		try {
			// 生成P10
			MLog.i("CertSize", "keySize:" + p10Alg);
			certHandler.setPrivateKeyPassWord(pwd);
			// 生成RSA密钥对及P10，并根据P10生成别名
			 p10RequestData= genRSAP10(subject, p10Alg);
			 String p10Request = p10RequestData.getP10Request();
			 alias = genP10Alias(p10Request);
			 MLog.e("-+-+-+-+ p10alias", "sm2 p10alias:" + alias + ",ckid:"
						+ p10RequestData.getCKID()+"-+-+-+-+");
			SelfCertAlias selfCertAlias = asyGetImportCertInfo(subject,
					p10Request, p10Request, getAndroidAttrMap(attrMap));
			// Same contract as asyGenSM2Cert: the import step relies on the alias, CKID and
			// password set here.
			selfCertAlias.setAlias(alias);
			selfCertAlias.setCkid(p10RequestData.getCKID());
			selfCertAlias.setType("RSA");
			selfCertAlias.setPwd(pwd);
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
		if(TextUtils.isEmpty(selfCertAlias.getPwd()))
			throw new PNXCertException("C0100101");
		MLog.i("asyImportRSACert", "selfCertAlias:" + selfCertAlias);
		CertResponse cert = null;
		boolean success = false;
		try {
			// 设置私钥保护密码
			certHandler.setPrivateKeyPassWord(selfCertAlias.getPwd());
			cert = asyParseImportCertXml(selfCertAlias);
			// 3.3. 证书解析验证错误，抛出异常
			if (this.verfiyCertResponseFail(cert, "RSA", true))
				throw new PNXCertException("C0100105");
			// The RSA save receives no password argument, unlike the SM2 save.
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
		if (cert != null && !TextUtils.isEmpty(cert.getOldCertSn())) {
			delOldCert(cert.getOldCertSn());
			MLog.e("asyImportRSACert", "del sn:" + cert.getOldCertSn());
		}

	}

	/**
	 * The subject passes through createSubject before key generation. Failures other than
	 * PNXCertException are wrapped as C0100107.
	 */
	private P10RequestData genSM2P10(String subject, int length)
			throws PNXCertException {
		// 1.拼装DN
		subject = createSubject(subject);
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

}
