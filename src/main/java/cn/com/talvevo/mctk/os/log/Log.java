package cn.com.talvevo.mctk.os.log;

/**
 * The SDK's own error line to logcat, outside MLog's switches.
 */
public final class Log {

	private Log() {
	}

	public static void error(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
