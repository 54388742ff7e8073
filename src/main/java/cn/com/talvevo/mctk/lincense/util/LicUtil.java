package cn.com.talvevo.mctk.lincense.util;

import android.util.Xml;

import cn.com.talvevo.mctk.lincense.bean.Lic;
import cn.com.talvevo.mctk.lincense.exception.PNXLicException;
import cn.com.talvevo.mctk.os.context.PnxContext;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.File;

/**
 * The licence file's place and the licence server's messages (XML).
 */
public final class LicUtil {

	public static final String TAG = "MCTK_LIC";

	/** The licence file, in the context's licence folder (getAnsiFile). */
	public static final String LIC_FILE = "mctk.lic";

	private LicUtil() {
	}

	public static File getLicFile(PnxContext ctx) {
		return new File(ctx.getAnsiFile(), LIC_FILE);
	}

	/** @throws PNXLicException C0400013 when the licence file is missing or empty */
	public static void isExistAsniFile(PnxContext ctx) throws PNXLicException {
		File f = getLicFile(ctx);
		if (!f.isFile() || f.length() == 0) {
			throw new PNXLicException("C0400013");
		}
	}

	/** The licence request: this device's id, the app package and the device description. */
	public static String requestXml(PnxContext ctx) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><licRequest>"
				+ element("hardId", ctx.getDevIDFilter())
				+ element("appPackage", ctx.getAppPackage())
				+ element("os", ctx.getOS())
				+ element("deviceInfo", ctx.getAuthDevInfo())
				+ "</licRequest>";
	}

	private static String element(String name, String value) {
		String v = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + name + ">" + v + "</" + name + ">";
	}

	/**
	 * Reads the server's answer: the elements result, errorMessage, signature and hardId, at any depth.
	 *
	 * @throws PNXLicException C0400002 for an empty answer, C0400003 for one that is not XML
	 */
	public static Lic parseXml(byte[] data) throws PNXLicException {
		if (data == null || data.length == 0) {
			throw new PNXLicException("C0400002");
		}
		Lic lic = new Lic();
		try {
			XmlPullParser p = Xml.newPullParser();
			p.setInput(new ByteArrayInputStream(data), "UTF-8");
			for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
				if (e != XmlPullParser.START_TAG) {
					continue;
				}
				String name = p.getName();
				if ("result".equals(name)) {
					lic.setResult(p.nextText().trim());
				} else if ("errorMessage".equals(name)) {
					lic.setErrorMessage(p.nextText().trim());
				} else if ("signature".equals(name)) {
					lic.setSignature(p.nextText().trim());
				} else if ("hardId".equals(name)) {
					lic.setHardId(p.nextText().trim());
				}
			}
		} catch (Exception e) {
			throw new PNXLicException("C0400003", e);
		}
		return lic;
	}
}
