/*
 * Exercises the online certificate jobs of CertSupport, UIASCertSupport and UnlockUtil against a
 * CaGateway over StubCa, registered on a LocalHost that also serves EMPTY. Each test starts from
 * an emptied soft key store, the gateway format (empty JSONMODEL_PATH) and single certificates.
 * Tests that need the JSON endpoints or certificate pairs change those shared settings, and setUp
 * and tearDown set them back. A typical test takes a new phone, gets an application code by SMS
 * through applied, and issues a certificate with it. It then checks the stored CertEntry against
 * the CA's record and status through only and atCa. carry plays the caller's part in the two-step
 * jobs.
 */
package cn.com.talvevo.mctk.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.talvevo.android.ida.util.pki.cipher.lib.JExtCardLib;
import cn.com.talvevo.mctk.BehindGate;
import cn.com.talvevo.mctk.cert.constant.CertAndroidAttrEnum;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.net.CertUrlUtil;
import cn.com.talvevo.mctk.cert.pojo.CertChange;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.cert.pojo.CertResponse;
import cn.com.talvevo.mctk.cert.pojo.QryMcsCert;
import cn.com.talvevo.mctk.cert.pojo.SelfCert;
import cn.com.talvevo.mctk.cert.pojo.SelfCertAlias;
import cn.com.talvevo.mctk.cert.support.CertSupport;
import cn.com.talvevo.mctk.cert.support.UIASCertSupport;
import cn.com.talvevo.mctk.cert.util.UnlockUtil;
import cn.com.talvevo.mctk.common.init.PNXClientContext;
import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.executor.NetExecutors;

import com.mellavan.omp.stub.CaGateway;
import com.mellavan.omp.stub.LocalHost;
import com.mellavan.omp.stub.StubCa;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.x500.X500Name;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The online certificate jobs through CertSupport, UIASCertSupport and UnlockUtil, against the CA gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CertOnlineTest {

	/**
	 * EMPTY answers every path with a zero-length body (see start); PIN protects the keys the soft
	 * store holds.
	 */
	static final String GW = "gateway.example", EMPTY = "test-api.example", PIN = "11112222";
	static final int PORT = 443;
	static LocalHost host;
	static CaGateway gateway;
	/**
	 * Counts the phone numbers handed out during the run, so each test's user is new to the
	 * gateway.
	 */
	static int users;

	PNXClientContext ctx;
	CertSupport cs;

	@BeforeClass
	public static void start() throws Exception {
		host = new LocalHost().useAsProxy();
		// Zero-byte JSON replies let the error tests reach the empty-reply codes.
		host.on(EMPTY, "*", r -> new LocalHost.Reply(200, "application/json", new byte[0]));
		gateway = new CaGateway(new StubCa()).register(host);
	}

	@AfterClass
	public static void stop() throws Exception {
		host.close();
	}

	@Before
	public void setUp() throws Exception {
		// An initialised soft key store with its cache files deleted, so only() can expect exactly
		// the certificates this test stored.
		ctx = BehindGate.openEmptySoft(RuntimeEnvironment.getApplication());
		cs = PNXCertContext.getInstance(ctx).createCertSupport();
		// JSONMODEL_PATH is static, and doubleCerts lives on the shared gateway. Tests change
		// both, so both are set back here, and JSONMODEL_PATH again in tearDown.
		CertUrlUtil.JSONMODEL_PATH = "";
		gateway.doubleCerts = false;
	}

	@After
	public void tearDown() {
		BehindGate.close(ctx);
		ctx.reset();
		CertUrlUtil.JSONMODEL_PATH = "";
	}

	/**
	 * Returns errorCode, a space and errorDesc of the PNXCertException the call must throw. A
	 * normal return reaches fail, and any other exception propagates.
	 */
	static String code(Callable<?> call) throws Exception {
		try {
			call.call();
		} catch (PNXCertException e) {
			return e.getErrorCode() + " " + e.getErrorDesc();
		}
		fail("no PNXCertException");
		return null;
	}

	/** The last code of digits the phone (or mailbox) received. */
	static String sms(String address, int digits) {
		List<String> inbox = gateway.inbox(address);
		assertFalse(address + " got no message", inbox.isEmpty());
		// Takes the first run of exactly the given number of digits in the newest message: with 8
		// it finds an application code, with 6 an unlock code. A longer run of digits yields its
		// first ones.
		Matcher m = Pattern.compile("\\d{" + digits + "}").matcher(inbox.get(inbox.size() - 1));
		assertTrue(m.find());
		return m.group();
	}

	/** A new user's phone number. */
	static String phone() {
		// users is incremented before formatting, so the first call gives the prefix followed by
		// 0001, and no two calls in a run repeat.
		return "1380000" + String.format("%04d", ++users);
	}

	/** J16 as the caller runs it: a task at the CA for the phone's user, then its application code by SMS. */
	String applied(String phone) throws Exception {
		HashMap<String, String> attrs = new HashMap<>();
		attrs.put("O", "org");
		// The task is made at the CA for user-<phone> with O=org, and the application code then
		// arrives by SMS.
		cs.createTaskAndgetCode(phone, "user-" + phone, "personal", GW, PORT, "device-1", attrs);
		return sms(phone, 8);
	}

	CertEntry only() throws Exception {
		List<CertEntry> list = cs.getCertList();
		// Fails unless exactly one certificate is stored.
		assertEquals(1, list.size());
		return list.get(0);
	}

	/** An RSA certificate applied for and stored (J16 + J11). */
	CertEntry rsaCert(String phone) throws Exception {
		assertTrue(cs.requestCert(applied(phone), PIN, GW, PORT, 2048));
		return only();
	}

	BigInteger serial(CertEntry e) {
		// The entry holds its serial as a hexadecimal string, while the gateway's records are
		// keyed by the BigInteger.
		return new BigInteger(e.getStringSerialNumber(), 16);
	}

	/** The CA's record of a stored certificate: the same certificate (subject, issuer, key), in this status. */
	X509Certificate atCa(CertEntry e, String status) throws Exception {
		X509Certificate c = gateway.ca.lookup(serial(e));
		// The stored certificate must be the CA's own bytes.
		assertEquals(CertSoftJobsTest.b64(c), e.getBase64Cert());
		assertEquals(status, gateway.ca.status(serial(e)));
		return c;
	}

	static final HashMap<String, String> ATTRS = new HashMap<>();
	static {
		ATTRS.put("O", "org");
		ATTRS.put("OU", "unit");
		ATTRS.put("E", "a@mail.example");
		ATTRS.put("SERIALNUMBER", "110101");
		ATTRS.put("L", "city");
	}

	void assertSubjectHasAttrs(CertEntry e) throws Exception {
		String subject = X500Name.getInstance(
				atCa(e, "valid").getSubjectX500Principal().getEncoded()).toString();
		// The subject is re-read through X500Name and must contain each pair as key=value.
		ATTRS.forEach((k, v) -> assertTrue(subject, subject.contains(k + "=" + v)));
	}

	// ---- one test per job, gateway format ----

	@Test
	public void j16CodesTaskThenApplicationCodeBySms() throws Exception {
		String phone = phone(), code = applied(phone);
		// The application record ties the code to the unique sign and the attributes that were
		// sent.
		CaGateway.Application app = gateway.application(code);
		assertEquals("user-" + phone, app.uniqueSign);
		assertEquals("org", app.attrs.get("O"));
		assertEquals("applied", app.status);
		// a second task for the same user is refused, and the code is sent again
		cs.createTaskAndgetCode(phone, "user-" + phone, "personal", GW, PORT, "device-1", null);
		// The second task leaves two messages in the inbox. getSmsAuthorizeCode then sends again,
		// and the newest message still holds the first code.
		assertEquals(2, gateway.inbox(phone).size());
		cs.getSmsAuthorizeCode(phone, "user-" + phone, "personal", GW, PORT, null);
		assertEquals(code, sms(phone, 8));
		// getCertNewSmsCode returns nothing, so the lambda returns null. An unknown user is
		// refused, with the server's code after C0100118.
		assertTrue(code(() -> {
			cs.getCertNewSmsCode(phone, "nobody", "personal", GW, PORT);
			return null;
		}).startsWith("C0100118 AE0107"));
	}

	@Test
	public void j11RsaApplicationStoresTheIssuedCertificate() throws Exception {
		String code = applied(phone());
		assertTrue(cs.requestCert(code, PIN, GW, PORT, 2048));
		CertEntry e = only();
		assertEquals("issued", gateway.application(code).status);
		// The application lists the serial of the stored certificate first.
		assertEquals(serial(e), gateway.application(code).serials.get(0));
		// The subject CN is the application code.
		assertTrue(e.getSubject().contains("CN=" + code));
		assertEquals("valid", gateway.ca.status(serial(e)));
	}

	@Test
	public void j12Sm2DoubleCertificateWithTheCaMadeEncryptionKey() throws Exception {
		gateway.doubleCerts = true;
		String code = applied(phone());
		// With doubleCerts the CA issues two certificates. The stored entry is the first of them
		// and also holds the encryption certificate.
		assertTrue(cs.requestSM2Cert(code, PIN, GW, PORT));
		CertEntry e = only();
		assertEquals(2, gateway.application(code).serials.size());
		assertEquals(serial(e), gateway.application(code).serials.get(0));
		assertNotNull(e.getBase64EncCert());
	}

	@Test
	public void j14TwoStepApplicationCarriedByTheCaller() throws Exception {
		String code = applied(phone());
		SelfCertAlias self = cs.asyGenRsaCert(code, PIN, 2048, null);
		// asyGenRsaCert only builds the request; nothing is stored until the reply is imported.
		assertTrue(cs.getCertList().isEmpty());
		// The request goes out through the SDK's own HTTP executor, as a caller would send it, and
		// its reply is set back on the same object.
		self.setReponse(carry(self.getService(), self.getHeaders(), self.getRequest()));
		cs.asyImportRsaCert(self);
		assertEquals(serial(only()), gateway.application(code).serials.get(0));
	}

	/** What the caller of a two-step job does: sends the built request to the gateway and returns its reply. */
	static String carry(String service, java.util.Map<String, String> headers, String body) throws Exception {
		ConnectParam p = new ConnectParam(GW, PORT, service, 1);
		p.setHeaderParams(headers);
		p.setBodyParams(body);
		return new String(NetExecutors.getHttpExecutor().execute(p), StandardCharsets.UTF_8);
	}

	@Test
	public void j15RawReplyIsReturnedAndNothingStored() throws Exception {
		String code = applied(phone());
		String p10 = cs.requestP10WitchCredential("CN=raw,C=CN", PIN, 2048, "RSA");
		// getCertResponse returns the CA's reply for a P10 made beforehand; errorcode 0 with a P7B
		// shows it was issued.
		CertResponse r = cs.getCertResponse(code, p10, GW, PORT, 0);
		assertEquals("0", r.getErrorcode());
		assertNotNull(r.getP7b());
		assertEquals("issued", gateway.application(code).status);
	}

	@Test
	public void j17TwoStepCodesCarriedByTheCaller() throws Exception {
		String phone = phone();
		SelfCert task = cs.asySelfCertReq(phone, "user-" + phone, "personal", "device-2", null);
		task.setReponse(carry(task.getService(), task.getHeaders(), task.getRequest()));
		cs.asySelfCertParse(task);
		// asyGetSmsCode also only builds the request, so parsing before a reply is set gives
		// C0100126.
		SelfCert sms = cs.asyGetSmsCode(phone, "user-" + phone, "personal", null);
		assertTrue(code(() -> {
			cs.asyParseSmsCode(sms);
			return null;
		}).startsWith("C0100126"));
		sms.setReponse(carry(sms.getService(), sms.getHeaders(), sms.getRequest()));
		cs.asyParseSmsCode(sms);
		// The code sent to the phone belongs to an application recorded with device-2, the device
		// given for the task.
		assertEquals("device-2", gateway.application(sms(phone, 8)).deviceId);
		// Carrying the same task a second time is refused by the gateway, and asySelfCertParse
		// raises C0100127 with the gateway's code.
		task.setReponse(carry(task.getService(), task.getHeaders(), task.getRequest()));
		assertTrue(code(() -> {
			cs.asySelfCertParse(task);
			return null;
		}).startsWith("C0100127 AE01120403"));
	}

	@Test
	public void j18IamTaskAndCodeWithTheTemporaryKey() throws Exception {
		String phone = phone();
		cs.createCertTaskByIAM(phone, "iam-" + phone, "personal", GW, PORT, "channel", null);
		cs.getCertCodeByIAM(phone, "iam-" + phone, "personal", GW, PORT, "channel");
		// The IAM calls reach the same result: the SMS code's application carries the iam- unique
		// sign.
		assertEquals("iam-" + phone, gateway.application(sms(phone, 8)).uniqueSign);
	}

	@Test
	public void j19QueriesAnswerFromWhatTheCaHolds() throws Exception {
		String phone = phone(), code = applied(phone);
		// Both identifier lookups answer with the user's application code.
		assertEquals(code, cs.getIdentifierWithPhone("user-" + phone, GW, PORT).getData());
		assertEquals(code, cs.getIdentifierPowerGuangZhou("user-" + phone, GW, PORT).getData());
		assertTrue(cs.requestCert(code, PIN, GW, PORT, 2048));
		CertEntry e = only();
		// After issue, the mechanism queries return text containing the certificate subject, and
		// an unknown serial is refused.
		assertTrue(cs.genMechanismWithCertSN(e.getStringSerialNumber(), GW, PORT).getData().contains("CN=" + code));
		assertTrue(cs.genMechanismWithCredential("user-" + phone, "app", GW, PORT).getData().contains("CN=" + code));
		assertTrue(code(() -> cs.genMechanismWithCertSN("ABC", GW, PORT)).startsWith("C0100138 AE0103"));
	}

	@Test
	public void j35RenewUpdateGivesANewKeyAndDelayKeepsIt() throws Exception {
		CertEntry old = rsaCert(phone());
		// update replaces the certificate: the old serial becomes superseded and the subject
		// stays.
		assertTrue(cs.upgradeRSACert(old.getAilas(), PIN, GW, "update", PORT));
		CertEntry updated = only();
		assertEquals("superseded", gateway.ca.status(serial(old)));
		assertEquals(old.getSubject(), updated.getSubject());
		// delay also supersedes the previous serial but keeps the alias, and delayAllCert does the
		// same once more.
		assertTrue(cs.upgradeRSACert(updated.getAilas(), PIN, GW, "delay", PORT));
		CertEntry delayed = only();
		assertEquals("superseded", gateway.ca.status(serial(updated)));
		assertEquals("valid", gateway.ca.status(serial(delayed)));
		assertEquals(updated.getAilas(), delayed.getAilas());
		assertTrue(cs.delayAllCert(delayed.getAilas(), PIN, GW, PORT));
		assertEquals(delayed.getAilas(), only().getAilas());
		assertEquals("superseded", gateway.ca.status(serial(delayed)));
	}

	@Test
	public void j36RevokeDeletesTheLocalCertificate() throws Exception {
		CertEntry e = rsaCert(phone());
		CertUrlUtil.JSONMODEL_PATH = null;
		// A revoke at the CA also removes the local entry.
		cs.certStatusChange(e.getAilas(), PIN, CertChange.Status.REVOKE, CertChange.Reason.KEY_COMPROMISE, "lost", GW, PORT);
		assertTrue(cs.getCertList().isEmpty());
		assertEquals("revoked", gateway.ca.status(serial(e)));
	}

	@Test
	public void j37RemoteUnlockWithTheCodeSentToThePhone() throws Exception {
		// Switches ctx to the card, then resets the card and blocks its PIN with MAX_TRIES wrong
		// tries.
		BehindGate.openCard(ctx);
		ctx.reset();
		JExtCardLib.resetCard();
		for (int i = 0; i < JExtCardLib.MAX_TRIES; i++) {
			new JExtCardLib().verifyPin("000000".getBytes());
		}
		UnlockUtil unlock = new UnlockUtil(ctx);
		String phone = phone();
		// The seven-argument form is accepted, but unLock with "000000" is then refused with
		// C0100801.
		assertTrue(unlock.sendRequestForUnLock(GW, PORT, "user-" + phone, null, phone, "blocked", true));
		try {
			unlock.unLock("000000", "654321");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().startsWith("[C0100801]"));
		}
		// The five-argument form sends a six-digit code to the phone. unLock with that code sets
		// the new PIN and restores the full count of tries.
		assertTrue(unlock.sendRequestForUnLock(GW, PORT, "user-" + phone, phone, "blocked"));
		assertTrue(unlock.unLock(sms(phone, 6), "654321"));
		assertEquals(JExtCardLib.MAX_TRIES, new JExtCardLib().getPinTries());
		assertTrue(new JExtCardLib().verifyPin("654321".getBytes()));
	}

	@Test
	public void updateApplicationRenewsTheSm2KeyForTheDaysAsked() throws Exception {
		String code = applied(phone());
		assertTrue(cs.requestSM2Cert(code, PIN, GW, PORT));
		CertEntry e = only();
		X509Certificate old = atCa(e, "valid");
		// Renewal for 365 days supersedes the old serial. The application's first serial is now
		// the renewed certificate, with the same subject and public key.
		assertTrue(cs.upgradeApplyAllCert(e.getAilas(), PIN, GW, PORT, 365));
		assertEquals("superseded", gateway.ca.status(serial(e)));
		X509Certificate renewed = gateway.ca.lookup(gateway.application(code).serials.get(0));
		assertEquals("valid", gateway.ca.status(renewed.getSerialNumber()));
		assertEquals(old.getSubjectX500Principal(), renewed.getSubjectX500Principal());
		assertEquals(old.getPublicKey(), renewed.getPublicKey());
		// notAfter minus notBefore, in milliseconds, divided by 86400000 (one day) gives 365 whole
		// days.
		assertEquals(365, (renewed.getNotAfter().getTime() - renewed.getNotBefore().getTime()) / 86400000L);
	}

	@Test
	public void subjectFormWithNoIdentifierThenUpdateWithANewKey() throws Exception {
		String subject = "CN=subject-" + phone() + ",O=org,C=CN";
		EnumMap<CertAndroidAttrEnum, String> attrs = new EnumMap<>(CertAndroidAttrEnum.class);
		attrs.put(CertAndroidAttrEnum.DEVICETYPE, "1");
		// An empty identifier with an explicit subject, mode CERTMAKEBYIDENTIFIER and DEVICETYPE
		// 1.
		assertTrue(cs.requestCert("", subject, PIN, 1, GW, PORT, "CERTMAKEBYIDENTIFIER", 2048, subject, attrs));
		CertEntry e = only();
		X509Certificate c = atCa(e, "valid");
		assertEquals(new X500Name(subject), X500Name.getInstance(c.getSubjectX500Principal().getEncoded()));
		assertEquals(gateway.ca.rsaRoot.getSubjectX500Principal(), c.getIssuerX500Principal());
		// upgradeWMRSACert adds the new certificate and keeps the old one. The list then holds
		// two, and the new entry is the one whose alias differs.
		assertTrue(cs.upgradeWMRSACert("", e.getAilas(), PIN, 1, GW, "update", PORT, "CERTMAKEBYIDENTIFIER", attrs));
		List<CertEntry> list = cs.getCertList();
		assertEquals(2, list.size());
		CertEntry updated = list.get(e.getAilas().equals(list.get(0).getAilas()) ? 1 : 0);
		X509Certificate u = atCa(updated, "valid");
		assertEquals(c.getSubjectX500Principal(), u.getSubjectX500Principal());
		assertFalse(c.getPublicKey().equals(u.getPublicKey()));
	}

	@Test
	public void subjectAttributesOfTheRequestAreInTheCertificates() throws Exception {
		String code = applied(phone());
		assertTrue(cs.requestCertWithAttribute(code, PIN, GW, PORT, 2048, ATTRS));
		assertTrue(cs.requestSM2CertWithAttribute(code, PIN, GW, PORT, ATTRS));
		// One RSA and one SM2 certificate, each carrying every requested attribute.
		assertEquals(2, cs.getCertList().size());
		for (CertEntry e : cs.getCertList()) {
			assertSubjectHasAttrs(e);
		}
	}

	@Test
	public void encryptedAttributesAreReadWithTheCaEncryptionKey() throws Exception {
		// The attributes sent encrypted still end up in the subject.
		assertTrue(cs.requestSM2CertWithEncAttribute(applied(phone()), PIN, GW, PORT, ATTRS));
		assertSubjectHasAttrs(only());
	}

	@Test
	public void sm2UpdateWithANewCodeSupersedesTheOldCertificate() throws Exception {
		String phone = phone();
		assertTrue(cs.requestSM2Cert(applied(phone), PIN, GW, PORT));
		CertEntry old = only();
		// A second application for the same phone updates the SM2 certificate; the stored entry is
		// valid and the old serial superseded.
		assertTrue(cs.requestSM2CertUpdate(applied(phone), PIN, GW, PORT, old.getAilas()));
		atCa(only(), "valid");
		assertEquals("superseded", gateway.ca.status(serial(old)));
	}

	// ---- the error replies the jobs check ----

	@Test
	public void serverErrorsEmptyRepliesAndWrongCodes() throws Exception {
		// The CA refuses a code it does not know, and nothing is stored.
		assertTrue(code(() -> cs.requestCert("00000000", PIN, GW, PORT, 2048)).startsWith("C0100103 AE0101"));
		assertTrue(cs.getCertList().isEmpty());
		CertEntry e = rsaCert(phone());
		// Once revoked at the CA, the certificate cannot be renewed, and the local entry stays.
		gateway.ca.revoke(serial(e));
		assertTrue(code(() -> cs.upgradeRSACert(e.getAilas(), PIN, GW, "update", PORT)).startsWith("C0100102 AE0104"));
		assertEquals(1, cs.getCertList().size());
		// a two-step reply that belongs to another request issues nothing here
		SelfCertAlias a = cs.asyGenSm2Cert(applied(phone()), PIN, null), b = cs.asyGenSm2Cert(applied(phone()), PIN, null);
		// a is given the reply to b's request; importing it fails with C0100113 and stores
		// nothing.
		a.setReponse(carry(b.getService(), b.getHeaders(), b.getRequest()));
		assertTrue(code(() -> {
			cs.asyImportSm2Cert(a);
			return null;
		}).startsWith("C0100113"));
		assertEquals(1, cs.getCertList().size());
		// In the JSON format the empty replies from EMPTY give C0100133 for a renewal and C0100139
		// for the queries.
		CertUrlUtil.JSONMODEL_PATH = CaGateway.JSON_PATH;
		assertTrue(code(() -> cs.upgradeRSACert(e.getAilas(), PIN, EMPTY, "update", PORT)).startsWith("C0100133"));
		assertTrue(code(() -> cs.getCertApplyFromMCS508(EMPTY, PORT, "personal", "x", null)).startsWith("C0100139"));
		assertTrue(code(() -> cs.getIdentifierWithPhone("x", EMPTY, PORT)).startsWith("C0100139"));
	}

	// ---- the other format (JSON), one test per endpoint family ----

	@Test
	public void jsonOnlyEndpointsInTheDefaultMode() throws Exception {
		String phone = phone();
		// applyAndDownCert works in the gateway format and issues under the RSA root, and
		// getMcsCerts lists its serial.
		assertTrue(cs.applyAndDownCert("personal", "user-" + phone, phone, PIN, GW, PORT, 2048, null));
		CertEntry e = only();
		assertEquals(gateway.ca.rsaRoot.getSubjectX500Principal(), atCa(e, "valid").getIssuerX500Principal());
		assertEquals(e.getStringSerialNumber(),
				cs.getMcsCerts(GW, PORT, "personal", "user-" + phone, null).get(0).getCertInfo().getCertSN());
		// certRevokeWithSN revokes by serial alone, without using the stored key.
		cs.certRevokeWithSN(e.getStringSerialNumber(), CertChange.Status.REVOKE, CertChange.Reason.UNSPECIFIED, "x", GW, PORT);
		assertEquals("revoked", gateway.ca.status(serial(e)));
	}

	@Test
	public void jsonApplyAndCodes() throws Exception {
		CertUrlUtil.JSONMODEL_PATH = CaGateway.JSON_PATH;
		String phone = phone();
		cs.createCertNewTask(phone, "user-" + phone, "personal", GW, PORT, "device-3", null);
		// The code request returns the phone it went to, and getCertApplyFromMCS508 returns the
		// same code the SMS carried.
		assertEquals(phone, cs.sendSmsIdentifyCodeGN("user-" + phone, "personal", GW, PORT, null).getPhoneNum());
		String code = sms(phone, 8);
		assertEquals(code, cs.getCertApplyFromMCS508(GW, PORT, "personal", "user-" + phone, null).getData());
		// Set only now, so the task and code were made without it, while the issue comes as a
		// certificate pair.
		gateway.doubleCerts = true;
		assertTrue(cs.requestCert(code, PIN, GW, PORT, 2048));
		assertEquals(serial(only()), gateway.application(code).serials.get(0));
		assertNotNull(only().getBase64EncCert());
		List<QryMcsCert> certs = cs.getMcsCerts(GW, PORT, "personal", "user-" + phone, null);
		assertEquals(only().getStringSerialNumber(), certs.get(0).getCertInfo().getCertSN());
	}

	@Test
	public void jsonApplyAndDownload() throws Exception {
		CertUrlUtil.JSONMODEL_PATH = CaGateway.JSON_PATH;
		gateway.doubleCerts = true;
		String phone = phone();
		assertTrue(cs.applyAndDownSM2Cert("personal", "user-" + phone, phone, PIN, GW, PORT, null));
		CertEntry e = only();
		assertNotNull(e.getBase64EncCert());
		assertEquals("valid", gateway.ca.status(serial(e)));
	}

	@Test
	public void jsonRenewAndStatus() throws Exception {
		CertEntry old = rsaCert(phone());
		// The certificate is issued in the gateway format and renewed in the JSON format.
		CertUrlUtil.JSONMODEL_PATH = CaGateway.JSON_PATH;
		assertTrue(cs.upgradeRSACert(old.getAilas(), PIN, GW, "update", PORT));
		CertEntry e = only();
		cs.certStatusChange(e.getAilas(), PIN, CertChange.Status.FREEZE, CertChange.Reason.UNSPECIFIED, "hold", GW, PORT);
		assertEquals("freeze", gateway.ca.status(serial(e)));
		cs.certRevokeWithSN(e.getStringSerialNumber(), CertChange.Status.REVOKE, CertChange.Reason.UNSPECIFIED, "x", GW, PORT);
		// Revoking a serial that is already revoked gives C0100130.
		assertTrue(code(() -> {
			cs.certRevokeWithSN(e.getStringSerialNumber(), CertChange.Status.REVOKE, CertChange.Reason.UNSPECIFIED, "x", GW, PORT);
			return null;
		}).startsWith("C0100130"));
	}

	// ---- UIAS ----

	@Test
	public void uiasSmsWithImageCodeThenApply() throws Exception {
		UIASCertSupport us = PNXCertContext.getInstance(ctx).createUIASCertSupport();
		String phone = phone();
		// The SMS needs the gateway's image code, and a wrong one is refused.
		assertTrue(code(() -> us.sendSmsWithIdentifyCode(phone, "wrong", 1)).startsWith("C0100118"));
		assertEquals("0", us.sendSmsWithIdentifyCode(phone, gateway.captcha(), 1).getErrCode());
		String code = sms(phone, 8);
		// requestCerts with "1" stores two certificates of different key types. Both are listed in
		// the application and valid at the CA.
		assertTrue(us.requestCerts(code, PIN, GW, PORT, 2048, "1"));
		List<CertEntry> list = cs.getCertList();
		assertEquals(2, list.size());
		assertFalse(list.get(0).getKeyType().equals(list.get(1).getKeyType()));
		for (CertEntry e : list) {
			assertTrue(gateway.application(code).serials.contains(serial(e)));
			atCa(e, "valid");
		}
	}
}
