package cn.com.talvevo.mctk.common.util.porperties;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Connection settings from the bundled resource mctk.properties.
 */
public final class PropertiesUtils {

	private static final String FILE = "/mctk.properties";

	private static Properties props;

	private PropertiesUtils() {
	}

	private static synchronized String get(String key, String def) {
		if (props == null) {
			props = new Properties();
			try (InputStream in = PropertiesUtils.class.getResourceAsStream(FILE)) {
				if (in != null) {
					props.load(in);
				}
			} catch (IOException e) {
				props.clear();
			}
		}
		return props.getProperty(key, def).trim();
	}

	/** The SSL mode of the gateway connections (ConnectParam's sslMode), 1 unless configured. */
	public static int getSSLMode() {
		try {
			return Integer.parseInt(get("sslMode", "1"));
		} catch (NumberFormatException e) {
			return 1;
		}
	}
}
