/*
 * Holder of one gateway app entry. GwReponseParse.parseApp fills alias, access_type, trans_mode,
 * protocol_type, attributes, attributeMap and appAddress; appServerAddress and appServerPort are
 * not set there.
 */
package cn.com.talvevo.mctk.auth.pojo;

import java.util.Map;

/**
 * An app of the gateway's app list: how it is reached (TCP "1" or web "2"), its addresses and ports, and its
 * attributes ("name=value;..." and the same as a map).
 */
public class AppInfo {

	private String alias;
	private String access_type;
	private String trans_mode;
	private String protocol_type;
	private String appServerAddress;
	private String appServerPort;
	/**
	 * The raw attribute string, kept alongside its parsed map.
	 */
	private String attributes;
	/**
	 * parseApp splits attributes on ';' and keeps only pairs whose '=' comes after the first
	 * character, so "a=1;=x;b" gives {a=1}. For a repeated name the later value wins, and the map
	 * is empty, not null, when there are no attributes.
	 */
	private Map<String, String> attributeMap;
	/**
	 * Built by parseApp from the app's ip and port elements, in document order; both lists are
	 * empty, not null, when the app has none.
	 */
	private AppAddress appAddress;

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getAccess_type() {
		return access_type;
	}

	public void setAccess_type(String access_type) {
		this.access_type = access_type;
	}

	public String getTrans_mode() {
		return trans_mode;
	}

	public void setTrans_mode(String trans_mode) {
		this.trans_mode = trans_mode;
	}

	public String getProtocol_type() {
		return protocol_type;
	}

	public void setProtocol_type(String protocol_type) {
		this.protocol_type = protocol_type;
	}

	public String getAppServerAddress() {
		return appServerAddress;
	}

	public void setAppServerAddress(String appServerAddress) {
		this.appServerAddress = appServerAddress;
	}

	public String getAppServerPort() {
		return appServerPort;
	}

	public void setAppServerPort(String appServerPort) {
		this.appServerPort = appServerPort;
	}

	public String getAttributes() {
		return attributes;
	}

	public void setAttributes(String attributes) {
		this.attributes = attributes;
	}

	public Map<String, String> getAttributeMap() {
		return attributeMap;
	}

	public void setAttributeMap(Map<String, String> attributeMap) {
		this.attributeMap = attributeMap;
	}

	public AppAddress getAppAddress() {
		return appAddress;
	}

	public void setAppAddress(AppAddress appAddress) {
		this.appAddress = appAddress;
	}
}
