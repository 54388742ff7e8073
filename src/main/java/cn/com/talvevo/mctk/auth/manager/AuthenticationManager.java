/*
 * Signs an original text as a PKCS#7 message using a key entry from a pluggable handler, and picks
 * the RSA or SM2 signing mechanism from the certificate's type. The handler must be set through
 * setHandler before any signing call, because getP7SignData reads both the key and the session
 * from it. setHandler hands the inherited bind and context to the handler. Every signing failure
 * is logged and rethrown as a PNXAuthClientException carrying an error code.
 */
package cn.com.talvevo.mctk.auth.manager;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.param.P7Param;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS7;
import cn.com.talvevo.mctk.auth.constant.MessageCodeDesc;
import cn.com.talvevo.mctk.auth.constant.PNXClientSignMechanism;
import cn.com.talvevo.mctk.auth.exception.PNXAuthClientException;
import cn.com.talvevo.mctk.auth.handler.HardCardHandler;
import cn.com.talvevo.mctk.auth.handler.IAuthHandler;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.util.TextUtils;

import java.io.IOException;

public class AuthenticationManager extends BaseManager {

	private String TAG = this.getClass().getSimpleName();

	/**
	 * Defaults used until setSignMechanism replaces them; one of the pair is chosen for each
	 * signature.
	 */
	protected PNXClientSignMechanism rsaSignType = PNXClientSignMechanism.SHA256_RSA;
	protected PNXClientSignMechanism sm2SignType = PNXClientSignMechanism.SM3_SM2;
	
	IAuthHandler authHandler ;

	public void setHandler(IAuthHandler authHandler) {
		this.authHandler = authHandler;
		authHandler.setBind(bind);
		authHandler.setContext(context);
	}

	/**
	 * 设置签名算法。可以不调用该方法，SDK内置了缺省值
	 * @param rsaEncrptyMechanism RSA的签名算法，需要是{@link PNXClientSignMechanism} 中RSA的签名算法之一，传null,默认为SHA256_RSA
	 * @param sm2EncrptyMechanism SM2的签名算法，需要是{@link PNXClientSignMechanism} 中SM2的签名算法之一，传null,默认为SM3_SM2
	 */
	public void setSignMechanism(PNXClientSignMechanism rsaEncrptyMechanism, PNXClientSignMechanism sm2EncrptyMechanism) {
		// A mechanism whose family does not match is ignored, and so is null. For example, an SM2
		// mechanism passed as the RSA argument leaves the current RSA choice in place.
		if (rsaEncrptyMechanism != null && "RSA".equals(rsaEncrptyMechanism.getEncrptyMechanism())) {
			this.rsaSignType = rsaEncrptyMechanism;
		}
		
		if (sm2EncrptyMechanism !=null && "SM2".equals(sm2EncrptyMechanism.getEncrptyMechanism())) {
			this.sm2SignType = sm2EncrptyMechanism;
		}
	}

	/**
	 * 调用接口 取得签名后的P7数据 旧接口
	 * 
	 * @return 签名数据
	 * @throws PNXAuthClientException
	 */
	protected  byte[] getCertSignData(String certIndex, String pass) throws PNXAuthClientException {
		return  getCertSignData(certIndex, pass, null);
	}

	/**
	 * 调用接口 取得签名后的P7数据，新接口
	 * 
	 * @return 签名数据
	 * @throws PNXAuthClientException
	 */
	protected byte[] getCertSignData(String certIndex, String pass, String original) throws PNXAuthClientException {
		// A null or empty original is replaced by a generated one. The caller only gets the signed
		// bytes back, never the generated text.
		if (TextUtils.isEmpty(original)) {
			original = CommonUtil.genOriginal();
		}
		return getP7SignData(certIndex, original, pass);
	}

	/**
	 * 数字证书签名接口
	 * 
	 * @return 签名数据
	 * @throws PNXAuthClientException
	 */
	
	protected byte[] getP7SignData(String certIndex, String original, String pass) throws PNXAuthClientException {
		
		// Default error code, kept for generic exceptions when the handler is a HardCardHandler.
		String code = "C0200701";
		
		// 重置上一个执行的步骤
		reset();
		
		byte[] p7Data;
		String signMechanism = rsaSignType.getSignMechanism();
		KeyEntry key;
		try {
			key = authHandler.queryKeyEntry(certIndex, pass);
			// The certificate type decides both the mechanism and, at the PKCS7 setup below,
			// whether the SM-style P7 format is used.
			boolean isSm2 = CommonUtil.isSM2Cert(key.getCert());
			if (isSm2) {
				signMechanism = sm2SignType.getSignMechanism();
			}

			Session mSession = authHandler.getSession();
			Mechanism signMech = new Mechanism(signMechanism);
			PKCS7 pkcs7 =new PKCS7(mSession);
			pkcs7.setIsSMP7(isSm2);
			P7Param signParam = new P7Param();
			signParam.SetSignParam(key.getKey(), signMech, new X509Cert[] { key.getCert() }, null, null, null);
			p7Data = pkcs7.genP7_Sign(original.getBytes(), new P7Param[] { signParam }, true); 

		} catch (PNXAuthClientException e) {
			MLog.e("getP7SignData", "PNXAuthClientException", e);
			setErrorCode(e.getErrorCode());
			throw e;
		} catch (IOException e) {
			MLog.e(TAG, "CertSign IOException", e);
			code = "C0200001";
			throw new PNXAuthClientException(code, e);
		} 
		 catch (PKIException e) {
				MLog.e(TAG, "CertSign PKIException", e);
				e.printStackTrace();
				code="C0200002";
				throw new PNXAuthClientException(code,e);
		} catch (PNXClientException e) {
			MLog.e(TAG, "CertSign PNXClientException", e);
			// A PNXClientException with an empty code falls back to C0200701; otherwise its own
			// code and description are passed on.
			if (TextUtils.isEmpty(e.getErrorCode())) {
				code = "C0200701";
			} else {
				code = e.getErrorCode();
			}
			throw new PNXAuthClientException(code, e.getErrorDesc(),e);
		} catch (Exception e) {
			MLog.e(TAG, "CertSign Exception", e);
			// A soft-certificate handler gets C0200202, while a hard card keeps C0200701.
			if(!this.isHardCard()){
				code = "C0200202";
			}
			throw new PNXAuthClientException(code,e);
		}
		return p7Data;
	}
	
	/**
	 * 是否为硬证书模式
	 * @return
	 */
	protected boolean isHardCard(){
		if(authHandler instanceof HardCardHandler){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * 获取错误信息
	 * 
	 * @return 错误信息
	 */
	public String getErrorDesc() {
		String errorCode = getErrorCode();
		// A null or empty code returns an empty string without any lookup.
		if (errorCode != null && errorCode.length() > 0) {
			return MessageCodeDesc.getDesc(errorCode);
		}
		return "";
	}

}
