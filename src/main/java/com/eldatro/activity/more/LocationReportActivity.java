/*
 * Lets the user turn location reporting on or off and pick report intervals for when the position
 * changes and when it stays still. getLocalInfo must run before initViews, because it loads the
 * reporting flag, both intervals and the bind flag that initViews uses to set the switch image and
 * spinner selections. The spinner listeners turn each selected position into seconds in changeTime
 * and stillTime. The switch toggles invisible, and a handler swaps the image. Confirm passes the
 * three values to the application's setPositionParam and closes the screen.
 */
package com.eldatro.activity.more;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.umeng.analytics.MobclickAgent;

/**
 * 定位上报设置
 * 
 */
public class LocationReportActivity extends Activity implements
		View.OnClickListener {
	private Button backBtn;
	private Button confirmBtn;
	private Spinner change;
	private Spinner still;
	private SeekBar seekBar;
	private CheckBox autoReport;
	private ImageView stateImg;
	private TextView seekBarTime;
	private ArrayAdapter<CharSequence> changeAdapter;
	private ArrayAdapter<CharSequence> stillAdapter;
	/**
	 * 1 means reporting is on and 0 off. It starts from the saved isReport flag, default 1, and is
	 * flipped by each tap on the switch image.
	 */
	private int invisible;
	/**
	 * time1 and time2 are the saved intervals, used only to pick the initial spinner entries;
	 * changeTime and stillTime hold what is sent on confirm.
	 */
	private int time1;
	private int time2;
	private int changeTime;
	private int stillTime;
	private SharedPreferences sp1;
	private SharedPreferences sp2;
	private int state;
	private String bindEqu;
	private final int OPEN = 0;
	private final int CLOSE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.wzt_more_location_report);
		getLocalInfo();
		initViews();
		setListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports the page to the analytics agent on resume, paired with the call in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.location_report_back:
			this.finish();
			break;

		// Sends the current flag and the two intervals in seconds; nothing in this method writes
		// preferences.
		case R.id.location_report_confirm:
			((WeiZhiTongApp) getApplication())
					.getinstance()
					.setPositionParam(
							invisible,
							changeTime,stillTime);
			Log.i("dev", "" + invisible);
			this.finish();
			
			break;
		case R.id.location_report:
			// The image is disabled when the device is bound, so taps then change nothing.
			if(stateImg.isEnabled()) {
				// The image follows the old flag: 0 shows on and sets 1, while 1 shows off and
				// sets 0.
				if (invisible == 0) {
					myHandler.sendEmptyMessage(OPEN);
					invisible = 1;
				} else {
					myHandler.sendEmptyMessage(CLOSE);
					invisible = 0;
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 更新定位上报状态图标
	 */
	private Handler myHandler = new Handler() {
		// Runs the normal dispatch, then swaps the foreground image for OPEN or CLOSE; other codes
		// are ignored.
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			case OPEN:
				stateImg.setImageResource(R.drawable.on);
				break;
			case CLOSE:
				stateImg.setImageResource(R.drawable.off);
				break;
			}
		}	
	};

	private void initViews() {
		backBtn = (Button) this.findViewById(R.id.location_report_back);
		confirmBtn = (Button) this.findViewById(R.id.location_report_confirm);
		stateImg = (ImageView) findViewById(R.id.location_report);
		// The initial state is drawn as the background, while the handler later sets the
		// foreground image resource.
		if (invisible == 0) {
			stateImg.setBackgroundResource(R.drawable.off);
		} else {
			stateImg.setBackgroundResource(R.drawable.on);
		}
		change = (Spinner) findViewById(R.id.location_report_changeSpn);
		still = (Spinner) findViewById(R.id.location_report_stillSpn);
		changeAdapter = ArrayAdapter.createFromResource(this,
				R.array.report_time_position_change, R.layout.simple_spinner_item);
		changeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		change.setAdapter(changeAdapter);
		stillAdapter = ArrayAdapter.createFromResource(this,
				R.array.report_time_position_still, R.layout.simple_spinner_item);
		stillAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		still.setAdapter(stillAdapter);
		// Maps a saved change interval to its spinner index; for example, 180 seconds selects
		// index 1. An unmatched value leaves the spinner's default selection.
		switch (time1) {
		case 60:
			change.setSelection(0);
			break;
		case 180:
			change.setSelection(1);
			break;
		case 300:
			change.setSelection(2);
			break;
		case 600:
			change.setSelection(3);
			break;
		}
		// Still intervals map the same way: 600, 1800, 3600 and 1000000 seconds go to indexes 0 to
		// 3.
		switch (time2) {
		case 600:
			still.setSelection(0);
			break;
		case 1800:
			still.setSelection(1);
			break;
		case 3600:
			still.setSelection(2);
			break;
		case 1000000:
			still.setSelection(3);
		}
		
		// A bind flag of "1" forces the off image and locks the switch and both spinners. An empty
		// or any other value leaves them editable.
		if (bindEqu.equals("1")) {
			stateImg.setBackgroundResource(R.drawable.off);
			stateImg.setEnabled(false);
			change.setEnabled(false);
			still.setEnabled(false);
		}else {
			stateImg.setEnabled(true);
			change.setEnabled(true);
			still.setEnabled(true);
		}
	}

	private void setListeners() {
		backBtn.setOnClickListener(this);
		confirmBtn.setOnClickListener(this);
		stateImg.setOnClickListener(this);
		change.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// This reverses the mapping in initViews, so index 2 yields 300 seconds. The
				// selection set there is reported here once the spinner lays out, so changeTime
				// starts from the saved value.
				switch (position) {
				case 0:
					changeTime = 60;
					break;
				case 1:
					changeTime = 180;
					break;
				case 2:
					changeTime = 300;
					break;
				case 3:
					changeTime = 600;
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// With nothing selected the change interval falls back to 300 seconds, the same as
				// time1's default.
				changeTime = 300;
			}
		});
		still.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
				case 0:
					stillTime =  600;
					break;
				case 1:
					stillTime =  1800;
					break;
				case 2:
					stillTime =  3600;
					break;
				case 3:
					stillTime =  1000000;
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Falls back to 1800 seconds, matching time2's default.
				stillTime =  1800;
			}
		});
	}

	/**
	 * Formats a minute count. Under 60 gives the number with the minutes string and 60 gives 1
	 * with the hours string. 65 gives "1:05" and 75 gives "1:15", each with the hours string.
	 */
	private String calculateTime(int minus) {
		if (minus < 60) {
			return minus + getString(R.string.minuts);
		} else if (minus == 60) {
			return 1 + getString(R.string.hours);
		} else if (minus < 70) {
			return minus / 60 + ":0" + (minus - 60) + getString(R.string.hours);
		} else {
			return minus / 60 + ":" + (minus - 60) + getString(R.string.hours);
		}
	}

	private void getLocalInfo() {
		sp1 = getSharedPreferences("setpositionparam", 0);
		// Defaults when nothing is saved are reporting on, a 300-second change interval and an
		// 1800-second still interval.
		invisible = sp1.getInt("isReport", 1);
		time1 = sp1.getInt("time1", 300);
		time2 = sp1.getInt("time2", 1800);
		sp2 = getSharedPreferences("www.weizhitong.com", 0);
		// Empty when no bind flag was stored, which initViews treats as not bound.
		bindEqu = sp2.getString("ifBind", "");
		Log.i("dev", "ifbind " + bindEqu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
