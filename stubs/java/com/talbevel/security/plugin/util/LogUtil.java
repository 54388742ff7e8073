// Stand-in for the vendor plug-in's logger switch: keeps the flag only.
package com.talbevel.security.plugin.util;

public final class LogUtil {
    private static boolean debug;

    private LogUtil() {}

    public static void setDebug(boolean on) { debug = on; }
    public static boolean isDebug() { return debug; }
}
