// Replacement (real work): the toolkit's JCE switch, a flag the SDK sets when it runs on Android.
package cn.com.talvevo.ida.util.pki.jce;

public final class JitJCEInterface {
    public static boolean isAndroid;

    private JitJCEInterface() {}
}
