package com.eldatro.activity.obd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.eldatro.thread.RequestEquListThread;
import com.umeng.analytics.MobclickAgent;

/**
 * OBD模式的首页：圆形菜单，每个按钮打开一个OBD界面
 */
public class OBDHomeActivity extends Activity implements View.OnClickListener {

	/** 菜单按钮和它打开的界面 */
	private static final Object[][] MENU = {
			{ R.id.circle_monitor, "com.eldatro.activity.obd.OBDMainActivity" },
			{ R.id.circle_status, "com.eldatro.activity.obd.CarStatusActivity" },
			{ R.id.circle_trip, "com.eldatro.activity.obd.OBDCurrentTripActivity" },
			{ R.id.circle_history, "com.eldatro.activity.obd.CardsStaticsActivity" },
			{ R.id.circle_analsis, "com.eldatro.activity.obd.OBDAnalysisActivity" },
			{ R.id.circle_alarm, "com.eldatro.activity.obd.OBDAlarmActivity" },
			{ R.id.circle_log, "com.eldatro.activity.obd.OBDRepairRecordActivity" },
			{ R.id.circle_share, "com.eldatro.activity.obd.MyOBDShareActivity" },
			{ R.id.circle_setting, "com.eldatro.activity.obd.SettingActivity" },
			{ R.id.circle_more, "com.eldatro.activity.obd.OBDMoreActivity" } };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.obd_home_activity);
		WeiZhiTongApp.getInstance().addActivity(this);
		WeiZhiTongApp.getInstance().setMainActivity(this);
		for (Object[] item : MENU) {
			findViewById((Integer) item[0]).setOnClickListener(this);
		}
		// 连上OBD后，TestService定时上报本机位置（车辆位置）
		WeiZhiTongApp.getInstance().startLocation();
		// 从服务器取回这个账号的OBD设备，存入本地设备表
		new RequestEquListThread(equListHandler, getApplicationContext(), MSG_EQU_LIST).start();
	}

	private static final int MSG_EQU_LIST = 1;

	/** 设备表更新后，刷新已打开的车辆监控界面的标题 */
	private final Handler equListHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Activity main = WeiZhiTongApp.getInstance().getMainActivity();
			if (main instanceof OBDMainActivity) {
				((OBDMainActivity) main).updateTitle();
			}
		}
	};

	@Override
	public void onClick(View v) {
		for (Object[] item : MENU) {
			if (v.getId() == (Integer) item[0]) {
				startActivity(new Intent().setClassName(this, (String) item[1]));
			}
		}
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

	@Override
	protected void onDestroy() {
		WeiZhiTongApp.getInstance().removeActivity(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
