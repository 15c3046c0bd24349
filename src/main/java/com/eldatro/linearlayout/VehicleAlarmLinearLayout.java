/*
 * Shows a vehicle alarm screen: it reads the org UID from SharedPreferences, loads the default OBD
 * device for it, and routes the back and refresh buttons to a single click handler. onCreate has
 * to run before any click, because it sets mContext and binds the buttons.
 */
package com.eldatro.linearlayout;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.garrivik.bean.ObdDevice;
import com.garrivik.db.ObdDataAdapter;
import com.eldatro.R;
import com.eldatro.ui.wztLinearLayout;

/**
 * The layout itself is the click listener for both buttons.
 */
public class VehicleAlarmLinearLayout extends wztLinearLayout implements View.OnClickListener {
	private Context mContext;
	private String orgUID;
	private Button backBtn;
	private Button refreshBtn;
	private ObdDataAdapter obdDBAdapter;
	private ObdDevice currentDevice;

	public VehicleAlarmLinearLayout(Context context) {
		super(context);
	}

	public VehicleAlarmLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

		}
	};

	@Override
	public void onCreate(Context ctx) {
		super.onCreate(ctx);
		mContext = ctx;
		SharedPreferences sp = mContext.getSharedPreferences(
				"www.weizhitong.com", Context.MODE_APPEND);
		orgUID = sp.getString("orgUID", "");
		obdDBAdapter = new ObdDataAdapter(mContext);
		// May be null when no default device is stored for this org UID.
		currentDevice = obdDBAdapter.getDefalutDevice(orgUID);
		initViews();
		setListeners();
	}

	private void initViews() {
		backBtn = (Button) findViewById(R.id.back_button);
		refreshBtn = (Button) findViewById(R.id.refresh_button);
	}

	@Override
	public void onUpdate() {
		super.onUpdate();
	}

	@Override
	public void onDestroy() {
	}

	private void toastInfo(String str) {
		Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();
	}

	private void setListeners() {
		backBtn.setOnClickListener(this);
		refreshBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only back_button has a case, and it closes the hosting Activity, which needs mContext to
		// be an Activity.
		switch (v.getId()) {
		case R.id.back_button:
			((Activity) mContext).finish();
			break;
		}
	}

}
