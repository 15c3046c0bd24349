/*
 * Shows a full-width pop-up screen with three actions: compose an invitation SMS, open the sharing
 * screen for the stored organisation ID, or run a "show all" request. onCreate reads the
 * organisation ID and user key from private preferences and then wires up the views. The "show
 * all" request runs on a worker thread and reports back through a main-thread Handler, which shows
 * a toast and may broadcast and close.
 */
package com.eldatro.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.eldatro.R;
import com.eldatro.activity.contacts.ShareMyToActivity;
import com.eldatro.util.SystemUtils;
import com.garrivik.http.data.HttpRequestHomePageClient;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class HomepageTopDialog extends Activity {

	private LinearLayout layout, sms_share,list_all_share, invite_join;
	private SharedPreferences sp;
	private String orguid, name, userKey;
	/**
	 * The same value is both the server's success code checked in disAll and the Message.what for
	 * success; 500 is a separate what meaning offline.
	 */
	private final int CODE_SUCCESS = 2;
	private final int CODE_FAILURE = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homepage_top_dialog);
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		getLocalInfo();
		// initViews must run before setListeners, which calls setOnClickListener on the fields it
		// assigns.
		initViews();
		setListeners();

	}

	private void initViews() {

		layout = (LinearLayout) findViewById(R.id.layout);

		sms_share = (LinearLayout) findViewById(R.id.sms_share);

		invite_join = (LinearLayout) findViewById(R.id.invite_join);

		list_all_share = (LinearLayout) findViewById(R.id.list_all_share);

	}

	private void setListeners() {

		invite_join.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendSMS(getString(R.string.set_sms_body));
			}
		});

		list_all_share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				disAll();
			}
		});

		sms_share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomepageTopDialog.this,
						ShareMyToActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("orguid", orguid);
				// Passes the organisation ID read in getLocalInfo along with a fixed type of 1.
				bundle.putInt("type", 1);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

	}

	/**
	 * 显示全部：恢复首页的默认显示，结果由handler处理
	 */
	private void disAll() {
		// When offline no thread starts; the handler only toasts and the screen stays open.
		if (!SystemUtils.isNetworkConnected(this)) {
			handler.sendEmptyMessage(500);
			return;
		}
		new Thread() {
			public void run() {
				// The message starts as failure, so an exception or any code other than 2 sends
				// CODE_FAILURE.
				Message msg = handler.obtainMessage(CODE_FAILURE);
				try {
					// The blocking HTTP call stays off the main thread; only the Message crosses
					// back.
					JSONObject obj = new JSONObject(HttpRequestHomePageClient.disAllHomePage(orguid, userKey));
					if (obj.getInt("code") == CODE_SUCCESS) {
						msg.what = CODE_SUCCESS;
						Bundle bundle = new Bundle();
						bundle.putString("num", obj.getString("result"));
						msg.setData(bundle);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				msg.sendToTarget();
			}
		}.start();
	}

	private void sendSMS(String smsBody) {
		// An "smsto:" URI with no number opens the composer with no recipient; the body travels in
		// the "sms_body" extra.
		Uri smsToUri = Uri.parse("smsto:");
		Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
		intent.putExtra("sms_body", smsBody);
		startActivity(intent);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no child view consumes reach here and close the screen.
		finish();
		return true;
	}

	private void getLocalInfo() {
		sp = getSharedPreferences("www.weizhitong.com", Context.MODE_PRIVATE);
		// Each value defaults to an empty string when it has not been stored.
		orguid = sp.getString("orgUID", "");
		name = sp.getString("username", "");
		userKey = sp.getString("userKey", "");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event closes; repeats from a held key go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Built during construction on the main thread, so handleMessage runs there and may touch
	 * views.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case CODE_SUCCESS:
				// A reply of {"code":2,"result":"1"} toasts, broadcasts and closes; a result of
				// "0" does nothing and leaves the screen open.
				if (msg.getData().getString("num").equals("1")) {
					toastInfo(getResources().getString(R.string.operate_success));
					Intent intent = new Intent("com.weizhiquan.intent.action.DIS_ALL" );
					sendBroadcast(intent);
					finish();
				}
				break;

			case CODE_FAILURE:
				toastInfo(getResources().getString(
						R.string.operate_failure));
				finish();
				break;

			// no network connection
			case 500:
				toastInfo(getResources().getString(R.string.no_connection_prompt));
				break;
			}
		}

		private void toastInfo(String string) {
			Toast.makeText(HomepageTopDialog.this, string,
					Toast.LENGTH_LONG).show();
		}
	};
	
	protected void onResume() {
		super.onResume();
		// Each onResume pairs with the onPause call below for analytics session tracking.
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
