/*
 * Stores and reads typed values in one private preference file on GmacsEnvi.appContext. The
 * runtime class name of the value, or of the default, picks the typed put or get method. Writes
 * use apply, which is asynchronous, on Gingerbread and later, and a synchronous commit before
 * that.
 */
package com.common.gmacs.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class SharedPreferencesUtil {
	private static final String FILE_NAME = "gmacs_share_data";

	/**
	 * 保存到SharedPreferences，自动识别value的数据格式
	 *
	 * @param key
	 * @param value
	 */
	public static void setParam(String key, Object value) {
		// 判断value值是否为空
		if (null == value)
			return;

		SharedPreferences spf = GmacsEnvi.appContext.getSharedPreferences(
				FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor spedit = spf.edit();
		// Dispatch is on the simple class name. Any class other than the four boxed types falls
		// through to putString with a cast to String. A null value leaves the stored entry
		// untouched rather than removing it.
		String type = value.getClass().getSimpleName();

		switch (type) {
			case "Integer":
				spedit.putInt(key, (Integer) value);
				break;
			case "Boolean":
				spedit.putBoolean(key, (Boolean) value);
				break;
			case "Float":
				spedit.putFloat(key, (Float) value);
				break;
			case "Long":
				spedit.putLong(key, (Long) value);
				break;
			case "String":
			default:
				spedit.putString(key, (String) value);
				break;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			spedit.apply();
		} else {
			spedit.commit();
		}
	}

	/**
	 * 从SharedPreferences读取数据，按默认值的类型识别数据格式
	 *
	 * @param key
	 * @param defaultValue
	 */
	public static Object getParam(String key, Object defaultValue) {
		SharedPreferences spf = GmacsEnvi.appContext.getSharedPreferences(
				FILE_NAME, Context.MODE_PRIVATE);

		// The default's class picks the getter, so the caller must pass a non-null default of the
		// stored type. A default of any other class is returned as is, without reading.
		String type = defaultValue.getClass().getSimpleName();

		switch (type) {
			case "String":
				return spf.getString(key, (String) defaultValue);
			case "Integer":
				return spf.getInt(key, (Integer) defaultValue);
			case "Boolean":
				return spf.getBoolean(key, (Boolean) defaultValue);
			case "Float":
				return spf.getFloat(key, (Float) defaultValue);
			case "Long":
				return spf.getLong(key, (Long) defaultValue);
		}

		return defaultValue;
	}

	public static void removeParam(String key) {
		SharedPreferences spf = GmacsEnvi.appContext.getSharedPreferences(
				FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor spedit = spf.edit();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			spedit.remove(key).apply();
		} else {
			spedit.remove(key).commit();
		}
	}

	/**
	 * 清除所有数据
	 */
	public static void clear() {
		// Removes every key in the file, including all UserConfig and ClientConfig entries, since
		// both use this one file.
		SharedPreferences spf = GmacsEnvi.appContext.getSharedPreferences(
				FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor spedit = spf.edit();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			spedit.clear().apply();
		} else {
			spedit.clear().commit();
		}
	}
}
