/*
 * Takes free-text feedback and submits it together with the orgUID stored in shared preferences.
 * On submit, the text and connectivity are checked and a cancellable progress dialog is shown. A
 * worker thread then calls requestFeedback, and ifSuccess turns the reply into a single
 * MSG_REQ_RESULT for the main-thread handler. The handler acts only while progress is non-null, so
 * once the dialog has been cancelled a late result is dropped. Success shows a toast and closes
 * the screen.
 */
package com.eldatro.activity.obd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garrivik.http.data.HttpRequestOBDClient;
import com.eldatro.R;
import com.eldatro.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class OBDFeedbackActivity extends Activity implements View.OnClickListener {
	private Button backButton, submitButton;
	private EditText feedbackEdit;

	/**
	 * These match the server's "code" field: 2 means accepted and 4 means rejected with a desc.
	 * ifSuccess maps every other outcome onto 4.
	 */
	private static final int CODE_SUCCESS = 2;
	private static final int CODE_FAILURE = 4;

	private static final int MSG_REQ_RESULT = 0;
	private static final int MSG_REQ_CANCEL = 1;
	private ProgressDialog progress = null;
	private String orgUID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.obd_feedback);

		SharedPreferences sp = this.getSharedPreferences("www.weizhitong.com",
				Activity.MODE_APPEND);
		orgUID = sp.getString("orgUID", "");

		backButton = (Button) this.findViewById(R.id.obd_back_button);
		submitButton = (Button) this.findViewById(R.id.feedback_button);
		feedbackEdit = (EditText) this.findViewById(R.id.feedback_edit);

		backButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			finish();
			flag = true;
		} else
			flag = super.onKeyDown(keyCode, event);
		return flag;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.obd_back_button:
			finish();
			break;
		case R.id.feedback_button:
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden before any check, so it closes even when the submission is
			// rejected.
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);

			// final so the anonymous worker thread can capture it.
			final String text = feedbackEdit.getText().toString();

			// Only an empty string is rejected; text made only of spaces passes through.
			if (TextUtils.isEmpty(text)) {
				toastInfo(getString(R.string.feedback_cannot_null));
				return;
			}

			if (!SystemUtils.isNetworkConnected(getApplicationContext())) {
				toastInfo(getString(R.string.network_disabled));
				return;
			}

			progress = new ProgressDialog(OBDFeedbackActivity.this);
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.setMessage(getString(R.string.progress_feedbacking));
			progress.setCancelable(true);
			progress.setCancelMessage(handler.obtainMessage(MSG_REQ_CANCEL));
			progress.show();

			new Thread() {
				@Override
				public void run() {
					// The network call and the JSON parsing both run on this worker thread; only
					// the Message crosses to the main thread.
					String result = HttpRequestOBDClient.requestFeedback(orgUID, text);
					ifSuccess(result);
				}
			}.start();

			break;

		default:
			break;
		}
	}

	/**
	 * Normalises every outcome to arg1 2 or 4. An empty or null reply gives 4 with
	 * connection_error, code 2 gives success, and code 4 gives the server desc. Any other code,
	 * for example 3, becomes 4 with system_error, and a parse error or missing key gives 4 with
	 * the exception text.
	 */
	private void ifSuccess(String result) {
		Message msg = new Message();
		msg.what = MSG_REQ_RESULT;
		if (TextUtils.isEmpty(result)) {
			msg.arg1 = CODE_FAILURE;
			Bundle bundle = new Bundle();
			bundle.putString("desc", getString(R.string.connection_error));
			msg.setData(bundle);
		} else {
			try {
				JSONObject obj = new JSONObject(result);
				int code = obj.getInt("code");
				msg.arg1 = code;
				// arg1 already holds code at this point, so this branch only confirms success and
				// leaves the bundle empty.
				if (code == CODE_SUCCESS)
					msg.arg1 = CODE_SUCCESS;
				else if (code == CODE_FAILURE) {
					String desc = obj.getString("desc");
					Bundle bundle = new Bundle();
					bundle.putString("desc", desc);
					msg.setData(bundle);
				} else {
					msg.arg1 = CODE_FAILURE;
					Bundle bundle = new Bundle();
					bundle.putString("desc", getString(R.string.system_error));
					msg.setData(bundle);
				}
			} catch (JSONException e) {
				msg.arg1 = CODE_FAILURE;
				Bundle bundle = new Bundle();
				bundle.putString("desc", e.toString());
				msg.setData(bundle);
			}
		}
		handler.sendMessage(msg);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REQ_RESULT:
				// A null progress means the user already cancelled, so the result is silently
				// ignored.
				if (progress != null) {
					progress.dismiss();
					progress = null;
					if (msg.arg1 == CODE_SUCCESS) {

						toastInfo(getString(R.string.feedback_success));
						// The screen closes only on success; after a failure the typed text stays
						// so it can be resent.
						finish();
					} else if (msg.arg1 == CODE_FAILURE) {
						String desc = msg.getData().getString("desc");
						toastInfo(desc);
					}
				}
				break;

			case MSG_REQ_CANCEL:
				// Cancelling only hides the dialog; the request thread still runs, and its result
				// is dropped by the check above.
				if (progress != null) {
					progress.dismiss();
					progress = null;
					toastInfo(getString(R.string.submit_cancel));
				}
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void toastInfo(String str) {
		Toast tst = Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG);
		tst.show();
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

}
