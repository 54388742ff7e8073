/*
 * Holds one request's target and content and builds its URL from them. HttpClientConnect takes the
 * URL, headers, body and abort flag from it, while WsConnect builds the URL with its own ssl
 * setting instead of sslMode.
 */
package cn.com.talvevo.mctk.net;

import java.util.Map;

/**
 * 一次请求的参数：主机、端口、路径（可带查询串，有无开头的 "/" 均可）、SSL 模式（0 为 http，其余为 https），
 * 请求头与请求体。有请求体时发 POST，否则发 GET。
 */
public class ConnectParam {

	private String host;
	private int port;
	private String path;
	private int sslMode;
	private Map<String, String> headerParams;
	private String bodyParams;
	/** true：服务器回非 2xx 状态时中止并抛 NE013；false：照常返回响应体 */
	private boolean abort = true;

	public ConnectParam(String host, int port, String path, int sslMode) {
		this.host = host;
		this.port = port;
		this.path = path;
		this.sslMode = sslMode;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Map<String, String> getHeaderParams() {
		return headerParams;
	}

	public void setHeaderParams(Map<String, String> headerParams) {
		this.headerParams = headerParams;
	}

	public String getBodyParams() {
		return bodyParams;
	}

	public void setBodyParams(String bodyParams) {
		this.bodyParams = bodyParams;
	}

	public boolean isAbort() {
		return abort;
	}

	public void setAbort(boolean abort) {
		this.abort = abort;
	}

	/** 连接模式，即 SSL 模式 */
	public int getMode() {
		return sslMode;
	}

	/** 拼出完整地址 */
	public String getUrl() {
		return getUrl(sslMode != 0);
	}

	/**
	 * 拼出完整地址：scheme://host:port/path。host 已带 "://" 时视为完整的基地址。
	 */
	public String getUrl(boolean ssl) {
		String base = host == null ? "" : host.trim();
		if (base.indexOf("://") < 0) {
			base = (ssl ? "https://" : "http://") + base + (port > 0 ? ":" + port : "");
		}
		while (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		String p = path == null ? "" : path.trim();
		return base + (p.startsWith("/") ? p : "/" + p);
	}

	@Override
	public String toString() {
		// Shows only the header names and the body length, not their values.
		return "ConnectParam[url=" + getUrl() + ", headers=" + (headerParams == null ? "{}" : headerParams.keySet())
				+ ", body=" + (bodyParams == null ? 0 : bodyParams.length()) + " chars]";
	}
}
