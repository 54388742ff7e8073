/*
 * Wraps web-service calls as an IConnect. Each request picks a connection from WsConnectFactory by
 * the parameter's mode and calls requestService, passing the retry count and read timeout when
 * given. The raw reply is logged under the "soap" tag. The byte-returning variants turn an empty
 * or null reply into null and otherwise encode it with the platform default charset. The string
 * variants hand the reply back unchanged.
 */
package cn.com.talvevo.mctk.net.connect;

import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.os.util.TextUtils;

public class SoapConnect extends SoapConnectService {

	private static IConnect instance;

	private SoapConnect() {
	}

	/**
	 * 获得本类实例
	 * 
	 * @return
	 */
	public synchronized static IConnect getInstance() {
		if (instance == null) {
			instance = new SoapConnect();
		}
		return instance;
	}

	@Override
	public byte[] connServer(ConnectParam param) throws NetException {
		String result = WsConnectFactory.getConnect(param.getMode()).requestService(param);
		MLog.i("soap","result:" + result);
		if(TextUtils.isEmpty(result)){
			return null;
		}else{
			return result.getBytes();
		}
	}

	@Override
	public byte[] connServer(ConnectParam param, int tryTimes)
			throws NetException {
		String result = WsConnectFactory.getConnect(param.getMode()).requestService(param, tryTimes);
		MLog.i("soap","result:" + result);
		if (TextUtils.isEmpty(result)) {
			return null;
		}else{
			return result.getBytes();
		}
	}

	@Override
	public byte[] connServer(ConnectParam param, int tryTimes, int readTimeout)
			throws NetException {
		String result = WsConnectFactory.getConnect(param.getMode()).requestService(param, tryTimes, readTimeout);
		MLog.i("soap","result:" + result);
		if (TextUtils.isEmpty(result)) {
			return null;
		}else{
			return result.getBytes();
		}
	}

	@Override
	public String connServerStr(ConnectParam param) throws NetException {
		// Unlike connServer, an empty reply is returned as it is rather than mapped to null.
		String result = WsConnectFactory.getConnect(param.getMode()).requestService(param);
		MLog.i("soap","result:" + result);
		return result;
	}

	@Override
	public String connServerStr(ConnectParam param, int tryTimes)
			throws NetException {
		String result = WsConnectFactory.getConnect(param.getMode()).requestService(param, tryTimes);
		MLog.i("soap","result:" + result);
		return result;
	}

}
