// Plain stand-in for the vendor's native GM-SSL proxy: the same local TCP relay as SecuritySocket, with no GM-SSL.
package cn.com.talvevo.pnxclient.net;

/**
 * See SecuritySocket: the local URL relays to the host and port given as the app.
 */
public class GMSSLSocket extends SecuritySocket {
}
