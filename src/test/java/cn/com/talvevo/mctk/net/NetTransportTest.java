/*
 * Runs the network layer against a local HTTP host that is also installed as proxy, so requests to
 * any host name or address reach the handlers that start registers for all tests. The echo handler
 * answers with the method, scheme, host, port, path, query, Service-Type header and body it
 * received, so each test can compare the exact request the client sent. Tests cover the default
 * HTTP executor, the "httpclient" connector, HttpURLConnectionClient, SoapConnect and SslTrust,
 * and check which NetException code each failure gives.
 */
package cn.com.talvevo.mctk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.talvevo.mctk.net.connect.HttpURLConnectionClient;
import cn.com.talvevo.mctk.net.connect.SoapConnect;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.net.executor.NetExecutors;
import cn.com.talvevo.mctk.net.soapssl.SslTrust;

import com.mellavan.omp.stub.LocalHost;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetTransportTest {

	private static LocalHost host;

	@BeforeClass
	public static void start() throws Exception {
		host = new LocalHost().useAsProxy();
		// A missing Service-Type header prints as null and a missing query adds nothing. For
		// example, a GET with no body ends in the header value and one space.
		LocalHost.Handler echo = r -> LocalHost.Reply.text(200, "text/plain", r.method + " " + (r.tls ? "https://" : "http://")
				+ r.host + ":" + r.port + r.path + (r.query == null ? "" : "?" + r.query) + " " + r.header("Service-Type")
				+ " " + r.text());
		host.on("*", "echo/*", echo);
		host.on("*", "fail", r -> LocalHost.Reply.text(500, "text/plain", "boom"));
		host.on("*", "slow", r -> {
			// Sleeps 1500 ms, longer than the 300 passed in failuresGiveNetExceptionCodes, so that
			// call fails.
			Thread.sleep(1500);
			return LocalHost.Reply.text(200, "text/plain", "late");
		});
		// Answers with a return of pong only when the body holds <q>ping</q>. Any other body gets
		// a SOAP Fault whose faultstring is bad.
		host.on("*", "ws", r -> LocalHost.Reply.text(200, "text/xml", r.text().contains("<q>ping</q>")
				? "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><r><return>pong</return></r></s:Body></s:Envelope>"
				: "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault><faultcode>s:Client</faultcode><faultstring>bad</faultstring></s:Fault></s:Body></s:Envelope>"));
	}

	@AfterClass
	public static void stop() throws Exception {
		host.close();
	}

	private static String text(byte[] data) {
		return new String(data, StandardCharsets.UTF_8);
	}

	/**
	 * Runs the param through the default HTTP executor and returns the code of the NetException it
	 * must throw. The AssertionError thrown by fail is not caught here.
	 */
	private static String code(ConnectParam param) {
		try {
			NetExecutors.getHttpExecutor().execute(param);
			fail("no NetException");
		} catch (NetException e) {
			return e.getErrorCode();
		}
		return null;
	}

	@Test
	public void sendsBodyAndHeadersAndReturnsReply() throws Exception {
		// 直连本机：无请求体为 GET，路径开头有无 "/" 都行
		ConnectParam get = new ConnectParam("127.0.0.1", host.getPort(), "/echo/clientAsk", 0);
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Service-Type", "clientAskService");
		// The header with a null value does not stop the request, and the echo still shows
		// Service-Type.
		headers.put("ORIGINAL", null);
		get.setHeaderParams(headers);
		assertEquals("GET http://127.0.0.1:" + host.getPort() + "/echo/clientAsk clientAskService ",
				text(NetExecutors.getHttpExecutor().execute(get)));

		// 代码里的固定主机经代理到本机替身，sslMode 1 为 https（CONNECT + TLS）
		ConnectParam post = new ConnectParam("portal.example", 8443, "echo/api/JabQueryService/v1/jab/x", 1);
		post.setHeaderParams(headers);
		post.setBodyParams("<req>数据</req>");
		assertEquals("POST https://portal.example:8443/echo/api/JabQueryService/v1/jab/x clientAskService <req>数据</req>",
				text(NetExecutors.getHttpExecutor().execute(post)));

		// "httpclient" 连接器，路径由 setPath 给出（带查询串）
		ConnectParam qr = new ConnectParam("203.0.113.10", 8098, "", 0);
		qr.setPath("echo/jit_qrcode_scanning?jit_qrcode=t1");
		// No headers were set on qr, so the echoed Service-Type is null. The query given to
		// setPath reaches the host unchanged.
		assertEquals("GET http://203.0.113.10:8098/echo/jit_qrcode_scanning?jit_qrcode=t1 null ",
				ConnectFactory.getConnect("httpclient").connServerStr(qr));

		// 表单 POST，接受 "httpS://"
		assertEquals("POST https://203.0.113.10:8098/echo/uias/bindDevice.do null guid=g&deviceId=d",
				HttpURLConnectionClient.getInstance().httpsPost("httpS://203.0.113.10:8098/echo/uias/bindDevice.do", null,
						"guid=g&deviceId=d"));
	}

	@Test
	public void failuresGiveNetExceptionCodes() throws Exception {
		int closed;
		// Binding to port 0 takes a free port, and closing the socket at the end of the try leaves
		// nothing listening on it.
		try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			closed = s.getLocalPort();
		}
		assertEquals("NE002", code(new ConnectParam("127.0.0.1", closed, "echo/x", 0)));
		ConnectParam fail = new ConnectParam("127.0.0.1", host.getPort(), "fail", 0);
		// A 500 reply throws NE013 by default. After setAbort(false), the same reply's body is
		// returned instead.
		assertEquals("NE013", code(fail));
		fail.setAbort(false);
		assertEquals("boom", text(NetExecutors.getHttpExecutor().execute(fail)));
		// A scheme inside the host field gives NE006, while an unknown connector name passed to
		// ConnectFactory gives NE011.
		assertEquals("NE006", code(new ConnectParam("ftp://127.0.0.1", 0, "x", 0)));
		try {
			ConnectFactory.getConnect("ftp");
			fail();
		} catch (NetException e) {
			assertEquals("NE011", e.getErrorCode());
		}
		try {
			// The handler answers only after 1500 ms, later than the 300 passed as the last
			// argument, so the call fails with NE005.
			ConnectFactory.getConnect("httpclient").connServer(new ConnectParam("127.0.0.1", host.getPort(), "slow", 0), 1, 300);
			fail();
		} catch (NetException e) {
			assertEquals("NE005", e.getErrorCode());
		}
	}

	@Test
	public void soapConnectAndSslTrust() throws Exception {
		ConnectParam ping = new ConnectParam("gateway.example", 443, "ws", 1);
		ping.setBodyParams("<q>ping</q>");
		// The ping reaches the ws handler under a host name with sslMode 1, through connServerStr
		// and through connServer with 2 and 5000.
		assertEquals("pong", SoapConnect.getInstance().connServerStr(ping));
		assertEquals("pong", text(SoapConnect.getInstance().connServer(ping, 2, 5000)));
		ConnectParam bad = new ConnectParam("127.0.0.1", host.getPort(), "ws", 0);
		bad.setBodyParams("<q>x</q>");
		try {
			SoapConnect.getInstance().connServer(bad);
			fail();
		} catch (NetException e) {
			// The Fault reply becomes NE013, and its faultstring ends the error message.
			assertEquals("NE013", e.getErrorCode());
			assertTrue(e.getErrorMsg().endsWith("bad"));
		}

		SslTrust trust = new SslTrust();
		// The local host's certificate is accepted, while a freshly generated self-signed one is
		// rejected, as is a null client chain.
		assertTrue(trust.isServerTrusted(new X509Certificate[] { LocalHost.certificate() }));
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		assertFalse(trust.isServerTrusted(new X509Certificate[] { LocalHost.selfSigned(g.generateKeyPair(), "portal.example") }));
		assertFalse(trust.isClientTrusted(null));
		// allowSSL 装上的默认工厂仍按信任库校验
		SslTrust.allowSSL("https://portal.example/");
		// With no port in the URL, the echo shows 443 for https.
		assertEquals("POST https://portal.example:443/echo/a null ",
				HttpURLConnectionClient.getInstance().httpsPost("https://portal.example/echo/a", null, ""));
	}
}
