package com.eldatro.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ViewFlipper;

import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.eldatro.ui.wztLinearLayout;
import com.eldatro.ui.wztTab;
import com.umeng.analytics.MobclickAgent;

/**
 * 三种模式主界面的共同部分：底部标签栏切换ViewFlipper中的页面，并把Activity的生命周期、
 * 菜单、对话框和返回结果转给页面。每页为 {布局, 标题字符串, 图标, 选中图标}。
 */
public abstract class TabHostActivity extends Activity {
	private ViewFlipper mFlipper;
	private wztTab mTabs;
	private wztLinearLayout[] mPages;
	private int mCurrent;

	/** 本界面的页面 */
	protected abstract int[][] getPages();

	protected void setContentView(int layout, int flipperId, int tabsId) {
		setContentView(layout);
		WeiZhiTongApp.getInstance().addActivity(this);
		mFlipper = (ViewFlipper) findViewById(flipperId);
		mTabs = (wztTab) findViewById(tabsId);
		int[][] pages = getPages();
		mPages = new wztLinearLayout[pages.length];
		for (int i = 0; i < pages.length; i++) {
			mPages[i] = (wztLinearLayout) getLayoutInflater().inflate(
					pages[i][0], mFlipper, false);
			mFlipper.addView(mPages[i]);
			mTabs.addTabMember(new wztTab.TabMember(i, getString(pages[i][1]),
					pages[i][2], pages[i][3]));
		}
		for (wztLinearLayout page : mPages) {
			page.onCreate(this);
		}
		mTabs.setOnTabClickListener(new wztTab.OnTabClickListener() {
			@Override
			public void onTabClick(int id) {
				showPage(id);
			}
		});
		if (mPages.length > 0) {
			showPage(0);
		}
	}

	public void showPage(int index) {
		mCurrent = index;
		mFlipper.setDisplayedChild(index);
		mPages[index].onUpdate();
	}

	public wztLinearLayout getCurrentPage() {
		return mPages.length == 0 ? null : mPages[mCurrent];
	}

	public String getOrgId() {
		return getSharedPreferences("www.weizhitong.com", Context.MODE_PRIVATE)
				.getString("orgUID", "");
	}

	public String getUserKey() {
		return getSharedPreferences("www.weizhitong.com", Context.MODE_PRIVATE)
				.getString("userKey", "");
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
	protected void onRestart() {
		super.onRestart();
		if (getCurrentPage() != null) {
			getCurrentPage().onRestart();
		}
	}

	@Override
	protected void onDestroy() {
		for (wztLinearLayout page : mPages) {
			page.onDestroy();
		}
		WeiZhiTongApp.getInstance().removeActivity(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
				&& getCurrentPage() != null) {
			getCurrentPage().onKeyDown();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return getCurrentPage() != null && getCurrentPage().onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return getCurrentPage() != null && getCurrentPage().onOptionsItemSelected(item)
				|| super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (getCurrentPage() != null) {
			getCurrentPage().onCreateContextMenu(menu, v, menuInfo);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return getCurrentPage() != null && getCurrentPage().onContextItemSelected(item)
				|| super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		for (wztLinearLayout page : mPages) {
			Dialog dialog = page.onCreateDialog(id);
			if (dialog != null) {
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for (wztLinearLayout page : mPages) {
			page.onBuddyActivityResult(requestCode, resultCode, data);
		}
	}

	/** 保存的登录信息 */
	protected SharedPreferences getLoginPreferences() {
		return getSharedPreferences("www.weizhitong.com", Context.MODE_PRIVATE);
	}
}
