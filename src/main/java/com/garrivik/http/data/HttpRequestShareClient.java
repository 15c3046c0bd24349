/*
 * Builds and sends rights-sharing requests to the same remote endpoint the setting client uses.
 * Each method assembles a JSONObject and turns it into a URL with HttpRequstData.getDecodeStr,
 * giving it a service and method name. It logs the URL through HttpRequstData.forLog and returns
 * the response text from HttpRequstData.doRequest, or null if that call throws. Granting and
 * deleting rights go to SettingService, while the two listing calls go to SearchService. Payload
 * shapes differ from method to method, so a method name and its JSON layout must be changed
 * together.
 */
package com.garrivik.http.data;

import android.util.Log;

import com.garrivik.http.HttpRequstData;
import com.eldatro.util.MyLog;

import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestShareClient {

	/**
	 * 对别人拥有的分享数据进行管理
	 * @param orgUserId  拥有者ID  （要管理的组别的拥有者）
	 * @param target_orgUID 被分享者ID （要管理的组别的被分享者）
	 * @param rights_position  位置分享
	 * @param rights_track  轨迹分享
	 * @param userKey  操作人 Userkey
	 *  @return
	 */
	public static String addShareData(String orgUserId,String  target_orgUID, int rights_diary, int rights_position,int rights_track,String userKey,String username,String target_username) {
		// The three rights flags and the target's details are nested in one object, which is sent
		// as the only element of a JSONArray under rights, so manageRight receives a list even for
		// a single target. The owner key is spelled orgUID here, not orguid as in the setting
		// client.
		JSONObject jo = new JSONObject();
		try {
			jo.put("orgUID", orgUserId);
			jo.put("userKey", userKey);
			JSONObject joIn = new JSONObject();
			joIn.put("rights_diary", rights_diary);
			joIn.put("rights_position", rights_position);
			joIn.put("rights_track", rights_track);
			joIn.put("target_orgUID", target_orgUID);
			joIn.put("username", username);
			joIn.put("target_username", target_username);
			JSONArray arr = new JSONArray();
			arr.put(joIn);
			
			jo.put("rights", arr);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		String url =  HttpRequstData.getDecodeStr("http://api.tracker.example:8080/wzqserver/wzqservice","?serviceName=SettingService","&method=manageRight","&parmJson=",jo.toString());
		// Logs through android.util.Log with the tag ShareClient, not through standard output.
		Log.i("ShareClient", "url is "+HttpRequstData.forLog(url));

		String returnData = null;
		try {
			returnData = HttpRequstData.doRequest(url);
		} catch (MalformedURLException e) {
			MyLog.e("error1", e.getMessage());
			e.printStackTrace();
		}catch (Exception e) {
			System.out.println("网络问题或是没添加网络权限");
			e.printStackTrace();
		}
		return returnData;
	}
	
	/**
	 * 显示分享的数据（从 拥有者--》被分享者）
	 * @param m_orgUID
	 * @param pageNum 页数
	 * @param rowCount 页大小
	 *  @return
	 */
	public static String showShareDataP(String m_orgUID,String  p_orgUID, int pageNum, int rowCount, String userKey) {
		// Lists rights through getRights_p2m, paged by pageNum and rowCount sent as JSON numbers.
		// Both m_orgUID and p_orgUID are put into the payload.
		JSONObject jo = new JSONObject();
		try {
			jo.put("m_orgUID",m_orgUID);
			jo.put("p_orgUID", p_orgUID);
			jo.put("pageNum",pageNum);
			jo.put("rowCount", rowCount);
			jo.put("userKey", userKey);
			
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		String url =  HttpRequstData.getDecodeStr("http://api.tracker.example:8080/wzqserver/wzqservice","?serviceName=SearchService",
				"&method=getRights_p2m","&parmJson=",jo.toString());
		System.out.println(HttpRequstData.forLog(url));
		String returnData = null;
		try {
			returnData = HttpRequstData.doRequest(url);
		} catch (MalformedURLException e) {
			MyLog.e("error1", e.getMessage());
			e.printStackTrace();
		}catch (Exception e) {
			System.out.println("网络问题或是没添加网络权限");
			e.printStackTrace();
		}
		return returnData;
	}
	
	/**
	 * 显示分享的数据（从 被分享者--》拥有者）
	 * @param m_orgUID
	 * @param pageNum 页数
	 * @param rowCount 页大小
	 * @param userKey
	 *  @return
	 */
	public static String showShareDataM(String m_orgUID, String p_orgUID,int pageNum, int rowCount, String userKey) {
		// Calls getRights_m2p. p_orgUID is put as null, and JSONObject.put removes a key given
		// null, so this payload never contains that key.
		JSONObject jo = new JSONObject();
		try {
			jo.put("m_orgUID",m_orgUID);
			jo.put("p_orgUID", null);
			jo.put("pageNum",pageNum);
			jo.put("rowCount", rowCount);
			jo.put("userKey", userKey);
			
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		String url =  HttpRequstData.getDecodeStr("http://api.tracker.example:8080/wzqserver/wzqservice","?serviceName=SearchService","&method=getRights_m2p","&parmJson=",jo.toString());
		System.out.println(HttpRequstData.forLog(url));
		String returnData = null;
		try {
			returnData = HttpRequstData.doRequest(url);
		} catch (MalformedURLException e) {
			MyLog.e("error1", e.getMessage());
			e.printStackTrace();
		}catch (Exception e) {
			System.out.println("网络问题或是没添加网络权限");
			e.printStackTrace();
		}
		return returnData;
	}
	
	/**
	 * 删除权限
	 * @param id  权限ID
	 * @param orgUID
	 * @param userKey
	 * @return
	 */
	public static String deleteShareData(int id, String orgUID,String userKey) {
		// id goes in as a JSON number, while orgUID and userKey go in as strings.
		JSONObject jo = new JSONObject();
		try {
			jo.put("orgUID", orgUID);
			jo.put("id", id);
			jo.put("userKey", userKey);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		String url =  HttpRequstData.getDecodeStr("http://api.tracker.example:8080/wzqserver/wzqservice","?serviceName=SettingService","&method=deleteRight","&parmJson=",jo.toString());
		System.out.println(HttpRequstData.forLog(url));
		String returnData = null;
		try {
			// The timing covers only doRequest. For example, a start of 1000 and an end of 1250
			// prints 250. If doRequest throws, both the print and the assignment are skipped, and
			// returnData stays null.
			long m_Time0 = System.currentTimeMillis();
			returnData = HttpRequstData.doRequest(url);
			long m_Time1  = System.currentTimeMillis();
			long time = m_Time1 - m_Time0;
			System.out.println("the time is = "+ time);
		} catch (MalformedURLException e) {
			MyLog.e("error1", e.getMessage());
			e.printStackTrace();
		}catch (Exception e) {
			System.out.println("网络问题或是没添加网络权限");
			e.printStackTrace();
		}
		return returnData;
	}

	/**
	 * 对分享对象管理权限
	 * @param orgUID
	 * @param userKey
	 * @param target_orgUID
	 * @param mobile
	 * @param rights_diary
	 * @param rights_position
	 * @param rights_track
	 * @param position_validate
	 * @param username
	 * @param target_username
	 * @param type
	 * @return
	 */
	public static String addShareManage(String orgUID,String userKey, String target_orgUID,String mobile, int rights_diary, int rights_position,int rights_track, String position_validate, String username, String target_username, int type){
		// Unlike addShareData, rights is put as one plain JSONObject, not wrapped in an array. A
		// top-level type number is added, along with mobile and position_validate inside rights;
		// this is the shape sent to manageRight2.
		JSONObject jo = new JSONObject();
		try {
			jo.put("orgUID", orgUID);
			jo.put("userKey", userKey);
			jo.put("type", type);
			JSONObject joIn = new JSONObject();
			joIn.put("rights_diary", rights_diary);
			joIn.put("rights_position", rights_position);
			joIn.put("rights_track", rights_track);
			joIn.put("target_orgUID", target_orgUID);
			joIn.put("mobile", mobile);
			joIn.put("position_validate", position_validate);
			joIn.put("username", username);
			joIn.put("target_username", target_username);
			jo.put("rights", joIn);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		String url =  HttpRequstData.getDecodeStr("http://api.tracker.example:8080/wzqserver/wzqservice","?serviceName=SettingService","&method=manageRight2","&parmJson=",jo.toString());
		Log.i("ShareClient", "url is "+HttpRequstData.forLog(url));

		String returnData = null;
		try {
			returnData = HttpRequstData.doRequest(url);
		} catch (MalformedURLException e) {
			MyLog.e("error1", e.getMessage());
			e.printStackTrace();
		}catch (Exception e) {
			System.out.println("网络问题或是没添加网络权限");
			e.printStackTrace();
		}
		return returnData;
	
	}
	
}
