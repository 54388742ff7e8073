package cn.com.talvevo.mctk.cert.manager;

import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.pojo.ApplyResult;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.net.executor.NetExecutors;
import cn.com.talvevo.mctk.net.utils.NetPropertiesUtil;
import cn.com.talvevo.mctk.os.util.TextUtils;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The certificate manager of UIAS users: the CertManager jobs, and the UIAS identify code sent to a phone after
 * an image captcha. The UIAS server is set in mctk_net.properties (uiasHost, uiasPort); its SMS request is a
 * JSON POST to "/uias/sms" of {phone, imgCode, storageType}, answered with {errCode, message}.
 */
public class UIASCertManager extends CertManager {

	/** CertManager's RSA application, open to the UIAS facade. */
	@Override
	public boolean genRSACert(String profile, String pwd, String role, int app_type, int size)
			throws PNXCertException, NetException {
		return super.genRSACert(profile, pwd, role, app_type, size);
	}

	/**
	 * Asks the UIAS server to send an identify code to the phone.
	 *
	 * @throws PNXCertException C0100124 when no UIAS server is set, C0100118 when the server refuses
	 */
	public ApplyResult sendSmsWithIdentifyCode(String phone, String imgIdentifyCode, int storageType)
			throws PNXCertException, NetException {
		reset();
		String host = NetPropertiesUtil.get("uiasHost");
		if (TextUtils.isEmpty(host)) {
			setErrorCode("C0100124");
			throw new PNXCertException("C0100124", "uiasHost");
		}
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("phone", phone);
		body.put("imgCode", imgIdentifyCode);
		body.put("storageType", storageType);
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		ConnectParam param = new ConnectParam(host, Integer.parseInt(NetPropertiesUtil.get("uiasPort").isEmpty() ? "443"
				: NetPropertiesUtil.get("uiasPort")), "/uias/sms", 1);
		param.setHeaderParams(headers);
		param.setBodyParams(JSON.toJSONString(body));
		byte[] reply = NetExecutors.getHttpExecutor().execute(param);
		ApplyResult result = CommonUtil.isEmpty(reply) ? null
				: JSON.parseObject(new String(reply, StandardCharsets.UTF_8), ApplyResult.class);
		if (result == null || !"0".equals(result.getErrCode())) {
			setErrorCode("C0100118");
			String msg = result == null ? "" : CommonUtil.buildString(result.getErrCode(), "[", result.getMessage(), "]");
			MLog.e("UIASCertManager", "sendSmsWithIdentifyCode " + msg);
			throw new PNXCertException("C0100118", msg);
		}
		return result;
	}

	/** The RSA certificate, and with jitSm2 "1" also the SM2 one. */
	public boolean genCerts(String type, String certPwd, String salt, int keySize, int storageType, String jitSm2)
			throws PNXCertException, NetException {
		boolean ok = genRSACert(type, certPwd, salt, keySize, storageType);
		if (ok && "1".equals(jitSm2)) {
			ok = genSM2Cert(type, certPwd, salt, keySize);
		}
		return ok;
	}
}
