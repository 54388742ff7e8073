package cn.com.talvevo.mctk.cert.support;

import cn.com.talvevo.mctk.cert.constant.CertExceptionCodeDec;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.handler.ICertHandler;
import cn.com.talvevo.mctk.cert.manager.UIASCertManager;
import cn.com.talvevo.mctk.cert.pojo.ApplyResult;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.common.support.PNXClientSupport;
import cn.com.talvevo.mctk.net.exception.NetException;

import java.util.List;

/** 
 * <p>ClassName: UIASCertSupport</p> 
 * <p>Description: UIAS证书操作支持类</p> 
 */
public class UIASCertSupport  extends PNXClientSupport<UIASCertManager> {

	/** 
	 * <p>Description: 默认构造函数</p> 
	 */
	public UIASCertSupport() {
		// Each support object is built around its own new UIASCertManager.
		super(new UIASCertManager());
	}
	
	/**
	 * <p>Methods Name: getErrorInfo </p> 
	 * <p>Description: 获取错误详细信息</p>
	 * @param code
	 * @return String
	 * @see cn.com.talvevo.mctk.common.support.PNXClientSupport#getErrorInfo(java.lang.String)
	 */
	@Override
	public String getErrorInfo(String code) {
		// Maps codes, such as those thrown by CertEntry (C0100704, C0100705, C0100706), to their
		// descriptions.
		return CertExceptionCodeDec.getDec(code);
	}
	
	/**
	 * <p>Methods Name: setCertHandler </p> 
	 * <p>Description: 注册证书相关回调接口</p> 
	 * @param handler	证书相关回调接口
	 */
	public void setCertHandler(ICertHandler handler){
		pnxManager.setCertHandler(handler);
	}
	
	/**
	 * <p>Methods Name: getCertList </p> 
	 * <p>Description: 获取证书列表</p>
	 * @return
	 * @throws PNXCertException	证书相关异常
	 */
	public List<CertEntry> getCertList() throws PNXCertException{
		return pnxManager.getCertList();
	}
	
	/**
	 * <p>Methods Name: deleteCert </p> 
	 * <p>Description: 删除证书</p>
	 * @param gid	证书唯一索引
	 * @return 是否删除成功
	 * @throws PNXCertException	证书相关异常
	 */
	protected boolean deleteCert(String gid) throws PNXCertException{
		// Protected, so only subclasses and classes in this package can delete certificates.
		return pnxManager.deleteCert(gid);
	}
	
	/**
	 * <p>Methods Name: changeJHardPin </p> 
	 * <p>Description: 修改硬件介质pin码</p> 
	 * @param oldPin	旧密码
	 * @param newPin	新密码
	 * @return 是否修改成功
	 * @throws PNXCertException 证书相关异常
	 */
	public boolean changeJHardPin(String oldPin,String newPin) throws PNXCertException{
		// Shares changeCertPwd with changeCertPassword. Here gid is an empty string and the old
		// PIN takes the second argument.
		return pnxManager.changeCertPwd("",oldPin, newPin);
	}
	
	/**
	 * <p>Methods Name: changeCertPassword </p> 
	 * <p>Description: 修改证书密码</p> 
	 * @param gid	证书唯一索引
	 * @param oldAilas	旧别名
	 * @param newPwd	新密码
	 * @return 是否修改成功
	 * @throws PNXCertException 证书相关异常
	 */
	public boolean changeCertPassword(String gid,String oldAilas,String newPwd) throws PNXCertException{
		// oldAilas is passed in the position where changeJHardPin passes the old PIN.
		return pnxManager.changeCertPwd(gid,oldAilas, newPwd);
	}
	
	/**
	 * <p>Methods Name: sendSmsWithIdentifyCode </p> 
	 * <p>Description: 发送短信验证码</p>
	 * @param phone				手机号
	 * @param imgIdentifyCode	图片验证码
	 * @param storageType		存储介质
	 * @return ApplyResult
	 * @throws PNXCertException	证书相关异常
	 * @throws NetException		网络异常
	 */
	public ApplyResult sendSmsWithIdentifyCode(String phone,String imgIdentifyCode,int storageType)  throws PNXCertException, NetException{
		return pnxManager.sendSmsWithIdentifyCode(phone, imgIdentifyCode,storageType);
	}
	

	/**
	 * <p>Methods Name: requestCert </p> 
	 * <p>Description: 申请RSA证书</p> 
	 * @param type			证书类型
	 * @param certPwd		证书密码
	 * @param salt
	 * @param keySize		密钥长度
	 * @param storageType	存储介质
	 * @return 是否申请成功
	 * @throws PNXCertException	证书相关异常
	 * @throws NetException		网络异常
	 */
	public boolean requestCert(String type,String certPwd,String salt,int keySize,int storageType)  throws PNXCertException, NetException{
		// Always routes to RSA generation. keySize is used here and in requestCerts, while
		// requestSM2Cert takes none.
		return pnxManager.genRSACert(type, certPwd,salt, keySize,storageType);
	}

	/**
	 * <p>Methods Name: requestSM2Cert </p> 
	 * <p>Description: 申请SM2证书</p>
	 * @param type			证书类型
	 * @param certPwd		证书密码
	 * @param salt
	 * @param storageType	存储介质
	 * @return 是否申请成功
	 * @throws PNXCertException	证书相关异常
	 * @throws NetException		网络异常
	 */
	public boolean requestSM2Cert(String type,String certPwd,String salt,int storageType) throws PNXCertException, NetException {
		return pnxManager.genSM2Cert(type, certPwd,salt,storageType);
	}
	
	/**
	 * <p>Methods Name: requestCerts </p> 
	 * <p>Description: 申请证书</p> 
	 * @param type			证书类型
	 * @param certPwd		证书密码
	 * @param salt
	 * @param keySize		密钥长度
	 * @param storageType	存储介质
	 * @param jitSm2
	 * @return 是否申请成功
	 * @throws PNXCertException	证书相关异常
	 * @throws NetException		网络异常
	 */
	public boolean requestCerts(String type,String certPwd,String salt,int keySize,int storageType,String jitSm2)  throws PNXCertException, NetException{
		// jitSm2 is forwarded unchanged; nothing is validated at this layer.
		return pnxManager.genCerts(type, certPwd,salt, keySize,storageType,jitSm2);
	}

}
