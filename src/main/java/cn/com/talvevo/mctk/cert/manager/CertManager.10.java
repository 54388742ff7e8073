package cn.com.talvevo.mctk.cert.manager;

import cn.com.talvevo.android.ida.util.pki.keystore.P10RequestData;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.DEREncodable;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.cert.constant.CertAndroidAttrEnum;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.handler.ICertHandler;
import cn.com.talvevo.mctk.cert.net.CertUrlUtil;
import cn.com.talvevo.mctk.cert.net.GwReponseParse;
import cn.com.talvevo.mctk.cert.net.MakeRequest;
import cn.com.talvevo.mctk.cert.net.MessageAssembly;
import cn.com.talvevo.mctk.cert.pojo.ApplicationCodes;
import cn.com.talvevo.mctk.cert.pojo.ApplyCodes;
import cn.com.talvevo.mctk.cert.pojo.CertResponse;
import cn.com.talvevo.mctk.cert.pojo.UserAndorg;
import cn.com.talvevo.mctk.cert.util.ResponseFactory;
import cn.com.talvevo.mctk.cert.util.SSLModel;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.net.executor.NetExecutors;
import cn.com.talvevo.mctk.os.util.TextUtils;

import com.alibaba.fastjson.JSON;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends RA/CA gateway requests and drives certificate renewal and update. certHandler starts null
 * and must be set before the PIN or update methods run.
 */
public class CertManager extends BaseManager {
	ICertHandler certHandler = null;

	public UserAndorg genMechanism(String m_certInfoStr, String httphost, String rahost, int httpport) throws PNXCertException,
			NetException {
		String body = MessageAssembly.appendCAMechanismRequest(m_certInfoStr, httphost).toString();
		Map<String, String> headerParams = new HashMap<String, String>();

		headerParams.put("Service-Type", "MCSGETUSERANDORG");
		ConnectParam param = new ConnectParam(rahost, httpport, "MCSGETUSERANDORG", SSLModel.getMODEL());
		param.setHeaderParams(headerParams);
		param.setBodyParams(body);
		UserAndorg res = null;
		try {
			byte[] retCM = NetExecutors.getHttpExecutor().execute(param);
			// An empty response returns null rather than throwing.
			if (CommonUtil.isEmpty(retCM)) {
				return null;
			}
			String OUTPARAMstr = new String(retCM, "UTF-8");
			System.out.println("RequestCertsFromCA OUTPARAM:" + OUTPARAMstr);
			res = GwReponseParse.parserUserAndorg(retCM);

			// Gateway errCode "0" means success. Any other code is raised as C0100138 with the
			// text "code[message]".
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
	 * 根据序列号请求用户机构信息
	 * 
	 * @param sn
	 * @param host
	 * @param port
	 * @throws NetException
	 * @throws PNXCertException
	 */
	public UserAndorg genMechanismSN(String sn, String host, int port) throws PNXCertException, NetException {
		// Delegates to genMechanismWithSn with the serial number as the request string.
		return genMechanismWithSn(sn, host, port);
	}

	/**
	 * Same flow as genMechanism, but the request carries a certificate serial number and uses
	 * service GETORGFORCERTSN.
	 */
	public UserAndorg genMechanismWithSn(String m_certInfoStr, String rahost, int httpport) throws PNXCertException, NetException {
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

		// Delegates to genIdentifier, so it uses the same service type and parsing.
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
		 
	String body = MessageAssembly.appendRAIdentifierRequest_Guangzhou(m_certInfoStr).toString();
	Map<String, String> headerParams = new HashMap<String, String>();
	headerParams.put("Service-Type", "ACHIEVEIDENTIFIERFORPHONE");
	// The connection mode is the literal 1 here, not SSLModel.getMODEL().
	ConnectParam param =new ConnectParam( rahost, httpport, "ACHIEVEIDENTIFIERFORPHONE", 1);
	param.setHeaderParams(headerParams);
	param.setBodyParams(body);
	ApplicationCodes res = null;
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
		// Any errCode other than "0" is raised as C0100139 with "code[message]".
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
		 
		String body = MessageAssembly.appendRAIdentifierRequest(m_certInfoStr).toString();
		Map<String, String> headerParams = new HashMap<String, String>();
		headerParams.put("Service-Type", "ACHIEVEIDENTIFIERFORPHONERETURN");
		ConnectParam param =new ConnectParam( rahost, httpport, "ACHIEVEIDENTIFIERFORPHONERETURN", 1);
		param.setHeaderParams(headerParams);
		param.setBodyParams(body);
		ApplicationCodes res = null;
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
			// Any errCode other than "0" is raised as C0100139 with "code[message]".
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
		String body = MakeRequest.makeApplyCodeRequest(m_certInfoStr, operationType, appMap);
		MLog.d("CertApplyFromCA REQ:", body);
		Map<String, String> headerParams = new HashMap<String, String>();

		// This call posts JSON to JSONMODEL_PATH + "/get_cert_apply" instead of using a
		// Service-Type header.
		headerParams.put("Content-Type", "application/json");
		ConnectParam param = new ConnectParam( httphost, httpport, CertUrlUtil.JSONMODEL_PATH
				+ "/get_cert_apply", 1);
		param.setHeaderParams(headerParams);
		param.setBodyParams(body);
		ApplyCodes res = null;

		try {
			byte[] retCM = NetExecutors.getHttpExecutor().execute(param);
			if (CommonUtil.isEmpty(retCM)) {
				this.setErrorCode("C0100139");
				res.setErrCode("C0100139");
				res.setMessage("获取申请信息错误！");
				throw new PNXCertException("C0100139","获取申请信息错误");
			}

			// There is no generic catch here, so runtime exceptions from JSON parsing reach the
			// caller.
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
		return certHandler.unblockpincode(certAlias, rPin);
	}

	public int getPinErrNum() {
		return certHandler.getPinErrNum();
	}

	public int getAdminErrNum() {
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
		// Dispatches renewal by the stored certificate's algorithm. For SM2 and RSA it returns
		// that path's result.
		boolean results = false;
		// The algorithm comes from the stored certificate list. A null or empty type, or anything
		// besides SM2 and RSA, fails with C0100114.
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

	/**
	 * Renews an SM2 certificate. Its steps are: sign the server's data with the old key, build a
	 * P10 from the old key, request renewal, then save on result "4".
	 */
	public boolean delaySM2Cert(String certAlias, String pin, String rinfo, int rPort) throws PNXCertException, NetException {
		boolean results = true;
		reset();
		try {
			String signData = null;// p7的原文
			// The PIN is set on the handler before the key entry is read with it.
			certHandler.setPrivateKeyPassWord(pin);
			KeyEntry entry = certHandler.getSm2KeyEntry(certAlias, pin);
			// A missing key entry for this alias and PIN fails with C0100002.
			if (entry == null) {
				MLog.e("CertManager", "keyentry is empty");
				throw new PNXCertException("C0100002");
			}
			// 获取待签名原文
			signData = requestSignData(entry.getCert().getStringSerialNumber(), rinfo, rPort);
			// The server must return non-empty data to sign; otherwise the update fails with
			// C0100135 before any signing.
			if (CommonUtil.isEmpty(signData)) {
				MLog.e("CertManager", "signData is empty");
				throw new PNXCertException("C0100135");
			}
			// 对原文进行P7签名
			byte[] p7 = getP7SignData(certAlias, signData, pin, entry);
			// ETS is the Base64 text of the PKCS#7 signature over the sign data the server
			// returned.
			String newETS = new String(Base64.encode(p7));// 签名结果----------------------------
			// The P10 is built from the existing SM2 key entry together with the server's sign
			// data. Its CKID is stored with the new certificate.
			P10RequestData p10Data = getOldSM2P10(signData, certHandler.getSession(), entry);
			String certReq = p10Data.getP10Request();
			// The new certificate is stored under an alias derived from the P10 request, not under
			// certAlias.
			String p10Alias = genP10Alias(certReq);
			MLog.i("delay_upgradeSM2Cert_10alias", "p10alias = >" + p10Alias+ ",certAlias = >"+certAlias);
			// 向CA请求更新证书
			CertResponse cResponse = delayCertsFromCA(newETS, certReq, certReq, rinfo, rPort);
			if (verfiyCertResponseFail(cResponse, "SM2", false)) {
				return false;
			}
			// Only raReturnResult "4" stores the new certificate. Any other value that got past
			// delayCertsFromCA returns true with nothing saved.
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
			// The client exception's code and description are carried over unchanged into a
			// PNXCertException.
			throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			e.printStackTrace();
			MLog.e("delaySM2Cert", "request SM2 cert Exception", e);
			throw new PNXCertException("C0100103", e);
		}
		return results;
	}

	/**
	 * Renews an RSA certificate with the existing key pair. serverIp is used as the RA host.
	 */
	public boolean delayRSACert(String certAlias, String pin, String serverIp, int serverPort) throws PNXCertException,
			NetException {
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
			DEREncodable pubDER = DERSequence.getInstance(Parser.writeBytes2DERObj(pubk)).getObjectAt(0);
			// Anything other than an INTEGER at position 0 means the key is not in that
			// modulus-first layout, and the update stops with C0100136.
			if (!(pubDER instanceof DERInteger)) {
				MLog.e("CertManager", "upgradeRSACert error: 获取证书密钥长度错误");
				throw new PNXCertException("C0100136");
			}
			// The public key bit string holds a DER SEQUENCE of modulus then exponent, so element
			// 0 is the modulus. Its bitLength is the key size: a modulus whose top set bit is bit
			// 2047 gives 2048, even though DER adds a leading zero byte when the high bit is set.
			int keySize = ((DERInteger) pubDER).getValue().bitLength();
			MLog.i("upgradeRSACert", "RSACert keysize =>" + keySize);
			String signData = requestSignData(entry.getCert().getStringSerialNumber(), serverIp, serverPort);
			// Signing must come before the P10 is built, because genOldRSAP10 takes the same sign
			// data.
			byte[] p7 = getP7SignData(certAlias, signData, pin, entry);
			String newETS = new String(Base64.encode(p7));// 签名结果
			certHandler.setPrivateKeyPassWord(pin);
			// 使用已经成功的密钥对申请新的证书
			P10RequestData p10Data = genOldRSAP10(signData, keySize, entry);
			String certReq = p10Data.getP10Request();
			String p10Alias = genP10Alias(certReq);
			CertResponse cResponse = delayCertsFromCA(newETS, certReq, certReq, serverIp, serverPort);
			if (verfiyCertResponseFail(cResponse, "RSA", false)) {
				return false;
			}
			// Same rule as the SM2 path: only "4" saves, other accepted results return true
			// without saving.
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
			// The client exception's code and description are carried over unchanged into a
			// PNXCertException.
			throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			MLog.e("delayRSACert", "request RSA cert Exception", e);
			throw new PNXCertException("C0100103", e);
		}
		return results;
	}

	/**
	 * Sends the signed ETS and P10 to the MCTKEXTEND service. The host argument is named
	 * m_certInfoStr.
	 */
	private CertResponse delayCertsFromCA(String ETS, String certReq, String epCertReq, String m_certInfoStr, int port) throws PNXCertException,
			NetException {
		String body = MessageAssembly.appendDLCertCABodyRequest(ETS, certReq, epCertReq).toString();
		MLog.i("delayCertsFromCA", "INPARAM:" + body);
		Map<String, String> headerParams = new HashMap<String, String>();

		headerParams.put("Service-Type", "MCTKEXTEND");

		ConnectParam param = new ConnectParam(  m_certInfoStr, port, "MCTKEXTEND", SSLModel.getMODEL());
		param.setHeaderParams(headerParams);
		param.setBodyParams(body);
		// Success needs errorcode "0" first. raReturnResult "0" to "3" then each map to their own
		// exception, and any other value is handed back to the caller.
		byte[] retCM = NetExecutors.getHttpExecutor().execute(param);
		CertResponse res = GwReponseParse.parserCertResponse(retCM);
		if (!res.getErrorcode().equals("0")) {
			String error = CommonUtil.buildString(res.getErrorcode(), "[", res.getErrormsg(), "]");
			throw new PNXCertException("C0100105", error);
		}
		String result = res.getRaReturnResult();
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
		// Makes a new SM2 key pair and certificate, saves it, and only then deletes oldAlias.
		reset();
		try {
			certHandler.setPrivateKeyPassWord(pin);
			// 生成SM2密钥对
			P10RequestData p10Data = genSM2P10(certAlias, 1024);
			String certReq = p10Data.getP10Request();

			String p10Alias = genP10Alias(certReq);
			MLog.i("p10alias", "sm2 p10alias:" + p10Alias);

			// 向CA发起申请
			CertResponse cResponse = requestCertsFromCA(certAlias, certReq, certReq, m_certInfoStr, port,
					getAndroidAttrMap(attrMap));
			// 查看申请返回结果(申请失败直接返回false)
			if (verfiyCertResponseFail(cResponse, "SM2", true)) {
				return false;

			}

		 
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
			// PKIException keeps its own code and description. An empty code becomes C1111111 and
			// an empty description falls back to e.toString(). Every other exception becomes
			// C0100103.
			if (!(e instanceof PKIException)) {
				throw new PNXCertException("C0100103", e);
			}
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
		// Only the SM2 branch sets results. Any path that does not call the SM2 update returns
		// false.
		boolean results = false;
		// The algorithm comes from the stored certificate list. A null or empty type, or anything
		// besides SM2 and RSA, fails with C0100114.
		String alginType = certType(this.getCertList(), certAlias);
		if (alginType == null || alginType.equals("")) {
			throw new PNXCertException("C0100114");
		}
		if (alginType.equals("SM2")) {
			// ---------------------进行SM2证书更新-----------------------------------------
			MLog.i("CertManager", "====>Adpter CALL upgradeSM2Cert ");
			results = upgradeApplySM2Cert(certAlias, pin, rinfo, rPort, certValidity);
		} else if (alginType.equals("RSA")) {
			MLog.i("CertManager", "====>Adpter CALL upgradeRSACert ");
		} else {
			throw new PNXCertException("C0100114");
		}
		return results;

	}

	/**
	 * Signs the server's data with the existing SM2 key and returns whatever
	 * upgradeApplyCertsFromCA reports. No P10 is built and nothing is saved here.
	 */
	public boolean upgradeApplySM2Cert(String certAlias, String pin, String rinfo, int rPort, int certValidity) throws PNXCertException,
			NetException {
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

}
