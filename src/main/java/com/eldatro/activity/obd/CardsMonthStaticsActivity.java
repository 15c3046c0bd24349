/*
 * Builds one summary row for each calendar month with recorded driving time on the default device,
 * and opens that month's trip list on tap. onCreate loads every stored trip up to now on the UI
 * thread, reads the car model's standard fuel figure and tank size, then starts a thread. The
 * thread recomputes each trip's average and total fuel, passes the trips to
 * StatisticsUtils.doStatistics and asks getStatistics for each month from January of the oldest
 * record's year through December of the current year. Months with non-zero totalTime are collected
 * newest first and sent as the obj of MSG_STATISTICS_FINISH, whose handler appends them to datas
 * and switches between the list and the empty image.
 */
package com.eldatro.activity.obd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.garrivik.bean.CarInfo;
import com.garrivik.bean.HistoryData;
import com.garrivik.bean.ObdDevice;
import com.garrivik.db.CarInfoAdapter;
import com.garrivik.db.ObdDataAdapter;
import com.eldatro.R;
import com.eldatro.adapter.StaticsMonthAdapter;
import com.eldatro.obd.bluetooth.ObdController;
import com.eldatro.obd.bluetooth.ObdDataUtils;
import com.eldatro.obd.bluetooth.Statistics;
import com.eldatro.obd.bluetooth.StatisticsUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CardsMonthStaticsActivity extends Activity implements
		View.OnClickListener {

	private Button back_btn;
	private ListView listView;
	private ImageView imageView;
	private String orgUID;
	private ObdDevice currentDevice;
	private ObdDataAdapter db;
	private StaticsMonthAdapter adapter;
	List<HistoryData> obdData = new ArrayList<HistoryData>();
	StatisticsUtils obdStatistics = new StatisticsUtils();
	private ProgressDialog dlg = null;
	private static final int MSG_STATISTICS_FINISH = 0;
	private static final int MSG_STATISTICS_PROGRESS = 1;
	private static final int MSG_STATISTICS_CANCEL = 2;
	/**
	 * Backing list of the month adapter and the source of year and month for taps; it is filled
	 * only by the finish handler, on the UI thread.
	 */
	private List<Statistics> datas = new ArrayList<Statistics>();

	private ObdController controller;
	/**
	 * Both stay 0 unless initCarInfo finds a matching car entry with parseable values; both are
	 * passed to getAvgFuel for every trip.
	 */
	private float standardAvg = 0;
	private float tankCapacity = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_statics_month);
		orgUID = getSharedPreferences("www.weizhitong.com",
				Context.MODE_APPEND).getString("orgUID", "");
		ObdDataAdapter dbAdapter = new ObdDataAdapter(this);
		currentDevice = dbAdapter.getDefalutDevice(orgUID);
		db = new ObdDataAdapter(this);
		// Without a default device obdData is empty, so the thread sends an empty result and the
		// empty image is shown.
		if (currentDevice != null) {
			obdData = dbAdapter.queryObdData(currentDevice.getDeviceId(), 0,
					System.currentTimeMillis());
		} else {
			obdData = new ArrayList<HistoryData>();
		}
		// Must be set before the thread starts, because the thread reads controller.fix_rate.
		controller = ObdController.getObdController(getApplicationContext());
		initCarInfo();
		initViews();
		setListeners();
		setAdapter();
		dlg = new ProgressDialog(this);
		dlg.setMessage(getString(R.string.summarizing));
		dlg.setCancelable(true);
		dlg.setCancelMessage(Message.obtain(handler, MSG_STATISTICS_CANCEL));
		dlg.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (HistoryData history : obdData) {
					float speed = 0;
					// Trips with zero trip time keep speed 0 instead of dividing by zero; for
					// example, distance 30 and tripTime 1800 give 30 * 3600 / 1800 = 60.
					if (history.getTripTime() != 0) {
						speed = history.getDistance() * 3600
								/ history.getTripTime();
					}
					// The stored average is first scaled by the controller's fix_rate entry for
					// the trip's calculateType, so calculateType must be a valid index into that
					// array.
					float avgfuel = ObdDataUtils.getAvgFuel(
							history.getAvgFuel()
									* controller.fix_rate[history
											.getCalculateType()],
							history.getAvgFuel2(), standardAvg, tankCapacity,
							history.getDistance(), speed);
					// avgfuel is a per-100-distance rate, so a distance of 30 at avgfuel 8 gives
					// 30 * 8 / 100 = 2.4.
					float fuel = history.getDistance() * avgfuel / 100;

					// These setters change the HistoryData objects inside obdData itself, which
					// doStatistics then receives.
					history.setFuel(fuel);
					history.setAvgFuel(avgfuel);
				}
				obdStatistics.doStatistics(obdData, new float[] { 1, 1, 1 });
				List<Statistics> result = new ArrayList<Statistics>();
				if (currentDevice != null) {
					HistoryData oldData = db.queryOldestData(currentDevice
							.getDeviceId());
					if (oldData != null) {
						// Only the year of the oldest record bounds the loop. Every month of each
						// year from then through the current one is requested, and the totalTime
						// check drops months without driving.
						String dateOld = DateFormat.format("yyyyMM",
								oldData.getMobileTime()).toString();
						String dateNew = DateFormat.format("yyyyMM",
								new Date().getTime()).toString();
						String year_old = dateOld.substring(0, 4);
						String month_old = dateOld.substring(4);
						String year_new = dateNew.substring(0, 4);
						String month_new = dateNew.substring(4, 6);
						for (int i = Integer.parseInt(year_old); i <= Integer
								.parseInt(year_new); i++) {
							for (int j = 1; j <= 12; j++) {
								Statistics statistics = obdStatistics
										.getStatistics(
												String.valueOf(i),
												(j > 9) ? String.valueOf(j)
														: "0" + j);
								statistics.setYear(String.valueOf(i));
								statistics
										.setMonth((j > 9) ? String.valueOf(j)
												: "0" + j);
								if (statistics != null
										&& statistics.totalTime != 0) {
									// Inserting at index 0 reverses the ascending loop order, so
									// the newest month comes first.
									result.add(0, statistics);
								}
							}
						}
					}
				}
				handler.obtainMessage(MSG_STATISTICS_FINISH, result).sendToTarget();
			}

		}).start();
	}

	private void initCarInfo() {
		if (currentDevice == null
				|| TextUtils.isEmpty(currentDevice.getCarBrand())
				|| TextUtils.isEmpty(currentDevice.getCarType())
				|| TextUtils.isEmpty(currentDevice.getEmissions())) {
			return;
		}
		CarInfoAdapter db = new CarInfoAdapter(this);
		CarInfo info = db.query(currentDevice.getCarBrand(),
				currentDevice.getCarType(), currentDevice.getEmissions());
		if (info == null || TextUtils.isEmpty(info.getAvg_fuel())) {
			return;
		}
		try {
			// Values such as "8.5L" lose their "L" before parsing. If the tank value fails after
			// the average has parsed, standardAvg keeps its value and tankCapacity stays 0.
			standardAvg = Float.parseFloat(info.getAvg_fuel().replace("L", ""));
			tankCapacity = Float.parseFloat(info.getFuel_tank_capacity()
					.replace("L", ""));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	private void initViews() {
		back_btn = (Button) findViewById(R.id.back_button);
		listView = (ListView) findViewById(R.id.obd_list);
		imageView = (ImageView) findViewById(R.id.no_img);
	}

	private void setListeners() {
		back_btn.setOnClickListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(CardsMonthStaticsActivity.this,
						CardsCurrentMonthStaticsActivity.class);
				Bundle bundle = new Bundle();
				// The position indexes datas, the list the adapter shows, to pass that row's year
				// and month on.
				bundle.putString("year", datas.get(position).getYear());
				bundle.putString("month", datas.get(position).getMonth());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	private void setAdapter() {
		adapter = new StaticsMonthAdapter(this, datas);
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		default:
			break;
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_STATISTICS_FINISH:
				if (dlg != null) {
					dlg.dismiss();
					dlg = null;
				}
				// msg.obj is the list built by the thread, possibly empty. datas is the adapter's
				// own list, so it is extended in place before the adapter is notified.
				datas.addAll((List<Statistics>) msg.obj);
				adapter.notifyDataSetChanged();
				if (datas.size() == 0) {
					// 8 is View.GONE and 0 is View.VISIBLE, so only one of the list and the empty
					// image takes space.
					listView.setVisibility(8);
					imageView.setVisibility(0);
				} else {
					listView.setVisibility(0);
					imageView.setVisibility(8);
				}
				break;
			}
			super.handleMessage(msg);
		};
	};

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
