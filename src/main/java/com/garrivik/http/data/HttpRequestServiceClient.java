/*
 * Builds JSON parameter objects for user-account calls and sends each one to a single service
 * endpoint through HttpRequstData. These include login, registration, verification codes, password
 * recovery and change, mobile rebinding, profile lookup and rename, and push-account binding.
 * Every method fills a fresh JSONObject and then takes one of two paths. It either POSTs the JSON
 * text with a service name and method name through doPost, or passes the base URL, the query
 * fragments and the JSON text to getDecodeStr and fetches the result with doRequest. The raw
 * response string is returned, or null if the request threw. All methods are static, keep no
 * shared state and can be called in any order.
 */
package com.garrivik.http.data;

import com.garrivik.http.HttpRequstData;
import com.eldatro.util.MyLog;

import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields or constructor logic, so nothing is cached between calls and each call opens its
 * own request.
 */
public class HttpRequestServiceClient {

	/**
	 * 用于用户登录接口的网络请求
	 * @param mobile
	 * @param password
	 * @return
	 */
	public static String requestInfo(String mobile, String password){
		// With the org.json library, putting a null value removes the key, so a null mobile or
		// password is simply absent from the body rather than sent as null.
		JSONObject jo = new JSONObject();
		try {
			jo.put("mobile", mobile);
			jo.put("password", password);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		// the password goes in the request body (POST), not in the URL
		String url = "http://service.example:8080/wzqserver/wzqservice";
		// Stays null unless doPost returns normally, so callers must treat null as failure.
		String returnData = null;
		try {
			// The elapsed milliseconds are only printed to standard output; they are not returned
			// or logged through MyLog.
			long m_Time0 = System.currentTimeMillis();
			// The endpoint is chosen by the service name "UserService" and the method name
			// "login_wzt" passed to doPost, not by the URL, which is the same for every POST call
			// here.
			returnData = HttpRequstData.doPost(url, "UserService", "login_wzt", jo.toString());
			long m_Time1 = System.currentTimeMillis();
			long time = m_Time1 - m_Time0;
			System.out.println("the time is = " + time);
		} catch (MalformedURLException e) {
			MyLog.e("error1", e.getMessage());
			e.printStackTrace();
		} catch(Exception e){
			System.out.println("网络问题或是没添加网络权限");
			e.printStackTrace();
		}
		return returnData;
	}


	/**
	 * 用于用户注册接口的网络请求
	 * @param mobile
	 * @param password
	 * @return
	 */
	public static String requestInfo(String mobile, String password, String name,
			String sex, String verifyCode){
		// The requestInfo overloads differ only by argument count. Two arguments log in, five
		// register with a verification code, four register without one, and one requests a code.
		JSONObject jo = new JSONObject();
		try {
			jo.put("mobile", mobile);
			jo.put("password", password);
			jo.put("name", name);
			jo.put("sex", sex);
			// Only this overload sends verifyCode, which is what separates register_wzt from
			// register_wztNotCode below.
			jo.put("verifyCode", verifyCode);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		// the password goes in the request body (POST), not in the URL
		String url = "http://service.example:8080/wzqserver/wzqservice";
		String returnData = null;
		try {
			long m_Time0 = System.currentTimeMillis();
			// Same endpoint and service as login; only the method name "register_wzt" changes.
			returnData = HttpRequstData.doPost(url, "UserService", "register_wzt", jo.toString());
			long m_Time1 = System.currentTimeMillis();
			long time = m_Time1 - m_Time0;
			System.out.println("the time is = " + time);
		} catch (MalformedURLException e) {
			MyLog.e("error1", e.getMessage());
			e.printStackTrace();
		} catch(Exception e){
			System.out.println("网络问题或是没添加网络权限");
			e.printStackTrace();
		}
		return returnData;
	}
	
	/**
	 * 用于用户注册接口的网络请求（不需要验证码）
	 * @param mobile
	 * @param password
	 * @param name
	 * @param sex
	 * @return
	 */
	public static String requestInfo(String mobile, String password, String name,
			String sex){
		JSONObject jo = new JSONObject();
		try {
			jo.put("mobile", mobile);
			jo.put("password", password);
			jo.put("name", name);
			jo.put("sex", sex);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		// the password goes in the request body (POST), not in the URL
		String url = "http://service.example:8080/wzqserver/wzqservice";
		String returnData = null;
		try {
			long m_Time0 = System.currentTimeMillis();
			// "register_wztNotCode" is called with the same four fields as register_wzt, minus
			// verifyCode.
			returnData = HttpRequstData.doPost(url, "UserService", "register_wztNotCode", jo.toString());
			long m_Time1 = System.currentTimeMillis();
			long time = m_Time1 - m_Time0;
			System.out.println("the time is = " + time);
		} catch (MalformedURLException e) {
			MyLog.e("error1", e.getMessage());
			e.printStackTrace();
		} catch(Exception e){
			System.out.println("网络问题或是没添加网络权限");
			e.printStackTrace();
		}
		return returnData;
	}

	/**
	 * 用于获取验证码接口的网络请求
	 * @param mobile
	 * @return
	 */
	public static String requestInfo(String mobile){
		JSONObject jo = new JSONObject();
		try {
			jo.put("mobile", mobile);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		// Unlike the POST methods, the JSON travels in the URL. getDecodeStr receives the base
		// address, the serviceName and method fragments, the parmJson prefix and the JSON text as
		// separate pieces and returns the final URL.
		String url = HttpRequstData.getDecodeStr("http://service.example:8080/wzqserver/wzqservice",
				"?serviceName=UserService",
				"&method=sendVerifyCodeWZT",
				"&parmJson=",
				jo.toString());
		String returnData = null;
		try {
			long m_Time0 = System.currentTimeMillis();
			// doRequest takes the complete URL, so any change to the query fragments above changes
			// the request itself.
			returnData = HttpRequstData.doRequest(url);
			long m_Time1 = System.currentTimeMillis();
			long time = m_Time1 - m_Time0;
			System.out.println("the time is = " + time);
		} catch (MalformedURLException e) {
			MyLog.e("error1", e.getMessage());
			e.printStackTrace();
		} catch(Exception e){
			System.out.println("网络问题或是没添加网络权限");
			e.printStackTrace();
		}
		return returnData;
	}
	
	/**
	 * 注册时验证手机号
	 * @param mobile
	 * @return
	 */
	public static String requestVerifyForRegister(String mobile){
		JSONObject jo = new JSONObject();
		try {
			jo.put("mobile", mobile);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		// Same GET pattern as the code request, with the server method name "checkBuinessWZT" used
		// exactly as the server expects it.
		String url = HttpRequstData.getDecodeStr("http://service.example:8080/wzqserver/wzqservice",
				"?serviceName=UserService",
				"&method=checkBuinessWZT",
				"&parmJson=",
				jo.toString());
		String returnData = null;
		try {
			long m_Time0 = System.currentTimeMillis();
			returnData = HttpRequstData.doRequest(url);
			long m_Time1 = System.currentTimeMillis();
			long time = m_Time1 - m_Time0;
			System.out.println("the time is = " + time);
		} catch (MalformedURLException e) {
			MyLog.e("error1", e.getMessage());
			e.printStackTrace();
		} catch(Exception e){
			System.out.println("网络问题或是没添加网络权限");
			e.printStackTrace();
		}
		return returnData;
	}
	
	/**
	 * 用于找回密码的网络验证
	 * @param mobile
	 * @param verifyCode
	 * @return
	 */
	public static String requestFind(String mobile, String verifyCode){
		JSONObject jo = new JSONObject();
		try {
			jo.put("mobile", mobile);
			// Sends the mobile and the received code together; the response string from
			// getNewPasswordWZT is returned unparsed.
			jo.put("verifyCode", verifyCode);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		String url = HttpRequstData.getDecodeStr("http://service.example:8080/wzqserver/wzqservice",
				"?serviceName=UserService",
				"&method=getNewPasswordWZT",
				"&parmJson=",
				jo.toString());
		String returnData = null;
		try {
			long m_Time0 = System.currentTimeMillis();
			returnData = HttpRequstData.doRequest(url);
			long m_Time1 = System.currentTimeMillis();
			long time = m_Time1 - m_Time0;
			System.out.println("the time is = " + time);
		} catch (MalformedURLException e) {
			MyLog.e("error1", e.getMessage());
			e.printStackTrace();
		} catch(Exception e){
			System.out.println("网络问题或是没添加网络权限");
			e.printStackTrace();
		}
		return returnData;
	}
	
	/**
	 * 用于修改密码
	 * @param mobile
	 * @param oldPwd
	 * @param newPwd
	 * @return
	 */
	public static String requestModify(String mobile, String oldPwd, String newPwd){
		JSONObject jo = new JSONObject();
		try {
			jo.put("mobile", mobile);
			// The JSON keys are "oldPsw" and "newPsw", not the parameter names; the server reads
			// these keys.
			jo.put("oldPsw", oldPwd);
			jo.put("newPsw", newPwd);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		// the password goes in the request body (POST), not in the URL
		String url = "http://service.example:8080/wzqserver/wzqservice";
		String returnData = null;
		try {
			long m_Time0 = System.currentTimeMillis();
			// Uses POST like login and registration, so both passwords travel in the body.
			returnData = HttpRequstData.doPost(url, "UserService", "modifyPasswordWZT", jo.toString());
			long m_Time1 = System.currentTimeMillis();
			long time = m_Time1 - m_Time0;
			System.out.println("the time is = " + time);
		} catch (MalformedURLException e) {
			MyLog.e("error1", e.getMessage());
			e.printStackTrace();
		} catch(Exception e){
			System.out.println("网络问题或是没添加网络权限");
			e.printStackTrace();
		}
		return returnData;
	}

	/**
	 * 通过手机号 查询昵称
	 * @param mobile
	 * @return
	 */
	public static String requestFindNick(String mobile){
		JSONObject jo = new JSONObject();
		try {
			jo.put("mobile", mobile);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		// Builds exactly the same request as requestUserInfo, with method getUserInfoByMobileWZT
		// and only the mobile field, so both methods return the same response for the same mobile.
		String url = HttpRequstData.getDecodeStr("http://service.example:8080/wzqserver/wzqservice",
				"?serviceName=UserService",
				"&method=getUserInfoByMobileWZT",
				"&parmJson=",
				jo.toString());
		// The URL is printed through HttpRequstData.forLog rather than as the raw string.
		System.out.println("url " + HttpRequstData.forLog(url));
		String returnData = null;
		try {
			long m_Time0 = System.currentTimeMillis();
			returnData = HttpRequstData.doRequest(url);
			long m_Time1 = System.currentTimeMillis();
			long time = m_Time1 - m_Time0;
			System.out.println("the time is = " + time);
		} catch (MalformedURLException e) {
			MyLog.e("error1", e.getMessage());
			e.printStackTrace();
		} catch(Exception e){
			System.out.println("网络问题或是没添加网络权限");
			e.printStackTrace();
		}
		return returnData;
	}

	/**
	 * 手机换绑
	 * @param oldMobile
	 * @param newMobile
	 * @param verifyCode
	 * @param password
	 * @return
	 */
	public static String requestModifyCell(String oldMobile, String newMobile, String verifyCode, String password){
		JSONObject jo = new JSONObject();
		try {
			// Both the old and the new number are sent, along with the code and the password, so
			// the server can check all four in one call.
			jo.put("oldMobile", oldMobile);
			jo.put("newMobile", newMobile);
			jo.put("verifyCode", verifyCode);
			jo.put("password", password);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		// the password goes in the request body (POST), not in the URL
		String url = "http://service.example:8080/wzqserver/wzqservice";
		String returnData = null;
		try {
			long m_Time0 = System.currentTimeMillis();
			// Server method "modifyMobile" carries no WZT suffix, unlike the other UserService
			// methods here.
			returnData = HttpRequstData.doPost(url, "UserService", "modifyMobile", jo.toString());
			long m_Time1 = System.currentTimeMillis();
			long time = m_Time1 - m_Time0;
			System.out.println("the time is = " + time);
		} catch (MalformedURLException e) {
			MyLog.e("error1", e.getMessage());
			e.printStackTrace();
		} catch(Exception e){
			System.out.println("网络问题或是没添加网络权限");
			e.printStackTrace();
		}
		return returnData;
	}

	/**
	 * 获取用户信息接口
	 * @param mobile
	 * @return
	 */
	public static String requestUserInfo(String mobile){
		JSONObject jo = new JSONObject();
		try {
			jo.put("mobile", mobile);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		// Identical to requestFindNick; both are kept as separate entry points.
		String url = HttpRequstData.getDecodeStr("http://service.example:8080/wzqserver/wzqservice",
				"?serviceName=UserService",
				"&method=getUserInfoByMobileWZT",
				"&parmJson=",
				jo.toString());
		System.out.println("url " + HttpRequstData.forLog(url));
		String returnData = null;
		try {
			long m_Time0 = System.currentTimeMillis();
			returnData = HttpRequstData.doRequest(url);
			long m_Time1 = System.currentTimeMillis();
			long time = m_Time1 - m_Time0;
			System.out.println("the time is = " + time);
		} catch (MalformedURLException e) {
			MyLog.e("error1", e.getMessage());
			e.printStackTrace();
		} catch(Exception e){
			System.out.println("网络问题或是没添加网络权限");
			e.printStackTrace();
		}
		return returnData;
	}
	
	/**
	 * 获取用户信息接口（getUserInfoByMobile_WZQ）
	 * @param mobile
	 * @return
	 */
	public static String requestUserInfoWithoutEqu(String mobile){
		JSONObject jo = new JSONObject();
		try {
			jo.put("mobile", mobile);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		// Differs from requestUserInfo only in the method name "getUserInfoByMobile_WZQ"; the
		// request fields are the same.
		String url = HttpRequstData.getDecodeStr("http://service.example:8080/wzqserver/wzqservice",
				"?serviceName=UserService",
				"&method=getUserInfoByMobile_WZQ",
				"&parmJson=",
				jo.toString());
		System.out.println("url " + HttpRequstData.forLog(url));
		String returnData = null;
		try {
			long m_Time0 = System.currentTimeMillis();
			returnData = HttpRequstData.doRequest(url);
			long m_Time1 = System.currentTimeMillis();
			long time = m_Time1 - m_Time0;
			System.out.println("the time is = " + time);
		} catch (MalformedURLException e) {
			MyLog.e("error1", e.getMessage());
			e.printStackTrace();
		} catch(Exception e){
			System.out.println("网络问题或是没添加网络权限");
			e.printStackTrace();
		}
		return returnData;
	}
	
	/**
	 * 用于修改名字接口的网络请求
	 * @param name
	 * @param orguid
	 * @return
	 */
	public static String requestModifyName(String name, String orguid){
		JSONObject jo = new JSONObject();
		try {
			jo.put("name", name);
			// Identifies the user by orguid, not by mobile like the other profile calls.
			jo.put("orguid", orguid);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		String url = HttpRequstData.getDecodeStr("http://service.example:8080/wzqserver/wzqservice",
				"?serviceName=UserService",
				"&method=modifyUserinfoWZT",
				"&parmJson=",
				jo.toString());
		System.out.println("url " + HttpRequstData.forLog(url));
		String returnData = null;
		// No timing is measured here, unlike the calls above.
		try {
			returnData = HttpRequstData.doRequest(url);
		} catch (MalformedURLException e) {
			MyLog.e("error1", e.getMessage());
			e.printStackTrace();
		} catch(Exception e){
			System.out.println("网络问题或是没添加网络权限");
			e.printStackTrace();
		}
		return returnData;
	}

	/**
	 * 绑定百度
	 * @param userId
	 * @param orguid
	 * @param channelId
	 * @param userKey
	 * @param apiKey
	 * @return
	 */
	public static String requestBindServer(String userId, String orguid, String channelId, 
			String userKey, String apiKey){
		JSONObject jo = new JSONObject();
		try {
			jo.put("userId", userId);
			// The key is "orgUID" here but "orguid" in requestModifyName, because each server
			// method reads its own key spelling.
			jo.put("orgUID", orguid);
			jo.put("channelId", channelId);
			jo.put("userKey", userKey);
			// The apiKey parameter is sent under the JSON key "appId".
			jo.put("appId", apiKey);
		} catch (JSONException e) {
			MyLog.e("error", e.getMessage());
			e.printStackTrace();
		}
		// The only call addressed to "MessageService"; every other method targets "UserService" on
		// the same base URL.
		String url = HttpRequstData.getDecodeStr("http://service.example:8080/wzqserver/wzqservice",
				"?serviceName=MessageService",
				"&method=bindBaiduAccount",
				"&parmJson=",
				jo.toString());
		System.out.println("url " + HttpRequstData.forLog(url));
		String returnData = null;
		try {
			// Failures are handled as elsewhere: logged or printed, then null is returned.
			returnData = HttpRequstData.doRequest(url);
		} catch (MalformedURLException e) {
			MyLog.e("error1", e.getMessage());
			e.printStackTrace();
		} catch(Exception e){
			System.out.println("网络问题或是没添加网络权限");
			e.printStackTrace();
		}
		return returnData;
	}

}
