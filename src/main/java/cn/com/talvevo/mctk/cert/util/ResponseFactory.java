package cn.com.talvevo.mctk.cert.util;

import java.nio.charset.StandardCharsets;

/**
 * Reads the body of a JSON-mode reply.
 */
public class ResponseFactory {

	private static final ResponseFactory INSTANCE = new ResponseFactory();

	public static ResponseFactory getInstance() {
		return INSTANCE;
	}

	/** The reply as UTF-8 text (a byte-order mark dropped); "" for no reply. */
	public String getBodey(byte[] data) {
		if (data == null) {
			return "";
		}
		String body = new String(data, StandardCharsets.UTF_8);
		return body.startsWith("\uFEFF") ? body.substring(1) : body;
	}
}
