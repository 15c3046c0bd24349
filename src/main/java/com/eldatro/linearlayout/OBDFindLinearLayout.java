/*
 * Offers two choices on one screen. Each choice stores a mode number on the application singleton,
 * starts the matching activity and then asks the application to finish all open activities.
 * onCreate must run before any click, because it stores the context used to start activities and
 * attaches this listener to both rows.
 */
package com.eldatro.linearlayout;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.eldatro.activity.MainActivity;
import com.eldatro.activity.gps.GPSMainActivity;
import com.eldatro.ui.wztLinearLayout;

public class OBDFindLinearLayout extends wztLinearLayout implements
		View.OnClickListener {
	private Context mContext;

	private SharedPreferences sp;
	private String orgUID;

	private RelativeLayout gps;
	private RelativeLayout circle;

	private final int CODE_SUCCESS = 2;
	private final int CODE_FAILURE = 4;
	private final int FIND_SUCCESS = 1;
	private final int ADD_SUCCESS = 3;

	public OBDFindLinearLayout(Context context) {
		super(context);
	}

	public OBDFindLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void toastInfo(String str) {
		Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onCreate(Context ctx) {
		this.mContext = ctx;

		sp = mContext.getSharedPreferences("www.weizhitong.com", 0);
		orgUID = sp.getString("orgUID", "");

		initViews();
		setListeners();
	}

	private void initViews() {
		gps = (RelativeLayout) findViewById(R.id.obd_find_gps);
		circle = (RelativeLayout) findViewById(R.id.obd_find_circle);
	}

	private void setListeners() {
		gps.setOnClickListener(this);
		circle.setOnClickListener(this);
	}

	/**
	 * Each entry records the mode it opens and closes the OBD screens.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.obd_find_gps:
			// Mode 1 goes with the GPS screen and mode 2 below with the main screen. The mode is
			// stored before the new activity starts, and the open activities are finished only
			// after the start request.
			WeiZhiTongApp.getInstance().setWhatApp(1);
			mContext.startActivity(new Intent(mContext, GPSMainActivity.class));
			WeiZhiTongApp.getInstance().finishAllActivity();
			break;
		case R.id.obd_find_circle:
			WeiZhiTongApp.getInstance().setWhatApp(2);
			mContext.startActivity(new Intent(mContext, MainActivity.class));
			WeiZhiTongApp.getInstance().finishAllActivity();
			break;
		default:
			break;
		}
	}
}
