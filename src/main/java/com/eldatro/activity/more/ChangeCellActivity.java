/*
 * Collects a new phone number, asks the server to send it an SMS verification code, and passes the
 * number, the code and the stored old number to ChangeCellNextActivity. A send click checks the
 * number and starts two threads: one registers the SMS listeners and calls the server, the other
 * posts a 60-second countdown to myHandler. The handler runs on the main thread. It updates the
 * send button, puts a code read from an SMS into the input, and stops the countdown by clearing
 * the shared volatile timeCount flag. The SMS listeners are removed before a resend, when the
 * countdown reaches zero, and in onDestroy.
 */
package com.eldatro.activity.more;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garrivik.broadcast.SMSReceiveBroadcastReceiver;
import com.garrivik.http.data.HttpRequestServiceClient;
import com.garrivik.observer.SMSContentObserver;
import com.eldatro.R;
import com.eldatro.ui.WaitDialog;
import com.eldatro.util.MD5;
import com.eldatro.util.SystemUtils;
import com.eldatro.util.Validate;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeCellActivity extends Activity implements View.OnClickListener{

	private Button backBtn;
	private Button verifyBtn; //发送验证码
	private EditText currentPwd,newCell,verifyCodeEdt;
	private Button next;
	private EditText currNickEdt;
	private EditText currAccountEdt;
	private SharedPreferences sp;
	
	private String currAccount;
	private String currNickname;
	private String newCellStr;     //新手机号码
	private String currentPwdStr;
	private String verifyBtnStr;   
	
	private SMSReceiveBroadcastReceiver receiver;//短信接收监听
	private SMSContentObserver observer;
	
	private static final long TIME_LIMIT = 20*1000;
	private static final int TIME_OUT = 10;
	private static final int VERIFIED_SUCCESS = 20;
	private String verifyCode;   //验证码
	private MD5 md5;
	private WaitDialog dialog;
	
	private final int SET_CELL = 21;
	private final int SET_NICKNAME = 22;
	private final int CODE_SUCCESS = 2;
	private final int CODE_FAILURE = 4;
	private final int SUCCESS = 1;
	private final int SET_TIME = 11;
	
	/**
	 * Shared by the countdown thread and myHandler; volatile so the thread sees the handler's
	 * clear on its next pass.
	 */
	private volatile boolean timeCount = true;
	/**
	 * Each send takes a new id, so only the latest countdown thread keeps posting ticks.
	 */
	private volatile int countdownId;
	private int resultCode;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_cell);
		getLocalInfo();
		initViews();
		setListeners();
	}
	
	/**
	 * 从sp中获取
	 */
	private void getLocalInfo(){
		// Mode 0 is private mode; the "cell" value later goes to the next screen as the old
		// number.
		sp = getSharedPreferences("www.weizhitong.com", 0);
		currAccount = sp.getString("cell", "");
		currNickname = sp.getString("username","");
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.change_cell_back:  //返回
			finish();
			break;
		case R.id.change_cell_send_verify: //发送验证码
			// Re-arms the countdown flag, which the previous countdown or a server reply may have
			// cleared.
			timeCount = true;
			// The send path also checks the number's format; the next path only checks that both
			// fields are filled.
			newCellStr = newCell.getText().toString().trim();
			if(newCellStr == null || "".equals(newCellStr)){
				newCell.setError(getString(R.string.account_null));
			}else {
				if(!Validate.validatePhoneNumber(newCellStr)){
					newCell.setError(getString(R.string.account_error));
				}else{
					verifyOrNext();
				}
			}
			
			break;
		case R.id.change_cell_next:
			newCellStr = newCell.getText().toString().trim();
			verifyCode = verifyCodeEdt.getText().toString().trim();
			if(newCellStr == null || "".equals(newCellStr)){
				newCell.setError(getString(R.string.account_null));
			}else if(verifyCode == null || "".equals(verifyCode)){
				verifyCodeEdt.setError(getString(R.string.verify_null));
			}else{
				goToNextPage();
			}
			break;
		}
	}

	/** 验证前校验手机号 发验证码*/
	private void verifyOrNext() {
		if (SystemUtils.isNetworkConnected(this)) {
		// Blocks repeat sends until the handler re-enables the button, either at the end of the
		// countdown or after a server error.
		verifyBtn.setClickable(false);
		// Drops the listeners of an earlier send so that verifyMsg does not register a second set.
		if(receiver != null){
			unregisterReceiver(receiver);
			receiver = null;
		}
		if(observer != null){
			getContentResolver().unregisterContentObserver(observer);
			observer = null;
		}
		// Pre-increment hands this countdown its own id, e.g. the first send gets 1 and a resend
		// gets 2.
		final int countdown = ++countdownId;
		
		new Thread(){
			@Override
			public void run() {
				// Registers the SMS listeners from this worker thread before the request goes out,
				// so a quick SMS is not missed.
				verifyMsg();
				String result = HttpRequestServiceClient.requestInfo(newCellStr);
				if(result != null || "".equals(result)){
					Message msg = null;
					try {
						JSONObject obj = new JSONObject(result);
						int code = obj.getInt("code");
						
						switch (code) {
						case CODE_SUCCESS:
							msg = new Message();
							JSONObject obj2 = obj.getJSONObject("result");
							// The "send" value becomes arg1; the handler treats 1 as sent and
							// anything else as a failure.
							int res = Integer.parseInt(obj2.getString("send"));
							msg.what = CODE_SUCCESS;
							msg.arg1 = res;
							break;
						case CODE_FAILURE:
							String desc = obj.getString("desc");
							Bundle bundle = new Bundle();
							bundle.putString("desc", desc);
							msg = new Message();
							msg.what = CODE_FAILURE;
							msg.setData(bundle);
							break;
						default:
							break;
						}
						
						if(msg != null){
							myHandler.sendMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
		
		new Thread(){
			@Override
			public void run() {
				// Posts 61 ticks, 60 down to 0, one per second. Once the flag or the id check
				// fails, the remaining iterations run through without sleeping or posting.
				for(int i=60;i>=0;i--){		
					// With a resend, the old thread sees id 1 against countdownId 2 and stops
					// posting, even though timeCount is true again.
					if(timeCount && countdown == countdownId){
						Message msg = new Message();
						msg.what = SET_TIME;
						msg.arg1 = i;
						myHandler.sendMessage(msg);
						try {
							Thread.sleep(1*1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}.start();
		
		}else{
			myHandler.sendEmptyMessage(500);
		}
	}
	private Handler myHandler = new Handler(){
		
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			case SET_TIME:
				// A tick of 0 is the only normal end of the countdown; it frees the listeners and
				// restores the button.
				if(msg.arg1 == 0){
					timeCount = false;
					
					if(receiver != null){
						unregisterReceiver(receiver);
						receiver = null;
					}
					
					if(observer != null){
						getContentResolver().unregisterContentObserver(observer);
						observer = null;
					}
					verifyBtn.setText(getString(R.string.start_verify));
					verifyBtn.setClickable(true);
				}else{
					verifyBtn.setText(msg.arg1+getString(R.string.second));
				}
				break;
			// Sent by the SMS receiver or observer, both built with this what value; if the
			// message carries no bundle, the field keeps its value.
			case VERIFIED_SUCCESS:
				Bundle bundle3 = msg.getData();
				if(bundle3 != null){
					verifyCode = bundle3.getString("verifyCode");
				}
				verifyCodeEdt.setText(verifyCode);
				timeCount = false;
				verifyBtn.setText(getString(R.string.start_verify));
				verifyBtn.setClickable(true);
				break;
			case CODE_SUCCESS:
				switch (msg.arg1) {
				// A successful send leaves the countdown running.
				case SUCCESS:
					break;
				default:
					timeCount = false;
					verifyBtn.setText(getString(R.string.start_verify));
					verifyBtn.setClickable(true);
					toastInfo(getString(R.string.operate_failure));
					break;
				}
				break;
			case CODE_FAILURE:
				timeCount = false;
				verifyBtn.setText(getString(R.string.start_verify));
				verifyBtn.setClickable(true);
				Bundle bundle4 = msg.getData();
				toastInfo(bundle4.getString("desc"));
				break;
			// Posted by verifyOrNext when there is no network connection.
			case 500:
				toastInfo(getResources().getString(R.string.no_connection_prompt));
				break;
			// Any other what value, including SET_CELL and SET_NICKNAME, also stops the countdown
			// and restores the button.
			default:
				timeCount = false;
				verifyBtn.setText(getString(R.string.start_verify));
				verifyBtn.setClickable(true);
				break;
			}
		}
	};
	
	private void toastInfo(String str){
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * 跳转到下一页
	 */
	private void goToNextPage(){
		Intent intent = new Intent(ChangeCellActivity.this,ChangeCellNextActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("verifyCode", verifyCode);
		bundle.putString("oldMobile", currAccount);
		bundle.putString("newCell", newCellStr);
		intent.putExtras(bundle);
		// onActivityResult checks request code 11 and finishes this screen once the next screen
		// returns.
		startActivityForResult(intent, 11);
	}
	
	/**
	 * 解析验证码
	 */
	private void verifyMsg(){
		//短信广播监听
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		// Maximum priority puts this receiver ahead of lower-priority SMS receivers in ordered
		// delivery.
		filter.setPriority(Integer.MAX_VALUE);
		
		receiver = new SMSReceiveBroadcastReceiver(this,myHandler,VERIFIED_SUCCESS);
		registerReceiver(receiver, filter);
		
		observer = new SMSContentObserver(myHandler,this,VERIFIED_SUCCESS);
		// Passing true also reports changes to URIs under the inbox.
		getContentResolver().registerContentObserver(Uri.parse("content://sms/inbox"), true, observer);
	}
	
	private void initViews(){//初始化控件
		backBtn = (Button)findViewById(R.id.change_cell_back);
		verifyBtn = (Button)findViewById(R.id.change_cell_send_verify);
		newCell = (EditText)findViewById(R.id.change_cell_new_cell);  //新手机号码
		next = (Button)findViewById(R.id.change_cell_next);
		verifyCodeEdt=(EditText) findViewById(R.id.change_cell_verifycodeTxt);   //验证码输入框
		
	}
	private void setListeners(){//监听
		backBtn.setOnClickListener(this);
		verifyBtn.setOnClickListener(this);
		next.setOnClickListener(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes on the first back press but still passes the event to the superclass.
		if(keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0){
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Unregisters anything a send left registered, because the countdown may not have reached
		// zero.
		if(receiver != null){
			unregisterReceiver(receiver);
			receiver = null;
		}
		
		if(observer != null){
			getContentResolver().unregisterContentObserver(observer);
			observer = null;
		}
		
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Closes this screen whatever result code the next screen returned.
		if(requestCode == 11){
			finish();
		}
	}
	
	/**
	 * Reads the stored cell and username again and posts them to myHandler under SET_CELL and
	 * SET_NICKNAME, skipping either one if it is empty.
	 */
	class MyFindNickThread extends Thread{
		@Override
		public void run() {
			super.run();
			sp = getSharedPreferences("www.weizhitong.com", 0);
			currAccount = sp.getString("cell", "");
			if(!"".equals(currAccount)){
				Message msg = new Message();
				msg.what = SET_CELL;
				Bundle bundle = new Bundle();
				bundle.putString("cell", currAccount);
				msg.setData(bundle);
				myHandler.sendMessage(msg);
			}
			
			currNickname = sp.getString("username", "");
			if(!"".equals(currNickname)){
				Message msg = new Message();
				msg.what = SET_NICKNAME;
				Bundle bundle = new Bundle();
				bundle.putString("name", currNickname);
				msg.setData(bundle);
				myHandler.sendMessage(msg);
			}
		}
	}
}
