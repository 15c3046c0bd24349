/*
 * Fetches the message list from HttpRequestMessageClient and maps each row into a MessageResult,
 * taking the phone number from ext_col1.
 */
package com.garrivik.http.object;

import com.garrivik.bean.MessageResult;
import com.garrivik.http.data.HttpRequestMessageClient;

import java.util.ArrayList;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class MessageResultSearch {

	public MessageResultSearch() {
	}
	/**
	 * Returns null when there is no reply text, when the code is not 2, and when the result array
	 * is empty. A parse error returns the messages read before it.
	 */
	public ArrayList<MessageResult> getAllMessageListObj(String localOrgUID,
			String userKey) {
		ArrayList<MessageResult> returndata=new ArrayList<MessageResult>();
		String resultStr =HttpRequestMessageClient.getmessagelist(localOrgUID, userKey);
		if(resultStr==null){
			returndata=null;
		}else{
		JSONObject jo;
		JSONArray rowsArr;
		try {
			jo = new JSONObject(resultStr);
			if(jo.getInt("code")==2){
				rowsArr = jo.getJSONArray("result");
				int array=rowsArr.length();
				if(array!=0){
					for (int i=0;i<array;i++){
						MessageResult result=new MessageResult();
						JSONObject rowObj = rowsArr.getJSONObject(i);
						// id is read as an int; any missing key ends the loop and keeps only the
						// earlier messages.
						result.setId(rowObj.getInt("id"));
						result.setContent(rowObj.getString("content"));
						result.setMessage_type(rowObj.getString("message_type"));
						result.setTel(rowObj.getString("ext_col1"));
						result.setStatus(rowObj.getString("status"));
						result.setTarget_orgUID(rowObj.getString("target_orgUID"));
						result.setOrgUID(rowObj.getString("orgUID"));
						result.setUserName(rowObj.getString("username"));
						result.setUpdate_datetime(rowObj.getString("update_datetime"));
						
						returndata.add(result);
					}
					
				}else{
					returndata=null;
				}
			}else{
				returndata=null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			
		} 
		}
		return returndata;
	}

}
