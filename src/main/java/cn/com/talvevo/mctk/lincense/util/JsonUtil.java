/*
 * Turns a byte payload into a JSON object and, when it carries a non-empty "code", throws
 * PNXLicException with that code and the optional "message"; null, empty or unparsable input, or
 * no code, returns normally.
 */
package cn.com.talvevo.mctk.lincense.util;

import cn.com.talvevo.mctk.lincense.exception.PNXLicException;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.util.TextUtils;

import org.json.JSONObject;

public class JsonUtil {

	public static final void parseJson(byte[] data) throws PNXLicException {
		if ((data == null) || (data.length == 0)) {
			return;
		}

		String result = new String(data);

		if (TextUtils.isEmpty(result)) {
			return;
		}

		String code = "";
		String msg = "";

		try {
			JSONObject js = new JSONObject(result);
			// code is taken once read; message is optional
			String codeValue = js.getString("code");
			code = codeValue;
			msg = js.optString("message", "");
		} catch (Throwable e) {
			MLog.i("JsonUtil", "JsonUtil", e);
			msg = "";
		}

		if (!TextUtils.isEmpty(code)) {
			throw new PNXLicException(code, msg);
		}
	}

}
