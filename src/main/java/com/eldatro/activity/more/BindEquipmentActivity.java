/*
 * Binds a device, identified by its IMEI number, to an account given as a phone number, under the
 * display name passed in the intent. Confirm validates the fields, shows a wait dialog, arms a
 * 20-second timeout and sends the request on a new thread. ifSuccess parses the JSON reply into a
 * Message for myHandler, which runs on the main thread, closes the dialog and reacts to the
 * result. When the bound account is the user's own cell, the success path also records the binding
 * in preferences, broadcasts it and stops the app's alarm service before returning result 13.
 */
package com.eldatro.activity.more;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.http.data.HttpRequestSettingClient;
import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.eldatro.ui.WaitDialog;
import com.eldatro.util.Validate;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class BindEquipmentActivity extends Activity implements View.OnClickListener{
	private Button backBtn;
	private Button confirmBtn;
	private EditText equEdt;
	private EditText nicknameEdt;
	private EditText accountEdt;
	private SharedPreferences sp;
	private String currentCell;
	private String currentName;
	private TextView bind_whom;
	private WaitDialog dialog;
	private final int CODE_SUCCESS = 2;
	private final int CODE_FAILURE = 4;
	/**
	 * Twenty seconds before the timeout message is posted.
	 */
	private final long TIME_LIMIT = 1000*20;
	private final int TIME_OUT = 11;
	private final int SUCCESS = 1;
	/**
	 * Values of the server's BindEqu field, carried in Message.arg1 rather than what, so
	 * USER_NOT_EXISTS sharing the value 2 with CODE_SUCCESS does not clash.
	 */
	private final int ALREADY_BIND_EQU = 0;
	private final int USER_NOT_EXISTS = 2;
	private final int IS_EQUIPMENT = 5;
	private String IMEINO;
	private String newCell;
	private String ifBind;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wzt_more_bind_equipment);
		getLocalInfo();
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
	private void initViews() {
		backBtn = (Button) findViewById(R.id.bind_equipment_back);
		confirmBtn = (Button) findViewById(R.id.bind_equipment_confirm);
		equEdt = (EditText) findViewById(R.id.bind_equipment_no);
		accountEdt = (EditText) findViewById(R.id.bind_equipment_account);
		nicknameEdt = (EditText) findViewById(R.id.bind_equipment_nickname);
		// Prefilled from the intent extras read in getLocalInfo, which must run first.
		nicknameEdt.setText(currentName);
		equEdt.setText(IMEINO);
		bind_whom = (TextView) findViewById(R.id.bind_whom);
		bind_whom.setText(getString(R.string.bind_equipment)+"("+currentName+")");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bind_equipment_back:
			finish();
			break;
		case R.id.bind_equipment_confirm:
			newCell = accountEdt.getText().toString().trim();
			// When the account field is disabled, this press only enables the IMEI field and
			// relabels the button, and no request is sent.
			if(!accountEdt.isEnabled()){
				confirmBtn.setText(R.string.btn_ok);
				equEdt.setEnabled(true);
				equEdt.setBackgroundResource(R.drawable.edittext_selector);
				break;
			 }
			IMEINO = equEdt.getText().toString().trim();
			// Fields are checked in order: IMEI, empty account, account format; the first failure
			// sets an error and stops.
			if(IMEINO==null||"".equals(IMEINO)){
				equEdt.setError(getResources().getString(R.string.equ_null));
				break;
			}
			if(newCell==null||"".equals(newCell)){
				accountEdt.setError(getString(R.string.account_null));
				break;
			}
			if(!Validate.validatePhoneNumber(newCell)){
				accountEdt.setError(getString(R.string.account_error));
				break;
			}
			getProgressDialog();
			// The timeout is removed only through the dialog's cancel listener, which runs when
			// myHandler cancels the dialog on any message.
			myHandler.postDelayed(myRunnable, TIME_LIMIT);
			new Thread(){
				@Override
				public void run() {
					String result = HttpRequestSettingClient.requestBindEqu(IMEINO, currentName, newCell);
					ifSuccess(result);
				}
			}.start();			
			break;
		default:
			break;
		}
	}
	
	private void ifSuccess(String resultStr) {
		// A null reply posts nothing, so the dialog stays until the timeout message arrives.
		if (resultStr != null) {
			JSONObject obj;
			Message msg = null;
			try {
				obj = new JSONObject(resultStr);
				int code = obj.getInt("code");
				if (code == CODE_SUCCESS) {
					msg = new Message();
					JSONObject result = obj.getJSONObject("result");
					// BindEqu arrives as a numeric string; unknown values map to arg1 -1, which
					// the handler ignores apart from closing the dialog.
					int BindEqu = Integer.parseInt(result.getString("BindEqu"));
					msg.what = CODE_SUCCESS;
					switch (BindEqu) {
					case SUCCESS:
						msg.arg1 = SUCCESS;
						break;
					case IS_EQUIPMENT:// 属于设备
						msg.arg1 = IS_EQUIPMENT;
						break;
					case ALREADY_BIND_EQU: // 已绑定设备
						msg.arg1 = ALREADY_BIND_EQU;
						break;
					case USER_NOT_EXISTS: // 账户不存在
						msg.arg1 = USER_NOT_EXISTS;
						break;
					default:
						msg.arg1 = -1;
						break;
					}
				} else if (code == CODE_FAILURE) {// 提交失败
					msg = new Message();
					String desc = obj.getString("desc");
					msg.what = CODE_FAILURE;
					Bundle bundle = new Bundle();
					bundle.putString("desc", desc);
					msg.setData(bundle);
				}
				// Codes other than 2 and 4 leave msg null and post nothing.
				if (msg != null) {
					myHandler.sendMessage(msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A malformed reply becomes a CODE_FAILURE with the generic failure text.
				Message errMsg = new Message();
				errMsg.what = CODE_FAILURE;
				Bundle errBundle = new Bundle();
				errBundle.putString("desc", getString(R.string.operate_failure));
				errMsg.setData(errBundle);
				myHandler.sendMessage(errMsg);
			}
		}
	}

	private void setListeners() {
		backBtn.setOnClickListener(this);
		confirmBtn.setOnClickListener(this);
	}

	private void getLocalInfo() {
		sp = getSharedPreferences("www.weizhitong.com",
				Context.MODE_PRIVATE);
		// The user's own cell, compared with the bound number after success.
		currentCell = sp.getString("cell", "");
		// The intent must supply extras with name and IMEINO; a missing bundle throws here.
		Bundle bundle = getIntent().getExtras();
		currentName = bundle.getString("name");
		IMEINO = bundle.getString("IMEINO");		
	}

	private Handler myHandler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {
			// super.dispatchMessage reaches the default, empty handleMessage; then the dialog is
			// cancelled on every message, which also removes the pending timeout.
			super.dispatchMessage(msg);
			if (dialog != null) {				
				dialog.cancel();
			}
			switch (msg.what) {
			case CODE_SUCCESS:
				switch (msg.arg1) {
				case SUCCESS:
					toastInfo(getResources().getString(R.string.operate_success));
					// Local state changes only when the device was bound to this user's own
					// account; binding for another account just reports success.
					if(newCell.equals(currentCell)){
				 		Intent intent = new Intent("com.weizhiquan.intent.action.BIND_EQU");
				 		intent.putExtra("ifEmpty", false);
				 		sendBroadcast(intent);
						// IMEINO and ifBind go into the same preferences file read in
						// getLocalInfo, each in its own commit.
						sp.edit().putString("IMEINO",IMEINO).commit();
						sp.edit().putString("ifBind","1").commit();		
						// Reads the two report periods (defaults 60 and 300), stops the app's
						// alarm service and sets isReport to 0 in the setpositionparam
						// preferences.
						SharedPreferences setspsp = getSharedPreferences("setpositionparam", Context.MODE_PRIVATE);
						int period1 = setspsp.getInt("time1",60);
						int period2 = setspsp.getInt("time2", 5*60);
						((WeiZhiTongApp)getApplication()).getinstance().stopAlarmService();
						SharedPreferences.Editor ed = setspsp .edit();
						ed.putInt("isReport", 0);
						ed.commit();
					}
					// Result 13 tells the caller the bind succeeded.
					setResult(13);
					finish();
					break;
				case USER_NOT_EXISTS:// 有专卖店号码或不存在该帐号
					toastInfo(getResources().getString(R.string.user_not_exists));
					break;
				case IS_EQUIPMENT:// 因属于设备，无法成功绑定设备
					toastInfo(getResources().getString(R.string.equipment_cant_bind_equipment));
					break;
				case ALREADY_BIND_EQU:// 该账号已绑定设备
					toastInfo(getResources().getString(R.string.alread_bind_equ));
					break;
				default:
					break;
				}
				break;
			case CODE_FAILURE:
				toastInfo(msg.getData().getString("desc"));
				break;
			case TIME_OUT:
				toastInfo(getResources().getString(
						R.string.overtime));
				break;
			}
		}
	};

	/**
	 * 超时计时器Runnable
	 */
	Runnable myRunnable = new Runnable() {
		@Override
		public void run() {
			// Posted 20 s after confirm; arriving means no reply came in time, and the handler
			// shows the overtime toast.
			myHandler.sendEmptyMessage(TIME_OUT);
		}
	};
	
	/**
	 * show waitDialog
	 */
	private void getProgressDialog() {
		// Each call creates a new dialog; its cancel listener removes the timeout so it cannot
		// fire after a reply.
		dialog = new WaitDialog(this);
		dialog.show("", getResources().getString(R.string.operating));
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				myHandler.removeCallbacks(myRunnable);
			}
		});
	}
	
	private void toastInfo(String str) {
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles only the first back press and finishes without setting a result.
        if ((keyCode == KeyEvent.KEYCODE_BACK)&&(event.getRepeatCount() == 0)){
        	finish();
        	return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
