package cn.com.talvevo.mctk.cert.pojo;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.util.Extension;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.util.TextUtils;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Date;
import java.util.List;

/** 
 * <p>ClassName: CertEntry</p> 
 * <p>Package: cn.com.talvevo.mctk.cert.pojo</p> 
 * <p>Description: 证书pojo</p> 
 */
public class CertEntry implements Serializable {
	/** 
	 * <p>Field: serialVersionUID: </p> 
	 */ 
	private static final long serialVersionUID = 2455972450542462222L;
	
	//别名
	private String ailas;
	//主题
	private String subject;
	//版本号
	private int version;
	//序列号
	private BigInteger serialNumber;
	//颁发者
	private String issuer;
	//证书生效日期
	private Date notBefore;
	//证书失效日期
	private Date notAfter;
	//证书签名者的证书
	private String signalGid;
	//算法标识
	private String keyType;
	//证书序列号
	private String stringSerialNumber;
	// 签名证书二进制的base64字符串
	private String base64Cert;
	// 过期标志
	private String expireFlag;
	//加密证书二进制的base64字符串<br>RSA证书无加密证书，只有签名证书（即这个字段为空）<br>SM2证书为双证书，此字段有值
	private String base64EncCert;
	//签名公钥
	private byte[] signPubKey;
	//加密公钥
	//RSA证书无加密证书，只有签名证书（即这个字段为空）
	//SM2证书为双证书，此字段有值
	private byte[] encryptPubKey;
	//签名证书扩展项
	private List<Extension> signExtensions;
	//加密证书扩展项
	//RSA证书无加密证书，只有签名证书（即这个字段为空）
	//SM2证书为双证书，此字段有值
	private List<Extension> encryptExtensions;
	
	/**
	 * 获取别名
	 * @return 别名
	 */
	public String getAilas() {
		return ailas;
	}

	/**
	 * 设置别名
	 * @param ailas 别名
	 */
	public void setAilas(String ailas) {
		this.ailas = ailas;
	}
	
	/**
	 * 获取证书主题
	 * @return 证书主题
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * 设置证书主题
	 * @param subject 证书主题
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * 获取证书版本
	 * @return 证书版本
	 */
	public int getVersion() {
		return version;
	}

	/**
	 * 设置证书版本
	 * @param version 证书版本
	 */
	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * 获取证书序列号
	 * @return 证书序列号
	 */
	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	/**
	 * 设置证书序列号
	 * @param serialNumber 证书序列号
	 */
	public void setSerialNumber(BigInteger serialNumber) {
		this.serialNumber = serialNumber;
	}

	/**
	 * 获取证书发行者
	 * @return 证书发行者
	 */
	public String getIssuer() {
		return issuer;
	}

	/**
	 * 设置证书发行者
	 * @param issuer 证书发行者
	 */
	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	/**
	 * 获取证书生效时间
	 * @return 证书生效时间
	 */
	public Date getNotBefore() {
		return notBefore;
	}

	/**
	 * 设置证书生效时间
	 * @param notBefore 证书生效时间
	 */
	public void setNotBefore(Date notBefore) {
		this.notBefore = notBefore;
	}

	/**
	 * 获取证书失效时间
	 * @return 证书失效时间
	 */
	public Date getNotAfter() {
		return notAfter;
	}

	/**
	 * 设置证书失效时间
	 * @param notAfter 证书失效时间
	 */
	public void setNotAfter(Date notAfter) {
		this.notAfter = notAfter;
	}

	/**
	 * 获取证书签名者的证书gid
	 * @return 证书签名者的证书gid
	 */
	public String getSignalGid() {
		return signalGid;
	}

	/**
	 * 设置证书签名者的证书gid
	 * @param signalGid 证书签名者的证书gid
	 */
	public void setSignalGid(String signalGid) {
		this.signalGid = signalGid;
	}

	/**
	 * 获取密钥算法标识
	 * @return 密钥算法标识
	 */
	public String getKeyType() {
		return keyType;
	}

	/**
	 * 设置密钥算法标识
	 * @param keyType 密钥算法标识
	 */
	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}

	/**
	 * 获取证书序列号字符串
	 * @return 证书序列号字符串
	 */
	public String getStringSerialNumber() {
		return stringSerialNumber;
	}

	/**
	 * 设置证书序列号字符串
	 * @param stringSerialNumber 证书序列号字符串
	 */
	public void setStringSerialNumber(String stringSerialNumber) {
		// Kept separately from serialNumber. Neither setter updates the other, so both must be
		// set.
		this.stringSerialNumber = stringSerialNumber;
	}
	
	
	/**
	 * 获取签名证书的base64字符串
	 * @return 签名证书的base64字符串
	 */
	public String getBase64Cert() {
		return base64Cert;
	}

	/**
	 * 设置签名证书的base64字符串
	 * @param base64Cert 签名证书的base64字符串
	 */
	public void setBase64Cert(String base64Cert) {
		this.base64Cert = base64Cert;
	}

	/**
	 * 获取是否已过期标志
	 * @return 是否已过期标志
	 */
	public String getExpireFlag() {
		return expireFlag;
	}

	/**
	 * 设置是否已过期标志
	 * @param expireFlag 是否已过期标志
	 */
	public void setExpireFlag(String expireFlag) {
		// Stored as given; nothing in this class compares it with notAfter.
		this.expireFlag = expireFlag;
	}
	
	/**
	 * 获取加密证书的base64字符串
	 * (RSA证书无加密证书，只有签名证书，所以此字段为空)
	 * @return 加密证书的base64字符串
	 */
	public String getBase64EncCert() {
		return base64EncCert;
	}
	
	/**
	 * 设置加密证书的base64字符串
	 * @param base64EncCert 加密证书的base64字符串
	 */
	public void setBase64EncCert(String base64EncCert) {
		this.base64EncCert = base64EncCert;
	}

	/**
	 * 获取签名公钥
	 * @return 签名公钥
	 */
	public byte[] getSignPubKey() {
		return signPubKey;
	}

	/**
	 * 设置签名公钥
	 * @param signPubKey 签名公钥
	 */
	public void setSignPubKey(byte[] signPubKey) {
		// Stores the caller's array itself, so later changes to it show through this entry.
		// getSignPubKey likewise returns the stored array, not a copy.
		this.signPubKey = signPubKey;
	}
	
	/**
	 * 获取加密公钥
	 * (RSA证书无加密证书，只有签名证书，所以此字段为空)
	 * @return 加密公钥
	 */
	public byte[] getEncryptPubKey() {
		return encryptPubKey;
	}

	/**
	 * 设置加密公钥
	 * @param encryptPubKey 加密公钥
	 */
	public void setEncryptPubKey(byte[] encryptPubKey) {
		this.encryptPubKey = encryptPubKey;
	}

	/**
	 * 获取签名证书扩展项
	 * @return 签名证书扩展项
	 */
	public List<Extension> getSignExtensions() {
		return signExtensions;
	}

	/**
	 * 设置签名证书扩展项
	 * @param signExtensions 签名证书扩展项
	 */
	public void setSignExtensions(List<Extension> signExtensions) {
		this.signExtensions = signExtensions;
	}
	
	/**
	 * 获取加密证书扩展项
	 * 该字段有值，表明是双证书
	 * (RSA证书无加密证书，只有签名证书，所以此字段为空)
	 * @return 加密证书扩展项
	 */
	public List<Extension> getEncryptExtensions() {
		return encryptExtensions;
	}
	
	/**
	 * 设置加密证书扩展项
	 * @param encryptExtensions 加密证书扩展项
	 */
	public void setEncryptExtensions(List<Extension> encryptExtensions) {
		this.encryptExtensions = encryptExtensions;
	}
	
	/**
	 * <p>Methods Name: verifySignRootCert </p> 
	 * <p>Description: 签名证书根证绑定验证</p>
	 * @param rootCert	根证书
	 * @return boolean
	 * @throws PNXCertException
	 */
	public final boolean verifySignRootCert(byte[] rootCert) throws PNXCertException{
		// Checks run in this order: a missing signing certificate is reported as C0100704 before a
		// null root is reported as C0100706. Any Throwable from parsing or verifying, runtime
		// errors included, is logged and rethrown as C0100705 with the cause's message. So true or
		// false comes back only when a check completes.
		String base64Cert = getBase64Cert();
		if(TextUtils.isEmpty(base64Cert)){
			throw new PNXCertException("C0100704");
		}
		if(rootCert==null){
			throw new PNXCertException("C0100706");
		}
		try {
			// The Base64 text is passed as bytes in the platform default charset; it is not
			// decoded here.
			return verifyRootCert(rootCert, base64Cert.getBytes());
		} catch (Throwable e) {
			MLog.e("CertEntry", "verifySignRootCert", e);
			throw new PNXCertException("C0100705", e.getMessage());
		}
	}


	/**
	 * <p>Methods Name: verifyEncRootCert </p> 
	 * <p>Description: 加密证书根证绑定验证</p>
	 * @param rootCert	根证书
	 * @return boolean
	 * @throws PNXCertException
	 */
	public final boolean verifyEncRootCert(byte[] rootCert) throws PNXCertException{
		// Same order and codes as verifySignRootCert. An entry with no encryption certificate, as
		// the field comments give for RSA, throws C0100704 instead of returning false.
		String base64EncCert = getBase64EncCert();
		if(TextUtils.isEmpty(base64EncCert)){
			throw new PNXCertException("C0100704");
		}
		if(rootCert==null){
			throw new PNXCertException("C0100706");
		}
		try {
			return verifyRootCert(rootCert, base64EncCert.getBytes());
		} catch (Throwable e) {
			MLog.e("CertEntry", "verifySignRootCert", e);
			throw new PNXCertException("C0100705", e.getMessage());
		}
	}

	/**
	 * Checks only that cert verifies under the public key of rootCert, one level deep. A new
	 * session is obtained on every call.
	 */
	private static final boolean verifyRootCert(byte[] rootCert, byte[] cert) throws PKIException {
		X509Cert rootX509Cert = new X509Cert(rootCert);
		X509Cert x509Cert = new X509Cert(cert);
		return x509Cert.verify(rootX509Cert.getPublicKey(), getSession());
	}
	
	/**
	 * Unlike the instance methods, inputs are not checked and failures are not wrapped. A null
	 * argument throws NullPointerException, and PKIException passes straight to the caller.
	 */
	public static final boolean verifyRootCert(String rootCert, String cert) throws PKIException {
		byte[] rootCerts = rootCert.getBytes();
		byte[] certs = cert.getBytes();
		return verifyRootCert(rootCerts,certs);
	}

	/**
	 * The library is initialized on every call before a session is opened; both calls name the
	 * same library.
	 */
	private static final Session getSession()
			throws PKIException {
		JCrypto jcrypto = JCrypto.getInstance();
	    jcrypto.initialize("JSOFT_LIB", null);
	    Session session = jcrypto.openSession("JSOFT_LIB");
	    return session;
	}
	
	/**
	 * <p>Methods Name: getSignExtensionByOID </p> 
	 * <p>Description: 通过oid获取对应的扩展项</p>
	 * @param oid 需要获取的扩展项oid
	 * @return 扩展对应的value
	 */
	public byte[]  getSignExtensionByOID(String oid){
		// Linear search that returns the value of the first extension whose OID matches, so later
		// duplicates are ignored. Returns null when the list was never set or no OID matches.
		if(signExtensions==null){
			return null;
		}
		for(Extension extension:signExtensions){
			if(TextUtils.equals(extension.getOid(), oid))
				return extension.getValue();
		}
		return null;
	}
	
	/**
	 * <p>Methods Name: getEncryptExtensionByOID </p> 
	 * <p>Description: 通过oid获取对应的扩展项（加密证书）</p>
	 * @param oid 需要获取的扩展项oid
	 * @return 扩展对应的value
	 */
	public byte[]  getEncryptExtensionByOID(String oid){
		// Same search over the encryption certificate's extensions. When encryptExtensions is
		// unset, as the field comments give for RSA, the result is null.
		if(encryptExtensions==null){
			return null;
		}
		for(Extension extension:encryptExtensions){
			if(TextUtils.equals(extension.getOid(), oid))
				return extension.getValue();
		}
		return null;
	}

}
