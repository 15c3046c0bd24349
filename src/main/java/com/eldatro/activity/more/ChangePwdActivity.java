/*
 * Changes the account password. validateInfo checks the phone number, the old password and a
 * matching pair of new passwords. A worker thread then sends the phone number with MD5 hashes of
 * both passwords and posts the parsed reply to myHandler. The handler runs on the main thread,
 * closes the wait dialog and maps the server's modifyResult to a toast, finishing the screen only
 * on success. A 30-second runnable on the same handler produces the timeout toast. MyWatcher
 * limits both new-password fields to 18 length units as counted by calculateLength.
 */
package com.eldatro.activity.more;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garrivik.http.data.HttpRequestServiceClient;
import com.eldatro.R;
import com.eldatro.ui.WaitDialog;
import com.eldatro.util.MD5;
import com.eldatro.util.Validate;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePwdActivity extends Activity implements View.OnClickListener {
	private Button backBtn, confirmBtn;
	private EditText cellEdt, oldPwdEdt, newPwdEdt, rePwdEdt;
	private MD5 md5;
	/**
	 * CODE_SUCCESS and MODIFY_NOT_EXISTS are both 2, and CODE_FAILURE and MODIFY_ERROR are both 4.
	 * This is harmless because the first of each pair is compared with msg.what and the second
	 * with msg.arg1.
	 */
	private final int CODE_SUCCESS = 2, CODE_FAILURE = 4, MODIFY_SUCCESS = 1,
			MODIFY_NOT_EXISTS = 2, MODIFY_PWD_ERROR = 3, MODIFY_ERROR = 4;
	private String cellNo, oldPwd, newPwd, newRePwd;
	private final long TIME_LIMIT = 30000;
	/**
	 * A what value distinct from the reply codes 2 and 4.
	 */
	private final int TIME_OUT = 6;
	private WaitDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_pwd);

		initData();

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
		backBtn = (Button) findViewById(R.id.change_pwd_back);
		confirmBtn = (Button) findViewById(R.id.change_pwd_confirm);
		cellEdt = (EditText) findViewById(R.id.change_pwd_account);
		oldPwdEdt = (EditText) findViewById(R.id.change_pwd_old_pwd);
		newPwdEdt = (EditText) findViewById(R.id.change_pwd_new_pwd);
		rePwdEdt = (EditText) findViewById(R.id.change_pwd_repwd);
	}

	private boolean validateInfo() {
		boolean ifValidated = false;
		cellNo = cellEdt.getText().toString().trim();
		oldPwd = oldPwdEdt.getText().toString().trim();
		newPwd = newPwdEdt.getText().toString().trim();
		newRePwd = rePwdEdt.getText().toString().trim();
		// Checks run in order and stop at the first failure, so only one field shows an error at a
		// time. The old password only has to be non-empty.
		if ("".equals(cellNo) || cellNo == null) {
			cellEdt.setError(getResources().getString(R.string.account_hint));
		} else if (!Validate.validatePhoneNumber(cellNo)) {
			cellEdt.setError(getResources().getString(R.string.account_error));
		} else if ("".equals(oldPwd) || oldPwd == null) {
			oldPwdEdt.setError(getResources().getString(R.string.old_pwd_hint));
		} else if ("".equals(newPwd) || newPwd == null) {
			newPwdEdt.setError(getResources().getString(R.string.new_pwd_hint));
		} else if (!newPwd.equals(newRePwd)) {
			rePwdEdt.setError(getResources().getString(R.string.pwd_same));
		} else {
			ifValidated = true;
		}
		return ifValidated;
	}
	
	private void getProgressDialog() {
		dialog = new WaitDialog(ChangePwdActivity.this);
		dialog.show("", getResources().getString(R.string.modifying));
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

				myHandler.removeCallbacks(myRunnable);
			}
		});
	}

	// fires when the request takes longer than TIME_LIMIT
	Runnable myRunnable = new Runnable() {

		@Override
		public void run() {

			myHandler.sendEmptyMessage(TIME_OUT);
		}
	};

	private Handler myHandler = new Handler() {
		// Overrides dispatchMessage and calls super first, so the default handleMessage runs
		// before this switch.
		public void dispatchMessage(android.os.Message msg) {
			super.dispatchMessage(msg);

			if (dialog != null)
				dialog.cancel();
			switch (msg.what) {
			case CODE_FAILURE:
				toastInfo(msg.getData().getString("desc"));
				break;
			case CODE_SUCCESS:
				switch (msg.arg1) {
				case MODIFY_SUCCESS:
					toastInfo(getResources().getString(
							R.string.modify_pwd_success));
					finish();
					break;
				case MODIFY_NOT_EXISTS:
					toastInfo(getResources().getString(
							R.string.cell_not_exists));
					break;
				case MODIFY_PWD_ERROR:
					toastInfo(getResources().getString(
							R.string.old_pwd_error));
					break;
				case MODIFY_ERROR:
					toastInfo(getResources().getString(
							R.string.service_error));
					break;
				default:
					break;
				}
				break;
			case TIME_OUT:
				toastInfo(getResources().getString(R.string.login_overtime));
				break;

			}
		}
	};

	private void initData() {
		md5 = new MD5();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.change_pwd_back:
			finish();
			break;
		case R.id.change_pwd_confirm:
			if (validateInfo()) {
				getProgressDialog();
				// The timeout is armed before the request starts, and only cancelling the dialog
				// removes it.
				myHandler.postDelayed(myRunnable, TIME_LIMIT);
				new Thread() {
					@Override
					public void run() {
						super.run();
						// md5 comes from initData, which onCreate calls before any click can reach
						// this line.
						String result = HttpRequestServiceClient.requestModify(
								cellNo,
								md5.getMD5ofStr(oldPwd),
								md5.getMD5ofStr(newPwd));
						Message msg = null;
						try {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							switch (code) {
							case CODE_SUCCESS:
								msg = new Message();
								// modifyResult goes straight into arg1: 1 success, 2 unknown
								// account, 3 wrong old password, 4 service error. Any other value
								// closes the dialog with no toast.
								int res = Integer.parseInt(obj.getJSONObject(
										"result").getString(
										"modifyResult"));
								msg.what = CODE_SUCCESS;
								msg.arg1 = res;
								break;
							case CODE_FAILURE:
								msg = new Message();
								Bundle bundle = new Bundle();
								msg.what = CODE_FAILURE;
								bundle.putString("desc",
										obj.getString("desc"));
								msg.setData(bundle);
								break;
							}
							if (msg != null)
								myHandler.sendMessage(msg);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
			break;

		}
	}

	private void setListeners() {
		backBtn.setOnClickListener(this);
		confirmBtn.setOnClickListener(this);
		newPwdEdt.addTextChangedListener(new MyWatcher(newPwdEdt,
				18));
		rePwdEdt.addTextChangedListener(new MyWatcher(rePwdEdt,
				18));
	}

	class MyWatcher implements TextWatcher {
		private int max;
		private CharSequence temp;
		private EditText editText;
		private int selectionStart;
		private int selectionEnd;

		public MyWatcher(EditText editText, int max) {
			this.editText = editText;
			this.max = max;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			temp = s;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			selectionStart = editText.getSelectionStart();
			selectionEnd = editText.getSelectionEnd();
			// Detaching the listener while deleting and calling setText stops those edits from
			// calling afterTextChanged again.
			editText.removeTextChangedListener(this);
			while (calculateLength(temp) > max) {
				// Each pass removes the character just before the cursor and moves both selection
				// ends back by one, so the latest typed text is dropped first.
				s.delete(selectionStart - 1, selectionEnd);
				selectionStart--;
				selectionEnd--;
			}
			editText.setText(s);
			editText.setSelection(selectionStart);
			editText.addTextChangedListener(this);
		}

	}

	private void toastInfo(String message) {
		Toast.makeText(ChangePwdActivity.this, message, Toast.LENGTH_LONG)
				.show();
	}

	// ASCII characters count as 1, all others as 2
	private long calculateLength(CharSequence c) {
		// Code points 1 to 126 add 1, and 0, 127 and above add 2. For example, "ab中" gives 1 + 1 +
		// 2 = 4, so 18 units fit 18 ASCII or 9 Chinese characters.
		long len = 0;
		for (int i = 0; i < c.length(); i++) {
			int tmp = (int) c.charAt(i);
			if (tmp > 0 && tmp < 127) {
				len += 1;
			} else {
				len += 2;
			}
		}
		return len;
	}

	// 处理返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			// Returning true keeps the framework from also handling the back press.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
