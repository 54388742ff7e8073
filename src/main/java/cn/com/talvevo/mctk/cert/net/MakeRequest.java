/*
 * Builds the JSON request bodies for certificate operations. Each static method fills either a
 * request object from the pojo package or a HashMap of named strings, and returns fastjson's
 * serialization of it. The methods share no state and need no call order, and each call starts
 * from a fresh object. Optional inputs are copied in only when present, so a skipped setter leaves
 * that field at whatever default the request object has. getEncMap is the one transform step:
 * makeCertEncRequest passes the user attributes through it, so the values are sent encrypted while
 * the keys stay readable.
 */
package cn.com.talvevo.mctk.cert.net;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.cert.pojo.ApplyCodeRequest;
import cn.com.talvevo.mctk.cert.pojo.CertApply;
import cn.com.talvevo.mctk.cert.pojo.CertApplyAndDown;
import cn.com.talvevo.mctk.cert.pojo.CertApplyWithOldKey;
import cn.com.talvevo.mctk.cert.pojo.CertRequest;
import cn.com.talvevo.mctk.cert.pojo.QryMcsCertRequest;
import cn.com.talvevo.mctk.cert.pojo.SmsRequest;
import cn.com.talvevo.mctk.cert.util.EncUtil;
import cn.com.talvevo.mctk.os.util.TextUtils;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 为了方便请求参数的格式化，设计该类，用于处理请求数据的指定结构。
 * 该类中方法名多为单词顺序组合，请结合代码注释查看
 * user_map 为用户属性信息单独抽离的一个参数
 */
public class MakeRequest {

    /**
     * 申请证书
     *
     * @param certType   证书类型
     * @param telNumber  手机号码
     * @param uniqueSign 设备唯一标识
     * @param deviceId   设备id
     * @param userMap    用户信息属性
     */
    public static String makeCertApply(String certType, String telNumber, String uniqueSign, String deviceId, Map<String, String> userMap) {
        // certType and uniqueSign are always set, even when null. The phone number and device id
        // are set only when TextUtils.isEmpty reports them non-empty, so an empty string is
        // treated the same as null.
        CertApply certApply = new CertApply();
        certApply.setCertType(certType);
        certApply.setUniqueSign(uniqueSign);

        if (!TextUtils.isEmpty(telNumber)) {
            certApply.setTelNumber(telNumber);
        }

        if (!TextUtils.isEmpty(deviceId)) {
            certApply.setDeviceId(deviceId);
        }

        // A null userMap is skipped rather than stored. A non-null map, even an empty one, is
        // handed to the request as is.
        if (userMap != null) {
            certApply.setUserMap(userMap);
        }

        return JSON.toJSONString(certApply);
    }

    /**
     * 下载证书
     */
    public static String makeCertRequest(String identifier, String p10, String doubleP10, Map<String, String> userMap) {
        // Unlike makeCertApply, identifier and both P10 values are set with no emptiness check, so
        // whatever the caller passes, null included, reaches the request object.
        CertRequest request = new CertRequest();
        request.setIdentifier(identifier);
        request.setP10(p10);
        request.setDoubleP10(doubleP10);

        if (userMap != null) {
            request.setUserMap(userMap);
        }

        return JSON.toJSONString(request);
    }

    /**
     * 请求挑战码
     *
     * @param certType   证书类型
     * @param uniqueSign 设备唯一标识
     * @param userMap    用户信息属性
     */
    public static String makeApplyCodeRequest(String certType, String uniqueSign, HashMap<String, String> userMap) {
        // Only these two fields plus the optional user map are filled; no phone number or device
        // id goes into a challenge-code request.
        ApplyCodeRequest request = new ApplyCodeRequest();
        request.setCertType(certType);
        request.setUniqueSign(uniqueSign);

        if (userMap != null) {
            request.setUserMap(userMap);
        }

        return JSON.toJSONString(request);
    }


    /**
     * 下载证书，用户信息属性加密传输
     */
    public static String makeCertEncRequest(String identifier, String p10, String doubleP10, Map<String, String> userMap) throws IOException, PKIException {
        // Sets the same fields as makeCertRequest, and identifier and the P10 values are set
        // unencrypted. Only the user attributes differ: they are replaced by their encrypted form.
        CertRequest request = new CertRequest();
        request.setIdentifier(identifier);
        request.setP10(p10);
        request.setDoubleP10(doubleP10);

        if (userMap != null) {
            // Any IOException or PKIException raised while encrypting a value propagates out of
            // this method, and no JSON is returned.
            request.setUserMap(getEncMap(userMap));
        }

        return JSON.toJSONString(request);
    }

    /**
     * 将每个值加密后做 Base64 编码，键保持不变
     */
    public static Map<String, String> getEncMap(Map<String, String> map) throws IOException, PKIException {
        // A null input yields a null result, not an empty map, while an empty input yields an
        // empty map.
        Map<String, String> targetMap = null;
        if (map != null) {
            targetMap = new HashMap<>();
            Iterator iterator = map.entrySet().iterator();
            Map.Entry entry;
            while (iterator.hasNext()) {
                entry = (Map.Entry) iterator.next();
                // Each value is turned into bytes with the platform default charset, encrypted by
                // EncUtil.encData, then Base64-encoded. For example, {"name":"A"} becomes {"name":
                // Base64 of encData over the bytes of "A"}. A null value makes getBytes throw a
                // NullPointerException.
                targetMap.put((String) entry.getKey(), Base64.encodeToString(EncUtil.encData((((String) entry.getValue()).getBytes()))));
            }
        }
        return targetMap;
    }

    /**
     * 申请和下载
     *
     * @param certType   证书类型
     * @param uniqueSign 设备唯一标识
     * @param telNumber  手机号码
     * @param p10        序列化 单签 P10
     * @param doubleP10  序列化 双签 P10
     * @param deviceId   设备id
     * @param userMap    用户信息属性
     */
    public static String makeApplyAndDownRequest(String certType, String uniqueSign, String telNumber, String p10, String doubleP10, String deviceId, Map<String, String> userMap) {
        CertApplyAndDown certApplyAndDown = new CertApplyAndDown();
        certApplyAndDown.setCertType(certType);
        certApplyAndDown.setP10(p10);
        certApplyAndDown.setDoubleP10(doubleP10);
        certApplyAndDown.setUniqueSign(uniqueSign);
        // The device id is set here without a check, while the phone number below is still set
        // only when non-empty.
        certApplyAndDown.setDeviceID(deviceId);

        if (userMap != null) {
            certApplyAndDown.setUserMap(userMap);
        }

        if (!TextUtils.isEmpty(telNumber)) {
            certApplyAndDown.setTelNumber(telNumber);
        }

        return JSON.toJSONString(certApplyAndDown);
    }

    /**
     * 获取随机数
     *
     * @param certSn 证书序列号
     */
    public static String makeRandomRequest(String certSn) {
        Map<String, String> params = new HashMap<>();
        // A null certSn is put into the map as a null value.
        params.put("certSn", certSn);
        return JSON.toJSONString(params);
    }


    /**
     * 证书状态更改
     *
     * @param signData 对原文的签名
     * @param type     证书状态
     * @param desc     描述
     * @param reason   申请原因
     */
    public static String makeCertStatusChange(String signData, String type, String desc, String reason) {
        // Uses the same four keys as makeCertRevoke, except that the signature takes the place of
        // the certificate serial number.
        Map<String, String> params = new HashMap<>();
        params.put("signData", signData);
        params.put("type", type);
        params.put("reason", reason);
        params.put("desc", desc);
        return JSON.toJSONString(params);
    }


    /**
     * 证书注销
     *
     * @param certSn 证书序列号
     * @param type   证书状态
     * @param desc   描述
     * @param reason 申请原因
     */
    public static String makeCertRevoke(String certSn, String type, String desc, String reason) {
        Map<String, String> params = new HashMap<>();
        params.put("certSn", certSn);
        params.put("type", type);
        params.put("reason", reason);
        params.put("desc", desc);
        return JSON.toJSONString(params);
    }

    /**
     * 更新证书
     */
    public static String makeUdCertCABodyRequest(String signData, String p10, String doubleP10, String updateType) {
        // All four strings go in unchanged under fixed key names, and no encoding is applied to
        // p10 or doubleP10 here.
        Map<String, String> params = new HashMap<>();
        params.put("signData", signData);
        params.put("updateType", updateType);
        params.put("p10", p10);
        params.put("doubleP10", doubleP10);
        return JSON.toJSONString(params);
    }

    /**
     * 请求手机验证码
     *
     * @param certType   证书类型
     * @param uniqueSign 证书唯一标识
     * @param userMap    用户属性信息
     */
    public static String makeSmsCodeRequest(String certType, String uniqueSign, Map<String, String> userMap) {
        SmsRequest smsRequest = new SmsRequest();
        smsRequest.setCertType(certType);
        smsRequest.setUniqueSign(uniqueSign);

        if (userMap != null) {
            smsRequest.setUserMap(userMap);
        }

        return JSON.toJSONString(smsRequest);
    }


    /**
     * 云证书查询
     */
    public static String qryMcsCertRequest(String certType, String uniqueSign, HashMap<String, String> userMap) {
        // Has the same shape as makeApplyCodeRequest, but the values are filled into a
        // QryMcsCertRequest.
        QryMcsCertRequest request = new QryMcsCertRequest();
        request.setCertType(certType);
        request.setUniqueSign(uniqueSign);

        if (userMap != null) {
            request.setUserMap(userMap);
        }

        return JSON.toJSONString(request);
    }

    /**
     * 使用旧密钥申请证书
     *
     * @param certType        证书类型
     * @param telNumber       手机号码
     * @param uniqueSign      设备唯一标识
     * @param deviceId        设备id
     * @param oldDoubleCertSn 旧双证书序列号
     * @param userMap         用户信息属性
     */
    public static String makeCertApplyWithOldKey(
            String certType, String telNumber, String uniqueSign, String deviceId, String oldDoubleCertSn,
            Map<String, String> userMap) {
        // Follows makeCertApply's rules for the shared fields. The old double-certificate serial
        // number is added only when TextUtils.isEmpty reports it non-empty.
        CertApplyWithOldKey certApply = new CertApplyWithOldKey();
        certApply.setCertType(certType);
        certApply.setUniqueSign(uniqueSign);

        if (!TextUtils.isEmpty(telNumber)) {
            certApply.setTelNumber(telNumber);
        }

        if (!TextUtils.isEmpty(deviceId)) {
            certApply.setDeviceId(deviceId);
        }

        if (userMap != null) {
            certApply.setUserMap(userMap);
        }

        if (!TextUtils.isEmpty(oldDoubleCertSn)) {
            certApply.setOldDoubleCertSn(oldDoubleCertSn);
        }

        return JSON.toJSONString(certApply);
    }

}
