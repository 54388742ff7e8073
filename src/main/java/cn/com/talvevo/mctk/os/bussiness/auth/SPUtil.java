/*
 * Stores and reads typed values in private SharedPreferences files, either the default
 * "share_data_uias" file or a named one. put picks the editor method from the value's runtime
 * type, and get picks the getter from the default value's type. A value must therefore be read
 * back with a default of the same type it was written with. Writes go through
 * SharedPreferencesCompat, which prefers the asynchronous apply and falls back to commit.
 */
package cn.com.talvevo.mctk.os.bussiness.auth;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * SharedPreferences存取工具类
 */

public class SPUtil {

	private static final String FILE_NAME = "share_data_uias";

	/**
	 * 存储
	 */
	public static void put(Context context, String key, Object object) {

		put(context, FILE_NAME, key, object);

	}

	/**
	 * 存储(指定测文件名)
	 */
	public static void put(Context context, String fileName, String key,
			Object object) {

		SharedPreferences sp = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sp.edit();

		if (object instanceof String) {
			editor.putString(key, (String) object);
		} else if (object instanceof Integer) {
			editor.putInt(key, (Integer) object);
		} else if (object instanceof Boolean) {
			editor.putBoolean(key, (Boolean) object);
		} else if (object instanceof Float) {
			editor.putFloat(key, (Float) object);
		} else if (object instanceof Long) {
			editor.putLong(key, (Long) object);
		} else {
			// Any other type is stored as its toString text, e.g. a Double 1.5 becomes the string
			// "1.5" and must later be read with a String default. A null value fails every
			// instanceof test and throws NullPointerException here.
			editor.putString(key, object.toString());
		}

		SharedPreferencesCompat.apply(editor);

	}

	/**
	 * 获取保存的数据
	 */
	public static Object get(Context context, String key, Object defaultObject) {

		return get(context, FILE_NAME, key, defaultObject);

	}

	/**
	 * 获取保存的数据(指定测文件名)
	 */
	public static Object get(Context context, String fileName, String key,
			Object defaultObject) {

		SharedPreferences sp = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);

		if (defaultObject instanceof String) {
			// If the key holds a different type than the default, SharedPreferences throws
			// ClassCastException, e.g. when a stored int is read with a String default.
			return sp.getString(key, (String) defaultObject);
		} else if (defaultObject instanceof Integer) {
			return sp.getInt(key, (Integer) defaultObject);
		} else if (defaultObject instanceof Boolean) {
			return sp.getBoolean(key, (Boolean) defaultObject);
		} else if (defaultObject instanceof Float) {
			return sp.getFloat(key, (Float) defaultObject);
		} else if (defaultObject instanceof Long) {
			return sp.getLong(key, (Long) defaultObject);
		}

		// A null default, or one of an unsupported type, returns null without reading the file.
		return null;
	}

	/**
	 * 从存储中移除对象
	 */
	public static void remove(Context context, String key) {

		remove(context, FILE_NAME, key);

	}

	/**
	 * 从存储中移除键对应的对象(指定测文件名)
	 */
	public static void remove(Context context, String fileName, String key) {

		SharedPreferences sp = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		// Removing an absent key is harmless; contains then reports false.
		editor.remove(key);

		SharedPreferencesCompat.apply(editor);

	}

	/**
	 * 清除存储中保存的数据
	 */
	public static void clear(Context context) {

		clear(context, FILE_NAME);

	}

	/**
	 * 清除存储中保存的数据(指定测文件名)
	 */
	public static void clear(Context context, String fileName) {

		SharedPreferences sp = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		editor.clear();

		SharedPreferencesCompat.apply(editor);

	}

	/**
	 * 查询键值是否存在
	 */
	public static boolean contains(Context context, String key) {

		return contains(context, FILE_NAME, key);

	}

	/**
	 * 查询字段是否存在(指定测文件名)
	 */
	public static boolean contains(Context context, String fileName, String key) {

		SharedPreferences sp = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);

		return sp.contains(key);

	}

	/**
	 * 返回所保存的值的map集合
	 */
	public static Map<String, ?> getAll(Context context) {

		return getAll(context, FILE_NAME);

	}

	/**
	 * 返回所保存的值的map集合(指定测文件名)
	 */
	public static Map<String, ?> getAll(Context context, String fileName) {

		SharedPreferences sp = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);

		return sp.getAll();

	}

	/**
	 * 创建一个解决SharedPreferencesCompat.apply方法的一个兼容类
	 */
	private static class SharedPreferencesCompat {

		/**
		 * Resolved once when the nested class is initialised; it is null when Editor has no apply
		 * method.
		 */
		private static final Method sApplyMethod = findApplyMethod();

		/**
		 * 反射查找apply的方法
		 */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		private static Method findApplyMethod() {
			try {
				Class clz = SharedPreferences.Editor.class;
				return clz.getMethod("apply");
			} catch (NoSuchMethodException e) {
			}

			return null;
		}

		/**
		 * 如果找到则使用apply执行，否则使用commit
		 */
		public static void apply(SharedPreferences.Editor editor) {
			// Reflection failures from apply are swallowed and the edit is committed instead, so
			// the changes are still written.
			try {
				if (sApplyMethod != null) {
					sApplyMethod.invoke(editor);
					return;
				}
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
			editor.commit();
		}

	}

}
