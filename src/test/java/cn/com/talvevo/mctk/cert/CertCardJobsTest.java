/*
 * Runs CertSupport's certificate jobs on the card key store instead of the soft one. Each test
 * resets the card, opens its handler through BehindGate and resets the modules, and only then
 * creates CertSupport; tearDown drops the handler again. onCard has a key pair made on the card,
 * gets it a certificate from the CA shared with CertSoftJobsTest, imports it and returns the
 * container id. card() opens a direct JCrypto session, so tests can read the card's public keys
 * and compare them with what CertSupport reports. Expected failures are checked through
 * CertSoftJobsTest.code.
 */
package cn.com.talvevo.mctk.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.talvevo.android.ida.util.pki.cipher.lib.JExtCardLib;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.mctk.BehindGate;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.cert.support.CertSupport;
import cn.com.talvevo.mctk.common.init.PNXClientContext;
import cn.com.talvevo.mctk.os.context.PnxContext;
import cn.com.talvevo.mctk.thirdca.cert.ImportDataInfo;
import cn.com.talvevo.mctk.thirdca.cert.ThirdCertTransForm;

import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import com.mellavan.omp.stub.StubCa;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The certificate jobs on the card key store ("SDKEY", the stand-in card). */
@RunWith(RobolectricTestRunner.class)
public class CertCardJobsTest {

	/**
	 * The card's user PIN, which unlocks every key operation below.
	 */
	static final String PIN = JExtCardLib.USER_PIN;

	PNXClientContext ctx;
	CertSupport cs;

	@Before
	public void setUp() throws Exception {
		// The card is reset before its handler is opened, so the one-entry lists and full PIN
		// counters the tests expect are not upset by earlier tests.
		JExtCardLib.resetCard();
		ctx = PNXClientContext.getInstance(PnxContext.createPnxContext(RuntimeEnvironment.getApplication()), "0");
		BehindGate.openCard(ctx);
		ctx.reset();
		cs = PNXCertContext.getInstance(ctx).createCertSupport();
	}

	@After
	public void tearDown() {
		BehindGate.close(ctx);
		ctx.reset();
	}

	/** A certificate for a key pair made on the card, imported there; its container id. */
	String onCard(String alg) throws Exception {
		// The P10's key pair is generated on the card with size 1024 and the given algorithm, and
		// the CA shared with CertSoftJobsTest issues the certificate.
		X509Certificate cert = CertSoftJobsTest.CA.issue(cs.requestP10WitchCredential(CertSoftJobsTest.DN, PIN, 1024, alg), null);
		assertTrue(cs.importCertWithP7b(PIN, alg, CertSoftJobsTest.CA.p7b(cert), "", null, null, null));
		// SM2 and RSA keys sit in different containers, read through getCKID and getRsaCKID.
		return "SM2".equals(alg) ? cs.getCKID() : cs.getRsaCKID();
	}

	JExtCardLib card() throws Exception {
		// A session opened straight on the card, for reading its public keys without going through
		// CertSupport.
		return (JExtCardLib) JCrypto.getInstance().openSession(JCrypto.JHARD_ANDROID);
	}

	@Test
	public void keyPairMadeOnTheCardGetsItsCertificateThere() throws Exception {
		String ckid = onCard("SM2");
		List<CertEntry> list = cs.getCertList();
		assertEquals(1, list.size());
		assertEquals(ckid, list.get(0).getAilas());
		assertEquals("SM2", list.get(0).getKeyType());
		// false reads the signing key. The third-CA test compares the true read with the
		// encryption certificate.
		assertArrayEquals(card().getPublicKey(ckid, false).getKey(), list.get(0).getSignPubKey());
		assertTrue(cs.changeJHardPin(PIN, "654321"));
		assertTrue(cs.verifyPwd(ckid, "654321"));
		// After the change, the old PIN fails.
		assertEquals("C0100701", CertSoftJobsTest.code(() -> cs.verifyPwd(ckid, PIN)));
		assertTrue(cs.deleteCert(ckid, "654321"));
		assertTrue(cs.getCertList().isEmpty());
	}

	@Test
	public void wrongPinsCountDownUntilTheCardPinIsBlocked() throws Exception {
		String ckid = onCard("RSA");
		// Both counters start at 6. A wrong PIN lowers the user counter to 5, and a correct one
		// puts it back to 6.
		assertEquals(6, cs.getPinErrNum());
		assertEquals(6, cs.getAdminErrNum());
		assertEquals("C0100701", CertSoftJobsTest.code(() -> cs.verifyPwd(ckid, "000000")));
		assertEquals(5, cs.getPinErrNum());
		assertTrue(cs.verifyPwd(ckid, PIN));
		assertEquals(6, cs.getPinErrNum());
		// Six wrong tries take the counter from 6 to 0. The next check then fails even with the
		// right PIN, and the counter stays at 0.
		for (int i = 0; i < 6; i++) {
			CertSoftJobsTest.code(() -> cs.verifyPwd(ckid, "000000"));
		}
		try {
			cs.verifyPwd(ckid, PIN);
			fail("blocked PIN accepted");
		} catch (PNXCertException e) {
			assertEquals("C0100701 PIN码已锁定", e.getErrorCode() + " " + e.getErrorDesc());
		}
		assertEquals(0, cs.getPinErrNum());
	}

	@Test
	public void keyPairIsBackedUpAndRestoredIntoAnotherContainer() throws Exception {
		String ckid = onCard("SM2");
		// The backup is restored under a new container name, and both containers must then report
		// the same signing public key.
		byte[] backup = cs.backupKeypair(ckid, PIN);
		cs.restoreKeypair(ckid, "RESTORED", PIN, backup);
		assertArrayEquals(card().getPublicKey(ckid, false).getKey(), card().getPublicKey("RESTORED", false).getKey());
	}

	@Test
	public void thirdCaEnvelopedKeyIsTransformedAndImportedWithTheCardKey() throws Exception {
		// A 256-bit SM2 signing key is made on the card, and its container id comes from getCKID.
		String p10 = cs.requestP10WitchCredential(CertSoftJobsTest.DN, PIN, 256, "SM2");
		String ckid = cs.getCKID();
		X509Certificate signX509 = CertSoftJobsTest.CA.issue(p10, null);
		// StubCa makes the encryption key pair itself, and its certificate is paired with the
		// signing certificate.
		KeyPair enc = StubCa.pair(true);
		String sign = CertSoftJobsTest.b64(signX509), encCert = CertSoftJobsTest.b64(CertSoftJobsTest.pairCert(signX509, enc));
		// the CA's SM2 envelope {SM4, SM2Cipher(session key), point 04||X||Y, SM4(d)} taken apart for the third CA's form
		ASN1Sequence caEnvelope = ASN1Sequence.getInstance(StubCa.sm2Envelope(signX509, enc));
		// The point holds 65 bytes: the 04 byte, then 32 bytes of X and 32 of Y.
		byte[] point = DERBitString.getInstance(caEnvelope.getObjectAt(2)).getBytes();
		// SKF ENVELOPEDKEYBLOB: version, symmAlgID, bits, cbEncryptedPriKey[64], PubKey{bits, X[64], Y[64]}
		ByteBuffer blob = ByteBuffer.allocate(208);
		blob.putInt(1).putInt(0x401).putInt(256).position(44);
		blob.put(DERBitString.getInstance(caEnvelope.getObjectAt(3)).getBytes()).putInt(256).position(112);
		blob.put(point, 1, 32).position(176);
		blob.put(point, 33, 32);
		// The session-key element is DER-encoded and then Base64-encoded on its own.
		String sessionKey = Base64.getEncoder().encodeToString(caEnvelope.getObjectAt(1).toASN1Primitive().getEncoded("DER"));
		ImportDataInfo info = ThirdCertTransForm.transform(RuntimeEnvironment.getApplication(), PIN,
				Base64.getEncoder().encodeToString(blob.array()), sessionKey, sign, encCert, ckid);
		byte[] envelope = Base64.getDecoder().decode(info.getDoubleEncryptedPrivateKey());
		// The envelope that transform builds keeps the CA's public point.
		assertArrayEquals(point, DERBitString.getInstance(ASN1Sequence.getInstance(envelope).getObjectAt(2)).getBytes());
		assertTrue(cs.importCertWithP7b(PIN, "SM2", info.getP7b(), info.getDoublep7b(), info.getDoubleEncryptedPrivateKey(),
				null, null));
		assertEquals(encCert, cs.getCertList().get(0).getBase64EncCert());
		// After the import, the card's encryption key (read with true) is the key in the
		// encryption certificate.
		assertArrayEquals(new X509Cert(encCert.getBytes()).getPublicKey().getKey(), card().getPublicKey(ckid, true).getKey());
	}
}
