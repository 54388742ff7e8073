package cn.com.talvevo.mctk.cert.util;

/**
 * The connection mode of CA requests (ConnectParam's SSL mode: 0 http, otherwise https).
 */
public class SSLModel {

	private static int MODEL = 1;

	public static int getMODEL() {
		return MODEL;
	}
}
