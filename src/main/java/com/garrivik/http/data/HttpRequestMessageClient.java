/*
 * Wraps the message operations: fetching the message list and the unread count for a user, and
 * pushing a named location to the push service. Each method puts its arguments into a new
 * JSONObject, turns it into a URL with HttpRequstData.getDecodeStr, prints a form of the URL made
 * by forLog, and sends it with HttpRequstData.doRequest. The raw reply is returned, or null when
 * the request throws. The calls share nothing and can run in any order.
 */
package com.garrivik.http.data;

import com.garrivik.http.HttpRequstData;
import com.eldatro.util.MyLog;

import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestMessageClient {
    /**
     * 获取消息列表
     * orgUID企业用户唯一标识
     * userKey用户在单位中唯一标识
     * */
    public static String getmessagelist(String orguid, String userKey) {

        // Only the two identity keys are needed to list messages.
        JSONObject jo = new JSONObject();
        try {
            jo.put("orgUID", orguid);
            jo.put("userKey", userKey);
        } catch (JSONException e) {
            MyLog.e("error", e.getMessage());
            e.printStackTrace();
        }
        // MessageService with getMessage; the JSON is identical to getmessagenum's, so the method
        // selector alone decides which reply comes back.
        String url = HttpRequstData.getDecodeStr("http://api.service.example:8080/wzqserver/wzqservice", "?serviceName=MessageService", "&method=getMessage", "&parmJson=", jo.toString());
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

    /**
     * 获取消息数量
     * orgUID   企业用户唯一标识
     * userKey 用户在单位中唯一标识
     * */
    public static String getmessagenum(String orguid, String userKey) {

        // Same keys as getmessagelist; only the selector differs.
        JSONObject jo = new JSONObject();
        try {
            jo.put("orgUID", orguid);
            jo.put("userKey", userKey);
        } catch (JSONException e) {
            MyLog.e("error", e.getMessage());
            e.printStackTrace();
        }

        // getUnreadMessageCount returns the count in the raw reply; it is not parsed into a number
        // here.
        String url = HttpRequstData.getDecodeStr("http://api.service.example:8080/wzqserver/wzqservice", "?serviceName=MessageService", "&method=getUnreadMessageCount", "&parmJson=", jo.toString());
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

    /**
     * 消息推送地址
     * orgUID   企业用户唯一标识
     * name    实事信心
     * longitude    经度
     * latitude    纬度
     * */
    public static String pushLocation(String orgUID, String name, String longitude, String latitude) {

        // Unlike the other calls, no userKey is sent: the push is keyed only by orgUID, a name and
        // coordinates.
        JSONObject jo = new JSONObject();
        try {
            jo.put("orgUID", orgUID);
            jo.put("name", name);
            // Coordinates go in as strings, so they appear quoted in the JSON.
            jo.put("longitude", longitude);
            jo.put("latitude", latitude);
        } catch (JSONException e) {
            MyLog.e("error", e.getMessage());
            e.printStackTrace();
        }

        // This call goes to PushService rather than MessageService.
        String url = HttpRequstData.getDecodeStr("http://api.service.example:8080/wzqserver/wzqservice", "?serviceName=PushService", "&method=messagePush", "&parmJson=", jo.toString());
        System.out.println("url " + HttpRequstData.forLog(url));
        String returnData = null;
        try {
            returnData = HttpRequstData.doRequest(url);

        } catch (MalformedURLException e1) {
            // The catch must come before the Exception catch because MalformedURLException is a
            // subclass.
            MyLog.e("error1", e1.getMessage());
            e1.printStackTrace();
        } catch (Exception e) {
            System.out.println("网络问题或是没添加网络权限");
            e.printStackTrace();
        }
        return returnData;

    }

}
