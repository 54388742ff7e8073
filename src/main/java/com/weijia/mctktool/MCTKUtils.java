package com.weijia.mctktool;

import android.content.Context;
import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.json.JSONException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.cert.PNXCertContext;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.cert.support.CertSupport;
import cn.com.talvevo.mctk.common.constant.PNXConfigConstant;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.init.PNXClientContext;
import cn.com.talvevo.mctk.crypto.PNXCryptoContext;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;
import cn.com.talvevo.mctk.os.context.PnxContext;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 应用与证书 SDK、业务服务器之间的桥：申请、更新、补签、注销企业证书，本地证书的序列号与数量，修改 PIN，
 * P1 签名、Detach 签名与验签、扫码签名、非对称解密，以及业务数据的查询与通知。
 * <p>
 * 证书库放在 外部存储/Download/Mctk，用 SDK 的方式打开（findKeyType，先查许可证）；安装的签名证书序列号
 * （大写十六进制）存在 SharedPreferencesUtil 的 stringSeriasNum。
 * 回调：访问网络的方法在后台线程回调；本地密码运算在调用者的线程同步回调。结果为 {code, data, msg}，
 * 成功码：申请/更新/补签/注销/扫码签名 200（补签失败为 "0"，其余失败为 0），签名、验签、改 PIN 为 1（失败 0），
 * 解密为字符串 "200"（失败 "0"）；其余网络方法原样转交服务器的 JSON。
 */
public class MCTKUtils {

    public static final String SERIAL_KEY = "stringSeriasNum";
    private static final String KEYSTORE_MODE = "STORAGEAREA";
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    private static MCTKUtils util;

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    private final ExecutorService worker = Executors.newCachedThreadPool();
    /** 最近一次调用给的 Context（不带 Context 的方法用它打开证书库） */
    private Context context;

    public static synchronized MCTKUtils getUtil() {
        if (util == null) {
            util = new MCTKUtils();
        }
        return util;
    }

    // ---------------------------------------------------------------- 证书申请、更新、补签、注销

    public void applyCert(Context ctx, String pin, String url, String applyId, String resourceType,
                          String organizationCode, String commonName, String email, String phone, String sealType,
                          String applytermOfValidity, String createTime, String signatureMethod, String organization,
                          String authCode, CallbackListener callbackListener) {
        issue(ctx, pin, url, applyBody(applyId, resourceType, organizationCode, authCode, commonName, email, phone,
                sealType, applytermOfValidity, createTime, signatureMethod, organization), 0, callbackListener);
    }

    public void replacementCert(Context ctx, String pin, String url, String applyId, String resourceType,
                                String organizationCode, String commonName, String email, String phone,
                                String sealType, String validity, String createTime, String signatureMethod,
                                String organization, String authCode, String oriSerialNumber,
                                CallbackListener callbackListener) {
        Map<String, Object> body = applyBody(applyId, resourceType, organizationCode, authCode, commonName, email,
                phone, sealType, validity, createTime, signatureMethod, organization);
        body.put("oriSerialNumber", oriSerialNumber);
        issue(ctx, pin, url, body, "0", callbackListener);
    }

    public void updateCert(Context ctx, String url, String applyId, String resourceType, String oriSerialNumber,
                           String organizationCode, String authCode, String pin, CallbackListener callbackListener)
            throws JSONException, UnsupportedEncodingException {
        Map<String, Object> body = applyBody(applyId, resourceType, organizationCode, authCode);
        body.put("oriSerialNumber", oriSerialNumber);
        issue(ctx, pin, url, body, 0, callbackListener);
    }

    public void logoffCert(String url, String applyId, String resourceType, String serialNumber,
                           CallbackListener callbackListener) throws JSONException, UnsupportedEncodingException {
        Map<String, Object> body = fields("applyId", applyId, "resourceType", resourceType, "serialNumber",
                serialNumber);
        worker.execute(() -> {
            JSONObject reply = post(url, null, body);
            if (reply.getIntValue("code") == 200 && context != null) {
                try {
                    String alias = alias(certSupport(open(context)), serialNumber);
                    if (alias != null) {
                        certSupport(open(context)).deleteCkID(alias);
                    }
                } catch (Exception e) {
                    reply.put("msg", reply.getString("msg") + "；本地证书未删除：" + describe(e));
                }
            }
            callbackListener.onFinish(reply);
        });
    }

    // ---------------------------------------------------------------- 本地证书

    /** 本工具安装的签名证书序列号，没有时为 "" */
    public String getstringSeriasNum(Context ctx) {
        remember(ctx);
        return SharedPreferencesUtil.getinstance(ctx).getString(SERIAL_KEY);
    }

    /** 证书库里（第一张）证书的序列号，没有证书或库打不开时为 "" */
    public String getCertSeriasNum(Context ctx) {
        List<CertEntry> certs = certList(ctx);
        return certs.isEmpty() ? "" : certs.get(0).getStringSerialNumber();
    }

    public int certCount(Context ctx) {
        return certList(ctx).size();
    }

    public boolean isHavaCert(Context ctx, String serial) {
        for (CertEntry cert : certList(ctx)) {
            if (cert.getStringSerialNumber().equalsIgnoreCase(serial)) {
                return true;
            }
        }
        return false;
    }

    public void changePwd(String serial, String oldPin, String newPin, CallbackListener callbackListener)
            throws PNXClientException {
        CertSupport certs = certSupport(open(context));
        try {
            certs.changeCertPassword(knownAlias(certs, serial), oldPin, newPin);
            callbackListener.onFinish(result(1, "", "修改PIN码成功"));
        } catch (PNXCertException e) {
            callbackListener.onFinish(result(0, "", describe(e)));
        }
    }

    // ---------------------------------------------------------------- 签名、验签、解密（本地，同步回调）

    public void p1Sign(Context ctx, String serial, String data, String pin, CallbackListener callbackListener)
            throws PNXClientException {
        PNXClientContext core = open(ctx);
        try {
            byte[] signature = PNXCryptoContext.getInstance(core).createPKCS1Signer()
                    .sign(knownAlias(certSupport(core), serial), pin, data.getBytes(StandardCharsets.UTF_8));
            callbackListener.onFinish(result(1, Base64.encodeToString(signature), "签名成功"));
        } catch (PNXCertException | PNXCryptoException e) {
            callbackListener.onFinish(result(0, "", describe(e)));
        }
    }

    /** base64Data 为原文的 Base64，结果 data 为 Detach 签名（Base64 的 PKCS#7） */
    public void detachSignShihua(String serial, String base64Data, String pin, CallbackListener callbackListener) {
        try {
            PNXClientContext core = open(context);
            byte[] p7 = PNXCryptoContext.getInstance(core).createPKCS7Signer()
                    .detachSign(knownAlias(certSupport(core), serial), pin, Base64.decode(base64Data));
            callbackListener.onFinish(result(1, Base64.encodeToString(p7), "签名成功"));
        } catch (Exception e) {
            callbackListener.onFinish(result(0, "", describe(e)));
        }
    }

    /** p7b 为 detachSignShihua 的结果，plainText 为原文；用本地序列号为 serial 的证书验证 */
    public void detachVsign(String serial, String p7b, String plainText, CallbackListener callbackListener) {
        try {
            PNXClientContext core = open(context);
            CertEntry cert = knownCert(certSupport(core), serial);
            PNXCryptoContext.getInstance(core).createPKCS7Signer().detachVerify(Base64.decode(p7b),
                    plainText.getBytes(StandardCharsets.UTF_8), new X509Cert(cert.getBase64Cert().getBytes()));
            callbackListener.onFinish(result(1, "", "验签成功"));
        } catch (Exception e) {
            callbackListener.onFinish(result(0, "", describe(e)));
        }
    }

    /** serial 为签名证书序列号；cipherText 为 Base64 密文，结果 data 为原文 */
    public void aSymmetricDecryptionSyn(Context ctx, String serial, String cipherText, String pin,
                                        CallbackListener callbackListener) {
        try {
            PNXClientContext core = open(ctx);
            byte[] plain = PNXCryptoContext.getInstance(core).createSysCrypto()
                    .asyDecrypt(knownAlias(certSupport(core), serial), pin, Base64.decode(cipherText));
            callbackListener.onFinish(result("200", new String(plain, StandardCharsets.UTF_8), "解密成功"));
        } catch (Exception e) {
            callbackListener.onFinish(result("0", "", describe(e)));
        }
    }

    /**
     * 扫码签名：bizNoOrQr 为业务号或整段二维码 JSON（取其 bizNo）。向 baseUrl 取待签数据，用本机证书
     * （本工具安装的那张，否则第一张）P1 签名后上传；回调服务器的回复。
     */
    public void scanP1Sign(Context ctx, String bizNoOrQr, String pin, String baseUrl,
                           CallbackListener callbackListener) {
        remember(ctx);
        String bizNo = bizNoOrQr.trim().startsWith("{") ? JSON.parseObject(bizNoOrQr).getString("bizNo") : bizNoOrQr;
        worker.execute(() -> {
            Map<String, Object> body = fields("bizNo", bizNo);
            JSONObject toSign = post(baseUrl + "api/client/v1/getScanSignData", null, body);
            if (toSign.getIntValue("code") != 200) {
                callbackListener.onFinish(toSign);
                return;
            }
            String serial = getstringSeriasNum(ctx);
            if (!isHavaCert(ctx, serial)) {
                serial = getCertSeriasNum(ctx);
            }
            JSONObject[] signed = new JSONObject[1];
            try {
                p1Sign(ctx, serial, toSign.getJSONObject("data").getString("signData"), pin, new Result(signed));
            } catch (PNXClientException e) {
                signed[0] = result(0, "", describe(e));
            }
            if (signed[0].getIntValue("code") != 1) {
                callbackListener.onFinish(signed[0]);
                return;
            }
            body.put("signData", signed[0].getString("data"));
            body.put("serialNumber", serial);
            callbackListener.onFinish(post(baseUrl + "api/client/v1/uploadScanSignData", null, body));
        });
    }

    // ---------------------------------------------------------------- 业务服务器（回调服务器的 JSON）

    public void getAllnetSert(String url, String userId, String companyCode, CallbackListener callbackListener)
            throws JSONException, UnsupportedEncodingException {
        relay(url, null, fields("userId", userId, "companyCode", companyCode), callbackListener);
    }

    public void getCompanyCerts(String url, String accessToken, String userId, String companyCode, String type,
                                CallbackListener callbackListener) throws JSONException, UnsupportedEncodingException {
        relay(url, accessToken, fields("userId", userId, "companyCode", companyCode, "type", type), callbackListener);
    }

    public void getFdcjiamData(String url, String bizNo, CallbackListener callbackListener)
            throws JSONException, UnsupportedEncodingException {
        relay(url, null, fields("bizNo", bizNo), callbackListener);
    }

    public void notifyDecode(String url, String bizNo, String decodeData, String decStatus, String ptsm,
                             CallbackListener callbackListener) throws JSONException, UnsupportedEncodingException {
        relay(url, null, fields("bizNo", bizNo, "decodeData", decodeData, "decStatus", decStatus, "ptsm", ptsm),
                callbackListener);
    }

    /** certSn：服务器应加密到的加密证书序列号 */
    public void notifyHavaCert(String url, String bizNo, String certSn, CallbackListener callbackListener)
            throws JSONException, UnsupportedEncodingException {
        relay(url, null, fields("bizNo", bizNo, "certSn", certSn), callbackListener);
    }

    // ---------------------------------------------------------------- 内部

    private static Map<String, Object> applyBody(String applyId, String resourceType, String organizationCode,
                                                 String authCode) {
        return fields("applyId", applyId, "resourceType", resourceType, "organizationCode", organizationCode,
                "authCode", authCode);
    }

    private static Map<String, Object> applyBody(String applyId, String resourceType, String organizationCode,
                                                 String authCode, String commonName, String email, String phone,
                                                 String sealType, String termOfValidity, String createTime,
                                                 String signatureMethod, String organization) {
        Map<String, Object> body = applyBody(applyId, resourceType, organizationCode, authCode);
        body.putAll(fields("commonName", commonName, "email", email, "phone", phone, "sealType", sealType,
                "termOfValidity", termOfValidity, "createTime", createTime, "signatureMethod", signatureMethod,
                "organization", organization));
        return body;
    }

    /**
     * 生成密钥对和 P10（PIN 保护私钥），连同申请信息发给 url，导入服务器签发的证书，记下其序列号；
     * 有 oriSerialNumber 时删除本机的旧证书。签名算法含 "SM2" 时用 SM2，否则 RSA 2048。
     */
    private void issue(Context ctx, String pin, String url, Map<String, Object> body, Object failCode,
                       CallbackListener callbackListener) {
        remember(ctx);
        worker.execute(() -> {
            try {
                CertSupport certs = certSupport(open(ctx));
                Object method = body.get("signatureMethod");
                String algorithm = method != null && method.toString().toUpperCase().contains("SM2") ? "SM2" : "RSA";
                body.put("p10", certs.requestP10WitchCredential("CN=" + body.get("applyId"), pin, 2048, algorithm));
                JSONObject reply = post(url, null, body);
                if (reply.getIntValue("code") != 200) {
                    callbackListener.onFinish(result(failCode, "", reply.getString("msg")));
                    return;
                }
                JSONObject data = reply.getJSONObject("data");
                certs.importCertWithP7b(pin, algorithm, data.getString("signCert"));
                String old = (String) body.get("oriSerialNumber");
                String oldAlias = old == null ? null : alias(certs, old);
                if (oldAlias != null) {
                    certs.deleteCkID(oldAlias);
                }
                SharedPreferencesUtil.getinstance(ctx).putString(SERIAL_KEY, data.getString("signSerialNumber"));
                callbackListener.onFinish(result(200, data.getString("signSerialNumber"), reply.getString("msg")));
            } catch (Exception e) {
                callbackListener.onFinish(result(failCode, "", describe(e)));
            }
        });
    }

    /** 请求体：键、值交替 */
    private static Map<String, Object> fields(Object... keysAndValues) {
        Map<String, Object> body = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return body;
    }

    private void remember(Context ctx) {
        if (ctx != null) {
            context = ctx.getApplicationContext();
        }
    }

    /**
     * 打开证书库：SDK 上下文，工作目录 外部存储/Download/Mctk，findKeyType（先查许可证）。
     *
     * @throws PNXClientException 许可证或证书库的错误码与说明（如 C0400016）
     */
    private PNXClientContext open(Context ctx) throws PNXClientException {
        remember(ctx);
        if (context == null) {
            throw new PNXClientException("C0000000", "no Context");
        }
        PNXClientContext core = PNXClientContext.getInstance(PnxContext.createPnxContext(context), "0");
        PNXConfigConstant.CACHEDIR = Environment.getExternalStorageDirectory() + "/Download/Mctk";
        core.findKeyType(Collections.singletonList(KEYSTORE_MODE), Collections.singletonList(""));
        return core;
    }

    private static CertSupport certSupport(PNXClientContext core) throws PNXClientException {
        return PNXCertContext.getInstance(core).createCertSupport();
    }

    private List<CertEntry> certList(Context ctx) {
        try {
            return certSupport(open(ctx)).getCertList();
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    /** 序列号对应的证书别名，没有时为 null */
    private static String alias(CertSupport certs, String serial) throws PNXCertException {
        CertEntry cert = cert(certs, serial);
        return cert == null ? null : cert.getAilas();
    }

    private static CertEntry cert(CertSupport certs, String serial) throws PNXCertException {
        for (CertEntry cert : certs.getCertList()) {
            if (cert.getStringSerialNumber().equalsIgnoreCase(serial)) {
                return cert;
            }
        }
        return null;
    }

    /** @throws PNXCertException C0100001 本机没有该序列号的证书 */
    private static CertEntry knownCert(CertSupport certs, String serial) throws PNXCertException {
        CertEntry cert = cert(certs, serial);
        if (cert == null) {
            throw new PNXCertException("C0100001", "本机没有序列号为 " + serial + " 的证书");
        }
        return cert;
    }

    private static String knownAlias(CertSupport certs, String serial) throws PNXCertException {
        return knownCert(certs, serial).getAilas();
    }

    private static JSONObject result(Object code, Object data, String msg) {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("data", data);
        result.put("msg", msg);
        return result;
    }

    /** 错误码与说明 */
    private static String describe(Exception e) {
        if (e instanceof PNXClientException) {
            return ((PNXClientException) e).getErrorCode() + " " + ((PNXClientException) e).getErrorDesc();
        }
        if (e instanceof PNXCertException) {
            return ((PNXCertException) e).getErrorCode() + " " + ((PNXCertException) e).getErrorDesc();
        }
        if (e instanceof PNXCryptoException) {
            return ((PNXCryptoException) e).getErrorCode() + " " + ((PNXCryptoException) e).getErrorDesc();
        }
        return String.valueOf(e.getMessage());
    }

    private void relay(String url, String token, Map<String, Object> body, CallbackListener callbackListener) {
        worker.execute(() -> callbackListener.onFinish(post(url, token, body)));
    }

    /** POST JSON；回复不是 JSON 对象时为 {code: HTTP 状态, msg: 回复}，网络失败时为 {data:"", code:0, msg} */
    private JSONObject post(String url, String token, Map<String, Object> body) {
        Request.Builder request = new Request.Builder().url(url)
                .post(RequestBody.create(JSON_TYPE, JSON.toJSONString(body)))
                .addHeader("Referer", "https://portal.example")
                .addHeader("platform", "android");
        if (token != null) {
            request.addHeader("Authorization", "Bearer " + token).addHeader("token", token);
        }
        try (Response response = client.newCall(request.build()).execute()) {
            String text = response.body().string();
            try {
                JSONObject reply = JSON.parseObject(text);
                if (reply != null) {
                    return reply;
                }
            } catch (RuntimeException notJson) {
                // 下面按文本回复
            }
            return result(response.code(), "", text);
        } catch (Exception e) {
            return result(0, "", e.getMessage());
        }
    }

    /** 把同步回调的结果留下 */
    private static final class Result implements CallbackListener {
        private final JSONObject[] out;

        Result(JSONObject[] out) {
            this.out = out;
        }

        @Override
        public void onFinish(JSONObject response) {
            out[0] = response;
        }

        @Override
        public void onError(Exception e) {
            out[0] = result(0, "", describe(e));
        }
    }
}
