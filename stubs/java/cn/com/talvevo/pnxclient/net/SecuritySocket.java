// Stand-in for the vendor's native secure forwarding proxy: no native library, so no handle opens.
package cn.com.talvevo.pnxclient.net;

/**
 * doInit returns 0 (failure) and getErrorMsg says why; closing reports -1.
 */
public class SecuritySocket {
    public long doInit() { return 0; }
    public void setAppInfo(long handle, String token, String alias, int transMode, int protocolType) {}
    public void setAppAttributes(long handle, String attributes) {}
    public String createLocalServer(long handle, String gwAddress, String gwPort, String appAddress, String appPort) { return null; }
    public String getErrorMsg(long handle) { return "native proxy not available"; }
    public int closeLocalServer(long handle, String url) { return -1; }
    public void disInit(long handle) {}
}
