package com.mellavan.omp;

import static com.mellavan.omp.LoginActivityTest.await;
import static com.mellavan.omp.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import cn.com.talvevo.mctk.BehindGate;
import cn.com.talvevo.mctk.common.init.PNXClientContext;

import com.google.zxing.client.android.Intents;
import com.mellavan.omp.stub.BusinessServer;
import com.mellavan.omp.stub.LicenceServer;
import com.mellavan.omp.stub.LocalHost;
import com.weijia.mctktool.MCTKUtils;

import java.math.BigInteger;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The SDK demo screen behind the licence gate, against the business-server stand-in on its test address. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static int users;
    private static LocalHost host;
    private static BusinessServer server;
    private PNXClientContext core;
    private MainActivity a;
    private String user;

    @BeforeClass
    public static void startHost() throws Exception {
        host = LicenceServer.register(new LocalHost().useAsProxy());
        server = new BusinessServer(host);
    }

    @AfterClass
    public static void stopHost() throws Exception {
        host.close();
    }

    @Before
    public void start() throws Exception {
        core = BehindGate.openMctk(RuntimeEnvironment.getApplication());
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        user = "u" + ++users;
        server.activationCode(user, "7edfc62u");
        type(a, R.id.et_gr, user);
    }

    @After
    public void close() {
        BehindGate.closeMctk(core);
    }

    private String local() {
        return MCTKUtils.getUtil().getstringSeriasNum(a);
    }

    /** Clicks a view and waits for the toast its answer brings. */
    private String toastOf(int id) {
        int shown = ShadowToast.shownToastCount();
        a.findViewById(id).performClick();
        await(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Applies for the personal certificate and reads its serial into the screen (btn_Size). */
    private String applied() {
        int issued = server.issued.size();
        a.findViewById(R.id.tv_grinit).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && server.issued.size() > issued);
        assertEquals(local(), toastOf(R.id.btn_Size));
        return local();
    }

    /** Starts a scan with a button and hands back the QR text as MyScan does (null: nothing read). */
    private void scan(int button, String qr) {
        a.findViewById(button).performClick();
        Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MyScan.class.getName(), capture.getComponent().getClassName());
        shadowOf(a).receiveResult(capture, qr == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, qr));
    }

    /** The certificate list that a scan for encrypt or decrypt shows. */
    private AlertDialog certList() {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "请选择证书".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void personalAndCompanyApplicationsInstallTheCertificateAndShowTheAnswer() {
        String personal = applied();
        BusinessServer.Issued p = server.find(personal);
        assertEquals(user, p.userId);
        assertEquals("110101199001010011", p.companyCode);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(personal));
        type(a, R.id.et_qy, "91110000MA0000000X");
        a.findViewById(R.id.tv_qyinit).performClick();
        await(() -> !local().equals(personal));
        assertEquals("91110000MA0000000X", server.find(local()).companyCode);
        assertTrue(MCTKUtils.getUtil().isHavaCert(a, personal));
        assertTrue(MCTKUtils.getUtil().isHavaCert(a, local()));
    }

    @Test
    public void revokeReachesTheCertificateTheDemoNames() throws Exception {
        server.add("16", "", "注销演示", new BigInteger("12F32AC00969D4039D1F352CDAAE18D7", 16));
        a.findViewById(R.id.btn_logoff).performClick();
        await(() -> server.ca.isRevoked("12F32AC00969D4039D1F352CDAAE18D7"));
    }

    @Test
    public void updateReplacesTheCertificateTheDemoNames() throws Exception {
        server.add("031819", "110101199001010022", "更新演示", new BigInteger("5DE13942B2CD6926E955C511D497F671", 16));
        server.activationCode("031819", "");
        a.findViewById(R.id.btn_update).performClick();
        await(() -> server.ca.isRevoked("5DE13942B2CD6926E955C511D497F671") && !local().isEmpty());
        assertEquals("110101199001010022", server.find(local()).companyCode);
        assertTrue(MCTKUtils.getUtil().isHavaCert(a, local()));
    }

    @Test
    public void reissueReplacesTheCertificateAndTheScreenUsesTheNewSerial() {
        String old = applied();
        assertTrue(toastOf(R.id.btn_replacement).startsWith("提示{"));
        assertTrue(server.ca.isRevoked(old));
        assertFalse(MCTKUtils.getUtil().isHavaCert(a, old));
        assertTrue(toastOf(R.id.tv_detachsign).contains("\"code\":1"));
    }

    @Test
    public void detachedSignatureGoesIntoTheFieldAndVerifies() {
        applied();
        assertTrue(toastOf(R.id.tv_detachsign).contains("签名成功"));
        String p7 = ((EditText) a.findViewById(R.id.et_gr)).getText().toString();
        assertTrue(p7.length() > 100);
        assertTrue(toastOf(R.id.tv_detachvsign).contains("验签成功"));
        type(a, R.id.et_gr, p7.substring(0, 60));
        assertTrue(toastOf(R.id.tv_detachvsign).contains("\"code\":0"));
    }

    @Test
    public void scanToSignUploadsASignatureTheServerVerifies() {
        String serial = applied();
        server.item("S1").signData = "签署合同 S1";
        int shown = ShadowToast.shownToastCount();
        scan(R.id.btn_scan_p1sign, "{\"bizNo\":\"S1\",\"bizType\":\"signStr\"}");
        await(() -> ShadowToast.shownToastCount() > shown);
        assertTrue(ShadowToast.getTextOfLatestToast(), server.item("S1").signatureVerified);
        assertEquals(serial, server.item("S1").signSerial);
    }

    @Test
    public void decryptScanDecryptsTheSessionKeyWithTheChosenCertificate() {
        String serial = applied();
        server.item("D1").secretKey = "session-key-D1";
        server.item("D1").certSn = serial;
        scan(R.id.btn_scan_fdcjiem, "{\"bizNo\":\"D1\",\"bizType\":\"client_decrypt\"}");
        int shown = ShadowToast.shownToastCount();
        shadowOf(certList()).clickOnItem(0);
        await(() -> ShadowToast.shownToastCount() > shown);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("解密结果正确"));
        assertEquals("1", server.item("D1").decStatus);
    }

    @Test
    public void encryptScanTellsTheServerTheChosenCertificate() throws Exception {
        String serial = applied();
        scan(R.id.btn_scan_fdcjiam, "{\"bizNo\":\"E1\",\"bizType\":\"client_encrypt\"}");
        AlertDialog list = certList();
        assertEquals(serial, list.getListView().getAdapter().getItem(0));
        int shown = ShadowToast.shownToastCount();
        shadowOf(list).clickOnItem(0);
        await(() -> ShadowToast.shownToastCount() > shown);
        assertEquals(serial, server.item("E1").certSn);
    }

    @Test
    public void certificateNotOnTheDeviceIsNotOffered() throws Exception {
        server.add(user, "", "别处的证书", null);
        scan(R.id.btn_scan_fdcjiam, "{\"bizNo\":\"E2\",\"bizType\":\"client_encrypt\"}");
        int shown = ShadowToast.shownToastCount();
        shadowOf(certList()).clickOnItem(0);
        assertNull(server.item("E2").certSn);
        assertEquals(shown, ShadowToast.shownToastCount());
    }

    @Test
    public void refusedStoragePermissionAndEmptyScanOnlyTellTheUser() {
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("请至权限中心打开本应用的文件读写权限", ShadowToast.getTextOfLatestToast());
        scan(R.id.btn_scan_p1sign, null);
        assertEquals("not data", ShadowToast.getTextOfLatestToast());
    }
}
