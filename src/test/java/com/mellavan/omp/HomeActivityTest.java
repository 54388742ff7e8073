package com.mellavan.omp;

import static com.mellavan.omp.LoginActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mellavan.omp.fragment.HomeFragment;
import com.mellavan.omp.fragment.WodeFragment;
import com.mellavan.omp.fragment.ZhengshuFragment;
import com.mellavan.omp.stub.BusinessServer;
import com.mellavan.omp.stub.LicenceServer;
import com.mellavan.omp.stub.LocalHost;
import com.mellavan.omp.utils.Constant;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** HomeActivity and its tabs, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private static LocalHost host;
    private static BusinessServer server;
    private SharedPreferences gl;

    @BeforeClass
    public static void startHost() throws Exception {
        host = LicenceServer.register(new LocalHost().useAsProxy());
        server = new BusinessServer(host);
        server.token("tok-7", "7");
    }

    @AfterClass
    public static void stopHost() throws Exception {
        host.close();
    }

    /** As a login leaves the prefs. */
    @Before
    public void loggedIn() {
        gl = RuntimeEnvironment.getApplication().getSharedPreferences("gl", Context.MODE_PRIVATE);
        gl.edit().putString("access_token", "tok-7").putString("userid", "7").putString("companyCode", "ORG7")
                .putString("companyName", "示例科技有限公司").putString("account", "zhangsan").commit();
    }

    private static HomeActivity start() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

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
    public void opensOnTheHomeTabAndSwitchesBetweenTheTabs() {
        HomeActivity a = start();
        assertSame(a, Constant.getHomeActivity());
        Fragment home = shown(a);
        assertTrue(home instanceof HomeFragment);
        assertEquals("示例科技有限公司", text(a, R.id.tv_name));
        assertEquals("ORG7", text(a, R.id.tv_phone));
        a.findViewById(R.id.tv_tab_zhengshu).performClick();
        assertTrue(shown(a) instanceof ZhengshuFragment);
        a.findViewById(R.id.tv_tab_wode).performClick();
        assertTrue(shown(a) instanceof WodeFragment);
        a.findViewById(R.id.tv_tab_home).performClick();
        assertSame(home, shown(a));
    }

    /** Opens the certificate tab and waits for its answer. */
    private static HomeActivity certificateTab() {
        HomeActivity a = start();
        a.findViewById(R.id.tv_tab_zhengshu).performClick();
        await(() -> a.findViewById(R.id.cv_list).getVisibility() == View.VISIBLE
                || a.findViewById(R.id.tv_tip).getVisibility() == View.VISIBLE);
        return a;
    }

    @Test
    public void certificateCardShowsTheCompanysCertificate() throws Exception {
        BusinessServer.Issued issued = server.add("7", "ORG7", "示例科技有限公司", null);
        try {
            HomeActivity a = certificateTab();
            assertEquals(View.VISIBLE, a.findViewById(R.id.cv_list).getVisibility());
            assertEquals("示例科技有限公司", text(a, R.id.tv_companyName));
            assertEquals(issued.cert.getSubject().toString(), text(a, R.id.tv_subject));
            assertEquals(issued.cert.getIssuer().toString(), text(a, R.id.tv_bfjg));
            assertEquals("根证密钥：RSA", text(a, R.id.tv_miyao_type));
            assertEquals("证书 id：1", text(a, R.id.tv_certid));
        } finally {
            server.ca.revoke(issued.cert.getSerialNumber());
        }
    }

    @Test
    public void certificateTabShowsATipWhenThereIsNoneOrTheServerRefuses() {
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
        assertFalse(gl.contains("access_token"));
        assertFalse(gl.contains("userid"));
        assertEquals("zhangsan", gl.getString("account", null));
    }

    @Test
    public void clearCacheEmptiesTheCacheFolder() throws Exception {
        HomeActivity a = start();
        File cached = new File(a.getCacheDir(), "page.tmp");
        assertTrue(cached.createNewFile());
        a.findViewById(R.id.tv_tab_wode).performClick();
        a.findViewById(R.id.ll_qchc).performClick();
        await(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());
        assertFalse(cached.exists());
    }
}
