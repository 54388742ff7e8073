/*
 * 替身（stand-in）用的小 CA：BouncyCastle 做一张自签名 CA（RSA 与 SM2 各一把 CA 密钥），
 * 按 PKCS#10 签发 X.509 证书（RSA 公钥用 RSA CA、SHA256withRSA；SM2 公钥用 SM2 CA、SM3withSM2），
 * 先验证 P10 的签名；按序列号（大写十六进制）查证书、注销证书。只在内存里。
 */
package com.mellavan.omp.stub;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class StubCa {

	/** BouncyCastle 的私有实例（不依赖注册为 "BC" 的提供者） */
	public static final Provider BC = new BouncyCastleProvider();
	private static final SecureRandom RANDOM = new SecureRandom();

	private final X500Name name = new X500Name("CN=Stand-in CA,O=stand-in,C=CN");
	private final KeyPair rsa, sm2;
	private final X509CertificateHolder rsaCert, sm2Cert;
	private final Map<String, X509CertificateHolder> issued = new ConcurrentHashMap<>();
	private final Set<String> revoked = ConcurrentHashMap.newKeySet();

	public StubCa() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", BC);
		g.initialize(2048);
		rsa = g.generateKeyPair();
		g = KeyPairGenerator.getInstance("EC", BC);
		g.initialize(new ECGenParameterSpec("sm2p256v1"));
		sm2 = g.generateKeyPair();
		rsaCert = build(name, SubjectPublicKeyInfo.getInstance(rsa.getPublic().getEncoded()), 3650, true, rsa);
		sm2Cert = build(name, SubjectPublicKeyInfo.getInstance(sm2.getPublic().getEncoded()), 3650, true, sm2);
	}

	/** CA 证书：sm2 为 true 时是 SM2 CA 的 */
	public X509CertificateHolder caCertificate(boolean sm2) {
		return sm2 ? sm2Cert : rsaCert;
	}

	/**
	 * 按 P10（DER）签发证书，主题为 subject，有效 days 天。
	 *
	 * @throws IllegalArgumentException P10 的签名不对
	 */
	public X509CertificateHolder issue(byte[] p10, X500Name subject, int days) throws Exception {
		PKCS10CertificationRequest request = new PKCS10CertificationRequest(p10);
		if (!request.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC)
				.build(request.getSubjectPublicKeyInfo()))) {
			throw new IllegalArgumentException("P10 signature does not verify");
		}
		X509CertificateHolder cert = build(subject, request.getSubjectPublicKeyInfo(), days, false,
				isSM2(request.getSubjectPublicKeyInfo()) ? sm2 : rsa);
		issued.put(serial(cert), cert);
		return cert;
	}

	/** 已签发的证书，没有时为 null */
	public X509CertificateHolder find(String serial) {
		return serial == null ? null : issued.get(serial.toUpperCase());
	}

	/** 注销；true 表示此前签发过且未注销 */
	public boolean revoke(String serial) {
		return find(serial) != null && revoked.add(serial.toUpperCase());
	}

	public boolean isRevoked(String serial) {
		return serial != null && revoked.contains(serial.toUpperCase());
	}

	/** 序列号的大写十六进制 */
	public static String serial(X509CertificateHolder cert) {
		return cert.getSerialNumber().toString(16).toUpperCase();
	}

	/** 证书公钥是否为 EC（SM2） */
	public static boolean isSM2(SubjectPublicKeyInfo key) {
		return X9ObjectIdentifiers.id_ecPublicKey.equals(key.getAlgorithm().getAlgorithm());
	}

	private X509CertificateHolder build(X500Name subject, SubjectPublicKeyInfo key, int days, boolean ca,
			KeyPair signer) throws Exception {
		long now = System.currentTimeMillis();
		X509v3CertificateBuilder b = new X509v3CertificateBuilder(name, new BigInteger(64, RANDOM).setBit(63),
				new Date(now - 60000L), new Date(now + days * 86400000L), subject, key);
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		b.addExtension(Extension.keyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign
				: KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment));
		String alg = signer == sm2 ? "SM3withSM2" : "SHA256withRSA";
		return b.build(new JcaContentSignerBuilder(alg).setProvider(BC).build(signer.getPrivate()));
	}
}
