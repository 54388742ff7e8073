package cn.com.talvevo.mctk.log.level;

import java.util.logging.Level;

/** MLog.d in the log file: below INFO. */
public class DebugLevel extends Level {

	public DebugLevel() {
		super("DEBUG", 500);
	}
}
