/*
 * The screen is a chooser that hands the app over to another mode. onCreate reads the shared
 * preferences and wires the two option rows and the back button to onClick. An option stores its
 * mode number on the WeiZhiTongApp singleton, 1 for GPS and 2 for circle. It then starts the
 * matching screen, asks the app to finish its tracked activities and finishes itself. The back
 * button only closes this screen.
 */
package com.eldatro.activity.obd;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.eldatro.activity.MainActivity;
import com.eldatro.activity.gps.GPSMainActivity;
import com.umeng.analytics.MobclickAgent;

/**
 * Screen with GPS and circle find options. Each records the mode it opens and closes the OBD
 * screens.
 */
public class OBDFindActivity extends Activity implements View.OnClickListener {

	private Button backButton;
	private RelativeLayout gps, circle;
	private String orgUID;

	private final int CODE_SUCCESS = 2;
	private final int CODE_FAILURE = 4;
	private final int FIND_SUCCESS = 1;
	private final int ADD_SUCCESS = 3;

	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_obd_find);
		// This is the same preferences file the other OBD screens read orgUID from.
		sp = getSharedPreferences("www.weizhitong.com", MODE_PRIVATE);
		orgUID = sp.getString("orgUID", "");
		initViews();
		setListeners();
	}

	private void initViews() {
		gps = (RelativeLayout) findViewById(R.id.obd_find_gps);
		circle = (RelativeLayout) findViewById(R.id.obd_find_circle);
		backButton = (Button) findViewById(R.id.back);
	}

	private void setListeners() {
		gps.setOnClickListener(this);
		circle.setOnClickListener(this);
		backButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		int id = v.getId();
		switch (id) {
		case R.id.back:
			finish();
			break;
		case R.id.obd_find_gps:
			// The mode is stored before the new screen is started, and this screen is finished
			// after finishAllActivity as well. It closes whether or not the app tracks it.
			WeiZhiTongApp.getInstance().setWhatApp(1);
			startActivity(new Intent(this, GPSMainActivity.class));
			WeiZhiTongApp.getInstance().finishAllActivity();
			finish();
			break;

		case R.id.obd_find_circle:
			// Mode 2 opens MainActivity rather than a GPS screen; otherwise this follows the same
			// order as the GPS branch.
			WeiZhiTongApp.getInstance().setWhatApp(2);
			startActivity(new Intent(this, MainActivity.class));
			WeiZhiTongApp.getInstance().finishAllActivity();
			finish();
			break;

		default:
			break;
		}

	}

	private void toastInfo(String str) {
		Toast tst = Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG);
		tst.show();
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

}
