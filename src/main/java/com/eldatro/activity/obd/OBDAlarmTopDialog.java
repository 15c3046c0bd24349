/*
 * Small menu window that hands the user's choice back to the caller as a result code. Clear
 * returns 2 and diagnose returns 1. The back key, or a touch no view handles, returns
 * RESULT_CANCELED. A tap on the background layout only shows a hint.
 */
package com.eldatro.activity.obd;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.eldatro.R;
import com.umeng.analytics.MobclickAgent;

public class OBDAlarmTopDialog extends Activity implements View.OnClickListener {
	private LinearLayout layout;
	private LinearLayout clear;
	private LinearLayout diagnose;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.obd_alarm_top_dialog);
		Window window = this.getWindow();
		// Full width and only as tall as its content.
		window.setLayout(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		initViews();
		setListeners();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		setResult(RESULT_CANCELED);
		finish();
		return true;
	}

	private void initViews() {
		layout = (LinearLayout) findViewById(R.id.layout);
		clear = (LinearLayout) findViewById(R.id.clear_layout);
		diagnose = (LinearLayout) findViewById(R.id.diagnose_layout);
	}

	private void setListeners() {
		// Handling clicks on the main layout keeps those taps from reaching onTouchEvent, so they
		// do not close the window.
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), getString(R.string.click_hint),
						Toast.LENGTH_SHORT).show();
			}
		});
		clear.setOnClickListener(this);
		diagnose.setOnClickListener(this);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clear_layout:
			// OBDAlarmActivity.onActivityResult reads 2 as clear and 1 as diagnose.
			setResult(2);
			finish();
			break;
		case R.id.diagnose_layout:
			setResult(1);
			finish();
			break;
		}
	}
	
	/**
	 * 友盟分析
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(OBDAlarmTopDialog.this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(OBDAlarmTopDialog.this);
	}
	
}
