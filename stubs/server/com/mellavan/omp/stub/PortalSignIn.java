/*
 * 门户登录服务的替身（plain stand-in，不是真正的登录服务）：在 LocalHost 上接管 portal.example 的
 * 登录接口，账号由启动它的代码（测试、试运行）写入 users。
 *  - GET  v3/sign-api/auth/getPublicKey：启动时生成的 RSA 公钥（Base64 X.509）；
 *  - POST v3/sign-api/sms/sendSms（JSON，pwd 为 Base64）：核对账号密码，为该账号生成新的验证码，
 *    放在 smsCodes 里（测试像手机一样从这里读）；
 *  - POST v3/sign-api/auth/login（表单，pwd 为 RSA 密文）：私钥解密后核对账号密码，ACCOUNTSMS 还核对验证码，
 *    成功发新的 access_token / refresh_token；
 *  - GET  v3/api/public/selectCurrentUser（Authorization: Bearer 令牌）：令牌对应的用户；
 *  - GET  v3/api/user/selectCaById、selectPinById、savePinById（令牌，查询参数 id、creditCode 须是令牌的用户，
 *    savePinById 带 pinCode）：用户的证书状态 caState（"00" 无需操作、"01" 新签、"02" 更新、"03" 补签）、读写其 PIN。
 *    ebidding.example 上同样的三个接口只带 id。
 * 令牌无效时回 {"code":"A0230","success":false,"message":…}。
 */
package com.mellavan.omp.stub;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

import com.alibaba.fastjson.JSONObject;

public final class PortalSignIn {

	public static final String HOST = "portal.example", EBIDDING = "ebidding.example";
	public static final String OK = "00000", USER_OK = "S000000";
	/** 账号或密码错、验证码错、令牌无效 */
	public static final String BAD_ACCOUNT = "A0210", BAD_CODE = "A0240", BAD_TOKEN = "A0230";

	/** 门户上的一个用户 */
	public static class User {
		public String username, password, id, creditCode, caUserType, companyName;
		/** 证书状态与门户保存的 PIN（没有时为 null） */
		public volatile String caState = "00", pin;

		public User(String username, String password, String id, String creditCode, String caUserType,
				String companyName) {
			this.username = username;
			this.password = password;
			this.id = id;
			this.creditCode = creditCode;
			this.caUserType = caUserType;
			this.companyName = companyName;
		}
	}

	/** 账号 → 用户 */
	public final Map<String, User> users = new ConcurrentHashMap<>();
	/** 账号 → 最近一次发出的短信验证码 */
	public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
	/** access_token → 用户 */
	public final Map<String, User> tokens = new ConcurrentHashMap<>();
	private final KeyPair keys;
	private final SecureRandom random = new SecureRandom();

	private PortalSignIn() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		keys = g.generateKeyPair();
	}

	/** 在 host 上注册 portal.example 的登录接口 */
	public static PortalSignIn register(LocalHost host) throws Exception {
		PortalSignIn portal = new PortalSignIn();
		host.on(HOST, "v3/sign-api/auth/getPublicKey", r -> reply(OK, "success", true, "data",
				Base64.getEncoder().encodeToString(portal.keys.getPublic().getEncoded())));
		host.on(HOST, "v3/sign-api/sms/sendSms", portal::sendSms);
		host.on(HOST, "v3/sign-api/auth/login", portal::login);
		host.on(HOST, "v3/api/public/selectCurrentUser", portal::currentUser);
		host.on(HOST, "v3/api/user/selectCaById", r -> portal.ofUser(r, u -> u.caState));
		host.on(HOST, "v3/api/user/selectPinById", r -> portal.ofUser(r, u -> u.pin));
		host.on(HOST, "v3/api/user/savePinById", r -> portal.ofUser(r, u -> u.pin = query(r).get("pinCode")));
		host.on(EBIDDING, "v3/api/user/selectCaById", r -> portal.ofUser(r, u -> u.caState));
		host.on(EBIDDING, "v3/api/user/selectPinById", r -> portal.ofUser(r, u -> u.pin));
		host.on(EBIDDING, "v3/api/user/savePinById", r -> portal.ofUser(r, u -> u.pin = query(r).get("pinCode")));
		return portal;
	}

	public User add(User user) {
		users.put(user.username, user);
		return user;
	}

	/** 带 Authorization: Bearer 令牌的请求所属的用户，没有时为 null */
	public User userOf(LocalHost.Request r) {
		String auth = r.header("authorization");
		return auth == null || !auth.startsWith("Bearer ") ? null : tokens.get(auth.substring(7).trim());
	}

	private LocalHost.Reply sendSms(LocalHost.Request r) {
		JSONObject in = JSONObject.parseObject(r.text());
		String pwd = new String(Base64.getMimeDecoder().decode(in.getString("pwd")), StandardCharsets.UTF_8);
		if (!matches(in.getString("username"), pwd)) {
			return reply(BAD_ACCOUNT, "message", "用户名或密码错误");
		}
		smsCodes.put(in.getString("username"), String.format("%06d", random.nextInt(1000000)));
		return reply(OK, "message", "短信验证码已发送");
	}

	private LocalHost.Reply login(LocalHost.Request r) throws Exception {
		Map<String, String> form = form(r.text());
		String username = form.get("username"), pwd;
		try {
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
			pwd = new String(rsa.doFinal(Base64.getMimeDecoder().decode(form.get("pwd"))), StandardCharsets.UTF_8);
		} catch (Exception e) {
			pwd = null;
		}
		if (!matches(username, pwd)) {
			return reply(BAD_ACCOUNT, "data", "用户名或密码错误");
		}
		if ("ACCOUNTSMS".equals(form.get("loginType"))
				&& (form.get("smsCode") == null || !smsCodes.remove(username, form.get("smsCode")))) {
			return reply(BAD_CODE, "data", "验证码错误");
		}
		String access = UUID.randomUUID().toString();
		tokens.put(access, users.get(username));
		JSONObject data = new JSONObject();
		data.put("access_token", access);
		data.put("refresh_token", UUID.randomUUID().toString());
		return reply(OK, "data", data);
	}

	private LocalHost.Reply currentUser(LocalHost.Request r) {
		User u = userOf(r);
		if (u == null) {
			return badToken();
		}
		JSONObject data = new JSONObject();
		data.put("id", u.id);
		data.put("creditCode", u.creditCode);
		data.put("caUserType", u.caUserType);
		data.put("companyName", u.companyName);
		data.put("username", u.username);
		return reply(USER_OK, "data", data);
	}

	private static LocalHost.Reply badToken() {
		return reply(BAD_TOKEN, "success", false, "message", "访问令牌无效或已过期");
	}

	/** 令牌的用户（须与查询参数 id、creditCode 相符）的一项数据 */
	private LocalHost.Reply ofUser(LocalHost.Request r, java.util.function.Function<User, String> get) {
		User u = userOf(r);
		Map<String, String> q = query(r);
		if (u == null) {
			return badToken();
		}
		boolean idOnly = EBIDDING.equalsIgnoreCase(r.host);
		if (!u.id.equals(q.get("id")) || !idOnly && !u.creditCode.equals(q.get("creditCode"))) {
			return reply("A0300", "message", "无权访问该用户");
		}
		return reply(USER_OK, "message", "成功", "data", get.apply(u));
	}

	private static Map<String, String> query(LocalHost.Request r) {
		return form(r.query == null ? "" : r.query);
	}

	private static Map<String, String> form(String text) {
		Map<String, String> form = new HashMap<>();
		for (String pair : text.split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		return form;
	}

	private boolean matches(String username, String pwd) {
		User u = username == null ? null : users.get(username);
		return u != null && u.password.equals(pwd);
	}

	/** {"code":code, 键:值, ...} */
	public static LocalHost.Reply reply(String code, Object... pairs) {
		JSONObject out = new JSONObject(true);
		out.put("code", code);
		for (int i = 0; i < pairs.length; i += 2) {
			out.put((String) pairs[i], pairs[i + 1]);
		}
		return LocalHost.Reply.json(200, out.toJSONString());
	}
}
