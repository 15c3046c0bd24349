/*
 * Static wrappers for a remote OBD web service. Each method puts its arguments into a JSON object
 * under the keys the server expects. It passes the base address, a serviceName, a method name and
 * that JSON text to HttpRequstData.getDecodeStr to form one request URL, then sends it with
 * HttpRequstData.doRequest and returns the reply text unparsed. The methods share no state and can
 * be called in any order. Every failure is caught and logged, so the result is null when the
 * request throws.
 */
package com.garrivik.http.data;

import com.garrivik.bean.ObdDevice;
import com.garrivik.bean.RealtimeData;
import com.garrivik.http.HttpRequstData;
import com.eldatro.util.MyLog;

import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields or instances; every member is a public static method that waits for its request
 * to finish and returns the server's reply as a String, leaving JSON parsing to the caller.
 */
public class HttpRequestOBDClient {

	/**
	 * http_添加OBD设备
	 * 
	 * @param orgUID 用户唯一编号
	 * @param deviceId 设备IMEI号码
	 * @param btAddr 蓝牙地址
	 * @param obdName OBD设备名称
	 * @return
	 */
	public static String requestAddOBDEqu(String orgUID,String deviceId, String btAddr,String obdName){
		// A new JSONObject is built on each call, so concurrent calls do not share payloads; the
		// keys ("IMEI", "blu_address", "obd_name") are what goes on the wire, so renaming a
		// parameter is harmless but renaming a key changes the request.
		JSONObject jo = new JSONObject();
		// If any put throws, the keys after it are skipped, yet the method still goes on and sends
		// the partial object; the failure shows only in the log.
		try{
			jo.put("orgUID", orgUID);
			jo.put("IMEI", deviceId);
			jo.put("blu_address", btAddr);
			jo.put("obd_name", obdName);
		}catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		
		// The five pieces are handed over in a fixed order: base address, service name, method
		// name, parameter prefix, then the JSON text. Every method in this class differs only in
		// the service/method strings and in the JSON it builds, and how the pieces are joined or
		// encoded is left to getDecodeStr.
		String url = HttpRequstData.getDecodeStr("http://service.obd-cloud.example:8080/wzqserver/wzqservice",
                            "?serviceName=OBDService", "&method=addOBDUseDevice", "&parmJson=", jo.toString());
		// The URL is printed through HttpRequstData.forLog, while the reply below is printed as
		// received.
		System.out.println("-->"+HttpRequstData.forLog(url));
		// Stays null when doRequest throws, so callers must read null as a failed call rather than
		// an empty reply.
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
		
		System.out.println("-->: "+returnData);
		return returnData;
	}
	
	/**
	 * http_添加OBD和GPS设备
	 * 
	 * @param orgUID 用户唯一编号
	 * @param deviceId 设备IMEI号码
	 * @param simId SIM卡号
	 * @param obdName OBD设备名称
	 * @return
	 */
	public static String requestAddOBDAndGPSEqu(String orgUID, String deviceId, String simId, String obdName) {
		// Same flow as requestAddOBDEqu, but the payload carries "SIM" in place of "blu_address"
		// and calls addOBDAndGPS.
		JSONObject jo = new JSONObject();
		try{
			jo.put("orgUID", orgUID);
			jo.put("IMEI", deviceId);
			jo.put("SIM", simId);
			jo.put("obd_name", obdName);
		}catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}

		String url = HttpRequstData.getDecodeStr("http://service.obd-cloud.example:8080/wzqserver/wzqservice",
				"?serviceName=OBDService", "&method=addOBDAndGPS", "&parmJson=", jo.toString());
		System.out.println("-->"+HttpRequstData.forLog(url));
		String returnData = null;
		try {
			returnData = HttpRequstData.doRequest(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}

		System.out.println("-->: "+returnData);
		return returnData;
	}
	
	/**
	 * http_删除OBD、绑定设备用户
	 * 
	 * @param orgUID 用户唯一编号
	 * @return
	 */
	public static String requestDelOBDEqu(String orgUID){
		// Sends only orgUID, so the request names no particular device; which records delOBDDevice
		// removes is decided by the server from the user alone.
		JSONObject jo = new JSONObject();
		try{
			jo.put("orgUID", orgUID);
		}catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		String url = HttpRequstData.getDecodeStr("http://service.obd-cloud.example:8080/wzqserver/wzqservice",
                            "?serviceName=OBDService", "&method=delOBDDevice", "&parmJson=", jo.toString());
		System.out.println("-->"+HttpRequstData.forLog(url));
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
		
		System.out.println("-->: "+returnData);
		return returnData;
	}
	
	/**
	 * http_删除obd、gps设备
	 * @param orgUID
	 * @param type
	 * @return
	 */
	public static String requestDelOBDAndGPSEqu(String orgUID, int type) {
		// type goes out as a JSON number and is not checked here; its accepted values are whatever
		// delOBDAndGPS understands.
		JSONObject jo = new JSONObject();
		try{
			jo.put("orgUID", orgUID);
			jo.put("type", type);
		}catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		String url = HttpRequstData.getDecodeStr("http://service.obd-cloud.example:8080/wzqserver/wzqservice",
				"?serviceName=OBDService", "&method=delOBDAndGPS", "&parmJson=", jo.toString());
		System.out.println("-->"+HttpRequstData.forLog(url));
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

		System.out.println("-->: "+returnData);
		return returnData;
	}
	
	/**
	 * http_查询OBD设备信息
	 * 
	 * @param orgUID 用户唯一编号
	 * @return
	 */
	public static String requestOBDEquList(String orgUID){
		// Returns the raw device list text; a null result means the request threw, not that the
		// user has no devices.
		JSONObject jo = new JSONObject();
		try{
			jo.put("orgUID", orgUID);
		}catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		
		String url = HttpRequstData.getDecodeStr("http://service.obd-cloud.example:8080/wzqserver/wzqservice",
                            "?serviceName=OBDService", "&method=getOBDList", "&parmJson=", jo.toString());
		System.out.println("-->: "+HttpRequstData.forLog(url));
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
		
		System.out.println("-->: "+returnData);
		return returnData;
	}
	
	/**
	 * http_数据同步网关
	 * 
	 * @param data 请求参数
	 * @return
	 */
	public static String requestSyncOBDData(String data){
		// No JSONObject is built here: data is passed through as the parmJson value exactly as
		// given, so the caller must supply already-serialized JSON, and this method has no
		// JSONException path.
		String url = HttpRequstData.getDecodeStr("http://service.obd-cloud.example:8080/wzqserver/wzqservice",
                            "?serviceName=OBDService", "&method=addCarFuel", "&parmJson=", data);
		System.out.println("-->: "+HttpRequstData.forLog(url));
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
		
		System.out.println("-->: "+returnData);
		return returnData;
	}
	
	/**
	 * http_故障信息同步网关
	 * 
	 * @param data 请求参数
	 * @return
	 */
	public static String requestSyncOBDFaultCode(String data){
		// Like requestSyncOBDData, the caller's string is sent verbatim as parmJson, here to
		// addObdRealFault.
		String url = HttpRequstData.getDecodeStr("http://service.obd-cloud.example:8080/wzqserver/wzqservice",
                            "?serviceName=OBDService", "&method=addObdRealFault", "&parmJson=", data);
		System.out.println("-->: "+HttpRequstData.forLog(url));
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
		
		System.out.println("-->: "+returnData);
		return returnData;
	}
	
	/**
	 * http_实时数据同步网关
	 * 
	 * @param trip 实体类数据
	 * @return
	 */
	public static String requestSyncCurrent(RealtimeData trip) {
		// trip must not be null: the first getter call would throw a NullPointerException, which
		// the JSONException catch below does not handle, so it escapes this method.
		JSONObject jo = new JSONObject();
		try{
			// Key casing follows the server and is not uniform ("avgfuel" beside "avgFuel2"); keep
			// each key as written when adding fields.
			jo.put("mobileTime", trip.getMobileTime());
			jo.put("deviceId", trip.getDeviceId());
			jo.put("distance", trip.getDistance());
			jo.put("fuel", trip.getFuel());
			jo.put("avgfuel", trip.getAvgFuel());
			jo.put("tripTime", trip.getTripTime());
			jo.put("idleTime", trip.getIdleTime());
			jo.put("stopTime", trip.getStopTime());
			jo.put("fuelCorrection", trip.getFuelCorrection());
			jo.put("calculateType", trip.getCalculateType());
			jo.put("fixRate", trip.getFixRate());
			jo.put("fuel2", trip.getFuel2());
			jo.put("avgFuel2", trip.getAvgFuel2());
		}catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		String url = HttpRequstData.getDecodeStr("http://service.obd-cloud.example:8080/wzqserver/wzqservice",
                            "?serviceName=OBDService", "&method=addActualtimeCarFuel", "&parmJson=", jo.toString());
		System.out.println("-->: "+HttpRequstData.forLog(url));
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

		System.out.println("-->: "+returnData);
		return returnData;
	}
	
	/**
	 * http_通过手机时间获取OBD云上的数据
	 * @param deviceId 设备IMEI号码
	 * @param startTime 手机时间
	 * @return
	 */
	public static String requestGetOBDData(String deviceId, long startTime) {
		// This overload sends one point in time under "mobileTime" to getCarFuel; startTime is a
		// long and is written as a JSON number.
		JSONObject jo = new JSONObject();
		try{
			jo.put("deviceId", deviceId);
			jo.put("mobileTime", startTime);
		}catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}

		String url = HttpRequstData.getDecodeStr("http://service.obd-cloud.example:8080/wzqserver/wzqservice",
                            "?serviceName=OBDService", "&method=getCarFuel", "&parmJson=", jo.toString());
		System.out.println("-->: "+HttpRequstData.forLog(url));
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

		System.out.println("-->: "+returnData);
		return returnData;
	}
	
	/**
	 * http_通过手机时间段获取OBD云上的数据
	 * @param deviceId 设备IMEI号码
	 * @param firstTime 开始时间
	 * @param endTime 结束时间
	 * @return
	 */
	public static String requestGetOBDData(String deviceId, long firstTime, long endTime) {
		// Chosen over the two-argument overload by argument count; it sends a range as "firstTime"
		// and "endTime" to getCarFuelByTime, with no check that firstTime is not after endTime.
		JSONObject jo = new JSONObject();
		try{
			jo.put("deviceId", deviceId);
			jo.put("firstTime", firstTime);
			jo.put("endTime", endTime);
		}catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}

		String url = HttpRequstData.getDecodeStr("http://service.obd-cloud.example:8080/wzqserver/wzqservice",
                            "?serviceName=OBDService", "&method=getCarFuelByTime", "&parmJson=", jo.toString());
		System.out.println("-->: "+HttpRequstData.forLog(url));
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

		System.out.println("-->: "+returnData);
		return returnData;
	}
	
	/**
	 * http_意见反馈
	 * @param orgUID 用户唯一ID
	 * @param feedback 意见反馈信息
	 * @return
	 */
	public static String requestFeedback(String orgUID, String feedback) {
		// Goes to OBDOpinionService rather than OBDService; the feedback text is sent under the
		// key "opinion".
		JSONObject jo = new JSONObject();
		try{
			jo.put("orgUID", orgUID);
			jo.put("opinion", feedback);
		}catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}

		String url = HttpRequstData.getDecodeStr("http://service.obd-cloud.example:8080/wzqserver/wzqservice",
                            "?serviceName=OBDOpinionService", "&method=opinionFeedback", "&parmJson=", jo.toString());
		System.out.println("-->: "+HttpRequstData.forLog(url));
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

		System.out.println("-->: "+returnData);
		return returnData;
	}
	
	/**
	 * http_设置当前使用的OBD设备
	 * 
	 * @param orgUID 用户唯一编号
	 * @return
	 */
	public static String requestSetDefault(String orgUID){
		// Sends only orgUID to setUseOBD; no device identifier is included, so the device chosen
		// is left to the server.
		JSONObject jo = new JSONObject();
		try{
			jo.put("orgUID", orgUID);
		}catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		String url = HttpRequstData.getDecodeStr("http://service.obd-cloud.example:8080/wzqserver/wzqservice",
                            "?serviceName=OBDService", "&method=setUseOBD", "&parmJson=", jo.toString());
		System.out.println("-->: "+HttpRequstData.forLog(url));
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

		System.out.println("-->: "+returnData);
		return returnData;
	}
	
	/**
	 * http_保存OBD设备设置
	 * 
	 * @param device
	 * @return
	 */
	public static String requestSaveSetting(ObdDevice device) {
		// device must not be null, since a NullPointerException from its getters is not caught.
		// The record is addressed by IMEI alone, with no orgUID, and each getter maps to a
		// differently named key (getMaintainAlert to "mai_distance", getEmissions to
		// "displacement").
		JSONObject jo = new JSONObject();
		try{
			jo.put("IMEI", device.getDeviceId());
			jo.put("obdName", device.getObdName());
			jo.put("car_drand_id", device.getCarBrand());
			jo.put("car_model_id", device.getCarType());
			jo.put("car_shop_id", device.getStore4S());
			jo.put("mai_distance", device.getMaintainAlert());
			jo.put("start_time", device.getMaintainTime());
			jo.put("displacement", device.getEmissions());
			jo.put("grade", device.getFuelType());
		}catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		// Same five-piece URL as elsewhere, written on one line, calling setOBDDevice.
		String url = HttpRequstData.getDecodeStr("http://service.obd-cloud.example:8080/wzqserver/wzqservice", "?serviceName=OBDService", "&method=setOBDDevice", "&parmJson=", jo.toString());
		System.out.println("-->: "+HttpRequstData.forLog(url));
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

		System.out.println("-->: "+returnData);
		return returnData;
	}
	
	/**
	 * http_写入维修保养记录
	 * @param imei 设备IMEI号
	 * @param datetime 时间
	 * @param address 4s店位置
	 * @param particulars 维修信息
	 * @return
	 */
	public static String requestWriteRecord(String imei, String datetime,
			String address, String particulars) {
		// Uses lowercase "imei", unlike the "IMEI" key used by the device methods; datetime is
		// passed as a String and its format is not checked here.
		JSONObject jo = new JSONObject();
		try{
			jo.put("imei", imei);
			jo.put("datetime", datetime);
			jo.put("address", address);
			jo.put("particulars", particulars);
		}catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		String url = HttpRequstData.getDecodeStr("http://service.obd-cloud.example:8080/wzqserver/wzqservice",
                            "?serviceName=OBDRepairRecordService", "&method=addRepairRecord", "&parmJson=", jo.toString());
		System.out.println("-->: "+HttpRequstData.forLog(url));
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

		System.out.println("-->: "+returnData);
		return returnData;
	}
	
	/**
	 * http_查询维修保养记录
	 * @param imei 设备IMEI号
	 * @param first 起始时间
	 * @param end 结束时间
	 * @return
	 */
	public static String requestDisplayRecord(String imei, String first,
			String end) {
		// first and end are Strings sent as given to getRepairRecord on OBDRepairRecordService; no
		// ordering or format check is done.
		JSONObject jo = new JSONObject();
		try{
			jo.put("imei", imei);
			jo.put("first", first);
			jo.put("end", end);
		}catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		String url = HttpRequstData.getDecodeStr("http://service.obd-cloud.example:8080/wzqserver/wzqservice",
                            "?serviceName=OBDRepairRecordService", "&method=getRepairRecord", "&parmJson=", jo.toString());
		System.out.println("-->: "+HttpRequstData.forLog(url));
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

		System.out.println("-->: "+returnData);
		return returnData;
	}
	
	/**
	 * http_查询错误码提示内容
	 * @param faultCode
	 * @return
	 */
	public static String requestFaultDetails(String faultCode) {
		// Sends one fault code to getObdFaultdetails; the reply text is returned unparsed.
		JSONObject jo = new JSONObject();
		try{
			jo.put("faultCode", faultCode);
		}catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}

		String url = HttpRequstData.getDecodeStr("http://service.obd-cloud.example:8080/wzqserver/wzqservice",
                            "?serviceName=OBDService", "&method=getObdFaultdetails", "&parmJson=", jo.toString());
		System.out.println("-->: "+HttpRequstData.forLog(url));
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

		System.out.println("-->: "+returnData);
		return returnData;
	}
	
	/**
	 * http_删除维修保养记录
	 * @param id
	 * @return
	 */
	public static String delRepairRecord(int id) {
		// id is an int, so it goes out as a JSON number; requestDelMyOBDShare takes a String id,
		// which goes out as a JSON string.
		JSONObject jo = new JSONObject();
		try{
			jo.put("id", id);
		}catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}

		String url = HttpRequstData.getDecodeStr("http://service.obd-cloud.example:8080/wzqserver/wzqservice",
                            "?serviceName=OBDRepairRecordService", "&method=deleteRepairRecord", "&parmJson=", jo.toString());
		System.out.println("-->: "+HttpRequstData.forLog(url));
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

		System.out.println("-->: "+returnData);
		return returnData;
	}
	
	/**
	 * http_查询OBD共享_我的共享
	 * @param orgUID
	 * @param first
	 * @param end
	 * @return
	 */
	public static String requestDisplayMyOBDShare(String orgUID, String first, String end) {
		// Lists the caller's own shares from OBDShareService getShare within the first/end bounds,
		// passed as Strings.
		JSONObject jo = new JSONObject();
		try{
			jo.put("orgUID", orgUID);
			jo.put("first", first);
			jo.put("end", end);
		}catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		String url = HttpRequstData.getDecodeStr("http://service.obd-cloud.example:8080/wzqserver/wzqservice",
                            "?serviceName=OBDShareService", "&method=getShare", "&parmJson=", jo.toString());
		System.out.println("-->: "+HttpRequstData.forLog(url));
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

		System.out.println("-->: "+returnData);
		return returnData;
	}
	
	/**
	 * http_添加OBD共享_我的共享
	 * @param orgUID
	 * @param imei
	 * @param username
	 * @param target_orgUID
	 * @param target_username
	 * @param update_datetime
	 * @return
	 */
	public static String requestAddMyOBDShare(String orgUID, String imei,
			String username, String target_orgUID, String target_username,
			String update_datetime) {
		// All six arguments are Strings written unchanged, including update_datetime, so the
		// caller supplies its formatting.
		JSONObject jo = new JSONObject();
		try{
			jo.put("orgUID", orgUID);
			jo.put("imei", imei);
			jo.put("username", username);
			jo.put("target_orgUID", target_orgUID);
			jo.put("target_username", target_username);
			jo.put("update_datetime", update_datetime);
		}catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}

		String url = HttpRequstData.getDecodeStr("http://service.obd-cloud.example:8080/wzqserver/wzqservice",
                            "?serviceName=OBDShareService", "&method=addShare", "&parmJson=", jo.toString());
		System.out.println("-->: "+HttpRequstData.forLog(url));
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

		System.out.println("-->: "+returnData);
		return returnData;
	}
	
	/**
	 * http_请求OBD共享_查询多用户共享
	 * @param orgUID
	 * @param first
	 * @param end
	 * @return
	 */
	public static String requestDisplayReceivedOBDShare(String orgUID,
			String first, String end) {
		// Queries receiveOBDShareAll with the same orgUID/first/end shape as
		// requestDisplayMyOBDShare, but against a different service method.
		JSONObject jo = new JSONObject();
		try{
			jo.put("orgUID", orgUID);
			jo.put("first", first);
			jo.put("end", end);
		}catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}

		String url = HttpRequstData.getDecodeStr("http://service.obd-cloud.example:8080/wzqserver/wzqservice",
                            "?serviceName=OBDShareService", "&method=receiveOBDShareAll", "&parmJson=", jo.toString());
		System.out.println("-->: "+HttpRequstData.forLog(url));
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

		System.out.println("-->: "+returnData);
		return returnData;
	}
	
	/**
	 * http_请求OBD共享_搜索发送人
	 * @param orgUID
	 * @param username
	 * @return
	 */
	public static String requestSearchReceivedOBDShare(String orgUID,
			String username) {
		// Sends orgUID plus "username" to receiveOBDShareSeek; the reply is returned raw.
		JSONObject jo = new JSONObject();
		try{
			jo.put("orgUID", orgUID);
			jo.put("username", username);
		}catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		String url = HttpRequstData.getDecodeStr("http://service.obd-cloud.example:8080/wzqserver/wzqservice",
                            "?serviceName=OBDShareService", "&method=receiveOBDShareSeek", "&parmJson=", jo.toString());
		System.out.println("-->: "+HttpRequstData.forLog(url));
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

		System.out.println("-->: "+returnData);
		return returnData;
	}
	
	/**
	 * http_请求OBD共享_搜索共享记录
	 * @param orgUID
	 * @param target_username
	 * @return
	 */
	public static String requestSearchMyOBDShare(String orgUID,
			String target_username) {
		// The payload differs from requestSearchReceivedOBDShare only in its key: the search term
		// goes out as "target_username".
		JSONObject jo = new JSONObject();
		try{
			jo.put("orgUID", orgUID);
			jo.put("target_username", target_username);
		}catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}

		String url = HttpRequstData.getDecodeStr("http://service.obd-cloud.example:8080/wzqserver/wzqservice",
                            "?serviceName=OBDShareService", "&method=receiveOBDShareSeek", "&parmJson=", jo.toString());
		System.out.println("-->: "+HttpRequstData.forLog(url));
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

		System.out.println("-->: "+returnData);
		return returnData;
	}
	
	/**
	 * http_删除OBD共享记录
	 * @param id
	 * @return
	 */
	public static String requestDelMyOBDShare(String id) {
		// id is sent as a JSON string here, not a number; a null id leaves the key out, since
		// org.json drops a key whose value is null.
		JSONObject jo = new JSONObject();
		try{
			jo.put("id", id);
		}catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		String url = HttpRequstData.getDecodeStr("http://service.obd-cloud.example:8080/wzqserver/wzqservice",
                            "?serviceName=OBDShareService", "&method=deleteShare", "&parmJson=", jo.toString());
		System.out.println("-->: "+HttpRequstData.forLog(url));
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

		System.out.println("-->: "+returnData);
		return returnData;
	}
	
	/**
	 * http_获取服务器时间
	 * @return
	 */
	public static String requestServerTime() {
		// No arguments are needed, so an empty JSONObject is serialized to "{}" and still passed
		// as the parmJson piece.
		String url = HttpRequstData.getDecodeStr("http://service.obd-cloud.example:8080/wzqserver/wzqservice", "?serviceName=OBDService", "&method=getDatetime", "&parmJson=", new JSONObject().toString());
		System.out.println("-->: "+HttpRequstData.forLog(url));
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

		System.out.println("-->: "+returnData);
		return returnData;
	}

	/**
	 * Sends the device number under "IMEI" to getObdTrip and returns the reply text unchanged.
	 */
	public static String getObdTrip(String IMEI) {
		JSONObject jo = new JSONObject();
		try{
			jo.put("IMEI", IMEI);
		}catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}

		String url = HttpRequstData.getDecodeStr("http://service.obd-cloud.example:8080/wzqserver/wzqservice",
				"?serviceName=OBDService", "&method=getObdTrip", "&parmJson=", jo.toString());
		System.out.println("-->: "+HttpRequstData.forLog(url));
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

		System.out.println("-->: "+returnData);
		return returnData;
	}

	/**
	 * Same payload shape as getObdTrip, but calls getObdRec.
	 */
	public static String getObdRec(String IMEI) {
		JSONObject jo = new JSONObject();
		try{
			jo.put("IMEI", IMEI);
		}catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}

		String url = HttpRequstData.getDecodeStr("http://service.obd-cloud.example:8080/wzqserver/wzqservice",
				"?serviceName=OBDService", "&method=getObdRec", "&parmJson=", jo.toString());
		System.out.println("-->: "+HttpRequstData.forLog(url));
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

		System.out.println("-->: "+returnData);
		return returnData;
	}

	/**
	 * Identifies the device under "deviceId", as the sync methods do, rather than the "IMEI" key
	 * used by getObdTrip.
	 */
	public static String getLastFaultCode(String deviceId) {
		JSONObject jo = new JSONObject();
		try{
			jo.put("deviceId", deviceId);
		}catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}

		String url = HttpRequstData.getDecodeStr("http://service.obd-cloud.example:8080/wzqserver/wzqservice",
				"?serviceName=OBDService", "&method=getLastFaultCode", "&parmJson=", jo.toString());
		System.out.println("-->: "+HttpRequstData.forLog(url));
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

		System.out.println("-->: "+returnData);
		return returnData;
	}
	
	/**
	 * tag1, tag2 and info are mapped to "account", "deviceid" and "log". Its catch blocks only
	 * print stack traces and never call MyLog, so a failed upload leaves only stderr output.
	 */
	public static String writeWeblog(String tag1, String tag2, String info) {
		JSONObject jo = new JSONObject();
		try{
			jo.put("account", tag1);
			jo.put("deviceid", tag2);
			jo.put("log", info);

		}catch (JSONException e) {
			e.printStackTrace();
		}
		
		String url = HttpRequstData.getDecodeStr("http://service.obd-cloud.example:8080/wzqserver/wzqservice", 
											"?serviceName=OBDService", "&method=addLogs", "&parmJson=", jo.toString());
		System.out.println("-->: "+HttpRequstData.forLog(url));
		String returnData = null;
		try {
			 returnData = HttpRequstData.doRequest(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}

		System.out.println("-->: "+returnData);
		return returnData;
	}

	/**
	 * update_datetime is sent as a String alongside "IMEI" to obdRealTime; both are written
	 * unchanged.
	 */
	public static String getRealTimeData(String IMEI, String update_datetime) {
		JSONObject jo = new JSONObject();
		try{
			jo.put("IMEI", IMEI);
			jo.put("update_datetime", update_datetime);
		}catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}

		String url = HttpRequstData.getDecodeStr("http://service.obd-cloud.example:8080/wzqserver/wzqservice",
				"?serviceName=OBDService", "&method=obdRealTime", "&parmJson=", jo.toString());
		System.out.println("-->: "+HttpRequstData.forLog(url));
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

		System.out.println("-->: "+returnData);
		return returnData;
	}

}
