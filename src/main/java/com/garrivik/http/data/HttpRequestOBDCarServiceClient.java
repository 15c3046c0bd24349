/*
 * Fetches the OBD car lookup data in four steps: all brands, models for a brand, displacements for
 * a brand and model, and default maintenance mileage and capacity for all three. Each method sends
 * one more key than the one before (none, carDrand, then carModel, then displacement), so callers
 * normally pass values chosen from earlier results. All four share the service and method selector
 * constants, build the URL with HttpRequstData.getDecodeStr and send it with
 * HttpRequstData.doRequest. The response is printed and returned raw, or null after a failure.
 */
package com.garrivik.http.data;

import com.garrivik.http.HttpRequstData;

import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestOBDCarServiceClient {
	/**
	 * Starts with "?" because it is the first query piece after the base address; the method
	 * constants start with "&".
	 */
	private static final String SERVICE_NAME="?serviceName=OBDCarService";
	/**
	 * The method name is spelled getAllCarDrand here and must match the server's own spelling.
	 */
	private static final String GET_ALL_CAR_BRAND="&method=getAllCarDrand";
	private static final String GET_CAR_MODEL_BY_CAR_BRAND="&method=getCarModelByCarDrand";//根据品牌得到车型
	private static final String GET_DISPLACEMENT="&method=getDisplacement";//根据品牌车型得到排量
	private static final String GET_HKILOMETERS_AND_KCAPACITY="&method=getHkilometersAndkcapacity";

    /**
     * 获取所有的汽车品牌
     */
	public static String getAllCarDrand() {
        // No keys are added, so the parameter is an empty JSON object and no JSONException can
        // arise; that is why this method has no try around it.
        JSONObject jo = new JSONObject();
        String url=
			HttpRequstData.getDecodeStr("http://api.service.example:8080/wzqserver/wzqservice",
					SERVICE_NAME, GET_ALL_CAR_BRAND, "&parmJson=", jo.toString());
        System.out.println("-->"+HttpRequstData.forLog(url));
		String returnData = null;
		try {
			returnData = HttpRequstData.doRequest(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The response is printed even on failure, where it shows as "-->: null".
		System.out.println("-->: "+returnData);
		return returnData;
	}

    /**
     * 根据用户选择的品牌获取所有型号
     */
	public static String getCarModelByCarDrand(String carDrand){
		JSONObject jo = new JSONObject();
		try {
			// The brand key is spelled carDrand, matching the server's spelling.
			jo.put("carDrand", carDrand);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        String url=
                HttpRequstData.getDecodeStr("http://api.service.example:8080/wzqserver/wzqservice",
                		SERVICE_NAME, GET_CAR_MODEL_BY_CAR_BRAND, "&parmJson=", jo.toString());
        System.out.println("-->"+HttpRequstData.forLog(url));
		String returnData = null;
		try {
			returnData = HttpRequstData.doRequest(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("-->: "+returnData);
		return returnData;
	}

    /**
     * 根据用户选择的品牌型号获取所有排量
     */
	public static String getDisplacement(String carDrand,String carModel){
		JSONObject jo = new JSONObject();
		try {
			jo.put("carDrand", carDrand);
			// The model is added next to the brand, so the server can narrow displacements to that
			// pair.
			jo.put("carModel", carModel);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        String url=
                HttpRequstData.getDecodeStr("http://api.service.example:8080/wzqserver/wzqservice",
                		SERVICE_NAME, GET_DISPLACEMENT, "&parmJson=", jo.toString());
        System.out.println("-->"+HttpRequstData.forLog(url));
		String returnData = null;
		try {
			returnData = HttpRequstData.doRequest(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("-->: "+returnData);
		return returnData;
	}

    /**
     * 根据用户选择的品牌型号排量获取默认保养公里数和容量
     */
	public static String getHkilometersAndkcapacity(String carDrand,String carModel,String displacement){
		JSONObject jo = new JSONObject();
		try {
			jo.put("carDrand", carDrand);
			jo.put("carModel", carModel);
			// The displacement joins brand and model; all three are needed to find the default
			// mileage and capacity.
			jo.put("displacement", displacement);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        String url=
                HttpRequstData.getDecodeStr("http://api.service.example:8080/wzqserver/wzqservice",
                		SERVICE_NAME, GET_HKILOMETERS_AND_KCAPACITY, "&parmJson=", jo.toString());
        System.out.println("-->"+HttpRequstData.forLog(url));
		String returnData = null;
		try {
			returnData = HttpRequstData.doRequest(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("-->: "+returnData);
		// Raw response text or null; callers parse it themselves.
		return returnData;
	}
	
	
	
}
