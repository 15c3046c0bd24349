/*
 * Sends electronic-fence and car-alarm requests to one remote service and returns the raw response
 * text. Every method follows the same path. It puts its arguments into a fresh JSONObject, then
 * passes the base address, the SERVICE_NAME query part, a method name and the JSON text to
 * HttpRequstData.getDecodeStr. It logs that URL, runs HttpRequstData.doRequest and logs the reply.
 * The methods share no state beyond the constant, so they can be called in any order. A failure
 * while building the JSON or sending the request is printed and swallowed, so callers get null
 * rather than an exception.
 */
package com.garrivik.http.data;

import com.garrivik.http.HttpRequstData;

import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpElectronFenceServiceClient {

	/**
	 * This query prefix is shared by every request in this class. It starts with "?", so it must
	 * come directly after the base address and before the "&"-prefixed method and parmJson parts.
	 */
	private static final String SERVICE_NAME = "?serviceName=ElectronFenceService";

	public static String addElectronFence(String orgUID, String target_orgUID, float latitude, float longitude, int radius) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("orgUID", orgUID);
			jo.put("target_orgUID", target_orgUID);
			// put widens float arguments to double, so a value such as 30.1f goes out as
			// 30.100000381469727.
			jo.put("latitude", latitude);
			jo.put("longitude", longitude);
			jo.put("radius", radius);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String url = HttpRequstData.getDecodeStr("http://service.wzq.example:8080/wzqserver/wzqservice", SERVICE_NAME, "&method=addElectronFence", "&parmJson=",jo.toString());
		System.out.println("-->"+HttpRequstData.forLog(url)); 
		// This stays null when doRequest throws, which is the only failure signal callers receive.
		String returnData = null;
		try {
			returnData = HttpRequstData.doRequest(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// String concatenation prints "null" here when the request failed.
		System.out.println("-->"+returnData);
		return returnData;
	}
	
	public static String getElectronFence(String orgUID,String target_orgUID) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("orgUID", orgUID);
			jo.put("target_orgUID", target_orgUID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String url = HttpRequstData.getDecodeStr("http://service.wzq.example:8080/wzqserver/wzqservice", SERVICE_NAME, "&method=getElectronFence", "&parmJson=",jo.toString());
		System.out.println("-->"+HttpRequstData.forLog(url)); 
		String returnData = null;
		try {
			returnData = HttpRequstData.doRequest(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("-->"+returnData);
		return returnData;
	}
	
	public static String openOrCloseEF(String orgUID,String target_orgUID, int enable) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("orgUID", orgUID);
			jo.put("target_orgUID", target_orgUID);
			// enable is sent as the given int unchanged, with no range check on this side.
			jo.put("enable", enable);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String url = HttpRequstData.getDecodeStr("http://service.wzq.example:8080/wzqserver/wzqservice", SERVICE_NAME, "&method=openOrCloseEF", "&parmJson=",jo.toString());
		System.out.println("-->"+HttpRequstData.forLog(url)); 
		String returnData = null;
		try {
			returnData = HttpRequstData.doRequest(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("-->"+returnData);
		return returnData;
	}
	
	public static String getCarAlarmList(String orgUID,String target_orgUID,int first,int end) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("orgUID", orgUID);
			jo.put("target_orgUID", target_orgUID);
			// first and end are sent unchecked, and this method never compares them.
			jo.put("first", first);
			jo.put("end", end);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String url = HttpRequstData.getDecodeStr("http://service.wzq.example:8080/wzqserver/wzqservice", SERVICE_NAME, "&method=getCarAlarmList", "&parmJson=",jo.toString());
		System.out.println("-->"+HttpRequstData.forLog(url)); 
		String returnData = null;
		try {
			returnData = HttpRequstData.doRequest(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("-->"+returnData);
		return returnData;
	}
	
	public static String getCarAlarmListByUser(String target_orgUID,int start,int row) {
		JSONObject jo = new JSONObject();
		try {
			// Unlike getCarAlarmList there is no orgUID key, and start and row are sent under the
			// names first and end, so both calls put the same paging keys on the wire.
			jo.put("target_orgUID", target_orgUID);
			jo.put("first", start);
			jo.put("end", row);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String url = HttpRequstData.getDecodeStr("http://service.wzq.example:8080/wzqserver/wzqservice", SERVICE_NAME, "&method=userAlarmList", "&parmJson=",jo.toString());
		System.out.println("-->"+HttpRequstData.forLog(url)); 
		String returnData = null;
		try {
			returnData = HttpRequstData.doRequest(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("-->"+returnData);
		return returnData;
	}
	
	public static String removeElectronFence(String orgUID,String target_orgUID,int id) {
		JSONObject jo = new JSONObject();
		try {
			// The key order here differs from the other methods, which has no effect because JSON
			// object members are unordered.
			jo.put("target_orgUID", target_orgUID);
			jo.put("orgUID", orgUID);
			jo.put("id", id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String url = HttpRequstData.getDecodeStr("http://service.wzq.example:8080/wzqserver/wzqservice", SERVICE_NAME, "&method=removeAlarmList", "&parmJson=",jo.toString());
		System.out.println("-->"+HttpRequstData.forLog(url)); 
		String returnData = null;
		try {
			returnData = HttpRequstData.doRequest(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("-->"+returnData);
		return returnData;
	}
}
