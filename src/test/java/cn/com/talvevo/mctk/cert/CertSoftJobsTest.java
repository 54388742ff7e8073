/*
 * Robolectric tests that run the certificate jobs on an empty soft key store. Each test gets a
 * fresh client context from BehindGate.openEmptySoft in setUp and takes its CertSupport from
 * PNXCertContext; tearDown closes and resets that context. Certificates are issued by one StubCa
 * built when the class loads. Helpers make an SDK P10, have the CA issue it, import the result and
 * read back the single listed entry; another helper turns a thrown PNXCertException into its error
 * code. The tests then check listing, verification, PIN changes, renewals, file imports, exports
 * and refusals.
 */
package cn.com.talvevo.mctk.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.mctk.BehindGate;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.cert.support.CertSupport;
import cn.com.talvevo.mctk.common.constant.PNXConfigConstant;
import cn.com.talvevo.mctk.common.init.PNXClientContext;

import com.mellavan.omp.stub.StubCa;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The certificate jobs on the soft key store, through PNXCertContext and CertSupport. */
@RunWith(RobolectricTestRunner.class)
public class CertSoftJobsTest {

	static final String DN = "CN=user01,O=org,C=CN";
	static final StubCa CA;

	static {
		// StubCa's constructor throws checked exceptions, which a static initialiser cannot
		// declare. Wrapping them in ExceptionInInitializerError makes the class fail to load
		// rather than leave CA unset.
		try {
			CA = new StubCa();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	PNXClientContext ctx;
	CertSupport cs;

	@Before
	public void setUp() throws Exception {
		// Error texts are asserted in Chinese, as in passwordFromPreferencesAndErrorTexts, so the
		// default locale is switched for each test.
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		ctx = BehindGate.openEmptySoft(RuntimeEnvironment.getApplication());
		cs = PNXCertContext.getInstance(ctx).createCertSupport();
	}

	@After
	public void tearDown() {
		// Closing and resetting the context lets the next setUp start from an empty store; the US
		// locale is put back for other test classes.
		BehindGate.close(ctx);
		ctx.reset();
		Locale.setDefault(Locale.US);
	}

	/**
	 * Returns the error code of a PNXCertException thrown by call. Any other exception propagates.
	 * A normal return reaches fail, whose AssertionError ends the test, so the trailing null is
	 * never returned.
	 */
	static String code(Callable<?> call) throws Exception {
		try {
			call.call();
		} catch (PNXCertException e) {
			return e.getErrorCode();
		}
		fail("no PNXCertException");
		return null;
	}

	static String b64(java.security.cert.Certificate c) throws Exception {
		return java.util.Base64.getEncoder().encodeToString(c.getEncoded());
	}

	/** A certificate for another key pair under the subject of sign (an encryption certificate). */
	static X509Certificate pairCert(X509Certificate sign, java.security.KeyPair enc) throws Exception {
		return CA.issue(X500Name.getInstance(sign.getSubjectX500Principal().getEncoded()),
				SubjectPublicKeyInfo.getInstance(enc.getPublic().getEncoded()));
	}

	/** A P10 made by the SDK for alg, issued by the test CA with an extension and imported as a single certificate. */
	String single(String alg, String pin) throws Exception {
		// The same key size 1024 is passed for both algorithms. The issued certificate carries a
		// non-critical extension under OID 1.2.86.11.7.1 whose value is the DER octet string of
		// "ext-1"; the SM2 test reads it back.
		org.bouncycastle.pkcs.PKCS10CertificationRequest p10 = StubCa.p10(cs.requestP10WitchCredential(DN, pin, 1024, alg));
		String cert = b64(CA.issue(p10.getSubject(), p10.getSubjectPublicKeyInfo(), 365,
				Extension.create(new ASN1ObjectIdentifier("1.2.86.11.7.1"), false, new DEROctetString("ext-1".getBytes()))));
		assertTrue(cs.importCertWithP7b(pin, alg, cert));
		return cert;
	}

	/**
	 * Asserts that the store holds exactly one entry and returns it, so callers must delete or
	 * replace earlier entries first.
	 */
	CertEntry only() throws Exception {
		List<CertEntry> list = cs.getCertList();
		assertEquals(1, list.size());
		return list.get(0);
	}

	@Test
	public void moduleStartsBehindTheGateWithBothFacades() throws Exception {
		PNXCertContext module = PNXCertContext.getInstance(ctx);
		// createCertSupport hands back the same object created in setUp.
		assertSame(cs, module.createCertSupport());
		assertTrue(module.createUIASCertSupport().getCertList().isEmpty());
		assertEquals("MCTK_CERT_1.0.0", module.getVersion());
		ctx.reset();
		// After reset, the older getCertSupport entry point with bind "0" still generates,
		// imports, re-PINs and verifies an SM2 key on its own.
		CertSupport old = PNXCertContext.getInstance(ctx).getCertSupport(ctx.getContext(), "0");
		String p10 = old.requestP10WitchCredential(DN, "1234", 256, "SM2");
		assertTrue(old.importCertWithP7b("1234", "SM2", b64(CA.issue(p10, null))));
		assertTrue(old.changeCertPassword(old.getCKID(), "1234", "5678"));
		assertTrue(old.verifyPwd(old.getCKID(), "5678"));
	}

	@Test
	public void rsaP10ThenImportedCertificateIsListed() throws Exception {
		String cert = single("RSA", "1234");
		String ckid = cs.getRsaCKID();
		// Each round deletes the current certificate before importing a new one, so only() still
		// sees a single entry once an alias with '/' or '-' turns up.
		while (!ckid.contains("/") && !ckid.contains("-")) {
			// until the alias holds a '/', which the key files write as '-'
			assertTrue(cs.deleteCert(ckid, "1234"));
			cert = single("RSA", "1234");
			ckid = cs.getRsaCKID();
		}
		CertEntry e = only();
		assertEquals(ckid, e.getAilas());
		assertEquals("RSA", e.getKeyType());
		// X509Cert is built from the Base64 text bytes, and its serial must match the listed
		// entry.
		assertEquals(new X509Cert(cert.getBytes()).getStringSerialNumber(), e.getStringSerialNumber());
		assertTrue(cs.verifyPwd(ckid, "1234"));
		assertTrue(cs.deleteCert(ckid, "1234"));
		assertTrue(cs.getCertList().isEmpty());
	}

	@Test
	public void sm2CertificateChecksAgainstItsRootAndShowsItsExtension() throws Exception {
		String cert = single("SM2", "1234");
		assertFalse(cs.getCKID().isEmpty());
		CertEntry e = only();
		assertEquals("SM2", e.getKeyType());
		assertEquals(cs.getCKID(), e.getAilas());
		assertTrue(e.verifySignRootCert(b64(CA.sm2Root).getBytes()));
		// A fresh StubCa has a different SM2 root, so the same certificate must fail against it.
		assertFalse(e.verifySignRootCert(b64(new StubCa().sm2Root).getBytes()));
		byte[] ext = e.getSignExtensionByOID("1.2.86.11.7.1");
		// The returned value still holds the DER header of the inner octet string. "ext-1" encodes
		// as 04 05 followed by 5 bytes, 7 in all, so skipping 2 bytes leaves the 5 text bytes.
		assertEquals("ext-1", new String(ext, 2, ext.length - 2));
		assertNull(e.getSignExtensionByOID("1.2.3"));
		// Parsing the raw DER of the same certificate through X509CertToCertEntry gives the
		// subject the stored entry shows.
		assertEquals(e.getSubject(), cs.X509CertToCertEntry(java.util.Base64.getDecoder().decode(cert)).getSubject());
	}

	@Test
	public void certificateIsVerifiedByItsIssuerAndDigestsAreTaken() throws Exception {
		String cert = single("RSA", "1234");
		java.util.Base64.Decoder b64 = java.util.Base64.getDecoder();
		assertTrue(cs.verifyCert(CA.rsaRoot.getEncoded(), b64.decode(cert)));
		assertFalse(cs.verifyCert(new StubCa().rsaRoot.getEncoded(), b64.decode(cert)));
		byte[] data = "abc".getBytes();
		// "SHA1" selects SHA-1. The unknown name "x" gives the SHA-256 digest, so any other name
		// falls back to SHA-256 here.
		assertArrayEquals(java.security.MessageDigest.getInstance("SHA-1").digest(data), cs.getCertHashData(data, "SHA1"));
		assertArrayEquals(java.security.MessageDigest.getInstance("SHA-256").digest(data), cs.getCertHashData(data, "x"));
	}

	@Test
	public void rsaSignAndEncryptionPairIsImportedWithTheCasEncryptionKey() throws Exception {
		String p10 = cs.requestP10WitchCredential(DN, "1234", 1024, "RSA");
		X509Certificate sign = CA.issue(p10, null);
		java.security.KeyPair enc = StubCa.pair(false);
		X509Certificate encCert = pairCert(sign, enc);
		// StubCa.rsaEncKey returns the encryption private key as two strings; they go into the
		// import as key[1], then "SM4", then key[0].
		String[] key = StubCa.rsaEncKey(sign, enc.getPrivate());
		assertTrue(cs.importCertWithP7b("1234", "RSA", CA.p7b(sign), CA.p7b(encCert), key[1], "SM4", key[0]));
		CertEntry e = only();
		assertEquals(b64(encCert), e.getBase64EncCert());
		// A signing and encryption pair exports with suffix "doublepfx", where a single RSA
		// certificate gives "pfx".
		assertEquals("doublepfx", cs.exportRsaCertData(e.getAilas(), "1234").getSuffix());
	}

	@Test
	public void sm2SignAndEncryptionPairIsImportedWithTheEnvelopedKeyAndKeepsItOnPinChange() throws Exception {
		String p10 = cs.requestP10WitchCredential(DN, "1234", 256, "SM2");
		X509Certificate sign = CA.issue(p10, null);
		java.security.KeyPair enc = StubCa.pair(true);
		X509Certificate encCert = pairCert(sign, enc);
		// For SM2 the encryption key travels as a Base64 envelope; the two trailing arguments stay
		// null.
		assertTrue(cs.importCertWithP7b("1234", "SM2", CA.p7b(sign), CA.p7b(encCert),
				java.util.Base64.getEncoder().encodeToString(StubCa.sm2Envelope(sign, enc)), null, null));
		CertEntry e = only();
		assertEquals(b64(encCert), e.getBase64EncCert());
		assertEquals("doublesm2", cs.exportsm2CertData(e.getAilas(), "1234").getSuffix());
		assertTrue(cs.changeCertPassword(e.getAilas(), "1234", "5678"));
		// The ".doublejit" split file opens with the new PIN and still holds the encryption
		// certificate, so the PIN change rewrote the pair and not only the signing key.
		cn.com.talvevo.ida.util.pki.keystore.KeyEntry k = cn.com.talvevo.mctk.cert.util.CertFileUtil.loadSM2SplitFile(
				e.getAilas(), "5678", ctx.getContext(), "0", ".doublejit");
		assertEquals(b64(encCert), java.util.Base64.getEncoder().encodeToString(k.getCert().getEncoded()));
	}

	@Test
	public void pinChangeOpensTheKeyWithTheNewPinOnlyAndDeleteRemovesIt() throws Exception {
		single("RSA", "1234");
		String alias = only().getAilas();
		assertTrue(cs.verifyPwd(alias, "1234"));
		assertFalse(cs.verifyPwd(alias, "0000"));
		assertTrue(cs.changeCertPassword(alias, "1234", "5678"));
		assertTrue(cs.verifyPwd(alias, "5678"));
		assertFalse(cs.verifyPwd(alias, "1234"));
		assertTrue(cs.deleteCert(alias, "5678"));
		assertTrue(cs.getCertList().isEmpty());
	}

	@Test
	public void p10ForAnExistingCertificateAndItsRenewalImportedByAlias() throws Exception {
		String old = single("RSA", "1234");
		String alias = only().getAilas();
		// A DELAY P10 keeps the old subject and public key. Importing its certificate by alias
		// keeps the alias and replaces the serial number.
		String delay = cs.getP10ByAlias(cn.com.talvevo.mctk.cert.pojo.P10Enum.DELAY, alias, "1234");
		X509Cert oldCert = new X509Cert(old.getBytes());
		X509Certificate delayedX509 = CA.issue(delay, null);
		X509Cert delayed = new X509Cert(delayedX509.getEncoded());
		assertEquals(new X500Name(oldCert.getSubject()), new X500Name(delayed.getSubject()));
		assertArrayEquals(oldCert.getPublicKey().getKey(), delayed.getPublicKey().getKey());
		cs.importCertbyAlias(alias, "1234", CA.p7b(delayedX509), "", null, null, null);
		assertEquals(alias, only().getAilas());
		assertEquals(delayed.getStringSerialNumber(), only().getStringSerialNumber());
		// An UPDATE P10 leads to an entry under a new alias, but only() still finds one entry, so
		// the old one is replaced.
		X509Certificate renewed = CA.issue(cs.getP10ByAlias(cn.com.talvevo.mctk.cert.pojo.P10Enum.UPDATE, alias, "1234"), null);
		cs.importCertbyAlias(alias, "1234", CA.p7b(renewed), "", null, null, null);
		CertEntry e = only();
		assertEquals(new X509Cert(renewed.getEncoded()).getStringSerialNumber(), e.getStringSerialNumber());
		assertFalse(alias.equals(e.getAilas()));
		// The SM2 DELAY import goes through getCKID and adds to the RSA entry, giving two entries
		// with the delayed SM2 certificate among them.
		String sm2 = single("SM2", "1234");
		String sm2Delay = cs.getP10ByAlias(cn.com.talvevo.mctk.cert.pojo.P10Enum.DELAY, cs.getCKID(), "1234");
		X509Certificate sm2Delayed = CA.issue(sm2Delay, null);
		assertArrayEquals(new X509Cert(sm2.getBytes()).getPublicKey().getKey(),
				new X509Cert(sm2Delayed.getEncoded()).getPublicKey().getKey());
		cs.importCertbyAlias(cs.getCKID(), "1234", CA.p7b(sm2Delayed), "", null, null, null);
		assertEquals(2, cs.getCertList().size());
		String sm2DelayedCert = b64(sm2Delayed);
		assertTrue(cs.getCertList().stream().anyMatch(c -> c.getBase64Cert().equals(sm2DelayedCert)));
		assertTrue(cs.verifyPwd(cs.getCKID(), "1234"));
	}

	@Test
	public void pkcs12FileAndSm2ContainerAreImported() throws Exception {
		java.security.KeyPair rsa = StubCa.pair(false);
		X509Certificate rsaX509 = CA.issue(new X500Name(DN), SubjectPublicKeyInfo.getInstance(rsa.getPublic().getEncoded()));
		String rsaCert = b64(rsaX509);
		java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// Key entry and keystore both use PIN 1234, the PIN importCert is given below.
		ks.setKeyEntry("k", rsa.getPrivate(), "1234".toCharArray(), new java.security.cert.Certificate[] {rsaX509});
		File p12 = new File(PNXConfigConstant.CACHEDIR, "in.pfx");
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(p12)) {
			ks.store(out, "1234".toCharArray());
		}
		cs.importCert(p12.getPath(), "1234");
		java.security.KeyPair sm2 = StubCa.pair(true);
		X509Certificate sm2X509 = CA.issue(new X500Name(DN), SubjectPublicKeyInfo.getInstance(sm2.getPublic().getEncoded()));
		String sm2Cert = b64(sm2X509);
		cs.importSmCert(sm2File(sm2, sm2Cert), "1234");
		java.security.KeyPair sm2p12 = StubCa.pair(true);
		// A second SM2 key is certified under the first certificate's subject and written as
		// "in.p12"; importCert accepts that SM2 file by path, giving three entries.
		String sm2p12Cert = b64(pairCert(sm2X509, sm2p12));
		File sm2In = new File(PNXConfigConstant.CACHEDIR, "in.p12");
		java.nio.file.Files.write(sm2In.toPath(), sm2File(sm2p12, sm2p12Cert));
		cs.importCert(sm2In.getPath(), "1234");
		List<CertEntry> list = cs.getCertList();
		assertEquals(3, list.size());
		for (CertEntry e : list) {
			assertTrue(e.getBase64Cert().equals(rsaCert) || e.getBase64Cert().equals(sm2Cert) || e.getBase64Cert().equals(sm2p12Cert));
			assertTrue(cs.verifyPwd(e.getAilas(), "1234"));
		}
	}

	/**
	 * The SM2 file is sealed with "1234" whatever certificate is passed, which is why every
	 * imported entry verifies with that PIN.
	 */
	static byte[] sm2File(java.security.KeyPair sm2, String cert) throws Exception {
		return cn.com.talvevo.ida.util.pki.util.SMFileTool.genSM2FileFromJIT("1234", new X509Cert(cert.getBytes()),
				new cn.com.talvevo.ida.util.pki.cipher.JKey(cn.com.talvevo.ida.util.pki.cipher.JKey.SM2_PRIVATE,
						sm2.getPrivate().getEncoded()));
	}

	@Test
	public void certificatesAreExportedAsFilesAndData() throws Exception {
		single("RSA", "1234");
		String rsa = only().getAilas();
		single("SM2", "1234");
		String sm2 = cs.getCKID();
		// getCertFilePath points to a real file holding the RSA key.
		String pfx = cs.getCertFilePath(rsa, "1234");
		assertTrue(new File(pfx).isFile());
		File out = new File(PNXConfigConstant.CACHEDIR, "out.pfx");
		assertTrue(cs.exportCert(rsa, out.getPath(), "1234"));
		assertTrue(out.length() > 0);
		File sm2Out = new File(PNXConfigConstant.CACHEDIR, "out.sm2");
		assertTrue(cs.exportSm2Cert(sm2, sm2Out.getPath(), "1234"));
		// parseSMFile throws on a file it cannot open with this PIN, which would fail the test.
		cn.com.talvevo.ida.util.pki.util.SMFileTool.parseSMFile(sm2Out.getPath(), "1234");
		assertEquals("pfx", cs.exportRsaCertData(rsa, "1234").getSuffix());
		assertEquals("sm2", cs.exportsm2CertData(sm2, "1234").getSuffix());
	}

	@Test
	public void identifyCodeAllowsOneDelete() throws Exception {
		single("SM2", "1234");
		String alias = only().getAilas();
		// The code has the requested 6 characters. A wrong code returns false and leaves the
		// entry, and the right code deletes it.
		String code = cs.getIdentifyCode(6);
		assertEquals(6, code.length());
		assertFalse(cs.deleteCertWithIdentifyCode(alias, "WRONG1"));
		assertTrue(cs.deleteCertWithIdentifyCode(alias, code));
		assertTrue(cs.getCertList().isEmpty());
	}

	@Test
	public void passwordFromPreferencesAndErrorTexts() throws Exception {
		android.content.Context app = RuntimeEnvironment.getApplication();
		// The value is stored under key "certpassword" in the preferences file "SP", where
		// GetCertPassword finds it.
		app.getSharedPreferences("SP", 0).edit().putString("certpassword", "pw1").commit();
		assertEquals("pw1", cs.GetCertPassword(app, "user01"));
		// C0100701 is the wrong-PIN code that the import with PIN "0000" raises below.
		assertEquals("pin码错误！", cs.getErrorInfo("C0100701"));
	}

	@Test
	public void jobsRefuseWrongPinUnknownAliasEmptyP7bAndOtherAlgorithms() throws Exception {
		String p10 = cs.requestP10WitchCredential(DN, "1234", 1024, "RSA");
		String cert = b64(CA.issue(p10, null));
		// A wrong PIN aborts the import with C0100701 and leaves the list empty.
		assertEquals("C0100701", code(() -> cs.importCertWithP7b("0000", "RSA", cert)));
		assertTrue(cs.getCertList().isEmpty());
		assertTrue(cs.importCertWithP7b("1234", "RSA", cert));
		String alias = only().getAilas();
		// An alias that is not in the store gives C0100002 for both RSA and SM2 upgrades.
		assertEquals("C0100002", code(() -> cs.upgradeRSACert("nope", "1234", "127.0.0.1", "update")));
		assertEquals("C0100002", code(() -> cs.upgradeSM2Cert("nope", "1234", "127.0.0.1", "update")));
		// Importing an empty p7b by alias gives C0100158, and DSA as a P10 algorithm gives
		// C0100114.
		assertEquals("C0100158", code(() -> { cs.importCertbyAlias(alias, "1234", "", "", null, null, null); return null; }));
		assertEquals("C0100114", code(() -> cs.requestP10WitchCredential(DN, "1234", 2048, "DSA")));
	}
}
