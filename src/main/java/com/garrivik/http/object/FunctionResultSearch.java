/*
 * Fetches the function list from HttpRequestFunctionClient and copies each row's id, app_name and
 * status into a FunctionResult.
 */
package com.garrivik.http.object;

import com.garrivik.bean.FunctionResult;
import com.garrivik.http.data.HttpRequestFunctionClient;

import java.util.ArrayList;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class FunctionResultSearch {

	public FunctionResultSearch() {
		
	}
	/**
	 * Returns null unless the reply code is 2. When parsing fails midway, the list keeps the
	 * entries read before the failure and is still returned.
	 */
	public ArrayList<FunctionResult> getAllFunctionListObj(String localOrgUID,
			String userKey) {
		ArrayList<FunctionResult> returndata=new ArrayList<FunctionResult>();
		String resultStr =HttpRequestFunctionClient.getfunctionlist(localOrgUID, userKey);
		try {
			JSONObject jo = new JSONObject(resultStr);
			if(jo.getInt("code")==2){
				JSONArray rowsArr = jo.getJSONArray("result");
				for (int i=0;i<rowsArr.length();i++){
					FunctionResult result=new FunctionResult();
					JSONObject rowObj = rowsArr.getJSONObject(i);
					// id is read as an int; a non-numeric id throws and ends the loop.
					result.setApp_id(rowObj.getInt("id"));
					result.setApp_name(rowObj.getString("app_name"));
					result.setStatus(rowObj.getString("status"));
					returndata.add(result);
				}
			}else{
				returndata=null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			
		} 
		return returndata;
	}

}
