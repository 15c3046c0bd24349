package com.eldatro.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ViewFlipper;

import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.eldatro.linearlayout.ContactLinearLayout;
import com.eldatro.linearlayout.EquLinearLayout;
import com.eldatro.linearlayout.HomePageLinearLayout;
import com.eldatro.service.MyReceiver;
import com.eldatro.service.TestService;
import com.eldatro.util.Globals;
import com.garrivik.bean.FunctionResult;

/**
 * 卫士笔（圈子）模式的主界面
 */
public class MainActivity extends TabHostActivity {
	/** 页面: 布局, 标题, 图标, 选中图标 */
	private static final int[][] PAGES = {
		{ R.layout.wzt_homepage, R.string.homepage, R.drawable.tab, R.drawable.tab_selected },
		{ R.layout.wzt_contact, R.string.circle, R.drawable.tab, R.drawable.tab_selected },
		{ R.layout.wzt_mylog, R.string.tab_wdrz, R.drawable.tab, R.drawable.tab_selected },
		{ R.layout.wzt_zbxx, R.string.tab_zbxx, R.drawable.tab, R.drawable.tab_selected },
		{ R.layout.wzt_equ, R.string.equ_list, R.drawable.tab, R.drawable.tab_selected },
		{ R.layout.wzt_find, R.string.tab_find, R.drawable.tab, R.drawable.tab_selected },
		{ R.layout.wzt_more, R.string.tab_more, R.drawable.tab, R.drawable.tab_selected },
	};

	@Override
	protected int[][] getPages() {
		return PAGES;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WeiZhiTongApp.getInstance().setInstance(this);
		WeiZhiTongApp.getInstance().setMainActivity(this);
		setContentView(R.layout.main, R.id.tabFlipper, R.id.Tabs);
		WeiZhiTongApp.getInstance().startLocation();
		// 按保存的设置开始（或停止）位置上报
		SharedPreferences sp = getSharedPreferences("setpositionparam", MODE_APPEND);
		setPositionParam(sp.getInt("isReport", 1), sp.getInt("time1", 300),
				sp.getInt("time2", 1800));
		IntentFilter filter = new IntentFilter(Globals.ACTION_DIS_ALL);
		filter.addAction(Globals.ACTION_CONTACT_FRESH);
		filter.addAction(Globals.ACTION_BIND_EQU);
		filter.addAction(Globals.ACTION_CONFIRM_APP);
		registerReceiver(mPageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * 其他界面发出的广播（全部显示、联系人刷新、绑定设备、功能设置）交给相应的页面
	 */
	private final BroadcastReceiver mPageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			ViewFlipper pages = (ViewFlipper) findViewById(R.id.tabFlipper);
			for (int i = 0; i < pages.getChildCount(); i++) {
				View page = pages.getChildAt(i);
				if (page instanceof HomePageLinearLayout && Globals.ACTION_DIS_ALL.equals(action)) {
					((HomePageLinearLayout) page).disAll();
				} else if (page instanceof HomePageLinearLayout
						&& Globals.ACTION_CONFIRM_APP.equals(action)) {
					((HomePageLinearLayout) page).onRefresh(intent
							.<FunctionResult>getParcelableArrayListExtra(Globals.ACTION_ARRAY_APP));
				} else if (page instanceof ContactLinearLayout
						&& Globals.ACTION_CONTACT_FRESH.equals(action)) {
					((ContactLinearLayout) page).onRefresh();
				} else if (page instanceof EquLinearLayout && Globals.ACTION_BIND_EQU.equals(action)) {
					((EquLinearLayout) page).bindRefresh(intent.getBooleanExtra("ifEmpty", true));
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		unregisterReceiver(mPageReceiver);
		super.onDestroy();
	}

	/**
	 * 位置上报设置
	 * 
	 * @param isReport
	 *            1 上报本机位置，0 不上报
	 * @param time1
	 *            移动时的上报间隔（秒）
	 * @param time2
	 *            静止时的上报间隔（秒）
	 */
	public void setPositionParam(int isReport, int time1, int time2) {
		SharedPreferences.Editor ed = getSharedPreferences("setpositionparam",
				MODE_APPEND).edit();
		ed.putInt("isReport", isReport);
		ed.putInt("time1", time1);
		ed.putInt("time2", time2);
		ed.commit();
		stopAlarmService();
		if (isReport == 1) {
			// TestService保持与上报服务器的连接，定时器每time1秒让MyReceiver上报一次
			startService(new Intent(this, TestService.class));
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
					+ time1 * 1000L, time1 * 1000L, getAlarmIntent());
		}
	}

	/**
	 * 停止位置上报：取消定时器，停止上报服务
	 */
	public void stopAlarmService() {
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.cancel(getAlarmIntent());
		stopService(new Intent(this, TestService.class));
	}

	private PendingIntent getAlarmIntent() {
		return PendingIntent.getBroadcast(this, 0, new Intent(this,
				MyReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT
				| PendingIntent.FLAG_IMMUTABLE);
	}
}
