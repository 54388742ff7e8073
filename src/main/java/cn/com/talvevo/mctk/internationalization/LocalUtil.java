package cn.com.talvevo.mctk.internationalization;

import java.util.Locale;

/**
 * Message texts in the device's language: Chinese when the default locale's language is Chinese, else English.
 */
public final class LocalUtil {

	private static final ILanguageProvider ZH = new ZhProvider();

	private static final ILanguageProvider EN = new EnProvider();

	private LocalUtil() {
	}

	/** The text of a code, or "" for a null or unknown code. */
	public static String getDec(String code) {
		if (code == null) {
			return "";
		}
		ILanguageProvider provider = "zh".equals(Locale.getDefault().getLanguage()) ? ZH : EN;
		try {
			return provider.getMsg(code);
		} catch (IllegalArgumentException e) {
			return "";
		}
	}
}
