/*
 * Runs a screen of five clickable rows that start certificate and PIN operations against a remote
 * service and the MCTKUtils toolkit. A certificate row first checks the user's certificate status
 * with searchCAInfo. Only when that status matches the requested operation does authDialog ask for
 * an activation code. That code then goes straight to createCompanyCert, or to searchPin, whose
 * fetched PIN feeds updateCert or replacementCert. The PIN rows either fetch the stored PIN for
 * display or open customDialog, whose toolkit password change is followed by savePin. User id,
 * company fields and the access token all come from the "gl" preferences store, and the authCOde
 * field carries the activation code from the dialog to the later PIN callback.
 */
package com.mellavan.omp.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import cn.com.talvevo.mctk.common.exception.PNXClientException;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.mellavan.omp.BaseActivity;
import com.mellavan.omp.MessageBox;
import com.mellavan.omp.R;
import com.mellavan.omp.bean.CaBean;
import com.mellavan.omp.bean.PinBean;
import com.mellavan.omp.utils.ScreenSizeUtils;
import com.mellavan.omp.utils.SharedPreferencesHelper;
import com.weijia.mctktool.CallbackListener;
import com.weijia.mctktool.MCTKUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;

/**
 * The fragment is itself the click listener for all five rows, so onClick tells them apart by view
 * id.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Handle returned by ButterKnife.bind in onCreateView and released in onDestroy; releasing it
     * nulls all seven bound view fields.
     */
    private Unbinder unbinder;

    /**
     * Each of the five rows below is registered in onCreateView and mapped to one operation in
     * onClick.
     */
    @BindView(R.id.ll_xqjh)
    LinearLayout ll_xqjh;

    @BindView(R.id.ll_gxjh)
    LinearLayout ll_gxjh;

    @BindView(R.id.ll_bqjh)
    LinearLayout ll_bqjh;

    @BindView(R.id.ll_zhpm)
    LinearLayout ll_zhpm;

    @BindView(R.id.ll_xgpm)
    LinearLayout ll_xgpm;

    /**
     * tv_name shows the stored companyName and tv_phone shows the stored companyCode, both read
     * once when the view is created.
     */
    @BindView(R.id.tv_name)
    TextView tv_name;

    @BindView(R.id.tv_phone)
    TextView tv_phone;

    /**
     * Created in onCreateView over the "gl" store; every request and toolkit method reads userid,
     * access_token or company fields from it, so they can only run after onCreateView.
     */
    SharedPreferencesHelper preferencesHelper;

    private String innerIp = "https://203.0.113.10:8098/v2/";//测试环境
    private String shihuaIp = "http://10.249.129.144:8083/v2/";//内网环境
    /**
     * Base that createCompanyCert, updateCert and replacementCert put in front of their
     * certificate path suffixes when calling the toolkit.
     */
    private String shihuaVpn = "https://ebidding.example/v3/api/ca/";//外网环境

    private AlertDialog g_dialog = null;

    /**
     * Activation code last confirmed in authDialog, starting empty; searchPin's callback reads it
     * for update and replacement, so it must be set before searchPin("2") or searchPin("3") runs.
     */
    private String authCOde = "";

    /**
     * OkHttpClient
     */
    private OkHttpClient client = null;
    
  //CA注销证书
    private String logoffCert = "shihua/revoke/cert";
    //更换证书
    private String replacementCert = "shihua/reissue/cert";
    //更新证书
    private String updateCert = "shihua/update/cert";

    /**
     * The layout is inflated without a parent and then bound. The preferences helper is created
     * before the two header texts because both are read from it; missing keys show as empty text.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, null);
        unbinder = ButterKnife.bind(this, view);
        ll_xqjh.setOnClickListener(this);
        ll_gxjh.setOnClickListener(this);
        ll_bqjh.setOnClickListener(this);
        ll_zhpm.setOnClickListener(this);
        ll_xgpm.setOnClickListener(this);
        preferencesHelper = new SharedPreferencesHelper(getContext(), "gl");
        tv_name.setText(preferencesHelper.getSharedPreference("companyName", "").toString());
        tv_phone.setText(preferencesHelper.getSharedPreference("companyCode", "").toString());
        return view;
    }


    /**
     * Unbinding a second time would throw, because the binding class refuses once its target is
     * cleared.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unbinder.unbind();
    }

    /**
     * Each certificate row passes a two-digit operation code (01 apply, 02 update, 03 replace) to
     * the status check. ll_zhpm fetches the PIN with type "1" only to display it, and ll_xgpm
     * opens the PIN dialog in mode "2", which keeps its second input visible.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_xqjh://CA新申请证书
                searchCAInfo("01");
                break;
            case R.id.ll_gxjh://更新证书
                searchCAInfo("02");
                break;
            case R.id.ll_bqjh://更换证书
                searchCAInfo("03");
                break;
            case R.id.ll_zhpm://激活码找回密码
                searchPin("1");
                break;
            case R.id.ll_xgpm://修改密码
                customDialog("2");
                break;
        }
    }

    /**
     * 激活码弹窗
     *
     * @param type
     */
    private void authDialog(String type) {
        //1、使用Dialog
        Dialog dialog = new Dialog(getContext());

        //2、设置布局
        View view = View.inflate(getContext(), R.layout.dialog_normal, null);
        TextView tv_cancel = (TextView) view.findViewById(R.id.cancel);
        TextView tv_confirm = (TextView) view.findViewById(R.id.confirm);
        EditText et_jqm = (EditText) view.findViewById(R.id.et_jqm);
        et_jqm.setHint("请输入激活码");
        // This dialog shares its layout with customDialog but hides the second input, because only
        // the activation code is entered here.
        EditText et_jqm_lod = (EditText) view.findViewById(R.id.et_jqm_lod);
        et_jqm_lod.setVisibility(View.GONE);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        // The dialog's minimum height is 23% of the screen height and its width is 75% of the
        // screen width; for example, a 1080x2340 screen gives a floor of 538 px and a width of 810
        // px.
        view.setMinimumHeight((int) (ScreenSizeUtils.getInstance(getContext()).getScreenHeight() * 0.23f));

        //3、设置窗口属性
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (ScreenSizeUtils.getInstance(getContext()).getScreenWidth() * 0.75f);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        params.gravity = Gravity.CENTER;

        window.setAttributes(params);

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Kept in the field rather than a local so that searchPin's asynchronous callback
                // can pass it to updateCert or replacementCert.
                authCOde = et_jqm.getText().toString();
                // Empty input keeps the dialog open with a toast. Any other text dismisses it and
                // routes by type: 01 applies directly, while 02 and 03 fetch the PIN first.
                if (!authCOde.equals("")) {
                    dialog.dismiss();
                    // A type other than 01, 02 or 03 only dismisses the dialog.
                    switch (type) {
                        case "01"://申请证书
                            createCompanyCert(authCOde);
                            break;
                        case "02"://更新证书
                            searchPin("2");
                            break;
                        case "03"://更换证书
                            searchPin("3");
                            break;
                    }

                } else {
                    Toast.makeText(getActivity(), "激活码不能为空！", Toast.LENGTH_LONG).show();
                }

            }
        });
        //4、显示
        dialog.show();
    }


    //    CA申请企业证书
    private void createCompanyCert(String authCode) {

        // Used only to show toolkit errors in a message box on the UI thread.
        final MessageBox Mb = new MessageBox();

        // Submits the certificate application to shihuaVpn plus the apply/cert path. It sends the
        // stored user id, company code, company name and login account, a fixed set of literal
        // attributes and the entered activation code; the trailing comments name each positional
        // argument.
        MCTKUtils.getUtil().applyCert(getActivity(),
                "Aa111111",
                shihuaVpn + "shihua/apply/cert",
                preferencesHelper.getSharedPreference("userid", "").toString(),//applyId
                "companyCert",//resourceType
                preferencesHelper.getSharedPreference("companyCode", "").toString(),//organizationCode
                preferencesHelper.getSharedPreference("companyName", "").toString(),//commonName
                "userTypeuser",//email
                preferencesHelper.getSharedPreference("loginAccount", "").toString(),//phone
                "squareSeal",//sealType
                "365",//applytermOfValidity
                "2022-05-09 17:38:38",//createTime
                "吉大正元",//signatureMethod
                "单位地址",//organization
                authCode,//authCode
                new CallbackListener() {
                    @Override
                    public void onFinish(JSONObject jsonObject) {
                        // Success is the string "200" in the code field. The PIN-setting dialog
                        // then opens in mode "1", posted to the UI thread because it builds views.
                        if (jsonObject.get("code").toString().equals("200")) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    customDialog("1");
                                }
                            });
                        } else {
                            // Any other code shows the msg text returned with it.
                            showToast(getContext(), jsonObject.get("msg").toString());
                        }
                    }

                    @Override
                    public void onError(final Exception e) {
                        // The message box shows the exception's string form.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Mb.ShowDialog(getActivity(), "提示", "" + String.valueOf(e));
                            }
                        });

                    }
                });
    }

    /**
     * 查询PIN码
     *
     * @param type 1 密码找回，2 更新证书  3 重新申请证书
     */
    public void searchPin(String type) {
        // The token defaults to an empty string when none is stored.
        String access_token = preferencesHelper.getSharedPreference("access_token", "").toString();//获取token
        Request.Builder builder1 = new Request.Builder().get();
        builder1.addHeader("Authorization", "Bearer " + access_token);
        // The stored user id goes in the id query parameter, which HttpUrl escapes.
        HttpUrl.Builder ub = HttpUrl.parse("https://ebidding.example/v3/api/user/selectPinById").newBuilder();
        ub.addQueryParameter("id", preferencesHelper.getSharedPreference("userid", "").toString());
        builder1.url(ub.build());
        Request request = builder1.build();
        // A new client with 30-second connect, write and read timeouts replaces the field on every
        // call.
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS).build();
        // enqueue runs the request off the main thread, and the callback does not run on the UI
        // thread, so every UI change below is posted with runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body and closes it, so the body can be read only once.
                String json = response.body().string();
                // the body carries the PIN, so only the status code is logged
                Log.e("HomeFragment", "找回密码：" + response.code());
                PinBean pinBean = new Gson().fromJson(json, PinBean.class);
                // S000000 is the service's success code; any other code shows the message field
                // instead.
                if (pinBean.getCode().equals("S000000")) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null data field means no PIN is available, so the user is asked to
                            // change the PIN first and no certificate call is made.
                            if (pinBean.getData() == null) {
                                Toast.makeText(getActivity(), "请先修改Pin码", Toast.LENGTH_LONG).show();
                            } else {
                                // Type "1" only shows the PIN in a toast. "2" and any other value
                                // store it under "pin", then continue with update or replacement
                                // using the activation code that authDialog saved.
                                if (type.equals("1")) {
                                    Toast.makeText(getActivity(), pinBean.getData().toString(), Toast.LENGTH_LONG).show();
                                } else if (type.equals("2")) {//更新证书
                                    preferencesHelper.put("pin", pinBean.getData().toString());
                                    updateCert(authCOde, pinBean.getData().toString());
                                } else {//更换证书
                                    preferencesHelper.put("pin", pinBean.getData().toString());
                                    replacementCert(authCOde, pinBean.getData().toString());
                                }
                            }
                        }
                    });


                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), pinBean.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * 修改pin码
     *
     * @param pin
     */
    public void savePin(String pin) {
        // Same token, id and client setup as searchPin; only the endpoint and the extra pinCode
        // parameter differ.
        String access_token = preferencesHelper.getSharedPreference("access_token", "").toString();//获取token
        Request.Builder builder1 = new Request.Builder().get();
        builder1.addHeader("Authorization", "Bearer " + access_token);
        HttpUrl.Builder ub = HttpUrl.parse("https://ebidding.example/v3/api/user/savePinById").newBuilder();
        ub.addQueryParameter("id", preferencesHelper.getSharedPreference("userid", "").toString());
        // The new PIN is sent as the pinCode query parameter of this GET request.
        ub.addQueryParameter("pinCode", pin);
        builder1.url(ub.build());
        Request request = builder1.build();
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                Log.e("HomeFragment", "保存密码" + json);
                PinBean pinBean = new Gson().fromJson(json, PinBean.class);
                // The success toast appears only for S000000; otherwise the server's message is
                // shown.
                if (pinBean.getCode().equals("S000000")) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "保存Pin码成功", Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), pinBean.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * 查询注册证书状态
     *
     * @param type 01 新证书申请，02 更新证书，03 更换证书
     */
    public void searchCAInfo(String type) {
        // Asks the service which certificate operation this user may perform, then either opens
        // the activation dialog or explains why not.
        String access_token = preferencesHelper.getSharedPreference("access_token", "").toString();//获取token
        Request.Builder builder1 = new Request.Builder().get();
        builder1.addHeader("Authorization", "Bearer " + access_token);
        HttpUrl.Builder ub = HttpUrl.parse("https://ebidding.example/v3/api/user/selectCaById").newBuilder();
        ub.addQueryParameter("id", preferencesHelper.getSharedPreference("userid", "").toString());
        builder1.url(ub.build());
        Request request = builder1.build();
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure only clears the loading indicator and shows no message.
                clearLoading();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseText = response.body().string();
                CaBean caBean = new Gson().fromJson(responseText, CaBean.class);
                // On success, the data field holds a status code that decides which operation is
                // allowed.
                if (caBean.getCode().equals("S000000")) {

                    // Status 00 needs no action. 01, 02 and 03 each allow only the matching
                    // requested type, and any mismatch shows a contact-administrator message. For
                    // example, status 02 with type 02 opens authDialog("02"), while status 02 with
                    // type 01 is refused; a status outside these four does nothing.
                    switch (caBean.getData()) {
                        case "00":
                            showToast(getContext(), "无需操作");
                            clearLoading();
                            break;
                        case "01"://CA新申请
                            if (type.equals("01")) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        authDialog("01");
                                    }
                                });
                            } else {
                                showToast(getContext(), "无法操作，请联系管理员");
                                clearLoading();
                            }
                            break;
                        case "02":
                            if (type.equals("02")) {

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        //更新证书
                                        authDialog("02");
                                    }
                                });
                            } else {
                                showToast(getContext(), "无法操作，请联系管理员");
                                clearLoading();
                            }
                            break;
                        case "03":
                            if (type.equals("03")) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //更换证书
                                        //CA申请-输入激活码
                                        authDialog("03");
                                    }
                                });
                            } else {
                                showToast(getContext(), "无法操作，请联系管理员");
                                clearLoading();
                            }
                            break;
                    }
                } else {
                    // A non-success code shows the service message and clears loading on the UI
                    // thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), caBean.getMessage(), Toast.LENGTH_LONG).show();
                            clearLoading();
                        }
                    });
                }
            }
        });
    }

    /**
     * 自定义弹窗
     *
     * @param type 2 修改密码 1 设置密码
     */

    private void customDialog(String type) {
        //1、使用Dialog
        Dialog dialog = new Dialog(getContext());
        //2、设置布局
        View view = View.inflate(getContext(), R.layout.dialog_normal, null);
        TextView tv_cancel = (TextView) view.findViewById(R.id.cancel);
        TextView tv_confirm = (TextView) view.findViewById(R.id.confirm);
        EditText et_jqm = (EditText) view.findViewById(R.id.et_jqm);
        // Second input: it is hidden in mode "1", and in mode "2" its trimmed text becomes the
        // second changePwd argument.
        EditText et_jqm_lod = (EditText) view.findViewById(R.id.et_jqm_lod);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        // Sized the same way as authDialog: a floor of 23% of the screen height and a width of 75%
        // of the screen width.
        view.setMinimumHeight((int) (ScreenSizeUtils.getInstance(getContext()).getScreenHeight() * 0.23f));

        //3、设置窗口属性
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (ScreenSizeUtils.getInstance(getContext()).getScreenWidth() * 0.75f);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        params.gravity = Gravity.CENTER;

        window.setAttributes(params);
        if (type.equals("1")) {
            et_jqm_lod.setVisibility(View.GONE);
        }

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new PIN that is empty or only whitespace keeps the dialog open.
                if (et_jqm.getText().toString().trim().equals("")) {
                    Toast.makeText(getActivity(), "新的Pin码不能为空！", Toast.LENGTH_LONG).show();
                } else {
                    dialog.dismiss();
                    try {
                        // Mode "1" passes a fixed literal as the second argument, and mode "2"
                        // passes the second field's text.
                        String logingAccount = "";
                        if (type.equals("1")) {
                            logingAccount = "Aa111111";
                        } else {
                            logingAccount = et_jqm_lod.getText().toString().trim();
                        }
                        // The first argument is the serial number the toolkit reports for this
                        // context. A result code of "1" means success, and only then is the
                        // trimmed new PIN stored on the server through savePin.
                        MCTKUtils.getUtil().changePwd(MCTKUtils.getUtil().getstringSeriasNum(getContext()),
                                logingAccount,
                                et_jqm.getText().toString().trim(), new CallbackListener() {
                                    @Override
                                    public void onFinish(final JSONObject jsonObject) {
                                        if (jsonObject.get("code").toString().equals("1")) {
                                            savePin(et_jqm.getText().toString().trim());
                                        } else {
                                            showToast(getContext(), jsonObject.get("msg").toString());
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
        //4、显示
        dialog.show();
    }

    /**
     * 更新证书
     */
    private void updateCert(String authCode, String pin) {
        // The toolkit's certificate serial for this context is passed as the original serial, next
        // to the stored user id and company code.
        String applyId = preferencesHelper.getSharedPreference("userid", "").toString();
        String organizationCode = preferencesHelper.getSharedPreference("companyCode", "").toString();
        try {
            // Posts the update to shihuaVpn plus the updateCert path and shows the returned msg
            // whatever its code.
            MCTKUtils.getUtil().updateCert(getContext(),
                    shihuaVpn + updateCert,
                    applyId,
                    "companyCert",//resourceType
                    MCTKUtils.getUtil().getCertSeriasNum(getContext()),//oriSerialNumber
                    organizationCode,//organizationCode
                    authCode,
                    pin,
                    new CallbackListener() {
                        @Override
                        public void onFinish(JSONObject jsonObject) {
                            showToast(getContext(), jsonObject.get("msg").toString());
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
     * 更换证书
     */
    private void replacementCert(String authCode, String pin) {
        String applyId = preferencesHelper.getSharedPreference("userid", "").toString();//applyId
        String organizationCode = preferencesHelper.getSharedPreference("companyCode", "").toString();//organizationCode
        // Takes the original serial from getstringSeriasNum, the same call customDialog uses,
        // whereas updateCert uses getCertSeriasNum.
        String oriSerialNumber = MCTKUtils.getUtil().getstringSeriasNum(getContext());//oriSerialNumber
        // Posts the replacement with the fetched PIN, the stored company fields and the activation
        // code, together with the same literal attributes as the application.
        MCTKUtils.getUtil().replacementCert(getContext(),
                pin,//pin码
                shihuaVpn + "shihua/reissue/cert",
                applyId,
                "companyCert",//resourceType
                organizationCode,//organizationCode
                preferencesHelper.getSharedPreference("companyName", "").toString(),//commonName
                "userTypeuser",//email
                preferencesHelper.getSharedPreference("companyName", "").toString(),//phone
                "squareSeal",//sealType
                "365",//applytermOfValidity
                "2022-05-09 17:38:38",//createTime
                "吉大正元",//signatureMethod
                "单位地址",//organization
                authCode,//authCode
                oriSerialNumber, new CallbackListener() {
                    @Override
                    public void onFinish(final JSONObject response) {
                        // Both the result msg and the error message appear as toasts on the UI
                        // thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getContext(), response.get("msg").toString(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void onError(final Exception e) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
    }
}
