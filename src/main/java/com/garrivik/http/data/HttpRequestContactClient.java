package com.garrivik.http.data;

import com.garrivik.http.HttpRequstData;
import com.eldatro.util.MyLog;

import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

//*****************************************************************
//**********************通讯录******************************
//***************************************************************
public class HttpRequestContactClient {
	/*
	 * @name:姓名
	 * @Mobile:手机号
	 * */
	public static String addcontactbyphone(String name,String mobile,String sort_key,String orguid,String userKey) {
		// orguid is sent under the key orgUID, the same casing the fence client uses.
		JSONObject jo = new JSONObject();
		try {
			jo.put("name", name);
			jo.put("mobile", mobile);
			jo.put("sort_key", sort_key);
			jo.put("orgUID", orguid);
			jo.put("userKey", userKey);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		// Unlike the fence client, the service query part is written inline here rather than held
		// in a constant, so changing the service name means editing each method.
		String url = HttpRequstData.getDecodeStr("http://service.wzq.example:8080/wzqserver/wzqservice", "?serviceName=AddressService",
				"&method=addAddress", "&parmJson=", jo.toString());
		// Only the URL passed through forLog is printed; the response is returned without being
		// logged.
		System.out.println("url " + HttpRequstData.forLog(url));
		String returnData = null;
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

	public static String invitecontactbyphone(String name, String mobile,
			String sort_key, String orguid, String userKey) {
		// This sends the same five fields as addcontactbyphone, and only the server method name
		// differs, so both calls take identical arguments.
		JSONObject jo = new JSONObject();
		try {
			jo.put("name", name);
			jo.put("mobile", mobile);
			jo.put("sort_key", sort_key);
			jo.put("orgUID", orguid);
			jo.put("userKey", userKey);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		String url = HttpRequstData.getDecodeStr(
				"http://service.wzq.example:8080/wzqserver/wzqservice", "?serviceName=AddressService",
				"&method=invite", "&parmJson=", jo.toString());
		System.out.println("url " + HttpRequstData.forLog(url));
		String returnData = null;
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

	/*
	 * @address_id;//服务器给出的联系人id
	 * */
	public static String deletecontact(int address_id, String orguid,
			String userKey) {
		JSONObject jo = new JSONObject();
		try {
			// address_id is an int in the JSON body, while circle ids elsewhere in this class are
			// sent as strings.
			jo.put("address_id", address_id);
			jo.put("orgUID", orguid);
			jo.put("userKey", userKey);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		String url = HttpRequstData.getDecodeStr(
				"http://service.wzq.example:8080/wzqserver/wzqservice", "?serviceName=AddressService",
				"&method=deleteAddress", "&parmJson=", jo.toString());
		System.out.println("url " + HttpRequstData.forLog(url));
		String returnData = null;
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

	/*
	 * @address_id;//服务器给出的联系人id
	 * */
	public static String addhomepage(int address_id, String orguid,
			String userKey,String target_orguid) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("address_id", address_id);
			jo.put("orgUID", orguid);
			// This key is spelled target_orguid in lower case, unlike orgUID beside it. Keep that
			// spelling when editing, since it is the exact name sent over the wire.
			jo.put("target_orguid", target_orguid);
			jo.put("userKey", userKey);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		String url = HttpRequstData.getDecodeStr(
				"http://service.wzq.example:8080/wzqserver/wzqservice", "?serviceName=AddressService",
				"&method=addToIndex", "&parmJson=", jo.toString());
		System.out.println("url " + HttpRequstData.forLog(url));
		String returnData = null;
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

	/*
	 * ##########获取个人联系人列表-----------@orgUID;//个人orgUID
	 * -----------@userKey
	 */
	public static String getcontactlist(String orguid, String userKey) {
		JSONObject jo = new JSONObject();
		try {
			// Only the caller's identifiers are sent. The list request has no paging fields,
			// unlike the circle queries below.
			jo.put("orgUID", orguid);
			jo.put("userKey", userKey);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		String url = HttpRequstData.getDecodeStr(
				"http://service.wzq.example:8080/wzqserver/wzqservice", "?serviceName=AddressService",
				"&method=getAddressList", "&parmJson=", jo.toString());
		System.out.println("url " + HttpRequstData.forLog(url));
		String returnData = null;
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

	/*
	 * ##############################获取企业群列表#############################-----------@orgUID;//个人orgUID
	 * -----------@circle_id;//要获取的圈子id -----------@pageNum;//页码 -----------@rowCount;// 每页多少条
	 * -----------@longitude;// 当前经度 -----------@latitude;// 当前纬度 -----------@userKey
	 */
	public static String getcontactgrouplist(String orguid, String circle_id,
			int pageNum, int rowCount, String longitude, String latitude,
			String userKey) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("orgUID", orguid);
			jo.put("circle_id", circle_id);
			// pageNum and rowCount are passed through unchecked, so zero or negative values reach
			// the server as given.
			jo.put("pageNum", pageNum);
			jo.put("rowCount", rowCount);
			// Coordinates arrive and are sent as strings here, so no number formatting happens on
			// this side, whereas the fence client sends them as numbers.
			jo.put("longitude", longitude);
			jo.put("latitude", latitude);
			jo.put("userKey", userKey);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		// The service switches to CircleService from here on, while the base address stays the
		// same.
		String url = HttpRequstData.getDecodeStr(
				"http://service.wzq.example:8080/wzqserver/wzqservice", "?serviceName=CircleService",
				"&method=ListCircleByID", "&parmJson=", jo.toString());
		System.out.println("url " + HttpRequstData.forLog(url));
		String returnData = null;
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

	/*
	 * ##################################加入企业群##################################
	 * -----------@orgUID;//个人orgUID -----------@circle_id;//要加入的圈子id
	 * -----------@userKey
	 */
	public static String addgroup(String orguid, String circle_id, String userKey) {
		JSONObject jo = new JSONObject();
		try {
			// circle_id is put first here, but member order in a JSON object carries no meaning.
			jo.put("circle_id", circle_id);
			jo.put("orgUID", orguid);
			jo.put("userKey", userKey);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		String url = HttpRequstData.getDecodeStr(
				"http://service.wzq.example:8080/wzqserver/wzqservice", "?serviceName=CircleService",
				"&method=joinCircle", "&parmJson=", jo.toString());
		System.out.println("url " + HttpRequstData.forLog(url));
		String returnData = null;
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

	/*
	 * ##################################退出企业群##################################
	 * -----------@orgUID;//个人orgUID -----------@circle_id;//企业群id
	 * -----------@userKey
	 */
	public static String exitgroup(String orguid, String circle_id,
			String userKey) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("circle_id", circle_id);
			jo.put("orgUID", orguid);
			jo.put("userKey", userKey);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		String url = HttpRequstData.getDecodeStr(
				"http://service.wzq.example:8080/wzqserver/wzqservice", "?serviceName=CircleService",
				"&method=withdrawn", "&parmJson=", jo.toString());
		System.out.println("url " + HttpRequstData.forLog(url));
		String returnData = null;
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

	/*
	 * ##############################搜索群列表#############################-----------@orgUID
	 * -----------@circle_id -----------@pageNum;//页码 -----------@rowCount;// 每页多少条
	 * -----------@longitude;// 当前经度 -----------@latitude;// 当前纬度 -----------@name;//
	 * 要搜索的群名称 -----------@userKey
	 */
	public static String searchForGroup(String orguid, String circle_id,
			int pageNum, int rowCount, String longitude, String latitude,
			String userKey,String name) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("orgUID", orguid);
			jo.put("circle_id", circle_id);
			jo.put("pageNum", pageNum);
			jo.put("rowCount", rowCount);
			jo.put("longitude", longitude);
			jo.put("latitude", latitude);
			jo.put("userKey", userKey);
			// name is the only field added beyond getcontactgrouplist's payload, and the server
			// method becomes ListCircleDimByID instead of ListCircleByID.
			jo.put("name", name);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		String url = HttpRequstData.getDecodeStr(
				"http://service.wzq.example:8080/wzqserver/wzqservice", "?serviceName=CircleService",
				"&method=ListCircleDimByID", "&parmJson=", jo.toString());
		System.out.println("url " + HttpRequstData.forLog(url));
		String returnData = null;
		try {
			// As in the other methods, any thrown exception ends with returnData still null.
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
