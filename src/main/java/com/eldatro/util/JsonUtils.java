package com.eldatro.util;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * JSON帮助方法：可选字段缺失或为null时取默认值，不抛异常
 */
public class JsonUtils {

	/** 文本是否为一个JSON对象或数组 */
	public static boolean isJson(String str) {
		if (str == null) {
			return false;
		}
		try {
			Object o = new JSONTokener(str).nextValue();
			return o instanceof JSONObject || o instanceof org.json.JSONArray;
		} catch (JSONException e) {
			return false;
		}
	}

	/** 字段的整数值，缺失、为null或不是数字时为0 */
	public static int getJSONInt(JSONObject obj, String name) {
		if (obj == null || obj.isNull(name)) {
			return 0;
		}
		return obj.optInt(name, 0);
	}

	/** 字段的文本，缺失或为null时为"" */
	public static String getJSONString(JSONObject obj, String name) {
		if (obj == null || obj.isNull(name)) {
			return "";
		}
		return obj.optString(name, "");
	}

	/** 字段的小数值，缺失、为null或不是数字时为0 */
	public static double getJSONDouble(JSONObject obj, String name) {
		if (obj == null || obj.isNull(name)) {
			return 0;
		}
		double d = obj.optDouble(name, 0);
		return Double.isNaN(d) ? 0 : d;
	}
}
