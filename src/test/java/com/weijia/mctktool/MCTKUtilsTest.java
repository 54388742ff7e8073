/*
 * Robolectric tests that drive MCTKUtils through a certificate's life against a BusinessServer:
 * applying, looking it up, revoking, changing the PIN, P1 and detached signing, and SM2 decryption
 * of a session key. Class setup builds the LocalHost once, registers the licence server and the
 * business server on it, and gives user u1 the activation code JH001. Each test opens the toolkit
 * behind the licence gate before it runs and closes it after. The helper await turns each callback
 * into a return value, and verifies checks signatures on its own against the certificate the
 * server issued.
 */
package com.weijia.mctktool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.mellavan.omp.stub.BusinessServer;
import com.mellavan.omp.stub.LicenceServer;
import com.mellavan.omp.stub.LocalHost;
import com.mellavan.omp.stub.StubCa;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.com.talvevo.mctk.BehindGate;
import cn.com.talvevo.mctk.common.constant.PNXConfigConstant;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.init.PNXClientContext;

/**
 * MCTKUtils as the screens call it, behind the licence gate, against the business-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MCTKUtilsTest {

    /**
     * Base URLs; each call appends its own path, such as shihua/apply/cert.
     */
    private static final String CA = "https://portal.example/v3/api/ca/";
    private static final String INNER = "https://203.0.113.10:8098/v2/";
    /**
     * Used for applying and signing; only changedPinSignsAndTheOldOneIsRefused replaces it, with
     * Bb222222.
     */
    private static final String PIN = "Aa111111";

    private static LocalHost host;
    private static BusinessServer server;
    /**
     * Holds PNXConfigConstant.CACHEDIR as it was before the tests so that stop can put it back.
     */
    private static String cacheDir;

    /**
     * Set again for each test instance, from getUtil.
     */
    private final MCTKUtils util = MCTKUtils.getUtil();
    private Context ctx;
    private PNXClientContext core;

    @BeforeClass
    public static void start() throws Exception {
        // The host must exist before the licence server and business server are attached to it.
        host = new LocalHost().useAsProxy();
        LicenceServer.register(host);
        server = new BusinessServer(host);
        // The only code registered, so apply("JH001") succeeds and apply("WRONG") is refused.
        server.activationCode("u1", "JH001");
        cacheDir = PNXConfigConstant.CACHEDIR;
    }

    @AfterClass
    public static void stop() throws Exception {
        host.close();
        PNXConfigConstant.CACHEDIR = cacheDir;
    }

    /** Behind the gate: the state a passing findKeyType leaves (soft key store, mode chosen, modules reset). */
    @Before
    public void behindGate() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // core is kept so that close can shut the same context after the test.
        core = BehindGate.openMctk(ctx);
    }

    @After
    public void close() {
        // In closedGateEndsWithTheLicenceCode this is the second close, because that test has
        // already closed the gate.
        BehindGate.closeMctk(core);
    }

    /**
     * Lets a lambda start an asynchronous MCTKUtils call with the listener that await supplies.
     */
    public interface Call {
        void run(CallbackListener cb) throws Exception;
    }

    /** The callback's response, from whichever thread it comes. */
    public static JSONObject await(Call call) throws Exception {
        // A one-element array, because the anonymous listener can only write into an effectively
        // final local.
        JSONObject[] out = new JSONObject[1];
        CountDownLatch done = new CountDownLatch(1);
        call.run(new CallbackListener() {
            @Override
            public void onFinish(JSONObject response) {
                out[0] = response;
                done.countDown();
            }

            @Override
            public void onError(Exception e) {
                // An error becomes a JSON object holding only "error", so await always returns a
                // JSONObject and the caller's assertions on code or msg decide the outcome.
                out[0] = new JSONObject();
                out[0].put("error", String.valueOf(e));
                done.countDown();
            }
        });
        // Blocks for up to 60 seconds until either callback counts the latch down, and fails with
        // "no callback" if neither does.
        assertTrue("no callback", done.await(60, TimeUnit.SECONDS));
        return out[0];
    }

    /**
     * Applicant data is fixed; only the activation code and signatureMethod vary, and the raw
     * response is returned without checking it.
     */
    private JSONObject apply(String authCode, String signatureMethod) throws Exception {
        return await(cb -> util.applyCert(ctx, PIN, CA + "shihua/apply/cert", "u1", "companyCert", "ORG1", "示例公司",
                "userTypeuser", "13800000000", "squareSeal", "365", "2022-05-09 17:38:38", signatureMethod, "单位地址",
                authCode, cb));
    }

    /** Applies with the right code (an RSA key); returns the new serial. */
    private String applied() throws Exception {
        return applied("示例单位");
    }

    private String applied(String signatureMethod) throws Exception {
        JSONObject r = apply("JH001", signatureMethod);
        // Here code is compared as the string "200"; on failure the message shows the whole
        // response.
        assertEquals(r.toJSONString(), "200", r.get("code").toString());
        // The serial is read back from what util stored, not from the response.
        return util.getstringSeriasNum(ctx);
    }

    /**
     * Picks SM3withSM2 or SHA256withRSA from the issued certificate's key, verifies the UTF-8
     * bytes of data, and expects the signature as Base64.
     */
    private static boolean verifies(String serial, String data, String signature) throws Exception {
        boolean sm2 = StubCa.isSm2(server.find(serial).cert.getSubjectPublicKeyInfo());
        Signature s = Signature.getInstance(sm2 ? "SM3withSM2" : "SHA256withRSA", StubCa.BC);
        s.initVerify(new JcaX509CertificateConverter().setProvider(StubCa.BC)
                .getCertificate(server.find(serial).cert).getPublicKey());
        s.update(data.getBytes(StandardCharsets.UTF_8));
        return s.verify(Base64.getDecoder().decode(signature));
    }

    @Test
    public void applyStoresTheCertificateAndItsSerial() throws Exception {
        // The store must be empty at the start of each test.
        assertEquals(0, util.certCount(ctx));
        String serial = applied();
        // The stored serial is the issued certificate's serial as upper-case hex; for example,
        // serial 255 would be "FF".
        assertEquals(serial, server.issued.get(server.issued.size() - 1).cert.getSerialNumber().toString(16).toUpperCase());
        assertEquals(serial, SharedPreferencesUtil.getinstance(ctx).getString("stringSeriasNum"));
        assertEquals(1, util.certCount(ctx));
        assertEquals(serial, util.getCertSeriasNum(ctx));
        // The lookup must match a lower-case serial, and a serial that was never issued gives
        // false.
        assertTrue(util.isHavaCert(ctx, serial.toLowerCase()));
        assertFalse(util.isHavaCert(ctx, "12F32AC00969D4039D1F352CDAAE18D7"));
    }

    @Test
    public void logoffRevokesAtTheServerAndRemovesTheLocalCertificate() throws Exception {
        String serial = applied();
        JSONObject r = await(cb -> util.logoffCert(INNER + "shihua/revoke/cert", "16", "companyCert", serial, cb));
        // For revocation, code is read as an int 200.
        assertEquals(r.toJSONString(), 200, r.getIntValue("code"));
        // The revocation must reach the server's CA, and the local copy must be gone.
        assertTrue(server.ca.isRevoked(serial));
        assertEquals(0, util.certCount(ctx));
    }

    @Test
    public void changedPinSignsAndTheOldOneIsRefused() throws Exception {
        String serial = applied();
        // A changed PIN reports code "1", not the "200" that applying returns.
        assertEquals("1", await(cb -> util.changePwd(serial, PIN, "Bb222222", cb)).get("code").toString());
        JSONObject old = await(cb -> util.p1Sign(ctx, serial, "uuid-1", PIN, cb));
        // The old PIN gives code 0 with a message starting C0200002.
        assertEquals(0, Integer.parseInt(old.get("code").toString()));
        assertTrue(old.getString("msg"), old.getString("msg").startsWith("C0200002"));
        JSONObject signed = await(cb -> util.p1Sign(ctx, serial, "uuid-1", "Bb222222", cb));
        assertEquals(1, Integer.parseInt(signed.get("code").toString()));
        assertTrue(verifies(serial, "uuid-1", signed.getString("data")));
    }

    @Test
    public void detachedSignatureVerifiesOnlyForItsText() throws Exception {
        String serial = applied();
        // The signing call takes Base64 text ("123" encodes to "MTIz"), while detachVsign at 208
        // is given the plain text "123".
        String data = Base64.getEncoder().encodeToString("123".getBytes(StandardCharsets.UTF_8));
        JSONObject signed = await(cb -> util.detachSignShihua(serial, data, PIN, cb));
        assertEquals(1, Integer.parseInt(signed.get("code").toString()));
        String p7 = signed.get("data").toString();
        assertEquals(1, await(cb -> util.detachVsign(serial, p7, "123", cb)).getIntValue("code"));
        JSONObject other = await(cb -> util.detachVsign(serial, p7, "124", cb));
        // Verifying the same signature against "124" must give code 0 with a message starting
        // C0200009.
        assertEquals(0, other.getIntValue("code"));
        assertTrue(other.getString("msg"), other.getString("msg").startsWith("C0200009"));
    }

    @Test
    public void sm2CertificateSignsAndDecrypts() throws Exception {
        String serial = applied("SM2");
        assertTrue(StubCa.isSm2(server.find(serial).cert.getSubjectPublicKeyInfo()));
        JSONObject signed = await(cb -> util.p1Sign(ctx, serial, "uuid-sm2", PIN, cb));
        assertEquals(signed.toJSONString(), 1, Integer.parseInt(signed.get("code").toString()));
        assertTrue(verifies(serial, "uuid-sm2", signed.getString("data")));
        // This secret is what the final decryption must yield; notifyHavaCert with the serial runs
        // before the fetch.
        server.item("D2").secretKey = "session-key-D2";
        await(cb -> util.notifyHavaCert(CA + "api/client/v1/notifyEncode", "D2", serial, cb));
        // fastjson's result goes back to text so that Gson can map it onto GetFdcjieMBean.
        GetFdcjieMBean bean = new Gson().fromJson(await(cb -> util.getFdcjiamData(
                CA + "api/client/v1/getDecryptedSecretKeyForDecode", "D2", cb)).toJSONString(), GetFdcjieMBean.class);
        // The fetched decryptedSecretKey is opened with this certificate's key under the PIN.
        JSONObject plain = await(cb -> util.aSymmetricDecryptionSyn(ctx, serial, bean.getData().getDecryptedSecretKey(),
                PIN, cb));
        assertEquals(plain.toJSONString(), "session-key-D2", plain.get("data"));
    }

    @Test
    public void wrongActivationCodeIssuesNothing() throws Exception {
        // The issued count is taken first to prove the refusal issued no certificate.
        int before = server.issued.size();
        JSONObject r = apply("WRONG", "示例单位");
        assertNotEquals("200", r.get("code").toString());
        // The exact message "激活码错误" is expected.
        assertEquals("激活码错误", r.getString("msg"));
        assertEquals(before, server.issued.size());
        assertEquals(0, util.certCount(ctx));
    }

    @Test
    public void unknownSerialIsRefusedLocallyAndByTheServer() throws Exception {
        applied();
        // An unknown serial is refused on the device itself with C0100001.
        JSONObject local = await(cb -> util.p1Sign(ctx, "ABCDEF01", "uuid", PIN, cb));
        assertEquals(0, Integer.parseInt(local.get("code").toString()));
        assertTrue(local.getString("msg"), local.getString("msg").startsWith("C0100001"));
        // The server's refusal must name the serial it was sent.
        JSONObject remote = await(cb -> util.updateCert(ctx, CA + "shihua/update/cert", "u1", "companyCert",
                "ABCDEF01", "ORG1", "JH001", PIN, cb));
        assertTrue(remote.getString("msg"), remote.getString("msg").contains("ABCDEF01"));
    }

    @Test
    public void closedGateEndsWithTheLicenceCode() throws Exception {
        // Closing the gate early makes the asynchronous apply report a C04 message through the
        // callback, while p1Sign throws PNXClientException directly.
        BehindGate.closeMctk(core);
        JSONObject r = apply("JH001", "示例单位");
        assertTrue(r.getString("msg"), r.getString("msg").startsWith("C04"));
        assertEquals(0, util.certCount(ctx));
        try {
            // Passing a null callback is enough here, because the call is expected to throw before
            // it uses the callback.
            util.p1Sign(ctx, "ABCDEF01", "uuid", PIN, null);
            fail("signed without a licence");
        } catch (PNXClientException e) {
            assertTrue(e.getErrorCode(), e.getErrorCode().startsWith("C04"));
        }
    }
}
