/*
 * A wztLinearLayout screen section. On creation it reads the stored orgUID from shared preferences
 * and loads that org's default device through ObdDataAdapter. It then binds the back button, and a
 * tap on that button finishes the hosting Activity. onCreate must run before any click, because it
 * sets mContext and registers the listener.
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

public class ElectronicFenceLinearLayout extends wztLinearLayout implements
		View.OnClickListener {

	private Context mContext;
	private String orgUID;
	private ObdDataAdapter obdDBAdapter;
	private ObdDevice currentDevice;

	public ElectronicFenceLinearLayout(Context context) {
		super(context);
	}

	public ElectronicFenceLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onCreate(Context ctx) {
		super.onCreate(ctx);
		mContext = ctx;

		SharedPreferences sp = mContext.getSharedPreferences("www.weizhitong.com",
				Activity.MODE_APPEND);
		// The key orgUID yields an empty string when nothing has been stored yet, and that value
		// is passed to getDefalutDevice unchanged.
		orgUID = sp.getString("orgUID", "");
		obdDBAdapter = new ObdDataAdapter(mContext);
		currentDevice = obdDBAdapter.getDefalutDevice(orgUID);
		// initViews must come before setListeners, because setListeners dereferences backBtn,
		// which stays null until findViewById assigns it.
		initViews();
		setListeners();
		
	}

	private void initViews() {
		backBtn = (Button) findViewById(R.id.back_button);
	}

	@Override
	public void onUpdate() {
		super.onUpdate();
	}
	
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				break;
			}
		}

	};
	
	@Override
	public void onDestroy() {
	}

	private void toastInfo(String str) {
		Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();
	}

	private Button backBtn;

	private void setListeners() {
		backBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The cast requires the layout to be created with an Activity context; any other Context
		// makes this throw ClassCastException instead of closing the screen.
		case R.id.back_button:
			((Activity) mContext).finish();
			break;
		default:
			break;
		}
	}
}
