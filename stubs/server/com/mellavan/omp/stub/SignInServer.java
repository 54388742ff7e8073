/*
 * Plain stand-in for the gateway / IAM / UIAS / UAP sign-in services, test scope, on a LocalHost (any host name).
 * It lets the auth module run: it is no sign-in service. Users, passwords, OTP seeds and apps are set in code by
 * whoever starts it; every reply is made from what it received and what it holds, in the formats the module reads
 * (gateway: GwReponseParse's XML; IAM: the module's JSON POJOs). Signatures are checked with the certificate sent.
 *  - gateway: clientAsk (a fresh original), clientAuth (signature over the original, or over a QR token for
 *    authmode 11; a token, the user's OTP seed, the QR key, the proxy port and the app list; with client_id an
 *    OAuth code), jit_oauth_authorization, qr_authorization, jit_qrcode_scanning, jit_client/logoutService;
 *  - IAM authcenter/: getIds, userClientAuth, userFirstAuth, userSecondAuth (certificate, password, soft OTP,
 *    hard OTP, SMS and face), getSMSCode, getMobileAppList, checkTokenValid, qr_authorization, jit_qrcode_scanning,
 *    jit_client/logoutService; self-service selfUser/v1/common/* and pass/v1/addUserPassAPI;
 *  - UIAS uias/uias/custom/bindDevice.do and removeDevice.do; UAP uap/v1/api/app/attr.
 */
package com.mellavan.omp.stub;

import cn.com.talvevo.ida.util.otp.SM3TOTP;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SignInServer {

	/** A user, set in code. */
	public static class User {
		public final String name, userId;
		public String password, hardOtp, face;
		public final byte[] otpSeed;

		public User(String name, String password, byte[] otpSeed) {
			this.name = name;
			this.password = password;
			this.otpSeed = otpSeed;
			this.userId = "U-" + name;
		}
	}

	private static final BouncyCastleProvider BC = new BouncyCastleProvider();
	private final SecureRandom random = new SecureRandom();
	private final Map<String, User> users = new ConcurrentHashMap<>();
	/** Originals given out and not used yet. */
	private final Set<String> originals = ConcurrentHashMap.newKeySet();
	/** QR token to its service, until authorized. */
	private final Map<String, String> qrCodes = new ConcurrentHashMap<>();
	/** Tokens of the users logged in (gateway and IAM), first-step tokens, SMS and verification codes. */
	private final Map<String, User> tokens = new ConcurrentHashMap<>(), firstTokens = new ConcurrentHashMap<>();
	private final Map<String, String> sms = new ConcurrentHashMap<>();
	/** What was received, in order: "path detail". */
	public final List<String> seen = new java.util.concurrent.CopyOnWriteArrayList<>();
	/** The gateway's app list, as GwReponseParse reads it (app elements); set in code. */
	public String apps = "";
	public String proxyPort = "8443";
	/** UIAS bindings: guid to deviceId. */
	public final Map<String, String> devices = new ConcurrentHashMap<>();
	/** UAP apps: client_id to secret. */
	public final Map<String, String> clients = new ConcurrentHashMap<>();
	public final byte[] qrKey = new byte[16];

	public SignInServer(LocalHost host) {
		random.nextBytes(qrKey);
		host.on("*", "clientAsk", r -> xml(ok("<certplugin><original>" + newOriginal() + "</original></certplugin>")));
		host.on("*", "clientAuth", this::clientAuth);
		host.on("*", "jit_oauth_authorization", r -> {
			Map<String, String> q = query(r.query);
			User u = tokens.get(String.valueOf(q.get("service_token")));
			if (u == null) {
				return xml(error("A00F0D09", "service token expired"));
			}
			return xml(ok("<authorizationCode>" + oauthCode(u, q.get("client_id")) + "</authorizationCode>"));
		});
		host.on("*", "qr_authorization", this::qrAuthorize);
		host.on("*", "authcenter/qr_authorization", this::qrAuthorize);
		host.on("*", "jit_qrcode_scanning", this::scanned);
		host.on("*", "authcenter/jit_qrcode_scanning", this::scanned);
		host.on("*", "jit_client/logoutService", r -> xml(tokens.remove(String.valueOf(r.header("token"))) != null
				? ok("") : error("A00F0D03", "unknown token")));
		host.on("*", "authcenter/jit_client/logoutService", r -> json(tokens.remove(String.valueOf(r.header("token"))) != null
				? "0" : "E1003", "logout", null));
		host.on("*", "authcenter/getIds", r -> json("0", "ok",
				JSON.parseObject("{\"uap_ids\":[{\"id\":\"_2_\",\"original\":\"" + newOriginal() + "\"}]}")));
		host.on("*", "authcenter/userClientAuth", r -> iamLogin(JSON.parseObject(r.text()), false));
		host.on("*", "authcenter/userFirstAuth", r -> iamLogin(JSON.parseObject(r.text()), true));
		host.on("*", "authcenter/userSecondAuth", r -> {
			JSONObject req = JSON.parseObject(r.text());
			User first = firstTokens.remove(String.valueOf(req.getString("authCode")));
			if (first == null) {
				return json("E1004", "first step missing", null);
			}
			return iamLogin(req, false);
		});
		host.on("*", "authcenter/getSMSCode", r -> {
			JSONObject req = JSON.parseObject(r.text());
			User u = users.get(String.valueOf(req.getString("sms_name")));
			if (u == null) {
				return json("E1001", "unknown user", null);
			}
			sms.put(u.name, String.format("%06d", random.nextInt(1000000)));
			return json("0", "sent", null);
		});
		host.on("*", "authcenter/getMobileAppList", r -> {
			JSONObject req = JSON.parseObject(r.text());
			if (!tokens.containsKey(String.valueOf(req.getString("token")))) {
				return json("E1002", "token not valid", null);
			}
			List<Map<String, String>> list = new ArrayList<>();
			Map<String, String> app = new HashMap<>();
			app.put("appCode", req.getString("appCode"));
			app.put("appType", req.getString("appType"));
			list.add(app);
			return json("0", "ok", list);
		});
		host.on("*", "authcenter/checkTokenValid", r -> json(
				tokens.containsKey(String.valueOf(query(r.query).get("access_token"))) ? "0" : "E1002", "check", null));
		host.on("*", "selfUser/v1/common/queryUserPassInfoByName", r -> {
			User u = users.get(String.valueOf(JSON.parseObject(r.text()).getString("userName")));
			if (u == null) {
				return json("E1001", "unknown user", null);
			}
			JSONObject data = new JSONObject();
			data.put("userId", u.userId);
			data.put("noticeType", "1");
			data.put("passId", "P-" + u.name);
			data.put("sessionId", "S-" + u.name);
			return json("0", "ok", data);
		});
		host.on("*", "selfUser/v1/common/sendIdentifyingCodeApp", r -> {
			JSONObject req = JSON.parseObject(r.text());
			User u = byId(req.getString("userId"));
			JSONObject param = JSON.parseObject(unwrap(req.getString("paramJson"), req.getString("userId")));
			if (u == null || !("S-" + u.name).equals(param.getString("sessionId"))) {
				return json("E1005", "session not valid", null);
			}
			sms.put(u.name, String.format("%06d", random.nextInt(1000000)));
			return json("0", "sent", null);
		});
		host.on("*", "selfUser/v1/common/updatePwdApp", r -> {
			JSONObject req = JSON.parseObject(r.text());
			User u = byId(req.getString("userId"));
			JSONObject param = JSON.parseObject(unwrap(req.getString("paramJson"), req.getString("userId")));
			if (u == null || !param.getString("identifyingCode").equals(sms.remove(u.name))
					|| !u.password.equals(param.getString("oldPassword"))) {
				return json("E1006", "code or password wrong", null);
			}
			u.password = param.getString("newPassword");
			return json("0", "updated", null);
		});
		host.on("*", "pass/v1/addUserPassAPI", r -> {
			JSONObject req = JSON.parseObject(r.text());
			User u = byId(req.getString("userId"));
			String key = hex(MessageDigest.getInstance("MD5").digest(req.getString("passAccount").getBytes(StandardCharsets.UTF_8)))
					.substring(8, 24);
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
			if (u == null) {
				return json("E1001", "unknown user", null);
			}
			u.password = new String(c.doFinal(Base64.getDecoder().decode(req.getString("passToken"))), StandardCharsets.UTF_8);
			return json("0", "added", null);
		});
		host.on("*", "uias/uias/custom/bindDevice.do", r -> {
			Map<String, String> form = query(r.text());
			devices.put(form.get("guid"), form.get("deviceId"));
			return LocalHost.Reply.json(200, "{\"success\":true,\"message\":\"bound\"}");
		});
		host.on("*", "uias/uias/custom/removeDevice.do", r -> {
			Map<String, String> form = query(r.text());
			boolean done = devices.remove(form.get("guid"), form.get("deviceId"));
			return LocalHost.Reply.json(200, "{\"success\":" + done + ",\"message\":\"" + (done ? "removed" : "not bound") + "\"}");
		});
		host.on("*", "uap/v1/api/app/attr", r -> {
			Map<String, String> q = query(r.query);
			String secret = clients.get(String.valueOf(q.get("client_id")));
			if (secret == null || !secret.equals(q.get("client_secret")) || !tokens.containsKey(String.valueOf(q.get("access_token")))) {
				return json("E1007", "client or token not valid", null);
			}
			JSONObject data = new JSONObject();
			data.put("client_id", q.get("client_id"));
			data.put("userCode", tokens.get(q.get("access_token")).name);
			return json("0", "ok", data);
		});
	}

	public User addUser(String name, String password, byte[] otpSeed) {
		User u = new User(name, password, otpSeed);
		users.put(name, u);
		return u;
	}

	/** A QR code for a login or an authorization of service: "gateway,token,serviceName,time". */
	public String newQrCode(String gateway, String serviceName) {
		String token = newOriginal();
		qrCodes.put(token, serviceName);
		return gateway + "," + token + "," + serviceName + "," + System.currentTimeMillis();
	}

	/** A QR code in its encrypted form: "QRAuthENC," and the Base64 SM4-ECB of the code under the QR key. */
	public String encrypted(String qrCode) throws Exception {
		Cipher c = Cipher.getInstance("SM4/ECB/PKCS7Padding", BC);
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(qrKey, "SM4"));
		return "QRAuthENC," + Base64.getEncoder().encodeToString(c.doFinal(qrCode.getBytes(StandardCharsets.UTF_8)));
	}

	/** The SMS (or verification) code last sent to a user, as the phone shows it. */
	public String smsOf(String name) {
		return sms.get(name);
	}

	public boolean isLoggedIn(String token) {
		return tokens.containsKey(token);
	}

	/** 32 letters and digits: valid Base64 (of 24 bytes) and safe in a query. */
	private String newOriginal() {
		String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 32; i++) {
			sb.append(abc.charAt(random.nextInt(abc.length())));
		}
		originals.add(sb.toString());
		return sb.toString();
	}

	private LocalHost.Reply clientAuth(LocalHost.Request r) throws Exception {
		String original = r.header("ORIGINAL");
		boolean qr = "11".equals(r.header("authmode"));
		if (original == null || !(qr ? qrCodes.containsKey(original) : originals.remove(original))) {
			return xml(error("A00F0D01", "original unknown or used"));
		}
		X509Certificate cert = certificate(r.header("CERTB64"));
		if (!verify(cert, r.header("ALGID"), Base64.getDecoder().decode(original), r.header("SIGNDATA"))) {
			seen.add("clientAuth rejected " + r.header("authmode"));
			return xml(error("A00F0D02", "signature not valid"));
		}
		User u = userOf(cert);
		if (u == null) {
			return xml(error("A00F0D04", "no such user"));
		}
		seen.add("clientAuth " + u.name + " " + r.header("authmode") + " " + r.header("SIGNALGID"));
		String token = newToken(u);
		StringBuilder sb = new StringBuilder("<token>" + token + "</token><userid>" + u.userId + "</userid><username>"
				+ u.name + "</username><otpseed>" + seedFor(u) + "</otpseed><enckey>"
				+ Base64.getEncoder().encodeToString(qrKey) + "</enckey><proxyPort>" + proxyPort + "</proxyPort>");
		if (r.header("client_id") != null) {
			sb.append("<authorizationCode>").append(oauthCode(u, r.header("client_id"))).append("</authorizationCode>");
		}
		return xml(ok(sb.append("<apps>").append(apps).append("</apps>").toString()));
	}

	/** The gateway form carries the token as token, the IAM form as access_token. */
	private LocalHost.Reply qrAuthorize(LocalHost.Request r) throws Exception {
		org.w3c.dom.Element e = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(r.body)).getDocumentElement();
		String token = String.valueOf(text(e, text(e, "token") != null ? "token" : "access_token"));
		String service = String.valueOf(text(e, "service"));
		String code = !tokens.containsKey(token) ? "A00F0D05" : qrCodes.remove(service) == null ? "A00F0D06" : "0";
		seen.add("qr_authorization " + service + " " + code);
		return LocalHost.Reply.text(200, "text/xml", "<result><code>" + code + "</code><message>" + ("0".equals(code)
				? "granted" : "refused") + "</message></result>");
	}

	private LocalHost.Reply scanned(LocalHost.Request r) {
		String token = query(r.query).get("jit_qrcode");
		boolean known = qrCodes.containsKey(String.valueOf(token));
		seen.add("scanned " + token + " " + known);
		return xml(known ? ok("") : error("A00F0D06", "unknown QR code"));
	}

	private LocalHost.Reply iamLogin(JSONObject req, boolean first) throws Exception {
		String mode = req.getString("authmode");
		User u;
		if ("_2_".equals(mode)) {
			X509Certificate cert = certificate(req.getString("certB64"));
			String original = req.getString("original");
			u = originals.remove(original) && verify(cert, req.getString("algId"), Base64.getDecoder().decode(original),
					req.getString("p1SignData")) ? userOf(cert) : null;
		} else {
			u = users.get(String.valueOf(req.getString("username")));
			String given = "_4_".equals(mode) ? req.getString("password") : "_13_".equals(mode) ? req.getString("otpCode")
					: "_3_".equals(mode) ? req.getString("otpCode_hard") : "_5_".equals(mode) ? req.getString("smsCode")
					: req.getString("faceData");
			String expected = u == null ? null : "_4_".equals(mode) ? u.password : "_3_".equals(mode) ? u.hardOtp
					: "_5_".equals(mode) ? sms.remove(u.name) : "_6_".equals(mode) ? u.face : "_13_".equals(mode)
					? totp(u, given) : null;
			u = expected != null && expected.equals(given) ? u : null;
		}
		seen.add((first ? "userFirstAuth " : "userClientAuth ") + mode + " " + (u == null ? "rejected" : u.name));
		if (u == null) {
			return json("E1001", "login rejected", null);
		}
		JSONObject data = new JSONObject();
		if (first) {
			String token = "F-" + newOriginal();
			firstTokens.put(token, u);
			data.put("token", token);
		} else {
			data.put("token", newToken(u));
			data.put("tokenTTL", "1800");
			data.put("otpSeed", seedFor(u));
			data.put("userId", u.userId);
			data.put("userCode", u.name);
		}
		return json("0", "ok", data);
	}

	/** The user's soft token now; the one of the step before still counts. */
	private String totp(User u, String given) throws Exception {
		SM3TOTP totp = new SM3TOTP(u.otpSeed);
		Date now = new Date();
		String before = totp.generateSM3TOTP(now, -1);
		return before.equals(given) ? before : totp.generateSM3TOTP(now, 0);
	}

	private String newToken(User u) {
		String token = "T-" + newOriginal();
		tokens.put(token, u);
		return token;
	}

	private String oauthCode(User u, String clientId) {
		seen.add("oauth code " + u.name + " " + clientId);
		return "C-" + newOriginal();
	}

	private User byId(String userId) {
		for (User u : users.values()) {
			if (u.userId.equals(userId)) {
				return u;
			}
		}
		return null;
	}

	/** The user named by the CN of the certificate. */
	private User userOf(X509Certificate cert) {
		String dn = cert.getSubjectX500Principal().getName();
		for (String part : dn.split(",")) {
			if (part.startsWith("CN=") && users.containsKey(part.substring(3))) {
				return users.get(part.substring(3));
			}
		}
		return null;
	}

	/** The OTP seed as the module reads it: AES-128-CBC under SHA-256 of the upper-case user id, Base64. */
	private String seedFor(User u) throws Exception {
		if (u.otpSeed == null) {
			return "";
		}
		return Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, u.userId.toUpperCase(), u.otpSeed));
	}

	/** The request JSON that ImsEncryptUtil wrapped under the user id. */
	private static String unwrap(String paramJson, String userId) throws Exception {
		return new String(aes(Cipher.DECRYPT_MODE, userId, Base64.getDecoder().decode(paramJson)), StandardCharsets.UTF_8);
	}

	private static byte[] aes(int mode, String keyText, byte[] data) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(keyText.getBytes(StandardCharsets.UTF_8));
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"), new IvParameterSpec(Arrays.copyOfRange(hash, 16, 32)));
		return c.doFinal(data);
	}

	private static X509Certificate certificate(String b64) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509", BC)
				.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(b64)));
	}

	private static boolean verify(X509Certificate cert, String digest, byte[] data, String signB64) {
		try {
			boolean sm2 = !"RSA".equals(cert.getPublicKey().getAlgorithm());
			Signature s = Signature.getInstance(sm2 ? "SM3withSM2" : digest + "withRSA", BC);
			s.initVerify(cert.getPublicKey());
			s.update(data);
			return s.verify(Base64.getDecoder().decode(signB64));
		} catch (Exception e) {
			return false;
		}
	}

	private static String text(org.w3c.dom.Element e, String tag) {
		org.w3c.dom.NodeList n = e.getElementsByTagName(tag);
		return n.getLength() == 0 ? null : n.item(0).getTextContent();
	}

	private static Map<String, String> query(String query) {
		Map<String, String> map = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					try {
						map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
					} catch (java.io.UnsupportedEncodingException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
		return map;
	}

	private static String hex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	private static String ok(String body) {
		return "<errorcode>0</errorcode><errormsg/>" + body;
	}

	private static String error(String code, String message) {
		return "<errorcode>" + code + "</errorcode><errormsg>" + message + "</errormsg>";
	}

	private static LocalHost.Reply xml(String fields) {
		return LocalHost.Reply.text(200, "text/xml", "<response>" + fields + "</response>");
	}

	private static LocalHost.Reply json(String code, String message, Object data) {
		JSONObject o = new JSONObject();
		o.put("code", code);
		o.put("message", message);
		if (data != null) {
			o.put("data", data);
		}
		return LocalHost.Reply.json(200, o.toJSONString());
	}
}
