// Replacement (real work): a stable device id, Android's ANDROID_ID with only letters and digits kept.
package cn.com.talvevo.android.ida.util.pki.util;

import android.content.Context;
import android.provider.Settings;

public final class DevUtil {
    private DevUtil() {}

    public static String getDevIDFilter(Context ctx) {
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id.replaceAll("[^A-Za-z0-9]", "");
    }
}
