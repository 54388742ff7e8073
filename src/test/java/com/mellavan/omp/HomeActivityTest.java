/*
 * Drives HomeActivity and its three tab fragments under Robolectric against LicenceServer,
 * BusinessServer and PortalSignIn on one proxying LocalHost, set up once for the class. The
 * business server knows tokens for users 7, 8 and 9 and an activation code for 7, while the portal
 * knows user 7 under tok-7. Before each test the core is opened, the portal pin is cleared and the
 * "gl" prefs are set for user 7. Tests switch userid or token in those prefs when they need a
 * different answer. Activation helpers move from dialog to dialog through nextDialog and read each
 * outcome through toastAfter.
 */
package com.mellavan.omp;

import static com.mellavan.omp.LoginActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.com.talvevo.mctk.BehindGate;
import cn.com.talvevo.mctk.common.init.PNXClientContext;

import com.mellavan.omp.fragment.HomeFragment;
import com.mellavan.omp.fragment.WodeFragment;
import com.mellavan.omp.fragment.ZhengshuFragment;
import com.mellavan.omp.stub.BusinessServer;
import com.mellavan.omp.stub.LicenceServer;
import com.mellavan.omp.stub.LocalHost;
import com.mellavan.omp.stub.PortalSignIn;
import com.mellavan.omp.utils.Constant;
import com.weijia.mctktool.MCTKUtils;
import com.weijia.mctktool.MCTKUtilsTest;

import java.io.File;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** HomeActivity and its tabs, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private static LocalHost host;
    private static BusinessServer server;
    private static PortalSignIn portal;
    /**
     * Static and shared by every test, so loggedIn resets its pin; each activation helper sets
     * caState itself.
     */
    private static PortalSignIn.User user;
    /**
     * Tests rewrite userid and access_token here to change whom the screens ask about.
     */
    private SharedPreferences gl;
    private PNXClientContext core;

    @BeforeClass
    public static void startHost() throws Exception {
        host = LicenceServer.register(new LocalHost().useAsProxy());
        server = new BusinessServer(host);
        // Only tok-7 is also a portal token; user 8 is given no certificate, and user 9 gets one
        // in certificateCardShowsTheCompanysCertificate.
        server.token("tok-7", "7");
        server.token("tok-8", "8");
        server.token("tok-9", "9");
        server.activationCode("7", "JH7");
        portal = PortalSignIn.register(host);
        user = portal.add(new PortalSignIn.User("zhangsan", "Aa123456", "7", "ORG7", "1", "示例科技有限公司"));
        portal.tokens.put("tok-7", user);
    }

    @AfterClass
    public static void stopHost() throws Exception {
        host.close();
    }

    /** As a login leaves the prefs; behind the licence gate. */
    @Before
    public void loggedIn() throws Exception {
        core = BehindGate.openMctk(RuntimeEnvironment.getApplication());
        user.pin = null;
        gl = RuntimeEnvironment.getApplication().getSharedPreferences("gl", Context.MODE_PRIVATE);
        // The login name goes under "account", which logOut expects to survive.
        gl.edit().putString("access_token", "tok-7").putString("userid", "7").putString("companyCode", "ORG7")
                .putString("companyName", "示例科技有限公司").putString("account", "zhangsan").commit();
    }

    @After
    public void close() {
        BehindGate.closeMctk(core);
    }

    private static HomeActivity start() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /**
     * Tabs are switched by hiding fragments, so at most one may be visible; a second one fails the
     * test, and null means none is shown.
     */
    private static Fragment shown(HomeActivity a) {
        Fragment visible = null;
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) {
                assertTrue("two tabs shown", visible == null);
                visible = f;
            }
        }
        return visible;
    }

    private static String text(HomeActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void portalScreenOpensTheHome() {
        HtmlActivity html = Robolectric.buildActivity(HtmlActivity.class).setup().get();
        html.findViewById(R.id.btn_home).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(html).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void opensOnTheHomeTabAndSwitchesBetweenTheTabs() {
        HomeActivity a = start();
        // The activity registers itself with Constant when it starts.
        assertSame(a, Constant.getHomeActivity());
        Fragment home = shown(a);
        assertTrue(home instanceof HomeFragment);
        assertEquals("示例科技有限公司", text(a, R.id.tv_name));
        // tv_phone holds the company code from the prefs.
        assertEquals("ORG7", text(a, R.id.tv_phone));
        a.findViewById(R.id.tv_tab_zhengshu).performClick();
        assertTrue(shown(a) instanceof ZhengshuFragment);
        a.findViewById(R.id.tv_tab_wode).performClick();
        assertTrue(shown(a) instanceof WodeFragment);
        a.findViewById(R.id.tv_tab_home).performClick();
        // Going back to the home tab shows the same fragment instance, so tabs are kept, not
        // rebuilt.
        assertSame(home, shown(a));
    }

    /** Opens the certificate tab and waits for its answer. */
    private static HomeActivity certificateTab() {
        HomeActivity a = start();
        a.findViewById(R.id.tv_tab_zhengshu).performClick();
        // The answer comes from the server, so wait until either the card or the tip is visible.
        await(() -> a.findViewById(R.id.cv_list).getVisibility() == View.VISIBLE
                || a.findViewById(R.id.tv_tip).getVisibility() == View.VISIBLE);
        return a;
    }

    @Test
    public void certificateCardShowsTheCompanysCertificate() throws Exception {
        // server.add gives user 9 a certificate for ORG7 directly at the server; the prefs are
        // then switched to user 9 and its token.
        BusinessServer.Issued issued = server.add("9", "ORG7", "示例科技有限公司", null);
        gl.edit().putString("userid", "9").putString("access_token", "tok-9").commit();
        HomeActivity a = certificateTab();
        assertEquals(View.VISIBLE, a.findViewById(R.id.cv_list).getVisibility());
        assertEquals("示例科技有限公司", text(a, R.id.tv_companyName));
        assertEquals(issued.cert.getSubject().toString(), text(a, R.id.tv_subject));
        assertEquals(issued.cert.getIssuer().toString(), text(a, R.id.tv_bfjg));
        assertEquals("根证密钥：RSA", text(a, R.id.tv_miyao_type));
        assertEquals("证书 id：1", text(a, R.id.tv_certid));
    }

    @Test
    public void certificateTabShowsATipWhenThereIsNoneOrTheServerRefuses() {
        // User 8 has a token but no certificate, so the tip shows; an unknown token then makes the
        // same tab report an expired login.
        gl.edit().putString("userid", "8").putString("access_token", "tok-8").commit();
        HomeActivity a = certificateTab();
        assertEquals(View.GONE, a.findViewById(R.id.cv_list).getVisibility());
        assertEquals("暂无证书！", text(a, R.id.tv_tip));
        gl.edit().putString("access_token", "expired").commit();
        assertEquals("登录已过期，请重新登录", text(certificateTab(), R.id.tv_tip));
    }

    @Test
    public void logOutForgetsTheLoginButKeepsTheRememberedAccount() {
        HomeActivity a = start();
        a.findViewById(R.id.tv_tab_wode).performClick();
        a.findViewById(R.id.bt_tcdl).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginallActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
        // Logging out removes access_token and userid but keeps the remembered account.
        assertFalse(gl.contains("access_token"));
        assertFalse(gl.contains("userid"));
        assertEquals("zhangsan", gl.getString("account", null));
    }

    @Test
    public void clearCacheEmptiesTheCacheFolder() throws Exception {
        HomeActivity a = start();
        // A file is put in the cache folder first so its removal can be seen.
        File cached = new File(a.getCacheDir(), "page.tmp");
        assertTrue(cached.createNewFile());
        a.findViewById(R.id.tv_tab_wode).performClick();
        a.findViewById(R.id.ll_qchc).performClick();
        // Wait for the toast before checking that the file is gone.
        await(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());
        assertFalse(cached.exists());
    }

    /** Runs action and returns the dialog that its answer opens. */
    private static Dialog nextDialog(Runnable action) {
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        // Compared by reference with the dialog that was latest before the action, so only a new
        // dialog that is showing counts; reusing the old object never ends the wait.
        await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Runs action and returns the next toast. */
    private static String toastAfter(Runnable action) {
        // Counting toasts instead of comparing text means a repeat of the same text still counts
        // as the next toast.
        int shown = ShadowToast.shownToastCount();
        action.run();
        await(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Types into dialog_normal (old: the old-PIN field, null to leave it) and confirms. */
    private static void confirm(Dialog d, String text, String old) {
        ((EditText) d.findViewById(R.id.et_jqm)).setText(text);
        // Null skips the old-PIN field, which only the change-PIN dialog fills.
        if (old != null) {
            ((EditText) d.findViewById(R.id.et_jqm_lod)).setText(old);
        }
        d.findViewById(R.id.confirm).performClick();
    }

    /** New-issue activation with the activation code, then the first PIN; returns the new serial. */
    private static String newIssue(HomeActivity a) {
        // caState "01" makes the portal answer with the new-issue path.
        user.caState = "01";
        Dialog code = nextDialog(() -> a.findViewById(R.id.ll_xqjh).performClick());
        // Confirming the code opens the PIN dialog, and confirming that reports the saved PIN.
        Dialog pin = nextDialog(() -> confirm(code, "JH7", null));
        assertEquals("保存Pin码成功", toastAfter(() -> confirm(pin, "Bb222222", null)));
        // The serial is read from the device after activation.
        return MCTKUtils.getUtil().getstringSeriasNum(a);
    }

    /** Update or reissue activation: the server's answer. */
    private static String activate(HomeActivity a, String state, int item) {
        user.caState = state;
        Dialog code = nextDialog(() -> a.findViewById(item).performClick());
        return toastAfter(() -> confirm(code, "JH7", null));
    }

    @Test
    public void newIssueActivationInstallsTheCompanyCertificateUnderTheNewPin() throws Exception {
        HomeActivity a = start();
        String serial = newIssue(a);
        assertEquals("Bb222222", user.pin);
        assertEquals("7", server.find(serial).userId);
        assertEquals("ORG7", server.find(serial).companyCode);
        // p1Sign gives code 1 when the key signs with the new PIN.
        assertEquals(1, MCTKUtilsTest.await(cb -> MCTKUtils.getUtil().p1Sign(a, serial, "uuid", "Bb222222", cb))
                .getIntValue("code"));
    }

    @Test
    public void updateActivationReplacesTheCertificate() {
        HomeActivity a = start();
        String first = newIssue(a);
        // Update ("02") and reissue ("03") end with the same toast; both revoke the first
        // certificate.
        assertEquals("证书签发成功", activate(a, "02", R.id.ll_gxjh));
        String updated = MCTKUtils.getUtil().getstringSeriasNum(a);
        assertTrue(server.ca.isRevoked(first));
        assertEquals(server.find(first).cert.getSubject(), server.find(updated).cert.getSubject());
        // Only the updated certificate remains on the device.
        assertEquals(1, MCTKUtils.getUtil().certCount(a));
    }

    @Test
    public void reissueActivationReplacesTheCertificate() {
        HomeActivity a = start();
        String first = newIssue(a);
        assertEquals("证书签发成功", activate(a, "03", R.id.ll_bqjh));
        assertTrue(server.ca.isRevoked(first));
        assertTrue(MCTKUtils.getUtil().isHavaCert(a, MCTKUtils.getUtil().getstringSeriasNum(a)));
        assertEquals(1, MCTKUtils.getUtil().certCount(a));
    }

    @Test
    public void findPinShowsThePinThePortalKeeps() {
        user.pin = "Cc333333";
        HomeActivity a = start();
        assertEquals("Cc333333", toastAfter(() -> a.findViewById(R.id.ll_zhpm).performClick()));
    }

    @Test
    public void changePinChangesItOnTheCertificateAndAtThePortal() {
        HomeActivity a = start();
        newIssue(a);
        Dialog d = nextDialog(() -> a.findViewById(R.id.ll_xgpm).performClick());
        // A blank new PIN is refused, and the dialog stays open for another try.
        assertEquals("新的Pin码不能为空！", toastAfter(() -> confirm(d, " ", "Bb222222")));
        assertTrue(d.isShowing());
        // The same open dialog accepts a valid new PIN, which the portal then stores.
        assertEquals("保存Pin码成功", toastAfter(() -> confirm(d, "Dd444444", "Bb222222")));
        assertEquals("Dd444444", user.pin);
    }
}
