/*
 * Sends the server's daily-log operations (list own logs, delete one, list another user's latest
 * logs, publish a new log) as blocking calls that return the raw reply. Each method builds its own
 * JSONObject of identity and operation keys, gets a URL from HttpRequstData.getDecodeStr with the
 * DailyService selector and one method selector, and sends it through HttpRequstData.doRequest.
 * The URL is written to output in a form produced by HttpRequstData.forLog. No state is shared
 * between calls. A failed request logs the error and yields null, and a JSON error only logs
 * before the request goes out anyway.
 */
package com.garrivik.http.data;

import android.util.Log;

import com.garrivik.http.HttpRequstData;
import com.eldatro.util.MyLog;

import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestLogClient {

    /**
     * 获取我的日志
     * orgUID	企事业单位用户编号
     * pageNum	当前第几页
     * rowCount	每页条数
     * userKey	用户在单位的唯一标识
     * */
    public static String requestMyLog(String orgUID, int pageNum, int rowCount, String userKey) {

        JSONObject jo = new JSONObject();
        try {
            jo.put("orgUID", orgUID);
            // Paging values go in as JSON numbers; pageNum and rowCount are passed on unchecked,
            // so zero or negative values reach the server as they are.
            jo.put("pageNum", pageNum);
            jo.put("rowCount", rowCount);
            jo.put("userKey", userKey);
        } catch (JSONException e) {
            MyLog.e("error", e.getMessage());
            e.printStackTrace();
        }
        // listMyDaily selects the caller's own logs; the same URL shape is reused by every method
        // in this class.
        String url = HttpRequstData.getDecodeStr("http://api.service.example:8080/wzqserver/wzqservice", "?serviceName=DailyService", "&method=listMyDaily", "&parmJson=", jo.toString());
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
        // Null here means the request threw; otherwise it is the unparsed response.
        return returnData;

    }

    /**
     * 删除我的日志
     * id	日志ID
     * orgUID企业用户唯一标识
     * userKey	用户在单位的唯一标识
     * */
    public static String requestDeleteMyLog(int id, String orgUID, String userKey) {
        JSONObject jo = new JSONObject();
        try {
            // The log is named by the key id, not index_id as in the home-page calls.
            jo.put("id", id);
            jo.put("orgUID", orgUID);
            jo.put("userKey", userKey);
        } catch (JSONException e) {
            MyLog.e("error", e.getMessage());
            e.printStackTrace();
        }
        String url = HttpRequstData.getDecodeStr("http://api.service.example:8080/wzqserver/wzqservice", "?serviceName=DailyService", "&method=deleteDaily", "&parmJson=", jo.toString());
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
     * 获取他人的日志
     * orgUID	企事业单位用户编号
     * target_orgUID	企事业单位用户编号
     * pageNum	当前第几页
     * rowCount	每页条数
     * userKey	用户在单位的唯一标识
     * */
    public static String requestOtherLog(String orgUID, String target_orgUID, int pageNum, int rowCount, String userKey) {

        JSONObject jo = new JSONObject();
        try {
            jo.put("orgUID", orgUID);
            // Both the caller's orgUID and the target_orgUID are sent, so the server gets the
            // requester as well as whose logs to return.
            jo.put("target_orgUID", target_orgUID);
            jo.put("pageNum", pageNum);
            jo.put("rowCount", rowCount);
            jo.put("userKey", userKey);
        } catch (JSONException e) {
            MyLog.e("error", e.getMessage());
            e.printStackTrace();
        }
        // newestDaily serves this request even though the method reads another user's logs.
        String url = HttpRequstData.getDecodeStr("http://api.service.example:8080/wzqserver/wzqservice", "?serviceName=DailyService", "&method=newestDaily", "&parmJson=", jo.toString());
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
     * 发表日志
     * orgUID	企事业单位用户编号
     * longitude   经度
     * latitude	纬度
     * title	日志标题
     * content	日志内容
     * address	地址名称
     * photo_url_1	照片
     * source_channel 日志来源渠道
     * userKey	用户在单位的唯一标识
     * username 日志发表人用户名
     * */

    public static String sendLogData(String orgUserId, String longitude, String latitude, String title, String content, String address, String photo_url, String userKey, String username) {

        JSONObject jo = new JSONObject();
        try {
            // The orgUserId argument is sent under the orgUID key used by the other calls.
            jo.put("orgUID", orgUserId);
            jo.put("longitude", longitude);
            jo.put("latitude", latitude);
            jo.put("title", title);
            jo.put("content", content);
            jo.put("address", address);
            // Only one photo is supported: the single photo_url argument fills photo_url_1.
            jo.put("photo_url_1", photo_url);
            // Hard-coded: every log published through this method carries the same source_channel
            // value, whatever the caller passes.
            jo.put("source_channel", 1);
            jo.put("userKey", userKey);
            jo.put("username", username);
        } catch (JSONException e) {
            MyLog.e("error", e.getMessage());
            e.printStackTrace();
        }

        // Declared before the URL here, but it still stays null until doRequest succeeds.
        String returnData = null;
        String url = HttpRequstData.getDecodeStr("http://api.service.example:8080/wzqserver/wzqservice", "?serviceName=DailyService", "&method=saveDaily", "&parmJson=", jo.toString());
        // Unlike the other methods, this one logs through Android's Log at info level under the
        // devuser tag instead of standard output.
        Log.i("devuser", "send log " + HttpRequstData.forLog(url));
        try {
            returnData = HttpRequstData.doRequest(url);

        } catch (MalformedURLException e1) {
            MyLog.e("error1", e1.getMessage());
            e1.printStackTrace();
        } catch (Exception e) {
            // Network errors are swallowed, so a caller sees only a null return and cannot tell a
            // failed post from an empty reply.
            System.out.println("网络问题或是没添加网络权限");
            e.printStackTrace();
        }
        return returnData;

    }


}
