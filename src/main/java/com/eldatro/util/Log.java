package com.eldatro.util;

import com.eldatro.BuildConfig;

/**
 * 只在调试版输出的日志
 */
public class Log {
	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		if (BuildConfig.DEBUG) android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		if (BuildConfig.DEBUG) android.util.Log.e(tag, String.valueOf(msg));
	}
}
