/*
 * Shows the details of one stored OBD trip: onCreate loads the trip by the "_id" extra, the
 * default device for the saved orgUID, and that car's reference fuel data, then dataToView derives
 * average speed and fuel and fills every text view. initCarInfo must run before dataToView,
 * because the standardAvg and tankCapacity it sets feed the fuel estimate. Clicks open the trace
 * screen for the trip's time window or the score screen for one of two score types. Resume and
 * pause report to the analytics agent.
 */
package com.eldatro.activity.obd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.CarInfo;
import com.garrivik.bean.HistoryData;
import com.garrivik.bean.ObdDevice;
import com.garrivik.db.CarInfoAdapter;
import com.garrivik.db.ObdDataAdapter;
import com.eldatro.R;
import com.eldatro.obd.bluetooth.ObdController;
import com.eldatro.obd.bluetooth.ObdDataUtils;
import com.umeng.analytics.MobclickAgent;

public class OBDTripDetailsActivity extends Activity implements View.OnClickListener {
	/**
	 * Reference values from the car table; both stay 0 when no device, car match or parsable value
	 * is found.
	 */
	private float standardAvg = 0;
	private float tankCapacity = 0;
	private Button backButton,traceButton;
	private TextView trip_distance, trip_fuel, average_fuel, average_speed,trip_fuel2,average_fuel2;
	private TextView total_time, trip_time, idle_time, stop_time;
	TextView text01,text02,text03,text04,text05,text06;
	private TextView safe_score,save_fuel_core;
	private RelativeLayout score_layout01,score_layout02;
	private LinearLayout event_layout;
	private ObdController controller;
	private HistoryData trip;
	private ObdDevice device;
	
	private String orgUID;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.obd_trip_details);
		backButton = (Button)findViewById(R.id.back_button);
		traceButton = (Button)findViewById(R.id.trace_button);
		backButton.setOnClickListener(this);
		traceButton.setOnClickListener(this);
		
		trip_distance = (TextView)findViewById(R.id.trip_txt);
		trip_fuel = (TextView)findViewById(R.id.total_consum_txt);
		average_fuel = (TextView)findViewById(R.id.consumption_txt);
		trip_fuel2 = (TextView)findViewById(R.id.total_consum_txt2);
		average_fuel2 = (TextView)findViewById(R.id.consumption_txt2);
		average_speed = (TextView)findViewById(R.id.speed_txt);
		
		total_time = (TextView)findViewById(R.id.total_time_txt);
		trip_time = (TextView)findViewById(R.id.trip_time_txt);
		idle_time = (TextView)findViewById(R.id.idle_time_txt);
		stop_time = (TextView)findViewById(R.id.stop_time_txt);
		text01 = (TextView)findViewById(R.id.text01);
		text02 = (TextView)findViewById(R.id.text02);
		text03 = (TextView)findViewById(R.id.text03);
		text04 = (TextView)findViewById(R.id.text04);
		text05 = (TextView)findViewById(R.id.text05);
		text06 = (TextView)findViewById(R.id.text06);
		
		safe_score = (TextView)findViewById(R.id.safe_driving_score_text);
		save_fuel_core = (TextView)findViewById(R.id.save_fuel_driving_score_text);
		score_layout01 = (RelativeLayout)findViewById(R.id.score_layout01);
		score_layout02 = (RelativeLayout)findViewById(R.id.score_layout02);
		score_layout01.setOnClickListener(this);
		score_layout02.setOnClickListener(this);
		event_layout = (LinearLayout)findViewById(R.id.event_layout);
		controller = ObdController.getObdController(getApplicationContext());
		ObdDataAdapter dbAdapter = new ObdDataAdapter(this);
		Bundle bundle = this.getIntent().getExtras();
		// The caller must supply the trip's database row id under "_id".
		int _id = bundle.getInt("_id");
		trip = dbAdapter.getObdData(_id);
		orgUID = getSharedPreferences("www.weizhitong.com", MODE_APPEND).getString("orgUID", "");
		// May be null; both initCarInfo and the event-layout check in dataToView guard against
		// that.
		device = dbAdapter.getDefalutDevice(orgUID);
		initCarInfo();
		dataToView();
	}
	
	private void initCarInfo(){
		if(device != null && !TextUtils.isEmpty(device.getCarBrand()) && !TextUtils.isEmpty(device.getCarType()) && !TextUtils.isEmpty(device.getEmissions())){
			CarInfoAdapter db = new CarInfoAdapter(this);
			CarInfo carInfo = db.query(device.getCarBrand(),device.getCarType(),device.getEmissions());
			if(carInfo != null && !TextUtils.isEmpty(carInfo.getAvg_fuel())){
				 try {
					 // Table values carry an "L" suffix, so "7.5L" parses as 7.5. If the tank
					 // parse fails, standardAvg keeps its parsed value and tankCapacity stays 0.
					 standardAvg = Float.parseFloat(carInfo.getAvg_fuel().replace("L", ""));
					tankCapacity = Float.parseFloat(carInfo.getFuel_tank_capacity().replace("L", ""));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void dataToView(){
		float average_speeds = 0;
		if(trip.getTripTime()!=0){
			// Distance is in km and trip time in seconds, so 30 km over 1800 s gives 3600*30/1800
			// = 60 km/h. A zero trip time leaves the speed at 0 rather than dividing by zero.
			average_speeds = (3600*trip.getDistance()/trip.getTripTime());
		}
		long totals = trip.getTripTime()+trip.getIdleTime()+trip.getStopTime();
		// The recorded average is scaled by the controller's correction factor for the trip's
		// calculation type. ObdDataUtils then combines it with the secondary average, the car's
		// reference data, the distance and the speed.
		float avgFuel = ObdDataUtils.getAvgFuel(trip.getAvgFuel()*controller.fix_rate[trip.getCalculateType()],trip.getAvgFuel2()
				,standardAvg,tankCapacity,trip.getDistance(),average_speeds);
	
		
		// L/100km times km divided by 100 gives litres, e.g. 8 L/100km over 50 km is 4 L.
		float trip_fuels = avgFuel*trip.getDistance()/100;
		
		trip_distance.setText(String.format("%.1f",trip.getDistance())+"km");
		trip_fuel.setText(String.format("%.1f",trip_fuels)+"L");
		average_speed.setText(String.format("%.1f",average_speeds)+"km/h");
		average_fuel.setText(String.format("%.1f",avgFuel)+"L/100km");
		
		total_time.setText(timeToText(totals));
		trip_time.setText(timeToText(trip.getTripTime()));
		idle_time.setText(timeToText(trip.getIdleTime()));
		stop_time.setText(timeToText(trip.getStopTime()));
		trip_fuel2.setText(String.format("%.1f",trip.getFuel2())+"L");
		average_fuel2.setText(String.format("%.1f",trip.getAvgFuel2())+"L/100km");
		
		// Index 0 and 1 are the same score types that onClick passes as "scoreType" for
		// score_layout01 and score_layout02.
		long l1=ObdDataUtils.getScore(trip,0);
		long l2=ObdDataUtils.getScore(trip,1);
		safe_score.setText(l1+getString(R.string.minuts));
		save_fuel_core.setText(l2+getString(R.string.minuts));
		
		text01.setText(trip.getAccelerateCount()+getString(R.string.once));
		text02.setText(trip.getDecelerateCount()+getString(R.string.once));
		// Slots 03 and 06 always show a count of 0.
		text03.setText(0+getString(R.string.once));
		text04.setText(trip.getHighRevsCount()+getString(R.string.once));
		text05.setText(trip.getIdleCount()+getString(R.string.once));
		text06.setText(0+getString(R.string.once));
		// 设备类型为1时不显示急加速,急减速...等事件
		if (device != null && device.getDeviceType() == 1) {
			event_layout.setVisibility(View.GONE);
		} else {
			event_layout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Formats a duration in seconds with the localized unit strings. For example, 3725 becomes 1
	 * hour, 3725%3600/60 = 2 minutes and 3725%60 = 5 seconds.
	 */
	private String timeToText(long time){
		String result = "";
		if(time<60){
			result = time+getString(R.string.second);
		}else if(time<3600){
			result = time/60+getString(R.string.minuts)+time%60+getString(R.string.second);
		}else{
			result = time/3600+getString(R.string.hours)+time%3600/60+getString(R.string.minuts)+time%60+getString(R.string.second);
		}
		return result;
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		Bundle bundle;
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.trace_button:
			intent = new Intent(OBDTripDetailsActivity.this,OBDTraceActivity.class);
			intent.putExtra("type", 1);
			// Durations are in seconds and mobileTime is treated as the trip's end in
			// milliseconds. The window therefore starts 1000*totals ms earlier, e.g. 600000 ms for
			// a 600 s trip.
			long totals = trip.getTripTime()+trip.getIdleTime()+trip.getStopTime();
			intent.putExtra("startTime", trip.getMobileTime()-1000*totals);
			intent.putExtra("endTime", trip.getMobileTime());
			startActivity(intent);
			break;
		case R.id.score_layout01:
			intent = new Intent(OBDTripDetailsActivity.this,OBDScoreActivity.class);
			bundle = new Bundle();
			// The whole trip record travels as a Serializable extra, and scoreType selects which
			// score the next screen shows.
			bundle.putSerializable("historyData", trip);
			bundle.putInt("scoreType", 0);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.score_layout02:
			intent = new Intent(OBDTripDetailsActivity.this,OBDScoreActivity.class);
			bundle = new Bundle();
			bundle.putSerializable("historyData", trip);
			bundle.putInt("scoreType", 1);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		default:
			break;
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event closes the screen; repeats and other keys fall through to
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The analytics session for this screen opens here and closes in onPause, so the two calls
		// must stay paired.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}


	private void showToast(String s) {
		// Uses the application context with the long display duration.
		Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
	}
}
