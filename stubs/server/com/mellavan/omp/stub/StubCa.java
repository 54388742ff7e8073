/*
 * CA 替身（working replacement）：启动时用 BouncyCastle 建一个小 CA（一张 RSA 根证书、一张 SM2 根证书），
 * 按收到的 P10 真实签发 X.509 证书，为双证书生成加密密钥对并按 SDK 导入所读的格式加密返回，
 * 记住每张证书的状态（valid / revoked / freeze / superseded），可按序列号查找；用 CA 加密证书的私钥解开 SDK 加密的用户属性。
 * CA 网关替身（CaGateway）和业务服务器替身共用它。只在测试与试运行里使用。
 */
package com.mellavan.omp.stub;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.nio.charset.StandardCharsets;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.BigIntegers;

public class StubCa {

	public static final BouncyCastleProvider BC = new BouncyCastleProvider();
	private static final ASN1ObjectIdentifier SM4 = new ASN1ObjectIdentifier("1.2.156.10197.1.104");
	private static final SecureRandom RANDOM = new SecureRandom();
	/** CA 加密证书的私钥（RSA 1024，PKCS#8）；证书在测试资源 mctk_net.properties 的 encCert 里，SDK 用它加密用户属性 */
	private static final String ENC_KEY = "MIICeAIBADANBgkqhkiG9w0BAQEFAASCAmIwggJeAgEAAoGBALvw/MMseH/pJ4wPg7HhnGQ72lqNTocVu9DstV+Ygvo9BGpJBf8W"
			+ "7DAwXUmMXyjahuyl8iPA30ipbtYoAV0yblNVUeER+7JafuCXWVS6F1xKPAbEUnWv8/JB9XaGCQBgsd0lErMJlbxXJ4GtJKhRGrHM"
			+ "Fyr0hQEqdT7dCG5Mbfo7AgMBAAECgYEApXJvQO28InZA/zaFK6m9wCtEfKSataZ3UWOgA0jCPMJMSbiBE9+9Cmr5JI7zEobVcixf"
			+ "7gOTTGcDkHllQgLsRONiypz3+skQIit4Yqqbt3vrzzhJSa1uC7RIl3PUE63YD3WN0pkLgmz5EEZPHWe5AYR0YGLkcjJqnb1R0V8Q"
			+ "3lECQQDlvGqZOASacBgyU7uMEK4oySYiu1ev+OpOtaTuAkqDvTxznwrirArYlIZUlQrhjLg/MJSjR3n0qEKTC7AtVtHjAkEA0W1i"
			+ "oRi7zGg0zbZsYYuv8DBu2Zz3NwR0itNRzF7WQ7TWBalGuSW7af8OHAssHN94BQuE9R+G/kutk44OW1tFyQJBAJJqSuXrtcNXvZQV"
			+ "mWnjF5wW1p88Ft6oHWych8jI3QSpDmYB7sYYL7Fot1QgyRaGwMZFB/YoD6nFsuhUgqvisVECQQCRY2faQKp3YExwF1msamYsz+LU"
			+ "rfStvCkQC145DAmhnVQLQBX6COjP0CJCc7sfHEBc+D9IUKfNuEn7Kt5qq7WJAkAYCu8mJiei6XXLf1+W9m5YpVxkA2V2n1uuFDB+"
			+ "qXhMHNmkhVTaZDj72xqObtbAFlYIzyILxx5AZ10ohDOrQ3Sj";

	private final KeyPair rsaCa = pair(false), sm2Ca = pair(true);
	public final X509Certificate rsaRoot, sm2Root;
	private final Map<BigInteger, X509Certificate> certs = new ConcurrentHashMap<>();
	private final Map<BigInteger, String> status = new ConcurrentHashMap<>();
	private long serial = System.currentTimeMillis();

	public StubCa() throws Exception {
		rsaRoot = build(new X500Name("CN=Stand-in RSA CA,C=CN"), SubjectPublicKeyInfo.getInstance(rsaCa.getPublic().getEncoded()), true, 365, null);
		sm2Root = build(new X500Name("CN=Stand-in SM2 CA,C=CN"), SubjectPublicKeyInfo.getInstance(sm2Ca.getPublic().getEncoded()), true, 365, null);
	}

	/** RSA 2048 或 SM2 密钥对 */
	public static KeyPair pair(boolean sm2) {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance(sm2 ? "EC" : "RSA", BC);
			if (sm2) {
				g.initialize(new ECGenParameterSpec("sm2p256v1"));
			} else {
				g.initialize(2048);
			}
			return g.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean isSm2(SubjectPublicKeyInfo key) {
		return !PKCSObjectIdentifiers.rsaEncryption.equals(key.getAlgorithm().getAlgorithm());
	}

	/** 解析并验签 P10（Base64 或 DER）；签名不对时抛 IllegalArgumentException */
	public static PKCS10CertificationRequest p10(String p10) throws Exception {
		PKCS10CertificationRequest req = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(p10.trim()));
		if (!req.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(req.getSubjectPublicKeyInfo()))) {
			throw new IllegalArgumentException("P10 signature does not verify");
		}
		return req;
	}

	/** 按 P10 签发：P10 的主题（subject 为 null 时）和公钥 */
	public X509Certificate issue(String p10, X500Name subject) throws Exception {
		PKCS10CertificationRequest req = p10(p10);
		return issue(subject == null ? req.getSubject() : subject, req.getSubjectPublicKeyInfo());
	}

	/** 为公钥签发一张一年期证书，由与密钥同算法的根证书签，状态 valid */
	public X509Certificate issue(X500Name subject, SubjectPublicKeyInfo key) throws Exception {
		return issue(subject, key, 365);
	}

	/** 同上，有效 days 天，另加扩展 extra */
	public X509Certificate issue(X500Name subject, SubjectPublicKeyInfo key, int days, Extension... extra) throws Exception {
		return issue(subject, key, days, (BigInteger) null, extra);
	}

	/** 同上，序列号为 serialNumber（为 null 时取下一个）：代码里写死序列号的证书由启动者这样放进来 */
	public X509Certificate issue(X500Name subject, SubjectPublicKeyInfo key, int days, BigInteger serialNumber,
			Extension... extra) throws Exception {
		X509Certificate cert = build(subject, key, false, days, serialNumber, extra);
		certs.put(cert.getSerialNumber(), cert);
		status.put(cert.getSerialNumber(), "valid");
		return cert;
	}

	private synchronized X509Certificate build(X500Name subject, SubjectPublicKeyInfo key, boolean ca, int days,
			BigInteger serialNumber, Extension... extra) throws Exception {
		boolean sm2 = isSm2(key);
		X500Name issuer = ca ? subject : X500Name.getInstance((sm2 ? sm2Root : rsaRoot).getSubjectX500Principal().getEncoded());
		long now = System.currentTimeMillis();
		X509v3CertificateBuilder b = new X509v3CertificateBuilder(issuer,
				serialNumber != null ? serialNumber : BigInteger.valueOf(serial++),
				new Date(now - 60000), new Date(now + days * 86400000L), subject, key);
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		if (!ca) {
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
		}
		for (Extension x : extra) {
			b.addExtension(x);
		}
		KeyPair signer = sm2 ? sm2Ca : rsaCa;
		X509CertificateHolder h = b.build(new JcaContentSignerBuilder(sm2 ? "SM3withSM2" : "SHA256withRSA").setProvider(BC)
				.build(signer.getPrivate()));
		return new JcaX509CertificateConverter().setProvider(BC).getCertificate(h);
	}

	/** 用 CA 加密证书的私钥解开的值（Base64 的 PKCS#1 密文）；不是加密给它的值原样返回 */
	public String decrypt(String value) {
		try {
			byte[] data = Base64.getDecoder().decode(value);
			if (data.length != 128) {
				return value;
			}
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", BC);
			c.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA", BC).generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(ENC_KEY))));
			return new String(c.doFinal(data), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return value;
		}
	}

	/** 一张证书；没有时为 null */
	public X509Certificate lookup(BigInteger serial) {
		return serial == null ? null : certs.get(serial);
	}

	/** 是否已吊销（serial 为大写十六进制） */
	public boolean isRevoked(String serial) {
		return "revoked".equals(status(new BigInteger(serial, 16)));
	}

	/** valid、revoked、freeze、superseded；没有这张证书时为 null */
	public String status(BigInteger serial) {
		return serial == null ? null : status.get(serial);
	}

	/** 改变状态（注销、冻结、解冻、被更新取代）；没有这张证书时 false */
	public boolean setStatus(BigInteger serial, String newStatus) {
		return status.computeIfPresent(serial, (k, v) -> newStatus) != null;
	}

	/** 吊销 */
	public boolean revoke(BigInteger serial) {
		return setStatus(serial, "revoked");
	}

	/** 证书链 P7B（PKCS#7 certs-only，DER 的 Base64），cert 在前，根证书在后 */
	public String p7b(X509Certificate cert) throws Exception {
		boolean sm2 = isSm2(SubjectPublicKeyInfo.getInstance(cert.getPublicKey().getEncoded()));
		CMSSignedDataGenerator g = new CMSSignedDataGenerator();
		g.addCertificates(new JcaCertStore(Arrays.asList(cert, sm2 ? sm2Root : rsaRoot)));
		return Base64.getEncoder().encodeToString(g.generate(new CMSAbsentContent()).getEncoded());
	}

	/**
	 * SM2 加密密钥给签名证书的持有者：GM/T 0009 SM2EnvelopedKey {SM4, SM2Cipher(会话密钥), 公钥, SM4-ECB(d)}，
	 * 会话密钥用签名证书的公钥加密。
	 */
	public static byte[] sm2Envelope(X509Certificate sign, KeyPair enc) throws Exception {
		byte[] sk = new byte[16];
		RANDOM.nextBytes(sk);
		SM2Engine e = new SM2Engine(SM2Engine.Mode.C1C3C2);
		e.init(true, new ParametersWithRandom(PublicKeyFactory.createKey(sign.getPublicKey().getEncoded()), RANDOM));
		byte[] raw = e.processBlock(sk, 0, sk.length);
		ASN1Encodable cipher = new DERSequence(new ASN1Encodable[] {
				new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(raw, 1, 33))),
				new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(raw, 33, 65))),
				new DEROctetString(Arrays.copyOfRange(raw, 65, 97)), new DEROctetString(Arrays.copyOfRange(raw, 97, raw.length)) });
		byte[] d = BigIntegers.asUnsignedByteArray(32, ((BCECPrivateKey) enc.getPrivate()).getD());
		Cipher c = Cipher.getInstance("SM4/ECB/NoPadding", BC);
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sk, "SM4"));
		return new DERSequence(new ASN1Encodable[] { new AlgorithmIdentifier(SM4), cipher,
				new DERBitString(SubjectPublicKeyInfo.getInstance(enc.getPublic().getEncoded()).getPublicKeyData().getBytes()),
				new DERBitString(c.doFinal(d)) }).getEncoded("DER");
	}

	/** RSA 加密密钥给签名证书的持有者：{会话密钥 RSA PKCS#1 加密, PKCS#8 私钥 SM4-ECB-PKCS#7 加密}，均为 Base64；会话算法 "SM4" */
	public static String[] rsaEncKey(X509Certificate sign, PrivateKey enc) throws Exception {
		byte[] sk = new byte[16];
		RANDOM.nextBytes(sk);
		PublicKey pub = KeyFactory.getInstance("RSA", BC).generatePublic(new X509EncodedKeySpec(sign.getPublicKey().getEncoded()));
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", BC);
		rsa.init(Cipher.ENCRYPT_MODE, pub);
		Cipher sm4 = Cipher.getInstance("SM4/ECB/PKCS7Padding", BC);
		sm4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sk, "SM4"));
		return new String[] { Base64.getEncoder().encodeToString(rsa.doFinal(sk)),
				Base64.getEncoder().encodeToString(sm4.doFinal(enc.getEncoded())) };
	}
}
