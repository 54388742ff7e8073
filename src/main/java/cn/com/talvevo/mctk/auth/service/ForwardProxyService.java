package cn.com.talvevo.mctk.auth.service;

import cn.com.talvevo.mctk.auth.pojo.AppInfo;
import cn.com.talvevo.mctk.auth.pojo.ProxyServerRequest;
import cn.com.talvevo.mctk.os.util.TextUtils;
import cn.com.talvevo.pnxclient.net.SecuritySocket;

import java.util.HashMap;
import java.util.Map;

/**
 * <ul>
 * <li>说明：代理转发功能接口</li>
 * <li>提供安全代理服务建立、关闭,异常信息获取功能，持有{@link #securitySocket 对象}
 * <ul>
 * <li>{@link #createProxyServer}  建立安全代理服务</li>
 * <li>{@link #closeProxyServer}   关闭代理服务</li>
 * <li>{@link #errorMsg}        获取异常信息</li>
 * </ul>
 * </ul>
 *
 */
public class ForwardProxyService {

	/**
	 * Holds only the handle from the latest createProxyServer call. errorMsg reads that handle.
	 */
	private long handle;
	
	private SecuritySocket securitySocket = new SecuritySocket();

	/**
	 * Maps each local server URL to the handle that created it, so closing releases the matching
	 * handle.
	 */
	private Map<String, Long> map = new HashMap<String, Long>();
	/**
	 * Package-private: instances are created only within this package.
	 */
	ForwardProxyService(){
	}
	
	
	/**
	 * 创建安全代理服务
	 * 
	 * @param request
	 *            {@link ProxyServerRequest 代理请求}
	 * @return 代理服务地址，初始化失败时为null
	 */
	public String createProxyServer(ProxyServerRequest request) {
		// A handle of 0 means init failed. In that case no server is created and nothing is
		// recorded.
		handle = securitySocket.doInit();
		if(handle==0){
			return null;
		}
		AppInfo appInfo = request.getAppInfo();
		// Transfer mode and protocol type arrive as strings and must parse as integers.
		int transMode = Integer.valueOf(appInfo.getTrans_mode());
		int protocolType = Integer.valueOf(appInfo.getProtocol_type());
		securitySocket.setAppInfo(handle, request.getToken(), appInfo.getAlias(), transMode, protocolType);
		securitySocket.setAppAttributes(handle, appInfo.getAttributes());
		
		String url = securitySocket.createLocalServer(handle, request.getGwAddress(), request.getGwProxyPort(),
				appInfo.getAppServerAddress(), appInfo.getAppServerPort());
		map.put(url, handle);
		return url;
	}
	
	/**
	 * 错误信息<br>
	 * 连接以及调用过程中若发生异常,该方法返回errorMsg。
	 * 
	 * @return errorMsg
	 */
	public String errorMsg(){
		return securitySocket.getErrorMsg(handle);
	}
	
	/**
	 * 关闭代理服务
	 * 
	 * @param localServerKey
	 *            代理服务地址
	 * @return 关闭结果，地址为空时返回-1
	 */
	public int closeProxyServer(String localServerKey) {
		if(TextUtils.isEmpty(localServerKey)){
			return -1;
		}
		// A URL that createProxyServer did not return gives -1. Its entry is removed before the
		// server is closed.
		Long remove = map.remove(localServerKey);
		if (remove == null) {
			return -1;
		}
		int closeLocalServer = securitySocket.closeLocalServer(remove, localServerKey);
		// The handle is released only after its local server is closed.
		securitySocket.disInit(remove);
		return closeLocalServer;
	}


}
