package cn.com.talvevo.mctk.auth.manager;

import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.auth.constant.MessageCodeDesc;
import cn.com.talvevo.mctk.auth.constant.PNXClientSignMechanism;
import cn.com.talvevo.mctk.auth.exception.PNXAuthClientException;
import cn.com.talvevo.mctk.auth.handler.IAuthHandler;
import cn.com.talvevo.mctk.auth.netConfig.MessageAssembly;
import cn.com.talvevo.mctk.common.support.PNXClientSupport;
import cn.com.talvevo.mctk.os.util.TextUtils;

/**
 * <ul>
 * <li>说明：认证功能接口</li>
 * <li>结构关系：该类继承{@link cn.com.talvevo.mctk.common.support.PNXClientSupport
 * PNXClientSupport}，持有{@link cn.com.talvevo.mctk.auth.manager.AuthenticationManager
 * AuthenticationManager}的方法：
 * 设置签名算法{@link #setSignMechanism},设置认证组件{@link #setAuthHandler}
 * 
 * 方法:创建带PIN模式认证信息 {@link #createAuthCredentialWithPin},认证信息（无PIN密码模式，
 * 新旧模式）{@link #createAuthCredential},哈希模式认证信息{@link #createAuthXmlWithVersion}
 * </ul>
 *
 */
public class AuthenticationSupport extends PNXClientSupport<AuthenticationManager> {

	/**
	 * 初始化一个AuthenticationSupport实例
	 */
	public AuthenticationSupport() {
		super(new AuthenticationManager());
	}

	/**
	 * 设置认证组件
	 * 
	 * @param authHandler
	 *            认证组件实现类
	 * 
	 */
	public void setAuthHandler(IAuthHandler authHandler) {
		pnxManager.setHandler(authHandler);
	}

	/**
	 * 设置签名算法。可以不调用该方法，SDK内置了缺省值
	 * @param rsaEncrptyMechanism RSA的签名算法，需要是{@link PNXClientSignMechanism} 中RSA的签名算法之一，传null,默认为SHA256_RSA
	 * @param sm2EncrptyMechanism SM2的签名算法，需要是{@link PNXClientSignMechanism} 中SM2的签名算法之一，传null,默认为SM3_SM2
	 */
	public void setSignMechanism(PNXClientSignMechanism rsaEncrptyMechanism,PNXClientSignMechanism sm2EncrptyMechanism) {
		pnxManager.setSignMechanism(rsaEncrptyMechanism,sm2EncrptyMechanism);
	}

	/**
	 * 
	 * 创建认证XML,带PIN模式。原文为空时由 {@link cn.com.talvevo.mctk.common.util.CommonUtil#genOriginal
	 * CommonUtil}生成。
	 * 
	 * @param certIndex
	 *            证书索引
	 * @param pin
	 *            证书密码
	 * @param appId
	 *            应用ID 。不可为空
	 * @param original
	 *            原文 可为空
	 * @return XML字符串
	 * @throws PNXAuthClientException
	 */
	public String createAuthCredentialWithPin(String certIndex, String pin, String appId, String original)
			throws PNXAuthClientException {

		// A null original stays null here even though the manager signs a generated one. That null
		// selects the version-less request below.
		byte[] signedData = pnxManager.getCertSignData(certIndex, pin, original);
		if (signedData == null) {
			throw new PNXAuthClientException("C0000201");
		}
		final String signData = new String(Base64.encode(signedData));
		// With no caller original, the request carries no version. A caller-supplied original uses
		// version "1.1". Both forms include the PIN, with the flag set to true.
		if (TextUtils.isEmpty(original)) {
			return MessageAssembly.createAttachRequest(signData, appId, true, pin);
		} else {
			return MessageAssembly.createAttachRequest(signData, appId, "1.1", true, pin);
		}

	}
	
	/**
	 * 创建认证XML,带PIN模式。原文由 {@link cn.com.talvevo.mctk.common.util.CommonUtil#genOriginal
	 * CommonUtil}生成。
	 * 
	 * @param certIndex
	 *            证书索引
	 * @param pin
	 *            证书密码
	 * @param appId
	 *            应用ID 。不可为空
	 * @return  XML字符串
	 * @throws PNXAuthClientException
	 */
	public String createAuthCredentialWithPin(String certIndex, String pin, String appId) throws PNXAuthClientException {
		return createAuthCredentialWithPin(certIndex, pin, appId, null);
	}

	/**
	 * 创建认证XML,无PIN模式。
	 * 
	 * @param certIndex
	 *            证书索引
	 * @param pin
	 *            证书密码
	 * @param original
	 *            原文 可为空
	 * @param appId
	 *            应用ID 不可为空
	 * @return XML字符串
	 * @throws PNXAuthClientException
	 */
	public String createAuthCredential(String certIndex, String pin, String appId, String original)
			throws PNXAuthClientException {

		// 生成签名
		byte[] signedData = pnxManager.getCertSignData(certIndex, pin, original);
		// A null signature is reported as C0000201.
		if (signedData == null) {
			throw new PNXAuthClientException("C0000201");
		}

		// 转换签名数据
		final String signData = new String(Base64.encode(signedData));

		// 构建集成模块认证XML
		if (TextUtils.isEmpty(original)) {
			return MessageAssembly.createAttachRequest(signData, appId);
		} else {
			return MessageAssembly.createAttachRequest(signData, appId, "1.1");
		}
	}
	
	/**
	 * 创建hash模式认证XML 。对原文使用私钥签名
	 * 
	 * @param certIndex
	 *            证书索引
	 * @param pin
	 *            证书密码
	 * @param original
	 *            原文
	 * @param appId
	 *            应用ID 不可为空
	 * @return XML字符串
	 * @throws PNXAuthClientException
	 */
	public String createAuthXmlWithVersion(String certIndex, String pin, String appId, String original)
			throws PNXAuthClientException {
		byte[] signedData = pnxManager.getCertSignData(certIndex, pin, original);
		if (signedData == null) {
			throw new PNXAuthClientException("C0000201");
		}
		// Each null argument has its own code: certIndex and original give C0000201, pin gives
		// C0200701, appId gives C0200602. These checks run only after signing has succeeded.
		if (certIndex == null) {
			throw new PNXAuthClientException("C0000201", "证书索引为空");
		}
		if (pin == null) {
			throw new PNXAuthClientException("C0200701", "密码为空");
		}
		if (appId == null) {
			throw new PNXAuthClientException("C0200602", "appId为空");
		}
		if (original == null) {
			throw new PNXAuthClientException("C0000201", "原文为空");
		}
		String signData = new String(Base64.encode(signedData));
		// Hash mode always sends version "1.0", whether or not the original was generated.
		return MessageAssembly.createAttachRequest(signData, appId, "1.0");
	}

	/**
	 * 创建认证XML,无PIN模式。 原文由 {@link cn.com.talvevo.mctk.common.util.CommonUtil#genOriginal
	 * CommonUtil}生成。
	 * 
	 * @param certIndex
	 *            证书索引
	 * @param pin
	 *            证书密码
	 * @param appId
	 *            应用ID 不可为空
	 * @return XML字符串
	 * @throws PNXAuthClientException
	 */
	public String createAuthCredential(String certIndex, String pin, String appId) throws PNXAuthClientException {
		return createAuthCredential(certIndex, pin, appId, null);
	}

	/**
	 * 认证XML增加PIN标签。原文为空时由 {@link cn.com.talvevo.mctk.common.util.CommonUtil#genOriginal
	 * CommonUtil}生成。
	 * 
	 * @param certIndex
	 *            证书索引
	 * @param pin
	 *            证书密码
	 * @param original
	 *            原文，可为空
	 * @param appId
	 *            应用ID 不可为空
	 * @return XML字符串
	 */
	public String authCredentialXMLAddPin(String certIndex, String pin, String appId, String original)
			throws PNXAuthClientException {
		// Builds the PIN-less credential, then inserts the PIN tag into its body.
		String authXml = createAuthCredential(certIndex, pin, appId, original);

		return authCredentialXMLAddPin(authXml, pin);
	}

	/**
	 * 认证XML增加PIN标签。
	 * 
	 * @param certIndex
	 *            证书索引
	 * @param pin
	 *            证书密码
	 * @param appId
	 *            应用ID 不可为空
	 * @return XML字符串
	 */
	public String authCredentialXMLAddPin(String certIndex, String pin, String appId) throws PNXAuthClientException {
		String authXml = createAuthCredential(certIndex, pin, appId, null);
		return authCredentialXMLAddPin(authXml,pin);
	}

	/**
	 * 认证XML增加PIN标签
	 * 
	 * @param xml
	 * @param pin
	 * @return
	 */
	private static String authCredentialXMLAddPin(String xml, String pin) {
		// The XML must contain "<body>". key_pin becomes the first child of the first body.
		// Example: "<r><body><x/></body></r>" with PIN 1234 gives
		// "<r><body><key_pin>1234</key_pin><x/></body></r>".
		String[] s = xml.split("<body>");
		StringBuilder sb = new StringBuilder();
		sb.append(s[0]);
		sb.append("<body>");
		sb.append("<key_pin>");
		sb.append(pin);
		sb.append("</key_pin>");
		sb.append(s[1]);
		return sb.toString();
	}

	/**
	 * 通过错误码获取错误描述
	 * 
	 * @param errCode
	 *            错误码
	 * @return 错误描述
	 */
	@Override
	protected String getErrorInfo(String errCode) {
		return MessageCodeDesc.getDesc(errCode);
	}

}
