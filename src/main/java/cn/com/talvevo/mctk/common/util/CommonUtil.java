package cn.com.talvevo.mctk.common.util;

import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.os.context.PnxContext;
import cn.com.talvevo.mctk.os.util.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small helpers shared by the modules.
 */
public final class CommonUtil {

	private static final SecureRandom RANDOM = new SecureRandom();

	private static final Pattern CN = Pattern.compile("(?:^|[,;+])\\s*CN\\s*=\\s*((?:\\\\.|[^,;+])*)",
			Pattern.CASE_INSENSITIVE);

	private CommonUtil() {
	}

	public static boolean isEmpty(String str) {
		return TextUtils.isEmpty(str);
	}

	public static boolean isEmpty(byte[] data) {
		return data == null || data.length == 0;
	}

	/** The parts one after another; a null part adds "null". */
	public static String buildString(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String s : parts) {
			sb.append(s);
		}
		return sb.toString();
	}

	public static String appendStrings(String... parts) {
		return buildString(parts);
	}

	/**
	 * The device-bound password of a PIN: the hex SHA-256 of the PIN and this device's id. The same PIN gives the
	 * same password on the same device only.
	 *
	 * @param bind the caller's bind mode (files written in bind mode "1" use this password)
	 * @throws PNXClientException C0000202 for an empty PIN or a missing context
	 */
	public static String genPassWord(PnxContext context, String pwd, String bind) throws PNXClientException {
		if (TextUtils.isEmpty(pwd) || context == null) {
			throw new PNXClientException("C0000202");
		}
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(pwd.getBytes(StandardCharsets.UTF_8));
			md.update(String.valueOf(context.getDevIDFilter()).getBytes(StandardCharsets.UTF_8));
			return toHex(md.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new PNXClientException("C0000202", e);
		}
	}

	/** Whether the certificate's public key is an SM2 key. */
	public static boolean isSM2Cert(X509Cert cert) {
		String type = cert.getPublicKey().getKeyType();
		return type != null && type.toUpperCase().startsWith("SM2");
	}

	/** The CN of a distinguished name such as "C=CN,O=org,CN=user01", or "" when it has none. */
	public static String extractCN(String dn) {
		if (dn == null) {
			return "";
		}
		Matcher m = CN.matcher(dn);
		return m.find() ? m.group(1).trim() : "";
	}

	/** A random original to sign: 32 hex digits. */
	public static String genOriginal() {
		byte[] b = new byte[16];
		RANDOM.nextBytes(b);
		return toHex(b);
	}

	private static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}
}
