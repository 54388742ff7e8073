/*
 * Drives GatherActivity end to end under Robolectric against LicenceServer, PortalSignIn and
 * BusinessServer, all served through one proxying LocalHost that is set up once per class. Before
 * each test a fresh portal user gets a token and an activation code, the "gl" preferences are
 * filled as a login would leave them, and a core is opened with BehindGate.openMctk and closed
 * after the test. Tests open the screen, click items one interval apart, fill the dialogs each
 * flow brings and wait for a toast. They then check what the servers recorded and what MCTKUtils
 * sees in the device store. Where a certificate must already exist, issued() applies for one
 * directly through MCTKUtils.
 */
package com.mellavan.omp;

import static com.mellavan.omp.LoginActivityTest.await;
import static com.mellavan.omp.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.talvevo.mctk.BehindGate;
import cn.com.talvevo.mctk.cert.PNXCertContext;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.cert.support.CertSupport;
import cn.com.talvevo.mctk.common.constant.PNXConfigConstant;
import cn.com.talvevo.mctk.common.init.PNXClientContext;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.client.android.Intents;
import com.mellavan.omp.stub.BusinessServer;
import com.mellavan.omp.stub.LicenceServer;
import com.mellavan.omp.stub.LocalHost;
import com.mellavan.omp.stub.PortalSignIn;
import com.weijia.mctktool.MCTKUtils;
import com.weijia.mctktool.MCTKUtilsTest;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The certificate home as a logged-in user meets it, behind the licence gate, against the portal sign-in and
 * business-server stand-ins: activation, PIN, certificate info and each QR business type, checked at the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class GatherActivityTest {

    /**
     * TOKEN goes both into the portal's token map and into the prefs; CODE is registered for every
     * user; PIN is the PIN each certificate from issued() is applied with.
     */
    private static final String TOKEN = "tok-gather", CODE = "JH-2001", PIN = "Aa111111";
    /**
     * Shared by all tests: created in startHost and closed in stopHost.
     */
    private static LocalHost host;
    private static PortalSignIn portal;
    private static BusinessServer server;
    /**
     * PNXConfigConstant.CACHEDIR is a static field; its value at class start is kept here and
     * restored in stopHost.
     */
    private static String cacheDir;
    /** A new user id each test: the business server keeps what it issued */
    private static int users;
    /**
     * The current test's portal user; tests set caState and pin to steer the flows and read pin
     * back to see what the portal stored.
     */
    private PortalSignIn.User user;
    private PNXClientContext core;
    private Context ctx;

    @BeforeClass
    public static void startHost() throws Exception {
        // useAsProxy returns the host itself, so every registration below serves through the same
        // proxy.
        host = new LocalHost().useAsProxy();
        LicenceServer.register(host);
        portal = PortalSignIn.register(host);
        server = new BusinessServer(host);
        server.signIn(portal);
        cacheDir = PNXConfigConstant.CACHEDIR;
    }

    @AfterClass
    public static void stopHost() throws Exception {
        host.close();
        PNXConfigConstant.CACHEDIR = cacheDir;
    }

    /** A user as login leaves them (token, prefs), and an empty key store behind the gate. */
    @Before
    public void loggedInBehindGate() throws Exception {
        // The id is "20" followed by the pre-incremented counter: the first test gets "201", the
        // second "202", the tenth "2010". A fresh id keeps certificates issued in earlier tests
        // from counting for this one.
        user = portal.add(new PortalSignIn.User("lisi", "Aa123456", "20" + ++users, "91110000MA0000001X", "1", "示例单位有限公司"));
        portal.tokens.put(TOKEN, user);
        // The same CODE works for every test because it is registered against each new user id.
        server.activationCode(user.id, CODE);
        ctx = RuntimeEnvironment.getApplication();
        // Camera permission is granted up front; deniedPermissionClosesTheScreen shows what
        // happens without it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // commit() writes synchronously, so the values are in place before the activity reads
        // them.
        ctx.getSharedPreferences("gl", Context.MODE_PRIVATE).edit().putString("access_token", TOKEN)
                .putString("userid", user.id).putString("companyCode", user.creditCode)
                .putString("companyName", user.companyName).putString("loginAccount", user.username)
                .putString("accountId", user.username).putString("userType", "应用唯一标识").commit();
        core = BehindGate.openMctk(ctx);
    }

    @After
    public void close() {
        BehindGate.closeMctk(core);
    }

    // ---------------------------------------------------------------- activation and PIN

    @Test
    public void newActivationDeletesTheOldCertificateAppliesAndSetsThePin() throws Exception {
        // A certificate is issued first so the test can see it replaced.
        String old = issued();
        // With caState "01" the new-issue item first shows a confirming dialog, then the code
        // dialog.
        user.caState = "01";
        GatherActivity a = open();
        click(a, R.id.ll_xqjh);
        confirm(dialog(R.id.confirm));
        Dialog code = dialog(R.id.tv_title);
        assertEquals("请输入新签激活码", text(code, R.id.tv_title));
        type(code, R.id.et_jqm, CODE);
        confirm(code);
        Dialog pin = dialog(R.id.et_jqm_lod);
        assertEquals("请设置PIN码", text(pin, R.id.tv_title));
        // Setting the first PIN needs no old PIN, so the old-PIN field is hidden.
        assertEquals(View.GONE, pin.findViewById(R.id.et_jqm_lod).getVisibility());
        type(pin, R.id.et_jqm, "Bb123456");
        confirm(pin);
        awaitToast("新签激活成功");
        assertEquals("Bb123456", user.pin);
        String serial = MCTKUtils.getUtil().getstringSeriasNum(ctx);
        // The device's serial differs from the old one, belongs to this user at the server, is the
        // only certificate on the device and signs with the new PIN.
        assertNotEquals(old, serial);
        assertEquals(user.id, server.find(serial).userId);
        assertEquals(1, MCTKUtils.getUtil().certCount(ctx));
        assertTrue(signs(serial, "Bb123456"));
    }

    @Test
    public void updateActivationRenewsTheCertificateWithThePortalsPin() throws Exception {
        String old = issued();
        // With caState "02" no PIN dialog appears; the renewal uses the PIN the portal holds, set
        // here to PIN.
        user.caState = "02";
        user.pin = PIN;
        GatherActivity a = open();
        click(a, R.id.ll_gxjh);
        Dialog code = dialog(R.id.tv_title);
        assertEquals("请输入更新激活码", text(code, R.id.tv_title));
        type(code, R.id.et_jqm, CODE);
        confirm(code);
        awaitToast("证书签发成功");
        String serial = MCTKUtils.getUtil().getstringSeriasNum(ctx);
        // The old serial is revoked, the new certificate has the same subject, and only the new
        // one is on the device.
        assertTrue(server.ca.isRevoked(old));
        assertEquals(server.find(old).cert.getSubject(), server.find(serial).cert.getSubject());
        assertTrue(MCTKUtils.getUtil().isHavaCert(ctx, serial));
        assertFalse(MCTKUtils.getUtil().isHavaCert(ctx, old));
    }

    @Test
    public void reissueActivationDeletesTheOldCertificateAndKeepsTheInitialPin() throws Exception {
        String old = issued();
        user.caState = "03";
        GatherActivity a = open();
        click(a, R.id.ll_bqjh);
        confirm(dialog(R.id.confirm));
        Dialog code = dialog(R.id.tv_title);
        assertEquals("请输入补签激活码", text(code, R.id.tv_title));
        type(code, R.id.et_jqm, CODE);
        confirm(code);
        // Cancelling the PIN dialog keeps the initial PIN, and a toast then names it.
        dialog(R.id.et_jqm_lod).findViewById(R.id.cancel).performClick();
        awaitToast("补签成功");
        assertTrue(ShadowToast.showedToast("初始PIN码为Aa111111"));
        assertEquals(PIN, user.pin);
        assertTrue(server.ca.isRevoked(old));
        String serial = MCTKUtils.getUtil().getstringSeriasNum(ctx);
        assertEquals(1, MCTKUtils.getUtil().certCount(ctx));
        assertTrue(signs(serial, PIN));
    }

    @Test
    public void findPinShowsThePortalsPin() throws Exception {
        issued();
        // The toast carries the portal user's pin, which differs from the PIN the certificate was
        // applied with.
        user.pin = "Cc123456";
        click(open(), R.id.ll_zhpm);
        awaitToast("Cc123456");
    }

    @Test
    public void changePinChangesItInTheStoreAndAtThePortal() throws Exception {
        String serial = issued();
        click(open(), R.id.ll_xgpm);
        Dialog pin = dialog(R.id.et_jqm_lod);
        assertEquals("请输入PIN码", text(pin, R.id.tv_title));
        // Both fields are used here: et_jqm_lod takes the current PIN and et_jqm the new one.
        type(pin, R.id.et_jqm_lod, PIN);
        type(pin, R.id.et_jqm, "Dd123456");
        confirm(pin);
        awaitToast("修改Pin码成功");
        assertEquals("Dd123456", user.pin);
        // After the change the key signs only with the new PIN.
        assertTrue(signs(serial, "Dd123456"));
        assertFalse(signs(serial, PIN));
    }

    @Test
    public void certificateInfoShowsAndHidesAndLongPressGivesTheSerial() throws Exception {
        String serial = issued();
        GatherActivity a = open();
        TextView id = a.findViewById(R.id.tv_certid);
        ImageView eye = a.findViewById(R.id.iv_show);
        // The serial starts masked as eight asterisks.
        assertEquals("********", id.getText().toString());
        click(a, R.id.iv_show);
        assertEquals(serial, id.getText().toString());
        // The eye icon is identified by the resource it was created from.
        assertEquals(R.mipmap.cert_openeye, shadowOf(eye.getDrawable()).getCreatedFromResId());
        eye.performClick(); // too soon after the last: refused
        assertEquals(serial, id.getText().toString());
        // click() first idles a second, so this press is accepted and masks the serial again.
        click(a, R.id.iv_show);
        assertEquals("********", id.getText().toString());
        assertEquals(R.mipmap.cert_closeeye, shadowOf(eye.getDrawable()).getCreatedFromResId());
        // The long press leads to a toast with the serial, which may come later, so it is awaited.
        a.findViewById(R.id.iv_showSri).performLongClick();
        await(() -> serial.equals(ShadowToast.getTextOfLatestToast()));
        click(a, R.id.iv_back);
        assertTrue(a.isFinishing());
    }

    // ---------------------------------------------------------------- QR business types

    @Test
    public void scanLoginSignsTheUuidAndTheServerVerifiesIt() throws Exception {
        String serial = issued();
        // server.item(bizNo) is the business server's record for one QR: the test presets what the
        // server answers and later reads back what the app uploaded.
        server.item("L1").signData = "uuid-L1";
        // The QR JSON carries bizNo and bizType, and bizType picks the flow; signData here is the
        // same uuid the QR carries.
        withPin(scan(open(), "{\"bizNo\":\"L1\",\"bizType\":\"login\",\"uuid\":\"uuid-L1\"}"));
        awaitToast("扫码登录/信息获取成功");
        assertTrue(server.item("L1").signatureVerified);
        assertEquals(serial, server.item("L1").signSerial);
    }

    @Test
    public void collSignSignsTheServersDigest() throws Exception {
        String serial = issued();
        server.item("C1").signData = "digest-C1";
        // certSn names the certificate the server asks the app to use: the one just issued.
        server.item("C1").certSn = serial;
        withPin(scan(open(), "{\"bizNo\":\"C1\",\"bizType\":\"collSign\"}"));
        awaitToast("签名验证成功");
        assertTrue(server.item("C1").signatureVerified);
    }

    @Test
    public void signStrUploadsADetachedSignatureTheServerVerifies() throws Exception {
        String serial = issued();
        server.item("S1").signData = "合同原文 S1";
        withPin(scan(open(), "{\"bizNo\":\"S1\",\"bizType\":\"signStr\"}"));
        awaitToast("detach签名成功");
        assertTrue(server.item("S1").signatureVerified);
        assertEquals(serial, server.item("S1").signSerial);
    }

    @Test
    public void signsealRunsTheScanToSignFlow() throws Exception {
        issued();
        server.item("P1").signData = "印章数据 P1";
        withPin(scan(open(), "{\"bizNo\":\"P1\",\"bizType\":\"signseal\"}"));
        awaitToast("签名验证成功");
        assertTrue(server.item("P1").signatureVerified);
    }

    @Test
    public void enStrChoosesTheEncryptionCertificate() throws Exception {
        String serial = issued();
        // enStr brings no PIN dialog; the app reports the serial of the certificate it chose as
        // certSn.
        scan(open(), "{\"bizNo\":\"E1\",\"bizType\":\"enStr\"}");
        awaitToast("非对称加密成功!");
        assertEquals(serial, server.item("E1").certSn);
    }

    @Test
    public void deStrDecryptsWhatTheServerEncrypted() throws Exception {
        String serial = issued();
        // secretKey is the plain text the server encrypts for certSn; the app uploads the
        // decrypted text and a status.
        server.item("D1").secretKey = "机密文本 D1";
        server.item("D1").certSn = serial;
        withPin(scan(open(), "{\"bizNo\":\"D1\",\"bizType\":\"deStr\"}"));
        awaitToast("非对称解密成功！");
        assertEquals("机密文本 D1", server.item("D1").decodeData);
        assertEquals("true", server.item("D1").decStatus);
    }

    @Test
    public void batchDeStrDecryptsEachItemAndUploadsAll() throws Exception {
        String serial = issued();
        // Three items are decrypted one by one; results are keyed by index as a string, so "1" is
        // the second item.
        server.item("B1").batch = Arrays.asList("第一份", "第二份", "第三份");
        server.item("B1").certSn = serial;
        withPin(scan(open(), "{\"bizNo\":\"B1\",\"bizType\":\"batchDeStr\"}"));
        awaitToast("扫码批量解密结果上传成功");
        assertEquals("第二份", server.item("B1").batchResults.get("1"));
        assertEquals(3, server.item("B1").batchResults.size());
    }

    @Test
    public void clientEncryptThenClientDecryptRecoverTheSessionKey() throws Exception {
        String serial = issued();
        server.item("K1").secretKey = "session-key-K1";
        GatherActivity a = open();
        // Neither client step goes through withPin; both read and write the same item, K1.
        scan(a, "{\"bizNo\":\"K1\",\"bizType\":\"client_encrypt\"}");
        awaitToast("通知成功");
        assertEquals(serial, server.item("K1").certSn);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        scan(a, "{\"bizNo\":\"K1\",\"bizType\":\"client_decrypt\"}");
        await(() -> ShadowToast.getTextOfLatestToast().contains("解密结果正确"));
        assertEquals("session-key-K1", server.item("K1").decodeData);
        // Unlike deStr, which records "true", this flow records the status "1".
        assertEquals("1", server.item("K1").decStatus);
    }

    // ---------------------------------------------------------------- error paths

    @Test
    public void expiredTokenSendsTheUserBackToLogin() throws Exception {
        // Without its portal entry, the token in the prefs is answered as expired.
        portal.tokens.remove(TOKEN);
        GatherActivity a = open();
        assertEquals("登录已过期，请重新登录", ((TextView) a.findViewById(R.id.tv_tip)).getText().toString());
        click(a, R.id.ll_xqjh);
        awaitToast("用户登录已过期请重新登录！");
        // The screen opens the login screen and finishes itself.
        assertEquals(LoginallActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void emptyActivationCodeAndMalformedPinAreRefused() throws Exception {
        user.caState = "01";
        GatherActivity a = open();
        click(a, R.id.ll_xqjh);
        Dialog code = dialog(R.id.tv_title);
        // Confirming with an empty code field is refused, and the dialog stays open.
        confirm(code);
        assertEquals("激活码不能为空！", ShadowToast.getTextOfLatestToast());
        assertTrue(code.isShowing());
        type(code, R.id.et_jqm, CODE);
        confirm(code);
        Dialog pin = dialog(R.id.et_jqm_lod);
        // Refused in turn: digits only, lowercase letters only, and a mixed seven-character
        // string; eight-character PINs such as Bb123456 are accepted elsewhere.
        for (String bad : new String[] {"12345678", "abcdefgh", "Ab12345"}) {
            type(pin, R.id.et_jqm, bad);
            confirm(pin);
            assertEquals("新PIN码不符合规则！", ShadowToast.getTextOfLatestToast());
        }
        assertTrue(pin.isShowing());
        // The fresh user still has no PIN at the portal.
        assertEquals(null, user.pin);
    }

    @Test
    public void invalidOrCancelledScanIsRefused() throws Exception {
        issued();
        GatherActivity a = open();
        // Text that is not the expected JSON is refused; scan(a, null) returns RESULT_CANCELED
        // with no data.
        scan(a, "just text");
        assertEquals("无效二维码", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        scan(a, null);
        assertEquals("扫码取消", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chosenCertificateNotOnTheDeviceIsRefused() throws Exception {
        issued();
        // Two certificates are issued, then the second is deleted from the local store by its
        // alias.
        String gone = issued();
        CertSupport certs = PNXCertContext.getInstance(core).createCertSupport();
        for (CertEntry c : certs.getCertList()) {
            if (c.getStringSerialNumber().equals(gone)) {
                certs.deleteCkID(c.getAilas());
            }
        }
        scan(open(), "{\"bizNo\":\"N1\",\"bizType\":\"enStr\"}");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        // The chooser still offers two entries; picking the second leads to a toast, and no certSn
        // reaches the server.
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        awaitToast("无此证书！");
        assertEquals(null, server.item("N1").certSn);
    }

    @Test
    public void withoutALicenceActivationEndsWithTheLicenceCode() throws Exception {
        // With the core closed before the flow, activation ends in a toast starting with C04, and
        // the server issues nothing for this user.
        BehindGate.closeMctk(core);
        user.caState = "01";
        GatherActivity a = open();
        click(a, R.id.ll_xqjh);
        Dialog code = dialog(R.id.tv_title);
        type(code, R.id.et_jqm, CODE);
        confirm(code);
        await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("C04"));
        assertEquals(0, server.issued.stream().filter(i -> i.userId.equals(user.id)).count());
    }

    @Test
    public void deniedPermissionClosesTheScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        GatherActivity a = open();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // The screen asks for the camera with request code 5; the test answers that request itself
        // with a denial.
        assertEquals(5, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(asked.requestedPermissions));
        a.onRequestPermissionsResult(5, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(a.isFinishing());
    }

    @Test
    public void portalScreenOpensTheCertificateHome() {
        HtmlActivity html = Robolectric.buildActivity(HtmlActivity.class).setup().get();
        html.findViewById(R.id.btn_gather).performClick();
        assertEquals(GatherActivity.class.getName(),
                shadowOf(html).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void myScanOpens() {
        GatherActivity a = open();
        // Starts MyScan as the screen's scan does, then builds MyScan from the captured intent to
        // check that its scanner view is shown.
        new com.google.zxing.integration.android.IntentIntegrator(a).setCaptureActivity(MyScan.class).initiateScan();
        Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
        MyScan scan = Robolectric.buildActivity(MyScan.class, intent).setup().get();
        assertTrue(scan.findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner).isShown());
    }

    // ---------------------------------------------------------------- helpers

    /** A certificate applied for the user through MCTKUtils (PIN Aa111111); its serial. */
    private String issued() throws Exception {
        // MCTKUtilsTest.await turns the callback-based applyCert into a returned JSONObject; the
        // arguments come from the current user, PIN and CODE.
        JSONObject r = MCTKUtilsTest.await(cb -> MCTKUtils.getUtil().applyCert(ctx, PIN,
                "https://portal.example/v3/api/ca/shihua/apply/cert", user.id, "companyCert", user.creditCode,
                user.companyName, "应用唯一标识", user.username, "squareSeal", "365", "2022-05-09 17:38:38", "示例单位",
                "单位地址", CODE, cb));
        // A code of "200" means issued, and "data" holds the serial; the message shows the whole
        // answer on failure.
        assertEquals(r.toJSONString(), "200", r.get("code").toString());
        return r.getString("data");
    }

    private boolean signs(String serial, String pin) throws Exception {
        // p1Sign signs "check" with the serial's key; any code other than "1", such as after a
        // wrong PIN, gives false.
        return "1".equals(MCTKUtilsTest.await(cb -> MCTKUtils.getUtil().p1Sign(ctx, serial, "check", pin, cb))
                .get("code").toString());
    }

    /** The screen, once its first certificate query has answered (the card shows, or the tip says why not). */
    private static GatherActivity open() {
        GatherActivity a = Robolectric.buildActivity(GatherActivity.class).setup().get();
        // setup() returns before the first certificate query answers; waiting for the card or tip
        // means later clicks meet a settled screen.
        await(() -> a.findViewById(R.id.cv_certinfo).getVisibility() == View.VISIBLE
                || ((TextView) a.findViewById(R.id.tv_tip)).getText().length() > 0);
        return a;
    }

    /** A click on the screen, one click interval after the last. */
    private static void click(Activity a, int id) {
        // Advancing the main clock a second gets past the screen's click interval and runs
        // anything pending; two bare clicks in a row are refused, as certificateInfo shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        a.findViewById(id).performClick();
    }

    /** Scan as MyScan would answer it: text, or null for a cancelled scan; returns the screen. */
    private static GatherActivity scan(GatherActivity a, String qr) {
        click(a, R.id.ll_sys);
        // The scan item starts MyScan for a result. The test never runs the camera but hands back
        // RESULT_OK with the text in Intents.Scan.RESULT, or RESULT_CANCELED with no data for
        // null.
        await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MyScan.class.getName(), started.intent.getComponent().getClassName());
        shadowOf(a).receiveResult(started.intent, qr == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                qr == null ? null : new Intent().putExtra(Intents.Scan.RESULT, qr));
        // Runs what the result handler posted; answers that need the servers are still awaited by
        // callers.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Types the certificate's PIN into the PIN dialog the flow brings and confirms it. */
    private static void withPin(GatherActivity a) {
        Dialog pin = dialog(R.id.et_jqm_lod);
        // Flows that need a PIN use this title, which differs from the change-PIN dialog's title,
        // so the right dialog is filled.
        assertEquals("请输入Pin码", text(pin, R.id.tv_title));
        type(pin, R.id.et_jqm, PIN);
        confirm(pin);
    }

    /** The newest showing dialog that holds the view id, once it is there. */
    private static Dialog dialog(int id) {
        // The one-element array lets the lambda hand the dialog back to the caller.
        Dialog[] found = new Dialog[1];
        await(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // Searches from the newest dialog backwards and stops at the first one that is showing
            // and holds the id, so an older open dialog with the same layout is skipped.
            for (int i = shown.size() - 1; i >= 0 && found[0] == null; i--) {
                if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) {
                    found[0] = shown.get(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void confirm(Dialog d) {
        d.findViewById(R.id.confirm).performClick();
        // Idles the main looper so whatever the click posted runs before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static void awaitToast(String text) {
        // showedToast matches any toast shown so far, not only the latest, so a later toast does
        // not hide this one.
        await(() -> ShadowToast.showedToast(text));
    }
}
