/*
 * A form that registers a device by IMEI, SIM number and nickname for the logged-in account. A
 * confirm tap validates the fields and checks the network. It then shows a wait dialog, arms a
 * 60-second timeout and sends the request on a worker thread. ifSuccess turns the JSON reply into
 * a message for myHandler, which cancels the dialog and shows a toast for the outcome. A
 * successful add returns result 1327 to the caller and closes the screen.
 */
package com.eldatro.activity.equ;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garrivik.db.EquAdapter;
import com.garrivik.http.data.HttpRequestSettingClient;
import com.eldatro.R;
import com.eldatro.ui.WaitDialog;
import com.eldatro.util.MD5;
import com.eldatro.util.PinyinSearch;
import com.eldatro.util.SystemUtils;
import com.eldatro.util.Validate;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class AddMoreEquipmentActivity extends Activity implements
		View.OnClickListener {
	private EditText equEdt, simEdt, nicknameEdt;
	private Button backBtn, confirmBtn;
	private EquAdapter db;

	private SharedPreferences sp;

	private PinyinSearch search;
	private WaitDialog dialog;
	/**
	 * The timeout in milliseconds: 60000 ms is 60 seconds.
	 */
	private final long TIME_LIMIT = 60000;
	/**
	 * Two groups of codes share this list. TIME_OUT, CODE_SUCCESS and CODE_FAILURE are compared
	 * against msg.what, and the add outcomes against msg.arg1. So CODE_SUCCESS and SIM_EXISTS can
	 * both be 2 without clashing.
	 */
	private final int TIME_OUT = 11, CODE_SUCCESS = 2, CODE_FAILURE = 4,
			ADD_SUCCESS = 1, SIM_EXISTS = 2, IMEINO_EXISTS = 3,
			ADD_FAILURE = 0, NAME_EXISTS = 5, EQU_ALREADY_ADD = 8,
			ADD_SUCCESS_RESULT = 11;

	private MD5 md5;
	private String equStr, simStr, nicknameStr, mobile, orguid, type;
	private String pwdStr = "", repwdStr;

	private ArrayAdapter<CharSequence> typeAdapter;

	private Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// Every message closes the wait dialog, whether it is a result, an error or the
			// timeout.
			if (dialog != null)
				dialog.cancel();
			switch (msg.what) {
			case CODE_SUCCESS:
				switch (msg.arg1) {
				case ADD_SUCCESS:
					toastInfo(getResources().getString(R.string.add_success));
					// The caller sees result code 1327 only after a successful add.
					setResult(1327);
					finish();
					break;
				case SIM_EXISTS:
					toastInfo(getResources().getString(R.string.sim_exists));
					break;
				case IMEINO_EXISTS:
					toastInfo(getResources().getString(
							R.string.imeino_not_exists));
					break;
				case ADD_FAILURE:
					toastInfo(getResources().getString(R.string.add_failure));
					break;
				case NAME_EXISTS:
					toastInfo(getResources().getString(R.string.name_exists));
					break;
				case EQU_ALREADY_ADD:
					toastInfo(getResources().getString(R.string.imeino_exists));
					break;
				default:
					break;
				}
				break;
			case CODE_FAILURE:
				Bundle bundle = msg.getData();
				// The server's own description is shown as the toast text.
				String desc = bundle.getString("desc");
				toastInfo(desc);
				break;
			// 500 means no network before sending; 444 means the request returned null or an unreadable reply.
			case 500:
				toastInfo(getResources().getString(R.string.no_connection_prompt));
				break;
			case 444:
				toastInfo(getResources().getString(
						R.string.connection_error));
				break;
			case TIME_OUT:
				toastInfo(getResources().getString(R.string.overtime));
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Posted with a delay when a request starts, so a reply slower than TIME_LIMIT produces the
	 * overtime toast.
	 */
	Runnable myRunnable = new Runnable() {
		@Override
		public void run() {
			myHandler.sendEmptyMessage(TIME_OUT);

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wzt_more_add_more_equipment);
		getLocalInfo();
		initViews();

		initData();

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

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// 返回
		case R.id.add_equipment_back:
			// The on-screen back button sets result 11, but the hardware back key in onKeyDown
			// finishes without setting one.
			setResult(11);
			finish();
			break;
		// 添加设备
		case R.id.add_equipment_confirm:
			if (validateInfo()) {
				if (SystemUtils.isNetworkConnected(this)) {
					getProgressDialog();
					// The timeout is armed before the worker starts, so a reply can only remove a
					// runnable that is already queued.
					myHandler.postDelayed(myRunnable, TIME_LIMIT);
					new Thread() {
						@Override
						public void run() {
							// A blocking network call, which is why it runs off the UI thread; a
							// null return is reported as 444 by ifSuccess.
							String resultStr = HttpRequestSettingClient.requestAddEqu(
									mobile,
									equStr,
									nicknameStr,
									simStr,
									search.getPingYin(nicknameStr));
							// ifSuccess also runs on this worker thread; it only builds and posts
							// messages and touches no views.
							ifSuccess(resultStr);
						}
					}.start();

				} else {
					myHandler.sendEmptyMessage(500);
				}
			}
			break;
		default:
			break;
		}
	}

	private void initData() {
		md5 = new MD5();
		search = new PinyinSearch();
		db = new EquAdapter(this, orguid);
	}

	private void ifSuccess(String resultStr) {
		if (resultStr != null) {
			Message msg = null;
			try {
				JSONObject obj = new JSONObject(resultStr);
				int code = obj.getInt("code");
				// Example: code 2 with addEqu "3" becomes what=CODE_SUCCESS, arg1=3, which shows
				// imeino_not_exists. Any code other than 2 or 4 sends nothing, and the dialog
				// stays until the timeout; unparsable JSON is reported as 444.
				if (code == CODE_SUCCESS) {
					msg = new Message();
					JSONObject result = obj.getJSONObject("result");
					int BindEqu = Integer.parseInt(result.getString("addEqu")
							.toString());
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
				myHandler.sendEmptyMessage(444);
			}
		} else {
			myHandler.sendEmptyMessage(444);
		}
	}

	private void getLocalInfo() {
		sp = this.getSharedPreferences("www.weizhitong.com", MODE_PRIVATE);
		// Both values default to the empty string when nothing is stored.
		mobile = sp.getString("cell", "");
		orguid = sp.getString("orgUID", "");
	}

	private boolean validateInfo() {
		boolean temp = false;
		equStr = equEdt.getText().toString().trim();
		simStr = simEdt.getText().toString().trim();
		nicknameStr = nicknameEdt.getText().toString().trim();
		// Only the first failing field gets an error. Example: with an IMEI entered and the SIM
		// field empty, SIM shows sim_null and the nickname is not checked. All values are trimmed
		// first.
		if (equStr == null || "".equals(equStr)) {
			equEdt.setError(getResources().getString(R.string.equ_null));
		} else if ((simStr == null || "".equals(simStr))) {
			simEdt.setError(getResources().getString(R.string.sim_null));
		} else if (!Validate.validatePhoneNumber(simStr)) {
			simEdt.setError(getString(R.string.account_error));
		} else if (nicknameStr == null || "".equals(nicknameStr)) {
			nicknameEdt.setError(getResources().getString(R.string.nickname_null));
		} else {
			temp = true;
		}
		return temp;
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
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			// When the dialog reports a cancel, the pending timeout runnable is removed from the
			// handler.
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
		// The first back press finishes at once; repeated key events go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
