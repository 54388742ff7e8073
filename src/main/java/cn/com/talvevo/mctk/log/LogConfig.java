package cn.com.talvevo.mctk.log;

/**
 * Switches of MLog. Levels are android.util.Log's: 2 VERBOSE, 3 DEBUG, 4 INFO, 5 WARN, 6 ERROR.
 */
public class LogConfig {

	/** Console (logcat) output. */
	public static boolean logSwitch = true;

	/** File output, set by the SDK. */
	public static boolean fileSwitch = false;

	/** File output, for the app: a log file is written only when both switches are on. */
	public static boolean exteralFileSwitch = true;

	/** File level the SDK asks for. */
	public static int saveFileLevel = 6;

	/** Delete log files older than DELAY_DATE days when a log file is opened. */
	public static boolean CLEAR_SWITCH = true;

	/** How many days log files are kept. */
	public static int DELAY_DATE = 10;

	/** The app package, the sub-folder of the log files. */
	public static String apkPackage = "";

	private static int logLevel = 6;

	public static void setLogLevel(int level) {
		logLevel = level;
	}

	public static int getLogLevel() {
		return logLevel;
	}

	public static void setSaveFileLevel(int level) {
		saveFileLevel = level;
	}
}
