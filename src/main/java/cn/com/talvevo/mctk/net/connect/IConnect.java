/*
 * Connectors send the request a ConnectParam describes and return the reply. ConnectFactory hands
 * out HttpClientConnect, where the shorter overloads fill in one attempt and the default read
 * timeout.
 */
package cn.com.talvevo.mctk.net.connect;

import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.exception.NetException;

/**
 * 连接器：把 ConnectParam 描述的请求发给服务器，返回响应
 */
public interface IConnect {

	byte[] connServer(ConnectParam param) throws NetException;

	/** tryTimes：连接类失败时的最多尝试次数 */
	byte[] connServer(ConnectParam param, int tryTimes) throws NetException;

	/** readTimeout：读超时（毫秒） */
	byte[] connServer(ConnectParam param, int tryTimes, int readTimeout) throws NetException;

	String connServerStr(ConnectParam param) throws NetException;

	String connServerStr(ConnectParam param, int tryTimes) throws NetException;
}
