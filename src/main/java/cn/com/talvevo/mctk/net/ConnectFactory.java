/*
 * Looks a connector up by name. The only name it knows is "httpclient", matched ignoring case,
 * which yields the shared HttpClientConnect; any other name, null included, throws NE011.
 */
package cn.com.talvevo.mctk.net;

import cn.com.talvevo.mctk.net.connect.HttpClientConnect;
import cn.com.talvevo.mctk.net.connect.IConnect;
import cn.com.talvevo.mctk.net.exception.NetException;

/**
 * 按名称取连接器
 */
public class ConnectFactory {

	public static final String HTTPCLIENT = "httpclient";

	/**
	 * @param name 连接器名称，目前只有 "httpclient"
	 * @throws NetException NE011 不支持的连接器
	 */
	public static IConnect getConnect(String name) throws NetException {
		if (HTTPCLIENT.equalsIgnoreCase(name)) {
			return HttpClientConnect.getInstance();
		}
		throw new NetException("NE011");
	}
}
