package com.mellavan.omp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.talvevo.mctk.BehindGate;
import cn.com.talvevo.mctk.common.init.PNXClientContext;
import cn.com.talvevo.mctk.os.context.PnxContext;

import com.mellavan.omp.stub.LocalHost;
import com.mellavan.omp.stub.PortalSignIn;

import java.time.Duration;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    static final String ACCOUNT = "zhangsan", PWD = "Aa123456";
    private static LocalHost host;
    static PortalSignIn portal;
    private PNXClientContext ctx;

    @BeforeClass
    public static void startHost() throws Exception {
        host = new LocalHost().useAsProxy();
        portal = PortalSignIn.register(host);
        portal.add(new PortalSignIn.User(ACCOUNT, PWD, "1001", "91110000MA0000000X", "1", "示例科技有限公司"));
    }

    @AfterClass
    public static void stopHost() throws Exception {
        host.close();
    }

    @Before
    public void behindGate() throws Exception {
        ctx = PNXClientContext.getInstance(PnxContext.createPnxContext(RuntimeEnvironment.getApplication()), "0");
        BehindGate.openSoft(ctx);
    }

    @After
    public void close() {
        BehindGate.close(ctx);
    }

    @Test
    public void sendCodeToastsAndCountsDownOnTheButton() {
        LoginActivity a = start();
        String code = sendCode(a);
        assertEquals(6, code.length());
        TextView send = a.findViewById(R.id.textViewVirifi);
        assertFalse(send.isEnabled());
        assertTrue(send.getText().toString().matches("(60|59)秒后重发"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(send.isEnabled());
        assertEquals("发送验证码", send.getText().toString());
    }

    @Test
    public void logInWithTheCodeOpensThePortalAndStoresTheUser() {
        LoginActivity a = start();
        type(a, R.id.editTextVerifi, sendCode(a));
        Intent html = logIn(a);
        String token = html.getStringExtra("access_token");
        assertEquals(ACCOUNT, portal.tokens.get(token).username);
        assertFalse(html.getStringExtra("refresh_token").isEmpty());
        SharedPreferences gl = prefs();
        assertEquals(token, gl.getString("access_token", null));
        assertEquals("1001", gl.getString("userid", null));
        assertEquals("91110000MA0000000X", gl.getString("companyCode", null));
        assertEquals("示例科技有限公司", gl.getString("companyName", null));
        assertEquals(ACCOUNT, gl.getString("loginAccount", null));
        assertEquals(ACCOUNT, gl.getString("accountId", null));
        assertEquals("", gl.getString("pwd", null));
        // the SDK's own RSA step ran too (Base64 of a 2048-bit block)
        assertTrue(ShadowLog.getLogsForTag("LoginCrypto").stream().anyMatch(l -> l.msg.equals("base64Result length 344")));
    }

    @Test
    public void logInGoesOnWithoutTheSdkStepWhenTheKeyStoreIsClosed() {
        BehindGate.close(ctx);
        ctx.reset(); // as the unlicensed app starts: no crypto context either
        LoginActivity a = start();
        type(a, R.id.editTextVerifi, sendCode(a));
        logIn(a);
        assertTrue(ShadowLog.getLogsForTag("LoginCrypto").stream().anyMatch(l -> l.msg.equals("base64Result length 0")));
    }

    @Test
    public void rememberedAccountIsFilledInOnTheNextStart() {
        LoginActivity a = start();
        ImageView icon = a.findViewById(R.id.imageView_cir);
        a.findViewById(R.id.linearLayoutRemember).performClick();
        icon.performClick();
        assertEquals(R.mipmap.cir_unselect, shadowOf(icon.getDrawable()).getCreatedFromResId());
        a.findViewById(R.id.linearLayoutRemember).performClick();
        assertEquals(R.mipmap.cir_select, shadowOf(icon.getDrawable()).getCreatedFromResId());
        type(a, R.id.editTextVerifi, sendCode(a));
        logIn(a);
        assertEquals(PWD, prefs().getString("pwd", null));

        LoginActivity next = start();
        assertEquals(ACCOUNT, ((EditText) next.findViewById(R.id.editTextAccount)).getText().toString());
        assertEquals(PWD, ((EditText) next.findViewById(R.id.editTextPwd)).getText().toString());
    }

    @Test
    public void eyeShowsAndHidesThePassword() {
        assertEyeToggles(start());
    }

    @Test
    public void switchOpensTheUnifiedLogin() {
        assertSwitchTo(start(), R.id.changeZH, LogintyActivity.class);
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyRequest() {
        portal.smsCodes.remove(ACCOUNT);
        LoginActivity a = start();
        a.findViewById(R.id.textViewVirifi).performClick();
        assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
        type(a, R.id.editTextAccount, ACCOUNT);
        a.findViewById(R.id.textViewVirifi).performClick();
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        type(a, R.id.editTextPwd, PWD);
        a.findViewById(R.id.buttonLogin).performClick();
        assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(portal.smsCodes.get(ACCOUNT));
    }

    @Test
    public void wrongPasswordOrCodeShowsTheServersMessage() {
        LoginActivity a = start();
        type(a, R.id.editTextAccount, ACCOUNT);
        type(a, R.id.editTextPwd, "wrong");
        assertEquals("用户名或密码错误", clickForToast(a, R.id.textViewVirifi));
        assertTrue(a.findViewById(R.id.textViewVirifi).isEnabled());

        String code = sendCode(a);
        type(a, R.id.editTextVerifi, code.equals("123456") ? "654321" : "123456");
        assertEquals("验证码错误", clickForToast(a, R.id.buttonLogin));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    private static LoginActivity start() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("gl", Context.MODE_PRIVATE);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Fills in the account, asks for a code and returns it as the phone would show it. */
    private static String sendCode(LoginActivity a) {
        type(a, R.id.editTextAccount, ACCOUNT);
        type(a, R.id.editTextPwd, PWD);
        portal.smsCodes.remove(ACCOUNT);
        assertEquals("验证码获取成功", clickForToast(a, R.id.textViewVirifi));
        return portal.smsCodes.get(ACCOUNT);
    }

    /** Clicks the login button and returns the started HtmlActivity's intent. */
    static Intent logIn(Activity a) {
        a.findViewById(R.id.buttonLogin).performClick();
        await(() -> shadowOf(a).peekNextStartedActivity() != null && a.isFinishing());
        Intent html = shadowOf(a).getNextStartedActivity();
        assertEquals(HtmlActivity.class.getName(), html.getComponent().getClassName());
        assertNotNull(html.getStringExtra("access_token"));
        return html;
    }

    /** Clicks a view and returns the text of the toast that the answer brings. */
    static String clickForToast(Activity a, int id) {
        int shown = ShadowToast.shownToastCount();
        a.findViewById(id).performClick();
        await(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits, bounded, for OkHttp's callbacks on their own threads, running what they post to the main looper. */
    static void await(BooleanSupplier done) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue("no answer in 20 s", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertEyeToggles(Activity a) {
        EditText pwd = a.findViewById(R.id.editTextPwd);
        ImageView eye = a.findViewById(R.id.imageView_eye);
        pwd.setText(PWD);
        pwd.setSelection(0);
        eye.performClick();
        assertTrue(pwd.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        assertEquals(R.mipmap.eye_select, shadowOf(eye.getDrawable()).getCreatedFromResId());
        assertEquals(PWD.length(), pwd.getSelectionEnd());
        eye.performClick();
        assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(R.mipmap.eye_unselect, shadowOf(eye.getDrawable()).getCreatedFromResId());
    }

    static void assertSwitchTo(Activity a, int id, Class<?> screen) {
        a.findViewById(id).performClick();
        assertEquals(screen.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
