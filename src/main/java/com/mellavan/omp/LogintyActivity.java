/*
 * Signs a user in with an account and password. The password is RSA-encrypted with a public key
 * fetched from the server and posted to the login endpoint. On success the returned tokens are
 * saved in the "gl" preferences, then the current user is fetched and the app moves to
 * HtmlActivity. The three network steps are chained through OkHttp asynchronous callbacks, so
 * getPublicKeyForEn must finish before the login post, and the login must store access_token
 * before getUserInfo reads it back from preferences. Callbacks run off the main thread, so most
 * toasts are posted through runOnUiThread. The screen can also toggle password visibility and
 * switch to LoginActivity.
 */
package com.mellavan.omp;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.com.talvevo.mctk.log.config.MLog;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.mellavan.omp.bean.LoginNewBean;
import com.mellavan.omp.bean.PublicKeyBean;
import com.mellavan.omp.bean.UserBean;
import com.mellavan.omp.utils.SharedPreferencesHelper;
import com.weijia.mctktool.CallbackListener;
import com.weijia.mctktool.RSAUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LogintyActivity extends BaseActivity implements View.OnClickListener {
    public String TAG = getClass().getName();
    @BindView(R.id.editTextAccount)
    EditText editTextAccount;
    @BindView(R.id.editTextPwd)
    EditText editTextPwd;
    @BindView(R.id.imageView_eye)
    ImageView imageView_eye;
    @BindView(R.id.changeTY)
    TextView changeTY;
    @BindView(R.id.buttonLogin)
    TextView buttonLogin;
    /**
     * Backed by the preferences file "gl"; it carries tokens and user details from the login
     * request to the user-info request and on to later screens.
     */
    private SharedPreferencesHelper preferencesHelper;
    /**
     * Each request method replaces this with a new client with 30-second connect, write and read
     * timeouts, so only the most recently built client is kept here.
     */
    private OkHttpClient client = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loginty);
        ButterKnife.bind(this);
        // All five views share this activity as listener; clicks on the two text fields match no
        // case in onClick and do nothing.
        editTextAccount.setOnClickListener(this);
        editTextPwd.setOnClickListener(this);
        imageView_eye.setOnClickListener(this);
        buttonLogin.setOnClickListener(this);
        changeTY.setOnClickListener(this);

        preferencesHelper = new SharedPreferencesHelper(this, "gl");
    }

    /**
     * True while the password is shown as plain text; it starts false, matching the masked state
     * the field begins in.
     */
    private boolean isHide = false;

    /**
     * Flips between plain and masked display and swaps the eye icon to match, using isHide to
     * decide which way to go.
     */
    private void isShowPassword() {
        if (isHide == false) {
            imageView_eye.setImageResource(R.mipmap.eye_select);
            HideReturnsTransformationMethod hideReturnsTransformationMethod = HideReturnsTransformationMethod.getInstance();
            editTextPwd.setTransformationMethod(hideReturnsTransformationMethod);
            isHide = true;
        } else {
            imageView_eye.setImageResource(R.mipmap.eye_unselect);
            PasswordTransformationMethod passwordTransformationMethod = PasswordTransformationMethod.getInstance();
            editTextPwd.setTransformationMethod(passwordTransformationMethod);
            isHide = false;
        }
        // Swapping the transformation method resets the cursor, so it is put back at the end of
        // the text, e.g. at 6 for a six-character password.
        int localInt = editTextPwd.getText().toString().length();
        editTextPwd.setSelection(localInt);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageView_eye:
                isShowPassword();
                break;
            case R.id.changeTY:
                // Finishing this screen means back navigation does not return to it after
                // switching login screens.
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                break;
            case R.id.buttonLogin:
                // Both values are trimmed, so "  abc " becomes "abc" and input made only of spaces
                // counts as empty.
                postLogin(editTextAccount.getText().toString().trim(), editTextPwd.getText().toString().trim());
                break;
        }
    }

    /**
     * Rejects an empty username or password with a toast, then shows the loader and asks
     * getPublicKeyForEn to encrypt the password. The login form is built only inside that
     * callback, once the encrypted value exists.
     */
    private void postLogin(final String username, String pwd) {
        if (username.equals("")) {
            showToast(this, "用户名不能为空");
            return;
        }
        if (pwd.equals("")) {
            showToast(this, "密码不能为空");
            return;
        }
        showLoading();
        getPublicKeyForEn(pwd, new CallbackListener() {
            @Override
            public void onFinish(JSONObject jsonObject) {
                // Encrypted Base64 password from getPublicKeyForEn; it is the empty string when
                // the key response had a code other than "00000" or success false.
                String data = (String) jsonObject.get("data");
                FormBody requestBody = new FormBody.Builder()
                        .add("username", username)
                        .add("pwd", data)
                        .add("stype", "stype")
                        .add("system", "KPB")
                        .add("loginType", "APP_AD")
                        .build();
                Request request = new Request.Builder()
                        .addHeader("Referer", "https://portal.example")
                        .addHeader("platform", "android")
                        .url("https://portal.example/v3/sign-api/auth/login")
                        .post(requestBody)
                        .build();

                //创建OkHttpClient 对象
                client = new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                // Both callbacks run on an OkHttp worker thread, not the main thread, so toasts
                // are posted with runOnUiThread.
                client.newCall(request).enqueue(new Callback() {
                    //请求登录失败
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        clearLoading();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LogintyActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    //请求登录成功
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A response body can be read only once, so it is kept as a string and
                        // reused by both JSON parsers below.
                        String string = response.body().string();
                        // A gateway error page is not JSON and parseObject would fail on it, so it
                        // is detected by its text first.
                        if (string.contains("502 Bad Gateway")) {
                            clearLoading();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(LogintyActivity.this, "服务器错误，请联系管理员", Toast.LENGTH_LONG).show();
                                }
                            });
                            return;
                        }
                        JSONObject newhookOauthInfo = JSONObject.parseObject(string);
                        // Success is code "00000"; otherwise the server's data field holds the
                        // text shown to the user.
                        if (!newhookOauthInfo.get("code").toString().equals("00000")) {
                            showToast(LogintyActivity.this, newhookOauthInfo.get("data").toString());
                            clearLoading();
                            return;
                        }

                        // Typed parse of the same body, used to reach the token fields.
                        final LoginNewBean loginBean = new Gson().fromJson(string, LoginNewBean.class);
                        if (loginBean.getCode().equals("00000")) {
                            // The tokens must be stored before getUserInfo runs, because it reads
                            // access_token back from preferences instead of taking it as an
                            // argument.
                            preferencesHelper.put("access_token", loginBean.getData().getAccess_token());
                            preferencesHelper.put("refresh_token", loginBean.getData().getRefresh_token());
                            getUserInfo();
                        } else {
                            clearLoading();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(LogintyActivity.this, loginBean.getMessage(), Toast.LENGTH_LONG).show();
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
     * Fetches the current user with the stored access token as a Bearer header, saves the user's
     * details when they are complete, and opens HtmlActivity with both tokens.
     */
    public void getUserInfo() {
        String access_token = preferencesHelper.getSharedPreference("access_token", "").toString();
        Request request = new Request.Builder()
                .addHeader("Authorization", "Bearer " + access_token)
                .addHeader("Referer", "https://portal.example")
                .addHeader("platform", "android")
                .url("https://portal.example/v3/api/public/selectCurrentUser")
                .build();
        //创建OkHttpClient 对象
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        //异步请求
        client.newCall(request).enqueue(new Callback() {
            //请求用户信息失败
            @Override
            public void onFailure(Call call, final IOException e) {
                // The loader is cleared with no message to the user.
                clearLoading();
            }

            //请求用户信息成功
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The loader is cleared before the body is read, so it goes away whatever the
                // result.
                clearLoading();
                //取出返回值
                final String mResponseString = response.body().string();
                final UserBean userBean = new Gson().fromJson(mResponseString, UserBean.class);
                // User-info success is code "S000000", unlike the "00000" used by the auth
                // endpoints.
                if (userBean.getCode().equals("S000000")) {
                    // Details are saved only when id, credit code, CA user type and company name
                    // are all non-null, yet the navigation below runs either way.
                    if (userBean.getData().getId() != null && userBean.getData().getCreditCode() != null && userBean.getData().getCaUserType() != null && userBean.getData().getCompanyName() != null) {
                        preferencesHelper.put("userid", userBean.getData().getId());
                        preferencesHelper.put("companyCode", userBean.getData().getCreditCode());
                        // A fixed value, not taken from the response.
                        preferencesHelper.put("userType", "应用唯一标识");
                        preferencesHelper.put("sealStyle", "");
                        preferencesHelper.put("loginAccount", editTextAccount.getText().toString());
                        preferencesHelper.put("companyName", userBean.getData().getCompanyName());
                        preferencesHelper.put("accountId", userBean.getData().getUsername());
                    }
                    // The tokens are read back from preferences and passed as extras, and finish()
                    // keeps this screen off the back stack.
                    Intent intent = new Intent(LogintyActivity.this, HtmlActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("access_token", preferencesHelper.getSharedPreference("access_token", "").toString());
                    bundle.putString("refresh_token", preferencesHelper.getSharedPreference("refresh_token", "").toString());
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LogintyActivity.this, userBean.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches the server's public key, encrypts pwd with it and hands the result to
     * callbackListener as a JSON object: code 0 with the Base64 cipher text in data, or code 1
     * with empty data when the key response is rejected. Nothing is passed to the listener if the
     * request itself fails.
     */
    public void getPublicKeyForEn(final String pwd, final CallbackListener callbackListener) {
        Request request = new Request.Builder()
                .addHeader("Referer", "https://portal.example")
                .addHeader("platform", "android")
                .url("https://portal.example/v3/sign-api/auth/getPublicKey")
                .build();
        //创建OkHttpClient 对象
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        //异步请求
        client.newCall(request).enqueue(new Callback() {
            //请求公钥失败
            @Override
            public void onFailure(Call call, final IOException e) {
                clearLoading();
            }

            //请求公钥成功
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The loader is hidden here, before the login request that the callback starts.
                clearLoading();
                //取出返回值
                final String mResponseString = response.body().string();
                final PublicKeyBean publicKeyBean = new Gson().fromJson(mResponseString, PublicKeyBean.class);
                // Both the code "00000" and the success flag must hold before the key is used.
                if (publicKeyBean.getCode().equals("00000")) {
                    if (publicKeyBean.getSuccess()) {
                        // String.getBytes uses the platform default charset, which is UTF-8 on
                        // Android.
                        byte[] bytes = pwd.getBytes();
                        byte[] bytesPublicKey = publicKeyBean.getData().getBytes();
                        String base64Result = "";
                        MLog.e("LoginDebug", "base64Result\n" + base64Result);
                        // The key text from the response is parsed into a public key, and the
                        // encrypted bytes are returned as a Base64 string.
                        base64Result = RSAUtils.encryptDataByPublicKey(bytes, RSAUtils.keyStrToPublicKey(publicKeyBean.getData()));
                        // Removes all whitespace, such as line breaks in wrapped Base64, so the
                        // form value is one unbroken string.
                        base64Result = base64Result.replaceAll("\\s+", "").replaceAll("\\t+", "");
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("data", base64Result);
                        jsonObject.put("code", 0);
                        jsonObject.put("msg", "RSA加密成功");
                        callbackListener.onFinish(jsonObject);
                    } else {
                        // The listener is still called on failure, with empty data, and the
                        // server's message is shown as a toast.
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("data", "");
                        jsonObject.put("code", 1);
                        jsonObject.put("msg", "RSA加密失败");
                        callbackListener.onFinish(jsonObject);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LogintyActivity.this, publicKeyBean.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } else {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("data", "");
                    jsonObject.put("code", 1);
                    jsonObject.put("msg", "RSA加密失败");
                    callbackListener.onFinish(jsonObject);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LogintyActivity.this, publicKeyBean.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

}
