/*
 * Edits the user's nickname. The field is prefilled from the stored username. Confirming a
 * non-empty value shows a wait dialog, arms a 30-second timeout on myHandler and sends the name
 * from a worker thread. ifSuccess parses the reply on that thread and posts a Message to
 * myHandler, which runs on the main thread, closes the dialog and shows a toast. On success the
 * name is saved to preferences and returned to the caller under "nickname". The timeout and the
 * reply go through the same handler, and each cancels the dialog and shows its own toast.
 */
package com.eldatro.activity.more;

import android.app.Activity;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garrivik.http.data.HttpRequestServiceClient;
import com.eldatro.R;
import com.eldatro.ui.WaitDialog;
import com.eldatro.util.LengthWatcher;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeNameActivity extends Activity implements View.OnClickListener {
	private Button backBtn, confirmBtn;
	private EditText nameEdt;
	private LinearLayout name_layout;
	
	private WaitDialog dialog;
	private SharedPreferences sp;
	private String orguid;
	/**
	 * Timeout in milliseconds, so 30 seconds.
	 */
	private final long TIME_LIMIT = 30000;
	/**
	 * TIME_OUT, CODE_SUCCESS and CODE_FAILURE are msg.what values, while NAME_EXISTS and SUCCESS
	 * are compared against msg.arg1, so the shared numbers do not clash. MAX_COUNT goes to
	 * LengthWatcher.
	 */
	private final int TIME_OUT = 11, NAME_EXISTS = 0, SUCCESS = 1,
			CODE_SUCCESS = 2, CODE_FAILURE = 4, MAX_COUNT = 15;
	private String name, username;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_name);
		
		// Runs before initViews because username fills the edit field there.
		getLocaInfo();
		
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
		case R.id.change_name_back:
			finish();
			break;
		case R.id.change_name_confirm:
			// Trimming makes whitespace-only input count as empty, so it gets the error instead of
			// a request.
			name = nameEdt.getText().toString().trim();
			if (name == null || "".equals(name)) {
				nameEdt.setError(getString(R.string.nickname_null));
			} else {
				getProgressDialog();
				// The timeout is posted before the thread starts and is removed only when the
				// dialog is cancelled by the user.
				myHandler.postDelayed(myRunnable, TIME_LIMIT);
				new Thread() {

					@Override
					public void run() {
						String result = HttpRequestServiceClient
								.requestModifyName(name, orguid);
						// Runs on the worker thread, so ifSuccess only builds a Message and leaves
						// all view work to myHandler.
						ifSuccess(result);
					}

				}.start();

			}
			break;
		}
	}
	
	private void initViews() {
		backBtn = (Button) findViewById(R.id.change_name_back);
		confirmBtn = (Button) findViewById(R.id.change_name_confirm);
		nameEdt = (EditText) findViewById(R.id.change_name_name);
		name_layout = (LinearLayout) findViewById(R.id.change_name_layout);
		
		nameEdt.setText(username);
	}
	
	private void getProgressDialog() {
		dialog = new WaitDialog(ChangeNameActivity.this);
		dialog.show("", getResources().getString(R.string.operating));
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

				// Dropping the pending runnable stops a timeout toast from appearing after the
				// user has dismissed the dialog.
				myHandler.removeCallbacks(myRunnable);
			}
		});
	}

	private void getLocaInfo() {
		sp = getSharedPreferences("www.weizhitong.com", MODE_APPEND);
		orguid = sp.getString("orgUID", "");
		username = sp.getString("username", "");

	}
	
	// fires when the request takes longer than TIME_LIMIT
	Runnable myRunnable = new Runnable() {

		@Override
		public void run() {

			myHandler.sendEmptyMessage(TIME_OUT);
		}
	};
	private Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Every message, whether reply or timeout, closes the dialog first.
			if (dialog != null) {
				dialog.cancel();
			}
			switch (msg.what) {
			case CODE_FAILURE:
				toastInfo(msg.getData().getString("desc"));
				break;
			case CODE_SUCCESS:
				// arg1 defaults to 0, so an mdUserinfo value other than 0 or 1 leaves arg1 at 0,
				// which this switch reads as NAME_EXISTS.
				switch (msg.arg1) {
				case NAME_EXISTS:
					toastInfo(getString(R.string.name_exists));
					break;
				case SUCCESS:
					toastInfo(getString(R.string.operate_success));
					// The new name goes back to the caller under "nickname" together with
					// RESULT_OK.
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("nickname", name);
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
					break;
				default:
					toastInfo(getString(R.string.operate_failure));
					break;
				}
				break;
			case TIME_OUT:
				toastInfo(getResources().getString(R.string.overtime));
				break;
			default:
				break;
			}
		};
	};

	private void toastInfo(String message) {
		Toast.makeText(ChangeNameActivity.this, message, Toast.LENGTH_LONG)
				.show();
	}
	
	private void ifSuccess(String resultStr) {
		if (resultStr != null) {
			Message msg = null;
			try {
				JSONObject obj = new JSONObject(resultStr);
				int code = obj.getInt("code");
				// Only codes 2 and 4 produce a message. A null reply or any other code sends
				// nothing, so the dialog stays until the timeout fires.
				if (code == CODE_SUCCESS) {
					msg = new Message();
					int BindEqu = Integer.parseInt(obj.getJSONObject(
							"result").getString(
							"mdUserinfo"));

					msg.what = CODE_SUCCESS;
					switch (BindEqu) {
					case 0:
						msg.arg1 = NAME_EXISTS;
						break;
					case 1:
						msg.arg1 = SUCCESS;
						// The name is saved on the worker thread before the handler shows the
						// success toast.
						sp.edit().putString("username", name).commit();
						break;
					default:
						break;
					}

				} else if (code == CODE_FAILURE) {
					msg = new Message();
					String desc = obj.getString("desc");
					msg.what = CODE_FAILURE;
					Bundle bundle = new Bundle();
					bundle.putString("desc", desc);
					msg.setData(bundle);
				}
				if (msg != null)
					myHandler.sendMessage(msg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void setListeners() {
		backBtn.setOnClickListener(this);
		confirmBtn.setOnClickListener(this);
		// Caps the nickname field, passing MAX_COUNT (15) as the limit.
		nameEdt.addTextChangedListener(new LengthWatcher(nameEdt, MAX_COUNT));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
