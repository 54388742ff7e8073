/*
 * Formats each logging record as one line: its time in local time to the millisecond, its level
 * name, and the message after formatMessage fills in any parameters. When the record carries an
 * exception, its full stack trace follows that line.
 */
package cn.com.talvevo.mctk.log.format;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per record: "yyyy-MM-dd HH:mm:ss.SSS LEVEL tag msg", then the stack trace of a thrown exception.
 */
public class JLogFormatter extends Formatter {

	private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	/**
	 * Synchronized because the one SimpleDateFormat in the field is not thread-safe, and calls may
	 * come from several threads.
	 */
	@Override
	public synchronized String format(LogRecord record) {
		StringBuilder sb = new StringBuilder();
		sb.append(format.format(new Date(record.getMillis()))).append(' ')
				.append(record.getLevel().getName()).append(' ')
				.append(formatMessage(record)).append('\n');
		if (record.getThrown() != null) {
			StringWriter sw = new StringWriter();
			record.getThrown().printStackTrace(new PrintWriter(sw));
			sb.append(sw);
		}
		return sb.toString();
	}
}
