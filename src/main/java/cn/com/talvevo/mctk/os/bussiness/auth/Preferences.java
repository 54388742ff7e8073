/*
 * Static helpers that read, write and clear string values in private SharedPreferences files,
 * using the "mctk_auth" file when no name is given.
 */
package cn.com.talvevo.mctk.os.bussiness.auth;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
	public static final String OPT_SEEDS = "opt_seeds";
	public static final String OPT_USERID = "opt_userid" ;
	private static String PREFERANCES = "mctk_auth";
	/**
	 * 获取设置参数
	 */
	public static String getSettingsParam(String key, Context ctx) {
		return getSettingsParam(key, ctx, PREFERANCES);
	}

	/**
	 * 获取设置参数
	 */
	public static String getSettingsParam(String key, Context ctx,
			String prefFileName) {
		SharedPreferences preferences = getPrefferences(ctx, prefFileName);
		// A missing key yields the empty string rather than null. A non-string value stored under
		// the key makes getString throw ClassCastException.
		String value = preferences.getString(key, "");
		return value;
	}

	public static SharedPreferences getPrefferences(Context ctx) {
		return ctx.getSharedPreferences(PREFERANCES, Context.MODE_PRIVATE);
	}

	public static SharedPreferences getPrefferences(Context ctx, String prefFileName) {
		return ctx.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
	}

	public static void setSettingsParam(String key, String val, Context ctx) {
		setSettingsParam(key, val, ctx, PREFERANCES);
	}

	/**
	 * 设置系统参数
	 */
	public static void setSettingsParam(String key, String val, Context ctx,
			String prefFileName) {
		SharedPreferences preferences = getPrefferences(ctx, prefFileName);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, val);
		// commit writes to disk synchronously, so the value is persisted when this returns.
		editor.commit();

	}

	public static void clear(Context ctx, String prefFileName) {
		SharedPreferences preferences = getPrefferences(ctx, prefFileName);
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		// Removes every key in the named file, not just those written through this class.
		editor.commit();
	}
}
