/*
 * Drives the auth module's AuthAskSupport and AuthenticationSupport against a SignInServer
 * registered on a LocalHost. The same LocalHost also answers a host that returns empty bodies, and
 * a /proxied path used to check app proxies. An RSA key pair and a self-signed certificate are
 * made once per class. Before each test a client context gets a soft key store through BehindGate,
 * holding that key under ALIAS behind PIN, and the server gets one user with a known OTP seed.
 * Assertions read the server's state and the newest entry of its seen log. tearDown resets the
 * modules and drops the key-store handler, so every test starts from the same state.
 */
package cn.com.talvevo.mctk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.talvevo.android.ida.util.pki.cipher.lib.JExtCardLib;
import cn.com.talvevo.android.ida.util.pki.keystore.KeyStoreManager;
import cn.com.talvevo.ida.util.otp.SM3TOTP;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.mctk.BehindGate;
import cn.com.talvevo.mctk.auth.constant.PNXClientSignMechanism;
import cn.com.talvevo.mctk.auth.exception.PNXAuthClientException;
import cn.com.talvevo.mctk.auth.manager.AuthAskSupport;
import cn.com.talvevo.mctk.auth.manager.AuthenticationSupport;
import cn.com.talvevo.mctk.auth.pojo.AuthFirstResult;
import cn.com.talvevo.mctk.auth.pojo.AuthResult;
import cn.com.talvevo.mctk.auth.pojo.PassData;
import cn.com.talvevo.mctk.auth.pojo.UpdatePwdData;
import cn.com.talvevo.mctk.auth.utils.UiasUtil;
import cn.com.talvevo.mctk.cert.PNXCertContext;
import cn.com.talvevo.mctk.cert.support.CertSupport;
import cn.com.talvevo.mctk.common.constant.PNXConfigConstant;
import cn.com.talvevo.mctk.common.init.PNXClientContext;
import cn.com.talvevo.mctk.os.context.PnxContext;

import com.mellavan.omp.stub.LocalHost;
import com.mellavan.omp.stub.SignInServer;
import com.mellavan.omp.stub.StubCa;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The auth module's jobs through its facades, against the sign-in stand-in; the key store is opened behind the gate. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {

	/**
	 * GW is the gateway host that the logins and queries target. ALIAS names the key entry that
	 * setUp stores behind PIN, and USER is the account that setUp adds to the server.
	 */
	private static final String GW = "gateway.example", PIN = "1234", ALIAS = "alias1", USER = "stand-in";
	/**
	 * Seed given to the server user. The OTP checks rebuild the expected value with SM3TOTP from
	 * these same 20 bytes, so the SDK's result must come from this seed.
	 */
	private static final byte[] SEED = "0123456789abcdef0123".getBytes(StandardCharsets.US_ASCII);
	/**
	 * Shared by all tests and closed once in stop; the server registers on it in start.
	 */
	private static LocalHost host;
	private static SignInServer server;
	/**
	 * One 2048-bit RSA pair and its self-signed certificate, made once per class. setUp stores
	 * them, and tests use them directly to sign, encrypt and open envelopes when checking the
	 * SDK's output.
	 */
	private static KeyPair keys;
	private static X509Certificate cert;

	private PNXClientContext ctx;
	private PNXAuthContext auth;
	private AuthAskSupport ask;
	private SignInServer.User user;

	@BeforeClass
	public static void start() throws Exception {
		host = new LocalHost().useAsProxy();
		// Every path on this host answers 200 with an empty body, which lets tests reach the SDK's
		// empty-reply error paths.
		host.on("test-api.example", "*", r -> LocalHost.Reply.text(200, "text/plain", ""));
		// Any host's /proxied path echoes the path back, so get() can show that a request really
		// went through a proxy the SDK opened.
		host.on("*", "proxied", r -> LocalHost.Reply.text(200, "text/plain", "reached " + r.path));
		server = new SignInServer(host);
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		keys = g.generateKeyPair();
		cert = LocalHost.selfSigned(keys, "localhost");
	}

	@AfterClass
	public static void stop() throws Exception {
		host.close();
	}

	@Before
	public void setUp() throws Exception {
		ctx = PNXClientContext.getInstance(PnxContext.createPnxContext(RuntimeEnvironment.getApplication()), "0");
		// Gives the context an initialised soft key store without the licence check, so the
		// storage manager read next belongs to that store.
		BehindGate.openSoft(ctx);
		KeyStoreManager ksm = (KeyStoreManager) ctx.getStorageManager();
		// The password is set only around the add and cleared straight after. No later call
		// inherits it, so each SDK call under test must unlock the key with the PIN it is passed.
		ksm.setPrivateKeyPassWord(PIN);
		// Writes the private key and its one-certificate chain into the key-store file under
		// ALIAS.
		ksm.addKeyCertWithPfxWithalias(PNXConfigConstant.KEYSTOREFILEPATH(), "jitbks",
				new JKey(JKey.RSA_PRIVATE, keys.getPrivate().getEncoded()), new X509Cert[] { new X509Cert(cert.getEncoded()) }, ALIAS);
		ksm.setPrivateKeyPassWord(null);
		auth = PNXAuthContext.getInstance(ctx);
		ask = auth.createAuthAskSupport();
		// Kept so that tests can set the user's hardOtp and face before the matching login.
		user = server.addUser(USER, "pw1", SEED);
		// Cleared last, so last() only sees requests made by the running test and none made by
		// setUp.
		server.seen.clear();
	}

	@After
	public void tearDown() {
		// Resets the modules and then drops the key-store handler, giving the next setUp the state
		// from before any key store was opened.
		ctx.reset();
		BehindGate.close(ctx);
	}

	/**
	 * Returns errorCode, a space and errorDesc of the PNXAuthClientException the call must throw.
	 * Tests compare a prefix or the first eight characters. If the call returns normally, fail
	 * throws an AssertionError that the catch does not take, so the final return exists only for
	 * the compiler. Any other exception propagates and fails the test.
	 */
	private static String code(Callable<?> call) throws Exception {
		try {
			call.call();
			fail("no PNXAuthClientException");
		} catch (PNXAuthClientException e) {
			return e.getErrorCode() + " " + e.getErrorDesc();
		}
		return null;
	}

	private String last() {
		// Newest entry of the server's seen list. It throws if the running test has made no
		// request yet.
		return server.seen.get(server.seen.size() - 1);
	}

	private static String get(String url) throws Exception {
		// url is the address returned by a create*ProxyServer call. Proxy.NO_PROXY sends the
		// request straight to that address instead of through LocalHost, so only the SDK's proxy
		// can carry it to the /proxied handler.
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + url + "/proxied").openConnection(Proxy.NO_PROXY);
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void gatewayLoginsSignTheOriginalWithTheStoredCertificate() throws Exception {
		assertEquals("MCTK_AUTH_1.0.0", auth.getVersion());
		// Certificate login by alias and PIN; the newest server entry then records a clientAuth
		// for USER.
		assertTrue(ask.authLogin(GW, 443, ALIAS, PIN));
		AuthResult result = ask.getAuthResult();
		assertTrue(server.isLoggedIn(result.getToken()));
		assertEquals("clientAuth stand-in 2 RSA", last());
		// After a login, checkToken gives "0". Before any login it gives C0100000, as
		// gatewayLoginErrorsKeepTheirCodes shows.
		assertEquals("0", ask.checkToken(GW, 443));
		// The certificate is picked by its serial number in hexadecimal, the form
		// BigInteger.toString(16) gives. The returned value is a token the server holds as logged
		// in.
		assertTrue(server.isLoggedIn(ask.getAuthorizCodeByLogin(GW, 443, cert.getSerialNumber().toString(16), PIN)));
		ask.setSignMechanism(PNXClientSignMechanism.SHA1_RSA, PNXClientSignMechanism.SHA1_RSA);
		assertTrue(ask.authLogin(GW, 443, PIN)); // default certificate, SHA-1 accepted for RSA
		// An empty alias still logs in, and the user id comes back as USER with a U- prefix.
		assertEquals("U-stand-in", ask.authLoginShare(GW, 443, "", PIN).getUserid());
		// a certificate and signature made outside the SDK over the original the caller fetched
		ask.setSignMechanism(PNXClientSignMechanism.SHA256_RSA, null);
		String original = ask.getOriginal(GW, 443);
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(keys.getPrivate());
		// The original arrives Base64-encoded, and the signature must cover its decoded bytes
		// rather than the Base64 text.
		s.update(Base64.getDecoder().decode(original));
		assertTrue(ask.authLogin(GW, 443, original, cert.getEncoded(), s.sign()));
		assertNotNull(ask.authToken(GW, 443));
	}

	@Test
	public void gatewayLoginErrorsKeepTheirCodes() throws Exception {
		// No login is held yet, so the token check reports an error code instead of "0".
		assertEquals("C0100000", ask.checkToken(GW, 443));
		// A PIN other than the stored one cannot unlock the key.
		assertTrue(code(() -> ask.authLogin(GW, 443, ALIAS, "9999")).startsWith("C0200202"));
		assertTrue(code(() -> ask.authLogin(GW, 443, "no-such-cert", PIN)).startsWith("C0200001"));
		// The host registered in start answers with an empty body, and the login reports that as
		// C0200501.
		assertEquals("C0200501", code(() -> ask.authLogin("test-api.example", 443, ALIAS, PIN)).substring(0, 8)); // empty reply
		// No login succeeded in this test, so no result is held.
		assertNull(ask.getAuthResult());
		// An app attribute request with no login held gives C0200503, the same code that logout()
		// gives when nothing is held.
		assertEquals("C0200503", code(() -> ask.fetchAppAttribute("127.0.0.1", 80, "host")).substring(0, 8));
	}

	@Test
	public void cardLoginSignsWithTheCertificateOnTheCard() throws Exception {
		JExtCardLib.resetCard();
		// Replaces the soft store's handler with the card's. reset follows, so modules built from
		// ctx afterwards work on the card.
		BehindGate.openCard(ctx);
		ctx.reset();
		CertSupport cs = PNXCertContext.getInstance(ctx).createCertSupport();
		StubCa ca = new StubCa();
		// The P10 is generated on the card for a 1024-bit RSA key. Only the certificate that
		// StubCa issues is imported, and the private key stays on the card.
		X509Certificate onCard = ca.issue(cs.requestP10WitchCredential("CN=" + USER + ",C=CN", JExtCardLib.USER_PIN, 1024, "RSA"), null);
		assertTrue(cs.importCertWithP7b(JExtCardLib.USER_PIN, "RSA", ca.p7b(onCard), "", null, null, null));
		// A new facade built from the context after the switch to the card, used instead of the
		// ask built in setUp.
		AuthAskSupport card = PNXAuthContext.getInstance(ctx).createAuthAskSupport();
		// The card's RSA container id takes the place of the alias.
		assertTrue(card.authLogin(GW, 443, cs.getRsaCKID(), JExtCardLib.USER_PIN));
		assertEquals("clientAuth stand-in 2 RSA", last());
		// A wrong card PIN and an unknown container give the same codes as the soft-store login.
		assertTrue(code(() -> card.authLogin(GW, 443, cs.getRsaCKID(), "000000")).startsWith("C0200202"));
		assertTrue(code(() -> card.authLogin(GW, 443, "no-such-cert", JExtCardLib.USER_PIN)).startsWith("C0200001"));
	}

	@Test
	public void oauthLoginGivesCodesAndAnExpiredTokenIsRefused() throws Exception {
		// The six-argument login also returns an authorization code for client1 and its redirect
		// address.
		AuthResult result = ask.authLogin(GW, 443, "client1", "https://app.example/cb", ALIAS, PIN);
		assertTrue(result.getAuthorizationCode().startsWith("C-"));
		assertTrue(ask.oAuthForCode(GW, 443, result.getToken(), "client1", "cb").startsWith("C-"));
		assertEquals("oauth code stand-in client1", last());
		assertTrue(server.isLoggedIn(ask.authLoginForOAuth(GW, 443, ALIAS, PIN).getToken()));
		// The server refuses an unknown token, and its code appears in brackets in the error
		// description.
		assertTrue(code(() -> ask.oAuthForCode(GW, 443, "T-gone", "client1", "cb")).contains("[A00F0D09]"));
	}

	@Test
	public void logoutsEndTheTokenTheyName() throws Exception {
		assertTrue(ask.authLogin(GW, 443, ALIAS, PIN));
		String token = ask.getAuthResult().getToken();
		// logout() with no arguments ends the login held by ask. A second call, with nothing held,
		// raises C0200503.
		assertTrue(ask.logout());
		assertFalse(server.isLoggedIn(token));
		assertEquals("C0200503", code(() -> ask.logout()).substring(0, 8));
		// The share logins hand the token to the caller, so it is ended by naming it in logout(GW,
		// token, 443) or logoutIAM.
		token = ask.authLoginShare(GW, 443, ALIAS, PIN).getToken();
		assertTrue(ask.logout(GW, token, 443));
		assertFalse(server.isLoggedIn(token));
		token = ask.authIAMUserLoginShare(GW, 443, USER, "pw1").getToken();
		assertTrue(ask.logoutIAM(GW, token, 443));
		assertFalse(server.isLoggedIn(token));
	}

	@Test
	public void qrScanLoginAndAuthorization() throws Exception {
		String qr = server.newQrCode(GW, "OA");
		// The QR string is comma-separated, with the token as its second field; the server echoes
		// that token in its log entries.
		String qrToken = qr.split(",")[1];
		assertEquals("OA", ask.GetAppNameFromQRStr(qr));
		// Only the time's format is checked: a four-digit year, then month, day, hours, minutes
		// and seconds.
		assertTrue(ask.GetQRTimeFromQRStr(qr).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertTrue(ask.ScanedQRcode(qr, GW, 443));
		assertEquals("scanned " + qrToken + " true", last());
		// An unknown token in an otherwise well-formed QR string returns false instead of
		// throwing.
		assertFalse(ask.ScanedQRcode(GW + ",unknown,OA", GW, 443));
		// QRAuth signs in through the QR with the stored key, so the newest server entry is a
		// clientAuth for USER.
		ask.QRAuth(qr, ALIAS, PIN, "from-app");
		assertEquals("clientAuth stand-in 11 RSA", last());
		assertTrue(ask.ScanedQRcode(server.encrypted(server.newQrCode(GW, "ENC")), GW, 443)); // decrypted with the login's key
		ask.qrAuthorize(qr, "user-cert");
		assertEquals("qr_authorization " + qrToken + " 0", last());
		// The four-argument qrAuthorize is refused with A00F0D06 for this QR string.
		assertTrue(code(() -> ask.qrAuthorize(qr, GW, GW, 443)).startsWith("A00F0D06"));
		String iamToken = ask.authIAMUserLoginShare(GW, 443, USER, "pw1").getToken();
		// The HB and BJ variants take an IAM token. A live one from the login above is accepted,
		// and the unknown T-gone is refused.
		assertTrue(ask.qrAuthorizeForHB(server.newQrCode(GW, "HB"), "user-cert", GW, 443, iamToken));
		assertTrue(code(() -> ask.qrAuthorizeForBJ(server.newQrCode(GW, "BJ"), "user-cert", GW, 443, "T-gone")).startsWith("A00F0D05"));
	}

	@Test
	public void offlineAuthorizationPayloads() throws Exception {
		String qr = server.newQrCode(GW, "OA");
		// With a plain string as the certificate, the XML comes back only Base64-encoded, not
		// encrypted.
		String xml = new String(Base64.getDecoder().decode(ask.getAuthorizeXml("T-1", qr, "user-cert")), StandardCharsets.UTF_8);
		// The field order is fixed: service (the QR's second field), service_name, user_cert, then
		// token.
		assertTrue(xml, xml.contains("<service>" + qr.split(",")[1] + "</service><service_name>OA</service_name><user_cert>user-cert</user_cert><token>T-1</token>"));
		// enveloped to a certificate: the holder of its key reads the same XML
		CMSEnvelopedData env = new CMSEnvelopedData(Base64.getDecoder().decode(ask.getAuthorizeXml("T-2", qr, cert.getEncoded())));
		RecipientInformation ri = env.getRecipientInfos().getRecipients().iterator().next();
		String opened = new String(ri.getContent(new JceKeyTransEnvelopedRecipient(keys.getPrivate())), StandardCharsets.UTF_8);
		assertTrue(opened, opened.contains("<token>T-2</token>"));
		// A QR string with no comma has no second field to use as the service.
		assertTrue(code(() -> ask.getAuthorizeXml("T-1", "no-comma", "c")).startsWith("C0200129"));
	}

	@Test
	public void appAttributeAndProxiesRelayToTheApp() throws Exception {
		int port = host.getPort();
		// Defines one app reachable at the local address on exactly LocalHost's port, with
		// attributes host=intra and https=0.
		server.apps = "<app><alias>web</alias><access_type>1</access_type><trans_mode>0</trans_mode><protocol_type>1</protocol_type>"
				+ "<attributes>host=intra;https=0</attributes><ip start=\"127.0.0.1\" end=\"127.0.0.1\" isdomain=\"0\"/>"
				+ "<port start=\"" + port + "\" end=\"" + port + "\"/></app>";
		// The app list comes with the certificate login, so the lookups below need this login
		// first.
		assertTrue(ask.authLogin(GW, 443, ALIAS, PIN));
		// The attribute is found by name in the app's attribute string, so host yields intra.
		assertEquals("intra", new String(ask.fetchAppAttribute("127.0.0.1", port, "host")));
		assertEquals("web", ask.getSelectedAppInfo().getAlias());
		// port + 1 lies outside the app's single-port range, so no app matches.
		assertEquals("C0200602", code(() -> ask.fetchAppAttribute("127.0.0.1", port + 1, "host")).substring(0, 8));
		// Opens a local proxy to the app and returns its address; get() reaches the /proxied
		// handler only through it.
		String url = ask.createProxyServer("127.0.0.1", port);
		assertEquals("reached /proxied", get(url));
		// Closing returns 0 the first time and -1 once the address is no longer open. An address
		// that was never opened also gives -1.
		assertEquals(0, ask.closeProxyServer(url));
		assertEquals(-1, ask.closeProxyServer(url));
		String gm = ask.createGMSSLProxyServer("127.0.0.1", port);
		assertEquals("reached /proxied", get(gm));
		assertEquals(0, ask.closeGMSSLProxyServer(gm));
		assertEquals(-1, ask.closeGMSSLProxyServer("127.0.0.1:1"));
	}

	@Test
	public void iamOneStepLoginsByEveryFactor() throws Exception {
		// One-step IAM login with the stored certificate; ask holds the result just as after a
		// gateway login.
		assertEquals("U-stand-in", ask.authIAMLoginShare(GW, 443, ALIAS, PIN).getUserid());
		assertEquals("userClientAuth _2_ stand-in", last());
		assertNotNull(ask.getAuthResult());
		assertEquals("C0200602", code(() -> ask.fetchAppAttribute("127.0.0.1", 80, "host")).substring(0, 8)); // no app list
		assertEquals(USER, ask.authIAMUserLoginShare(GW, 443, USER, "pw1").getUsername());
		// The SMS request returns the server's JSON text, and smsOf then reads the code the server
		// sent.
		assertTrue(ask.getSMSCode(GW, 443, USER, "uiasDemo").contains("\"code\":\"0\""));
		assertNotNull(ask.authIAMSMSLoginShare(GW, 443, USER, server.smsOf(USER)).getToken());
		// Sets on USER's record the hard OTP that the server will accept.
		user.hardOtp = "654321";
		assertNotNull(ask.authIAMHardOtpLoginShare(GW, 443, USER, "654321").getToken());
		// the soft token from the seed of the last login is what IAM expects
		Date now = new Date();
		// Both sides use the same Date with offset 0, so they work out the same time step and
		// their values must match exactly.
		String otp = ask.getOfflineToken(ctx.getContext(), now);
		assertEquals(new SM3TOTP(SEED).generateSM3TOTP(now, 0), otp);
		assertNotNull(ask.authIAMSoftOtpLoginShare(GW, 443, USER, otp).getToken());
		// A rejected password carries the server's code and message in brackets.
		assertTrue(code(() -> ask.authIAMUserLoginShare(GW, 443, USER, "wrong")).contains("[E1001] login rejected"));
		// Earlier logins in this test had left a result, so this failed login is what cleared it.
		assertNull(ask.getAuthResult());
		assertEquals("C0200501", code(() -> ask.authIAMUserLoginShare("test-api.example", 443, USER, "pw1")).substring(0, 8));
	}

	@Test
	public void iamTwoStepLoginCarriesTheFirstToken() throws Exception {
		// The first factor returns a token that the second step must carry, and the server log
		// shows the first-step request for USER.
		AuthFirstResult first = ask.authFirstUserPwd(GW, 443, USER, "pw1");
		assertEquals("userFirstAuth _4_ stand-in", last());
		ask.getSMSCode(GW, 443, USER, "uiasDemo");
		AuthResult second = ask.authSecondUserSMS(GW, 443, USER, server.smsOf(USER), first.getData().getToken());
		assertTrue(server.isLoggedIn(second.getToken()));
		user.face = "face-data";
		first = ask.authFirstUserFace(GW, 443, USER, "face-data");
		assertTrue(server.isLoggedIn(ask.authSecondUserCert(GW, 443, ALIAS, PIN, first.getData().getToken()).getToken()));
		// A second step that carries an unknown first token is refused with E1004.
		assertTrue(code(() -> ask.authSecondUserPwd(GW, 443, USER, "pw1", "F-none")).contains("[E1004]"));
	}

	@Test
	public void mobileAppsTokenCheckAndAppAttributesOfAnIamToken() throws Exception {
		String token = ask.authIAMUserLoginShare(GW, 443, USER, "pw1").getToken();
		// The app list is read as maps keyed by field name, and the first entry's appCode is the
		// filter passed.
		assertEquals("oa", ask.getMobileAppList(GW, 443, token, "oa").getData().get(0).get("appCode"));
		assertEquals("0", ask.checkToken(GW, 443));
		server.clients.put("c1", "s1");
		assertTrue(new String(ask.getIasAuthAttr(GW, 443, "c1", "s1", token)).contains("\"userCode\":\"stand-in\""));
		// A wrong client secret does not throw. The server's error code comes back inside the
		// returned bytes.
		assertTrue(new String(ask.getIasAuthAttr(GW, 443, "c1", "bad", token)).contains("E1007"));
		ask.logoutIAM(GW, token, 443);
		// After logoutIAM, the same calls return the server's E1002 as a result code instead of
		// throwing.
		assertEquals("E1002", ask.checkToken(GW, 443));
		assertEquals("E1002", ask.getMobileAppList(GW, 443, token, "oa").getCode());
	}

	@Test
	public void selfServicePasswordJobs() throws Exception {
		// getData carries the passId, sessionId and userId that the later steps need.
		PassData pass = ask.getIAMUserPass(GW, 443, USER, 1).getData();
		assertEquals("0", ask.sendIdentifying(GW, 443, pass, 1).getCode());
		UpdatePwdData change = new UpdatePwdData();
		change.setPassId(pass.getPassId());
		change.setSessionId(pass.getSessionId());
		// The code that the server sent after sendIdentifying.
		change.setIdentifyingCode(server.smsOf(USER));
		change.setOldPassword("pw1");
		change.setNewPassword("pw2");
		assertEquals("0", ask.updateIAMPwd(GW, 443, change, pass.getUserId(), 1).getCode());
		assertNotNull(ask.authIAMUserLoginShare(GW, 443, USER, "pw2").getToken());
		assertEquals("E1006", ask.updateIAMPwd(GW, 443, change, pass.getUserId(), 1).getCode()); // code used up
		// addUserPass sets a new password without the old one, and the login with pw3 shows it
		// took effect.
		assertEquals("0", ask.addUserPass(GW, 443, pass.getUserId(), USER, "pw3", "account", 1).getCode());
		assertNotNull(ask.authIAMUserLoginShare(GW, 443, USER, "pw3").getToken());
		// An empty reply gives null here instead of an exception.
		assertNull(ask.getIAMUserPass("test-api.example", 443, USER, 1));
	}

	@Test
	public void keyedOtpAndPasswordEncryption() throws Exception {
		// No login has handed over a seed yet, so the offline token cannot be made.
		assertTrue(code(() -> ask.getOfflineToken(ctx.getContext(), new Date())).startsWith("C0200503"));
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		// The seed is encrypted to the stored certificate's public key, so getOtpCodeWithKey must
		// decrypt it with the key under ALIAS and PIN.
		rsa.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
		// A fixed time in milliseconds keeps both OTPs on the same step.
		Date time = new Date(1_700_000_000_000L);
		String otp = ask.getOtpCodeWithKey(Base64.getEncoder().encodeToString(rsa.doFinal(SEED)), ALIAS, PIN, time, 8);
		SM3TOTP expected = new SM3TOTP(SEED);
		expected.setDigits(8);
		assertEquals(expected.generateSM3TOTP(time, 0), otp);
		// The AES key and IV both come from SHA-256 of the key string: bytes 0 to 15 are the key
		// and bytes 16 to 31 the IV, used with CBC and PKCS#5 padding. Decrypting the Base64
		// result must give back the plaintext.
		byte[] hash = java.security.MessageDigest.getInstance("SHA-256").digest("k".getBytes());
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(hash, 0, 16, "AES"),
				new javax.crypto.spec.IvParameterSpec(hash, 16, 16));
		assertEquals("secret", new String(aes.doFinal(Base64.getDecoder().decode(ask.encryptPwd("k", "secret")))));
	}

	@Test
	public void credentialXmlHoldsAVerifyingSignature() throws Exception {
		AuthenticationSupport as = auth.createAuthenticationSupport();
		String xml = as.createAuthCredential(ALIAS, PIN, "app1", "the original");
		// createAuthCredential marks its XML as version 1.1, while createAuthXmlWithVersion below
		// gives 1.0.
		assertTrue(xml, xml.contains("<version>1.1</version>") && xml.contains("<app_id>app1</app_id>"));
		// Adding 8 skips the opening <attach> tag, leaving the Base64 of the CMS signed data.
		String attach = xml.substring(xml.indexOf("<attach>") + 8, xml.indexOf("</attach>"));
		CMSSignedData p7 = new CMSSignedData(Base64.getDecoder().decode(attach));
		SignerInformation signer = p7.getSignerInfos().getSigners().iterator().next();
		// The signer's certificate is found inside the CMS by the signer id, and then used to
		// verify the signature.
		X509CertificateHolder holder = (X509CertificateHolder) p7.getCertificates().getMatches(signer.getSID()).iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder)));
		// The signed data carries the original itself, attached.
		assertEquals("the original", new String((byte[]) p7.getSignedContent().getContent(), StandardCharsets.UTF_8));
		// Both PIN variants put the PIN in key_pin at the start of the body.
		assertTrue(as.createAuthCredentialWithPin(ALIAS, PIN, "app1").contains("<body><key_pin>1234</key_pin>"));
		assertTrue(as.authCredentialXMLAddPin(ALIAS, PIN, "app1").contains("<body><key_pin>1234</key_pin><app_id>"));
		assertTrue(as.createAuthXmlWithVersion(ALIAS, PIN, "app1", "o").contains("<version>1.0</version>"));
		// A wrong PIN gives the same code as a wrong-PIN login.
		assertTrue(code(() -> as.createAuthCredential(ALIAS, "9999", "app1")).startsWith("C0200202"));
	}

	@Test
	public void uiasBindingAndDeviceTotp() throws Exception {
		UiasUtil uias = UiasUtil.init(ctx.getContext());
		// Before regInfo the device is not bound, so no token is made.
		assertTrue(code(() -> uias.getToken("g1", "d1", "202612160930")).startsWith("C0200004"));
		uias.regInfo(GW, 443, "g1", "d1");
		assertEquals("d1", server.devices.get("g1"));
		String totp = uias.getToken("g1", "d1", "202612160930");
		assertTrue(totp.matches("\\d{6}"));
		// For the same time string getTokenNoReg gives the same six digits; a minute later the
		// digits differ.
		assertEquals(totp, uias.getTokenNoReg("g1", "d1", "202612160930"));
		assertFalse(totp.equals(uias.getTokenNoReg("g1", "d1", "202612160931")));
		uias.unRegInfo(GW, 443, "g1", "d1");
		assertTrue(server.devices.isEmpty());
		assertTrue(code(() -> uias.getToken("g1", "d1", "202612160930")).startsWith("C0200004"));
		// unRegInfo returns nothing, so the lambda returns null to fit Callable. A second
		// unbinding is refused with a message containing "not bound".
		assertTrue(code(() -> {
			uias.unRegInfo(GW, 443, "g1", "d1");
			return null;
		}).contains("not bound"));
	}
}
