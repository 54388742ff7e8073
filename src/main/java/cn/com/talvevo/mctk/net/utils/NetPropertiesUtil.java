package cn.com.talvevo.mctk.net.utils;

import java.io.InputStream;
import java.util.Properties;

/**
 * 网络配置：类路径上的 mctk_net.properties（可以没有）
 */
public class NetPropertiesUtil {

	private static final String FILE = "/mctk_net.properties";
	private static Properties properties;

	private static synchronized Properties load() {
		if (properties == null) {
			properties = new Properties();
			try (InputStream in = NetPropertiesUtil.class.getResourceAsStream(FILE)) {
				if (in != null) {
					properties.load(in);
				}
			} catch (Exception e) {
				// 读不到时按未配置处理
			}
		}
		return properties;
	}

	/**
	 * 配置项 tag；非空时证书申请返回的手机号打码显示
	 */
	public static String getTag() {
		return load().getProperty("tag", "");
	}

	/**
	 * 配置项 encCert：CA 的加密证书（Base64），用于加密证书申请中的用户属性；没有时为空串
	 */
	public static String getEncCert() {
		return load().getProperty("encCert", "");
	}

	/**
	 * 任一配置项（如 UIAS 服务的 uiasHost、uiasPort）；没有时为空串
	 */
	public static String get(String key) {
		return load().getProperty(key, "");
	}
}
