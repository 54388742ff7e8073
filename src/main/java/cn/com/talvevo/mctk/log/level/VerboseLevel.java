package cn.com.talvevo.mctk.log.level;

import java.util.logging.Level;

/** MLog.v in the log file: below DEBUG. */
public class VerboseLevel extends Level {

	public VerboseLevel() {
		super("VERBOSE", 300);
	}
}
