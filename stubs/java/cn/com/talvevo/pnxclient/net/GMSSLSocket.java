// Stand-in for the vendor's native GM-SSL (SM2/SM4 TLS) proxy: no native library is here, so
// every handle fails to open (doInit returns 0) and the error text says so.
package cn.com.talvevo.pnxclient.net;

public class GMSSLSocket {
    public long doInit() { return 0; }
    public void setAppInfo(long handle, String token, String alias, int transMode, int protocolType) {}
    public String createLocalServer(long handle, String gwAddress, String gwPort, String appAddress, String appPort) { return null; }
    public String getErrorMsg(long handle) { return "native proxy not available"; }
    public int closeLocalServer(long handle, String url) { return -1; }
    public void disInit(long handle) {}
}
