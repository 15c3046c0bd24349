/*
 * Shows live statistics for the trip in progress, refreshed about once a second. A background
 * CurrentThread posts MSG_REFRESH to a main-thread handler every second. Each message reads the
 * trip held by the shared ObdController, computes average speed, corrected consumption and total
 * fuel, and writes them into the text views; it also schedules the getTrip runnable one minute
 * later. When the default device stored for the current orgUID has type 2, a GetTripThread is
 * started, and getTrip asks it to fetch trip data. initCarInfo supplies the standard consumption
 * and tank capacity used in the correction, and onDestroy stops both threads and clears the
 * handler queue.
 */
package com.eldatro.activity.obd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.CarInfo;
import com.garrivik.bean.ObdDevice;
import com.garrivik.bean.RealtimeData;
import com.garrivik.db.CarInfoAdapter;
import com.garrivik.db.ObdDataAdapter;
import com.eldatro.R;
import com.eldatro.obd.bluetooth.ObdController;
import com.eldatro.obd.bluetooth.ObdDataUtils;
import com.eldatro.thread.GetTripThread;
import com.umeng.analytics.MobclickAgent;

public class OBDCurrentTripActivity extends Activity implements OnClickListener {
	
	private TextView trip_distance;
	private TextView average_fuel2;
	private TextView trip_fuel2;
	private TextView average_speed;
	private TextView average_fuel;
	private TextView total_time;
	private TextView trip_time;
	private TextView idle_time;
	private TextView stop_time;
	private TextView trip_fuel;
	private ObdController controller;
	private Button back;
	private Button traceButton;
	/**
	 * Both stay 0 unless initCarInfo finds the car in the database and parses its values.
	 */
	private float standardAvg = 0;// 标准百公里油耗
	private float tankCapacity = 0;// 标准油箱容量

	private TextView safe_score;
	private TextView save_fuel_core;
	
	private ObdDevice currentDevice;
	
	private static final int MSG_REFRESH = 1;
	
	private CurrentThread currentThread;
	private GetTripThread getTripThread;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.obd_current_trip);
		
		// Keeps the display awake for as long as this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		initViews();
		setListeners();
		
		currentThread = new CurrentThread();
		currentThread.start();
		
		SharedPreferences sp = getSharedPreferences("www.weizhitong.com", 32768);
		// orgUID defaults to an empty string when none was saved; it selects which stored device
		// is treated as the default.
		String orgUID = sp.getString("orgUID", "");
		ObdDataAdapter db = new ObdDataAdapter(this);
		currentDevice = db.getDefalutDevice(orgUID);
		if(currentDevice!=null){
			// Only type-2 devices get a GetTripThread; for other types getTripThread stays null
			// and getTrip does nothing.
			if(currentDevice.getDeviceType()==2){
				getTripThread = new GetTripThread(this);
		        getTripThread.start();
			}
		}
		
		// Must run after currentDevice is loaded, because it reads the car brand, type and
		// emissions from it.
		initCarInfo();
	}
	
	private void initCarInfo() {
		// All three car fields are needed for the lookup; if any is missing, standardAvg and
		// tankCapacity stay at 0.
		if (currentDevice == null
				|| TextUtils.isEmpty(currentDevice.getCarBrand())
				|| TextUtils.isEmpty(currentDevice.getCarType())
				|| TextUtils.isEmpty(currentDevice.getEmissions()))
			return;
		CarInfoAdapter adapter = new CarInfoAdapter(this);
		CarInfo info = adapter.query(currentDevice.getCarBrand(),
				currentDevice.getCarType(), currentDevice.getEmissions());
		if (info != null) {
			if (!TextUtils.isEmpty(info.getAvg_fuel())) {
				try {
					// Stored values carry an "L" suffix that is stripped before parsing, so "7.5L"
					// becomes 7.5. Tank capacity is parsed only when the average fuel text is
					// non-empty, and if parsing the average fails, neither field changes.
					standardAvg = Float.parseFloat(info.getAvg_fuel().replace(
							"L", ""));
					tankCapacity = Float.parseFloat(info
							.getFuel_tank_capacity().replace("L", ""));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}

	}

	private void initViews() {
		trip_distance = (TextView) findViewById(R.id.trip_txt);
		average_fuel2 = (TextView) findViewById(R.id.consumption_txt2);
		trip_fuel2 = (TextView) findViewById(R.id.total_consum_txt2);
		average_fuel = (TextView) findViewById(R.id.consumption_txt);
		average_speed = (TextView) findViewById(R.id.speed_txt);
		total_time = (TextView) findViewById(R.id.total_time_txt);
		trip_time = (TextView) findViewById(R.id.trip_time_txt);
		idle_time = (TextView) findViewById(R.id.idle_time_txt);
		stop_time = (TextView) findViewById(R.id.stop_time_txt);
		trip_fuel = (TextView) findViewById(R.id.total_consum_txt);
		controller = ObdController.getObdController(this);
		back = (Button) findViewById(R.id.back);
		traceButton = (Button) findViewById(R.id.trace_button);

		safe_score = (TextView) findViewById(R.id.safe_driving_score_text);
		save_fuel_core = (TextView) findViewById(R.id.save_fuel_driving_score_text);
	}
	
	/**
	 * 触发获取行程数据
	 */
	private Runnable  getTrip = new Runnable()   {    
	   public void run()   {      
		  if(getTripThread!=null){
			  getTripThread.startGet();
		  }
		   
	 }  
	}; 
	
	private void dataToView() {
		// Nothing is updated until a device object with a trip exists, so the views keep their
		// last text.
		if (controller.obd != null && controller.obd.getTrip() != null) {
			RealtimeData trip = controller.obd.getTrip();
			float averageSpeed = 0;// 平均速度
			if (trip.getTripTime() != 0) {
				// Distance in km times 3600, divided by trip time in seconds, gives km/h: 12 km
				// over 1800 s gives 24. A zero trip time keeps the speed at 0 and avoids dividing
				// by zero.
				averageSpeed = trip.getDistance() * 3600 / trip.getTripTime();
			}
			// Elapsed time is driving, idle and stopped seconds added together.
			long total_time_value = trip.getTripTime() + trip.getIdleTime()
					+ trip.getStopTime();
			// 修正百公里油耗
			float fix_fuel = ObdDataUtils.getAvgFuel(trip.getAvgFuel()
					* controller.fix_rate[trip.getCalculateType()],
					trip.getAvgFuel2(), standardAvg, tankCapacity,
					trip.getDistance(), averageSpeed);

			// 由百公里油耗计算总油耗
			float fuel = trip.getDistance() * fix_fuel / 100;

			// The fuel value shown here is distance times the corrected L/100km, divided by 100:
			// 24 km at 8.0 gives 1.92, shown as 1.9L.
			trip_distance.setText(String.format("%.1f", trip.getDistance())
					+ "km");
			trip_fuel.setText(String.format("%.1f", fuel) + "L");
			average_speed.setText(String.format("%.1f", averageSpeed) + "km/h");
			average_fuel.setText(String.format("%.1f", fix_fuel) + "L/100km");
			total_time.setText(timeToText(total_time_value));
			trip_time.setText(timeToText(trip.getTripTime()));
			idle_time.setText(timeToText(trip.getIdleTime()));
			stop_time.setText(timeToText(trip.getStopTime()));
			average_fuel2.setText(String.format("%.1f", trip.getAvgFuel2())
					+ "L/100km");
			trip_fuel2.setText(String.format("%.1f", trip.getFuel2()) + "L");
		}

	}

	/**
	 * 将秒数转换成时、分、秒文本
	 */
	private String timeToText(long time) {
		// Splits a count of seconds into parts: 125 gives 2 minutes 5 seconds, and 3725 gives 1
		// hour, 2 minutes (the 125-second remainder divided by 60) and 5 seconds.
		if (time < 60) {
			return time + getString(R.string.second);
		} else if (time >= 60 && time < 3600) {
			return time / 60 + getString(R.string.minuts) + time % 60
					+ getString(R.string.second);
		} else {
			return time / 3600 + getString(R.string.hours)
					+ (time % 3600) / 60 + getString(R.string.minuts)
					+ time % 60 + getString(R.string.second);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The activity is finished here, and the event is still passed on to the base class below.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.trace_button:
			// The trace window ends at the trip's mobile time in milliseconds and starts the total
			// elapsed seconds times 1000 earlier. For example, a 600 s total starts it 600000 ms
			// before the end; type 0 goes along with it.
			if(controller.obd != null&&controller.obd.getTrip()!=null){
				RealtimeData trip = controller.obd.getTrip();
				Intent intent=new Intent(this, OBDTraceActivity.class);
				intent.putExtra("type", 0);
				long total_time_value= trip.getTripTime()+ trip.getIdleTime() + trip.getStopTime();
				intent.putExtra("startTime",trip.getMobileTime()-total_time_value*1000);
				intent.putExtra("endTime", trip.getMobileTime());
				startActivity(intent);
			}else {
				Toast.makeText(getApplicationContext(), getString(R.string.no_trip_trace),Toast.LENGTH_LONG).show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 设置监听器
	 */
	private void setListeners() {
		back.setOnClickListener(this);
		traceButton.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH:
				dataToView();
				// Each refresh queues one more getTrip run one minute later; onDestroy removes any
				// that are still pending.
				postDelayed(getTrip, 60*1000);
				break;
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		// The loop is flagged to stop first, then removeCallbacksAndMessages(null) drops queued
		// refresh messages and pending getTrip runs.
		if(currentThread!=null){
			currentThread.cancel();
			currentThread = null;
		}
		handler.removeCallbacksAndMessages(null);
		if (getTripThread != null) {
			getTripThread.cancel();
			// cancel sets the thread's own stop state, and interrupt wakes it if it is blocked.
			getTripThread.interrupt();
			getTripThread = null;
		}
		super.onDestroy();
	}

	class CurrentThread extends Thread {
	   /**
	    * volatile so that the flag written on the main thread by cancel is seen by the loop
	    * thread.
	    */
	   private volatile boolean stop = false;

		@Override
		public void run() {
			super.run();
			while (!stop) {
				try {
					// An interrupted sleep is only logged; the loop still posts a refresh and then
					// checks the flag again.
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.obtainMessage(MSG_REFRESH).sendToTarget();
			}
		}

		public void cancel() {
			stop = true;
		}
	}
}
