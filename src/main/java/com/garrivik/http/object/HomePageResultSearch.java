/*
 * Loads two paged people lists, the home page list from HttpRequestHomePageClient and a circle's
 * member list from HttpRequestContactClient, and maps both into HomePageResultObject by the same
 * rules for each row. For each row it picks a display name and fills a missing sort key with
 * pinyin. It marks the entry online only if its update time falls on today and lies within the
 * last five minutes. Both methods put a fresh PinyinSearch into the helper field on each call.
 */
package com.garrivik.http.object;

import com.garrivik.bean.HomePageResult;
import com.garrivik.bean.HomePageResultObject;
import com.garrivik.http.data.HttpRequestContactClient;
import com.garrivik.http.data.HttpRequestHomePageClient;
import com.eldatro.util.PinyinSearch;
import com.eldatro.util.TimeUtils;

import java.util.ArrayList;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class HomePageResultSearch {
	/**
	 * Reassigned at the start of each list call, not in the constructor.
	 */
	private PinyinSearch helper;
	public HomePageResultSearch(){
		
	}

	/**
	 * Returns null when code is not 2, but only after totalCount has been read. A reply without
	 * result.totalCount throws first and yields an object with an empty list.
	 */
	public HomePageResultObject getAllHomepageListObj(String orguid,String userKey,String longitude,String latitude,int pageNum,int rowCount) {
		helper=new PinyinSearch();
		HomePageResultObject csrObj = new HomePageResultObject();
		ArrayList<HomePageResult> returndata=new ArrayList<HomePageResult>();
		ArrayList<HomePageResult> returndata1=new ArrayList<HomePageResult>();
		String resultStr =HttpRequestHomePageClient.gethomepagelist(orguid, userKey, longitude, latitude, pageNum, rowCount);
		try {
			JSONObject jo = new JSONObject(resultStr);
			int code = jo.getInt("code");
			int count=jo.getJSONObject("result").getInt("totalCount");
			csrObj.setTotal(count);
			if(code==2){
				JSONArray rowsArr = jo.getJSONObject("result").getJSONArray("list");
				for (int i=0;i<rowsArr.length();i++){
					HomePageResult result=new HomePageResult();
					JSONObject rowObj = rowsArr.getJSONObject(i);
					result.setId(rowObj.getInt("id"));
					result.setOrg_id(rowObj.getString("orgUID"));
					result.setDistance(rowObj.getString("distance"));
					result.setAutograph(rowObj.getString("autograph"));
					result.setName(rowObj.getString("name"));
					result.setRemark_name(rowObj.getString("remark_name"));
					String remark_name=rowObj.getString("remark_name");
					// The display name falls back to name when remark_name is empty or the text
					// "null". It only feeds the sort key; the result still stores the raw
					// remark_name.
					if(remark_name==null||"".equals(remark_name)||"null".equals(remark_name)){
						remark_name=rowObj.getString("name");
					}
					String sort_key=rowObj.getString("sort_key");
					if(sort_key==null||"".equals(sort_key)||"null".equals(sort_key)){
						sort_key=helper.getPingYin(remark_name);
					}
					result.setSort_key(sort_key);
					String time=rowObj.getString("update_datetime");
					result.setUpdate_time(rowObj.getString("update_datetime"));
					// Online rule: strToDateLong(time) must equal getStringDateShort(), and the
					// age must not exceed 300000 ms. Example: updated 4 minutes ago gives 240000,
					// so "1"; 6 minutes ago gives 360000, so "0". Exactly 5 minutes still gives
					// "1" because the test is strictly greater.
					if(time!=null&&!"".equals(time)){
						String now=TimeUtils.getStringDateShort();
						String update_time=TimeUtils.strToDateLong(time);
						if(now.equals(update_time)){
							long mill=TimeUtils.getLongFromStrTime(time);//晒选更新时间大于5分钟的
							long mill1=System.currentTimeMillis();
							if(mill1-mill>5*60*1000){
								result.setIsOnline("0");
							}else{
								result.setIsOnline("1");
							}
							// A same-day time is replaced by getDisTime's form and an older one by
							// getDateTime's; an empty time is stored unchanged.
							time=TimeUtils.getDisTime(time);
						}else{
							time=TimeUtils.getDateTime(time);
							result.setIsOnline("0");
						}
					}else{
						result.setIsOnline("0");
					}
					result.setTime(time);
					result.setAddress(rowObj.getString("address"));
					result.setPic_url(rowObj.getString("photo_url"));
					result.setLongitude(rowObj.getString("longitude"));
					result.setLatitude(rowObj.getString("latitude"));
					result.setRemark_name(rowObj.getString("remark_name"));
					result.setMobile(rowObj.getString("mobile"));
					result.setCoordinate_type(rowObj.getString("coordinate_type"));
					returndata.add(result);
				}
			}else{
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		csrObj.setResultList(returndata);
		return csrObj;
	}

	/**
	 * Same row mapping as getAllHomepageListObj, plus inCircle from the reply. Both inCircle and
	 * totalCount are read before the code check, so a null return means both were present.
	 */
	public HomePageResultObject getAllGroupListObj(String orguid,
			String circle_id, String userKey, String longitude, String latitude, int pageNum, int rowCount) {
		helper=new PinyinSearch();
		HomePageResultObject csrObj = new HomePageResultObject();
		ArrayList<HomePageResult> returndata=new ArrayList<HomePageResult>();
		ArrayList<HomePageResult> returndata1=new ArrayList<HomePageResult>();
		String resultStr =HttpRequestContactClient.getcontactgrouplist(orguid, circle_id, pageNum, rowCount, longitude, latitude, userKey);
		JSONObject jo;
		JSONArray rowsArr;
		try {
			jo = new JSONObject(resultStr);
			int code = jo.getInt("code");
			int count=jo.getJSONObject("result").getInt("totalCount");
			// inCircle is stored as the raw string the server sends.
			String inCircle=jo.getJSONObject("result").getString("inCircle");
			csrObj.setInCircle(inCircle);
			csrObj.setTotal(count);
			if(code==2){
				rowsArr = jo.getJSONObject("result").getJSONArray("list");
				for (int i=0;i<rowsArr.length();i++){
					HomePageResult result=new HomePageResult();
					JSONObject rowObj = rowsArr.getJSONObject(i);
					result.setId(rowObj.getInt("id"));
					result.setOrg_id(rowObj.getString("orgUID"));
					result.setDistance(rowObj.getString("distance"));
					result.setAutograph(rowObj.getString("autograph"));
					String remark_name=rowObj.getString("remark_name");
					if(remark_name==null||"".equals(remark_name)||"null".equals(remark_name)){
						remark_name=rowObj.getString("name");
					}
					result.setRemark_name(rowObj.getString("remark_name"));
					result.setName(rowObj.getString("name"));
					String sort_key=rowObj.getString("sort_key");
					if(sort_key==null||"".equals(sort_key)||"null".equals(sort_key)){
						sort_key=helper.getPingYin(remark_name);
					}
					result.setSort_key(sort_key);
					// Same online test as the home page list: same day and at most five minutes
					// old.
					String time=rowObj.getString("update_datetime");
					result.setUpdate_time(rowObj.getString("update_datetime"));
					if(time!=null&&!"".equals(time)){
						String now=TimeUtils.getStringDateShort();
						String update_time=TimeUtils.strToDateLong(time);
						if(now.equals(update_time)){
							long mill=TimeUtils.getLongFromStrTime(time);//晒选更新时间大于5分钟的
							if(System.currentTimeMillis()-mill>5*60*1000){
								result.setIsOnline("0");
							}else{
								result.setIsOnline("1");
							}
							time=TimeUtils.getDisTime(time);
						}else{
							result.setIsOnline("0");
							time=TimeUtils.getDateTime(time);
						}
						}else{
						result.setIsOnline("0");
					}
					result.setTime(time);
					result.setAddress(rowObj.getString("address"));
					result.setPic_url(rowObj.getString("photo_url"));
					result.setLongitude(rowObj.getString("longitude"));
					result.setLatitude(rowObj.getString("latitude"));
					result.setRemark_name(rowObj.getString("remark_name"));
					result.setMobile(rowObj.getString("mobile"));
					result.setCoordinate_type(rowObj.getString("coordinate_type"));
					returndata.add(result);
				}
			}else{
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Also reached after a caught error, so the caller gets whatever rows were mapped before
		// it.
		csrObj.setResultList(returndata);
		return csrObj;
	}

}
