package cn.com.talvevo.mctk.os.util;

/**
 * Null-safe text checks, the SDK's own copy of android.text.TextUtils (usable without the Android runtime).
 */
public final class TextUtils {

	private TextUtils() {
	}

	public static boolean isEmpty(CharSequence str) {
		return str == null || str.length() == 0;
	}

	/** Both null, or the same characters. */
	public static boolean equals(CharSequence a, CharSequence b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null || a.length() != b.length()) {
			return false;
		}
		return a.toString().equals(b.toString());
	}
}
