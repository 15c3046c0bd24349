package com.eldatro.util;

/**
 * OBD通讯的调试日志
 */
public class LogUtils {
	public static void Log(String msg) {
		Log.d("obd", msg);
	}
}
