package com.garrivik.http.data;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.garrivik.bean.CorrectResult;
import com.garrivik.http.HttpRequstData;
import com.eldatro.util.Globals;
import com.eldatro.util.MyLog;

import java.net.MalformedURLException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 周边信息、轨迹、设备位置的接口，以及百度的坐标纠偏和地址解析。
 */
public class HttpRequestZbxxClient {

	/**
	 * 周边信息：我所在位置周边的成员，按距离排序分页
	 * orgUserId 企业用户唯一标识
	 * longitude latitude 我的经纬度
	 * online 0离线 1在线 2全部
	 */
	public static String getAmbutisData(String orgUserId, String longitude,
			String latitude, int pageNum, int rowCount, int online) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("orgUID", orgUserId);
			jo.put("longitude", longitude);
			jo.put("latitude", latitude);
			jo.put("pageNum", pageNum);
			jo.put("rowCount", rowCount);
			jo.put("online", online);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		String url = HttpRequstData.getDecodeStr(Globals.HTTP_REQUEST_URL,
				Globals.HTTP_SERVICE_NAME_ZBXX, Globals.HTTP_ZBXX_METHOD,
				Globals.HTTP_ACTION_PARAM, jo.toString());
		return request(url);
	}

	/**
	 * 轨迹：目标用户在起止时间（yyyy-MM-dd HH:mm:ss）之间的位置点，最多rowCount条
	 * type 定位方式：0全部 1GPS 2基站
	 */
	public static String getTrackData(String orgUID, String beginTime,
			String endTime, String target_orgUID, int rowCount, int type) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("orgUID", orgUID);
			jo.put("target_orgUID", target_orgUID);
			jo.put("beginTime", beginTime);
			jo.put("endTime", endTime);
			jo.put("rowCount", rowCount);
			jo.put("type", type);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		String url = HttpRequstData.getDecodeStr(Globals.HTTP_REQUEST_URL,
				Globals.HTTP_SERVICE_NAME_ZBXX, Globals.HTTP_GET_TRACKDATA,
				Globals.HTTP_ACTION_PARAM, jo.toString());
		return request(url);
	}

	/**
	 * 设备（GPS/OBD）的最新位置
	 * deviceOrgUID 设备的唯一标识
	 * orgUID 查看者的唯一标识
	 */
	public static String getOBDPosition(String deviceOrgUID, String orgUID) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("deviceOrgUID", deviceOrgUID);
			jo.put("orgUID", orgUID);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		String url = HttpRequstData.getDecodeStr(Globals.HTTP_REQUEST_URL,
				Globals.HTTP_SERVICE_NAME_OBD, Globals.HTTP_GET_OBD_POSITION,
				Globals.HTTP_ACTION_PARAM, jo.toString());
		return request(url);
	}

	/**
	 * 批量坐标纠偏：coordinate_type 为原坐标类型，转换为百度坐标(4)；
	 * 返回 [{"error":0,"x":base64,"y":base64},...]，顺序与传入相同
	 */
	public static String getAllCorrectData(ArrayList<CorrectResult> list,
			int coordinate_type) {
		StringBuffer x = new StringBuffer();
		StringBuffer y = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				x.append(",");
				y.append(",");
			}
			x.append(list.get(i).getLongitude());
			y.append(list.get(i).getLatitude());
		}
		String url = Globals.HTTP_REQUEST_URL_BAIDU
				+ Globals.HTTP_SERVICE_NAME_BAIDU + coordinate_type
				+ Globals.HTTP_ZBXX_BAIDU + "&mode=1&x=" + x + "&y=" + y;
		return request(url);
	}

	/**
	 * 单个GPS坐标纠偏为百度坐标，返回格式同 getAllCorrectData
	 */
	public static String getAllCorrectDataByOne(GeoPoint p) {
		String url = Globals.HTTP_REQUEST_URL_BAIDU
				+ Globals.HTTP_SERVICE_NAME_BAIDU + 0 + Globals.HTTP_ZBXX_BAIDU
				+ "&mode=1&x=" + (p.getLongitudeE6() / 1E6) + "&y="
				+ (p.getLatitudeE6() / 1E6);
		return request(url);
	}

	/**
	 * 百度地址解析：返回 {"status":"OK","result":{"formatted_address":...}}
	 */
	public static String getAddressByPt(String latitude, String longitude) {
		String url = Globals.targetNameSpace + "geocoder?output=json&location="
				+ latitude + "," + longitude;
		return request(url);
	}

	private static String request(String url) {
		System.out.println("url " + HttpRequstData.forLog(url));
		String returnData = null;
		try {
			returnData = HttpRequstData.doRequest(url);
		} catch (MalformedURLException e1) {
			MyLog.e("error1", e1.getMessage());
			e1.printStackTrace();
		} catch (Exception e) {
			System.out.println("网络问题或是没添加网络权限");
			e.printStackTrace();
		}
		return returnData;
	}
}
