/*
 * Shared connector that hands a ConnectParam to HttpURLConnectionClient.send: the URL built from
 * the param's own SSL mode, plus its headers, body and abort flag. The shorter overloads default
 * to one attempt and the 60-second read timeout, and the Str forms decode the reply as UTF-8.
 */
package cn.com.talvevo.mctk.net.connect;

import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.exception.NetException;

/**
 * "httpclient" 连接器：按 ConnectParam 发 HTTP(S) 请求
 */
public class HttpClientConnect implements IConnect {

	private static final HttpClientConnect instance = new HttpClientConnect();

	private HttpClientConnect() {
	}

	public static IConnect getInstance() {
		return instance;
	}

	@Override
	public byte[] connServer(ConnectParam param) throws NetException {
		return connServer(param, 1);
	}

	@Override
	public byte[] connServer(ConnectParam param, int tryTimes) throws NetException {
		return connServer(param, tryTimes, HttpURLConnectionClient.READ_TIMEOUT);
	}

	@Override
	public byte[] connServer(ConnectParam param, int tryTimes, int readTimeout) throws NetException {
		// A null body means GET; any other body, an empty one included, means POST.
		return HttpURLConnectionClient.getInstance().send(param.getUrl(), param.getHeaderParams(),
				param.getBodyParams(), readTimeout, param.isAbort(), tryTimes);
	}

	@Override
	public String connServerStr(ConnectParam param) throws NetException {
		return HttpURLConnectionClient.toText(connServer(param));
	}

	@Override
	public String connServerStr(ConnectParam param, int tryTimes) throws NetException {
		return HttpURLConnectionClient.toText(connServer(param, tryTimes));
	}
}
