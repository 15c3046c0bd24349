/*
 * A menu section hosted by MainActivity that switches the app into its GPS or OBD module. onCreate
 * reads orgUID from shared preferences and binds two clickable rows. A tap records the chosen
 * module with WeiZhiTongApp.setWhatApp and starts that module's home activity. It then removes
 * MainActivity from the app's activity list and finishes it, so the host must be a MainActivity.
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
import com.eldatro.ui.wztLinearLayout;

public class FindLinearLayout extends wztLinearLayout implements View.OnClickListener {
	private Context mContext;
	private final int CODE_SUCCESS = 2;
	private final int CODE_FAILURE = 4;
	private final int FIND_SUCCESS = 1;
	private final int ADD_SUCCESS = 3;
	private String orgUID;
	private RelativeLayout gps,circle;
	private SharedPreferences sp;

	public FindLinearLayout(Context context) {
		super(context);
	}

	public FindLinearLayout(Context context, AttributeSet attrs) {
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

		// onClick dispatches on view id, so the field a row lands in does not decide what the row
		// does.
		gps = (RelativeLayout) findViewById(R.id.find_obd);
		circle = (RelativeLayout) findViewById(R.id.find_gps);
	}

	private void setListeners() {
		gps.setOnClickListener(this);
		circle.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.find_gps:
			// Module value 1 is recorded before GPSMainActivity starts; the OBD branch records 0.
			WeiZhiTongApp.getInstance().setWhatApp(1);
			Intent intent1 = new Intent(mContext, GPSMainActivity.class);
			mContext.startActivity(intent1);
			// The activity is removed from the app's list before finish, so the list does not keep
			// the closing activity; the cast throws if the host is not MainActivity.
			WeiZhiTongApp.getInstance().removeActivity((MainActivity) mContext);
			((MainActivity) mContext).finish();
			break;
		// Same sequence as the GPS branch, with module value 0 and OBDHomeActivity as the target.
		case R.id.find_obd:
			//obd定位
			WeiZhiTongApp.getInstance().setWhatApp(0);
			Intent intent2 = new Intent(mContext, OBDHomeActivity.class);
			mContext.startActivity(intent2);
			WeiZhiTongApp.getInstance().removeActivity((MainActivity) mContext);
			((MainActivity) mContext).finish();
			break;
		}

	}
}
