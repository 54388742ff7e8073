package cn.com.talvevo.mctk.cert.util;

import cn.com.talvevo.mctk.common.util.porperties.PropertiesUtils;

/**
 * The connection mode of CA requests (ConnectParam's SSL mode: 0 http, otherwise https), set as sslMode in
 * mctk.properties.
 */
public class SSLModel {

	public static int getMODEL() {
		return PropertiesUtils.getSSLMode();
	}
}
