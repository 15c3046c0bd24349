/*
 * Shows a dialog-style menu at the top of the screen and reports the user's choice back to the
 * calling activity through the result code. Choosing pairing, data sync or sharing sets result 1,
 * 2 or 3 and finishes. A back press or a touch that reaches the activity itself finishes with
 * RESULT_CANCELED. Clicks on the menu container only show a hint.
 */
package com.eldatro.activity.obd;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eldatro.R;
import com.eldatro.ui.WaitDialog;
import com.umeng.analytics.MobclickAgent;

public class OBDMainTopDialog extends Activity implements View.OnClickListener{
	private LinearLayout layout;
	private LinearLayout my_share;
	private LinearLayout bluetooth_pair;
	private LinearLayout data_sync;
	private WaitDialog dialog;
	private String imeiStr;
	private String nameStr;
	private String orguid;
	private String bundle_mobile;
	private String localCell;
	private TextView bind_txt;
	private final long TIME_LIMIT = 30000; //默认30s
	private final int TIME_OUT = 11;
	
	private final int CODE_SUCCESS = 2;
	private final int CODE_FAILURE = 4;
	private final int SUCCESS = 1;
	private final int FAILURE = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.obd_top_dialog);
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the window spans the full width and is only
		// as tall as its content.
		getWindow().setLayout(-1, -2);
		
		initViews();
		setListeners();
	}
	
	/*
	 *  (non-Javadoc)
	 * @see android.app.Activity#onTouchEvent(android.view.MotionEvent)
	 */
	public boolean onTouchEvent(MotionEvent event) {
		// Receives only touches that no view consumed, such as those outside the menu items, and
		// closes the menu as cancelled.
		setResult(this.RESULT_CANCELED);
		finish();
		return true;
	}
	
	private void initViews(){
		layout = (LinearLayout)findViewById(R.id.layout);
		my_share = (LinearLayout)findViewById(R.id.my_share);
		bluetooth_pair = (LinearLayout)findViewById(R.id.bluetooth_pair_layout);
		data_sync = (LinearLayout)findViewById(R.id.data_sync_layout);
	}
	private void setListeners(){
		// Because the container has a click listener, it consumes its own touches. Tapping it
		// shows the hint instead of reaching onTouchEvent and closing. The duration 0 is
		// Toast.LENGTH_SHORT.
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Toast.makeText(getApplicationContext(),getString(R.string.click_hint), 0).show();
			}
		});
		my_share.setOnClickListener(this);
		bluetooth_pair.setOnClickListener(this);
		data_sync.setOnClickListener(this);
	}
	
	private void getLastPageInfo() {
		Bundle bundle = getIntent().getExtras();
		
		imeiStr = bundle.getString("imei");
		nameStr = bundle.getString("name");
		orguid = bundle.getString("orguid");
		bundle_mobile = bundle.getString("bundle_mobile");
		localCell = bundle.getString("localCell");
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	private void getProgressDialog() {
		dialog = new WaitDialog(this);
		dialog.show("", getResources().getString(R.string.operating));
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				myHandler.removeCallbacks(myRunnable);
			}
		});
	}

	private void toastInfo(String str){
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}
	
	private Handler myHandler = new Handler(){
		@Override
		public void dispatchMessage(Message msg) {
			if (null != dialog) {
				dialog.cancel();
			}
		}
	};
	
	Runnable myRunnable = new Runnable() {

		@Override
		public void run() {
			myHandler.sendEmptyMessage(TIME_OUT);
		}	
	};
    /** 
     * 监听Back键按下事件 
     */  
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press cancels the menu the same way as an outside touch.
		if(keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0){
			setResult(this.RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onClick(View arg0) {
		// Codes 1, 2 and 3 are distinct from RESULT_CANCELED (0), so the caller can tell which
		// screen to open; these values must match the caller's handling.
		switch (arg0.getId()) {
		case R.id.bluetooth_pair_layout:
			setResult(1);//配对，转到配对界面
			finish();
			break;
		case R.id.data_sync_layout:
			setResult(2);//同步,转到数据同步界面
			finish();
			break;
		case R.id.my_share:
			setResult(3);//我的分享，转到我的分享界面
			finish();
			break;
		}		
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session tracking, paired with the onPause call below.
		MobclickAgent.onResume(this);//友盟
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
