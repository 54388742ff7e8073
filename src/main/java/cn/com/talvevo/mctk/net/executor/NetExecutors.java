/*
 * Shares one HttpExecutor that turns a ConnectParam into a single call of
 * HttpURLConnectionClient.send and returns the response bytes; a NetException from the client
 * passes straight through to the caller.
 */
package cn.com.talvevo.mctk.net.executor;

import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.connect.HttpURLConnectionClient;
import cn.com.talvevo.mctk.net.exception.NetException;

/**
 * 共用的请求执行器
 */
public class NetExecutors {

	/**
	 * HttpExecutor has no fields, so every caller can use this one instance.
	 */
	private static final HttpExecutor httpExecutor = new HttpExecutor();

	public static HttpExecutor getHttpExecutor() {
		return httpExecutor;
	}

	/** HTTP(S) 执行器 */
	public static class HttpExecutor {

		/**
		 * 发送请求（有请求体为 POST，否则 GET），返回响应体
		 */
		public byte[] execute(ConnectParam param) throws NetException {
			// Takes the client's READ_TIMEOUT constant and passes the abort flag and the literal 1
			// through unchanged.
			return HttpURLConnectionClient.getInstance().send(param.getUrl(), param.getHeaderParams(),
					param.getBodyParams(), HttpURLConnectionClient.READ_TIMEOUT, param.isAbort(), 1);
		}
	}
}
