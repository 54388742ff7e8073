package com.bradevel.htclib;

import android.util.Log;

/**
 * The transports' log: one error-level line per call under the tag "HTCLib".
 */
public class L {
    private static final String TAG = "HTCLib";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
