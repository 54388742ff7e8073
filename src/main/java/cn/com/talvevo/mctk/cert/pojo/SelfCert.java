package cn.com.talvevo.mctk.cert.pojo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A gateway request that the caller sends itself: the service (the gateway path), the headers and the body
 * built by the SDK; the caller puts the gateway's reply back with setReponse before the matching parse call.
 */
public class SelfCert {

	private final String service;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private String request;
	private String reponse;

	public SelfCert(String service) {
		this.service = service;
	}

	public String getService() {
		return service;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setHeaderByKey(String key, String value) {
		headers.put(key, value);
	}

	public String getRequest() {
		return request;
	}

	public void setRequest(String request) {
		this.request = request;
	}

	public String getReponse() {
		return reponse;
	}

	public void setReponse(String reponse) {
		this.reponse = reponse;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[service=" + service + ", headers=" + headers + ", request="
				+ (request == null ? 0 : request.length()) + " chars, reponse=" + (reponse == null ? 0 : reponse.length())
				+ " chars]";
	}
}
