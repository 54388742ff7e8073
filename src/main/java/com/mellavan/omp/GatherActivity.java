package com.mellavan.omp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.com.talvevo.mctk.common.exception.PNXClientException;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.mellavan.omp.bean.BatchDeDateBean;
import com.mellavan.omp.bean.CaBean;
import com.mellavan.omp.bean.CertBean;
import com.mellavan.omp.bean.CommenBean;
import com.mellavan.omp.bean.CompanyCertBean;
import com.mellavan.omp.bean.DigestBean;
import com.mellavan.omp.bean.LoginBean;
import com.mellavan.omp.bean.PinBean;
import com.mellavan.omp.bean.UserBean;
import com.mellavan.omp.utils.DateUtils;
import com.mellavan.omp.utils.FileUtil;
import com.mellavan.omp.utils.Permission;
import com.mellavan.omp.utils.ScreenSizeUtils;
import com.mellavan.omp.utils.SharedPreferencesHelper;
import com.weijia.mctktool.AllCertBean;
import com.weijia.mctktool.CallbackListener;
import com.weijia.mctktool.GetFdcjieMBean;
import com.weijia.mctktool.MCTKUtils;
import com.weijia.mctktool.PersonCertLIstBean;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;

/**
 * One listener serves the eight tiles and icons wired in onCreate; the long press on iv_showSri
 * has its own listener. Most work starts in onClick or onActivityResult and continues as a chain
 * of asynchronous callbacks that each call the next method, so before changing a method, check
 * what its callback hands on to.
 */
public class GatherActivity extends BaseActivity implements View.OnClickListener {

    @BindView(R.id.ll_sys)
    LinearLayout ll_sys;
    @BindView(R.id.ll_xgpm)
    LinearLayout ll_xgpm;
    @BindView(R.id.ll_xqjh)
    LinearLayout ll_xqjh;
    @BindView(R.id.ll_zhpm)
    LinearLayout ll_zhpm;
    @BindView(R.id.iv_show)
    ImageView iv_show;
    @BindView(R.id.iv_back)
    ImageView iv_back;
    @BindView(R.id.ll_bqjh)
    LinearLayout ll_bqjh;
    @BindView(R.id.ll_gxjh)
    LinearLayout ll_gxjh;
    @BindView(R.id.cv_certinfo)
    CardView cv_certinfo;
    @BindView(R.id.tv_zsyxq)
    TextView tv_zsyxq;
    @BindView(R.id.tv_certid)
    TextView tv_certid;
    @BindView(R.id.tv_miyao_type)
    TextView tv_miyao_type;
    @BindView(R.id.tv_bfjg)
    TextView tv_bfjg;
    @BindView(R.id.tv_tip)
    TextView tv_tip;
    @BindView(R.id.iv_showSri)
    ImageView iv_showSri;
    /**
     * Last scanned QR payload, replaced on every accepted scan. The login branch of the PIN dialog
     * reads its uuid, bizNo, userId and companyNo when the PIN is confirmed, not when the dialog
     * opens, so it uses whatever scan was parsed last.
     */
    private LoginBean loginBean;
    /**
     * Read once in onCreate. The POST helpers send it both as the Bearer Authorization header and
     * as a separate token header. searchPin, savePin, searchCAInfo, getUserInfo and the
     * certificate loaders instead re-read access_token from preferences on each call.
     */
    private String token = "";
    /**
     * Created on the preference file named gl in onCreate. User id, company code, company name,
     * access token, cached certinfo and the saved PIN are all read or written through it, so
     * nothing that touches preferences can run before it is set.
     */
    private SharedPreferencesHelper preferencesHelper;

    /**
     * Overwritten by every OkHttp helper just before it enqueues, so the field only holds the most
     * recent client; earlier calls keep running on the clients that created them.
     */
    private OkHttpClient client = null;
    private String innerIp = "https://203.0.113.10:8098/v2/";
    private String shihuaIp = "http://203.0.113.11:8083/v2/";
    /**
     * Base prefix for the business endpoints; it ends with a slash, so the relative paths appended
     * elsewhere start without one.
     */
    private String shihuaVpn = "https://portal.example/v3/api/ca/";
    private String zhengyuanIp = "https://gateway.example/v3/api/ca";

    /**
     * Activation code from the activation prompt. createCompanyCert and replacementCert receive it
     * as an argument, but the update path reads it back from this field inside searchPin's
     * callback and passes it to updateCert, so it must not change between the prompt and that
     * callback.
     */
    private String authCOde = "";
    private String logoffCert = "shihua/revoke/cert";
    private String replacementCert = "shihua/reissue/cert";
    /**
     * Relative path appended to shihuaVpn by updateCert.
     */
    private String updateCert = "shihua/update/cert";
    /**
     * Ciphertext fetched by getDeStr and decrypted later in the deStr branch of the PIN dialog; it
     * keeps the previous job's value until the next successful fetch.
     */
    private String deStr = "";
    /**
     * Data string fetched by getSignStr and detach-signed in the signStr branch of the PIN dialog.
     */
    private String signStr = "";
    /**
     * Items fetched by getDeStrs. The batch branch of the PIN dialog decrypts each one and uses
     * this list's size to know when all results are in. Null until the first successful batch
     * fetch.
     */
    private List<BatchDeDateBean.DataBean> dataBean = null;
    /**
     * Whether the certificate card currently shows real values instead of masks; iv_show flips it.
     */
    private boolean isSHow = false;
    /**
     * Signing serial of the first certificate row, set by getCertInfoForSer. The update check
     * compares it with the device serial, and updateCert and replacementCert send it to the
     * server.
     */
    private String serialNumber = "";
    /**
     * State of the first certificate row, filled by the certificate loaders. The scan gate treats
     * an empty value as no certificate and "2" as expired.
     */
    private String certState = "";
    /**
     * Both loaders overwrite this from the first row's end date before the scan gate reads it.
     * When it is false the scan still starts, only with a near-expiry warning.
     */
    private boolean isBigThan30 = true;// 是否大于一个月

    @Override
    protected void onCreate(Bundle savedInstanceStat) {
        super.onCreate(savedInstanceStat);
        setContentView(R.layout.activity_home_new);
        // Binding must run before the listener calls below, because every @BindView field stays
        // null until then.
        ButterKnife.bind(GatherActivity.this);
        ll_sys.setOnClickListener(this);
        ll_xqjh.setOnClickListener(this);
        ll_gxjh.setOnClickListener(this);
        ll_bqjh.setOnClickListener(this);
        ll_zhpm.setOnClickListener(this);
        ll_xgpm.setOnClickListener(this);
        iv_show.setOnClickListener(this);
        iv_back.setOnClickListener(this);
        // A long press shows the local certificate serial as a toast, or reports that none is
        // stored. Returning false leaves the event unconsumed.
        iv_showSri.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (MCTKUtils.getUtil().certCount(GatherActivity.this) > 0) {
                    showToast(GatherActivity.this, MCTKUtils.getUtil().getstringSeriasNum(GatherActivity.this));
                } else {
                    showToast(GatherActivity.this, "本地未发现证书！");
                }
                return false;
            }
        });
        // All later preference reads go through this helper, so the token read below and every
        // request helper depend on this line running first.
        preferencesHelper = new SharedPreferencesHelper(this, "gl");
        token = preferencesHelper.getSharedPreference("access_token", "").toString();
        // Fills the certificate card as soon as the screen opens. The call is asynchronous, and
        // the views it touches are already bound above.
        getCertInfo();
    }

    @Override
    protected void onStart() {
        // The permission check runs on every start, not only when the activity is first created.
        super.onStart();
        Permission.checkPermission(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only logs; the real reaction to a refusal is in onRequestPermissionsResult.
        if (Permission.isPermissionGranted(this)) {
            //授权成功
            Log.i("PERMISSION", "请求权限成功");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 5 is handled. Any denied entry closes the screen. An empty result
        // array leaves isAllGranted true, so an interrupted request does not finish the activity.
        if (requestCode == 5) {
            boolean isAllGranted = true;
            // 判断是否所有的权限都已经授予了
            for (int grant : grantResults) {
                if (grant != PackageManager.PERMISSION_GRANTED) {
                    isAllGranted = false;
                    break;
                }
            }

            if (!isAllGranted) {
                Log.e("Permission", "授权失败！");
                finish();
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The ZXing helper returns null for results that did not come from its scan request, so
        // other activity results fall through untouched.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            // Null contents means the scan screen was left without reading a code.
            if (result.getContents() == null) {
                Toast.makeText(this, "扫码取消", Toast.LENGTH_SHORT).show();
            } else {
                // Only the raw text is checked for the bizNo key before Gson maps it onto
                // LoginBean.
                if (result.getContents().contains("bizNo")) {
                    loginBean = new Gson().fromJson(result.getContents(), LoginBean.class);
                    // The identity fields are replaced with the logged-in account from
                    // preferences, whatever the QR code carried, so every later request for this
                    // scan acts for the current user.
                    loginBean.setUserId(preferencesHelper.getSharedPreference("userid", "").toString());
                    loginBean.setCompanyNo(preferencesHelper.getSharedPreference("companyCode", "").toString());
                    loginBean.setAccountId(preferencesHelper.getSharedPreference("accountId", "").toString());
                    // Each case starts the first step of its job. A bizType not listed here is
                    // ignored without feedback.
                    switch (loginBean.getBizType()) {
                        case "client_decrypt":// 解密
                            // Branches read user id and company code either from preferences or
                            // from loginBean; after the three setters above, both hold the same
                            // values.
                            getAllcert(loginBean.getBizNo(), preferencesHelper.getSharedPreference("userid", "").toString(), preferencesHelper.getSharedPreference("companyCode", "").toString(), "client_decrypt");
                            break;
                        case "client_encrypt":// 加密
                            getAllcert(loginBean.getBizNo(), preferencesHelper.getSharedPreference("userid", "").toString(), preferencesHelper.getSharedPreference("companyCode", "").toString(), "client_encrypt");
                            break;
                        case "collSign":// 签章
                            // Collective signing skips the certificate list. The server names the
                            // digest and the serial to sign with, and on success getDigest goes
                            // straight to the PIN dialog.
                            getDigest(loginBean.getBizNo(), loginBean.getBizType(), loginBean.getUserId(), loginBean.getAccountId(), loginBean.getCompanyNo());
                            break;
                        case "login":// 登录
                            getAllcert(loginBean.getBizNo(), loginBean.getUserId(), loginBean.getCompanyNo(), "login");
                            break;
                        case "enStr":// 非对称加密串
                            getAllcert(loginBean.getBizNo(), preferencesHelper.getSharedPreference("userid", "").toString(), preferencesHelper.getSharedPreference("companyCode", "").toString(), "enStr");
                            break;
                        case "deStr":// 非对称解密串
                            // Decryption needs the ciphertext first, so getDeStr fetches and
                            // stores it and only then calls getAllcert.
                            getDeStr(loginBean.getBizNo(), preferencesHelper.getSharedPreference("userid", "").toString(), preferencesHelper.getSharedPreference("companyCode", "").toString(), "deStr");
                            break;
                        case "signStr":// 签名数据串
                            // Same ordering as deStr: the data to sign is fetched into signStr
                            // before the certificate list.
                            getSignStr(loginBean.getBizNo(), preferencesHelper.getSharedPreference("userid", "").toString(), preferencesHelper.getSharedPreference("companyCode", "").toString(), "signStr");
                            break;
                        case "signseal":// 印章和合同签约
                            getAllcert(loginBean.getBizNo(), loginBean.getUserId(), loginBean.getCompanyNo(), "signseal");
                            break;
                        case "batchDeStr":// 批量解密串
                            // getDeStrs fills dataBean before calling getAllcert, so the batch PIN
                            // branch has its items when the PIN is confirmed.
                            getDeStrs(loginBean.getBizNo(), preferencesHelper.getSharedPreference("userid", "").toString(), preferencesHelper.getSharedPreference("companyCode", "").toString(), "batchDeStr");
                            break;
                    }

                } else {
                    Toast.makeText(this, "无效二维码", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    // 获取待签名摘要
    private void getDigest(String bizNo, String bizType, String userId, String accountId, String companyNo) {
        // Request body for the digest lookup; all five values come from the parsed scan.
        Map<String, String> maps = new HashMap<>();
        maps.put("bizNo", bizNo);
        maps.put("bizType", bizType);
        maps.put("userId", userId);
        maps.put("accountId", accountId);
        maps.put("companyNo", companyNo);
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        // 将Map转换为JSON格式字符串
        String jsonStr = gson.toJson(maps);
        // OkHttp's two-argument create with a JSON media type. Every POST helper in this class
        // builds its body the same way.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonStr);
        Request request = new Request.Builder()
                .addHeader("Authorization", "Bearer " + token)
                .addHeader("token", token)
                .addHeader("Referer", "https://portal.example")
                .addHeader("platform", "android")
                .url(shihuaVpn + "shihua/collSign/getDigest")
                .post(body)
                .build();
        // New client for this call, with a hostname verifier that defers to the platform default
        // and 30-second connect, write and read limits.
        client = new OkHttpClient.Builder()
                .hostnameVerifier(new TrustAllHostnameVerifier())
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        // Enqueued, so the callback runs on an OkHttp worker thread; showPinDialog posts its own
        // UI work.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                showToast(GatherActivity.this, e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body can be read only once, so it is taken as a string and then mapped by
                // Gson onto DigestBean, whose code is a string.
                String res = response.body().string();
                DigestBean digestBean = new Gson().fromJson(res, DigestBean.class);
                // This endpoint reports success with the string "1" rather than "200". The reply's
                // bizType, bizNo, digest and signing serial are handed on unchanged; the PIN
                // dialog does not read loginBean.
                if (digestBean.getCode().equals("1")) {
                    showPinDialog(digestBean.getBizType(), digestBean.getBizNo(), digestBean.getDigestData(), digestBean.getSignCertSn());
                } else {
                    showToast(GatherActivity.this, digestBean.getMsg());
                }
            }
        });
    }

    // 上传签名数据
    private void uploadSignData(String bizNo, String bizType, String signData) {
        // Last step of collective signing: posts the signature made by p1Sign in showPinDialog
        // together with the original bizNo and bizType.
        Map<String, String> maps = new HashMap<>();
        maps.put("bizNo", bizNo);
        maps.put("bizType", bizType);
        maps.put("signData", signData);
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        // 将Map转换为JSON格式字符串
        String jsonStr = gson.toJson(maps);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonStr);
        Request request = new Request.Builder()
                .addHeader("Authorization", "Bearer " + token)
                .addHeader("token", token)
                .addHeader("Referer", "https://portal.example")
                .addHeader("platform", "android")
                .url(shihuaVpn + "shihua/collSign/uploadSignData")
                .post(body)
                .build();
        client = new OkHttpClient.Builder()
                .hostnameVerifier(new TrustAllHostnameVerifier())
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                showToast(GatherActivity.this, e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String res = response.body().string();
                // Only the message of the reply is used, so success and failure both end in a
                // toast of whatever msg the server sent.
                PersonCertLIstBean personCertLIstBean = new Gson().fromJson(res, PersonCertLIstBean.class);
                showToast(GatherActivity.this, personCertLIstBean.getMsg());
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Taps are acted on only when isFastClick from the base activity returns true; the rest
        // are dropped.
        if (isFastClick()) {
            switch (v.getId()) {
                case R.id.ll_xqjh://新签激活
                    // Activation starts by refreshing the user profile. getUserInfo stores the
                    // identity in preferences before choosing between searchCAInfo and the delete
                    // dialog.
                    getUserInfo("new");
                    break;
                case R.id.ll_gxjh://更新激活
                    // Update follows the same profile refresh, then continues through
                    // getCertInfoForSer with "update".
                    getUserInfo("update");
                    break;
                case R.id.iv_show://查看证书信息
                    // Revealing needs the JSON cached under certinfo by a certificate loader. That
                    // cache is written only when the device holds the first row's certificate.
                    if (!isSHow) {
                        String certinfo = preferencesHelper.getSharedPreference("certinfo", "").toString();
                        if (certinfo.equals("")) {
                            showToast(GatherActivity.this, "证书信息缓存失败");
                            return;
                        }
                        isSHow = true;
                        iv_show.setImageResource(R.mipmap.cert_openeye);
                        CompanyCertBean bean = new Gson().fromJson(certinfo, CompanyCertBean.class);
                        // Only the first row of the cached list is shown, matching the row the
                        // loaders checked against the device.
                        tv_bfjg.setText(bean.getData().getRows().get(0).getSubject());
                        tv_miyao_type.setText(bean.getData().getRows().get(0).getCertType());
                        tv_zsyxq.setText(bean.getData().getRows().get(0).getNotBefore() + " ~ \n" + bean.getData().getRows().get(0).getNotAfter());
                        tv_certid.setText(bean.getData().getRows().get(0).getSignSerialNumber());
                    } else {
                        // Hiding masks subject, type and serial but leaves the validity text as it
                        // is.
                        isSHow = false;
                        iv_show.setImageResource(R.mipmap.cert_closeeye);
                        tv_bfjg.setText("********");
                        tv_miyao_type.setText("********");
                        tv_certid.setText("********");
                    }

                    break;
                case R.id.iv_back://退出
                    finish();
                    break;
                case R.id.ll_zhpm://找回密码
                    // The keys "1", "2" and "3" select PIN lookup, PIN change and scanning, once
                    // getCertInfoForCanclick has refreshed and checked the certificate.
                    getCertInfoForCanclick("1");
                    break;
                case R.id.ll_xgpm://修改密码
                    getCertInfoForCanclick("2");
                    break;
                case R.id.ll_sys://扫一扫
                    getCertInfoForCanclick("3");
                    break;
                case R.id.ll_bqjh://补签激活
                    // Reissue with no local certificate goes straight to the server check. With
                    // one present, the user must first confirm that the local certificate folder
                    // will be deleted.
                    if (MCTKUtils.getUtil().certCount(GatherActivity.this) == 0) {
                        getCertInfoForSer("reissue");
                    } else {
                        deleteCertDialog("bq");
                    }
                    break;
            }
        }
    }

    // 取服务器证书序列号
    private void getAllcert(String bizNo, String userId, String companyCode, String bizType) {
        // Shows the loading indicator. The error, non-200 and zero-row paths below clear it; the
        // one-row and chooser paths leave that to doOperation and the steps after it.
        showLoading();
        try {
            // Fetches every certificate row for this user and company. The toolkit reports a
            // failed lookup through a message key instead of the usual code.
            MCTKUtils.getUtil().getAllnetSert(shihuaVpn + "sdk/client/v1/queryCompanyCertListByUserId", userId, companyCode, new CallbackListener() {
                @Override
                public void onFinish(JSONObject response) {
                    // A message key marks a failed lookup: its text is shown and nothing else
                    // runs.
                    if (response.containsKey("message")) {
                        clearLoading();
                        showToast(GatherActivity.this, response.get("message").toString());
                        return;
                    }
                    // fastjson's object is serialised again and parsed with Gson into AllCertBean,
                    // whose code is compared as an int.
                    AllCertBean allCertBean = new Gson().fromJson(response.toJSONString(), AllCertBean.class);
                    if (allCertBean.getCode() == 200) {
                        // certBeanList and certs are filled in the same loop, so index i in one
                        // always matches index i in the other.
                        List<CertBean> certBeanList = new ArrayList<>();
                        String[] certs = new String[allCertBean.getData().getRows().size()];
                        for (int i = 0; i < allCertBean.getData().getRows().size(); i++) {
                            CertBean bean = new CertBean();
                            // Each CertBean keeps both serials: qmxlh is the signing serial and
                            // jmxlh the encryption serial. doOperation checks the device with the
                            // signing serial.
                            bean.setQmxlh(allCertBean.getData().getRows().get(i).getSignSerialNumber().toString());
                            bean.setJmxlh(allCertBean.getData().getRows().get(i).getEncrpytSerialNumber().toString());
                            certBeanList.add(bean);
                            // Chooser label for row i. client_encrypt, enStr, deStr and batchDeStr
                            // use the encryption serial; client_decrypt, login, signStr and
                            // signseal use the signing serial; any other type gives an empty
                            // label. For example, bizType enStr with rows whose encryption serials
                            // are A and B lists A and B.
                            certs[i] = bizType.equals("client_encrypt") ? allCertBean.getData().getRows().get(i).getEncrpytSerialNumber().toString() :
                                    bizType.equals("client_decrypt") ? allCertBean.getData().getRows().get(i).getSignSerialNumber().toString() :
                                            bizType.equals("login") ? allCertBean.getData().getRows().get(i).getSignSerialNumber().toString() :
                                                    bizType.equals("enStr") ? allCertBean.getData().getRows().get(i).getEncrpytSerialNumber().toString() :
                                                            bizType.equals("deStr") ? allCertBean.getData().getRows().get(i).getEncrpytSerialNumber().toString() :
                                                                    bizType.equals("signStr") ? allCertBean.getData().getRows().get(i).getSignSerialNumber().toString() :
                                                                            bizType.equals("signseal") ? allCertBean.getData().getRows().get(i).getSignSerialNumber().toString() :
                                                                                    bizType.equals("batchDeStr") ? allCertBean.getData().getRows().get(i).getEncrpytSerialNumber().toString() :
                                                                                            "";
                        }
                        // With more than one row the user must choose, and the dialog has to be
                        // built on the UI thread.
                        if (allCertBean.getData().getRows().size() > 1) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ShowCertsDialog(certBeanList, certs, bizNo, bizType);
                                }
                            });
                        } else if (allCertBean.getData().getRows().size() == 1) {
                            // Same serial choice as the label mapping above, applied to the only
                            // row.
                            String certSerial = bizType.equals("client_encrypt") ? allCertBean.getData().getRows().get(0).getEncrpytSerialNumber().toString() :
                                    bizType.equals("client_decrypt") ? allCertBean.getData().getRows().get(0).getSignSerialNumber().toString() :
                                            bizType.equals("login") ? allCertBean.getData().getRows().get(0).getSignSerialNumber().toString() :
                                                    bizType.equals("enStr") ? allCertBean.getData().getRows().get(0).getEncrpytSerialNumber().toString() :
                                                            bizType.equals("deStr") ? allCertBean.getData().getRows().get(0).getEncrpytSerialNumber().toString() :
                                                                    bizType.equals("signStr") ? allCertBean.getData().getRows().get(0).getSignSerialNumber().toString() :
                                                                            bizType.equals("signseal") ? allCertBean.getData().getRows().get(0).getSignSerialNumber().toString() :
                                                                                    bizType.equals("batchDeStr") ? allCertBean.getData().getRows().get(0).getEncrpytSerialNumber().toString() :
                                                                                            "";
                            // With a single row no chooser is shown, and certSerial is the serial
                            // that this job type needs.
                            doOperation(bizType, bizNo, certBeanList.get(0), certSerial);
                        } else {
                            clearLoading();
                            // Zero rows ends the job here.
                            showToast(GatherActivity.this, "未查询到证书");
                        }

                    } else {
                        clearLoading();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(GatherActivity.this, allCertBean.getMsg(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                }

                @Override
                public void onError(Exception e) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    // 通知服务器本地已有该证书
    private void notifyServerToSign(String bizNo, String certSn) {
        try {
            // Tells the server that the chosen certificate is present for this job. For
            // client_encrypt, certSn is the encryption serial picked in getAllcert.
            MCTKUtils.getUtil().notifyHavaCert(shihuaVpn + "api/client/v1/notifyEncode", bizNo, certSn, new CallbackListener() {
                @Override
                public void onFinish(JSONObject response) {
                    // Ends the loading started in getAllcert, whatever the reply says.
                    clearLoading();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(GatherActivity.this, response.get("msg").toString(), Toast.LENGTH_LONG).show();
                        }
                    });
                }

                @Override
                public void onError(Exception e) {

                }
            });
        } catch (JSONException e) {
            clearLoading();
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            clearLoading();
            e.printStackTrace();
        }
    }

    // 弹窗选择证书（证书列表）
    private void ShowCertsDialog(List<CertBean> certBeanList, String[] certs, String bizNo, String bizType) {
        // The items are the serial labels from getAllcert. The chosen index selects the matching
        // CertBean and label, which go to doOperation exactly as on the single-row path.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("请选择证书")
                .setItems(certs, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doOperation(bizType, bizNo, certBeanList.get(which), certs[which]);
                    }
                })
                .create();
        // Not cancelable, so the chooser cannot be backed out of while the indicator from
        // getAllcert is still up.
        dialog.setCancelable(false);
        dialog.show();
    }

    // 获取密钥并用本地证书解密
    private void fdcjiem(String bizNo, String certSn) {
        try {
            // Works in two stages. The server returns the encrypted secret key for bizNo, the
            // toolkit decrypts it with the local certificate certSn and the fixed default PIN, and
            // notifiDecode reports the outcome.
            MCTKUtils.getUtil().getFdcjiamData(shihuaVpn + "api/client/v1/getDecryptedSecretKeyForDecode", bizNo, new CallbackListener() {
                @Override
                public void onFinish(JSONObject response) {
                    GetFdcjieMBean fdcjieMBean = new Gson().fromJson(response.toJSONString(), GetFdcjieMBean.class);
                    if (fdcjieMBean.getCode() == 200) {
                        MCTKUtils.getUtil().aSymmetricDecryptionSyn(GatherActivity.this, certSn, fdcjieMBean.getData().getDecryptedSecretKey(), "Aa111111", new CallbackListener() {
                            @Override
                            public void onFinish(JSONObject response) {
                                // equals compares objects, so this matches only when the toolkit
                                // stores the code as the string "200". Both outcomes pass the data
                                // field on, with status "1" or "0".
                                if (response.get("code").equals("200")) {
                                    notifiDecode(bizNo, response.get("data").toString(), "1", "成功");
                                } else {
                                    notifiDecode(bizNo, response.get("data").toString(), "0", "失败");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(GatherActivity.this, response.get("msg").toString(), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError(Exception e) {

                            }
                        });
                    } else {
                        clearLoading();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(GatherActivity.this, "111", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                @Override
                public void onError(Exception e) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a decryption result for bibNo with the status and text chosen in fdcjiem. The whole
     * reply object is shown as a toast and the loading indicator is cleared.
     */
    private void notifiDecode(String bibNo, String decodeData, String decStatus, String ptsm) {
        try {
            MCTKUtils.getUtil().notifyDecode(shihuaVpn + "api/client/v1/notifyDecode", bibNo, decodeData, decStatus, ptsm, new CallbackListener() {
                @Override
                public void onFinish(JSONObject response) {
                    clearLoading();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(GatherActivity.this, response.toString(), Toast.LENGTH_LONG).show();
                        }
                    });
                }

                @Override
                public void onError(Exception e) {

                }
            });
        } catch (JSONException e) {
            clearLoading();
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            clearLoading();
            e.printStackTrace();
        }
    }


    // 非对称加密密文
    private void notifiASymmetricEncryption(String bizNo, String serialNo) {
        Map<String, String> maps = new HashMap<>();
        maps.put("bizNo", bizNo);
        maps.put("serialNumber", serialNo);
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        // 将Map转换为JSON格式字符串
        String jsonStr = gson.toJson(maps);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonStr);
        Request request = new Request.Builder()
                .addHeader("Authorization", "Bearer " + token)
                .addHeader("token", token)
                .addHeader("Referer", "https://portal.example")
                .addHeader("platform", "android")
                .url("url")
                .post(body)
                .build();
        client = new OkHttpClient.Builder()
                .hostnameVerifier(new TrustAllHostnameVerifier())
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {

            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String res = response.body().string();
                PersonCertLIstBean personCertLIstBean = new Gson().fromJson(res, PersonCertLIstBean.class);

            }
        });
    }

    // 非对称加密
    private void postCert(String bizNo, String serialNo) {
        // Completes the enStr job: tells the server which encryption serial the user chose,
        // together with the stored user id and company code.
        String userId = preferencesHelper.getSharedPreference("userid", "").toString();
        String companyCode = preferencesHelper.getSharedPreference("companyCode", "").toString();
        Map<String, String> maps = new HashMap<>();
        maps.put("bizNo", bizNo);
        maps.put("serialNumber", serialNo);
        maps.put("userId", userId);
        maps.put("companyNo", companyCode);
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        // 将Map转换为JSON格式字符串
        String jsonStr = gson.toJson(maps);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonStr);
        Request request = new Request.Builder()
                .addHeader("Authorization", "Bearer " + token)
                .addHeader("token", token)
                .addHeader("Referer", "https://portal.example")
                .addHeader("platform", "android")
                .url(shihuaVpn + "shihua/encode/chooseCertByApp")
                .post(body)
                .build();
        client = new OkHttpClient.Builder()
                .hostnameVerifier(new TrustAllHostnameVerifier())
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                clearLoading();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(GatherActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The loading from getAllcert is cleared before the body is read, so it ends for
                // both outcomes.
                clearLoading();
                String res = response.body().string();
                CommenBean commenBean = new Gson().fromJson(res, CommenBean.class);
                // The code is compared as the string "200".
                if (commenBean.getCode().equals("200")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(GatherActivity.this, "非对称加密成功!", Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(GatherActivity.this, commenBean.getMsg(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches the ciphertext for bizNo. Unlike most POST helpers it sends no Authorization or
     * token header, only Referer and platform.
     */
    private void getDeStr(String bizNo, String userId, String companyCode, String bizType) {
        Map<String, String> maps = new HashMap<>();
        maps.put("bizNo", bizNo);
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        // 将Map转换为JSON格式字符串
        String jsonStr = gson.toJson(maps);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonStr);
        Request request = new Request.Builder()
                .url(shihuaVpn + "shihua/decode/getDeStr")
                .addHeader("Referer", "https://portal.example")
                .addHeader("platform", "android")
                .post(body)
                .build();
        client = new OkHttpClient.Builder()
                .hostnameVerifier(new TrustAllHostnameVerifier())
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(GatherActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String res = response.body().string();
                CommenBean commenBean = new Gson().fromJson(res, CommenBean.class);
                if (commenBean.getCode().equals("200")) {
                    // Stored before getAllcert runs, because the PIN dialog reached through
                    // doOperation reads deStr only after the certificate is chosen.
                    deStr = commenBean.getData().getDeStr();
                    getAllcert(bizNo, userId, companyCode, bizType);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(GatherActivity.this, commenBean.getMsg(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    // 获取批量解密串
    private void getDeStrs(String bizNo, String userId, String companyCode, String bizType) {
        // Fetches the batch of ciphertexts for bizNo; like getDeStr it sends no auth headers.
        Map<String, String> maps = new HashMap<>();
        maps.put("bizNo", bizNo);
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        // 将Map转换为JSON格式字符串
        String jsonStr = gson.toJson(maps);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonStr);
        Request request = new Request.Builder()
                .addHeader("Referer", "https://portal.example")
                .addHeader("platform", "android")
                .url(shihuaVpn + "shihua/decode/getBatchDeData")
                .post(body)
                .build();
        client = new OkHttpClient.Builder()
                .hostnameVerifier(new TrustAllHostnameVerifier())
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(GatherActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String res = response.body().string();
                // The raw reply is logged under OMP_LOG before parsing.
                Log.e("OMP_LOG", res);
                BatchDeDateBean batchDeDateBean = new Gson().fromJson(res, BatchDeDateBean.class);
                // BatchDeDateBean's code is an int, unlike the string codes of CommenBean.
                if (batchDeDateBean.getCode() == 200) {
                    // Replaces any earlier batch. The PIN branch sizes its loop and its completion
                    // test on this list.
                    dataBean = batchDeDateBean.getData();
                    getAllcert(bizNo, userId, companyCode, bizType);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(GatherActivity.this, batchDeDateBean.getMsg(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    // 通知服务器非对称解密结果
    public void notifyDeResult(String bizNo, String deFlag, String deStrResult, String enCertSn) {
        // Reports one asymmetric decryption. deFlag is the text "true" or "false", deStrResult
        // carries the plaintext or the toolkit's error message, and enCertSn is the encryption
        // serial of the chosen certificate.
        Map<String, String> maps = new HashMap<>();
        maps.put("bizNo", bizNo);
        maps.put("deFlag", deFlag);
        maps.put("deStrResult", deStrResult);
        maps.put("enCertSn", enCertSn);
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        // 将Map转换为JSON格式字符串
        String jsonStr = gson.toJson(maps);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonStr);
        Request request = new Request.Builder()
                .addHeader("Authorization", "Bearer " + token)
                .addHeader("Referer", "https://portal.example")
                .addHeader("platform", "android")
                .addHeader("token", token)
                .url(shihuaVpn + "shihua/decode/notifyDeResult")
                .post(body)
                .build();
        client = new OkHttpClient.Builder()
                .hostnameVerifier(new TrustAllHostnameVerifier())
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(GatherActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String res = response.body().string();
                CommenBean commenBean = new Gson().fromJson(res, CommenBean.class);
                if (commenBean.getCode().equals("200")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Once the server accepts with "200", the local toast depends on the
                            // deFlag that was sent, not on anything in the reply.
                            if (deFlag.equals("true")) {
                                Toast.makeText(GatherActivity.this, "非对称解密成功！", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(GatherActivity.this, "非对称解密失败！", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(GatherActivity.this, commenBean.getMsg(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * 扫码批量解密结果上传
     *
     * @param bizNo      扫码业务流水号
     * @param deResult   解密结果集合
     */
    public void notifyBatchDeResult(String bizNo, List<BatchDeDateBean.ResultBean> deResult) {
        // The map's value type is Object, so Gson writes deResult as a JSON array of result
        // objects rather than as a string.
        Map<String, Object> maps = new HashMap<>();
        maps.put("bizNo", bizNo);
        maps.put("deResult", deResult);
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        // 将Map转换为JSON格式字符串
        String jsonStr = gson.toJson(maps);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonStr);
        Request request = new Request.Builder()
                .addHeader("Authorization", "Bearer " + token)
                .addHeader("Referer", "https://portal.example")
                .addHeader("platform", "android")
                .addHeader("token", token)
                .url(shihuaVpn + "shihua/decode/notifyBatchDeResult")
                .post(body)
                .build();
        client = new OkHttpClient.Builder()
                .hostnameVerifier(new TrustAllHostnameVerifier())
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                clearLoading();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(GatherActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // Ends the loading started in the batch branch of the PIN dialog.
                clearLoading();
                String res = response.body().string();
                CommenBean commenBean = new Gson().fromJson(res, CommenBean.class);
                if (commenBean.getCode().equals("200")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(GatherActivity.this, "扫码批量解密结果上传成功", Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(GatherActivity.this, commenBean.getMsg(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    //通知服务器detach签名结果
    public void notifySignResult(String bizNo, String signResult, String signCertSn) {
        // Reports a detached signature for bizNo, made with the certificate whose signing serial
        // is signCertSn.
        Map<String, String> maps = new HashMap<>();
        maps.put("bizNo", bizNo);
        maps.put("signResult", signResult);
        maps.put("signCertSn", signCertSn);
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        // 将Map转换为JSON格式字符串
        String jsonStr = gson.toJson(maps);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonStr);
        Request request = new Request.Builder()
                .addHeader("Authorization", "Bearer " + token)
                .addHeader("Referer", "https://portal.example")
                .addHeader("platform", "android")
                .addHeader("token", token)
                .url(shihuaVpn + "shihua/sign/notifySignResult")
                .post(body)
                .build();
        client = new OkHttpClient.Builder()
                .hostnameVerifier(new TrustAllHostnameVerifier())
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(GatherActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String res = response.body().string();
                CommenBean commenBean = new Gson().fromJson(res, CommenBean.class);
                if (commenBean.getCode().equals("200")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(GatherActivity.this, "detach签名成功", Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(GatherActivity.this, commenBean.getMsg(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    // 取服务器签名串
    private void getSignStr(String bizNo, String userId, String companyCode, String bizType) {
        // Fetches the data string to sign for bizNo; this request does send the Authorization and
        // token headers.
        Map<String, String> maps = new HashMap<>();
        maps.put("bizNo", bizNo);
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        // 将Map转换为JSON格式字符串
        String jsonStr = gson.toJson(maps);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonStr);
        Request request = new Request.Builder()
                .addHeader("Authorization", "Bearer " + token)
                .addHeader("Referer", "https://portal.example")
                .addHeader("platform", "android")
                .addHeader("token", token)
                .url(shihuaVpn + "shihua/sign/getSignStr")
                .post(body)
                .build();
        client = new OkHttpClient.Builder()
                .hostnameVerifier(new TrustAllHostnameVerifier())
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(GatherActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String res = response.body().string();
                CommenBean commenBean = new Gson().fromJson(res, CommenBean.class);
                if (commenBean.getCode().equals("200")) {
                    // Stored before the certificate list is fetched, so the signStr branch of the
                    // PIN dialog has it when the PIN is confirmed.
                    signStr = commenBean.getData().getSignStr();
                    getAllcert(bizNo, userId, companyCode, bizType);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(GatherActivity.this, commenBean.getMsg(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    // 扫码回传数据
    public void scanLogin(String url, String bizno, String userid, String conpanyNo, String signData, String serialNumber,
                          final CallbackListener callbackListener) throws JSONException,
            UnsupportedEncodingException {
        // 业务流水号
        Map<String, String> maps = new HashMap<>();
        // Posts the login signature to the given url and answers through callbackListener with a
        // fastjson object holding data, code and msg. Its only caller here decides success from
        // msg alone.
        maps.put("bizNo", bizno);
        maps.put("userId", userid);
        maps.put("companyNo", conpanyNo);
        maps.put("signData", signData);
        maps.put("serialNumber", serialNumber);
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        // 将Map转换为JSON格式字符串
        String jsonStr = gson.toJson(maps);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonStr);
        Request request = new Request.Builder()
                .addHeader("Authorization", "Bearer " + token)
                .addHeader("Referer", "https://portal.example")
                .addHeader("platform", "android")
                .addHeader("token", token)
                .url(url)
                .post(body)
                .build();
        client = new OkHttpClient.Builder()
                .hostnameVerifier(new TrustAllHostnameVerifier())
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // A network failure is turned into the same three-key shape, with empty data, code
                // 0 and the exception message.
                if (callbackListener != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("data", "");
                    jsonObject.put("code", 0);
                    jsonObject.put("msg", e.getMessage());
                    callbackListener.onFinish(jsonObject);
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String res = response.body().string();
                PersonCertLIstBean personCertLIstBean = new Gson().fromJson(res, PersonCertLIstBean.class);
                // A 200 reply passes the whole raw body on as data.
                if (personCertLIstBean.getCode() == 200) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("data", res);
                    jsonObject.put("code", personCertLIstBean.getData());
                    jsonObject.put("msg", personCertLIstBean.getMsg());
                    callbackListener.onFinish(jsonObject);
                } else {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("data", "");
                    jsonObject.put("code", personCertLIstBean.getData());
                    jsonObject.put("msg", personCertLIstBean.getMsg());
                    callbackListener.onFinish(jsonObject);
                }
            }
        });
    }

    /**
     * Runs a job once a certificate row is chosen. Every branch first checks with the signing
     * serial that the certificate is on the device; a miss ends with a toast and a cleared
     * indicator. client_encrypt, client_decrypt and enStr continue over the network with the
     * indicator still up, while the PIN-driven types clear it and open authDialog.
     */
    private void doOperation(String bizType, String bizNo, CertBean certBean, String certSn) {
        if (bizType.equals("client_encrypt")) {
            // isHavaCert gets the signing serial even in branches whose later step uses the
            // encryption serial.
            boolean isHave = MCTKUtils.getUtil().isHavaCert(this, certBean.getQmxlh());
            if (isHave) {
                notifyServerToSign(bizNo, certSn);
            } else {
                showToast(this, "无此证书！");
                clearLoading();
            }
        } else if (bizType.equals("client_decrypt")) {
            boolean isHave = MCTKUtils.getUtil().isHavaCert(this, certBean.getQmxlh());
            if (isHave) {
                fdcjiem(bizNo, certSn);
            } else {
                clearLoading();
                showToast(this, "无此证书！");
            }
        } else if (bizType.equals("login")) {
            boolean isHave = MCTKUtils.getUtil().isHavaCert(this, certBean.getQmxlh());
            if (isHave) {
                clearLoading();
                authDialog(bizType, certBean, bizNo);
            } else {
                clearLoading();
                showToast(this, "无此证书！");
            }
        } else if (bizType.equals("enStr")) {
            boolean isHave = MCTKUtils.getUtil().isHavaCert(this, certBean.getQmxlh());
            if (isHave) {
                // Sends the encryption serial straight from the bean; for enStr it equals certSn,
                // by the mapping in getAllcert.
                postCert(bizNo, certBean.getJmxlh());
            } else {
                showToast(this, "无此证书！");
                clearLoading();
            }
        } else if (bizType.equals("deStr")) {// 非对称解密
            boolean isHave = MCTKUtils.getUtil().isHavaCert(this, certBean.getQmxlh());
            if (isHave) {
                clearLoading();
                // The PIN dialog reads deStr, which getDeStr stored before this point.
                authDialog(bizType, certBean, bizNo);
            } else {
                showToast(this, "无此证书！");
                clearLoading();
            }
        } else if (bizType.equals("signStr")) {// 签名数据串
            // 证书是否存在，存在就认证获取签名串
            boolean isHave = MCTKUtils.getUtil().isHavaCert(this, certBean.getQmxlh());
            if (isHave) {
                clearLoading();
                authDialog(bizType, certBean, bizNo);
            } else {
                showToast(this, "无此证书！");
                clearLoading();
            }
        } else if (bizType.equals("signseal")) {// 合同和印章的签约处理
            boolean isHave = MCTKUtils.getUtil().isHavaCert(this, certBean.getQmxlh());
            if (isHave) {
                clearLoading();
                authDialog(bizType, certBean, bizNo);
            } else {
                showToast(this, "无此证书！");
                clearLoading();
            }
        } else if (bizType.equals("batchDeStr")) {//  批量解密串
            boolean isHave = MCTKUtils.getUtil().isHavaCert(this, certBean.getQmxlh());
            if (isHave) {
                clearLoading();
                authDialog(bizType, certBean, bizNo);
            } else {
                showToast(this, "无此证书！");
                clearLoading();
            }
        }

    }

    /**
     * Confirmation before wiping the local certificate folder. Type xq continues a new activation
     * and any other value a reissue. Posted to the UI thread because getUserInfo calls it from an
     * OkHttp callback.
     */
    private void deleteCertDialog(String type) {
        GatherActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = new Dialog(GatherActivity.this);
                dialog.setCancelable(false);
                View dialogView = View.inflate(GatherActivity.this, R.layout.dialog_deletecert, null);
                TextView cancel = dialogView.findViewById(R.id.cancel);
                TextView confirm = dialogView.findViewById(R.id.confirm);
                dialog.setContentView(dialogView);
                dialog.setCanceledOnTouchOutside(false);
                // The minimum height is a fifth of the screen and the width three quarters. The
                // window attributes are changed only after the content view is set.
                dialogView.setMinimumHeight((int) (ScreenSizeUtils.getInstance(GatherActivity.this).getScreenHeight() * 0.2f));
                Window dialogWindow = dialog.getWindow();
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                lp.width = (int) (ScreenSizeUtils.getInstance(GatherActivity.this).getScreenWidth() * 0.75f);
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                lp.gravity = Gravity.CENTER;
                dialogWindow.setAttributes(lp);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                    }
                });
                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Dismissed before the deletion starts, so a failed delete shows only a
                        // toast.
                        dialog.dismiss();
                        if (type.equals("xq")) {
                            // The folder under the public Download directory is removed through
                            // FileUtil, and the flow continues only when that reports success.
                            boolean isfilesDelete = FileUtil.DeleteFolder(Environment.getExternalStorageDirectory() + "/Download/Mctk");
                            if (isfilesDelete) {
                                // A new activation still asks the server which action is allowed,
                                // and expects "01".
                                searchCAInfo("01");
                            } else {
                                showToast(GatherActivity.this, "删除旧证书失败");
                            }
                        } else {
                            boolean isfilesDelete = FileUtil.DeleteFolder(Environment.getExternalStorageDirectory() + "/Download/Mctk");
                            if (isfilesDelete) {
                                // A reissue reloads the server certificate list first, which sets
                                // serialNumber for replacementCert.
                                getCertInfoForSer("reissue");
                            } else {
                                showToast(GatherActivity.this, "删除旧证书失败");
                            }
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * PIN prompt for scan jobs whose certificate has been chosen; confirming runs the step for
     * bizType with the typed PIN. login signs the scan uuid and verifies it, deStr and batchDeStr
     * decrypt stored ciphertext, signStr detach-signs the stored string, and signseal hands the
     * whole job to the toolkit.
     */
    private void authDialog(String bizType, CertBean certBean, String bizNo) {
        // Posted to the UI thread because doOperation is reached from getAllcert's callback as
        // well as from the chooser dialog.
        GatherActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = new Dialog(GatherActivity.this);
                dialog.setCancelable(false);
                View dialogView = View.inflate(GatherActivity.this, R.layout.dialog_normal, null);
                TextView cancel = dialogView.findViewById(R.id.cancel);
                TextView confirm = dialogView.findViewById(R.id.confirm);
                TextView dialog_title = dialogView.findViewById(R.id.tv_title);
                dialog_title.setText("请输入Pin码");
                EditText et_jqm = dialogView.findViewById(R.id.et_jqm);
                et_jqm.setHint("请输入Pin码");
                EditText et_jqm_lod = dialogView.findViewById(R.id.et_jqm_lod);
                // The second PIN field belongs to the change-PIN layout and is hidden here.
                et_jqm_lod.setVisibility(View.GONE);

                dialog.setContentView(dialogView);
                dialog.setCanceledOnTouchOutside(false);
                dialogView.setMinimumHeight((int) (ScreenSizeUtils.getInstance(GatherActivity.this).getScreenHeight() * 0.2f));
                Window dialogWindow = dialog.getWindow();
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                lp.width = (int) (ScreenSizeUtils.getInstance(GatherActivity.this).getScreenWidth() * 0.75f);
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                lp.gravity = Gravity.CENTER;
                dialogWindow.setAttributes(lp);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                    }
                });
                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String pin = et_jqm.getText().toString();
                        // An empty PIN keeps the dialog open and shows a toast.
                        if (pin.equals("")) {
                            Toast.makeText(GatherActivity.this, "pin码不能为空！", Toast.LENGTH_LONG).show();
                        } else {
                            // A PIN with a space is rejected and the dialog stays open; only the
                            // plain space character is checked.
                            if (pin.contains(" ")) {
                                showToast(GatherActivity.this, "PIN码中不能含有空格等无效字符");
                                return;
                            }
                            dialog.dismiss();
                            switch (bizType) {
                                case "login":
                                    try {
                                        // Signs the uuid from the scanned payload with the signing
                                        // certificate; the toolkit reports success as code 1.
                                        MCTKUtils.getUtil().p1Sign(GatherActivity.this, certBean.getQmxlh(), loginBean.getUuid(), pin, new CallbackListener() {
                                            @Override
                                            public void onFinish(JSONObject response) {
                                                if ((Integer.parseInt(response.get("code").toString())) == 1) {
                                                    try {
                                                        // The signature, the scan's ids and the signing
                                                        // serial go to the verification endpoint.
                                                        scanLogin(shihuaVpn + "api/client/v1/verifyLoginSignature", loginBean.getBizNo(), loginBean.getUserId(), loginBean.getCompanyNo(),
                                                                response.get("data").toString(), certBean.getQmxlh(),
                                                                new CallbackListener() {
                                                                    @Override
                                                                    public void onFinish(JSONObject response) {
                                                                        // Success is decided by whether msg contains the
                                                                        // success word; scanLogin fills msg in all of its
                                                                        // outcomes.
                                                                        if ((response.get("msg").toString()).contains("成功")) {
                                                                            GatherActivity.this.showToast(GatherActivity.this, "扫码登录/信息获取成功");
                                                                        } else {
                                                                            runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    Toast.makeText(GatherActivity.this, "扫码登录失败", Toast.LENGTH_LONG).show();
                                                                                }
                                                                            });
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onError(Exception e) {
                                                                    }
                                                                });
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    } catch (UnsupportedEncodingException e) {
                                                        e.printStackTrace();
                                                    }
                                                } else {
                                                    GatherActivity.this.showToast(GatherActivity.this, "扫码登录失败");
                                                }
                                            }

                                            @Override
                                            public void onError(Exception e) {
                                            }
                                        });
                                    } catch (PNXClientException e) {
                                        e.printStackTrace();
                                        Toast.makeText(GatherActivity.this, "" + e, Toast.LENGTH_LONG).show();
                                    }
                                    break;
                                case "deStr"://非对称本端证书解密
                                    // Decrypts the stored ciphertext with the signing serial and
                                    // this PIN. Either way the server hears the result, the data
                                    // on success or the toolkit's msg on failure, tagged with the
                                    // encryption serial.
                                    MCTKUtils.getUtil().aSymmetricDecryptionSyn(GatherActivity.this, certBean.getQmxlh(), deStr, pin, new CallbackListener() {
                                        @Override
                                        public void onFinish(JSONObject response) {
                                            if (response.get("code").equals("200")) {
                                                notifyDeResult(bizNo, "true", response.get("data").toString(), certBean.getJmxlh());
                                            } else {
                                                notifyDeResult(bizNo, "false", response.get("msg").toString(), certBean.getJmxlh());
                                            }
                                        }

                                        @Override
                                        public void onError(Exception e) {

                                        }
                                    });
                                    break;
                                case "signStr"://Detach签名获取签名串
                                    // Detach-signs signStr. Code 1 sends the signature on; any
                                    // other code only shows a toast.
                                    MCTKUtils.getUtil().detachSignShihua(certBean.getQmxlh(), signStr, pin, new CallbackListener() {
                                        @Override
                                        public void onFinish(JSONObject response) {
                                            if ((Integer.parseInt(response.get("code").toString())) == 1) {
                                                notifySignResult(bizNo, response.get("data").toString(), certBean.getQmxlh());
                                            } else {
                                                GatherActivity.this.showToast(GatherActivity.this, "签名失败, 请联系管理员");
                                            }
                                        }

                                        @Override
                                        public void onError(Exception e) {

                                        }
                                    });
                                    break;
                                case "signseal":
                                    // Passes bizNo, the PIN and the base URL to the toolkit, which
                                    // handles the server exchange itself; only its msg is shown.
                                    MCTKUtils.getUtil().scanP1Sign(GatherActivity.this, bizNo, pin, shihuaVpn, new CallbackListener() {
                                        @Override
                                        public void onFinish(JSONObject response) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(GatherActivity.this, response.get("msg").toString(), Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onError(Exception e) {
                                        }
                                    });
                                    break;
                                case "batchDeStr"://批量解密
                                    // Loading is shown again because doOperation cleared it before
                                    // opening this dialog; notifyBatchDeResult clears it.
                                    showLoading();
                                    // Results are appended in callback order, not item order. Each
                                    // carries its item's fileId, so the server can match them.
                                    final List<BatchDeDateBean.ResultBean> resultList = new ArrayList();
                                    for (int i = 0; i < dataBean.size(); i++) {
                                        // Copied to a final local because the anonymous callback
                                        // can capture only effectively final variables.
                                        final int finalI = i;
                                        MCTKUtils.getUtil().aSymmetricDecryptionSyn(GatherActivity.this, certBean.getQmxlh(), dataBean.get(i).getDeStr(), pin, new CallbackListener() {
                                            @Override
                                            public void onFinish(JSONObject response) {
                                                BatchDeDateBean.ResultBean resultBean = new BatchDeDateBean.ResultBean();
                                                // Each callback adds one result, marked true with
                                                // the plaintext or false with a fixed failure text,
                                                // so the list grows toward the item count whatever
                                                // the outcome.
                                                if (response.get("code").equals("200")) {
                                                    resultBean.setDeFlag("true");
                                                    resultBean.setDeResult(response.get("data").toString());
                                                    resultBean.setFileId(dataBean.get(finalI).getFileId());
                                                    resultList.add(resultBean);
                                                } else {
                                                    resultBean.setDeFlag("false");
                                                    resultBean.setDeResult("非对称解密失败");
                                                    resultBean.setFileId(dataBean.get(finalI).getFileId());
                                                    resultList.add(resultBean);
                                                }
                                                // 全部解密完成后统一上传结果
                                                if (resultList.size() == dataBean.size()) {
                                                    // With three items where two decrypt and one fails,
                                                    // resultList ends with two true entries and one
                                                    // false, and the upload fires once, after the third
                                                    // callback.
                                                    notifyBatchDeResult(bizNo, resultList);
                                                }
                                            }

                                            @Override
                                            public void onError(Exception e) {

                                            }
                                        });

                                    }
                                    break;
                            }


                        }
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * PIN prompt for collective signing: signs the server's digest with the serial the server
     * named, then uploads the signature through uploadSignData. It uses the same layout and PIN
     * checks as the scan prompt.
     */
    private void showPinDialog(String bizType, String bizNo, String digestData, String serialNo) {
        // Posted to the UI thread because getDigest calls it from an OkHttp worker thread.
        GatherActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = new Dialog(GatherActivity.this);
                dialog.setCancelable(false);
                View dialogView = View.inflate(GatherActivity.this, R.layout.dialog_normal, null);
                TextView cancel = dialogView.findViewById(R.id.cancel);
                TextView confirm = dialogView.findViewById(R.id.confirm);
                TextView dialog_title = dialogView.findViewById(R.id.tv_title);
                dialog_title.setText("请输入Pin码");
                EditText et_jqm = dialogView.findViewById(R.id.et_jqm);
                et_jqm.setHint("请输入Pin码");
                EditText et_jqm_lod = dialogView.findViewById(R.id.et_jqm_lod);
                et_jqm_lod.setVisibility(View.GONE);

                dialog.setContentView(dialogView);
                dialog.setCanceledOnTouchOutside(false);
                dialogView.setMinimumHeight((int) (ScreenSizeUtils.getInstance(GatherActivity.this).getScreenHeight() * 0.2f));
                Window dialogWindow = dialog.getWindow();
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                lp.width = (int) (ScreenSizeUtils.getInstance(GatherActivity.this).getScreenWidth() * 0.75f);
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                lp.gravity = Gravity.CENTER;
                dialogWindow.setAttributes(lp);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                    }
                });
                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String pin = et_jqm.getText().toString();
                        if (pin.equals("")) {
                            Toast.makeText(GatherActivity.this, "pin码不能为空！", Toast.LENGTH_LONG).show();
                        } else {
                            if (pin.contains(" ")) {
                                showToast(GatherActivity.this, "PIN码中不能含有空格等无效字符");
                                return;
                            }
                            dialog.dismiss();
                            try {
                                // serialNo comes from the server reply, not from a certificate
                                // chosen on the device.
                                MCTKUtils.getUtil().p1Sign(GatherActivity.this, serialNo, digestData, pin, new CallbackListener() {
                                    @Override
                                    public void onFinish(JSONObject response) {
                                        // Code 1 is the toolkit's success; anything else ends with
                                        // a toast.
                                        if ((Integer.parseInt(response.get("code").toString())) == 1) {
                                            uploadSignData(bizNo, bizType, response.get("data").toString());
                                        } else {
                                            showToast(GatherActivity.this, "慧签失败");
                                        }
                                    }

                                    @Override
                                    public void onError(Exception e) {

                                    }
                                });

                            } catch (PNXClientException e) {
                                e.printStackTrace();
                                Toast.makeText(GatherActivity.this, "" + e, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    // 获取签约公司证书信息
    private void getCertInfoForSer(String str) {
        // Loads the server certificate list before a reissue or an update. str is "reissue" or
        // "update" and is also forwarded in the toolkit request.
        showLoading();
        String access_token = preferencesHelper.getSharedPreference("access_token", "").toString();
        String userid = preferencesHelper.getSharedPreference("userid", "").toString();
        String companyCode = preferencesHelper.getSharedPreference("companyCode", "").toString();
        try {
            // The concatenated address equals shihuaVpn followed by the sdk path used in
            // getAllcert.
            MCTKUtils.getUtil().getCompanyCerts("https://portal.example/v3/api/" +
                    "ca" + "/sdk/client/v1/queryCompanyCertListByUserId", access_token, userid, companyCode, str, new CallbackListener() {
                @Override
                public void onFinish(JSONObject response) {
                    // The indicator is cleared as soon as any reply arrives; searchCAInfo shows
                    // its own.
                    clearLoading();
                    String data = response.toJSONString();
                    CompanyCertBean companyCertBean = new Gson().fromJson(data, CompanyCertBean.class);
                    GatherActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (companyCertBean.getCode() == 200) {
                                if (companyCertBean.getData().getRows().size() == 0) {
                                    showToast(GatherActivity.this, "您在当前单位下不存在有效证书，如需要请联系管理员办理。");
                                } else {
                                    // Only the first row counts. Its signing serial is kept for
                                    // the update comparison and for updateCert or replacementCert.
                                    serialNumber = companyCertBean.getData().getRows().get(0).getSignSerialNumber();
                                    switch (str) {
                                        case "reissue":
                                            // Reissue does not compare serials, since the local
                                            // certificate may already have been deleted.
                                            searchCAInfo("03");
                                            break;
                                        case "update":
                                            String certSn = MCTKUtils.getUtil().getCertSeriasNum(GatherActivity.this);
                                            // Update needs the device certificate to be the
                                            // server's first row. Server serial X with device
                                            // serial X continues to the "02" check; device serial
                                            // Y stops with a toast.
                                            if (serialNumber.equals(certSn)) {
                                                searchCAInfo("02");
                                            } else {
                                                showToast(GatherActivity.this, "暂无可用证书，请联系管理员");
                                            }
                                            break;
                                    }

                                }
                            } else {
                                showToast(GatherActivity.this, companyCertBean.getMsg());
                            }
                        }
                    });
                }

                @Override
                public void onError(Exception e) {
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    // 获取签约公司证书信息
    private void getCertInfo() {
        // Refreshes the certificate card for the show request. A reply containing E000104 anywhere
        // hides the card. Otherwise the card appears only when the server's first row is on the
        // device; then its JSON is cached under certinfo and certState and isBigThan30 are
        // refreshed.
        String access_token = preferencesHelper.getSharedPreference("access_token", "").toString();
        String userid = preferencesHelper.getSharedPreference("userid", "").toString();
        String companyCode = preferencesHelper.getSharedPreference("companyCode", "").toString();
        try {
            MCTKUtils.getUtil().getCompanyCerts("https://portal.example/v3/api/" +
                    "ca" + "/sdk/client/v1/queryCompanyCertListByUserId", access_token, userid, companyCode, "show", new CallbackListener() {
                @Override
                public void onFinish(JSONObject response) {
                    String data = response.toJSONString();

                    // Checked on the raw text before any parsing, so this marker overrides every
                    // other field.
                    if (data.contains("E000104")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cv_certinfo.setVisibility(View.GONE);
                                tv_tip.setVisibility(View.GONE);
                                tv_tip.setText(response.get("data").toString());
                            }
                        });

                    } else {
                        CompanyCertBean companyCertBean = new Gson().fromJson(data, CompanyCertBean.class);
                        GatherActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (companyCertBean.getCode() == 200) {
                                    // The server has no rows for this company.
                                    if (companyCertBean.getData().getRows().size() == 0) {
                                        cv_certinfo.setVisibility(View.GONE);
                                        tv_tip.setVisibility(View.GONE);
                                        tv_tip.setText("暂无证书！");
                                        Toast.makeText(GatherActivity.this, "您在当前单位下不存在有效证书，如需要请联系管理员办理。", Toast.LENGTH_LONG).show();
                                    } else {
                                        // The device holds no certificate at all, so the serial
                                        // check below is skipped.
                                        if (MCTKUtils.getUtil().certCount(GatherActivity.this) == 0) {
                                            cv_certinfo.setVisibility(View.GONE);
                                            tv_tip.setVisibility(View.GONE);
                                            tv_tip.setText("暂无证书！");
                                            Toast.makeText(GatherActivity.this, "该设备中不存在您单位的证书", Toast.LENGTH_LONG).show();
                                        } else {
                                            boolean isHave = MCTKUtils.getUtil().isHavaCert(GatherActivity.this, companyCertBean.getData().getRows().get(0).getSignSerialNumber());
                                            if (isHave) {
                                                // The cached raw reply is what iv_show later parses
                                                // to reveal the details.
                                                preferencesHelper.put("certinfo", data);
                                                cv_certinfo.setVisibility(View.VISIBLE);
                                                tv_tip.setVisibility(View.GONE);
                                                certState = companyCertBean.getData().getRows().get(0).getCertState();
                                                //证书是否大于30天
                                                isBigThan30 = DateUtils.dateDiff(companyCertBean.getData().getRows().get(0).getNotAfter());
                                                // State "2" paints the validity range red; the scan
                                                // gate treats the same value as expired.
                                                if (companyCertBean.getData().getRows().get(0).getCertState().equals("2")) {
                                                    tv_zsyxq.setTextColor(Color.parseColor("#ffff0000"));
                                                } else {
                                                    tv_zsyxq.setTextColor(Color.parseColor("#FF000000"));
                                                }
                                                tv_zsyxq.setText(companyCertBean.getData().getRows().get(0).getNotBefore() + " ~ \n" + companyCertBean.getData().getRows().get(0).getNotAfter());
                                                // Details start masked; iv_show reveals them from
                                                // the cache.
                                                tv_bfjg.setText("********");
                                                tv_miyao_type.setText("********");
                                                tv_certid.setText("********");
                                            } else {
                                                cv_certinfo.setVisibility(View.GONE);
                                                tv_tip.setVisibility(View.GONE);
                                                tv_tip.setText("暂无证书！");
                                                Toast.makeText(GatherActivity.this, "您在当前单位下不存在有效证书，如需要请联系管理员办理。", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                } else {
                                    // A non-200 reply hides the card and puts the server message
                                    // in the tip.
                                    cv_certinfo.setVisibility(View.GONE);
                                    tv_tip.setVisibility(View.GONE);
                                    tv_tip.setText(companyCertBean.getMsg());
                                }

                            }
                        });
                    }
                }

                @Override
                public void onError(Exception e) {
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    // 获取签约公司证书信息
    private void getCertInfoForCanclick(String key) {
        // Runs the same refresh as getCertInfo, then gates the action named by key: "1" PIN
        // lookup, "2" PIN change, "3" scan. Every action needs the first server row to be on the
        // device; when it is not, a key-specific toast explains why nothing happens.
        String access_token = preferencesHelper.getSharedPreference("access_token", "").toString();
        String userid = preferencesHelper.getSharedPreference("userid", "").toString();
        String companyCode = preferencesHelper.getSharedPreference("companyCode", "").toString();
        try {
            MCTKUtils.getUtil().getCompanyCerts("https://portal.example/v3/api/" +
                    "ca" + "/sdk/client/v1/queryCompanyCertListByUserId", access_token, userid, companyCode, "show", new CallbackListener() {
                @Override
                public void onFinish(JSONObject response) {
                    String data = response.toJSONString();
                    CompanyCertBean companyCertBean = new Gson().fromJson(data, CompanyCertBean.class);
                    GatherActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (companyCertBean.getCode() == 200) {
                                if (companyCertBean.getData().getRows().size() == 0) {
                                    cv_certinfo.setVisibility(View.GONE);
                                    tv_tip.setVisibility(View.GONE);
                                    tv_tip.setText("暂无证书！");
                                    showToast(GatherActivity.this, "该账号当前不存在可用证书，无法进行此操作。");
                                } else {
                                    boolean isHave = MCTKUtils.getUtil().isHavaCert(GatherActivity.this, companyCertBean.getData().getRows().get(0).getSignSerialNumber());
                                    if (isHave) {
                                        // Refreshing the cache here keeps iv_show in step with the
                                        // check just made.
                                        preferencesHelper.put("certinfo", data);
                                        cv_certinfo.setVisibility(View.VISIBLE);
                                        tv_tip.setVisibility(View.GONE);
                                        certState = companyCertBean.getData().getRows().get(0).getCertState();
                                        //证书是否大于30天
                                        isBigThan30 = DateUtils.dateDiff(companyCertBean.getData().getRows().get(0).getNotAfter());
                                        if (companyCertBean.getData().getRows().get(0).getCertState().equals("2")) {
                                            tv_zsyxq.setTextColor(Color.parseColor("#ffff0000"));
                                        } else {
                                            tv_zsyxq.setTextColor(Color.parseColor("#FF000000"));
                                        }
                                        tv_zsyxq.setText(companyCertBean.getData().getRows().get(0).getNotBefore() + " ~ \n" + companyCertBean.getData().getRows().get(0).getNotAfter());
                                        tv_bfjg.setText("********");
                                        tv_miyao_type.setText("********");
                                        tv_certid.setText("********");

                                        switch (key) {
                                            case "1"://找回PIN码先判断是否有证书
                                                // PIN lookup shows the stored PIN in a toast through
                                                // searchPin with "1".
                                                searchPin("1");
                                                break;
                                            case "2"://修改PIN码先判断是否有证书
                                                // A PIN change also requires a certificate count
                                                // above zero, then opens the PIN dialog in mode "2".
                                                boolean modifyCert = MCTKUtils.getUtil().certCount(GatherActivity.this) > 0 ? true : false;
                                                if (modifyCert) {
                                                    customDialog("2");
                                                } else {
                                                    showToast(GatherActivity.this, "本地没有证书，无法进行修改Pin码操作");
                                                }
                                                break;
                                            case "3"://扫一扫
                                                boolean caSys = MCTKUtils.getUtil().certCount(GatherActivity.this) > 0 ? true : false;
                                                if (caSys) {
                                                    // Scanning stops when no state was loaded or the
                                                    // state is "2". A certificate near its end date only
                                                    // gets a warning, and scanning starts anyway.
                                                    if (certState.equals("")) {
                                                        showToast(GatherActivity.this, "该账号当前不存在可用证书，无法进行扫一扫操作。");
                                                        return;
                                                    }
                                                    if (certState.equals("2")) {
                                                        showToast(GatherActivity.this, "证书已过期，请联系您单位的系统管理员办理延期");
                                                        return;
                                                    }
                                                    if (!isBigThan30) {
                                                        showToast(GatherActivity.this, "证书即将过期，到期后将无法使用，请尽快联系您单位的系统管理员办理延期。");
                                                    }
                                                    // Starts the ZXing capture with the MyScan activity,
                                                    // camera 0 and a beep; the decoded text comes back
                                                    // in onActivityResult.
                                                    IntentIntegrator integrator = new IntentIntegrator(GatherActivity.this);
                                                    integrator.setCameraId(0);//设置摄像头
                                                    integrator.setBeepEnabled(true);//设置是否开启声音
                                                    integrator.setCaptureActivity(MyScan.class);//使用自定义扫描界面
                                                    integrator.initiateScan();

                                                } else {
                                                    showToast(GatherActivity.this, "该账号当前不存在可用证书，无法进行扫一扫操作。");
                                                }
                                                break;
                                        }
                                    } else {
                                        cv_certinfo.setVisibility(View.GONE);
                                        tv_tip.setVisibility(View.GONE);
                                        tv_tip.setText("暂无证书！");
                                        // The certificate is listed on the server but not held on
                                        // this device, so each action gets its own refusal.
                                        switch (key) {
                                            case "1":
                                                showToast(GatherActivity.this, "该账号当前不存在可用证书，无法进行找回PIN码操作。");
                                                break;
                                            case "2":
                                                showToast(GatherActivity.this, "该账号当前不存在可用证书，无法进行修改PIN码操作。");
                                                break;
                                            case "3":
                                                showToast(GatherActivity.this, "该账号当前不存在可用证书，无法进行扫一扫操作。");
                                                break;
                                        }
                                    }
                                }
                            } else {
                                cv_certinfo.setVisibility(View.GONE);
                                tv_tip.setVisibility(View.GONE);
                                tv_tip.setText(companyCertBean.getMsg());
                            }
                        }
                    });
                }

                @Override
                public void onError(Exception e) {
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    //输入激活码
    private void authDialog(String jhactive) {
        // Activation-code prompt; jhactive selects the wording and the next step: "01" new
        // activation, "02" update, "03" reissue. This overload takes one argument, unlike the
        // three-argument PIN prompt of the same name.
        Dialog dialog = new Dialog(this);
        dialog.setCancelable(false);
        View dialogView = View.inflate(this, R.layout.dialog_jhm, null);
        TextView cancel = dialogView.findViewById(R.id.cancel);
        TextView confirm = dialogView.findViewById(R.id.confirm);
        EditText et_jqm = dialogView.findViewById(R.id.et_jqm);
        TextView tv_title = (TextView) dialogView.findViewById(R.id.tv_title);
        switch (jhactive) {
            case "01":
                et_jqm.setHint("请输入新签激活码");
                tv_title.setText("请输入新签激活码");
                break;
            case "02":
                et_jqm.setHint("请输入更新激活码");
                tv_title.setText("请输入更新激活码");
                break;
            case "03":
                et_jqm.setHint("请输入补签激活码");
                tv_title.setText("请输入补签激活码");
                break;
        }
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(false);
        // The minimum height here is a tenth of the screen, smaller than in the PIN prompts.
        dialogView.setMinimumHeight((int) (ScreenSizeUtils.getInstance(this).getScreenHeight() * 0.1f));
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = (int) (ScreenSizeUtils.getInstance(this).getScreenWidth() * 0.75f);
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling also clears any loading indicator still up.
                clearLoading();
                dialog.dismiss();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Kept in the field because the update path reads it back later, in searchPin's
                // callback.
                authCOde = et_jqm.getText().toString();
                if (authCOde.equals("")) {
                    Toast.makeText(GatherActivity.this, "激活码不能为空！", Toast.LENGTH_LONG).show();
                } else {
                    dialog.dismiss();
                    switch (jhactive) {
                        case "01":
                            createCompanyCert(authCOde);
                            break;
                        case "02":
                            // Update first looks up the stored PIN; searchPin then passes it with
                            // authCOde to updateCert.
                            searchPin("2");
                            break;
                        case "03":
                            // Reissue enrolls with the fixed default PIN; afterwards the user
                            // replaces it in customDialog with mode "3".
                            replacementCert(authCOde, "Aa111111");
                            break;
                    }
                }
            }
        });
        dialog.show();
    }

    // 申请证书
    private void createCompanyCert(String jhm) {

        // Five preference values are checked in order, and the first empty one stops enrollment
        // with its own toast; getUserInfo is what fills them.
        if (preferencesHelper.getSharedPreference("userid", "").toString().equals("")) {
            showToast(this, "APP用户id不能为空");
            return;
        }
        if (preferencesHelper.getSharedPreference("companyCode", "").toString().equals("")) {
            showToast(this, "企业统一信用代码不能为空");
            return;
        }
        if (preferencesHelper.getSharedPreference("companyName", "").toString().equals("")) {
            showToast(this, "企业名称不能为空");
            return;
        }
        if (preferencesHelper.getSharedPreference("loginAccount", "").toString().equals("")) {
            showToast(this, "应用登录账号不能为空");
            return;
        }
        if (preferencesHelper.getSharedPreference("userType", "").toString().equals("")) {
            showToast(this, "应用Id不能为空");
            return;
        }
        // MessageBox shows toolkit errors as a dialog on the UI thread.
        final MessageBox msgboxQy = new MessageBox();
        // Enrolls a company certificate with the fixed default PIN, the stored identity and the
        // activation code jhm; the remaining arguments are fixed values.
        MCTKUtils.getUtil().applyCert(this, "Aa111111", shihuaVpn + "shihua/apply/cert", preferencesHelper.getSharedPreference("userid", "").toString(),
                "companyCert", preferencesHelper.getSharedPreference("companyCode", "").toString(), preferencesHelper.getSharedPreference("companyName", "").toString(),
                preferencesHelper.getSharedPreference("userType", "").toString(), preferencesHelper.getSharedPreference("loginAccount", "").toString(),
                "squareSeal", "365",
                "2022-05-09 17:38:38", "示例单位", "单位地址", jhm, new CallbackListener() {
                    @Override
                    public void onFinish(JSONObject response) {
                        // On code "200" the user is asked to replace the default PIN, in mode "1".
                        if (response.get("code").toString().equals("200")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    customDialog("1");
                                }
                            });
                        } else {
                            showToast(GatherActivity.this, response.get("msg").toString());
                        }

                    }

                    @Override
                    public void onError(final Exception e) {
                        GatherActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                msgboxQy.ShowDialog(GatherActivity.this, "提示", "" + e);
                            }
                        });
                    }
                });
    }

    /**
     * Looks up the PIN stored on the server for this user and company, by GET with id and
     * creditCode query parameters; success is the code S000000. With types "1" the PIN is shown;
     * with "2" it is saved locally and used to renew the certificate.
     */
    public void searchPin(String types) {
        showLoading();
        String access_token = preferencesHelper.getSharedPreference("access_token", "").toString();
        Request.Builder builder = new Request.Builder()
                .get();
        builder.addHeader("Authorization", "Bearer " + access_token);
        builder.addHeader("Referer", "https://portal.example");
        builder.addHeader("platform", "android");
        // HttpUrl's builder encodes each query value, so ids with reserved characters still form a
        // valid URL.
        HttpUrl.Builder httpBuider = HttpUrl.parse("https://portal.example/v3/api/user/selectPinById").newBuilder();
        String userid = preferencesHelper.getSharedPreference("userid", "").toString();
        String companyCode = preferencesHelper.getSharedPreference("companyCode", "").toString();
        httpBuider.addQueryParameter("id", userid);
        httpBuider.addQueryParameter("creditCode", companyCode);
        builder.url(httpBuider.build());
        Request request = builder.build();
        client = new OkHttpClient.Builder()
                .hostnameVerifier(new TrustAllHostnameVerifier())
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                clearLoading();
                String res = response.body().string();
                Log.e("OMP_LOG", "找回密码");
                PinBean pinBean = new Gson().fromJson(res, PinBean.class);
                if (pinBean.getCode().equals("S000000")) {
                    GatherActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // No stored PIN means the user has never set one, so the user is told
                            // to change the PIN first and no renewal runs.
                            if (pinBean.getData() == null) {
                                Toast.makeText(GatherActivity.this, "请先修改Pin码", Toast.LENGTH_LONG).show();
                            } else {
                                if (types.equals("1")) {
                                    Toast.makeText(GatherActivity.this, pinBean.getData().toString(), Toast.LENGTH_LONG).show();
                                } else if (types.equals("2")) {
                                    // Saved under pin before updateCert is called with authCOde
                                    // from the activation prompt.
                                    preferencesHelper.put("pin", pinBean.getData().toString());
                                    updateCert(authCOde, pinBean.getData().toString());
                                }
                            }

                        }
                    });
                } else {
                    GatherActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(GatherActivity.this, pinBean.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });

    }

    /**
     * Saves the PIN on the server by GET with id, creditCode and pinCode query parameters. types
     * picks the success message: "1" also reloads the certificate card after activation, "2"
     * reports a changed PIN, and any other value, such as "3", reports a completed reissue.
     */
    public void savePin(String pin, String types) {
        showLoading();
        String access_token = preferencesHelper.getSharedPreference("access_token", "").toString();
        Request.Builder builder = new Request.Builder()
                .get();
        builder.addHeader("Authorization", "Bearer " + access_token);
        builder.addHeader("Referer", "https://portal.example");
        builder.addHeader("platform", "android");
        HttpUrl.Builder httpBuider = HttpUrl.parse("https://portal.example/v3/api/user/savePinById").newBuilder();
        String userid = preferencesHelper.getSharedPreference("userid", "").toString();
        String companyCode = preferencesHelper.getSharedPreference("companyCode", "").toString();
        httpBuider.addQueryParameter("id", userid);
        httpBuider.addQueryParameter("creditCode", companyCode);
        httpBuider.addQueryParameter("pinCode", pin);
        builder.url(httpBuider.build());
        Request request = builder.build();
        client = new OkHttpClient.Builder()
                .hostnameVerifier(new TrustAllHostnameVerifier())
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // A network failure only clears the indicator, with no message.
                clearLoading();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                clearLoading();
                String res = response.body().string();
                Log.e("OMP_LOG", "保存密码" + res);
                PinBean pinBean = new Gson().fromJson(res, PinBean.class);
                if (pinBean.getCode().equals("S000000")) {
                    GatherActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (types.equals("1")) {
                                getCertInfo();
                                Toast.makeText(GatherActivity.this, "新签激活成功", Toast.LENGTH_LONG).show();
                            } else if (types.equals("2")) {
                                Toast.makeText(GatherActivity.this, "修改Pin码成功", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(GatherActivity.this, "补签成功", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } else {
                    GatherActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(GatherActivity.this, pinBean.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });

    }

    /**
     * Asks the server which certificate action this user may take, and opens the activation prompt
     * only when that action matches the one requested. Server data "00" means none; "01", "02" and
     * "03" mean new, update and reissue. For example, types "03" from a reissue with server data
     * "01" ends in a cannot-operate toast.
     */
    public void searchCAInfo(String types) {
        showLoading();
        String access_token = preferencesHelper.getSharedPreference("access_token", "").toString();
        Request.Builder builder = new Request.Builder()
                .get();
        builder.addHeader("Authorization", "Bearer " + access_token);
        builder.addHeader("Referer", "https://portal.example");
        builder.addHeader("platform", "android");
        HttpUrl.Builder httpBuider = HttpUrl.parse("https://portal.example/v3/api/user/selectCaById").newBuilder();
        String userid = preferencesHelper.getSharedPreference("userid", "").toString();
        String companyCode = preferencesHelper.getSharedPreference("companyCode", "").toString();
        httpBuider.addQueryParameter("id", userid);
        httpBuider.addQueryParameter("creditCode", companyCode);
        builder.url(httpBuider.build());
        Request request = builder.build();
        client = new OkHttpClient.Builder()
                .hostnameVerifier(new TrustAllHostnameVerifier())
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                clearLoading();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                clearLoading();
                String res = response.body().string();
                CaBean pinBean = new Gson().fromJson(res, CaBean.class);
                if (pinBean.getCode().equals("S000000")) {
                    // A data value outside the four listed cases does nothing.
                    switch (pinBean.getData()) {
                        case "00":
                            showToast(GatherActivity.this, "无需操作");
                            break;
                        case "01"://新签
                            if (types.equals("01")) {
                                // Posted to the UI thread because this callback runs on an OkHttp
                                // worker.
                                GatherActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        authDialog("01");
                                    }
                                });
                            } else {
                                showToast(GatherActivity.this, "无法操作，请联系管理员");
                            }
                            break;
                        case "02"://更新
                            if (types.equals("02")) {
                                GatherActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        authDialog("02");
                                    }
                                });
                            } else {
                                showToast(GatherActivity.this, "无法操作，请联系管理员");
                            }
                            break;
                        case "03"://补签
                            if (types.equals("03")) {
                                GatherActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        authDialog("03");
                                    }
                                });
                            } else {
                                showToast(GatherActivity.this, "无法操作，请联系管理员");
                            }
                            break;
                    }
                } else {
                    GatherActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(GatherActivity.this, pinBean.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    //弹窗信息

    private void customDialog(String types) {
        // PIN dialog after activation (mode "1"), for a change (mode "2"), or after a reissue
        // (mode "3"). Modes 1 and 3 hide the old-PIN field and use the fixed default PIN as the
        // old one; mode 2 takes the old PIN from the user.
        Dialog dialog = new Dialog(this);
        dialog.setCancelable(false);
        View dialogView = View.inflate(this, R.layout.dialog_normal, null);
        TextView cancel = dialogView.findViewById(R.id.cancel);
        TextView confirm = dialogView.findViewById(R.id.confirm);
        EditText et_jqm = dialogView.findViewById(R.id.et_jqm);
        EditText et_jqm_lod = dialogView.findViewById(R.id.et_jqm_lod);
        View lineOldPin = dialogView.findViewById(R.id.v_old);
        TextView dialog_title = dialogView.findViewById(R.id.tv_title);
        if (types.equals("1")) {
            dialog_title.setText("请设置PIN码");
        } else if (types.equals("2")) {
            dialog_title.setText("请输入PIN码");
        } else {
            dialog_title.setText("请设置PIN码");
        }
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(false);
        dialogView.setMinimumHeight((int) (ScreenSizeUtils.getInstance(this).getScreenHeight() * 0.15f));
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = (int) (ScreenSizeUtils.getInstance(this).getScreenWidth() * 0.75f);
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
        // Hides both the old-PIN field and its separator line for the modes that start from the
        // default PIN.
        if (types.equals("1") || types.equals("3")) {//激活和补签不需要原PIN码
            et_jqm_lod.setVisibility(View.GONE);
            lineOldPin.setVisibility(View.GONE);
            et_jqm.setHint("请设置PIN码");
        } else {
            et_jqm.setHint("请输入PIN码");
        }
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Cancelling after activation keeps the default PIN and only says so. After a
                // reissue the default is also saved to the server with mode "3". Every cancel
                // reloads the card.
                if (types.equals("1")) {
                    Toast.makeText(GatherActivity.this, "初始PIN码为Aa111111", Toast.LENGTH_LONG).show();
                } else if (types.equals("3")) {
                    Toast.makeText(GatherActivity.this, "初始PIN码为Aa111111", Toast.LENGTH_LONG).show();
                    savePin("Aa111111", "3");
                }
                getCertInfo();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both values are trimmed before checking, so leading and trailing spaces never
                // reach the rule or the toolkit.
                String newPwd = et_jqm.getText().toString().trim();
                String oldPwd = et_jqm_lod.getText().toString().trim();
                // Rule for both PINs: exactly eight ASCII letters or digits, not all digits and
                // not all letters. abc12345 passes; 12345678 and abcdefgh fail the two lookaheads;
                // abc1234 fails on length and abc_1234 on the underscore.
                boolean isNew, isOld;
                // 8位数字和字母组合
                isNew = newPwd.matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{8}$");
                isOld = oldPwd.matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{8}$");
                // The old PIN is validated only when changing; modes 1 and 3 ignore the hidden
                // field.
                if (types.equals("2")) { //修改
                    if (!isOld) {
                        Toast.makeText(GatherActivity.this, "原PIN码不符合规则！", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                if (!isNew) {
                    Toast.makeText(GatherActivity.this, "新PIN码不符合规则！", Toast.LENGTH_LONG).show();
                } else {
                    dialog.dismiss();
                    try {
                        // Local certificate serial from the toolkit; changePwd is applied to that
                        // certificate.
                        String sert = (MCTKUtils.getUtil().getstringSeriasNum(GatherActivity.this));
                        String old = "";
                        if (types.equals("1") || types.equals("3")) {//新签和补签用默认密码
                            old = "Aa111111";
                        } else {//修改密码
                            old = et_jqm_lod.getText().toString().trim();
                        }
                        MCTKUtils.getUtil().changePwd(sert, old, et_jqm.getText().toString().trim(), new CallbackListener() {// 修改PIN码
                            @Override
                            public void onFinish(JSONObject response) {
                                // Code "1" from the toolkit means the local change succeeded, and
                                // only then is the new PIN saved to the server with the same mode.
                                if (response.get("code").toString().equals("1")) {
                                    savePin(et_jqm.getText().toString().trim(), types);
                                } else {
                                    showToast(GatherActivity.this, response.get("msg").toString());
                                }
                            }

                            @Override
                            public void onError(Exception e) {

                            }
                        });

                    } catch (PNXClientException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        dialog.show();
    }

    private boolean isRegex(String str) {
        if (str.length() != 8) {
            return false;
        }
        boolean isch = false; // 字母
        boolean isnum = false; // 数字
        isch = Pattern.compile(".*[a-zA-Z]+.*").matcher(str).matches();
        if (!isch) {
            return false;
        }
        String zifu = "0123456789";
        for (int i = 0; i < str.length(); i++) {
            if (zifu.contains((str.substring(i, i + 1)))) {
                isnum = true;
            }
        }
        return isnum;
    }


    //修改用户证书
    private void updateCert(String authCode, String Pin) {
        // Renews the certificate. It is reached by update tile, getUserInfo("update"),
        // getCertInfoForSer("update"), searchCAInfo("02"), activation prompt "02", searchPin("2"),
        // then here, so serialNumber and authCode are already set. Whatever the reply, its msg is
        // shown and the card reloaded.
        showLoading();
        String userId = preferencesHelper.getSharedPreference("userid", "").toString();
        String companyCode = preferencesHelper.getSharedPreference("companyCode", "").toString();
        try {
            MCTKUtils.getUtil().updateCert(GatherActivity.this,
                    shihuaVpn + updateCert, userId, "companyCert", serialNumber, companyCode, authCode, Pin, new CallbackListener() {
                        @Override
                        public void onFinish(JSONObject response) {
                            clearLoading();
                            showToast(GatherActivity.this, response.get("msg").toString());
                            getCertInfo();
                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    //补签用户证书
    private void replacementCert(String authCode, String Pin) {
        // Reissues the certificate with the activation code and the default PIN, using
        // serialNumber from the list loaded by getCertInfoForSer("reissue"). Code "0" is failure
        // and shows the message; any other code opens the PIN dialog in mode "3" and reloads the
        // card.
        showLoading();
        String userId = preferencesHelper.getSharedPreference("userid", "").toString();
        String companyCode = preferencesHelper.getSharedPreference("companyCode", "").toString();
        String signNumberSerial = serialNumber;
        MCTKUtils.getUtil().replacementCert(GatherActivity.this,
                Pin, shihuaVpn + "shihua/reissue/cert", userId, "companyCert", companyCode,
                preferencesHelper.getSharedPreference("companyName", "").toString(), "userTypeuser",
                preferencesHelper.getSharedPreference("companyName", "").toString(),
                "squareSeal", "365",
                "2022-05-09 17:38:38", "示例单位", "单位地址",
                authCode, signNumberSerial, new CallbackListener() {
                    @Override
                    public void onFinish(JSONObject response) {
                        clearLoading();
                        if (response.get("code").toString().equals("0")) {
                            showToast(GatherActivity.this, response.get("msg").toString());
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    customDialog("3");
                                }
                            });
                            // The reload runs alongside the PIN dialog, not after it.
                            getCertInfo();
                        }


                    }

                    @Override
                    public void onError(Exception e) {
                        // Toolkit errors clear the indicator and show the exception message.
                        clearLoading();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(GatherActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });

                    }
                });
    }

    /**
     * Fetches the current user profile and, on success, stores the identity that enrollment uses.
     * The next step then depends on type: "new" is a new activation and any other value is handled
     * as an update.
     */
    public void getUserInfo(String type) {
        showLoading();
        String access_token = preferencesHelper.getSharedPreference("access_token", "").toString();
        Request request = new Request.Builder()
                .addHeader("Authorization", "Bearer " + access_token)
                .addHeader("Referer", "https://portal.example")
                .addHeader("platform", "android")
                .url("https://portal.example/v3/api/public/selectCurrentUser")
                .build();
        client = new OkHttpClient.Builder()
                .hostnameVerifier(new TrustAllHostnameVerifier())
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
                clearLoading();
                String res = response.body().string();
                Log.e("OMP_LOG", res);
                // Any occurrence of the text false in the body routes to the session check, before
                // any parsing.
                if (res.contains("false")) {
                    //token验证
                    showCheckTokenToast(res);
                } else {
                    UserBean userBean = new Gson().fromJson(res, UserBean.class);
                    // All four profile fields must be present before the reply code is checked; a
                    // missing credit code gets its own message.
                    if (userBean.getData().getId() != null && userBean.getData().getCreditCode() != null && userBean.getData().getCaUserType() != null && userBean.getData().getCompanyName() != null) {
                        if (userBean.getCode().equals("S000000")) {
                            preferencesHelper.put("userid", userBean.getData().getId());
                            preferencesHelper.put("companyCode", userBean.getData().getCreditCode());
                            // userType and sealStyle are stored as fixed values, not taken from
                            // the profile.
                            preferencesHelper.put("userType", "应用唯一标识");
                            preferencesHelper.put("sealStyle", "");
                            preferencesHelper.put("companyName", userBean.getData().getCompanyName());
                            if (type.equals("new")) {// 新签
                                // A new activation with no local certificate goes straight to the
                                // server check; with one present, the folder must be deleted
                                // first.
                                if (MCTKUtils.getUtil().certCount(GatherActivity.this) == 0) {
                                    searchCAInfo("01");
                                } else {
                                    deleteCertDialog("xq");
                                }

                            } else {// 更新
                                // Update requires a certificate already on the device.
                                if (MCTKUtils.getUtil().certCount(GatherActivity.this) > 0) {
                                    getCertInfoForSer("update");
                                } else {
                                    showToast(GatherActivity.this, "本地没有证书，无法进行更新操作");
                                }
                            }

                        } else {
                            GatherActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(GatherActivity.this, userBean.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (userBean.getData().getCreditCode() == null) {
                                    Toast.makeText(GatherActivity.this, "统一社会信用代码字段值为空，请联系管理员", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(GatherActivity.this, "获取用户信息出错，请联系管理员！", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }

                }

            }
        });
    }

    /**
     * Maps the session error code to a message, then sends the user to the login screen and closes
     * this one. Codes 401, A0230 or E000103, and A0232 or E000106 get their own texts; any other
     * code shows an empty toast but still redirects.
     */
    private void showCheckTokenToast(String res) {
        JSONObject obj = JSONObject.parseObject(res);
        String toast = "";
        switch (obj.get("code").toString()) {
            case "401":
                toast = "Token过期请重新登录！";
                break;
            case "A0230":
            case "E000103":
                toast = "用户登录已过期请重新登录！";
                break;
            case "A0232":
            case "E000106":
                toast = "登录异常,此用户已经在别处登录！";
                break;
        }
        // Copied because toast is reassigned above and so cannot be captured by the Runnable.
        String finalToast = toast;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(GatherActivity.this, finalToast, Toast.LENGTH_LONG).show();
                Intent intent = new Intent();
                intent.setClass(GatherActivity.this, LoginallActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Hostname check for every client built in this class. It delegates to the default verifier
     * from HttpsURLConnection, so a host passes exactly when that verifier accepts it.
     */
    private static class TrustAllHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }
}
