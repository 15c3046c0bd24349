/*
 * Shows the details of one OBD fault code for one device. The code and device id come from the
 * launching intent, the stored ObdFaultCode2 record is loaded through ObdDataAdapter, and
 * dataToView renders it. When the stored definition is empty and a network is up, a ReqThread
 * fetches the details over HTTP, copies them into that same record, saves it and posts
 * MSG_REQ_FINISH. A 30-second timeout and the dialog's cancel message post to the same main-thread
 * handler. Whichever message arrives first dismisses the dialog, and the null progressDialog that
 * results tells later messages that the request was already handled.
 */
package com.eldatro.activity.obd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.ObdFaultCode2;
import com.garrivik.db.ObdDataAdapter;
import com.garrivik.http.data.HttpRequestOBDClient;
import com.eldatro.R;
import com.eldatro.obd.bluetooth.ObdController;
import com.eldatro.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

import org.codehaus.jettison.json.JSONObject;

public class OBDFaultCodeDetailsActivity extends Activity implements View.OnClickListener {

	private Button backButton;
	private TextView meaningTv, definitionTv, flagTv, titleTv;

	String deviceId;
	private String orgUID;

	private ObdController controller;
	ObdDataAdapter dbAdapter;
	ProgressDialog progressDialog;
	ObdFaultCode2 faultCode2;
	String faultCode;

	private static final int MSG_REQ_CANCEL = 0;
	private static final int MSG_REQ_FINISH = 1;
	private static final int MSG_REQ_TIMEOUT = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.obd_fault_code_details);
		backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(this);

		flagTv = (TextView) findViewById(R.id.textview01);
		definitionTv = (TextView) findViewById(R.id.textview02);
		meaningTv = (TextView) findViewById(R.id.textview03);
		titleTv = (TextView) findViewById(R.id.title_textview);

		// getExtras() must be non-null, so the launching intent has to carry both strings;
		// faultCode also becomes the screen title.
		faultCode = getIntent().getExtras().getString("faultCode");
		deviceId = getIntent().getExtras().getString("deviceId");

		controller = ObdController.getObdController(getApplicationContext());
		dbAdapter = new ObdDataAdapter(this);
		// The record is dereferenced here and in dataToView without a null check, so the adapter
		// must return an object even for a code it has no details for.
		faultCode2 = dbAdapter.getFaultCode2(deviceId, faultCode);

		SharedPreferences sp = getSharedPreferences("www.weizhitong.com", Activity.MODE_APPEND);
		orgUID = sp.getString("orgUID", "");

		dataToView();
		// An empty definition is what triggers a network fetch; a record that already has one is
		// shown without any request.
		if (TextUtils.isEmpty(faultCode2.getDefinition()))
			getData();
	}

	private void dataToView() {
		titleTv.setText(faultCode);
		definitionTv.setText(faultCode2.getDefinition());
		meaningTv.setText(faultCode2.getMeaning());

		if (!TextUtils.isEmpty(faultCode2.getFlag())) {
			// replace removes every occurrence of the apply_head text, so a flag of apply_head
			// followed by "ABC" is shown as "ABC".
			if (faultCode2.getFlag().contains(getString(R.string.apply_head)))
				flagTv.setText(faultCode2.getFlag().replace(getString(R.string.apply_head), ""));
			else
				flagTv.setText(faultCode2.getFlag());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		default:
			break;
		}
	}

	private void getData() {
		if (SystemUtils.isNetworkConnected(getApplicationContext())) {
			showProgressDialog(getString(R.string.parsing));
			ReqThread mReqThread = new ReqThread();
			mReqThread.start();
			// The timeout is 30 × 1000 = 30000 ms; it is posted after the thread starts and
			// removed by the first message the handler receives.
			handler.postDelayed(timeoutRunnable, 30 * 1000); // 超时控制
		} else
			showToast(getString(R.string.network_disabled));
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any message, whether finish, cancel or timeout, removes the pending timeout, so it
			// cannot fire after the request has ended.
			handler.removeCallbacks(timeoutRunnable);
			switch (msg.what) {
			case MSG_REQ_FINISH:
				// This is true only if the dialog is still showing. After a timeout or cancel, a
				// late result is not drawn or toasted, although the thread has already written it
				// to the database.
				if (dismissProgressDialog()) {
					// The definition is still empty when the server code was not 2, the response
					// was null, an exception occurred, or CH_Definition itself was empty.
					if (TextUtils.isEmpty(faultCode2.getDefinition())) {

						String desc = msg.getData().getString("desc");
						if (TextUtils.isEmpty(desc)) {
							showToast(getString(R.string.connection_error));
							dismissProgressDialog();
							break;
						} else {
							showToast(desc);
							dismissProgressDialog();
							break;
						}
					} else
						dataToView();
				}
				dismissProgressDialog();
				break;

			case MSG_REQ_CANCEL:
				dismissProgressDialog();
				break;

			case MSG_REQ_TIMEOUT:
				dismissProgressDialog();
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Runs off the main thread and mutates the shared faultCode2 before posting. It sends exactly
	 * one MSG_REQ_FINISH on every path; a null response leaves no bundle, so the handler falls
	 * back to connection_error.
	 */
	private class ReqThread extends Thread {

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = MSG_REQ_FINISH;
			String result;
			try {
				result = HttpRequestOBDClient.requestFaultDetails(faultCode);

				if (result != null) {
					JSONObject obj = new JSONObject(result);
					// Code 2 is treated as success; any other code forwards the server's desc. A
					// missing key throws and reaches the catch below, which forwards the exception
					// text instead.
					if (obj.getInt("code") == 2) {
						JSONObject resObject = obj.getJSONObject("result");

						faultCode2.setFlag(resObject.getString("Flag"));
						faultCode2.setCategory(resObject.getString("Category"));
						faultCode2.setDefinition(resObject.getString("CH_Definition"));
						faultCode2.setMeaning(resObject.getString("Meaning"));
						faultCode2.setSolution(resObject.getString("Solution"));

						dbAdapter.updateFaultCode2(faultCode2);

					} else {
						Bundle bundle = new Bundle();
						bundle.putString("desc", obj.getString("desc"));
						msg.setData(bundle);
					}
				}
			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putString("desc", e.toString());
				msg.setData(bundle);
				e.printStackTrace();
			}

			// 向主线程发送消息
			handler.sendMessage(msg);
		}
	}

	/**
	 * The timeout only dismisses the dialog; the thread keeps running, and its later finish
	 * message finds no dialog.
	 */
	private Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			// 超时处理
			Message msg = handler.obtainMessage(MSG_REQ_TIMEOUT);
			msg.sendToTarget();
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Only the first press finishes the screen; auto-repeat events from a held key go to the
		// default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			finish();
			flag = true;
		} else
			flag = super.onKeyDown(keyCode, event);
		return flag;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onDestroy() {
		// Keeps the timeout and the dialog from outliving the activity. A thread still in flight
		// will still post its result to the handler.
		handler.removeCallbacks(timeoutRunnable);
		dismissProgressDialog();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session tracking; this is paired with the onPause call below.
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

	private void showProgressDialog(String msg) {
		progressDialog = new ProgressDialog(OBDFaultCodeDetailsActivity.this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(msg);
		// A cancellable dialog sends MSG_REQ_CANCEL to the handler when the user cancels it.
		progressDialog.setCancelable(true);
		progressDialog.setCancelMessage(Message.obtain(handler, MSG_REQ_CANCEL));
		progressDialog.show();
	}

	/**
	 * Returns true only on the first call after showProgressDialog. Nulling the field makes repeat
	 * calls harmless, and the handler relies on that.
	 */
	private boolean dismissProgressDialog() {
		boolean flag = false;
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
			flag = true;
		}
		return flag;
	}

	private void showToast(String str) {
		Toast tst = Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG);
		tst.show();
	}

}
