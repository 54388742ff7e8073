package cn.com.talvevo.mctk.os.bussiness.lic;

import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.os.util.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The licence configuration, read-only, from the bundled resource mctk_lic.properties:
 * ip, port (the licence server), validDate (yyyyMMdd) with its signature, isL and licData (Base64).
 * The server address may also be given by the system properties mctk.lic.ip and mctk.lic.port, which
 * win over the file (this points the SDK at another server, e.g. one on this machine). Missing values are "".
 */
public final class PropertiesUtil {

	private static final String FILE = "/mctk_lic.properties";

	private static Properties props;

	private PropertiesUtil() {
	}

	/** A bundled properties resource; empty when it is missing or unreadable. */
	public static Properties load(String resource) {
		Properties p = new Properties();
		try (InputStream in = PropertiesUtil.class.getResourceAsStream(resource)) {
			if (in != null) {
				p.load(in);
			}
		} catch (IOException e) {
			p.clear();
		}
		return p;
	}

	private static synchronized String get(String key) {
		if (props == null) {
			props = load(FILE);
		}
		return props.getProperty(key, "").trim();
	}

	private static String getServer(String key) {
		String v = System.getProperty("mctk.lic." + key);
		return TextUtils.isEmpty(v) ? get(key) : v.trim();
	}

	public static String getIP() {
		return getServer("ip");
	}

	public static String getPort() {
		return getServer("port");
	}

	public static String getvalidDate() {
		return get("validDate");
	}

	public static String getSignature() {
		return get("signature");
	}

	public static boolean isL() {
		return Boolean.parseBoolean(get("isL"));
	}

	/** The bundled licence bytes, or null when none is configured. */
	public static byte[] getLicData() {
		String data = get("licData");
		return TextUtils.isEmpty(data) ? null : Base64.decode(data);
	}
}
