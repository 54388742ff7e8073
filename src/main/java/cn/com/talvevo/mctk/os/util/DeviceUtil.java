/*
 * Builds a one-line description of the device from Build fields and the app's package name, joined
 * with "||" separators.
 */
package cn.com.talvevo.mctk.os.util;

import android.content.Context;
import android.os.Build;

/**
 * Describes the device for the authentication requests ("hardwarefinger").
 */
public final class DeviceUtil {

	private final Context context;

	private DeviceUtil(Context context) {
		this.context = context;
	}

	/**
	 * Returns a new instance on every call; nothing is cached between calls.
	 */
	public static DeviceUtil getInstance(Context context) {
		return new DeviceUtil(context);
	}

	/** "manufacturer||model||Android release||package", e.g. "Google||Pixel||14||com.mellavan.omp". */
	public String getDeviceInfo() {
		// A null context leaves the package part empty but keeps the trailing "||".
		return Build.MANUFACTURER + "||" + Build.MODEL + "||Android " + Build.VERSION.RELEASE + "||"
				+ (context == null ? "" : context.getPackageName());
	}
}
