package com.garrivik.http.data;

import com.garrivik.http.HttpRequstData;
import com.eldatro.util.Globals;
import com.eldatro.util.MyLog;

import java.net.MalformedURLException;

/**
 * 百度地图的web服务
 */
public class HttpBaiduServiceClient {

	/**
	 * 根据经纬度（百度坐标）解析地址：返回 {"status":"OK","result":{"formatted_address":...}}，
	 * 网络出错返回null
	 */
	public static String getAddressByPt(Double latitude, Double longitude) {
		String url = Globals.targetNameSpace + "geocoder?output=json&location="
				+ latitude + "," + longitude;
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
