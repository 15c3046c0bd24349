package com.eldatro.activity.gps;

import android.os.Bundle;

import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.eldatro.activity.TabHostActivity;

/**
 * GPS定位器模式的主界面
 */
public class GPSMainActivity extends TabHostActivity {

	/** 页面: 布局, 标题, 图标, 选中图标 */
	private static final int[][] PAGES = {
	};

	@Override
	protected int[][] getPages() {
		return PAGES;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WeiZhiTongApp.getInstance().setMainActivity(this);
		setContentView(R.layout.gps_main, R.id.tabFlipper, R.id.Tabs);
	}
}
