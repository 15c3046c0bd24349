/*
 * Hosts one fragment at a time in the container under a four-tab bar: realtime track, time setting
 * for playback, electronic fence and vehicle alarms. Each fragment is created on first use, kept
 * in a field and swapped in with a replace transaction, so later visits reuse the same instance.
 * The hosted fragments call the listener methods implemented here to move between time setting and
 * history playback, and between the realtime map and device details. The map manager on the
 * application object is created and initialised once, before setContentView.
 */
package com.eldatro.activity.obd;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.View;

import com.baidu.mapapi.BMapManager;
import com.garrivik.fragment.ElectronicFenceFragment;
import com.garrivik.fragment.HistoryPlaybackFragment;
import com.garrivik.fragment.RealtimeDeviceDetailFragment;
import com.garrivik.fragment.RealtimeTrackFragment;
import com.garrivik.fragment.TimeSetFragment;
import com.garrivik.fragment.VehicleAlarmFragment;
import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.eldatro.ui.wztTab;
import com.umeng.analytics.MobclickAgent;

public class VehicleMonitorActivity extends FragmentActivity implements
		View.OnClickListener, TimeSetFragment.ConfirmListener, HistoryPlaybackFragment.CancelListener,
		RealtimeDeviceDetailFragment.BackToRealtimeMapListener, RealtimeTrackFragment.BackToDetailsListener {
	public static String startTime;
	public static String endTime;
	private Fragment realtimeTrackFragment;
	private Fragment timeSetFragment;
	private Fragment historyPlaybackFragment;
	private Fragment electronicFenceFragment;
	private Fragment realtimeDetailsFragment;
	private Fragment vehicleAlarmFragment;
	private FragmentManager manager;
	/**
	 * Index of the tab currently shown; it starts at TAB_TRACK to match the fragment committed in
	 * initViews.
	 */
	private int mCurTabIndex = 0;

	private WeiZhiTongApp app;
	private static final int TAB_TRACK = 0;
	private static final int TAB_PLAYBACK = 1;
	private static final int TAB_FENCE = 2;
	private static final int TAB_ALARM = 3;
	private wztTab mTabs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = WeiZhiTongApp.getInstance();
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(getApplicationContext());
			app.mBMapMan.init(new WeiZhiTongApp.MyGeneralListener());
		}
		setContentView(R.layout.vehicle_monitor);
		initViews();
		setListener();
	}

	private void initViews() {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels; // 屏幕宽度（像素）
		int height = metric.heightPixels; // 屏幕高度（像素）
		float density = metric.density; // 屏幕密度（0.75 / 1.0 / 1.5）
		int densityDpi = metric.densityDpi;

		mTabs = (wztTab) findViewById(R.id.Tabs);
		// The font size is chosen from the screen width in density-independent pixels; 720 px at
		// density 2.0 gives 360, which falls in the 321–480 band and selects size 2.
		if ((int) (width / density) <= 240)
			mTabs.setFontSize(0);
		else if ((int) (width / density) <= 320)
			mTabs.setFontSize(1);
		else if ((int) (width / density) <= 480)
			mTabs.setFontSize(2);
		else
			mTabs.setFontSize(3);
		mTabs.addTabMember(new wztTab.TabMember(TAB_TRACK,
				getString(R.string.realtime_track),
				R.drawable.realtime_track, R.drawable.realtime_track_click));
		mTabs.addTabMember(new wztTab.TabMember(TAB_PLAYBACK,
				getString(R.string.playback), R.drawable.playback,
				R.drawable.playback_click));
		mTabs.addTabMember(new wztTab.TabMember(TAB_FENCE,
				getString(R.string.electric_fence),
				R.drawable.electric_fence, R.drawable.electric_fence_click));
		mTabs.addTabMember(new wztTab.TabMember(TAB_ALARM,
				getString(R.string.vehicle_alarm),
				R.drawable.vehicle_alarm, R.drawable.vehicle_alarm_click));
		mTabs.setOnTabClickListener(new wztTab.OnTabClickListener() {
			@Override
			public void onTabClick(int tabId) {
				// Tapping the current tab does nothing; any other tab's fragment replaces whatever
				// is in the container.
				if (tabId != mCurTabIndex) {
					switch (tabId) {
					case TAB_TRACK:
						if (realtimeTrackFragment == null) {
							realtimeTrackFragment = new RealtimeTrackFragment();
						}
						manager.beginTransaction()
								.replace(R.id.container, realtimeTrackFragment)
								.commitAllowingStateLoss();
						break;
					case TAB_PLAYBACK:
						// The playback tab opens the time-setting fragment first; history playback
						// is reached later through changeToMap.
						if (timeSetFragment == null) {
							timeSetFragment = new TimeSetFragment();
						}
						manager.beginTransaction()
								.replace(R.id.container, timeSetFragment)
								.commitAllowingStateLoss();
						break;
					case TAB_FENCE:
						if (electronicFenceFragment == null) {
							electronicFenceFragment = new ElectronicFenceFragment();
						}
						manager.beginTransaction()
								.replace(R.id.container,
										electronicFenceFragment)
								.commitAllowingStateLoss();
						break;
					case TAB_ALARM:
						if (vehicleAlarmFragment == null) {
							vehicleAlarmFragment = new VehicleAlarmFragment();
						}
						manager.beginTransaction()
								.replace(R.id.container, vehicleAlarmFragment)
								.commitAllowingStateLoss();
						break;
					}
					// Only tab taps record the index; the listener callbacks below leave it
					// unchanged, so tapping the tab marked current never swaps the fragment.
					mCurTabIndex = tabId;
				}
			}
		});
		realtimeTrackFragment = new RealtimeTrackFragment();
		// manager is set after the tab listener is installed but before onCreate returns, and it
		// is read only when a tab is tapped, which happens later.
		manager = getSupportFragmentManager();
		// The first fragment uses commit(), while later swaps use commitAllowingStateLoss, so a
		// swap after the state has been saved does not throw.
		manager.beginTransaction()
				.replace(R.id.container, realtimeTrackFragment).commit();
	}

	private void setListener() {
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void changeToMap() {
		if (historyPlaybackFragment == null) {
			historyPlaybackFragment = new HistoryPlaybackFragment();
		}
		manager.beginTransaction()
				.replace(R.id.container, historyPlaybackFragment)
				.commitAllowingStateLoss();
	}

	@Override
	public void changeToTime() {
		if (timeSetFragment == null) {
			timeSetFragment = new TimeSetFragment();
		}
		manager.beginTransaction()
				.replace(R.id.container, timeSetFragment)
				.commitAllowingStateLoss();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void backToDetails() {
		if (realtimeDetailsFragment == null) {
			realtimeDetailsFragment = new RealtimeDeviceDetailFragment();
		}
		manager.beginTransaction()
				.replace(R.id.container, realtimeDetailsFragment)
				.commitAllowingStateLoss();
	}

	@Override
	public void backToRealtimeMap() {
		if (realtimeTrackFragment == null) {
			realtimeTrackFragment = new RealtimeTrackFragment();
		}
		manager.beginTransaction()
				.replace(R.id.container, realtimeTrackFragment)
				.commitAllowingStateLoss();
	}
}
