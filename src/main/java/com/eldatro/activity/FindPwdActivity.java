/*
 * Password-recovery screen. The user enters a phone number and requests an SMS code. That starts a
 * 60-second countdown on the button, sends the request on a worker thread, and registers an SMS
 * receiver and an inbox observer that fill in the code when the message arrives. Confirm sends the
 * number and code on another worker thread, with a 30-second timeout. The JSON reply is mapped to
 * a localized message. Worker threads report only by posting messages to myHandler, where all view
 * changes happen. The listeners are unregistered when the countdown ends, when the code arrives,
 * or in onDestroy.
 */
package com.eldatro.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.IntentFilter;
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
import com.eldatro.util.SystemUtils;
import com.eldatro.util.Validate;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPwdActivity extends Activity implements View.OnClickListener{
	
	private Button backBtn, confirmBtn, verifyBtn, callBtn;
	private EditText cellEdt, verifyEdt;
	/**
	 * CODE_SUCCESS and CODE_FAILURE are values of the reply's "code" field, and they are also used
	 * as handler message codes.
	 */
	private final int CODE_SUCCESS = 2;
	private final int CODE_FAILURE = 4;
	private final long TIME_LIMIT = 30 * 1000;	// 请求超时时间限制
	private final int TIME_OUT = 7;  // 请求超时
	private WaitDialog dialog;
	/**
	 * These are values of result.state in the find reply. CELL_NULL shares 2 and VERIFY_ERROR
	 * shares 4 with the reply codes, but they are only compared against state.
	 */
	private final int FIND_SUCCESS = 1;
	private final int CELL_NULL = 2;
	private final int CELL_ERROR = 3;
	private final int VERIFY_ERROR = 4;
	private final int UNKNOWN_ERROR = 5;
	private final int ACCOUNT_NOT_REGISTER = 0;
	private final int VERIFIED_SUCCESS = 8;
	private final int FIND_RESULT = 9;
	private final int ALREADY_USE_OTHER = 2;
	private String mobile;
	private String verifyCode;
	private int resultCode;
	
	private SMSContentObserver observer;//监听短信
	private SMSReceiveBroadcastReceiver receiver;//短信广播接收类
	/**
	 * Cleared by the handler when the countdown ends, the code arrives, or a request fails; once
	 * it is false the countdown thread posts nothing more. Each verify click sets it to true
	 * again.
	 */
	private volatile boolean timeCount = true;
	/**
	 * Incremented for every countdown started; only the thread of the latest one posts ticks.
	 */
	private volatile int countRound = 0;
	/**
	 * Handler code for a countdown tick; arg1 carries the seconds left.
	 */
	private final int SET_TIME = 11;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_pwd);
		
		initViews();
		
		setListeners();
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
		case R.id.find_pwd_back:
			finish();
			break;
		case R.id.find_pwd_verifyBtn:
			timeCount = true;
			if(verifyCell()){
				if(SystemUtils.isNetworkConnected(this)){
					verifyBtn.setClickable(false);
					// Incrementing the round stops any older countdown thread from posting, so a
					// second click never interleaves two counts on the button.
					final int round = ++countRound;
					// The listeners are registered before the request thread starts, so an SMS
					// that arrives quickly is still caught.
					verifyMsg();
					
					new Thread(){
						@Override
						public void run() {
							getFeedBack();
						}						
					}.start();

					new Thread(){
						public void run() {
							// Posts 61 ticks, from 60 down to 0, one second apart. Tick 0 makes
							// the handler restore the button. After timeCount clears or the round
							// changes, the loop runs to its end without posting or sleeping.
							for(int i = 60; i >= 0; i--){
								if(timeCount && round == countRound){
									Message msg = new Message();
									msg.what = SET_TIME;
									msg.arg1 = i;
									myHandler.sendMessage(msg);
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}											
							}
						}
					}.start();

				} else {
					// 500 is a handler code that shows the no-connection Toast.
					myHandler.sendEmptyMessage(500); // net wrong code
				}
			}
			
			break;
		case R.id.find_pwd_confirm:
			if(verifyCell() && verifyCode()){
				if(SystemUtils.isNetworkConnected(this)){
					// The dialog is created before the worker starts, so ifSuccess and the handler
					// can cancel it.
					getProgressDialog(getString(R.string.finding));	
					// Once TIME_LIMIT has elapsed, myRunnable reports a timeout
					// unless the dialog was cancelled first.
					myHandler.postDelayed(myRunnable, TIME_LIMIT);

					new Thread(){
						@Override
						public void run() {
							// Runs on the worker thread; ifSuccess parses the reply there too and
							// hands results to myHandler.
							String resultStr = HttpRequestServiceClient.requestFind(mobile, verifyCode);
							ifSuccess(resultStr);
						}	
					}.start();

				} else {
					myHandler.sendEmptyMessage(500); // net wrong code
				}
			}				
			break;
		}
	}
	
	private void initViews(){
		backBtn = (Button) findViewById(R.id.find_pwd_back);
		confirmBtn = (Button) findViewById(R.id.find_pwd_confirm);
		verifyBtn = (Button) findViewById(R.id.find_pwd_verifyBtn);
		cellEdt = (EditText) findViewById(R.id.find_pwd_cell);
		verifyEdt = (EditText) findViewById(R.id.find_pwd_verify);
	}
	
	private void setListeners(){
		backBtn.setOnClickListener(this);
		confirmBtn.setOnClickListener(this);
		verifyBtn.setOnClickListener(this);
	}
	
	/**
	 * Creates a new WaitDialog on each call and replaces the field. The cancel listener removes
	 * the pending timeout.
	 */
	private void getProgressDialog(String str){
		dialog = new WaitDialog(this);
		dialog.show("", str);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				myHandler.removeCallbacks(myRunnable);
			}
		});
	}
	
	private Runnable myRunnable = new Runnable() {
		@Override
		public void run() {
			// No answer to the find request within TIME_LIMIT.
			myHandler.sendEmptyMessage(TIME_OUT); // over time
		}
	};

	private Handler myHandler = new Handler(){
		
		@Override
		public void dispatchMessage(Message msg) {
			// The switch below runs on the thread that created this Handler, which is the
			// activity's main thread, so it can touch views.
			super.dispatchMessage(msg);
			
			switch (msg.what) {
			case SET_TIME: // 设置时间
				// Tick 0 ends the countdown: it unregisters both SMS listeners and makes the
				// button clickable again.
				if(msg.arg1 == 0){
					timeCount = false;
					if (receiver != null) {
						unregisterReceiver(receiver);
						receiver = null;
					}
					
					if(observer != null){
						getContentResolver().unregisterContentObserver(observer);
						observer = null;
					}
					verifyBtn.setText(getString(R.string.start_verify));
					verifyBtn.setClickable(true);
					
				}else {
					// For example, arg1 = 42 shows "42" followed by the seconds string.
					verifyBtn.setText(msg.arg1 + getString(R.string.second));
				}
				break;

// 短信验证码 START
			case VERIFIED_SUCCESS:
				if(dialog != null){
					dialog.cancel();
				}
				if (receiver != null) {
					unregisterReceiver(receiver);
					receiver = null;
				}
				
				if(observer != null){
					getContentResolver().unregisterContentObserver(observer);
					observer = null;
				}
				timeCount = false;
				verifyBtn.setText(getString(R.string.get_verify));
				verifyBtn.setClickable(true);
				Bundle bundle = msg.getData();
				// Fills the field from the SMS. Confirm reads the field again in verifyCode(), so
				// the user can still edit it.
				verifyCode = bundle.getString("verifyCode");
				verifyEdt.setText(verifyCode);
				break;
// 短信验证码 END

// 找回密码 START
			case FIND_RESULT:
				if(dialog != null){
					dialog.cancel();
				}
				toastInfo(msg.getData().getString("findResult"));
				break;
// 找回密码 END

			case CODE_SUCCESS:
				// Stops the countdown and re-enables the button without showing a message.
				timeCount = false;
				verifyBtn.setText(getString(R.string.start_verify));
				verifyBtn.setClickable(true);
				break;
			case CODE_FAILURE:
				// Handles failure replies from either request: it stops the countdown, re-enables
				// the button, cancels the dialog and shows the server's "desc" text.
				timeCount = false;
				verifyBtn.setText(getString(R.string.get_verify));
				verifyBtn.setClickable(true);
				if(dialog != null){
					dialog.cancel();
				}
				String str1 = msg.getData().getString("desc");
			    toastInfo(str1);
				break;
			// Only the dialog and a Toast are handled here; the request thread keeps running and
			// may still post a result later.
			case TIME_OUT: // 请求超时
				if(dialog != null){
					dialog.cancel();
				}
			    toastInfo(getResources().getString(R.string.login_overtime));
			    break;
			case 500:
				toastInfo(getResources().getString(R.string.no_connection_prompt));
			    break;
			default:
				break;
			}
		}
	};
	
	private void toastInfo(String str){
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * 解析得到的json串
	 * @param resultStr
	 */
	private void ifSuccess(String resultStr) {
		// A null reply produces no message at all. The dialog is cancelled here before any result
		// is posted.
		try {	
			if (resultStr != null) {
				JSONObject obj = new JSONObject(resultStr);
				int code = Integer.parseInt(obj.getString("code"));
				if (dialog != null) {
					dialog.cancel();
				}
				if (code == CODE_SUCCESS) {
					String findResult = "";
					
					// Maps state to a message string. For example, state 3 gives account_error.
					// FIND_SUCCESS also finishes the activity, and the Toast is still posted. An
					// unknown state posts an empty string.
					int state = Integer.parseInt(obj.getJSONObject("result").getString("state"));
					switch (state) {
					case FIND_SUCCESS:
						findResult = getResources().getString(R.string.find_pwd_success);
						finish();
						break;
					case CELL_NULL:
						findResult = getResources().getString(R.string.cell_null);
						break;
					case CELL_ERROR:
						findResult = getResources().getString(R.string.account_error);
						break;
					case VERIFY_ERROR:
						findResult = getResources().getString(R.string.verify_error);
						break;
					case UNKNOWN_ERROR:
						findResult = getResources().getString(R.string.unknown_error);
						break;
					case ACCOUNT_NOT_REGISTER:
						findResult = getResources().getString(R.string.account_not_register);
						break;
					default:
						break;
					}
					Message msg = new Message();
					msg.what = FIND_RESULT;
					Bundle bundle = new Bundle();
					bundle.putString("findResult", findResult);
					msg.setData(bundle);
					myHandler.sendMessage(msg);	
				} else if (code == CODE_FAILURE) {
					String desc = obj.getString("desc");
					Message msg = new Message();
					msg.what = CODE_FAILURE;
					Bundle bundle = new Bundle();
					bundle.putString("desc", desc);
					msg.setData(bundle);
					myHandler.sendMessage(msg);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * As a side effect, stores the trimmed text in mobile, which getFeedBack and the find request
	 * use. An empty or invalid number sets an error on the field and returns false.
	 */
	private boolean verifyCell(){
		boolean qualified = false;
		mobile = cellEdt.getText().toString().trim();
		if(mobile != null && !"".equals(mobile)){
			if(!Validate.validatePhoneNumber(mobile)){
				cellEdt.setError(getResources().getString(R.string.account_error));
			} else {
				qualified = true;
			}
		} else {
			cellEdt.setError(getResources().getString(R.string.account_null));
		}
		return qualified;
	}
	
	/**
	 * Stores the trimmed field text in verifyCode; an empty value sets an error on the field and
	 * returns false.
	 */
	private boolean verifyCode(){
		boolean qualified = false;
		verifyCode = verifyEdt.getText().toString().trim();
		if(verifyCode != null && !"".equals(verifyCode)){
			qualified = true;
		} else {
			verifyEdt.setError(getString(R.string.verify_null));
		}
		return qualified;
	}
	
	/**
	 * 向服务器发送验证请求，得到返回信息
	 * 如没获得验证码，提示重新获取验证码
	 */
	private void getFeedBack() {
		// Runs on a worker thread and uses the mobile value that verifyCell stored just before the
		// click handler started the thread.
		String result = HttpRequestServiceClient
				.requestInfo(mobile);
		if (result != null || "".equals(result)) {
			try {
				JSONObject obj = new JSONObject(result);
				int code = obj.getInt("code");
				switch (code) {
				case CODE_SUCCESS:

					// The "send" value is only stored in resultCode; no message is posted, so the
					// countdown keeps running until the SMS arrives or it reaches zero.
					int res = Integer.parseInt(obj.getJSONObject("result").getString("send"));
					resultCode = res;
					if (resultCode == FIND_SUCCESS) {
					}
					break;
				case CODE_FAILURE:
					String desc = obj.getString("desc");
					Bundle bundle = new Bundle();
					bundle.putString("desc", desc);
					Message msg = new Message();
					msg.what = CODE_FAILURE;
					msg.setData(bundle);
					myHandler.sendMessage(msg);
					break;
				default:
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	 /**
	  * 注册短信息内容监听的广播
	  */
	private void verifyMsg(){
		// Listens for incoming SMS broadcasts at the highest priority the filter allows.
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		filter.setPriority(Integer.MAX_VALUE);
		
		// Unregisters the previous pair before replacing it, so repeated clicks do not leave old
		// registrations behind.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		if (observer != null) {
			getContentResolver().unregisterContentObserver(observer);
		}
		// Both listeners are given myHandler and VERIFIED_SUCCESS. The observer posts the code
		// under the "verifyCode" key that the handler reads.
		receiver = new SMSReceiveBroadcastReceiver(this,myHandler,VERIFIED_SUCCESS);
		registerReceiver(receiver, filter);
		
		observer = new SMSContentObserver(myHandler,this,VERIFIED_SUCCESS);
		getContentResolver().registerContentObserver(
				Uri.parse("content://sms/inbox"), true, observer);
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters whatever is still registered; the null checks cover listeners that the
		// countdown end or the code arrival already removed.
		if (receiver != null) {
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean back = false;
		// The first back press finishes the screen; repeated key events from a held key go to
		// super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			back = true;
		}
		return back ? back : super.onKeyDown(keyCode, event);
	}

}
