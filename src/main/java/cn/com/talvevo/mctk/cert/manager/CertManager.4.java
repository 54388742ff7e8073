package cn.com.talvevo.mctk.cert.manager;

import cn.com.talvevo.android.ida.util.pki.keystore.P10RequestData;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.handler.HardHandler;
import cn.com.talvevo.mctk.cert.handler.ICertHandler;
import cn.com.talvevo.mctk.cert.handler.SoftHandler;
import cn.com.talvevo.mctk.cert.net.CertUrlUtil;
import cn.com.talvevo.mctk.cert.net.GwReponseParse;
import cn.com.talvevo.mctk.cert.net.MakeRequest;
import cn.com.talvevo.mctk.cert.net.MessageAssembly;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.cert.pojo.CertResponse;
import cn.com.talvevo.mctk.cert.pojo.SelfCertAlias;
import cn.com.talvevo.mctk.cert.util.Extension;
import cn.com.talvevo.mctk.cert.util.ResponseFactory;
import cn.com.talvevo.mctk.cert.util.SSLModel;
import cn.com.talvevo.mctk.common.constant.PNXConfigConstant;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.common.util.file.FileUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.net.executor.NetExecutors;
import cn.com.talvevo.mctk.os.util.TextUtils;

import com.alibaba.fastjson.JSON;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists, requests, stores and deletes certificates through certHandler, which is either a
 * SoftHandler or a HardHandler. certHandler starts as null and must be set before any method that
 * uses it is called.
 */
public class CertManager extends BaseManager {

	ICertHandler certHandler = null;

	private String TAG = getClass().getSimpleName();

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
		P10RequestData data = null;
		try {
			// A null extensions array selects the handler overload that takes no extensions.
			if (extensions == null) {
				data = certHandler.genP10RequestWithSubject(subject, "SM2", indexInt, pinCode);
			} else {
				data = certHandler.genP10RequestWithSubject(subject, "SM2", indexInt, pinCode,
						extensions);
			}
		} catch (PNXCertException e) {
			MLog.e("genSM2P10", "genSM2P10 SM2 P10 requestData PNXCertException", e);
			// A PNXCertException is passed on unchanged, and any other exception is wrapped as
			// C0100107.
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
		X509Cert[] p7bCerts = null;
		p7bCerts = getP7bCert(response, false);
		for (X509Cert cert : p7bCerts) {
			// Only the certificate whose Base64 SHA-1 public-key digest equals certSuffix is
			// stored. If none matches, the loop ends without saving anything and without an error.
			if (!certSuffix.equals(getSoftAlias(cert.getPublicKey()))) {
				continue;
			} else {
				// 保存双证
				if (response.getDoubleP7b() != null && !response.getDoubleP7b().isEmpty()) {
					X509Cert[] doubleCertList = getP7bCert(response, true);
					for (X509Cert doubCert : doubleCertList) {
						// 当双证的Subject一致时确认为配对的签名证书与加密证书
						if (cert.getSubject().equals(doubCert.getSubject())) {
							MLog.i("DoubleCert", "create subject=>" + cert.getSubject() + ",cert ing");
							byte[] keyArray = null;
							// When isDouble is false, keyArray stays null and is passed to the
							// handler as null.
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
					return;
				} else {
					MLog.i("signleCert", "create subject=>" + cert.getSubject() + ",cert ing");
					// 保存单证
					certHandler.saveSM2Cert(containerName, cert, hardDevId, certSuffix, isDouble);
					// Only the first matching certificate is saved as a single certificate.
					break;
				}
			}
		}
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
		// Type 1 stores a single certificate as .p12.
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

		String keyPathAlias = FileUtil.convertBase64Biagonal(key);// 文件名重新处理
		String certpath = null;
		// 单证
		if (type == 1) {
			// A single certificate is written to .p12, and any other type to .doublep12. The .cer
			// file below is always written under the same base name.
			certpath = FileUtil.buildFilePathByChdir(keyPathAlias, ".p12");
		} else {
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
		CertResponse certResponse = null;
		String msg = "";
		// An empty JSONMODEL_PATH selects the gateway message format, whose response reports
		// errors through getErrorcode and getErrormsg. Otherwise the JSON endpoint is used, which
		// reports through getErrCode and getMessage. In both cases only the string "0" means
		// success.
		if (TextUtils.isEmpty(CertUrlUtil.JSONMODEL_PATH)) {
			String content = MessageAssembly.appendCABodyRequest(downParam, subject, pinCode, hearderParam)
					.toString();
			MLog.i("requestCertsFromCA", "RequestCertsFromCA INPARAM length:" + content.length());

			Map<String, String> headerParams = new HashMap<String, String>();
			String serviceType = "CERTMAKEBYIDENTIFIER";
			headerParams.put("Service-Type", serviceType);
			// This overload always passes SSL model 1. The apply-and-down overload uses
			// SSLModel.getMODEL() instead.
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
			certResponse = JSON.parseObject(ResponseFactory.getInstance().getBodey(b), CertResponse.class);
			if (!certResponse.getErrCode().equals("0")) {
				msg = CommonUtil.buildString(certResponse.getErrCode(), "[", certResponse.getMessage(), "]");
				throw new PNXCertException("C0100103", msg);
			}
		}
		return certResponse;
	}

	/**
	 * Works like requestCertsFromCA, but builds the encrypted request body. Any Throwable raised
	 * while building the body is reported as C0100103, the same code used for a server-side error.
	 */
	private CertResponse requestCertsFromCAByEnc(String downParam, String subject, String pinCode,
			String gateWayUrl, int gatewayPort, Map<String, String> hearderParam)
			throws PNXCertException, NetException {
		CertResponse certResponse = null;
		String msg = "";
		if (TextUtils.isEmpty(CertUrlUtil.JSONMODEL_PATH)) {

			String content = "";
			try {
				content = MessageAssembly.appendCABodyEncRequest(downParam, subject, pinCode, hearderParam)
						.toString();
			} catch (IOException e) {
				MLog.e("certsdk", "requestCertsFromCAByEnc", e);
				throw new PNXCertException("C0100103", e.getMessage(), e);
			} catch (Throwable e) {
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

		// This overload always uses the JSON endpoint, whatever the value of JSONMODEL_PATH, and
		// it passes the device ID filter from the context into the request.
		CertResponse certResponse = null;
		String content = MakeRequest.makeApplyAndDownRequest(requsetparam, subject, pinCode, keyType, extensions,
				context.getDevIDFilter(), hearderParam);
		MLog.i("requestCertsFromCA", "RequestCertsFromCA INPARAM length:" + content.length());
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
			// UTF-8 is a charset every Java platform must support, so this catch is not expected
			// to run.
			responseData = new String(b, "UTF-8");
			MLog.i("parserCertResponse", "parserCertResponse OUTPARAM:" + responseData);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		certResponse = JSON.parseObject(responseData, CertResponse.class);
		if (!certResponse.getErrCode().equals("0")) {
			String msg = CommonUtil.buildString(certResponse.getErrCode(), "[", certResponse.getMessage(), "]");
			throw new PNXCertException("C0100103", msg);
		}
		return certResponse;
	}

	/**
	 * Only builds the request and wraps it in a SelfCertAlias; nothing is sent here. The caller
	 * performs the exchange, and the reply is later handed to asyParseImportCertXml.
	 */
	private SelfCertAlias asyGetImportCertInfo(String downParam, String subject, String pin,
			Map<String, String> headerParam) {
		String body = MessageAssembly.appendCABodyRequest(downParam, subject, pin, headerParam).toString();
		SelfCertAlias selfAlias = new SelfCertAlias("CERTMAKEBYIDENTIFIER");
		selfAlias.setHeaderByKey("Service-Type", "CERTMAKEBYIDENTIFIER");
		MLog.i("asyGetImportCertInfo", "selfAlias self:" + selfAlias);
		selfAlias.setRequest(body);
		return selfAlias;

	}

	private CertResponse asyParseImportCertXml(SelfCertAlias selfAlias) throws PNXCertException {
		CertResponse certResponse = null;
		// A missing alias or an empty response is reported as C0100126 before any parsing takes
		// place.
		if (selfAlias == null || TextUtils.isEmpty(selfAlias.getReponse())) {
			throw new PNXCertException("C0100126");
		}
		// getBytes() uses the platform default charset.
		certResponse = GwReponseParse.parserCertResponse(selfAlias.getReponse().getBytes());
		if (!certResponse.getErrorcode().equals("0")) {
			String msg = CommonUtil.buildString(certResponse.getErrorcode(), "[", certResponse.getErrormsg(), "]");
			throw new PNXCertException("C0100103", msg);
		}
		return certResponse;
	}

	private CertResponse requestCertsFromCA(String downParam, String subject, String pinCode, String keyType,
			int sslModel, String gateWayUrl, int gatewayPort, String requestUrl, Map<String, String> headerParams)
			throws NetException, PNXCertException {
		// downParam is not used; an empty string is always sent in its place. The reply is parsed
		// with parserWMCertResponse, not parserCertResponse.
		String requsetparam = MessageAssembly.appendCABodyRequest("", subject, pinCode, keyType, headerParams)
				.toString();

		Map<String, String> headerParams2 = new HashMap<String, String>();
		String serviceType = "CERTMAKEBYIDENTIFIER";
		headerParams2.put("Service-Type", serviceType);
		ConnectParam connectParam = new ConnectParam(gateWayUrl, gatewayPort, requestUrl, sslModel);
		connectParam.setHeaderParams(headerParams2);
		connectParam.setBodyParams(requsetparam);
		byte[] b = NetExecutors.getHttpExecutor().execute(connectParam);
		CertResponse certResponse = GwReponseParse.parserWMCertResponse(b);
		if (!certResponse.getErrorcode().equals("0")) {
			String msg = CommonUtil.buildString(certResponse.getErrorcode(), "[", certResponse.getErrormsg(), "]");
			throw new PNXCertException("C0100103", msg);
		}
		return certResponse;

	}

	public List<CertEntry> getCertList() throws PNXCertException {
		List<KeyEntry> keyEntrys = getKeyEntryList();
		List<CertEntry> certEntrys = new ArrayList<CertEntry>();
		if (keyEntrys != null) {
			for (KeyEntry entry : keyEntrys) {
				// Soft keystores keep encryption entries under alias + "_dle", and tranceKeyEntry
				// attaches them to their signing entry. Any alias containing "_dle" is therefore
				// left out of the list. Handlers that are neither soft nor hard contribute no
				// keystore entries at all.
				if (certHandler instanceof SoftHandler) {// 软排除 _dle的后缀
					if (entry.getAilas().lastIndexOf("_dle") == -1) {
						certEntrys.add(tranceKeyEntry(entry));
					}
				} else if (certHandler instanceof HardHandler) {
					certEntrys.add(tranceKeyEntry(entry));
				}
			}
		}
		// SM2 certificates stored as .cer files are listed only for the soft handler.
		if (certHandler instanceof SoftHandler) {
			certEntrys.addAll(loadSM2Certs());
		}
		return certEntrys;

	}

	private List<KeyEntry> getKeyEntryList() throws PNXCertException {
		// reset() runs before every keystore read, and deleteCert calls it too.
		reset();
		List<KeyEntry> keyEntrys = null;
		try {
			keyEntrys = certHandler.getKeyEntryList();
		} catch (IOException e) {
			MLog.e("getKeyEntryList", "IOException", e);
			throw new PNXCertException("C0100001", e);
		} catch (Exception e) {
			MLog.e("getKeyEntryList", "Exception", e);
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
		List<CertEntry> sm2CertsEntrys = new ArrayList<CertEntry>();
		// Certificates that are not SM2 are skipped. If any single file fails outside the inner
		// try blocks, the whole load is aborted with C0100001.
		File[] certs = FileUtil.loadFilesByEXT(PNXConfigConstant.CACHEDIR, ".cer");
		try {
			if (certs != null && certs.length > 0) {
				for (File cert : certs) {

					X509Cert x509Cert = new X509Cert(new FileInputStream(cert));
					if (CommonUtil.isSM2Cert(x509Cert)) {
						CertEntry entry = new CertEntry();
						// The alias is built with the same SHA-1, Base64 and convertBase64Biagonal
						// steps that savePfxCert applies to its file names.
						entry.setAilas(FileUtil.convertBase64Biagonal(getAlias(x509Cert.getPublicKey())));
						setCertEntry(entry, x509Cert);
						entry.setKeyType("SM2");
						// The encryption certificate, when present, sits beside the signing
						// certificate under the same name with a .doublecer extension.
						String abPath = cert.getAbsolutePath().replace(".cer", ".doublecer");
						File doubleCert = new File(abPath);
						if (doubleCert.exists()) {
							X509Cert doubleX509Cert = new X509Cert(new FileInputStream(doubleCert));
							entry.setBase64EncCert(new String(Base64.encode(doubleX509Cert.getEncoded())));

						}
						// Base64Cert stays null only when encoding failed in setCertEntry. A parse
						// failure here is logged, and the entry is still added without a public
						// key or extensions.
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
			MLog.e("loadSM2Certs", "Exception", e);
			throw new PNXCertException("C0100001", e);
		}
		MLog.d("SM2 Certs num", sm2CertsEntrys.size() + " ");
		return sm2CertsEntrys;
	}

	private CertEntry tranceKeyEntry(KeyEntry entry) {
		CertEntry cert = new CertEntry();
		cert.setAilas(entry.getAilas());
		setCertEntry(cert, entry.getCert());
		if (certHandler instanceof HardHandler) {
			try {
				// A hard handler finds the encryption certificate under the same alias, while a
				// soft handler finds it under alias + "_dle". If the lookup fails, the entry is
				// still returned with no encryption certificate.
				KeyEntry entry2 = certHandler.getPublicEncKeyEntry(cert.getAilas());
				if (entry2 != null) {
					cert.setBase64EncCert(new String(Base64.encode(entry2.getCert().getEncoded())));
				}

			} catch (Throwable e) {
				MLog.e(TAG, "HardHandler tranceKeyEntry", e);
			}

		} else if (certHandler instanceof SoftHandler) {
			try {
				KeyEntry entry2 = certHandler.getPublicEncKeyEntry(cert.getAilas() + "_dle");
				if (entry2 != null && entry2.getCert() != null) {
					cert.setBase64EncCert(new String(Base64.encode(entry2.getCert().getEncoded())));
				}
			} catch (Throwable e) {
				MLog.e(TAG, "SoftHandler tranceKeyEntry", e);
			}
		}
		try {
			// Any key type beginning with "SM" is reported as SM2, and everything else as RSA. If
			// reading the key throws, keyType stays unset.
			if(entry.getCert().getPublicKey().getKeyType().startsWith("SM")){
				cert.setKeyType("SM2");
			} else {
				cert.setKeyType("RSA");
			}
		} catch (Exception e1) {
			MLog.e(TAG, "tranceKeyEntry", e1);
		}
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

	private void setCertEntry(CertEntry cert, X509Cert x509Cert) {
		cert.setIssuer(x509Cert.getIssuer());
		cert.setNotAfter(x509Cert.getNotAfter());
		cert.setNotBefore(x509Cert.getNotBefore());
		cert.setSerialNumber(x509Cert.getSerialNumber());
		cert.setSubject(x509Cert.getSubject());
		cert.setVersion(x509Cert.getVersion());
		cert.setSignalGid(x509Cert.getSignatureAlgName());
		cert.setStringSerialNumber(x509Cert.getStringSerialNumber());
		String falg = differentDaysByMillisecond(cert.getNotAfter());
		cert.setExpireFlag(falg);
		try {
			cert.setBase64Cert(new String(Base64.encode(x509Cert.getEncoded())));
		} catch (PKIException e) {
			MLog.e("setCertEntry", "PKIException", e);
		}

	}

	/**
	 * Returns "" for a null date, "2" if the date has already passed, and "3" if it falls within
	 * 30 days, inclusive. Otherwise it returns "1". For example, a date 10 days ahead gives diff =
	 * 864,000,000 ms, which is within the limit, so the result is "3".
	 */
	public String differentDaysByMillisecond(Date date) {
		if (date == null) {
			return "";
		}
		Date today = new Date();
		long diff = date.getTime() - today.getTime();
		if (diff < 0) {
			// 过期
			return "2";
		}
		// 2,592,000,000 ms = 30 × 86,400,000 ms, that is, 30 days.
		if (diff <= 2592000000L) {
			// 30天内过期
			return "3";
		}
		// 正常
		return "1";
	}

	private String getAlias(JKey jkey) throws PNXCertException {
		String alias = "";
		try {
			// The JSOFT_LIB library is initialized before the session is opened. A SHA-1 digest is
			// 20 bytes, so the alias is always 28 Base64 characters.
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
	 * Same digest as getAlias, but without the initialize call. The alias is again 28 Base64
	 * characters.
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

	private String createSubject(String identity) throws PNXCertException {
		String subject = "";
		if (CommonUtil.isEmpty(identity)) {
			throw new PNXCertException("C0100102");
		} else {
			MLog.i("cert Credential", identity);
			// For example, the identity "abc" gives "CN=abc,C=CN". An empty identity is rejected
			// with C0100102.
			subject = CommonUtil.buildString("CN=", identity, ",C=CN");
		}
		return subject;
	}

	/***
	 * 删除证书
	 */
	public boolean deleteCert(String cert) throws PNXCertException {

		reset();
		boolean flag = false;
		try {

			// Deletion of a file-based SM2 certificate is tried first. The handler's keystore
			// entry is deleted only if that returns false.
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
			// Keeps the client exception's own error code and description. Any other
			// non-certificate exception becomes C0100301.
			throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			MLog.e("deleteCert", "deleteCert exception", e);
			throw new PNXCertException("C0100301", e);
		}
		return flag;
	}

}
