/*
 * Shows an OBD analysis menu with a back button and four clickable rows. Each row opens a
 * different chart screen, but only when the shared ObdController singleton holds a non-null obd
 * object; otherwise a toast asks the user to pick a device. The screen registers itself in the
 * application-wide activity list on creation. It removes itself again before finishing, whether
 * closed by the back button or the back key. Resume and pause are reported to the analytics agent.
 */
package com.eldatro.activity.obd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.eldatro.obd.bluetooth.ObdController;
import com.umeng.analytics.MobclickAgent;

public class OBDAnalysisActivity extends Activity implements OnClickListener{

	/**
	 * 返回
	 */
	private Button backButton;
	private RelativeLayout layout01;
	private RelativeLayout layout02;
	private RelativeLayout layout03;
	private RelativeLayout layout04;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.obd_analysis);
		
		backButton=(Button) findViewById(R.id.back_button);
		layout01=(RelativeLayout) findViewById(R.id.relativelayout01);
		layout02=(RelativeLayout) findViewById(R.id.relativelayout02);
		layout03=(RelativeLayout) findViewById(R.id.relativelayout03);
		layout04=(RelativeLayout) findViewById(R.id.relativelayout04);
		
		// Listeners must be attached after all five views are looked up, since setListener
		// dereferences each field.
		setListener();
		
		// This registration is paired with removeActivity in both back paths, so each exit this
		// class handles keeps the app's list in step.
		WeiZhiTongApp.getInstance().addActivity(this);
	}
	
	private void setListener() {
		backButton.setOnClickListener(this);
		layout01.setOnClickListener(this);
		layout02.setOnClickListener(this);
		layout03.setOnClickListener(this);
		layout04.setOnClickListener(this);
	}

	@Override
	public void onClick(View arg0) {
		Intent intent;
		switch (arg0.getId()) {
		case R.id.back_button:
			// Unregistering here mirrors the addActivity call in onCreate and must come before
			// finish.
			WeiZhiTongApp.getInstance().removeActivity(this);
			finish();
			break;
		// All four rows share one guard: a null obd field means no device object exists, so the
		// chart screen is not opened and a toast is shown instead.
		case R.id.relativelayout01:
			 //检测当前是否存在蓝牙连接   
		    if(ObdController.getObdController(getApplicationContext()).obd == null)   {    
			   this.showToast(getString(R.string.please_select_equ));
		    }else{
			   intent = new Intent(OBDAnalysisActivity.this, OBDAvgChartActivity.class);
			   startActivity(intent);
			}
			break;
		case R.id.relativelayout02:
			//检测当前是否存在蓝牙连接   
			if(ObdController.getObdController(getApplicationContext()).obd == null)   {    
				this.showToast(getString(R.string.please_select_equ));
			}else{
				intent = new Intent(OBDAnalysisActivity.this, OBDFuelChartActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.relativelayout03:
			//检测当前是否存在蓝牙连接   
			if(ObdController.getObdController(getApplicationContext()).obd == null)   {    
				this.showToast(getString(R.string.please_select_equ));
			}else{
				intent = new Intent(OBDAnalysisActivity.this, OBDInstantChartActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.relativelayout04:
			//检测当前是否存在蓝牙连接   
			if(ObdController.getObdController(getApplicationContext()).obd == null)   {    
				this.showToast(getString(R.string.please_select_equ));
			}else{
				intent = new Intent(OBDAnalysisActivity.this, OBDInstantChart2Activity.class);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
		
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of a held back key is handled, and later repeats go to the
		// default handling. Returning true consumes the event so the base class does not act on it
		// as well.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			WeiZhiTongApp.getInstance().removeActivity(this);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 当系统因为内存不足或者其他原因需要回收Activity时，
	 * 被回收Activity的onSaveInstanceState方法会被回调，
	 * 可以用其保存当前数据状态。系统在被回收前会调用onSaveInstanceState方法，
	 * 并且在其中可以将想要保存的数据以键值对的方式保存到Bundle对象中。
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * 恢复Activity时调用，通过onSaveInstanceState保存的数据
	 * 从存储Bundle中取出即可以将数据恢复。
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the call in onPause so the analytics agent sees each period this screen is
		// in the foreground.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

   private void showToast(String message) {
		// A long toast built on the application context, used for the no-device message.
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
	}
 
		
}
