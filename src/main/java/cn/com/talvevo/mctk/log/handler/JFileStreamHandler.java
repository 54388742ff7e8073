package cn.com.talvevo.mctk.log.handler;

import cn.com.talvevo.mctk.log.LogConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/**
 * Writes log records to one file per day, "<file>_yyyyMMdd.log". A day's file that grows past the limit is
 * started again. With LogConfig.CLEAR_SWITCH, files of this log older than dateInterval days are deleted whenever
 * a day's file is opened.
 */
public class JFileStreamHandler extends StreamHandler {

	private final File base;

	private final long limit;

	private final int dateInterval;

	private String day;

	private File current;

	/**
	 * @param file         the path and name prefix of the log files
	 * @param limit        the largest size of one file, in bytes
	 * @param dateInterval how many days files are kept
	 * @param append       whether an existing file of today is continued
	 * @throws IOException when the folder cannot be created or the file cannot be opened
	 */
	public JFileStreamHandler(String file, int limit, int dateInterval, boolean append) throws IOException {
		this.base = new File(file);
		this.limit = limit;
		this.dateInterval = dateInterval;
		File dir = base.getAbsoluteFile().getParentFile();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create log folder " + dir);
		}
		open(today(), append);
	}

	private static String today() {
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
	}

	private void open(String newDay, boolean append) throws IOException {
		day = newDay;
		current = new File(base.getPath() + "_" + day + ".log");
		setOutputStream(new FileOutputStream(current, append));
		if (LogConfig.CLEAR_SWITCH) {
			purge();
		}
	}

	/** Deletes this log's files whose day is more than dateInterval days before today. */
	private void purge() {
		File[] files = base.getAbsoluteFile().getParentFile().listFiles();
		if (files == null) {
			return;
		}
		String oldest = new SimpleDateFormat("yyyyMMdd", Locale.US)
				.format(new Date(System.currentTimeMillis() - dateInterval * 86400000L));
		String prefix = base.getName() + "_";
		for (File f : files) {
			String name = f.getName();
			if (name.startsWith(prefix) && name.endsWith(".log") && name.length() == prefix.length() + 12
					&& name.substring(prefix.length(), prefix.length() + 8).compareTo(oldest) < 0) {
				f.delete();
			}
		}
	}

	@Override
	public synchronized void publish(LogRecord record) {
		if (!isLoggable(record)) {
			return;
		}
		String now = today();
		if (!now.equals(day) || current.length() > limit) {
			try {
				open(now, !now.equals(day));
			} catch (IOException e) {
				reportError(null, e, 0);
				return;
			}
		}
		super.publish(record);
		flush();
	}
}
