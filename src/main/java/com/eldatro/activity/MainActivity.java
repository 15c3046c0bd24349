package com.eldatro.activity;

import android.os.Bundle;

import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;

/**
 * 卫士笔（圈子）模式的主界面
 */
public class MainActivity extends TabHostActivity {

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
		WeiZhiTongApp.getInstance().setInstance(this);
		WeiZhiTongApp.getInstance().setMainActivity(this);
		setContentView(R.layout.main, R.id.tabFlipper, R.id.Tabs);
	}
}
