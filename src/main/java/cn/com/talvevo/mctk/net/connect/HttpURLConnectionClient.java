/*
 * Sends one HTTP or HTTPS request with HttpURLConnection, returns the response body, and turns
 * every failure into a NetException with an NE code. send repeats sendOnce on connection-type
 * failures. sendOnce opens the connection, writes the body and reads the reply, and codeOf maps a
 * failure to a code, taking into account whether connect() had returned. The one shared instance
 * is used by HttpClientConnect and WsConnect.
 */
package cn.com.talvevo.mctk.net.connect;

import cn.com.talvevo.mctk.internationalization.LocalUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.exception.NetException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

/**
 * 基于 HttpURLConnection 的 HTTP(S) 传输（遵从 JVM/系统的代理设置与信任库）。
 * 有请求体时 POST，否则 GET；失败一律转成带 NE 错误码的 NetException。
 */
public class HttpURLConnectionClient {

	private static final String TAG = "HttpURLConnectionClient";
	public static final int CONNECT_TIMEOUT = 30 * 1000;
	public static final int READ_TIMEOUT = 60 * 1000;

	private static final HttpURLConnectionClient instance = new HttpURLConnectionClient();

	private HttpURLConnectionClient() {
	}

	public static HttpURLConnectionClient getInstance() {
		return instance;
	}

	/**
	 * 表单 POST，返回 UTF-8 响应文本
	 * 
	 * @param url 完整地址
	 * @param headers 附加请求头，可为 null
	 * @param formBody a=1&b=2 形式的表单
	 */
	public String httpsPost(String url, Map<String, String> headers, String formBody) throws NetException {
		Map<String, String> all = new HashMap<String, String>();
		all.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		if (headers != null) {
			all.putAll(headers);
		}
		// A null form becomes an empty body, so the request is still a POST. Caller headers go in
		// after the default, so a caller's Content-Type replaces it. The scheme is whatever url
		// has.
		byte[] ret = send(url, all, formBody == null ? "" : formBody, READ_TIMEOUT, true, 1);
		return toText(ret);
	}

	/**
	 * 发送请求，连接类失败（拒绝、超时、IO）时最多尝试 tryTimes 次
	 * 
	 * @param abort 为 true 时非 2xx 状态抛 NE013，否则照常返回响应体
	 * @return 响应体
	 */
	public byte[] send(String url, Map<String, String> headers, String body, int readTimeout, boolean abort,
			int tryTimes) throws NetException {
		NetException last = null;
		// At least one attempt runs, so a tryTimes of 0 or less still sends once, and last is
		// always set before the throw. With tryTimes 3 and a refused connection each time, three
		// attempts run and the third NE002 is thrown.
		for (int i = 0; i < Math.max(1, tryTimes); i++) {
			try {
				return sendOnce(url, headers, body, readTimeout, abort);
			} catch (NetException e) {
				last = e;
				String code = e.getErrorCode();
				// Only refused connections, connect or read timeouts, and other IO or SSL errors
				// are tried again. A bad URL, an unknown host, an untrusted certificate (NE015) or
				// a non-2xx status (NE013) stops at the first failure.
				if (!"NE002".equals(code) && !"NE004".equals(code) && !"NE005".equals(code) && !"NE014".equals(code)) {
					break;
				}
			}
		}
		throw last;
	}

	private byte[] sendOnce(String url, Map<String, String> headers, String body, int readTimeout, boolean abort)
			throws NetException {
		boolean connected = false;
		// 查询串里可能有令牌或密钥，日志里不写
		String shown = url == null ? null : url.split("\\?")[0];
		try {
			MLog.i(TAG, "url=>" + shown);
			// A URL whose scheme does not give an HttpURLConnection fails this cast and maps to
			// NE006, as does a null or malformed url.
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(readTimeout);
			conn.setUseCaches(false);
			if (headers != null) {
				for (Map.Entry<String, String> e : headers.entrySet()) {
					// 值为空的头不发送
					if (e.getKey() != null && e.getValue() != null) {
						conn.setRequestProperty(e.getKey(), e.getValue());
					}
				}
			}
			byte[] data = body == null ? null : body.getBytes("UTF-8");
			// Any body, even an empty string, makes this a POST with a fixed length; with no body
			// the default GET is used.
			if (data != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setFixedLengthStreamingMode(data.length);
			}
			conn.connect();
			// Marks that connect() returned, so a timeout from here on is a read timeout (NE005)
			// rather than a connect timeout (NE004).
			connected = true;
			if (data != null) {
				OutputStream out = conn.getOutputStream();
				out.write(data);
				out.close();
			}
			int status = conn.getResponseCode();
			// A status of 400 or above is read from the error stream, which may be null; readAll
			// then gives an empty body.
			byte[] reply = readAll(status >= 400 ? conn.getErrorStream() : conn.getInputStream());
			MLog.i(TAG, "status=>" + status + ", length=>" + reply.length);
			// With abort, the reply is dropped for any status outside 200-299: 404, for example,
			// gives NE013 with "HTTP 404" appended. Without abort, the body of any status is
			// returned.
			if (abort && (status < 200 || status > 299)) {
				throw new NetException("NE013", LocalUtil.getDec("NE013") + " HTTP " + status);
			}
			return reply;
		} catch (NetException e) {
			throw e;
		} catch (Exception e) {
			MLog.e(TAG, shown, e);
			throw new NetException(codeOf(e, connected), e);
		}
	}

	/** 异常对应的 NE 码 */
	static String codeOf(Exception e, boolean connected) {
		// Order matters: most of the types tested here are IOExceptions, so each specific one must
		// come before the IOException branch, which would otherwise take them all. Anything not
		// matched, such as another RuntimeException, gives NE000.
		if (e instanceof MalformedURLException || e instanceof IllegalArgumentException
				|| e instanceof ClassCastException) {
			return "NE006";
		} else if (e instanceof UnknownHostException) {
			return "NE001";
		} else if (e instanceof BindException) {
			return "NE003";
		} else if (e instanceof ConnectException) {
			return "NE002";
		} else if (e instanceof SocketTimeoutException) {
			return connected ? "NE005" : "NE004";
		} else if (e instanceof UnsupportedEncodingException) {
			return "NE007";
		} else if (e instanceof SSLException) {
			// 服务器证书不被信任：需导入根证书
			for (Throwable t = e; t != null; t = t.getCause()) {
				if (t instanceof CertificateException) {
					return "NE015";
				}
			}
			return "NE014";
		} else if (e instanceof IOException) {
			return "NE014";
		}
		return "NE000";
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A missing stream gives an empty array, not null.
		if (in == null) {
			return out.toByteArray();
		}
		try {
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	/**
	 * null stays null; any other data is decoded as UTF-8.
	 */
	static String toText(byte[] data) throws NetException {
		if (data == null) {
			return null;
		}
		try {
			return new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new NetException("NE007", e);
		}
	}
}
