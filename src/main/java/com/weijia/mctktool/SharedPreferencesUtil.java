/*
 * Stores and reads string values in the app-private SharedPreferences file named "mctktool".
 * getinstance builds a new wrapper on every call rather than sharing one. putString uses commit,
 * so the value is written before the call returns.
 */
package com.weijia.mctktool;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 工具库自己的偏好存储（如 stringSeriasNum：本机安装的签名证书序列号）
 */
public class SharedPreferencesUtil {

    private final SharedPreferences preferences;

    private SharedPreferencesUtil(Context context) {
        preferences = context.getSharedPreferences("mctktool", Context.MODE_PRIVATE);
    }

    public static SharedPreferencesUtil getinstance(Context context) {
        return new SharedPreferencesUtil(context);
    }

    /** 未保存过时为 "" */
    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }
}
