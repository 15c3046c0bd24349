package com.garrivik.http.data;

import com.garrivik.http.HttpRequstData;
import com.eldatro.util.MyLog;

import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

//*****************************************************************
//**********************个人信息******************************
//***************************************************************
public class HttpRequestUserInfoClient {

	private static final String URL = "http://service.wzq.example:8080/wzqserver/wzqservice";

	/*
	 * 我与对方的位置共享状态 -----------@orgUID;//自己的orgUID
	 * -----------@target_orguid;//对方的orgUID
	 * 返回 shareStatus：0 互不共享，1 我共享给他，2 他共享给我，3 互相共享
	 */
	public static String getShareInfo(String orguid, String target_orguid) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("orgUID", orguid);
			jo.put("target_orguid", target_orguid);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		return request("?serviceName=SettingService", "&method=getShareStatus", jo);
	}

	/*
	 * 修改联系人备注 -----------@address_id;//服务器给出的联系人id
	 * -----------@orgUID;//自己的orgUID -----------@remark_name;//备注名称
	 */
	public static String modifyRemark(int address_id, String orguid,
			String remark_name) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("address_id", address_id);
			jo.put("orgUID", orguid);
			jo.put("remark_name", remark_name);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		return request("?serviceName=AddressService", "&method=modifyRemark", jo);
	}

	/*
	 * 获取头像 -----------@orgUID;//自己的orgUID -----------@userKey
	 * 返回 getPhoto：1 有头像（photo_url 头像的路径），0 没有
	 */
	public static String getPortrait(String orguid, String userKey) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("orgUID", orguid);
			jo.put("userKey", userKey);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		return request("?serviceName=UserService", "&method=getPhotoWZT", jo);
	}

	/*
	 * 登记上传到FTP的头像 -----------@orgUID;//自己的orgUID
	 * -----------@photo_url;//FTP上的路径 -----------@userKey 返回 addPhoto：1 成功
	 */
	public static String uploadPortrait(String orguid, String photo_url,
			String userKey) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("orgUID", orguid);
			jo.put("photo_url", photo_url);
			jo.put("userKey", userKey);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		return request("?serviceName=UserService", "&method=addPhotoWZT", jo);
	}

	/*
	 * 修改性别 -----------@orguid -----------@sex;//"1" 男 "0" 女 返回 mdSex：1 成功
	 */
	public static String modifyGender(String orguid, String sex) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("orguid", orguid);
			jo.put("sex", sex);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		return request("?serviceName=UserService", "&method=modifySexWZT", jo);
	}

	/*
	 * 修改个性签名 -----------@autograph;//签名 -----------@orguid 返回 aut：1 成功，0 用户不存在
	 */
	public static String modifySignature(String autograph, String orguid) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("autograph", autograph);
			jo.put("orguid", orguid);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		return request("?serviceName=UserService", "&method=modifyAutographWZT", jo);
	}

	private static String request(String service, String method, JSONObject jo) {
		String url = HttpRequstData.getDecodeStr(URL, service, method,
				"&parmJson=", jo.toString());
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
}
