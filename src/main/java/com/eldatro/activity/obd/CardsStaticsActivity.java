/*
 * Pulls the default device's trip records from the server into the local database, then lists
 * every stored trip and opens a trip's details on tap; a button leads to the monthly summary.
 * updateData runs only with a network connection and a default device. It shows a progress dialog,
 * schedules a 45-second timeout and starts a thread that fetches one window after the newest local
 * record and one before the oldest, inserting each returned entry through dealResult. The finish,
 * cancel and timeout messages all end in loadData, which reads all trips up to now from the
 * database and rebuilds the adapter, so the list appears even when no update ran.
 */
package com.eldatro.activity.obd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.garrivik.bean.HistoryData;
import com.garrivik.bean.ObdDevice;
import com.garrivik.db.ObdDataAdapter;
import com.garrivik.http.data.HttpRequestOBDClient;
import com.eldatro.R;
import com.eldatro.adapter.StaticsAdapter;
import com.eldatro.obd.bluetooth.StatisticsUtils;
import com.eldatro.util.JsonUtils;
import com.eldatro.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardsStaticsActivity extends Activity implements View.OnClickListener {
	private Button month_switch_btn;
	private Button back_btn;
	private ListView listView;
	private ImageView imageView;
	private String orgUID;
	private ObdDevice currentDevice;
	private StaticsAdapter adapter;
	List<HistoryData> obdData = new ArrayList<HistoryData>();
	StatisticsUtils obdStatistics = new StatisticsUtils();
	private ProgressDialog dlg = null;
	private static final int MSG_UPDATE_FINISH = 0;
	private static final int MSG_UPDATE_CANCEL = 1;
	private static final int MSG_UPDATE_TIMEOUT = 2;

	/**
	 * Used by both the fetch thread, which inserts, and the UI thread, which queries in loadData.
	 */
	ObdDataAdapter dbAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_statics);
		orgUID = getSharedPreferences("www.weizhitong.com",
				Context.MODE_APPEND).getString("orgUID", "");
		dbAdapter = new ObdDataAdapter(CardsStaticsActivity.this);
		currentDevice = dbAdapter.getDefalutDevice(orgUID);
		initViews();
		setListeners();
		updateData();
	}

	private void updateData() {
		if (SystemUtils.isNetworkConnected(getApplicationContext())
				&& currentDevice != null) {
			dlg = new ProgressDialog(this);
			dlg.setMessage(getString(R.string.updating_data));
			dlg.setCancelable(true);
			dlg.setCancelMessage(Message.obtain(handler, MSG_UPDATE_CANCEL));
			dlg.show();
			handler.postDelayed(timeout, 45000);
			new Thread() {
				@Override
				public void run() {
					// 把数据库中最新的数据，和服务器上的最新数据作对比
					HistoryData recent = dbAdapter
							.queryRecentObdData(currentDevice.getDeviceId());

					// 获取最旧的数据
					HistoryData oldest = dbAdapter
							.queryOldestObdData(currentDevice.getDeviceId());

					// 时间不能相隔半年以上，至少相隔10分钟
					long time1 = System.currentTimeMillis()
							- (86400000L * 180L);

					// With a newest record, the forward window starts 10 minutes after it and
					// spans 180 days (180 * 86400000 = 15,552,000,000 ms); with none, it covers
					// the last 180 days up to now.
					if (recent != null) {
						time1 = recent.getMobileTime() + 10 * 60 * 1000L;
					}
					String json = HttpRequestOBDClient
							.requestGetOBDData(currentDevice.getDeviceId(),
									time1, time1 + 86400000L * 180L);

					dealResult(json);

					if (oldest != null && time1 != 0) {
						// The backward window ends 10 minutes before the oldest local record and
						// reaches another 180 days back, so neither window starts at a stored
						// boundary record's own time.
						long time2 = oldest.getMobileTime() - 10 * 60 * 1000L;
						json = HttpRequestOBDClient.requestGetOBDData(
								currentDevice.getDeviceId(), time2 - 86400000L
										* 180L, time2);
						dealResult(json);
					}
					Message msg = new Message();
					// 0 is MSG_UPDATE_FINISH. It is sent even when a fetch or its parsing failed,
					// so the list still reloads.
					msg.what = 0;
					handler.sendMessage(msg);
				}
			}.start();

		} else {
			// Without a network or a device nothing is fetched; the cancel message still makes the
			// handler load whatever the database holds.
			handler.obtainMessage(MSG_UPDATE_CANCEL).sendToTarget();
		}
	}

	private Runnable timeout = new Runnable() {
		public void run() {
			// Fires after 45 seconds unless the handler has removed it first. The dialog then
			// closes and stored data is shown while the fetch thread may still be inserting.
			handler.obtainMessage(MSG_UPDATE_TIMEOUT).sendToTarget();
		};
	};

	private void loadData() {
		if (currentDevice != null) {
			// The range 0 to now covers all stored trips of the device.
			obdData = dbAdapter.queryObdData(currentDevice.getDeviceId(), 0,
					System.currentTimeMillis());
		} else {
			obdData = new ArrayList<HistoryData>();
		}
		// A new adapter is built because obdData was just reassigned to a new list.
		setAdapter();
	}

	/**
	 * Only a response with code 2 is read. Each entry in result.list becomes a HistoryData with
	 * sync 1 and deviceTime 0 and is inserted at once. getString, getLong and getDouble throw if a
	 * key is missing, so the rest of that response is dropped while entries already inserted stay.
	 */
	private void dealResult(String result) {
		try {
			if (result != null) {
				JSONObject obj = new JSONObject(result);
				int code = obj.getInt("code");
				if (code == 2) {
					JSONArray list = obj.getJSONObject("result").getJSONArray(
							"list");
					if (list != null && list.length() > 0) {
						for (int i = 0; i < list.length(); i++) {
							JSONObject tmp = list.getJSONObject(i);
							HistoryData history = new HistoryData();
							history.setDeviceId(tmp.getString("deviceId"));
							history.setSync(1);
							history.setMobileTime(tmp.getLong("mobileTime"));
							history.setDeviceTime(0);
							history.setDistance((float) tmp
									.getDouble("distance"));
							history.setFuel((float) tmp.getDouble("fuel"));
							history.setAvgFuel((float) tmp
									.getDouble("avgfuel"));
							history.setTripTime(tmp.getLong("tripTime"));
							history.setIdleTime(tmp.getLong("idleTime"));
							history.setStopTime(tmp.getLong("stopTime"));
							history.setFuelCorrection((float) tmp
									.getDouble("fuelCorrection"));
							history.setCalculateType(tmp.getInt("calculateType"));
							history.setFixRate((float) tmp.getDouble("fixRate"));
							// The remaining fields are read through the JsonUtils helpers instead
							// of the throwing JSONObject getters.
							history.setOverspeedCount(JsonUtils.getJSONInt(tmp,
									"overspeedCount"));
							history.setOverspeedTime(JsonUtils.getJSONString(
									tmp, "overspeedTime"));
							history.setAccelerateCount(JsonUtils.getJSONInt(tmp,
									"accelerateCount"));
							history.setAccelerateTime(JsonUtils.getJSONString(
									tmp, "accelerateTime"));
							history.setDecelerateCount(JsonUtils.getJSONInt(tmp,
									"decelerateCount"));
							history.setDecelerateTime(JsonUtils.getJSONString(
									tmp, "decelerateTime"));
							history.setHighRevsCount(JsonUtils.getJSONInt(tmp,
									"highRevsCount"));
							history.setHighRevsTime(JsonUtils.getJSONString(
									tmp, "highRevsTime"));
							history.setAvgRevs(JsonUtils.getJSONInt(tmp,
									"avgRevs"));
							history.setFuel2((float) JsonUtils.getJSONDouble(
									tmp, "fuel2"));
							history.setAvgFuel2((float) JsonUtils
									.getJSONDouble(tmp, "avgFuel2"));
							dbAdapter.insert(history);
						}
					}
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
			// dealResult runs on the fetch thread; a toast needs the UI thread
			handler.post(new Runnable() {
				public void run() {
					toast(e.toString());
				}
			});
		}
	}

	private void initViews() {
		back_btn = (Button) findViewById(R.id.back_button);
		month_switch_btn = (Button) findViewById(R.id.month_btn);
		listView = (ListView) findViewById(R.id.obd_list);
		imageView = (ImageView) findViewById(R.id.no_img);
	}

	private void setListeners() {
		back_btn.setOnClickListener(this);
		month_switch_btn.setOnClickListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(CardsStaticsActivity.this,
						OBDTripDetailsActivity.class);
				// The position indexes obdData, the list the current adapter was built on.
				intent.putExtra("_id", obdData.get(position).get_id());
				startActivity(intent);
			}
		});
	}

	private void setAdapter() {
		adapter = new StaticsAdapter(this, obdData);
		listView.setAdapter(adapter);
		if (obdData.size() == 0) {
			// 4 is View.INVISIBLE, so the hidden list keeps its space; 0 is View.VISIBLE.
			listView.setVisibility(4);
			imageView.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(0);
			imageView.setVisibility(4);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.month_btn:
			Intent intent = new Intent(this, CardsMonthStaticsActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_FINISH:
			case MSG_UPDATE_CANCEL:
			case MSG_UPDATE_TIMEOUT:
				// The dlg check lets only the first of these messages cancel the timeout and
				// dismiss the dialog. loadData still runs for each one, so a fetch finishing after
				// the timeout refreshes the list again.
				if (dlg != null) {
					handler.removeCallbacks(timeout);
					dlg.dismiss();
					dlg = null;
				}
				loadData();
				break;
			}
			super.handleMessage(msg);
		};
	};

	private void toast(String text) {
		// Must run on the UI thread, which is why dealResult posts its call through the handler.
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}

	protected void onResume() {
		super.onResume();
		// Reports the session start to the analytics agent; onPause reports its end.
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
