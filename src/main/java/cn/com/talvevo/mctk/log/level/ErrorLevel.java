package cn.com.talvevo.mctk.log.level;

import java.util.logging.Level;

/** MLog.e in the log file: above WARNING. */
public class ErrorLevel extends Level {

	public ErrorLevel() {
		super("ERROR", 1000);
	}
}
