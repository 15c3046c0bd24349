/*
 * Fetches the contact list from HttpRequestContactClient and maps each row into a PhoneResult,
 * filling in a pinyin sort key when the server sends none.
 */
package com.garrivik.http.object;

import com.garrivik.bean.PhoneResult;
import com.garrivik.http.data.HttpRequestContactClient;
import com.eldatro.util.PinyinSearch;

import java.util.ArrayList;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class ContractsResultSearch {
	public ContractsResultSearch() {
		
	}
	/**
	 * One PinyinSearch per instance, used only to derive missing sort keys.
	 */
	private PinyinSearch search=new PinyinSearch();
	/**
	 * Returns null when the reply code is not 2. On a parse error it returns the contacts read
	 * before the error.
	 */
	public ArrayList<PhoneResult> getAllContractsListObj(String localOrgUID,
			String userKey) {
		ArrayList<PhoneResult> returndata=new ArrayList<PhoneResult>();
		String resultStr =HttpRequestContactClient.getcontactlist(localOrgUID, userKey);
		JSONObject jo;
		JSONArray rowsArr;
		try {
			jo = new JSONObject(resultStr);
			if(jo.getInt("code")==2){
				rowsArr=jo.getJSONArray("result");
				for (int i=0;i<rowsArr.length();i++){
					PhoneResult result=new PhoneResult();
					JSONObject rowObj = rowsArr.getJSONObject(i);
					result.setAddress_id(rowObj.getInt("id"));
					result.setSignature(rowObj.getString("autograph"));
					String nameStr=rowObj.getString("name");
					result.setName(nameStr);
					result.setTel(rowObj.getString("mobile"));
					result.setPic_url(rowObj.getString("photo_url"));
					String remarkStr=rowObj.getString("remark_name");
					result.setRemake_name(remarkStr);
					String sort_key=rowObj.getString("sort_key");
					// build the sort key from the remark name, or the name when there is none
					if(sort_key==null||"".equals(sort_key)||"null".equals(sort_key)){
						if(remarkStr==null||"".equals(remarkStr)||"null".equals(remarkStr)){
							sort_key=search.getPingYin(nameStr);
						}else{
							sort_key=search.getPingYin(remarkStr);
						}
					}
					result.setSort_key(sort_key);
					result.setHomepage(rowObj.getInt("homepage"));
					result.setTarget_orguid(rowObj.getString("target_orguid"));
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
