package cn.com.talvevo.mctk.os.bussiness;

/**
 * Platform services of the logging: where log files go.
 */
public interface ILog {

	public String getLocalPath();

	/** The log folder for the given sub-folder name (the app package). */
	public String getLocalPath(String name);

	public void initLog();
}
