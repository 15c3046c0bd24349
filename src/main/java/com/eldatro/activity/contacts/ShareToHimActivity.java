/*
 * Lets the user give a contact access to the location, track and footprint diary of a chosen
 * device, then delivers the resulting link in-app, by SMS or through a plain-text send intent. On
 * create it reads the account from shared preferences and the target from the launching intent. A
 * worker thread then asks the server for the target's current rights, and the JSON reply becomes
 * messages that myHandler applies to the check boxes and labels on the main thread. Sub-screens
 * started for result change the device, validity period and type fields. Confirm posts these
 * fields on another worker thread, and myHandler delivers the returned web address according to
 * type.
 */
package com.eldatro.activity.contacts;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.ShareEquInfo;
import com.garrivik.http.data.HttpRequestSettingClient;
import com.garrivik.http.data.HttpRequestShareClient;
import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.eldatro.ui.WaitDialog;
import com.eldatro.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareToHimActivity extends Activity implements View.OnClickListener {
	private Button back;
	private Button share_confirm;
	private RelativeLayout share;
	private RelativeLayout location_share;
	private RelativeLayout share_time;
	private RelativeLayout share_method;
	private RelativeLayout share_footprint;
	private RelativeLayout share_history_track;
	private CheckBox location_share_check;
	private CheckBox share_footprint_check;
	private CheckBox share_history_check;
	private TextView share_txt;
	private TextView share_time_txt;
	private TextView share_method_txt;
	private TextView to_whom_txt;
	private boolean ifChecked;
	/**
	 * Starts at 0 and becomes 1 in initViews when the friend has no device id; after that, only
	 * the method picker changes it.
	 */
	private int type;
	private int diary_function;// 足迹日记功能，1 表示拥有
	private String orguid;
	private String target_orguid;// 好友的设备编号
	private String target_name;
	private String target_cell;
	/**
	 * Validity is counted in half-hour units, matching TIME_MILLIS; onActivityResult doubles the
	 * picked hour count into it.
	 */
	private int time_period = 128;
	private String userKey;
	private WaitDialog dialog;
	private ShareEquInfo info;
	private String name;
	private SharedPreferences sp;
	/**
	 * Set once a share succeeds and handed back to the caller by the back button, so the caller
	 * can reload.
	 */
	private boolean ifRefresh;
	/**
	 * Timeout for the rights request in getPosition: 60,000 ms, after which myRunnable posts
	 * TIME_OUT.
	 */
	private final long TIME_LIMIT = 1000 * 60;
	/**
	 * What-codes for myHandler; CODE_SUCCESS and CODE_FAILURE also match the server's code field,
	 * while 444 (failed request) and 500 (no network) are used as literals.
	 */
	private final int TIME_OUT = 11;
	private final int CODE_SUCCESS = 2;
	private final int CODE_FAILURE = 4;
	private final int SHARE_SUCCESS = 10;
	/**
	 * Values of the server's getOwnerAddress field, carried in arg1; only SUCCESS (1) makes
	 * ifSuccess read the rights.
	 */
	private final int SUCCESS = 1;
	private final int NO_SHARE = 0;
	private final int NO_AUTHORITY = 2;
	private final int NO_LOCATION = 3;
	private final int HAS_DIARY = 13;
	private final int LOG_CHANGE = 14;
	private final int POSITION_CHANGE = 15;
	private final int TRACK_CHANGE = 16;
	private final int TIME_CHANGE = 17;
	private int rights_position;
	private int rights_diary;
	private int rights_track = 1; // 默认是开放轨迹权限的
	/**
	 * Deadline string in dateToStr format; it is filled from the server reply and rebuilt from
	 * time_period on confirm, and null or empty means no deadline.
	 */
	private String position_validate;
	private String current_time;
	private double longitude ;//被分享者设备的经纬度
	private double latitude;
	private String web_address;
	private WeiZhiTongApp app;
	private final long	TIME_MILLIS = 1000 * 60 * 30;//30分钟

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_to_him_layout);// 分享给好友 页面
		// Preferences are read before the intent so that intent extras override orguid, and both
		// run before initViews and getPosition, which read these fields.
		getLocalInfo();
		getLastPageInfo();
		initViews();
		setListeners();
		getPosition();
	}

	private void initViews() {
		back = (Button) findViewById(R.id.share_to_him_back);
		share_confirm = (Button) findViewById(R.id.share_confirm);
		share = (RelativeLayout) findViewById(R.id.i_wanna_share);
		location_share = (RelativeLayout) findViewById(R.id.location_share);
		share_time = (RelativeLayout) findViewById(R.id.share_valid_time);
		share_method = (RelativeLayout) findViewById(R.id.share_method);
		share_footprint = (RelativeLayout) findViewById(R.id.share_footprint);
		share_txt = (TextView) findViewById(R.id.share_txt);
		share_time_txt = (TextView) findViewById(R.id.share_time_txt);
		share_method_txt = (TextView) findViewById(R.id.share_method_txt);
		to_whom_txt = (TextView) findViewById(R.id.to_whom);
		location_share_check = (CheckBox) findViewById(R.id.location_share_right);
		share_footprint_check = (CheckBox) findViewById(R.id.share_footprint_right);
		if (target_name != null) {
			to_whom_txt.setText(getString(R.string.to_whom) + target_name
					+ getString(R.string.share_my_position));
		}
		// A friend without a device id (null, empty or the text null) can only be reached by SMS,
		// so the channel starts there.
		if (target_orguid == null || "".equals(target_orguid)
				|| "null".equals(target_orguid)) {
			share_method_txt.setText(R.string.sms);
			type = 1;
		}
		if (name != null) {
			share_txt.setText(name);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// MobclickAgent session tracking is paired: resume here, pause in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void setListeners() {
		share.setOnClickListener(this);
		back.setOnClickListener(this);
		location_share.setOnClickListener(this);
		share_time.setOnClickListener(this);
		share_method.setOnClickListener(this);
		share_confirm.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Returns result code 1336 with ifRefresh, so the caller knows whether a share was saved.
		case R.id.share_to_him_back:
			Intent intent4 = new Intent();
			Bundle bundle4 = new Bundle();
			bundle4.putBoolean("ifRefresh", ifRefresh);
			intent4.putExtras(bundle4);
			setResult(1336, intent4);
			finish();
			break;
		// Device picker; its reply arrives in onActivityResult under 1320 with result 1321.
		case R.id.i_wanna_share:
			Intent intent1 = new Intent(this, SelectEquActivity.class);
			startActivityForResult(intent1, 1320);
			break;
		case R.id.share_valid_time:
			// Time and method can be changed only while location sharing is ticked.
			if (location_share_check.isChecked()) {
				Intent intent2 = new Intent(this, ShareTimeActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("time", share_time_txt.getText().toString()
						.trim());// 已选的分享的有效时间
				intent2.putExtras(bundle);
				startActivityForResult(intent2, 1322);
			} else {
				toastInfo(getString(R.string.open_position_first));
			}
			break;
		case R.id.share_method:
			if (location_share_check.isChecked()) {
				Intent intent3 = new Intent(this, ShareMethodActivity.class);
				Bundle bundle3 = new Bundle();
				bundle3.putString("target_orguid", target_orguid);
				intent3.putExtras(bundle3);
				startActivityForResult(intent3, 1324);
			} else {
				toastInfo(getString(R.string.open_position_first));
			}

			break;
		case R.id.share_confirm:
			// Rights come from the check boxes at tap time; the server reply set them earlier
			// through LOG_CHANGE and POSITION_CHANGE.
			rights_diary = share_footprint_check.isChecked() ? 1 : 0;
			rights_position = location_share_check.isChecked() ? 1 : 0;
			// A time_period of 96 or less sets a deadline of now plus time_period times
			// TIME_MILLIS; for example, 96 × 1800000 ms = 172,800,000 ms. Anything above 96,
			// including the default 128, sends a null deadline, which means the share never
			// expires.
			if (time_period <= 96) {
				Date date = new Date(System.currentTimeMillis() + time_period
						* TIME_MILLIS);
				position_validate = dateToStr(date);
			} else {
				position_validate = null;
			}
			if (SystemUtils.isNetworkConnected(this)) {
				getProgressDialog();
				// The request runs off the main thread; ifSuccessForShare hands the outcome to
				// myHandler, which also closes the progress dialog.
				new Thread() {
					public void run() {
						String result;
						// The display name from the launching intent is used when present,
						// otherwise the username saved in preferences; picking a device in this
						// screen updates orguid but not name.
						if (name != null && !"".equals(name)) {
							result = HttpRequestShareClient.addShareManage(
									orguid, userKey, target_orguid,
									target_cell, rights_diary,
									rights_position, rights_track,
									position_validate, name,
									target_name, type);
						} else {
							result = HttpRequestShareClient.addShareManage(
									orguid, userKey, target_orguid,
									target_cell, rights_diary,
									rights_position, rights_track,
									position_validate, local_name,
									target_name, type);
						}
						ifSuccessForShare(result);
					}
				}.start();
			} else {
				// 500 shows the no-connection prompt without opening the dialog.
				myHandler.sendEmptyMessage(500);
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1320:// 选择共享设备
			// Only result 1321 with data counts, and a null orguid keeps the previous device.
			if (resultCode == 1321) {
				if (data != null) {
					share_txt.setText(data.getExtras().getString("name"));
					String orguid = data.getExtras().getString("orguid");
					if (orguid != null) {
						this.orguid = orguid;
					}
				}
			}
			break;
		case 1322:// 选择有效时间
			if (resultCode == 1323) {
				if (data != null) {
					// The picker returns whole hours. Time 12 gives time_period 24, so confirm
					// sets a deadline 24 × 30 min = 12 hours ahead; any time over 48 gives more
					// than 96, which is shown as always and sent with no deadline.
					int time = data.getExtras().getInt("time");
					if (time != 0) {
						time_period = time * 2;
						if (time > 48) {
							share_time_txt
									.setText(getString(R.string.always_share));
						} else {
							share_time_txt.setText(time + ""
									+ getString(R.string.hours));
						}
					} else {
						// A returned 0 stands for half an hour, which is one unit.
						time_period = 1;
						share_time_txt
								.setText(getString(R.string.half_an_hour));
					}
				}
			}
			break;
		case 1324:// 选择分享方式
			// The result code itself is the share type: 0 is the app, 1 is SMS and 2 is WeChat. 0
			// is also RESULT_CANCELED, so backing out of the picker selects the app type when the
			// friend has a device id.
			switch (resultCode) {
			case 0:
				// Without a device id the in-app type cannot apply, so the label and type stay
				// unchanged.
				if (target_orguid == null || "".equals(target_orguid)
						|| "null".equals(target_orguid)) {
					break;
				}
				share_method_txt.setText(getString(R.string.app_name));
				type = 0;
				// The footprint row reappears only if the server reported the diary feature.
				if (diary_function == 1) {
					share_footprint.setVisibility(View.VISIBLE);
				}
				break;
			case 1:
				share_method_txt.setText(getString(R.string.sms));
				type = 1;
				// 短信的话没有查看足迹的权限
				share_footprint.setVisibility(View.GONE);
				break;
			case 2:
				share_method_txt.setText(getString(R.string.weixin));
				type = 2;
				// 微信的话没有查看足迹的权限
				share_footprint.setVisibility(View.GONE);
				break;
			}
			break;
		}
	}

	// 获取上一页面传过来的信息
	private void getLastPageInfo() {
		// When the intent carries extras, each field takes its extra, and a missing key leaves it
		// null, replacing the orguid read from preferences.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			name = bundle.getString("name");
			orguid = bundle.getString("orguid");
			target_name = bundle.getString("target_name");
			target_orguid = bundle.getString("target_orguid");
			target_cell = bundle.getString("cell");
		}
	}

	private void getProgressDialog() {
		// A new dialog is made per request; cancelling it removes the pending timeout, so TIME_OUT
		// is not shown afterwards.
		dialog = new WaitDialog(this);
		dialog.show("", getResources().getString(R.string.operating));
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				myHandler.removeCallbacks(myRunnable);
			}
		});
	}

	private void toastInfo(String message) {
		Toast.makeText(ShareToHimActivity.this, message, Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * 请求被分享者的经纬度 以及查看他设备权限的各项标志。
	 */
	private void getPosition() {
		if (SystemUtils.isNetworkConnected(this)) {
			getProgressDialog();
			// The timeout is armed before the thread starts; on TIME_OUT the handler closes the
			// dialog and shows the overtime toast.
			myHandler.postDelayed(myRunnable, TIME_LIMIT);
			new Thread() {
				public void run() {
					String result = HttpRequestSettingClient.requestMyAddress(
							orguid, target_orguid, userKey);
					ifSuccess(result);
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(500);
		}
	}

	// 获取本地信息
	private void getLocalInfo() {
		// orguid, userKey and local_name default to empty strings when nothing is saved.
		sp = getSharedPreferences("www.weizhitong.com", Context.MODE_PRIVATE);
		orguid = sp.getString("orgUID", "");
		userKey = sp.getString("userKey", "");
		local_name = sp.getString("username", "");
	}

	// 看请求是否成功
	private void ifSuccess(String resultStr) {
		if (resultStr != null) {
			Message msg = null;
			JSONObject obj;
			try {
				// Code 2 means success and 4 means failure with a desc text; any other code sends
				// nothing, and a JSON error is only printed.
				obj = new JSONObject(resultStr);
				int code = obj.getInt("code");
				if (code == CODE_SUCCESS) {
					msg = new Message();
					JSONObject resObject = obj.getJSONObject("result");
					// getOwnerAddress arrives as a string and is parsed to an int, then stored in
					// arg1.
					int getRights = Integer.parseInt(resObject
							.getString("getOwnerAddress"));
					msg.what = CODE_SUCCESS;
					msg.arg1 = getRights;
					if (getRights == SUCCESS) {// 得到权限
						// These fields are written on this worker thread before the messages are
						// queued, so the handler reads the new values.
						diary_function = resObject.getInt("diary");
						if (diary_function == 1) {
							myHandler.sendEmptyMessage(HAS_DIARY);
						}
						longitude = resObject.getDouble("longitude");
						latitude = resObject.getDouble("latitude");
						position_validate = resObject
								.getString("position_validate");

						String rights_position_str = resObject
								.getString("rights_position");
						String rights_diary_str = resObject
								.getString("rights_diary");
						// Rights fields may come as null, empty or the text null, and all of these
						// are read as 0.
						if (rights_position_str != null
								&& !"".equals(rights_position_str)
								&& !"null".equals(rights_position_str)) {
							rights_position = Integer
									.parseInt(rights_position_str);
						} else {
							rights_position = 0;
						}
						if (rights_diary_str != null
								&& !"".equals(rights_diary_str)
								&& !"null".equals(rights_diary_str)) {
							rights_diary = Integer.parseInt(rights_diary_str);
						} else {
							rights_diary = 0;
						}

						// Both strings use the fixed-width, zero-padded yyyy-MM-dd HH:mm:ss form,
						// so text order equals time order and a positive compare means the
						// deadline has passed.
						Date date = new Date(System.currentTimeMillis());
						current_time = dateToStr(date);
						/**
						 * 如果查看位置权限已经开放，那么看是否到了截止时间 如果position_validate为null或""或者"null"的话，就认为永久有位置查看权限
						 */
						if (rights_position == SUCCESS) {
							if (position_validate != null
									&& !"".equals(position_validate)
									&& !"null".equals(position_validate)) {
								if (current_time
										.compareToIgnoreCase(position_validate) > 0) {// 过了截止时间
									rights_position = 0;
								}
							} else {
								// An absent deadline counts as permanent access; the empty string
								// lets TIME_CHANGE show the always-share label.
								rights_position = 1;
								position_validate = "";
							}
						}
						// These are queued in this order ahead of the CODE_SUCCESS message, so the
						// boxes and label update before that last message arrives.
						myHandler.sendEmptyMessage(LOG_CHANGE);
						myHandler.sendEmptyMessage(POSITION_CHANGE);
						myHandler.sendEmptyMessage(TIME_CHANGE);
					}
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
			}
		} else {
			// A null body means the request failed, which is reported as 444.
			myHandler.sendEmptyMessage(444);
		}
	}

	// 看请求是否成功
	private void ifSuccessForShare(String resultStr) {
		if (resultStr != null) {
			Message msg = null;
			JSONObject obj;
			try {
				obj = new JSONObject(resultStr);
				int code = obj.getInt("code");
				if (code == CODE_SUCCESS) {
					msg = new Message();					
					// The success result is the web address that SMS or the send intent delivers
					// later.
					web_address = obj.getString("result");
					msg.what = SHARE_SUCCESS;
				} else if (code == CODE_FAILURE) {
					msg = new Message();
					String desc = obj.getString("desc");
					msg.what = CODE_FAILURE;
					Bundle bundle = new Bundle();
					bundle.putString("desc", desc);
					msg.setData(bundle);
				}
				// Unlike ifSuccess, an unknown code or a JSON error also reports 444, so each
				// handled path queues a message that closes the dialog.
				if (msg != null) {
					myHandler.sendMessage(msg);
				} else {
					myHandler.sendEmptyMessage(444);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				myHandler.sendEmptyMessage(444);
			}
		} else {
			myHandler.sendEmptyMessage(444);
		}
	}

	/**
	 * 将日期转化为String形式的
	 */
	public static String dateToStr(Date dateDate) {
		// A new formatter is made per call and uses the device's default time zone and locale.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateString = formatter.format(dateDate);
		return dateString;
	}
	static double mLat1 = 11.560432;
	static double mLon1 = 11.954758;

	/**
	 * Posted by getPosition after the TIME_LIMIT delay; it becomes the TIME_OUT message.
	 */
	Runnable myRunnable = new Runnable() {
		@Override
		public void run() {
			myHandler.sendEmptyMessage(TIME_OUT);
		}
	};

	/**
	 * Created with the activity on the main thread, so its messages run there and may touch views;
	 * every message first closes the progress dialog.
	 */
	private Handler myHandler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {
			super.dispatchMessage(msg);
			if (dialog != null) {
				dialog.cancel();
			}
			switch (msg.what) {
			case HAS_DIARY:
				share_footprint.setVisibility(View.VISIBLE);
				break;
			case LOG_CHANGE:
				share_footprint_check.setChecked(rights_diary == 1 ? true
						: false);
				break;
			case POSITION_CHANGE:
				location_share_check.setChecked(rights_position == 1 ? true
						: false);
				break;
			case TIME_CHANGE:
				// Only an absent deadline changes the label; otherwise the label keeps its current
				// text.
				if (position_validate == null) {
					share_time_txt.setText(getString(R.string.always_share));
				} else {
					if (position_validate.equals("")) {
						share_time_txt.setText(getString(R.string.always_share));
					}
				}
				break;
			case SHARE_SUCCESS:
				// Marks the caller for reload; the toast depends on the location box, because a
				// share saved with position off reads as a removal.
				ifRefresh = true;
				switch(type){
				case 0:
					if (location_share_check.isChecked()) {
						toastInfo(getString(R.string.share_success));
					} else {
						toastInfo(getString(R.string.remove_share_success));
					}
					break;
				case 1:
					if (location_share_check.isChecked()) {
						toastInfo(getString(R.string.share_success));
					} else {
						toastInfo(getString(R.string.remove_share_success));
					}
					// The text is the i_am_here string plus the returned address; above 70
					// characters, the single-message limit for Unicode text, divideMessage splits
					// it and each part is sent as its own SMS.
					if (target_cell != null) {
						SmsManager smsManager = SmsManager.getDefault();
				        PendingIntent sentIntent = PendingIntent.getBroadcast(ShareToHimActivity.this, 0, new Intent(), 0);
						String smsContent = getString(R.string.i_am_here) + web_address;//smsContent为信息内容
				        if(smsContent.length() > 70){
				        	ArrayList<String> msgs = smsManager.divideMessage(smsContent);//拆分成短信
				        	for(String m : msgs){
				        		if(m != null){  
				        			smsManager.sendTextMessage(target_cell, null, m, sentIntent, null);
				        		}
				        	}    
						}else{
							smsManager.sendTextMessage(target_cell, null, smsContent, sentIntent, null);
						}
					}
					break;
				case 2:
					// A plain-text send intent limited to the com.tencent.mm package and shown
					// through a chooser titled with the activity title.
					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("text/plain");// 纯文本
					intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share));
					intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.i_am_here) + web_address);// 传递内容
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setPackage("com.tencent.mm");
					startActivity(Intent.createChooser(intent, getTitle()));					
					break;
				}
				break;
			case CODE_SUCCESS:
				// No getOwnerAddress value leads to further action here; the dialog was already
				// closed above.
				switch (msg.arg1) {
				case NO_SHARE:
					break;
				case SUCCESS:
					break;
				case NO_AUTHORITY:
					break;
				case NO_LOCATION:
					break;
				}
				break;
			case CODE_FAILURE:
				// Shows the server's desc text from the message bundle.
				toastInfo(msg.getData().getString("desc"));
				break;
			case TIME_OUT:
				toastInfo(getResources().getString(R.string.overtime));
				break;
			case 444:
				toastInfo(getResources().getString(R.string.connection_error));
				break;
			case 500:
				toastInfo(getResources().getString(R.string.no_connection_prompt));
				break;
			}
		}
	};
	/**
	 * Username from preferences, used as the sharer name when the intent gave none.
	 */
	private String local_name;

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first press of the back key closes the screen without setResult, so the caller gets no
		// ifRefresh extra.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
