/*
 * 业务服务器替身（stand-in，做真实的工作）：在 LocalHost 上接管应用传给 MCTKUtils 的业务地址
 * （portal.example/v3/api/ca/、203.0.113.10:8098/v2/、cert-portal.example、ebidding.example）。
 *  - shihua/apply|update|reissue/cert：核对它为该用户保存的激活码，用 StubCa 按 MCTKUtils 送来的 P10 签发企业证书
 *    （更新要求原证书有效并注销之，补签注销原证书）；shihua/revoke/cert 注销。
 *  - sdk/client/v1/queryUserAndCompanyCertList、queryCompanyCertListByUserId 列出签发的证书（后者带 Bearer 令牌时
 *    令牌须属该用户：token() 给的，或 signIn() 接上的门户登录替身签发的；不带令牌时同前者）。
 *  - 业务数据由启动它的人放入（item）：getDecryptedSecretKeyForDecode 把会话密钥真的加密到所选的加密证书，
 *    notifyEncode 选证书，notifyDecode 记录并核对解密结果，MCTKUtils.SCAN_SIGN_DATA/SCAN_SIGN_UPLOAD 为扫码签名
 *    给出待签数据、用证书验证上传的签名。
 *  - 证书页扫码的业务（同样由启动者放入 item）：collSign/getDigest 给出待签摘要 signData 与签名证书 certSn，
 *    collSign/uploadSignData、api/client/v1/verifyLoginSignature 用证书验证 P1 签名；sign/getSignStr 给出 signData
 *    的 Base64，sign/notifySignResult 验证 Detach（PKCS#7）签名；encode/chooseCertByApp 选定加密证书；
 *    decode/getDeStr、getBatchDeData 把 secretKey、batch 的每条真的加密到 certSn，notifyDeResult、
 *    notifyBatchDeResult 记录解密结果并与原文比对。
 * 报文是普通 JSON（与 MCTKUtils 约定）：请求为 POST 的 JSON 对象，回复 {code, msg, data}。
 */
package com.mellavan.omp.stub;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.util.PublicKeyFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.weijia.mctktool.MCTKUtils;

public class BusinessServer {

	public static final String[] HOSTS = { "portal.example", "203.0.113.10", "cert-portal.example",
			"ebidding.example" };
	private static final String[] BASES = { "v2/", "v2//", "v3/api/ca/", "v3/api/ca//" };

	/** 一张签发的证书 */
	public static class Issued {
		public String userId, companyCode, companyName;
		public X509CertificateHolder cert;
	}

	/** 一笔业务（由启动者放入），及客户端对它做过的事 */
	public static class Item {
		/** 扫码签名的待签原文 */
		public String signData;
		/** 解密业务的会话密钥（文本） */
		public String secretKey;
		/** notifyEncode 选定的加密证书序列号 */
		public String certSn;
		/** notifyDecode 报来的结果 */
		public String decodeData, decStatus;
		/** uploadScanSignData 收到的签名、签名证书序列号及是否验证通过 */
		public String signature, signSerial;
		public boolean signatureVerified;
		/** 批量解密的原文（fileId 为其序号）与报来的结果 fileId → deResult */
		public List<String> batch = new ArrayList<>();
		public final Map<String, String> batchResults = new ConcurrentHashMap<>();
	}

	public final StubCa ca;
	/** 按签发顺序 */
	public final List<Issued> issued = new ArrayList<>();
	private final Map<String, String> activationCodes = new ConcurrentHashMap<>();
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	private PortalSignIn portal;
	private final Map<String, Item> items = new ConcurrentHashMap<>();

	public BusinessServer(LocalHost host) throws Exception {
		ca = new StubCa();
		on(host, "shihua/apply/cert", body -> issue(body, false));
		on(host, "shihua/reissue/cert", body -> issue(body, false));
		on(host, "shihua/update/cert", body -> issue(body, true));
		on(host, "shihua/revoke/cert", this::revoke);
		on(host, "sdk/client/v1/queryUserAndCompanyCertList", this::list);
		for (String h : HOSTS) {
			for (String base : BASES) {
				host.on(h, base + "sdk/client/v1/queryCompanyCertListByUserId", this::listByToken);
			}
		}
		on(host, "api/client/v1/notifyEncode", this::notifyEncode);
		on(host, "api/client/v1/getDecryptedSecretKeyForDecode", this::secretKey);
		on(host, "api/client/v1/notifyDecode", this::notifyDecode);
		on(host, MCTKUtils.SCAN_SIGN_DATA, body -> ok("成功", new JSONObject().fluentPut("bizNo",
				body.getString("bizNo")).fluentPut("signData", item(body).signData)));
		on(host, MCTKUtils.SCAN_SIGN_UPLOAD, this::uploadSignature);
		on(host, "shihua/collSign/getDigest", body -> new JSONObject().fluentPut("code", "1").fluentPut("msg", "成功")
				.fluentPut("bizType", body.getString("bizType")).fluentPut("bizNo", body.getString("bizNo"))
				.fluentPut("digestData", item(body).signData).fluentPut("signCertSn", item(body).certSn));
		on(host, "shihua/collSign/uploadSignData", body -> checkP1(item(body), item(body).certSn,
				body.getString("signData")));
		on(host, "api/client/v1/verifyLoginSignature", body -> checkP1(item(body), body.getString("serialNumber"),
				body.getString("signData")));
		on(host, "shihua/sign/getSignStr", body -> ok("成功", new JSONObject().fluentPut("signStr",
				Base64.getEncoder().encodeToString(item(body).signData.getBytes(StandardCharsets.UTF_8)))));
		on(host, "shihua/sign/notifySignResult", this::checkDetached);
		on(host, "shihua/encode/chooseCertByApp", body -> {
			body.put("certSn", body.getString("serialNumber"));
			return notifyEncode(body);
		});
		on(host, "shihua/decode/getDeStr", body -> ok("成功", new JSONObject().fluentPut("deStr",
				encrypt(item(body), item(body).secretKey))));
		on(host, "shihua/decode/getBatchDeData", this::batch);
		on(host, "shihua/decode/notifyDeResult", body -> {
			Item item = item(body);
			item.decStatus = body.getString("deFlag");
			item.decodeData = body.getString("deStrResult");
			return item.decodeData.equals(item.secretKey) ? ok("解密结果正确", new JSONObject()) : error("解密结果不符");
		});
		on(host, "shihua/decode/notifyBatchDeResult", this::batchResult);
	}

	/** 保存用户的激活码 */
	public void activationCode(String userId, String code) {
		activationCodes.put(userId, code);
	}

	/** 放入一张已签发的 RSA 证书（新密钥对，只在服务器上；serial 为 null 时取下一个），如代码里写死序列号的证书 */
	public synchronized Issued add(String userId, String companyCode, String companyName, BigInteger serial) throws Exception {
		Issued i = new Issued();
		i.userId = userId;
		i.companyCode = companyCode;
		i.companyName = companyName;
		X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, companyName).addRDN(BCStyle.C, "CN").build();
		i.cert = new X509CertificateHolder(ca.issue(subject, SubjectPublicKeyInfo.getInstance(
				StubCa.pair(false).getPublic().getEncoded()), 365, serial).getEncoded());
		issued.add(i);
		return i;
	}

	/** 门户签发给用户的令牌 */
	public void token(String token, String userId) {
		tokens.put(token, userId);
	}

	/** 此后也认门户登录替身签发的令牌（其用户的 id） */
	public void signIn(PortalSignIn portal) {
		this.portal = portal;
	}

	/** 业务（没有时新建） */
	public Item item(String bizNo) {
		return items.computeIfAbsent(bizNo, k -> new Item());
	}

	/** 序列号对应的签发记录，没有时为 null */
	public synchronized Issued find(String serial) {
		for (Issued i : issued) {
			if (serial(i.cert).equalsIgnoreCase(serial)) {
				return i;
			}
		}
		return null;
	}

	private interface Json {
		JSONObject handle(JSONObject body) throws Exception;
	}

	private void on(LocalHost host, String path, Json handler) {
		for (String h : HOSTS) {
			for (String base : BASES) {
				host.on(h, base + path, r -> reply(handler.handle(JSON.parseObject(r.text()))));
			}
		}
	}

	private static LocalHost.Reply reply(JSONObject json) {
		return LocalHost.Reply.json(200, json.toJSONString());
	}

	private static JSONObject ok(String msg, Object data) {
		return new JSONObject().fluentPut("code", 200).fluentPut("msg", msg).fluentPut("data", data);
	}

	private static JSONObject error(String msg) {
		return new JSONObject().fluentPut("code", 500).fluentPut("msg", msg);
	}

	/** 有效（签发过且未注销）的证书 */
	private Issued live(String serial) {
		Issued i = find(serial);
		return i == null || ca.isRevoked(serial) ? null : i;
	}

	private synchronized JSONObject issue(JSONObject body, boolean update) throws Exception {
		String userId = body.getString("applyId");
		String code = activationCodes.get(userId);
		if (code == null || !code.equals(body.getString("authCode"))) {
			return error("激活码错误");
		}
		String oldSerial = body.getString("oriSerialNumber");
		Issued old = oldSerial == null || oldSerial.isEmpty() ? null : live(oldSerial);
		if ((update || oldSerial != null && !oldSerial.isEmpty()) && old == null) {
			return error("原证书序列号不存在：" + oldSerial);
		}
		Issued i = new Issued();
		i.userId = userId;
		i.companyCode = old != null ? old.companyCode : body.getString("organizationCode");
		i.companyName = old != null ? old.companyName : body.getString("commonName");
		X500Name subject = old != null ? old.cert.getSubject() : subject(body);
		String term = body.getString("termOfValidity");
		int days = term == null || !term.matches("\\d+") ? 365 : Integer.parseInt(term);
		i.cert = new X509CertificateHolder(ca.issue(subject, StubCa.p10(body.getString("p10")).getSubjectPublicKeyInfo(), days).getEncoded());
		if (old != null) {
			ca.revoke(old.cert.getSerialNumber());
		}
		issued.add(i);
		String serial = serial(i.cert);
		return ok("证书签发成功", new JSONObject().fluentPut("signCert",
				Base64.getEncoder().encodeToString(i.cert.getEncoded())).fluentPut("signSerialNumber", serial)
				.fluentPut("encrpytSerialNumber", serial));
	}

	private static X500Name subject(JSONObject body) {
		X500NameBuilder b = new X500NameBuilder(BCStyle.INSTANCE);
		String cn = body.getString("commonName");
		b.addRDN(BCStyle.CN, cn == null || cn.isEmpty() ? body.getString("applyId") : cn);
		String org = body.getString("organizationCode");
		if (org != null && !org.isEmpty()) {
			b.addRDN(BCStyle.OU, org);
		}
		return b.addRDN(BCStyle.C, "CN").build();
	}

	private JSONObject revoke(JSONObject body) {
		Issued i = live(body.getString("serialNumber"));
		return i != null && ca.revoke(i.cert.getSerialNumber()) ? ok("注销成功", new JSONObject())
				: error("证书序列号不存在：" + body.getString("serialNumber"));
	}

	private synchronized JSONObject list(JSONObject body) {
		String userId = body.getString("userId"), company = body.getString("companyCode");
		List<JSONObject> rows = new ArrayList<>();
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (Issued i : issued) {
			String serial = serial(i.cert);
			if (i.userId.equals(userId) && (company == null || company.isEmpty() || company.equals(i.companyCode))
					&& !ca.isRevoked(serial)) {
				rows.add(new JSONObject().fluentPut("id", rows.size() + 1).fluentPut("subject",
						i.cert.getSubject().toString()).fluentPut("issuer", i.cert.getIssuer().toString())
						.fluentPut("certType", StubCa.isSm2(i.cert.getSubjectPublicKeyInfo()) ? "SM2" : "RSA")
						.fluentPut("notBefore", f.format(i.cert.getNotBefore()))
						.fluentPut("notAfter", f.format(i.cert.getNotAfter())).fluentPut("signSerialNumber", serial)
						.fluentPut("encrpytSerialNumber", serial).fluentPut("certState", "1")
						.fluentPut("companyName", i.companyName));
			}
		}
		return ok("成功", new JSONObject().fluentPut("rows", rows));
	}

	/** 带令牌时令牌须是该用户的（无效时是门户的 E000104）；不带令牌（扫码选证书）时同 queryUserAndCompanyCertList */
	private LocalHost.Reply listByToken(LocalHost.Request r) {
		String auth = r.header("authorization");
		JSONObject body = JSON.parseObject(r.text());
		PortalSignIn.User user = auth == null || portal == null ? null : portal.tokens.get(auth.substring(7));
		if (auth != null && !body.getString("userId").equals(user != null ? user.id : tokens.get(auth.substring(7)))) {
			return reply(new JSONObject().fluentPut("code", "E000104").fluentPut("data", "登录已过期，请重新登录"));
		}
		return reply(list(body));
	}

	private JSONObject notifyEncode(JSONObject body) {
		String sn = body.getString("certSn");
		if (live(sn) == null) {
			return error("证书序列号不存在：" + sn);
		}
		item(body).certSn = sn;
		return ok("通知成功", new JSONObject());
	}

	/** 会话密钥用所选加密证书的公钥加密 */
	private JSONObject secretKey(JSONObject body) throws Exception {
		Item item = item(body);
		String cipher = item.secretKey == null ? null : encrypt(item, item.secretKey);
		return cipher == null ? error("未选定加密证书")
				: ok("成功", new JSONObject().fluentPut("decryptedSecretKey", cipher));
	}

	/** text 用 item 选定的加密证书（certSn）的公钥加密（RSA 为 PKCS#1 填充，SM2 为 C1C3C2），Base64；没有证书时为 null */
	private String encrypt(Item item, String text) throws Exception {
		Issued i = item.certSn == null ? null : live(item.certSn);
		if (i == null) {
			return null;
		}
		byte[] key = text.getBytes(StandardCharsets.UTF_8), cipher;
		if (StubCa.isSm2(i.cert.getSubjectPublicKeyInfo())) {
			SM2Engine e = new SM2Engine(SM2Engine.Mode.C1C3C2);
			e.init(true, new ParametersWithRandom(PublicKeyFactory.createKey(i.cert.getSubjectPublicKeyInfo())));
			cipher = e.processBlock(key, 0, key.length);
		} else {
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", StubCa.BC);
			c.init(Cipher.ENCRYPT_MODE, publicKey(i.cert));
			cipher = c.doFinal(key);
		}
		return Base64.getEncoder().encodeToString(cipher);
	}

	private JSONObject batch(JSONObject body) throws Exception {
		Item item = item(body);
		List<JSONObject> data = new ArrayList<>();
		for (int n = 0; n < item.batch.size(); n++) {
			data.add(new JSONObject().fluentPut("deStr", encrypt(item, item.batch.get(n))).fluentPut("fileId", "" + n));
		}
		return ok("成功", data);
	}

	private JSONObject batchResult(JSONObject body) {
		Item item = item(body);
		boolean right = true;
		for (Object o : body.getJSONArray("deResult")) {
			JSONObject r = (JSONObject) o;
			item.batchResults.put(r.getString("fileId"), r.getString("deResult"));
			right &= item.batch.get(r.getIntValue("fileId")).equals(r.getString("deResult"));
		}
		return right && item.batchResults.size() == item.batch.size() ? ok("解密结果正确", new JSONObject()) : error("解密结果不符");
	}

	private JSONObject notifyDecode(JSONObject body) {
		Item item = item(body);
		item.decodeData = body.getString("decodeData");
		item.decStatus = body.getString("decStatus");
		return item.secretKey != null && item.secretKey.equals(item.decodeData) ? ok("解密结果正确", new JSONObject())
				: error("解密结果不符");
	}

	private JSONObject uploadSignature(JSONObject body) throws Exception {
		return checkP1(item(body), body.getString("serialNumber"), body.getString("signData"));
	}

	/** 用序列号 serial 的有效证书验证 signData 的 P1 签名 signature，记在 item 上 */
	private JSONObject checkP1(Item item, String serial, String signature) throws Exception {
		item.signature = signature;
		item.signSerial = serial;
		Issued i = live(serial);
		item.signatureVerified = false;
		if (i != null && item.signData != null) {
			boolean sm2 = StubCa.isSm2(i.cert.getSubjectPublicKeyInfo());
			Signature s = Signature.getInstance(sm2 ? "SM3withSM2" : "SHA256withRSA", StubCa.BC);
			s.initVerify(publicKey(i.cert));
			s.update(item.signData.getBytes(StandardCharsets.UTF_8));
			try {
				item.signatureVerified = s.verify(Base64.getMimeDecoder().decode(item.signature));
			} catch (RuntimeException | java.security.SignatureException notASignature) {
				item.signatureVerified = false;
			}
		}
		return item.signatureVerified ? ok("签名验证成功", new JSONObject()) : error("签名验证失败");
	}

	/** Detach 签名（Base64 的 PKCS#7）：签名者是 signCertSn 的有效证书，且对 signData 验证通过 */
	private JSONObject checkDetached(JSONObject body) throws Exception {
		Item item = item(body);
		item.signature = body.getString("signResult");
		item.signSerial = body.getString("signCertSn");
		Issued i = live(item.signSerial);
		item.signatureVerified = false;
		try {
			CMSSignedData p7 = new CMSSignedData(new CMSProcessableByteArray(
					item.signData.getBytes(StandardCharsets.UTF_8)), Base64.getMimeDecoder().decode(item.signature));
			for (SignerInformation signer : p7.getSignerInfos().getSigners()) {
				item.signatureVerified = i != null && signer.getSID().match(i.cert) && signer.verify(
						new JcaSimpleSignerInfoVerifierBuilder().setProvider(StubCa.BC).build(i.cert));
			}
		} catch (Exception notASignature) {
			item.signatureVerified = false;
		}
		return item.signatureVerified ? ok("签名验证成功", new JSONObject()) : error("签名验证失败");
	}

	private Item item(JSONObject body) {
		return item(body.getString("bizNo"));
	}

	/** 序列号的大写十六进制 */
	private static String serial(X509CertificateHolder cert) {
		return cert.getSerialNumber().toString(16).toUpperCase();
	}

	private static PublicKey publicKey(X509CertificateHolder cert) throws Exception {
		return new JcaX509CertificateConverter().setProvider(StubCa.BC).getCertificate(cert).getPublicKey();
	}
}
