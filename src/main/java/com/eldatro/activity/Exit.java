package com.eldatro.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.umeng.analytics.MobclickAgent;

/**
 * 退出程序的确认框：确定则关闭所有界面并结束程序，取消则返回
 */
public class Exit extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exit_dialog);
		((TextView) findViewById(R.id.join_dialog_title)).setText(R.string.menu_quit);
		((TextView) findViewById(R.id.join_dialog_headsup)).setText(R.string.confirm_log_out);
		findViewById(R.id.exitBtn0).setOnClickListener(this);
		findViewById(R.id.exitBtn1).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.exitBtn0:
			finish();
			WeiZhiTongApp.getInstance().exit();
			break;
		case R.id.exitBtn1:
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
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
