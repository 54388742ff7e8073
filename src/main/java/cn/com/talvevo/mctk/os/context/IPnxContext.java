package cn.com.talvevo.mctk.os.context;

/**
 * The platform the SDK runs on.
 */
public interface IPnxContext {

	/** The platform name, "Android". */
	public String getOS();
}
