/*
 * Lets the user register a device with the server by entering its ID, a SIM number and a nickname,
 * then saves the device locally and returns RESULT_OK to the caller. A confirm click validates the
 * three fields, shows a wait dialog, arms a 60-second timeout and sends the request on a worker
 * thread. The JSON reply is parsed into a Message and posted to myHandler, which closes the dialog
 * and then either shows a toast or stores the new device and finishes. validateInfo sets equStr,
 * simStr and nicknameStr before the request, and the handler reads them again when a success reply
 * arrives.
 */
package com.eldatro.activity.obd;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garrivik.bean.ObdDevice;
import com.garrivik.db.ObdDataAdapter;
import com.garrivik.http.data.HttpRequestOBDClient;
import com.eldatro.R;
import com.eldatro.ui.WaitDialog;
import com.eldatro.util.SystemUtils;
import com.eldatro.util.Validate;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加设备
 * 
 */
public class OBDAddDeviceActivity extends Activity implements View.OnClickListener {

	private Button backBtn, confirmBtn;
	private EditText equEdt, simEdt, nicknameEdt;

	/**
	 * Trimmed input copied by validateInfo. The handler later uses equStr and nicknameStr to build
	 * the stored device.
	 */
	private String nicknameStr, equStr, simStr;

	// orgUID
	private String orguid;

	private SharedPreferences sp;
	private WaitDialog dialog;
	/**
	 * 60 000 ms. myRunnable is posted with this delay when a request starts.
	 */
	private final long TIME_LIMIT = 60 * 1000;
	/**
	 * Message what-codes for the handler. CODE_SUCCESS and CODE_FAILURE also match the values of
	 * the server's top-level code field.
	 */
	private final int TIME_OUT = 11;
	private final int CODE_SUCCESS = 2;
	private final int CODE_FAILURE = 4;

	/**
	 * Values of the server's addOBD field, carried in msg.arg1 when the message is CODE_SUCCESS.
	 */
	private final int EQU_ID_NOT_EXISTS = 0;
	private final int ADD_SUCCESS = 1;
	private final int ADD_FAILURE = 2;
	private final int EQU_ALREADY_ADD = 3;
	private final int SIM_EXISTS = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.obd_add_device);
		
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_equipment_back:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.add_equipment_confirm:
			if (validateInfo()) {
				if (SystemUtils.isNetworkConnected(OBDAddDeviceActivity.this)) {
					getProgressDialog();
					// The timeout is armed before the thread starts, so a request that never
					// returns still ends with the overtime toast.
					myHandler.postDelayed(myRunnable, TIME_LIMIT);
					new Thread() {
						public void run() {
							
							// This is a blocking network call, so it runs off the main thread.
							// ifSuccess then hands the result back through myHandler.
							String result = HttpRequestOBDClient.requestAddOBDAndGPSEqu(orguid, equStr, simStr, nicknameStr);
							ifSuccess(result);
						}
					}.start();
				} else {
					// no network connection
					myHandler.sendEmptyMessage(500);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs on the worker thread. For example, {"code":2,"result":{"addOBD":"1","orguid":"x"}}
	 * yields what=2, arg1=1 and orguid in the bundle. Code 4 forwards desc. Any other code sends
	 * nothing, so the dialog stays open until the timeout message arrives.
	 */
	private void ifSuccess(String resultStr) {
		if (resultStr != null) {
			
			Message msg = null;
			
			try {
				JSONObject obj = new JSONObject(resultStr);

				int code = obj.getInt("code");

				if (code == CODE_SUCCESS) {
					msg = new Message();
					JSONObject resObject = obj.getJSONObject("result");
					int BindEqu = Integer.parseInt(resObject.getString("addOBD"));
					// Only a successful add carries the new device's orguid.
					if (BindEqu == 1) {
						Bundle bundle = new Bundle();
						bundle.putString("orguid", resObject.getString("orguid"));
						msg.setData(bundle);
					} 
					msg.what = CODE_SUCCESS;
					msg.arg1 = BindEqu;
					
				} else if (code == CODE_FAILURE) {
					msg = new Message();
					String desc = obj.getString("desc");
					msg.what = CODE_FAILURE;
					Bundle bundle = new Bundle();
					bundle.putString("desc", desc);
					msg.setData(bundle);
				} 
				
				if (msg != null) {
					myHandler.sendMessage(msg);
				}
				
				
			} catch (JSONException e) {
				e.printStackTrace();
				// Malformed or missing fields are reported with the same toast as a failed
				// connection.
				myHandler.sendEmptyMessage(444);
			}
			
		} else {
			// connection failure
			myHandler.sendEmptyMessage(444);
		}
	}

	private void getLocalInfo() {
		sp = getSharedPreferences("www.weizhitong.com", MODE_PRIVATE);
		orguid = sp.getString("orgUID", "");
	}

	/**
	 * 验证输入信息
	 */
	private boolean validateInfo() {
		boolean verified = false;

		equStr = equEdt.getText().toString().trim();
		simStr = simEdt.getText().toString().trim();
		nicknameStr = nicknameEdt.getText().toString().trim();

		if (equStr == null || "".equals(equStr)) {
			equEdt.setError(getResources().getString(R.string.equ_null));
		} else if (simStr == null || "".equals(simStr)) {
			simEdt.setError(getResources().getString(R.string.sim_null));
		} else if (!Validate.validatePhoneNumber(simStr)) {
			simEdt.setError(getString(R.string.account_error));
		} else if (nicknameStr == null || "".equals(nicknameStr)) {
			nicknameEdt.setError(getResources().getString(R.string.nickname_null));
		} else {
			verified = true;
		}

		return verified;
	}

	private void initViews() {
		backBtn = (Button) findViewById(R.id.add_equipment_back);
		confirmBtn = (Button) findViewById(R.id.add_equipment_confirm);
		equEdt = (EditText) findViewById(R.id.add_equipment_imei);
		simEdt = (EditText) findViewById(R.id.add_equipment_sim);
		nicknameEdt = (EditText) findViewById(R.id.add_equipment_nickname);
	}

	private void setListeners() {
		backBtn.setOnClickListener(this);
		confirmBtn.setOnClickListener(this);
	}

	private void getProgressDialog() {
		dialog = new WaitDialog(this);
		dialog.show("",getResources().getString(R.string.operating));
		// Cancelling the dialog removes the pending timeout, so a late overtime toast does not
		// follow an answer that was already shown.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				myHandler.removeCallbacks(myRunnable);
			}
		});
	}

	private void toastInfo(String str) {
		Toast.makeText(OBDAddDeviceActivity.this, str, Toast.LENGTH_LONG).show();
	}

	private Handler myHandler = new Handler() {
		// Overriding dispatchMessage makes every message, whatever its code, close the wait dialog
		// before its toast or save.
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			if (dialog != null) {
				dialog.cancel();
			}
			switch (msg.what) {
			case 500: // no network connection
				toastInfo(getResources().getString(R.string.no_connection_prompt));
				break;
			case 444: // connection failure
				toastInfo(getResources().getString(R.string.connection_error));
				break;
			case TIME_OUT:
				toastInfo(getResources().getString(R.string.overtime));
				break;
			case CODE_SUCCESS:
				
				switch (msg.arg1) {
				
				case EQU_ALREADY_ADD: //设备已经被添加
					toastInfo(getResources().getString(R.string.add_obd_device_id_added));
					break;
				case EQU_ID_NOT_EXISTS: // 设备ID不存在
					toastInfo(getResources().getString(R.string.add_obd_device_id_not_exist));
					break;
				case ADD_FAILURE: // 请求结果失败
					toastInfo(getResources().getString(R.string.add_failure));
					break;
				case ADD_SUCCESS: // 添加成功
					
					String deviceOrgUID = msg.getData().getString("orguid");
					
					// The new device is saved locally so the caller can see it after RESULT_OK.
					// isDefault gets the current time in milliseconds.
					ObdDevice device = new ObdDevice();
					device.setOrgUID(orguid);
					device.setOwnOrgUID(orguid);
					device.setDeviceOrgUID(deviceOrgUID);
					device.setDeviceId(equStr);
					device.setObdName(nicknameStr);
					device.setIsShare(0);
					device.setDeviceType(2);
					device.setIsDefault(System.currentTimeMillis());
					ObdDataAdapter database = new ObdDataAdapter(getApplicationContext());
					database.addDevice(device);
					
					setResult(Activity.RESULT_OK);
					finish();
					break;
				case SIM_EXISTS:// SIM卡号已存在
					toastInfo(getResources().getString(R.string.sim_exists));
					break;
				default:
					break;
				}
				break;
			case CODE_FAILURE:
				toastInfo(msg.getData().getString("desc"));
				break;
			default:
				break;
			}
		}
	};

	Runnable myRunnable = new Runnable() {
		public void run() {
			myHandler.sendEmptyMessage(TIME_OUT);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;

		// Only the first back press is handled here. Repeats go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			setResult(RESULT_CANCELED);
			finish();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

}
