/*
 * Fetches the app list from IndexService and returns the raw response string, or null if building
 * or sending the request fails.
 */
package com.garrivik.http.data;

import com.garrivik.http.HttpRequstData;
import com.eldatro.util.MyLog;

import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

//*****************************************************************
//**********************首页应用******************************
//***************************************************************
public class HttpRequestFunctionClient {
	/*
	 * ############获取应用列表----------@orgUID;//个人orgUID
	 * ----------@userKey
	 */
	public static String getfunctionlist(String orguid, String userKey) {
		// Only orguid and userKey are sent. Each call builds a new JSONObject, so calls share no
		// state.
		JSONObject jo = new JSONObject();
		try {
			jo.put("orgUID", orguid);
			jo.put("userKey", userKey);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		String url = HttpRequstData.getDecodeStr(
				"http://service.wzq.example:8080/wzqserver/wzqservice", "?serviceName=IndexService",
				"&method=getAppList", "&parmJson=", jo.toString());
		System.out.println("url " + HttpRequstData.forLog(url));
		String returnData = null;
		// Failures here are logged or printed but never rethrown, so callers must check the
		// returned string for null before parsing it.
		try {
			returnData = HttpRequstData.doRequest(url);
		} catch (MalformedURLException e) {
			MyLog.e("error1", e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			System.out.println("网络问题或是没添加网络权限");
			e.printStackTrace();
		}
		return returnData;
	}
}
