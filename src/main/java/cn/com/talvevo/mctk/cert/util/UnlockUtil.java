/*
 * Handles remote unlocking of the user PIN. A request to the unlock service stores the server's
 * returned token under "data" and a freshly generated 32-character applyCode, both in the
 * "remoteKey" settings group. Later, unLock recomputes an HMAC from the device id and the code the
 * user enters, compares it with the stored token, and only then calls CertSupport.unLockUserPin. A
 * successful unlock clears the whole settings group. A request must therefore come before unLock,
 * and each new request overwrites the stored applyCode and token.
 */
package cn.com.talvevo.mctk.cert.util;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.encoders.Hex;
import cn.com.talvevo.mctk.cert.PNXCertContext;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.support.CertSupport;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.init.PNXClientContext;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.executor.NetExecutors;
import cn.com.talvevo.mctk.os.context.PnxContext;
import cn.com.talvevo.mctk.os.util.TextUtils;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class UnlockUtil {

    private PnxContext context;
    private CertSupport certSupport;
    /**
     * Name of the settings group that holds every value this class saves; deleteToken clears the
     * whole group at once.
     */
    private static String PRE_ANME = "remoteKey";

    public UnlockUtil(PNXClientContext context) throws PNXClientException {
        this.context = context.getContext();
        try {
            // The CertSupport from PNXCertContext performs the actual PIN unlock in every unlock
            // method.
            this.certSupport = PNXCertContext.getInstance(context).createCertSupport();
        } catch (PNXClientException e) {
            throw e;
        }
    }

    /**
     * 解锁秘钥申请
     *
     * @param certIp
     * @param certPort
     * @param userId
     * @param email
     * @param tel
     * @param applyDesc
     * @param type
     * @return
     * @throws Exception
     */
    public boolean sendRequestForUnLock(String certIp, int certPort,
                                        String userId, String email, String tel, String applyDesc, boolean type)
            throws Exception {

        // Either email or tel is enough here, but the body below sends only the one selected by
        // type, so the chosen value can still be empty.
        if (TextUtils.isEmpty(certIp) || TextUtils.isEmpty(userId)
                || (TextUtils.isEmpty(email) && TextUtils.isEmpty(tel))) {
            throw new NullPointerException("参数为空");
        }

        // 设置头部信息
        Map<String, String> headMap = new HashMap<String, String>();
        headMap.put("Content-Type", "application/json");
        ConnectParam param = new ConnectParam(certIp, certPort,
                "api/JabQueryService/v1/jab/unlockApply", 1);
        param.setHeaderParams(headMap);

        // 请求体：deviceId、applyCode（32位随机字母数字）、name、phone或email、applyDesc
        JSONObject params = new JSONObject();
        params.put("deviceId", context.getDevIDFilter());
        MLog.e("jitcheckToken", (String) params.get("deviceId"));
        // getStringRandom saves this applyCode into the settings group as a side effect, before
        // the request is sent, so a failed request still replaces the stored applyCode.
        params.put("applyCode", getStringRandom(32));
        params.put("name", userId);
        if (type) {
            params.put("phone", tel);
        } else {
            params.put("email", email);
        }

        params.put("applyDesc", applyDesc);
        param.setBodyParams(params.toString());

        // A null response is treated as a failed request, with error C0100802.
        byte[] result = NetExecutors.getHttpExecutor().execute(param);

        if (result == null) {
            throw new Exception("[C0100802]获取解锁信息失败");
        } else {
            JSONObject jsonResult = new JSONObject(new String(result));
            String code = jsonResult.getString("code");
            // The server signals success with code "0". Any other code becomes an Exception whose
            // message is "[code]message".
            if (!"0".equals(code)) {
                String message = jsonResult.getString("message");
                String error = "[" + code + "]" + message;
                throw new Exception(error);
            }
            String data = jsonResult.getString("data");
            // The server's "data" value is the token that checkToken later compares against.
            saveToken("data", data);
        }
        return true;
    }

    /**
     * 解锁秘钥申请2
     *
     * @param certIp
     * @param certPort
     * @param userId
     * @param tel
     * @param applyDesc
     * @return
     * @throws Exception
     */
    public boolean sendRequestForUnLock(String certIp, int certPort,
                                        String userId, String tel, String applyDesc)
            throws Exception {

        // Same flow as the previous overload, but tel is required and always sent as "phone", and
        // the endpoint path starts with "/".
        if (TextUtils.isEmpty(certIp) || TextUtils.isEmpty(userId)
                || (TextUtils.isEmpty(tel))) {
            throw new NullPointerException("参数为空");
        }

        // 设置头部信息
        Map<String, String> headMap = new HashMap<String, String>();
        headMap.put("Content-Type", "application/json");
        ConnectParam param = new ConnectParam(certIp, certPort,
                "/api/JabQueryService/v1/jab/unlockApply",
                1);
        param.setHeaderParams(headMap);

        // 请求体：deviceId、applyCode（32位随机字母数字）、name、phone、applyDesc
        JSONObject params = new JSONObject();
        params.put("deviceId", context.getDevIDFilter());
        MLog.e("jitcheckToken", "deviceid=>" + params.get("deviceId"));
        params.put("applyCode", getStringRandom(32));
        params.put("name", userId);
        params.put("phone", tel);

        params.put("applyDesc", applyDesc);
        param.setBodyParams(params.toString());

        byte[] result = NetExecutors.getHttpExecutor().execute(param);

        if (result == null) {
            throw new Exception("[C0100802]获取解锁信息失败");
        } else {
            JSONObject jsonResult = new JSONObject(new String(result));
            String code = jsonResult.getString("code");
            if (!"0".equals(code)) {
                String message = jsonResult.getString("message");
                String error = "[" + code + "]" + message;
                throw new Exception(error);
            }
            String data = jsonResult.getString("data");
            saveToken("data", data);
        }
        return true;
    }

    /**
     * 校验邮箱格式
     *
     * @param emailStr
     * @return
     */
    private boolean isEmail(String emailStr) {

        // Accepts alphanumeric runs in the local part, domain labels that may contain one inner
        // hyphen group, and a final label of at least two letters.
        String regex = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
        return Pattern.matches(regex, emailStr);
    }

    /**
     * 校验解锁码与保存的token是否一致
     *
     * @param code
     * @return
     */
    private boolean checkToken(String code) {
        try {
            // Both stored values come from the last unlock request; getToken reads them from the
            // "remoteKey" group.
            String token = getToken("data");
            String deviceId = context.getDevIDFilter();
            String applyCode = getToken("applyCode");
            MLog.e("jitcheckToken", "deviceID=>" + deviceId);
            // Only deviceId and the entered code affect the result (see calculateHmac); applyCode
            // is passed in but not used in the MAC.
            byte[] srcArry = calculateHmac(deviceId.getBytes(), applyCode.getBytes(), code.getBytes());
            // The HMAC is hex-encoded, so this compares hex text with the stored server token. A
            // PKIException gives false.
            return token.equals(new String(srcArry));
        } catch (PKIException e) {
            MLog.e("jitcheckToken", "checkToken", e);
        }
        return false;

    }

    /**
     * 解锁用户pin码
     *
     * @param code
     * @param pin
     * @return
     */
    public boolean unLock(String code, String pin) throws Exception {
        // Once the code passes, the stored token is cleared only if unLockUserPin succeeds, so a
        // failed unlock can be retried with the same code.
        if (checkToken(code)) {
            boolean ret = certSupport.unLockUserPin(pin);
            if (ret) {
                deleteToken(); // 清理数据
            }
            return ret;
        }
        throw new Exception("[C0100801]解锁码校验失败。");
    }

    /**
     * 解锁用户pin码
     *
     * @param code
     * @param pin
     * @return
     */
    public boolean unLockforShiYou(String code, String pin) throws PNXCertException, Exception {
        // Same as unLock, but a failed code check raises PNXCertException C0100801 instead of a
        // plain Exception.
        if (checkToken(code)) {
            boolean ret = certSupport.unLockUserPin(pin);
            if (ret) {
                deleteToken(); // 清理数据
            }
            return ret;
        }
        throw new PNXCertException("C0100801", "解锁码校验失败。");
    }

    /**
     * 用于本地解锁
     *
     * @param pin
     * @return
     */
    public boolean unlock(String pin) throws Exception {
        // Skips the code check entirely and unlocks with the pin alone.
        return this.certSupport.unLockUserPin(pin);
    }

    private void saveToken(String param, String value) {
        // Each value is stored under its own key, such as "data" or "applyCode", inside the
        // "remoteKey" group.
        context.setSettingsParam(param, value, PRE_ANME);
    }

    /**
     * 删除token
     */
    private void deleteToken() {
        context.clearSettingsParam(PRE_ANME);
    }

    private String getToken(String param) {
        return context.getSettingsParam(param, PRE_ANME);
    }

    /**
     * hmac算法
     *
     * @param deviceId
     * @param applyCode
     * @param code
     * @return
     */
    private byte[] calculateHmac(byte[] deviceId, byte[] applyCode, byte[] code) throws PKIException {
        byte[] srcArry = new byte[deviceId.length + applyCode.length
                + code.length + 2];
        System.arraycopy(deviceId, 0, srcArry, 0, deviceId.length);
        byte tbyte[] = new byte[1];
        tbyte[0] = '|';
        System.arraycopy(tbyte, 0, srcArry, deviceId.length, tbyte.length);
        System.arraycopy(applyCode, 0, srcArry, deviceId.length + 1,
                applyCode.length);
        System.arraycopy(tbyte, 0, srcArry, deviceId.length
                + applyCode.length + 1, tbyte.length);
        System.arraycopy(code, 0, srcArry, deviceId.length + applyCode.length
                + 2, code.length);
        JCrypto crypt = JCrypto.getInstance();
        crypt.initialize("JSOFT_LIB", null);
        Session session = crypt.openSession("JSOFT_LIB");
        // The MAC key is the SM3 digest of the entered code, and HMac-SHA256 is computed over the
        // deviceId bytes. The result is returned as hex bytes for the text comparison in
        // checkToken.
        byte[] digVal = session.digest(new Mechanism("SM3"), code);
        JKey macKey = new JKey("DES", digVal);
        byte[] macVal = session.mac(new Mechanism("HMac-SHA256"), macKey, deviceId);
        return Hex.encode(macVal);
    }

    /**
     * 随机数
     *
     * @param count
     * @return
     */
    private String getStringRandom(int count) {
        String val = "";
        Random random = new SecureRandom();
        for (int i = 0; i < count; i++) {
            // Each position is a letter or a digit with equal chance. A letter is upper case (base
            // 65) or lower case (base 97) with equal chance; for example, base 65 with nextInt(26)
            // = 2 gives 'C'. A digit is 0 to 9.
            String charOrNum = random.nextInt(2) % 2 == 0 ? "char" : "num";
            // 输出字母还是数字
            if ("char".equalsIgnoreCase(charOrNum)) {
                // 输出是大写字母还是小写字母
                int temp = random.nextInt(2) % 2 == 0 ? 65 : 97;
                val += (char) (random.nextInt(26) + temp);
            } else if ("num".equalsIgnoreCase(charOrNum)) {
                val += String.valueOf(random.nextInt(10));
            }
        }
        // Saving here is what makes applyCode available to checkToken later; the 100 ms pause
        // follows the save.
        saveToken("applyCode", val); // 将随机数保存一下
        try {
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }

}
