/*
 * 服务器替身（stand-in）：本机上的一个小主机，只监听 127.0.0.1，测试与试运行用。
 * 同一端口上它是：
 *  - HTTP 服务（普通请求）；
 *  - HTTP 代理：绝对形式的请求 "GET http://host:port/path"；
 *  - HTTPS 代理："CONNECT host:port" 回 "200 Connection established"，随后用自签名证书做 TLS。
 * 证书（BouncyCastle 生成，每个 JVM 一张）的 SubjectAltName 覆盖代码里写死的主机名和 IP。
 * 每个请求按 主机 + 路径 交给代码里注册的处理器（on），没有匹配的回 404。
 * useAsProxy() 设置 JVM 属性 http(s).proxyHost/Port 与 javax.net.ssl.trustStore*，让代码里固定的
 * 主机经由它（只是设置，不改写任何应用 URL）。它从不连接 127.0.0.1 以外的地址。
 */
package com.mellavan.omp.stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class LocalHost implements Closeable {

	/** 代码里写死的主机名与地址（证书 SubjectAltName） */
	public static final String[] NAMES = { "localhost", "portal.example", "cert-portal.example", "ebidding.example",
			"gateway.example", "test-api.example", "127.0.0.1", "203.0.113.10", "203.0.113.11", "203.0.113.20",
			"10.249.129.144" };
	private static final char[] PASSWORD = "stand-in".toCharArray();

	/** 处理一个请求 */
	public interface Handler {
		Reply handle(Request request) throws Exception;
	}

	/** 收到的请求；headers 的键为小写 */
	public static class Request {
		public String method, host, path, query;
		public int port;
		public boolean tls;
		public final Map<String, String> headers = new HashMap<>();
		public byte[] body = new byte[0];

		public String header(String name) {
			return headers.get(name.toLowerCase());
		}

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	/** 回复 */
	public static class Reply {
		final int status;
		final String type;
		final byte[] body;

		public Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		public static Reply text(int status, String type, String body) {
			return new Reply(status, type, body.getBytes(StandardCharsets.UTF_8));
		}

		public static Reply json(int status, String json) {
			return text(status, "application/json;charset=UTF-8", json);
		}
	}

	private final ServerSocket server;
	private final List<Object[]> routes = new CopyOnWriteArrayList<>();
	/** 开着的连接：关闭时一并关掉，客户端连接池里的连接就不会再连到关掉的主机 */
	private final Set<Socket> open = ConcurrentHashMap.newKeySet();
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "stand-in");
		t.setDaemon(true);
		return t;
	});

	public LocalHost() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		pool.execute(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					open.add(s);
					pool.execute(() -> serve(s));
				} catch (IOException e) {
					// 关闭
				}
			}
		});
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/**
	 * 注册处理器。host 为 "*" 时任意主机；path 比较时不看开头的 "/" 和查询串，以 "*" 结尾时按前缀匹配。
	 */
	public LocalHost on(String host, String path, Handler handler) {
		routes.add(new Object[] { host, trim(path), handler });
		return this;
	}

	/** 让 JVM 的 HTTP/HTTPS 代理指向本主机，并信任它的证书。须在进程第一次用 TLS 之前调用。 */
	public LocalHost useAsProxy() throws Exception {
		String port = String.valueOf(getPort());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", port);
		System.setProperty("javax.net.ssl.trustStore", store("trust.p12", false).getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		return this;
	}

	/** 本主机的证书 */
	public static X509Certificate certificate() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store("trust.p12", false))) {
			ks.load(in, PASSWORD);
		}
		return (X509Certificate) ks.getCertificate("stand-in");
	}

	@Override
	public void close() throws IOException {
		server.close();
		for (Socket s : open) {
			s.close();
		}
		pool.shutdownNow();
	}

	/** 自签名证书，SubjectAltName 为 names（IP 或主机名） */
	public static X509Certificate selfSigned(KeyPair kp, String... names) throws Exception {
		X500Name dn = new X500Name("CN=stand-in");
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(dn, BigInteger.valueOf(now),
				new Date(now - 86400000L), new Date(now + 30 * 86400000L), dn, kp.getPublic());
		GeneralName[] san = new GeneralName[names.length];
		for (int i = 0; i < names.length; i++) {
			boolean ip = names[i].matches("[0-9.]+");
			san[i] = new GeneralName(ip ? GeneralName.iPAddress : GeneralName.dNSName, names[i]);
		}
		b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(san));
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		b.addExtension(Extension.keyUsage, true,
				new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.keyCertSign));
		b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
		return new JcaX509CertificateConverter()
				.getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
	}

	/**
	 * 本 JVM 的密钥库文件（key.p12 含私钥，trust.p12 只含证书），放在临时目录下按进程号分开，
	 * 这样不同类加载器（Robolectric 沙箱）得到的是同一张证书。
	 */
	private static synchronized File store(String name, boolean key) throws Exception {
		File dir = new File(System.getProperty("java.io.tmpdir"), "omp-stand-in-" + ProcessHandle.current().pid());
		File keyFile = new File(dir, "key.p12"), trustFile = new File(dir, "trust.p12");
		if (!trustFile.exists()) {
			dir.mkdirs();
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(2048);
			KeyPair kp = g.generateKeyPair();
			X509Certificate cert = selfSigned(kp, NAMES);
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(null, null);
			ks.setKeyEntry("stand-in", kp.getPrivate(), PASSWORD, new Certificate[] { cert });
			try (OutputStream out = new FileOutputStream(keyFile)) {
				ks.store(out, PASSWORD);
			}
			KeyStore ts = KeyStore.getInstance("PKCS12");
			ts.load(null, null);
			ts.setCertificateEntry("stand-in", cert);
			try (OutputStream out = new FileOutputStream(trustFile)) {
				ts.store(out, PASSWORD);
			}
			dir.deleteOnExit();
			keyFile.deleteOnExit();
			trustFile.deleteOnExit();
		}
		return key ? keyFile : trustFile;
	}

	private static SSLContext tls;

	private static synchronized SSLContext tls() throws Exception {
		if (tls == null) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store("key.p12", true))) {
				ks.load(in, PASSWORD);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, PASSWORD);
			tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
		}
		return tls;
	}

	private void serve(Socket s) {
		try (Socket sock = s; Closeable forget = () -> open.remove(s)) {
			sock.setSoTimeout(60000);
			InputStream in = new BufferedInputStream(sock.getInputStream());
			String line = readLine(in);
			if (line != null && line.startsWith("CONNECT ")) {
				String target = line.split(" ")[1];
				readHeaders(in, new HashMap<>());
				sock.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				sock.getOutputStream().flush();
				int colon = target.lastIndexOf(':');
				tlsExchange(sock, target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)));
			} else {
				exchange(in, sock.getOutputStream(), line, false, null, 0);
			}
		} catch (Exception e) {
			// 连接断开
		}
	}

	private void tlsExchange(Socket sock, String host, int port) throws Exception {
		SSLSocket ssl = (SSLSocket) tls().getSocketFactory().createSocket(sock, host, port, true);
		ssl.setUseClientMode(false);
		InputStream in = new BufferedInputStream(ssl.getInputStream());
		exchange(in, ssl.getOutputStream(), readLine(in), true, host, port);
	}

	private void exchange(InputStream in, OutputStream out, String line, boolean tls, String host, int port)
			throws IOException {
		while (line != null && !line.isEmpty()) {
			String[] parts = line.split(" ");
			Request r = new Request();
			r.method = parts[0];
			r.tls = tls;
			readHeaders(in, r.headers);
			String target = parts[1];
			if (target.startsWith("http://") || target.startsWith("https://")) {
				URI u = URI.create(target);
				r.host = u.getHost();
				r.port = u.getPort() > 0 ? u.getPort() : 80;
				target = u.getRawPath() + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery());
			} else if (host != null) {
				r.host = host;
				r.port = port;
			} else {
				String h = r.header("host") == null ? "127.0.0.1" : r.header("host");
				int colon = h.lastIndexOf(':');
				r.host = colon < 0 ? h : h.substring(0, colon);
				r.port = colon < 0 ? 80 : Integer.parseInt(h.substring(colon + 1));
			}
			int q = target.indexOf('?');
			r.path = q < 0 ? target : target.substring(0, q);
			r.query = q < 0 ? null : target.substring(q + 1);
			r.body = readBody(in, r);
			Reply reply = route(r);
			// The reason phrase is "OK" for 200 and the fixed word "Status" for every other code,
			// where HTTP/1.1 servers normally send the phrase that matches the code, such as "Not
			// Found" for 404; clients that read only the number see no difference.
			String head = "HTTP/1.1 " + reply.status + (reply.status == 200 ? " OK" : " Status") + "\r\nContent-Type: "
					+ reply.type + "\r\nContent-Length: " + reply.body.length + "\r\n\r\n";
			out.write(head.getBytes(StandardCharsets.ISO_8859_1));
			// The body is written for every method, HEAD included, whereas HTTP says a response to
			// HEAD carries no body, so a HEAD client would read these bytes as the start of the
			// next response.
			out.write(reply.body);
			out.flush();
			// The connection is kept for another request unless the client sends Connection:
			// close, and this holds for HTTP/1.0 requests as well, which HTTP treats as closing
			// after one response unless keep-alive is asked for.
			if ("close".equalsIgnoreCase(r.header("connection"))) {
				return;
			}
			line = readLine(in);
		}
	}

	private Reply route(Request r) {
		String path = trim(r.path);
		for (Object[] route : routes) {
			String host = (String) route[0], p = (String) route[1];
			boolean hostOk = "*".equals(host) || host.equalsIgnoreCase(r.host);
			boolean pathOk = p.endsWith("*") ? path.startsWith(p.substring(0, p.length() - 1)) : path.equals(p);
			if (hostOk && pathOk) {
				try {
					return ((Handler) route[2]).handle(r);
				} catch (Exception e) {
					return Reply.text(500, "text/plain", String.valueOf(e));
				}
			}
		}
		return Reply.text(404, "text/plain", "no stand-in for " + r.host + r.path);
	}

	private static String trim(String path) {
		return path.startsWith("/") ? path.substring(1) : path;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		return c == -1 && line.size() == 0 ? null : line.toString("ISO-8859-1");
	}

	private static void readHeaders(InputStream in, Map<String, String> headers) throws IOException {
		String line;
		while ((line = readLine(in)) != null && !line.isEmpty()) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				// A header that appears twice keeps only its last value here, while HTTP lets the
				// values of a repeated field be joined into one comma-separated list.
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
		}
	}

	private static byte[] readBody(InputStream in, Request r) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(r.header("transfer-encoding"))) {
			int size;
			while ((size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0) {
				body.write(in.readNBytes(size));
				readLine(in);
			}
			readHeaders(in, new HashMap<>());
		} else if (r.header("content-length") != null) {
			body.write(in.readNBytes(Integer.parseInt(r.header("content-length"))));
		}
		return body.toByteArray();
	}
}
