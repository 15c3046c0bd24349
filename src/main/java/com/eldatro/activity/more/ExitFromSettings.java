/*
 * Screen reached from settings that offers log out or exit, registering itself with WeiZhiTongApp
 * on creation. exitbutton0 clears this app's stored preferences and the push channel_id and
 * user_id, opens LoginActivity, finishes itself and calls finishAllActivity. exitbutton1 opens
 * Exit and finishes. A tap on exit_layout2 only shows a hint.
 */
package com.eldatro.activity.more;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.eldatro.activity.Exit;
import com.eldatro.activity.LoginActivity;
import com.umeng.analytics.MobclickAgent;

public class ExitFromSettings extends Activity{

	private LinearLayout layout;
	
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exit_dialog_from_settings);
		WeiZhiTongApp.getInstance().addActivity(this);
		layout=(LinearLayout)findViewById(R.id.exit_layout2);
		layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.click_hint), Toast.LENGTH_SHORT).show();
			}
		});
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
	
	/**
	 * Activity.onTouchEvent only sees touches that no view consumed, so touching outside the hint
	 * layout closes the screen.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}
	
	public void exitbutton0(View v){//注销
		sp=getSharedPreferences("www.weizhitong.com", 0);
		//用户注销，同时清空推送相关的设置
		SharedPreferences.Editor ed=sp.edit();
		// This removes every key in the file, including cell, orgUID and userKey, which
		// EquListActivity reads.
		ed.clear();
		ed.commit();
		
		SharedPreferences sp2 = PreferenceManager.getDefaultSharedPreferences(this); 
	    SharedPreferences.Editor editor2 = sp2.edit(); 
	    // Putting null removes the key, so both push values are deleted.
	    editor2.putString("channel_id", null); 
	    editor2.putString("user_id", null); 
	    editor2.commit(); 
	    
		Intent intent1 = new Intent(this, LoginActivity.class);
		startActivity(intent1);
		finish();
		WeiZhiTongApp.getInstance().finishAllActivity();
	}
	
	public void exitbutton1(View v){//退出
		Intent intent = new Intent(this, Exit.class);
		startActivity(intent);
		finish();	
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {//监听返回按钮点击
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);

		}
	}

}
