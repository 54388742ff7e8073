package cn.com.talvevo.mctk.os.log;

import android.util.Log;

/**
 * Console (logcat) output for MLog. The priority is android.util.Log's: 2 VERBOSE to 6 ERROR.
 */
public final class LogPrint {

	private LogPrint() {
	}

	public static void println(int priority, String tag, String msg) {
		Log.println(priority, tag, msg == null ? "null" : msg);
	}

	public static void println(int priority, String tag, String msg, Throwable tr) {
		Log.println(priority, tag, msg + '\n' + Log.getStackTraceString(tr));
	}
}
