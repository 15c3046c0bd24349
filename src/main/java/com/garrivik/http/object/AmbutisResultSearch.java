/*
 * Turns JSON text from HttpRequestZbxxClient into result beans: nearby-user lists, coordinate
 * corrections, a formatted address and track points. Each method makes one client call, parses the
 * reply with Jettison and copies fields across by key. The class holds no state, so the calls need
 * no particular order. Parse errors are printed and swallowed, so callers get partial or default
 * results instead of an exception.
 */
package com.garrivik.http.object;

import com.garrivik.bean.CorrectResult;
import com.garrivik.bean.TrackResult;
import com.garrivik.bean.TrackResultObject;
import com.garrivik.bean.ZbxxResultObject;
import com.garrivik.bean.ZbxxSearchResult;
import com.garrivik.http.data.HttpRequestZbxxClient;
import com.eldatro.util.SystemUtils;

import java.util.ArrayList;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class AmbutisResultSearch {
	public AmbutisResultSearch(){
	}
	
	/**
	 * Returns null only when the client gives no text. Otherwise it returns an object whose list
	 * holds every row parsed before any error, and whose total is set only if totalCount parsed as
	 * an int.
	 */
	public ZbxxResultObject searchZbxxObj(String orgUserId,String longitude,String latitude ,int pageNum,int rowCount,int online){
		ZbxxResultObject csrObj = new ZbxxResultObject();
		ArrayList<ZbxxSearchResult> cdList = new ArrayList<ZbxxSearchResult>();
		String resultStr =HttpRequestZbxxClient.getAmbutisData(orgUserId, longitude, latitude, pageNum, rowCount,online);
		if(resultStr==null){
			csrObj=null;
		}else{
		try {
			JSONObject jo = new JSONObject(resultStr);
			// totalCount arrives as a string; a non-numeric value throws here and skips the whole
			// list.
			String total=jo.getJSONObject("result").getString("totalCount");
			int totalInt=Integer.parseInt(total);
			csrObj.setTotal(totalInt);
			JSONArray rowsArr = jo.getJSONObject("result").getJSONArray("list");
			for (int i=0;i<rowsArr.length();i++){
				JSONObject rowObj = rowsArr.getJSONObject(i);
				ZbxxSearchResult resultObj = new ZbxxSearchResult();
				// Every field is read with getString, so one missing key ends the loop and drops
				// this row and all later ones.
				resultObj.setRights_diary(rowObj.getString("rights_diary"));
				resultObj.setRights_track(rowObj.getString("rights_track"));
				resultObj.setRights_position(rowObj.getString("rights_position"));
				resultObj.setDistance(rowObj.getString("distance"));
				resultObj.setUsername(rowObj.getString("username"));
				resultObj.setOrguid(rowObj.getString("ORGUID"));
				resultObj.setTarget_username(rowObj.getString("target_username"));
				resultObj.setTarget_orguid(rowObj.getString("target_orguid"));
				resultObj.setUpdate_datetime(rowObj.getString("update_datetime"));
				resultObj.setLongitude(rowObj.getString("longitude"));
				resultObj.setLatitude(rowObj.getString("latitude"));
				resultObj.setMobile(rowObj.getString("mobile"));
				resultObj.setOnline(rowObj.getString("online"));
				resultObj.setCoordinate_type(rowObj.getString("coordinate_type"));
				cdList.add(resultObj);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		// Runs after the catch as well, so a failed parse still attaches the rows collected so
		// far.
		csrObj.setResultList(cdList);
		}
		return csrObj;
	}
  /**
   * Builds fresh CorrectResult objects and pairs reply row i with input row i to copy its index.
   * The reply must therefore list points in input order and be no longer than the input.
   */
  public ArrayList<CorrectResult> getAllCorrectObj(ArrayList<CorrectResult> result,
		int coordinate_type) {
	  ArrayList<CorrectResult> returndata=new ArrayList<CorrectResult>();
	  String resultStr =HttpRequestZbxxClient.getAllCorrectData(result, coordinate_type);
	  try {
		  JSONArray jo=new JSONArray(resultStr);
		  for(int i=0;i<jo.length();i++){
					CorrectResult csrObj = new CorrectResult();
					JSONObject rowObj = jo.getJSONObject(i);
					// x and y come Base64-encoded; each is decoded, then parsed as a double.
					csrObj.setLongitude(Double.parseDouble(SystemUtils.decodeBase64(rowObj.getString("x"))));
					csrObj.setLatitude(Double.parseDouble(SystemUtils.decodeBase64(rowObj.getString("y"))));
					csrObj.setIndex(result.get(i).getIndex());
					returndata.add(csrObj);
		  }
	  }catch(Exception e) {
			e.printStackTrace();
		}
		return returndata;
}
  /**
   * Unlike getAllCorrectObj, this rewrites the input objects in place and returns the same list,
   * so the caller's list then holds offsets instead of positions.
   */
  public ArrayList<CorrectResult> getAllTrackCorrectObj(ArrayList<CorrectResult> result,
			int coordinate_type) {
		  String resultStr =HttpRequestZbxxClient.getAllCorrectData(result, coordinate_type);
		  try {
			  JSONArray jo=new JSONArray(resultStr);
			  for(int i=0;i<jo.length();i++){
						CorrectResult csrObj = new CorrectResult();
						JSONObject rowObj = jo.getJSONObject(i);
						// offset between the corrected and the original coordinate
						double correctLon=Double.parseDouble(SystemUtils.decodeBase64(rowObj.getString("x")))-result.get(i).getLongitude();
						double correctLat=Double.parseDouble(SystemUtils.decodeBase64(rowObj.getString("y")))-result.get(i).getLatitude();
						// Example: a corrected longitude of 116.410 against an original 116.404
						// stores 0.006.
						result.get(i).setLongitude(correctLon);
						result.get(i).setLatitude(correctLat);
			  }
			  return result;
		  }catch(Exception e) {
				e.printStackTrace();
			}
		  // Reached only after an exception. Every point, including any already turned into an
		  // offset, is reset to 0.0, giving a zero offset throughout.
		  for(int i=0;i<result.size();i++){
				  result.get(i).setLongitude(0.0);
				  result.get(i).setLatitude(0.0);
			  }
			return result;
	}
  /**
   * Returns null when the reply cannot be parsed or lacks result.formatted_address. Latitude comes
   * before longitude, the same order passed to getAddressByPt.
   */
  public String getAdressObj(String latitude,String longitude){
	  String address=null;
	  String resultStr =HttpRequestZbxxClient.getAddressByPt(latitude,longitude);
	  try {
			JSONObject jo = new JSONObject(resultStr);
			address=jo.getJSONObject("result").getString("formatted_address");
		}catch(Exception e) {
			e.printStackTrace();
		}
		return address;
  }
  /**
   * Track points keep the server's order. Longitude and latitude are read as doubles and
   * coordinate_type as an int, while update_datetime becomes the record time.
   */
  public TrackResultObject searchTrackObj(String orgUID,String beginTime,String endTime,String target_orgUID,int rowCount,int typeSelect) {
	  TrackResultObject csrObj = new TrackResultObject();
	  ArrayList<TrackResult> cdList = new ArrayList<TrackResult>();
	  String resultStr =HttpRequestZbxxClient.getTrackData(orgUID, beginTime, endTime, target_orgUID, rowCount, typeSelect);
	  try {
		  JSONObject jo=new JSONObject(resultStr);
			JSONArray rowsArr = jo.getJSONObject("result").getJSONArray("list");
			for (int i=0;i<rowsArr.length();i++){
				JSONObject rowObj = rowsArr.getJSONObject(i);
				TrackResult resultObj = new TrackResult();
				resultObj.setRecord_time(rowObj.getString("update_datetime"));
				resultObj.setLongitude(rowObj.getDouble("longitude"));
				resultObj.setLatitude(rowObj.getDouble("latitude"));
				resultObj.setCoordinate_type(rowObj.getInt("coordinate_type"));
				cdList.add(resultObj);
			}
	  }catch(Exception e) {
			e.printStackTrace();
			
		}
	  // The object is always returned, never null; after a parse error its list holds only the
	  // rows read before the error.
	  csrObj.setResultList(cdList);
	return csrObj;
  }
}
