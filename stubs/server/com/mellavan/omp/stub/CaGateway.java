/*
 * CA 网关替身（working replacement）：在 LocalHost 上（任意主机）接管 SDK 证书模块的网关请求，
 * 用 StubCa 真实签发证书（申请、申请并下载、更新与延期、状态变更与注销、各种码与查询）。它记住申请（申请码即 identifier）、发给手机或邮箱的短信（inbox，测试像手机
 * 那样读出其中的码）、挑战随机数、IAM 临时密钥和图片验证码；回答两种报文格式：
 *  - 网关格式：服务名即路径（CERTMAKEBYIDENTIFIER、GETRANDOM、CERTUPDATE ...），按 Service-Type 头分派，
 *    请求与回复是 MessageAssembly / GwReponseParse 所写的扁平 XML（errorcode/errormsg）；
 *  - JSON 格式：路径 JSON_PATH + "/cert_make_by_identifier" 等（测试把 CertUrlUtil.JSONMODEL_PATH 设为 JSON_PATH），
 *    也在根路径上（JSONMODEL_PATH 为空时 SDK 仍用 JSON 的那些请求），键为 MakeRequest 与各 pojo 的属性名，
 *    回复 {errCode, message, ...}。
 * 一个申请码每种算法签发一张证书，申请人此前同算法的证书随之被取代；没有申请码的请求按它所带的主题或 P10 签发。
 * 证书主题加上请求所带的主题属性（O、OU、E ...），加密的属性先用 StubCa 的加密证书私钥解开。
 * 另有解锁服务 api/JabQueryService/v1/jab/unlockApply（格式由 UnlockUtil 定）和 UIAS 短信 uias/sms
 * （格式由 UIASCertManager 定）。服务端错误码为 AE 开头。只在测试与试运行里使用。
 */
package com.mellavan.omp.stub;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Hex;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class CaGateway {

	/** JSON 格式的路径前缀（测试设 CertUrlUtil.JSONMODEL_PATH = JSON_PATH） */
	public static final String JSON_PATH = "mcs";
	public static final String UNLOCK = "api/JabQueryService/v1/jab/unlockApply";
	private static final String[] SERVICES = { "CERTMAKEBYIDENTIFIER", "APPLYUSERCERT", "GETRANDOM", "CERTUPDATE",
			"MCSGETUSERANDORG", "GETORGFORCERTSN", "ACHIEVEIDENTIFIERFORPHONE", "ACHIEVEIDENTIFIERFORPHONERETURN",
			"GETTEMPDATA", "MCTKEXTEND", "CERTUPDATEADD" };
	private static final String[][] JSON_SERVICES = { { "cert_make_by_identifier", "CERTMAKEBYIDENTIFIER" },
			{ "cert_apply_and_down", "CERTAPPLYANDDOWN" }, { "get_random", "GETRANDOM" },
			{ "cert_update_apply_and_down", "CERTUPDATE" }, { "cert_status_update", "UpdateCertStatus" },
			{ "archive_identifier", "ACHIEVEIDENTIFIER" }, { "cert_apply", "APPLYUSERCERT" },
			{ "get_cert_apply", "GETCERTAPPLY" }, { "cert_query_by_uniqueSign", "QUERYCERTS" } };
	private static final ASN1ObjectIdentifier GM_SIGNED = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2");
	private static final SecureRandom RANDOM = new SecureRandom();

	/** 一个证书申请 */
	public static class Application {
		public String identifier, uniqueSign, certType, phone, deviceId, oldCertSn, status = "applied";
		public final Map<String, String> attrs = new HashMap<>();
		public final List<BigInteger> serials = new CopyOnWriteArrayList<>();
	}

	/** 服务端拒绝：错误码与信息 */
	static class Refused extends Exception {
		final String code;

		Refused(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	public final StubCa ca;
	/** true 时带 doubleP10 的申请得到签名证书加加密证书（加密密钥由本 CA 生成） */
	public volatile boolean doubleCerts;
	private final Map<String, Application> apps = new ConcurrentHashMap<>();
	private final Map<String, List<String>> inbox = new ConcurrentHashMap<>();
	private final Map<String, BigInteger> randoms = new ConcurrentHashMap<>();
	private final Map<String, KeyPair> tempKeys = new ConcurrentHashMap<>();
	private volatile String captcha = code(4);

	public CaGateway(StubCa ca) {
		this.ca = ca;
	}

	/** 在 host 上注册（任意主机） */
	public CaGateway register(LocalHost host) {
		for (String s : SERVICES) {
			host.on("*", s, this::gateway);
		}
		host.on("*", JSON_PATH + "/*", this::json);
		for (String[] s : JSON_SERVICES) {
			host.on("*", s[0], this::json);
		}
		host.on("*", UNLOCK, this::unlock);
		host.on("*", "uias/sms", this::uiasSms);
		return this;
	}

	/** 发到这个手机号或邮箱的短信，按时间先后 */
	public List<String> inbox(String address) {
		return inbox.getOrDefault(address, new ArrayList<>());
	}

	/** 申请码对应的申请；没有时为 null */
	public Application application(String identifier) {
		return apps.get(identifier);
	}

	/** 图片验证码上显示的字 */
	public String captcha() {
		return captcha;
	}

	private static String code(int digits) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < digits; i++) {
			sb.append(RANDOM.nextInt(10));
		}
		return sb.toString();
	}

	private void sms(String address, String text) {
		inbox.computeIfAbsent(address, k -> new CopyOnWriteArrayList<>()).add(text);
	}

	// ---- 两种报文格式 ----

	private LocalHost.Reply gateway(LocalHost.Request r) throws Exception {
		String service = r.header("Service-Type") == null ? r.path.replace("/", "") : r.header("Service-Type");
		Map<String, String> in = new HashMap<>(), attrs = new HashMap<>();
		if (r.body.length > 0) {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(r.body))
					.getDocumentElement();
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
				if ("attrs".equals(n.getNodeName())) {
					for (Node a = n.getFirstChild(); a != null; a = a.getNextSibling()) {
						if (a instanceof Element) {
							attrs.put(((Element) a).getAttribute("name"), a.getTextContent());
						}
					}
				} else if (n.getNodeType() == Node.ELEMENT_NODE) {
					in.put(n.getNodeName(), n.getTextContent());
				}
			}
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
		try {
			Map<String, Object> out = serve(service, in, attrs);
			sb.append("<errorcode>0</errorcode><errormsg>成功</errormsg>");
			for (Map.Entry<String, Object> e : out.entrySet()) {
				sb.append('<').append(e.getKey()).append('>').append(escape(String.valueOf(e.getValue()))).append("</")
						.append(e.getKey()).append('>');
			}
		} catch (Refused e) {
			sb.append("<errorcode>").append(e.code).append("</errorcode><errormsg>").append(escape(e.getMessage()))
					.append("</errormsg>");
		}
		return LocalHost.Reply.text(200, "text/xml;charset=UTF-8", sb.append("</response>").toString());
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private LocalHost.Reply json(LocalHost.Request r) throws Exception {
		String name = r.path.substring(r.path.lastIndexOf('/') + 1), service = null;
		for (String[] s : JSON_SERVICES) {
			service = s[0].equals(name) ? s[1] : service;
		}
		JSONObject body = JSON.parseObject(r.text());
		Map<String, String> in = new HashMap<>(), attrs = new HashMap<>();
		for (Map.Entry<String, Object> e : body.entrySet()) {
			if (e.getValue() instanceof JSONObject) {
				((JSONObject) e.getValue()).forEach((k, v) -> attrs.put(k, String.valueOf(v)));
			} else if (e.getValue() != null) {
				in.put(e.getKey(), String.valueOf(e.getValue()));
			}
		}
		Map<String, Object> out = new LinkedHashMap<>();
		try {
			if (service == null) {
				throw new Refused("AE0100", "没有这个服务 " + name);
			}
			Map<String, Object> fields = serve(service, in, attrs);
			out.put("errCode", "0");
			out.put("message", "成功");
			out.putAll(fields);
		} catch (Refused e) {
			out.put("errCode", e.code);
			out.put("message", e.getMessage());
		}
		return LocalHost.Reply.json(200, JSON.toJSONString(out));
	}

	// ---- 服务 ----

	private Map<String, Object> serve(String service, Map<String, String> in, Map<String, String> attrs) throws Exception {
		Map<String, Object> out = new LinkedHashMap<>();
		attrs.replaceAll((k, v) -> ca.decrypt(v));
		switch (service) {
		case "APPLYUSERCERT":
			apply(iam(in), attrs);
			break;
		case "ACHIEVEIDENTIFIER":
			out.put("data", java.util.Collections.singletonMap("phoneNum", sendIdentifier(iam(in))));
			break;
		case "CERTMAKEBYIDENTIFIER":
			String id = in.get("identifier"), subject = in.get("subject");
			if (id == null || id.isEmpty()) {
				issue(null, in, subject == null ? null : new X500Name(subject), attrs, out);
				break;
			}
			Application app = apps.get(id);
			if (app == null || issuedFor(app, in.get("p10"))) {
				throw new Refused("AE0101", "申请码无效");
			}
			issue(app, in, null, attrs, out);
			break;
		case "CERTAPPLYANDDOWN":
			in.putIfAbsent("deviceId", in.get("deviceID"));
			issue(apply(in, attrs), in, null, attrs, out);
			break;
		case "GETRANDOM":
			valid(in.get("certSn"), true);
			String random = code(16);
			randoms.put(random, serial(in.get("certSn")));
			out.put("random", random);
			break;
		case "CERTUPDATE":
			renew(in, out);
			break;
		case "MCTKEXTEND":
			in.put("signData", in.get("ets"));
			in.put("updateType", "delay");
			renew(in, out);
			out.put("raReturnResult", "4");
			break;
		case "CERTUPDATEADD":
			BigInteger before = signer(in.get("applyId"), false);
			X509Certificate oldCert = ca.lookup(before);
			supersede(before, ca.issue(X500Name.getInstance(oldCert.getSubjectX500Principal().getEncoded()),
					SubjectPublicKeyInfo.getInstance(oldCert.getPublicKey().getEncoded()), Integer.parseInt(in.get("certType"))));
			break;
		case "UpdateCertStatus":
			BigInteger sn = in.containsKey("signData") ? signer(in.get("signData"), true) : valid(in.get("certSn"), true);
			String type = in.get("type");
			if (!type.matches("revoke|freeze|unfreeze")) {
				throw new Refused("AE0106", "状态无效 " + type);
			}
			ca.setStatus(sn, "revoke".equals(type) ? "revoked" : "unfreeze".equals(type) ? "valid" : type);
			break;
		case "MCSGETUSERANDORG":
			out.put("data", subject(latest(in.get("certInfo"))));
			break;
		case "GETORGFORCERTSN":
			out.put("data", subject(valid(in.get("certSn"))));
			break;
		case "ACHIEVEIDENTIFIERFORPHONE":
		case "ACHIEVEIDENTIFIERFORPHONERETURN":
		case "GETCERTAPPLY":
			out.put("data", String.join(",", identifiers(in.containsKey("certInfo") ? in.get("certInfo") : in.get("uniqueSign"))));
			break;
		case "QUERYCERTS":
			out.put("data", certs(in.get("uniqueSign")));
			break;
		case "GETTEMPDATA":
			String keyId = code(8);
			KeyPair kp = StubCa.pair(false);
			tempKeys.put(keyId, kp);
			out.put("keyId", keyId);
			out.put("publicKey", Base64.getEncoder().encodeToString(kp.getPublic().getEncoded()));
			break;
		default:
			throw new Refused("AE0100", "没有这个服务 " + service);
		}
		return out;
	}

	/** IAM 的请求：userName、identifier 用临时密钥解密，identifier 为用户标识，userName 为手机号 */
	private Map<String, String> iam(Map<String, String> in) throws Exception {
		if (in.containsKey("keyId")) {
			KeyPair kp = tempKeys.get(in.get("keyId"));
			if (kp == null) {
				throw new Refused("AE0108", "临时密钥无效");
			}
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", StubCa.BC);
			c.init(Cipher.DECRYPT_MODE, kp.getPrivate());
			in.put("uniqueSign", new String(c.doFinal(Base64.getMimeDecoder().decode(in.get("identifier"))), StandardCharsets.UTF_8));
			in.put("telNumber", new String(c.doFinal(Base64.getMimeDecoder().decode(in.get("userName"))), StandardCharsets.UTF_8));
		}
		return in;
	}

	/** 新申请；同一用户标识已有未办结的申请时拒绝（AE01120403） */
	private Application apply(Map<String, String> in, Map<String, String> attrs) throws Refused {
		String uniqueSign = in.get("uniqueSign");
		if (uniqueSign == null || uniqueSign.isEmpty()) {
			throw new Refused("AE0106", "缺少用户标识");
		}
		for (Application a : apps.values()) {
			if (uniqueSign.equals(a.uniqueSign) && "applied".equals(a.status) && !in.containsKey("p10")) {
				throw new Refused("AE01120403", "该用户已有申请");
			}
		}
		Application app = new Application();
		app.identifier = code(8);
		app.uniqueSign = uniqueSign;
		app.certType = in.get("certType");
		app.phone = in.get("telNumber");
		app.deviceId = in.get("deviceId");
		app.oldCertSn = in.get("oldDoubleCertSn");
		app.attrs.putAll(attrs);
		apps.put(app.identifier, app);
		return app;
	}

	/** 把申请码发到申请人的手机；返回手机号 */
	private String sendIdentifier(Map<String, String> in) throws Refused {
		for (Application a : apps.values()) {
			if (a.uniqueSign.equals(in.get("uniqueSign")) && "applied".equals(a.status)) {
				sms(a.phone, "【CA】您的证书申请码为" + a.identifier + "，请勿告诉他人。");
				return a.phone;
			}
		}
		throw new Refused("AE0107", "没有该用户的申请");
	}

	/**
	 * 按 P10 签发（主题为 subject 或 P10 的主题，加上请求所带的主题属性），写进回复；申请人此前同算法的证书被取代
	 */
	private X509Certificate issue(Application app, Map<String, String> in, X500Name subject, Map<String, String> attrs,
			Map<String, Object> out) throws Exception {
		X509Certificate sign;
		try {
			PKCS10CertificationRequest req = StubCa.p10(in.get("p10"));
			sign = ca.issue(withAttrs(subject == null ? req.getSubject() : subject, attrs), req.getSubjectPublicKeyInfo());
		} catch (Exception e) {
			throw new Refused("AE0106", "P10 无效");
		}
		out.put("p7b", ca.p7b(sign));
		if (doubleCerts && in.get("doubleP10") != null) {
			SubjectPublicKeyInfo key = SubjectPublicKeyInfo.getInstance(sign.getPublicKey().getEncoded());
			KeyPair enc = StubCa.pair(StubCa.isSm2(key));
			X509Certificate encCert = ca.issue(X500Name.getInstance(sign.getSubjectX500Principal().getEncoded()),
					SubjectPublicKeyInfo.getInstance(enc.getPublic().getEncoded()));
			out.put("doubleP7b", ca.p7b(encCert));
			if (StubCa.isSm2(key)) {
				out.put("doubleEncryptedPrivateKey", Base64.getEncoder().encodeToString(StubCa.sm2Envelope(sign, enc)));
			} else {
				String[] k = StubCa.rsaEncKey(sign, enc.getPrivate());
				out.put("doubleEncryptedSessionKey", k[0]);
				out.put("doubleEncryptedPrivateKey", k[1]);
				out.put("sessionKeyAlg", "SM4");
			}
			if (app != null) {
				app.serials.add(encCert.getSerialNumber());
			}
		}
		if (app != null) {
			for (Application a : apps.values()) {
				for (BigInteger sn : a != app && a.uniqueSign.equals(app.uniqueSign) ? a.serials : new ArrayList<BigInteger>()) {
					if (sm2(ca.lookup(sn)) == sm2(sign) && "valid".equals(ca.status(sn))) {
						ca.setStatus(sn, "superseded");
					}
				}
			}
			app.serials.add(0, sign.getSerialNumber());
			app.status = "issued";
			if (app.oldCertSn != null) {
				out.put("oldCertSn", app.oldCertSn);
			}
		}
		return sign;
	}

	/** 更新（新密钥）或延期（原密钥）：先验挑战签名，新证书沿用原主题，原证书被取代 */
	private void renew(Map<String, String> in, Map<String, Object> out) throws Exception {
		BigInteger old = signer(in.get("signData"), false);
		X509Certificate oldCert = ca.lookup(old);
		PKCS10CertificationRequest req = StubCa.p10(in.get("p10"));
		boolean sameKey = req.getSubjectPublicKeyInfo().equals(SubjectPublicKeyInfo.getInstance(oldCert.getPublicKey().getEncoded()));
		if (sameKey != "delay".equals(in.get("updateType"))) {
			throw new Refused("AE0109", "delay".equals(in.get("updateType")) ? "延期须用原密钥" : "更新须用新密钥");
		}
		supersede(old, issue(null, in, X500Name.getInstance(oldCert.getSubjectX500Principal().getEncoded()),
				new HashMap<>(), out));
	}

	/** 新证书 cert 取代 old：old 的状态为 superseded，cert 记进 old 所属的申请 */
	private void supersede(BigInteger old, X509Certificate cert) {
		ca.setStatus(old, "superseded");
		for (Application a : apps.values()) {
			if (a.serials.contains(old)) {
				a.serials.add(0, cert.getSerialNumber());
			}
		}
	}

	private static boolean sm2(X509Certificate cert) {
		return StubCa.isSm2(SubjectPublicKeyInfo.getInstance(cert.getPublicKey().getEncoded()));
	}

	/** 申请已签发过与 P10 同算法的证书（一个申请每种算法签发一张）；读不了的 P10 由 issue 拒绝 */
	private boolean issuedFor(Application app, String p10) {
		try {
			boolean sm2 = StubCa.isSm2(StubCa.p10(p10).getSubjectPublicKeyInfo());
			for (BigInteger sn : app.serials) {
				if (sm2(ca.lookup(sn)) == sm2) {
					return true;
				}
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/** subject 加上 attrs 里的 X.500 主题属性（O、OU、E、SERIALNUMBER、L ...）；subject 已有的和 deviceType 这样的不算 */
	private static X500Name withAttrs(X500Name subject, Map<String, String> attrs) {
		X500NameBuilder b = new X500NameBuilder();
		for (RDN rdn : subject.getRDNs()) {
			b.addMultiValuedRDN(rdn.getTypesAndValues());
		}
		for (Map.Entry<String, String> e : attrs.entrySet()) {
			try {
				ASN1ObjectIdentifier oid = BCStyle.INSTANCE.attrNameToOID(e.getKey());
				if (subject.getRDNs(oid).length == 0) {
					b.addRDN(oid, e.getValue());
				}
			} catch (IllegalArgumentException notAName) {
				// 不是主题属性
			}
		}
		return b.build();
	}

	/** 挑战签名（PKCS#7，含签名者证书）验过后，签名者证书的序列号；随机数用一次即作废 */
	private BigInteger signer(String signData, boolean frozenToo) throws Exception {
		CMSSignedData signed;
		try {
			ContentInfo ci = ContentInfo.getInstance(Base64.getMimeDecoder().decode(signData));
			signed = new CMSSignedData(GM_SIGNED.equals(ci.getContentType()) ? new ContentInfo(CMSObjectIdentifiers.signedData, ci.getContent()) : ci);
		} catch (Exception e) {
			throw new Refused("AE0105", "签名数据无效");
		}
		for (SignerInformation si : signed.getSignerInfos().getSigners()) {
			@SuppressWarnings("unchecked")
			Collection<X509CertificateHolder> holders = signed.getCertificates().getMatches(si.getSID());
			for (X509CertificateHolder h : holders) {
				X509Certificate issued = ca.lookup(h.getSerialNumber());
				if (issued == null || !java.util.Arrays.equals(issued.getEncoded(), h.getEncoded())) {
					throw new Refused("AE0103", "证书不是本 CA 签发的");
				}
				valid(h.getSerialNumber().toString(16), frozenToo);
				String random = new String((byte[]) signed.getSignedContent().getContent());
				if (!h.getSerialNumber().equals(randoms.remove(random))
						|| !si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(StubCa.BC).build(h))) {
					throw new Refused("AE0105", "挑战签名验证失败");
				}
				return h.getSerialNumber();
			}
		}
		throw new Refused("AE0105", "没有签名者");
	}

	private static BigInteger serial(String hex) throws Refused {
		try {
			return new BigInteger(hex, 16);
		} catch (RuntimeException e) {
			throw new Refused("AE0103", "证书序列号无效");
		}
	}

	private BigInteger valid(String hex) throws Refused {
		return valid(hex, false);
	}

	/** 有效的（未注销、未被取代，frozenToo 为 false 时也未冻结）证书的序列号 */
	private BigInteger valid(String hex, boolean frozenToo) throws Refused {
		BigInteger sn = serial(hex);
		String status = ca.status(sn);
		if (status == null) {
			throw new Refused("AE0103", "没有这张证书");
		}
		if (!"valid".equals(status) && !(frozenToo && "freeze".equals(status))) {
			throw new Refused("AE0104", "证书状态为 " + status);
		}
		return sn;
	}

	private BigInteger latest(String uniqueSign) throws Refused {
		for (Application a : apps.values()) {
			if (a.uniqueSign.equals(uniqueSign) && !a.serials.isEmpty()) {
				return a.serials.get(0);
			}
		}
		throw new Refused("AE0107", "没有该用户的证书");
	}

	private String subject(BigInteger serial) {
		return ca.lookup(serial).getSubjectX500Principal().getName();
	}

	private List<String> identifiers(String uniqueSign) {
		List<String> ids = new ArrayList<>();
		for (Application a : apps.values()) {
			if (a.uniqueSign.equals(uniqueSign) && "applied".equals(a.status)) {
				ids.add(a.identifier);
			}
		}
		return ids;
	}

	private List<Map<String, Object>> certs(String uniqueSign) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Application a : apps.values()) {
			for (BigInteger sn : a.uniqueSign.equals(uniqueSign) ? a.serials : new ArrayList<BigInteger>()) {
				X509Certificate c = ca.lookup(sn);
				Map<String, Object> info = new LinkedHashMap<>();
				info.put("subject", c.getSubjectX500Principal().getName());
				info.put("certSN", sn.toString(16).toUpperCase());
				info.put("notBefore", String.valueOf(c.getNotBefore().getTime()));
				info.put("notAfter", String.valueOf(c.getNotAfter().getTime()));
				info.put("certStatus", ca.status(sn));
				Map<String, Object> item = new LinkedHashMap<>();
				item.put("certType", a.certType);
				item.put("certInfo", info);
				list.add(item);
			}
		}
		return list;
	}

	// ---- 解锁与 UIAS ----

	/**
	 * 解锁申请：把 6 位解锁码发到 phone（或 email），回 data = hex(HMAC-SHA256(SM3(解锁码), deviceId))，
	 * 即 UnlockUtil 校验解锁码所算的值。
	 */
	private LocalHost.Reply unlock(LocalHost.Request r) throws Exception {
		JSONObject in = JSON.parseObject(r.text());
		String to = in.getString("phone") != null ? in.getString("phone") : in.getString("email");
		if (to == null || in.getString("deviceId") == null || in.getString("name") == null) {
			return LocalHost.Reply.json(200, "{\"code\":\"AE0106\",\"message\":\"缺少参数\"}");
		}
		String code = code(6);
		sms(to, "【CA】您的解锁码为" + code + "。");
		byte[] key = new byte[32];
		SM3Digest sm3 = new SM3Digest();
		sm3.update(code.getBytes(), 0, code.length());
		sm3.doFinal(key, 0);
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		String token = Hex.toHexString(mac.doFinal(in.getString("deviceId").getBytes()));
		return LocalHost.Reply.json(200, "{\"code\":\"0\",\"message\":\"成功\",\"data\":\"" + token + "\"}");
	}

	/** UIAS 短信：图片验证码对时建一个申请并把申请码发到手机，回 {errCode, message}；验证码用过即换 */
	private LocalHost.Reply uiasSms(LocalHost.Request r) throws Exception {
		JSONObject in = JSON.parseObject(r.text());
		Map<String, Object> out = new LinkedHashMap<>();
		if (!captcha.equals(in.getString("imgCode"))) {
			out.put("errCode", "AE0102");
			out.put("message", "图片验证码错误");
		} else {
			captcha = code(4);
			Map<String, String> req = new HashMap<>();
			req.put("uniqueSign", in.getString("phone"));
			req.put("telNumber", in.getString("phone"));
			req.put("certType", in.getString("storageType"));
			try {
				apply(req, new HashMap<>());
				sendIdentifier(req);
				out.put("errCode", "0");
				out.put("message", "成功");
			} catch (Refused e) {
				out.put("errCode", e.code);
				out.put("message", e.getMessage());
			}
		}
		return LocalHost.Reply.json(200, JSON.toJSONString(out));
	}
}
