package cn.com.talvevo.mctk.cert.manager;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.BERSequence;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.asn1.DERSet;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7.RecipientInfo;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7.SignedAndEnvelopedData;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extensions;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.handler.ICertHandler;
import cn.com.talvevo.mctk.cert.net.CertUrlUtil;
import cn.com.talvevo.mctk.cert.net.GwReponseParse;
import cn.com.talvevo.mctk.cert.net.MakeRequest;
import cn.com.talvevo.mctk.cert.net.MessageAssembly;
import cn.com.talvevo.mctk.cert.net.reponse.GetIdentifyCodeResponse;
import cn.com.talvevo.mctk.cert.pojo.ApplyResult;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.cert.pojo.CertIAMPublicKey;
import cn.com.talvevo.mctk.cert.pojo.QryMcsCert;
import cn.com.talvevo.mctk.cert.pojo.QryMcsCertResponse;
import cn.com.talvevo.mctk.cert.pojo.SendMessage;
import cn.com.talvevo.mctk.cert.pojo.SendResult;
import cn.com.talvevo.mctk.cert.util.Extension;
import cn.com.talvevo.mctk.cert.util.ResponseFactory;
import cn.com.talvevo.mctk.cert.util.SSLModel;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.net.executor.NetExecutors;
import cn.com.talvevo.mctk.net.utils.NetPropertiesUtil;
import cn.com.talvevo.mctk.os.util.TextUtils;

import com.alibaba.fastjson.JSON;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 证书服务管理类，提供证书办理，密钥备份，证书更新等服务
 */
public class CertManager extends BaseManager {
	
	//证书服务处理类
	ICertHandler certHandler = null;
	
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

		if(TextUtils.isEmpty(Identifier)){
			//如果Identifier为空抛出异常
			throw new PNXCertException("C0100126");
		}

		// getCertPublicKey runs while the body is assembled, so every call first makes a separate
		// GETTEMPDATA request to the same host. If that request fails, the main request is never
		// sent.
		String INParam = MessageAssembly.createCertTaskIAM(userName, Identifier, certType, channelCode, extension,getCertPublicKey(host,port)).toString();
		//设置http请求头信息
		Map<String,String> httpHeaderParams = new HashMap<String,String>();
		httpHeaderParams.put("Service-Type", "APPLYUSERCERT");
		ConnectParam param = new ConnectParam(host,port,"CERTMAKEBYIDENTIFIER",SSLModel.getMODEL());
		param.setHeaderParams(httpHeaderParams);
		param.setBodyParams(INParam);
		MLog.i("createCertTaskByIAM", "createCertTaskByIAM param : " + INParam);
		byte[] retxml = NetExecutors.getHttpExecutor().execute(param);
		GetIdentifyCodeResponse reponse = GwReponseParse.parserMCSIdentifyCodeResponse(retxml);
		// Only an error code of exactly "0" counts as success. Any other value is wrapped as
		// "code[msg]" under C0100127.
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
		if(TextUtils.isEmpty(Identifier)){
			//如果Identifier为空抛出异常
			throw new PNXCertException("C0100126");
		}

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
		String INParams = CertIAMPublicKey.getRequestXml();
		Map<String,String> httpHeaderParams = new HashMap<String,String>();
		httpHeaderParams.put("Service-Type", "GETTEMPDATA");
		ConnectParam param = new ConnectParam(host,port,"GETTEMPDATA",SSLModel.getMODEL());
		param.setHeaderParams(httpHeaderParams);
		param.setBodyParams(INParams);
		MLog.i("getCertTmpData", "getCertTmpData INPARAM : " + "\n" + param);
		byte[] retxml =  NetExecutors.getHttpExecutor().execute(param);
		
		if (CommonUtil.isEmpty(retxml)) {
			MLog.e("getCertTmpData", "=== getCertTmpData retxml is empty===");
			throw new PNXCertException("C0100133");
		}
		try {
			MLog.i("getCertTmpData", "getCertTmpData OUTPARAM :" + "\n " + new String(retxml,"UTF-8"));
			CertIAMPublicKey reponse = CertIAMPublicKey.parserResponse(retxml);
			if(!reponse.getErrorcode().equals("0")){
				// The server's own error code is used as the exception code here, unlike the fixed
				// C01 codes used elsewhere in this class.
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
		 try {
			 certEntryArr = this.getCertList();
		} catch (PNXCertException e1) {
			MLog.e("backupKeypair", "PNXCertException", e1);
			throw e1;
		}
		// An empty container is reported as "certificate missing" before the password is checked.
		if(certEntryArr == null || certEntryArr.size() == 0) {
			//证书不存在
			throw new PNXCertException("C0100704");
		}
		
		//校验用户输入密码是否正确
		try {
			// The password is checked before the alias is looked up. A wrong password is therefore
			// reported even when the alias is not in the container.
			this.verifyPwd(alias, password);
		} catch (PNXCertException e1) {
			MLog.e("backupKeypair", "verifyPwd", e1);
			throw e1;
		}
	
		for (CertEntry entry : certEntryArr) {
			if (TextUtils.equals(alias, entry.getAilas())) {
				// The first entry whose alias matches exactly is used.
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
		// Inputs are checked in a fixed order, and each has its own error code. With several
		// invalid inputs, only the first failing check is reported.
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
		if (data == null || data.length == 0) {
			//备份数据为空
			throw new PNXCertException("C0100708");
		}
		 
		//验证用户密码
		try {
			// The password is verified only after all inputs pass, so no restore is attempted with
			// empty data.
			this.verifyPwd(alias, password);
		} catch (PNXCertException e1) {
			MLog.e("restoreKeypair", "verifyPwd", e1);
			throw e1;
		}
		 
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

		ConnectParam param = null;
		
		String message = null;
		
		// The caller is expected to pass one of uniqueSign or userId.
		String queryInfo = MakeRequest.qryMcsCertRequest(uniqueSign, userId, extension);
		
		Map<String,String> httpHeaderParams = new HashMap<String,String>();
		//请求内容类型
     	httpHeaderParams.put("Content-Type", "application/json");
		param = new ConnectParam(host, port, CertUrlUtil.JSONMODEL_PATH+"/cert_query_by_uniqueSign", 1);
		param.setHeaderParams(httpHeaderParams);
		param.setBodyParams(queryInfo);

		byte[] bytes;

		try {
			bytes = NetExecutors.getHttpExecutor().execute(param);

			if (CommonUtil.isEmpty(bytes)) {
				throw new PNXCertException("C0100139","响应结果为空");
			}
			QryMcsCertResponse reponse = JSON.parseObject(ResponseFactory.getInstance().getBodey(bytes),QryMcsCertResponse.class);
			if (reponse == null) {
				throw new PNXCertException("C0100139","reponse is null");
			}
			if(!reponse.getErrCode().equals("0")){
				message = CommonUtil.buildString(reponse.getErrCode(),"[",reponse.getMessage(),"]");
				throw new PNXCertException("C0100139",message);
			}
			// This is reached only when errCode is "0".
			return reponse.getData();
		} catch (PNXCertException e) {
			// These catch blocks only log and rethrow, so callers still receive the original
			// exception.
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

		if(TextUtils.isEmpty(identifier)){
			//如果identifier为空抛出异常
			throw new PNXCertException("C0100126");
		}

		byte[] bytes = null;

		Map<String,String> httpHeaderParams = new HashMap<String,String>();
		httpHeaderParams.put("Content-Type", "application/json");
		httpHeaderParams.put("Service-Type", "APPLYUSERCERT");
		ConnectParam param = new ConnectParam(host,port,CertUrlUtil.JSONMODEL_PATH+"/cert_apply",1);

		String requestBody = MakeRequest.makeCertApplyWithOldKey(
				certType,oldCertSn,identifier,channelCode,userName,extension);

		param.setHeaderParams(httpHeaderParams);
		param.setBodyParams(requestBody);
		bytes = NetExecutors.getHttpExecutor().execute(param);
		// Only a null response is rejected here. An empty array still goes on to be parsed.
		if(bytes == null){
			throw new PNXCertException("C0100127","响应为空");
		}

		ApplyResult reponse = JSON.parseObject(ResponseFactory.getInstance().getBodey(bytes),ApplyResult.class);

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
		// Returns null both for null input and for data that fails to parse as a certificate.
		// Callers cannot tell the two cases apart.
		if (data == null) {
			return null;
		}

		try {
			CertEntry info = new CertEntry();
			X509Cert cert = new X509Cert(data);
			setCertEntry(info, cert);
			info.setSignPubKey(cert.getPublicKey().getKey());
			info.setSignExtensions(getExtensions(cert));

			// Any key type other than "SM2_Public" is labelled RSA.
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

    public SendMessage archiveIdentifier(String identifier,String externalInfo,
                                         String host,int port, Map<String, String> extension) throws PNXCertException, NetException {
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
        retxml = NetExecutors.getHttpExecutor().execute(param);

        String rebodey = ResponseFactory.getInstance().getBodey(retxml);
        MLog.i("sendSms", rebodey);
        SendResult reponse = JSON.parseObject(rebodey,SendResult.class);
        String errorcode = reponse.getErrCode();
        if(!errorcode.equals("0")){
            String temp = reponse.getMessage();
            // Removes the error code from the server message so it is not shown twice. For
            // example, code "E1" with message "E1 failed" gives "[E1] failed". replace removes
            // every occurrence, not just a leading one.
            if(temp.contains(errorcode)){
                temp = temp.replace(errorcode, "");
            }
            String message = CommonUtil.buildString("[",errorcode,"]",temp);
            throw new PNXCertException("C0100127",message);
        }else{
            SendMessage sendMessage = reponse.getData();
            // The phone number is masked only when a tag is configured. Without a tag it is
            // returned as the server sent it.
            if(!TextUtils.isEmpty(NetPropertiesUtil.getTag())){
                String phoneNum = sendMessage.getPhoneNum();
                // Keeps the first three and last four digits of each run of eleven digits, so
                // "13812345678" becomes "138****5678". Text that has no such run is left
                // unchanged.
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
		List<Extension> extensions = new ArrayList<Extension>();
		X509Extensions exts = cert.getCertStructure().getExtensions();
		// A certificate without extensions yields an empty list, never null.
		if (exts == null) {
			return extensions;
		}
		Enumeration hns = exts.oids();
		if (hns == null) {
			return extensions;
		}
		while (hns.hasMoreElements()) {
			DERObjectIdentifier id = (DERObjectIdentifier) hns.nextElement();
			byte[] octets = exts.getExtension(id).getValue().getOctets();
			// The list follows the order of the oids enumeration. Each entry holds the raw octets
			// of the extension value.
			extensions.add(new Extension(id.getId(), octets));
		}
	
		return extensions;
	}
	
    /**
     * 将私钥结构转为标准的私钥
     */
	public static String decryptPrivateKey(String base64PrivateKey) throws PKIException {
        // Accepts two encodings of the decoded input. If the first element is an INTEGER, the
        // input is read as a SignedAndEnvelopedData. Otherwise it is read as a plain sequence
        // whose element 1 holds the key sequence. Either way the result is Base64 of the rebuilt
        // structure.
        ASN1Sequence as = DERSequence.getInstance(Parser.writeBytes2DERObj(Base64.decode(base64PrivateKey)));
        byte[] bs = null;
        if (as.getObjectAt(0) instanceof DERInteger) {
            SignedAndEnvelopedData signedAndEnvelopedData = SignedAndEnvelopedData.getInstance(as);
            RecipientInfo recipientInfo = RecipientInfo.getInstance(signedAndEnvelopedData.getRecipientInfos().getObjectAt(0));
            // The encrypted key octets must parse to a sequence of at least five elements. Index 4
            // is read below, so a shorter sequence makes this method throw.
            DERSequence privatekeysequence = (DERSequence) Parser.writeBytes2DERObj(recipientInfo.getEncryptedKey().getOctets());
            ASN1EncodableVector signed_private_v = new ASN1EncodableVector();
            signed_private_v.add(privatekeysequence.getObjectAt(0));
            signed_private_v.add(privatekeysequence.getObjectAt(1));
            signed_private_v.add(privatekeysequence.getObjectAt(2));
            // Element 3 is skipped on purpose. The rebuilt sequence keeps elements 0, 1, 2 and 4,
            // so a five-element input becomes four elements, and anything after index 4 is dropped
            // too.
            signed_private_v.add(privatekeysequence.getObjectAt(4));
            BERSequence signed_private = new BERSequence(signed_private_v);
            RecipientInfo new_recipientInfo = new RecipientInfo(
                    recipientInfo.getVersion(),
                    recipientInfo.getIssuerAndSerialNumber(),
                    recipientInfo.getKeyEncryptionAlgorithm(),
                    new DEROctetString(signed_private));
            ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
            recipientInfos.add(new_recipientInfo);
            // Every field except the recipient infos is copied unchanged from the parsed input, so
            // only the key inside the recipient changes.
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
            DERSequence privatekeysequence = (DERSequence) as.getObjectAt(1);
            ASN1EncodableVector signed_private_v = new ASN1EncodableVector();
            signed_private_v.add(privatekeysequence.getObjectAt(0));
            signed_private_v.add(privatekeysequence.getObjectAt(1));
            signed_private_v.add(privatekeysequence.getObjectAt(2));
            // Same rule as the enveloped branch: keep elements 0, 1, 2 and 4 and drop element 3.
            signed_private_v.add(privatekeysequence.getObjectAt(4));
            BERSequence signed_private = new BERSequence(signed_private_v);
            ASN1EncodableVector signed_private_v2 = new ASN1EncodableVector();
            // The outer sequence needs at least four elements. Only elements 0, 2 and 3 are
            // carried over around the rebuilt key, and any element after index 3 is lost.
            signed_private_v2.add(as.getObjectAt(0));
            signed_private_v2.add(signed_private);
            signed_private_v2.add(as.getObjectAt(2));
            signed_private_v2.add(as.getObjectAt(3));
            BERSequence signed_private2 = new BERSequence(signed_private_v2);
            bs = Parser.writeDERObj2Bytes(signed_private2);
        }
        return new String(Base64.encode(bs));
    }

	
}
