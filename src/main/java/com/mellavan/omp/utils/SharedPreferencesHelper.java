/*
 * Wraps one named private preferences file. put picks the typed setter from the value's runtime
 * class, and getSharedPreference picks the typed getter from the default's class. A key must
 * therefore be read with a default of the type it was stored as.
 */
package com.mellavan.omp.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 按名称保存的 SharedPreferences，值按默认值的类型读取
 */
public class SharedPreferencesHelper {

    private final SharedPreferences sharedPreferences;

    public SharedPreferencesHelper(Context context, String name) {
        sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void put(String key, Object value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other type, including Double or null, is stored as its String.valueOf text, so
            // null becomes "null".
            editor.putString(key, String.valueOf(value));
        }
        // apply writes to disk asynchronously; the new value is readable from this object at once.
        editor.apply();
    }

    public Object getSharedPreference(String key, Object defaultValue) {
        if (defaultValue instanceof Integer) {
            return sharedPreferences.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sharedPreferences.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sharedPreferences.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sharedPreferences.getFloat(key, (Float) defaultValue);
        }
        // A null default becomes the string "null"; reading a key stored as another type throws
        // ClassCastException.
        return sharedPreferences.getString(key, String.valueOf(defaultValue));
    }
}
