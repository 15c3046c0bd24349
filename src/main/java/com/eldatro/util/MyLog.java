package com.eldatro.util;

/**
 * 错误日志，消息可以为null
 */
public class MyLog {
	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
