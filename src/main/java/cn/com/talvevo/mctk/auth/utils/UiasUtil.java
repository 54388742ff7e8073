/*
 * Produces six-digit one-time codes from a device identity and a 12-byte time prefix, and binds or
 * unbinds a device with a remote service over HTTPS. regInfo posts guid and deviceId and, once the
 * server reports success, stores them in the context's preferences. getToken reads that stored
 * pair back and refuses to compute a code unless its arguments match it. unRegInfo posts the
 * removal and then clears the pair. A code is computed by hashing the prefix plus identity with
 * SM3, encrypting the digest with SM4, and cutting the decimal form of the first 8 result bytes.
 * One shared instance comes from init, and every failure surfaces as PNXAuthClientException with a
 * code.
 */
package cn.com.talvevo.mctk.auth.utils;

import cn.com.talvevo.android.ida.util.pki.cipher.lib.JExtCardLib;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.mctk.auth.exception.PNXAuthClientException;
import cn.com.talvevo.mctk.log.LogConfig;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.connect.HttpURLConnectionClient;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.os.context.PnxContext;
import cn.com.talvevo.mctk.os.util.TextUtils;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UiasUtil {
	private PnxContext mContext;
	/**
	 * Created lazily by get() on first use; it reads and writes the stored binding through
	 * mContext, so it follows whatever context init last set.
	 */
	private spTool tool;
	/**
	 * The single shared instance; init creates it once and afterwards only swaps its context.
	 */
	private static UiasUtil util;
	private static final String TAG = "UIAS";
	/**
	 * These names serve as the preference keys for the bound pair and also as the form field names
	 * in the bind and remove requests.
	 */
	private final String UAIS_GUID = "guid";
	private final String UIAS_DEVICEID = "deviceId";

	private UiasUtil(PnxContext mContext) {
		this.mContext = mContext;
		loadLog();
	}

	/**
	 * Only the first call constructs the instance, so loadLog runs once and takes the app package
	 * from that first context. Every call, including the first, points the instance at the given
	 * context, so later preference reads and writes use the most recent one.
	 */
	public static synchronized UiasUtil init(PnxContext mContext) {
		if (util == null) {
			util = new UiasUtil(mContext);
		}
		util.mContext=mContext;
		return util;
	}

	/**
	 * This needs a prior successful regInfo: both stored values must be non-empty and equal to the
	 * arguments, otherwise C0200004 is thrown before any crypto runs. The code covers guid
	 * followed by deviceId, and userName supplies the 12-byte prefix.
	 */
	public final String getToken(String guid, String deviceId, String userName)
			throws PNXAuthClientException {

		String mGuid = mContext.SPUtilget(UAIS_GUID,
				"");
		String mDeviced = mContext.SPUtilget(
				UIAS_DEVICEID, "");
		if (TextUtils.isEmpty(mGuid) || TextUtils.isEmpty(mDeviced)) {
			MLog.i(TAG, "请先绑定设备");
			throw new PNXAuthClientException("C0200004", "请先绑定设备");
		}
		if (!TextUtils.equals(guid, mGuid)
				|| !TextUtils.equals(deviceId, mDeviced)) {
			MLog.e(TAG, "参数与绑定信息不一致");
			throw new PNXAuthClientException("C0200004",
					"参数与绑定信息不一致");
		}
		return generateTOTP((guid + deviceId).getBytes(), 0, 6, userName);
	}

	/**
	 * This overload skips the binding check entirely and hashes src as given. userName must be at
	 * least 12 bytes long, since generateTOTP copies its first 12 bytes.
	 */
	public final String getTokenNoReg(String src, String userName)
			throws PNXAuthClientException {
		if (TextUtils.isEmpty(src)) {
			MLog.e(TAG, "src is empty");
			throw new PNXAuthClientException("C0200004",
					"src is empty");
		}
		if (TextUtils.isEmpty(userName)) {
			MLog.e(TAG, "src is empty");
			throw new PNXAuthClientException("C0200004",
					"time is empty");
		}
		return generateTOTP(src.getBytes(), 0, 6, userName);
	}

	/**
	 * Like getToken, but nothing is compared with the stored pair; only emptiness is checked, and
	 * the formatted string equals plain concatenation.
	 */
	public final String getTokenNoReg(String guid, String deviceId,
			String userName) throws PNXAuthClientException {
		if (TextUtils.isEmpty(guid)) {
			MLog.e(TAG, "guid is empty");
			throw new PNXAuthClientException("C0200004",
					"guid is empty");
		}
		if (TextUtils.isEmpty(deviceId)) {
			MLog.e(TAG, "deviceId is empty");
			throw new PNXAuthClientException("C0200004",
					"deviceId is empty");
		}
		return generateTOTP(String.format("%s%s", guid, deviceId).getBytes(),
				0, 6, userName);
	}

	public final void regInfo(String ip, int port, String guid, String deviceId)
			throws PNXAuthClientException, NetException {
		StringBuffer url = new StringBuffer();
		url.append("https://").append(ip).append(":").append(port)
				.append("/uias/uias/custom/bindDevice.do");

		Map<String, String> inmap = new HashMap<String, String>();
		inmap.put(UAIS_GUID, guid);
		inmap.put(UIAS_DEVICEID, deviceId);
		StringBuilder builder = new StringBuilder();
		// HashMap iteration decides which of the two fields comes first in the body, so this code
		// does not fix that order.
		for (String key : inmap.keySet()) {
			if (builder.length() != 0) {
				builder.append("&");
			}
			builder.append(key).append("=").append(inmap.get(key));
		}
		MLog.i(TAG, "url=>" + url.toString());
		MLog.i(TAG, "ouT =>" + builder.toString());

		String ret = HttpURLConnectionClient.getInstance().httpsPost(
				url.toString(), null, builder.toString());
		Response response = parseJson(ret);

		// A non-success reply throws with the server's message and leaves the stored pair
		// untouched; the old pair is replaced only after success.
		if (!response.isSuccess())
			throw new PNXAuthClientException("C0200004",
					response.getRetMsg());
		MLog.i(TAG, guid + "," + deviceId + ",reg success");
		get().remove2save(guid, deviceId);
	}

	public final void unRegInfo(String ip, int port, String guid,
			String deviceId) throws PNXAuthClientException, NetException {
		StringBuffer url = new StringBuffer();
		url.append("httpS://").append(ip).append(":").append(port)
				.append("/uias/uias/custom/removeDevice.do");

		Map<String, String> inmap = new HashMap<String, String>();
		inmap.put(UAIS_GUID, guid);
		inmap.put(UIAS_DEVICEID, deviceId);
		StringBuilder builder = new StringBuilder();
		for (String key : inmap.keySet()) {
			if (builder.length() != 0) {
				builder.append("&");
			}
			builder.append(key).append("=").append(inmap.get(key));
		}
		MLog.i(TAG, "unRegInfo url=>" + url.toString());
		MLog.i(TAG, "unRegInfo ouT =>" + builder.toString());
		String ret = HttpURLConnectionClient.getInstance().httpsPost(
				url.toString(), null, builder.toString());
		Response response = parseJson(ret);

		// The stored pair is cleared only after the server accepts. remove logs and swallows
		// storage errors, so this method does not throw once the server has agreed.
		if (!response.isSuccess())
			throw new PNXAuthClientException("C0200004",
					response.getRetMsg());
		MLog.e(TAG, guid + "," + deviceId + ",unReg success");
		get().remove();

	}

	/**
	 * Holds the two fields read from the server reply; isSuccess and isSuccessFlag return the same
	 * flag.
	 */
	private final class Response {
		private boolean successFlag;
		private String retMsg;

		public boolean isSuccessFlag() {
			return successFlag;
		}

		public void setSuccessFlag(boolean successFlag) {
			this.successFlag = successFlag;
		}

		public String getRetMsg() {
			return retMsg;
		}

		public void setRetMsg(String retMsg) {
			this.retMsg = retMsg;
		}

		public boolean isSuccess() {
			return successFlag;
		}

	}

	private final class spTool {

		/**
		 * Any storage error becomes C0200004, so regInfo throws even though the server side of the
		 * bind already succeeded.
		 */
		public void save(String guid, String deviceId)
				throws PNXAuthClientException {
			try {
				mContext.SPUtilPut(
						UAIS_GUID, guid);
				mContext.SPUtilPut(
						UIAS_DEVICEID, deviceId);
				MLog.i(TAG, guid + "," + deviceId + ",save success");
				MLog.e(TAG, "save success");
			} catch (Throwable e) {
				MLog.e(TAG, "regInfo", e);
				throw new PNXAuthClientException("C0200004",
						"save param error");
			}
		}

		public void remove() {
			try {
				mContext.SpUtilRemve(UAIS_GUID);
				mContext.SpUtilRemve(UIAS_DEVICEID);
				MLog.e(TAG, "remove success");
			} catch (Throwable e) {
				MLog.e(TAG, "unRegInfo", e);
			}
		}

		/**
		 * Clearing first means a save that fails partway leaves at most one of the two keys, which
		 * getToken rejects because it needs both.
		 */
		public void remove2save(String guid, String deviceId)
				throws PNXAuthClientException {
			remove();
			save(guid, deviceId);
		}
	}

	private final spTool get() {
		if (tool == null) {
			tool = new spTool();
		}
		return tool;
	}

	/**
	 * Text that is not JSON, a missing success or message key, or a non-boolean success all end as
	 * C0200005, which regInfo and unRegInfo pass on.
	 */
	private final Response parseJson(String param)
			throws PNXAuthClientException {
		Response resp = null;
		try {
			resp = new Response();
			JSONObject obj = new JSONObject(param);
			resp.setSuccessFlag(obj.getBoolean("success"));
			resp.setRetMsg(obj.getString("message"));
		} catch (Throwable e) {
			throw new PNXAuthClientException("C0200005", e);
		}
		return resp;

	}

	/*
	 * 软计
	 */
	private String generateTOTP(byte[] src, int minute, int period, String time)
			throws PNXAuthClientException {

		// The input is the first 12 bytes of time in the default charset, followed by all of src.
		// For example, 12 ASCII characters and a 40-byte src give a 52-byte input. A time shorter
		// than 12 bytes makes arraycopy throw, and that is reported as C0200003 like any error
		// from gen.
		try {
			byte[] srcNew = new byte[12 + src.length];
			System.arraycopy(time.getBytes(), 0, srcNew, 0, 12);
			System.arraycopy(src, 0, srcNew, 12, src.length);
			MLog.i("generateTOTP", "cal:" + new String(srcNew));

			return gen(srcNew, period);

		} catch (Throwable e) {
			MLog.e("generateTOTP", "generateTOTP", e);
			throw new PNXAuthClientException("C0200003", e);
		}
	}

	/*
	 * 硬件计算
	 */
	@SuppressWarnings("unused")
	private String generateTOTP(byte[] src, int minute, int period)
			throws PNXAuthClientException {
		try {
			long dinterVal = System.currentTimeMillis() + minute * 60 * 1000;
			SimpleDateFormat sd = new SimpleDateFormat("yyyyMMddHHmm");
			String dataResult = sd.format(new Date(dinterVal));
			byte[] srcNew = new byte[12 + src.length];
			System.arraycopy(dataResult.getBytes(), 0, srcNew, 0, 12);
			System.arraycopy(src, 0, srcNew, 12, src.length);

			JCrypto inst = JCrypto.getInstance();
			inst.initialize("JHARD_ANDROID", null);
			JExtCardLib jk = new JExtCardLib();
			MLog.i("generateTOTP", "cal:" + new String(srcNew));
			byte[] resultData = jk.safeModelCal(srcNew);
			MLog.i("generateTOTP", "resultData:" + new String(resultData));

			return new String(resultData).substring(0, period);
		} catch (Throwable e) {
			MLog.e("generateTOTP", "generateTOTP", e);
			throw new PNXAuthClientException("C0200003", e);
		}
	}

	/**
	 * SM3 hashes the whole message into 32 bytes, and SM4-ECB encrypts that digest. The SM4 key's
	 * first 12 bytes are the message's first 12 bytes, and its last 4 stay zero.
	 */
	private static final String gen(byte[] msg, int digits) throws PKIException {

		byte[] target = msg.clone();
		JCrypto inst = JCrypto.getInstance();
		inst.initialize("JSOFT_LIB", null);

		Session sess = inst.openSession("JSOFT_LIB");
		byte[] sm4key = new byte[16];
		System.arraycopy(target, 0, sm4key, 0, 12);
		Mechanism mechSM3 = new Mechanism("SM3");
		byte[] sm3data = sess.digest(mechSM3, target);
		Mechanism meSM4 = new Mechanism("SM4_ECB");
		JKey mySM4Key = new JKey("SM4", sm4key);
		byte[] sm4data = sess.encrypt(meSM4, mySM4Key, sm3data);
		byte[] result8len = new byte[8];
		System.arraycopy(sm4data, 0, result8len, 0, result8len.length);
		// Read as unsigned, 8 bytes give 0 to 2^64-1, up to 20 decimal digits, and the leading
		// digits are kept. If the number has fewer digits than requested, e.g. seven zero bytes
		// then 0x01 giving 1, substring throws and the caller reports C0200003.
		BigInteger result = new BigInteger(1, result8len);

		return result.toString().substring(0, digits);
	}

	/**
	 * These are process-wide settings in LogConfig, so they affect every MLog user; only the
	 * package name comes from this instance's context.
	 */
	private void loadLog() {
		LogConfig.logSwitch = true;// 是否开启日志
		LogConfig.fileSwitch = true;// 是否记录日志文件
		LogConfig.setLogLevel(6);
		LogConfig.setSaveFileLevel(6); // 开启日志记录
		LogConfig.CLEAR_SWITCH = true;
		LogConfig.DELAY_DATE = 10;
		LogConfig.apkPackage = mContext.getAppPackage();
	}

}
