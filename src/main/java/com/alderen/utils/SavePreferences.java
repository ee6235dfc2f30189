/*
 * Static helpers that read and write string and boolean settings in one private preferences file
 * named by Const.PFNAME; each save commits before it returns.
 */
package com.alderen.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** 读写配置文件Const.PFNAME中的设置 */
public class SavePreferences {

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(Const.PFNAME, Context.MODE_PRIVATE);
	}

	public static void save(Context context, String key, String value) {
		// commit() writes on the calling thread and returns whether it succeeded; that result is
		// ignored here.
		getPreferences(context).edit().putString(key, value).commit();
	}

	public static void save(Context context, String key, boolean value) {
		getPreferences(context).edit().putBoolean(key, value).commit();
	}

	/** 未保存时返回"" */
	public static String getStr(Context context, String key) {
		return getPreferences(context).getString(key, "");
	}

	/** 未保存时返回false */
	public static boolean getBoolean(Context context, String key) {
		return getPreferences(context).getBoolean(key, false);
	}

	/** 未保存时返回true */
	public static boolean getBoolean2(Context context, String key) {
		return getPreferences(context).getBoolean(key, true);
	}
}
