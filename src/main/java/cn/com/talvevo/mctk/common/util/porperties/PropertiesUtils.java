package cn.com.talvevo.mctk.common.util.porperties;

import cn.com.talvevo.mctk.os.bussiness.lic.PropertiesUtil;

/**
 * Connection settings from the bundled resource mctk.properties.
 */
public final class PropertiesUtils {

	private static final String FILE = "/mctk.properties";

	private PropertiesUtils() {
	}

	/** The SSL mode of the gateway connections (ConnectParam's sslMode), 1 unless configured. */
	public static int getSSLMode() {
		try {
			return Integer.parseInt(PropertiesUtil.load(FILE).getProperty("sslMode", "1").trim());
		} catch (NumberFormatException e) {
			return 1;
		}
	}
}
