package cn.com.talvevo.mctk.cert;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.pkcs.P7B;

/**
 * Test helper only: a small CA (RSA and SM2) that issues certificates for the P10s the SDK made, bundles them as
 * P7B and builds the encryption keys a CA sends with a double certificate.
 */
public final class TestCa {

	static final BouncyCastleProvider BC = new BouncyCastleProvider();
	static final KeyPair RSA_CA = pair("RSA"), SM2_CA = pair("SM2");
	static final String RSA_ROOT = root(RSA_CA, "CN=Test RSA CA,C=CN"), SM2_ROOT = root(SM2_CA, "CN=Test SM2 CA,C=CN");
	private static long serial = 100;

	private TestCa() {
	}

	static KeyPair pair(String alg) {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("SM2".equals(alg) ? "EC" : "RSA", BC);
			if ("SM2".equals(alg)) {
				g.initialize(new ECGenParameterSpec("sm2p256v1"));
			} else {
				g.initialize(1024);
			}
			return g.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean sm2(PublicKey k) {
		return !"RSA".equals(k.getAlgorithm());
	}

	private static String sign(X509v3CertificateBuilder b, KeyPair ca) throws Exception {
		String alg = sm2(ca.getPublic()) ? "SM3withSM2" : "SHA256withRSA";
		return Base64.getEncoder().encodeToString(b.build(new JcaContentSignerBuilder(alg).setProvider(BC)
				.build(ca.getPrivate())).getEncoded());
	}

	static String root(KeyPair ca, String dn) {
		try {
			X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(dn), BigInteger.ONE,
					new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L * 365),
					new X500Name(dn), ca.getPublic());
			b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
			return sign(b, ca);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A certificate (Base64 DER) for the key and subject of the P10, from the CA of the key's algorithm. */
	static String issue(String p10) throws Exception {
		PKCS10CertificationRequest req = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(p10));
		return issue(req.getSubject(), req.getSubjectPublicKeyInfo());
	}

	static synchronized String issue(X500Name subject, SubjectPublicKeyInfo key) throws Exception {
		boolean sm2 = !key.getAlgorithm().getAlgorithm().equals(org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.rsaEncryption);
		KeyPair ca = sm2 ? SM2_CA : RSA_CA;
		X509Cert root = new X509Cert((sm2 ? SM2_ROOT : RSA_ROOT).getBytes());
		X509v3CertificateBuilder b = new X509v3CertificateBuilder(new X500Name(root.getSubject()),
				BigInteger.valueOf(serial++), new Date(System.currentTimeMillis() - 60000),
				new Date(System.currentTimeMillis() + 86400000L * 365), subject, key);
		b.addExtension(new ASN1ObjectIdentifier("1.2.86.11.7.1"), false, new DEROctetString("ext-1".getBytes()));
		return sign(b, ca);
	}

	/** A P7B (Base64) of the certificates, CA first. */
	static String p7b(String... certs) throws Exception {
		X509Cert[] all = new X509Cert[certs.length];
		for (int i = 0; i < certs.length; i++) {
			all[i] = new X509Cert(certs[i].getBytes());
		}
		return Base64.getEncoder().encodeToString(new P7B().generateP7bData_DER(all));
	}

	static X500Name subject(String cert) throws Exception {
		return new X500Name(new X509Cert(cert.getBytes()).getSubject());
	}

	/** The SM2 envelope of an encryption key for the signing certificate: {SM4, SM2Cipher, pubkey, SM4(d)}. */
	static byte[] sm2Envelope(String signCert, KeyPair enc) throws Exception {
		byte[] sk = new byte[16];
		new java.security.SecureRandom().nextBytes(sk);
		ASN1Encodable cipher = DERSequence.getInstance(sm2Cipher(new X509Cert(signCert.getBytes()).getPublicKey().getKey(), sk));
		return new DERSequence(new ASN1Encodable[] {new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.156.10197.1.104")),
				cipher, new DERBitString(point(enc)), new DERBitString(sm4(sk, d(enc)))}).getEncoded("DER");
	}

	/** The SM2Cipher {x, y, hash, ciphertext} (DER) of data for a public key (DER SubjectPublicKeyInfo). */
	static byte[] sm2Cipher(byte[] spki, byte[] data) throws Exception {
		SM2Engine e = new SM2Engine(SM2Engine.Mode.C1C3C2);
		e.init(true, new ParametersWithRandom(PublicKeyFactory.createKey(SubjectPublicKeyInfo.getInstance(spki))));
		byte[] raw = e.processBlock(data, 0, data.length);
		return new DERSequence(new ASN1Encodable[] {
				new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(raw, 1, 33))),
				new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(raw, 33, 65))),
				new DEROctetString(Arrays.copyOfRange(raw, 65, 97)),
				new DEROctetString(Arrays.copyOfRange(raw, 97, raw.length))}).getEncoded("DER");
	}

	/** The SM2 private value (32 bytes). */
	static byte[] d(KeyPair sm2) {
		return org.bouncycastle.util.BigIntegers.asUnsignedByteArray(32, ((BCECPrivateKey) sm2.getPrivate()).getD());
	}

	/** The SM2 public point 04||X||Y. */
	static byte[] point(KeyPair sm2) {
		return SubjectPublicKeyInfo.getInstance(sm2.getPublic().getEncoded()).getPublicKeyData().getBytes();
	}

	/** SM4-ECB without padding. */
	static byte[] sm4(byte[] key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("SM4/ECB/NoPadding", BC);
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "SM4"));
		return c.doFinal(data);
	}

	/** A certificate for another key pair under the subject of cert (an encryption certificate). */
	static String pairCert(String cert, KeyPair enc) throws Exception {
		return issue(subject(cert), SubjectPublicKeyInfo.getInstance(enc.getPublic().getEncoded()));
	}

	/** {encrypted session key, encrypted PKCS#8} (Base64) of an RSA encryption key for the signing certificate, SM4. */
	static String[] rsaEncKey(String signCert, PrivateKey enc) throws Exception {
		byte[] sk = new byte[16];
		new java.security.SecureRandom().nextBytes(sk);
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", BC);
		rsa.init(Cipher.ENCRYPT_MODE, java.security.KeyFactory.getInstance("RSA", BC).generatePublic(
				new java.security.spec.X509EncodedKeySpec(new X509Cert(signCert.getBytes()).getPublicKey().getKey())));
		Cipher sm4 = Cipher.getInstance("SM4/ECB/PKCS7Padding", BC);
		sm4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sk, "SM4"));
		return new String[] {Base64.getEncoder().encodeToString(rsa.doFinal(sk)),
				Base64.getEncoder().encodeToString(sm4.doFinal(enc.getEncoded()))};
	}

}
