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
		{ R.layout.gps_homepage, R.string.homepage, R.drawable.tab, R.drawable.tab_selected },
		{ R.layout.gps_contact, R.string.circle, R.drawable.tab, R.drawable.tab_selected },
		{ R.layout.gps_find, R.string.tab_find, R.drawable.tab, R.drawable.tab_selected },
		{ R.layout.gps_more, R.string.tab_more, R.drawable.tab, R.drawable.tab_selected },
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
		// 新建电子围栏时以本机位置为中心
		WeiZhiTongApp.getInstance().startLocation();
	}
}
