/*
 * Drives a demo screen for a certificate library: each button starts one operation, such as
 * applying for, revoking, updating or reissuing a certificate, detached signing and verification,
 * or a QR-code scan that begins a P1 sign, encrypt or decrypt exchange with a server. All network
 * work goes through MCTKUtils.getUtil() with a CallbackListener, and results are shown as toasts
 * or dialogs, mostly posted back to the UI thread with runOnUiThread. Scan flows span several
 * calls: onClick records the chosen operation in opration and launches the scanner, and
 * onActivityResult reads that value once the scan returns. For encrypt and decrypt, the code then
 * queries the certificate list in getAllcert, lets the user pick one in ShowCertsDialog, and
 * finishes in notifyServerToSign or fdcjiem. The stringSeriasNum field is shared state: btn_Size
 * and a successful reissue update it, and the reissue, detached sign and detached verify actions
 * read it.
 */
package com.mellavan.omp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import cn.com.talvevo.ida.util.pki.encoders.Base64;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.mellavan.omp.bean.CertBean;
import com.mellavan.omp.bean.LoginBean;
import com.weijia.mctktool.AllCertBean;
import com.weijia.mctktool.CallbackListener;
import com.weijia.mctktool.GetFdcjieMBean;
import com.weijia.mctktool.MCTKUtils;
import com.weijia.mctktool.SharedPreferencesUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * One onClick handles every button. Each is registered in onCreate and told apart by its view id.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView tv_grinit;
    private TextView tv_qyinit;
    private TextView btn_Size;
    private EditText et_gr;
    private EditText et_qy;
    private TextView btn_scan_login;
    private TextView btn_scan_p1sign;
    private TextView btn_scan_fdcjiem, btn_scan_fdcjiam;
    private TextView btn_logoff, btn_update, btn_replacement;
    private TextView tv_detachsign, tv_detachvsign;
    private String p7b = "";
    /**
     * This request code and the one below let onRequestPermissionsResult tell the write-storage
     * answer from the read-storage answer.
     */
    private final int REQ_PERM_EXTERNAL_STORAGE = 11004;
    private final int REQ_READ_EXTERNAL_STORAGE = 11005;

    // 2: P1签名, 3: 加密, 4: 解密
    private int opration = 0;
    /**
     * Base URL for every request shown here. Each endpoint path is appended to it by plain string
     * concatenation.
     */
    private String innerIp = "https://203.0.113.10:8098/v2/";
    private String shihuaIp = "http://203.0.113.20:8083/v2/";
    /**
     * Relative paths appended to innerIp for the revoke and update requests.
     */
    private String logoffCert = "shihua/revoke/cert";
    private String replacementCert = "shihua/reissue/cert";
    private String updateCert = "shihua/update/cert";

    /**
     * Starting serial number. btn_Size replaces it with the library's value, and the reissue
     * success callback reloads it from SharedPreferences; the reissue, detached sign and detached
     * verify actions all read the current value.
     */
    private String stringSeriasNum = "7FE5C7985C0E3221AF4F81A2B4F35B31";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before the findViewById calls below, which would otherwise
        // return null.
        setContentView(R.layout.activity_main);
        tv_grinit = (TextView) findViewById(R.id.tv_grinit);
        tv_qyinit = (TextView) findViewById(R.id.tv_qyinit);
        btn_Size = (TextView) findViewById(R.id.btn_Size);
        et_gr = (EditText) findViewById(R.id.et_gr);
        et_qy = (EditText) findViewById(R.id.et_qy);
        btn_scan_login = (TextView) findViewById(R.id.btn_scan_login);
        btn_scan_p1sign = (TextView) findViewById(R.id.btn_scan_p1sign);
        btn_scan_fdcjiem = (TextView) findViewById(R.id.btn_scan_fdcjiem);
        btn_scan_fdcjiam = (TextView) findViewById(R.id.btn_scan_fdcjiam);
        btn_logoff = (TextView) findViewById(R.id.btn_logoff);
        btn_update = (TextView) findViewById(R.id.btn_update);
        btn_replacement = (TextView) findViewById(R.id.btn_replacement);
        tv_detachsign = (TextView) findViewById(R.id.tv_detachsign);
        tv_detachvsign = (TextView) findViewById(R.id.tv_detachvsign);

        // Every clickable view routes to this activity's onClick, which dispatches on the view id.
        tv_detachsign.setOnClickListener(this);
        tv_detachvsign.setOnClickListener(this);
        tv_grinit.setOnClickListener(this);
        tv_qyinit.setOnClickListener(this);
        btn_logoff.setOnClickListener(this);
        btn_update.setOnClickListener(this);
        btn_replacement.setOnClickListener(this);
        btn_scan_login.setOnClickListener(this);
        btn_scan_p1sign.setOnClickListener(this);
        btn_scan_fdcjiem.setOnClickListener(this);
        btn_scan_fdcjiam.setOnClickListener(this);
        btn_Size.setOnClickListener(this);

        // Permissions are requested and the screen is kept on once, at creation, before any button
        // can be used.
        sPermission();
        ScreenUtils(getWindow());
    }

    /**
     * 保持屏幕常亮
     *
     * @param window
     */
    public static void ScreenUtils(Window window) {
        // A null window is ignored, so the helper can be called before a window exists.
        if (window == null) {
            return;
        }
        // Passing the same constant as both value and mask sets only the keep-screen-on bit and
        // leaves the other window flags unchanged.
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void sPermission() {
        // Runtime permission checks exist only from API 23 (M). Below that, the manifest grants
        // both permissions at install, so nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String externalSettingPermissions = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            // Each permission is requested in its own call with its own request code, so each
            // answer arrives as a separate callback.
            if (checkSelfPermission(externalSettingPermissions) == PackageManager.PERMISSION_DENIED) {
                requestPermissions(new String[]{externalSettingPermissions}, REQ_PERM_EXTERNAL_STORAGE);
            }
            String locationPermissions = Manifest.permission.READ_EXTERNAL_STORAGE;
            if (checkSelfPermission(locationPermissions) == PackageManager.PERMISSION_DENIED) {
                requestPermissions(new String[]{locationPermissions}, REQ_READ_EXTERNAL_STORAGE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial only produces a toast. Nothing else depends on the answer, and no feature is
        // disabled.
        switch (requestCode) {
            case REQ_PERM_EXTERNAL_STORAGE:
                // An empty grantResults array, which arrives when the request is interrupted,
                // falls into the else branch and is treated like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Toast.makeText(this, "请至权限中心打开本应用的文件读写权限", Toast.LENGTH_LONG).show();
                }
                break;
            case REQ_READ_EXTERNAL_STORAGE:
                // Same rule as the branch above, with the condition negated so that an empty
                // grantResults array also shows the toast.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(this, "请至权限中心打开本应用的文件读写权限", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent) {
        // Calling super first lets fragments and other result consumers see the result before the
        // scanner parsing runs.
        super.onActivityResult(paramInt1, paramInt2, paramIntent);
        //get content
        IntentResult localIntentResult = IntentIntegrator.parseActivityResult(paramInt1, paramInt2, paramIntent);
        if (localIntentResult != null) {
            // A scan that was cancelled or backed out of returns null contents, which shows "not
            // data" and ends the flow.
            if (localIntentResult.getContents() == null) {
                Toast.makeText(this, "not data", Toast.LENGTH_SHORT).show();
            } else {
                // The scanned text is parsed as JSON into LoginBean before the switch, whatever
                // opration holds. Only cases 3 and 4 use its bizNo; case 2 passes the raw scanned
                // text on.
                LoginBean bean = new Gson().fromJson(localIntentResult.getContents(), LoginBean.class);
                // opration holds the value set by the scan button that launched this scan: 2 signs
                // directly, while 3 and 4 take the same query path and differ only later, in
                // getAllcert and ShowCertsDialog.
                switch (opration) {
                    case 2:
                        MCTKUtils.getUtil().scanP1Sign(this, localIntentResult.getContents(), "Aa111111", innerIp, new CallbackListener() {
                            @Override
                            public void onFinish(JSONObject response) {
                                // The listener may be called off the main thread, so the toast is
                                // posted through runOnUiThread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(MainActivity.this, response.toJSONString(), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }

                            @Override
                            public void onError(Exception e) {

                            }
                        });
                        break;
                    case 3:
                        // The edit texts are read when the result arrives, so their contents at
                        // that moment choose which personal and company certificates are queried.
                        getAllcert(bean.getBizNo(), et_gr.getText().toString(), et_qy.getText().toString());
                        break;
                    case 4:
                        getAllcert(bean.getBizNo(), et_gr.getText().toString(), et_qy.getText().toString());
                        break;
                }
            }
        }
    }


    /**
     * 查询所有证书后弹窗选择
     *
     * @param certBeanList
     * @param certs
     * @param bizNo
     */
    private void ShowCertsDialog(List<CertBean> certBeanList, String[] certs, String bizNo) {
        // A one-element array, because the anonymous listener cannot assign to a local variable.
        // Its value is written but never read after the click.
        final boolean[] have = {false};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择证书");
        //    指定下拉列表的显示数据
        builder.setItems(certs, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {//i是下标值(从0开始)
                // opration is read again when the user taps, not when the dialog is built. Another
                // scan that changes it in between would change which branch runs.
                if (opration == 3) {
                    // Both branches first check that the signing serial (getQmxlh) of the chosen
                    // row exists locally. If it does not, the tap does nothing.
                    have[0] = MCTKUtils.getUtil().isHavaCert(MainActivity.this, certBeanList.get(i).getQmxlh());
                    if (have[0]) {
                        // For opration 3, certs[i] is the row's encryption serial. It is sent with
                        // the business number to ask the server to prepare encryption.
                        notifyServerToSign(bizNo, certs[i]);
                    }
                } else if (opration == 4) {
                    have[0] = MCTKUtils.getUtil().isHavaCert(MainActivity.this, certBeanList.get(i).getQmxlh());
                    if (have[0]) {
                        // For opration 4, certs[i] is the row's signing serial. It becomes the key
                        // identifier for the local decryption in fdcjiem.
                        fdcjiem(bizNo, certs[i]);
                    }
                }
            }
        });
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_grinit:
                // A new MessageBox per click; both callbacks capture it to show the outcome.
                final MessageBox msgboxGr = new MessageBox();
                // Personal certificate application: the user number comes from et_gr, the type
                // string is "userCert", and the other arguments are fixed literals. Success shows
                // the JSON response and failure shows the exception text, both on the UI thread.
                MCTKUtils.getUtil().applyCert(MainActivity.this, "Aa111111", innerIp+"shihua/apply/cert",
                        et_gr.getText().toString(), "userCert", "110101199001010011", "张三", "userTypeuser", "13800000000", "",
                        "365", "2022-05-09 17:38:38", "示例单位", "单位地址", "7edfc62u", new CallbackListener() {
                            @Override
                            public void onFinish(JSONObject response) {
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        msgboxGr.ShowDialog(MainActivity.this, "提示", response.toJSONString());


                                    }
                                });
                            }

                            @Override
                            public void onError(Exception e) {
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        msgboxGr.ShowDialog(MainActivity.this, "提示", "" + String.valueOf(e));
                                    }
                                });


                            }
                        });
                break;
            case R.id.tv_qyinit:
                final MessageBox msgboxQy = new MessageBox();
                // Company variant of the request above. It passes "companyCert" as the type and
                // the et_qy text where the personal request passes a fixed number; et_gr still
                // supplies the first user field.
                MCTKUtils.getUtil().applyCert(MainActivity.this, "Aa111111", innerIp+"shihua/apply/cert",
                        et_gr.getText().toString(), "companyCert", et_qy.getText().toString(), "张三", "userTypeuser", "13800000000", "",
                        "365", "2022-05-09 17:38:38", "示例单位", "单位地址", "7edfc62u", new CallbackListener() {
                            @Override
                            public void onFinish(JSONObject response) {
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        msgboxQy.ShowDialog(MainActivity.this, "提示", response.toJSONString());


                                    }
                                });
                            }

                            @Override
                            public void onError(Exception e) {
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        msgboxQy.ShowDialog(MainActivity.this, "提示", "" + String.valueOf(e));
                                    }
                                });
                            }
                        });
                break;
            case R.id.btn_Size:
                // Replaces the shared serial with the one the library returns. The detached sign,
                // detached verify and reissue actions use it afterwards.
                stringSeriasNum = MCTKUtils.getUtil().getstringSeriasNum(this);
                // onClick already runs on the UI thread, so this runnable runs at once. It only
                // shows the new serial.
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, stringSeriasNum, Toast.LENGTH_LONG).show();
                    }
                });
                break;
            case R.id.btn_logoff:
                try {
                    // Revocation uses its own fixed serial string, not stringSeriasNum. Encoding
                    // and JSON exceptions thrown while building the request are only printed.
                    MCTKUtils.getUtil().logoffCert(innerIp + logoffCert, "16",
                            "companyCert", "12F32AC00969D4039D1F352CDAAE18D7", new CallbackListener() {
                                @Override
                                public void onError(Exception e) {

                                }

                                @Override
                                public void onFinish(JSONObject response) {

                                }
                            });
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.btn_update:
                try {
                    // Update request with fixed certificate type, serial and other identifiers. As
                    // with revocation, exceptions raised while building the request are only
                    // printed.
                    MCTKUtils.getUtil().updateCert(MainActivity.this, innerIp + updateCert, "031819", "companyCert",
                            "5DE13942B2CD6926E955C511D497F671", "110101199001010022", "", "Aa111111", new CallbackListener() {
                                @Override
                                public void onError(Exception e) {

                                }

                                @Override
                                public void onFinish(JSONObject response) {

                                }
                            });
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.btn_replacement:
                // Reissue sends the current stringSeriasNum along with the same style of fixed
                // applicant fields used by the apply requests.
                MCTKUtils.getUtil().replacementCert(MainActivity.this, "Aa111111", innerIp + "shihua/reissue/cert",
                        et_gr.getText().toString(), "companyCert", et_gr.getText().toString(), "张三", "userTypeuser", "13800000000", "",
                        "365", "2022-05-09 17:38:38", "示例单位", "单位地址", "7edfc62u", stringSeriasNum, new CallbackListener() {
                            @Override
                            public void onFinish(JSONObject response) {
                                // After a successful reissue, the shared serial is reloaded from
                                // SharedPreferences under the key "stringSeriasNum", before the
                                // toast, so later sign and verify actions use the value read
                                // there.
                                stringSeriasNum = SharedPreferencesUtil.getinstance(MainActivity.this).getString("stringSeriasNum");
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(MainActivity.this, "提示" + response.toJSONString(), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }

                            @Override
                            public void onError(Exception e) {
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(MainActivity.this, "提示" + e.getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                });

                            }
                        });
                break;

            case R.id.btn_scan_p1sign:
                // opration must be set before the scanner starts, because onActivityResult reads
                // it only when the scan returns.
                opration = 2;

                IntentIntegrator localIntentIntegrator = new IntentIntegrator(this);
                // Uses camera id 0 with a beep on success, and MyScan replaces the library's
                // default capture screen. The same setup repeats in the next two cases.
                localIntentIntegrator.setCameraId(0);
                localIntentIntegrator.setBeepEnabled(true);
                localIntentIntegrator.setCaptureActivity(MyScan.class);
                localIntentIntegrator.initiateScan();
                break;
            case R.id.btn_scan_fdcjiem:
                // The fdcjiem button maps to 4, which leads through the certificate dialog into
                // fdcjiem's server-key fetch and local decryption.
                opration = 4;

                IntentIntegrator localIntentIntegrator1 = new IntentIntegrator(this);
                localIntentIntegrator1.setCameraId(0);
                localIntentIntegrator1.setBeepEnabled(true);
                localIntentIntegrator1.setCaptureActivity(MyScan.class);
                localIntentIntegrator1.initiateScan();
                break;
            case R.id.btn_scan_fdcjiam:
                // The fdcjiam button maps to 3, which leads through the certificate dialog into
                // notifyServerToSign.
                opration = 3;

                IntentIntegrator localIntentIntegrator2 = new IntentIntegrator(this);
                localIntentIntegrator2.setCameraId(0);
                localIntentIntegrator2.setBeepEnabled(true);
                localIntentIntegrator2.setCaptureActivity(MyScan.class);
                localIntentIntegrator2.initiateScan();
                break;
            case R.id.tv_detachsign:

                // Starts as an empty array, so challenge is defined even if the encoding call
                // throws. UTF-8 is always supported, so in practice it holds the three bytes of
                // "123".
                byte[] challenge = new byte[0];
                try {
                    challenge = "123".getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The Base64 text of the bytes of "123" is what gets signed.
                String base64BinaryHashDatas = Base64.encodeToString(challenge);

                // Detached signing with the current shared serial. The resulting signature ends up
                // in et_gr.
                MCTKUtils.getUtil().detachSignShihua(stringSeriasNum, base64BinaryHashDatas, "Aa111111", new CallbackListener() {
                    @Override
                    public void onFinish(JSONObject response) {
                        // The signature from the response's "data" field is written into et_gr,
                        // where the detached verify button reads it back.
                        et_gr.setText(response.get("data").toString());
                        Toast.makeText(MainActivity.this, response.toJSONString(),
                                Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });
                break;
            case R.id.tv_detachvsign:
                // Takes the trimmed et_gr text as the signature. After a detached sign it holds
                // that signature, so verifying it against the same "123" forms a sign-and-verify
                // round trip.
                String P7b = et_gr.getText().toString().trim();

                // Verification uses stringSeriasNum, so it must match the serial that produced the
                // signature. If btn_Size or a reissue changes it in between, a different
                // certificate is used.
                MCTKUtils.getUtil().detachVsign( stringSeriasNum, P7b, "123", new CallbackListener() {
                    @Override
                    public void onFinish(JSONObject response) {

                        Toast.makeText(MainActivity.this, response.toJSONString(),
                                Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });
                break;


            default:
                break;
        }
    }

    /**
     * 有证书后通知服务器准备解密数据
     *
     * @param bizNo
     * @param data
     * @param top
     * @param state
     */
    private void notifiDecode(String bizNo, String data, String top, String state) {
        try {
            // Reports the local decryption outcome for bizNo. fdcjiem passes "1" with "成功" on
            // success and "0" with "失败" otherwise, along with the response data.
            MCTKUtils.getUtil().notifyDecode(innerIp + "/api/client/v1/notifyDecode", bizNo, data, top, state, new CallbackListener() {
                @Override
                public void onFinish(JSONObject response) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, response.toString(), Toast.LENGTH_LONG).show();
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

    /**
     * 纯端内解密流程
     *
     * @param bizNo
     * @param strSeruasNum
     */
    private void fdcjiem(String bizNo, String strSeruasNum) {
        try {
            // First decryption step: fetch the secret key for this business number from the
            // server. The fastjson response is re-serialized and mapped onto GetFdcjieMBean with
            // Gson.
            MCTKUtils.getUtil().getFdcjiamData(innerIp + "/api/client/v1/getDecryptedSecretKeyForDecode", bizNo, new CallbackListener() {
                @Override
                public void onFinish(JSONObject response) {
                    GetFdcjieMBean fdcjiemBean = new Gson().fromJson(response.toJSONString(), GetFdcjieMBean.class);
                    // Only code 200 proceeds to local decryption; any other code shows the fixed
                    // "111" toast.
                    if (fdcjiemBean.getCode() == 200) {
                        // Second step: decrypts the fetched key locally with the certificate
                        // chosen in the dialog, identified by its signing serial.
                        MCTKUtils.getUtil().aSymmetricDecryptionSyn(MainActivity.this, strSeruasNum, fdcjiemBean.getData().getDecryptedSecretKey(), "Aa111111", new CallbackListener() {
                            @Override
                            public void onFinish(JSONObject response) {
                                // equals against the String "200" is true only when the stored
                                // code is that exact string value. Either way, the server is then
                                // told the outcome through notifiDecode.
                                if (response.get("code").equals("200")) {
                                    notifiDecode(bizNo, response.get("data").toString(), "1", "成功");
                                } else {
                                    // The failure is reported to the server first; then the
                                    // message from the response's "msg" field is shown to the
                                    // user.
                                    notifiDecode(bizNo, response.get("data").toString(), "0", "失败");
                                    MainActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(MainActivity.this, response.get("msg").toString(), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError(Exception e) {

                            }
                        });
                    } else {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, "111", Toast.LENGTH_LONG).show();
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
     * 查询个人和单位证书
     *
     * @param bizNum
     * @param grNo
     * @param qyNo
     */
    private void getAllcert(final String bizNum, String grNo, String qyNo) {
        try {
            // Queries the certificate lists for the personal number (grNo) and company number
            // (qyNo) entered on screen.
            MCTKUtils.getUtil().getAllnetSert(innerIp + "sdk/client/v1/queryUserAndCompanyCertList", grNo, qyNo, new CallbackListener() {
                @Override
                public void onFinish(JSONObject response) {
                    AllCertBean allCertBean = new Gson().fromJson(response.toJSONString(), AllCertBean.class);
                    if (allCertBean.getCode() == 200) {
                        // certBeanList and certs are filled in the same loop, so index i in each
                        // refers to the same row. No rows gives an empty dialog.
                        List<CertBean> certBeanList = new ArrayList<>();
                        String[] certs = new String[allCertBean.getData().getRows().size()];
                        for (int i = 0; i < allCertBean.getData().getRows().size(); i++) {
                            CertBean certBean = new CertBean();
                            certBean.setQmxlh(allCertBean.getData().getRows().get(i).getSignSerialNumber().toString());
                            certBean.setJmxlh(allCertBean.getData().getRows().get(i).getEncrpytSerialNumber().toString());
                            certBeanList.add(certBean);
                            // The label shown for each row depends on opration: encryption serial
                            // for 3, signing serial for 4, and an empty string for any other
                            // value.
                            if (opration == 3) {
                                certs[i] = allCertBean.getData().getRows().get(i).getEncrpytSerialNumber().toString();
                            } else if (opration == 4) {
                                certs[i] = allCertBean.getData().getRows().get(i).getSignSerialNumber().toString();
                            } else {
                                certs[i] = "";
                            }
                        }
                        // The dialog must be built on the UI thread, while this callback may
                        // arrive elsewhere.
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ShowCertsDialog(certBeanList, certs, bizNum);
                            }
                        });
                    } else {
                        // A non-200 code shows the server's message instead of the dialog.
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, allCertBean.getMsg(), Toast.LENGTH_LONG).show();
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
     * 封装让服务器准备加密的方法
     */
    private void notifyServerToSign(String stringSeriasNum, String certBean) {
        try {
            // The parameter stringSeriasNum shadows the field of the same name. ShowCertsDialog
            // passes the business number here, and the certBean argument is the chosen encryption
            // serial.
            MCTKUtils.getUtil().notifyHavaCert(innerIp + "/api/client/v1/notifyEncode", stringSeriasNum, certBean, new CallbackListener() {
                @Override
                public void onFinish(JSONObject response) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, response.toString(), Toast.LENGTH_LONG).show();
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

}
