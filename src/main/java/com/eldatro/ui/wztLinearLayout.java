package com.eldatro.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 主界面中一个标签页的基类。页面由布局文件生成，宿主Activity把自己的生命周期、菜单、
 * 对话框和返回结果转给当前页面。
 */
public class wztLinearLayout extends LinearLayout implements
		View.OnCreateContextMenuListener {

	public wztLinearLayout(Context context) {
		super(context);
	}

	public wztLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 页面第一次显示前调用一次 */
	public void onCreate(Context ctx) {
	}

	/** 每次切换到本页面时调用 */
	public void onUpdate() {
	}

	/** 宿主Activity重新回到前台时调用 */
	public void onRestart() {
	}

	/** 下拉刷新 */
	public void onRefresh() {
	}

	/** 返回键：离开宿主Activity */
	public void onKeyDown() {
		((Activity) getContext()).finish();
	}

	public void onDestroy() {
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	public boolean onContextItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
	}

	/** 本页面的对话框，不属于本页面时返回null */
	public Dialog onCreateDialog(int id) {
		return null;
	}

	public void onBuddyActivityResult(int requestCode, int resultCode,
			Intent data) {
	}
}
