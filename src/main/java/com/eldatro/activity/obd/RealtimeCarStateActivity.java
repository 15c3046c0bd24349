/*
 * Shows one snapshot of live vehicle readings, fetched over HTTP for the connected OBD device's
 * serial number and the time passed in the launching intent. onCreate builds the views and starts
 * getData, which runs the request on a worker thread and reports to the main thread through
 * myHandler with a result code, while a 20-second timeout runnable races the worker. The volatile
 * isRequesting flag, shared by both threads, marks a fetch in flight: it blocks duplicate retries,
 * stops late worker results from being delivered, and is cleared by the handler or onDestroy.
 */
package com.eldatro.activity.obd;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.http.data.HttpRequestOBDClient;
import com.eldatro.R;
import com.eldatro.obd.bluetooth.ObdController;
import com.eldatro.util.SystemUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class RealtimeCarStateActivity extends Activity implements View.OnClickListener {
	/*---- UI ----*/
	private View contentLayout;
	private View loadingLayout;
	private TextView loadingTextView;
	private ProgressBar loadingProgressBar;
	
	private Button backBtn;
	private TextView text01;
	private TextView text02;
	private TextView text03;
	private TextView text04;
	private TextView text05;
	private TextView text06;
	private TextView text07;
	private TextView text08;
	private TextView text09;
	private TextView text10;
	private TextView text11;
	private TextView text12;
	private TextView text13;
	
	/*---- data ----*/
	private volatile boolean isRequesting = false;
	/**
	 * Display strings the worker fills with unit suffixes; dataToView reads them on the main
	 * thread only when handling 1003, so the Handler hand-off orders the writes before the reads.
	 */
	private String txt01 = "";
	private String txt02 = "";
	private String txt03 = "";
	private String txt04 = "";
	private String txt05 = "";
	private String txt06 = "";
	private String txt07 = "";
	private String txt08 = "";
	private String txt09 = "";
	private String txt10 = "";
	private String txt11 = "";
	private String txt12 = "";
	private String txt13 = "";
	
	/**
	 * Read from the intent extra; sent to the server with the serial number and shown as-is in the
	 * first row.
	 */
	private String updateTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_realtime_car_state);

		updateTime = getIntent().getStringExtra("updateTime");
		
		initViews();
		setListener();
		
		getData();
	}

	@Override
	protected void onDestroy() {
		// With the flag cleared, a worker finishing later skips sendMessage, and removing
		// callbacks and messages drops the pending timeout and any queued result, so nothing
		// touches the views after destroy.
		isRequesting = false;
		myHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void initViews() {
		contentLayout = findViewById(R.id.content_layout);
		loadingLayout = findViewById(R.id.loading_layout);
		loadingTextView = (TextView) loadingLayout.findViewById(R.id.loading_textView);
		loadingProgressBar = (ProgressBar) loadingLayout.findViewById(R.id.loading_progressBar);
		// Content stays hidden until a 1003 success swaps it in for the loading layout.
		contentLayout.setVisibility(View.GONE);
		
		backBtn = (Button) findViewById(R.id.back_button);
		
		text01 = (TextView) findViewById(R.id.text01);
		text02 = (TextView) findViewById(R.id.text02);
		text03 = (TextView) findViewById(R.id.text03);
		text04 = (TextView) findViewById(R.id.text04);
		text05 = (TextView) findViewById(R.id.text05);
		text06 = (TextView) findViewById(R.id.text06);
		text07 = (TextView) findViewById(R.id.text07);
		text08 = (TextView) findViewById(R.id.text08);
		text09 = (TextView) findViewById(R.id.text09);
		text10 = (TextView) findViewById(R.id.text10);
		text11 = (TextView) findViewById(R.id.text11);
		text12 = (TextView) findViewById(R.id.text12);
		text13 = (TextView) findViewById(R.id.text13);
	}

	private void setListener() {
		// Tapping the loading text is the retry path handled in onClick.
		loadingTextView.setOnClickListener(this);
		
		backBtn.setOnClickListener(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.loading_textView:
			// Retries only with no fetch in flight, so a second worker thread and second timeout
			// are not started alongside the first.
			if(!isRequesting) {
				loadingTextView.setText(R.string.loading);
				loadingProgressBar.setVisibility(View.VISIBLE);
				
				getData();
			}
			break;
		default:
			break;
		}
	}
	
	private void dataToView() {
		// The first row shows the requested updateTime rather than a value from the response.
		text01.setText(updateTime);
		text02.setText(txt02);
		text03.setText(txt03);
		text04.setText(txt04);
		text05.setText(txt05);
		text06.setText(txt06);
		text07.setText(txt07);
		text08.setText(txt08);
		text09.setText(txt09);
		text10.setText(txt10);
		text11.setText(txt11);
		text12.setText(txt12);
		text13.setText(txt13);
	}
	
	private void getData() {
		if(SystemUtils.isNetworkConnected(this)) {
			
			isRequesting = true;
			// Posted before the thread starts; if nothing ends the fetch within 20 s, the 1001
			// message does, and the worker's later result is then dropped by the isRequesting
			// checks.
			myHandler.postDelayed(timeout, 20000);

			new Thread() {
				@Override
				public void run() {
					super.run();
					// Defaults to 1004 with the cannot-connect text, so a null response, a code
					// other than 2 or an empty result array all report that failure without
					// further branches.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						// Every fetch waits at least one second before the device serial is read
						// and the request sent.
						Thread.sleep(1000);
						
						ObdController obdController = ObdController.getObdController(getApplicationContext());
						String sn = obdController.obd.getObdSn();

							String res = HttpRequestOBDClient.getRealTimeData(sn, updateTime);
							if (res != null) {
								JSONObject obj = new JSONObject(res);
								if (obj.getInt("code") == 2) {
									JSONArray jArray = obj.getJSONArray("result");
									if (jArray.length() > 0) {
										JSONObject temp = jArray.getJSONObject(0);

										// Example: vss "60" and ins_fuel "7.5" give "60km/h" and
										// "7.5L/100km"; vss "0" gives "0km/h" and "7.5L/h". A
										// missing key makes getString throw JSONException,
										// reported as 1002.
										txt02 = temp.getString("vss") + "km/h";
										txt03 = temp.getString("rpm") + "rpm";
										// when standing still, fuel use is shown per hour instead of per distance
										if("0km/h".equals(txt02)) {
											txt04 = temp.getString("ins_fuel") + "L/h";
										}else {
											txt04 = temp.getString("ins_fuel") + "L/100km";
										}
										txt05 = temp.getString("ect") + "°C";
										txt06 = temp.getString("voltage") + "V";
										txt07 = temp.getString("fli") + "%";
										txt08 = temp.getString("engine_load") + "%";
										txt09 = temp.getString("thropos") + "%";
										txt10 = temp.getString("air_flow") + "g/s";
										txt11 = temp.getString("intake_pressure") + "kPa";
										txt12 = temp.getString("air_temp") + "°C";
										txt13 = temp.getString("fuel_pressure") + "kPa";
										msg.what = 1003;
									}
								}
								// Only a response with code 2 and a non-empty result becomes 1003;
								// anything else stays 1004.
							}
					} catch (Exception e) {
						e.printStackTrace();
						// The exception rides along so the 1002 toast can append its message.
						msg.obj = e;
						msg.what = 1002;
					}

					// Skips delivery if the timeout or onDestroy has already ended this fetch.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		}else {
			// Without a network no thread or timeout starts; 1000 only resets the loading UI and
			// shows a toast.
			myHandler.sendEmptyMessage(1000);
		}
	}
	
	private void showToast(final String message) {
		Toast.makeText(RealtimeCarStateActivity.this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Every handled message cancels the pending timeout and clears isRequesting, so each fetch ends the
	 * loading state exactly once. Results arriving after the fetch has ended are dropped.
	 */
	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// Runs the posted timeout runnable for callback messages, or the default handleMessage
			// otherwise, before the code-based handling below.
			super.dispatchMessage(msg);
			// Runnable messages stop here, since the timeout reports through its own separate 1001
			// message; codes 1000 and 1001 pass even with no fetch in flight, while worker codes
			// 1002 to 1004 need the flag.
			if (msg.getCallback() != null || (msg.what >= 1002 && !isRequesting)) {
				return;
			}
			// Cancels the pending timeout so a result that beat it is not followed by a 1001.
			this.removeCallbacks(timeout);
			switch (msg.what) {
			case 1000:
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				showToast(getString(R.string.network_disabled));
				break;
			case 1001:
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				// A true flag here means the timeout ended a fetch still in flight.
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case 1002:
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				showToast(getString(R.string.connection_excption) + ((Exception) msg.obj).getMessage());
				break;
			case 1003:
				dataToView();
				loadingLayout.setVisibility(View.GONE);
				contentLayout.setVisibility(View.VISIBLE);
				break;
			case 1004:
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				if(msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			}
			isRequesting = false;
		};
	};
	
	/**
	 * Sends a message instead of changing views itself, so a timeout goes through the same handler
	 * path that resets the UI and clears isRequesting.
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		};
	};
	
}
