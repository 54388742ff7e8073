/*
 * Static logging front end that sends each message both to a console printer, filtered by
 * LogConfig's numeric level, and to the java.util.logging Logger named "mctk", whose one file
 * handler init installs. init fixes the log directory, either given or taken from the context, and
 * picks error level, or debug level when a "debug" file exists in that directory. It also swaps
 * out any earlier handlers. Each v/d/i/w/e call goes through log for console output and write for
 * file output. File output needs both LogConfig file switches on.
 */
package cn.com.talvevo.mctk.log.config;

import cn.com.talvevo.mctk.log.LogConfig;
import cn.com.talvevo.mctk.log.format.JLogFormatter;
import cn.com.talvevo.mctk.log.handler.JFileStreamHandler;
import cn.com.talvevo.mctk.log.level.DebugLevel;
import cn.com.talvevo.mctk.log.level.ErrorLevel;
import cn.com.talvevo.mctk.log.level.VerboseLevel;
import cn.com.talvevo.mctk.os.context.PnxContext;
import cn.com.talvevo.mctk.os.log.Log;
import cn.com.talvevo.mctk.os.log.LogPrint;
import cn.com.talvevo.mctk.os.util.TextUtils;

import java.io.File;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MLog {
	// 日志文件的最大值
	private static final int limit = 200000000;
	// 设置日志保存的名称
	private static final String loggerName = "mctk";
	// 日志文件的编码,这里使用U8编码
	private static final String Encoding = "UTF-8";

	private static final int dateinterval = LogConfig.DELAY_DATE;
	// true,说明追加文件内容,false 不追加文件内容
	private static final boolean append = true;

	/**
	 * Constant true, so isDebug always looks for the debug file.
	 */
	private static final boolean INNER_SWITCH = true;

	private static final String DEBUG_FILE = "debug";
	/**
	 * Shared by init and write: write reapplies it to the logger on every call, so file records
	 * below it are dropped.
	 */
	private static Level defaultLevel = Level.CONFIG;
	/**
	 * Empty until setLogPath runs; getLogPath fills it from the context only while it is still
	 * empty.
	 */
	private static String LOG_PATH = "";

	/**
	 * Creates the directory, parents included, when missing, then records it for getLogPath and
	 * isDebug.
	 */
	public static void setLogPath(String path) {
		File f = new File(path);
		if (!f.exists()) {
			f.mkdirs();
		}
		LOG_PATH = path;
	}

	private MLog() {
	}

	private static final void init() {
		MLog.init(null, null);
	}

	/**
	 * 初始化保存LOG
	 * 
	 * @param context
	 */
	public static final void init(PnxContext context) {
		MLog.init(context, null);
	}

	private static final void init(PnxContext context, String logPath) {
		// The package is set first because both the logPath suffix and getLogPath use it, e.g.
		// logPath "/data/logs" with package "a.b" gives LOG_PATH "/data/logs/a.b" and file base
		// "/data/logs/a.b/mctk".
		if (context != null) {
			LogConfig.apkPackage = context.getAppPackage();
		}
		if (!TextUtils.isEmpty(logPath)) {
			MLog.setLogPath(logPath + File.separator + LogConfig.apkPackage);
		}
		// 默认的输出日志级别
		LogConfig.setLogLevel(6);
		defaultLevel = new ErrorLevel();
		String newlogdir = getLogPath(LogConfig.apkPackage, context);
		System.out.println("lmorgan newlogdir=>" + newlogdir);
		// Runs after getLogPath so LOG_PATH is already set when the debug file is checked.
		if (isDebug()) {
			LogConfig.setLogLevel(3);
			defaultLevel = new DebugLevel();
		}

		final Logger logger = mLogger;
		{
			Handler[] handlers = logger.getHandlers();
			for (Handler handler : handlers) {
				handler.close();
				logger.removeHandler(handler);
			}
		}

		JFileStreamHandler fileHandler = null;
		try {
			fileHandler = new JFileStreamHandler(newlogdir, limit,
					dateinterval, append);
			// With either switch off the handler level is OFF, so nothing reaches the file even if
			// records are logged.
			if (LogConfig.fileSwitch && LogConfig.exteralFileSwitch) {
				fileHandler.setLevel(defaultLevel);
			} else {
				fileHandler.setLevel(Level.OFF);
			}
			Log.error("applog1", "defaultLevel->" + fileHandler.getLevel());
			fileHandler.setEncoding(Encoding);
			fileHandler.setFormatter(new JLogFormatter());
			// Stops records also going to the parent logger's handlers.
			logger.setUseParentHandlers(false);
			logger.addHandler(fileHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static final boolean isDebug() {
		if (INNER_SWITCH) {
			// The debug marker is a file named "debug" directly under LOG_PATH.
			String logdir = MLog.LOG_PATH + File.separator + DEBUG_FILE;
			System.out.println("lmorgan LOG_PATH=>" + MLog.LOG_PATH);
			System.out.println("lmorgan logdir=>" + logdir);
			File file = new File(MLog.LOG_PATH + File.separator + DEBUG_FILE);
			if (file.exists()) {
				System.out.println("lmorgan " + file.getAbsolutePath()
						+ ",exists'");
				return true;
			}
			System.out.println("lmorgan " + file.getAbsolutePath()
					+ ",no xists'");
			return false;
		}

		return false;
	}

	/**
	 * 切换级别
	 */
	private static final Level switchLevelObj() {
		// Maps saveFileLevel 2–6 to verbose, debug, INFO, WARNING and error; any other value gives
		// INFO.
		Level level = Level.INFO;
		int saveFileLevel = LogConfig.saveFileLevel;
		switch (saveFileLevel) {
		case 3:
			level = new DebugLevel();
			break;
		case 4:
			level = Level.INFO;
			break;
		case 5:
			level = Level.WARNING;
			break;
		case 6:
			level = new ErrorLevel();
			break;
		case 2:
			level = new VerboseLevel();
			break;
		default:
			break;
		}
		return level;
	}

	/**
	 * 获取日志保存的路径
	 * 
	 * @param pkgname
	 * @param context
	 */
	private static final String getLogPath(String pkgname, PnxContext context) {
		// An empty package falls back to "cn.com.mctk.log"; the context is only used when no path
		// was set before.
		if (TextUtils.isEmpty(pkgname)) {
			pkgname = "cn.com.mctk.log";
		}
		if (TextUtils.isEmpty(MLog.LOG_PATH)) {
			MLog.setLogPath(context.getLocalPath(pkgname));
		}

		return MLog.LOG_PATH + File.separator + loggerName;
	}

	public static final void v(String tag, String msg) {
		// Numeric levels 2–6 here match those used by LogConfig.setLogLevel and switchLevelObj.
		MLog.log(2, tag, msg);
		MLog.write(new VerboseLevel(), tag, msg);
	}

	public static final void v(String tag, String msg, Throwable tr) {
		MLog.log(2, tag, msg, tr);
		MLog.write(new VerboseLevel(), tag, msg, tr);
	}

	public static final void d(String tag, String msg) {
		MLog.log(3, tag, msg);
		MLog.write(new DebugLevel(), tag, msg);
	}

	public static final void d(String tag, String msg, Throwable tr) {
		MLog.log(3, tag, msg, tr);
		MLog.write(new DebugLevel(), tag, msg, tr);
	}

	public static final void i(String tag, String msg) {
		MLog.log(4, tag, msg);
		MLog.write(Level.INFO, tag, msg);
	}

	public static final void i(String tag, String msg, Throwable tr) {
		MLog.log(4, tag, msg, tr);
		MLog.write(Level.INFO, tag, msg, tr);
	}

	public static final void w(String tag, String msg) {
		MLog.log(5, tag, msg);
		MLog.write(Level.WARNING, tag, msg);
	}

	public static final void w(String tag, String msg, Throwable tr) {
		MLog.log(5, tag, msg, tr);
		MLog.write(Level.WARNING, tag, msg, tr);
	}

	public static final void e(String tag, String msg) {
		MLog.log(6, tag, msg);
		MLog.write(new ErrorLevel(), tag, msg);
	}

	public static final void e(String tag, String msg, Throwable tr) {
		MLog.log(6, tag, msg, tr);
		MLog.write(new ErrorLevel(), tag, msg, tr);
	}

	/**
	 * 控制台输出LOG
	 * 
	 * @param level
	 * @param tag
	 * @param msg
	 */
	private static final void log(int level, String tag, String msg) {
		// Prints only with logSwitch on and level at or above the configured one; after a plain
		// init (6), d at 3 is dropped and e at 6 printed.
		if (LogConfig.logSwitch) {
			if (level >= LogConfig.getLogLevel()) {
				LogPrint.println(level, tag, msg);
			}
		}
	}

	/**
	 * 控制台输出LOG
	 * 
	 * @param level
	 * @param tag
	 * @param msg
	 * @param tr
	 */
	private static final void log(int level, String tag, String msg,
			Throwable tr) {
		if (LogConfig.logSwitch) {
			if (level >= LogConfig.getLogLevel()) {
				LogPrint.println(level, tag, msg, tr);
			}
		}
	}

	/**
	 * 写入LOG
	 * 
	 * @param level
	 * @param tag
	 * @param msg
	 */
	private static final void write(Level level, String tag, String msg) {
		// Tag and message are joined with one space.
		if (LogConfig.fileSwitch && LogConfig.exteralFileSwitch) {
			mLogger.setLevel(defaultLevel);
			mLogger.log(level, String.format("%s %s", tag, msg));
		}
	}

	/**
	 * 写入LOG
	 * 
	 * @param level
	 * @param tag
	 * @param msg
	 * @param tr
	 */
	private static final void write(Level level, String tag, String msg,
			Throwable tr) {
		// Same gating as the plain write; the throwable goes to the handler with the record.
		if (LogConfig.fileSwitch && LogConfig.exteralFileSwitch) {
			MLog.mLogger.setLevel(defaultLevel);
			MLog.mLogger.log(level, String.format("%s %s", tag, msg), tr);
		}
	}

	/**
	 * 日志操作类
	 */
	private static Logger mLogger = Logger.getLogger(loggerName);
}
