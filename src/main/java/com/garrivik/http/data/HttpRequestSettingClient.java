/*
 * Wraps each device-setting operation of a remote service as one static call that waits for its
 * reply. Each method first puts its arguments into a JSONObject under fixed key names. It then
 * passes the base endpoint, the SettingService name, an operation name and the JSON text to
 * HttpRequstData.getDecodeStr to form the URL, and logs that URL through HttpRequstData.forLog. It
 * returns the raw response text from HttpRequstData.doRequest. No state is kept between calls, and
 * every method returns null when the request throws, so callers must check for null before
 * parsing.
 */
package com.garrivik.http.data;

import com.garrivik.http.HttpRequstData;
import com.eldatro.util.MyLog;

import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields, so the methods are independent and can be called in any order; each one waits
 * until doRequest returns before returning itself.
 */
public class HttpRequestSettingClient {

	/**
	 * 请求 绑定 对象
	 * @param IMEINO
	 * @param name
	 * @param mobile
	 *  @return
	 */
	public static String requestBindEqu(String IMEINO,String name,String mobile) {
		// The server receives these key strings exactly, case included: IMEINO is upper-case and
		// mobile and name are lower-case. A null argument leaves its key out of the payload,
		// because JSONObject.put removes a key whose value is null.
		JSONObject jo = new JSONObject();
		try {
			jo.put("IMEINO", IMEINO);
			jo.put("mobile",mobile);
			jo.put("name", name);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		// The five parts are passed in a fixed order: endpoint, serviceName, method, the parmJson
		// prefix, then the JSON text. Only the method part, here BindingEquipment, differs from
		// the other methods in this class.
		String url =  HttpRequstData.getDecodeStr("http://api.tracker.example:8080/wzqserver/wzqservice","?serviceName=SettingService","&method=BindingEquipment","&parmJson=",jo.toString());
		System.out.println("url " + HttpRequstData.forLog(url));

		// Stays null unless doRequest returns normally, so null is the only failure signal the
		// caller sees.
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
	 * 查询 绑定 对象
	 * @param mobile
	 *  @return
	 */
	public static String requestQueryBindEqu(String mobile) {
		// Same flow as requestBindEqu, with only mobile in the payload and listBindingEquipment as
		// the method. For example, mobile "123" gives the JSON text {"mobile":"123"}.
		JSONObject jo = new JSONObject();
		try {
			jo.put("mobile",mobile);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		String url =  HttpRequstData.getDecodeStr("http://api.tracker.example:8080/wzqserver/wzqservice","?serviceName=SettingService","&method=listBindingEquipment","&parmJson=",jo.toString());
		System.out.println("url " + HttpRequstData.forLog(url));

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
	 * 请求 添加 对象
	 * @param mobile
	 * @param IMEINO
	 * @param name
	 * @param SIM
	 * @param sort_key 分组
	 *  @return
	 */
	public static String requestAddEqu(String mobile,String IMEINO ,String name ,String SIM ,String sort_key) {
		// Same flow, under addEquipment. The keys IMEINO and SIM are upper-case and sort_key is
		// lower-case, so a Java parameter can be renamed freely, but changing a key string changes
		// what the server receives.
		JSONObject jo = new JSONObject();
		try {
			jo.put("IMEINO", IMEINO);
			jo.put("name", name);
			jo.put("SIM", SIM);
			jo.put("mobile", mobile);
			jo.put("sort_key",sort_key);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		String url =  HttpRequstData.getDecodeStr("http://api.tracker.example:8080/wzqserver/wzqservice","?serviceName=SettingService","&method=addEquipment","&parmJson=",jo.toString());
		System.out.println("url " + HttpRequstData.forLog(url));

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
	 * 查询 添加 对象
	 * @param mobile 
	 * @param pageNum 页数
	 * @param rowCount 页大小
	 *  @return
	 */
	public static String requestQueryAddEqu(String mobile,int pageNum, int rowCount) {
		// pageNum and rowCount go in as JSON numbers through the int overload of put, not as
		// strings. For example, page 2 with 10 rows adds "pageNum":2 and "rowCount":10. No range
		// check is made here, so zero or negative values are sent as they are.
		JSONObject jo = new JSONObject();
		try {
			jo.put("mobile",mobile);
			jo.put("pageNum",pageNum);
			jo.put("rowCount", rowCount);
			
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		String url =  HttpRequstData.getDecodeStr("http://api.tracker.example:8080/wzqserver/wzqservice","?serviceName=SettingService","&method=listAddEquipment","&parmJson=",jo.toString());
		System.out.println("url " + HttpRequstData.forLog(url));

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
	 * 请求 删除 
	 * @param orguid
	 *  @return
	 */
	public static String  requestDelEqu(String  orguid) {
		// Addresses the object by orguid alone and calls delAddEquipment. This method and the
		// later ones key on orguid, while the earlier ones key on mobile.
		JSONObject jo = new JSONObject();
		try {
			jo.put("orguid", orguid);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		String url =  HttpRequstData.getDecodeStr("http://api.tracker.example:8080/wzqserver/wzqservice","?serviceName=SettingService","&method=delAddEquipment","&parmJson=",jo.toString());
		System.out.println("url " + HttpRequstData.forLog(url));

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
	 * 修改
	 * @param orguid
	 * @param name
	 * @param sim
	 * @return
	 */
	public static String  requestModifyEqu(String  orguid,String  name,String  sim) {
		// The sim parameter is written under the upper-case key SIM, the same key requestAddEqu
		// uses, so both calls send the number under one name.
		JSONObject jo = new JSONObject();
		try {
			jo.put("orguid", orguid);
			jo.put("name", name);
			jo.put("SIM", sim);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}

		String url =  HttpRequstData.getDecodeStr("http://api.tracker.example:8080/wzqserver/wzqservice","?serviceName=SettingService","&method=updateAddEquipment","&parmJson=",jo.toString());
		// This method and those after it all print the same "url modify" label, so only the method
		// name inside the URL tells their log lines apart.
		System.out.println("url modify " + HttpRequstData.forLog(url));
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
	 *  解除绑定 
	 * @param mobile
	 * @return
	 */
	public static String  requestUnbindEqu(String  mobile) {
		// Unbinding uses the same mobile key that requestBindEqu sends, and calls
		// delBindingEquipment.
		JSONObject jo = new JSONObject();
		try {
			jo.put("mobile", mobile);
			
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}

		String url =  HttpRequstData.getDecodeStr("http://api.tracker.example:8080/wzqserver/wzqservice","?serviceName=SettingService","&method=delBindingEquipment","&parmJson=",jo.toString());
		System.out.println("url modify " + HttpRequstData.forLog(url));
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
	 *  通过orguid 获取列表 
	 * @param orguid 
	 * @param longitude 经度
	 * @param latitude 纬度
	 * @return
	 */
	public static String  requestListEqu(String  orguid,String longitude, String latitude) {
		// longitude and latitude are put as strings, not numbers, so the text the caller formats
		// is sent unchanged.
		JSONObject jo = new JSONObject();
		try {
			jo.put("orguid", orguid);
			jo.put("longitude", longitude);
			jo.put("latitude", latitude);
			
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}

		String url =  HttpRequstData.getDecodeStr("http://api.tracker.example:8080/wzqserver/wzqservice","?serviceName=SettingService","&method=getListAddEquipment","&parmJson=",jo.toString());
		System.out.println("url modify " + HttpRequstData.forLog(url));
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
	 * 通过orguid 查看详情
	 * @param orguid
	 * @return
	 */
	public static String  requestDetailEqu(String  orguid) {
		// Only orguid is sent, and getDeviceDetails is asked about that single object.
		JSONObject jo = new JSONObject();
		try {
			jo.put("orguid", orguid);
			
			
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}

		String url =  HttpRequstData.getDecodeStr("http://api.tracker.example:8080/wzqserver/wzqservice","?serviceName=SettingService","&method=getDeviceDetails", "&parmJson=", jo.toString());
		System.out.println("url modify " + HttpRequstData.forLog(url));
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
	 * 获取分享权限
	 * @param orguid
	 * @param userKey
	 * @return
	 */
	public static String  requestShareEqu(String  orguid,String userKey) {
		// From here on, userKey travels inside the JSON payload next to orguid, not as a separate
		// URL part.
		JSONObject jo = new JSONObject();
		try {
			jo.put("orguid", orguid);
			jo.put("userKey", userKey);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}

		String url =  HttpRequstData.getDecodeStr("http://api.tracker.example:8080/wzqserver/wzqservice","?serviceName=SettingService","&method=getEquipmentShare", "&parmJson=", jo.toString());
		System.out.println("url modify " + HttpRequstData.forLog(url));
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
	 * 查看其他用户 分享的位置权限
	 * @param orguid
	 * @param target_orguid
	 * @param userKey
	 * @return
	 */
	public static String  requestShareAndPosition(String  orguid,String target_orguid ,String userKey) {
		// Sends both orguid and target_orguid together with userKey to getWZTRights. Both ids are
		// needed, since the lookup concerns rights between two objects.
		JSONObject jo = new JSONObject();
		try {
			jo.put("orguid", orguid);
			jo.put("target_orguid", target_orguid);
			jo.put("userKey", userKey);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}

		String url =  HttpRequstData.getDecodeStr("http://api.tracker.example:8080/wzqserver/wzqservice","?serviceName=SettingService","&method=getWZTRights", "&parmJson=", jo.toString());
		System.out.println("url modify " + HttpRequstData.forLog(url));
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
	 * 绑定的对象的位置
	 * @param orguid
	 * @param userKey
	 * @return
	 */
	public static String  requestBindEquPosition(String  orguid, String userKey) {
		// Sends the same two keys as requestShareEqu, but to getMyselfAddress.
		JSONObject jo = new JSONObject();
		try {
			jo.put("orguid", orguid);
			jo.put("userKey", userKey);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}

		String url =  HttpRequstData.getDecodeStr("http://api.tracker.example:8080/wzqserver/wzqservice","?serviceName=SettingService","&method=getMyselfAddress", "&parmJson=", jo.toString());
		System.out.println("url modify " + HttpRequstData.forLog(url));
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
	 * 拥有者地址
	 * @param orguid
	 * @param target_orguid
	 * @param userKey
	 * @return
	 */
	public static String  requestMyAddress(String  orguid,String target_orguid, String userKey) {
		// Sends the same three keys as requestShareAndPosition; only the method name,
		// getOwnerAddress, differs between the two calls.
		JSONObject jo = new JSONObject();
		try {
			jo.put("orguid", orguid);
			jo.put("target_orguid", target_orguid);
			jo.put("userKey", userKey);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}

		String url =  HttpRequstData.getDecodeStr("http://api.tracker.example:8080/wzqserver/wzqservice","?serviceName=SettingService","&method=getOwnerAddress", "&parmJson=", jo.toString());
		System.out.println("url modify " + HttpRequstData.forLog(url));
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
	 * 查询位置
	 * @param orguid
	 * @param mobile
	 * @param userKey
	 * @return
	 */
	public static String  requestWhoseAddress(String  orguid,String mobile, String userKey) {
		// Looks up by mobile instead of target_orguid, through getOwnerInfoByMobile; a null mobile
		// drops that key from the payload entirely.
		JSONObject jo = new JSONObject();
		try {
			jo.put("orguid", orguid);
			jo.put("mobile", mobile);
			jo.put("userKey", userKey);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}

		String url =  HttpRequstData.getDecodeStr("http://api.tracker.example:8080/wzqserver/wzqservice","?serviceName=SettingService","&method=getOwnerInfoByMobile", "&parmJson=", jo.toString());
		System.out.println("url modify " + HttpRequstData.forLog(url));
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
