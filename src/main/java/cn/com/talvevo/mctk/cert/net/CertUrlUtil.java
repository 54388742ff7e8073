package cn.com.talvevo.mctk.cert.net;

/**
 * Where CA requests go. JSONMODEL_PATH empty: the gateway format (MessageAssembly / GwReponseParse) on the
 * gateway's service paths; otherwise the JSON format (MakeRequest) on JSONMODEL_PATH + "/endpoint".
 */
public class CertUrlUtil {

	public static String JSONMODEL_PATH = "";
}
