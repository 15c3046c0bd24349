/*
 * Runs once per start and looks up fuel data for a brand, model and displacement. It stores each
 * returned entry in the car-info database, replacing any existing rows for that combination.
 * Exceptions are logged and end the thread.
 */
package com.eldatro.thread;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.garrivik.bean.CarInfo;
import com.garrivik.db.CarInfoAdapter;
import com.garrivik.http.data.HttpRequestOBDCarServiceClient;
import com.eldatro.util.SystemUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestCarInfoThread extends Thread {
	private static final String TAG = "RequestCarInfoThread";
	private Context context;
	private String brand;
	private String model;
	private String displacement;

	public RequestCarInfoThread(Context context, String brand, String model,
			String displacement) {
		this.context = context;
		this.brand = brand;
		this.model = model;
		this.displacement = displacement;
	}

	@Override
	public void run() {
		try {
			Log.d(TAG, "brand=" + brand + " model=" + model + " displacement="
					+ displacement);

			// Any empty or null parameter ends the thread before any request is made.
			if(TextUtils.isEmpty(brand) || TextUtils.isEmpty(model) || TextUtils.isEmpty(displacement)){
				Log.d(TAG, "prarm is null");
				return;
			}
			
			// A missing network is only logged, and the request below is still attempted.
			if (!SystemUtils.isNetworkConnected(context)) {
				Log.d(TAG,"network disable");
			}
			String reuslt = HttpRequestOBDCarServiceClient
					.getHkilometersAndkcapacity(brand, model, displacement);
			if (reuslt != null) {
				JSONObject jRoot = new JSONObject(reuslt);
				int code = jRoot.getInt("code");
				if (code == 2) {
					CarInfoAdapter db = new CarInfoAdapter(context);
					JSONObject jResult = jRoot.getJSONObject("result");
					JSONArray list = jResult.getJSONArray("list");

					// Each pass deletes the rows for this brand, model and displacement before
					// inserting. With three entries in the list, only the row built from the third
					// survives.
					for (int i = 0; i < list.length(); i++) {
						JSONObject res = list.getJSONObject(i);
						String fueltankcapacity = res
								.getString("fueltankcapacity");
						String hundredkilometers = res
								.getString("hundredkilometers");
						CarInfo carInfo = new CarInfo();
						carInfo.setBrand(brand);
						carInfo.setModel(model);
						carInfo.setDisplacement(displacement);
						carInfo.setAvg_fuel(hundredkilometers);
						carInfo.setFuel_tank_capacity(fueltankcapacity);
						db.delete(brand, model, displacement);
						db.insert(carInfo);
						Log.d(TAG, carInfo.toString());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.toString());
		}
	}
}
