/*
 * Wraps the server's home-page operations (list, pin to top, refresh, delete, and a name search)
 * as blocking calls that each return the server's raw reply. Every method follows the same path:
 * it fills a fresh JSONObject with the caller's identity keys and operation arguments, then hands
 * it to HttpRequstData.getDecodeStr together with the service address, the IndexService selector
 * and a method selector to get a URL. That URL is printed through HttpRequstData.forLog and sent
 * with HttpRequstData.doRequest. The methods share no state, so they can be called in any order.
 * Failures are logged and turn into a null result.
 */
package com.garrivik.http.data;

import com.garrivik.http.HttpRequstData;
import com.eldatro.util.MyLog;

import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestHomePageClient {

    /**
     * 获取首页列表
     * orgUID	企业用户唯一标识
     * longitude 经度
     * latitude	纬度
     * pageNum	起始行
     * rowCount行数
     * */

    public static String gethomepagelist(String orguid, String userKey, String longitude, String latitude, int pageNum, int rowCount) {
        // A new object per call, so concurrent calls never share parameters.
        JSONObject jo = new JSONObject();
        try {
            jo.put("orgUID", orguid);
            jo.put("userKey", userKey);
            jo.put("longitude", longitude);
            jo.put("latitude", latitude);
            jo.put("pageNum", pageNum);
            jo.put("rowCount", rowCount);
        } catch (JSONException e) {
            MyLog.e("error", e.getMessage());
            e.printStackTrace();
        }
        // Five pieces go in: base service address, service selector, method selector, the parmJson
        // prefix and the serialized JSON; only the method selector changes between the methods of
        // this class.
        String url = HttpRequstData.getDecodeStr("http://api.service.example:8080/wzqserver/wzqservice", "?serviceName=IndexService", "&method=getIndexList", "&parmJson=", jo.toString());
        // The URL is printed through forLog rather than as is.
        System.out.println("url " + HttpRequstData.forLog(url));
        // Stays null if doRequest throws, which is how callers see a failed request.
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
        // Raw response text or null; nothing here parses or checks it.
        return returnData;

    }

    /**
     * 首页置顶
     * orgUID	企业用户唯一标识
     * index_id	实事信息ID
     * */

    public static String setTop(String orguid, String userKey, int id) {

        JSONObject jo = new JSONObject();
        try {
            jo.put("orgUID", orguid);
            jo.put("userKey", userKey);
            // The pinned item's id goes in as a JSON number under index_id.
            jo.put("index_id", id);
        } catch (JSONException e) {
            MyLog.e("error", e.getMessage());
            e.printStackTrace();
        }
        String url = HttpRequstData.getDecodeStr("http://api.service.example:8080/wzqserver/wzqservice", "?serviceName=IndexService", "&method=setTop", "&parmJson=", jo.toString());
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
     * 刷新首页
     * orgUID	企业用户唯一标识
     * */
    public static String disAllHomePage(String orguid, String userKey) {

        JSONObject jo = new JSONObject();
        try {
            jo.put("orgUID", orguid);
            jo.put("userKey", userKey);
        } catch (JSONException e) {
            MyLog.e("error", e.getMessage());
            e.printStackTrace();
        }
        // Only the two identity keys are sent; renewIndex needs nothing else.
        String url = HttpRequstData.getDecodeStr("http://api.service.example:8080/wzqserver/wzqservice", "?serviceName=IndexService", "&method=renewIndex", "&parmJson=", jo.toString());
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
     * 从实事信息表中删除
     * orgUID	企业用户唯一标识
     * index_id	实事信息ID
     * */

    public static String deleteformhomepage(String orguid, String userKey, int id) {

        JSONObject jo = new JSONObject();
        try {
            jo.put("orgUID", orguid);
            jo.put("userKey", userKey);
            jo.put("index_id", id);
        } catch (JSONException e) {
            MyLog.e("error", e.getMessage());
            e.printStackTrace();
        }
        // Same keys as setTop; only the delFromIndex selector tells the server to delete instead
        // of pin.
        String url = HttpRequstData.getDecodeStr("http://api.service.example:8080/wzqserver/wzqservice", "?serviceName=IndexService", "&method=delFromIndex", "&parmJson=", jo.toString());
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
     * Coordinates arrive here as double, so they serialize as JSON numbers (116.4), whereas
     * gethomepagelist sends them as strings ("116.4").
     */
    public static String searchForHomepage(String orgUID,int pageNum,int rowCount,double longitude,double latitude,String userKey,String name){
        JSONObject jo = new JSONObject();
        try {
            jo.put("orgUID", orgUID);
            jo.put("userKey", userKey);
            jo.put("pageNum", pageNum);
            jo.put("rowCount", rowCount);
            // org.json rejects NaN or infinite doubles with JSONException; with a NaN longitude
            // the catch skips latitude and name, and the search is still sent with only orgUID,
            // userKey, pageNum and rowCount.
            jo.put("longitude", longitude);
            jo.put("latitude", latitude);
            // put replaces the earlier mapping for the same key, so the JSON still holds one
            // userKey.
            jo.put("userKey", userKey);
            jo.put("name", name);
        } catch (JSONException e) {
            MyLog.e("error", e.getMessage());
            e.printStackTrace();
        }
        String url = HttpRequstData.getDecodeStr("http://api.service.example:8080/wzqserver/wzqservice", "?serviceName=IndexService", "&method=getIndexDimList", "&parmJson=", jo.toString());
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
