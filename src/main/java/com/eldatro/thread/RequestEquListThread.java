/*
 * Runs once per start and refreshes the locally stored OBD device list for the organisation id
 * kept in shared preferences. After the request, the thread sends the caller's message code to the
 * given handler.
 */
package com.eldatro.thread;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.garrivik.bean.ObdDevice;
import com.garrivik.db.ObdDataAdapter;
import com.garrivik.http.data.HttpRequestOBDClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestEquListThread extends Thread {
	private Handler handler;
	private Context context;
	private int sucess;

	public RequestEquListThread(Handler handler, Context context, int sucess) {
		this.handler = handler;
		this.context = context;
		this.sucess = sucess;
	}

	@Override
	public void run() {
		try {
			SharedPreferences preferences = context.getSharedPreferences(
					"www.weizhitong.com", Context.MODE_APPEND);

			// A missing orgUID is read as an empty string and sent to the server as it is.
			String orgUID = preferences.getString(
					"orgUID", "");
			String reuslt = HttpRequestOBDClient.requestOBDEquList(orgUID);
			if (reuslt != null) {
				JSONObject jRoot = new JSONObject(reuslt);
				int code = jRoot.getInt("code");
				// Only code 2 changes the database; otherwise stored devices are left as they
				// were.
				if (code == 2) {
					JSONObject jResult = jRoot.getJSONObject("result");
					int getOBDList = Integer.parseInt(jResult
							.getString("getOBDList"));
					
					ObdDataAdapter db = new ObdDataAdapter(context);
					// When getOBDList is 1, all devices of this org are removed and the returned
					// list is inserted. Each device is marked as unshared and not default, with
					// the org id as both owner and org.
					if (getOBDList == 1) {
						db.deleteAllDevice(orgUID);
						JSONArray list = jResult.getJSONArray("list");
						for (int i = 0; i < list.length(); i++) {
							JSONObject jo = list.getJSONObject(i);
							ObdDevice device = new ObdDevice();
							device.setOrgUID(orgUID);
							device.setOwnOrgUID(orgUID);
							device.setDeviceId(jo.getString("IMEI"));
							device.setBtAddr(jo.getString("blu_address"));
							device.setObdName(jo.getString("NAME"));
							device.setCarBrand(jo.getString("car_drand_id"));
							device.setCarType(jo.getString("carmodel_id"));
							device.setStore4S(jo.getString("carshop_id"));
							device.setMaintainAlert(jo.getString("mai_distance"));
							device.setMaintainTime(jo.getString("start_time"));
							device.setEmissions(jo.getString("displacement"));
							device.setFuelType(jo.getString("grade"));
							device.setDeviceType(Integer.parseInt(jo.getString("type")));
							device.setDeviceOrgUID(jo.getString("ORGUID"));
							device.setIsShare(0);
							device.setIsDefault(0L);
							db.addDevice(device);
						}
					} else if (getOBDList == 0) {
						// When getOBDList is 0, the org's devices are removed without replacement;
						// any other value leaves them untouched.
						db.deleteAllDevice(orgUID);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The message is sent once the request completes or fails with a JSONException, so its
		// code alone does not say whether the list changed.
		if (handler != null) {
			handler.obtainMessage(sucess).sendToTarget();
		}

	}
}
