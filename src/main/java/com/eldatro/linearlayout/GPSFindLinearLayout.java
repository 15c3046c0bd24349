/*
 * The counterpart of the find menu, hosted by GPSMainActivity. Two of its three rows switch
 * modules by recording a value with WeiZhiTongApp.setWhatApp: community (2) leads to MainActivity
 * and OBD (0) leads to OBDHomeActivity. Each switch starts the new activity, removes the host from
 * the app's list and finishes it. The third row opens the alarm list on top without leaving the
 * host.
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
import com.eldatro.activity.obd.OBDHomeActivity;
import com.eldatro.activity.obd.VehicleAlarmActivity;
import com.eldatro.ui.wztLinearLayout;

public class GPSFindLinearLayout extends wztLinearLayout implements View.OnClickListener {
	private Context mContext;
	private final int CODE_SUCCESS = 2;
	private final int CODE_FAILURE = 4;
	private final int FIND_SUCCESS = 1;
	private final int ADD_SUCCESS = 3;
	private String orgUID;
	private RelativeLayout obd,circle,alerm;
	private SharedPreferences sp;

	public GPSFindLinearLayout(Context context) {
		super(context);
	}

	public GPSFindLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void toastInfo(String str) {
		Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onCreate(Context ctx) {
		mContext = ctx;
		sp = mContext.getSharedPreferences("www.weizhitong.com", Context.MODE_PRIVATE);
		orgUID = sp.getString("orgUID", "");
		initViews();
		setListeners();

	}
	
	private void initViews() {

		// All three rows must exist in this layout, since setListeners dereferences each one
		// without a null check.
		circle = (RelativeLayout) findViewById(R.id.gps_find_circle);
		obd = (RelativeLayout) findViewById(R.id.gps_find_obd);
		alerm = (RelativeLayout) findViewById(R.id.alerm);
	}

	private void setListeners() {
		circle.setOnClickListener(this);
		obd.setOnClickListener(this);
		alerm.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// Records module value 2 before starting MainActivity, then unregisters and closes the
		// host.
		case R.id.gps_find_circle:
			//社区定位
			WeiZhiTongApp.getInstance().setWhatApp(2);
			Intent intent2 = new Intent(mContext, MainActivity.class);
			mContext.startActivity(intent2);
			// Removal comes before finish so the app's activity list never holds a finishing
			// GPSMainActivity; the cast fails for any other host.
			WeiZhiTongApp.getInstance().removeActivity((GPSMainActivity) mContext);
			((GPSMainActivity) mContext).finish();
			break;
		// Same switch sequence, recording 0 and starting OBDHomeActivity.
		case R.id.gps_find_obd:
			//obd定位
			WeiZhiTongApp.getInstance().setWhatApp(0);
			Intent intent = new Intent(mContext, OBDHomeActivity.class);
			mContext.startActivity(intent);
			WeiZhiTongApp.getInstance().removeActivity((GPSMainActivity) mContext);
			((GPSMainActivity) mContext).finish();
			break;
		// Only this branch keeps the host alive, so pressing back from the alarm screen returns
		// here.
		case R.id.alerm:
			//用户所有设备的报警
			mContext.startActivity(new Intent(mContext, VehicleAlarmActivity.class));
			break;
		}

	}
}
