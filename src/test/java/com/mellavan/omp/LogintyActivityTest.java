package com.mellavan.omp;

import static com.mellavan.omp.LoginActivityTest.ACCOUNT;
import static com.mellavan.omp.LoginActivityTest.PWD;
import static com.mellavan.omp.LoginActivityTest.clickForToast;
import static com.mellavan.omp.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.mellavan.omp.stub.LocalHost;
import com.mellavan.omp.stub.PortalSignIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LogintyActivityTest {

    private static LocalHost host;
    private static PortalSignIn portal;

    @BeforeClass
    public static void startHost() throws Exception {
        host = new LocalHost().useAsProxy();
        portal = PortalSignIn.register(host);
        portal.add(new PortalSignIn.User(ACCOUNT, PWD, "1002", "91110000MA0000001Y", "2", "示例商贸有限公司"));
    }

    @AfterClass
    public static void stopHost() throws Exception {
        host.close();
    }

    @Test
    public void unifiedLogInOpensThePortalWithoutACode() {
        LogintyActivity a = start();
        type(a, R.id.editTextAccount, ACCOUNT);
        type(a, R.id.editTextPwd, PWD);
        Intent html = LoginActivityTest.logIn(a);
        assertEquals(ACCOUNT, portal.tokens.get(html.getStringExtra("access_token")).username);
        assertEquals("1002", RuntimeEnvironment.getApplication().getSharedPreferences("gl", Context.MODE_PRIVATE)
                .getString("userid", null));
    }

    @Test
    public void eyeShowsAndHidesThePassword() {
        LoginActivityTest.assertEyeToggles(start());
    }

    @Test
    public void switchOpensTheSmsLogin() {
        LoginActivityTest.assertSwitchTo(start(), R.id.changeTY, LoginActivity.class);
    }

    @Test
    public void emptyFieldsAreRefusedAndAWrongPasswordShowsTheServersMessage() {
        LogintyActivity a = start();
        a.findViewById(R.id.buttonLogin).performClick();
        assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
        type(a, R.id.editTextAccount, ACCOUNT);
        a.findViewById(R.id.buttonLogin).performClick();
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        type(a, R.id.editTextPwd, "wrong");
        assertEquals("用户名或密码错误", clickForToast(a, R.id.buttonLogin));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    private static LogintyActivity start() {
        return Robolectric.buildActivity(LogintyActivity.class).setup().get();
    }
}
