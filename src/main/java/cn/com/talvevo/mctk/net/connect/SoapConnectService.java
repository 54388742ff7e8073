package cn.com.talvevo.mctk.net.connect;

/**
 * WebService(SOAP) 连接器的基类，请求经 WsConnectFactory 发出
 */
public abstract class SoapConnectService implements IConnect {
}
