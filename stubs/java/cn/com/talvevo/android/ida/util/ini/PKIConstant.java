// Replacement (real work): the toolkit's static settings (card type and password, key interface, Android context, app path).
package cn.com.talvevo.android.ida.util.ini;

import android.content.Context;

public final class PKIConstant {
    private static String jHardType, jHardPassword, jKeyInterface, jitModelAppPath;
    private static Context androidContext;

    private PKIConstant() {}

    public static void setJHardType(String v) { jHardType = v; }
    public static String getJHardType() { return jHardType; }
    public static void setJHardPassword(String v) { jHardPassword = v; }
    public static String getJHardPassword() { return jHardPassword; }
    public static void setJKeyInterface(String v) { jKeyInterface = v; }
    public static String getJKeyInterface() { return jKeyInterface; }
    public static void setJitModelAppPath(String v) { jitModelAppPath = v; }
    public static String getJitModelAppPath() { return jitModelAppPath; }
    public static void setAndroidContext(Context c) { androidContext = c; }
    public static Context getAndroidContext() { return androidContext; }
}
