/*
 * Runs an account, password and SMS-code login for the portal service. onClick routes taps: one
 * button requests an SMS code through getYzm, and the login button starts a chain of asynchronous
 * OkHttp calls. That chain fetches a public key and RSA-encrypts the password in
 * getPublicKeyForEn, posts the login in postLogin, stores the returned tokens, and then loads and
 * saves the current user in getUserInfo before opening HtmlActivity. The shared preference file
 * "gl" carries the tokens, the profile and the remembered account and password between these steps
 * and across launches.
 */
package com.mellavan.omp;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.init.PNXClientContext;
import cn.com.talvevo.mctk.crypto.PNXCryptoContext;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;
import cn.com.talvevo.mctk.crypto.support.SysCrypto;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.context.PnxContext;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mellavan.omp.bean.DxyzmBean;
import com.mellavan.omp.bean.LoginNewBean;
import com.mellavan.omp.bean.PublicKeyBean;
import com.mellavan.omp.bean.UserBean;
import com.mellavan.omp.utils.SharedPreferencesHelper;
import com.weijia.mctktool.CallbackListener;
import com.weijia.mctktool.RSAUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Acts as the click listener for every bound view and picks the action by view id in onClick.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener{

    /**
     * These fields are assigned by ButterKnife.bind in onCreate, through
     * LoginActivity_ViewBinding, so they stay package-visible and are null until setContentView
     * and bind have run.
     */
    @BindView(R.id.editTextAccount)
    EditText editTextAccount;
    @BindView(R.id.editTextPwd)
    EditText editTextPwd;
    @BindView(R.id.imageView_eye)
    ImageView imageView_eye;
    @BindView(R.id.editTextVerifi)
    EditText editTextVerifi;
    @BindView(R.id.textViewVirifi)
    TextView textViewVirifi;
    @BindView(R.id.linearLayoutRemember)
    LinearLayout linearLayoutRemember;
    @BindView(R.id.imageView_cir)
    ImageView imageView_cir;
    @BindView(R.id.buttonLogin)
    TextView buttonLogin;
    @BindView(R.id.changeZH)
    TextView changeZH;
    /**
     * Opened in onCreate on the "gl" file and read back in getUserInfo, which needs the
     * access_token that postLogin stored there.
     */
    private SharedPreferencesHelper preferencesHelper;
    public String TAG = this.getClass().getName();

    /**
     * Reassigned with a new client, using 30-second timeouts, before each request in this class,
     * so it always holds the client of the most recent call.
     */
    private OkHttpClient client = null;
    /**
     * True while the password is shown as plain text, despite the name; isShowPassword flips it.
     */
    private boolean isHide = false;
    /**
     * Starts false on every creation of the screen, even when a remembered account is prefilled;
     * getUserInfo reads it after a successful login.
     */
    private boolean isRemember = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);
        editTextAccount.setOnClickListener(this);
        editTextPwd.setOnClickListener(this);
        imageView_eye.setOnClickListener(this);
        editTextVerifi.setOnClickListener(this);
        textViewVirifi.setOnClickListener(this);
        linearLayoutRemember.setOnClickListener(this);
        imageView_cir.setOnClickListener(this);
        buttonLogin.setOnClickListener(this);
        changeZH.setOnClickListener(this);
        preferencesHelper = new SharedPreferencesHelper(this,"gl");
        // Prefill happens only when a non-empty account was saved. getUserInfo stores empty
        // strings when remember is off, so the fields then stay blank.
        if (!(preferencesHelper.getSharedPreference("account","").toString()).equals("")){
            editTextAccount.setText(preferencesHelper.getSharedPreference("account","").toString());
            editTextPwd.setText(preferencesHelper.getSharedPreference("pwd","").toString());
        }
    }

    /**
     * Toggles the password between plain and masked display and swaps the eye icon to match.
     */
    private void isShowPassword(){
        if (!isHide){
            imageView_eye.setImageResource(R.mipmap.eye_select);
            // HideReturnsTransformationMethod shows the characters unmasked.
            HideReturnsTransformationMethod hideMethod=HideReturnsTransformationMethod.getInstance();
            editTextPwd.setTransformationMethod(hideMethod);
            isHide = true;
        }else{
            imageView_eye.setImageResource(R.mipmap.eye_unselect);
            PasswordTransformationMethod passwordMethod=PasswordTransformationMethod.getInstance();
            editTextPwd.setTransformationMethod(passwordMethod);
            isHide = false;
        }
        // Moves the cursor to the end of the text after the display method changes.
        int index = editTextPwd.getText().toString().length();
        editTextPwd.setSelection(index);
    }

    /**
     * Flips the remember flag and its circle icon; both the icon and its surrounding row call
     * this.
     */
    private void isRememberAccount(){
        if (!isRemember){
            imageView_cir.setImageResource(R.mipmap.cir_select);
            isRemember = true;
        }else{
            imageView_cir.setImageResource(R.mipmap.cir_unselect);
            isRemember = false;
        }
    }

    @Override
    public void onClick(View view) {
        // The account, password and code fields are registered as listeners but have no case here,
        // so taps on them do nothing in this method.
        switch (view.getId()){
            case R.id.imageView_cir:
                isRememberAccount();
                break;
            case R.id.linearLayoutRemember:
                isRememberAccount();
                break;
            case R.id.imageView_eye:
                isShowPassword();
                break;
            case R.id.textViewVirifi:
                getYzm(editTextAccount.getText().toString().trim(),editTextPwd.getText().toString().trim());
                break;
            case R.id.changeZH:
                // Switches to the other login screen and finishes this one, so Back does not
                // return here.
                startActivity(new Intent(LoginActivity.this,LogintyActivity.class));
                finish();
                break;
            case R.id.buttonLogin:
                postLogin(editTextAccount.getText().toString().trim(),editTextPwd.getText().toString().trim(),editTextVerifi.getText().toString().trim());
                break;
        }
    }

    /**
     * Requests an SMS verification code. The name and password must both be non-empty; otherwise a
     * toast is shown and no request is sent. On success code "00000" it starts the 60-second
     * resend countdown.
     */
    private void getYzm(String name, String pwd){
        if (name.equals("")){
            showToast(this,"用户名不能为空");
            return;
        }
        if (pwd.equals("")){
            showToast(this,"密码不能为空");
            return;
        }
        // This request sends the password only Base64-encoded from the platform-default charset
        // bytes; postLogin sends an RSA ciphertext instead.
        String password = Base64.encodeToString(pwd.getBytes());
        showLoading();
        Map<String, String> map = new HashMap<>();
        map.put("username", name);
        map.put("pwd", password);
        map.put("system", "KPB");
        map.put("loginType", "ACCOUNTSMS");
        // Gson turns the four-entry map into a flat JSON object, which is sent as the JSON body.
        String jsonBody = new GsonBuilder().create().toJson(map);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonBody);
        // The token header is sent empty because no session exists before login.
        Request request = new Request.Builder()
                .addHeader("token", "")
                .addHeader("Referer", "https://portal.example")
                .addHeader("platform", "android")
                .url("https://portal.example/v3/sign-api/sms/sendSms")
                .post(body)
                .build();
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        // OkHttp runs these callbacks on a background thread, so toasts and the countdown are
        // posted with runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
                clearLoading();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                // A gateway failure returns an HTML page, not JSON, so it is detected by text
                // before Gson parsing is attempted.
                if (!result.contains("502 Bad Gateway")) {
                    clearLoading();
                    DxyzmBean bean = new Gson().fromJson(result,DxyzmBean.class);
                    // "00000" marks success on the sign-api endpoints; the current-user endpoint
                    // in getUserInfo uses "S000000" instead.
                    if (bean.getCode().equals("00000")){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                countDownTime();
                                Toast.makeText(LoginActivity.this, "验证码获取成功", Toast.LENGTH_LONG).show();
                            }
                        });
                    }else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginActivity.this, bean.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }else {
                    clearLoading();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LoginActivity.this, "服务器错误，请联系管理员", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Validates the name, password and code in that order, showing the first empty one as a toast.
     * It then encrypts the password through getPublicKeyForEn and posts the login from inside its
     * callback, so the login request starts only after the key response arrives.
     */
    private void postLogin(String name, String pwd, String yzm){
        if (name.equals("")){
            showToast(this,"用户名不能为空");
            return;
        }
        if (pwd.equals("")){
            showToast(this,"密码不能为空");
            return;
        }
        if (yzm.equals("")){
            showToast(this,"验证码不能为空");
            return;
        }
        showLoading();
        getPublicKeyForEn(pwd, new CallbackListener() {
            @Override
            public void onFinish(JSONObject result) {
                // getPublicKeyForEn puts the whitespace-stripped RSA ciphertext under data, or an
                // empty string on its failure paths.
                String encryptContent = (String) result.get("data");
                // Unlike getYzm, the login is sent as a form-encoded body rather than JSON.
                RequestBody formBody = new FormBody.Builder()
                        .add("username", name)
                        .add("pwd", encryptContent)
                        .add("smsCode", yzm)
                        .add("system", "KPB")
                        .add("stype", "stype")
                        .add("loginType", "ACCOUNTSMS")
                        .build();
                Request request = new Request.Builder()
                        .addHeader("Referer", "https://portal.example")
                        .addHeader("platform", "android")
                        .url("https://portal.example/v3/sign-api/auth/login")
                        .post(formBody)
                        .build();
                client = new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        clearLoading();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String result = response.body().string();
                        if (!result.contains("502 Bad Gateway")) {
                            // fastjson reads the code first; on a non-success code the data field
                            // carries the text to show instead of tokens.
                            JSONObject jsonObject = JSONObject.parseObject(result);
                            if (jsonObject.get("code").toString().equals("00000")){
                                // Parsed a second time with Gson to reach the typed token fields.
                                LoginNewBean bean = new Gson().fromJson(result,LoginNewBean.class);
                                if (bean.getCode().equals("00000")){
                                    // Both tokens are stored before getUserInfo runs, because
                                    // getUserInfo reads access_token back from preferences and
                                    // does not take it as an argument.
                                    preferencesHelper.put("access_token", bean.getData().getAccess_token());
                                    preferencesHelper.put("refresh_token", bean.getData().getRefresh_token());
                                    getUserInfo();
                                }else {
                                    clearLoading();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(LoginActivity.this, bean.getMessage(), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }else {
                                showToast(LoginActivity.this,jsonObject.get("data").toString());
                                clearLoading();
                            }
                        }else {
                            clearLoading();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(LoginActivity.this, "服务器错误，请联系管理员", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onError(Exception e) {

            }
        });

    }

    /**
     * Fetches the logged-in user with a bearer token. On "S000000" it saves the profile, saves or
     * clears the remembered credentials, and opens HtmlActivity with both tokens before finishing
     * this screen; any other code shows the server message.
     */
    public void getUserInfo() {
        String access_token = preferencesHelper.getSharedPreference("access_token","").toString();
        Request request = new Request.Builder()
                .addHeader("Authorization", "Bearer " + access_token)
                .addHeader("Referer", "https://portal.example")
                .addHeader("platform", "android")
                .url("https://portal.example/v3/api/public/selectCurrentUser")
                .build();
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                clearLoading();
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The loading indicator is cleared before the body is read, so it closes whatever
                // the outcome.
                clearLoading();
                String result = response.body().string();
                UserBean bean = new Gson().fromJson(result,UserBean.class);
                if (bean.getCode().equals("S000000")){
                    // sealType is never reassigned, so sealStyle is always stored as an empty
                    // string.
                    String sealType = "";
                    // Profile fields are written only when id, credit code, CA user type and
                    // company name are all non-null; otherwise the previous stored values stay.
                    if (bean.getData().getId()!=null&&bean.getData().getCreditCode()!=null&&bean.getData().getCaUserType()!=null&&bean.getData().getCompanyName()!=null){
                        preferencesHelper.put("userid", bean.getData().getId());
                        preferencesHelper.put("companyCode", bean.getData().getCreditCode());
                        // userType is stored as a fixed string, not the CA user type that was
                        // checked above.
                        preferencesHelper.put("userType", "应用唯一标识");
                        preferencesHelper.put("sealStyle", sealType);
                        // The account is read from the input field when the response arrives, not
                        // from the value that was sent.
                        preferencesHelper.put("loginAccount", editTextAccount.getText().toString());
                        preferencesHelper.put("companyName", bean.getData().getCompanyName());
                        preferencesHelper.put("accountId", bean.getData().getUsername());
                    }
                    // Clearing both entries when remember is off is what makes onCreate skip the
                    // prefill next time.
                    if (isRemember){
                        preferencesHelper.put("account",editTextAccount.getText().toString());
                        preferencesHelper.put("pwd",editTextPwd.getText().toString());
                    }else {
                        preferencesHelper.put("account","");
                        preferencesHelper.put("pwd","");
                    }
                    Intent intent = new Intent(LoginActivity.this, HtmlActivity.class);
                    Bundle bundle = new Bundle();
                    // Both tokens go into the intent extras as well as remaining in preferences.
                    bundle.putString("access_token",preferencesHelper.getSharedPreference("access_token","").toString());
                    bundle.putString("refresh_token",preferencesHelper.getSharedPreference("refresh_token","").toString());
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                }else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LoginActivity.this, bean.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Disables the send-code view and relabels it every 1000 ms for 60000 ms. Integer division
     * truncates the remaining time; for example, 59987 ms left shows 59 followed by "秒后重发"
     * (seconds until resend).
     */
    private void countDownTime(){
        new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.i(TAG, "millisUntilFinished: " + millisUntilFinished);
                textViewVirifi.setText(millisUntilFinished/1000+"秒后重发");
            }
            @Override
            public void onFinish() {
                // When the countdown ends, the view is re-enabled and gets back its original "send
                // code" label.
                textViewVirifi.setEnabled(true);
                textViewVirifi.setText("发送验证码");
                cancel();
            }
        }.start();
        // The view is disabled right after the timer starts, so further taps cannot request
        // another code until onFinish runs.
        textViewVirifi.setEnabled(false);
    }

    /**
     * Fetches the server public key and encrypts content with it, reporting through
     * callbackListener on OkHttp's background thread. On success it reports data equal to the
     * ciphertext with code 0; if the server code is not "00000" or success is false, it reports
     * data "" with code 1 and shows the server message.
     */
    public void getPublicKeyForEn(final String content, final CallbackListener callbackListener) {
        Request request = new Request.Builder()
                .addHeader("Referer", "https://portal.example")
                .addHeader("platform", "android")
                .url("https://portal.example/v3/sign-api/auth/getPublicKey")
                .build();
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                clearLoading();
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Clears the loading indicator that postLogin showed, before the login request
                // itself is sent.
                clearLoading();
                String result = response.body().string();
                PublicKeyBean bean = new Gson().fromJson(result,PublicKeyBean.class);
                if (bean.getCode().equals("00000")){
                    if (bean.getSuccess()) {//RSA加密
                        PNXClientContext pnxClientContext = null;
                        SysCrypto sysCrypto = null;
                        byte[] content1 = content.getBytes();//将加密内容转换
                        String sag = bean.getData();//获取加密公钥
                        byte[] base64Result = new byte[0];
                        byte[] key = sag.getBytes();
                        try {
                            pnxClientContext = PNXClientContext.getInstance(PnxContext.createPnxContext(LoginActivity.this), "0");
                            PNXCryptoContext pnxCryptoContext = PNXCryptoContext.getInstance(pnxClientContext);
                            sysCrypto = pnxCryptoContext.createSysCrypto();
                            base64Result = sysCrypto.asyRSAEncrpt(content1, key);
                        } catch (PNXClientException | PNXCryptoException e) {
                            e.printStackTrace();
                        }
                        MLog.e("LoginCrypto", "base64Result length " + base64Result.length);
                        // The key string from data is parsed into a public key. Every whitespace
                        // run, such as line breaks inside the encoded result, is removed before
                        // the value reaches the login form.
                        String encryptContent = RSAUtils.encryptDataByPublicKey(content.getBytes(),
                                RSAUtils.keyStrToPublicKey(bean.getData())).replaceAll("\\s+","");
                        JSONObject object = new JSONObject();
                        object.put("data", encryptContent);
                        // Codes 0 and 1 are this listener's own convention and are separate from
                        // the server's "00000".
                        object.put("code", 0);
                        object.put("msg", "RSA加密成功");
                        callbackListener.onFinish(object);
                    }else {
                        JSONObject object = new JSONObject();
                        object.put("data", "");
                        object.put("code", 1);
                        object.put("msg", "RSA加密失败");
                        // The listener runs before the toast is posted, so postLogin's callback
                        // starts even on this path.
                        callbackListener.onFinish(object);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginActivity.this, bean.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }else {
                    JSONObject object = new JSONObject();
                    object.put("data", "");
                    object.put("code", 1);
                    object.put("msg", "RSA加密失败");
                    callbackListener.onFinish(object);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LoginActivity.this, bean.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

}
